/*
 * Passes every write through to the wrapped stream and, in verbose mode, logs each call through
 * the applet first.
 */
package net.zalrelia.dndapplet;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream {
		
	private OutputStream os;
	private Applet applet;
	private boolean verbose;
		
	public OutputStreamWrapper(OutputStream os, Applet applet, boolean verbose) {
		this.os = os;
		this.applet = applet;
		this.verbose = verbose;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (verbose) applet.println(
			"@Stream writeByte[](off: " + off + ", len: " + len + "): " + 
			new String(b, off, len > 10 ? 10 : len));
		os.write(b, off, len);
	} 
	public void write(int b) throws IOException {
		// The cast shows the low 8 bits as signed, e.g. 200 appears as -56.
		if (verbose) applet.println("@Stream writeByte(): " + (byte) b);
		os.write(b);
	} 

	/**
	 * OutputStream's own flush is not overridden here and does nothing, so this method is the only
	 * way a flush reaches the wrapped stream.
	 */
	public void explicitFlush() throws IOException {
		os.flush();
	} 

}
