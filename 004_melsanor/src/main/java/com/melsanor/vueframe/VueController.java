/*
 * Opens files, prints, handles markups and runs collaboration sessions for the beans of one viewer
 * frame. Nearly every call starts from the frame's current active bean, so results depend on which
 * bean is active when the call is made. Files open either directly or as queued jobs, and the
 * compare and preview views are treated separately. Printing reuses at most two cached printers,
 * which printInternal, batchPrint and preview exit release through freePrinters. Markup saves run
 * under one shared lock. A host leaving a session first saves modified markups, then closes the
 * session with the saved file name and, for DMS sessions, a chat transcript.
 */
package com.melsanor.vueframe;

import com.melsanor.clbaction.ClbActionInitSession;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementCombo;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.GUIElementList;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.NoteSpec;
import com.melsanor.markupbean.convert.CompactMarkupConverter;
import com.melsanor.markupbean.convert.DocumentMarkupConverter;
import com.melsanor.markupbean.convert.LegacyMarkupConverter;
import com.melsanor.markupbean.convert.MarkupConverter;
import com.melsanor.markupbean.convert.MarkupFile;
import com.melsanor.markupbean.convert.NativeMarkupConverter;
import com.melsanor.util.Callback;
import com.melsanor.util.InputHandler;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.CancelDialog;
import com.melsanor.vueaction.dialogs.PrintPropertiesDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.UnsupportedFeatureException;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueErrorState;
import com.melsanor.vueframe.markup.LayersetUserData;
import com.melsanor.vueframe.markup.ViewUserData;
import com.melsanor.vueframe.markup.ViewStateUserData;
import com.melsanor.vueframe.markup.CoordSysUserData;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * VueController performs Vue view content, markup, collaboration and other
 * operations on application document views (VueBeans). This class is used
 * by the application and is not intended for direct use by the user.
 */
public class VueController
{
	/**
	 * Resource key handed to the save dialog by both saveMarkupInternal and exportMarkup.
	 */
	private static final String SAVE_MARKUP_FILE_AS_KEY = "SAVE_MARKUP_FILE_AS";
	/**
	 * Looked up when markup mode is requested on a non-professional product; the next constant is
	 * the built-in text used when the lookup hands back this same key object.
	 */
	private static final String ERROR_MARKUP_ONLY_PRO_KEY = "ERROR_MRKP_ONLYPRO";
	private static final String MARKUP_NOT_PRO_MESSAGE = "Markup mode is not allowed with non professional versions of AutoVue";
	/**
	 * Set once in the constructor; every view, bean, profile and broadcaster used below is reached
	 * through it.
	 */
	private final VueFrame frame;

	//untitled and unnamed markup layer
	private final String untitledName = MarkupDialogs.getFrameString("UNTITLED");
	/**
	 * newMarkupFileName appends the markup suffix to untitledName, and createNewMarkup gives a new
	 * markup's first active layer zeroName.
	 */
	private final String zeroName = MarkupDialogs.getFrameString("ZERO");
	/**
	 * Monitor held by saveMarkup and by the prompt loop in saveModifiedMarkupsInternal, so two
	 * save passes through this controller cannot interleave.
	 */
	private final Object lock = new Object();
	/**
	 * Shared formatter for the start and end stamps in the collaboration transcript header built
	 * by buildSessionInfoText.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");

    /**
     * Printer cache filled lazily by getPrinter, one entry per kind. An existing printer is
     * reconfigured with setup rather than rebuilt, and freePrinters frees it and sets it back to
     * null so the next request creates a new one.
     */
    private VuePrinter javaPrinter = null;
    private VuePrinter highResPrinter = null;
    
	/**
	 * Constructs a new VueController.
	 * @param parentFrame The parent VueFrame of this VueController.
	 */
    VueController(VueFrame parentFrame)
	{
		// A controller without a frame has nothing to work on, so construction fails at once.
		if (parentFrame == null)
			throw new IllegalArgumentException("Parent VueFrame must not be null");

        frame = parentFrame;
	}

	/**
	 * Gets the parent VueFrame of this VueController.
	 * @return VueFrame of this object.
	 */
	private VueFrame getFrame()
	{
        return frame;
    }

	/**
	 * Gets the currently active VueBean.
	 * @return VueBean.
	 */
	private VueBean getCurrentBean()
	{
    	// Read on every call and never cached, so after the view switches its active bean, later
    	// operations address the new bean.
    	return frame.getActiveVueBean();
    }

    private Object getLock()
	{
		return lock;
    }
    
    private boolean fileExistsLocally(String filePath)
    {
    	// Asks the active bean's controller, whatever bean a caller is working with.
    	return getFrame().getActiveVueBean().getController().localFileExists(filePath);
    }
	
	/**
	 * Exits CompareView.  This is used when the Compare button is pressed and
	 * the mode is already in compare mode.
	 *
	 */
	public void exitCompareMode()
	{
    	// The frame's work runs on the event thread. If the caller is already on it, the work runs
    	// directly; otherwise the caller blocks until it finishes. Any failure is reported, not
    	// thrown, so callers such as setFileInternal and closeDocument carry on.
    	Runnable doExit = new Runnable()
    	{
			public void run()
			{
				getFrame().exitCompareMode();
            }
    	};

		try
    	{
			if(GUIFactory.getUtilities().isEventDispatchThread())
    			doExit.run();
			else
	    		GUIFactory.getUtilities().invokeAndWait(doExit);
    	}
		catch(Throwable e)
    	{
			Messages.error("Failed to exit compare mode", e);
    	}
    }

	/**
	 * Exits PreviewView.  This is used when it is required to switch to 
	 * CompareView or the Close File button has been pressed in PreviewMode.
	 *
	 */
	public void exitPreviewMode()
	{
    	Runnable doExit = new Runnable()
    	{
			public void run()
			{
				// Only a PreviewView is removed, so the call has no effect when another view is
				// active.
				FrameView previewView = getFrame().getActiveView();
				if (previewView instanceof PreviewView)
				{
            		getFrame().removeView(previewView);
				}
            }
    	};

		try
    	{
			if(GUIFactory.getUtilities().isEventDispatchThread())
    			doExit.run();
			else
	    		GUIFactory.getUtilities().invokeAndWait(doExit);
    	}
		catch(Throwable e)
    	{
			Messages.error("Failed to exit compare mode", e);
    	}
    }


	/**
	 * Sets the active vue bean to a new file.
	 * @param docID The id of the new file.
	 * @return true upon successful completion, otherwise false.
	 */
	public boolean setFile(final DocID docID, final boolean queue)
	{
		// This overload always keeps source markup, which makes setFileInternal leave compare mode
		// first. Callback.execute runs the work and its Boolean result is unboxed here.
		return ((Boolean)Callback.execute(new Callback()
			{
				public Object run()
				{
					boolean result = setFile(docID, queue, true);
					return new Boolean(result);
				}
			})).booleanValue();
	}

	public boolean setFile(DocID docID, boolean queue, boolean keepSourceMarkup)
	{
		return setFile(docID, queue, keepSourceMarkup, false);
	}

	public boolean setFile(DocID docID, boolean queue, boolean keepSourceMarkup, boolean withSession)
	{
		// A queued open returns true at once, whatever the later open does; the job's own result
		// is dropped.
		if (queue)
		{
			queueFileOpen(docID, keepSourceMarkup, withSession);
            return true;
		}
		return setFileInternal(docID, keepSourceMarkup, withSession);
	}

	private boolean setFileInternal(DocID docID, boolean keepSourceMarkup, boolean withSession)
	{
		// Leaving compare mode first makes the file open in the normal view. Otherwise an active
		// compare view takes over below, and the markup save and session checks are skipped.
		if (keepSourceMarkup)
			exitCompareMode();

        if (isCompareView())
        	return setFileInCompareView(docID);

		if (isPreviewView())
		{
			// The preview view was built on a printer from getPrinter, so leaving preview also
			// releases the cached printers.
			exitPreviewMode();
			freePrinters();
		}

		boolean result = false;
		VueBean vueBean = getCurrentBean();
		// Modified markups are prompted for before the file changes; if the user cancels, false is
		// returned and the current file stays open.
		if (vueBean.isMarkupModeEnabled())
		{
			if (!saveModifiedMarkups())
				return result;
		}

		CollaborationBean collaborationBean = vueBean.getCollaborationBean();
		// Polling is paused for the whole open. The finally block resumes it on every exit,
		// including the early false return after a refused session leave.
		if(collaborationBean != null)
            collaborationBean.suspendPolling();

		try
		{
			boolean fileAllowed = true;
			if (withSession)
			{
				// The collaboration info is split at its first colon. For example, "init:abc"
				// gives parseInfo "init" and infoForFile "abc". With no colon, or a colon at index
				// 0, both stay null and the join below is tried with null info.
				String sessionInfo = getFrame().getApplet().getCollaborationInfo();
				int separatorPosition = sessionInfo != null ? sessionInfo.indexOf(":") : -1;
				String parseInfo = null;
				String infoForFile = null;
				if (separatorPosition > 0)
				{
					parseInfo = sessionInfo.substring(0, separatorPosition).toLowerCase();
					infoForFile = sessionInfo.substring(separatorPosition+1);
				}
				// After a successful join, the code waits one second and then refuses the file
				// unless this participant is the session controller.
				if (joinSessionFromInfo(infoForFile))
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e){}
					if (!collaborationBean.isController())
					{
						fileAllowed = false;
					}
				}
				else if (parseInfo != null && parseInfo.equals("init"))
				{
					// With the "init" prefix, the file is opened directly and a new session is
					// then started from the rest of the text. Setting fileAllowed to false stops
					// the second open below.
					fileAllowed = false;
					result = vueBean.setFile(docID);
					joinSessionFromProperties(infoForFile);
				}
			}

			// A null docID opens nothing, and the result stays false unless the "init" branch
			// already opened the file.
			if (fileAllowed && docID != null)
			{
				if (withSession)
				{
					// A host in a session saves modified markups without a cancel option before
					// switching files.
					if (collaborationBean != null && collaborationBean.isInSession())
					{
						if (collaborationBean.isHost())
							saveModifiedMarkups(false);
					}
				}

				// A participant who is not the controller must confirm leaving the session;
				// refusing returns false without opening.
				if (!confirmLeaveSession()) return false;
				result = vueBean.setFile(docID);
			}
		}
		finally
		{
			if(collaborationBean != null)
                collaborationBean.resumePolling();
		}
		return result;
	}

	private void queueFileOpen(final DocID docID,
						   final boolean keepSourceMarkup,
						   final boolean withSession)
	{
		// The job is added to the root job group of the bean active now. When the job runs,
		// setFileInternal works on whichever bean is active at that later time.
		getCurrentBean().getRootJobGroup().add(new Job("File open")
		{
			public void doWork()
			{
				Callback.execute(new Callback()
				{
					public Object run()
					{
						return new Boolean(setFileInternal(docID, keepSourceMarkup, withSession));
					}
				});
			}});
	}

	/**
	 * Sets the active vue bean to a new file.
	 * @param docID The id of the new file.
	 * @return true upon successful completion, otherwise false.
	 */
	public boolean setFile(DocID docID)
	{
		return setFile(docID, false);
	}

    private boolean isCompareView()
    {
    	return getFrame().getActiveView() instanceof CompareView;
    }

	private boolean isPreviewView()
	{
		return getFrame().getActiveView() instanceof PreviewView;
	}

	private boolean setFileInCompareView(DocID docID)
	{
    	// Only the side whose bean is active receives the new file; the other side keeps its
    	// document. Afterwards both views are refreshed and the target bean is reactivated and
    	// zoomed to fit.
    	CompareView compareView = (CompareView)getFrame().getActiveView();
    	VueBean leftBean = compareView.getLeftBean();
    	VueBean rightBean = compareView.getRightBean();
        CompareVueBean compareVueBean = compareView.getCompareBean();
        VueBean targetBean = getCurrentBean();
        PAN_CtlCompareFile compareFile = null;

        // In 3D mode, the compare file is read from the 3D entity's user attribute before
        // endCompare and reset3DCompare run, so that the right side's document and page can be
        // reused below.
        if (compareVueBean.is3DMode())
        {
            compareFile = (PAN_CtlCompareFile)compareVueBean.getController().get3DController().getVueEntity()
            		.getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);

            compareVueBean.getController().get3DController().endCompare();
			compareVueBean.reset3DCompare();
        }

		// Page synchronisation comes from the "SynchronizePages" entry of the profile's "Options"
		// section and defaults to off.
		boolean pageOn = getFrame().getProfile().getBoolean("Options", "SynchronizePages", false);
		boolean result = false;
		
		// The viewer that the user opened a file in is the one that will be effected.
        if (targetBean == leftBean)
        {
    		// Open the file in the left view.
        	result = leftBean.setFile(docID);
			  
    		// The left page is matched to the stored compare file's page, or else to the right
    		// bean's page. For example, if the right side shows page 3 and the left file opens on
    		// page 1, the left is moved to page 3.
    		if (pageOn)
    		{
    			int page;
    			if (compareFile != null)
    				page = compareFile.getPage();
    			else
    				page = rightBean.getPage();

        		if (leftBean.getPage() != page)
        		{
        			leftBean.setPage(page);
        		}
    		}

    		// When both sides are 3D, the left bean compares against the stored compare file, or
    		// against one built from the right bean's document and page. A failed compare is
    		// reported and makes the result false.
    		if (leftBean.is3dPage() && rightBean.is3dPage())
    		{
				if (compareFile == null)
				{
					compareFile = new PAN_CtlCompareFile(rightBean.getDocID());
					compareFile.setPage(rightBean.getPage());
				}
    			if (leftBean.getController().get3DController().compare3DFile(compareFile))
        		{
        			compareVueBean.setup3DCompare();
        			result = true;
        		}
        		else
        		{
        			result = false;
        			Messages.error("Not able to compare 3D files");
        		}
    		}
			// compareFile is only non-null if previously had 3D vue loaded
    		else if (compareFile != null)
        	{
    	    	// Reached when a 3D compare was active but the new left file is not 3D on both
    	    	// sides; the right bean is reloaded from the stored document and page.
    	    	result = rightBean.setFile(compareFile.getDocID());
	    		if (rightBean.getPage() != compareFile.getPage())
	    			rightBean.setPage(compareFile.getPage());
        	}
        }
        else if (targetBean == rightBean)
        {
			boolean openedInVueCompare = false;
			
        	// If the left side is 3D, a file opened on the right side is first offered to the left
        	// bean's 3D compare, with the left page when pages are synchronised. Only if that
        	// compare does not open is the file loaded into the right bean, whose result then
        	// replaces the false.
        	if (leftBean.is3dPage())
        	{
				PAN_CtlCompareFile compareFile1 = new PAN_CtlCompareFile(docID);
				if (pageOn)
					compareFile1.setPage(leftBean.getPage());

        		if (leftBean.getController().get3DController().compare3DFile(compareFile1))
        		{
        			openedInVueCompare = true;
        			compareVueBean.setup3DCompare();
        			result = true;
        		}
        		else
        		{
        			result = false;
        		}
        	}

			if (!openedInVueCompare)
			{
				result = rightBean.setFile(docID);
			
	    		if (pageOn && rightBean.getPage() != leftBean.getPage())
	    			rightBean.setPage(leftBean.getPage());
	    	}
        }
    	// Runs whichever side was targeted, even when targetBean matched neither side and nothing
    	// was opened.
    	compareView.refreshViews();
		compareVueBean.notifyVueEvent(1, 12);
		getFrame().getActiveView().setActiveBean(targetBean);
		targetBean.getController().zoomFit();

        return result;
	}

    /**
     * Prints a file using the specified print properties.
     * @param printProperties The printer properties associated with the print job.
     * This should never be null.
     * @return true upon successful completion, otherwise false.
     */
	public boolean printFile(PrintProperties printProperties)
	{
		// Prints synchronously with the given properties and shows no dialog.
		return printInternal(printProperties, true);
    }

	public boolean printFile(PrintProperties printProps, boolean suppressDialog, boolean synchronous)
	{
		// When the dialog is shown, cancelling it gives null properties and the call returns false
		// without printing.
		if(!suppressDialog)
		{
			printProps = showPrintDialog(printProps, getCurrentBean(), null);
			if(printProps == null)
				return false;
		}

		return printInternal(printProps, synchronous);
	}

	private boolean printInternal(PrintProperties printProperties, boolean synchronous)
	{
		boolean result = false;
		try
		{
			VueBean vueBean;
			// In compare view, the compare bean is printed and high resolution is switched off on
			// the caller's own properties object.
			if (getFrame().getActiveView() instanceof CompareView)
			{
            	vueBean = ((CompareView)getFrame().getActiveView()).getCompareBean();
            	printProperties.getOptions().setHighResolution(false);
			}
			else
			{
				vueBean = getCurrentBean();
			}
			// Plain printing never asks for markups; only batch printing can pass true.
			result = printBean(printProperties, false, synchronous, vueBean, null);
		}
		catch(InstantiationException e)
		{
			Messages.error("Failed to initialize printer", e);
		}
		catch(Throwable e)
		{
			Messages.error("Error while printing", e);
		}
		finally
		{
			// Printers are freed after every print, whether it succeeded or failed, so the next
			// print builds its printer anew.
			freePrinters();
		}

		return result;
    }

    /**
     * Displays a print preview dialog box.
     * @param properties The printer properties to use.  The user will be able to
     * change the properties in the dialog box. Properties should never be null.
     */
	public void printPreview(PrintProperties properties)
	{
    	try
    	{
    		VueBean vueBean;
    		if (getFrame().getActiveView() instanceof CompareView)
    		{
            	vueBean = ((CompareView)getFrame().getActiveView()).getCompareBean();
    		}
    		else
    		{
    			vueBean = getCurrentBean();
    		}
   			showPrintPreview(properties, vueBean);
    	}
    	catch(InstantiationException e)
    	{
    		Messages.error("Failed to initialize printer", e);
    	}
    	catch(Throwable e)
    	{
    		Messages.error("Error while printing", e);
    	}
    }

	private void showPrintPreview(PrintProperties properties, final VueBean vueBean) throws InstantiationException
	{
		// Without print permission the preview quietly does nothing apart from a debug message.
		if (!hasPrintPermission(vueBean.getFileInfo()))
		{
			Messages.debugMsg("File does not have print permission");
			return;
		}
		// The bean is put into the wait state here and only set back to idle inside the runnable,
		// after the preview view has been added.
		vueBean.setState("STATE_WAIT", "CLIENT_IDLE");	
		// previewProperties is a defaulted copy that may be lowered to low resolution.
		// previewProperties2 is a snapshot taken before that change and is handed to the view, so
		// printing from the preview keeps the user's resolution settings.
		PrintProperties previewProperties =
				applyPrintDefaults(new PrintProperties(properties), vueBean);
		PrintProperties previewProperties2 = new PrintProperties(previewProperties);
		PrintInfo pi = null;
    	// For a high-resolution preview of file type 4, print info is first taken from a
    	// high-resolution printer. The preview itself then switches to low resolution, sends pages
    	// as images and leaves out notes. For other file types, pi stays null.
    	if(previewProperties.getOptions().isHighResolution())
    	{
			if (vueBean.getFileInfo().getType() == 4)
			{
				VuePrinter printer = getPrinter(vueBean, previewProperties);
				pi = printer.getPrintInfo();
			}

    		previewProperties.getOptions().setHighResolution(false);
    		previewProperties.getOptions().setSendPageAsImage(true); 
			previewProperties.getOptions().setPrintNotes(false);
    	}

		VuePrinter printer = getPrinter(vueBean, previewProperties);
		
		printer.setPrintInfo(pi);
		// The view receives the caller's properties object as well as the snapshot, and it is
		// added later on the event thread.
		final PreviewView previewView = new PreviewView(getFrame(), printer, properties);
		previewView.setPrintProperties(previewProperties2);
		GUIFactory.createUtilities().invokeLater(new Runnable(){
			public void run()
			{
				getFrame().addView(previewView);
				vueBean.setState("CLIENT_IDLE", "STATE_WAIT");	
			}
		});
	}

    /**
     * Gets a printer for the specified VueBean and print properties.
     * @param bean The VueBean associated with the print job.
     * @param properties The printer properties associated with the print job.
     * @return a VuePrinter object.
     */
    public VuePrinter getPrinter(VueBean bean, PrintProperties properties)
	{
    	// Null properties are replaced by new ones bound to the frame's profile.
    	if (properties == null)
    	{
    		properties = new PrintProperties();
    		properties.setProfile(getFrame().getProfile());
    	}
		VueFrame vf = getFrame();
		PrintOptions op = properties.getOptions();
		
		VuePrinter printer = null;
		// The high-resolution printer is used only on Windows with the high-resolution option set;
		// in every other case the Java printer is used. For example, two previews in a row reuse
		// the same cached printer through setup until freePrinters runs.
		if(op.isHighResolution() && isWindowsPlatform())
		{
			if(highResPrinter == null)
			{
				highResPrinter = printer = VuePrinter.getInstance(vf, bean, 0, properties);
				Messages.debugMsg("High resolution printing");
			}
			else
			{
				printer = highResPrinter;
				printer.setup(bean, properties);
			}
		}

		if(printer == null)
		{
			if(javaPrinter == null)
			{
				javaPrinter = printer = VuePrinter.getInstance(vf, bean, 1, properties);
				Messages.debugMsg("Java printing");
			}
			else
			{
				printer = javaPrinter;
				printer.setup(bean, properties);
			}
		}
		
		// Properties are set on every return, including a newly created printer, so the printer
		// always carries the latest options.
		printer.setPrintProperties(properties);
		return printer;
	}
	
	public void freePrinters()
	{
		// Both cached printers are freed and set to null; getPrinter then builds new ones.
		Messages.debugMsg("Freeing printing resources");
		if (javaPrinter != null)
		{
			javaPrinter.free();
			javaPrinter = null;
		}
		if (highResPrinter != null)
		{
			highResPrinter.free();
			highResPrinter = null;
		}
	}

    private PrintProperties showPrintDialog(PrintProperties printProperties, VueBean vueBean, DocID[] batchDocs)
	{
		// The dialog gets the batch list (null for single files), the file info and the current
		// properties. Because of suppressPrint it only collects settings. The edited properties
		// come back only when the user confirms; otherwise null is returned.
		PrintPropertiesDialog dialog = new PrintPropertiesDialog(getFrame(), vueBean);
		dialog.setBatchDocs(batchDocs);
		dialog.construct();
		dialog.loadFileInfo(vueBean.getFileInfo());
		dialog.setPrintProperties(printProperties);
		dialog.setSuppressPrint(true);
		dialog.show();

		return dialog.getResult()? dialog.getPrintProperties():null;
	}

	private PrintProperties applyPrintDefaults(PrintProperties properties, VueBean vueBean)
	{
		// Changes and returns the object it is given, creating one only for null. File type 5 gets
		// scaling 0, and high resolution is turned off outside Windows.
		if(properties == null)
        {
        	properties = new PrintProperties();
        	properties.setProfile(getFrame().getProfile());
        }

		PrintOptions options = properties.getOptions();
		if(vueBean.getFileType() == 5)
    		options.setScaling(0);

		if(!isWindowsPlatform())
			options.setHighResolution(false);

		return properties;
	}

	private boolean printBean(PrintProperties printProperties, boolean printMarkups, boolean synchronous,
							  VueBean vueBean, VueBean caller) throws InstantiationException
	{
		// The permission check comes before anything else, so a restricted or info-less file
		// returns false without creating a printer.
		if (!hasPrintPermission(vueBean.getFileInfo()))
		{
			Messages.debugMsg("File does not have print permission");
			return false;
		}

		PrintProperties printProps = applyPrintDefaults(printProperties, vueBean);

		// A multi-content document whose contents option is not 1 is split into a batch of
		// sub-documents. Contents 1 prints through one printer here.
		boolean printSubFiles = vueBean.getDocID().isMultiContent() &&
								printProps.getOptions().getContents() != 1;

		if(printSubFiles)
		{
			return printMultiContent(vueBean.getDocID(), printProps, printMarkups, synchronous);
		}

		VuePrinter printer = getPrinter(vueBean, printProps);

		// The caller bean, which is the batch's temporary bean, is attached only for the print and
		// cleared in finally. The cached printer therefore holds no reference to it once the print
		// ends.
		printer.setSourceBean(caller);
		try
		{
        	printer.print(synchronous);
		}
		finally
		{
			printer.setSourceBean(null);
		}

		return true;
	}

	private boolean printMultiContent(DocID docID, PrintProperties printProperties, boolean printMarkups,boolean synchronous)
	{
		PrintOptions printOptions = printProperties.getOptions();

		// Contents 0 covers 1 to the document's content size; any other value except 1 uses the
		// from/to fields. For example, from 2 to 4 builds three DocIDs with indexes 2, 3 and 4 in
		// slots 0 to 2. When from is greater than to, nothing prints and false is returned.
		int contents = printOptions.getContents();
		if(contents != 1)
		{
			int from = (contents == 0)? 1:printOptions.getFromContent();
			int to = (contents == 0)?
						docID.getMultiContentSize():printOptions.getToContent();

    		if (from <= to)
    		{
    			DocID[] batchDocs = new DocID[to-from+1];
    			for(int n = from; n <= to; n++)
    			{
	    			DocID newDocID = new DocID(docID);
	    			newDocID.setMultiContentIndex(n);
	    			batchDocs[n-from] = newDocID;
    			}

				// The copy is set to contents 1, so printBean prints each sub-document as a single
				// content instead of splitting again. oneConfigForAll is true, so no dialog
				// appears.
				PrintProperties printProps = new PrintProperties(printProperties);
				printProps.getOptions().setContents(1);

	    		return batchPrint(batchDocs, printProps, printMarkups, true, synchronous);
    		}
		}

		return false;
	}

	// A file may be printed unless the print-restriction hint is set
	private boolean hasPrintPermission(PAN_CtlFileInfo fileInfo)
	{
		// A bean with no file info is treated as having no print permission.
		return fileInfo != null && (fileInfo.getHints() & 0x20000000) == 0;
	}

    /**
     * Prints the specified array of documents.
     * @param docIDs The documents to print.
     * @param printProperties The print properties to use.  The user will be able
     * to change the properties in the dialog box. printProperties should never be null.
     * @return true upon successful completion, otherwise false.
     */
	public boolean batchPrint(DocID[] docIDs, PrintProperties printProperties)
	{
		return batchPrint(docIDs, printProperties, false, true, true);
	}

	public boolean batchPrint(DocID[] docIDs, PrintProperties printProperties, boolean printMarkups,
								  boolean oneConfigForAll, boolean synchronous)
	{
		// An unsupported product throws instead of returning false. A null array returns false,
		// and null properties throw IllegalArgumentException.
		if(!getFrame().getProduct().isBatchPrintingSupported())
			throw new UnsupportedFeatureException("Batch Printing not supported.");

		if(docIDs == null || docIDs.length < 0)
			return false;

    	if(printProperties == null)
    		throw new IllegalArgumentException("Printing properties should not be null");

		boolean result = true;
		// One temporary bean, set up by the frame, loads each document in turn. The outer finally
		// destroys it and frees the printers, including when the dialog is cancelled.
		VueBean tmpVueBean = new VueBean(getFrame().getFormat());
		getFrame().setupVueBean(tmpVueBean, false);
    	try
    	{
    		// When not every document shares one setting, the dialog is shown once for the whole
    		// batch with the document list. Cancelling it returns false.
    		if(!oneConfigForAll)
    		{
    			printProperties = showPrintDialog(printProperties, tmpVueBean, docIDs);
    			if(printProperties == null)
    				return false;
    		}

    		// printProps is a snapshot that is restored after each document, because
    		// applyPrintDefaults changes the options of the object it is given. Without the reset,
    		// for example, scaling 0 set for a type 5 file would carry over to the next document.
    		PrintProperties printProps = new PrintProperties(printProperties);
    		for(int i = 0; i < docIDs.length; i++)
    		{
    	   	    VueBean printVueBean = null;
    	   	    try
    	   	    {
    	   	    	if(tmpVueBean.setFile(docIDs[i]))
    	   	    	{
    	   	    		if(printMarkups)
    	   	    		{
    	   	    			try
    	   	    			{
    	   	    				openAllMarkups(tmpVueBean, false);
    	   	    			}
    	   	    			catch(UnsupportedFeatureException e)
    	   	    			{
    	   	    				// Markups not supported. Print w/o markups
    	   	    				Messages.debugMsg("Cannot open markups for file: " + docIDs[i] + ". " + e.getMessage());
    	   	    			}
    	   	    		}

    	   	    		// A print bean is made from the loaded temporary bean and printed with the
    	   	    		// temporary bean as caller. A document that fails to load marks the batch
    	   	    		// false, and the loop continues.
    	   	    		printVueBean = VuePrinter.createPrintBean(tmpVueBean, printProperties==null? null:printProperties.getOptions());
    	   	    		if(!printBean(printProperties, printMarkups, synchronous, printVueBean, tmpVueBean))
    	   	    		{
    	   	    			result = false;
    	   	    		}
    	   	    	}
    	   	    	else result = false;

	   	    		printProperties = new PrintProperties(printProps);
    	   	    }
    		    catch(InstantiationException e)
    		    {
    		    	// A printer that cannot be created stops the whole batch at once. Any other
    		    	// error only marks the batch false and moves on. Each document's print bean is
    		    	// destroyed in the finally block below.
    		    	result = false;
    		    	Messages.error("Failed to initialize printer", e);
    	   	    	return result;
    		    }
    		    catch(Throwable e)
    			{
    		    	result = false;
    	   	    	Messages.error("Error while printing", e);
    	   	    }
    		    finally
    		    {
    		    	if(printVueBean != null)
    		    	{
    		    		printVueBean.destroy();
    		    		printVueBean = null;
    		    	}
    		    }
    		}
    	}
		finally
		{
			tmpVueBean.destroy();
			freePrinters();
		}
    	return result;
	}

    private final String newMarkupFileName(VueBean vueBean)
    {
        return untitledName + VueBean.getMarkupSuffix();
    }

    /**
     * Creates a new markup using the specified VueBean.
     * and adds it to the specified VueBean.
     * @param vueBean The specified VueBean to which the new markup is to be added.
     * @return markup object.
     */
	public Markup createNewMarkup(VueBean vueBean)
	{
    	// Returns null for a null bean or a bean without a markup bean.
    	if(vueBean == null)
    		return null;

        MarkupBean markupBean = vueBean.getMarkupBean();
        if(markupBean == null)
        	return null;

        // The action mode is saved first and set back after creation, so the bean ends in the tool
        // mode it started in.
        char mode = markupBean.getActionMode();
        Markup markup = markupBean.createMarkup(true);
        markup.setName(newMarkupFileName(vueBean));

    	MarkupLayer activeLayer = markup.getActiveLayer();
    	// The new markup takes the file's insertion parameters, and its active layer gets the zero
    	// name.
    	markup.setParameters(vueBean.getFileInfo().getInsertion());
     	activeLayer.getInformation().setName(zeroName);
    	markupBean.notifyMarkupChanged();
        markupBean.setActionMode(mode);
        // 3D pages get zero rotation and flip. 2D pages copy the bean's current rotation and flip
        // so the new markup matches the displayed view.
        if(vueBean.is3dPage())
        {
        	markupBean.setRotate(0);
        	markupBean.setFlip(0);
        }
        else
        {
        	markupBean.setRotate(vueBean.getRotate());
        	markupBean.setFlip(vueBean.getFlip());
        }
    	return markup;
    }

    /**
     * Enables/disables markup mode.
     * @param enabled true to enable markup mode, false to turn markup mode off.
     */
    public void setMarkupMode(boolean enabled)
	{
    	// Assumes the active view is a MarkupView. Requesting the current mode returns without
    	// doing anything.
    	MarkupView markupView = (MarkupView)getFrame().getActiveView();
    	if(enabled == markupView.isMarkupMode())
    		return;

    	VueBean vueBean = getCurrentBean();
    	if (enabled)
    	{
    		// Enabling on a non-professional product shows an error and throws. The built-in text
    		// is used when the resource lookup returns the key object itself.
    		if(!getFrame().getProduct().isProfessional())
    		{
    			String msgId = Resources.loadString(ERROR_MARKUP_ONLY_PRO_KEY, "VueFrame");
    			if(msgId == ERROR_MARKUP_ONLY_PRO_KEY)
    			{
    				msgId = MARKUP_NOT_PRO_MESSAGE;
    			}
    			Messages.error(msgId);
    			throw new UnsupportedFeatureException(msgId);
    		}

    		// A file type without markup support throws with the type's name.
    		if (!MarkupDialogs.supportsMarkups(vueBean))
    		{
    			throw new UnsupportedFeatureException("Markups not supported for file type: " +
    					vueBean.getFileInfo().getTypeString());
    		}

            markupView.setMarkupMode(true);
    		// Enabling names the active markup "NoName" and installs the markup user-data
    		// handlers.
    		vueBean.getMarkupBean().getActiveMarkup().setName("NoName");
            initMarkupUserData(vueBean.getMarkupBean());
    	}
    	else if (!(vueBean.getDocID().isPackageFile() &&
    			   !vueBean.getController().isWriteableLocalFile(vueBean.getDocID().getOriginalUrl())) &&
    			   !saveModifiedMarkups())
    	{
    		// When disabling, a package file whose original URL is not a writable local file
    		// leaves markup mode without a save prompt. Otherwise modified markups are prompted
    		// for, and a cancel keeps markup mode on.
    		return; // don't switch out of markup mode
    	}
    	else
    	{
    		markupView.setMarkupMode(false);
    	}
    }

    final void initMarkupUserData(MarkupBean markupBean)
	{
    	if(markupBean != null)
    	{
            // Synchronised on the markup bean. Each handler is installed only when missing, so
            // repeated calls from mode enabling, session start and joining keep the existing
            // handler objects. The tooltip manager property is set again on every call.
            synchronized(markupBean)
            {
            	if(markupBean.getUserDataHandler("ViewState") == null)
            		markupBean.setUserDataHandler("ViewState",
            									  new ViewStateUserData(getFrame()));

    		    if(markupBean.getUserDataHandler("UserCoordSys") == null)
    			    markupBean.setUserDataHandler("UserCoordSys",
    			    							  new CoordSysUserData(getFrame()));

    		    if(markupBean.getUserDataHandler("UserLayerset") == null)
    			    markupBean.setUserDataHandler("UserLayerset",
    			    							  new LayersetUserData(getFrame()));

    		    if(markupBean.getUserDataHandler("UserView") == null)
    			    markupBean.setUserDataHandler("UserView",
    			    							  new ViewUserData());

    		    markupBean.setProperty("TOOLTIP_MANAGER",
    		    					   getFrame().getFrameProperty("TOOLTIP_MANAGER"));
            }
    	}
	}

    /**
     * Opens the specified markup file.
     * @param markupFile The full path of the file.
     */
    public void importMarkup(String markupFile)
	{
    	// The IMPORT property makes readMarkupFromProperty read the path as a local file and give
    	// the markup the untitled name.
    	openMarkup(new Property("IMPORT", markupFile));
	}

    /**
     * Exports the active markup to the specified file.
     * @param markupFile The file.
     */
    public void exportMarkup(String markupFile)
	{
    	VueBean vueBean = getCurrentBean();
    	if(vueBean.getMarkupBean() != null && vueBean.getMarkupBean().getActiveMarkup() != null)
    	{
    		// The EXPORT property makes saveMarkup write straight to the given path without a save
    		// dialog. Nothing happens when there is no active markup.
    		Property property = new Property("EXPORT", markupFile);
    		saveMarkup(getCurrentBean(), getCurrentBean().getMarkupBean().getActiveMarkup(), property);
    	}
    }

    /**
     * Opens the specified Doc ID.
     * @param docID The Doc ID of the document.
     */
    public final void openMarkup(Property docID)
	{
    	// Goes through openMarkupsInternal with switchMode false, so markups already open stay
    	// open when markup mode is already on.
    	openMarkupsInternal(new Property [] { docID }, false);
	}

    void openAllMarkups()
	{
    	openAllMarkups(getCurrentBean(), true);
	}

    void openAllMarkups(VueBean vueBean, boolean activateMarkupMode)
	{
    	// All "Markup" children of the bean's markup property are opened with switchMode true,
    	// which clears first. With none, the empty array makes openMarkups create a new untitled
    	// markup.
    	Property markupsProperty = vueBean.getMarkupProperty();
    	Property[] docIDs = markupsProperty.getChildrenWithName("Markup");
		if(docIDs == null)
		{
			Messages.debugMsg("No markups available for openAllMarkups, creating new Untitled markup");
			docIDs = new Property [0];
		}

		openMarkups(docIDs, null, true, vueBean, activateMarkupMode);
    }

    void openMarkupsInternal(Property [] docIDs, boolean createRemote)
	{
		// The flag passed in arrives in openMarkups as switchMode; this three-argument overload
		// always passes createRemote as true.
		openMarkups(docIDs, null, createRemote);
	}

    public Markup openMarkups(Property[] docIDs, Property markupToSkip, boolean switchMode)
	{
    	return openMarkups(docIDs, markupToSkip, switchMode, getCurrentBean(), true);
	}

    public Markup openMarkups(Property[] docIDs, Property markupToSkip, boolean switchMode,
    							  VueBean vueBean, boolean createRemote)
	{
    	// With createRemote, markup mode is enabled through setMarkupMode, which checks product
    	// and file type and works on the active view. Otherwise only the given bean's flag is set,
    	// which is how batchPrint opens markups on its temporary bean.
    	boolean inMode = vueBean.isMarkupModeEnabled();
		if (!inMode)
		{
			Messages.debugMsg(20, "Setting markup mode");
			if (createRemote)
				setMarkupMode(true);
			else
				vueBean.setMarkupModeEnabled(true);
		}

		Markup markup = null;
    	// A null list only logs a message and returns null, but markup mode stays enabled.
    	if(docIDs == null)
    	{
    		Messages.msg("Empty markup list");
    	}
    	else
    	{
    		// Existing markups are cleared when switching or when markup mode was just turned on;
    		// otherwise new markups join the open ones.
    		if(switchMode || !inMode)
        	{
            	vueBean.getMarkupBean().clearAll();
        	}
    		if (docIDs.length == 0)
    		{
    			Messages.debugMsg(20, "Creating new markup");
    			markup = createNewMarkup(vueBean);
    		}
    		else
    		{
    			Messages.debugMsg(20, "Opening specified markups");

                MarkupBean markupBean = vueBean.getMarkupBean();
                // The action mode is held at 'N' while importing and set back after the loop.
                char mode = markupBean.getActionMode();
                markupBean.setActionMode('N');

        	    for(int i = 0; docIDs != null && i < docIDs.length; i++)
        	    {
                    if(docIDs[i] == null)
        	    		Messages.msg("Null markup property in markup list");
        	    	else
        	    	{
        	    		Property docIDToOpen = docIDs[i];

        	    		//Adding a special marker for the last markup opened in a package file
        	    		if(vueBean.getDocID().isPackageFile() && i == docIDs.length-1)
        	    			docIDToOpen = withLastOpenMarker(docIDToOpen);

            			if (importMarkupProperty(vueBean, docIDToOpen))
            			{
            				// The returned markup is the one active right after importing the
            				// property identical to markupToSkip, or the only markup when the list
            				// has one entry. For example, with three properties and markupToSkip
            				// set to the second, the result is the second markup.
            				if (markupToSkip == docIDs[i] || docIDs.length == 1) // Active markup only
            				{
            					markup = vueBean.getMarkupBean().getActiveMarkup();
            				}
                        }
            			else
                        	Messages.msg("Failed to open markup "+docIDs[i]);
        	    	}
                }

        	    if(markup != null)
        	    {
        	    	// The chosen markup is made active again, since later imports changed the
        	    	// active markup, and its entity settings become the bean's current settings.
        	    	markupBean.setActiveMarkup(markup);
        	    	MarkupEntitySpec mes = markup.getMarkupSettings();
        	    	if (mes != null)
        	    	{
        	    		markupBean.setMarkupEntitySpec(mes);
        	    	}
        	    }

        	    Markup [] markups = markupBean.getMarkups();
        	    // If every import failed, a new untitled markup is created so the bean never ends
        	    // up with no markups.
        	    if (markups == null || markups.length <= 0)
    			{
    				createNewMarkup(vueBean);
    			}
        	    markupBean.setActionMode(mode);
            	markupBean.notifyMarkupChanged();
        	}
    	}
    	Messages.debugMsg(20, "Opening markups done");

    	return markup;
	}
    
    private Property withLastOpenMarker(Property docID)
    {

			// The original children are copied into a list, the marker child is added, and a new
			// property with the same name and values is built.
			Property[] properties = docID.getChildren();
			List list = new ArrayList();
			if(properties != null)
			{
				for(int i=0; i<properties.length; i++)
				{
					list.add(properties[i]);
				}
			}
			list.add(new Property("$_LAST_OPEN_MARKUP_", "_TRUE_"));
			Property [] newProperties = (Property [])list.toArray(new Property[list.size()]);
			return new Property(docID.getName(), docID.getValues(), newProperties);
    		
    }

    public void openMarkupInClbMode(Property fileProp, boolean activateMarkupMode)
	{
		// A null property is ignored, and nothing happens outside a session. The markup is read
		// without being activated locally, handed to the collaboration bean, and its entity
		// settings are applied.
		if (fileProp == null) return;

    	VueBean vueBean = getCurrentBean();
    	CollaborationBean clbBean = vueBean.getCollaborationBean();
    	if (clbBean != null && clbBean.isInSession())
    	{
			// A markup that cannot be read is not opened in the session.
			Markup m = readMarkupFromProperty(vueBean, fileProp, false);
			if (m == null) return;
			clbBean.openMarkup(m, activateMarkupMode);
			MarkupEntitySpec markupSettings = m.getMarkupSettings();
			if (markupSettings != null)
			{
                vueBean.getMarkupBean().setMarkupEntitySpec(markupSettings);
			}
    	}
	}

	/**
	 * Checks to see if any markup has been modified, and then save the markup if necessary.
	 *
	 * @return true upon successful completion, otherwise return false.
	 */
    public boolean saveModifiedMarkups()
	{
    	return saveModifiedMarkups(true);
	}

    /**
     * True unless the user cancelled or a save failed.
     */
    public boolean saveModifiedMarkups(boolean cancelAllowed)
	{
    	return saveModifiedMarkupsInternal(cancelAllowed) != null;
	}

    /**
     * Returns null for a cancel or a failed save, and "" when there is nothing to do, including
     * for a non-host participant. Otherwise it returns the name from the last save. Each save
     * overwrites savedFileName, so a failed save yields null unless a later save succeeds.
     */
    private String saveModifiedMarkupsInternal(boolean cancelAllowed)
	{
		VueBean vueBean = getCurrentBean();
		if (vueBean == null || vueBean.getMarkupBean() == null)
		{
			return "";
		}

		// The selection is cleared before markups are checked for changes.
		vueBean.getMarkupBean().selectionClear();
		Markup[] markups  = vueBean.getMarkupBean().getMarkups();
	    if(markups == null)
	    	return "";

        CollaborationBean clbBean = vueBean.getCollaborationBean();
        // Participants who are not the host are never prompted; their markups are left unsaved.
        if(clbBean != null && clbBean.isInSession() && !clbBean.isHost())
        	return "";

	    String title = MarkupDialogs.getDialogString("SAVE_MARKUP");
		String yes = MarkupDialogs.getDialogString("YES");
		String no = MarkupDialogs.getDialogString("NO");
		String cancel = com.melsanor.util.Resources.getText(MarkupDialogs.getDialogString("CANCEL"));
		// With cancel allowed, the dialog shows three buttons and option type 1; otherwise it
		// shows two buttons and type 0.
		int optionType = cancelAllowed ? 1 : 0;

		Object[] options = cancelAllowed
			? new Object[] { yes, no, cancel }
			: new Object[] { yes, no };

	    MessageFormat message = new MessageFormat(MarkupDialogs.getDialogString("MARKUP_MODIFIED"));
	    String savedFileName = "";
	    synchronized(getLock())
	    {
	        // The policy is fetched once per pass, and needsSave decides for each markup whether
	        // to prompt.
	        MarkupPolicy markupPolicy = vueBean.getController().getMarkupPolicy(false);
		    for(int i = 0; i < markups.length; i++)
		    {
		    	Markup markup = markups[i];
		    	if(MarkupDialogs.needsSave(markup, markupPolicy, vueBean))
		    	{
			    	String name = markup.getName();
			    	// Names over 30 characters are shortened for the prompt only: the first six
			    	// characters, "~1", and the extension cut to four characters including the
			    	// dot. For example, "ConstructionSiteReviewNotesFinal.markup" (39 characters)
			    	// becomes "Constr~1.mar".
			    	if(name.length() > 30)
			    	{
							int lastIndex = name.lastIndexOf(".");
							String ext = "";
							if (lastIndex > 0)
								ext = name.substring(lastIndex);
							if (ext.length() > 4)
							ext = ext.substring(0, 4);
							name = name.substring(0, 6) + "~1" + ext;
			    	}

                    // Call the gui method proper for environment.
					int choiceInd = MarkupDialogs.showOptionDialog(vueBean,
			    		      message.format(new String[] { name }),
			    		      title, optionType,
			  	    	      3,
			    		      null, options, options[0]);
					// Choice 0 saves and 1 skips. Choice 2 returns null at once, and earlier saves
					// are kept. Any other value, such as a closed dialog, counts as a cancel only
					// when cancel is allowed.
					switch(choiceInd)
					{
						case 0:
							savedFileName = saveMarkupInternal(vueBean, markup, markup.getProperty());
							break;
						case 1:
							break;
						case 2:
							return null;
						default:
							if (cancelAllowed)
								return null;
							break;
					}
		    	}
		    }
	    }
	    return savedFileName;
    }

    /**
     * Saves the specified markup to the specified VueBean.
     * @param vueBean The specified VueBean to which the markup is to be saved.
     * @return false on failure.
     */
	public boolean saveMarkup(VueBean vueBean, Markup markup)
	{
		if(markup != null)
		{
	    	// Uses the markup's own property, which saves to its stored location or opens the
	    	// dialog when there is none or it was imported.
	    	return saveMarkup(vueBean, markup, markup.getProperty());
		}
		return false;
	}


	public boolean saveMarkup(VueBean vueBean, Markup markup, Property saveAs)
	{
    	// The lock makes explicit saves wait for any prompt-driven save pass in progress.
    	synchronized(getLock())
    	{
    		return saveMarkupInternal(vueBean, markup, saveAs) != null;
    	}
	}

	private String saveMarkupInternal(VueBean vueBean, Markup markup, Property saveAs)
	{
	    if(vueBean == null || markup == null)
	    	return null;

    	Property mcp = saveAs;
    	boolean replace = false;
    	// A markup with no saved location, or one that came from an IMPORT, needs a target chosen
    	// through the dialog.
    	if(mcp == null || mcp.getName() == "IMPORT")
    	{
    		do
    		{
    			// The save property is filtered by the markup policy. The loop repeats until the
    			// resolved target is not null and the replace prompt gets an answer; cancelling
    			// the dialog itself returns null.
    			Property filters = applyMarkupPolicy(MarkupDialogs.getSaveProperty(vueBean));

    			mcp = MarkupDialogs.showSaveDialog(getFrame(), markup,
                                                           SAVE_MARKUP_FILE_AS_KEY, filters);

    			if(mcp == null)
    			{
    				return null;
    		    }

    			if(mcp.getName() != "EXPORT")
    			{
    				mcp = MarkupDialogs.resolveSaveProperty(vueBean, mcp);
    	    	}

    			if (mcp != null)
    			{
    				Boolean replaceExisting = MarkupDialogs.confirmReplace(vueBean, mcp);
    				if (replaceExisting == null)
    				{
    					mcp = null;
    				}
    				else
    				{
    					replace = replaceExisting.booleanValue();
    				}
    			}
    		} while (mcp == null);
    	}

    	// After a successful write with replace confirmed, the first other markup with the same
    	// name is deleted and the bean repainted, so two markups never share that name.
    	if(writeMarkupTo(vueBean, markup, mcp))
	    {
			if ( replace )
			{
				Markup listOfMarkups[] = vueBean.getMarkupBean().getMarkups();
				if ( listOfMarkups != null )
				{
					if (listOfMarkups.length > 0)
					{
						for (int i=0; i < listOfMarkups.length; i++)
						{
							if (listOfMarkups[i] != markup)
							{
								if (listOfMarkups[i].getName().equals(markup.getName()))
								{
									vueBean.getMarkupBean().deleteMarkup(listOfMarkups[i]);
					    			vueBean.getMarkupBean().repaint();
									break;
								}
							}
						}
					}
				}
			}

    		// Stored markups return their CSI_DocName value and exports return the path. If
    		// reading the name throws, the code falls through to the cannot-save message and null,
    		// even though the write succeeded.
    		try
    		{
    			if (!mcp.getName().equals("EXPORT"))
    			{
    				return mcp.getSinglePropertyValue("CSI_DocName");
    			}
    			else
    			{
    				return mcp.getValue();
    			}
    		}
    		catch (Exception e)
    		{
    			Messages.error("Error getting file name", e);
    		}

	    }

        // Reached when writeMarkupTo fails or the name cannot be read.
        MarkupDialogs.showMessage(getFrame(),
    			 Resources.loadDialogString("MARKUP_CANNOT_SAVE"),
    			 Resources.loadFrameString("JVUE_SHORTNAME"), 0);

	    return null;
	}

	/**
	 * Applies the current Markup policy to the property passed as
	 * argument, removing some properties if applicable.
	 *
	 * @param docID DocID where the current Markup policy will be applied.
	 * @return DocID after Markup policies were applied.
	 */
	private Property applyMarkupPolicy(Property docID)
	{
        // Without a policy the property comes back unchanged. Otherwise each child is passed
        // through filterEditGui in the array getChildren returned, and a new property is built
        // around it.
        VueBean currentBean = getCurrentBean();
        MarkupPolicy markupPolicy = currentBean.getController().getMarkupPolicy(false);
        if (markupPolicy != null)
        {
			Property [] edits = docID.getChildren();
			for (int i=0; i < edits.length; i++)
			{
				edits[i].getName();
				edits[i] = filterEditGui(edits[i],markupPolicy);
			}

			docID = new Property(docID.getName(), docID.getValues(), edits);
        }
		return docID;
	}


	/**
	 * Generates an equivalent Property to the one in parameter, but without
	 * some portions depending on the markup policies.
	 */
	private Property filterEditGui(Property edit, MarkupPolicy markupPolicy)
	{
		// Only children named "Edit" that have children are filtered. Each child is cast to
		// GUIElement, and policy keys are built as the prefix plus "." plus the element ID, with
		// "." plus a value appended for per-value checks.
		if (!"Edit".equals(edit.getName()))
		{
			return edit;
		}

		Property [] children = edit.getChildren();
		if (children == null)
		{
			return edit;
		}

		String prefix = "FilterAttrFromGUI.Edit";

		for(int i=0; i < children.length; i++)
		{
			GUIElement elem = (GUIElement) children[i];

			if ( elem instanceof GUIElementEdit)
			{
				// Is this Edit allowed without asking the user.
				if ( markupPolicy.isActionAllowed(prefix+"."+elem.getID(),"",false))
				{
					// Rebuilt with the same ID, label and default value, and with the final flag
					// set to true.
					children[i] = new GUIElementEdit(elem.getID(),elem.getLabel(),
							elem.getDefaultValue(),true);
				}
			}
			else if ( elem instanceof GUIElementCombo || elem instanceof GUIElementList)
			{
				// Removed all Value that are safetied by the Policy
				String fullPrefix = prefix+"."+elem.getID();
				String [] newValues;
				String [] values = elem.getValues();
				String [] allowedValues = null;
				// If the whole field is allowed, the value list becomes empty. Otherwise a value
				// is kept only when its own key is not allowed. For example, with values A, B and
				// C and only "FilterAttrFromGUI.Edit.Type.B" allowed, A and C remain.
				if ( markupPolicy.isActionAllowed(fullPrefix,"",false))
				{
					newValues = new String[0];
				}
				else
				{
					ArrayList tmp = new ArrayList(values.length);
					for(int j=0; j < values.length; j++)
					{
						if (!markupPolicy.isActionAllowed(fullPrefix+"."+values[j],"",false))
						{
							// Add the value to the ones allowed
							tmp.add(values[j]);
						}
					}

					newValues = (String []) tmp.toArray(new String[tmp.size()]);
				}

				// Correction the default Value
				String defVal = elem.getDefaultValue();
				// A default value no longer in the list is replaced by the first remaining value,
				// or by null when none remain.
				if (defVal != null)
				{
					boolean found = false;
					for(int j=0; j < newValues.length; j++)
					{
						if (defVal.equals(newValues[j]))
						{
							found = true;
							break;
						}
					}

					if (!found)
					{
						defVal = newValues.length > 0 ? newValues[0]: null;
					}
				}


				String label = elem.getLabel();
				String id = elem.getID();
				// The element is rebuilt as the same kind, combo or list, with the filtered values
				// and the negated editable flag passed as the last argument.
				if (children[i] instanceof GUIElementCombo)
				{
					children[i] = new GUIElementCombo(id,label,defVal,newValues,!elem.isEditable());
				}
				else
				{
					children[i] = new GUIElementList(id,label,defVal,newValues,!elem.isEditable());
				}
			}
		}

		return new Property(edit.getName(), edit.getValues(), children);
	}

	/**
	 * Exports the specified markup to the specified VueBean.
	 * @param vueBean The specified VueBean to which the markup is to be exported.
	 * @return false on failure.
	 */
	public boolean exportMarkup(VueBean vueBean, Markup markup)
	{
		Property mcp = null;
	    if (vueBean == null || markup == null)
	    	return false;

	    // Unlike saveMarkupInternal, this path passes true to the save dialog, skips policy
	    // filtering and the replace prompt, and takes no lock.
	    mcp = MarkupDialogs.showSaveDialog(getFrame(), markup, SAVE_MARKUP_FILE_AS_KEY, MarkupDialogs.getSaveProperty(vueBean), true);
	    if (mcp == null)
	    {
	    	return false;
	   	}

	    if (mcp.getName() != "EXPORT")
	    {
        	mcp = MarkupDialogs.resolveSaveProperty(vueBean, mcp);
	    }

		return writeMarkupTo(vueBean, markup, mcp);
	}

	private boolean writeMarkupTo(VueBean vueBean, Markup markup, Property mcp)
	{
    	if(mcp == null)
    		return false;

    	OutputStream outputStream = null;

		// An EXPORT target is a file stream at the given path; any other target is an in-memory
		// buffer that the bean stores below. If the file cannot be opened, a save error is
		// reported.
		if (mcp.getName() == "EXPORT")
		{
			try
			{
				outputStream = new FileOutputStream(mcp.getValue());
			}
			catch (IOException e)
			{
				Messages.debugMsg(5, "Errot while creating export file", e);
			}
		}
		else
		{
    		outputStream = new ByteArrayOutputStream();
		}

		if (outputStream == null)
		{
			MarkupDialogs.reportSaveError(vueBean, mcp);
			return false;
		}
		// The bean's writeMarkup takes no markup argument, so the target markup is made active
		// first.
		vueBean.getMarkupBean().setActiveMarkup(markup);

        MarkupEntity transcriptNote = null;
        try
        {
            CollaborationBean clbBean = getCurrentBean().getCollaborationBean();
            // When the current bean's collaboration user is host, a hidden transcript note is
            // added while the markup is written. The finally block removes it and clears the
            // hidden-operation flag, so only the saved output contains it.
            if(clbBean != null && clbBean.isHost())
            {
            	vueBean.getMarkupBean().setProperty("HIDDEN_ENTITY_OPERATION", Boolean.TRUE);
                transcriptNote = addTranscriptNote();
            }

            vueBean.getMarkupBean().writeMarkup((OutputStream)outputStream);
            outputStream.close();
        }
        catch (Exception e)
        {
            // Any write or close failure returns false without reporting here; the caller shows
            // the cannot-save message.
            return false;
        }
        finally
        {
            if(transcriptNote != null)
            {
                vueBean.getMarkupBean().removeMarkupEntity(transcriptNote);
                vueBean.getMarkupBean().setProperty("HIDDEN_ENTITY_OPERATION", null);
            }
        }

        if (mcp.getName() == "EXPORT")
    	{
			String mfTo = (String) mcp.getValue();
			// The FORMAT child's value is parsed as an integer. Any nonzero value converts the
			// exported file in place; 0 keeps the written format.
			Property [] fChild = mcp.getChildrenWithName("FORMAT");
			if (fChild != null && fChild.length > 0)
			{
				String fmt =  fChild[0].getValue();
				int iFmt = (new Integer(fmt)).intValue();
				if (iFmt != 0) // not the default format
				{
					convertMarkupFile(mfTo, iFmt);
				}
			}

    		vueBean.getMarkupBean().notifyMarkupChanged();
    		return true;
    	}
    	else
    	{
    		// The bean stores the buffer and returns the new location property. The markup takes
    		// that property and its name, is marked unmodified, and listeners are notified. A null
    		// result reports a save error.
    		Property newName = vueBean.writeMarkup(mcp, (ByteArrayOutputStream)outputStream);
    		if(newName != null)
            {
        		markup.setProperty(newName);
                String name = MarkupDialogs.getMarkupName(newName);
                if(name != null)
                	markup.setName(name);
                markup.setModified(false);
                vueBean.getMarkupBean().notifyMarkupChanged(11, markup);
    	    	vueBean.getMarkupBean().notifyMarkupChanged();
            	return true;
    		}
    		else
    		{
    			MarkupDialogs.reportSaveError(vueBean, mcp);
    		}
    	}

		return false;
	}

	private void convertMarkupFile(final String mkpFile, final int format)
	{
		// The conversion runs as a job on the current bean's root group while the cancel dialog is
		// shown. The job closes the dialog when it finishes unless the user cancelled, and a
		// cancel cancels the job.
		final CancelDialog dlg = new CancelDialog(getFrame(), "CONVERT_MARKUP", "CONVERT_MARKUP_WAIT_MSG");
		Job convertTask = new Job("Convert Markup")
		{
			public void doWork()
			{
				MarkupConvertOptions cop = new MarkupConvertOptions();
				cop.setTargetFormat(format);

				try
				{
					InputStream converted = getCurrentBean().getController().convertMarkup(mkpFile, null, cop);
					// Make a filename
					if (converted != null)
					{
						// The converted stream overwrites the same file, copied in 1024-byte
						// chunks. The loop stops at end of stream (-1) or on a zero-length read.
						// I/O errors are only printed.
						File toFile = new File(mkpFile);
						FileOutputStream cvout = new FileOutputStream(toFile);

						int b;
						byte [] buf = new byte[1024];
						b = converted.read(buf);
						while (b > 0)
						{
							cvout.write(buf, 0, b);
							b = converted.read(buf);
						}
						cvout.close();
					}

					if (converted != null)
					{
						converted.close();
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					if (!dlg.isCanceled()) {
						dlg.close();
					}
				}
			}
		};

		getCurrentBean().getRootJobGroup().add(convertTask);

		dlg.show();
		if ( dlg.isCanceled())
		{
			convertTask.cancel();
		}
	}

	private boolean importMarkupProperty(VueBean vueBean, Property filename)
	{
		// Reads and activates the markup; success means a markup came back.
		Markup markup = readMarkupFromProperty(vueBean, filename, true);
        return markup != null ;
        }

    private Markup readMarkupFromProperty(VueBean vueBean, Property filename, boolean activate)
	{
        MarkupBean markupBean = vueBean.getMarkupBean();

    	InputStream is = null;

    	String name = null;
        // An IMPORT property names a local file and gets the untitled name. A missing file raises
        // a FILE_NOTFOUND error event (9002) and leaves the stream null, so null is returned
        // below.
        if (filename.getName() == "IMPORT")
		{
    		try
			{
    			is = new FileInputStream(filename.getValue());
    			name = newMarkupFileName(vueBean);
			}
    		catch (FileNotFoundException e)
			{
    			Messages.debugMsg(5, "Error while opening markup file for import", e);
    			VueErrorState es = new VueErrorState();
    			es.push("FILE_NOTFOUND");
    			es.setErrorDetail(e);
    			vueBean.notifyVueEvent(4, 9002, es);
			}
		}
        else
        {
            is = vueBean.readMarkup(filename);
            name = MarkupDialogs.getMarkupName(filename);
        }

        Markup markup = readMarkupStream(markupBean, is, filename, name, activate);
        if(markup == null)
        	return null;

        // The active markup remembers where it came from, so later saves go back there. An IMPORT
        // property makes saveMarkupInternal ask for a target instead.
        if(activate)
        	markupBean.getActiveMarkup().setProperty(filename);

		try
		{
			// If closing fails, an activated markup is removed again and null is returned.
			is.close();
        }
		catch (IOException e)
		{
        	if(activate)
        		markupBean.deleteMarkup(markupBean.getActiveMarkup());
        	return null;
		}
        return markup;
	}

    private Markup readMarkupStream(MarkupBean markupBean, InputStream is, Property filename,
    		String name, boolean activate)
	{
	    if (is == null)
	    {
	    	return null;
		}

    	Markup markup = null;
		try
		{
			// When activating, the markup gets its name and read-only state. A read-only property
			// wins; otherwise the policy's "EditMarkup" check on the name decides, and with no
			// policy the markup stays editable.
			markup = markupBean.readMarkup(is, activate);
			if(activate)
			{
				markup.setName(name);
				boolean readOnly = MarkupDialogs.isReadOnly(filename);
				if(!readOnly)
				{
					MarkupPolicy markupPolicy = getCurrentBean().getController().getMarkupPolicy(false);
					//no policies read only is false
					if(markupPolicy != null)
						readOnly = !markupPolicy.isActionAllowed("EditMarkup", name);
				}

				markup.setReadOnly(readOnly);
			}
        }
		catch (IOException e)
		{
        	Messages.debugMsg("Error while opening markup", e);
        	if(activate)
        		markupBean.deleteMarkup(markupBean.getActiveMarkup());
        	return null;
        }
        return markup;
	}

    /**
     * This method should be called to get access to the underlying markup file
     * in cases where we don't want to pollute the markup bean.
     *
     * @param vueBean
     * @param filename
     *
     * @return markup file or null on failure
     */
    public MarkupFile getMarkupFile(VueBean vueBean, Property filename)
	{
    	// Opens the same sources as readMarkupFromProperty, but loads them into a standalone
    	// MarkupFile and leaves the markup bean untouched. The stream is wrapped in a
    	// ConvertedInputStream, and the original stream is closed on success.
    	InputStream is = null;
    	if (filename.getName() == "IMPORT")
		{
    		try
			{
    			is = new FileInputStream(filename.getValue());
			}
    		catch (FileNotFoundException e)
			{
    			Messages.debugMsg(5, "Error while opening markup file for import", e);
			}
		}
        else
        {
            is = vueBean.readMarkup(filename);
        }

        if(is == null)
	    	return null;

		ConvertedInputStream cin = new ConvertedInputStream(is);
    	MarkupFile file = null;
		try
		{
			file = new MarkupFile();
			file.load(cin);

			is.close();

			return file;
        }
		catch (IOException e)
		{
        	Messages.debugMsg("Error while opening markup", e);
        }
		return null;
    }

	private MarkupConverter[] createMarkupConverters()
	{
        // Four converters in a fixed order; the document converter is given the current file's
        // name.
        String filePath = getCurrentBean().getFileInfo().getFileName();
		return new MarkupConverter[]
		{
		    new NativeMarkupConverter(),
			new CompactMarkupConverter(),
			new LegacyMarkupConverter(),
			new DocumentMarkupConverter(filePath)
		};
	}

    /**
     * Enables/disables collaboration.
     * @param enabled true to enable collaboration, false to disable.
     */
    public void setCollaborationEnabled(boolean enabled)
    {
    	setCollaborationEnabledInternal(enabled, null);
    }

    void setCollaborationEnabledInternal(boolean enabled, ClbBeanID clbBeanID)
    {
		// The parent frame's active collaboration bean is passed along, so a child frame's bean is
		// linked to it.
		VueFrame parentFrame = getFrame().getParentFrame();
		CollaborationBean parentClbBean = null;
		if(parentFrame != null)
			parentClbBean = parentFrame.getActiveVueBean().getCollaborationBean();

        VueBean vueBean = getCurrentBean();
		
		vueBean.setCollaborationEnabled(parentClbBean, clbBeanID, enabled);
        CollaborationBean clbBean = vueBean.getCollaborationBean();
        if(clbBean != null)
        {
        	clbBean.setClbEventBroadcaster(getFrame().getClbEventBroadcaster());
    		// Yes answers "true", no answers "false", and any other dialog result answers "".
    		clbBean.setInputHandler(new InputHandler()
		    							{
											public String ask(String dialogTextID)
											{
	    										String yes = Resources.loadDialogString("YES");
	    										String no = Resources.loadDialogString("NO");
	    										String message = Resources.loadFrameString(dialogTextID);
	    										Object[] options = new Object [] {yes, no};

												switch(MarkupDialogs.showOptionDialog(getCurrentBean(),
    																	   message,
    																	   Resources.loadFrameString("JVUE_SHORTNAME"),
    																	   0,
    																	   3,
    																	   null,
    																	   options,
    																	   options[0]))
												{
													case 0: return "true";
													case 1: return "false";
												}
												return "";
	    									}
    	 								});
        }

		// If the parent is in a session, the child joins the same session with the parent's
		// observer status and -1 recent events.
		if(parentClbBean != null && clbBean != null && parentClbBean.isInSession())
		{
			CollaborationSessionID clbSessionID = parentClbBean.getSessionInfo().getSessionID();
			clbBean.joinSession(clbSessionID, null, parentClbBean.isObserver(), -1);
		}
    }

    void joinSessionFromProperties(String info)
    {
		// The session ID is created only when the first of its three keys appears, so it stays
		// null when none is present. Subject defaults to "No subject", and the session is private
		// only when the type equals "private" in any case. A property that fails to parse is
		// logged and skipped, and the session starts only when parsing gave a list.
		Property props[] = Util.parsePropertyString(info);
	    CollaborationSessionID clbSessionID = null;
	    String subject = "No subject";
	    String type  = null;
	    User users[]   = null;
	    boolean isPrivate = false;
		if(props != null)
		{
			for(int i = 0; i < props.length; i++)
			{
			    Property prop = props[i];
			    try
			    {
                    if("CSI_ClbSessionID".equals(prop.getName()))
    	    	    {
					    String sessionID = (String) prop.getValue();
						if(clbSessionID == null)
						    clbSessionID = new CollaborationSessionID();
						clbSessionID.setDMSSessionID(sessionID);
	    	    	}
    			    else if("CSI_ClbDMS".equals(prop.getName()))
    			    {
    				    String dmsType = (String) prop.getValue();
						if(clbSessionID == null)
						    clbSessionID = new CollaborationSessionID();
    					clbSessionID.setDMSInfo(new DMSInfo(dmsType));
    				}
    			    else if("CSI_ClbSessionData".equals(prop.getName()))
    				{
    					String sessionData = (String) prop.getValue();
						if(clbSessionID == null)
						    clbSessionID = new CollaborationSessionID();
						clbSessionID.setSessionData(sessionData);
    				}
    				else if("CSI_ClbSessionSubject".equals(prop.getName()))
    				{
    					subject = (String) prop.getValue();
    				}
    				else if("CSI_ClbSessionType".equals(prop.getName()))
    				{
    					type = (String) prop.getValue();
    					isPrivate = "private".equalsIgnoreCase(type);
    				}
    				else if("CSI_ClbUsers".equals(prop.getName()))
    				{
    					String userList = (String) prop.getValue();
    					users = Util.parseUserListString(userList);
    				}
				}
			    catch(Exception e)
			    {
				    Messages.debugMsg("Exception while parsing properties", e);
			    }
			}
			initCollaborationSession(clbSessionID, subject, users, isPrivate,
									 null, null, null, false, null);
		}
    }

    /**
     * Initiates a collaboration session.
     * <p>This method is only used internally.</p>
     * @param clbSessionID The session ID.
     * @param subject The subject to be used for the session.
     * @param users The users of the session.
     * @param isPrivate true if the session is private.
     * @param sessionData The session data.
     * @param layerColors Colors for layers.
     * @param customProperties (Optional) markup property to open in the session or null
     * @param autoActivateMarkup whether to activate the markup opened in the session
     * @param colorByUsers coloring flags for the session users.
     */
    public void initCollaborationSession(CollaborationSessionID clbSessionID, String subject,
    				User[] users, boolean isPrivate, byte[] sessionData, Object layerColors, 
					Property customProperties, boolean autoActivateMarkup, boolean[] colorByUsers)
    {
		// When no colors are given, the profile's layer colors from ClbActionInitSession are
		// converted one by one to Windows RGB ints and passed on as an int array.
		if (layerColors == null)
		{
			ClbActionInitSession action = new ClbActionInitSession();
			action.setFrame(getFrame());
			Color[] layerColorsArr = action.getProfileLayerColor();
			int[] winLayerColorsArr = new int[layerColorsArr.length];
			for (int i = 0; i < layerColorsArr.length; i++)
			{
				winLayerColorsArr[i] = Util.jToWinRGB(layerColorsArr[i]);
			}
			layerColors = winLayerColorsArr;
		}

        CollaborationBean clbBean = getCurrentBean().getCollaborationBean();
        if(clbBean != null)
        {
           	// An empty or null user list becomes just this bean's own user. users[0] is then
           	// passed as the host argument, so the first listed user is treated as host.
           	if (users == null || users.length == 0)
			{
           		users = new User[] { clbBean.getUser() };
			}

        	DocID docID = getCurrentBean().getDocID();
        	// Without an open document, the session is not started.
        	if(docID == null)
        	{
        		Messages.error("Trying to initiate collaboration session without file set.");
        		return;
        	}

        	CollaborationSessionInfo sessionInfo =
        		new CollaborationSessionInfo(clbSessionID, subject, docID, users[0], users, isPrivate, layerColors);
			// The user limit comes from the profile's "collaboration" section, "MaxUsers", and
			// defaults to Integer.MAX_VALUE.
			sessionInfo.setMaxUsers(getFrame().getProfile().getInteger("collaboration", "MaxUsers", Integer.MAX_VALUE));
			sessionInfo.setColorByUsers(colorByUsers);
        	clbBean.initSession(sessionInfo, sessionData);
            // After init, markup user data and the broadcaster are wired up and the optional
            // markup is opened in the session.
            MarkupBean markupBean = getCurrentBean().getMarkupBean();
			if(markupBean != null)
			{
				initMarkupUserData(markupBean);
				markupBean.setMarkupBroadcaster(getFrame().getMarkupBroadcaster());
				openMarkupInClbMode(customProperties, autoActivateMarkup);
			}

			if(clbBean.isInSession())
			{
                // Child frames are brought into the session only when this bean actually entered
                // it.
                refreshChildFrames();
			}
        }
        else
        {
        	Messages.debugMsg("Collaboration is not enabled");
        }
    }

    private void refreshChildFrames()
    {
        // Each child re-enables collaboration, which joins the parent's session, and then does the
        // same for its own children.
        VueFrame[] childFrames = getFrame().getChildFrames();
        if(childFrames != null && childFrames.length > 0)
        {
            for(int i = 0; i < childFrames.length; i++)
            {
                childFrames[i].getVueController().setCollaborationEnabledInternal(true, null);
                childFrames[i].getVueController().refreshChildFrames();
            }
        }
    }

    boolean joinSessionFromInfo(String info)
    {
		// Only the three session-ID keys are read here. With none present, the join is tried with
		// a null ID.
		Property props[] = Util.parsePropertyString(info);
	    CollaborationSessionID clbSessionID = null;
		if(props != null)
		{
			for(int i = 0; i < props.length; i++)
			{
			    Property prop = props[i];
			    try
			    {
                    if("CSI_ClbSessionID".equals(prop.getName()))
    	    	    {
					    String sessionID = (String) prop.getValue();
						if(clbSessionID == null)
						    clbSessionID = new CollaborationSessionID();
						clbSessionID.setDMSSessionID(sessionID);
	    	    	}
    			    else if("CSI_ClbDMS".equals(prop.getName()))
    			    {
    				    String dmsType = (String) prop.getValue();
						if(clbSessionID == null)
						    clbSessionID = new CollaborationSessionID();
    					clbSessionID.setDMSInfo(new DMSInfo(dmsType));
    				}
    			    else if("CSI_ClbSessionData".equals(prop.getName()))
    				{
    					String sessionData = (String) prop.getValue();
						if(clbSessionID == null)
						    clbSessionID = new CollaborationSessionID();
						clbSessionID.setSessionData(sessionData);
    				}
				}
			    catch(Exception e)
			    {
				    Messages.debugMsg("Exception while parsing properties", e);
			    }
			}
		}

		return joinCollabSession(clbSessionID, null);
    }

	boolean joinCollabSession(CollaborationSessionID clbSessionID, byte[] sessionData	)
	{
        // Joins as a non-observer with -1 recent events. Success means session info exists
        // afterwards.
        joinCollaborationSession(clbSessionID, sessionData, false, -1);
    
		CollaborationBean clbBean = getCurrentBean().getCollaborationBean();
		return clbBean != null && clbBean.getSessionInfo() != null;
	}

    /**
     * Joins the specified session.
     * <p>This method is only used internally.</p>
     * @param clbSessionID The session ID.
     * @param collaborationData any additional collaboration data supported by the collaboration
     * module. Can be null.
     * @param observer flag indicating whether or not to join in the observe-only mode
     * @param maxRecentEvents the maximum number of events to return.
     *
     * @return The CollaborationSessionInfo object for the specified session.
     */
    public CollaborationSessionInfo joinCollaborationSession(CollaborationSessionID clbSessionID,
    								byte[] collaborationData, boolean observer, int maxRecentEvents)
    {
        CollaborationBean clbBean = getCurrentBean().getCollaborationBean();
        if(clbBean != null)
        {
        	// The join result is returned even when no session info was set; markup wiring happens
        	// only when the bean is in a session.
        	CollaborationSessionInfo sessionInfo =
                clbBean.joinSession(clbSessionID, collaborationData, observer, maxRecentEvents);

        	if (clbBean.getSessionInfo() != null)
        	{
	        	MarkupBean markupBean = getCurrentBean().getMarkupBean();
				if(markupBean != null)
				{
					initMarkupUserData(markupBean);
					markupBean.setMarkupBroadcaster(getFrame().getMarkupBroadcaster());
				}
        	}
            return sessionInfo;
        }
        else
        {
        	Messages.debugMsg("Collaboration is not enabled");
        }
        return null;
    }

    /**
     * Invites user to collaboration session.
     * <p>This method is only used internally.</p>
     * @param users The users to invite.
     */
    public void inviteCollaborationUsers(User[] users)
    {
    	// Without a collaboration bean, only a debug message is logged.
    	if(getCurrentBean().getCollaborationBean() != null)
    	{
    		getCurrentBean().getCollaborationBean().inviteUsers(users);
    	}
        else
        {
        	Messages.debugMsg("Collaboration is not enabled");
        }
    }

    /**
     * Leaves the collaboration session.
     * <p>This method is only used internally.</p>
     */
    public void leaveCollaborationSession()
    {
    	CollaborationBean clbBean = getCurrentBean().getCollaborationBean();
    	if(clbBean != null)
    	{
			boolean ok = true;
			boolean isHost = clbBean.isHost();
			String msg = null;
			// A host first saves modified markups with cancel allowed; a null result aborts
			// leaving entirely. On success, the markups of child frames are saved as well.
			if (isHost)
			{
				msg = saveModifiedMarkupsInternal(true);
                ok = msg!=null ;
                if (ok)
                {
                	saveChildMarkups();
                }
			}
			if (ok)
			{
				if (isHost)
				{
	                byte[] chatTranscript = null;
			        try
			        {
			            CollaborationSessionInfo sessionInfo = clbBean.getSessionInfo();
			            // Only DMS sessions get a transcript: the header plus every session event
			            // line, as bytes. A failure leaves the transcript null and the session is
			            // still closed.
			            if(sessionInfo != null && sessionInfo.getSessionID().isDMS())
			            {
			                StringBuffer buffer = buildSessionInfoText(sessionInfo);
    	                    RemoteEvent[] events = clbBean.getCheckPoint().getSessionRemoteEvents();
			                buffer = appendEventLines(buffer, events);
			                chatTranscript = Util.stringToBytes(buffer.toString(), true);
			            }
			        }
			        catch(Exception e)
			        {
			            Messages.debugMsg("Failed to create chatTranscript");
			        }

					// msg is the saved markup name, or "" when nothing was saved.
					clbBean.closeSession(msg, chatTranscript);
				}
				else
					clbBean.leaveSession();

                // Child frames are removed after either a host close or a plain leave.
                getFrame().removeAllChildFrames();
			}
    	}
        else
        {
        	Messages.debugMsg("Collaboration is not enabled");
        }
    }
    
    private void saveChildMarkups()
    {
    	// Each child frame that has a collaboration bean saves without a cancel option, and then
    	// its own children are handled the same way.
    	VueFrame[] views = getFrame().getChildFrames();
    	
    	if (views != null && views.length >= 0)
    	{
    		for (int i = 0; i < views.length; i++)
    		{
    			if (views[i].getActiveVueBean().getCollaborationBean() != null)
    			{
    				views[i].getVueController().saveModifiedMarkups(false);
    				views[i].getVueController().saveChildMarkups();
    			}
    		}
    	}
    	
    }


    private StringBuffer buildSessionInfoText(CollaborationSessionInfo sessionInfo)
    {
        StringBuffer buffer = new StringBuffer();
        // The header lists title, host, start time, end time (taken as now), tab-indented
        // participants, and a final chat-transcript heading line.
        buffer.append(Resources.loadFrameString("CLBINFO")+"\n");
        buffer.append(Resources.loadFrameString("CLBINFO_SUBJECT"));
        buffer.append(" " + sessionInfo.getTitle()+"\n");
        buffer.append(Resources.loadFrameString("CLBINFO_HOST"));
        buffer.append(" " + sessionInfo.getHost().getDisplayName()+"\n");
        buffer.append(Resources.loadFrameString("CLBINFO_STARTED"));
        buffer.append(" " + dateFormat.format(new Date(sessionInfo.getStartTime()))+"\n");
        buffer.append(Resources.loadFrameString("CLBINFO_ENDED"));
        buffer.append(" " + dateFormat.format(new Date(System.currentTimeMillis()))+"\n");
        buffer.append(Resources.loadFrameString("CLBINFO_PARTICIPANTS")+"\n");
        User[] users = sessionInfo.getUsers();
        if(users != null)
        {
	        for(int i = 0; i < users.length; i++)
	        {
	            buffer.append("\t"+users[i].getDisplayName()+"\n");
	        }
	    }
        buffer.append("\n"+Resources.loadFrameString("CLBINFO_CHATTRANSCRIPT")+"\n");
        return buffer;
    }

    private MarkupEntity addTranscriptNote()
    {
        VueBean vueBean = getCurrentBean();
        // Called only for hosts. No session info means no note.
        CollaborationSessionInfo sessionInfo = vueBean.getCollaborationBean().getSessionInfo();
        if(sessionInfo == null)
        	return null;

        try
        {
            StringBuffer buffer = buildSessionInfoText(sessionInfo);
            // The note holds only the events from the last set-file event on, written as RTF with
            // each sender's name in its layer colour.
            RemoteEvent[] events = getRecentEvents();
            byte[] rtfData = buildTranscriptRtf(buffer, events);
            PAN_CtlRange range = vueBean.getPageSize();
            // For file type 2 the Y range is swapped before its minimum corner is used as the note
            // position.
            if(vueBean.getFileType() == 2)
            	range.swapY();
            NoteSpec spec = new NoteSpec(vueBean.getMarkupBean(), range.min, null, rtfData);
            spec.setFont(Graphics2DFactory.getDefaultFont());
            MarkupEntity note = vueBean.getMarkupBean().createMarkupEntity(spec);
            ((MarkupEntityImpl)note).setVisible(false);
            // The note is made invisible and appended at index -1.
            vueBean.getMarkupBean().addMarkupEntity(note, -1);
            return note;
        }
        catch(Exception e)
        {
       		// A failure is reported and null returned, so writeMarkupTo still writes the markup
       		// without a transcript.
       		Messages.error("Failed to save chat transcript", e);
        	return null;
        }
    }

	boolean confirmLeaveSession()
	{
		CollaborationBean clbBean = getCurrentBean().getCollaborationBean();
		// Only an in-session participant who is not the controller is asked. Answering OK (0)
		// leaves the session and returns true; any other answer returns false. Everyone else gets
		// true with no prompt.
		if (clbBean != null &&
			clbBean.isInSession() &&
			!clbBean.isController())
		{
			int res = showConfirmDialog(MarkupDialogs.getFrameString("CLB_ENDINGSESSION"));
			if(res != 0)
				return false;
			leaveCollaborationSession();
		}
		return true;
	}

	private int showConfirmDialog(String msg)
	{
		String title = MarkupDialogs.getFrameString("JVUE_SHORTNAME");

		String ok = com.melsanor.util.Resources.getText(MarkupDialogs.getDialogString("OK"));
		String cancel = com.melsanor.util.Resources.getText(MarkupDialogs.getDialogString("CANCEL"));
		Object[] options = new Object [] { ok, cancel };

        // Returns the chosen option index, where 0 is OK.
        int result = MarkupDialogs.showOptionDialog(getCurrentBean(), msg, title,
    		2,
  	    		3, null, options, options[0]);
        return result;
	}

	private boolean isWindowsPlatform()
	{
		return JavaVendor.isWindows();
	}

	public String format(RemoteEvent event)
	{
		// Events that are neither message nor state events, and null entries, give null.
		String message = null;
		if(event instanceof RemoteMessageEvent)
		{
			message = formatMessageEvent((RemoteMessageEvent)event);
		}
		else if (event instanceof RemoteStateEvent)
		{
			message = formatStateEvent((RemoteStateEvent)event);
		}
		return message;
	}

	private StringBuffer appendEventLines(StringBuffer buffer, RemoteEvent[] events)
	{
		// A null buffer starts a new one. Null or empty lines are skipped.
		StringBuffer buff = buffer;
		if(buff == null)
			buff = new StringBuffer();
		String eventLine = null;
        for(int i = 0; i < events.length; i++)
        {
        	eventLine = format(events[i]);
        	if(eventLine != null && !eventLine.equals(""))
        		buff.append(eventLine+"\n");
        }
        return buff;
	}

	private byte[] buildTranscriptRtf(StringBuffer buffer, RemoteEvent[] events)
	{
        // Starts the pane in black with the header text. Each event line follows, with its sender
        // prefix in the sender's layer colour when the user data carries a layer.
        CRTFEditorPane textPane = GUIFactory.createRTFEditorPane();
        textPane.setForeground(Color.black);
        if(buffer != null)
        {
        	textPane.append(buffer.toString());
        }

        String eventLine = null;
        Color clr = null;
        User user = null;
        for(int i = 0; i < events.length; i++)
        {
        	eventLine = format(events[i]);
        	// Null from format, including the empty slots left by getRecentEvents, skips the entry
        	// before any event field is read.
        	if(eventLine == null)
        		continue;

        	clr = null;
        	user = getCurrentBean().getCollaborationBean().getUserInSession(events[i].getSourceID());
        	if(user != null && user.getUserData() != null)
        	{
        		PAN_LAYER clbLayer = (PAN_LAYER)user.getUserData();
        		clr = new Color(Util.winToJRGB(clbLayer.getColor()));
        	}

        	if(clr != null)
        	{
            	// The index is checked before it is incremented, so the coloured prefix includes
            	// the colon. For example, "Ann: hi" has its colon at 3, so "Ann:" is coloured and
            	// " hi" stays black.
            	int index = eventLine.indexOf(':');
           		if(index++ > 0)
            	{
            		textPane.append(eventLine.substring(0, index), clr);
            		eventLine = eventLine.substring(index);
            	}
            }

            textPane.append(eventLine+"\n", Color.black);
        }
        return textPane.getRTF();
	}

	private String formatMessageEvent(RemoteMessageEvent event)
	{
		User privateUser = null;
    	// The sender's display name is prefixed when the sender is a known user in the session;
    	// otherwise the bare message is returned.
    	privateUser = getCurrentBean().getCollaborationBean().getUserInSession(event.getSourceID());

		return privateUser == null ? event.getMessage() : privateUser.getDisplayName()+": "+event.getMessage();
    }

    private String formatStateEvent(RemoteStateEvent event)
    {
        String key= null;
        String message = null;
        // Each event code maps to a resource key. Unlisted codes return null, so transcripts skip
        // them. Code 11 gets a key only for non-hosts, so hosts get null for it.
        switch(event.getEvent())
        {
            case 0:
	            key = "CLB_ONLOGONSESSION";
	            break;

	        case 1:
	            key = "CLB_ONLOGOFFSESSION";
	            break;

	        case 3:
	            key = "CLB_ONREQUESTCONTROL";
	            break;

	        case 4:
	            key = "CLB_ONGRANTCONTROL";
	            break;

	        case 10:
	            key = "CLB_ONDENYCONTROL";
	            break;

	        case 9:
	            key = "CLB_ONASSIGNHOST";
	            break;

	        case 11:
	            if(!getCurrentBean().getCollaborationBean().isHost())
	               key = "CLB_ONREQUESTSETFILE";
	            break;

	        case 12:
	            key = "CLB_ONDENYSETFILE";
	            break;

	        case 13:
	            {
	                // Code 13 reads a DocID and an initiator string from the parameter array and
	                // formats them with the current local time.
	                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");
	                String formatted = df.format(new Date());
	                key= "CLB_ONSETFILE";
	                String str = Resources.loadFrameString(key);
	                MessageFormat msgfrm = new MessageFormat(str);
	                Object[] objs = (Object []) event.getParameter();

	                DocID docId = (DocID)objs[0];
                    String collabInitiator = (String)objs[1];
                    message = msgfrm.format(new Object[] {docId.getDocName(), collabInitiator, formatted});
	            }
                break;

	        default:
	            return null;
        }

        if(message == null && key != null)
        {
            message = Resources.loadFrameString(key);
        }
        // When the parameter holds a user, that user's display name is filled into {0}.
        if(message != null)
        {
        	Object parameter = event.getParameter();
        	User user = findUserParameter(parameter);
        	if(user != null)
        	{
	            MessageFormat msgFormat = new MessageFormat(message);
	            Object[] messageArgs = new Object [] {user.getDisplayName()};
	            message = msgFormat.format(messageArgs);
        	}
        }
        return message;
    }

    private User findUserParameter(Object parameter)
    {
        // Accepts a User directly, resolves a UserID through the session, or takes the first User
        // in an Object array; anything else gives null.
        if(parameter instanceof User)
        {
            return (User)parameter;
        }
        
        if(parameter instanceof UserID)
        {
        	return getCurrentBean().getCollaborationBean().getUserInSession(((UserID)parameter).getID());
        }

        if(parameter instanceof Object[])
        {
            Object[] objects = (Object[])parameter;
            for(int i = 0; objects != null && i < objects.length; i++)
            {
                if(objects[i] instanceof User)
                {
                    return (User)objects[i];
                }
            }
        }
        return null;
    }

    private RemoteEvent[] getRecentEvents()
    {
        // Scans back from the last event, stopping at the last state event with code 13 or at
        // index 0. Entries from there to the end are copied into the same slots relative to that
        // index; message events with destinations are left as null. For example, five events with
        // code 13 at index 2 give a three-slot array holding indexes 2 to 4.
        RemoteEvent[] events = getCurrentBean().getCollaborationBean().getCheckPoint().getSessionRemoteEvents();
        int index = events.length - 1;
        while(index > 0)
        {
            if((!(events[index] instanceof RemoteMessageEvent) ||
                (((RemoteMessageEvent)events[index]).getDestinationIDs() == null)) &&
               ((events[index] instanceof RemoteStateEvent) &&
                (events[index].getEvent() == 13)))
            {
                break;
            }
            index--;
        }

        RemoteEvent[] recentEvents  = new RemoteEvent[events.length - index];
        for(int i = index; i < events.length; i++)
        {
            if((events[i] instanceof RemoteMessageEvent) &&
               (((RemoteMessageEvent)events[i]).getDestinationIDs() != null))
            {
                continue;
            }
            recentEvents[i - index] = events[i];
        }

        return recentEvents;
    }

    public void closeDocument()
    {
    	VueBean vueBean = getCurrentBean();
        CollaborationBean clbBean  = vueBean.getCollaborationBean();
        // A document cannot be closed during a session. Otherwise compare mode is left and, in
        // markup mode, modified markups must be saved or declined first; a cancel keeps the file
        // open.
        if(clbBean != null && clbBean.isInSession())
    	{
    			Messages.debugMsg("Cannot close document during collaboration session");
    			return;
    	}
        exitCompareMode();
  		if ((!vueBean.isMarkupModeEnabled()) || saveModifiedMarkups())
  			vueBean.closeFile();
    }

    public void import3DFile(String fileName, HMatrix hmatrix)
    {
        VueBean vueBean = getCurrentBean();
        if (vueBean == null)
        {
            return;
        }

		// The imported file's DocID inherits the bean's DMS info. An unsupported format is logged
		// and skipped, and the matrix is applied only when an entity was created.
		DocID docID = new DocID(fileName);
        DMSInfo dmsInfo = vueBean.getDMSInfo();
        if (dmsInfo != null)
            docID.setDMSInfo(dmsInfo);

        PAN_CtlImportFile importFile = new PAN_CtlImportFile(docID);
        VueEntity vueEntity = null;
        try
        {
	        vueEntity = vueBean.getController().get3DController().import3DFile(importFile);
        }
        catch (UnsupportedFormatException e)
        {
	        Messages.debugMsg("Failed to import 3D file");
        }
        if (vueEntity != null)
        {
	        vueEntity.getEntityTransform().setUserTransform(hmatrix);
        }
    }

	DropTarget createDropTarget(final VueBean vueBean)
	{
		// Only the first file of the first Java file-list flavor is used. The target bean is made
		// active, and the file is opened as a queued job without keeping source markup. The drop
		// is marked complete whether or not the file exists.
		DropTargetAdapter adapter = new DropTargetAdapter()
		{
			public void drop(DropTargetDropEvent dro)
			{
				try
				{
			        Transferable t = dro.getTransferable();
			        DataFlavor[] flavors = t.getTransferDataFlavors();
			        for(int i=0;i<flavors.length;i++)
			        {
	                    if(flavors[i].isFlavorJavaFileListType())
	                    {
		                	dro.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		                	List list = (List)t.getTransferData(flavors[i]);
		                	if(list.size() > 0)
		                	{
			                	File f = (File)list.get(0);
			                	if(f.exists())
			                	{
			                        if(getCurrentBean() != vueBean)
			                        	getFrame().getActiveView().setActiveBean(vueBean);
			                		setFile(new DocID(PathUtil.normalizePath(f.getPath())), true, false);
			                	}
		                	}
		                	dro.dropComplete(true);
		                	return;
	                    }
			        }
			    }
			    catch(Exception e)
			    {
			        Messages.error("Failed to open dropped file", e);
			    }
			}
		};

		return new DropTarget(vueBean, adapter);
	}
}
