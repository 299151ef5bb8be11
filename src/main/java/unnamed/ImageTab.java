/*
 * Builds the Images wizard page, whose four radio buttons map one-to-one onto the image location
 * strategies and write the choice straight into the shared export settings. The fixed-folder
 * choice uses a folder picker and the subfolder choice uses a name dialog; each stores the
 * strategy together with its path. refresh reads the settings back, selects the matching button,
 * shows only that choice's controls and sets the page's step state. applyProperties restores a
 * saved choice from the GUI properties.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JRadioButton;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.GuiOptions;
import com.martiansoftware.chatkeeper.lib.ImageLocationStrategy;
import com.martiansoftware.chatkeeper.lib.ImageLocationStrategy.StrategyName;

import unnamed.WizardFrame.WizardStep.StepState;

/// The "Images" wizard page, where the user picks how the images in their
/// conversations are exported (as the command line's `--images` option does)
class ImageTab extends MainWindow.Tab {

    /**
     * Filled in the constructor with one button per strategy, all in a single ButtonGroup so that
     * only one shows as selected.
     */
    private final Map<StrategyName, JRadioButton> choices = new EnumMap<>(StrategyName.class);

    /**
     * Offers the current path only while the strategy is FIXED, and a picked folder switches the
     * strategy to FIXED with that path.
     */
    private final SyncFolderPicker fixedPicker = new SyncFolderPicker(
            "<b>These images should be saved in:</b>", app,
            this::fixedPath,
            p -> setStrategy(StrategyName.FIXED, p)
    );

    private final WrappingLabel subfolderValue = new WrappingLabel("").setWrapWords(true);
    private final JButton subfolderButton = new JButton("Change subfolder...");

    ImageTab(MainWindow app) {
        super(app, "Images");
        ButtonGroup group = new ButtonGroup();
        for (StrategyName name : StrategyName.values()) {
            JRadioButton button = new JRadioButton();
            button.setOpaque(false);
            button.addActionListener(e -> choose(name));
            group.add(button);
            choices.put(name, button);
        }
        // the export needs a strategy: none until the user picks another
        setStrategy(StrategyName.NONE, null);
    }

    @Override
    void buildContent(PageLayout page) {
        addIconHeader(page, 4);

        page.add(Panels.createHtmlLabel("""
        ChatKeeper can also sync the images that ChatGPT created in your conversations \
        as local files that your Markdown links to."""));

        PageLayout.ComponentSink s = new PageLayout.ComponentSink("Where should the images from your conversations go?");
        addChoice(s, StrategyName.NONE, "Don't sync images", "Only the text of your conversations is synced.");
        s.addSpacer();
        addChoice(s, StrategyName.SAMEDIR, "Next to each conversation", "Each image is saved in the same folder as its conversation.");
        s.addSpacer();
        addChoice(s, StrategyName.FIXED, "In one folder within my Sync Folder", "All images are saved together in a single folder.");
        fixedPicker.withFolderChooserTitle("Choose Folder for Images");
        fixedPicker.buildInto(s);
        s.addSpacer();
        addChoice(s, StrategyName.SUBDIR, "In a subfolder of each conversation's folder", "Each image is saved in a subfolder, named as you choose, beside its conversation.");
        subfolderValue.setForeground(Colors.blue);
        s.add(subfolderValue);
        subfolderButton.addActionListener(e -> askSubfolder());
        s.add(Panels.groupPanel(subfolderButton));
        page.add(s);
    }

    private void addChoice(PageLayout.ComponentSink s, StrategyName name, String title, String description) {
        choices.get(name).setText("<html><b>%s</b></html>".formatted(title));
        s.add(choices.get(name));
        s.add(new WrappingLabel(description));
    }

    private void choose(StrategyName name) {
        // Clicking the choice already in force does nothing, so a repeat click does not drop an
        // existing subfolder or fixed path.
        if (name == settings.getImageLocationStrategy().getStrategyName()) return;
        if (name == StrategyName.SUBDIR) askSubfolder();
        else setStrategy(name, null);
    }

    /** Asks for the name of the images' subfolder; a cancel keeps the current choice. */
    private void askSubfolder() {
        var strategy = settings.getImageLocationStrategy();
        // Prefills the dialog only when a subfolder is already in use.
        Path current = strategy.getStrategyName() == StrategyName.SUBDIR ? strategy.getPath() : null;
        Path path = new SubfolderNameDialog(current).showDialog();
        // By the time of a cancel the clicked radio button is already selected, so refreshing from
        // the settings puts the selection back on the stored strategy.
        if (path == null) refresh(settings);
        else setStrategy(StrategyName.SUBDIR, path);
    }

    private Path fixedPath() {
        var strategy = settings.getImageLocationStrategy();
        return strategy.getStrategyName() == StrategyName.FIXED ? strategy.getPath() : null;
    }

    private void setStrategy(StrategyName name, Path path) {
        settings.setImageLocationStrategy(new ImageLocationStrategy(name, path));
    }

    @Override
    void refresh(ExportOptions options) {
        var strategy = options.getImageLocationStrategy();
        var name = strategy.getStrategyName();
        choices.get(name).setSelected(true);

        fixedPicker.setVisible(name == StrategyName.FIXED);
        var pickerState = fixedPicker.refreshState(options);

        boolean subdir = name == StrategyName.SUBDIR;
        subfolderValue.setText(subdir ? strategy.getPath().toString() : "");
        // The tooltip repeats the label's full raw text.
        subfolderValue.setToolTipText(subfolderValue.getRawText());
        subfolderValue.setVisible(subdir);
        subfolderButton.setVisible(subdir);

        // NONE counts as ready rather than complete. FIXED is complete unless the picker reports
        // an error, and SAMEDIR and SUBDIR are complete as soon as they are chosen.
        setState(switch (name) {
            case NONE -> StepState.READY;
            case FIXED -> pickerState == StepState.ERROR ? StepState.ERROR : StepState.COMPLETE;
            default -> StepState.COMPLETE;
        });
    }

    @Override
    void applyProperties(Properties p) {
        var nameString = GuiOptions.getStringProperty(p, "imageLocationStrategy");
        // A missing strategy property means NONE; an unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        var name = nameString == null ? StrategyName.NONE : StrategyName.valueOf(nameString);
        var pathString = GuiOptions.getStringProperty(p, "imageLocationPath");
        var path = pathString == null ? null : Paths.get(pathString);
        // A fixed folder goes through the picker's applyPath rather than straight into the
        // settings.
        if (name == StrategyName.FIXED) fixedPicker.applyPath(path);
        else setStrategy(name, path);
    }
}
