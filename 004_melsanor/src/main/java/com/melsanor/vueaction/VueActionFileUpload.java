package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.PathUtil;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareView;

import java.awt.FileDialog;

/**
 * <p>Title: VueActionFileUpload </p>
 *
 * <p>Description: File Upload </p>
 */

public class VueActionFileUpload
    extends VueActionMultiMenu {
  /**
   * Created on first use, reused afterwards, and disposed when the action leaves a context.
   */
  FileDialog fileDialog = null;

  // Resource file key represents all resources for the submenus
  private static final String[] resourceKeys = new String[] {
      "FILE_UPLOAD"};

  /**
   * VueActionFileUpload constructor.
   */
  public VueActionFileUpload() {
    // The single FILE_UPLOAD key gives a single menu choice.
    super(null, null, resourceKeys, null);
    setCollaborationEventListener(true);

    setCheckboxes(false);
    setExclusion(false);

  }

  /**
   * <br>Title: addViewToContext.</br>
   * <br>Description: Implemented by subclasses to add their visual component to
   * the supplied context.</br>
   *<br></br>
   * @param context parent object
   * @param viewKey View type key (ie Toolbar)
   */
  public void addViewToContext(Object context, String viewKey) {
    super.addViewToContext(context, viewKey);
    // Enabled whenever it is shown; later file and collaboration events may disable it.
    setEnabled(true);
  }

  /**
   * <br>Title: removeViewFromContext.</br>
   * <br>Description: Implemented by subclasses to remove their visual component
   * from the supplied context.</br>
   *<br></br>
   * @param context parent object
   */
  public void removeViewFromContext(Object context) {
    super.removeViewFromContext(context);
    disposeFileDialog();
  }

  private void createFileDialog() {
    if (fileDialog != null) {
      return;
    }
    String title = Resources.nextPart(loadResourceStringBuffer("OPEN",
	"VueDialog"));

    fileDialog = new FileDialog(getFrame().getTopLevelParentFrame(),
				title,
				FileDialog.LOAD);
    // Modal, so show() blocks until the user chooses or cancels.
    fileDialog.setModal(true);
  }

  private void disposeFileDialog() {
    if (fileDialog != null) {
      if (fileDialog.isVisible()) {
	fileDialog.setVisible(false);
      }
      fileDialog.dispose();
      fileDialog = null;
    }
  }

  /*
   * Performs the fileUpload with the given selection
   */
  public void choiceAction(int index) {
    // The index is not used; every choice opens the same dialog, starting in the last directory
    // used.
    createFileDialog();
    String s = "LASTOPENPATH";
    String path = getProfile().getString("Options", s, "");
    fileDialog.setDirectory(path);
    fileDialog.show();
    // A null file means the user cancelled, so the stored directory is left unchanged.
    if (fileDialog.getFile() == null) {
      return;
    }
    getProfile().addString("Options", s, fileDialog.getDirectory());
    path = fileDialog.getDirectory() + fileDialog.getFile();
    path = PathUtil.normalizePath(path);
    getFrame().getVueController().setFile(new DocID(path), true, false);
  }

  public void onFileEvent(VueEvent event) {

    if (getPerformer() == null) {
      Messages.debugMsg(10,
			"Null performer on file event !!");
      return;
    }
    boolean shouldEnable;
    switch (event.getEvent()) {
      case 18: {
	int fileType = getPerformer().getFileType();
	// File type 0 breaks out before setEnabled, leaving the current state as it is.
	if (fileType == 0) {
	  break;
	}
	shouldEnable = true;
	// In a collaboration session only the controller may upload, and never while the frame has a
	// parent frame.
	if (getPerformer().getCollaborationBean() != null
	    && getPerformer().getCollaborationBean().isInSession()) {
	  shouldEnable = getPerformer().getCollaborationBean().isController();
	  if (getFrame().getParentFrame() != null) {
	    shouldEnable = false;
	  }
	}
	if (fileType == 2
	    || fileType == 1) {
	  try {
	    if (getFrame().getActiveView() instanceof CompareView) {
	      CompareView view = (CompareView) getFrame().getActiveView();
	      if (getPerformer() == view.getOverlayBean()) {
		shouldEnable = false;
	      }
	      else if (getPerformer().is3dPage()) {
		PAN_CtlCompareFile cmp = (PAN_CtlCompareFile)getPerformer().getController().get3DController().getVueEntity().getEntityAttributes().
		getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
		if (cmp != null && cmp.getFirstSet() != null) {
		  shouldEnable = false;
		}
	      }
	    }
	  }
	  catch (Exception e) {}
	}
	setEnabled(shouldEnable);
	break;
      }
      case 7: {
	// The parameter is a resource key naming the warning text.
	showWarningMessage(loadResourceString( (String) event.getParameter()));
	break;
      }
    }
  }

  /**
   * <br>Title: onCollaborationEvent.</br>
   * <br>Description: Respond to collaboration events of interest.</br>
   *<br></br>
   * @param event CollaborationEvent
   */
  public void onCollaborationEvent(CollaborationEvent event) {
    switch (event.getEvent()) {
      case 11:
	// Controller status changed, so only the controller keeps upload enabled.
	setEnabled(getPerformer().getCollaborationBean().isController());
	break;
    }
  }
}
