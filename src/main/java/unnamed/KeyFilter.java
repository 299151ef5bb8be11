package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Matches file names of an export to the keys they were named after: a file
 * belongs to a key when its name starts with the key's text followed by "-" or ".".
 *
 * @param <T> key type, whose {@code toString()} is the text a file name starts with
 */
public class KeyFilter<T> {

    private final Map<String, T> keysByName = new HashMap<>();

    public KeyFilter(Set<T> keys) {
        for (T k : keys) {
            keysByName.put(k.toString(), k);
        }
    }

    /**
     * Finds the key a file was named after.
     *
     * @param fileBaseName file name, without directory
     * @return the matching key, or null if none
     */
    public T match(String fileBaseName) {
        for (int i = 0; i < fileBaseName.length(); i++) {
            char c = fileBaseName.charAt(i);
            if (c == '-' || c == '.') {
                T k = keysByName.get(fileBaseName.substring(0, i));
                if (k != null) return k;
            }
        }
        return null;
    }
}
