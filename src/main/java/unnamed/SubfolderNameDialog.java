/*
 * Asks in a modal option pane for a subfolder path relative to the conversation folder and returns
 * it. A document filter drops disallowed characters and unifies separators as the user types. A
 * document listener checks each edit with parsePath and toggles OK, and pressing OK stores the
 * parsed result in path. showDialog returns path once the dialog closes, and path also supplies
 * the prefilled text on the next showDialog call.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class SubfolderNameDialog {

	/**
	 * Holds the starting value and, after OK, the parsed result; Cancel leaves it unchanged, so
	 * showDialog then returns the previous value.
	 */
	private Path path = null;
	private final JTextField textField;
	private final JDialog dialog;

	public Path showDialog() {

		if (path != null) {
			// Setting the text fires the validation listener, so a valid prefill enables OK.
			textField.setText(path.toString());
		}

		Log.debug("In edt: %s", SwingUtilities.isEventDispatchThread());

		SwingUtilities.invokeLater(() -> {
			textField.requestFocusInWindow();
		});

		// createDialog yields a modal dialog, so this waits for OK, Cancel or a close.
		dialog.setVisible(true); // Blocks until user interacts
		return path;
	}

	public SubfolderNameDialog() {
		this(null);
	}

	public SubfolderNameDialog(Path current) {
		this.path = current;
		textField = new JTextField(30);

		((AbstractDocument) textField.getDocument()).setDocumentFilter(new PathDocumentFilter());

		final JLabel messageLabel = new WrappingLabel("");
		messageLabel.setForeground(Colors.red);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Colors.white);
		panel.add(new JLabel("<html><b>Conversation Subfolder Name:</b></html"), BorderLayout.NORTH);
		panel.add(textField, BorderLayout.CENTER);
		panel.add(messageLabel, BorderLayout.SOUTH);

		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		pane.setBackground(Colors.white);
		dialog = pane.createDialog(null, "Conversation Subfolder Name");

		// Found by caption: if no button reads "OK", validation can't disable it and pressing it
		// leaves path unchanged.
		JButton okButton = findButton(dialog, "OK");

		if (okButton != null) {
			// OK stays disabled until an edit passes parsePath.
			okButton.setEnabled(false);
			okButton.addActionListener(e -> {
				try {
					// Any parse failure here stores null, which showDialog then returns.
					this.path = parsePath(textField.getText());
				} catch (Exception _) {
					this.path = null;
				}
			});
		}

		// Live validation listener
		textField.getDocument().addDocumentListener(new DocumentChangeListener() {
			@Override
			public void update() {
				String input = textField.getText();
				try {
					parsePath(input);
					messageLabel.setText("");
					if (okButton != null)
						okButton.setEnabled(true);
				} catch (Exception e) {
					// The message from parsePath is shown under the field.
					messageLabel.setText(e.getMessage());
					if (okButton != null)
						okButton.setEnabled(false);
				}
			}
		});

		// Request focus and select text when dialog is shown
		textField.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				// Deferred until the dialog is showing so focus can land; selecting everything
				// lets typing replace a prefilled path.
				SwingUtilities.invokeLater(() -> {
					textField.requestFocusInWindow();
					textField.selectAll();
				});
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}
		});

	}

	void dispose() {
		if (dialog != null) {
			dialog.dispose();
		}
	}

	// Utility to find a button by text in a container
	private static JButton findButton(Container container, String text) {
		for (Component c : container.getComponents()) {
			// Depth-first search; a JButton is itself a Container, so the caption test has to come
			// before descending.
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
			if (c instanceof Container) {
				JButton b = findButton((Container) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	// Convenience class for document change events
	private static abstract class DocumentChangeListener implements DocumentListener {
		public abstract void update();

		@Override
		public void insertUpdate(DocumentEvent e) {
			update();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			update();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			update();
		}
	}

	protected class PathDocumentFilter extends DocumentFilter {

		private final String invalidChars = "<>|?*";
		private final char separator = File.separatorChar;

		@Override
		public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr) throws BadLocationException {
			// Typing and pasting both go through replace, so one set of rules covers both.
			replace(fb, offset, 0, str, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			if (text == null) {
				return;
			}

			StringBuilder filtered = new StringBuilder();
			boolean replaced = false;

			for (char c : text.toCharArray()) {
				// Dropping any of <>|?* or a control character beeps once per edit, however many
				// characters were removed.
				if (invalidChars.indexOf(c) >= 0 || Character.isISOControl(c)) {
					replaced = true;
					continue; // skip invalid characters
				}

				// Normalize both forward and backslash to the system's preferred separator
				if (c == '/' || c == '\\') {
					filtered.append(separator);
				} else {
					filtered.append(c);
				}
			}

			if (replaced) {
				Toolkit.getDefaultToolkit().beep();
			}

			fb.replace(offset, length, filtered.toString(), attrs);
		}
	}

	protected static Path parsePath(String input) throws InvalidPathException2 {

		Path p = null;
		try {
			// Blank input trims to an empty path, which passes every later check and is returned
			// unchanged.
			p = Path.of(input.trim());
		} catch (Exception e) {
			throw new InvalidPathException2("This does not appear to be a valid path: \"%s\"".formatted(e.getMessage()));
		}

		// Absolute paths are refused because the result has to stay inside the conversation
		// folder.
		if (p.isAbsolute()) {
			throw new InvalidPathException2("Please enter a path within the conversation folder.");
		}

		p = p.normalize();

		int nc = p.getNameCount();
		// Leading ".." parts that survive normalize are dropped so the path can't climb out:
		// "../../x/y" becomes "x/y", and ".." alone, or "a/../..", becomes the empty path.
		while (nc > 0 && "..".equals(p.getName(0).toString())) {
			if (nc == 1) {//they stripped it to empty.  we are within the folder.
				return Path.of("");
			} else {
				p = p.subpath(1, p.getNameCount());
				nc = p.getNameCount();
			}
		}

		return p;
	}

	protected static class InvalidPathException2 extends Exception {

		InvalidPathException2(String message) {
			super(message);
		}
	}

}
