/*
 * Turns export progress events into console output. Each event passed to handleEvent is matched
 * once and printed from the state the ExportContext holds at that moment, such as the current
 * conversation, the last image path or the collected result lists. Progress and summaries go to
 * standard output, colored with Jansi escape sequences, while conversion failures go to standard
 * error. Paths are shown relative to the vault path from the export settings. The reporter has no
 * fields of its own, so each printed line reflects whatever the context holds when the event
 * arrives.
 */
package com.martiansoftware.chatkeeper.lib;

import static org.fusesource.jansi.Ansi.ansi;

import java.nio.file.Path;
import java.util.List;

import org.fusesource.jansi.Ansi;

import com.martiansoftware.chatkeeper.lib.ExportContext.ExportEvent;

import unnamed.ReportWriter;

/**
 * Every print helper is protected except relativePath and printResults, so a subclass can change
 * how most events are printed.
 */
public class ConsoleExportReporter implements ExportEventListener {

    @Override
    public void handleEvent(ExportContext.ExportEvent event,
            ExportContext context) {
        final ExportOptions settings = context.getSettings();

        // Arrow cases never fall through. An event value with no case here prints nothing, because
        // a switch statement over an enum need not be exhaustive.
        switch (event) {
            case EXPORT_STARTED -> {
                printFormatted(Messages.productNameWithVersion());
                printFormatted("%n%n");
                // Tracks whether any note line was printed, so the separating blank line appears
                // only after at least one note.
                boolean showedNote = false;
                if (settings.isDryRun()) {
                    printFormatted("This is only a dry run.  I won't make any changes to your filesystem.%n");
                    showedNote = true;
                }
                if (settings.isNoScan()) {
                    printFormatted("I'm not going to look for previously exported conversations.%n");
                    showedNote = true;
                }
                if (showedNote) {
                    printFormatted("%n");
                }
            }
            case CONVERSATION_LOADING_STARTED -> {
                // No newline here, because the CONVERSATION_LOADING_FINISHED case completes the
                // same line, e.g. "Loading conversations from /x.zip... done (12 loaded)".
                printFormatted("Loading conversations from %s... ", settings.getZipPath().toAbsolutePath());
            }
            case CONVERSATION_LOADING_FINISHED -> {
                printFormatted("done (%d loaded)%n%n", context.getConversations().size());
            }
            case VAULT_SCAN_STARTED ->
                printVaultScanStarted(event, context);
            case PREV_EXPORT_CONV_FOUND ->
                printPrevExportConvFound(event, context);
            case VAULT_SCAN_FINISHED ->
                printVaultScanFinished(event, context);
            case CONV_LIST_PROCESSING_STARTED ->
                printConversationListStarted(event, context);
            case CONV_EXPORTED ->
                printConversationExported(event, context);
            case CONV_RENDERING_ERROR ->
                printRenderingError(event, context);
            // The message comes from the conversion error stored on the context, not from the
            // current conversation.
            case CONV_EXPORT_ERROR ->
                printError(context.getConversionError());
            case CONV_LIST_PROCESSING_FINISHED ->
                printConversationListFinished(event, context);
            case WROTE_INDEX_BY_UPDATE ->
                {
                    // In a dry run the index path is reported as what would have been written;
                    // both branches show the same path relative to the vault.
                    if (settings.isDryRun()) {
                        printFormatted("Would have written conversation index by last activity to %s if this were not a dry run.%n", relativePath(context, context.getUpdateIndex().getPath().toAbsolutePath()));
                    } else {
                        printFormatted("Wrote conversation index by last activity to %s%n", relativePath(context, context.getUpdateIndex().getPath().toAbsolutePath()));
                    }
                }
            case WROTE_INDEX_BY_CREATION ->
                {
                    if (settings.isDryRun()) {
                        printFormatted("Would have written conversation index by date started to %s if this were not a dry run.%n", relativePath(context, context.getCreationIndex().getPath().toAbsolutePath()));
                    } else {
                        printFormatted("Wrote conversation index by date started to %s%n", relativePath(context, context.getCreationIndex().getPath().toAbsolutePath()));
                    }
                }
            // Optional.get throws NoSuchElementException when no before bound is set, so this
            // event needs that bound configured; the same holds for the after bound in the next
            // case.
            case SKIPPED_CONV_BEFORE ->
                printLine(context, String.format("Skipping because it did not begin before %s: %s", settings.getBefore().get(), context.getCurrentConversation().title()));
            case SKIPPED_CONV_AFTER ->
                printLine(context, String.format("Skipping because it did not begin on or after %s: %s", settings.getAfter().get(), context.getCurrentConversation().title()));
            case SKIPPED_CONV_NOUPDATE ->
                printLine(context, String.format("Skipping because it is unchanged since a previous export: %s", context.getCurrentConversation().title()));
            case SKIPPED_CONV_NOTLICENSED ->
                printLine(context, String.format("Skipping because of limitations for the free version: %s", context.getCurrentConversation().title()));
            case SKIPPED_ARCHIVED ->
                printLine(context, String.format("Skipping because it is archived: %s", context.getCurrentConversation().title()));
            case EXPORT_FINISHED ->
                printResults(event, context);
            case FOUND_IMAGE ->
                printFoundImage(event, context);
            case EXPORTED_IMAGE ->
                printExportedImage(event, context);
        }

    }

    /**
     * Path.relativize needs both paths to be the same kind, both absolute or both relative, and
     * throws IllegalArgumentException otherwise; callers that pass toAbsolutePath() results rely
     * on the vault path also being absolute.
     */
    private Path relativePath(ExportContext context, Path path) {
        return context.getSettings().getVaultPath().relativize(path);
    }

    protected void printFoundImage(ExportEvent event, ExportContext context) {
        printFormatted("    found image %s%n", relativePath(context, context.getLastImagePath()));
    }

    protected void printExportedImage(ExportEvent event, ExportContext context) {
        printFormatted("    exported image %s%n", relativePath(context, context.getLastImagePath()));
    }

    protected void printConversationListStarted(ExportEvent event, ExportContext context) {
        // pluralSuffix adds "s" for any count but one: 1 prints "Processing conversation...",
        // while 0 or 3 prints "Processing conversations...".
        printFormatted("Processing conversation%s...%n", pluralSuffix(context.getConversations().size()));
    }

    protected void printVaultScanStarted(ExportEvent event, ExportContext context) {
        printFormatted("Looking for previously-exported conversations in %s...%n", context.getSettings().getVaultPath().toAbsolutePath());
    
    }

    protected void printPrevExportConvFound(ExportEvent event, ExportContext context) {
        // The name falls back from the report's own title to the conversation title, and then to
        // "untitled" when both are empty.
        final ReportWriter p = context.getPreviousExport();
        final String s = p.getTitle().orElse(p.getConversationTitle().orElse("untitled"));
        printFormatted("  \"%s\" found at %s%n",
                s,
                relativePath(context, p.getPath()));
    }

    protected void printVaultScanFinished(ExportEvent event, ExportContext context) {
        // Closes the scan listing with a line such as "done (4 found)", followed by a blank line.
        final int c = context.getPreviousExports().size();
        printFormatted("done (%d found)%n%n", c, pluralSuffix(c));

        boolean printedAny = false;

        // Either index may be null. Only non-null ones get a line, and the trailing blank line is
        // printed only if at least one was shown.
        final ReportWriter ui = context.getUpdateIndex();
        if (ui != null) {
            printFormatted("Found a conversation index by last activity at %s%n", relativePath(context, ui.getPath().toAbsolutePath()));
            printedAny = true;
        }
        final ReportWriter ci = context.getCreationIndex();
        if (ci != null) {
            printFormatted("Found a conversation index by date started at %s%n", relativePath(context, ci.getPath().toAbsolutePath()));
            printedAny = true;
        }
        if (printedAny) {
            printFormatted("%n");
        }
    }

    protected void printRenderingError(ExportEvent event, ExportContext context) {
        // A rendering error still produced a file, so this reports the partial output path in red.
        // reset() keeps the color from leaking into later lines.
        printAnsi(ansi()
                .fgRed()
                .a(String.format("  Wrote partial conversation %s to %s%n",
                        context.getCurrentConversation().conversationId(),
                        relativePath(context, context.getOutputPath())))
                .reset());

    }

    protected void printConversationExported(ExportEvent event, ExportContext context) {
        printAnsi(ansi()
                .fgGreen()
                .a(String.format("  Wrote conversation %s to %s%n",
                        context.getCurrentConversation().conversationId(),
                        relativePath(context, context.getOutputPath())))
                .reset());
    }

    protected void printConversationListFinished(ExportEvent event, ExportContext context) {
        printFormatted("Finished processing conversations.%n%n");
    }

    /**
     * Indents every message by two spaces; the context argument is not used.
     */
    protected void printLine(ExportContext context, String s) {
        System.out.format("  %s%n", s);
    }

    private void printResults(ExportEvent event, ExportContext context) {
        printFormatted("%nResults:%n");
        // %8d right-aligns each count in eight columns, so the numbers line up with the "--------"
        // rule printed above the total.
        System.out.format("%8d skipped because they are unchanged since a previous export%n",
                context.getSkippedNoUpdate().size());

        // The before and after lines appear only when that bound is set, so runs with no bound
        // never show those counts.
        if (context.getSettings().getAfter().isPresent()) {
            System.out.format("%8d skipped because they did not begin on or after %s%n",
                    context.getSkippedAfter().size(),
                    context.getSettings().getAfter().get());
        }
        if (context.getSettings().getBefore().isPresent()) {
            System.out.format("%8d skipped because they did not begin before %s%n",
                    context.getSkippedBefore().size(),
                    context.getSettings().getBefore().get());
        }
        // The color is switched on by a separate printAnsi call and reset after the line, so the
        // whole line between them is colored.
        if (!context.getSkippedNotLicensed().isEmpty()) {
            printAnsi(ansi().fgBrightYellow());
            printFormatted("%8d skipped because of limitations for the free version%n",
                    context.getSkippedNotLicensed().size());
            printAnsi(ansi().reset());
        }
        System.out.format("%8d skipped because the conversation is archived%n",
                context.getSkippedArchived().size());
        // Red and green are applied only to non-zero counts, so zero partial errors or zero
        // exports print in the default color.
        int numPartialErrors = context.getRenderingErrors().size();
        if (numPartialErrors > 0) {
            printAnsi(ansi().fgBrightRed());
        }
        printFormatted("%8d partially converted, with errors%n", numPartialErrors);
        if (numPartialErrors > 0) {
            printAnsi(ansi().reset());
        }
        int numExported = context.getExported().size();
        if (numExported > 0) {
            printAnsi(ansi().fgBrightGreen());
        }
        // The closing phrase depends on dry-run mode, e.g. "       3 converted to markdown" versus
        // the would-have wording.
        String exportVerb = context.getSettings().isDryRun()
                ? "would have been converted to markdown if this were not a dry run"
                : "converted to markdown";
        printFormatted("%8d %s%n", numExported, exportVerb);
        if (numExported > 0) {
            printAnsi(ansi().reset());
        }
        printFormatted("--------%n%8d total conversations%n%n", context.getConversations().size());
        
        final List<?> exportedImages = context.getExportedImages();
        final List<?> foundImages = context.getFoundImages();
        boolean printedAny = false;
        if (!foundImages.isEmpty()) {
            printFormatted("Found %d previously-exported image%s.%n", foundImages.size(), foundImages.size() == 1 ? "" : "s");
            printedAny = true;
        }
        if (!exportedImages.isEmpty()) {
            // The text after the first letter is shared so each branch can choose the
            // capitalization. One image gives "Exported 1 new image.", or in a dry run "Would have
            // exported 1 new image if this were not a dry run.".
            final String s = "xported %d new image%s".formatted(exportedImages.size(), exportedImages.size() == 1 ? "" : "s");
            if (context.getSettings().isDryRun()) {
                printFormatted("Would have e%s if this were not a dry run.%n", s);
            } else {
                printFormatted("E%s.%n", s);
            }
            printedAny = true;
        }
        if (printedAny) {
            printFormatted("%n");
        }

        // render() interprets Jansi's inline markup in the license message before it is printed.
        printAnsi(ansi().render(Messages.licenseStatusMessage()));
    }

    protected void printAnsi(Ansi ansi) {
        System.out.print(ansi);
    }

    /**
     * Formatting goes through String.format, so %n expands to the platform line separator.
     */
    protected void printFormatted(String pattern, Object... args) {
        System.out.print(String.format(pattern, args));
    }

    protected String pluralSuffix(int n) {
        return (n == 1 ? "" : "s");
    }

    protected void printError(ConversationExporter.ExportError ce) {
        // Written to standard error, with the message in bright red and the details in yellow, and
        // a final reset so later console output is uncolored.
        System.err.print(ansi().fgBrightRed());

        System.err.format("%n%s%n", ce.message);
        System.err.print(ansi().fgBrightYellow());
        // The title, id and file lines appear only when a conversation is attached; otherwise only
        // the exception's simple class name is shown. ce.exception must be non-null in both
        // branches.
        if (ce.conversation != null) {
            System.err.format("  I was trying to write: %s%n", ce.conversation.title());
            System.err.format("   with conversation ID: %s%n", ce.conversation.conversationId());
            System.err.format("            to the file: %s%n", ce.file.toAbsolutePath());
            System.err.format("      but I encountered: %s%n",
                    ce.exception.getClass().getSimpleName());
        } else {
            System.err.format("          I encountered: %s%n",
                    ce.exception.getClass().getSimpleName());
        }

        System.err.println();
        System.err.print(ansi().reset());
    }


}
