/*
 * Holds the settings of one export as a mutable bean whose setters return this for chaining and
 * each report the change to an optional listener. validate has to run before the export path is
 * used: it makes the vault path absolute, turns the export path into an absolute path inside the
 * vault, and checks and normalizes the image location strategy, throwing ValidationException with
 * a user-facing message at the first problem. reset turns an absolute export path back into one
 * relative to the vault, or drops it.
 */
package com.martiansoftware.chatkeeper.lib;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.function.Consumer;

import unnamed.PathUtils;

/**
 * Options for an export.  An optional listener is notified of every change.
 */
public class ExportOptions {

    /**
     * May be null; notifyChange then skips the callback.
     */
    private Consumer<ExportOptions> listener;
    private Path zipPath;
    private Path vaultPath;
    /**
     * Holds what callers set (null, relative or absolute); validate replaces it with an absolute
     * normalized path and reset may turn it back into a relative one.
     */
    private Path path;
    private Optional<LocalDate> before = Optional.empty();
    private Optional<LocalDate> after = Optional.empty();
    private boolean skipArchived;
    private boolean dryRun;
    private boolean noScan;
    private boolean verbose;
    private boolean force;
    private ImageLocationStrategy imageLocationStrategy;

    public ExportOptions(Consumer<ExportOptions> c) {
        this.listener = c;
    }

    public ExportOptions() {
        this(null);
    }

    public ExportOptions setListener(Consumer<ExportOptions> c) {
        this.listener = c;
        return this;
    }

    public Path getZipPath() {
        return zipPath;
    }

    public boolean hasZipPath() {
        return getZipPath() != null;
    }

    public ExportOptions setZipPath(Path zipPath) {
        this.zipPath = zipPath;
        return notifyChange();
    }

    public Path getVaultPath() {
        return vaultPath;
    }

    public boolean hasVaultPath() {
        return getVaultPath() != null;
    }

    public Path getAbsoluteExportPath() {
        // Once validate has made the export path absolute, resolve returns it unchanged; a
        // relative path is placed under the vault.
        return getVaultPath().resolve(getExportPath()).toAbsolutePath();
    }

    public ExportOptions setVaultPath(Path vaultPath) {
        this.vaultPath = vaultPath;
        return notifyChange();
    }

    public Path getExportPath() {
        return path;
    }

    public ExportOptions setExportPath(Path path) {
        this.path = path;
        return notifyChange();
    }

    public Optional<LocalDate> getBefore() {
        return before;
    }

    public ExportOptions setBefore(Optional<LocalDate> before) {
        this.before = before;
        return notifyChange();
    }

    public Optional<LocalDate> getAfter() {
        return after;
    }

    public ExportOptions setAfter(Optional<LocalDate> after) {
        this.after = after;
        return notifyChange();
    }

    public boolean isSkipArchived() {
        return skipArchived;
    }

    public ExportOptions setSkipArchived(boolean skipArchived) {
        this.skipArchived = skipArchived;
        return notifyChange();
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public ExportOptions setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
        return notifyChange();
    }

    public boolean isNoScan() {
        return noScan;
    }

    public ExportOptions setNoScan(boolean noScan) {
        this.noScan = noScan;
        return notifyChange();
    }

    public boolean isVerbose() {
        return verbose;
    }

    public ExportOptions setVerbose(boolean verbose) {
        this.verbose = verbose;
        return notifyChange();
    }

    public boolean isForce() {
        return force;
    }

    public ExportOptions setForce(boolean force) {
        this.force = force;
        return notifyChange();
    }

    public ImageLocationStrategy getImageLocationStrategy() {
        return imageLocationStrategy;
    }

    public ExportOptions setImageLocationStrategy(ImageLocationStrategy imageLocationStrategy) {
        this.imageLocationStrategy = imageLocationStrategy;
        return notifyChange();
    }

    /**
     * Each setter and refresh call this with the whole object, so a listener sees every single
     * change; validate and reset change fields without calling it.
     */
    private ExportOptions notifyChange() {
        if (listener != null) {
            listener.accept(this);
        }
        return this;
    }

    /**
     * Let listeners know the content has changed
     */
    public void refresh() {
        notifyChange();
    }

    private String tipForPath(Path p) {
        // The tip is added only when the given path was absolute; a relative path gets an empty
        // suffix.
        return p.isAbsolute() ? "  (Tip:  try specifying just the path *within* your output directory, rather than the entire path.)" : "";
    }

    public void reset() {
        // Nothing to do unless both paths are set and the export path is absolute, as it is after
        // validate.
        if (path == null || !path.isAbsolute() || vaultPath == null) {
            return;
        }

        // For vault /v and path /v/notes this stores notes; a path not strictly within the vault
        // is cleared, so a later validate defaults it to the vault.
        if (PathUtils.isStrictlyWithin(vaultPath, path)) {
            path = vaultPath.relativize(path);
        } else {
            path = null;
        }
    }

    public class ValidationException extends Exception {
        ValidationException(String message) {
            super(message);
        }
    }

    /**
     * Validates the current parameters, throwing an appropriate error if not (including help text)
     */
    public void validate() throws ValidationException {
        // Expects vaultPath and imageLocationStrategy to be set; these and path are rewritten in
        // place, so a second validate starts from the already resolved values.
        vaultPath = vaultPath.toAbsolutePath();
        if (path == null) {
            path = vaultPath;
        }
        // The value as given is kept only for the tip in the error message.
        Path givenPath = path;
        // Trace with vault /v: null becomes /v, notes becomes /v/notes, and ../x becomes /x, which
        // lies outside /v.
        path = vaultPath.resolve(path).toAbsolutePath().normalize();

        if (!PathUtils.isWithin(vaultPath, path)) {
            throw new ValidationException(
                    "The path you specified for new conversations (\"%s\") is not inside of the output directory (\"%s\").  Please adjust your settings and try again.%s"
                            .formatted(path, vaultPath, tipForPath(givenPath)));
        }

        // A directory that does not exist passes; nothing is created here.
        if (Files.exists(path) && !Files.isDirectory(path)) {
            throw new ValidationException(
                    "I can't use \"%s\" as a path within your output directory because there's already something there that is *not* a directory."
                            .formatted(path));
        }

        if (imageLocationStrategy.getStrategyName() == ImageLocationStrategy.StrategyName.FIXED) {
            if (imageLocationStrategy.getPath() == null) {
                // A FIXED strategy without a path defaults to the vault itself, since "." is
                // resolved against it below.
                imageLocationStrategy = new ImageLocationStrategy(imageLocationStrategy.getStrategyName(), Path.of("."));
            }
            Path fixedDir = imageLocationStrategy.getPath();

            if (!fixedDir.isAbsolute()) {
                fixedDir = vaultPath.resolve(fixedDir).toAbsolutePath();
            }
            // Normalizing after resolving removes . and .. segments, so with vault /v a path like
            // img/../../x is checked as /x.
            fixedDir = fixedDir.normalize();

            if (!PathUtils.isWithin(vaultPath, fixedDir)) {
                throw new ValidationException(
                        "The fixed location you specified for images (\"%s\") is not inside of the output directory (\"%s\").  Please adjust your settings and try again.%s"
                                .formatted(fixedDir, vaultPath, tipForPath(imageLocationStrategy.getPath())));
            }
            // The strategy is replaced by one holding the absolute normalized directory, so later
            // code need not resolve it again.
            imageLocationStrategy = new ImageLocationStrategy(imageLocationStrategy.getStrategyName(), fixedDir);
        } else if (imageLocationStrategy.getStrategyName() == ImageLocationStrategy.StrategyName.SUBDIR) {
            // SUBDIR paths stay relative to each conversation's directory, so only their shape is
            // checked: absolute paths and paths starting with .. after normalizing are refused,
            // e.g. a/../../b becomes ../b and is rejected.
            Path subDir = imageLocationStrategy.getPath().normalize();
            if (subDir.isAbsolute()) {
                throw new ValidationException(
                        "The per-conversation subdirectory you specified for images (\"%s\") points to a fixed location rather than providing a path to consider relative to each conversation.  Please adjust your settings and try again."
                                .formatted(subDir));
            }
            if (subDir.getName(0).toString().equals("..")) {
                throw new ValidationException(
                        "The per-conversation subdirectory you specified for images (\"%s\") attempts to traverse out of the conversation's directory.  Please adjust your settings and try again."
                                .formatted(subDir));
            }
        }
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("       Zip Path: [").append(zipPath).append("]").append("\n");
        sb.append("Vault Directory: [").append(vaultPath).append("]").append("\n");
        sb.append("           Path: [").append(path).append("]").append("\n");
        sb.append("         Before: [").append(before).append("]").append("\n");
        sb.append("          After: [").append(after).append("]").append("\n");
        sb.append("  Skip Archived: [").append(skipArchived).append("]").append("\n");
        sb.append("        Dry Run: [").append(dryRun).append("]").append("\n");
        sb.append("         NoScan: [").append(noScan).append("]").append("\n");
        sb.append("        Verbose: [").append(verbose).append("]").append("\n");
        sb.append("          Force: [").append(force).append("]").append("\n");
        sb.append(" Image Location: [").append(imageLocationStrategy).append("]").append("\n");
        return sb.toString();
    }
}
