/*
 * Parses and checks the arguments of the keep subcommand, then runs an export. Picocli fills the
 * annotated fields and calls the annotated setters while parsing; setters reject bad input by
 * throwing ParameterException through fail, and the license-gated options end the process at once
 * when no license is active. After parsing, call copies every value into an ExportOptions,
 * validates it, picks a console reporter by verbosity and hands both to ConversationExporter. The
 * exit code comes from the return value, from an ExitSignal code, or is 1 for any other exception.
 */
package com.martiansoftware.chatkeeper.lib;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

import unnamed.DateFormats;
import unnamed.ErrorReporter;

@Command(
        name = "keep",
        mixinStandardHelpOptions = true,
        versionProvider = CmdAll.VersionProvider.class,
        usageHelpAutoWidth = true
)
public class CmdKeep implements Callable<Integer> {

    /**
     * fail builds its ParameterException from spec.commandLine(), so setters that reject input
     * depend on this being injected.
     */
    @Spec
    Model.CommandSpec spec; // injected by picocli

    private Path zipPath;
    private Path vaultDir;
    /**
     * Stay empty unless --before or --after is given and parses; buildOptions forwards them
     * unchanged.
     */
    private Optional<LocalDate> beforeDate = Optional.empty();
    private Optional<LocalDate> afterDate = Optional.empty();
    private boolean skipArchived;

    @Option(names = {"--dryrun", "-d"}, description = "Only describe what will be done; do not write to filesystem")
    private boolean _dryrun;

    @Option(names = {"--noscan", "-n"}, description = "Do not scan the output directory for previously exported conversations")
    private boolean _noscan;

    @Option(names = {"--verbose", "-v"}, description = "Enable verbose output")
    private boolean _verbose;

    @Option(names = {"--force", "-f"},
            description = "Always overwrite markdown files, even if the conversation has not been updated.")
    private boolean _force;

    @Option(names = {"--images", "-i"},
            paramLabel = "OPTION",
            description = """
                    Image export option.  Must be one of:
                      none        - does not export images (default)
                      samedir     - each image is exported into the same directory as its conversation
                      fixed:PATH  - each image is exported into a fixed directory relative to the output directory
                      subdir:PATH - each image is exported into a subdirectory of its conversation's directory""",
            defaultValue = "none",
            converter = ImageLocationStrategy.ImageLocationStrategyConverter.class)
    private ImageLocationStrategy _imageLocationStrategy;

    /**
     * Null when -p is absent; getExportDir and ExportOptions.validate both treat null as the
     * output directory itself.
     */
    @Option(names = {"--path", "-p"},
            paramLabel = "PATH",
            description = "Subdirectory within OUTPUT_DIR where new conversations and the conversation " +
                    "index will be stored.  (default: output directory)")
    private Path _path;

    @Option(
            names = {"--after", "-a"},
            paramLabel = "YYYY-MM-DD",
            description = "Only include conversations started ON or AFTER this date @|bold (requires a license)|@")
    public void setAfter(String date) {
        // The license check runs before the date is parsed, so an unlicensed user is stopped with
        // exit code 2 even when the date text is also invalid.
        requireLicense("a", "after");
        try {
            afterDate = Optional.of(DateFormats.parseDate(date));
        } catch (DateTimeParseException e) {
            // Only DateTimeParseException becomes a usage error here; fail always throws, so
            // afterDate keeps its previous value.
            fail("I don't understand the start date \"%s\" from which you want conversations.  Please use YYYY-MM-DD format.", date);
        }
    }

    @Option(names = {"--before", "-b"},
            paramLabel = "YYYY-MM-DD",
            description = "Only include conversations started BEFORE this date @|bold (requires a license)|@")
    public void setBefore(String date) {
        requireLicense("b", "before");
        try {
            beforeDate = Optional.of(DateFormats.parseDate(date));
        } catch (DateTimeParseException e) {
            fail("I don't understand the end date \"%s\" up to which you want conversations.  Please use YYYY-MM-DD format.", date);
        }
    }

    @Option(names = {"--skip-archived", "-s"},
            description = "Don't include conversations that have been archived on ChatGPT @|bold (requires a license)|@")
    public void setSkipArchived(boolean b) {
        requireLicense("s", "skip-archived");
        this.skipArchived = b;
    }

    @Parameters(index = "0", arity = "1", paramLabel = "EXPORT",
            description = "The ChatGPT export to import (.zip file, conversations.json, conversations-000.json, " +
                    "or an unzipped export directory)")
    public void setZipFile(Path zipPath) {
        // Only existence and readability are checked, and a directory passes both checks just as a
        // file does.
        if (!Files.exists(zipPath)) {
            fail("I can't find an export file or directory named \"%s\".  " +
                            "Please check that the name and path are correct and try again.",
                    zipPath.toAbsolutePath());
        }
        if (!Files.isReadable(zipPath)) {
            fail("I'm not able to read the chat export file named \"%s\".", zipPath.toAbsolutePath());
        }
        this.zipPath = zipPath;
    }

    private void fail(String fmt, Object... args) throws ParameterException {
        // A line separator is appended to the format so the error text ends its line;
        // ParameterException makes picocli report it as a usage error for this command.
        throw new ParameterException(spec.commandLine(), String.format(fmt + "%n", args));
    }

    @Parameters(index = "1", arity = "1", paramLabel = "OUTPUT_DIR",
            description = "The (top-level) directory that will be searched for previously kept conversations and under " +
                    "which in which new conversations will be kept.  If you are a user of Obsidian, this is " +
                    "your \"Vault\" directory.  Use -p or --path to configure the subdirectory under this where new " +
                    "conversations will be stored.")
    public void setOutputDirectory(Path path) {
        // A directory that does not exist yet is accepted; only an existing non-directory is
        // refused.
        if (Files.exists(path) && !Files.isDirectory(path)) {
            fail("I can't use \"%s\" as an output directory because there's already something there that is " +
                    "*not* a directory.", path.toAbsolutePath());
        }
        // Stored absolute and normalized, so "vault/./a/.." becomes the absolute path of "vault"
        // and later resolves and comparisons start from one form.
        vaultDir = path.toAbsolutePath().normalize();
    }

    public Path getVaultDir() {
        return vaultDir.toAbsolutePath();
    }

    public Path getExportDir() {
        // With -p notes and vault /home/u/v this yields /home/u/v/notes; an absolute -p such as
        // /tmp makes resolve return /tmp, which is not under the vault.
        return _path == null ? getVaultDir() : getVaultDir().resolve(_path).toAbsolutePath();
    }

    public ImageLocationStrategy getImageLocationStrategy() {
        return _imageLocationStrategy;
    }

    private void requireLicense(String shortName, String longName) {
        // Prints the reason and the current license status, then exits with status 2 instead of
        // throwing, so parsing stops without a usage message.
        if (!License2.getInstance().isLicenseActive()) {
            System.out.println(Ansi.ansi().fgBrightRed().a("Using the '-%s' or '--%s' option requires a current license.".formatted(
                    shortName, longName, "https://vendor.example/product")).reset());
            System.out.println();
            System.out.println(Ansi.ansi().render(Messages.licenseStatusMessage()));
            System.exit(2);
        }
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("      Zip path: ").append(zipPath).append(System.lineSeparator());
        sb.append("     Vault dir: ").append(vaultDir).append(System.lineSeparator());
        sb.append("         After: ").append(afterDate).append(System.lineSeparator());
        sb.append("        Before: ").append(beforeDate).append(System.lineSeparator());
        sb.append("        Dryrun: ").append(_dryrun).append(System.lineSeparator());
        sb.append("         Force: ").append(_force).append(System.lineSeparator());
        sb.append("        Noscan: ").append(_noscan).append(System.lineSeparator());
        sb.append("          Path: ").append(getExportDir()).append(System.lineSeparator());
        sb.append(" Skip-Archived: ").append(skipArchived).append(System.lineSeparator());
        sb.append("       Verbose: ").append(_verbose).append(System.lineSeparator());
        // A null strategy path prints as empty parentheses rather than as null.
        final Path imageLocationPath = getImageLocationStrategy().getPath();
        sb.append("Image Location: ")
                .append(getImageLocationStrategy().getStrategyName())
                .append(" (")
                .append(imageLocationPath == null ? "" : imageLocationPath)
                .append(")")
                .append(System.lineSeparator());
        return sb.toString();
    }

    @Override
    public Integer call() {
        // ErrorReporter gets the options before validation, so it holds them even when validation
        // or the export fails.
        ExportOptions options = buildOptions();
        ErrorReporter.setOptions(options);
        try {
            options.validate();
        } catch (ExportOptions.ValidationException e) {
            // A validation failure becomes a picocli usage error; fail always throws, so the
            // export never starts with options that failed validation.
            fail(e.getMessage());
        }
        // The return value is ignored; the call only runs getInstance, which also triggers
        // License2's static initialization if it has not run yet.
        License2.getInstance().hasLicense(); // force the license settings
        // ConsoleProgress is used unless verbose is set; it has to be a ConsoleExportReporter
        // subtype for this assignment to compile.
        ConsoleExportReporter reporter = options.isVerbose() ? new ConsoleExportReporter() : new ConsoleProgress();

        ConversationExporter exporter = new ConversationExporter(options).setReporter(reporter);
        try {
            exporter.export();
        } catch (ErrorReporter.ExitSignal exitSignal) {
            System.exit(exitSignal.code());
        } catch (Exception x) {
            ErrorReporter.recordError(x, 1);
            return 1;
        }
        return 0;
    }

    private ExportOptions buildOptions() {
        // Uses the listener-free constructor, so the chained setters notify no one; every field,
        // including a null _path and empty dates, is copied as is.
        return new ExportOptions()
                .setZipPath(zipPath)
                .setVaultPath(vaultDir)
                .setExportPath(_path)
                .setBefore(beforeDate)
                .setAfter(afterDate)
                .setSkipArchived(skipArchived)
                .setDryRun(_dryrun)
                .setNoScan(_noscan)
                .setVerbose(_verbose)
                .setForce(_force)
                .setImageLocationStrategy(_imageLocationStrategy);
    }

}
