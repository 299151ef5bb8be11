package unnamed;

import java.nio.file.Path;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Knowledge of the file names used by OpenAI ChatGPT data exports that
 * contain conversations.
 */
public final class ExportFileNames {

    /**
     * Exactly three digits and anchored, so "conversations-1.json" and "conversations-0001.json"
     * do not match.
     */
    private static final Pattern SPLIT_FILE_PATTERN = Pattern.compile("^conversations-(\\d{3})\\.json$");

    /**
     * Returns {@code true} if the supplied file name is the main full conversations
     * export file.
     *
     * @param fileName file name, without directory
     * @return {@code true} for {@code conversations.json}
     */
    public static boolean isMainConversationsFile(String fileName) {
        // Exact, case-sensitive comparison; "Conversations.json" is not the main file.
        return "conversations.json".equals(fileName);
    }

    /**
     * Returns {@code true} if the supplied path is the first split conversations export file.
     *
     * @param path file path
     * @return {@code true} for {@code conversations-000.json}
     */
    public static boolean isFirstSplitFile(Path path) {
        return path != null && isFirstSplitFileName(fileNameOf(path));
    }

    /**
     * Returns {@code true} if the supplied file name is the first split conversations export file.
     *
     * @param fileName file name, without directory
     * @return {@code true} for {@code conversations-000.json}
     */
    public static boolean isFirstSplitFileName(String fileName) {
        // Only "conversations-000.json" yields index 0.
        OptionalInt index = splitFileIndex(fileName);
        return index.isPresent() && index.getAsInt() == 0;
    }

    /**
     * Returns {@code true} if the supplied path is one of the root OpenAI conversation export files.
     *
     * @param path file path
     * @return {@code true} for {@code conversations.json} or {@code conversations-000.json}
     */
    public static boolean isConversationFile(Path path) {
        // A null path, or a path without a file name such as a root, gives false.
        return path != null && isConversationFileName(fileNameOf(path));
    }

    /**
     * Returns {@code true} if the supplied file name is one of the root OpenAI conversation export files.
     *
     * @param fileName file name, without directory
     * @return {@code true} for {@code conversations.json} or {@code conversations-000.json}
     */
    public static boolean isConversationFileName(String fileName) {
        return isMainConversationsFile(fileName) || isFirstSplitFileName(fileName);
    }

    /**
     * Returns the split-file index represented by the supplied file name.
     *
     * @param fileName file name, without directory
     * @return split-file index, or empty if the file is not a numbered split export file
     */
    public static OptionalInt splitFileIndex(String fileName) {
        if (fileName == null) return OptionalInt.empty();
        Matcher matcher = SPLIT_FILE_PATTERN.matcher(fileName);
        if (!matcher.matches()) return OptionalInt.empty();
        // Three digits always fit in an int, so the result is 0 to 999; for example,
        // "conversations-042.json" gives 42.
        return OptionalInt.of(Integer.parseInt(matcher.group(1)));
    }

    /**
     * Builds the split conversations export file name for a given index.
     *
     * @param index split-file index from 0 to 999, inclusive
     * @return file name, for example {@code conversations-001.json}
     */
    public static String splitFileName(int index) {
        // Keeps the name within the three-digit form that splitFileIndex can parse back.
        if (index < 0 || index > 999) {
            throw new IllegalArgumentException("Split conversation file index must be between 0 and 999 inclusive: " + index);
        }
        // %03d zero-pads, for example 7 becomes "conversations-007.json".
        return "conversations-%03d.json".formatted(index);
    }

    private static String fileNameOf(Path path) {
        Path fileName = path.getFileName();
        // getFileName returns null for a root path.
        return fileName == null ? null : fileName.toString();
    }
}
