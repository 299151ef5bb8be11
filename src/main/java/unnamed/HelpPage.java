/*
 * Shows a help tab whose thank-you text, license text and some link rows depend on license state.
 * buildContent lays out the fixed rows once and keeps fields for the parts that change.
 * updateLicenseStatus clears those parts and refills them for one of three states: trial, current
 * or expired. It runs at the end of buildContent, on every onEnter, and after a license is
 * installed. refresh is empty here, and installing a license also calls settings.refresh.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.martiansoftware.chatkeeper.lib.ExportOptions;
import com.martiansoftware.chatkeeper.lib.License2;
import com.martiansoftware.chatkeeper.lib.Messages;

public class HelpPage extends MainWindow.Tab {

    /**
     * Builds a CSS color rule from brightRed. The mask drops the alpha byte and %06x zero-pads to
     * six hex digits, so an RGB of 0x003300 becomes "color:#003300".
     */
    private static final String linkStyle = "color:#%06x".formatted(Colors.brightRed.getRGB() & 0xFFFFFF);

    /**
     * thanksText, licenseText, footerText and helpRow are rewritten on every updateLicenseStatus
     * call. thanksLabel only has its visibility toggled.
     */
    WrappingLabel thanksText = new WrappingLabel("");
    WrappedTextPanel licenseText = Panels.newRichText();
    JLabel thanksLabel = new JLabel("");
    WrappedTextPanel footerText = Panels.newRichText();
    RowPanel helpRow = new RowPanel();
    /**
     * The text of this row is filled in by updateLicenseStatus with the update-check link.
     */
    RowPanel faqRow = new RowPanel().setIcon(Icons.refreshIcon);
    /**
     * purchaseRow and renewRow carry the same link. updateLicenseStatus shows exactly one of them:
     * purchase in trial, renew otherwise.
     */
    JComponent purchaseRow = createLinkRow(Icons.cardIcon, new LinkLabel("<b>Purchase a License</b>", "https://vendor.example/chatkeeper/buy", linkStyle));
    JComponent renewRow = createLinkRow(Icons.cardIcon, new LinkLabel("<b>Purchase a License</b>", "https://vendor.example/chatkeeper/buy", linkStyle));


    HelpPage(MainWindow app) {
        super(app, "Help & More");
    }


    @Override
    void buildContent(PageLayout page) {
        addIconHeader(page, 0);

        page.add(thanksText).addSpacer();

        page.add(licenseText);
        page.add(thanksLabel);
        page.add(footerText);

        // quick links
        PageLayout.ComponentSink s = new PageLayout.ComponentSink("Quick Links");
        s.add(createLinkRow(Icons.questionIcon, new LinkLabel("FAQ", "https://vendor.example/chatkeeper/#faqs")));
        s.add(faqRow);
        s.add(purchaseRow);
        s.add(renewRow);
        s.add(createLinkRow(Icons.idIcon, new LinkLabel("<b>Install a License...</b>", this::installLicense, linkStyle)));
        // The visible text is derived from the mailto target. The two regex replacements strip the
        // scheme prefix and everything from the first '?' onward, leaving only the address.
        s.add(createLinkRow(Icons.bugIcon, new LinkLabel("Report a Bug to " + "mailto:chatkeeper-help@vendor.example?subject=I%20think%20I%20found%20a%20ChatKeeper%20Bug%21".replaceAll("mailto:", "").replaceAll("\\?.*", ""), "mailto:chatkeeper-help@vendor.example?subject=I%20think%20I%20found%20a%20ChatKeeper%20Bug%21")));
        s.add(createLinkRow(Icons.mailIcon, new LinkLabel("Sign Up for Email Updates", "https://vendor.example/newsletter")));
        page.add(s);


        // how to help
        s = new PageLayout.ComponentSink("How You Can Help");
        s.add(helpRow);
        // Rows two to four are static. Only helpRow is rewritten when license state changes.
        var helpRow2 = new RowPanel();
        helpRow2.setIcon(Icons.megaIcon).getText().addItalic("Tell your friends about ChatKeeper!");
        s.add(helpRow2);

        var helpRow3 = new RowPanel();
        helpRow3.setIcon(Icons.compassIcon).getText().addPlain("Take a ").addLinkText("short, anonymous survey", "https://vendor.example/chatkeeper/survey").addPlain(" to help shape ChatKeeper!");
        s.add(helpRow3);

        var helpRow4 = new RowPanel();
        helpRow4.setIcon(Icons.waveIcon).getText().addPlain("Got ideas?  Feedback?  A quick hello?  ").addLinkText("Email me!", "mailto:author@vendor.example").addPlain(" I read every note.");
        s.add(helpRow4);

        s.addSpacer();
        var signoff = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        signoff.setOpaque(false);
        signoff.add(new WrappedTextPanel().addPlain("- Sam  ").addIcon(Icons.signoffIcon));
        s.add(signoff);

        page.add(s);

        // Fills the license-dependent parts immediately, so the page is complete as soon as it is
        // built.
        updateLicenseStatus();
    }

    /**
     * Shows the license dialog with no parent, then refreshes this page and settings, in that
     * order.
     */
    private void installLicense() {
        LicenseDialog.showLicenseDialog(null);
        update();
    }

    private void update() {
        updateLicenseStatus();
        settings.refresh();
    }

    private void updateLicenseStatus() {
        enum LicenseState {
            CURRENT,
            EXPIRED,
            TRIAL
        }


        // No license at all means TRIAL. An existing license is EXPIRED or CURRENT, according to
        // isExpired.
        var state = LicenseState.TRIAL;
        if (License2.getInstance().hasLicense()) {
            state = License2.getInstance().isExpired() ? LicenseState.EXPIRED : LicenseState.CURRENT;
        }

        var email = License2.getInstance().getEmail();
        // The rich-text panels append on each add call, so they are cleared first; without this,
        // repeated calls would stack duplicate text.
        licenseText.clear();
        footerText.clear();
        helpRow.getText().clear();


        if (state == LicenseState.CURRENT) {
            thanksText.setText("<html><b>Thank you for supporting ChatKeeper!</b></html>");

            licenseText.addPlain("Your license");
            if (email.isPresent()) {
                licenseText.addPlain(" for ");
                // The color switch applies to text added after it. Resetting it to null after the
                // email keeps the rest of the sentence in the default color.
                licenseText.setTextColor(Colors.blue);
                licenseText.addPlain(email.get());
                licenseText.setTextColor(null);
            }
            // Expects getExpiry to be present whenever a license exists; an empty Optional would
            // throw here.
            licenseText.addPlain(" unlocks all features for versions released through ").addItalic(DateFormats.formatDate(License2.getInstance().getExpiry().get()) + ".");


            footerText.addPlain("You can renew at any time for the latest features after that.");

            purchaseRow.setVisible(false);
            renewRow.setVisible(true);

            helpRow.setIcon(Icons.trophyIcon).getText().addPlain("You've already purchased a license, which is immensely helpful.  Thanks!");

            thanksLabel.setVisible(true);
            footerText.setVisible(true);
        } else if (state == LicenseState.EXPIRED) {
            thanksText.setText("<html><b>Thanks again for supporting ChatKeeper!</b></html>");
            licenseText.addPlain("Your expired license");
            if (email.isPresent()) {
                licenseText.addPlain(" for ");
                licenseText.setTextColor(Colors.blue);
                licenseText.addPlain(email.get());
                licenseText.setTextColor(null);
            }
            licenseText.addPlain(" entitles you to all features for versions released through ").addItalic(DateFormats.formatDate(License2.getInstance().getExpiry().get()) + ".");

            footerText.addItalic("To unlock the latest features and fixes").addPlain(", please consider ").addLinkText("renewing your license", "https://vendor.example/chatkeeper/buy").addPlain(".  But if you're happy with the version of ChatKeeper you're using now, that's fine too - its features won't time out!");

            purchaseRow.setVisible(false);
            renewRow.setVisible(true);

            helpRow.setIcon(Icons.rocketIcon).getText().addPlain("You've purchased a license already, which is immensely helpful.  Thanks!  If you ").addLinkText("renew your license", "https://vendor.example/chatkeeper/buy").addPlain(", you'll unlock the latest features and help me keep development rolling!");

            thanksLabel.setVisible(true);
            footerText.setVisible(true);
        } else {
            thanksText.setText("<html><b>Thanks for trying ChatKeeper!</b></html>");
            licenseText.addPlain("If you find ChatKeeper useful, please consider ").addLinkText("purchasing a license", "https://vendor.example/chatkeeper/buy").addPlain(" to enable ").addLinkText("all features", "https://vendor.example/chatkeeper/#features-amp-pricing").addPlain(" and support its continued development!");

            purchaseRow.setVisible(true);
            renewRow.setVisible(false);

            helpRow.setIcon(Icons.partyIcon).getText().addPlain("If you like ChatKeeper, ").addLinkText("purchasing a license", "https://vendor.example/chatkeeper/buy").addPlain(" is the #1 way to help!");

            // In trial state the footer and thanks label are hidden, leaving only the purchase
            // invitation.
            thanksLabel.setVisible(false);
            footerText.setVisible(false);
        }

        // clear returns the panel, which lets the link be appended in the same chain. The URL is
        // fetched again on each call.
        faqRow.getText().clear().addLinkText("Check for Updates", Messages.updateCheckUrl());
    }


    /**
     * Wraps one link in an icon row. It is used for the static quick-link rows and for the
     * purchase and renew rows.
     */
    private JComponent createLinkRow(Icon icon, LinkLabel link) {
        var row = new RowPanel();
        row.setIcon(icon).getText().addLink(link);
        return row;
    }

    @Override
    public Optional<Icon> icon() {
        return Optional.of(Icons.helpIcon);
    }

    @Override
    public String getTooltip() {
        return "Show some helpful links and info...";
    }

    /**
     * Row with a fixed-size icon cell on the left and wrapping text filling the rest. A blank icon
     * stands in until setIcon is called, so text in rows without icons still lines up.
     */
    class RowPanel extends JPanel {
        private final JLabel iconLabel;
        private final WrappedTextPanel textPanel;

        RowPanel() {
            super(new BorderLayout(8, 0));
            setOpaque(false);

            iconLabel = new JLabel();
            // Preferred, minimum and maximum size are all set to the same square, so the icon
            // column never grows or shrinks.
            Dimension iconSize = new Dimension(Icons.iconSize, Icons.iconSize);

            iconLabel.setPreferredSize(iconSize);
            iconLabel.setMinimumSize(iconSize);
            iconLabel.setMaximumSize(iconSize);
            iconLabel.setOpaque(false);

            iconLabel.setIcon(Icons.blankEmojiIcon);

            // The zero-gap FlowLayout wrapper lets the label keep its preferred size instead of
            // being stretched by BorderLayout.
            JPanel iconWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            iconWrapper.setOpaque(false);
            iconWrapper.add(iconLabel);
            add(iconWrapper, BorderLayout.WEST);
            add(textPanel = new WrappedTextPanel(), BorderLayout.CENTER);
        }

        public WrappedTextPanel getText() {
            return textPanel;
        }

        /**
         * Returns this, so the text panel can be reached in the same chain.
         */
        public RowPanel setIcon(Icon icon) {
            iconLabel.setIcon(icon);
            return this;
        }

    }

    /**
     * Nothing here depends on export options. License changes are handled in updateLicenseStatus
     * instead.
     */
    @Override
    void refresh(ExportOptions options) {
    }


    @Override
    public void onEnter() {
        // The license text is refreshed before the base entry logic runs, so the tab never shows a
        // stale state.
        updateLicenseStatus();
        super.onEnter();
    }
}
