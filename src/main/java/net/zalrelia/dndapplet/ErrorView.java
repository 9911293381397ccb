/*
 * Builds a panel that shows one error message in the centre with a Return button below it. The
 * button calls Applet.showFileView, which swaps the file list back in. The Applet's Config must
 * already be loaded, since the styles and the button text come from it.
 */
package net.zalrelia.dndapplet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class presents an error message
 */
public class ErrorView
{
	protected Config cfg;
	protected Applet applet;
	protected JPanel screen;
	protected JLabel label;
	
	public ErrorView(final Applet applet, 
			String labelStr)
	{
		this.applet = applet;
		this.cfg = applet.getConfig();
		
		// Initialize screen components
		screen = ComponentFactory.createPanel(cfg);
		screen.setLayout(new BorderLayout());

		label = ComponentFactory.createLabel(cfg, labelStr);
		screen.add(label, BorderLayout.CENTER);
		
		JButton returnBtn = ComponentFactory.createButton(cfg, cfg.getLabel(Config.LABEL_KEY_RETURN));
		returnBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				applet.showFileView();
			}
		});
		screen.add(returnBtn, BorderLayout.SOUTH);
	}
	
	public JComponent getView()
	{
		return screen;
	}

	/**
	 * Resets the label text to force a repaint.
	 */
	public void shake()
	{
		// Clearing and then restoring the text changes the label's value twice, which prompts it
		// to revalidate and repaint after the panel has been swapped in.
		String labelText = label.getText();
		label.setText("");
		label.setText(labelText);
	}
}
