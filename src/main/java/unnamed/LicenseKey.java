/*
 * Parses and checks license codes of the form x<hint>x<payload>x, where the payload is Copy64 text
 * holding a serialized license3j License. fromCode checks the shape with a regex, decodes the
 * payload through Copy64Codec and builds an immutable key. verify also asks the License whether it
 * is OK for the given public key bytes. Typed accessors read named features and return an empty
 * Optional when the License has no such feature.
 */
package unnamed;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax0.license3j.Feature;
import javax0.license3j.License;

public class LicenseKey {
    /**
     * The hint excludes the letter x, so the second x ends it. The payload may contain x, since
     * Copy64 uses it for escapes, and it runs up to the final x. E.g. "xabcxpqxsrx" gives hint
     * "abc" and payload "pqxsr".
     */
    private static final Pattern pattern = Pattern.compile("^x(?<hint>[a-wy-zA-Z0-9]*)x(?<lic>[a-zA-Z0-9]+)x$");
    private final String hint;
    private final License license;

    /**
     * The exact text the key was parsed from, returned by toString.
     */
    private final String code;

    private LicenseKey(String hint, License license, String code) {
        this.hint = hint;
        this.license = license;
        this.code = code;
    }

    public static LicenseKey fromCode(String code) throws LicenseException{
        final var matcher = pattern.matcher(code);
        if (!matcher.matches()) {
            throw new LicenseException("License code '%s' is not valid.", code);
        }
        String hint = matcher.group("hint");
        // An empty hint, as in "xxabcx", is stored as null.
        if (null != hint && hint.isEmpty()) {
            hint = null;
        }

        try {
            // Only Copy64Exception is translated here; any other exception from building the
            // License propagates unchanged.
            License l = License.Create.from(Copy64Codec.decode2(matcher.group("lic")));
            return new LicenseKey(hint, l, code);
        } catch (Copy64Exception e) {
            throw new LicenseException(e, "Invalid or corrupted License: %s", e.getMessage());
        }
    }

    /**
     * Parses first, so a malformed code fails with fromCode's message before the license check
     * runs.
     */
    public static LicenseKey verify(String code, byte[] publicKeyBytes) throws LicenseException{
        final var k = fromCode(code);
        if (!k.getLicense().isOK(publicKeyBytes)) {
            throw new LicenseException("This license is not valid.  This might be because it is for a different product, or because some of the license was cut off.");
        }
        return k;
    }

    public License getLicense() {
        return license;
    }

    public Optional<UUID> getUuid() {
        return getUuidFeature("LSi");
    }

    /**
     * Applies the extractor only when the License returns a non-null Feature for name f; otherwise
     * the Optional is empty.
     */
    private <T> Optional<T> lookup(String f, Function<Feature, T> extractor) {
        return Optional.ofNullable(license.get(f)).map(extractor);
    }

    public Optional<Long> getLongFeature(String f) {
        return lookup(f, Feature::getLong);
    }
    public Optional<String> getStringFeature(String f) {
        return lookup(f, Feature::getString);
    }

    public Optional<UUID> getUuidFeature(String f) {
        return lookup(f, Feature::getUUID);
    }

    public Optional<Instant> getExpirationTime() {
        // Feature "LSx" is read as epoch milliseconds.
        return getLongFeature("LSx").map(Instant::ofEpochMilli);
    }

    @Override
    public String toString() {
        // Returns the original code, so passing it back to fromCode parses the same key again.
        return code;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(this.hint);
        hash = 89 * hash + Objects.hashCode(this.license);
        hash = 89 * hash + Objects.hashCode(this.code);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final var other = (LicenseKey) obj;
        if (!Objects.equals(this.hint, other.hint)) {
            return false;
        }
        if (!Objects.equals(this.code, other.code)) {
            return false;
        }
        // The license is compared by its serialized byte form, not by License.equals.
        return Arrays.equals(license.serialized(), other.license.serialized());
    }
}
