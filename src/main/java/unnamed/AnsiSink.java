package unnamed;

import java.io.IOException;

/**
 * Receives what AnsiFilterOutputStream parsed: plain bytes, SGR codes as numbers, and sequences
 * passed through raw.
 */
public interface AnsiSink {
    void writeBytes(byte[] bytes, int offset, int length) throws IOException; // plain text (can contain \r, \n, control bytes)
    void applyColor(int sgrCode) throws IOException;                          // apply ANSI color code (30-37/90-97/40...)
    void applyAttribute(int sgrCode) throws IOException;                      // bold etc.
    void moveCursorBack(int n) throws IOException;
    void writeRaw(String seq) throws IOException;
    default void flush() throws IOException {}
}
