/*
 * Sends files to a configured host as multipart/form-data POST requests written by hand onto a raw
 * socket, wrapped in TLS when the configured protocol is HTTPS. uploadFileSet either zips the
 * whole set into one part named zipfile.zip or walks the tree and sends each regular file as its
 * own request, reusing one keep-alive connection that reset() reopens when it is closed or has
 * served more than 90 requests. A RespReader thread reads the socket alongside the upload and
 * records the last status code it sees. checkStatus polls that shared field between writes, so an
 * error response aborts the upload. For zipped uploads the archive is built twice: once into a
 * counting stream to learn the Content-Length, then again onto the socket.
 */
package net.zalrelia.dndapplet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class Uploader {

    /**
     * Chunk size for both raw copying and zipping; each chunk sent triggers a status check and a
     * progress report.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Group 1 is the three-digit code and group 2 the reason phrase up to the next newline; the
     * optional space lets a status line with no phrase still match.
     */
    private static final Pattern STATUS_LINE = Pattern.compile("HTTP/1\\.\\d (\\d{3}) ?([^\\n]*)");

    protected Config	cfg;
    protected StatusView	listener;
	protected Applet applet;
    protected OutputStream	os;
    protected InputStream	is;
    protected Socket		socket;
    protected String		boundary;
    protected RespReader	reader;
    protected Properties	statusCodes;
    protected SSLSocketFactory sslFactory;
    /**
     * Requests completed on the current socket; reset() zeroes it.
     */
    protected int			counter;

    public Uploader(Config cfg, StatusView listener, Applet applet)
	throws Exception
    {
	this.cfg = cfg;
	this.listener = listener;
	this.applet = applet;
	Random rnd = new Random();

	// Three random longs in base 36 form the multipart boundary, fixed for this Uploader's
	// lifetime and shared by every request it sends.
	boundary = "";
	boundary += Long.toString(rnd.nextLong(), 36);
	boundary += Long.toString(rnd.nextLong(), 36);
	boundary += Long.toString(rnd.nextLong(), 36);

	statusCodes = new Properties();
	// Descriptions keyed by the numeric code as a string, used by checkStatus to build error text;
	// if the resource is absent the constructor throws.
	InputStream codes = getClass().getResourceAsStream(
	    "/http-codes.properties");
	try {
	    statusCodes.load(codes);
	} finally {
	    codes.close();
	}

	if (Config.PROTOCOL_HTTPS.equalsIgnoreCase(cfg.getProtocol())) {
	    // An empty key-manager array means no client certificate is offered.
	    KeyManager[] km = new KeyManager[]{};

	    // Default trust managers validate the server certificate
	    SSLContext sc = SSLContext.getInstance("SSL");
	    sc.init(km, null, null);
	    sslFactory = sc.getSocketFactory();
	}
    }

    public void uploadFileSet(FileSet fileSet, StatusView view, Map opts, boolean zipFiles)
	throws FileNotFoundException, Exception
    {
	// Each file set starts on a fresh connection with the counter at zero.
	reset();

	// Zipping happens only when both the configuration and the caller ask for it; the zipped path
	// calls uploadStarted itself after measuring the archive.
	if (cfg.getZipFiles() && zipFiles) {
	    uploadFiles(fileSet.getFiles(), null, "zipfile.zip",
		"zipfile.zip", view, opts);
	} else {
        view.uploadStarted(fileSet.getFileCount(), 
			  fileSet.getFileSize());
	    uploadFiles(fileSet.getFiles(), "", view, opts);
	}

	view.uploadFinished();
    }

    public void uploadFiles(File[] files, String path, StatusView view, Map opts)
	throws Exception
    {
	// A directory that cannot be listed gives null and sends nothing
	for (int i = 0; files != null && i < files.length; i++) {
	    File f = files[i];
	    if (f.isDirectory()) {
		// Subdirectories recurse with their name appended to path, so file b.txt inside directory
		// a is sent with field name a/b.txt and filename b.txt.
		uploadFiles(f.listFiles(), path + f.getName() + "/", view,
		    opts);
	    } else {
		view.uploadingFile(files[i].getName());
		try {
		    uploadFiles(null, files[i], path + files[i].getName(),  files[i].getName(), view, opts);
		} catch (IOException e) {
		    // An I/O failure is reported to the listener and rethrown, so the remaining files are
		    // not sent.
		    e.printStackTrace();
		    listener.uploadError();
		    throw e;
		}
		view.fileUploaded(files[i].getName());
	    }
	}
    }


    /**
     * Sends one multipart request: when files is non-null they are zipped into one part whose
     * field name gets a {zipped} suffix, otherwise file is sent unchanged. Content-Length must be
     * known before the body, hence the size is worked out first.
     */
    public void uploadFiles(File[] files, File file, String fieldName, String fileName, StatusView view, Map attrMap)
        throws Exception
    {
	// HTTP Post data, written directly to the socket

	if (socket.isClosed() || counter > 90) {
	    // Reconnect if the connection is closed or has been used too often
	    reset();
	}
	applet.println("Sending file " + fieldName);
	applet.println("Cookie: " + applet.getCookie());
	long compressedSize = 0;
	if (files != null) {
		view.compressingFiles();
        compressedSize = getCompressedSize(files);
        view.uploadStarted(1,
            compressedSize);
    } else {
		compressedSize = file.length();
	}
	
	StringBuffer requestData = new StringBuffer();
	// Each option becomes its own form field ahead of the file part; keys and values are cast to
	// String.
	Iterator it = attrMap.keySet().iterator();
	while (it.hasNext()) {
		requestData.append("--" + boundary + "\r\n");
		String name = (String) it.next();
		String value = (String) attrMap.get(name);
		requestData.append("Content-Disposition: form-data; name=\"" + name + "\" \r\n");
		requestData.append("\r\n");
		requestData.append(value + "\r\n");
	}
	requestData.append("--" + boundary + "\r\n");
	if (files != null) {
		requestData.append("Content-Disposition: form-data; name=\"" + fieldName + "{zipped}\"; filename=\"" + fileName + "\"\r\n");
	} else {
		requestData.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n");
	}
	String contentType = URLConnection.guessContentTypeFromName(fileName);
	requestData.append("Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n");
	requestData.append("\r\n");

	StringBuffer trailer = new StringBuffer();
	trailer.append("\r\n--" + boundary + "--\r\n");
	
	// Part headers plus file bytes plus closing boundary; getBytes() uses the platform charset
	// both here and when writing, so the counts match the bytes sent. The trailer is the boundary
	// length plus 8 bytes.
	long contentLength = requestData.toString().getBytes().length
	    + compressedSize
	    + trailer.toString().getBytes().length;


	StringBuffer requestMsgData = new StringBuffer();
	requestMsgData.append("POST " + cfg.getPath() + " HTTP/1.1\r\n");


	requestMsgData.append("Content-Type: multipart/form-data, " + "boundary=" + boundary + "\r\n");
	requestMsgData.append("Cookie: " + applet.getCookie() + "\r\n");
	requestMsgData.append("User-Agent: WFM (" + System.getProperty("java.version") + ")\r\n");
	requestMsgData.append("Host: " + cfg.getHost() + ":" + cfg.getPort() + "\r\n");
	requestMsgData.append("Accept: " + "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2" + "\r\n");
	requestMsgData.append("Connection: keep-alive\r\n");
	requestMsgData.append("Content-Length: " + contentLength + "\r\n");
	requestMsgData.append("\r\n");

	applet.println("Content-Length: " + contentLength + "\r\n");

	// Headers are flushed and checked before the body, so a response the server has already sent
	// stops the upload before any file data goes out.
	os.write(requestMsgData.toString().getBytes());
	os.flush();
	checkStatus(false);

	os.write(requestData.toString().getBytes());
	checkStatus(false);

	if (files != null) {
		OutputStreamWrapper wrapper = new OutputStreamWrapper(os, applet, false);
		BufferedOutputStream bos = new BufferedOutputStream(wrapper, BUFFER_SIZE);
		writeCompressedFiles(files, bos, view);
		bos.flush();
		wrapper.explicitFlush();
	} else {
		InputStream input = new BufferedInputStream(new FileInputStream(file));
		try {
		    copyStream(input, os);
		} finally {
		    input.close();
		}
	}
	
	checkStatus(false);
	os.write(trailer.toString().getBytes());
	os.flush();
	applet.println("before final check");
	// Only the final check waits for a response; afterwards the reader is cleared so the next
	// request on this keep-alive socket starts from status 0.
	checkStatus(true);
	applet.println("final check ok");
	reader.reset();
	counter++;

    }

    private void reset()
	throws Exception
    {
	if (socket != null && !socket.isClosed()) {
	    try {
		socket.close();
	    } catch (Exception e) {
		applet.println("Error closing old socket:");
		e.printStackTrace();
	    }
	}

	// Plain TCP first, then layered with TLS when HTTPS is set; autoClose true makes closing the
	// TLS socket close the underlying one too.
	socket = new Socket(cfg.getHost(), cfg.getPort());
	if (sslFactory != null) {
	    socket = sslFactory.createSocket(socket, cfg.getHost(), cfg.getPort(), true);
	}
	os = socket.getOutputStream();
	is = socket.getInputStream();
	// A new reader thread per connection; the old one stops once its closed socket's read throws.
	reader = new RespReader(is);

	counter = 0;
    }

    private void checkStatus(boolean finalCheck)
        throws IOException
    {
	// Status 0 means no status line has arrived since the last reset. Checks during transfer
	// return at once; the final check polls every 250 ms.
	if (reader.status == 0) {
		if (!finalCheck) return;
		applet.println("Status is 0");
	    int retry = 0;
	    int sleepTime = 250;
	    // Wait up to four minutes for the server's response
	    while (retry < 240000) {
		try {
		    Thread.sleep(sleepTime);
		    if (reader.status != 0) {
			break;
		    }
		    retry += sleepTime;
		} catch (InterruptedException e) {
                    e.printStackTrace();
		}
	    }
	}

	if (reader.status == 0) {
	    throw new IOException("No response from server " + reader.status);
	} else if (reader.status >= 400) {
	    listener.uploadError();
	    String 	httpError;

	    System.err.println("Server returned error: ");
	    System.err.println(reader.message);
	    httpError = statusCodes.getProperty(String.valueOf(reader.status));

	    if (httpError != null && reader.message != null) {
		httpError = httpError + " - " + reader.message;
	    } else if (reader.message != null) {
		httpError = reader.message;
	    } else {
		httpError = "";
	    }
	    throw new IOException(httpError);
	}
    }


    private void copyStream(InputStream is, OutputStream os) 
	throws IOException 
    {
    	byte buf[] = new byte[BUFFER_SIZE];
	int len;
	
	// Status is checked after every chunk, so a server error during a large file stops the copy at
	// the next chunk.
	while ((len = is.read(buf)) != -1) {
	    os.write(buf, 0, len);
	    checkStatus(false);
	    listener.bytesWritten(len);
	}
	os.flush();
    }

    public long getCompressedSize(File[] files)
	throws IOException
    {
	// Runs the same compression into a byte counter with show false, giving the archive size used
	// as Content-Length without touching the socket.
	CountingOutputStream w = new CountingOutputStream();
	ZipOutputStream zipStream = new ZipOutputStream(w);

	compressFiles(files, "", false, w, zipStream, null);
	zipStream.finish();
	
	return w.getByteCount();
    }

    public void writeCompressedFiles(File[] files, OutputStream os, StatusView view)
	throws IOException
    {
	ZipOutputStream zipStream = new ZipOutputStream(os);

	long byteCount = compressFiles(files, "", true, null, zipStream, view);
	applet.println("total bytes written: " + byteCount);
	// finish() writes the archive's central directory without closing os, which is still needed
	// for the trailer.
	zipStream.finish();
    }

    private long compressFiles(File[] files, String path, 
	boolean show, CountingOutputStream w, ZipOutputStream zipStream, StatusView view)
	throws IOException
    {
	long byteCount = 0;

	// A directory that cannot be listed gives null and adds nothing
	for (int i = 0; files != null && i < files.length; i++) {
	    File f = files[i];

	    // A directory goes through compressFile before its children; byteCount sums uncompressed
	    // file bytes, not archive bytes.
	    byteCount += compressFile(f, path, show, w, zipStream, view);

	    if (f.isDirectory()) {
		// Paths are joined with "/" only when non-empty, so top-level entries have no leading
		// slash: directory a holding file b gives entry a/b.
		byteCount += compressFiles(f.listFiles(), (path.length() > 0 ? path + "/" : "") +
		    f.getName(), show, w, zipStream, view);
	    }
	}

	return byteCount;
    }

    private long compressFile(File f, String path, boolean show, CountingOutputStream w,
	ZipOutputStream zipStream, StatusView view)
	throws IOException
    {
	long byteCount = 0;

	// Only this entry is skipped; compressFiles still descends into a directory whose name starts
	// with '.'.
	if (f.getName().charAt(0) == '.') {
	    // Skip hidden files
	    return 0;
	}

		if (view != null) {
			view.uploadingFile(f.getName());
		}
	
	if (path.length() > 0) path += "/";
	ZipEntry entry = new ZipEntry(path + f.getName());

	// Directories get no entry of their own, only their files carry the path, so empty directories
	// do not appear in the archive.
	if (!f.isDirectory()) {
	    zipStream.putNextEntry(entry);

	    byte[] buffer = new byte[BUFFER_SIZE];
	    InputStream input = 
		new BufferedInputStream(new FileInputStream(f));

	    try {
		for (int length = 0; (length = input.read(buffer)) > 0;) {
		    zipStream.write(buffer, 0, length);
		    zipStream.flush();
		    byteCount += length;

		    // show is false while measuring, so sizing neither checks status nor reports progress.
		    if (show) {
			checkStatus(false);
			listener.bytesWritten(length);
		    }
		}
	    } finally {
		input.close();
	    }
	    zipStream.closeEntry();
	}

	return byteCount;
    }

    /**
     * Reads the socket on its own thread for the life of the connection, appending all text to
     * response and setting status from the latest status line; status is volatile because the
     * uploading thread polls it.
     */
    class RespReader implements Runnable {
	InputStream is;
	StringBuffer response;
	volatile int status;
	String message;

	public RespReader(InputStream is)
	{
	    this.is = is;
	    // Fields are cleared before the thread starts so it never sees stale values.
	    reset();
	    new Thread(this).start();
	}

	public void reset()
	{
	    response = new StringBuffer();
	    status = 0;
	    message = null;
	    applet.println("Reader reset");
	}

	public String getResponse()
	{
	    return response.toString();
	}

	public int getCurrentStatus()
	{
	    return status;
	}

	public void run()
	{
	    byte[] b = new byte[10000];
	    int len;

	    try {
	    while ((len = is.read(b)) != -1) {
		// Each read is decoded and matched on its own, so only a status line wholly inside one
		// read is recognised.
		String ans = new String(b, 0, len);
		response.append(ans);
		applet.println(ans);
		Matcher line = STATUS_LINE.matcher(ans);
	        if (line.find()) {
	               // For example, "HTTP/1.1 404 Not Found\r\n", or HTTP/1.0, anywhere in a read
	               // chunk, gives status 404 and message "Not Found\r" up to the newline.
		       message = line.group(2);
	               status = Integer.parseInt(line.group(1));
	               applet.println("new status = " + status);
	        }
	    }
	    } catch (Exception e) {
		// Any exception, including the socket being closed, ends the thread; status keeps its last
		// value.
		e.printStackTrace();
	    }
	}
    }

}
