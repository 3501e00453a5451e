/*
 * Offers print, print preview and batch print for the active document. Each choice builds fresh
 * PrintProperties from the profile, takes printer and paper from the controller's printable when
 * no printer is named, and shows a PrintDialog with those properties, any batch document ids and
 * permission-based limits on headers and watermarks. Batch print first collects the printable
 * documents of the frame's active view and of each child frame's active view and lets the user
 * choose among them. File events enable the action only for a document whose file info exists and
 * has a particular hint bit clear.
 */
package com.melsanor.vueaction;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.DocumentListDialog;
import com.melsanor.vueaction.dialogs.PrintDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.util.Vector;

/**
 * The Print Action
 * 
 */
public class VueActionFilePrint extends VueActionMultiMenu implements PropertyLoader
{
	/**
	 * Rebuilt on every choice and handed to the print dialog.
	 */
	private PrintProperties printProperties = null;
        
    private static final String[] itemKeys =
            { "Print",
              "PrintPreview",
              "BatchPrint"
            };
    
    private static final String[] itemLabels =
            { "FILE_PRINT",
              "FILE_PRINTPREVIEW",
              "FILE_BATCHPRINT"
            };
    
    private static final int PRINT_INDEX = 0;
    private static final int PRINT_PREVIEW_INDEX = 1;
    private static final int BATCH_PRINT_INDEX = 2;
    /**
     * True while a print dialog is built and shown; reset in finally, so a failure does not block
     * later dialogs.
     */
    private boolean dialogOpen = false;

    public VueActionFilePrint()
    {
        super(null, null, itemLabels, itemKeys);
        super.setCheckboxes(false);
        super.setExclusion(false);
    }
    
    
	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueAction#addViewToContext(java.lang.Object, java.lang.String)
	 */
	public void addViewToContext(Object view, String viewType)
    {
        super.addViewToContext(view, viewType);

        // Batch print availability depends only on the product, not on the current file.
        setEnabledChoice(BATCH_PRINT_INDEX, getProduct().isBatchPrintingSupported());
    }

	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionMultiMenu#choiceAction(int)
	 */
	public void choiceAction(int choice)
    {
		DocID[] docIDs = null;
		// A cancelled or empty batch selection ends the choice before any properties are built.
		if (choice == BATCH_PRINT_INDEX)
		{
			docIDs = chooseBatchDocIDs();
			if (docIDs == null || docIDs.length <= 0)
			{
				// user cancelled
				return;
			}
		}
		printProperties = new PrintProperties();
		printProperties.setProfile(getProfile());
		// Defaults taken from the profile-based properties before printer and paper may change.
		PrintProperties defaultPrintProperties = new PrintProperties(printProperties);
		// Only with an empty printer name are printer and paper replaced by what the printable
		// resolves; an InstantiationException keeps the profile values.
		if (printProperties.getOptions().getPrinter().equals(""))
		{
			try
			{
				PrintProperties newProps = getFrame().getController().getPrintable(
						getPerformer(), printProperties).resolveProperties( defaultPrintProperties);

				printProperties.getOptions().setPrinter(newProps.getOptions().getPrinter());
				printProperties.getOptions().setPaper(
					newProps.getOptions().getPaperSize(),
					newProps.getOptions().getPaperDimensions(),
					newProps.getOptions().getPaperSizeString());
			}
			catch (InstantiationException e)
			{
			}
		}
		
		// Only one print dialog is shown at a time.
		if (!dialogOpen)
		{
			try
			{
				PrintDialog dlgPrint = new PrintDialog(getFrame(), getPerformer());
				dlgPrint.setDocIds(docIDs);
				// Set before construct, so no second dialog can start while this one is built or
				// shown.
				dialogOpen = true;
				dlgPrint.construct();
				dlgPrint.setFileInfo(getPerformer().getFileInfo());
				dlgPrint.setPrintProperties(printProperties);
				// Preview is marked queued; plain and batch print are not.
				dlgPrint.setQueued(choice == PRINT_PREVIEW_INDEX);
				// Headers and watermark controls are turned off unless the user holds the matching
				// permission.
				if (!hasPermission("PERM_HEADERS"))
				{
					dlgPrint.setHeadersEnabled(false);
				}
				if (!hasPermission("PERM_WATERMARK"))
				{
					dlgPrint.setWatermarkEnabled(false);
				}
				dlgPrint.show();
			}
			finally
			{
				dialogOpen = false;
			}
		 }
    }
    
    
	/**
	 * Starts a dialog session to get a list of docID chosen to batch print.
	 * 
	 * @return an array of docIDs that represents the user's choices for batch printing.
	 */
	private DocID[] chooseBatchDocIDs()
	{
		DocID[] docIDs = collectOpenDocIDs();
		
		DocumentListDialog dialog = new DocumentListDialog(getFrame(), 
			"BATCHPRINT", "MSG_BATCHPRINT", docIDs, this); // NOI18N
		// The approve button uses the print label and browsing is off, so only the listed open
		// documents can be chosen.
		dialog.setApproveButtonText(Resources.nextPart(
			Resources.loadDialogStringBuffer("PRINT")));
		dialog.allowBrowse(false);
		dialog.show();
		
		DocID[] printDocIDs = null;
		
		if (dialog.isConfirmed())
		{
		    // Stays null when the dialog is cancelled.
		    printDocIDs = dialog.getSelectedDocIDs();
		}
		
		return printDocIDs;
	}

	/**
	 * @return the printable documents of this frame and its child frames
	 */
	private DocID[] collectOpenDocIDs()
	{
		Vector vAllDocs = new Vector();
		
		// The first entry comes from this frame's active view, then one per child frame's active
		// view; documents without an id or not printable are skipped.
		VueBean rootBean = getFrame().getActiveView().getVueBean();
		
		DocID rootDocId = rootBean.getDocID();
		if (rootDocId != null && isPrintable( rootBean.getFileInfo()))
		{
			vAllDocs.addElement(rootDocId);
		}
        
		VueFrame[] children = getFrame().getChildFrames(); 
		if (children != null && children.length > 0)
		{
			for (int i = 0; i < children.length; i++)
			{
				VueBean viewBean = children[i].getActiveView().getVueBean();
				DocID docID = viewBean.getDocID();
				if (docID != null && isPrintable( viewBean.getFileInfo()) )
				{
					vAllDocs.addElement(docID);
				}
			}
		}
        
		DocID[] docIDs = new DocID[vAllDocs.size()];
		vAllDocs.copyInto(docIDs);
		return docIDs;
	}
	
	/**
	 * Same walk as collectOpenDocIDs but gathers file names, without the printability check.
	 */
	private String[] collectOpenFileNames()
	{
		Vector vAllDocs = new Vector();
		
		VueBean rootBean = getFrame().getActiveView().getVueBean();
		
		String rootFileName = rootBean.getFile();
		if (rootFileName != null)

		{
			vAllDocs.addElement(rootFileName);
		}
        
		VueFrame[] children = getFrame().getChildFrames(); 
		if (children != null && children.length > 0)
		{
			for (int i = 0; i < children.length; i++)
			{
				VueBean viewBean = children[i].getActiveView().getVueBean();
				String fileName = viewBean.getFile();
				if (fileName != null)
				{
					vAllDocs.addElement(fileName);
				}
			}
		}
        
		String[] fileNames = new String[vAllDocs.size()];
		vAllDocs.copyInto(fileNames);
		return fileNames;
	}
	    
    public void onFileEvent(VueEvent e)
    {
        switch (e.getEvent())
        {
            case VueEvent.ONACTIVEVIEW:
                PAN_CtlFileInfo fi = getPerformer().getFileInfo();
                // A missing file info disables the action.
                setEnabled((fi != null && isPrintable( fi)));
                setEnabledChoice(BATCH_PRINT_INDEX, getProduct().isBatchPrintingSupported());
                break;

			case VueEvent.ONSETTINGFILE:
			case VueEvent.ONCLOSEFILE:
                // Nothing can be printed while a file is being set or after it closes, but batch
                // print stays tied to product support.
                setEnabled(false);
                setEnabledChoice(BATCH_PRINT_INDEX, getProduct().isBatchPrintingSupported());
                break;
        }
    }

	/**
	 * @param fi the file info to check
	 * @return true if the file info is present and its hints do not contain the 0x20000000 bit
	 */
	private boolean isPrintable(PAN_CtlFileInfo fi)
	{
		// E.g. hints 0x20000001 leave the bit set after masking and are not printable; hints
		// 0x00000001 mask to zero and are.
		return (fi != null) &&
			((fi.getHints() & 0x20000000)
				== 0);
	}

    
    /* (non-Javadoc)
     * @see com.melsanor.dialogs.PropertyLoader#loadProperty(com.melsanor.core.Property)
     */
    public Property loadProperty(Property property)
        throws Exception
    {
        Property loadedProperty = null;
        try
        {
	        // Controller exceptions are caught and null is returned.
	        loadedProperty =
	            getPerformer().getController().getProperty(property);
        }
        catch (Exception e)
        {
        }
        return loadedProperty;
    }
}
