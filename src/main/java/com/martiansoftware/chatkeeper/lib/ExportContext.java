/*
 * Defines the read-only view of an export run that each ExportEventListener receives together with
 * an ExportEvent. The view holds the options, the loaded conversations, the previous exports and
 * index files, and the conversation and path in hand. It also keeps running lists of conversations
 * and images, grouped by outcome.
 */
package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import unnamed.ReportWriter;

/**
 * What an export has done so far, as its listeners see it.
 */
public interface ExportContext {

    /**
     * Names the steps and per-conversation outcomes of an export; STARTED and FINISHED pairs
     * bracket the loading, vault scan and list-processing phases, and each SKIPPED_ value names a
     * separate reason a conversation was not written.
     */
    enum ExportEvent {
        EXPORT_STARTED,
        CONVERSATION_LOADING_STARTED,
        CONVERSATION_LOADING_FINISHED,
        VAULT_SCAN_STARTED,
        PREV_EXPORT_CONV_FOUND,
        PREV_EXPORT_INDEX_BY_UPDATE_FOUND,
        PREV_EXPORT_INDEX_BY_CREATION_FOUND,
        VAULT_SCAN_FINISHED,
        CONV_LIST_PROCESSING_STARTED,
        SKIPPED_CONV_BEFORE,
        SKIPPED_CONV_AFTER,
        SKIPPED_CONV_NOUPDATE,
        SKIPPED_CONV_NOTLICENSED,
        SKIPPED_ARCHIVED,
        FOUND_IMAGE,
        EXPORTED_IMAGE,
        CONV_EXPORTED,
        CONV_RENDERING_ERROR,
        CONV_EXPORT_ERROR,
        CONV_LIST_PROCESSING_FINISHED,
        WROTE_INDEX_BY_UPDATE,
        WROTE_INDEX_BY_CREATION,
        EXPORT_FINISHED
    }

    ExportOptions getSettings();

    List<Conversation> getConversations();

    Map<String, ReportWriter> getPreviousExports();

    ReportWriter getPreviousExport();

    ReportWriter getUpdateIndex();

    ReportWriter getCreationIndex();

    Conversation getCurrentConversation();

    Path getOutputPath();

    ConversationExporter.ExportError getConversionError();

    List<Conversation> getSkippedBefore();

    List<Conversation> getSkippedAfter();

    List<Conversation> getSkippedNoUpdate();

    List<Conversation> getSkippedNotLicensed();

    List<Conversation> getSkippedArchived();

    List<Conversation> getRenderingErrors();

    List<Conversation> getExported();

    Path getLastImagePath();

    List<Path> getExportedImages();

    List<Path> getFoundImages();
}
