package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import unnamed.BuildInfo;
import unnamed.ConversationExport;
import unnamed.DateFormats;
import unnamed.ErrorReporter;
import unnamed.FileNames;
import unnamed.MessageCollector;
import unnamed.RendererChain;
import unnamed.ReportBlock;
import unnamed.ReportWriter;
import unnamed.TextFiles;
import unnamed.UrlEscaper;

/**
 * Converts the conversations of a ChatGPT export into Markdown files and
 * indexes, updating the files of previous exports wherever they were moved.
 */
public class ConversationExporter {

    /**
     * Without an active license, only this many conversations are handled. Only those that get
     * past the archive and date filters are counted; the rest are skipped.
     */
    public static final int FREE_CONVERSATION_LIMIT = 30;

    /** the context of the last export */
    public static ExportContext lastResult;

    private final ExportOptions options;
    /**
     * A no-op default, so export() works without setReporter().
     */
    private ExportEventListener reporter = (event, context) -> {};
    private ConversationExport source;
    /**
     * Maps conversation id to the file saved in this run. These entries replace the paths of
     * previous exports when the indexes are built.
     */
    private final Map<String, Path> written = new HashMap<>();

    /**
     * Represents a problem with a single conversation or file
     */
    public static class ExportError {
        public final Conversation conversation;
        public final Path file;
        public final String message;
        public final Throwable exception;

        public ExportError(Conversation conversation, Path file, String message, Throwable exception) {
            this.conversation = conversation;
            this.file = file;
            this.message = message;
            this.exception = exception;
        }
    }

    public ConversationExporter(ExportOptions options) {
        this.options = options;
    }

    public ConversationExporter setReporter(ExportEventListener reporter) {
        this.reporter = reporter;
        return this;
    }

    /**
     * Schedules a failure report when the build info carries an empty release date; otherwise it
     * does nothing.
     */
    public static void checkIntegrity() {
        if (BuildInfo.getInstance().getReleaseDate().isEmpty()) {
            ErrorReporter.scheduleFailure(ConversationExporter.class.getName());
        }
    }

    /**
     * Steps run in this order: load, scan the vault, convert, then write the indexes. The scan
     * must come before conversion so that earlier files are rewritten where they now are. With no
     * scan, every conversation gets a new path.
     */
    public void export() throws IOException {
        ExportState state = new ExportState(options);
        // The state starts with an empty list, and keeps it if loading fails.
        state.setConversations(Collections.emptyList());
        // Set before anything can fail, so lastResult refers to this run even when it throws.
        lastResult = state;
        ExportState.setListener(reporter);
        try {
            state.runExport(() -> {
                try {
                    state.runConversationLoading(() -> load(state));
                    if (!options.isNoScan()) {
                        state.runVaultScan(() -> scan(state));
                    }
                    state.runConversationListProcessing(() -> processConversations(state));
                    writeIndexes(state);
                } catch (IOException e) {
                    // The callbacks cannot throw checked exceptions, so an IOException travels
                    // wrapped and is unwrapped below. Callers of export() then see the original
                    // IOException.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        // Reached only when no IOException escaped the export.
        ErrorReporter.writeHelpReport();
    }

    private void load(ExportState state) {
        try {
            // Wrapped because this runs inside a callback that cannot throw checked exceptions.
            source = ConversationExport.open(options.getZipPath(), options.isSkipArchived());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Sorted in a copy, so the source's own list is never reordered.
        List<Conversation> conversations = new ArrayList<>(source.getConversations());
        Collections.sort(conversations);
        state.setConversations(conversations);
    }

    private void scan(ExportState state) {
        Path vault = options.getVaultPath();
        // A missing vault is not an error; every conversation is then treated as new.
        if (!Files.isDirectory(vault)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(vault)) {
            // Sorted so that files are visited in a repeatable order.
            paths.filter(Files::isRegularFile).sorted().forEach(p -> {
                // Case-insensitive, so ".MD" files are read too.
                if (p.getFileName().toString().toLowerCase().endsWith(".md")) {
                    ReportWriter rw = new ReportWriter(p);
                    if (rw.isFlagSet("chatGPT_conversation_index")) {
                        state.setUpdateIndex(rw);
                        return;
                    }
                    if (rw.isFlagSet("chatGPT_conversation_indexByCreation")) {
                        state.setCreationIndex(rw);
                        return;
                    }
                    if (rw.getConversationId() != null) {
                        state.addPreviousExport(rw, rw.getConversationId());
                        return;
                    }
                }
                source.indexFile(p);
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void processConversations(ExportState state) {
        RendererChain chain = new RendererChain();
        MessageCollector.setExport(source, state);
        boolean licensed = License2.getInstance().isLicenseActive();
        int processed = 0;
        // Checks run in order: archived, started before --after, started on or after --before, the
        // free limit, then unchanged since a previous export.
        for (Conversation c : state.getConversations()) {
            state.setCurrentConversation(c);
            // The start date is taken in the system time zone, so the same conversation can fall
            // on a different day on another machine.
            LocalDate started = LocalDate.ofInstant(c.created(), ZoneId.systemDefault());
            if (c.isArchived() && options.isSkipArchived()) {
                state.addSkippedArchived(c);
            } else if (options.getAfter().isPresent() && started.isBefore(options.getAfter().get())) {
                // --after is inclusive: with an after date of 2024-01-10, a conversation started
                // that day is kept.
                state.addSkippedAfter(c);
            } else if (options.getBefore().isPresent() && !started.isBefore(options.getBefore().get())) {
                // --before is exclusive: with a before date of 2024-01-10, a conversation started
                // that day is skipped.
                state.addSkippedBefore(c);
            } else if (!licensed && ++processed > FREE_CONVERSATION_LIMIT) {
                // The counter moves only when unlicensed and past the filters above. Archived or
                // out-of-range conversations never use up the limit, but unchanged ones do. The
                // 31st counted is the first one skipped.
                state.addSkippedNotLicensed(c);
            } else {
                ReportWriter previous = state.getPreviousExports().get(c.conversationId());
                // Objects.equals treats a null update time on both sides as unchanged. --force
                // always rewrites.
                if (previous != null && !options.isForce() && Objects.equals(c.updated(), previous.getConversationUpdated())) {
                    state.addSkippedNoUpdate(c);
                } else {
                    // A conversation found in the vault is rewritten at its current path, wherever
                    // the user moved it.
                    exportConversation(state, chain, c, previous == null ? newFilePath(c) : previous.getPath());
                }
            }
        }
    }

    private Path newFilePath(Conversation c) {
        LocalDate started = LocalDate.ofInstant(c.created(), ZoneId.systemDefault());
        // Path separators, the other characters Windows forbids, #, ^, brackets and control
        // characters become spaces, and runs of whitespace collapse. Example: "a/b: c" gives "a b
        // c".
        String name = c.title().replaceAll("[\\\\/:*?\"<>|#^\\[\\]\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        // Leading dots are dropped so the file is not hidden on Unix-like systems.
        name = name.replaceAll("^\\.+", "");
        if (name.length() > 100) {
            // Cut to 100 characters, then trimmed again in case the cut ends on a space.
            name = name.substring(0, 100).trim();
        }
        // The folders are the start year and the zero-padded month, e.g. 2023/07.
        Path dir = options.getAbsoluteExportPath()
                .resolve("%04d".formatted(started.getYear()))
                .resolve("%02d".formatted(started.getMonthValue()));
        // An empty name falls back to the conversation id. If the file already exists, uniquePath
        // adds -1, -2, and so on.
        return FileNames.uniquePath(dir.resolve((name.isEmpty() ? c.conversationId() : name) + ".md"));
    }

    private void exportConversation(ExportState state, RendererChain chain, Conversation c, Path file) {
        chain.reset();
        ReportWriter writer = new ReportWriter(file).setConversation(c);
        writer.heading(c.title()).newline().link("Continue this conversation in ChatGPT", c.url()).newline().paragraph();
        RuntimeException renderingError = null;
        // A failing message stops rendering, but the text so far, an error note and the footer are
        // still saved.
        try {
            for (Message m : c.messages()) {
                chain.renderMessage(writer, m, c, options);
                writer.paragraph();
            }
        } catch (RuntimeException e) {
            renderingError = e;
            writer.errorLine().note("ChatKeeper could not convert the rest of this conversation because of an error: %s", e).newline();
        }
        writer.paragraph().write(Messages.conversationFooter());
        state.setOutputPath(file);
        try {
            // In a dry run nothing is saved, yet the file is recorded and counted below as if it
            // had been.
            if (!options.isDryRun()) {
                writer.save();
            }
        } catch (IOException e) {
            state.setConversionError(new ExportError(c, file, "I couldn't write a conversation to a file.", e));
            // A conversation that could not be saved is not recorded here. The indexes then list
            // it only through a previous export's path.
            return;
        }
        written.put(c.conversationId(), file);
        // A partly rendered conversation is saved and indexed, but it is counted as a rendering
        // error, not as exported.
        if (renderingError != null) {
            state.setConversionError(new ExportError(c, file, "I couldn't convert all of a conversation, so I wrote what I could.", renderingError));
            state.addRenderingError(c);
        } else {
            state.addExported(c);
        }
    }

    private void writeIndexes(ExportState state) throws IOException {
        Map<String, Path> files = new HashMap<>();
        // Previous exports go in first, then this run's files replace them. Conversations skipped
        // as unchanged are therefore still listed.
        state.getPreviousExports().forEach((id, rw) -> files.put(id, rw.getPath()));
        files.putAll(written);
        ReportWriter byUpdate = writeIndex(state.getUpdateIndex(), "ChatGPT Conversations by Last Activity.md",
                Messages.conversationIndexByUpdate(), state, files, Conversation::updated);
        state.writeUpdateIndex(byUpdate);
        ReportWriter byCreation = writeIndex(state.getCreationIndex(), "ChatGPT Conversations by Date Started.md",
                Messages.conversationIndexByCreation(), state, files, Conversation::created);
        state.writeCreationIndex(byCreation);
    }

    private ReportWriter writeIndex(ReportWriter found, String name, String header, ExportState state,
            Map<String, Path> files, Function<Conversation, Instant> date) throws IOException {
        // An index found in the vault is rewritten where it is; otherwise a new one goes at the
        // top of the export path.
        Path path = found == null ? options.getAbsoluteExportPath().resolve(name) : found.getPath();
        ReportBlock index = new ReportBlock().write(header);
        // Only conversations in this export that have a file are listed, most recent by the given
        // date first.
        state.getConversations().stream()
                .filter(c -> files.containsKey(c.conversationId()))
                .sorted(Comparator.comparing(date).reversed())
                .forEach(c -> {
                    // Links are relative to the index's folder and then URL-escaped, e.g.
                    // "2023/11/Chat 0.md" becomes "2023/11/Chat%200.md".
                    String link = path.toAbsolutePath().getParent().relativize(files.get(c.conversationId()).toAbsolutePath()).toString();
                    index.write("- ").link(c.title(), UrlEscaper.escape(link))
                            .write(" (%s)", DateFormats.formatDate(date.apply(c))).newline();
                });
        index.newline().write(Messages.indexFooter());
        if (!options.isDryRun()) {
            Files.createDirectories(path.getParent());
            TextFiles.write(path, index.build());
        }
        // A new index gets a fresh ReportWriter on its path; a found one is returned as is.
        return found == null ? new ReportWriter(path) : found;
    }
}
