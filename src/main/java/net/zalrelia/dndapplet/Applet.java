package net.zalrelia.dndapplet;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import netscape.javascript.JSObject;

/**
 * This class sets up the panel and manages the four possible
 * window displays.
 * 
 */
public class Applet extends JApplet
{
	/**
	 * Fixed serialization id for the applet class.
	 */
	static final long serialVersionUID = 11111L;

	// Configuration
	protected Config cfg;

	// The FileView is responsible for accepting dragged files
	protected FileView fileView;
	
	// The StatusView is responsible for displaying upload status
	protected StatusView statusView;
	
	// The Uploader is responsible for uploading the selected files
	protected Uploader uploader;

	protected SimpleDateFormat dateFormatter;
	
	/**
	 * The formatter is made here rather than in init() so println has it ready; it is used only
	 * for verbose log timestamps.
	 */
	public Applet()
	{
		dateFormatter = new SimpleDateFormat("HH:mm:ss-SSS");
	}
	
	@Override
	public void init()
	{
		// Load configuration parameters
		cfg = new Config(this);

		// Create the FileView
		fileView = new FileView(cfg, this);

		// Create the StatusView
		statusView = new StatusView(this);
		
		// Instantiate the Uploader object
		try
		{
			uploader = new Uploader(cfg, statusView, this);
		}
		catch(Exception e)
		{
			System.err.println("Configuration error");
			e.printStackTrace();
			showErrorView("Configuration error");
			return;
		}
		// Load the FileView as first displayed panel
		setActiveView(fileView.getView());
	}

	public Config getConfig()
	{
		return cfg;
	}
	
	/**
	 * This tells the Applet, the Upload button was pressed 
	 * in the FileView.
	 */
	public void uploadPressed()
	{
		println("uploadPressed():  ");

		/*
		 * Give JavaScript the opportunity to perform 
		 * validation and tell us not to proceed
		 */
		if(acceptSubmit() == false)
			return;

		// Get the files in the list
		final FileSet fileSet = fileView.getFileSet();

		/*
		 * If the current file count is greater than the
		 * maximum files currently allowed, show an error;
		 * do not upload
		 */
		if(fileSet.getFileCount() > cfg.getMaxFiles())
		{
			showErrorView(cfg.getLabel(Config.LABEL_KEY_TOO_MANY_FILES));
			return;
		}
		
		// Get the "zip files" property
		final boolean zipFiles = fileView.getZipFiles();
		println("uploadPressed(): after read files ");

		// Find any submitted "param" values
		final Map params = getParams();
		
		// Switch views to the StatusView
		setActiveView(statusView.getView());
		showStatus("Starting upload");
		
		/*
		 * Upload the files from an asynchronous thread
		 * so that we can continue to update the associated
		 * display
		 */
		Runnable uploadTask = new Runnable() 
		{
			public void run()
			{
				try
				{
					println("uploadPressed(): in runnable before upload ");
					uploader.uploadFileSet(
							fileSet, 
							statusView, 
							params,
							zipFiles);
					println("uploadPressed(): in runnable after upload ");
					uploadFinished();
				}
				catch(SocketException e)
				{
					uploadFailed(e, cfg.getLabel(Config.LABEL_KEY_BROKEN_CONNECTION));
				}
				catch(Exception e)
				{
					uploadFailed(e, null);
				}
			}
		};

		new Thread(uploadTask).start();
		
		println("uploadPressed(): end ");
	}
	
	/**
	 * Shows the FileView view
	 */
	public void showFileView()
	{
		setActiveView(fileView.getView());
		fileView.shake();
	}

	/**
	 * Shows an ErrorView view
	 */
	public void showErrorView(String text)
	{
		ErrorView errorView = new ErrorView(this, text);
		setActiveView(errorView.getView());
		errorView.shake();
	}
	
	// Exposed methods to JavaScript

	/**
	 * Tells the applet the close button was pressed.
	 */
	public void closePressed()
	{
		try
		{
			// Call the appletClose function in JavaScript
			JSObject win = JSObject.getWindow(this);
			win.call("appletClose");
		}
		catch(Exception e)
		{
			showMessage(e.getMessage());
			System.out.println(">> error on close: ");
			e.printStackTrace();
			System.out.println("<<");
		}
	}	

	/**
	 * Returns to the file list and reinitializes the applet.
	 */
	public void returnToListPressed()
	{
		// Call the appletReturnToFileList function in JavaScript
		JSObject win = JSObject.getWindow(this);
		win.call("appletReturnToFileList");
		
		init();
		println("returnToListPressed()");
	}

	/**
	 * Tells the page the logout button was pressed.
	 */
	public void logoutPressed()
	{
		// Call the appletLogout function in JavaScript
		JSObject win = JSObject.getWindow(this);
		win.call("appletLogout");
		
		println("logoutPressed()");
	}
	
	/**
	 * This gives a JavaScript function the opportunity
	 * to perform validation and return false to prevent
	 * further processing. Otherwise, the result returned
	 * is true.
	 */
	public boolean acceptSubmit()
	{		
		boolean result = true;

		try
		{
			JSObject win = JSObject.getWindow(this);

			// Call the acceptSubmit function in JavaScript
			Object rawRet = win.call("acceptSubmit");
			if(rawRet != null)
				result = rawRet.toString().equalsIgnoreCase("true");
		}
		catch(Exception e)
		{
			// Ignored if acceptSubmit() not found or not accessible
		}
		
		return result;
	}

	/**
	 * Builds and returns a map of parameters from the parent
	 * if the parent contains a JavaScript function called
	 * getParams.  Otherwise, the result returned is an empty
	 * map.
	 */
	public Map getParams()
	{		
		Map params = new HashMap();

		println("getParams(): start ");
		
		try
		{
			JSObject win = JSObject.getWindow(this);
			println("getParams(): after get window ");
		
			// Call the getParams function in JavaScript
			Object rawParamRet = win.call("getParams");
			println("getParams(): after js call ");

			if(rawParamRet != null)
			{
				String[] param = rawParamRet.toString().split(";;");

				for(int i = 0; i < param.length; i++)
				{
					String[] p = param[i].split("::");
	
					if(p.length == 2)
					{
						params.put(p[0], p[1]);
					}
				}
			}
		}
		catch(Exception e)
		{
		    // Ignored if getParams() not found or not accessible
			println("getParams(): ignoring error ...");
			e.printStackTrace();
		}

		println("getParams(): end ");
		
		return params;
	}
	
	/**
	 * Creates a message dialog and presents it to the user.
	 */
	public void showMessage(String message)
	{
		final JDialog dialog = ComponentFactory.createDialog(JOptionPane.getFrameForComponent(this), 
				true, 
				cfg);
		
		JPanel panel = ComponentFactory.createPanel(cfg);
		panel.setLayout(new GridBagLayout());		
		GridBagConstraints c = new GridBagConstraints();

		JLabel label = ComponentFactory.createLabel(cfg, message);
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10,15,5,15);
		panel.add(label, c);

		JButton okButton = ComponentFactory.createButton(cfg, "OK");
		okButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dialog.setVisible(false);
					}
				});
		okButton.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		c.gridy = 1;
		c.insets = new Insets(5,15,15,15);
		panel.add(okButton, c);
		
		dialog.setContentPane(panel);
		// The location is taken before pack() and then shifted left and up by half the packed
		// size. For example, at (400,300) with size 200x100 the dialog ends at (300,250).
		dialog.setLocationRelativeTo(this);
		dialog.pack();
		
		Point p = dialog.getLocation();
		Dimension d = dialog.getSize();
		
		Point np = new Point();
		np.x = p.x - (d.width/2);
		np.y = p.y - (d.height/2);
		dialog.setLocation(np);
		dialog.setVisible(true);
	}

	/**
	 * The message comes from the first of these that is set: errMsg, then the exception message,
	 * then the unknown-error label.
	 */
	public void uploadFailed(Throwable e, String errMsg)
	{
		e.printStackTrace();
		showStatus("Upload failed");
		
		String displayMessage = "";
		if(errMsg != null)
			displayMessage = errMsg;
		else if(e.getMessage() != null)
			displayMessage = e.getMessage();
		else
			displayMessage = cfg.getLabel(Config.LABEL_KEY_UNKNOWN_ERROR);
		
		FinishView finishView = new FinishView(cfg, this, 
				cfg.getLabel(Config.LABEL_KEY_UPLOAD_ERROR) + 
				": " + displayMessage);
		setActiveView(finishView.getView());
		finishView.shake();
	}
	
	public void uploadFinished()
	{
		showStatus("Upload successful");
		FinishView finishView = new FinishView(cfg, this, 
				cfg.getLabel(Config.LABEL_KEY_FILES_SUCCESSFULLY_SENT));
		setActiveView(finishView.getView());
		finishView.shake();
	}
	
	/**
	 * The result is cached after the first non-null read. Later cookie changes in the page are not
	 * seen.
	 */
	String cookies = null;
	public String getCookie()
	{
		if ( cookies == null )
		{
			JSObject win = JSObject.getWindow(this);
	        JSObject doc = (JSObject) win.getMember("document");
	        try
	        {
		        // The eval path is tried first. Reading the document member directly is the
		        // fallback when eval throws or returns the string "undefined".
		        cookies = (String) win.eval("self.document.cookie");
	        }
	        catch (Exception e)
	        {
		        cookies = (String) doc.getMember("cookie");	        	
	        }
	        if ( cookies != null )
	        {
	  	        if ( cookies.equals("undefined") )
	  	        {
			        cookies = (String) doc.getMember("cookie");
	  	        }
	        }
		}
		return cookies;
	}

	/**
	 * Output looks like "14:03:07-045 -> msg". This needs cfg to be loaded, because it reads the
	 * verbose flag.
	 */
	public void println(String msg)
	{
		if(cfg.getVerbose())
		{
			System.out.println(dateFormatter.format(new Date())+" -> "+msg);
		}
	}
	
	// Package methods
	/**
	 * Puts a component onto the display.
	 */
	protected void setActiveView(JComponent view)
	{
		getContentPane().removeAll();
		getContentPane().add(view);
		getContentPane().validate();
		getContentPane().repaint();
	}
}
