package unnamed;

import com.formdev.flatlaf.FlatLightLaf;
import com.martiansoftware.chatkeeper.lib.ConsoleExportReporter;
import com.martiansoftware.chatkeeper.lib.ConversationExporter;
import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.GuiOptions;
import com.martiansoftware.chatkeeper.lib.License2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import unnamed.WizardFrame.WizardStep.StepState;

public class MainWindow
{
    /**
     * The one options object shared by every tab. Its listener refreshes all tabs after an edit.
     */
    final ExportOptions settings = new ExportOptions();

    final HelpPage              helpTab;
    final ExportFilePage        fileTab;
    final SyncFolderPage        syncFolderTab;
    final NewConversationsPage  newConversationsTab;
    final ImageTab              imageTab;
    final ConversationSelectionPage          conversationSelectionTab;
    final AdvancedSettingsPage  advancedSettingsTab;
    final ResultsPage           resultsTab;

    private final WizardFrame window;
    
    private final List<Tab> tabs = new ArrayList<>();

    private boolean syncing = false;

    //-------------------------------------------------------------------
    // ABSTRACT TAB
    //-------------------------------------------------------------------

    abstract static class Tab extends WizardFrame.WizardStep
    {
        /**
         * Back-reference to the app.
         */
        protected final MainWindow app;
        
        /**
         * The main ExportOptions object shared by all the tabs.
         */
        protected final ExportOptions settings;
        
        /**
         * The main body of each tab's content.
         */
        protected final PageLayout body = new PageLayout();

        /**
         * Reads app.settings, which is already set because field initializers run before
         * MainWindow's constructor body builds the tabs.
         */
        Tab(MainWindow app, String title)
        {
            super(title);
            this.app      = app;
            this.settings = app.settings;
        }

        // Populate the body once and make it this tab's content.
        void init()
        {
            // The body is filled before it becomes the step's content, so the panel is complete
            // when first shown.
            buildContent(body);
            setContent(body.getPanel());
            setEnabled(true);
            setState(StepState.READY);
        }

        /**
         * Adds a {@link Icons#progressIcon(int)} panel to {@code layout},
         * followed by a horizontal separator and a {@code newRow()}.
         * Intended for use at the start of {@link #buildContent}.
         */
        protected void addIconHeader(PageLayout layout, int progressStep)
        {
            layout.add(new JPanel(new BorderLayout()).add(BorderLayout.CENTER, new JLabel(Icons.progressIcon(progressStep))));
            layout.newRow();
            layout.add(new JSeparator());
            layout.newRow();
        }

        /**
         * Populate the given PageLayout with this tab's content.  Called once,
         * from {@link #init()}.
         */
        abstract void buildContent(PageLayout layout);

        /**
         * Apply saved property settings.
         */
        void applyProperties(Properties properties) {}

        /**
         * Apply changes to GUI based on settings changes.
         */
        abstract void refresh(ExportOptions settings);

        /**
         * Called from {@link MainWindow#startTabs()}.
         */
        void onStart() {}
        
    }


    //-------------------------------------------------------------------
    // MAIN WINDOW CODE
    //-------------------------------------------------------------------

    public MainWindow(Path zipPath)
    {
        // Set before the listener is attached, so this change cannot reach refreshTabs while the
        // tab list is still empty.
        settings.setZipPath(zipPath);

        // build out our options object and the window's content pane.

        settings.setListener(this::refreshTabs);

        // Logging is muted while tabs are built and saved properties applied, then restored to its
        // previous state.
        boolean wasLogEnabled = Log.isEnabled();
        Log.setEnabled(false);

        // This order is the order handed to WizardFrame and the order in which init, refresh,
        // applyProperties and onStart reach the tabs.
        tabs.add(helpTab                  = new HelpPage(this));
        tabs.add(fileTab                  = new ExportFilePage(this));
        tabs.add(syncFolderTab            = new SyncFolderPage(this));
        tabs.add(newConversationsTab      = new NewConversationsPage(this));
        tabs.add(imageTab                 = new ImageTab(this));
        tabs.add(conversationSelectionTab = new ConversationSelectionPage(this));
        tabs.add(advancedSettingsTab      = new AdvancedSettingsPage(this));
        tabs.add(resultsTab               = new ResultsPage(this));

        // Runs only after every tab field is assigned, so buildContent can reach sibling tabs
        // through app.
        tabs.stream().forEach(Tab::init);
        
        window = new WizardFrame(tabs, "Sync Now");
        window.getFrame().setIconImage(AppIcon.getIcon());
        // Minimum is 760 x 678: a 4:3 height of 570 plus 108 pixels.
        window.setMinimumSize(new Dimension(760, (int) (760 * .75) + 108));
        // Starting size is 830 x 704 (596 + 108).
        window.setWindowSize(new Dimension(830, 596 + 108));
        
        BuildInfo bi = BuildInfo.getInstance();
        window.setTitle("%s %s".formatted("ChatKeeper", bi.getUpdateUrl().orElse("(undefined)")));

        // set up drag-n-drop.

        new FileDropOverlay(window.getFrame(), f ->
        {
            Log.debug("File dropped: [%s]", f);
            // Normalized to an absolute path with "." and ".." removed, whatever form the drop
            // source supplied.
            fileTab.checkExport(f.toPath().toAbsolutePath().normalize());
            fileTab.refresh(settings);
        });
        
        // Deferred so the first full refresh runs on the event thread after construction has
        // finished.
        SwingUtil.runLater(() -> refreshTabs(settings));

        // The export blocks, so it runs on its own thread. runSync hops back to the event thread
        // for UI changes.
        window.setOnFinish(() -> new Thread(this::runSync).start());

        // setup properties.  These are loaded whenever the App runs,
        // and will override defaults.

        Properties p = GuiOptions.loadOptions();
        GuiOptions.removeRedundantPath(p);
        // The constructor waits until the saved properties are applied and the tabs refreshed.
        runNowOrOnEdt(() ->
        {
            for (Tab tab : tabs) tab.applyProperties(p);
            refreshTabs(settings);
            fileTab.refresh(settings);
        });

        // Reset reapplies only vaultPath and zipPath, not the properties loaded from GuiOptions.
        window.setResetAction(this::saveSettings);

        // whew.  done with initialization.

        Log.setEnabled(wasLogEnabled);
        // From here on, log output goes to stdout.
        Log.setOutput(System.out);
    }

    private void runSync()
    {
        try
        {
            // Licensed runs use the live settings object itself. Unlicensed runs use a reduced
            // copy.
            final var options = snapshotSettings();

            // copy the settings over to the error reporter options so it can
            // know what to tell people when things go wrong.
            
            ErrorReporter.setOptions(options);

            // just to be sure...

            try
            {
                // A validation failure is only printed, and the export still proceeds.
                options.validate();
            }
            catch (ExportOptions.ValidationException e)
            {
                e.printStackTrace();
            }

            // Blocks until tab states are updated and the results tab is active, so that happens
            // before the export starts.
            runOnEdt(() ->
            {
                // make sure that all Tabs whose settings might be considered
                // as defaults get their state switched to USED_DEFAULTS
                // (unless it's already in an error state.)

                tabs.stream().forEach(t ->
                {
                    // Only READY becomes USED_DEFAULTS. ERROR, COMPLETE and other states are left
                    // alone.
                    if (t.getState() == StepState.READY)
                    {
                        t.setState(StepState.USED_DEFAULTS);
                    }
                });

                resultsTab.activate();
            });

            // run the export!!

            var exporter = new ConversationExporter(options).setReporter(new ConsoleExportReporter());

            try
            {
                //---------------------------------------
                // Happy path.
                //---------------------------------------
                
                window.setNavigationEnabled(false);

                // Navigation stays disabled until refreshTabs runs again.
                exporter.export();
                
                // Saves the live settings, not the snapshot, and only after the export returned
                // normally.
                GuiOptions.saveOptions(settings);

                // lastResult is read after export() has returned, and the dialog is queued on the
                // event thread.
                SwingUtilities.invokeLater(() -> SyncResultDialog.showResults(ConversationExporter.lastResult));
            }
            catch (ErrorReporter.ExitSignal e)
            {
                //---------------------------------------
                // Error path.
                //---------------------------------------

            }
            catch (IOException e)
            {
                // Recorded with code 1 rather than rethrown. Other runtime exceptions still pass
                // through the finally block.
                ErrorReporter.recordError(e, 1);
            }
        }
        finally
        {
            // Runs on every path: the shared settings are reset on the event thread, then the help
            // report is written. An ExitSignal from the report is ignored.
            runOnEdt(settings::reset);
            try { ErrorReporter.writeHelpReport(); } catch (ErrorReporter.ExitSignal ignored) {}
        }
    }

    /**
     * Blocks until r has run on the event thread. Must not be called on the event thread, where
     * invokeAndWait throws. Interruption and exceptions from r are swallowed.
     */
    private void runOnEdt(Runnable r)
    {
        try
        {
            SwingUtilities.invokeAndWait(r);
        }
        catch (InterruptedException | InvocationTargetException e)
        {
            // nothing we can do: try it and crash if needed.
        }
    }

    /**
     * A snapshot-specific pass over the settings object before we use
     * it to run an export.
     */
    private ExportOptions snapshotSettings()
    {
        // Unlicensed: date filters are cleared and skipArchived is forced off. Only the listed
        // fields carry over.
        if (License2.getInstance().isLicensed()) return settings;
        
        // unlicensed.  Make a clean one and copy over the bits they're allowed to have.
        return new ExportOptions()
            .setZipPath         (settings.getZipPath())
            .setVaultPath       (settings.getVaultPath())
            .setExportPath      (settings.getExportPath())
            .setBefore          (Optional.empty())
            .setAfter           (Optional.empty())
            .setSkipArchived    (false)
            .setDryRun          (settings.isDryRun())
            .setNoScan          (settings.isNoScan())
            .setVerbose         (settings.isVerbose())
            .setForce           (settings.isForce())
            .setImageLocationStrategy(settings.getImageLocationStrategy())
            ;
        
    }

    private void runNowOrOnEdt(Runnable r)
    {
        // On the event thread r runs inline, avoiding invokeAndWait's error there. Otherwise the
        // caller blocks until it has run.
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(r);
            }
            catch (InterruptedException | InvocationTargetException e)
            {
                // nothing we can do: try it and crash if needed.
            }
        }
    }

    private void saveSettings()
    {
        Properties p = new Properties();
        // Only the two paths carry over, and only when they are set.
        if (settings.getVaultPath() != null) p.setProperty("vaultPath", settings.getVaultPath().toString());
        if (settings.getZipPath() != null) p.setProperty("zipPath", settings.getZipPath().toString());
        GuiOptions.removeRedundantPath(p);

        runNowOrOnEdt(() ->
        {
            for (Tab tab : tabs) tab.applyProperties(p);
            refreshTabs(settings);
        });
    }


    private void updateEnabledState()
    {
        // Guards calls made through the settings listener before the window exists.
        if (window == null) return;
        // Reset is enabled once any sync-related tab is COMPLETE or in ERROR.
        boolean enableReset = tabs.stream()
                .filter(this::isSyncTab)
                .anyMatch(t -> t.getState() == StepState.COMPLETE || t.getState() == StepState.ERROR);

        window.setResetEnabled(enableReset);
    }

    private boolean isSyncTab(Tab tab)
    {
        // Help, export file, sync folder and results tabs never enable reset.
        return tab instanceof NewConversationsPage       ||
               tab instanceof ImageTab           ||
               tab instanceof ConversationSelectionPage           ||
               tab instanceof AdvancedSettingsPage;
    }


    public MainWindow show()
    {
        window.show();
        return this;
    }

    public WizardFrame.WizardStep getStatus()
    {
        return window.getSelectedStep();
    }

    public MainWindow startTabs()
    {
        tabs.forEach(Tab::onStart);
        // Blocks the calling thread until the wizard window closes.
        window.waitUntilClosed();
        return this;
    }

    //-------------------------------------------------------------------
    // INTERNAL STUFF
    //-------------------------------------------------------------------

    // all things due to edits should be refreshed here.

    private void refreshTabs(ExportOptions settings)
    {
        // Any settings change re-enables navigation, including the reset after a sync.
        if (window != null) window.setNavigationEnabled(true);

        tabs.stream().forEach(f -> f.refresh(settings));
        updateEnabledState();
    }


    public static void launch(Path p)
    {
        AppIcon.installWindowIcons();
        FlatLightLaf.setup();

        // Builds with the app name in the update URL need a license. If there is still none after
        // the join dialog, the app exits.
        if (BuildInfo.getInstance().isAppNameInUrl())
        {
            if (License2.getInstance().isLicensed())
            {
                AdventureBuildDialogs.showAdventureWarning(null);
            }
            else
            {
                AdventureBuildDialogs.showJoinDialog(null);
                if (!License2.getInstance().isLicensed()) System.exit(0);
            }
        }

        new MainWindow(p)
                .show()
                .startTabs();

        // Exits explicitly after the window closes, ending any threads still running.
        System.exit(0);
    }
}
