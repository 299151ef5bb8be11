/*
 * A red asterisk with a tooltip that marks a setting as required, shown or hidden to match the
 * required flag.
 */
package unnamed;

import java.awt.Color;

import javax.swing.JLabel;

public class RequiredLabel extends JLabel {
    
	private boolean required = true;
	
    public RequiredLabel() {
        super("*");
        setForeground(Color.RED);
        setToolTipText("This setting is required.");
    }
    
    /** Hides and shows the required indicator */
    
    public void setRequired(boolean required) {
    	// The flag changes at once but the visibility change is deferred through
    	// SwingUtil.runLater, so isRequired can report the new value before the label appears or
    	// hides.
    	this.required = required;
        SwingUtil.runLater(() -> setVisible(required));
    }

	public boolean isRequired() {
		return required;
	}
}
