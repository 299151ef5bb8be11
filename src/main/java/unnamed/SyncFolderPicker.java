package unnamed;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;

import com.martiansoftware.chatkeeper.lib.ExportOptions;

/** Step that picks a subfolder of the Sync Folder - or uses the Sync Folder itself. */
    public class SyncFolderPicker
    {
      private final PathFileChooser folderChooser = new PathFileChooser("Choose Folder");
      private final LabeledComponent<WrappingLabel> syncFolderLabel = new LabeledComponent<>(new WrappingLabel("My Sync Folder").withEnabled(true).setWrapWords(true));
      private final javax.swing.JLabel heading;
      private final javax.swing.JButton chooseButton = new javax.swing.JButton("Choose a subfolder...");
      private final JButton useSyncFolderButton = new JButton("Use my Sync Folder Instead");
      private final MainWindow app;
      private final JComponent infoPanel;

      /**
       * This text shows as the dialog title if withFolderChooserTitle is not called before
       * buildInto.
       */
      private String folderChooserTitle = "You forgot to set the folderChooserTitle";
      private volatile boolean visible =true;


      private final java.util.function.Supplier<Path> currentFolder;
      private final java.util.function.Consumer<Path> onChange;

      /** Create a file/folder picker to use in one of the steps. Make sure to set the title before use.
       *
       *
       * @param heading name of the step, requires action from the user
       * @param app the owner of the picker
       * @param currentFolder get the current path
       * @param onChange update the path.. If we can convert it to something below vault, use that.
       */
      SyncFolderPicker(String heading,
                       MainWindow app,
                       Supplier<Path> currentFolder,
                       Consumer<Path> onChange)
      {
        this.app = app;
        this.currentFolder = currentFolder;
        this.onChange = onChange;
        this.heading = Panels.createHtmlLabel(heading);

        this.infoPanel = Panels.newRichText()
            .setTextColor(Color.RED)
            .addPlain("You need to set your ")
            .addLink(new LinkLabel("Sync Folder", ()-> app.syncFolderTab.activate()))
            .addPlain(" before you can change this.");
      }

      /** The custom title for using the chooser to change folders. This appears in a dialog, the title
       * on the button below appears on the wizard page.
       *
       * @param title title of the chooser
       * @return us
       */
      SyncFolderPicker withFolderChooserTitle(String title)
      {
        folderChooserTitle = title;
        return this;
      }

      void setVisible(boolean visible)
      {
        this.visible = visible;
        SwingUtil.runOnEdt(()->refreshState(app.settings));
      }

      /** Apply a chosen path. A null path, or the vault itself, is passed on as null.
       *  An absolute path strictly inside the vault is passed on relative to it,
       *  everything else as-is.
       *
       * @param path the selected path, or null
       */
      void applyPath(Path path)
      {
        if (path == null)
        {
          onChange.accept(null);
          return;
        }
        Path vault = app.settings.getVaultPath();
        if (vault != null && path.isAbsolute())
        {
          // A null result means "use the vault itself". With vault /v, the path /v/a/b becomes a/b
          // and /w/x stays absolute.
          if (PathUtils.compareNormalized(path, vault) == 0) // the vault itself is the same folder
            onChange.accept(null);
          else if (PathUtils.isStrictlyWithin(vault, path))
            onChange.accept(vault.relativize(path));
          else
            onChange.accept(path);
        }
        else
          onChange.accept(path);
      }

      void buildInto(PageLayout.ComponentSink sink)
      {
        // The title is copied only here, so it has to be set before building.
        folderChooser.setDialogTitle(folderChooserTitle);

        sink.add(heading);

        syncFolderLabel.getComponent().setForeground(Colors.blue);

        // Each call to buildInto adds another listener, so a picker is built once.
        chooseButton.addActionListener(event ->
        {
          folderChooser.showOpenDialog(null);
          // The flag stays true unless the user approved a path.
          if(folderChooser.isCanceled())
            return;
          File subfolderFile = this.folderChooser.getSelectedFile();
          if (subfolderFile == null)
            onChange.accept(null);
          else
          {
            Path picked = subfolderFile.toPath();
            // The path picked here comes from approveSelection and is absolute. It is stored
            // relative to the vault, and a path outside the vault is caught by refreshState.
            if (PathUtils.compareNormalized(picked, app.settings.getVaultPath()) == 0)
              onChange.accept(null); // the vault folder itself
            else
              onChange.accept(app.settings.getVaultPath().relativize(picked));
          }
        });

        syncFolderLabel.layoutInto(sink);

        useSyncFolderButton.addActionListener(event->onChange.accept(null));

        sink.add(Panels.groupPanel(this.chooseButton, this.useSyncFolderButton));

        sink.add(this.infoPanel);
      }

      WizardFrame.WizardStep.StepState refreshState(ExportOptions options)
      {
        Path folder = currentFolder.get();
        boolean haveCurrentFolder = folder != null;

        // Without a vault path the choose button is hidden and the info panel asks for the Sync
        // Folder.
        boolean enabled = options.hasVaultPath();

        chooseButton.setEnabled(enabled);
        heading.setVisible(this.visible);
        syncFolderLabel.setVisible(this.visible);
        this.infoPanel.setVisible(this.visible && !enabled);
        chooseButton.setVisible(this.visible && enabled);
        // The revert button is offered only while a subfolder is set.
        useSyncFolderButton.setVisible(this.visible && haveCurrentFolder);

        String error = null;
        if (haveCurrentFolder)
        {
          chooseButton.setText("Change subfolder...");
        }
        else
        {
          chooseButton.setText("Choose a subfolder...");
        }

        boolean isVaultFolder = false;
        if(haveCurrentFolder && enabled)
        {
          // A relative folder lands under the vault; an absolute one is kept as it is by resolve.
          Path selectedSyncFolder = options.getVaultPath().resolve(folder).normalize().toAbsolutePath();
          isVaultFolder = PathUtils.isWithin(options.getVaultPath(), selectedSyncFolder) &&
                  PathUtils.compareNormalized(options.getVaultPath(), selectedSyncFolder) == 0;
          if (!PathUtils.isWithin(options.getVaultPath(), selectedSyncFolder))
            error = "This subfolder must not be outside of your Sync Folder.";
          // A path that does not exist yet is allowed; only an existing non-folder is an error.
          if (error == null && Files.exists(selectedSyncFolder) && !Files.isDirectory(selectedSyncFolder))
            error = "This already exists but is not a folder.";
          syncFolderLabel.getComponent().setText(isVaultFolder ? "My Sync Folder" : currentFolder.get().toString());
        }
        else
          syncFolderLabel.getComponent().setText("My Sync Folder");
        syncFolderLabel.getComponent().setToolTipText(syncFolderLabel.getComponent().getText());
        // A null error is turned into "", which clears the error label.
        syncFolderLabel.setText(error);

        if (enabled)
          folderChooser.setRootDirectory(options.getVaultPath());

        // an error message overrides the completion state
        WizardFrame.WizardStep.StepState status = haveCurrentFolder ? WizardFrame.WizardStep.StepState.COMPLETE : WizardFrame.WizardStep.StepState.READY;
        if (syncFolderLabel.hasText())
          status = WizardFrame.WizardStep.StepState.ERROR;
        return status;
      }

    }
