/*
 * Accepts drops carrying a Java file list and adds each dropped file, wrapped in a FileModel, to
 * the list model behind the FileView, filtering by extension against the Config's allowed types.
 * Rejected files are gathered and reported together through FileView.notifyWrongTypes after the
 * loop, while accepted ones are still added. Duplicates are skipped through
 * DefaultListModel.contains, which compares with FileModel's equals.
 */
package net.zalrelia.dndapplet;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * This class is the bridge that allows the FileView
 * to accept dragged files.
 * 
 */
class FileTransferHandler
	extends TransferHandler
{
	static final long serialVersionUID = 11112L;

	private DataFlavor fileFlavor = DataFlavor.javaFileListFlavor;
	private DefaultListModel target;
	private FileView fileView;
	
	private Config cfg;

	private List wrongFiles;
	
	FileTransferHandler(DefaultListModel target, FileView fileView, Config cfg)
	{
		this.target = target;
		this.fileView = fileView;
		this.cfg = cfg;
	}

	public boolean importData(JComponent c, Transferable t)
	{
		if(!canImport(c, t.getTransferDataFlavors()))
		    return false;
		
		try
		{
			// Check to see if file flavor is acceptable
			if(!hasFileFlavor(t.getTransferDataFlavors()))
			    return false;
			
			List files = (List)t.getTransferData(fileFlavor); 
		
			// A fresh list is made for each drop, so rejections from an earlier drop are not
			// reported again.
			wrongFiles = new ArrayList();
			
			for(int i = 0; i < files.size();i++) 
			{
				File file = (File)files.get(i);
				FileModel model = null;
				
				// The allowed-types property is enforced here
				String extension = "";
				// The extension is the text after the last dot, lower-cased, so "Report.PDF" gives
				// "pdf"; a name with no dot, or only a leading dot such as ".profile", gets an
				// empty extension.
				int dotIdx = file.getName().lastIndexOf(".");
				if(dotIdx > 0)
					extension = file.getName().substring(dotIdx+1).toLowerCase();

				model = new FileModel(file);
				// In reverse mode a file is rejected only when the list is non-empty and contains
				// its extension, so files without an extension are accepted.
				if(cfg.reverseAllowedTypesMeaning())
				{
					if(cfg.getAllowedTypes() != null
							&& cfg.getAllowedTypes().size() > 0 
							&& cfg.getAllowedTypes().contains(extension))
					{
						wrongFiles.add(file);
					}
					else
					{
						if(!target.contains(model))
							target.addElement(model);
					}
				}
				else
				{
					// In normal mode a non-empty list rejects files with no extension or an
					// unlisted one; a null or empty list accepts everything.
					if(cfg.getAllowedTypes() != null
							&& cfg.getAllowedTypes().size() > 0 
							&& (extension.length() == 0 
								|| !cfg.getAllowedTypes().contains(extension)))
					{
						wrongFiles.add(file);
					}
					else
					{
						if(!target.contains(model))
							target.addElement(model);
					}
				}
			}

			if(wrongFiles.size() > 0)
			{
				fileView.notifyWrongTypes(wrongFiles);
			}
			
			// Returns true even when every file was rejected, because the drop itself was handled.
			return true;
		}
		catch(UnsupportedFlavorException ufe)
		{
			System.out.println("importData: unsupported data flavor");
			return false;
		}
		catch(IOException ioe)
		{
			System.out.println("importData: I/O exception");
			return false;
		}
	}
	
	public int getSourceActions(JComponent c)
	{
	    return COPY_OR_MOVE;
	}

	public boolean canImport(JComponent jc, DataFlavor flavors[])
	{
	    if(hasFileFlavor(flavors))
	    	return true;
	    
	    return false;
	}

	private boolean hasFileFlavor(DataFlavor[] flavors)
	{
	    for(int i = 0; i < flavors.length; i++)
	    {
	    	if(fileFlavor.equals(flavors[i]))
				return true;
	    }
		
	    return false;
	}
}
