/*
 * Tests the applet's file list through a TestPage: each test opens a page with chosen parameters,
 * acts on it with drops, key presses or clicks run on the event thread, then reads back the screen
 * texts, any dialog and the list model. The page field holds the page that is open; closePage
 * disposes it after each test, while a test that opens a second page closes the first itself.
 * Dropped files are made under the rule's temporary folder, so every test starts from an empty
 * folder.
 */
package net.zalrelia.dndapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file list screen, started through the page host (jobs 1, 2, 3 and 10).
 */
public class FileListTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	TestPage page;

	@After
	public void closePage()
	{
		if(page != null)
			page.close();
	}

	/**
	 * Writes the file's own name as its content and makes any missing parent folders, so
	 * "docs/d.txt" also makes the folder docs.
	 */
	File file(String name) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), name.getBytes());
		return f;
	}

	String listed()
	{
		// The list model prints each entry by file name, as in [a.txt, b.PNG].
		return page.applet.fileView.model.toString();
	}

	@Test
	public void startShowsTheFileListStyledFromTheParams() throws Exception
	{
		page = new TestPage(TestPage.SCRIPT + TestPage.CLOSE);
		FileView view = page.applet.fileView;
		assertTrue(page.screen().contains("|<html><center>label-drag-your-files</center></html>|label-ok-to-zip|label-close|label-start-upload|"));
		assertEquals(new Color(0x10, 0x20, 0x30), view.getView().getBackground());
		assertEquals(new Color(0x40, 0x50, 0x60), view.list.getBackground());
		assertEquals(Color.WHITE, view.list.getForeground());
		assertEquals(250, view.scrollPane.getWidth());
		assertTrue(view.getZipFiles());
		assertFalse(view.uploadButton.isEnabled());
		page.close();

		// A close label of "-" leaves out the close button, and zip-files false leaves out the zip
		// label.
		page = new TestPage(TestPage.SCRIPT, "zip-files", "false", "label-close", "-");
		assertEquals("|<html><center>label-drag-your-files</center></html>|label-start-upload|", page.screen());
		assertFalse(page.applet.fileView.getZipFiles());
	}

	@Test
	public void dropListsAllowedFilesOnceAndReportsTheOthersInOneDialog() throws Exception
	{
		File a = file("a.txt"), b = file("b.PNG"), exe = file("c.exe"), bare = file("README");
		File folder = file("docs/d.txt").getParentFile();
		page = new TestPage(TestPage.SCRIPT, "allowed-types", "txt,png");
		// Allowing txt and png refuses c.exe, README (no extension) and the folder in a single
		// dialog and lets b.PNG through despite its case; the next dialog() returning null shows
		// that only one dialog opened.
		page.drop(a, exe, bare, b, folder);
		assertTrue(page.dialog().contains("|label-wrong-type|"));
		assertNull(page.dialog());
		// A second drop of a.txt adds nothing and opens no dialog.
		page.drop(a);
		assertNull(page.dialog());
		assertEquals("[a.txt, b.PNG]", listed());
		page.close();

		// A leading "!" refuses only the listed types, so the folder, a.txt and README stay in
		// drop order.
		page = new TestPage(TestPage.SCRIPT, "allowed-types", "!exe,bat");
		page.drop(folder, exe, a, bare);
		assertTrue(page.dialog().contains("|label-wrong-type|"));
		assertNull(page.dialog());
		assertEquals("[docs, a.txt, README]", listed());
		final FileView view = page.applet.fileView;
		final Font[] fonts = new Font[2];
		page.edt(new Runnable()
		{
			public void run()
			{
				// Renderer fonts are read on the event thread: the folder at index 0 renders bold,
				// the file at index 1 does not.
				for(int i = 0; i < 2; i++)
					fonts[i] = view.list.getCellRenderer().getListCellRendererComponent(
						view.list, view.model.get(i), i, false, false).getFont();
			}
		});
		assertTrue(fonts[0].isBold());
		assertFalse(fonts[1].isBold());
	}

	@Test
	public void deleteAndBackspaceRemoveTheSelectedFiles() throws Exception
	{
		page = new TestPage(TestPage.SCRIPT);
		page.drop(file("a.txt"), file("b.txt"), file("c.txt"));
		final FileView view = page.applet.fileView;
		assertTrue(view.uploadButton.isEnabled());
		// Removing indices 0 and 2 of three files leaves b.txt; the upload button turns off only
		// once the list is empty.
		press(view, KeyEvent.VK_DELETE, 0, 2);
		assertEquals("[b.txt]", listed());
		assertTrue(view.uploadButton.isEnabled());
		press(view, KeyEvent.VK_BACK_SPACE, 0);
		assertEquals("[]", listed());
		assertFalse(view.uploadButton.isEnabled());
	}

	/**
	 * The selection is set before the key press, both on the event thread, so the key handler acts
	 * on exactly those indices.
	 */
	void press(final FileView view, final int key, final int... selected) throws Exception
	{
		page.edt(new Runnable()
		{
			public void run()
			{
				view.list.setSelectedIndices(selected);
				view.list.dispatchEvent(new KeyEvent(view.list, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	@Test
	public void closeCallsThePageOrShowsItsError() throws Exception
	{
		page = new TestPage(TestPage.SCRIPT + TestPage.CLOSE);
		page.click("label-close");
		assertEquals("appletClose;", page.eval("calls"));
		assertNull(page.dialog());
		page.close();

		// Without appletClose in the script, the failed call shows a dialog naming the function.
		page = new TestPage(TestPage.SCRIPT);
		page.click("label-close");
		assertTrue(page.dialog().contains("appletClose"));
	}
}
