/*
 * Stand-in for raven.datetime.DatePicker (io.github.dj-raven:swing-datetime-picker 2.1), which the package
 * registry does not serve (its 2.0.0 lacks showPopup(Component)).  A small working calendar popup with only
 * the members that unnamed.ConversationSelectionPage calls: the user pages through the months and picks a day.
 */
package raven.datetime;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class DatePicker extends JPanel {

    /**
     * This enum has only single-date selection, unlike the library, which also offers a
     * between-dates range mode.
     */
    public enum DateSelectionMode { SINGLE_DATE_SELECTED }

    public interface DateSelectionListener {
        void dateSelected(EventObject event);
    }

    private final List<DateSelectionListener> listeners = new ArrayList<>();
    private final JPopupMenu popup = new JPopupMenu();
    private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
    private final JPanel days = new JPanel(new GridLayout(0, 7, 2, 2));
    private YearMonth month = YearMonth.now();
    private LocalDate selectedDate;
    private boolean closeAfterSelected;

    public DatePicker() {
        super(new BorderLayout(4, 4));
        JButton previous = new JButton("<");
        JButton next = new JButton(">");
        previous.addActionListener(e -> showMonth(month.minusMonths(1)));
        next.addActionListener(e -> showMonth(month.plusMonths(1)));
        JPanel header = new JPanel(new BorderLayout());
        header.add(previous, BorderLayout.WEST);
        header.add(monthLabel, BorderLayout.CENTER);
        header.add(next, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(days, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        popup.add(this);
        showMonth(month);
    }

    private void showMonth(YearMonth m) {
        month = m;
        monthLabel.setText(m.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + m.getYear());
        days.removeAll();
        for (DayOfWeek d : DayOfWeek.values()) {
            days.add(new JLabel(d.getDisplayName(TextStyle.SHORT, Locale.getDefault()), SwingConstants.CENTER));
        }
        for (int i = 1; i < m.atDay(1).getDayOfWeek().getValue(); i++) {
            days.add(new JLabel());
        }
        for (int day = 1; day <= m.lengthOfMonth(); day++) {
            LocalDate date = m.atDay(day);
            JButton b = new JButton(Integer.toString(day));
            b.setMargin(new Insets(2, 2, 2, 2));
            b.addActionListener(e -> select(date));
            days.add(b);
        }
        days.revalidate();
        days.repaint();
        if (popup.isVisible()) {
            popup.pack();
        }
    }

    private void select(LocalDate date) {
        selectedDate = date;
        EventObject event = new EventObject(this);
        for (DateSelectionListener l : List.copyOf(listeners)) {
            l.dateSelected(event);
        }
        if (closeAfterSelected) {
            popup.setVisible(false);
        }
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        // this stand-in has no animation
    }

    public void setDateSelectionMode(DateSelectionMode mode) {
        // single dates are the only mode
    }

    public void setCloseAfterSelected(boolean closeAfterSelected) {
        this.closeAfterSelected = closeAfterSelected;
    }

    public void addDateSelectionListener(DateSelectionListener listener) {
        listeners.add(listener);
    }

    public LocalDate getSelectedDate() {
        return selectedDate;
    }

    public void clearSelectedDate() {
        selectedDate = null;
    }

    public void showPopup(Component invoker) {
        showMonth(selectedDate == null ? YearMonth.now() : YearMonth.from(selectedDate));
        popup.pack();
        popup.show(invoker, 0, invoker.getHeight());
    }
}
