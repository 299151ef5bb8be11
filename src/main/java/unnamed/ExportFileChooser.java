package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A {@link JFileChooser} for picking a ChatGPT export source. Opens in
 * "Details" view by default and filters the listing via an {@link FileFilter}
 * that matches zip files, conversation files and directories.
 */
public class ExportFileChooser extends FileChooserBase
{
    ExportFileChooser()
    {
        super("Choose ChatGPT Export");
        setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        // Switch the view to the details list.
        
        getActionMap().get("viewTypeDetails").actionPerformed(null);

        setApproveButtonToolTipText("Choose your ChatGPT Export .zip, conversations.json, conversations-000.json, or unzipped export directory");

        // The listing uses the lenient check, so every directory stays visible and can be browsed
        // into, even one without a conversations JSON.
        setFileFilter(new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                // This runs for every listed entry, and any exception hides that entry instead of
                // breaking the listing.
                try { return isValidExport(f.toPath(), false); } catch (Exception e) { return false; }
            }

            @Override
            public String getDescription()
            {
                return "ChatGPT Exports: *.zip, conversations.json, conversations-000.json, or folders with either";
            }
        });
        
        setDialogTitle("Choose ChatGPT Export");
    }

    /**
     * True if {@code p} is a directory, a file that is a conversation JSON
     * file, or a .zip file, else false.  If {@code requireConversationsJson}
     * is true, directories must also contain a conversations JSON file (not
     * checked for conversation files themselves or zip files).
     */
    private static boolean isValidExport(Path p, boolean requireConversationsJson)
    {
        if (p == null) return false;
        if (!Files.exists(p)) return false;

        // if it's a directory it's valid, possibly only if it contains a conversations JSON.
        if (Files.isDirectory(p))
        {
            // if requireConversationsJson is true this directory must contain a conversations JSON. 
            
            if (requireConversationsJson)
            {
                // Only the directory's root is checked. A conversations JSON in a subfolder does
                // not count.
                return Files.isRegularFile(p.resolve("conversations.json"))
                        || Files.isRegularFile(p.resolve("conversations-000.json"));
            }

            return true;
        }
        
        // if it's a conversation file, it's valid.
        if (ExportFileNames.isConversationFile(p)) return true;
        
        // if it's a zip file, it's good enough.
        
        return "zip".equalsIgnoreCase(FileNames.extensionOf(p.getFileName().toString()).orElse(""));
    }

    /**
     * Strict form of isValidExport: a directory only counts if it contains a
     * conversations JSON file at its root. Use this when the caller needs to
     * know if a path is a definitive ChatGPT export.
     */
    static boolean isExportPath(Path p)
    {
        return isValidExport(p, true);
    }

    @Override
    protected boolean isValidPath(Path path)
    {
        // Approval uses the strict check, unlike the listing filter, so a folder shown in the
        // chooser can still be refused here.
        return isValidExport(path, true);
    }
}
