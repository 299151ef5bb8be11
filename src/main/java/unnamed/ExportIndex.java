package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Maps unique image identifiers and their metadata to entries within an export archive or directory.
 * <p>
 * This class centralizes the process of scanning an export archive or directory
 * for exported files, and subsequent deduplication of images during export
 * (which avoids redundant copying of files where possible by locating
 * previously copied files with the same key, file size and content).
 */
public class ExportIndex {
    /**
     * Ordered by MessageKey; a later entry with the same key replaces the earlier one.
     */
    private final Map<MessageKey, IndexEntry> entriesByKey = new TreeMap<MessageKey, IndexEntry>();
    /**
     * Candidate files per content type and size. A list exists for a key only after an export
     * entry with that key is added, so indexFile ignores files that match no export entry.
     */
    private final Map<EntryKey, List<Path>> pathsByKey = new HashMap<>();
    /**
     * Must be set through setKeyFilter before indexing, because readEntry dereferences it.
     */
    private KeyFilter<MessageKey> keyFilter;

    private void addEntry(IndexEntry e) {
        entriesByKey.put(e.getMessageKey(), e);
        // Creates an empty candidate list so that indexFile and findOrCopy can append to it.
        pathsByKey.computeIfAbsent(e.getEntryKey(), (k) -> new LinkedList<>());
    }

    /**
     * Only names matched by the key filter are indexed. An entry whose content type is null or
     * cannot be read is skipped.
     */
    Optional<IndexEntry> readEntry(String baseName, IndexEntry.InputSource in, IndexEntry.SizeSource sz) {
        MessageKey mk = keyFilter.match(baseName);
        if (mk == null) return Optional.empty();
        try {
            String contentType = Streams.readContentType(in.getInputStream());
            if (contentType != null) {
                // Entries with the same content type and size share a key, and therefore a
                // candidate list.
                EntryKey k = new EntryKey(contentType, sz.getSize());
                return Optional.of(new IndexEntry(mk, k, in));
            }
        } catch (IOException ignored) {
        }
        return Optional.empty();
    }

    /**
     * Builds an {@link ExportIndex} for given {@code directory}, which must
     * be an unzipped export directory, in whatever subdirectory structure
     * it was unzipped into.
     *
     * @param directory directory path
     * @return ExportIndex built from export directory
     */
    public ExportIndex indexDirectory(Path directory) throws IOException {
        // Walks every subdirectory because the export may be unzipped under any folder layout;
        // try-with-resources closes the directory stream.
        try (Stream<Path> paths = Files.walk(directory.toAbsolutePath())) {
            paths.filter((p) -> Files.isRegularFile(p))
                    .map((p) -> readEntry(
                            p.getFileName().toString(),
                            () -> new BufferedInputStream(Files.newInputStream(p)),
                            () -> Files.size(p)))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(this::addEntry);
        }
        return this;
    }

    /**
     * Sets this index's {@link KeyFilter}
     *
     * @param imageIds image IDs used in export
     */
    public void setKeyFilter(Set<MessageKey> imageIds) {
        this.keyFilter = new KeyFilter<>(imageIds);
    }

    /**
     * Zip names use "/" as separator. The greedy match drops everything up to the last slash, so
     * "a/b/file.png" becomes "file.png".
     */
    private String entryBaseName(ZipEntry e) {
        // strip any parent directories
        return e.getName().replaceAll(".*/", "");
    }

    /**
     * Builds an {@link ExportIndex} for given {@code zip}, which must be a ZipFile wrapping an
     * export zip file.
     *
     * @param zip zipfile
     * @return ExportIndex built from export zipfile
     */
    public ExportIndex indexZip(ZipFile zip) throws IOException {
        // ZipEntry.getSize returns -1 when the archive does not record a size, and that -1 then
        // becomes part of the key.
        zip.stream()
                .filter((e) -> !e.isDirectory())
                .map((e) -> readEntry(
                        entryBaseName(e),
                        () -> zip.getInputStream(e),
                        () -> e.getSize()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(this::addEntry);
        return this;
    }

    /**
     * Records an existing file by its extension and size so that
     * a later export can reuse it instead of copying the same content again.
     *
     * @param p path to pre-existing file
     */
    public void indexFile(Path p) {
        try {
            // Names that yield no key name are skipped, and the key name is lower-cased before
            // lookup.
            String imageId = FileNames.toKeyName(p.getFileName().toString())
                    .map((s) -> s.toLowerCase()).orElse(null);
            if (imageId == null) return;
            EntryKey k = new EntryKey(imageId, Files.size(p));
            // The file is recorded only when an export entry with the same key and size exists. An
            // I/O error while reading the size skips the file.
            List<Path> paths = pathsByKey.get(k);
            if (paths != null) {
                paths.add(p.toAbsolutePath());
            }
        } catch (IOException ignored) {
        }

    }

    private ExportResult notFoundResult() {
        return new ExportResult(ExportResult.Status.NOT_FOUND_IN_EXPORT, null);
    }


    /**
     * Exports a message content file if necessary, reusing an existing
     * identical file if one has been indexed.
     * <ol>
     * <li>If an indexed file has the same {@link EntryKey} as the
     * message's entry and identical content, that file is used.
     * <li>Otherwise, the content is copied to a unique file name built
     * from the provided {@code baseName} and the extension of the entry's
     * {@link IndexEntry#getEntryKey() EntryKey}, unless
     * {@link ExportOptions#isDryRun() dry run mode} is set.
     * </ol>
     * <p>
     *
     * @param messageId  ID of message whose contents are being preserved
     * @param dest       path to exported conversation file
     * @param options    export options
     * @param baseName   base name of the file to write
     * @param dataSource data source
     * @return result of the export
     * @throws IOException if a problem occurred copying the file
     */
    public ExportResult findOrCopy(String messageId, Path dest, ExportOptions options, String baseName, ConversationExport dataSource) throws IOException {
        // An unparseable ID and an ID absent from the export both give NOT_FOUND_IN_EXPORT.
        Optional<MessageKey> messageKey = MessageKey.parse(messageId);
        if (!messageKey.isPresent()) {
            return notFoundResult();
        }
        IndexEntry entry = entriesByKey.get(messageKey.get());
        if (entry == null) {
            return notFoundResult();
        }
        List<Path> paths = pathsByKey.get(entry.getEntryKey());
        Path target = null;
        ExportResult.Status status = ExportResult.Status.EXPORTED;
        // search for an existing identical file; first match wins.
        // candidates share the entry's key and size; content is compared here.
        if (paths != null) {
            for (Path p : paths) {
                // Opens a fresh stream for each candidate, because a comparison consumes it.
                try (InputStream in = entry.inputStream()) {
                    if (FileContentComparer.matches(in, p)) {
                        target = p;
                        status = ExportResult.Status.FOUND_IN_VAULT;
                        break;
                    }
                } catch (IOException ignored) {
                }
            }
        }
        if (target == null) {
            try (InputStream in = new BufferedInputStream(entry.inputStream())) {
                // uniquePath avoids reusing an existing name. In dry-run mode the path is still
                // computed and reported, but nothing is written.
                target = FileNames.uniquePath(targetPath(entry, dest, options, baseName));
                if (!options.isDryRun()) {
                    Path parent = target.getParent();
                    // Creates missing parent folders first, since Files.copy does not create them
                    // and fails if the target already exists.
                    if (!Files.exists(parent)) {
                        Files.createDirectories(parent);
                    }
                    Files.copy(in, target);
                }
            }
        }
        // Newly written or planned files join the candidates, so later identical content reuses
        // them. The list is non-null because addEntry created one for every entry key.
        if (status == ExportResult.Status.EXPORTED) {
            paths.add(target);
        }
        return new ExportResult(status, target);
    }

    private Path targetPath(IndexEntry e, Path dest, ExportOptions options, String baseName) {
        String fileName = baseName;
        String ext = e.getEntryKey().extension();
        if (ext != null) {
            // Without an extension the file name is baseName alone.
            fileName = fileName + "." + ext;
        }
        // SUBDIR and SAMEDIR resolve against the folder holding the exported conversation; FIXED
        // uses the path from the options. For example, dest /out/chat.md, baseName img and
        // extension png give /out/img.png under SAMEDIR.
        return switch (options.getImageLocationStrategy().getStrategyName()) {
            case NONE -> null;
            case SUBDIR -> dest.getParent().resolve(options.getImageLocationStrategy().getPath()).resolve(fileName);
            case SAMEDIR -> dest.getParent().resolve(fileName);
            case FIXED -> options.getImageLocationStrategy().getPath().resolve(fileName);
        };
    }

}
