package net.zalrelia.dndapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.UploadServer;

/**
 * Uploads from a page in the page host to the stand-in upload server (jobs 4 to 9).
 */
public class UploadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	TestPage page;
	HttpServer server;
	File saved;
	File a, folder, locked;
	PrintStream stdout = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void files() throws Exception
	{
		saved = tmp.newFolder("saved");
		a = file("a.txt", "alpha");
		file("docs/c.txt", "gamma");
		folder = file("docs/img/b.png", "\u0000\u00ffbeta").getParentFile().getParentFile();
		// A folder that cannot be listed, as one without read rights (which root always has)
		locked = new File(a.getParentFile(), "locked")
		{
			public File[] listFiles()
			{
				return null;
			}
		};
		locked.mkdir();
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void close()
	{
		System.setOut(stdout);
		if(page != null)
			page.close();
		if(server != null)
			server.stop(0);
	}

	File file(String name, String content) throws Exception
	{
		File f = new File(tmp.getRoot(), "dropped/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("ISO-8859-1"));
		return f;
	}

	String saved(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(saved, name).toPath()), "ISO-8859-1");
	}

	/** Opens a page pointed at a new server, drops a.txt, the docs folder and the locked one, and starts the upload. */
	void upload(File keyStore, String... params) throws Exception
	{
		server = UploadServer.start(0, "/upload", saved, keyStore, "secret");
		String[] all = new String[params.length + 2];
		all[0] = "port";
		all[1] = "" + server.getAddress().getPort();
		System.arraycopy(params, 0, all, 2, params.length);
		page = new TestPage(TestPage.SCRIPT, all);
		page.drop(a, folder, locked);
		page.click("label-start-upload");
	}

	@Test
	public void filesAndFoldersArriveOneByOneWithParamsAndCookie() throws Exception
	{
		upload(null, "zip-files", "false");
		page.waitForScreen("|label-files-successfully-sent|");
		assertEquals("alpha", saved("a.txt"));
		assertEquals("gamma", saved("docs/c.txt"));
		assertEquals("\u0000\u00ffbeta", saved("docs/img/b.png"));
		assertTrue(printed.toString().contains("user = u1"));
		assertTrue(printed.toString().contains("folder = f1"));
		assertTrue(printed.toString().contains("Cookie: session=s1"));
		assertEquals("acceptSubmit;getParams;", page.eval("calls"));
		assertEquals(100, page.applet.statusView.progressBar.getValue());
		assertTrue(page.applet.statusView.currentFile.getText().matches("b\\.png|c\\.txt"));
		page.close();

		// A server that answers with HTTP/1.0, once it has read the whole request
		final ServerSocket old = new ServerSocket(0);
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = old.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					for(String line = in.readLine(); !line.matches("--\\S+--"); line = in.readLine());
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
					s.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		page = new TestPage(TestPage.SCRIPT, "port", "" + old.getLocalPort(), "zip-files", "false");
		page.drop(a);
		page.click("label-start-upload");
		page.waitForScreen("|label-files-successfully-sent|");
		old.close();
	}

	@Test
	public void zippedUploadSendsOnePartHoldingEveryFile() throws Exception
	{
		upload(null);
		page.waitForScreen("|label-files-successfully-sent|");
		assertEquals("[zipfile.zip{zipped}]", Arrays.toString(saved.list()));
		Map entries = new HashMap();
		ZipFile zip = new ZipFile(new File(saved, "zipfile.zip{zipped}"));
		for(Enumeration e = zip.entries(); e.hasMoreElements();)
		{
			ZipEntry entry = (ZipEntry)e.nextElement();
			entries.put(entry.getName(),
				new String(zip.getInputStream(entry).readAllBytes(), "ISO-8859-1"));
		}
		zip.close();
		Map expected = new HashMap();
		expected.put("a.txt", "alpha");
		expected.put("docs/c.txt", "gamma");
		expected.put("docs/img/b.png", "\u0000\u00ffbeta");
		assertEquals(expected, entries);
	}

	@Test
	public void httpsUploadTrustsTheJvmTrustStore() throws Exception
	{
		File keyStore = new File(tmp.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
			"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
			"-keystore", keyStore.getPath(), "-storepass", "secret", "-validity", "1")
			.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		try
		{
			upload(keyStore, "protocol", "https", "zip-files", "false");
			page.waitForScreen("|label-files-successfully-sent|");
			assertEquals("gamma", saved("docs/c.txt"));
		}
		finally
		{
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	public void uploadIsHeldBackByThePageOrByMaxfiles() throws Exception
	{
		server = UploadServer.start(0, "/upload", saved, null, null);
		page = new TestPage(TestPage.SCRIPT + "accept = false;", "port", "" + server.getAddress().getPort());
		page.drop(a);
		String list = page.screen();
		page.click("label-start-upload");
		assertEquals("acceptSubmit;", page.eval("calls"));
		assertEquals(list, page.screen());
		page.close();

		// Without a close button, Return must still bring the list back
		page = new TestPage(TestPage.SCRIPT, "maxfiles", "2", "label-close", "-");
		page.drop(a, folder);
		page.edt(new Runnable() { public void run() { page.applet.uploadPressed(); } });
		assertEquals("|label-too-many-files|label-return|", page.screen());
		page.edt(new Runnable() { public void run() { TestPage.find(page.applet, "label-return").doClick(); } });
		assertEquals("[a.txt, docs]", page.applet.fileView.model.toString());
		assertTrue(page.screen().contains("|label-start-upload|"));
		assertEquals(0, saved.list().length);
		page.close();

		// A page whose acceptSubmit is missing or answers nothing does not hold the upload back
		String[] scripts = {TestPage.SCRIPT.replace("function acceptSubmit", "function unused"),
			TestPage.SCRIPT.replace("return accept;", "")};
		for(int i = 0; i < scripts.length; i++)
		{
			page = new TestPage(scripts[i], "port", "" + server.getAddress().getPort());
			page.drop(a);
			page.click("label-start-upload");
			page.waitForScreen("|label-files-successfully-sent|");
			page.close();
		}
	}

	@Test
	public void failedUploadShowsTheServersAnswerOrABrokenConnection() throws Exception
	{
		upload(null, "path", "/elsewhere");
		page.waitForScreen("|label-upload-error: ");
		assertTrue(page.screen().contains("|label-upload-error: Not Found"));
		page.close();
		server.stop(0);

		ServerSocket free = new ServerSocket(0);
		free.close();
		page = new TestPage(TestPage.SCRIPT, "port", "" + free.getLocalPort());
		page.drop(a);
		page.click("label-start-upload");
		page.waitForScreen("|label-upload-error: label-error-broken-connection|");
	}

	@Test
	public void finishScreenLogsOutOrReturnsToAFreshFileList() throws Exception
	{
		upload(null);
		page.waitForScreen("|label-files-successfully-sent|label-logout|label-return-to-file-listing|");
		FileView used = page.applet.fileView;
		page.click("label-logout");
		page.click("label-return-to-file-listing");
		assertEquals("acceptSubmit;getParams;appletLogout;appletReturnToFileList;", page.eval("calls"));
		assertNotSame(used, page.applet.fileView);
		assertEquals(0, page.applet.fileView.model.size());
		assertTrue(page.applet.fileView.getView().getHeight() > 0);
		page.close();

		page = new TestPage(TestPage.SCRIPT, "label-logout", "");
		page.edt(new Runnable() { public void run() { page.applet.uploadFinished(); } });
		assertEquals("|label-files-successfully-sent|label-return-to-file-listing|", page.screen());
	}

	@Test
	public void oneSecondLeftReadsWithTheSingularLabel() throws Exception
	{
		page = new TestPage(TestPage.SCRIPT);
		StatusView status = page.applet.statusView;
		// 85 of 100 bytes after 10 s: 11.76 s in all, so 1.76 s left
		status.totalSize = 100;
		status.startTime = System.currentTimeMillis() - 10000;
		status.bytesWritten(85);
		assertEquals("1 label-second", status.remainingTime.getText());
	}
}
