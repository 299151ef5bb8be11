/*
 * Shows the shared console output as the results tab and marks the tab UNREAD when output arrives
 * while another tab is active. It replaces the standard page build with its own panel in init, so
 * buildContent and refresh do nothing.
 */
package unnamed;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.martiansoftware.chatkeeper.lib.ExportOptions;

public class ResultsPage extends MainWindow.Tab {

    private ConsolePanel resultsView;

    public ResultsPage(MainWindow app) {
        super(app, "Results");
    }

    @Override
    void init() {
        this.panel = buildPanel();
        this.setEnabled(true);
        this.setState(WizardFrame.WizardStep.StepState.READY);
    }

    private JPanel buildPanel() {
        Log.debug("buildPanel()");

        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        p.setBackground(Colors.white);

        // The console panel comes from GuiInstaller. Its update hook drives the unread marking.
        resultsView = GuiInstaller.getConsolePanel();
        resultsView.setOnUpdate(this::refreshResults);
        p.add(resultsView, BorderLayout.CENTER);

        return p;
    }


    @Override
    public void onEnter() {
        // Entering the tab clears any UNREAD marker by resetting the state to READY.
        this.setState(WizardFrame.WizardStep.StepState.READY);
        super.onEnter();
    }

    private void refreshResults() {
        // Updates can arrive on any thread, so the handler re-posts itself to the Swing event
        // thread before touching state.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refreshResults);
            return;
        }


        // The tab is marked UNREAD only when app.getStatus() is not this page.
        if (app.getStatus() != this) {
            setState(WizardFrame.WizardStep.StepState.UNREAD);
        }
    }

    @Override
    public JComponent getView() {
        return this.panel;
    }

    @Override
    void buildContent(PageLayout page) {
        // it's all managed by buildPanel()
    }

    @Override
    void refresh(ExportOptions options) {
    }
}
