/*
 * Gathers a run's problems in static state that all callers share: per-conversation issues, fatal
 * errors with their exit code, and the names of failed integrity checks. recordError prints its
 * report at once. writeHelpReport, called when the run ends, also lists the message types the
 * hidden-message renderer met and writes everything, with the run options, to a log file in the
 * data directory. It then clears the state and throws ExitSignal if any error or failed check was
 * recorded. The recording methods are synchronized, so concurrent callers can share them.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ConversationExporter;
import com.martiansoftware.chatkeeper.lib.DataDirs;
import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.Messages;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MessageType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fusesource.jansi.Ansi;

/**
 * Collects the problems of a run and tells the user about them when the run ends.
 */
public class ErrorReporter {

    /**
     * Captured once, when the class loads, so every report and log of the process names the same
     * start time.
     */
    private static final Instant started = Instant.now();
    private static ExportOptions options;
    private static final Set<ConversationExporter.ExportError> issues = new LinkedHashSet<>();
    private static final List<String> errors = new ArrayList<>();
    private static final Set<String> failures = new LinkedHashSet<>();
    /**
     * Never cleared, so each message type is listed as unknown at most once per process, even
     * across several reports.
     */
    private static final Set<MessageType> reportedTypes = new HashSet<>();
    /**
     * Set by the latest recordError call; writeHelpReport turns a 0 into 1.
     */
    private static int exitCode;

    /**
     * Ends a run with an exit code.
     */
    public static class ExitSignal extends RuntimeException {
        private final int code;

        public ExitSignal(int code) {
            super("exit code " + code);
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    public static void setOptions(ExportOptions options) {
        ErrorReporter.options = options;
    }

    /**
     * Keeps a problem with a conversation or file for the run's log.
     */
    public static synchronized void recordIssue(ConversationExporter.ExportError issue) {
        if (issue != null) {
            issues.add(issue);
        }
    }

    /**
     * Prints an error report for an error that ends the run, and keeps it for the run's log.
     */
    public static synchronized void recordError(Throwable t, int code) {
        String details = details(t);
        errors.add(details);
        exitCode = code;
        // The details are passed as the format argument for the rendered report's %s.
        System.err.print(Ansi.ansi().render(Messages.errorReport(null, "%s"), details));
    }

    /**
     * Records that an integrity check failed; the run fails when its report is written.
     * @param where the class that performed the check
     */
    public static synchronized void scheduleFailure(String where) {
        failures.add(where);
    }

    /**
     * Tells the user about the problems of the run, saves them to a log file,
     * and ends the run with an {@link ExitSignal} if it failed.
     */
    public static synchronized void writeHelpReport() {
        StringBuilder log = new StringBuilder();
        List<Message> unknown = new ArrayList<>();
        for (Map.Entry<MessageType, Message> e : HiddenMessageRenderer.getFirstByType().entrySet()) {
            // Set.add returns false for a type that was already reported, and that is what skips
            // it.
            if (reportedTypes.add(e.getKey())) {
                unknown.add(e.getValue());
            }
        }
        if (!unknown.isEmpty()) {
            System.out.print(Ansi.ansi().render(Messages.unknownMessageNotice()));
            log.append("Messages I don't know how to handle:\n");
            for (Message m : unknown) {
                String description = Messages.describeMessage(m);
                System.out.print(description);
                log.append(description);
            }
            System.out.println();
        }
        for (ConversationExporter.ExportError issue : issues) {
            log.append("Issue: ").append(issue.message).append("\n");
            if (issue.conversation != null) {
                log.append("  conversation: %s (%s)%n".formatted(issue.conversation.title(), issue.conversation.conversationId()));
            }
            if (issue.file != null) {
                log.append("  file: ").append(issue.file.toAbsolutePath()).append("\n");
            }
            if (issue.exception != null) {
                log.append(details(issue.exception));
            }
        }
        // Failed checks become errors here, so they both appear in the log and make the run fail
        // below.
        for (String f : failures) {
            errors.add("Integrity check failed in " + f);
        }
        for (String error : errors) {
            log.append("Error: ").append(error).append("\n");
        }
        // Issues alone make the saved-log notice speak of errors but, unlike errors, do not make
        // the run fail.
        boolean hasErrors = !errors.isEmpty() || !issues.isEmpty();
        if (!log.isEmpty()) {
            Path logFile = DataDirs.dataDirectory().resolve("chatkeeper-errors.log");
            try {
                Files.createDirectories(logFile.getParent());
                TextFiles.write(logFile, "Run started %s%n%s%n%s".formatted(started, options, log));
                System.out.print(Ansi.ansi().render(Messages.errorSaveNotice(hasErrors, logFile)));
            } catch (IOException e) {
                System.err.println(log);
            }
        }
        // A failure with no recorded code, such as only a failed integrity check, exits with 1.
        int code = exitCode == 0 ? 1 : exitCode;
        boolean failed = !errors.isEmpty();
        // State is cleared before the throw so a later run in the same process starts empty;
        // options and reportedTypes are kept.
        issues.clear();
        errors.clear();
        failures.clear();
        exitCode = 0;
        if (failed) {
            throw new ExitSignal(code);
        }
    }

    private static String details(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.format("%s%n%s%n", Messages.productNameWithVersion(), started);
        pw.format("Java %s on %s %s%n", System.getProperty("java.version"), System.getProperty("os.name"), System.getProperty("os.version"));
        t.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }
}
