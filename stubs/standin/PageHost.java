/*
 * Stand-in for the browser page with the Java Plug-in that hosted the applet. It opens an HTML
 * page, runs the page's <script> with Rhino (with document, holding cookie, and self/window
 * defined), creates the class that the <applet> tag's code names with the tag's <param> values,
 * and shows it in a window of the tag's size. Status text is printed on standard output;
 * netscape.javascript.JSObject.getWindow answers with this page's window.
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class PageHost implements AppletStub, AppletContext
{
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private URL page;
	private Map params = new HashMap();
	private JSObject window;
	private Applet applet;

	public static void main(String[] args) throws Exception
	{
		open(new File(args[0])).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * Opens the page and shows its applet, started; answers with the applet's window.
	 */
	public static JFrame open(File file) throws Exception
	{
		final PageHost host = new PageHost(file);
		final JFrame frame = new JFrame(file.getName());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				frame.add(host.applet);
				host.applet.init();
				host.applet.start();
				frame.pack();
				frame.setVisible(true);
			}
		});
		return frame;
	}

	private PageHost(File file) throws Exception
	{
		page = file.toURI().toURL();
		String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");

		Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
		if(!tag.find())
			throw new IllegalArgumentException("No <applet> tag in " + file);
		Map attributes = attributes(tag.group(1));
		Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
		while(param.find())
		{
			Map p = attributes(param.group(1));
			params.put(((String)p.get("name")).toLowerCase(), p.get("value"));
		}

		Context cx = Context.enter();
		try
		{
			ScriptableObject scope = cx.initStandardObjects();
			scope.put("window", scope, scope);
			scope.put("self", scope, scope);
			ScriptableObject document = (ScriptableObject)cx.newObject(scope);
			document.put("cookie", document, "");
			scope.put("document", scope, document);
			Matcher script = Pattern.compile("(?is)<script\\b[^>]*>(.*?)</script>").matcher(html);
			while(script.find())
				cx.evaluateString(scope, script.group(1), file.getName(), 1, null);
			window = new JSObject(scope, scope);
		}
		finally
		{
			Context.exit();
		}

		String code = ((String)attributes.get("code")).replaceFirst("\\.class$", "");
		applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(
				Integer.parseInt((String)attributes.get("width")),
				Integer.parseInt((String)attributes.get("height"))));
	}

	private static Map attributes(String text)
	{
		Map attributes = new HashMap();
		Matcher m = ATTRIBUTE.matcher(text);
		while(m.find())
		{
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			attributes.put(m.group(1).toLowerCase(), value);
		}
		return attributes;
	}

	public JSObject getWindow()
	{
		return window;
	}

	// AppletStub

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return page;
	}

	public URL getCodeBase()
	{
		return page;
	}

	public String getParameter(String name)
	{
		return (String)params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
	}

	// AppletContext: the applet shows status text; a page has no more to offer here

	public void showStatus(String status)
	{
		System.out.println("status: " + status);
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration getApplets()
	{
		return null;
	}

	public void showDocument(URL url)
	{
	}

	public void showDocument(URL url, String target)
	{
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator getStreamKeys()
	{
		return null;
	}
}
