/*
 * A directory-only file chooser that accepts existing folders and rejects other existing files. A
 * missing folder is either accepted as is or, when allowCreate is set, created after the user
 * confirms.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class FolderChooser extends FileChooserBase{

    /**
     * False by default, so a missing path is accepted without being created.
     */
    private boolean allowCreate = false;

    FolderChooser(String title) {
        super(title);
        init();
    }

    private void init() {
        // Only folders can be selected.
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }

    public boolean isAllowCreate() {
        return allowCreate;
    }

    public void setAllowCreate(boolean allow) {
        this.allowCreate = allow;
    }

    /**
     * A missing path counts as valid here so that it can be typed in; isPathAccepted decides
     * whether it gets created.
     */
    @Override
    protected boolean isValidPath(Path path) {
        // valid if the path does not exist yet or is a directory
        return path != null && (!Files.exists(path) || (Files.isDirectory(path)));
    }

    @Override
    protected boolean isPathAccepted(Path path) {
        if (Files.exists(path)) {
            if (Files.isDirectory(path)) {
                    // already a directory?  Just select it.
                    return true;
            }
            JOptionPane.showMessageDialog(this, "%s is not a folder.".formatted(path), "Invalid Folder Selection", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // With creation off, a missing folder is accepted uncreated, so the caller may get a path
        // that doesn't exist yet.
        if (!isAllowCreate()) {
            return true;
        }

        // folder does not exist.  Ask if they'd like to create it.
        if (JOptionPane.showConfirmDialog(this,
                "Folder \"%s\" does not exist.  Create it?".formatted(path),
                "Create Folder?",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                // createDirectories also makes any missing parent folders; a failure is shown to
                // the user and the selection is refused.
                Files.createDirectories(path);
                return true;
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this,
                        "An error occurred while creating this folder.%n%n%s (%s)"
                        .formatted(e.getMessage(), e.getClass().getSimpleName()), "Folder Creation Failed", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // Answering No refuses the selection.
        return false;
    }

}
