package unnamed;

import com.martiansoftware.chatkeeper.lib.License2;
import com.martiansoftware.chatkeeper.lib.Preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.View;

/// Dialogs shown when running an Adventure Build of ChatKeeper.
public final class AdventureBuildDialogs {
    /// The dialog currently being shown, or `null` if no dialog is being shown.
    private static volatile JDialog currentDialog = null;

    /**
     * Shows a modal dialog with no parent. setVisible blocks until the dialog is disposed.
     * defaultButton must be a valid index into buttons. currentDialog is set before setVisible
     * because the button actions call dispose() while this call is still blocked.
     */
    private static void showDialog(
            final String title,
            final String message,
            final int defaultButton,
            final JComponent componentSouthWest,
            final JButton... buttons
    ) {
        final var p = new JDialog((Frame) null, title, true);
        p.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        final var panel = buildDialogPanel(p, message, defaultButton, componentSouthWest, buttons);
        panel.setBackground(Colors.white);
        p.setContentPane(panel);
        // Children are made non-opaque so the white panel background shows through them. The panel
        // itself keeps its background, since only its descendants are changed.
        makeTransparent(panel);
        p.pack();
        p.setLocationRelativeTo(null);
        p.setResizable(false);
        currentDialog = p;
        buttons[defaultButton].requestFocus();
        p.setVisible(true);
    }

    /// Dismisses the currently-displayed dialog, if any
    private static void dispose() {
        if (currentDialog != null) {
            currentDialog.dispose();
            currentDialog = null;
        }
    }

    /// Shows the initial Adventure Build warning dialog
    /// @param frame not used; the dialog has no parent
    public static void showAdventureWarning(final Frame frame) {
        // Setting this variable to "yes" (any case) skips the warning entirely.
        final var enable = System.getenv("CHATKEEPER_ENABLE_ADVENTURE_BUILDS");
        if ("yes".equalsIgnoreCase(enable)) return;
        // The update URL is the key compared with the stored skip value. When it is absent, the
        // stored preference is neither checked nor saved, and the warning always shows.
        final String version = BuildInfo.getInstance().getUpdateUrl().orElse(null);
        if (version != null && version.equals(Preferences.getSkipAdventureWarningVersion())) return;
        final String warningMessage = """
                <html>
                <p><b>This is an Adventure Build of ChatKeeper.</b>  These builds
                provide early access to new features and improvements before they reach
                official releases, and may contain rough edges, unfinished behavior, or
                the occasional bug.</p>
                <p style='margin-top: 12px'><b>Thank you for being a licensed user and helping shape ChatKeeper's
                future!</b>  If you encounter anything unexpected, your feedback is
                incredibly helpful.</p>
                </html>
                """;
        final var skipWarningOption = new JCheckBox("Skip this warning until I try a different Adventure Build.");
        skipWarningOption.setOpaque(false);
        skipWarningOption.setFont(skipWarningOption.getFont().deriveFont(skipWarningOption.getFont().getSize2D() - 1));
        skipWarningOption.setMargin(new Insets(0, 0, 0, 0)); // remove default left margin
        final var checkPanel = new JPanel(new BorderLayout());
        checkPanel.setOpaque(false);
        // shift the checkbox left by its own inset
        checkPanel.setBorder(BorderFactory.createEmptyBorder(0, -skipWarningOption.getInsets().left - 2, 0, 0));
        checkPanel.add(skipWarningOption, BorderLayout.WEST);

        final var leaveFeedbackLink = new LinkButton(
                "I have feedback!",
                "mailto:help@vendor.example?subject=I%20think%20I%20found%20a%20ChatKeeper%20Bug%21"
        );
        // The skip preference is saved only when the box is ticked and a key exists. Disposing
        // closes the modal dialog, and showAdventureWarning then returns.
        final var getStartedButton = new LinkButton("Onward to Adventure!", () -> {
            if (skipWarningOption.isSelected() && version != null) {
                Preferences.setSkipAdventureWarningVersion(version);
            }
            dispose();
        });
        getStartedButton.setToolTipText("Start ChatKeeper");

        // Index 1 makes "Onward to Adventure!" the default button.
        showDialog(
                "Warning: Adventure Ahead!",
                warningMessage,
                1,
                checkPanel,
                leaveFeedbackLink,
                getStartedButton
        );
    }

    /// Shows the dialog explaining that they need to obtain a license
    /// before they can run this Adventure Build
    /// @param frame not used; the dialog has no parent
    public static void showJoinDialog(final Frame frame) {
        // Built here rather than through showDialog. It has no learn-more row, and messageLabel
        // must stay reachable so its text can be rebuilt.
        final var p = new JDialog((Frame) null, "Join the Adventure!", true);
        p.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final var messageLabel = new JLabel();
        final var label = labelRow(messageLabel, buildJoinMessage());
        label.setAlignmentX(Component.LEFT_ALIGNMENT);

        final var licenseButton = new LinkButton("Install a License", () -> {
            // After the license dialog returns, the license is read again. If it is valid, the
            // dialog closes and showJoinDialog returns. Otherwise the message is rebuilt, and it
            // may now include the expiry paragraph.
            LicenseDialog.showLicenseDialog(null);
            final var newLicense = License2.getInstance();
            if (newLicense.isLicensed()) {
                // they're set!
                dispose();
            } else {
                refreshLabel(messageLabel, buildJoinMessage());
                // reflect updated HTML content after license installation attempt
                p.pack();              // recalculate size now that text wrapping changed
                p.setLocationRelativeTo(null);   // keep centered
            }
        });
        licenseButton.setToolTipText("Install a license code now");
        final var buyLink = new LinkButton("Purchase a License", "https://vendor.example/chatkeeper/buy");
        final var closeButton = new LinkButton("Close", () -> {
            dispose();
            // Closing here ends the JVM, so callers never continue after a refusal.
            System.exit(0);
        });
        closeButton.setToolTipText("Close ChatKeeper");
        final JButton[] buttons = {licenseButton, buyLink, closeButton};
        final var buttonBar = buttonRow(p, 1, buttons);
        buttonBar.setAlignmentX(Component.LEFT_ALIGNMENT);

        final var panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        panel.add(label);
        panel.add(Box.createVerticalStrut(12));
        panel.add(buttonBar);
        panel.setBackground(Colors.white);
        makeTransparent(panel);
        p.setContentPane(panel);
        p.pack();
        p.setLocationRelativeTo(null);
        p.setResizable(false);
        currentDialog = p;
        buttons[1].requestFocus(); // buy!
        p.setVisible(true);
    }

    /// Builds the main content panel for the dialog
    /// @param dialog       the dialog
    /// @param message      the message
    /// @param defaultButton the index of the default button (into `buttons`)
    /// @param optionsWest  the component to show on the west side of the middle row
    /// @param buttons      the action buttons to display
    /// @return the panel
    private static JPanel buildDialogPanel(
            final JDialog dialog,
            final String message, final int defaultButton,
            final JComponent optionsWest,
            final JButton[] buttons
    ) {
        // The middle row, with the learn-more link, is added only when optionsWest is non-null.
        // Without it, the buttons follow the message directly.
        final var panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        final var heading = messageRow(message);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (optionsWest != null) {
            optionsWest.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        final var buttonBar = buttonRow(dialog, defaultButton, buttons);
        buttonBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        final var bottomRow = learnMoreRow(optionsWest);
        bottomRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(heading);
        if (optionsWest != null) {
            panel.add(Box.createVerticalStrut(40));
            panel.add(bottomRow);
        }
        panel.add(Box.createVerticalStrut(12));
        panel.add(buttonBar);
        return panel;
    }

    private static JComponent messageRow(final String message) {
        return labelRow(new JLabel(), message);
    }

    private static JComponent labelRow(final JLabel label, final String message) {
        // 710 px is also hard-coded in refreshLabel, buttonRow and learnMoreRow. Change them
        // together or the rows will no longer line up.
        final var maxLabelWidth = 710;
        sizeHtmlLabel(label, message, maxLabelWidth);

        final var panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }

    /// refreshes the contents of the label following a message update
    /// @param label the label to refresh
    /// @param message the new message
    private static void refreshLabel(final JLabel label, final String message) {
        sizeHtmlLabel(label, message, 710);
    }

    /// Sizes an HTML label to its internal view's preferred height
    /// @param label        the label whose HTML view we need to size
    /// @param message      the HTML text to put in the label
    /// @param maxLabelWidth the maximum label width, in pixels
    private static void sizeHtmlLabel(final JLabel label, final String message, final int maxLabelWidth) {
        // Order matters. setText creates the label's "html" client-property view, and that view
        // must be given the width before its preferred span is read. For example, at 710 px a span
        // of 143.2 gives a preferred size of 710×144.
        label.setText(message);
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setSize(maxLabelWidth, 0);

        final var view = (View) label.getClientProperty("html");
        // The view is null when the text does not start with <html>. The label then keeps its
        // default size.
        if (view != null) {
            view.setSize(maxLabelWidth, 0);
            final var preferredHeight = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
            label.setPreferredSize(new Dimension(maxLabelWidth, preferredHeight));
            label.setMinimumSize(new Dimension(maxLabelWidth, preferredHeight));
        } else {
            System.err.println("WARNING: No HTML view found!");
        }
    }

    /// Builds the "need a license to run this" message
    /// @return the message
    private static String buildJoinMessage() {
        final var joinMessage = new StringBuilder();
        joinMessage.append("<html>");
        joinMessage
                .append("<p><b>This is an Adventure Build of ChatKeeper.</b>  Adventure Builds are ");
        joinMessage
                .append("early-access versions with new features and improvements before they make ");
        joinMessage
                .append("it into official releases. They\u2019re available to currently-licensed users ");
        joinMessage
                .append("as a thank-you for supporting the project.</p>");
        final var license = License2.getInstance();
        // This paragraph is added only when a license is installed and has expired. It relies on
        // getExpiry() holding a value in that case.
        if (license.hasLicense() && license.isExpired()) {
            final var expiryText = DateFormats.formatDate(license.getExpiry().get());
            joinMessage
                    .append("<p></p>")
                    .append("<p>")
                    .append("Although you have a license installed, it expired on ")
                    .append(expiryText).append(".")
                    .append("</p>");
        }
        joinMessage.append("<p></p>");
        joinMessage
                .append("<p>")
                .append("Grab a license to unlock this and future Adventure Builds!  Or check out ")
                .append("the free trial to get a taste of what ChatKeeper can do.")
                .append("</p>");
        joinMessage.append("</html>");
        return joinMessage.toString();
    }

    /// Builds the bottom row of the dialog, containing the action buttons
    /// @param dialog        the dialog
    /// @param defaultButton the index of the default button (into {@code buttons})
    /// @param buttons       the buttons to display
    /// @return the row
    private static JComponent buttonRow(final JDialog dialog, final int defaultButton, final JButton[] buttons) {
        final var bar = new JPanel(new BorderLayout());
        // The maximum size stops BoxLayout from stretching the row past the 710 px message width.
        bar.setMaximumSize(new Dimension(710, 100));
        final var buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        for (final JButton button : buttons) buttonsPanel.add(button);
        bar.add(buttonsPanel, BorderLayout.EAST);
        final JButton defButton = buttons[defaultButton];
        // Pressing Enter triggers this button, which is also shown in bold.
        dialog.getRootPane().setDefaultButton(defButton);
        defButton.setFont(defButton.getFont().deriveFont(Font.BOLD));
        return bar;
    }

    /// Builds the middle row of the dialog, containing any left-side content or options
    /// and the "Learn More" link which is always present
    /// @param c the content to put on the left, or null if nothing should be put there
    /// @return the row
    private static JComponent learnMoreRow(final JComponent c) {
        final var panel = new JPanel(new BorderLayout());
        panel.setMaximumSize(new Dimension(710, 100));
        if (c != null) {
            panel.add(c, BorderLayout.WEST);
        }
        final var learnMorePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        learnMorePanel.setOpaque(false);
        final var learnMoreLink = new LinkLabel(
                "Learn more about Adventure Builds",
                "https://vendor.example/articles/introducing-chatkeeper-adventure-builds.html"
        );
        learnMorePanel.add(learnMoreLink);
        panel.add(learnMorePanel, BorderLayout.EAST);
        return panel;
    }

    /// Walks the component tree and sets all components as non-opaque
    /// @param container the parent container
    private static void makeTransparent(final Container container) {
        // Recursion goes only through Swing components. Plain AWT containers and their children
        // are left untouched.
        for (final var c : container.getComponents()) {
            if (c instanceof JComponent jc) {
                jc.setOpaque(false);
                if (c instanceof Container cc) {
                    makeTransparent(cc);
                }
            }
        }
    }
}
