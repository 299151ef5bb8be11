package unnamed;

import java.nio.file.Path;

/**
 * Comparisons of paths by their absolute, normalized forms.
 */
public class PathUtils {

    private static Path normalize(Path p) {
        return p.toAbsolutePath().normalize();
    }

    /** True if p is base itself or lies inside it. */
    public static boolean isWithin(Path base, Path p) {
        if (base == null || p == null) {
            return false;
        }
        return normalize(p).startsWith(normalize(base));
    }

    /** True if p lies inside base and is not base itself. */
    public static boolean isStrictlyWithin(Path base, Path p) {
        return isWithin(base, p) && compareNormalized(base, p) != 0;
    }

    public static int compareNormalized(Path a, Path b) {
        return normalize(a).compareTo(normalize(b));
    }
}
