package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers for reading export entries.
 */
public class Streams {

    /**
     * Reads the type of an entry from its first bytes, and closes the stream.
     *
     * @param in entry content
     * @return "png", "jpg", "gif" or "webp", or null if the content is no such image
     * @throws IOException if the stream can't be read
     */
    public static String readContentType(InputStream in) throws IOException {
        String s;
        try (in) {
            // one char per byte
            s = new String(in.readNBytes(12), StandardCharsets.ISO_8859_1);
        }
        if (s.startsWith("\u0089PNG\r\n\u001a\n")) return "png";
        if (s.startsWith("\u00ff\u00d8\u00ff")) return "jpg";
        if (s.startsWith("GIF87a") || s.startsWith("GIF89a")) return "gif";
        // A WEBP file starts with "RIFF", then a four-byte size, then "WEBP".
        if (s.startsWith("RIFF") && s.startsWith("WEBP", 8)) return "webp";
        return null;
    }
}
