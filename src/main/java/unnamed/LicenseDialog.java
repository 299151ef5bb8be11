/*
 * Lets the user paste a license code, checks it with License2 as it changes, and installs it after
 * any needed confirmations. On open the text area is prefilled from the clipboard when that text
 * already parses. The instruction text switches on fromClipboard between a clipboard wording and a
 * manual wording with a purchase link. Every edit re-runs updateButtons, which enables Install
 * only for parseable text. installLicense then runs validation, an earlier-expiry warning, an
 * expired-license warning, the install call and closing, in that order.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.martiansoftware.chatkeeper.lib.License2;

public final class LicenseDialog extends JDialog {

    private final WrappedTextPanel instructionPanel = new WrappedTextPanel();
    private final JTextArea licenseText = new JTextArea(14, 60);

    private final JButton clearButton = new JButton("Clear");
    private final JButton cancelButton = new JButton("Cancel");
    private final JButton installButton = new JButton("Install");

    /**
     * True only while the text area holds a license taken from the clipboard; it picks the
     * instruction wording and is reset by Clear.
     */
    private boolean fromClipboard = false;

    /**
     * The dialog is application-modal, so setVisible blocks here until it is hidden; a null parent
     * gives a dialog with no owner.
     */
    public static void showLicenseDialog(Component parent) {
        Window window = parent == null
                ? null
                : SwingUtilities.getWindowAncestor(parent);
        LicenseDialog dialog = new LicenseDialog(window);
        dialog.setLocationRelativeTo(window);
        dialog.setVisible(true);
    }

    private LicenseDialog(Window window) {
        super(window, "Install Your ChatKeeper License", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        licenseText.setName("license text");
        buildLayout();
        // Listeners are attached after the layout and before the clipboard load, so the setText
        // calls in loadClipboardLicense already refresh the buttons.
        registerListeners();
        loadClipboardLicense();
        pack();
        // The window can't be shrunk below 520 pixels wide or below its packed height.
        setMinimumSize(new Dimension(520, getPreferredSize().height));
    }

    private void buildLayout() {
        setLayout(new BorderLayout(12, 12));

        JPanel mainPanel = new JPanel(new BorderLayout(8, 8));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Fills the instruction panel before pack so its text counts toward the preferred size.
        updateInstructions();
        mainPanel.add(instructionPanel, BorderLayout.NORTH);

        licenseText.setLineWrap(true);
        licenseText.setWrapStyleWord(true);
        licenseText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, licenseText.getFont().getSize()));
        JScrollPane scroll = new JScrollPane(licenseText);
        scroll.setPreferredSize(new Dimension(600, 200));
        mainPanel.add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        left.add(clearButton);
        right.add(cancelButton);
        right.add(installButton);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);
        mainPanel.add(buttons, BorderLayout.SOUTH);

        add(mainPanel, BorderLayout.CENTER);
        getRootPane().setDefaultButton(installButton);

        getRootPane().registerKeyboardAction(e -> hideDialog(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The menu shortcut key plus Enter (Ctrl on most platforms, Command on macOS) also
        // installs, alongside plain Enter through the default button.
        getRootPane().registerKeyboardAction(
                e -> installLicense(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // With the text area still empty, this starts both Clear and Install disabled.
        updateButtons();
    }

    private void registerListeners() {
        clearButton.addActionListener(_ -> clearLicenseText());
        cancelButton.addActionListener(_ -> hideDialog());
        installButton.addActionListener(_ -> installLicense());
        licenseText.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateButtons();
            }
        });
    }

    private void clearLicenseText() {
        licenseText.setText("");
        fromClipboard = false;
        updateInstructions();
    }

    private void updateButtons() {
        // Runs on each document change, so the license is parsed on every keystroke; Install needs
        // text that License2.parse accepts, while Clear needs only non-blank text.
        String txt = licenseText.getText().strip();
        boolean hasText = !txt.isBlank();
        clearButton.setEnabled(hasText);
        installButton.setEnabled(hasText && parseLicense(txt) != null);
    }

    private License2 parseLicense(String s) {
        // Any exception from parsing becomes null, the one signal of an invalid code for every
        // caller.
        try {
            return License2.parse(s);
        } catch (Exception _) {
            return null;
        }
    }

    private void loadClipboardLicense() {
        String text = readClipboardLicense();
        // Clipboard text is used only when it parses as a license; otherwise the field starts
        // empty and the manual instructions are shown.
        if (parseLicense(text) != null) {
            fromClipboard = true;
            licenseText.setText(text);
            // Moves the view back to the start of a long pasted code.
            licenseText.setCaretPosition(0);
        } else {
            fromClipboard = false;
            licenseText.setText("");
        }
        updateInstructions();
        updateButtons();
    }

    private void updateInstructions() {
        // The panel is rebuilt from scratch on each call, so repeated calls don't pile up text.
        instructionPanel.clear();
        if (fromClipboard) {
            instructionPanel.addPlain("The license below was in your clipboard. Click ");
            instructionPanel.addItalic("Install");
            instructionPanel.addPlain(" to continue or ");
            instructionPanel.addItalic("Clear");
            instructionPanel.addPlain(" to change it.");
        } else {
            instructionPanel.addPlain("Already have a license key? Enter it below and click ");
            instructionPanel.addItalic("Install");
            instructionPanel.addPlain(".  Need one?  You can pick one up ");
            instructionPanel.addLink(new LinkLabel("here.", "https://vendor.example/buy"));
        }
    }

    private void hideDialog() {
        setVisible(false);
        dispose();
    }

    private String describeLicense(License2 lic) {
        // Gives text such as "expired on <date>" or "expires on <date>", depending on whether the
        // license is already past its expiry.
        String verb = lic.isExpired() ? "expired" : "expires";
        return "%s on %s".formatted(verb, DateFormats.formatDate(lic.getExpiry().get()));
    }

    private String describeConflict(License2 newLic, License2 currentLic) {
        String newDesc = describeLicense(newLic);
        String curDesc = describeLicense(currentLic);

        return String.format(
                "The license you are installing %s, which is earlier than your current license (%s). Do you want to install it anyway?",
                newDesc, curDesc);
    }

    private String expiredMessage(License2 lic) {
        String ext = DateFormats.formatDateTime(lic.getExpiry().get());
        StringBuilder sb=new StringBuilder();
        // The body width makes the option pane wrap the HTML at 450 pixels instead of showing one
        // long line.
        sb.append("<html><body style='width: 450px'>")
                .append("<p>This license is expired. It will still allow perpetual use of any version of ChatKeeper ")
                .append("released before ").append(ext).append(", but it will not enable versions released after that.</p>");
        // The extra paragraph appears only when BuildInfo reports the app name in the URL.
        if (BuildInfo.getInstance().isAppNameInUrl()) {
            sb.append("<p></p>")
                    .append("<p><b>Note:</b>  Adventure Builds are a perk for current users, so this license will not enable ")
                    .append("this Adventure Build.");
        }
        sb.append("<p></p><p>Would you like to install it anyway?</p>");
        sb.append("</body></html>");
        return sb.toString();
    }

    private boolean confirmExpired(License2 lic) {
        // An unexpired license passes with no prompt.
        if (!lic.isExpired()) {
            return true;
        }
        Object[] options = {"Install Anyway", "Cancel"};
        int result = JOptionPane.showOptionDialog(this,
                expiredMessage(lic),
                "Expired License",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]);

        // "Install Anyway" is option 0, which showOptionDialog reports as YES_OPTION; Cancel or
        // closing the window returns false.
        return result == JOptionPane.YES_OPTION;
    }

    private void installLicense() {
        // The text is stripped before both the checks and License2.install, so surrounding
        // whitespace reaches neither.
        String txt = licenseText.getText().strip();
        if (txt.isEmpty()) {
            showError("The license field is empty. Please paste your license code.");
            return;
        }
        License2 lic = parseLicense(txt);
        if (lic == null) {
            showError("That doesn\u2019t look like a valid license code. Please check and try again.");
            return;
        }
        try {
            License2 currentLic = License2.getInstance();
            // Asks only when a license is already installed and the new one expires strictly
            // earlier; an equal expiry skips this question.
            if (currentLic.hasLicense() && lic.getExpiry().get().compareTo(currentLic.getExpiry().get()) < 0) {
                if (!confirmChoice("Are you sure?", describeConflict(lic, currentLic), "Yes", "No")) {
                    return;
                }
            }
            // An older license that is also expired gets both prompts, the earlier-expiry one
            // first.
            if (!confirmExpired(lic)) {
                return;
            }
            License2.install(txt);
            // The dialog closes only after a successful install; on an exception it stays open and
            // shows the message.
            hideDialog();
        } catch (Exception ex) {
            showError("An error occurred while installing the license.\n" + ex.getMessage());
        }
    }

    private static void showMessage(Component parent, String msg) {
        // Every message sent through here uses the error icon and the title "License".
        JOptionPane.showMessageDialog(parent, msg, "License", JOptionPane.ERROR_MESSAGE);
    }

    private void showError(String msg) {
        showMessage(this, msg);
    }

    private static String readClipboardLicense() {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Returns null when the clipboard holds no string, the string is blank after
            // stripping, or the clipboard is unavailable, which shows up as IllegalStateException.
            if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                return null;
            }
            Object data = clipboard.getData(DataFlavor.stringFlavor);
            if (!(data instanceof String)) {
                return null;
            }
            String text = ((String) data).strip();
            return text.isEmpty() ? null : text;
        } catch (IllegalStateException | UnsupportedFlavorException | IOException e) {
            return null;
        }
    }

    public static boolean confirmChoice(String title, String message, String yesButtonText, String noButtonText) {
        Object[] options = { yesButtonText, noButtonText };
        // With a null parent the pane is centered on the screen rather than over this dialog;
        // closing it counts as No.
        int result = JOptionPane.showOptionDialog(null, message, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        return result == JOptionPane.YES_OPTION;
    }
}
