/*
 * Builds a wizard page with three checkboxes that switch the shared export settings' force,
 * no-scan and dry-run flags, each through a callback that writes into settings when its box
 * changes. Saved properties drive the boxes by simulated clicks, so they update settings through
 * the same callbacks. The page reports READY while all three flags are off and COMPLETE once any
 * of them is on.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.GuiOptions;

import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JCheckBox;

/// The "advanced settings" wizard page
/// where we configure niche, advanced options like "dry run",
/// "resync everything", etc
class AdvancedSettingsPage extends MainWindow.Tab {
    private OptionCheckBox resyncOption;
    private OptionCheckBox noScanOption;
    private OptionCheckBox dryRunOption;

    AdvancedSettingsPage(final MainWindow mainWindow) {
        super(mainWindow, "Advanced Settings");
    }

    /**
     * Pairs a bold-titled checkbox with a wrapping description label placed under it in the same
     * sink.
     */
    class OptionCheckBox {
        private final JCheckBox checkBox;
        private final String description;

        OptionCheckBox(final String title, final String description, final Consumer<Boolean> onChange) {
            this.checkBox = new JCheckBox("<html><b>%s</b></html>".formatted(title));
            this.description = description;
            // Reads isSelected inside the listener, so the callback receives the state after the
            // click rather than the state at construction.
            this.checkBox.addActionListener(e -> onChange.accept(this.checkBox.isSelected()));
        }

        void addTo(final PageLayout.ComponentSink sink) {
            sink.add(this.checkBox);
            sink.add(new WrappingLabel(this.description));
        }

        /**
         * Uses doClick rather than a plain setSelected so the action listener fires and settings
         * receive the new value; the equality check keeps a repeated call from toggling the box
         * back.
         */
        void setSelected(final boolean selected) {
            if (this.checkBox.isSelected() != selected) {
                this.checkBox.doClick();
            }
        }
    }

    @Override
    void buildContent(final PageLayout pageLayout) {
        addIconHeader(pageLayout, 6);

        pageLayout.add(new WrappingLabel("<html>These settings can be handy but are rarely needed.</html>"));

        final var optionsSink = new PageLayout.ComponentSink();

        // The lambda looks up settings each time the box changes, not when the box is built.
        this.resyncOption = new OptionCheckBox(
                "Resync All Conversations",
                "Resync everything, even conversations that have not been updated.  Useful after upgrading ChatKeeper to apply fixes or new features to older conversations.",
                b -> settings.setForce(b)
        );
        resyncOption.addTo(optionsSink);

        optionsSink.addSpacer();

        this.noScanOption = new OptionCheckBox(
                "Skip Pre-scan of Sync Folder",
                "Don't scan the sync folder before syncing.  This will run faster, but will create duplicates if you have previously synced and then moved conversations.",
                b -> settings.setNoScan(b)
        );
        noScanOption.addTo(optionsSink);

        optionsSink.addSpacer();

        this.dryRunOption = new OptionCheckBox(
                "Dry run (no file writes)",
                "Only show what <i>would</i> change, but don't actually touch any files.",
                b -> settings.setDryRun(b)
        );
        dryRunOption.addTo(optionsSink);

        pageLayout.add(optionsSink);

        setState(WizardFrame.WizardStep.StepState.READY);
        setEnabled(true);
    }

    /**
     * True only when all three flags are off; for example, force off, noScan off and dryRun on
     * gives false, so refresh reports COMPLETE.
     */
    private boolean needsWork(ExportOptions options) {
        return !options.isForce() && !options.isNoScan() && !options.isDryRun();
    }

    @Override
    void refresh(ExportOptions options) {
        setState(
                needsWork(options)
                        ? WizardFrame.WizardStep.StepState.READY
                        : WizardFrame.WizardStep.StepState.COMPLETE
        );
    }

    /**
     * Relies on the option fields that buildContent creates, so buildContent must run before this
     * method.
     */
    @Override
    void applyProperties(final Properties props) {
        // A null result counts as false and clears the box, so an absent key switches the option
        // off instead of leaving it as it was.
        final Boolean resync = GuiOptions.getBooleanProperty(props, "force");
        resyncOption.setSelected(resync != null && resync);

        final Boolean noscan = GuiOptions.getBooleanProperty(props, "noscan");
        noScanOption.setSelected(noscan != null && noscan);

        final Boolean dryrun = GuiOptions.getBooleanProperty(props, "dryrun");
        dryRunOption.setSelected(dryrun != null && dryrun);
    }
}
