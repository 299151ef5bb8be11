package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Compares the content of a stream with a file.
 */
public class FileContentComparer {

    /**
     * @param in content to compare; read but not closed
     * @param p  file to compare it with
     * @return true when both hold the same bytes
     * @throws IOException if either can't be read
     */
    public static boolean matches(InputStream in, Path p) throws IOException {
        byte[] a = new byte[8192];
        byte[] b = new byte[8192];
        try (InputStream f = Files.newInputStream(p)) {
            while (true) {
                int na = in.readNBytes(a, 0, a.length);
                int nb = f.readNBytes(b, 0, b.length);
                if (!Arrays.equals(a, 0, na, b, 0, nb)) return false;
                if (na < a.length) return true;
            }
        }
    }
}
