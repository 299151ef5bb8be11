package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

/**
 * File name helpers.
 */
public class FileNames {

    // the types Streams.readContentType gives, which are also their extensions
    private static final Set<String> IMAGE_TYPES = Set.of("png", "jpg", "gif", "webp");

    /**
     * The extension of a file name: the text after its last dot.
     *
     * @param fileName file name
     * @return the extension, or empty if the name has none
     */
    public static Optional<String> extensionOf(String fileName) {
        int i = fileName.lastIndexOf('.');
        // Requiring i > 0 means ".gitignore" has no extension. "a.tar.gz" gives "gz", and "name."
        // gives an empty extension, not none.
        return i > 0 ? Optional.of(fileName.substring(i + 1)) : Optional.empty();
    }

    /**
     * The type of an image file, in the words {@link Streams#readContentType} gives for the same content.
     *
     * @param fileName file name
     * @return the image type, or empty if the name has no image extension
     */
    public static Optional<String> toKeyName(String fileName) {
        // Case-insensitive, and "jpeg" maps to "jpg", so "Cat.JPEG" gives "jpg". Any other
        // extension gives empty.
        return extensionOf(fileName)
                .map(String::toLowerCase)
                .map(e -> e.equals("jpeg") ? "jpg" : e)
                .filter(IMAGE_TYPES::contains);
    }

    /**
     * The given path if no file is there, else the first free "name-1.ext", "name-2.ext", ... beside it.
     *
     * @param p wanted path
     * @return a path where no file is
     */
    public static Path uniquePath(Path p) {
        String fileName = p.getFileName().toString();
        String ext = extensionOf(fileName).map(e -> "." + e).orElse("");
        // The suffix goes between base and extension: if "Chat.md" exists, "Chat-1.md" is tried,
        // then "Chat-2.md".
        String base = fileName.substring(0, fileName.length() - ext.length());
        Path result = p;
        for (int i = 1; Files.exists(result); i++) {
            result = p.resolveSibling(base + "-" + i + ext);
        }
        return result;
    }
}
