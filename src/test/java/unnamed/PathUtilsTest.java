/*
 * Checks PathUtils containment on normalized paths. Relative paths are resolved against the
 * working directory, dot-dot segments are folded before comparing, and a shared name prefix does
 * not count; strict containment also excludes the base itself and null.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PathUtilsTest {

    private final Path vault = Path.of("vault").toAbsolutePath();

    @Test
    void withinComparesWholeNamesOfNormalizedPaths() {
        assertTrue(PathUtils.isWithin(vault, vault.resolve("chats/a.md")));
        assertTrue(PathUtils.isWithin(vault, Path.of("vault/x/..")));
        // vault2 starts with the same characters as vault but is a different name, so it is
        // outside.
        assertFalse(PathUtils.isWithin(vault, Path.of("vault2")));
        assertFalse(PathUtils.isWithin(vault, vault.resolve("../elsewhere")));
    }

    @Test
    void strictlyWithinExcludesTheBaseItselfAndNull() {
        assertTrue(PathUtils.isStrictlyWithin(vault, vault.resolve("chats")));
        assertFalse(PathUtils.isStrictlyWithin(vault, Path.of("vault/chats/..")));
        assertFalse(PathUtils.isStrictlyWithin(vault, null));
        assertEquals(0, PathUtils.compareNormalized(Path.of("vault"), vault.resolve("x/..")));
    }
}
