/*
 * Turns Copy64 text back into bytes. Copy64 text uses only ASCII letters and digits, and the
 * letter x starts a two-character escape. decode2 passes the input to unescape, which checks every
 * character, expands each escape through decodeEscape and rebuilds standard Base64 text for the
 * JDK basic decoder. Invalid characters, unknown escapes, a trailing lone x and Base64 decoding
 * failures all surface as Copy64Exception.
 */
package unnamed;

import java.util.Base64;

public class Copy64Codec {

    private static boolean isCopy64Char(char c) {
        return (c >= 'a' && c <= 'z' ||
                c >= 'A' && c <= 'Z' ||
                c >= '0' && c <= '9');
    }

    public static String unescape(String copy64Encoded) throws Copy64Exception {
        final var sb = new StringBuilder();

        boolean escaped = false;

        for (char c : copy64Encoded.toCharArray()) {
            // The validity check runs before escape handling, so the character after an x must
            // also be alphanumeric; a raw '=' or '+' is rejected here.
            if (!isCopy64Char(c)) {
                throw new Copy64Exception(String.format("'%c' is not a valid Copy64 character.", c));
            }

            if (escaped) {
                sb.append(decodeEscape(c));
                escaped = false;
            } else if (c == 'x') {
                escaped = true;
            } else {
                sb.append(c);
            }
        }

        // Without this check a trailing lone x, as in "abx", would be dropped silently.
        if (escaped) {
            throw new Copy64Exception("Copy64 String ends in the middle of an escape sequence.");
        }

        return sb.toString();
    }

    /**
     * Maps the code letter after an x to the punctuation character it stands for; any other letter
     * or digit is rejected.
     */
    private static char decodeEscape(char c) throws Copy64Exception {
        return switch (c) {
            case 'e' -> '=';
            case 'h' -> '-';
            case 'p' -> '+';
            case 's' -> '/';
            case 'u' -> '_';
            case 'x' -> 'x';
            default -> throw new Copy64Exception(String.format("'%c%c' is not a valid Copy64 escape sequence.", 'x', c));
        };
    }

    public static byte[] decode2(String copy64Encoded) throws Copy64Exception {
        try {
            // IllegalArgumentException from the JDK decoder, e.g. for bad padding, is rewrapped so
            // callers only deal with the checked Copy64Exception.
            return Base64.getDecoder().decode(unescape(copy64Encoded));
        } catch (IllegalArgumentException e) {
            throw new Copy64Exception("Unable to decode to byte array: " + e.getMessage(), e);
        }
    }
}
