package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base for file choosers used in a wizard. It locates the approve button and the
 * path text field among the chooser's components so the approve button can be
 * enabled or disabled depending on whether the current selection is valid.
 */
abstract class FileChooserBase extends JFileChooser
{
  private String approveText;
  private JButton approveButton;
  private JTextField pathField;
  
  /**
   * Starts true and is reset to true before every show; only approveSelection sets it to false, so
   * a dialog closed any other way reads as canceled.
   */
  private boolean canceled = true;

  FileChooserBase(String approveText)
  {
    super();
    initialize(approveText);
  }

  final void initialize(String approveText)
  {
    this.approveText = approveText;

    this.setApproveButtonText(approveText);

    // get button for later
    approveButton = findApproveButton(this);
    if (approveButton == null)
      Log.debug("approveButton was not found!");

    // The first JTextField in depth-first component order is taken as the path field.
    pathField = findPathField(this);

    addPathListener();
    
    // The event's value is not used; every directory change just re-checks the current selection.
    addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, e -> onDirectoryChanged(null));
    updateApproveButton();
  }

  private void onDirectoryChanged(Path currentDir)
  {
    updateApproveButton();
  }

  private void onPathEdited()
  {
    updateApproveButton();
  }

  /// Called before the dialog is shown: if a directory is selected, clear the
  /// path field and enter that directory.
  protected void enterSelectedDirectory()
  {
    // Reset so that an approval from an earlier showing does not carry over to this one.
    canceled = true;
    if(getSelectedFile()!=null  && getSelectedFile().isDirectory())
    {
      // Cleared so that a leftover name is not resolved against the newly entered directory.
      pathField.setText("");
      setCurrentDirectory(getSelectedFile());
    }
    updateApproveButton();
  }

  /** Enable the approve button only while the selected path is valid.
   *
   */
  private void updateApproveButton()
  {
    Path p = getSelectedPath();
    boolean valid = isValidPath(p);
    setApproveEnabled(valid);
  }

  /** false once a path has been approved; true otherwise, e.g. if the user hits Cancel.
   *
   * @return
   */
  public boolean isCanceled()
  {
    return canceled;
  }

  /** Approve only if {@link #isPathAccepted(Path)} accepts the resolved path; the path
   * then becomes the selected file and the chooser is no longer canceled.
   * <p>
   *   "{@inheritDoc}"
   */
  @Override
  public void approveSelection()
  {
    Path path = getSelectedPath();
    // A rejected path leaves the dialog open and canceled unchanged.
    if(!isPathAccepted(path))
      return;
    // The stored file is the resolved absolute, normalized path rather than the user's raw input.
    setSelectedFile(path.toFile());
    canceled = false;
    super.approveSelection();
  }

  /** not {@link  #FILES_ONLY}
   *
   * @return
   */
  public boolean isDirectoryMode()
  {
    return getFileSelectionMode() == DIRECTORIES_ONLY
        || getFileSelectionMode() == FILES_AND_DIRECTORIES;
  }

  /** pick either a specific file/dir absolute, or a path immediately within the current directory
   *
   * if a file is selected, returns it resolved against the current directory,
   * in directory mode without a selection returns the current directory, otherwise
   * returns the text field's path within the current directory. In all cases
   * returns an absolute normalized path.
   *
   * @return an absolute path from the user selection, or null if there is none or it is invalid
   *
   */
  protected Path getSelectedPath()
  {
    try
    {
      File selectedFile = getSelectedFile();
      if (selectedFile != null)
      {
        Path p = selectedFile.toPath();
        if(!p.isAbsolute())
          p = getCurrentDirectory().toPath().resolve(p);
        p = p.toAbsolutePath().normalize();
        return p;
      }
      else //  null selected file -> use the current directory
      {
        File currentDir = getCurrentDirectory();

        // In directory mode the current directory is the answer and the text field is ignored.
        if (currentDir != null && isDirectoryMode())
          return currentDir.toPath().toAbsolutePath().normalize();

        // no file selected: resolve the text field's contents against the current directory
        if (pathField == null)
          return currentDir == null ? null : currentDir.toPath().toAbsolutePath().normalize();
        else
        {
          Path basePath = currentDir == null ?  null : currentDir.toPath().toAbsolutePath().normalize();
          if (basePath == null)
            return null;
          String path = pathField.getText();
          // Blank text gives the base directory itself.
          return path == null || path.isBlank() ?
              basePath :
              basePath.resolve(path).toAbsolutePath().normalize();
        }
      }
    }
    catch (InvalidPathException ipe)
    {
      // A malformed name yields null, which isValidPath then receives.
      return null;
    }
  }


  /** Enable or disable the approve button, if it was found.
   *
   */
  protected final void setApproveEnabled(boolean approveEnabled)
  {
    if(approveButton != null)
      approveButton.setEnabled(approveEnabled);
  }

  /** Locate the JButton for the approve button.
   *
   * @param o root node for the search (initially this chooser)
   * @return
   */
  private JButton findApproveButton(Container o)
  {
    for (Component c : o.getComponents())
    {
    // A JButton is also a Container, so its case must come first; a button that does not match
    // ends the search of that branch.
    switch (c) {
      case JButton b: {
        if (approveText.equals(b.getActionCommand())) {
          return b;
        }
      }
      break;
      case Container c0: {
        JButton b = findApproveButton(c0);
        if (b != null)
          return b;
      }
      break;
      default:
      break;
    }
    }
    return null;
  }

  private void addPathListener()
  {
    if(pathField == null)
      return;
    pathField.getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
        onPathEdited();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        onPathEdited();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        onPathEdited();
      }
    });
  }
  
  private JTextField findPathField(Container o)
  {
    for (Component c : o.getComponents())
    {
      switch (c) {
      case JTextField tf:
        return tf;
      case Container c0: {
        JTextField b = findPathField(c0);
        if (b != null)
          return b;
      }
      break;
      default:
      break;
    }
    }
    return null;
  }

  @Override
  public int showDialog(Component parent, String approveButtonText) 
  {
    // Each showing starts from a canceled state with the approve button re-evaluated.
    enterSelectedDirectory();
    return super.showDialog(parent, approveButtonText);
  }

  @Override
  public int showOpenDialog(Component parent) 
  {
    enterSelectedDirectory();
    return super.showOpenDialog(parent);
  }

  @Override
  public int showSaveDialog(Component parent)
  {
    enterSelectedDirectory();
    return super.showSaveDialog(parent);
  }

  /** Check the path before we approve it.
   * <br> We set the selected file and approve if it is accepted.
   *
   * @param path resolved path of a file or directory from the user
   * @return true if the path works
   */
  protected boolean isPathAccepted(Path path)
  {
    // The default accepts every path; subclasses override this to veto an approval.
    return true;
  }

  /** Return if the Path is in a usable form to approve. If not, the approve
   * button is disabled.
   *
   * @param path file path, maybe a file, maybe a directory
   * @return true if approved
   */
  protected abstract boolean isValidPath(Path path);
}
