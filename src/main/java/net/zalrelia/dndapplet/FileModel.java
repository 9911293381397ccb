package net.zalrelia.dndapplet;

import java.io.File;

/**
 * This class is one entry of the FileView's list:
 * a dropped file or folder.
 */
class FileModel
{
	private File file;

	public FileModel(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * Two models holding the same file are equal, so a file
	 * already listed is not added twice.
	 */
	public boolean equals(Object other)
	{
		return other instanceof FileModel
			&& file.equals(((FileModel)other).getFile());
	}

	/**
	 * The list shows the file's name.
	 */
	public String toString()
	{
		return file.getName();
	}
}
