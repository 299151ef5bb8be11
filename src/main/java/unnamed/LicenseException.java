/*
 * Checked exception whose message is built with String.format from a format and arguments,
 * optionally wrapping a cause.
 */
package unnamed;

public class LicenseException extends Exception {
    LicenseException(Exception cause, String format, Object... args) {
        super(String.format(format, args), cause);
    }

    LicenseException(String format, Object... args) {
        super(String.format(format, args));
    }
}
