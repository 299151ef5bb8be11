/*
 * Limits a FolderChooser to paths under a root directory: isValidPath rejects anything outside the
 * root, and everything while no root is set, while setRootDirectory moves the starting folder into
 * the new root.
 */
package unnamed;

import java.nio.file.Path;

public class PathFileChooser extends FolderChooser {

    private Path root;

    public PathFileChooser(String prompt) {
        super(prompt);
    }

    private void changeDirectory(Path p) {
        this.setCurrentDirectory(p.toFile());
    }

    public PathFileChooser setRootDirectory(Path root) {
        Path currentFile = getSelectedPath();
        Path previousRelative = null;
        // Keeps the selection's place relative to the old root: with root /a and selection /a/x/y,
        // switching to /b selects /b/x/y and starts in /b/x.
        if (this.root != null && currentFile != null && PathUtils.isWithin(this.root, currentFile)) {
            previousRelative = this.root.relativize(currentFile);
        }
        this.root = root.toAbsolutePath().normalize();
        if (previousRelative != null) {
            currentFile = this.root.resolve(previousRelative);
            setSelectedFile(currentFile.toFile());
        }
        if (PathUtils.isStrictlyWithin(this.root, currentFile)) {
            changeDirectory(currentFile.getParent());//If the current target file is within the root, make the starting dir the folder it's in.
        } else {
            changeDirectory(root);
        }
        return this;
    }

    @Override
    protected boolean isValidPath(Path path) {
        // Until setRootDirectory is called, every path is invalid.
        if (this.root == null || path == null) {
            return false;
        }

        return PathUtils.isWithin(this.root, path) && super.isValidPath(path);
    }

}
