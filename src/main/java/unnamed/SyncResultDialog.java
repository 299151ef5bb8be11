package unnamed;

import com.martiansoftware.chatkeeper.lib.ExportContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Modal dialog shown on sync completion, summarizing the results via
 * {@link #showResults(ExportContext)}.
 */
public final class SyncResultDialog
{
    /**
     * Holds the open dialog so the Back button can dispose it. It is volatile so a write on one
     * thread is seen by another.
     */
    private static volatile JDialog currentDialog = null;

    private static void showDialog(String title, String messageHtml, List<JButton> buttons, JButton def)
    {
        // Modal with no owner: setVisible below blocks the caller until the dialog closes.
        var dialog = new JDialog((Frame) null, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        var content = buildDialogPanel(dialog, messageHtml, buttons, def);
        content.setBackground(Colors.white);
        dialog.setContentPane(content);
        // Must follow setContentPane: nested JComponents become non-opaque so the white content
        // background shows through.
        makeTransparent(content);

        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setResizable(false);

        // Set before setVisible, because the modal call does not return until the dialog closes.
        currentDialog = dialog;
        def.requestFocus();
        dialog.setVisible(true);
    }
    
    private static void dispose()
    {
        if (currentDialog != null)
        {
            currentDialog.dispose();
            currentDialog = null;
        }
    }

    private static String plural(int i)
    {
        return i == 1 ? "" : "s";
    }

    public static void showResults(ExportContext ec)
    {

        var options = ec.getSettings();
        // Every conversation placed in one of the six buckets. Rendering errors are counted
        // separately and not added here.
        int totalFound = ec.getExported().size() + ec.getSkippedNotLicensed().size() + ec.getSkippedNoUpdate().size()
                + ec.getSkippedBefore().size() + ec.getSkippedAfter().size() + ec.getSkippedArchived().size();
        int unlicensedSkipped = ec.getSkippedNotLicensed().size();
        int alreadySynced = ec.getSkippedNoUpdate().size();
        // This still includes the exported count. It is read only when synced is 0, where it
        // equals the before, after and archived skips. E.g. 4 no-update, 1 unlicensed, 2 archived:
        // 7 - 4 - 1 = 2.
        int skippedBySettings = totalFound - alreadySynced - unlicensedSkipped;
        int synced = ec.getExported().size();
        int failed = ec.getRenderingErrors().size();
        int imagesSynced = ec.getExportedImages().size();
        int imagesAlreadySynced = ec.getFoundImages().size();
        boolean firstSync = false;
        String title = options.isDryRun() ? "Successful Dry Run!" : "Success!";
        // Any rendering failure replaces the success title, whether or not this was a dry run.
        if (failed > 0) title = "All Done!";

        StringBuilder sb = new StringBuilder("<html><p><b>All done!</b>");
        if (options.isDryRun()) sb.append("  This was only a dry run so we didn't actually touch any files.");
        // "Already fully synced" needs zero failures, zero new conversations and zero new images.
        if (failed == 0 && synced == 0 && imagesSynced == 0)
        {
            sb.append("  It turns out that your chat history was already fully synced");
            if (skippedBySettings > 0)
            {
                sb.append(" (but I did skip some conversations due to your settings).");
            }
            else sb.append("!");
        }
        sb.append("</p>");

        if (synced > 0 || imagesSynced > 0)
        {
            sb.append("<p></p><p>");
            
            if (options.isDryRun())
            {
                sb.append("  We would have synced");
            }
            else
            {
                sb.append("  We just synced");
                // The tip is offered only for real runs with new output. It is withdrawn below
                // when anything failed.
                firstSync = true;
            }
            
            if (synced > 0) sb.append(" %d conversation%s".formatted(synced, plural(synced)));
            if (imagesSynced > 0)
            {
                if (synced > 0) sb.append(" and ");
                sb.append(" %d image%s".formatted(imagesSynced, plural(imagesSynced)));
            }
            if (alreadySynced > 0 || imagesAlreadySynced > 0)
            {
                sb.append(" (and found ");
                if (alreadySynced > 0) sb.append(" %d conversation%s".formatted(alreadySynced, plural(alreadySynced)));
                if (imagesAlreadySynced > 0)
                {
                    if (alreadySynced > 0) sb.append(" + ");
                    sb.append(" %d image%s".formatted(imagesAlreadySynced, plural(imagesAlreadySynced)));
                }
                sb.append(" from a previous sync)");
            }
            
            // Counts new and earlier items together. E.g. 1 conversation and nothing else gives
            // "is now". A dry run always reads "would be".
            int syncedCount = synced + imagesSynced + alreadySynced + imagesAlreadySynced;
            String isAre = "are now";
            if (syncedCount == 1) isAre = "is now";
            if (options.isDryRun()) isAre = "would be";
            sb.append(", which %s yours forever as local files!".formatted(isAre));
        }

        if (failed > 0)
        {
            sb.append("<p></p><p>I had trouble converting ");
            // Exactly one is spelled out. Larger counts print as digits.
            sb.append(failed == 1 ? "one" : ("" + failed));
            sb.append(" of your conversations.  Your local files are safe, but there are more details available in the window behind this one.</p>");
            firstSync = false;
        }

        if (unlicensedSkipped > 0)
        {
            // Counts only exported and already-synced conversations. Date and archive skips are
            // left out of this figure.
            int convsFound = synced + alreadySynced;
            sb.append("<p></p><p>");
            sb.append("I only considered ");
            sb.append(convsFound);
            sb.append(" conversation");
            if (convsFound != 1) { sb.append("s"); }
            sb.append(" from your history.");
            sb.append("  <b>You have ");
            sb.append(unlicensedSkipped);
            sb.append(" more conversation");
            if (unlicensedSkipped != 1) { sb.append("s"); }
            sb.append(" available.</b>  Installing a license allows ChatKeeper to sync your entire ChatGPT history and keep it as local files.");
            sb.append("</p>");
        }

        if (firstSync) sb.append("<p></p><p><b>Tip:</b> Re-run ChatKeeper occasionally to sync new conversations and continue updating existing ones.</p>");

        sb.append("<p></p><p><b>What would you like to do next?</b></p>");

        var buttons = new ArrayList<JButton>();

        if (unlicensedSkipped > 0)
        {
            var bLicense = new JButton("Add a License");
            bLicense.setToolTipText("Obtain or install a license to sync your entire ChatGPT history.");
            bLicense.addActionListener(e -> LicenseDialog.showLicenseDialog(null));
            buttons.add(bLicense);
        }

        // Show My Files needs new output and desktop support.
        if ((synced > 0 || imagesSynced > 0) && Desktop.isDesktopSupported())
        {
            var path = options.getAbsoluteExportPath();
            // Falls back to the vault path when no absolute export path is set. The button appears
            // only if the result is an existing directory.
            if (path == null) path = options.getVaultPath();
            if (Files.isDirectory(path))
            {
                var bShowFiles = new JButton("Show My Files");

                var file = path.toFile();
                bShowFiles.addActionListener(e ->
                {
                    try
                    {
                        Desktop.getDesktop().open(file);
                    } catch (IOException ex) {
                        // A failed open is reported in its own error dialog, and the results
                        // dialog stays open.
                        JOptionPane.showMessageDialog(null,
                                "I couldn't open your conversation directory: %s".formatted(ex.getMessage()),
                                "Unable to show files", JOptionPane.ERROR_MESSAGE);
                    }
                });
                bShowFiles.setToolTipText("Open my conversation folder in my local file manager.");
                buttons.add(bShowFiles);
            }
            
        }

        var bBack = new JButton("Back to Results");
        bBack.setToolTipText("Close this dialog and see my full sync results.");
        // Closes only this dialog, leaving the results page behind it.
        bBack.addActionListener(e -> dispose());

        buttons.add(bBack);
        
        var bClose = new JButton("Close ChatKeeper");
        // Ends the whole JVM at once.
        bClose.addActionListener(e -> System.exit(0));
        buttons.add(bClose);

        // The first button is the default: Add a License when any conversations were skipped for
        // licensing, else Show My Files if it was added, else Back to Results.
        SyncResultDialog.showDialog(title, sb.toString(), buttons, buttons.getFirst());
    }

    private static JPanel buildDialogPanel(JDialog dialog, String message, List<JButton> buttons, JButton defaultButton)
    {
        var panel = new JPanel(new BorderLayout(12, 12));
        panel.setBorder(new EmptyBorder(20, 20, 14, 20));
        panel.add(buildMessage(message), BorderLayout.CENTER);

        var bottom = new JPanel(new BorderLayout(0, 8));
        bottom.setOpaque(false);
        bottom.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.NORTH);
        bottom.add(buildButtons(dialog, buttons, defaultButton), BorderLayout.CENTER);

        panel.add(bottom, BorderLayout.SOUTH);
        return panel;
    }

    private static JComponent buildMessage(String messageHtml)
    {
        // wrap width for our message content.
        int wrapPx = 472;

        var wrapper = new JPanel(new BorderLayout(8, 0));
        var label = new JLabel(messageHtml);
        label.setVerticalAlignment(SwingConstants.CENTER);
        // The message wraps at 472 pixels.
        var body = wrapWidth(label, wrapPx);

        var iconLabel = new JLabel(Icons.progressIcon(8));
        var iconWrapper = new JPanel(new GridBagLayout());
        iconWrapper.add(iconLabel);
        var bodyPref = body.getPreferredSize();
        var iconPref = iconLabel.getPreferredSize();
        int panelHeight = Math.max(bodyPref.height, iconPref.height);
        // The icon column is as tall as the message, so GridBagLayout centers the icon vertically
        // beside the text.
        iconWrapper.setPreferredSize(new Dimension(iconPref.width, panelHeight));
        wrapper.add(iconWrapper, BorderLayout.WEST);
        wrapper.add(body, BorderLayout.CENTER);
        return wrapper;
    }

    private static JComponent buildButtons(JDialog dialog, List<JButton> buttons, JButton defaultButton)
    {
        var container = new JPanel(new BorderLayout(0, 4));

        // left side
        var help = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // right side: navigation buttons
        var right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        boolean first = true;
        for (JButton b : buttons)
        {
            // An 8-pixel strut goes only between buttons, never before the first.
            if (!first) right.add(Box.createHorizontalStrut(8));
            right.add(b);
            first = false;
        }

        // Top row: two sides of the bar
        var row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.add(help,  BorderLayout.WEST);
        row.add(right, BorderLayout.EAST);

        // Bottom row: right-aligned survey link
        var surveyRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        surveyRow.setOpaque(false);
        var intro = new WrappedTextPanel();

        intro.addPlain("If you'd like to help shape ChatKeeper's future, here's a ");
        intro.addLinkText("short, anonymous survey.", "https://www.survey.example/form");
        surveyRow.add(intro);

        container.add(row, BorderLayout.NORTH);
        container.add(surveyRow, BorderLayout.SOUTH);

        // Enter triggers the default button, and bold marks it as the default.
        dialog.getRootPane().setDefaultButton(defaultButton);
        defaultButton.setFont(defaultButton.getFont().deriveFont(Font.BOLD));
        return container;
    }

    private static void makeTransparent(Container root)
    {
        for (Component c : root.getComponents())
        {
            if (c instanceof JComponent jc)
            {
                jc.setOpaque(false);
                // Recursion enters only JComponents. Other containers and their children keep
                // their opacity.
                if (c instanceof Container inner) makeTransparent(inner);
            }
        }
    }

    /**
     * Returns a container whose preferred width is capped at {@code maxWidthPx}
     * and whose height grows to fit wrapped text at that width. The returned
     * component delegates to {@code label} for rendering, so any styling
     * (alignment, icons, etc.) on the label applies.
     */
    private static JComponent wrapWidth(JLabel label, int maxWidthPx)
    {
        var wrapper = new JPanel(new BorderLayout())
        {
            @Override public Dimension getPreferredSize()
            {
                var pref = label.getPreferredSize();
                // JLabel keeps its HTML rendering view under BasicHTML.propertyKey. For plain text
                // this is null.
                var view = (View) label.getClientProperty(BasicHTML.propertyKey);
                
                if (view != null)
                {
                    // see what the view says (Y axis) if we're constrained to a given wrap width (X axis)
                    view.setSize(maxWidthPx, 0f);
                    // Rounded up so a fractional last line is not clipped.
                    int h = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
                    return new Dimension(maxWidthPx, h);
                }
                else if (pref.width <= maxWidthPx) return pref; // for simple messages
                else // assuming it's NOT html
                {
                    // get a vertical preference based on our max width
                    label.setSize(maxWidthPx, Integer.MAX_VALUE);
                    var wrappedPref = label.getPreferredSize();
                    return new Dimension(maxWidthPx, wrappedPref.height);
                }
            }
        };
        wrapper.setOpaque(false);
        wrapper.add(label, BorderLayout.CENTER);
        return wrapper;
    }
}
