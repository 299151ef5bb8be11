package com.martiansoftware.chatkeeper.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Properties;

import unnamed.Log;

/**
 * Persists and restores GUI option values.
 */
public final class GuiOptions {

    /**
     * Saves GUI options to a properties file in the data directory.
     *
     * @param opts the options to save
     */
    public static void saveOptions(ExportOptions opts) {
        // Write failures are only logged. Callers cannot tell whether the save succeeded.
        Properties p = toProperties(opts);
        // This file name must match the one in loadOptions.
        Path file = DataDirs.dataDirectory().resolve("gui-options.properties");
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream os = Files.newOutputStream(file)) {
                p.store(os, "ChatKeeper GUI options");
            }
        } catch (IOException e) {
            Log.warn("Unable to save GUI options to %s: %s", file, e.getMessage());
        }
    }

    /**
     * Loads GUI options from the properties file in the data directory.
     *
     * @return the loaded properties (empty if no file exists or on error)
     */
    public static Properties loadOptions() {
        Properties p = new Properties();
        Path file = DataDirs.dataDirectory().resolve("gui-options.properties");
        // A missing file, or a directory with this name, yields empty properties without a
        // warning.
        if (!Files.isRegularFile(file)) {
            return p;
        }
        try (InputStream is = Files.newInputStream(file)) {
            p.load(is);
        } catch (IOException e) {
            Log.warn("Unable to load GUI options from %s: %s", file, e.getMessage());
        }
        return p;
    }

    /**
     * Removes "path" if "vaultPath" is missing or "path" is redundant with it.
     *
     * @param p the properties to clean up
     */
    public static void removeRedundantPath(Properties p) {
        String vaultPath = getStringProperty(p, "vaultPath");
        if (vaultPath == null) {
            p.remove("path");
            return;
        }

        String exportPath = getStringProperty(p, "path");
        if (exportPath == null) {
            return;
        }

        try {
            // Paths are made absolute but not normalized, so "/v" and "/v/." differ and "path" is
            // kept.
            Path vaultNorm = Path.of(vaultPath).toAbsolutePath();
            Path exportNorm = Path.of(exportPath).toAbsolutePath();

            if (vaultNorm.equals(exportNorm)) {
                p.remove("path");
            }
        } catch (Exception ignored) {
            // keep properties unchanged if we can't normalize paths
        }
    }

    /**
     * Reads a Boolean value from properties.
     */
    public static Boolean getBooleanProperty(Properties p, String key) {
        // Any other text, such as "yes", reads as null rather than false.
        String s = getStringProperty(p, key);
        if (s == null) {
            return null;
        }
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("false".equalsIgnoreCase(s)) {
            return false;
        }
        return null;
    }

    /**
     * Reads an ISO-8601 LocalDate value from properties.
     */
    public static LocalDate getDateProperty(Properties p, String key) {
        String s = getStringProperty(p, key);
        if (s == null) {
            return null;
        }
        try {
            // Expects the ISO yyyy-MM-dd form that putDate writes. Unparseable text reads as null.
            return LocalDate.parse(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads a non-blank String value from properties.
     */
    public static String getStringProperty(Properties p, String key) {
        String s = p.getProperty(key);
        if (s == null) {
            return null;
        }
        // Values that are only whitespace count as absent.
        s = s.strip();
        return s.isEmpty() ? null : s;
    }

    /**
     * Unset paths and empty dates are omitted, while booleans are always written. Readers must use
     * these exact key spellings, for example "dryrun".
     */
    private static Properties toProperties(ExportOptions opts) {
        Properties p = new Properties();
        putPath(p, "zipPath", opts.getZipPath());
        putPath(p, "vaultPath", opts.getVaultPath());
        putPath(p, "path", opts.getExportPath());
        putDate(p, "before", opts.getBefore());
        putDate(p, "after", opts.getAfter());
        p.setProperty("skipArchived", Boolean.toString(opts.isSkipArchived()));
        p.setProperty("dryrun", Boolean.toString(opts.isDryRun()));
        p.setProperty("noscan", Boolean.toString(opts.isNoScan()));
        p.setProperty("verbose", Boolean.toString(opts.isVerbose()));
        p.setProperty("force", Boolean.toString(opts.isForce()));

        ImageLocationStrategy ils = opts.getImageLocationStrategy();
        if (ils != null && ils.getStrategyName() != null) {
            // Stores the enum constant name, so renaming a constant orphans saved values.
            p.setProperty("imageLocationStrategy", ils.getStrategyName().name());
            if (ils.getPath() != null) {
                p.setProperty("imageLocationPath", ils.getPath().toString());
            }
        }
        return p;
    }

    private static void putPath(Properties p, String key, Path path) {
        if (path != null) {
            p.setProperty(key, path.toString());
        }
    }

    private static void putDate(Properties p, String key, Optional<LocalDate> opt) {
        if (opt != null && opt.isPresent()) {
            p.setProperty(key, opt.get().toString());
        }
    }
}
