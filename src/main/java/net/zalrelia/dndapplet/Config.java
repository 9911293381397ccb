/*
 * Reads every setting the uploader needs from applet parameters, once and in the constructor, and
 * keeps them in fields served by getters. Numeric parameters go through Integer.parseInt, so a
 * missing or malformed maxfiles, port or list-width makes construction throw. Colour parameters
 * instead fall back to null through parseColor. Label texts are copied into a map keyed by the
 * parameter name itself, and getLabel looks them up with the same key constants.
 */
package net.zalrelia.dndapplet;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;

/**
 * This class retrieves all init parameters and maps a
 * meaningful label key to the provided label map.
 */
public class Config
{
	/**
	 * Applet parameter names read by the constructor; each is looked up once with getParameter.
	 */
	protected static final String VERBOSE = "verbose";
	protected static final String MAXFILES = "maxfiles";
	protected static final String ALLOWED_TYPES = "allowed-types";
	protected static final String ZIP_FILES = "zip-files";
	
	protected static final String PROTOCOL = "protocol";
	protected static final String HTTP_HOST = "host";
	protected static final String HTTP_PORT = "port";
	protected static final String HTTP_PATH = "path";

	protected static final String LIST_WIDTH = "list-width";
	protected static final String COLOR_BG = "bg-color";
	protected static final String COLOR_LIST_BG = "list-bg-color";
	protected static final String COLOR_FG = "text-color";

	/*
	 * Labels used by the applet
	 */
	public static final String LABEL_KEY_DRAG_FILES = "label-drag-your-files";
	/**
	 * Label keys double as the applet parameter names, so a page supplies each label text under
	 * exactly this name.
	 */
	public static final String LABEL_KEY_START_UPLOAD = "label-start-upload";
	public static final String LABEL_KEY_CLOSE = "label-close";
	public static final String LABEL_OK_TO_ZIP = "label-ok-to-zip";

	public static final String LABEL_KEY_UPLOAD_IN_PROGRESS = "label-upload-in-progress";
	public static final String LABEL_KEY_COMPRESSING_FILES = "label-compressing-files";
	public static final String LABEL_KEY_EST_TIME_REMAINING = "label-estimated-time-remaining";
	public static final String LABEL_KEY_FINISHING = "label-finishing";
	public static final String LABEL_KEY_STARTING = "label-starting";
	public static final String LABEL_KEY_FILE_IN_PROGRESS = "label-file-in-progress";
	public static final String LABEL_KEY_THE_FILE_UPLOAD_IS_IN_PROGRESS = "label-the-file-upload-is-in-progress";
	public static final String LABEL_KEY_DONT_CLOSE_BROWSER = "label-dont-close-browser";
	public static final String LABEL_KEY_OR_INTERRUPT = "label-or-interrupt";
	
	public static final String LABEL_KEY_HOURS = "label-hours";
	public static final String LABEL_KEY_MINUTES = "label-minutes";
	public static final String LABEL_KEY_SECONDS = "label-seconds";
	public static final String LABEL_KEY_HOUR = "label-hour";
	public static final String LABEL_KEY_MINUTE = "label-minute";
	public static final String LABEL_KEY_SECOND = "label-second";
	
	public static final String LABEL_KEY_FILES_SUCCESSFULLY_SENT = "label-files-successfully-sent";
	public static final String LABEL_KEY_UPLOAD_ERROR = "label-upload-error";
	public static final String LABEL_KEY_LOGOUT = "label-logout";
	public static final String LABEL_KEY_RETURN_TO_FILE_LISTING = "label-return-to-file-listing";
	public static final String LABEL_KEY_UNKNOWN_ERROR = "label-unknown-error";
	public static final String LABEL_KEY_TOO_MANY_FILES = "label-too-many-files";
	public static final String LABEL_KEY_RETURN = "label-return";
	public static final String LABEL_KEY_WRONG_TYPE = "label-wrong-type";
	public static final String LABEL_KEY_BROKEN_CONNECTION = "label-error-broken-connection";	

	/*
	 * Acceptable protocol values
	 */
	public static final String PROTOCOL_HTTP = "http";
	/**
	 * The constructor does not compare the protocol parameter against these values; it stores
	 * whatever string is given.
	 */
	public static final String PROTOCOL_HTTPS = "https";
	
	/*
	 * Configuration property values
	 */
	protected boolean verbose;
	/**
	 * Applet.uploadPressed refuses an upload whose recursive file count exceeds this, so a value
	 * of 0 blocks any set that contains a file.
	 */
	protected int maxFiles;
	/**
	 * Holds lower-cased extensions without dots. It stays null when the allowed-types parameter is
	 * absent, and FileTransferHandler treats null or an empty list as allowing every file.
	 */
	protected List allowedTypes;
	/**
	 * True when the parameter began with '!', which turns the list into extensions to reject
	 * rather than accept.
	 */
	protected boolean reverseAllowedTypesMeaning;
	protected boolean zipFiles;

	protected String protocol;
	protected String host;
	protected int port;
	protected String path;
	
	protected int listWidth;
	protected Color backgroundColor;
	protected Color listBackgroundColor;
	protected Color foregroundColor;
	protected Font font;

	protected Map labels;
	
	public Config(JApplet applet)
	{
		// Load boolean
		verbose = Boolean.parseBoolean(applet.getParameter(VERBOSE));
		
		// Load upload limits
		maxFiles = Integer.parseInt(applet.getParameter(MAXFILES));

		// load allowed-types, comma separated
		// need special handling since they can
		// be reversed with a leading "!"
		String allowedTypesStr = applet.getParameter(ALLOWED_TYPES);
		// Example: "!exe,,BAT" sets the reverse flag and splits into exe, an empty entry and BAT;
		// the empty entry is skipped, so the stored list is [exe, bat].
		if(allowedTypesStr != null)
		{
			if(allowedTypesStr.startsWith("!"))
			{
				reverseAllowedTypesMeaning = true;
				allowedTypesStr = allowedTypesStr.substring(1);
			}
			
			String[] types = allowedTypesStr.split(","); 
			
			// For an empty or "!"-only parameter, split yields a single empty string, so the list
			// is created but stays empty.
			if(types != null && types.length > 0)
			{
				allowedTypes = new ArrayList();
				
				for(int i = 0; i < types.length; i++)
				{
					if(types[i].length() > 0)
						allowedTypes.add(types[i].toLowerCase());
				}
			}
		}
		// parseBoolean gives false for a missing parameter and true only for "true", in any letter
		// case.
		zipFiles = Boolean.parseBoolean(applet.getParameter(ZIP_FILES));
		
		// Load HTTP configuration
		protocol = applet.getParameter(PROTOCOL);
		// The protocol, host and path are stored as given, and each is null when its parameter is
		// absent.
		host = applet.getParameter(HTTP_HOST);
		port = Integer.parseInt(applet.getParameter(HTTP_PORT));
		path = applet.getParameter(HTTP_PATH);

		// Load size and style properties
		listWidth = Integer.parseInt(applet.getParameter(LIST_WIDTH));
		backgroundColor = parseColor(applet.getParameter(COLOR_BG));
		listBackgroundColor = parseColor(applet.getParameter(COLOR_LIST_BG));
		foregroundColor = parseColor(applet.getParameter(COLOR_FG));
		// The font is fixed in code and not taken from a parameter.
		font = new Font("Verdana", Font.PLAIN, 12);
		
		// Load labels
		labels = new HashMap();
		// A label whose parameter is absent is stored as a null value, so getLabel returns null
		// for it just as for a key never loaded.
		labels.put(LABEL_KEY_START_UPLOAD, applet.getParameter(LABEL_KEY_START_UPLOAD));
		labels.put(LABEL_KEY_CLOSE, applet.getParameter(LABEL_KEY_CLOSE));
		labels.put(LABEL_OK_TO_ZIP, applet.getParameter(LABEL_OK_TO_ZIP));

		labels.put(LABEL_KEY_UPLOAD_IN_PROGRESS, applet.getParameter(LABEL_KEY_UPLOAD_IN_PROGRESS));
		labels.put(LABEL_KEY_COMPRESSING_FILES, applet.getParameter(LABEL_KEY_COMPRESSING_FILES));
		labels.put(LABEL_KEY_EST_TIME_REMAINING, applet.getParameter(LABEL_KEY_EST_TIME_REMAINING));
		labels.put(LABEL_KEY_FILE_IN_PROGRESS, applet.getParameter(LABEL_KEY_FILE_IN_PROGRESS));
		labels.put(LABEL_KEY_THE_FILE_UPLOAD_IS_IN_PROGRESS, applet.getParameter(LABEL_KEY_THE_FILE_UPLOAD_IS_IN_PROGRESS));
		labels.put(LABEL_KEY_DONT_CLOSE_BROWSER, applet.getParameter(LABEL_KEY_DONT_CLOSE_BROWSER));
		
		labels.put(LABEL_KEY_HOURS, applet.getParameter(LABEL_KEY_HOURS));
		labels.put(LABEL_KEY_MINUTES, applet.getParameter(LABEL_KEY_MINUTES));
		labels.put(LABEL_KEY_SECONDS, applet.getParameter(LABEL_KEY_SECONDS));
		labels.put(LABEL_KEY_HOUR, applet.getParameter(LABEL_KEY_HOUR));
		labels.put(LABEL_KEY_MINUTE, applet.getParameter(LABEL_KEY_MINUTE));
		labels.put(LABEL_KEY_SECOND, applet.getParameter(LABEL_KEY_SECOND));
		
		labels.put(LABEL_KEY_FILES_SUCCESSFULLY_SENT, applet.getParameter(LABEL_KEY_FILES_SUCCESSFULLY_SENT));
		labels.put(LABEL_KEY_UPLOAD_ERROR, applet.getParameter(LABEL_KEY_UPLOAD_ERROR));
		labels.put(LABEL_KEY_LOGOUT, applet.getParameter(LABEL_KEY_LOGOUT));
		labels.put(LABEL_KEY_RETURN_TO_FILE_LISTING, applet.getParameter(LABEL_KEY_RETURN_TO_FILE_LISTING));
		labels.put(LABEL_KEY_OR_INTERRUPT, applet.getParameter(LABEL_KEY_OR_INTERRUPT));
		labels.put(LABEL_KEY_FINISHING, applet.getParameter(LABEL_KEY_FINISHING));
		labels.put(LABEL_KEY_STARTING, applet.getParameter(LABEL_KEY_STARTING));
		labels.put(LABEL_KEY_DRAG_FILES, applet.getParameter(LABEL_KEY_DRAG_FILES));
		labels.put(LABEL_KEY_UNKNOWN_ERROR, applet.getParameter(LABEL_KEY_UNKNOWN_ERROR));
		labels.put(LABEL_KEY_TOO_MANY_FILES, applet.getParameter(LABEL_KEY_TOO_MANY_FILES));
		labels.put(LABEL_KEY_RETURN, applet.getParameter(LABEL_KEY_RETURN));
		labels.put(LABEL_KEY_WRONG_TYPE, applet.getParameter(LABEL_KEY_WRONG_TYPE));
		labels.put(LABEL_KEY_BROKEN_CONNECTION, applet.getParameter(LABEL_KEY_BROKEN_CONNECTION));
	}
	
	public boolean getVerbose()
	{
		return verbose;
	}
	
	public int getMaxFiles()
	{
		return maxFiles;
	}

	/**
	 * Returns the stored list itself, so changes made by a caller affect later filtering.
	 */
	public List getAllowedTypes()
	{
		return allowedTypes;
	}
	
	public boolean reverseAllowedTypesMeaning()
	{
		return reverseAllowedTypesMeaning;
	}
	
	public boolean getZipFiles()
	{
		return zipFiles;
	}
	
	public String getProtocol()
	{
		return protocol;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public int getListWidth()
	{
		return listWidth;
	}
	
	public String getPath()
	{
		return path;
	}

	public Color getBgColor()
	{
		return backgroundColor;
	}
	
	public Color getFgColor()
	{
		return foregroundColor;
	}

	/**
	 * Returns the map itself and not a copy, so a caller that puts into it changes what getLabel
	 * returns.
	 */
	public Map getLabels()
	{
		return labels;
	}
	
	public Color getListBgColor()
	{
		return listBackgroundColor;
	}

	public String getLabel(String key)
	{
		return (String)labels.get(key);
	}

	public Font getFont()
	{
		return font;
	}
	
	/**
	 * Accepts only '#' followed by six characters, read as two-digit hexadecimal red, green and
	 * blue; for example "#1A80FF" gives r=26, g=128, b=255. Any other length, or a missing '#',
	 * returns null. A seven-character string with non-hex digits makes parseInt throw.
	 */
	protected Color parseColor(String colorStr)
	{
		Color color = null;
		
		if(colorStr != null 
				&& colorStr.length() == 7 
				&& colorStr.startsWith("#"))
		{
			// Strip the leading hash
			colorStr = colorStr.substring(1);
			
			int r = Integer.parseInt(colorStr.substring(0, 2), 16);
			int g = Integer.parseInt(colorStr.substring(2, 4), 16);
			int b = Integer.parseInt(colorStr.substring(4, 6), 16);
			
			color = new Color(r, g, b);
		}
		
		return color;
	}
}
