package net.zalrelia.dndapplet;

import java.io.OutputStream;

/**
 * This output stream is used to count bytes. 
 */
public class CountingOutputStream
	extends OutputStream
{
	long byteCount;
	
	public void write(byte[] b, int off, int len)
	{
		byteCount += len;
	}

	public void write(int b)
	{
		byteCount++;
	}

	public long getByteCount()
	{
		return byteCount;
	}
}
