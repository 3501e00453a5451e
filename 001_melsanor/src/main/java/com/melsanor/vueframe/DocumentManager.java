package com.melsanor.vueframe;

import com.melsanor.clbaction.ClbActionInitSession;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementCombo;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.GUIElementList;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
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
import com.melsanor.markupbean.convert.FileParser;
import com.melsanor.markupbean.convert.InformativeParser;
import com.melsanor.markupbean.convert.MarkupArchiveParser;
import com.melsanor.markupbean.convert.MarkupReader;
import com.melsanor.markupbean.convert.RocketReviewParser;
import com.melsanor.markupbean.convert.TeamcenterParser;
import com.melsanor.util.Java2SecAction;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.CancelDialog;
import com.melsanor.vueaction.dialogs.PrintDialog;
import com.melsanor.vueframe.markup.LayerSetManager;
import com.melsanor.vueframe.markup.MarkupCoordinateSystemManager;
import com.melsanor.vueframe.markup.UserViewSerializer;
import com.melsanor.vueframe.markup.ViewStateSerializer;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.UnsupportedFeatureException;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueErrorState;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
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

/**
 * The DocumentManager class provides all file, printing, markup and
 * collaboration functionalities to the VueFrame.
 */
public class DocumentManager {

  private static final String SAVE_MARKUP_FILE_AS_KEY = "SAVE_MARKUP_FILE_AS";
  private static final String ONLY_PRO_ERROR_KEY = "ERROR_MRKP_ONLYPRO";
  private static final String NON_PRO_MARKUP_MESSAGE =
    "Markup mode is not allowed with non professional versions of AutoVue";

  private final VueFrame frame;
  private final String untitledName = MarkupUtils.getFrameString("UNTITLED");
  private final String zeroName = MarkupUtils.getFrameString("ZERO");
  private final Object lock = new Object();
  /** Date format for collaboration chat history */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
  /** Java printable used for printing */
  private VuePrinter javaPrintable = null;
  /** High res printable used for printing */
  private VuePrinter highResPrintable = null;

  DocumentManager(VueFrame theFrame) {
    if (theFrame == null) {
      throw new IllegalArgumentException("Parent VueFrame must not be null");
    }

    frame = theFrame;
  }

  private VueFrame getFrame() {
    return frame;
  }

  private VueBean getVueBean() {
    return frame.getActiveBean();
  }

  /**
   * Used to synchronize multiple threads using markups.
   * @return lock object for markups
   */
  private Object getLock() {
    return lock;
  }

  /**
   * Checks if a file exists locally.
   * @param fileName file name
   * @return true if the file exists locally, otherwise false
   */
  public final boolean localFileExists(String fileName) {
    return this.getFrame().getActiveBean().getController().localFileExists(fileName);
  }

  /**
   * Exits compare mode and returns to single doc mode.
   */
  public void exitCompareMode() {
    Runnable runnable = new
      UpdateTask(this);
    try {
      if (GUIFactory.getUtilities().isEventDispatchThread()) {
        runnable.run();
      } else {
        GUIFactory.getUtilities().invokeAndWait(runnable);
      }
    } catch (Throwable ex) {
      Messages.error("Failed to exit compare mode", ex);
    }
  }

  /**
   * Reset compare mode.
   */
  public void resetCompareMode() {
    Runnable runnable = new
      PreviewRefreshTask(this);
    try {
      if (GUIFactory.getUtilities().isEventDispatchThread()) {
        runnable.run();
      } else {
        GUIFactory.getUtilities().invokeAndWait(runnable);
      }
    } catch (Throwable ex) {
      Messages.error("Failed to exit compare mode", ex);
    }
  }

  /**
   * Opens a document in the gui through a privileged action.
   * @param theDocID DocID for the document to open
   * @param queue flag passed on to the privileged open action
   * @return true if the file is opened, otherwise false
   */
  public boolean openDocument(DocID theDocID, boolean queue) {
    return ((Boolean) Java2SecAction.doPrivileged(new DocumentOpenAction(this,
      theDocID, queue)
      )).booleanValue();

  }

  /**
   * Opens a document in the gui.
   * @param theDocID DocID for the document to open
   * @param queue add the opening to the job queue if true.
   * @param closeExistingFile close the existing document if true.
   * @return true if the file is opened, otherwise false
   */
  public boolean openDocument(DocID theDocID, boolean queue,
                              boolean closeExistingFile) {
    return openDocument(theDocID, queue, closeExistingFile, false);
  }

  /**
   * Opens a document in the gui.
   * @param theDocID DocID for the document to open
   * @param queue add the opening to the job queue if true.
   * @param closeExistingFile close the existing document if true.
   * @param closeMarkups close the existing markup if true.
   * @return true if the file is opened or queued, otherwise false
   */
  public boolean openDocument(DocID theDocID, boolean queue,
                              boolean closeExistingFile, boolean closeMarkups) {
    if (queue) {
      queueOpenDocument(theDocID, closeExistingFile, closeMarkups);
      return true;
    } else {
      return openDocumentNow(theDocID, closeExistingFile, closeMarkups);
    }
  }

  /**
   * Open the document instantly. Either in calling thread or in job object.
   * @param theDocID DocID for the document to open
   * @param closeExistingFile close the existing document if true.
   * @param closeMarkups close the existing markup if true.
   * @return true if file was opened
   */
  private boolean openDocumentNow(DocID theDocID,
                                  boolean closeExistingFile,
                                  boolean closeMarkups) {
    // Compare mode is left before the frame type is checked, so a caller that closes the existing
    // file ends up on the single-document path below.
    if (closeExistingFile) {
      exitCompareMode();
    }
    if (isCompareFrame()) {
      return openCompareDocument(theDocID);
    } else {
      // leaving preview mode
      if (isPreviewFrame()) {
        resetCompareMode();
        freePrintingResources();
      }
    }
    boolean rc = false;
    VueBean activeBean = getVueBean();
    // Markup mode with a cancelled save prompt aborts the open and returns false before polling is
    // suspended, so nothing has to be resumed.
    if (activeBean.isMarkupModeEnabled() && !hasUnsavedMarkups()) {
      return rc;
    }
    CollaborationBean cb = activeBean.getCollaborationBean();
    // ignore read collaboration events while changing file
    if (cb != null) {
      cb.suspendPolling();
    }
    try {
      boolean closeFile = true;
      if (closeMarkups) {
        String sessionToken = getFrame().getApplet().getCollaborationInfo();
        // The collaboration token is split at its first colon into a command and a property
        // string. For example, "Init:CSI_ClbSessionID=..." gives cmd "init" after lowercasing, and
        // the text after the colon as sessionProps. A token with no colon, or one starting with a
        // colon, gives a null cmd and null props.
        int pos = (sessionToken != null ? sessionToken.indexOf(":") : -1);
        String cmd = null;
        String sessionProps = null;
        if (pos > 0) {
          cmd = sessionToken.substring(0, pos).toLowerCase();
          sessionProps = sessionToken.substring(pos + 1);
        }
        // A join is attempted first, even with null props. Only when no session is joined does an
        // "init" command set the file itself and then start a new session, so the file is in place
        // before initSession reads the DocID.
        if (joinSessionFromProperties(sessionProps)) {
          try {
            // The one-second pause gives the joined session time to settle before its controller
            // state is read. An interrupt is ignored and the open continues.
            Thread.sleep(1000);
          } catch (InterruptedException ie) {
          }
          // After a successful join, only the controller replaces the file. Other participants
          // keep the session's document. This dereferences cb, which is non-null here only because
          // a join returned true, and that needs a collaboration bean.
          closeFile = cb.isController();
        } else if (cmd != null && cmd.equals("init")) {
          closeFile = false;
          rc = activeBean.setFile(theDocID);
          startSessionFromProperties(sessionProps);
        }
      }
      if (closeFile && theDocID != null) {
        // The host is asked about unsaved markups with no cancel choice, so the open cannot be
        // stopped at this point. The result is ignored.
        if (closeMarkups && cb != null && cb.isInSession() && cb.isHost()) {
          // host in session: ask about unsaved markups without a cancel option
          hasUnsavedMarkups(false);
        }
        // A participant without control must leave the session before the file changes. Declining
        // keeps the current file and returns rc, which is still false unless the "init" branch
        // already set a file.
        if (!confirmEndSession()) {
          return rc;
        }
        rc = activeBean.setFile(theDocID);
      }
      // The view is rebound to the bean even when no new file was set, so it reflects the current
      // bean state.
      getFrame().getActiveView().setVueBean(activeBean);
    } finally {
      if (cb != null) {
        // continue event reading if previously polling
        cb.resumePolling();
      }
    }

    return rc;
  }

  /**
   * Queue the opening of a document in the job queue.
   * @param theDocID DocID for the document to open
   * @param closeExistingFile close the existing document if true.
   * @param closeMarkups close the existing markup if true.
   */
  private void queueOpenDocument(DocID theDocID,
                                 boolean closeExistingFile,
                                 boolean closeMarkups) {
    Job job = new OpenDocumentJob(this,
                                  "File open",
                                  theDocID,
                                  closeExistingFile,
                                  closeMarkups);
    getVueBean().getRootJobGroup().add(job);
  }

  /**
   * Opens a document in the gui.
   * @param theDocID DocID for the document to open
   * @return true if the file is opened, otherwise false
   */
  public boolean openDocument(DocID theDocID) {
    return openDocument(theDocID, false);
  }

  /**
   * Checks if the view is of compare type.
   * @return true if the view is of compare type, otherwise false
   */
  private boolean isCompareFrame() {
    if (getFrame().getActiveView() instanceof CompareInternalFrame) {
      return true;
    }
    return false;
  }

  /**
   * Checks if the view is of preview type.
   * @return true if the view is of preview type, otherwise false
   */
  private boolean isPreviewFrame() {
    if (getFrame().getActiveView() instanceof
        PreviewInternalFrame) {
      return true;
    }
    return false;
  }

  /**
   * Opens a document for compare.
   * @param theDocID DocID for the document to open
   * @return true if the file is opened, otherwise false
   */
  private boolean openCompareDocument(DocID theDocID) {
    CompareInternalFrame comparemainframe =
      (CompareInternalFrame) getFrame().getActiveView();
    VueBean localBean = comparemainframe.getFirstVueBean();
    VueBean remoteBean = comparemainframe.getSecondVueBean();
    CompareVueBean comparebean = comparemainframe.getCompareVueBean();
    VueBean activeBean = getVueBean();
    PAN_CtlCompareFile compareFile = null;
    // In 3D compare mode, the current compare model is read from the entity attributes before the
    // compare is ended. Afterwards it would no longer be reachable, and it supplies the partner
    // document and page for the reload below.
    if (comparebean.is3DMode()) {
      compareFile = (PAN_CtlCompareFile)
        comparebean.getController().get3DController().getVueEntity().
        getEntityAttributes().getUserAttribute(VueModelAttributes.
                                               ATTRIB_COMPARE_MODEL);
      comparebean.getController().get3DController().endCompare();
      comparebean.reset3DCompare();
    }
    boolean synchronize =
      this.getFrame().getProfile().getBoolean("Options",
      "SynchronizePages", false);
    boolean bCompare = false;
    // Which side is replaced depends on identity with the frame's first or second bean. If the
    // active bean is neither, nothing is loaded and bCompare stays false, but titles, events and
    // zoom are still refreshed.
    if (activeBean == localBean) {
      bCompare = localBean.setFile(theDocID);
      if (synchronize) {
        // With page synchronization on, the local page follows the saved compare model's page when
        // there is one, and otherwise the remote bean's page.
        int newPage = compareFile != null ? compareFile.getPage() :
          remoteBean.getPage();
        if (localBean.getPage() != newPage) {
          localBean.setPage(newPage);
        }
      }
      // A 2D compare is used unless both sides are on 3D pages. In that case the remote side is
      // reloaded from the saved compare model, and its result overwrites bCompare.
      if (!localBean.is3dPage() || !remoteBean.is3dPage()) {
        if (compareFile != null) {
          bCompare = remoteBean.setFile(compareFile.getDocID());
          if (remoteBean.getPage() != compareFile.getPage()) {
            remoteBean.setPage(compareFile.getPage());
          }
        }
      } else {
        // Both sides are 3D but there was no prior compare model, so one is built from the remote
        // bean's current document and page.
        if (compareFile == null) {
          // no compare model yet: build one from the remote bean
          compareFile = new PAN_CtlCompareFile(remoteBean.getDocID());
          compareFile.setPage(remoteBean.getPage());
        }
        boolean bStatus = localBean.getController().get3DController().
          compare3DFile(compareFile);
        if (bStatus == true) {
          comparebean.setup3DCompare();
          bCompare = true;
        } else {
          bCompare = false;
          Messages.error("Not able to compare 3D files");
        }
      }
    } else if (activeBean == remoteBean) {
      boolean b3DCompare = false;

      // When the remote side is replaced and the local side is 3D, a 3D compare is tried first. A
      // failed 3D compare falls back to setting the file on the remote bean as a plain 2D load.
      if (localBean.is3dPage()) {
        PAN_CtlCompareFile newCompareFile = new
          PAN_CtlCompareFile(theDocID);
        if (synchronize) {
          newCompareFile.setPage(localBean.getPage());
        }
        boolean bStatus = localBean.getController().get3DController().
          compare3DFile(newCompareFile);
        if (bStatus == true) {
          b3DCompare = true;
          comparebean.setup3DCompare();
          bCompare = true;
        } else {
          bCompare = false;
        }
      }
      if (b3DCompare == false) {
        bCompare = remoteBean.setFile(theDocID);
        if (synchronize) {
          if (remoteBean.getPage() != localBean.getPage()) {
            remoteBean.setPage(localBean.getPage());
          }
        }
      }
    }

    comparemainframe.updateTitles();
    // Compare listeners are notified after both sides are loaded, so they never see a half-updated
    // pair.
    comparebean.notifyVueEvent(1, 12);
    getFrame().getActiveView().setVueBean(activeBean);

    activeBean.getController().zoomFit();
    return bCompare;
  }

  /**
   * Prints the document using the current page setup.
   * @param pp PrintProperties
   * @return true if the file is printed
   */
  public boolean printDocument(PrintProperties pp) {
    return printDocument(pp, true);
  }

  /**
   * Prints the document using the current page setup.
   * @param pp PrintProperties
   * @param noDialog skip the print dialog if true.
   * @param includeAnnotations print annotations if true.
   * @return true if the file is printed
   */
  public boolean printDocument(PrintProperties pp, boolean noDialog, boolean includeAnnotations) {
    if ( !noDialog) {
      VueBean bean = getVueBean();
      if ( !showPrintDialog(pp, bean, null)) {
        return false;
      }
    }
    return printDocument(pp, includeAnnotations);
  }

  /**
   * Prints the document using the current page setup.
   * @param pp PrintProperties
   * @param includeAnnotations print annotations if true.
   * @return true if the file is printed
   */
  private boolean printDocument(PrintProperties pp,
                                boolean includeAnnotations) {
    boolean printResult = false;
    try {
      VueBean activeBean;
      if (getFrame().getActiveView() instanceof CompareInternalFrame) {
        activeBean = ((CompareInternalFrame)
                      getFrame().getActiveView()).getCompareVueBean();
        // print using Java
        pp.getOptions().setHighResolution(false);
      } else {
        activeBean = getVueBean();
      }
      printResult = printBean(pp, false, includeAnnotations,
                              activeBean, null);
    } catch (InstantiationException e) {
      Messages.error("Failed to initialize printer", e);
    } catch (Throwable ex) {
      Messages.error("Error while printing", ex);
    } finally {
      // Cached printables are disposed after every single print, successful or not, so the next
      // print builds fresh state for whatever bean is active then.
      freePrintingResources();
    }
    return printResult;
  }

  /**
   * Shows the print dialog.
   * @param pp print properties
   * @param bean VueBean
   * @param filesToPrint ids for files to print
   * @return true if a print can be performed
   */
  private boolean showPrintDialog(PrintProperties pp, VueBean bean,
                                  DocID[] filesToPrint) {
    PrintDialog printDialog =
      new PrintDialog(getFrame(), bean);
    PAN_CtlFileInfo fileInfo = bean.getFileInfo();
    printDialog.setFileInfo(fileInfo);
    printDialog.setDocIds(filesToPrint);
    printDialog.setPrintProperties(pp);
    // The dialog only gathers settings into pp and the file list. Printing itself happens in the
    // caller once getResult returns true.
    printDialog.setSkipPrint(true);
    printDialog.show();
    return printDialog.getResult();
  }

  /**
   * Prepares the print properties for a specific printer and file type.
   * @param pp print properties
   * @param bean VueBean
   * @return the prepared print properties
   */
  private PrintProperties prepareProperties(PrintProperties pp, VueBean bean) {
    // A null pp gets fresh properties backed by the frame profile, so callers may pass null.
    if (pp == null) {
      pp = new PrintProperties();
      pp.setProfile(getFrame().getProfile());
    }
    // setup some properties
    PrintOptions options = pp.getOptions();

    // reset the scaling for file type 5
    if (bean.getFileType() == 5) {
      options.setScaling(0);
    }
    // only windows platform supports high res
    if (!isWindowsPlatform()) {
      options.setHighResolution(false);
    }
    return pp;
  }

  /**
   * Prints a vue bean.
   * @param pp print properties
   * @param openMarkups open the markups of batch printed files if true.
   * @param includeAnnotations print annotations if true.
   * @param bean VueBean
   * @param originalBean VueBean
   * @return true if a print succeeded
   * @throws InstantiationException if a printer could not be created
   */
  private boolean printBean(PrintProperties pp,
                            boolean openMarkups,
                            boolean includeAnnotations,
                            VueBean bean, VueBean originalBean) throws
    InstantiationException {
    if ( !hasPrintPermission(bean.getFileInfo())) {
      Messages.debugMsg("File does not have print permission");
      return false;
    }
    pp = prepareProperties(pp, bean);
    DocID docID = bean.getDocID();
    // A multi-content document is printed content by content through batchPrint unless the
    // contents mode is 1. That mode never recurses, because printMultiContent pins the copy it
    // passes on to mode 1.
    if (docID.isMultiContent() &&
        pp.getOptions().getContents() != 1) {
      return printMultiContent(docID, pp, openMarkups,
                               includeAnnotations);
    }
    VuePrinter printable = getPrintable(bean, pp);
    // The override bean is the original batch bean when printing a clone. It is cleared in
    // finally, so the cached printable does not keep it for the next print.
    printable.setOverrideBean(originalBean);

    try {
      printable.printWithAbort(pp, includeAnnotations);
    } finally {
      printable.setOverrideBean( (VueBean) null);
    }
    return true;
  }

  /**
   * Prints multiple file content in one printer session.
   * @param theDocID DocID
   * @param pp print properties
   * @param openMarkups open the markups of the printed contents if true.
   * @param includeAnnotations print annotations if true or not.
   * @return true if a print succeeded
   */
  private boolean printMultiContent(DocID theDocID, PrintProperties pp, boolean openMarkups,
                                    boolean includeAnnotations) {
    PrintOptions options = pp.getOptions();
    int mode = options.getContents();
    if (mode == 1) {
      // this is not a multicontent print
      return false;
    }
    int first, last;
    // Mode 0 prints every content from 1 to getMultiContentSize. Any other mode prints the
    // inclusive range fromContent..toContent. For example, from 2 to 4 gives three DocIDs with
    // indexes 2, 3 and 4. An inverted range prints nothing and returns false.
    if (mode == 0) {
      first = 1;
    } else {
      first = options.getFromContent();
    }
    last = (mode == 0 ?
            theDocID.getMultiContentSize() : options.getToContent());

    if (first > last) {
      return false;
    }
    DocID[] fileNames = new DocID[last - first + 1];
    for (int i = first; i <= last; i++) {
      DocID docID = new DocID(theDocID);
      docID.setMultiContentIndex(i);
      fileNames[i - first] = docID;
    }
    // A copy is used so that forcing single-content mode does not change the caller's properties.
    PrintProperties printProperty = new PrintProperties(pp);
    printProperty.getOptions().setContents(1);

    return batchPrint(fileNames, printProperty, openMarkups, true,
                      includeAnnotations);
  }

  /**
   * Creates a print preview internal frame for
   * the current page using the current page setup.
   * @param pp PrintProperties
   */
  public void printPreview(PrintProperties pp) {
    try {
      VueBean printBean;
      if (getFrame().getActiveView() instanceof CompareInternalFrame) {
        printBean = ( (CompareInternalFrame) getFrame().getActiveView()).
          getCompareVueBean();
      } else {
        printBean = this.getVueBean();
      }
      printPreview(pp, printBean);
    } catch (InstantiationException e) {
      Messages.error("Failed to initialize printer", e);
    } catch (Throwable ex) {
      Messages.error("Error while printing", ex);
    }
  }

  /**
   * Prints vue bean in preview mode.
   * @param pp PrintProperties
   * @param bean VueBean
   * @throws InstantiationException failed to display print preview
   */
  private void printPreview(PrintProperties pp, VueBean bean) throws
    InstantiationException {
    if ( !hasPrintPermission(bean.getFileInfo())) {
      Messages.debugMsg("File does not have print permission");
      return;
    }
    bean.setState("STATE_WAIT", "CLIENT_IDLE");
    PrintProperties previewProperties = prepareProperties(new PrintProperties(pp), bean);
    // preview always uses Java printing
    previewProperties.getOptions().setHighResolution(false);
    VuePrinter printable = getPrintable(bean, previewProperties);
    printable.preparePreview(previewProperties);
    PreviewInternalFrame preview = new PreviewInternalFrame(getFrame(), printable, pp);
    GUIFactory.createUtilities().invokeLater(new PreviewWaitTask(this, preview, bean));
  }

  /**
   * Returns an print object that supports printing of current document.
   * @param bean VueBean
   * @param pp PrintProperties
   * @return printable object
   */
  public VuePrinter getPrintable(VueBean bean, PrintProperties pp) {
    if (pp == null) {
      pp = new PrintProperties();
      pp.setProfile(getFrame().getProfile());
    }
    VueFrame vf = getFrame();
    PrintOptions options = pp.getOptions();

    // The high-res and Java printables are each created once and then reused, with only the base
    // bean and properties swapped. High-res is chosen only when requested and running on Windows.
    // Otherwise the Java printable is used.
    VuePrinter jobBase = null;
    if (options.isHighResolution() && isWindowsPlatform()) {
      if (highResPrintable == null) {
        jobBase = highResPrintable = new HighResPrintJob(vf, bean);
        Messages.debugMsg("High resolution printing");
      } else {
        jobBase = highResPrintable;
        jobBase.setBaseBean(bean);
      }
    }
    if (jobBase == null) {
      if (javaPrintable == null) {
        javaPrintable = jobBase = new VuePrintable(vf, bean);
        Messages.debugMsg("Java printing");
      } else {
        jobBase = javaPrintable;
        jobBase.setBaseBean(bean);
      }
    }

    // Properties are set on every call, so a reused printable never keeps settings from an earlier
    // job.
    jobBase.setPrintProperties(pp);
    return jobBase;
  }

  /**
   * Dispose the print map object. Dispose associated printing resources.
   */
  public void freePrintingResources() {
    Messages.debugMsg("Freeing printing resources");
    // The printables are disposed but the fields keep them, so getPrintable later reuses the
    // disposed instances after a new setBaseBean.
    if (javaPrintable != null) {
      javaPrintable.dispose();
    }
    if (highResPrintable != null) {
      highResPrintable.dispose();
    }
  }

  /**
   * Returns the print permission.
   * @param fileInfo PAN_CtlFileInfo object
   * @return true if print is allowed for the this file;
   * otherwise false
   */
  private boolean hasPrintPermission(PAN_CtlFileInfo fileInfo) {
    // Printing is refused when file info is missing or when hint bit 0x20000000 is set.
    return fileInfo != null &&
      (fileInfo.getHints() &
       0x20000000) == 0;
  }

  /**
   * Calls BatchPrint with specified print properties
   * without opening markups.
   * @param fileNames to print
   * @param pp PrintProperties
   * @return true if the batch printing was successful.
   */
  public boolean batchPrint(DocID[] fileNames, PrintProperties pp) {
    return batchPrint(fileNames, pp, false, true, true);

  }

  /**
   * Batch prints files based on specified print options
   * and print properties from the print dialog.
   * @param fileNames to print
   * @param pp PrintProperties
   * @param openMarkups open the markups of each file before printing if true.
   * @param noDialog skip the print dialog if true.
   * @param includeAnnotations print annotations if true.
   * @return true if a print succeeded
   */
  public boolean batchPrint(DocID[] fileNames,
                            PrintProperties pp,
                            boolean openMarkups,
                            boolean noDialog,
                            boolean includeAnnotations) {
    if (!getFrame().getProduct().isBatchPrintingSupported()) {
      throw new UnsupportedFeatureException(
        "Batch Printing not supported.");
    }
    // Only a null array returns false here. An empty array skips the loop and returns true.
    if (fileNames == null || fileNames.length < 0) {
      return false;
    }
    // Temporary vue bean used for printing
    VueBean bean = new
      VueBean(getFrame().getFormat());
    getFrame().configureBeanInternal(bean, false);
    boolean batchPrintResult = true;
    try {
      if ( !noDialog && !showPrintDialog(pp, bean, fileNames)) {
        // batch print operation canceled
        return false;
      }
      // Here loop for each file to print
      for (int count = 0; count < fileNames.length; count++) {
        VueBean docBean = null;
        try {
          if (bean.setFile(fileNames[count])) {
            if (openMarkups) {
              try {
                this.openAllMarkups(bean, false);
              } catch (UnsupportedFeatureException ufe) {
                // markup parsing error
                Messages.debugMsg("Cannot open markups for file: " +
                         fileNames[count] + ". " + ufe.getMessage());
              }
            }
            // Clone the vue bean, so changes does not effect the file
            docBean = VuePrinter.prepareClone(bean);
            if (!printBean(pp, openMarkups, includeAnnotations, docBean, bean)) {
              // print failed
              batchPrintResult = false;
            }
          } else {
            // Set file failed
            batchPrintResult = false;
          }
          // restore printer settings from the profile
          applyPrintSettings(pp);
        } catch (InstantiationException e) {
          batchPrintResult = false;
          Messages.error("Failed to initialize printer", e);
          break;
        } catch (Throwable ex) {
          // Notify user and continue to print other files
          batchPrintResult = false;
          Messages.error("Error while printing", ex);
        } finally {
          if (docBean != null) {
            docBean.destroy();
            docBean = null;
          }
        }
      }
    } finally {
      bean.destroy();
      freePrintingResources();
    }
    return batchPrintResult;
  }

  /**
   * Applies Print settings to the specified print properties.
   * @param pp PrintProperties
   */
  private void applyPrintSettings(PrintProperties pp) {
    // called after every print session
    String printerName = getFrame().getProfile().
      getString("PrintOptions",
                "PrinterName",
                pp.getOptions().getPrinter());
    pp.getOptions().setPrinter(printerName);
    int paperSize = getFrame().getProfile().
      getInteger("PrintOptions",
                 "Paper size",
                 pp.getOptions().getPaperSize());
    PAN_CtlDimensions dimensions = pp.getOptions().getPaperDimensions();
    double height = getFrame().getProfile().
      getDouble("PrintOptions",
                "Paper Length",
                dimensions.getHeight());
    double width = getFrame().getProfile().
      getDouble("PrintOptions",
                "Paper Width",
                dimensions.getWidth());
    dimensions = new PAN_CtlDimensions(width, height);
    String paperName = getFrame().getProfile().
      getString("PrintOptions",
                "Paper Name",
                pp.getOptions().getPaperSizeString());
    pp.getOptions().setPaper(paperSize, dimensions, paperName);
    int orientation = getFrame().getProfile().
      getInteger("PrintOptions",
                 "Orientation",
                 pp.getOptions().getOrientation());
    pp.getOptions().setOrientation(orientation);
  }

  /**
   * The default name for new markup. This name will be modified when saving.
   * @param bean VueBean
   * @return markup file name
   */
  public final String getMarkupFileName(VueBean bean) {
    // The bean argument is ignored. Every new markup gets the same untitled name plus the markup
    // suffix.
    return untitledName + VueBean.getMarkupSuffix();
  }

  /**
   * Adds a new blank markup.
   * @param bean VueBean
   * @return Markup object or null
   */
  public Markup createMarkup(VueBean bean) {
    if (bean == null) {
      return null;
    }
    MarkupBean markup = bean.getMarkupBean();
    if (markup == null) {
      return null;
    }
    // The action mode is saved before createMarkup and restored afterwards, so creating a markup
    // does not change the current drawing tool.
    char actionMode = markup.getActionMode();
    Markup newMarkup = markup.createMarkup(true);
    newMarkup.setName(getMarkupFileName(bean));
    MarkupLayer layer = newMarkup.getActiveLayer();
    newMarkup.setParameters(bean.getFileInfo().getInsertion());
    layer.getInformation().setName(zeroName);
    markup.notifyMarkupChanged();
    markup.setActionMode(actionMode);
    // set flip and rotation to normal
    if (bean.is3dPage()) {
      markup.setRotate(0);
      markup.setFlip(0);
    } else {
      markup.setRotate(bean.getRotate());
      markup.setFlip(bean.getFlip());
    }
    return newMarkup;
  }

  /**
   * Enables and disables the markup mode.
   * @param markupMode true to enable markup mode,
   * false to exit the markup mode
   */
  public void setMarkupMode(boolean markupMode) {
    VueInternalFrame view = (VueInternalFrame) getFrame().getActiveView();
    // The method does nothing when the view is already in the requested mode, so repeated calls
    // are harmless.
    if (markupMode == view.isMarkupMode()) {
      return;
    }
    VueBean bean = getVueBean();
    if (markupMode) {
      if (!getFrame().getProduct().isMarkupSupported()) {
        String errTxt = Resources.loadString(ONLY_PRO_ERROR_KEY, "VueFrame");
        // Reference comparison: the key itself coming back is taken to mean no resource was found,
        // and the built-in English text is used instead.
        if (errTxt == ONLY_PRO_ERROR_KEY) {
          errTxt = NON_PRO_MARKUP_MESSAGE;
        }
        Messages.error(errTxt);
        throw new
          UnsupportedFeatureException(errTxt);
      }
      if (!MarkupUtils.supportsMarkup(bean)) {
        throw new UnsupportedFeatureException(
          "Markups not supported for file type: " +
          bean.getFileInfo().getTypeString());
      }
      view.setMarkupMode(true);
      // Turning markup mode on renames the active markup to "NoName". This needs the markup bean
      // and its active markup to exist once the view is in markup mode.
      bean.getMarkupBean().getActiveMarkup().setName("NoName");
      initUserData(bean.getMarkupBean());
    } else {
      // check if current file is a read-only package file
      boolean readOnly = false;
      DocID id = bean.getDocID();
      if (id.isPackageFile() &&
          !bean.getController().isWriteableLocalFile(id.getOriginalUrl())) {
        readOnly = true;
      }
      // Markup mode is left only for read-only package files or after the save prompt succeeds.
      // Cancelling the prompt keeps markup mode on.
      if (readOnly || hasUnsavedMarkups()) {
        view.setMarkupMode(false);
      }
    }
    getFrame().getActiveView().setVueBean(bean);
  }

  /**
   * Leaves markup mode, asking to save modified markups.
   * @return true if markup mode is off, false if the user cancelled
   */
  public boolean exitMarkupMode() {
    setMarkupMode(false);
    return !getVueBean().isMarkupModeEnabled();
  }

  /**
   * Leaves markup mode without asking to save: drops the markups of a closed
   * collaboration session.
   */
  public void resetMarkup() {
    AbstractInternalFrame view = getFrame().getActiveView();
    if (view instanceof VueInternalFrame && ((VueInternalFrame) view).isMarkupMode()) {
      ((VueInternalFrame) view).setMarkupMode(false);
      view.setVueBean(getVueBean());
    }
  }

  /**
   * @return true if the product and the active document support markups
   */
  public boolean isMarkupAvailable() {
    VueBean bean = getVueBean();
    return bean != null && getFrame().getProduct().isMarkupSupported() &&
      MarkupUtils.supportsMarkup(bean);
  }

  /**
   * Initializes the user data objects for the specified markup bean.
   * @param markupBean MarkupBean
   */
  final void initUserData(MarkupBean markupBean) {
    if (markupBean == null) {
      return;
    }
    // Handlers are registered on the markup bean's own monitor and only when missing. This keeps
    // existing serializers and avoids registering twice when several threads initialize at once.
    synchronized (markupBean) {
      if (markupBean.getUserDataHandler("ViewState") == null) {
        markupBean.setUserDataHandler("ViewState",
                                      new ViewStateSerializer(getFrame()));
      }
      if (markupBean.getUserDataHandler("UserCoordSys") == null) {
        markupBean.setUserDataHandler("UserCoordSys",
                                      new MarkupCoordinateSystemManager(getFrame()));
      }
      if (markupBean.getUserDataHandler("UserLayerset") == null) {
        markupBean.setUserDataHandler("UserLayerset",
                                      new LayerSetManager(getFrame()));
      }
      if (markupBean.getUserDataHandler("UserView") == null) {
        markupBean.setUserDataHandler("UserView",
                                      new UserViewSerializer());
      }
    }
  }

  /**
   * Opens markups in the markup property.
   * @param property markup
   */
  public final void openMarkup(Property property) {
    Property[] markups = new Property[] {
      property};
    openMarkups(markups, false);
  }

  /**
   * Opens markups in the markup property and deletes the old markups.
   */
  public void openAllMarkups() {
    openAllMarkups(getVueBean(), true);
  }

  /**
   * Opens markups in the markup property and deletes the old markups.
   * @param displayError show error if true
   * @param bean VueBean
   */
  public void openAllMarkups(VueBean bean, boolean displayError) {
    Property[] markups;
    markups = bean.getMarkupProperty().getChildrenWithName("Markup");
    if (markups == null) {
      Messages.debugMsg("No markups available for openAllMarkups, " +
               "creating new Untitled markup");
      // An empty array, unlike null, makes openMarkups create a new blank markup.
      markups = new Property[0]; // trigger creation of new markup
    }
    openMarkups(markups, null, true, bean, displayError);
  }

  /**
   * Opens the markups.
   * @param markups Property array
   * @param deleteOldMarkups delete the current markups iff true.
   */
  public void openMarkups(Property[] markups,
                          boolean deleteOldMarkups) {
    openMarkups(markups, null, deleteOldMarkups);
  }

  /**
   * Opens the markups.
   * @param markups Property array
   * @param currentMarkup indicates the current markup
   * @param deleteOldMarkups delete the current markups iff true.
   * @return opened markup.
   */
  public Markup openMarkups(Property[] markups, Property currentMarkup,
                            boolean deleteOldMarkups) {
    return openMarkups(markups, currentMarkup, deleteOldMarkups, getVueBean(),
                       true);
  }

  /**
   * Opens the markups.
   * @param markups Property array
   * @param currentMarkup indicates the current markup
   * @param deleteOldMarkups delete the current markups iff true.
   * @param bean VueBean
   * @param displayError show error if true
   * @return opened markup.
   */
  public Markup openMarkups(Property[] markups, Property currentMarkup,
                            boolean deleteOldMarkups, VueBean bean, boolean displayError) {
    boolean inMarkupMode = bean.isMarkupModeEnabled();
    // With displayError, entering markup mode goes through the checked path, which reports and
    // throws for unsupported products or files. Otherwise the bean is switched directly, without
    // those checks, as batch printing needs.
    if (!inMarkupMode) {
      Messages.debugMsg(20, "Setting markup mode");
      if (displayError) {
        setMarkupMode(true);
      } else {
        bean.setMarkupModeEnabled(true);
      }
    }
    Markup active = null;
    if (markups == null) {
      Messages.msg("Empty markup list");
    } else {
      // Existing markups are also cleared when markup mode was just entered, so stale markups from
      // earlier are not mixed in.
      if (deleteOldMarkups || !inMarkupMode) {
        bean.getMarkupBean().clearAll();
      }
      if (markups.length == 0) {
        Messages.debugMsg(20, "Creating new markup");
        active = createMarkup(bean);
      } else {
        Messages.debugMsg(20, "Opening specified markups");
        MarkupBean markup = bean.getMarkupBean();
        char actionMode = markup.getActionMode();
        // The action mode is set to 'N' while markups are imported and restored afterwards.
        markup.setActionMode('N');
        for (int idx = 0; markups != null && idx < markups.length; idx++) {
          if (markups[idx] == null) {
            Messages.msg("Null markup property in markup list");
          } else {
            Property mrkprop = markups[idx];
            // For package files, only the last markup in the list gets the last-open flag, added
            // to a copy of its property.
            if (bean.getDocID().isPackageFile() && idx == markups.length - 1) {
              mrkprop = withLastOpenFlag(mrkprop);
            }
            if (importMarkup(bean, mrkprop)) {
              // The active markup is the one matching currentMarkup by identity, or the only one
              // when the list has a single entry. With several entries and no match, active stays
              // null.
              if (currentMarkup == markups[idx] ||
                  markups.length == 1) {
                active = bean.getMarkupBean().getActiveMarkup();
              }

            } else {
              Messages.msg("Failed to open markup " + markups[idx]);
            }
          }
        }
        if (active != null) {
          // reset active markup
          markup.setActiveMarkup(active);
          // Read markup settings
          MarkupEntitySpec markupEntitySpec = active.getMarkupSettings();
          if (markupEntitySpec != null) {
            markup.setMarkupEntitySpec(markupEntitySpec);
          }
        }
        Markup[] mrkArr = markup.getMarkups();
        // If every import failed, a blank markup is created, so markup mode always has at least
        // one markup.
        if (mrkArr == null || mrkArr.length <= 0) {
          createMarkup(bean);
        }
        markup.setActionMode(actionMode);
        markup.notifyMarkupChanged();

      }

    }
    Messages.debugMsg(20, "Opening markups done");
    return active;
  }

  /**
   * Adds $_LAST_OPEN_MARKUP_ flag to the markup property.
   * @param mrkProperty markup property
   * @return markup property
   */
  private Property withLastOpenFlag(Property mrkProperty) {
    Property[] oldProps = mrkProperty.getChildren();
    ArrayList childrenList = new ArrayList();
    if (oldProps != null) {
      for (int idx = 0; idx < oldProps.length; idx++) {
        childrenList.add(oldProps[idx]);
      }
    }
    // The children are copied into a new property, so the caller's property is left without the
    // flag.
    childrenList.add(new Property("$_LAST_OPEN_MARKUP_", "_TRUE_"));
    Property[] newProps = (Property[]) childrenList.toArray(
      new Property[childrenList.size()]);
    return new Property(mrkProperty.getName(), mrkProperty.getValues(),
                        newProps);
  }

  /**
   * Open a markup while in markup session.
   * This method will notify other users that the
   * markup is opened.
   * @param property markup
   * @param clearCurrentMarkup clear the current markup if true.
   */
  public void openMarkupInSession(Property property,
                                  boolean clearCurrentMarkup) {
    if (property == null) {
      return;
    }
    VueBean bean = getVueBean();
    CollaborationBean cBean = bean.getCollaborationBean();
    if (cBean != null && cBean.isInSession()) {
      Markup newMarkup = readMarkup(bean, property, false);
      if (newMarkup == null) {
        return;
      }
      cBean.openMarkup(newMarkup, clearCurrentMarkup);
      MarkupEntitySpec mes = newMarkup.getMarkupSettings();
      if (mes != null) {
        MarkupBean markup = bean.getMarkupBean();
        markup.setMarkupEntitySpec(mes);
      }
    }
  }

  /**
   * Check if there is unsaved markups, asking the user to save them.
   * @return false if the user cancelled, otherwise true
   */
  public boolean hasUnsavedMarkups() {
    return hasUnsavedMarkups(true);
  }

  /**
   * Check if there is unsaved markups, asking the user to save them.
   * @param canCancel true if cancel is a valid user option.
   * @return false if the user cancelled the process, otherwise true
   */
  public boolean hasUnsavedMarkups(boolean canCancel) {
    // The save prompt itself is the unsaved-markups check. The result is true whenever the user
    // did not cancel, whether or not anything was saved.
    return saveModifiedMarkups(canCancel) != null;
  }

  /**
   * Checks if there is any unsaved data in markup, and if so ask if user
   * want to save the markups.
   * @param canCancel should the dialog contain cancel option
   * @return name of saved document if markup was saved, "" if no
   *         save was performed, and null if dialog was cancelled
   */
  private String saveModifiedMarkups(boolean canCancel) {
    VueBean vueBean = getVueBean();
    if (vueBean == null || vueBean.getMarkupBean() == null) {
      // Not in markup mode
      return "";
    }
    Markup[] markups = vueBean.getMarkupBean().getMarkups();
    if (markups == null) {
      return "";
    }
    CollaborationBean cBean = vueBean.getCollaborationBean();
    // Participants who are not the host are never prompted, because they cannot save session
    // markups.
    if (cBean != null && cBean.isInSession() && !cBean.isHost()) {
      // Collaboration participant cannot save session markups
      return "";
    }

    String title, yes, no, cancel;
    int defaultResult;
    title = MarkupUtils.getDialogString("SAVE_MARKUP");
    yes = MarkupUtils.getDialogString("YES");
    no = MarkupUtils.getDialogString("NO");
    cancel = Resources.getText(MarkupUtils.getDialogString("CANCEL"));
    Object[] buttonTitles;
    // The default choice is index 1 ("No") when cancel is offered, and 0 ("Yes") otherwise.
    defaultResult = (canCancel ? 1 : 0);
    if (canCancel) {
      buttonTitles = new Object[] {
        yes, no, cancel};
    } else {
      buttonTitles = new Object[] {
        yes, no};
    }
    MessageFormat mf = new MessageFormat(MarkupUtils.getDialogString("MARKUP_MODIFIED"));
    String savedName = "";
    synchronized (getLock()) {
      MarkupPolicy policy = vueBean.getController().getMarkupPolicy(false);
      for (int i = 0; i < markups.length; i++) {
        Markup markup = markups[i];
        if (!MarkupUtils.canSaveMarkup(markup, policy, vueBean)) {
          continue;
        }
        int result;
        String name = markup.getName();
        // Names longer than 30 characters are shortened to six characters, then "~1", then at most
        // four characters of extension including the dot. For example,
        // "ProjectDrawingMarkupNumberTwelveFinal.markupx" becomes "Projec~1.mar".
        if (name.length() > 30) {
          int idx = name.lastIndexOf(".");
          String ext = "";
          if (idx > 0) {
            ext = name.substring(idx);
          }
          if (ext.length() > 4) {
            ext = ext.substring(0, 4);
          }
          name = name.substring(0, 6) + "~1" + ext;
        }
        result = MarkupUtils.showOptionDialog(vueBean,
                                               mf.format(new String[] {
          name}),
                                               title,
                                               defaultResult,
                                               3,
                                               null,
                                               buttonTitles,
                                               buttonTitles[0]);
        switch (result) {
          case 0:
            Property prop = markup.getProperty();
            // When several markups are saved, only the name of the last successful save is
            // returned. A failed save sets savedName to null, which callers read as cancelled.
            savedName = saveMarkupTo(vueBean, markup, prop);
            break;
          case 1:
            // no make no changes
            break;
          case 2:
            return null;
          default:
            // A closed dialog counts as cancel only when cancel was offered. Otherwise the loop
            // moves on.
            if (canCancel) {
              // cancel if dialog was closed.
              return null;
            }
            // do nothing in other cases (and continue loop)
        }
      }

    }

    return savedName;
  }

  /**
   * Saves the markup into the current property.
   * @param bean VueBean
   * @param markup to save
   * @return true markup was saved
   */
  public boolean saveMarkup(VueBean bean, Markup markup) {
    if (markup == null) {
      return false;
    }
    Property prop = markup.getProperty();
    return saveMarkup(bean, markup, prop);
  }

  public boolean saveMarkup(VueBean vueBean, Markup markup, Property property) {
    synchronized (getLock()) {
      return saveMarkupTo(vueBean, markup, property) != null;
    }
  }

  /**
   * Saves the markup using the markup property.
   * If the markup property is null, Save As dialog is shown.
   * @param vueBean VueBean
   * @param markup to save
   * @param property to save
   * @return name of saved file or null if markup was not saved
   */
  private String saveMarkupTo(VueBean vueBean, Markup markup, Property property) {
    if (vueBean == null || markup == null) {
      return null;
    }
    boolean overwrite = false;
    // "IMPORT" and "EXPORT" are compared by reference, so only the interned literals set on these
    // properties match. Imported markups, like unsaved ones, go through the Save As dialog.
    if (property == null || property.getName() == "IMPORT") {
      // The dialog repeats until a usable property is confirmed. Cancelling the edit dialog ends
      // the save with null, while cancelling the overwrite prompt reopens the edit dialog.
      do {
        Property guiProperty = MarkupUtils.getGuiProperty(vueBean);
        // Build a policy GUI from the GUI
        guiProperty = applyMarkupPolicy(guiProperty);
        property = MarkupUtils.editMarkupInfo(getFrame(), markup,
                                  SAVE_MARKUP_FILE_AS_KEY,
                                  guiProperty);
        if (property == null) {
          return null;
        }
        if (property.getName() != "EXPORT") {
          property = MarkupUtils.prepareMarkupProperty(vueBean, property);
        }
        if (property == null) {
          continue;
        }
        // check if overwriting
        Boolean result =
          MarkupUtils.confirmOverwrite(vueBean, property);
        if (result == null) {
          // dialog cancelled
          property = null;
          continue;
        }
        overwrite = result.booleanValue();
      } while (property == null);
    }
    if (writeMarkupTo(vueBean, markup, property)) {
      // After an overwrite, the first other markup with the same name is deleted, so only the
      // freshly saved copy remains.
      if (overwrite) {
        Markup[] markups = vueBean.getMarkupBean().getMarkups();
        if (markups != null && markups.length > 0) {
          for (int idx = 0; idx < markups.length; idx++) {
            if (markups[idx] != markup &&
                markups[idx].getName().equals(markup.getName())) {
              vueBean.getMarkupBean().deleteMarkup(markups[idx]);
              vueBean.getMarkupBean().repaint();
              break;
            }
          }
        }
      }
      try {
        if (!property.getName().equals("EXPORT")) {
          return property.getSinglePropertyValue(
            "CSI_DocName");
        } else {
          return property.getValue();
        }
      } catch (Exception e) {
        Messages.error("Error getting file name", e);
      }
    }
    return null;
  }

  /**
   * Build a new policy based GUI.
   * @param guiProperty original GUI.
   * @return filtered GUI
   */
  private Property applyMarkupPolicy(Property guiProperty) {
    MarkupPolicy policy = getVueBean().getController().getMarkupPolicy(false);
    if (policy == null) {
      return guiProperty;
    }
    Property[] children = guiProperty.getChildren();
    // The children array is changed in place and then wrapped in a new Property.
    for (int idx = 0; idx < children.length; idx++) {
      children[idx].getName();
      children[idx] = filterEditChildren(children[idx], policy);
    }
    return new Property(guiProperty.getName(), guiProperty.getValues(),
                        children);
  }

  /**
   * Build a policy filtered GUIElementList Edit parent
   * @param edit "Edit" child
   * @param policy MarkupPolicy
   * @return filtered property
   */
  private Property filterEditChildren(Property edit, MarkupPolicy policy) {
    if (!"Edit".equals(edit.getName())) {
      return edit;
    }
    Property[] children = edit.getChildren();
    if (children == null) {
      return edit;
    }

    String editPrefix = "FilterAttrFromGUI.Edit";
    for (int idx = 0; idx < children.length; idx++) {
      GUIElement elm = (GUIElement) children[idx];
      if (elm instanceof GUIElementEdit) {
        // An allowed "FilterAttrFromGUI.Edit.<id>" action marks that edit field for removal by
        // rebuilding it with the flag set to true.
        if (policy.isActionAllowed(editPrefix + "." + elm.getID(), "",
                                   false)) {
          // edit field is removed
          children[idx] = new GUIElementEdit(elm.getID(), elm.getLabel(),
                                             elm.getDefaultValue(), true);
        }
        continue;
      }
      if (!(elm instanceof GUIElementCombo) &&
          !(elm instanceof GUIElementList)) {
        continue;
      }

      String prefix = editPrefix + "." + elm.getID();
      String[] values = elm.getValues();
      String[] newValues = null;
      // For combos and lists, allowing the list prefix removes every value. Otherwise each value
      // whose "<prefix>.<value>" action is allowed is dropped.
      if (policy.isActionAllowed(prefix, "", false)) {
        // entire list is removed
        newValues = new String[0];
      } else {
        // some items from list is removed
        ArrayList newValuesArr = new ArrayList(values.length);
        for (int j = 0; j < values.length; j++) {
          if (!policy.isActionAllowed(prefix + "." + values[j], "", false)) {
            newValuesArr.add(values[j]);
          }
        }
        newValues = (String[]) newValuesArr.toArray(new
          String[newValuesArr.size()]);
      }
      String defaultValue = elm.getDefaultValue();
      // check if default is removed, replace with first item
      if (defaultValue != null) {
        boolean found = false;
        for (int j = 0; j < newValues.length; j++) {
          if (defaultValue.equals(newValues[j])) {
            found = true;
            break;
          }
        }
        if (!found) {
          defaultValue = (newValues.length > 0 ? newValues[0] : null);
        }
      }
      if (children[idx] instanceof GUIElementCombo) {
        children[idx] =
          new GUIElementCombo(elm.getID(), elm.getLabel(),
                              defaultValue, newValues,
                              !elm.isEditable()
          );
      } else {
        children[idx] =
          new GUIElementList(elm.getID(), elm.getLabel(),
                             defaultValue, newValues, !elm.isEditable()
          );
      }
    }

    return new Property(edit.getName(), edit.getValues(), children);
  }

  /**
   * Brings up a dialog for enter markup extra information then exports
   * the markup to the specified format.
   * @param vueBean VueBean
   * @param markup to export
   * @return if export successful or not
   */
  public boolean exportMarkup(VueBean vueBean, Markup markup) {
    if (vueBean == null || markup == null) {
      return false;
    }
    // Get GUI
    Property guiProperty = MarkupUtils.getGuiProperty(vueBean);

    Property property = MarkupUtils.editMarkupInfo(getFrame(),
                                        markup,
                                        SAVE_MARKUP_FILE_AS_KEY,
                                        guiProperty,
                                        true);
    if (property == null) {
      return false;
    }
    if (property.getName() != "EXPORT") {
      property = MarkupUtils.prepareMarkupProperty(vueBean, property);
    }
    return writeMarkupTo(vueBean, markup, property);
  }

  /**
   * Writes markup to chosen destination.
   * @param vueBean VueBean
   * @param markup to write
   * @param property to save
   * @return true if markup was saved
   */
  public boolean writeMarkupTo(VueBean vueBean, Markup markup,
                                Property property) {
    if (property == null) {
      return false;
    }
    OutputStream os = null;
    // Export writes straight to the named file. A normal save buffers into memory and hands the
    // bytes to the bean. A file that fails to open leaves os null, which is reported as a server
    // error.
    if (property.getName() == "EXPORT") {
      try {
        os = new FileOutputStream(property.getValue());
      } catch (IOException ex) {
        Messages.debugMsg(5, "Errot while creating export file", ex);
      }
    } else {
      os = new ByteArrayOutputStream();
    }
    //Check file can exist
    if (os == null) {
      MarkupUtils.reportServerError(vueBean, property);
      return false;
    }
    // The target markup is made active because writeMarkup serializes the active markup.
    vueBean.getMarkupBean().setActiveMarkup(markup);

    MarkupEntity transcript = null;

    try {
      CollaborationBean cb = getVueBean().getCollaborationBean();
      if (cb != null) {
        // The host saves with a hidden chat-transcript note added to the markup. It is removed
        // again in finally, so the note never stays in the live markup.
        if (cb.isHost()) {
          // write markup with transcript
          vueBean.getMarkupBean().
            setProperty("HIDDEN_ENTITY_OPERATION", Boolean.TRUE);
          transcript = createChatTranscriptNote();
        }
      }
      vueBean.getMarkupBean().writeMarkup(os);
      os.close();
    } catch (Exception e) {
      return false;
    } finally {
      if (transcript != null) {
        vueBean.getMarkupBean().removeMarkupEntity(transcript);
        vueBean.getMarkupBean().setProperty("HIDDEN_ENTITY_OPERATION", null);
      }
    }
    if (property.getName() == "EXPORT") {
      String fileLoc = property.getValue();
      Property[] ppty = property.getChildrenWithName("FORMAT");
      if (ppty != null && ppty.length > 0) {
        String value = ppty[0].getValue();
        // A FORMAT value that is not a number throws NumberFormatException here. Format 0 keeps
        // the native output with no conversion.
        int fileType = new Integer(value).intValue();
        if (fileType != 0) {
          convertMarkup(fileLoc, fileType);
        }
      }
      vueBean.getMarkupBean().notifyMarkupChanged();
      return true;
    }

    Property remoteMarkup = vueBean.writeMarkup(
            property,(ByteArrayOutputStream) os);

    // On successful save :-
    if (remoteMarkup != null) {
      // After a successful save, the markup takes on the server's property and name and is marked
      // unmodified.
      markup.setProperty(remoteMarkup);
      String name = MarkupUtils.getDocName(remoteMarkup);
      if(name!=null){
        markup.setName(name);
      }
      markup.setModified(false);
      vueBean.getMarkupBean().notifyMarkupChanged();
      return true;
    } else {
      MarkupUtils.reportServerError(vueBean, property);
    }
    return false;
  }

  /**
   * Converts the markup to a specified a file format.
   * @param location of file
   * @param fileType to convert to
   */
  private void convertMarkup(String location, int fileType) {
    CancelDialog dialog = new
      CancelDialog(getFrame(), "CONVERT_MARKUP",
                                      "CONVERT_MARKUP_WAIT_MSG");
    Job job = new ConvertMarkupJob(this,
                                                "Convert Markup", fileType,
                                                location, dialog);
    getVueBean().getRootJobGroup().add(job);
    // The dialog blocks while the conversion job runs. Cancelling it cancels the job.
    dialog.show();
    if (dialog.isCanceled()) {
      job.cancel();
    }
  }

  /**
   * Imports a markup to the current file.
   * @param mrkProperty file/markup to import
   * @param bean VueBean
   * @return true if the markup is imported, otherwise false
   */
  public boolean importMarkup(VueBean bean, Property mrkProperty) {
    return readMarkup(bean, mrkProperty, true) != null;
  }

  /**
   * Open the chosen markup.
   * @param mrkProperty markup to open
   * @param deleteOldMarkups should all markups be deleted first
   * @param bean vue bean to use
   * @return new markup or null if it failed
   */
  public Markup readMarkup(VueBean bean, Property mrkProperty,
                           boolean deleteOldMarkups) {
    MarkupBean markup = bean.getMarkupBean();
    InputStream is = null;
    String defaultName = null;
    // Imports read a local file and use the untitled default name. Other markups are read through
    // the bean and named from their property.
    if (mrkProperty.getName() == "IMPORT") {
      try {
        is = new FileInputStream(mrkProperty.getValue());
        defaultName = getMarkupFileName(bean);
      } catch (FileNotFoundException ex) {
        Messages.debugMsg(5, "Error while opening markup file for import", ex);
        VueErrorState errorState = new VueErrorState();
        errorState.push("FILE_NOTFOUND");
        errorState.setErrorDetail(ex);
        bean.notifyVueEvent(4,
                            9002,
                            errorState);
      }
    } else {
      is = bean.readMarkup(mrkProperty);
      defaultName = MarkupUtils.getDocName(mrkProperty);
    }
    Markup newMarkup = readMarkup(markup, is, mrkProperty,
                                  defaultName, deleteOldMarkups);
    // A native read that fails falls back to each converter in turn. The first one that recognizes
    // the file wins. Its first resolved file is the markup and the rest are passed as resource
    // files.
    if (newMarkup == null) {
      /* try opening imported markup */
      String[] markupFiles = null;
      FileParser markupConverters[] = getMarkupConverters();
      for (int idx = 0; markupConverters != null && idx < markupConverters.length; idx++) {
        markupFiles = markupConverters[idx].resolveFiles(mrkProperty.getValue());
        if (markupFiles != null) {
          Messages.debugMsg("Markup recognized by " + markupConverters[idx]);
          break;
        }
      }
      if (markupFiles == null) {
        Messages.debugMsg("Could not recognize markup file: " + mrkProperty.getValue());
        return null;
      }
      InputStream convertedIs;
      try {
        MarkupConvertOptions options = new MarkupConvertOptions();
        options.setTargetFormat(0);
        String markupFile = markupFiles[0];
        String[] resourceFiles = null;
        if (markupFiles.length > 1) {
          resourceFiles = new String[markupFiles.length - 1];
          for (int idx = 1; idx < markupFiles.length; idx++) {
            resourceFiles[idx - 1] = markupFiles[idx];
          }
        }
        convertedIs = bean.getController().convertMarkup(markupFile, resourceFiles, options);
      } catch (IOException ex) {
        Messages.msg("Error while converting markup", ex);
        return null;
      }

      if (convertedIs == null) {
        return null;
      }
      newMarkup = readMarkup(markup, convertedIs, mrkProperty, defaultName,
                             deleteOldMarkups);
      if (newMarkup == null) {
        return null;
      }

      try {
        convertedIs.close();
      } catch (IOException ex) {
        // A failed close is treated as a failed read, and the markup just created is removed when
        // old markups were being replaced.
        if (deleteOldMarkups) {
          markup.deleteMarkup(markup.getActiveMarkup());
        }
        return null;
      }
    }
    if (deleteOldMarkups) {
      markup.getActiveMarkup().setProperty(mrkProperty);
    }

    try {
      // This reaches is even after a converted read. A null native stream has nothing to close.
      if (is != null) {
        is.close();
      }
    } catch (IOException ex) {
      if (deleteOldMarkups) {
        markup.deleteMarkup(markup.getActiveMarkup());
      }
      return null;
    }
    return newMarkup;

  }

  /**
   * @param markup MarkupBean
   * @param is InputStream of markup
   * @param mrkProperty markup properties
   * @param defaultName default name of markup
   * @param deleteOldMarkups should all markups be deleted
   * @return new markup or null if it failed
   */
  private Markup readMarkup(MarkupBean markup, InputStream is,
                            Property mrkProperty, String defaultName, boolean
                            deleteOldMarkups) {
    if (is == null) {
      return null;
    }

    try {
      Markup newMarkup = markup.readMarkup(
        is, deleteOldMarkups);
      // Only replacing reads rename the markup and apply read-only status. A markup is read-only
      // if its property says so, or if the policy denies "EditMarkup" for that name.
      if (deleteOldMarkups) {
        newMarkup.setName(defaultName);
        boolean readOnly = MarkupUtils.isReadOnly(mrkProperty);
        if (!readOnly) {
          MarkupPolicy policy = getVueBean().getController().getMarkupPolicy(
            false);
          if (policy != null) {
            readOnly = !policy.isActionAllowed("EditMarkup", defaultName);
          }
        }
        newMarkup.setReadOnly(readOnly);
      }
      return newMarkup;
    } catch (IOException e) {
      Messages.debugMsg("Error while opening markup", e);
      if (deleteOldMarkups) {
        markup.deleteMarkup(markup.getActiveMarkup());
      }
      return null;
    }
  }

  /**
   * Read the markup form the specified source.
   * @param bean VueBean
   * @param mrkProperty - the source of the markup.
   * @return new MarkupReader
   */
  public MarkupReader readConvertedMarkup(VueBean bean, Property mrkProperty) {
    // special handling for properties
    InputStream is = null;
    if (mrkProperty.getName() == "IMPORT") {
      try {
        is = new FileInputStream(mrkProperty.getValue());
      } catch (FileNotFoundException ex) {
        Messages.debugMsg(5, "Error while opening markup file for import", ex);
      }
    } else {
      is = bean.readMarkup(mrkProperty);
    }
    if (is == null) {
      return null;
    }
    // The wrapper is read, but only the underlying stream is closed, and only on success.
    ConvertedInputStream convertedIs = new ConvertedInputStream(is);

    try {
      MarkupReader reader = new MarkupReader();
      reader.readSections(convertedIs);
      is.close();
      return reader;
    } catch (IOException e) {
      Messages.debugMsg("Error while opening markup", e);
      return null;
    }

  }

  /**
   * Create new FileParser for conversion markup.
   * @return new FileParser
   */
  private FileParser[] getMarkupConverters() {
    String fName = getVueBean().getFileInfo().getFileName();
    FileParser[] markupConverters = new FileParser[] {
      new RocketReviewParser(),
      new MarkupArchiveParser(),
      new InformativeParser(),
      new TeamcenterParser(fName)};
    return markupConverters;
  }

  /**
   * Enables and disables collaboration options.
   * @param mode true if collaboration is to be enabled, otherwise false
   */
  public void setCollaborationEnabled(boolean mode) {
    setCollaboration(mode, null);
  }

  /**
   * Do not disturb: a user who is not interruptible has no collaboration client, as at start
   * when the profile says DONOTDISTURB. A session in progress is kept.
   * @param interruptible false for do not disturb
   */
  public void setInterruptible(boolean interruptible) {
    if (interruptible) {
      getFrame().initCollaboration(false);
    } else {
      CollaborationBean cBean = getVueBean().getCollaborationBean();
      if (cBean != null && !cBean.isInSession()) {
        setCollaborationEnabled(false);
      }
    }
  }

  /**
   * Enables/disables collaboration and optionally bind
   * collaboration to parent frame.
   * @param mode true if collaboration is to be enabled, otherwise false
   * @param parentFrameID frame Id if any of the parent to bind
   */
  void setCollaboration(boolean mode, ClbBeanID parentFrameID) {
    VueFrame parentFrame1 = getFrame().getParentFrame();
    CollaborationBean parentBean1 = null;
    if (parentFrame1 != null) {
      parentBean1 =
        parentFrame1.getActiveBean().getCollaborationBean();
    }
    VueBean bean = getVueBean();
    bean.setCollaborationEnabled(parentBean1, parentFrameID, mode);
    CollaborationBean cBean = bean.getCollaborationBean();
    if (cBean != null) {
      cBean.setClbEventBroadcaster(getFrame().getCollaborationBroadcaster());
      cBean.setInputHandler(new ConfirmInputHandler(this));
    }
    if (parentBean1 != null && cBean != null &&
        parentBean1.isInSession()) {
      // Join parent session
      cBean.joinSession(parentBean1.getSessionInfo().getSessionID(),
                        null, parentBean1.isObserver(), -1);
    }
  }

  /**
   * Start collaboration session as specified by the properties parm.
   * @param props properties describing the session
   */
  public void startSessionFromProperties(String props) {
    // Unknown property names are ignored. Any of the three session-ID keys creates the ID. Without
    // them, sessID stays null and a new session is started.
    Property[] theProperties = Util.parsePropertyString(props);
    if (theProperties == null) {
      return;
    }
    CollaborationSessionID sessID = null;
    String title = "No subject";
    User[] users = null;
    boolean priv = false;
    for (int i = 0; i < theProperties.length; i++) {
      Property p = theProperties[i];
      try {
        if ("CSI_ClbSessionID".equals(p.getName())) {
          String sessId = p.getValue();
          if (sessID == null) {
            sessID = new CollaborationSessionID();
          }
          sessID.setDMSSessionID(sessId);
        } else
        if ("CSI_ClbDMS".equals(p.getName())) {
          String dms = p.getValue();
          if (sessID == null) {
            sessID = new CollaborationSessionID();
          }
          sessID.setDMSIndex(dms);
        } else
        if ("CSI_ClbSessionData".equals(p.getName())) {
          String sessData = p.getValue();
          if (sessID == null) {
            sessID = new CollaborationSessionID();
          }
          sessID.setSessionData(sessData);
        } else
        if ("CSI_ClbSessionSubject".equals(p.getName())) {
          title = p.getValue();
        } else
        if ("CSI_ClbSessionType".equals(p.getName())) {
          priv = "private".equalsIgnoreCase(p.getValue());
        } else
        if ("CSI_ClbUsers".equals(p.getName())) {
          users = Util.parseUserListString(p.getValue());
        }
      } catch (Exception e) {
        Messages.debugMsg("Exception while parsing properties", e);
      }
    }
    startCollaborationSession(sessID, title, users, priv, null, null, null, false, null);

  }

  /**
   * Starts a new collaboration session. Use the parameter userIDs to
   * invite users.
   * @param sessId of the collaboration session; null for new
   * @param subject of the collaboration session
   * @param userIDs of the users invited
   * @param onlyInvitedIDs allowed in this session if true
   * @param strdata string for initial session state
   * @param binData binary for initial session state
   * @param attrib users attributes
   * @param forceJoin join the session if allowed
   * @param colorByUsers hints if doc is colored by users in session
   */
  public void startCollaborationSession(CollaborationSessionID sessId,
                                        String subject,
                                        User[] userIDs,
                                        boolean onlyInvitedIDs,
                                        String strdata,
                                        Object binData,
                                        Property attrib,
                                        boolean forceJoin,
                                        boolean colorByUsers[]) {
    // When no binary state is given, the initial state becomes the profile layer colors converted
    // to Windows RGB ints.
    if (binData == null) {
      // Binary data holds the profile layer colors
      ClbActionInitSession action = new ClbActionInitSession();
      action.setFrame(getFrame());
      Color[] layerColors = action.getProfileLayerColor();
      int[] layerWINColors = new int[layerColors.length];
      for (int i = 0; i < layerColors.length; i++) {
        layerWINColors[i] = Util.jToWinRGB(layerColors[i]);
      }
      binData = layerWINColors;
    }

    CollaborationBean cBean = getVueBean().getCollaborationBean();
    if (cBean != null) {
      // With no invitees, the local user is the only invitee. The first user is always passed as
      // the session host.
      if (userIDs == null || userIDs.length == 0) {
        userIDs = new User[1];
        userIDs[0] = cBean.getUser();
      }
      DocID docID = getVueBean().getDocID();
      if (docID == null) {
        Messages.error("Trying to initiate collaboration session without file set.");
        return;
      }
      CollaborationSessionInfo sessInfo =
        new CollaborationSessionInfo(sessId,
                                     subject,
                                     docID,
                                     userIDs[0],
                                     userIDs,
                                     onlyInvitedIDs,
                                     binData);

      sessInfo.setMaxUsers(
        getFrame().getProfile().getInteger("collaboration", "MaxUsers",
                                            Integer.MAX_VALUE));
      sessInfo.setColorByUsers(colorByUsers);
      cBean.initSession(sessInfo, strdata);
      MarkupBean mb = getVueBean().getMarkupBean();
      if (mb != null) {
        initUserData(mb);
        mb.setMarkupBroadcaster(getFrame().getMarkupBroadcaster());
        // forceJoin is passed on as the clear-current-markup flag, and nothing opens unless attrib
        // is non-null.
        openMarkupInSession(attrib, forceJoin);
      }
      if (cBean.isInSession()) {
        // notify the children of change
        refreshCollaborationFrames();
      }
    } else {
      Messages.debugMsg("Collaboration is not enabled");
    }
  }

  /**
   * Notify the collaboration child frames that collaboration is enabled.
   */
  private void refreshCollaborationFrames() {
    VueFrame[] childFrames = getFrame().getChildFrames();
    if (childFrames == null || childFrames.length <= 0) {
      // no child, exit
      return;
    }
    for (int idx = 0; idx < childFrames.length; idx++) {
      // The change propagates recursively, so every descendant frame is switched and refreshed.
      childFrames[idx].
        getController().setCollaboration(true, null);
      childFrames[idx].
        getController().refreshCollaborationFrames();
    }
  }

  /**
   * Joins a collaboration session.
   * @param props properties of session to join
   * @return true if the user has joined the collaboration
   */
  public boolean joinSessionFromProperties(String props) {
    Property[] theProperties = Util.parsePropertyString(props);
    CollaborationSessionID sessID = null;

    if (theProperties != null) {
      for (int i = 0; i < theProperties.length; i++) {
        Property p = theProperties[i];
        try {
          if ("CSI_ClbSessionID".equals(p.getName())) {
            String sessId = p.getValue();
            if (sessID == null) {
              sessID = new CollaborationSessionID();
            }
            sessID.setDMSSessionID(sessId);
          } else
          if ("CSI_ClbDMS".equals(p.getName())) {
            String dms = p.getValue();
            if (sessID == null) {
              sessID = new CollaborationSessionID();
            }
            sessID.setDMSIndex(dms);
          } else
          if ("CSI_ClbSessionData".equals(p.getName())) {
            String sessData = p.getValue();
            if (sessID == null) {
              sessID = new CollaborationSessionID();
            }
            sessID.setSessionData(sessData);
          }
        } catch (Exception e) {
          Messages.debugMsg("Exception while parsing properties", e);
        }
      }
    }
    // A null sessID is still passed to the join. The result is true only when the bean ends up
    // holding session info.
    return joinSession(sessID, null);

  }

  /**
   * Joins a collaboration session.
   * @param sessId of the collaboration session
   * @param subject of the collaboration session
   * @return true if operation was successful
   */
  public boolean joinSession(CollaborationSessionID sessId,
                             String subject) {
    joinSession(sessId, subject, false, -1);
    CollaborationBean cBean = getVueBean().getCollaborationBean();
    return cBean != null && cBean.getSessionInfo() != null;
  }

  /**
   * Joins a collaboration session.
   * @param sessId of the collaboration session
   * @param subject of the collaboration session
   * @param noNotifyListeners true if session listeners should not be notified
   * @param remoteState index of existing state
   * @return session info or null
   */
  public CollaborationSessionInfo joinSession(CollaborationSessionID sessId,
                                              String subject,
                                              boolean noNotifyListeners,
                                              int remoteState) {
    CollaborationBean cBean = getVueBean().getCollaborationBean();
    if (cBean != null) {
      CollaborationSessionInfo sessInfo = cBean.
        joinSession(sessId, subject, noNotifyListeners, remoteState);
      if (cBean.getSessionInfo() != null) {
        MarkupBean mb = getVueBean().getMarkupBean();
        if (mb != null) {
          initUserData(mb);
          mb.setMarkupBroadcaster(getFrame().getMarkupBroadcaster());
        }
      }
      return sessInfo;
    } else {
      Messages.debugMsg("Collaboration is not enabled");
    }
    return null;
  }

  /**
   * Invites users to collaboration session.
   * @param userNames of the users to invite
   */
  public void inviteUsers(User[] userNames) {
    if (getVueBean().getCollaborationBean() != null) {
      getVueBean().getCollaborationBean().inviteUsers(userNames);
    } else {
      Messages.debugMsg("Collaboration is not enabled");
    }
  }

  /**
   * Ends the collaboration session.
   * The session will close only if the collaboration bean is a host
   * of the session; other users leave it.
   */
  public void endCollaborationSession() {
    CollaborationBean cBean = getVueBean().getCollaborationBean();
    if (cBean != null) {
      boolean host = cBean.isHost();
      boolean safeToClose = true;
      String saveStatus = null;
      if (host) {
        // Handle unsaved markups
        saveStatus = saveModifiedMarkups(true);
        // The host can close only after the save prompt is not cancelled. Child frames are
        // detached first, discarding their unsaved markups.
        safeToClose = saveStatus != null;
        if (safeToClose) {
          detachCollaborationFrames();
        }
      }
      if (safeToClose) {
        byte[] chatTranscript = null;
        if (host) {
          try {
            CollaborationSessionInfo sesInfo = cBean.getSessionInfo();
            // A chat transcript is built only for sessions whose ID reports isDMS. A failure while
            // building it still closes the session, with no transcript.
            if (sesInfo != null && sesInfo.getSessionID().isDMS()) {
              StringBuffer sb = buildChatTranscript(sesInfo);
              RemoteEvent[] checkPoint = cBean.getCheckPoint().getSessionRemoteEvents();
              sb = appendEvents(sb, checkPoint);
              chatTranscript = Util.stringToBytes(sb.toString(), true);
            }
          } catch (Exception ex) {
            Messages.debugMsg("Failed to create chatTranscript");
          }
          cBean.closeSession(saveStatus, chatTranscript);
        } else {
          cBean.leaveSession();
        }
        getFrame().closeChildFrames();
      }
    } else {
      Messages.debugMsg("Collaboration is not enabled");
    }
  }

  /**
   * Detach collaboration beans from the child frames.
   */
  private void detachCollaborationFrames() {
    VueFrame[] childFrames = getFrame().getChildFrames();
    // A null array returns. Any non-null array, including an empty one, reaches the loop.
    if (childFrames == null || childFrames.length < 0) {
      return;
    }
    for (int idx = 0; idx < childFrames.length; idx++) {
      CollaborationBean b = childFrames[idx].getActiveBean().
        getCollaborationBean();
      if (b == null) {
        continue;
      }
      // Unsaved markups is ignored
      childFrames[idx].getController().hasUnsavedMarkups(false);
      childFrames[idx].getController().detachCollaborationFrames();
    }
  }

  /**
   * Build the collaboration information and chat transcript.
   * @param sesInfo session info
   * @return StringBuffer contains the chat transcript
   */
  private StringBuffer buildChatTranscript(CollaborationSessionInfo sesInfo) {
    StringBuffer aBuf = new StringBuffer();
    aBuf.append(Resources.loadFrameString("CLBINFO") + "\n");
    aBuf.append(Resources.loadFrameString("CLBINFO_SUBJECT"));
    aBuf.append(" " + sesInfo.getTitle() + "\n");
    aBuf.append(Resources.loadFrameString("CLBINFO_HOST"));
    aBuf.append(" " + sesInfo.getHost().getDisplayName() + "\n");
    aBuf.append(Resources.loadFrameString("CLBINFO_STARTED"));
    aBuf.append(" " + dateFormat.format(new Date(sesInfo.getStartTime())) + "\n");
    aBuf.append(Resources.loadFrameString("CLBINFO_ENDED"));
    aBuf.append(" " + dateFormat.format(new Date(System.currentTimeMillis())) + "\n");

    aBuf.append(Resources.loadFrameString("CLBINFO_PARTICIPANTS") + "\n");
    User[] users = sesInfo.getUsers();
    if (users != null) {
      for (int i = 0; i < users.length; i++) {
        aBuf.append("\t" + users[i].getDisplayName() + "\n");
      }
    }
    aBuf.append("\n" + Resources.loadFrameString("CLBINFO_CHATTRANSCRIPT") + "\n");
    return aBuf;
  }

  /**
   * Creates a hidden attachment Note with chat transcript.
   * @return the entity containing chat history
   */
  private MarkupEntity createChatTranscriptNote() {
    VueBean bean = this.getVueBean();
    CollaborationSessionInfo sesInfo = bean.getCollaborationBean().
      getSessionInfo();
    if (sesInfo == null) {
      return null;
    }
    try {
      byte[] chatTranscript = buildRtfTranscript(buildChatTranscript(sesInfo),
        getRecentEvents());
      PAN_CtlRange range = bean.getPageSize();
      // For file type 2, the page range's Y is swapped, so the note anchors at the range minimum
      // in that orientation.
      if (bean.getFileType() == 2) {
        range.swapY();
      }
      NoteSpec noteSpec = new NoteSpec(bean.getMarkupBean(), range.min, null,
                                       chatTranscript);
      noteSpec.setFont(Graphics2DFactory.getDefaultFont());
      MarkupEntityImpl entity = (MarkupEntityImpl)
        bean.getMarkupBean().createMarkupEntity(noteSpec);
      entity.setVisible(false);
      bean.getMarkupBean().addMarkupEntity(entity, -1);
      return entity;
    } catch (Exception ex) {
      Messages.error("Failed to save chat transcript", ex);
      return null;
    }
  }


  /**
   * Checks if the user can safely end collaboration session.
   * Shows confirmation dialog for users that do not have control
   * and ends the session once confirmed.
   * @return true if safe to continue, otherwise false
   */
  public boolean confirmEndSession() {
    CollaborationBean cBean = getVueBean().getCollaborationBean();
    // Participants without control must confirm. Confirming leaves the session, and any other
    // dialog result cancels.
    if (cBean != null && cBean.isInSession() && !cBean.isController()) {
      // Not safe to close without leaving session
      int result = confirmDialog(MarkupUtils.getFrameString("CLB_ENDINGSESSION"));
      if (result != 0) {
        return false;
      }
      endCollaborationSession();
    }
    return true;
  }

  /**
   * Displays a confirm dialog.
   * @param message to show
   * @return result of the dialog
   */
  private int confirmDialog(String message) {
    String title, ok, cancel;
    title = MarkupUtils.getFrameString("JVUE_SHORTNAME");
    ok = Resources.getText(MarkupUtils.getDialogString("OK"));
    cancel = Resources.getText(MarkupUtils.getDialogString("CANCEL"));
    Object[] buttonTitles = new Object[] {
      ok, cancel};
    int optionType = 2;
    int messageType = 3;
    return MarkupUtils.showOptionDialog(getVueBean(), message,
      title, optionType, messageType, null, buttonTitles, buttonTitles[0]);
  }

  /**
   * Returns true if the platform is windows.
   * @return true if the platform is windows, otherwise false
   */
  private boolean isWindowsPlatform() {
    return JavaVendor.isWindows();
  }

  /**
  * Builds a message that describes the event for local user.
  * @param event
  * @return description
  */
  public String describeEvent(RemoteEvent event) {
    String description = null;
    if (event instanceof RemoteMessageEvent) {
      description = describeMessage( (RemoteMessageEvent) event);
    } else

    if (event instanceof RemoteStateEvent) {
      description = describeStateEvent( (RemoteStateEvent) event);
    }
    return description;
  }

  /**
   * Appends events to the specified string buffer.
   * @param sb StringBuffer
   * @param events RemoteEvents
   * @return StringBuffer
   */
  private StringBuffer appendEvents(StringBuffer sb, RemoteEvent[] events) {
    StringBuffer aBuf = sb;
    if (aBuf == null) {
      aBuf = new StringBuffer();
    }
    for (int i = 0; i < events.length; i++) {
      String txt2 = describeEvent(events[i]);
      if (txt2 != null && !txt2.equals("")) {
        aBuf.append(txt2);
        aBuf.append("\n");
      }
    }
    return aBuf;
  }

  /**
   * Builds RTF document containing the initial and the current state of chat,
   * using different colors for entries from different users.
   * @param aBuf initial state of the transcript
   * @param events latest events to be added to buffer
   * @return document and chat history
   */
  private byte[] buildRtfTranscript(StringBuffer aBuf, RemoteEvent[] events) {
    CRTFEditorPane pane = GUIFactory.createRTFEditorPane();
    pane.setForeground(Color.black);
    if (aBuf != null) {
      pane.append(aBuf.toString());
    }
    for (int i = 0; i < events.length; i++) {
      String txt = describeEvent(events[i]);
      if (txt != null) {
        Color userColor = null;
        User user = getVueBean().getCollaborationBean().
          getUserInSession(events[i].getSourceID());
        if (user != null && user.getUserData() != null) {
          userColor =
            new Color(Util.winToJRGB( (int) ( (PAN_LAYER) user.getUserData()).
                                     getColor()));
        }
        if (userColor != null) {
          int idx = txt.indexOf(':');
          // When the user has a color, the text up to and including the first colon, which is the
          // speaker's name, is drawn in that color. The message itself stays black.
          if (idx++ > 0) {
            pane.append(txt.substring(0, idx), userColor);
            txt = txt.substring(idx);
          }
        }
        pane.append(txt + "\n", Color.black);
      }
    }
    return pane.getRTF();
  }

  /**
   * Describe the given event that contains user message.
   * @param mEvent event received or to be sent to other users.
   * @return message to appear in chat or null.
   */
  private String describeMessage(RemoteMessageEvent mEvent) {
    StringBuffer description = null;
    User user = getVueBean().getCollaborationBean().getUserInSession(mEvent.
        getSourceID());
    if (user == null) {
      return mEvent.getMessage();
    }
    description = new StringBuffer();
    description.append(user.getDisplayName());
    description.append(": ");
    description.append(mEvent.getMessage());
    return description.toString();
  }

  /**
   * Describes the changes in collaboration states.
   * @param sEvent collaboration event
   * @return description
   */
  private String describeStateEvent(RemoteStateEvent sEvent) {
    String descrFormat = null;
    switch (sEvent.getEvent()) {
      case 0:
        descrFormat = Resources.loadFrameString(
          "CLB_ONLOGONSESSION");
        break;
      case 1:
        descrFormat = Resources.loadFrameString(
          "CLB_ONLOGOFFSESSION");
        break;
      case 3:
        descrFormat = Resources.loadFrameString("CLB_ONREQUESTCONTROL");
        break;
      case 4:
        descrFormat = Resources.loadFrameString(
          "CLB_ONGRANTCONTROL");
        break;
      case 9:
        descrFormat = Resources.loadFrameString(
          "CLB_ONASSIGNHOST");
        break;
      case 10:
        descrFormat = Resources.loadFrameString(
          "CLB_ONDENYCONTROL");
        break;
      case 11:
        if (!getVueBean().getCollaborationBean().isHost()) {
          descrFormat = Resources.loadFrameString(
            "CLB_ONREQUESTSETFILE");
        }
        break;
      case 12:
        descrFormat = Resources.loadFrameString("CLB_ONDENYSETFILE");
        break;
      case 13:

        // Set-file events expect the parameter as [DocID, type string]. The local time is
        // formatted into the description.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
          "MM/dd/yyyy hh:mm:ss aaa");
        String nowDate = dateFormat.format(new Date());
        descrFormat = Resources.loadFrameString("CLB_ONSETFILE");
        MessageFormat fileMF = new MessageFormat(descrFormat);

        Object[] fileParams = (Object[]) sEvent.getParameter();
        DocID docID = (DocID) fileParams[0];
        String docType = (String) fileParams[1];
        descrFormat = fileMF.format(
          new Object[] {
          docID.getDocName(),
          docType,
          nowDate
        });
        break;

      default:
        break;
    }
    if (descrFormat != null) {
      // A user found in the parameter fills the first placeholder. For set-file events, the
      // formatted text is formatted a second time.
      User user = toUser(sEvent.getParameter());
      if (user != null) {
        descrFormat = new MessageFormat(descrFormat).format(new Object[] {
          user.getDisplayName()});
      }
    }
    return descrFormat;
  }

  /**
   * Resolve user from object.
   * @param param user or userID
   * @return user or null
   */
  private User toUser(Object param) {
    if (param instanceof User) {
      return (User) param;
    }
    if (param instanceof UserID) {
      return getVueBean().getCollaborationBean().
        getUserInSession( ( (UserID) param).getID());
    }
    if (param instanceof Object[]) {
      Object[] theList = (Object[]) param;
      for (int i = 0; theList != null && i < theList.length; i++) {
        if (theList[i] instanceof User) {
          return (User)theList[i];
        }
      }
    }
    return null;
  }


  private RemoteEvent[] getRecentEvents() {
    RemoteEvent[] checkPoint = getVueBean().
      getCollaborationBean().getCheckPoint().
      getSessionRemoteEvents();
    // get events since the last public set file event
    int idx = checkPoint.length - 1;
    while (idx > 0 &&
           ((checkPoint[idx] instanceof RemoteMessageEvent &&
             ( (RemoteMessageEvent) checkPoint[idx]).
             getDestinationIDs() != null) ||
            !(checkPoint[idx] instanceof RemoteStateEvent) ||
            checkPoint[idx].getEvent() !=
            13)) {
      idx--;
    }
    // Private messages, those with destination IDs, are left as null slots and not removed, so
    // callers must skip nulls.
    RemoteEvent[] events = new RemoteEvent[checkPoint.length - idx];
    for (int i = idx; i < checkPoint.length; i++) {
      if (! (checkPoint[i] instanceof RemoteMessageEvent)
          || ( (RemoteMessageEvent) checkPoint[i]).getDestinationIDs() == null) {
        events[i - idx] = checkPoint[i];
      }
    }
    return events;
  }

  /**
   * Close the current document.
   */
  public void closeDocument() {
    VueBean activeBean = getVueBean();
    CollaborationBean cBean = activeBean.getCollaborationBean();
    // A document cannot be closed while a collaboration session is active.
    if (cBean != null && cBean.isInSession()) {
      Messages.debugMsg("Cannot close document during collaboration session");
      return;
    }
    exitCompareMode();

    // The file closes unless the save prompt is cancelled in markup mode.
    if (!activeBean.isMarkupModeEnabled() || hasUnsavedMarkups()) {
      activeBean.closeFile();
    }
  }

  /**
   * Insert 3D component into active 3D document.
   * @param componentLocation location of the 3D component,
   *     accepts URL or relative document location
   * @param matrix HMatrix for user defined transformation
   */
  public void import3DFile(String componentLocation, HMatrix matrix) {
    VueBean bean = this.getVueBean();
    if (bean == null) {
      return;
    }
    DocID docId = new DocID(componentLocation);
    // The component inherits the bean's DMS index when there is one. The user transform is applied
    // only after a successful import.
    if (bean.getDMS() != null) {
      docId.setDMSIndex(bean.getDMS());
    }
    PAN_CtlImportFile info = new
      PAN_CtlImportFile(docId);
    VueEntity entity = null;
    try {
      entity = bean.getController().get3DController().import3DFile(info);
    } catch (UnsupportedFormatException ex) {
      // Import not successful
      Messages.debugMsg("Failed to import 3D file");
    }
    if (entity != null) {
      entity.getEntityTransform().setUserTransform(matrix);
    }
  }

  /*
   * Accessors used by the frame's jobs and runnables.
   */
  static VueFrame getFrame(DocumentManager man) {
    return man.getFrame();
  }

  static boolean openDocumentNow(DocumentManager man, DocID theDocID,
                                 boolean closeExistingFile,
                                 boolean closeMarkups) {
    return man.openDocumentNow(theDocID, closeExistingFile, closeMarkups);
  }

  static VueBean getVueBean(DocumentManager man) {
    return man.getVueBean();
  }

}
