/*
 * Computes build metadata once, when the class is first initialized, and serves it from one
 * eagerly created instance. Three decode routines each turn a fixed seed string into text with the
 * same recipe. The seed is repeated to a minimum length and converted to UTF-8 bytes. A fixed-size
 * output is then filled, where each byte comes from two seed bytes picked by data-dependent
 * indices, then XORed, shifted and offset, and the result is read back as UTF-8. The timestamp
 * text is parsed into the release date, the update-URL text is stored as is, and the label text is
 * searched for, ignoring case, inside that URL. All of this runs in field initializers, so their
 * textual order is the order of computation, and the getters only return stored values.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

/**
 * The constructor is private and INSTANCE is built during static initialization, so every caller
 * shares the values computed once by the instance field initializers below.
 */
public class BuildInfo {

    private final Properties properties = new Properties();
    /**
     * Created while the class is initialized. Constructing it runs the instance field initializers
     * in textual order: releaseDate, then updateUrl, then appNameInUrl. The stored values are
     * therefore derived once for the lifetime of the loaded class.
     */
    private static final BuildInfo INSTANCE = new BuildInfo();

    /**
     * OffsetDateTime.parse either returns a non-null value or throws, and toInstant never returns
     * null. So once construction succeeds, this Optional is present.
     */
    private final Optional<Instant> releaseDate = Optional.ofNullable(parseReleaseDate());

    /**
     * OffsetDateTime.parse expects ISO offset date-time text: a date, a time and a zone offset.
     * Any other text, including the empty string, throws DateTimeParseException. Because this runs
     * inside a field initializer of the static instance, that exception surfaces as
     * ExceptionInInitializerError when the class is first used.
     */
    private Instant parseReleaseDate() {
        return OffsetDateTime.parse(decodeTimestamp()).toInstant();
    }

    /**
     * Returns the value parsed at construction; no decoding or parsing happens on this call.
     */
    public Optional<Instant> getReleaseDate() {
        return releaseDate;
    }

    /**
     * Private, so INSTANCE is the only object created. All setup happens in field initializers,
     * which Java runs before this empty body.
     */
    private BuildInfo() {
    }

    // Each decode method stretches its seed text to a fixed length and mixes its bytes into a fixed-size result.
    private String decodeLabel() {
        // An empty seed returns empty at once. Without this guard, the i % length in the padding
        // loop would divide by zero.
        Function<String, String> decodeAppLabel = appLabelDecoded -> {
            if(appLabelDecoded.isEmpty()) {
                return "";
            }
            StringBuilder strBuilder = new StringBuilder(appLabelDecoded);
            // Repeats the seed cyclically up to 10 characters; for example, abcd becomes
            // abcdabcdab. The seed passed below is already 10 characters, so nothing is appended.
            // The fixed indices below reach bytes[9], which this minimum guarantees because UTF-8
            // never yields fewer bytes than characters.
            for(int i = appLabelDecoded.length(); i < 10; i++) {
                strBuilder.append(appLabelDecoded.charAt(i % appLabelDecoded.length()));
            }
            byte[] bytes = strBuilder.toString().getBytes(StandardCharsets.UTF_8);
            byte[] newBytes = new byte[9];
            // len caps the steps at the output size of 9. Each if block writes one byte and
            // advances iter, so the nine blocks fill newBytes in order. All of them run, since
            // bytes holds at least 10 entries after padding.
            int len = Math.min(bytes.length, newBytes.length);
            int iter = 0;
            if (iter < len) {
                int s = 171;
                int t = 8;
                // A seed byte plus s is masked to 0..255 and then reduced modulo the byte count.
                // With a byte of 100 and s of 171, 271 & 0xFF is 15, and 15 % 10 is 5, so bytes[5]
                // is read. The second index XORs a seed byte with t and wraps the same way.
                int firstIndex = ((((bytes[1] & 0xFF)) + s) & 0xFF);
                int secondIndex = (bytes[4] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                // The output byte is built from three parts: the first picked byte XORed with a
                // constant, plus the second picked byte rotated, plus a constant. A rotation by 0
                // adds the byte unchanged.
                int result = (bytes[firstIndex] & 0xFF) ^ 0x6d;
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 0)& 0xFF);
                result += 210;
                // Masking only after both additions makes the sum wrap modulo 256. For example,
                // 200 + 150 + 210 is 560, and 560 & 0xFF is 48.
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            if (iter < len) {
                int s = 91;
                int t = 135;
                int firstIndex = ((((bytes[1] & 0xFF)) + s) & 0xFF);
                int secondIndex = (bytes[7] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                int result = (bytes[firstIndex] & 0xFF) ^ 0xac;
                // rotateLeft works on the whole 32-bit int, so the mask drops any bits pushed past
                // bit 7. For 0xC1 rotated by 2, the int is 0x304 and the mask leaves 0x04.
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 2)& 0xFF);
                result += 219;
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            if (iter < len) {
                int s = 248;
                int t = 99;
                int firstIndex = ((((bytes[0] & 0xFF)) + s) & 0xFF);
                int secondIndex = (bytes[4] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                int result = (bytes[firstIndex] & 0xFF) ^ 0x9b;
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 1)& 0xFF);
                result += 7;
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            if (iter < len) {
                int s = 147;
                int t = 34;
                int firstIndex = ((((bytes[4] & 0xFF)) + s) & 0xFF);
                // bytes[9] is the highest position the 10-character minimum guarantees.
                int secondIndex = (bytes[9] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                int result = (bytes[firstIndex] & 0xFF) ^ 0x3f;
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 1)& 0xFF);
                result += 129;
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            if (iter < len) {
                int s = 164;
                int t = 123;
                int firstIndex = ((((bytes[7] & 0xFF)) + s) & 0xFF);
                int secondIndex = (bytes[9] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                int result = (bytes[firstIndex] & 0xFF) ^ 0x7a;
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 5)& 0xFF);
                result += 245;
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            if (iter < len) {
                int s = 70;
                int t = 157;
                int firstIndex = ((((bytes[9] & 0xFF)) + s) & 0xFF);
                int secondIndex = (bytes[0] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                int result = (bytes[firstIndex] & 0xFF) ^ 0x69;
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 0)& 0xFF);
                result += 241;
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            if (iter < len) {
                int s = 109;
                int t = 97;
                int firstIndex = ((((bytes[1] & 0xFF)) + s) & 0xFF);
                int secondIndex = (bytes[8] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                int result = (bytes[firstIndex] & 0xFF) ^ 0x23;
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 5)& 0xFF);
                result += 190;
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            if (iter < len) {
                int s = 171;
                int t = 89;
                int firstIndex = ((((bytes[4] & 0xFF)) + s) & 0xFF);
                int secondIndex = (bytes[2] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                int result = (bytes[firstIndex] & 0xFF) ^ 0x55;
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 1)& 0xFF);
                result += 120;
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            if (iter < len) {
                int s = 59;
                int t = 10;
                int firstIndex = ((((bytes[8] & 0xFF)) + s) & 0xFF);
                int secondIndex = (bytes[7] & 0xFF) ^ t;
                firstIndex %= bytes.length;
                secondIndex %= bytes.length;
                int result = (bytes[firstIndex] & 0xFF) ^ 0xae;
                result += (Integer.rotateLeft(bytes[secondIndex] & 0xFF, 5)& 0xFF);
                result += 88;
                result = result & 0xFF;
                newBytes[iter++] = (byte)result;
            }
            // Reads the nine bytes as UTF-8. The String constructor replaces malformed sequences
            // with U+FFFD, so the character count can differ from 9.
            return new String(newBytes, StandardCharsets.UTF_8);
        };
        // The lambda is rebuilt and run on every call, so each call to decodeLabel repeats the
        // full computation from this fixed seed.
        return decodeAppLabel.apply("ChatKeeper");
    }

    /**
     * Must stay above appNameInUrl, which reads it. Instance initializers run top to bottom, so
     * placing this one later would leave updateUrl null when that initializer runs, and calling
     * map on null throws NullPointerException.
     */
    private final Optional<String> updateUrl = Optional.ofNullable(decodeUpdateUrl());
    /**
     * Lowercases both sides for a case-insensitive substring test. map runs only when updateUrl is
     * present; otherwise orElse yields false. decodeLabel is invoked inside the lambda, so the
     * label is derived here, once per construction. An empty label text would make contains return
     * true for any URL.
     */
    private final boolean appNameInUrl = updateUrl.map(url -> url.toLowerCase().contains(decodeLabel().toLowerCase())).orElse(false);

    /**
     * Returns the text derived at construction; nothing is decoded again on this call.
     */
    public Optional<String> getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Result of the case-insensitive check made once at construction.
     */
    public boolean isAppNameInUrl() {
        return appNameInUrl;
    }

    private String decodeUpdateUrl() {
        Function<String, String> decodeAppUpdateUrl = appUpdateDecodedUrl -> {
            // Guards against an empty seed, whose length would be the divisor in the padding loop.
            if (appUpdateDecodedUrl.isEmpty()) {
                return "";
            }

            StringBuilder strBuilder = new StringBuilder(appUpdateDecodedUrl);
            // Pads by repetition to at least 56 characters. The seed passed below is exactly 56
            // characters, so the loop body never runs for it. Fixed indices up to c[53] below rely
            // on this minimum.
            for (int i = appUpdateDecodedUrl.length(); i < 56; i = i + 1) {
                strBuilder.append(appUpdateDecodedUrl.charAt(i % appUpdateDecodedUrl.length()));
            }

            byte[] c = strBuilder.toString().getBytes(StandardCharsets.UTF_8);
            // Holds 11 bytes, one per block below. en is min(c.length, 11), which is 11 for any
            // non-empty seed after padding.
            byte[] d = new byte[11];

            int en = Math.min(c.length, d.length);
            int ix = 0;

            if (ix < en) {
                int offset = 215;
                int key = 160;
                // Same index recipe as the label routine. For a byte of 120 and offset 215, 335 &
                // 0xFF is 79, and 79 % 56 is 23, so c[23] is read.
                int i = ((((c[46] & 0xFF)) + offset) & 0xFF);
                int j = ((c[44] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0x26);
                // A rotation by 7 followed by the mask keeps only the byte's lowest bit, moved to
                // bit 7. For example, 0x03 rotates to 0x180 and masks to 0x80.
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 7) & 0xFF);
                t += 234;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 15;
                int key = 154;
                int i = ((((c[52] & 0xFF)) + offset) & 0xFF);
                int j = ((c[18] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0xc3);
                // A rotation of 0 adds c[j] unchanged to the XOR result.
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 0) & 0xFF);
                t += 23;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 195;
                int key = 50;
                int i = ((((c[33] & 0xFF)) + offset) & 0xFF);
                int j = ((c[48] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0x79);
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 5) & 0xFF);
                t += 161;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 51;
                int key = 179;
                int i = ((((c[35] & 0xFF)) + offset) & 0xFF);
                int j = ((c[36] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0x6d);
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 2) & 0xFF);
                t += 113;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 168;
                int key = 70;
                int i = ((((c[50] & 0xFF)) + offset) & 0xFF);
                int j = ((c[11] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0x3e);
                // A rotation by 6 keeps only the two lowest bits, placed in bits 6 and 7. Higher
                // bits are lost to the mask.
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 6) & 0xFF);
                t += 209;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 157;
                int key = 107;
                int i = ((((c[6] & 0xFF)) + offset) & 0xFF);
                int j = ((c[30] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0x3c);
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 3) & 0xFF);
                t += 71;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 182;
                int key = 205;
                int i = ((((c[16] & 0xFF)) + offset) & 0xFF);
                int j = ((c[38] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0x42);
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 1) & 0xFF);
                t += 27;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 54;
                int key = 204;
                int i = ((((c[17] & 0xFF)) + offset) & 0xFF);
                int j = ((c[43] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0xa6);
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 3) & 0xFF);
                t += 11;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            // With offset 1, the first index is simply the byte value plus one, wrapped to 0..255
            // and then reduced modulo 56.
            if (ix < en) {
                int offset = 1;
                int key = 210;
                int i = ((((c[3] & 0xFF)) + offset) & 0xFF);
                int j = ((c[19] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0xc1);
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 0) & 0xFF);
                t += 7;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 236;
                int key = 253;
                int i = ((((c[51] & 0xFF)) + offset) & 0xFF);
                int j = ((c[53] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0x8d);
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 5) & 0xFF);
                t += 98;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            if (ix < en) {
                int offset = 153;
                int key = 221;
                // The final block reads the same two seed positions as the block that sets offset
                // 182, but with their roles swapped and with different constants. Its output is
                // therefore unrelated to that block's.
                int i = ((((c[38] & 0xFF)) + offset) & 0xFF);
                int j = ((c[16] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int) ((c[i] & 0xFF) ^ 0x15);
                t += (int) (Integer.rotateLeft((int) (c[j] & 0xFF), 0) & 0xFF);
                t += 65;
                t = t & 0xFF;

                d[ix++] = (byte) t;
            }

            // The eleven bytes are read as UTF-8; malformed sequences become replacement
            // characters, so the character count can differ from 11.
            return new String(d, StandardCharsets.UTF_8);
        };
        // Applies the routine to a fixed seed. The URL stored in updateUrl is the derived text,
        // not this seed.
        return decodeAppUpdateUrl.apply("https://martiansoftware.com/chatkeeper/check-for-updates");
    }

    /**
     * Public, so callers can run it directly. Each call repeats the whole derivation, while
     * getReleaseDate returns the instant parsed once at construction.
     */
    public String decodeTimestamp() {
        Function<String, String> decodeAppTimestamp = appDecodeTimestamp -> {
            // Returns empty for an empty seed; this also keeps the modulo in the padding loop off
            // a zero divisor.
            if (appDecodeTimestamp.isEmpty()) {
                return "";
            }

            StringBuilder strBuilder = new StringBuilder(appDecodeTimestamp);
            // Pads to 27 characters. The seed passed below is exactly 27 characters, so nothing is
            // appended, and c[26], the highest fixed index read below, is always in range.
            for (int i = appDecodeTimestamp.length(); i < 27; i = i + 1) {
                strBuilder.append(appDecodeTimestamp.charAt(i % appDecodeTimestamp.length()));
            }

            byte[] c = strBuilder.toString().getBytes(StandardCharsets.UTF_8);
            // Holds 25 output bytes, one per block. en is 25 whenever padding has run.
            byte[] d = new byte[25];

            int en = Math.min(c.length, d.length);
            int ix = 0;

            if (ix < en) {
                int offset = 249;
                int key = 166;
                // For a byte of 50 and offset 249, 299 & 0xFF is 43, and 43 % 27 is 16, so c[16]
                // is read. j XORs another byte with key and wraps the same way.
                int i = ((((c[7] & 0xFF)) + offset) & 0xFF);
                int j =  ((c[11] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x7d);
                // A rotation by 4 keeps the low nibble and moves it to the high nibble. For
                // example, 0x3A becomes 0x3A0 and masks to 0xA0.
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 4)& 0xFF);
                t += 246;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 186;
                int key = 69;
                int i = ((((c[9] & 0xFF)) + offset) & 0xFF);
                int j = ((c[22] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x35);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 7)& 0xFF);
                t += 211;
                t = t & 0xFF ;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 206;
                int key = 237;
                int i = ((((c[16] & 0xFF)) + offset) & 0xFF);
                int j = ((c[12] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xb );
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 2)& 0xFF);
                t += 130;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 126;
                int key = 81;
                int i = ((((c[15] & 0xFF)) + offset) & 0xFF);
                int j = ((c[22] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xa1);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 4)& 0xFF);
                t += 120;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 112;
                int key = 251;
                int i = ((((c[6] & 0xFF)) + offset) & 0xFF);
                int j = ((c[7] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xa1);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 6)& 0xFF);
                t += 235;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 111;
                int key = 118;
                int i = ((((c[11] & 0xFF)) + offset) & 0xFF);
                int j = ((c[19] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x2b);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 6)& 0xFF);
                t += 209;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 35;
                int key = 52;
                int i = ((((c[23] & 0xFF)) + offset) & 0xFF);
                int j = ((c[17] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x2d);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 7)& 0xFF);
                t += 238;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 238;
                int key = 193;
                int i = ((((c[10] & 0xFF)) + offset) & 0xFF);
                // c[26] is the last seed byte, the highest fixed position this routine reads.
                int j = ((c[26] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xe5);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 3)& 0xFF);
                t += 7;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 214;
                int key = 90;
                int i = ((((c[11] & 0xFF)) + offset) & 0xFF);
                int j = ((c[10] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x12);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 7)& 0xFF);
                t += 61;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 3;
                int key = 119;
                int i = ((((c[0] & 0xFF)) + offset) & 0xFF);
                int j = ((c[8] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                // Here the XOR constant is written in decimal; it still touches only the low two
                // bits of the picked byte.
                int t = (int)((c[i] & 0xFF) ^ 3);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 6)& 0xFF);
                t += 131;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 140;
                int key = 13;
                int i = ((((c[13] & 0xFF)) + offset) & 0xFF);
                int j = ((c[25] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xcf);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 5)& 0xFF);
                t += 215;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 150;
                int key = 199;
                int i = ((((c[21] & 0xFF)) + offset) & 0xFF);
                int j = ((c[16] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xce);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 5)& 0xFF);
                t += 174;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 105;
                int key = 229;
                int i = ((((c[18] & 0xFF)) + offset) & 0xFF);
                int j = ((c[24] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x19);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 6)& 0xFF);
                t += 207;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 177;
                int key = 120;
                int i = ((((c[6] & 0xFF)) + offset) & 0xFF);
                int j = ((c[5] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x81);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 7)& 0xFF);
                t += 206;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 74;
                int key = 109;
                int i = ((((c[7] & 0xFF)) + offset) & 0xFF);
                int j = ((c[0] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xef);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 4)& 0xFF);
                t += 5;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 219;
                int key = 79;
                int i = ((((c[14] & 0xFF)) + offset) & 0xFF);
                int j = ((c[18] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x29);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 7)& 0xFF);
                t += 211;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 76;
                int key = 18;
                int i = ((((c[14] & 0xFF)) + offset) & 0xFF);
                int j = ((c[3] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xa4);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 1)& 0xFF);
                t += 167;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 228;
                int key = 229;
                int i = ((((c[8] & 0xFF)) + offset) & 0xFF);
                int j = ((c[9] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x2a);
                // A rotation of 0 adds c[j] unchanged before the constant.
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 0)& 0xFF);
                t += 141;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 32;
                int key = 221;
                int i = ((((c[7] & 0xFF)) + offset) & 0xFF);
                int j = ((c[14] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xd1);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 0)& 0xFF);
                t += 14;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 155;
                int key = 50;
                int i = ((((c[2] & 0xFF)) + offset) & 0xFF);
                int j = ((c[19] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xdf);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 3)& 0xFF);
                t += 233;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 216;
                int key = 244;
                int i = ((((c[16] & 0xFF)) + offset) & 0xFF);
                int j = ((c[10] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x52);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 7)& 0xFF);
                t += 124;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 12;
                int key = 202;
                int i = ((((c[22] & 0xFF)) + offset) & 0xFF);
                int j = ((c[24] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x87);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 3)& 0xFF);
                // Adding 0 leaves t as the XOR plus the shifted byte. The mask still wraps that
                // sum into 0..255.
                t += 0;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 197;
                int key = 22;
                int i = ((((c[18] & 0xFF)) + offset) & 0xFF);
                int j = ((c[6] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xa1);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 5)& 0xFF);
                t += 105;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 136;
                int key = 7;
                int i = ((((c[12] & 0xFF)) + offset) & 0xFF);
                int j = ((c[3] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0xe3);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 4)& 0xFF);
                t += 100;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            if (ix < en) {
                int offset = 66;
                int key = 161;
                int i = ((((c[22] & 0xFF)) + offset) & 0xFF);
                int j = ((c[2] & 0xFF) ^ key);
                i %= c.length;
                j %= c.length;
                int t = (int)((c[i] & 0xFF) ^ 0x60);
                t += (int)(Integer.rotateLeft((int)(c[j] & 0xFF), 5)& 0xFF);
                t += 118;
                t = t & 0xFF;

                d[ix++] = (byte)t;
            }

            // parseReleaseDate reads this 25-byte text as a date-time. Changing any constant or
            // seed position above therefore changes the release date or makes parsing throw.
            return new String(d, StandardCharsets.UTF_8);
        };
        // The fixed seed is 27 characters long, matching the minimum the padding loop targets.
        return decodeAppTimestamp.apply("https://martiansoftware.com");
    }

    /**
     * Returns the one instance built during class initialization. The first use of the class
     * triggers all decoding, and if that throws, the class fails to initialize and this method
     * cannot return.
     */
    public static BuildInfo getInstance() {
        return INSTANCE;
    }
}
