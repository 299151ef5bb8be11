package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class TextFiles {

    /**
     * Reads lines from a UTF-8 encoded text file.
     * <p>
     *     You must close the stream to avoid leaking resources.
     * </p>
     * @param p Path to the text file
     * @return Stream&lt;String&gt; of the read lines
     * @throws IOException if an I/O error occurs opening the file
     */
    public static Stream<String> lines(Path p) throws IOException {
        // Malformed UTF-8 is reported lazily as UncheckedIOException while the stream is consumed.
        return Files.lines(p, StandardCharsets.UTF_8);
    }

    /**
     * Writes the text to a UTF-8 text file, replacing unpaired surrogates with the Unicode replacement character.
     * @param p Path to the target file
     * @param s The text to write
     * @throws IOException if an I/O error occurs writing the file
     */
    public static void write(Path p, String s) throws IOException {
        // Sanitizing first keeps writeString from failing on text that cannot be encoded as UTF-8.
        Files.writeString(p, sanitize(s), StandardCharsets.UTF_8);
    }

    /**
     * Replace unpaired surrogates with the Unicode replacement character (U+FFFD).
     * @param input The string that may include unpaired surrogates
     * @return A new, corrected string.
     */
    public static String sanitize(String input) {
        int len = input.length();
        StringBuilder clean = new StringBuilder(len); // assume no bad chars
        int i = 0;
        while (i < len) {
            int c = input.codePointAt(i);
            int size = Character.charCount(c);
            if (c >= Character.MIN_SURROGATE && c <= Character.MAX_SURROGATE) {
                clean.append('\uFFFD');
            } else {
                clean.appendCodePoint(c);
            }
            i += size;
        }
        return clean.toString();
    }
}
