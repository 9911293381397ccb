package net.zalrelia.dndapplet;

import java.io.File;

/**
 * This class represents a set of files to be
 * uploaded.
 * 
 */
class FileSet
{
	private File[] files;
	private int fileCount;
	private long fileSize;

	public FileSet(File[] files)
	{
		this.files = files;
		read(files);
	}
	
	public File[] getFiles()
	{
		return files;
	}
	
	public int getFileCount()
	{
		return fileCount;
	}
	
	public long getFileSize()
	{
		return fileSize;
	}
	
	/**
	 * This method recursively descends into any directories
	 * that are found and counts all of the files and their sizes.
	 */
	private void read(File[] files)
	{
		// A directory that cannot be listed gives null and counts as empty
		for(int i = 0; files != null && i < files.length; i++)
		{
			File file = files[i];
			
			if(file.isDirectory())
			{
				read(file.listFiles());
			}
			else
			{
				fileCount++;
				fileSize += file.length();
			}
		}
	}
}
