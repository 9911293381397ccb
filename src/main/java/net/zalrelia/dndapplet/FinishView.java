/*
 * Shows a message above a row of buttons: a logout button only when the logout label is non-empty,
 * and a button that returns to the file listing. Each button forwards to the matching applet
 * method.
 */
package net.zalrelia.dndapplet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FinishView {

	protected Config cfg;
	protected Applet applet;

	protected JPanel screen;
	protected JLabel label;
	String logoutLabel;

	public FinishView(Config config, Applet applet, String message) {
		this.cfg = config;
		this.applet = applet;
		screen = ComponentFactory.createPanel(config);
		screen.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// One Insets object is shared through c and changed in place below, so later buttons keep
		// the bottom gap of 5 and get any change made to the right or left sides.
		Insets insets = new Insets(0, 0, 5, 0);
		c.gridwidth = 2;
                c.insets = insets;
		label = ComponentFactory.createLabel(config, message);
		screen.add(label, c);
		logoutLabel = config.getLabel(Config.LABEL_KEY_LOGOUT);
		if (logoutLabel.length() > 0) {
			JButton logoutButton = ComponentFactory.createButton(config, logoutLabel);
			logoutButton.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent evt) {
    					applet.logoutPressed();
    				}
			});
			c.gridy = 1;
			c.gridwidth = 1;
                	// When the logout button is added, a right inset of 5 separates it from the
                	// file button in column 1.
                	c.insets.right = 5;
			screen.add(logoutButton, c);
		}
		
                JButton fileButton = ComponentFactory.createButton(config, 
                	config.getLabel(Config.LABEL_KEY_RETURN_TO_FILE_LISTING));
               fileButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent evt) {
    				applet.returnToListPressed();
    			}
		});
		c.gridx = 1;
                c.insets.left = 0;

                screen.add(fileButton, c);
	}
	
	public JComponent getView() {
		return screen;
	}

	/**
	 * Clearing the label and setting the saved text again fires two text changes and leaves the
	 * message as it was.
	 */
	public void shake() {
		String text = label.getText();
		label.setText("");
		label.setText(text);
	}
	

}
