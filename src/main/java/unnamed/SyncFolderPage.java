/*
 * Lets the user choose the sync folder, which is stored as the vault path in settings and shown
 * with a Choose/Change button. The chooser writes the chosen absolute path to settings. refresh
 * then derives the display, the button text and the step state from the options. It reports ERROR
 * when the vault path equals the export zip path, COMPLETE when a vault path is set, and
 * INPUT_REQUIRED otherwise. applyProperties loads a saved vaultPath, if there is one.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.GuiOptions;

class SyncFolderPage extends MainWindow.Tab {

    /**
     * The header's text doubles as the error slot: refresh sets the error message on it, or clears
     * it with null.
     */
    private final LabeledComponent<JLabel> folderHeader = new LabeledComponent<>(Panels.createHtmlLabel("<b>My Sync Folder is:"));
    private final WrappingLabel folderValue = new WrappingLabel("No folder selected").setWrapWords(true);
    private final JButton chooseButton = new JButton("Choose...");

    SyncFolderPage(MainWindow app) {
        super(app, "Sync Folder");
    }

    @Override
    void buildContent(PageLayout page) {
        addIconHeader(page, 2);

        page.add(Panels.richText("ChatKeeper will sync your conversation history from your ").addLink(new LinkLabel("ChatGPT Export", () -> app.fileTab.activate())).addPlain(" with local ").addLink(new LinkLabel("Markdown", "https://www.markdownguide.org/getting-started/")).addPlain(" files in a folder you specify.  ChatKeeper refers to this as your ").addItalic("Sync Folder").addPlain("."));
        page.addSpacer();
        page.add(Panels.createHtmlLabel("You can move and reorganize your conversations in subfolders, rename them, etc. and ChatKeeper will still find them and update them the next time it runs."));

        PageLayout.ComponentSink s = new PageLayout.ComponentSink("Where do you want to keep your Synced Conversations?");

        s.add(Panels.createHtmlLabel("""
        This should be the \"top\" or \"outermost\" folder where you might store
        them or within which you might move them after syncing.
        """));

        s.addSpacer();
        s.add(Panels.richText("If you use ").addLinkText("Obsidian", "https://obsidian.md").addPlain(", for example, this would be your \"vault\" folder."));
        s.addSpacer();
        folderHeader.layoutInto(s);

        folderValue.setForeground(Colors.blue);
        s.add(folderValue);

        FolderChooser vaultChooser = new FolderChooser("Choose Sync Folder");
        vaultChooser.setAllowCreate(true);
        vaultChooser.setDialogTitle("Choose or Create Sync Folder");
        vaultChooser.setApproveButtonToolTipText("Choose the top-level folder holding all of your synced conversations");
        chooseButton.addActionListener(e -> {
            // Preselects the vault resolved against the export path, so the dialog opens at the
            // current subfolder. For example, a vault of /home/u/Sync and an export path of Chats
            // gives /home/u/Sync/Chats. An absolute export path replaces the vault entirely in
            // Path.resolve.
            Path vaultPath = settings.getVaultPath();
            Path exportPath = settings.getExportPath();
            if ((exportPath != null) && (vaultPath != null)) {
                vaultChooser.setSelectedFile(vaultPath.resolve(exportPath).toFile());
            }
            vaultChooser.showOpenDialog(null);
            // Cancelling leaves settings untouched.
            if (vaultChooser.isCanceled()) return;
            var path = vaultChooser.getSelectedFile().getPath();
            // The chosen folder is stored as an absolute path.
            settings.setVaultPath(Paths.get(path).toAbsolutePath());
        });
        s.add(chooseButton);
        page.add(s);

        // The page starts as INPUT_REQUIRED until refresh sees a vault path.
        this.setState(WizardFrame.WizardStep.StepState.INPUT_REQUIRED);
        this.setEnabled(true);
        setContent(page.getPanel());
    }


    @Override
    void refresh(ExportOptions options) {
        // A null vault path means no folder has been chosen yet. The header, the value and the
        // button wording all follow from this.
        var vaultPathExists = options.getVaultPath() != null;

        folderHeader.setVisible(vaultPathExists);
        chooseButton.setText(vaultPathExists ? "Change..." : "Choose...");
        folderValue.setText(vaultPathExists ? options.getVaultPath().toString() : "Not Set");
        folderValue.setToolTipText(folderValue.getRawText());
        folderValue.setVisible(vaultPathExists);

        String error = null;
        // The error arises only when a vault path and a zip path both exist and are equal as Path
        // objects.
        if (vaultPathExists && options.hasZipPath() && options.getZipPath().equals(options.getVaultPath())) {
            error = "Your Sync Directory must not be the same as your ChatGPT Export.";
        }
        folderHeader.setText(error);
        var state = vaultPathExists ? WizardFrame.WizardStep.StepState.COMPLETE : WizardFrame.WizardStep.StepState.INPUT_REQUIRED;


        // An error overrides the normal state. For example, a vault path set equal to the zip path
        // gives ERROR instead of COMPLETE.
        this.setState(error == null ? state : WizardFrame.WizardStep.StepState.ERROR);
    }

    @Override
    void applyProperties(Properties p) {
        var s = GuiOptions.getStringProperty(p, "vaultPath");
        // A missing key leaves the current vault path as it is, rather than clearing it.
        if (s == null) return;
        // Unlike the chooser, the stored string is not converted to an absolute path here.
        settings.setVaultPath(Paths.get(s));
    }


}
