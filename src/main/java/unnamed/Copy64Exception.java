/*
 * Checked IOException subtype thrown by Copy64Codec for malformed Copy64 input.
 */
package unnamed;

import java.io.IOException;

class Copy64Exception extends IOException {

    Copy64Exception(String message) {
        super(message);
    }

    Copy64Exception(String message, Exception cause) {
        super(message,cause);
    }
}
