/*
 * Builds the upload-selection screen: a prompt label, a scrolling list of dropped files and a
 * command panel with an optional zip check box, an optional close button and an upload button.
 * FileTransferHandler gets the list model, this view and the config, so files dragged onto the
 * list go into the shared model. A listener on that model keeps the upload button enabled only
 * while the list holds at least one entry, and Delete or Backspace removes the selected entries.
 * The applet reads the chosen files through getFileSet and the zip choice through getZipFiles, and
 * the buttons forward to applet.closePressed and applet.uploadPressed.
 */
package net.zalrelia.dndapplet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FileView {

	protected Config cfg;
	protected Applet applet;

	protected  JPanel containerPanel;
	protected  JScrollPane scrollPane;
	protected  JList list;
	/**
	 * Every element is cast to FileModel by the cell renderer and by getFileSet, so only FileModel
	 * instances may be added.
	 */
	protected  DefaultListModel model;
	protected  JPanel commandPanel;
	protected  JCheckBox zipFilesCheckBox;
	protected  JButton uploadButton;
	protected  JButton closeButton;

        public FileView(Config config, Applet applet) {
        	this.cfg = config;
        	this.applet = applet;
        	containerPanel = ComponentFactory.createPanel(config);
        	containerPanel.setLayout(new BorderLayout());
        	JLabel label = ComponentFactory.createLabel(config, 
        		"<html><center>" + config.getLabel(Config.LABEL_KEY_DRAG_FILES) + "</center></html>");
        	label.setHorizontalAlignment(JLabel.CENTER);
        	containerPanel.add(label, BorderLayout.NORTH);
  		scrollPane = new JScrollPane();
  		// Width comes from the config and height is 150; GridBagLayout honours the minimum and
  		// preferred size, so the width stays at the configured list width.
  		Dimension d = new Dimension(config.getListWidth(), 150);
        	scrollPane.setMinimumSize(d);
          	scrollPane.setPreferredSize(d);
          	scrollPane.setMaximumSize(d);
          	JPanel gridPanel = ComponentFactory.createPanel(config);
          	gridPanel.setLayout(new GridBagLayout());
          	GridBagConstraints gridConstraints = new GridBagConstraints();
          	gridConstraints.gridx = 0;
          	gridConstraints.gridy = 0;
          	// With a vertical fill and weighty 1.0 the scroll pane takes any extra height the
          	// panel is given, while its width stays at the preferred width.
          	gridConstraints.fill = GridBagConstraints.VERTICAL;
          	gridConstraints.weighty = 1.0;
          	gridPanel.add(scrollPane, gridConstraints);
          	containerPanel.add(gridPanel, BorderLayout.CENTER);
		list = (JList) ComponentFactory.applyStyle(new JList(), 
			config.getFgColor(), config.getListBgColor(), config.getFont());
		// The listener reads the model field when a key is pressed, so it works even though the
		// model is assigned further down.
		list.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event)  {
				if (event.getKeyCode() == KeyEvent.VK_DELETE
					|| event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					// getSelectedIndex returns the lowest selected row, and JList shifts the rest
					// of the selection as rows are removed, so the loop repeats until nothing is
					// selected; with rows 1 and 3 selected, row 1 goes first and the old row 3 is
					// then removed as row 2.
					while (list.getSelectedIndex() != -1) {
						model.removeElementAt(list.getSelectedIndex());
					}
				}
			}
		});
        	list.setCellRenderer(new FileCellRenderer());
        	// The model has to exist before createCommandPanel runs, because that method reads
        	// model.size() to set the upload button's first state.
        	model = new DefaultListModel();
                // uploadButton is still null when this listener is registered, but it is created
                // before anything is added to the model, so every event finds it.
                model.addListDataListener(new ListDataListener() {
                	public void contentsChanged(ListDataEvent e) {
                	    uploadButton.setEnabled(model.size() > 0);
                	}
                	public void intervalAdded(ListDataEvent e) {
                	    uploadButton.setEnabled(model.size() > 0);
                	}
                	public void intervalRemoved(ListDataEvent e) {
                	    uploadButton.setEnabled(model.size() > 0);
                	}
                });
          	list.setModel(model);
          	list.setDragEnabled(true);
          	FileTransferHandler handler = 
          		new FileTransferHandler(model, this, config);
          	list.setTransferHandler(handler);
  		scrollPane.setViewportView(list);
        	commandPanel = createCommandPanel();
        	containerPanel.add(commandPanel, BorderLayout.SOUTH);
	}
	
	public JComponent getView() {
		return containerPanel;
	}
	
	/**
	 * Clears the close label and sets it again from the config, so the button fires two text
	 * changes and ends with the configured text. Without a close button there is nothing to do.
	 */
	public void shake() {
		if (closeButton != null) {
	 		closeButton.setText("");
	 		closeButton.setText(cfg.getLabel(Config.LABEL_KEY_CLOSE));
		}
	}
	
	/**
	 * Copies each entry's File into an array in list order; an empty list gives a FileSet over an
	 * empty array.
	 */
	public FileSet getFileSet() {
		List files = new ArrayList();
		for (int i = 0; i < model.getSize(); i++) {
			File file = ((FileModel)model.get(i)).getFile(); 
			files.add(file);
		}
		File[] fileArray = (File[]) files.toArray(new File[files.size()]);
		FileSet fileSet = new FileSet(fileArray);
		return fileSet;
	}
	
	/**
	 * Returns false when zipping is switched off in the config, because no check box exists then,
	 * and also when the box is unchecked.
	 */
	public boolean getZipFiles() {
		if (zipFilesCheckBox != null && zipFilesCheckBox.isSelected()) {
			return true;
		}
		return false;
	}

	public void notifyWrongTypes(List badFiles) {
		applet.showMessage(cfg.getLabel(Config.LABEL_KEY_WRONG_TYPE));
	}	

	/**
	 * Shows directories in bold and plain files in plain weight, using the list font's name and
	 * size; the text itself comes from the superclass, which uses the value's toString.
	 */
	class FileCellRenderer extends DefaultListCellRenderer {
		static final long serialVersionUID = 11113L;

        	public Component getListCellRendererComponent(JList list, Object value, 
        	     int index, boolean isSelected, boolean cellHasFocus) {
        	     Component c = super.getListCellRendererComponent(list, value, 
        	         index, isSelected, cellHasFocus);
        	     File file = ((FileModel)value).getFile();
        	     final Font font = list.getFont();
        	     if (file.isDirectory()) {
        		c.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        	     }
        	     else {
        		c.setFont(new Font(font.getName(), Font.PLAIN, font.getSize()));
        	     }
        	     // DefaultListCellRenderer returns itself, so this is the same component as c with
        	     // the font already set.
        	     return this;
        	}
	}
        
        /**
         * Lays out row 0 with the zip check box spanning two columns and row 1 with the close
         * button in column 0 and the upload button in column 1, all with 5-pixel insets.
         */
        private JPanel createCommandPanel() {
        	JPanel panel = ComponentFactory.createPanel(cfg);
        	panel.setLayout(new GridBagLayout());
        	GridBagConstraints gridBagConstraints = new GridBagConstraints();
        	gridBagConstraints.gridx = 0;
        	gridBagConstraints.gridy = 0;
        	gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        	
        	gridBagConstraints.gridwidth = 2;
                if (cfg.getZipFiles()) {
                	zipFilesCheckBox = ComponentFactory.createCheckBox(cfg, 
                		cfg.getLabel(Config.LABEL_OK_TO_ZIP), true);
                	panel.add(zipFilesCheckBox, gridBagConstraints);
                }
        	gridBagConstraints.gridx = 0;
        	gridBagConstraints.gridy = 1;
        	gridBagConstraints.gridwidth = 1;
        	
        	// A close label of "-" leaves out the close button, and closeButton stays null, which
        	// shake checks for.
        	if (!cfg.getLabel(Config.LABEL_KEY_CLOSE).equals("-")) {
                	closeButton = ComponentFactory.createButton(cfg, cfg.getLabel(Config.LABEL_KEY_CLOSE));
                	closeButton.addActionListener(new ActionListener() {
            		    public void actionPerformed(ActionEvent evt) {
            			    applet.closePressed();
            		    }
        		});
                        panel.add(closeButton, gridBagConstraints);
                }

        	gridBagConstraints.gridx = 1;
        	gridBagConstraints.gridy = 1;
                uploadButton = ComponentFactory.createButton(cfg, cfg.getLabel(Config.LABEL_KEY_START_UPLOAD));
                // The model is empty at construction, so the button starts disabled until a file
                // is dropped.
                uploadButton.setEnabled(model.size() > 0);
                uploadButton.addActionListener(new ActionListener() {
            		    public void actionPerformed(ActionEvent evt) {
            			    applet.uploadPressed();
            		    }
        		});
                panel.add(uploadButton, gridBagConstraints);
                
                return panel;
        }

}
