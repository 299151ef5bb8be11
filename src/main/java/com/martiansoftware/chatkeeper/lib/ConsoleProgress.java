/*
 * Reports export progress on the console as ticks of a progress indicator instead of one line per
 * event. A new indicator is created when the vault scan starts and another when conversation-list
 * processing starts. Each is closed when its phase finishes, so every tick relies on the matching
 * start event having come first. Found and exported images produce no output at all.
 */
package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.chatkeeper.lib.ExportContext.ExportEvent;

import unnamed.ProgressIndicator;

/**
 * A less verbose console reporter that ticks a progress indicator
 * instead of printing details for each event.
 */
public class ConsoleProgress extends ConsoleExportReporter {
    
    private ProgressIndicator printer;
    
    @Override
    protected void printVaultScanStarted(ExportEvent e, ExportContext export) {
        // Indicator for the scan phase; each previously exported conversation found ticks it, and
        // printVaultScanFinished closes it.
        printer = ProgressIndicator.create(System.out);
        printFormatted("Looking for previously-exported conversations in %s...", export.getSettings().getVaultPath().toAbsolutePath());
    }
    
    @Override
    protected void printPrevExportConvFound(ExportEvent e, ExportContext export) {
        printer.tick();
    }
    
    @Override
    protected void printVaultScanFinished(ExportEvent e, ExportContext export) {
        printer.close();
        // The indicator is closed first so the parent's finish message starts after the tick
        // output.
        super.printVaultScanFinished(e, export);
    }
    
    @Override
    protected void printConversationListStarted(ExportEvent e, ExportContext export) {
        // The heading is printed before the indicator is created, so ticks follow it on the
        // console.
        printFormatted("Processing conversation%s...", pluralSuffix(export.getConversations().size()));
        printer = ProgressIndicator.create(System.out);
    }
    
    @Override
    protected void printRenderingError(ExportEvent e, ExportContext export) {
        // A failed rendering advances the same indicator as an exported conversation, so the tick
        // count covers both outcomes.
        printConversationExported(e, export);
    }
    
    @Override
    protected void printConversationExported(ExportEvent e, ExportContext export) {
        printer.tick();
    }
    
    @Override
    protected void printConversationListFinished(ExportEvent e, ExportContext export) {
        printer.close();
        // The first %n ends the tick line and the second leaves a blank line.
        printFormatted("done.%n%n");
    }
    
   @Override
   protected void printLine(ExportContext export, String line) {
       // the line itself is not printed; only the progress indicator advances
       printer.tick();
   }

    
    /**
     * The empty bodies silence both image events.
     */
    @Override
    protected void printFoundImage(ExportEvent e, ExportContext export) {
    }
    
    @Override
    protected void printExportedImage(ExportEvent e, ExportContext export) {
    }
    
}
