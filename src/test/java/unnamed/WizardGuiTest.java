/*
 * Builds the Swing wizard through MainWindow and inspects it on the event dispatch thread: the
 * step list and its pages, how the Images step turns a choice or saved properties into the
 * strategy and a step state, and how ConsolePanel renders ANSI colour and weight. It also covers
 * required markers, the Finish button and LinkLabel with a bad address. Components are found by
 * walking from a frame or panel and filtering by type, name or text, and closeWindows disposes
 * every frame the tests leave open.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.martiansoftware.chatkeeper.lib.ImageLocationStrategy.StrategyName;

import unnamed.WizardFrame.WizardStep.StepState;

/** The Swing wizard, built as MainWindow builds it (needs a display: run under xvfb-run). */
class WizardGuiTest {

    @AfterAll
    static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
    }

    /**
     * invokeAndWait blocks until r has run; because the event queue runs in order, the second
     * empty call also waits for anything r posted with invokeLater.
     */
    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(() -> {}); // and what r queued
    }

    /**
     * Collects every component of the given type that ComponentWalker visits under root, in the
     * order it visits them.
     */
    private static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        ComponentWalker.forEachComponent(root, c -> { if (type.isInstance(c)) found.add(type.cast(c)); });
        return found;
    }

    @Test
    void theWizardListsItsEightStepsEachShowingItsPage() throws Exception {
        MainWindow app = new MainWindow(null);
        // An empty pass on the event thread lets work the constructor queued finish before the
        // frames are searched.
        onEdt(() -> {});

        JList<?> steps = null;
        // Frames from earlier tests stay open until closeWindows, so several lists may be named
        // steps, and the last one found is used.
        for (Frame f : Frame.getFrames())
            for (JList<?> l : find(f, JList.class)) if ("steps".equals(l.getName())) steps = l;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < steps.getModel().getSize(); i++)
            titles.add(((WizardFrame.WizardStep) steps.getModel().getElementAt(i)).title());
        assertEquals(List.of("Help & More", "ChatGPT Export", "Sync Folder", "New Conversations", "Images",
                "Conversation Selection", "Advanced Settings", "Results"), titles);
        assertEquals("Help & More", app.getStatus().title());

        // each page is built once, into the view that the wizard shows
        for (MainWindow.Tab tab : List.of(app.fileTab, app.syncFolderTab, app.newConversationsTab, app.imageTab, app.conversationSelectionTab, app.advancedSettingsTab)) {
            assertTrue(SwingUtilities.isDescendingFrom(tab.getPanel(), tab.getView()), tab.title());
            assertTrue(tab.getPanel().getComponentCount() > 0, tab.title());
        }
        // Exactly one button with this name means the export page was built only once.
        assertEquals(1, find(app.fileTab.getPanel(), javax.swing.JButton.class).stream()
                .filter(b -> "choose-chatgpt-export".equals(b.getName())).count());
        assertEquals(StepState.INPUT_REQUIRED, app.fileTab.getState());
    }

    @Test
    void theImagesStepSetsTheStrategyFromTheChoiceAndMarksAFolderOutsideTheSyncFolder(@TempDir Path dir) throws Exception {
        MainWindow app = new MainWindow(null);
        onEdt(() -> {});
        assertEquals(StrategyName.NONE, app.settings.getImageLocationStrategy().getStrategyName());
        assertEquals(StepState.READY, app.imageTab.getState());

        onEdt(() -> find(app.imageTab.getPanel(), JRadioButton.class).stream()
                .filter(b -> b.getText().contains("Next to each conversation")).findFirst().get().doClick());
        assertEquals(StrategyName.SAMEDIR, app.settings.getImageLocationStrategy().getStrategyName());
        assertEquals(StepState.COMPLETE, app.imageTab.getState());

        Properties p = new Properties();
        p.setProperty("imageLocationStrategy", "FIXED");
        p.setProperty("imageLocationPath", dir.resolve("vault/pictures").toString());
        onEdt(() -> {
            // The vault path is set first so that the FIXED folder can be stored relative to it,
            // and vault/pictures becomes pictures.
            app.settings.setVaultPath(dir.resolve("vault"));
            app.imageTab.applyProperties(p);
        });
        assertEquals(Path.of("pictures"), app.settings.getImageLocationStrategy().getPath());
        assertEquals(StepState.COMPLETE, app.imageTab.getState());

        // A folder outside the vault keeps the FIXED strategy but puts the step into ERROR rather
        // than refusing the setting.
        p.setProperty("imageLocationPath", dir.resolve("elsewhere").toString());
        onEdt(() -> app.imageTab.applyProperties(p));
        assertEquals(StrategyName.FIXED, app.settings.getImageLocationStrategy().getStrategyName());
        assertEquals(StepState.ERROR, app.imageTab.getState());
    }

    @Test
    void theConsoleShowsTheAnsiTextInItsColoursAndWeight() throws Exception {
        ConsolePanel console = new ConsolePanel();
        // 1;92 sets bold bright green and 0 resets; 1D steps back so the X disappears, and 38;5;1,
        // index 1 of the 256-colour table, is drawn in the same colour as code 31.
        console.out().print("\u001b[1;92mdone\u001b[0m plainX\u001b[1D\n\u001b[38;5;1mred\u001b[0m\n");
        console.out().flush();
        // The flush pushes the text to the panel, and this empty pass waits for the document
        // updates it queued.
        onEdt(() -> {});

        StyledDocument doc = console.getDocument();
        String text = doc.getText(0, doc.getLength());
        assertTrue(text.endsWith("done plain\nred\n"), text);
        AttributeSet green = doc.getCharacterElement(text.indexOf("done")).getAttributes();
        assertEquals(AnsiPalette.DARK.colorFor(92), StyleConstants.getForeground(green));
        assertTrue(StyleConstants.isBold(green));
        AttributeSet plain = doc.getCharacterElement(text.indexOf("plain")).getAttributes();
        assertEquals(AnsiPalette.DARK.defaultForeground(), StyleConstants.getForeground(plain));
        assertFalse(StyleConstants.isBold(plain));
        AttributeSet red = doc.getCharacterElement(text.indexOf("red")).getAttributes(); // 256-colour index 1
        assertEquals(AnsiPalette.DARK.colorFor(31), StyleConstants.getForeground(red));
        assertFalse(StyleConstants.isBold(red));
    }

    @Test
    void aRequiredSettingShowsItsMarkerAndTheExportOneHidesItOnceSet(@TempDir Path dir) throws Exception {
        MainWindow app = new MainWindow(null);
        onEdt(() -> app.settings.setVaultPath(dir));
        // The sync folder's marker stays visible after its path is set, unlike the export marker,
        // which hides once setZipPath runs.
        assertTrue(find(app.syncFolderTab.getPanel(), RequiredLabel.class).getFirst().isVisible());
        RequiredLabel exportMarker = find(app.fileTab.getPanel(), RequiredLabel.class).getFirst();
        assertTrue(exportMarker.isVisible());
        onEdt(() -> app.settings.setZipPath(dir.resolve("export.zip")));
        assertFalse(exportMarker.isVisible());
    }

    @Test
    void enablingNavigationEnablesFinishAndDisablingItLocksFinish() throws Exception {
        // A one-step wizard whose only step is an anonymous WizardStep with an empty page set in
        // its initializer, and whose finish button is labelled by the second argument.
        WizardFrame wizard = new WizardFrame(List.of(new WizardFrame.WizardStep("Only") {{ setContent(new JPanel()); }}), "Finish");
        JButton finish = find(wizard.getFrame(), JButton.class).stream().filter(b -> "Finish".equals(b.getText())).findFirst().get();
        onEdt(() -> wizard.setNavigationEnabled(true));
        assertTrue(finish.isEnabled());
        onEdt(() -> wizard.setNavigationEnabled(false));
        assertFalse(finish.isEnabled());
    }

    @Test
    void aLinkToAnAddressThatIsNoUriShowsTheErrorInstead() {
        // The constructor does not throw on an address that is not a URI: the label shows the
        // parse error text and is not treated as external.
        LinkLabel link = new LinkLabel("docs", "not a uri");
        assertTrue(link.getText().contains("Illegal character"), link.getText());
        assertFalse(link.isExternal());
    }
}
