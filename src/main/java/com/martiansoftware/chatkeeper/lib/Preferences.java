package com.martiansoftware.chatkeeper.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import unnamed.Log;

/**
 * Simple user preferences for ChatKeeper, stored via 
 * {@code java.util.Properties}.
 */
public final class Preferences {

    /**
     * Get the ChatKeeper version for which the adventure warning
     * should be skipped, if any.
     * @return the version, or null if none is set
     */
    public static String getSkipAdventureWarningVersion() {
        // Null when the file is missing, unreadable, or lacks the key.
        return loadPreferences().getProperty("skip.adventure.warning.version");
    }

    /**
     * Set the ChatKeeper version for which the adventure warning
     * should be skipped.  A null version is ignored.
     * @param verDotRev the version
     */
    public static void setSkipAdventureWarningVersion(String verDotRev) {
        // Properties.setProperty throws NullPointerException on a null value, so null is ignored
        // here instead.
        if (verDotRev == null) return;
        // The file is reloaded before writing so other keys already stored are kept.
        Properties p = loadPreferences();
        p.setProperty("skip.adventure.warning.version", verDotRev);
        savePreferences(p);
    }    
    
    /**
     * Load preferences from the properties file
     * @return the current preferences, loaded from the properties file
     */
    private static Properties loadPreferences() {
        Properties result = new Properties();
        Path path = preferencesPath();
        // A missing file gives empty preferences, not an error.
        if (!Files.isRegularFile(path)) return result;
        
        try (InputStream is = Files.newInputStream(path)) {
            result.load(is);
        } catch (IOException e) {
            // Load failures are only logged at debug level. The caller gets whatever was read
            // before the failure, possibly nothing.
            Log.debug("Unable to load prefs from %s: %s", path, e.getMessage());
        }

        return result;
    }
    
    /**
     * Save new preferences to the properties file
     * @param newProperties the new values to save
     */
    private static void savePreferences(Properties newProperties) {
        Path path = preferencesPath();
        try {
            // Creates the data directory on first save. Any I/O failure here or below is swallowed
            // after logging.
            Files.createDirectories(path.getParent());
            // newOutputStream truncates an existing file, so the whole property set is rewritten
            // each time.
            try (OutputStream os = Files.newOutputStream(path)) {
                newProperties.store(os, "ChatKeeper preferences");
            }
        } catch (IOException e) {
            Log.debug("Unable to save prefs to %s: %s", path, e.getMessage());
        }
    }
    
    private static Path preferencesPath() {
        return DataDirs.dataDirectory().resolve("prefs.properties");
    }

}
