/*
 * Lets the user pick a local file in a modal AWT dialog, converts its path with the native
 * UNC_conv routine, lower-cases the leading two path parts, adds a fixed prefix and asks the
 * frame's controller to open the result as a document. The native library is loaded through
 * loadUncLibrary from addViewToContext, and the static libraryLoaded flag it sets also gates the
 * file and collaboration handlers. The dialog is created on the first choice and reused until the
 * view leaves the context, when it is hidden and disposed.
 */
package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.util.CSI_JNIWrapper;
import com.melsanor.util.LibraryLoader;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.FileDialog;

/**
 * Responsible for handling the "Open (UNC)..." menu item and related features.
 * 
 */
public class VueActionFileOpenUNC extends VueActionMultiMenu 
{
    /**
     * Created by createFileDialog on the first choice and reused after that; disposeFileDialog
     * sets it back to null.
     */
    FileDialog fileDialog = null;

    private static final String[] itemKeys = { "FILE_OPEN_UNC" };
    private static final String[] itemLabels = { "Open" };

    /**
     * Shared by all instances: once true, loadUncLibrary returns at once; after a failed load it
     * stays false, so the next call tries again.
     */
    private static boolean libraryLoaded = false;

    public VueActionFileOpenUNC()
    {
        super(null, null, itemKeys, itemLabels);
        setCollaborationEventListener(true);
        setItemView((byte) 0, 1);

        super.setCheckboxes(false);
        super.setExclusion(false);
    }

	/**
	 * LibraryLoader is configured through static setters, so name, extension and package are set
	 * right before init.
	 */
	private static boolean loadUncLibrary()
	{
		if (libraryLoaded == true)
		{
			return true;
		}
		
		LibraryLoader.setDataLoader( null );
		LibraryLoader.setName( "UNC_conv" );
		LibraryLoader.setExtension( ".dll" );
		LibraryLoader.setPackage( "/com/melsanor/util/" );

		libraryLoaded = LibraryLoader.init();

		return libraryLoaded;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueAction#addViewToContext(java.lang.Object, java.lang.String)
	 */
	public void addViewToContext(Object view, String viewType)
	{
		// The action is enabled only if the library loaded.
		boolean loaded = loadUncLibrary();

		super.addViewToContext(view, viewType);
		// Called after the superclass registers the view, so a failed load leaves the action
		// registered but disabled.
		setEnabled(loaded);
	}
	 
	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueAction#removeViewFromContext(java.lang.Object)
	 */
	public void removeViewFromContext(Object view)
	{
		super.removeViewFromContext(view);
		// The next choice builds a new dialog, owned by whatever owner frame the frame has then.
		disposeFileDialog();
	}

	private void createFileDialog()
	{
		if (fileDialog != null)
		{
			return;
		}

		StringBuffer sb = loadResourceStringBuffer("OPEN", "VueDialog");
        String title = Resources.nextPart(sb);
		fileDialog = new FileDialog( getFrame().getOwnerFrame(), title, FileDialog.LOAD );
		fileDialog.setModal( true );
	}

	private void disposeFileDialog()
	{
		if (fileDialog != null)
		{
			if (fileDialog.isVisible())
			{
				fileDialog.setVisible(false);
			}
			fileDialog.dispose();
			fileDialog = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueActionMultiMenu#choiceAction(int)
	 */
	public void choiceAction(int choice)
    {
		String fileName;
		String sUncPath;		
		
		createFileDialog();

		// The dialog is modal, so show blocks until the user closes it; getFile then returns null
		// if the user cancelled.
		fileDialog.show();
		
		fileName = fileDialog.getFile();

		if (fileName == null) 
		{
			return;
		}

		Messages.debugMsg( 100, "Selected file: " + fileDialog.getFile() );
		Messages.debugMsg( 100, "Directory: " + fileDialog.getDirectory() );

		sUncPath = CSI_JNIWrapper.UNC_conv( fileDialog.getDirectory() + fileDialog.getFile() );

		// For \\Srv\Share\a.txt the first indexOf finds the backslash at index 5 and the second
		// the one at index 11, so \\srv\share is lower-cased and \a.txt kept; with fewer
		// separators the path is left as is.
		if( sUncPath.startsWith("\\\\") )
		{
			int nPos = sUncPath.indexOf( "\\", 2 );
			nPos = ( nPos != -1 ? sUncPath.indexOf( "\\", nPos+1 ) : -1 );
			if( nPos != -1 )
			{
				// Convert server name to lower case
				String sPart = sUncPath.substring( 0, nPos );
				String sRest = sUncPath.substring( nPos );
				sUncPath = sPart.toLowerCase() + sRest;
			}
		}


		Messages.debugMsg( 100, "UNC name: " + sUncPath );

		// The prefixed string becomes the DocID passed to openDocument.
		sUncPath = "server://@0/" + sUncPath;

		
		getFrame().getController().openDocument(new DocID(sUncPath), true, false);
    }


    public void onFileEvent(VueEvent e)
   {
    	// Events can arrive while no bean is active; they are logged at debug level 10 and
    	// ignored.
    	if (getPerformer() == null)
    	{
    		Messages.debugMsg(10,
    			"Null performer on file event!!");
    		return;
    	}

		switch (e.getEvent())
	    {
	        case VueEvent.ONACTIVEVIEW:
	        	if (getPerformer().getFileType() != 0)
	        	{
					boolean enable = true;
					// In a collaboration session only the controlling participant may open files,
					// and a compare bean never may.
					if (getPerformer().getCollaborationBean() != null && getPerformer().getCollaborationBean().isInSession())
					{
						enable = getPerformer().getCollaborationBean().isController();
					}
					if (getPerformer() instanceof CompareVueBean)
					{
						enable = false;
					}
					
	   				// Whatever the session and bean allow, the action stays off if the native
	   				// library did not load.
	   				setEnabled(enable && libraryLoaded);
	        	}
	        	break;
			}
	}
    
    /**
     * Collaboration event handler for role change events
     * @param e
     */
    public void onCollaborationEvent(CollaborationEvent e)
    {
		switch (e.getEvent())
		{
			case CollaborationEvent.ONGRANTCONTROL:
				// A control grant changes who may open, so the enabled state follows the
				// controller role, still gated by the library flag.
				setEnabled(libraryLoaded && getPerformer().getCollaborationBean().isController());
		}
    }
}
