/*
 * Builds a wizard window with a step list on the left, a CardLayout panel showing the selected
 * step's view on the right, and a bottom bar holding a reset button and Back, Next and Finish.
 * Each WizardStep subclass supplies its content through setContent and reports a StepState. The
 * inner WizardNavigator reads the frame's steps list and keeps list selection, visible card and
 * button states in step with each other. State changes are queued to the navigator with
 * invokeLater; it re-checks whether Finish may be enabled and repaints the affected row. Steps
 * need their content set before the frame is constructed, because buildFrame adds every step's
 * view as a card. show() followed by waitUntilClosed() blocks a caller until the window is
 * disposed.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.License2;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class WizardFrame {

  public abstract static class WizardStep {

    public enum StepState {
      INPUT_REQUIRED,
      READY,
      COMPLETE,
      ERROR,
      UNREAD,
      USED_DEFAULTS,
      LICENSE_REQUIRED
    }

    /**
     * Shared by all steps in the JVM, so each step gets a distinct id ("StepID:0", "StepID:1",
     * ...) that also serves as its card name.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    public String title() {
      return title;
    }

    final String getId() {
      return id;
    }

    // Override to provide a custom icon in the wizard step list.
    public Optional<Icon> icon() {
      return Optional.empty();
    }

    public StepState getState() {
      return state;
    }

    public JPanel getPanel() {
      return panel;
    }

    public JComponent getView() {
      // Null until setContent has been called.
      return scrollPane;
    }

    protected void setNavigator(WizardNavigator navigator) {
      this.navigator = navigator;
    }

    public WizardStep activate() {
      // Needs the navigator that buildFrame assigns, so it works only once the WizardFrame is
      // built.
      navigator.showStepById(id);
      return this;
    }

    public void onEnter() {
      // Override if needed
    }

    protected WizardStep setEnabled(boolean enabled) {
      // Only records the flag; showStep, next and back skip disabled steps, and the renderer draws
      // them disabled.
      this.enabled = enabled;
      return this;
    }

    protected WizardStep setState(StepState state) {
      this.state = state;
      if (navigator != null) {
        // The refresh is queued on the event thread, so state may be set from any thread; before a
        // navigator is assigned, only the field changes.
        SwingUtilities.invokeLater(() -> navigator.refreshStep(this));
      }
      return this;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public String getTooltip() {
      return null;
    }

    public WizardStep(String title) {
      this.id = "StepID:%d".formatted(COUNTER.getAndIncrement());
      this.title = title;
    }

    protected final WizardStep setContent(JPanel content) {
      this.panel = content;
      // The card added for this step is this scroll pane, not the panel itself.
      this.scrollPane = new JScrollPane(this.panel);
      this.scrollPane.setVerticalScrollBarPolicy(
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
      );
      this.scrollPane.setHorizontalScrollBarPolicy(
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
      );
      return this;
    }

    protected final String id;
    protected final String title;
    protected WizardNavigator navigator;
    protected JScrollPane scrollPane;
    protected JPanel panel;
    protected boolean enabled = true;
    /**
     * New steps start as READY, which does not block Finish and has no icon or tooltip text of its
     * own.
     */
    protected StepState state = StepState.READY;
  }

  protected class WizardNavigator {

    private final JList<WizardStep> stepList;
    private final CardLayout cardLayout;
    private final JPanel cards;
    private JButton backButton;
    private JButton nextButton;
    private JButton finishButton;
    /**
     * When true, refreshStep keeps Finish disabled whatever the step states are; Back, Next and
     * the list are not affected.
     */
    private boolean locked = false;

    WizardNavigator(JList<WizardStep> stepList, JPanel cards) {
      this.stepList = stepList;
      this.cards = cards;
      this.cardLayout = (CardLayout) cards.getLayout();

      stepList.addListSelectionListener(e -> {
        // Skipping adjusting events means showStep runs once per completed selection change.
        if (!e.getValueIsAdjusting()) {
          showStep(stepList.getSelectedIndex());
        }
      });
    }

    void setLocked(boolean locked) {
      this.locked =
        locked;
      // A null step matches no row, so this only recomputes the Finish button without repainting.
      refreshStep(null);
    }

    // Call when any step's 'complete' state changes
    void refreshStep(WizardStep step) {
      // Update Finish button enabled state (no step may have errors or need input)
      boolean allComplete = !locked;
      // Example: with states READY, COMPLETE, ERROR, Finish stays disabled because of the ERROR;
      // with READY, COMPLETE, USED_DEFAULTS it is enabled when unlocked.
      for (int i = 0; i < steps.size(); i++) {
        WizardStep s = steps.get(i);
        WizardStep.StepState state = s.getState();
        // Disable finish button until workflow is done
        if (
          state == WizardStep.StepState.ERROR ||
          state == WizardStep.StepState.INPUT_REQUIRED
        ) allComplete = false;
        // Repaint just the affected step in the JList
        if (s == step) {
          Rectangle bounds = stepList.getCellBounds(i, i);
          if (bounds != null) {
            stepList.repaint(bounds);
          } else {
            // fallback: repaint the whole list
            stepList.repaint();
          }
        }
      }
      // Finish changes only here; it starts disabled and stays disabled until a state change or
      // setNavigationEnabled triggers a refresh.
      finishButton.setEnabled(allComplete);
    }

    public void setButtons(
      JButton backButton,
      JButton nextButton,
      JButton finishButton
    ) {
      this.backButton = backButton;
      this.nextButton = nextButton;
      this.finishButton = finishButton;
      updateNavButtons();
    }

    public void showStepById(String id) {
      for (int i = 0; i < steps.size(); i++) {
        // Unknown ids are ignored.
        if (steps.get(i).getId().equals(id)) {
          showStep(i);
          return;
        }
      }
    }

    public void showStep(int index) {
      // Out-of-range indexes and disabled steps return early and leave the shown card unchanged.
      if (index < 0 || index >= steps.size()) return;

      WizardFrame.WizardStep step = steps.get(index);
      if (!step.isEnabled()) return;

      // Display goes through the selection: changing it re-enters showStep through the listener,
      // which then takes the path below, so onEnter runs once per change.
      if (stepList.getSelectedIndex() != index) {
        stepList.setSelectedIndex(index); // its selection listener shows the step
        return;
      }
      cardLayout.show(cards, step.getId());
      // onEnter runs every time the step is shown, including when it is reached again through Back
      // or Next.
      step.onEnter();
      updateNavButtons();
    }

    public void next() {
      // Starts from the selected row and skips disabled steps; if no enabled step remains, nothing
      // happens. back() does the same in the other direction.
      int next = stepList.getSelectedIndex() + 1;
      while (next < steps.size()) {
        if (steps.get(next).isEnabled()) {
          showStep(next);
          return;
        }
        next++;
      }
    }

    public void back() {
      int prev = stepList.getSelectedIndex() - 1;
      while (prev >= 0) {
        if (steps.get(prev).isEnabled()) {
          showStep(prev);
          return;
        }
        prev--;
      }
    }

    private void updateNavButtons() {
      if (backButton == null || nextButton == null || finishButton == null) {
        return;
      }

      int selected = stepList.getSelectedIndex();
      // Back and Next are enabled by position alone: Back from the second row on, Next up to the
      // second-to-last row. With no selection (-1), only Next is enabled.
      backButton.setEnabled(selected > 0);
      boolean hasNext = selected < steps.size() - 1;
      nextButton.setEnabled(hasNext);

    }
  }

  public WizardFrame(
    List<? extends WizardStep> stepsList,
    String finishText
  ) {
    this.finishText = finishText;

    // Copying into an unmodifiable list means later changes to the caller's list do not affect the
    // wizard.
    this.steps = Collections.unmodifiableList(new ArrayList<>(stepsList));
    // buildFrame runs last because it reads steps and finishText.
    this.frame = buildFrame();
  }

  private Runnable defaultFinishAction() {
    // The lambda reads the frame field when it runs, so creating it in a field initializer, before
    // frame is assigned, works.
    return () -> JOptionPane.showMessageDialog(frame, "Wizard Complete!");
  }

  public WizardFrame setMinimumSize(Dimension dim) {
    this.frame.setMinimumSize(dim);
    return this;
  }

  public void setOnFinish(Runnable onFinish) {
    this.onFinish = onFinish;
  }

  public void setResetAction(Runnable r) {
    // Each call adds another listener, so earlier actions keep running too.
    resetButton.addActionListener(e -> r.run());
  }

  public void setResetEnabled(boolean enabled) {
    resetButton.setEnabled(enabled);
  }

  public void setNavigationEnabled(boolean enabled){
    // Disabling navigation locks the navigator, which only disables Finish.
    navigator.setLocked(!enabled);
  }

  public WizardFrame setWindowSize(Dimension dim) {
    this.frame.setPreferredSize(dim);
    this.frame.setSize(dim);
    return this;
  }

  public WizardFrame setTitle(String title) {
    this.frame.setTitle(title);
    return this;
  }

  public JFrame getFrame() {
    return frame;
  }

  public WizardStep getSelectedStep() {
    return stepList.getSelectedValue();
  }

  public void show() {
    frame.addWindowListener(
      new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          // done and the wait in waitUntilClosed share the frame's monitor; windowClosed fires
          // only once the frame is disposed, which DISPOSE_ON_CLOSE does when the window is
          // closed.
          synchronized (frame) {
            done = true;
            frame.notifyAll();
          }
        }
      }
    );
    frame.setVisible(true);
  }

  public void waitUntilClosed() {
    // Must not be called on the event thread, because that thread delivers windowClosed. An
    // interrupt restores the flag and returns before the window closes.
    synchronized (frame) {
      while (!done) {
        try {
          frame.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
  }

  protected final List<WizardStep> steps;
  protected final JFrame frame;
  protected WizardNavigator navigator;
  private JList<WizardStep> stepList;
  private boolean done = false;
  protected Runnable onFinish = defaultFinishAction();
  private JPanel cardPanel;
  private JButton resetButton;

  private final String finishText;

  private JFrame buildFrame() {
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setSize(700, 525);

    stepList = new JList<>(new DefaultListModel<>());
    stepList.setName("steps");

    DefaultListModel<WizardStep> model =
      (DefaultListModel<WizardStep>) stepList.getModel();
    steps.forEach(model::addElement);

    stepList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    stepList.setCellRenderer(new StepRenderer());
    stepList.setBackground(Colors.lightGray);
    stepList.setBorder(null);

    // Each step is rendered once, unselected, to measure the widest row (icon, gap, title and
    // border). The list is fixed to that width plus 32 pixels, e.g. 150 becomes 182.
    int maxStepWidth = 0;
    for (int i = 0; i < model.getSize(); i++) {
      WizardStep step = model.getElementAt(i);
      Component c = stepList
        .getCellRenderer()
        .getListCellRendererComponent(
          stepList,
          step,
          i,
          false,
          false
        );
      int pref = c.getPreferredSize().width;
      if (pref > maxStepWidth) {
        maxStepWidth = pref;
      }
    }

    int scrollPadding = 32;
    int panelWidth = maxStepWidth + scrollPadding;

    stepList.setMinimumSize(new Dimension(panelWidth, 0));
    stepList.setPreferredSize(new Dimension(panelWidth, 0));
    stepList.setMaximumSize(new Dimension(panelWidth, Integer.MAX_VALUE));
    JScrollPane stepScroll = new JScrollPane(stepList);
    stepScroll.setMinimumSize(new Dimension(panelWidth, 0));
    stepScroll.setPreferredSize(new Dimension(panelWidth, 0));
    stepScroll.setMaximumSize(new Dimension(panelWidth, Integer.MAX_VALUE));
    stepScroll.setBorder(BorderFactory.createEmptyBorder());

    cardPanel = new JPanel(new CardLayout());

    cardPanel.setBackground(Colors.white);
    for (WizardStep step : steps) {
      // Cards are keyed by step id, which showStep passes to CardLayout.show.
      cardPanel.add(step.getView(), step.getId());
    }

    navigator = new WizardNavigator(stepList, cardPanel);
    // Steps get the navigator only now, so setState calls made earlier change the state without a
    // refresh.
    steps
      .stream()
      .forEach(step -> step.setNavigator(navigator));

    JButton backButton = new JButton("Back");
    JButton nextButton = new JButton("Next");
    JButton finishButton = new JButton(finishText);
    finishButton.setEnabled(false);

    backButton.addActionListener(e -> navigator.back());
    nextButton.addActionListener(e -> navigator.next());
    // onFinish is read at click time, so setOnFinish takes effect even after the frame is built.
    finishButton.addActionListener(e -> onFinish.run());

    navigator.setButtons(backButton, nextButton, finishButton);
    // Selects the first step, which fires the selection listener and calls its onEnter during
    // construction; if that step is disabled, nothing is selected.
    navigator.showStep(0);

    resetButton = new JButton("Reset My Options");

    JPanel resetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
    resetPanel.add(resetButton);

    JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    navPanel.add(backButton);
    navPanel.add(nextButton);
    navPanel.add(finishButton);

    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.add(resetPanel, BorderLayout.WEST);
    bottomPanel.add(navPanel, BorderLayout.EAST);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(stepScroll, BorderLayout.WEST);

    JPanel rightPanel = new JPanel(new BorderLayout());
    rightPanel.add(cardPanel, BorderLayout.CENTER);
    rightPanel.add(bottomPanel, BorderLayout.SOUTH);

    mainPanel.add(rightPanel, BorderLayout.CENTER);
    mainPanel.setBorder(null);

    frame.getContentPane().add(mainPanel, BorderLayout.CENTER);
    // Null centres the window on the screen.
    frame.setLocationRelativeTo(null);
    return frame;
  }

  /**
   * A single label is reused for every row, so each call resets the text, icon, tooltip, font,
   * background and enabled state.
   */
  private class StepRenderer
    extends JLabel
    implements ListCellRenderer {

    public StepRenderer() {
      setOpaque(true);
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      setIconTextGap(8);
    }

    public Component renderStep(
      JList<? extends WizardStep> list,
      WizardStep step,
      int index,
      boolean isSelected,
      boolean cellHasFocus
    ) {
      setText(step.title());

      // --- Icon: custom if provided, otherwise by state ---
      Optional<Icon> customIcon = step.icon();
      if (customIcon.isPresent()) {
        setIcon(customIcon.get());
      } else {
        Icon icon = switch (step.getState()) {
          case INPUT_REQUIRED -> Icons.asteriskIcon;
          case COMPLETE -> Icons.checkIcon;
          case ERROR -> Icons.errorIcon;
          case UNREAD -> Icons.circleIcon;
          case USED_DEFAULTS -> Icons.indeterminateIcon;
          case LICENSE_REQUIRED -> Icons.lockIcon;
          default -> Icons.blankIcon;
        };
        setIcon(icon);
      }

      // --- Tooltip: custom if provided, otherwise by state ---
      String tooltip = step.getTooltip();
      if (tooltip == null) {
        tooltip =
          switch (step.getState()) {
            case INPUT_REQUIRED -> "This step is required.";
            case COMPLETE -> "This step is good to go!";
            case ERROR -> "This step has errors.";
            case UNREAD -> "This step has information you have not yet seen.";
            case USED_DEFAULTS ->
              "This optional step's default values were used in your last sync.";
            case LICENSE_REQUIRED -> License2.getInstance().hasLicense() ?
              "These features require an updated license." :
              "These features require a license";
            // READY, and any other state not listed, gets an empty tooltip.
            default -> "";
          };
      }
      setToolTipText(tooltip);

      // --- Make selected item bold ---
      if (isSelected) {
        // The font is derived from the current one on every call, switching between bold for the
        // selected row and plain for the others.
        setFont(getFont().deriveFont(Font.BOLD));
        // The selected row takes the step panel's background so it matches the content beside it;
        // getPanel must not be null here.
        setBackground(step.getPanel().getBackground());
      } else {
        setFont(getFont().deriveFont(Font.PLAIN));
        setBackground(list.getBackground());
      }
      setEnabled(step.isEnabled());
      return this;
    }

        @Override
        public Component getListCellRendererComponent(
      JList list,
      Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus
    ) {
            // The list model holds only the WizardStep items added in buildFrame, so the cast
            // matches what the list contains.
            return renderStep(list, (WizardStep) value, index, isSelected, cellHasFocus);
        }
  }
}
