package net.zalrelia.dndapplet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assert;

import netscape.javascript.JSObject;
import standin.PageHost;

/**
 * A page opened in the page host: every parameter that Config reads, each label holding its own
 * name, and a script that notes in "calls" each function the applet calls.
 */
class TestPage
{
	static final String SCRIPT = "var calls = ''; var accept = true; document.cookie = 'session=s1';"
		+ " function acceptSubmit() { calls += 'acceptSubmit;'; return accept; }"
		+ " function getParams() { calls += 'getParams;'; return 'user::u1;;folder::f1'; }"
		+ " function appletReturnToFileList() { calls += 'appletReturnToFileList;'; }"
		+ " function appletLogout() { calls += 'appletLogout;'; }";
	static final String CLOSE = " function appletClose() { calls += 'appletClose;'; }";

	JFrame frame;
	Applet applet;

	TestPage(String script, String... params) throws Exception
	{
		Map values = new LinkedHashMap();
		for(Field field : Config.class.getFields())
			if(field.getName().startsWith("LABEL_"))
				values.put(field.get(null), field.get(null));
		String[] defaults = {"maxfiles", "10", "zip-files", "true", "protocol", "http",
			"host", "127.0.0.1", "port", "9", "path", "/upload", "list-width", "250",
			"bg-color", "#102030", "list-bg-color", "#405060", "text-color", "#FFFFFF"};
		for(int i = 0; i < defaults.length; i += 2)
			values.put(defaults[i], defaults[i + 1]);
		for(int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);

		StringBuilder html = new StringBuilder("<html><script>" + script + "</script>\n"
			+ "<applet code=\"net.zalrelia.dndapplet.Applet.class\" width=\"400\" height=\"300\">\n");
		for(Object name : values.keySet())
			html.append("<param name=\"" + name + "\" value=\"" + values.get(name) + "\">\n");
		File file = File.createTempFile("page", ".html");
		file.deleteOnExit();
		Files.write(file.toPath(), html.append("</applet></html>").toString().getBytes("UTF-8"));
		frame = PageHost.open(file);
		applet = (Applet)frame.getContentPane().getComponent(0);
	}

	Object eval(String code)
	{
		return JSObject.getWindow(applet).eval(code);
	}

	/** Runs on the event thread and hands on what it throws. */
	void edt(Runnable task) throws Exception
	{
		SwingUtilities.invokeAndWait(task);
	}

	/** Starts a task that may open a modal dialog, and waits until the event thread is free or in the dialog. */
	void edtLater(Runnable task) throws Exception
	{
		SwingUtilities.invokeLater(task);
		edt(new Runnable() { public void run() { } });
	}

	void drop(final File... files) throws Exception
	{
		final Transferable t = new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor)
			{
				return Arrays.asList(files);
			}
		};
		edtLater(new Runnable()
		{
			public void run()
			{
				applet.fileView.list.getTransferHandler().importData(applet.fileView.list, t);
			}
		});
	}

	/** The texts of the message dialog that is showing, which is then closed with OK; null when none shows. */
	String dialog() throws Exception
	{
		for(Window w : Window.getWindows())
			if(w instanceof JDialog && w.isShowing())
			{
				String text = texts(w);
				click(find((JDialog)w, "OK"));
				return text;
			}
		return null;
	}

	/** The texts of the labels and buttons on the applet's screen, each between bars. */
	String screen() throws Exception
	{
		return texts(applet);
	}

	private String texts(final Container root) throws Exception
	{
		final StringBuilder s = new StringBuilder();
		edt(new Runnable()
		{
			public void run()
			{
				collect(root, s);
			}
		});
		return s + "|";
	}

	private static void collect(Container c, StringBuilder s)
	{
		for(Component child : c.getComponents())
		{
			String text = child instanceof JLabel ? ((JLabel)child).getText()
				: child instanceof AbstractButton ? ((AbstractButton)child).getText() : "";
			if(text.length() > 0)
				s.append("|" + text);
			if(child instanceof Container)
				collect((Container)child, s);
		}
	}

	static AbstractButton find(Container c, String text)
	{
		for(Component child : c.getComponents())
		{
			if(child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))
				return (AbstractButton)child;
			AbstractButton b = child instanceof Container ? find((Container)child, text) : null;
			if(b != null)
				return b;
		}
		return null;
	}

	/** Clicks the button of that text on the applet's screen. */
	void click(String text) throws Exception
	{
		click(find(applet.getContentPane(), text));
	}

	void click(final AbstractButton button) throws Exception
	{
		edtLater(new Runnable()
		{
			public void run()
			{
				button.doClick();
			}
		});
	}

	/** Waits up to 30 s for the applet's screen to show the text, and fails if it does not. */
	void waitForScreen(String text) throws Exception
	{
		for(int i = 0; i < 300 && !screen().contains(text); i++)
			Thread.sleep(100);
		Assert.assertTrue(screen(), screen().contains(text));
	}

	void close()
	{
		frame.dispose();
	}
}
