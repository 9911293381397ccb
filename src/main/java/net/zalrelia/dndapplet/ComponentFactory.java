/*
 * Builds Swing labels, buttons, panels, dialogs and check boxes styled from a Config. Every
 * creator goes through applyStyle, which copies the configured foreground, background and font
 * onto the component and returns the same object, so the creator can cast it back to its own type.
 */
package net.zalrelia.dndapplet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is a utility class for creating properly styled
 * components.
 */
public class ComponentFactory
{
	public static JLabel createLabel(Config cfg, String text)
	{
		return (JLabel)applyStyle(new JLabel(text), cfg);
	}

    /**
     * Buttons always get black text instead of the configured foreground colour, but they share
     * the configured background and font.
     */
    public static JButton createButton(Config cfg, String text)
    {
        return (JButton)applyStyle(new JButton(text),
                        Color.BLACK,
                        cfg.getBgColor(),
                        cfg.getFont());
    }

	public static JPanel createPanel(Config cfg)
	{
		return (JPanel)applyStyle(new JPanel(), cfg);
	}

	/**
	 * JDialog is not a JComponent, so this call resolves to the Component overload of applyStyle.
	 */
	public static JDialog createDialog(Frame frame, boolean modal, Config cfg)
	{
		return (JDialog)applyStyle(new JDialog(frame, modal), cfg);
	}

	public static JCheckBox createCheckBox(Config cfg, String text, boolean checked)
	{
		JCheckBox cb = new JCheckBox();
		cb.setText(text);
		cb.setSelected(checked);
		
		applyStyle(cb, cfg);
		
		return cb;
	}
	
	public static JComponent applyStyle(JComponent comp, Config cfg)
	{
		return applyStyle(comp, cfg.getFgColor(), cfg.getBgColor(), cfg.getFont());
	}

	public static Component applyStyle(Component comp, Config cfg)
	{
		return applyStyle(comp, cfg.getFgColor(), cfg.getBgColor(), cfg.getFont());
	}

	/**
	 * Each attribute is set only when it is non-null, so a colour that Config.parseColor rejected
	 * leaves the look-and-feel default in place instead of clearing it.
	 */
	public static Component applyStyle(Component comp, 
			Color fg, 
			Color bg,
			Font font)
	{
		if(fg != null)
			comp.setForeground(fg);
		
		if(bg != null)
			comp.setBackground(bg);
		
		if(font != null)
			comp.setFont(font);
		
		return comp;
	}
	
	public static JComponent applyStyle(JComponent comp, 
			Color fg, 
			Color bg,
			Font font)
	{
		if(fg != null)
			comp.setForeground(fg);
		
		if(bg != null)
			comp.setBackground(bg);
		
		if(font != null)
			comp.setFont(font);
		
		return comp;
	}

}
