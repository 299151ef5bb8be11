package com.martiansoftware.chatkeeper.lib;

/**
 * Notified of each step of an export.
 */
public interface ExportEventListener {

    void handleEvent(ExportContext.ExportEvent event, ExportContext context);
}
