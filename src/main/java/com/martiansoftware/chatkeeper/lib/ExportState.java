/*
 * Holds the changing state of one export run and turns each change into an ExportEvent sent to the
 * registered listeners. The package-private setters and add methods store the data first and then
 * fire, so a listener can read the new value from the context it receives. The run methods wrap a
 * phase between a start event and a finish event, and the finish event fires in a finally block.
 * Listeners live in a static list shared by every instance, and setListener replaces its contents.
 * Both error events also pass the current conversion error to ErrorReporter before the listeners
 * run.
 */
package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ReportWriter;
import unnamed.ErrorReporter;

public class ExportState implements ExportContext {

    /**
     * Static, so it is shared by all ExportState instances rather than owned by one run;
     * setListener leaves exactly one entry.
     */
    private static final List<ExportEventListener> listeners = new ArrayList<>();

    private final ExportOptions settings;
    /**
     * Keyed by uuid; a second addPreviousExport with the same uuid replaces the earlier writer,
     * while the event still fires for each call.
     */
    private final Map<String, ReportWriter> previousExports = new HashMap<>();
    /**
     * The writer passed to the latest addPreviousExport, readable by the listener that handles
     * PREV_EXPORT_CONV_FOUND.
     */
    private ReportWriter previousExport;
    private ReportWriter updateIndex;
    private ReportWriter creationIndex;
    private List<Conversation> conversations;
    private Conversation currentConversation;
    private Path outputPath;
    /**
     * Null until setConversionError gets a non-null value; the error events report whatever this
     * holds when they fire.
     */
    private ConversationExporter.ExportError conversionError;
    /**
     * Found and exported images both set this, so it is the path of the image behind the event
     * that fired last.
     */
    private Path lastImagePath;
    private final List<Conversation> skippedBefore = new ArrayList<>();
    private final List<Conversation> skippedAfter = new ArrayList<>();
    private final List<Conversation> skippedNoUpdate = new ArrayList<>();
    private final List<Conversation> skippedNotLicensed = new ArrayList<>();
    private final List<Conversation> skippedArchived = new ArrayList<>();
    private final List<Conversation> renderingErrors = new ArrayList<>();
    private final List<Conversation> exported = new ArrayList<>();
    /**
     * Paths are kept in the order they were added; the getters return read-only views over these
     * lists.
     */
    private List<Path> exportedImages = new ArrayList<>();
    private List<Path> foundImages = new ArrayList<>();
  
    
    ExportState(ExportOptions settings) {
        this.settings = settings;
    }
    
    @Override
    public ExportOptions getSettings() {
        return settings;
    }

    @Override
    public List<Conversation> getConversations() {
        return conversations;
    }
    
    ExportState setConversations(List<Conversation> conversations) {
        this.conversations = conversations;
        return this;
    }

    @Override
    public Map<String, ReportWriter> getPreviousExports() {
        return Collections.unmodifiableMap(previousExports);
    }
    
    @Override
    public ReportWriter getPreviousExport() {
        return previousExport;
    }
    
    /**
     * The writer is stored before the event fires so listeners see the new entry.
     */
    ExportState addPreviousExport(ReportWriter rw, String uuid) {
        this.previousExport = rw;
        previousExports.put(uuid, rw);
        fireEvent(ExportEvent.PREV_EXPORT_CONV_FOUND);
        return this;
    }
    
    @Override
    public ReportWriter getUpdateIndex() {
        return updateIndex;
    }

    ExportState setUpdateIndex(ReportWriter updateIndex) {
        // Only the first index is kept; later calls neither replace it nor fire, whereas
        // writeUpdateIndex always replaces and fires.
        if (this.updateIndex == null) {
            this.updateIndex = updateIndex;
            fireEvent(ExportEvent.PREV_EXPORT_INDEX_BY_UPDATE_FOUND);
        }
        return this;
    }
    
    @Override
    public ReportWriter getCreationIndex() {
        return creationIndex;
    }

    ExportState setCreationIndex(ReportWriter index) {
        // Same first-one-wins rule as setUpdateIndex; writeCreationIndex is the one that
        // overwrites.
        if (this.creationIndex == null) {
            this.creationIndex = index;
            fireEvent(ExportEvent.PREV_EXPORT_INDEX_BY_CREATION_FOUND);
        }
        return this;
    }

    ExportState writeUpdateIndex(ReportWriter index) {
        // Replaces any index already held, found or written, and fires WROTE_INDEX_BY_UPDATE every
        // time.
        this.updateIndex = index;
        fireEvent(ExportEvent.WROTE_INDEX_BY_UPDATE);
        return this;
    }

    ExportState writeCreationIndex(ReportWriter index) {
        this.creationIndex = index;
        fireEvent(ExportEvent.WROTE_INDEX_BY_CREATION);
        return this;
    }

    @Override
    public Conversation getCurrentConversation() {
        return currentConversation;
    }

    ExportState setCurrentConversation(Conversation currentConversation) {
        this.currentConversation = currentConversation;
        return this;
    }

    @Override
    public Path getOutputPath() {
        return outputPath;
    }
    
    ExportState setOutputPath(Path outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    @Override
    public ConversationExporter.ExportError getConversionError() {
        return conversionError;
    }

    ExportState setConversionError(ConversationExporter.ExportError conversionError) {
        this.conversionError = conversionError;
        // Passing null clears the error without firing anything, so only real errors reach
        // ErrorReporter and the listeners.
        if (conversionError != null) fireEvent(ExportEvent.CONV_EXPORT_ERROR);
        return this;
    }

    @Override
    public List<Conversation> getSkippedBefore() {
        return Collections.unmodifiableList(skippedBefore);
    }
    
    ExportState addSkippedBefore(Conversation c) {
        skippedBefore.add(c);
        fireEvent(ExportEvent.SKIPPED_CONV_BEFORE);
        return this;
    }

    @Override
    public List<Conversation> getSkippedAfter() {
        return Collections.unmodifiableList(skippedAfter);
    }

    ExportState addSkippedAfter(Conversation c) {
        skippedAfter.add(c);
        fireEvent(ExportEvent.SKIPPED_CONV_AFTER);
        return this;
    }
    
    @Override
    public List<Conversation> getSkippedNoUpdate() {
        return Collections.unmodifiableList(skippedNoUpdate);
    }

    ExportState addSkippedNoUpdate(Conversation c) {
        skippedNoUpdate.add(c);
        fireEvent(ExportEvent.SKIPPED_CONV_NOUPDATE);
        return this;
    }

    @Override
    public List<Conversation> getSkippedNotLicensed() {
        return Collections.unmodifiableList(skippedNotLicensed);
    }

    ExportState addSkippedNotLicensed(Conversation c) {
        skippedNotLicensed.add(c);
        fireEvent(ExportEvent.SKIPPED_CONV_NOTLICENSED);
        return this;
    }

    /**
     * Returns the backing list itself rather than a read-only view, so a caller's changes show up
     * in this state.
     */
    @Override
    public List<Conversation> getSkippedArchived() {
        return skippedArchived;
    }
    
    ExportState addSkippedArchived(Conversation c) {
        this.skippedArchived.add(c);
        fireEvent(ExportEvent.SKIPPED_ARCHIVED);
        return this;
    }
    
    @Override
    public List<Conversation> getRenderingErrors() {
        return renderingErrors;
    }

    ExportState addRenderingError(Conversation c) {
        renderingErrors.add(c);
        fireEvent(ExportEvent.CONV_RENDERING_ERROR);
        return this;
    }

    @Override
    public List<Conversation> getExported() {
        return exported;
    }

    ExportState addExported(Conversation c) {
        exported.add(c);
        fireEvent(ExportEvent.CONV_EXPORTED);
        return this;
    }
    
    private void fireEvent(ExportEvent e) {
        
        if ((e == ExportEvent.CONV_EXPORT_ERROR) || (e == ExportEvent.CONV_RENDERING_ERROR)) {
            // For CONV_RENDERING_ERROR this records the last value given to setConversionError,
            // which is null if none was ever set.
            ErrorReporter.recordIssue(getConversionError());
        }
        
        // Each listener gets this object itself, so it reads the fields changed just before the
        // event.
        listeners.forEach(listener -> listener.handleEvent(e, this));
    }
    
    static void setListener(ExportEventListener listener) {
        // Clearing before adding keeps exactly one listener; a second call replaces the first
        // listener for all instances.
        listeners.clear();
        listeners.add(listener);
    }
    
    void runWithEvents(ExportEvent eventBefore, Runnable r, ExportEvent eventAfter) {
        // This fires outside the try, so if it throws, neither the runnable nor the after event
        // runs.
        fireEvent(eventBefore);
        try {
            r.run();
        } finally {
            // The after event fires even when r throws, and the exception then goes on to the
            // caller. If this event throws as well, its exception replaces r's.
            fireEvent(eventAfter);
        }
    }
    
    void runExport(Runnable r) {
        runWithEvents(ExportEvent.EXPORT_STARTED, r, ExportEvent.EXPORT_FINISHED);
    }
    
    void runConversationLoading(Runnable r) {
        runWithEvents(ExportEvent.CONVERSATION_LOADING_STARTED, r, ExportEvent.CONVERSATION_LOADING_FINISHED);
    }
    
    void runVaultScan(Runnable r) {
        runWithEvents(ExportEvent.VAULT_SCAN_STARTED, r, ExportEvent.VAULT_SCAN_FINISHED);
    }
    
    void runConversationListProcessing(Runnable r) {
        runWithEvents(ExportEvent.CONV_LIST_PROCESSING_STARTED, r, ExportEvent.CONV_LIST_PROCESSING_FINISHED);
    }

    /**
     * Fires a {@link ExportEvent#FOUND_IMAGE} event for the specified path
     * @param path the path of the image that was found
     */
    public void addFoundImage(Path path) {
        // The path is stored before the event fires, so a listener reading getLastImagePath sees
        // this image.
        lastImagePath = path;
        foundImages.add(path);
        fireEvent(ExportEvent.FOUND_IMAGE);
    }
    
    /**
     * Fires an {@link ExportEvent#EXPORTED_IMAGE} event for the specified path
     * @param path the path of the image that was exported
     */
    public void addExportedImage(Path path) {
        lastImagePath = path;
        exportedImages.add(path);
        fireEvent(ExportEvent.EXPORTED_IMAGE);
    }
    
    @Override
    public Path getLastImagePath() {
        return lastImagePath;
    }
    
    @Override
    public List<Path> getExportedImages() {
        return Collections.unmodifiableList(exportedImages);
    }
    
    @Override
    public List<Path> getFoundImages() {
        return Collections.unmodifiableList(foundImages);
    }


}
