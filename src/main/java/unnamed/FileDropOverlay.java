/*
 * Shows a glass-pane overlay over a frame while files are dragged onto it, and hands a single
 * accepted export path to a callback. Drags first reach the frame's drop target, whose dragEnter
 * checks the payload and shows the overlay. Once the overlay is visible, its own drop target takes
 * the drop, checks the payload again, calls the callback and hides the overlay. Visibility, label
 * text and the green or red background change only in updateState, which reschedules itself on the
 * event dispatch thread when it is called from another thread.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A drag/drop overlay that colors the current frame as valid or
 * invalid for ChatKeeper import input.
 */
public class FileDropOverlay {
    private final JFrame frame;
    private final JPanel overlayPanel;
    private final JLabel label;
    private final DropTarget panelDropTarget;
    private final DropTarget frameDropTarget;
    /**
     * Called only from the panel's drop handler, and only with the one file that passed
     * validation.
     */
    private final Consumer<File> onFileDropped;

    /**
     * Creates a drag/drop overlay for the supplied frame.
     *
     * @param frame frame receiving drags
     * @param onFileDropped handler for an accepted dropped file
     */
    FileDropOverlay(JFrame frame, Consumer<File> onFileDropped) {
        this.frame = frame;
        this.onFileDropped = onFileDropped;
        // The drop target of each component in the frame is cleared before the overlay's own
        // targets are created, so those components don't take drags themselves.
        ComponentWalker.forEachComponent(frame, c -> c.setDropTarget(null));
        // Order matters here: the label must exist before createOverlayPanel adds it, and the
        // panel must exist before createPanelDropTarget attaches to it.
        this.label = new JLabel();
        this.overlayPanel = createOverlayPanel();
        this.frameDropTarget = createFrameDropTarget();
        this.panelDropTarget = createPanelDropTarget();
    }

    private void updateState(boolean show, File f) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> updateState(show, f));
        } else {
            // A null file means invalid, which picks the rejection text and the red background;
            // visibility still follows show alone.
            boolean valid =  f != null;
            // The panel's drop target is active only while the overlay is shown, so it takes no
            // drops while hidden.
            panelDropTarget.setActive(show);
            String validity = valid ? "Drop Your ChatGPT Export Here!"
                                    : "You can only drop ChatGPT Exports Here.";
            label.setText("<html><center><b>%s</b><br><br>I accept any of:<br><br>a .zip file<br>a conversations.json or conversations-000.json file<br>a directory with one of the above conversation files</center></html>"
                    .formatted(validity));
            overlayPanel.setBackground(valid ? Colors.successGreen : Colors.errorRed);
            overlayPanel.setVisible(show);
        }
    }

    private boolean isFileTransferable(Transferable t) {
        return t != null && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    private JPanel createOverlayPanel() {
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // The panel is non-opaque, so this override fills its whole area with the
                // background color itself.
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(overlayPanel.getBackground());
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        panel.setOpaque(false);
        panel.setLayout(new GridBagLayout());
        label.setFont(new Font("Arial", Font.BOLD, 24));
        label.setForeground(Color.WHITE);
        label.setBorder(BorderFactory.createEmptyBorder(24, 48, 24, 48));
        panel.add(label, new GridBagConstraints());
        // The empty mouse listener makes the glass pane take mouse events, so clicks don't reach
        // the components underneath while the overlay is shown.
        panel.addMouseListener(new MouseAdapter() {
        });
        // As the frame's glass pane the panel covers the whole content area; it starts hidden.
        frame.setGlassPane(panel);
        panel.setVisible(false);
        return panel;
    }

    private DropTarget createFrameDropTarget() {
        return new DropTarget(frame, new DropTargetListener() {

            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                Transferable t = dtde.getTransferable();
                File f = extractDroppedFile(t);
                // If the payload cannot be validated yet, still show the overlay
                // as valid for any file list being dragged; the drop handler
                // checks the actual files.
                if (f == null && isFileTransferable(t)) {
                    // Any non-null File makes updateState choose the valid styling; the "." path
                    // itself is never used.
                    f = new File(".");
                }
                Log.debug("DragEnter, f=%s", f);
                updateState(true, f);
            }

            // The frame target handles dragEnter only; once the overlay is visible, later drag
            // events and the drop go to the overlay panel's target.
            @Override
            public void dragOver(DropTargetDragEvent dtde) {
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
            }
        });
    }

    @SuppressWarnings("unchecked")
    private File extractDroppedFile(Transferable t) {
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // Accepts exactly one dropped file that is a valid export path.
            try {
                // Reading transfer data can throw during a drag; any exception is logged and
                // treated as having no valid file.
                List<File> droppedFiles = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                // Two files, a null entry, or one file that ExportFileChooser.isExportPath rejects
                // all give null.
                return (droppedFiles != null
                        && droppedFiles.size() == 1
                        && droppedFiles.get(0) != null
                        && ExportFileChooser.isExportPath(droppedFiles.get(0).toPath()))
                        ? droppedFiles.get(0) : null;
            } catch (Exception e) {
                Log.debug("Ignoring drag/drop payload during validation: %s", e.toString());
            }
        }
        return null;
    }

    private DropTarget createPanelDropTarget() {
        return new DropTarget(overlayPanel, new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                // Accepted as a copy without any check; validity is checked only on drop.
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
                // Dragging off the overlay hides it and resets it to the invalid state.
                updateState(false, null);
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // The drop is accepted before the payload is read; dropComplete then reports
                // whether a valid file was actually taken.
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                Transferable t = dtde.getTransferable();
                File f = extractDroppedFile(t);
                if (f == null) {
                    dtde.dropComplete(false);
                } else {
                    // The callback runs on the drop event's thread, before the overlay is hidden.
                    onFileDropped.accept(f);
                    dtde.dropComplete(true);
                }
                // The overlay is hidden after both a successful and a rejected drop.
                updateState(false, null);
            }
        });
    }
}
