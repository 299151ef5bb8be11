/*
 * Lets the user narrow which conversations get synced, by a start-date window and by archived
 * status. Each option object builds its own widgets and writes every change straight into
 * settings. Each one also re-reads settings in updateVisibility, which refresh calls for all three
 * options. Without a license the controls are hidden, a note linking to the help tab is shown, and
 * the step reports LICENSE_REQUIRED. With a license the step is COMPLETE once any filter is set
 * and READY otherwise. applyProperties pushes saved values through the same setters that the
 * widgets use.
 */
package unnamed;

import java.time.LocalDate;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.GuiOptions;
import com.martiansoftware.chatkeeper.lib.License2;

import raven.datetime.DatePicker;

class ConversationSelectionPage extends MainWindow.Tab {

    /**
     * The method references capture settings when this field initializer runs, which is after the
     * Tab constructor, so settings must already be assigned there. The last argument is the text
     * shown while no date is set.
     */
    private final DateOption startDateOption = new DateOption(
            "Only sync conversations started ON or AFTER:",
            settings::getAfter,
            settings::setAfter,
            "The Dawn of Time"
    );

    /**
     * Bound to the before getter and setter. It works the same way as the start option, with its
     * own placeholder text.
     */
    private final DateOption endDateOption = new DateOption(
            "Only sync conversations started BEFORE:",
            settings::getBefore,
            settings::setBefore,
            "The End of Time"
    );

    private final ArchivedOption archivedOption = new ArchivedOption();

    ConversationSelectionPage(MainWindow app) {
        super(app, "Conversation Selection");
    }

    @Override
    void buildContent(PageLayout page) {
        addIconHeader(page, 5);

        page.add(new WrappingLabel("<html>ChatKeeper doesn't have to sync your entire conversation history.  The options below give you control over which conversations it will sync.</html>"));

        // All three option groups share one sink, with a double spacer between neighbours.
        PageLayout.ComponentSink s = new PageLayout.ComponentSink();
        startDateOption.addTo(s);
        s.addSpacer().addSpacer();
        endDateOption.addTo(s);
        s.addSpacer().addSpacer();
        archivedOption.addTo(s);
        page.add(s);

    }

    /**
     * Returns true only when both dates are empty and archived conversations are not skipped. For
     * example, setting just a start date makes this false.
     */
    private boolean isUnfiltered(ExportOptions options) {
        return options.getAfter().isEmpty() &&
               options.getBefore().isEmpty() &&
               !options.isSkipArchived();
    }

    @Override
    void refresh(ExportOptions options) {
        // Visibility and labels are updated first, so they reflect the current settings before the
        // step state is decided.
        startDateOption.updateVisibility();
        endDateOption.updateVisibility();
        archivedOption.updateVisibility();

        // The READY initializer is always overwritten by one of the two branches below.
        var state = WizardFrame.WizardStep.StepState.READY;
        if (License2.getInstance().isLicensed()) {
            state = isUnfiltered(options) ? WizardFrame.WizardStep.StepState.READY : WizardFrame.WizardStep.StepState.COMPLETE;
        } else {
            state = WizardFrame.WizardStep.StepState.LICENSE_REQUIRED;
        }
        setState(state);

    }

    @Override
    void applyProperties(Properties p) {
        var after = GuiOptions.getDateProperty(p, "after");
        // A missing or null date clears the stored start date rather than leaving the old one.
        startDateOption.setDate(after);

        var before = GuiOptions.getDateProperty(p, "before");
        endDateOption.setDate(before);

        var skipArchived = GuiOptions.getBooleanProperty(p, "skipArchived");
        // The boolean comes back boxed and is null when the key is absent. Null is treated as
        // false, which unchecks the box.
        archivedOption.setChecked((skipArchived != null) && skipArchived);
    }


    /**
     * Builds a fresh panel on each call, because a Swing component can sit in only one parent and
     * each option needs its own note. The link switches to the help tab.
     */
    private JComponent createLicenseNote() {
        return new WrappedTextPanel()
                .setTextColor(Colors.gray)
                .addPlain("This feature requires a current ")
                .addLink(new LinkLabel("License", () -> app.helpTab.activate()))
                .addPlain(".");
    }


    /**
     * Checkbox whose action listener is the only place the skip-archived setting is written.
     */
    private class ArchivedOption {

        private final JCheckBox archivedCheckBox = new JCheckBox("Don't sync conversations that I have archived at ChatGPT.");
        private final JComponent archivedNote;

        ArchivedOption() {
            // Every change, from the user or from setChecked, reaches settings through this
            // listener.
            archivedCheckBox.addActionListener(e -> settings.setSkipArchived(archivedCheckBox.isSelected()));
            archivedNote = createLicenseNote();
        }

        void addTo(PageLayout.ComponentSink s) {
            s.add(Panels.createHtmlLabel("<b>Exclude Archived Conversations</b>"));
            s.add(archivedNote);
            s.add(archivedCheckBox);
            updateVisibility();
        }

        void updateVisibility() {
            var hasLicense = License2.getInstance().isLicensed();
            archivedNote.setVisible(!hasLicense);
            archivedCheckBox.setVisible(hasLicense);
        }

        void setChecked(boolean skipArchived) {
            if (archivedCheckBox.isSelected() != skipArchived) {
                // doClick toggles the box and fires the action listener, so loaded properties
                // update settings too. It clicks only when the state differs, so passing the
                // current value does nothing.
                archivedCheckBox.doClick();
            }
        }

    }

    /**
     * One date filter. It reads its value through dateSupplier and writes it through dateConsumer,
     * so settings stays the single holder of the date.
     */
    private class DateOption {

        private final String defaultLabelText;
        private final Supplier<Optional<LocalDate>> dateSupplier;
        private final Consumer<Optional<LocalDate>> dateConsumer;
        private final JLabel titleLabel;
        private final JComponent hintNote;
        private final JLabel valueLabel;
        private final JButton setButton;
        private final JButton clearButton;
        private final JComponent buttonRow;


        DateOption(String title, Supplier<Optional<LocalDate>> dateSupplier, Consumer<Optional<LocalDate>> dateConsumer, String defaultLabelText) {
            this.dateSupplier = dateSupplier;
            this.dateConsumer = dateConsumer;
            this.defaultLabelText = defaultLabelText;

            titleLabel = Panels.createHtmlLabel("<b>%s</b>".formatted(title));
            hintNote = createLicenseNote();
            valueLabel = new JLabel(defaultLabelText);
            valueLabel.setForeground(Colors.blue);

            DatePicker datePicker = new DatePicker();
            datePicker.setAnimationEnabled(false);
            datePicker.setDateSelectionMode(DatePicker.DateSelectionMode.SINGLE_DATE_SELECTED);
            datePicker.setCloseAfterSelected(true);
            // Only a non-null selection is forwarded. The picker is then cleared, so it keeps no
            // date of its own and the next popup starts empty.
            datePicker.addDateSelectionListener(e -> {
                if (datePicker.getSelectedDate() != null) {
                    dateConsumer.accept(Optional.of(datePicker.getSelectedDate()));
                    datePicker.clearSelectedDate();
                }
            });

            setButton = new JButton("Set...");
            // The popup opens anchored to the Set/Change button.
            setButton.addActionListener(e -> datePicker.showPopup(setButton));

            clearButton = new JButton("Clear");
            // Clearing stores an empty Optional, which updateVisibility later shows as the
            // placeholder text.
            clearButton.addActionListener(e -> dateConsumer.accept(Optional.empty()));

            buttonRow = Panels.groupPanel(setButton, clearButton);

        }

        void addTo(PageLayout.ComponentSink s) {
            s.add(titleLabel);
            s.add(hintNote);
            s.add(valueLabel);
            s.add(buttonRow);
            updateVisibility();
        }


        void updateVisibility() {
            var hasLicense = License2.getInstance().isLicensed();
            hintNote.setVisible(!hasLicense);
            valueLabel.setVisible(hasLicense);
            buttonRow.setVisible(hasLicense);

            // While unlicensed, the stored date is not read and the labels are left as they were.
            if (!hasLicense) {
                return;
            }

            // When empty, the label shows the placeholder, the button reads "Set...", and Clear is
            // hidden. When a date is set, the label shows it in LocalDate's ISO yyyy-MM-dd form,
            // the button reads "Change...", and Clear appears.
            var date = dateSupplier.get();
            if (date.isEmpty()) {
                valueLabel.setText(defaultLabelText);
                setButton.setText("Set...");
                clearButton.setVisible(false);
            } else {
                valueLabel.setText(date.get().toString());
                setButton.setText("Change...");
                clearButton.setVisible(true);
            }
        }

        /**
         * Maps null to an empty Optional, so callers can pass a missing property straight through.
         */
        void setDate(LocalDate date) {
            if (date == null) {
                dateConsumer.accept(Optional.empty());
            } else {
                dateConsumer.accept(Optional.of(date));
            }
        }
    }

}
