package com.melsanor.vuebean;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.common.Configuration;
import com.melsanor.core.Authorization;
import com.melsanor.core.Cancelable;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ResourceFile;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.VueRemoteMarkupAccessException;
import com.melsanor.graphics.TransformUtil2;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.model.DocumentControl;
import com.melsanor.model.FileInfoCache;
import com.melsanor.model.Page;
import com.melsanor.model.VueDocument;
import com.melsanor.util.FileLoader;
import com.melsanor.util.FileSearch;
import com.melsanor.util.HighResPrint;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.LibraryLoader;
import com.melsanor.util.Mail;
import com.melsanor.util.MailService;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.ResourceSearch;
import com.melsanor.util.UrlParsing;
import com.melsanor.util.Util;
import com.melsanor.vueconnection.RemoteInputStream;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueconnection.ServerInputStream;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Font;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Holds no document of its own; every call reaches the document through the VueBean passed to the
 * constructor, so results follow whatever file and page the bean currently has open.
 */
public class VueBeanController {
   
   /**
    * Scheme marking a local file; the full form is this prefix, then the bean's user string, then
    * the disk path, and toLocalPath strips both leading parts again.
    */
   private static final String UPLOAD_PREFIX = "upload://";
   /**
    * Results of cachedVersionUseful, numbered 0, 1 and 2: the server's cached copy can be used,
    * the server has no copy, or the server flagged the file as too big.
    */
   private static final int STATUS_USABLE = 0;
   private static final int STATUS_NOT_CACHED = STATUS_USABLE + 1;
   private static final int STATUS_TOO_BIG = STATUS_NOT_CACHED + 1;

   /**
    * 128 KB, used both as the buffered stream size and as the read chunk size, so an upload sends
    * one gzip member per 131072 bytes read.
    */
   private static final int BUFFER_SIZE = 128*1024;
   /**
    * Shared by copyStream and uploadToServer; each synchronizes on it while filling it, so two
    * transfers on different threads take turns instead of overwriting each other's bytes.
    */
   private final byte[] buffer = new byte[BUFFER_SIZE];
   private final VueBean vueBean;
   private final Vue3DController vue3DController;
   private final Vue2DController vue2DController;
   /**
    * Both start as null and are set later by their setters; a null authorization handler makes
    * every authorization retry give up, and a null locator skips the pre-locate and post-locate
    * steps of resolveResource.
    */
   private AuthorizationHandler authorizationHandler = null;
   private ResourceLocator resourceLocator = null;

   
    /**
     * The 3D and 2D sub-controllers receive this controller and are built once, so get3DController
     * and get2DController return the same objects for its lifetime.
     */
    public VueBeanController(VueBean vueBean) {
      this.vueBean = vueBean;
      this.vue3DController = new Vue3DController(this);
      this.vue2DController = new Vue2DController(this);
    }
    
    public final VueBean getVueBean() {
      return vueBean;
    }
    
    private final VueDocument getModel() {
       return getVueBean().getDocument();
    }
    
    private final Page getDocumentModel() {
      return getModel().getCurrentPage();
    } 
    
    /**
     * Unlike the other accessors this one tolerates a missing bean or document and returns null,
     * which many callers use as the no-document signal before touching the server.
     */
    private final FileInfoCache getMarkupModel() {
      if ((getVueBean() != null) && (getModel() != null))
         return getModel().getRequests();
      else
         return null;
    } 
        
    private final DocumentControl getFileModel() {
      return getModel().getFileControl();
    }
        
    final ServerControl getServerControl() {
      return getVueBean().getServerControl();
    }
    
    private final byte[] getBuffer() {
      return buffer;
    }
     
    /**
     * Single path for events to listeners; status warnings, open failures, remote exceptions and
     * upload progress all go through here to the bean.
     */
    final void sendVueEvent(int group, int id, Object arg) {
      getVueBean().notifyVueEvent(group, id, arg);
    }
   
    /**
     * Upload warnings go out under the file event group, with the message string itself as the
     * event argument.
     */
    private void sendStatusEvent(String message) {
      sendVueEvent(VueEvent.FILEEVENT, VueEvent.ONUPLOADWARNING, message);
    }
    
    /**
     * Reports first, then asks the server connection to reconnect; a null exception skips the
     * report but still reconnects.
     */
    protected boolean restoreConnection(VueRemoteException exception) {
      reportRemoteException(exception);
      return getVueBean().getServerControl().restoreVueConnection();
    }
    
    /**
     * DMS exceptions are only reported: no reconnect is tried and true is returned. For other
     * exceptions a successful reconnect is followed by a check of the open file, and false comes
     * back if either step fails, so callers can tell whether the document is usable again.
     */
    public boolean notifyAndRestoreDoc(VueRemoteException exception) {
      if (exception instanceof DMSRemoteException) {
         reportRemoteException(exception);
         return true;
      }
         
      boolean restored = restoreConnection(exception);
      if (restored && getModel() != null) {
         restored = getModel().checkFileState();
      }
      
      if (!restored)
         Messages.debugMsg(10, "Unable to reconnect, doc not restored");
      
      return restored;
    }
    
    protected void reportRemoteException(VueRemoteException exception) {
    
      if (exception != null) {
         Messages.debugMsg(50, "Remote exception ", exception);
         sendVueEvent(VueEvent.STATEEVENT, VueEvent.ONREMOTEEXCEPTION, exception);
      }
    }
    
    /**
     * Maps an open failure to an error code for ONFILEERROR listeners. A DMS exception anywhere in
     * the cause chain is logged and reported and ends the method without a file error event; every
     * other path ends by sending exactly one ONFILEERROR event.
     */
    final void reportOpenFailure(Throwable exception, String url) {
      
      DMSRemoteException dmsException = DMSRemoteException.getInnerDMSRemoteException(exception);
      if (dmsException != null) {
         Messages.error("Failed to open file: " + url, dmsException);
         restoreConnection(dmsException);
      } else {
         VueErrorState failState = null;
         String reason = null;
         if (exception instanceof VueRemoteException) {
            VueRemoteException remoteException = (VueRemoteException)exception;
            Messages.error("Failed to open file: " + url, remoteException);
            // Reconnects with a null exception so the remote exception, already logged above, is
            // not sent again as ONREMOTEEXCEPTION.
            restoreConnection((VueRemoteException)null);
            // The server's message text decides the first two codes, so a message containing 'file
            // not supported' is classified before the cause chain is examined at all.
            if (remoteException.getMessage().indexOf("file not supported") != -1) {
               reason = "FILE_NOTSUPPORTED";
            }
            else if (remoteException.getMessage().indexOf("PACKAGEFILE_IS_EXPIRED") != -1) {
               reason = "PACKAGEFILE_IS_EXPIRED";
            }
            else {
               // Follows getDetail through nested remote exceptions to the first non-remote cause,
               // which may be null; a MalformedURLException, UnknownHostException or
               // FileNotFoundException there becomes FILE_NOTFOUND.
               Throwable innerEx = getInnermostException((VueRemoteException)exception);
               if (innerEx instanceof MalformedURLException ||
                   innerEx instanceof UnknownHostException ||
                   innerEx instanceof FileNotFoundException) {
                  // file not found
                  reason = "FILE_NOTFOUND";
                  failState = new VueErrorState();
                  failState.push(reason);
                  failState.setErrorDetail(exception);
               } else if (innerEx instanceof IllegalArgumentException &&
                          innerEx.getMessage() != null && 
                  innerEx.getMessage().startsWith("File not supported with product")) {
                  // file type not supported by this product
                  reason = "FILE_FORMAT_NOT_SUPPORTED";
                  failState = new VueErrorState();
                  failState.push(reason);
                  failState.setErrorDetail(exception);
               } else {
                  // When the cause is not recognised, the server's last session error wins and is
                  // sent as a plain string; only when it has none is a VueErrorState built, with
                  // ERROR_SERVER if a cause exists and FILE_ERROR if the chain ended in null.
                  reason = getServerControl().sessionGetLastError();
                  if (reason == null) {
                     failState = new VueErrorState();
                     if (innerEx != null) {
                        reason = "ERROR_SERVER";
                        failState.push(reason);
                        failState.setErrorDetail(exception);
                     } else {
                        reason = "FILE_ERROR";
                        failState.push(reason);
                        failState.setErrorDetail(exception);
                     }
                  }
               }
            }
         } else if (exception instanceof UnsupportedFormatException) {
            Messages.error("Exception while reading file " + url, exception);
            reason = "FILE_FORMAT_NOT_SUPPORTED";
         } else if (exception instanceof FileNotFoundException) {
            Messages.error("Exception while reading file " + url, exception);
            // The message text of a local FileNotFoundException separates an access failure from a
            // missing file; for example a message containing 'Access is denied' yields
            // FILE_ACCESS_DENIED, anything else FILE_NOTFOUND.
            if (exception.getMessage().indexOf("Access is denied") >= 0) {
               reason = "FILE_ACCESS_DENIED";
            } else {
               reason = "FILE_NOTFOUND";
            }
            failState = new VueErrorState();
            failState.push(reason);
            failState.setErrorDetail(exception);
         } else if (exception != null) {
            Messages.error("Exception while reading file " + url, exception);
            reason = "FILE_ERROR";
            failState = new VueErrorState();
            failState.push(reason);
            failState.setErrorDetail(exception);
         } else {
            // no exception: ask the server for the last error
            reason = getServerControl().sessionGetLastError();
         } 
      
         Messages.debugMsg("Notification " + reason);
         
         // Any path that leaves no code, such as an empty last server error, falls back to
         // FILE_NOTFOUND, so a string detail sent below is never null or blank.
         if (reason == null || reason.trim().equals("")) {
            reason = "FILE_NOTFOUND";
         }

         // Listeners get the VueErrorState when one was built and the bare code string otherwise;
         // for example a remote failure for which the server has a last error sends that server
         // string.
         Object detail = (failState == null ? (Object)reason : (Object)failState);
         sendVueEvent(VueEvent.STATEEVENT, VueEvent.ONFILEERROR, detail);

      } 
    }
	
	/**
	 * Builds an ERROR_FILENOTFETCHED state for a markup that could not be read, adding the
	 * markup's document name from its CSI_DocName property when that lookup succeeds; a failed
	 * lookup is only logged.
	 */
	private void reportFileNotFetched(VueRemoteException exception, Property property) {
         VueErrorState failState = new VueErrorState();
         failState.push("ERROR_FILENOTFETCHED");
         String markupName = null;
         try {
            markupName = property.getSinglePropertyValue("CSI_DocName");
         } catch (Exception e) {
            Messages.error("Failed to get markup name", e);
         }
         if (markupName != null) {
            failState.push(markupName);
         }
         failState.setErrorDetail(exception);
         sendVueEvent(VueEvent.STATEEVENT, VueEvent.ONFILEERROR, failState);
	}
    
    /**
     * Unwraps while the current link is a VueRemoteException, so the result is the first cause of
     * another type, or null when the chain ends.
     */
    private Throwable getInnermostException(VueRemoteException remote) {
      
      Throwable inner = remote;
      while (inner instanceof VueRemoteException) {
         inner = ((VueRemoteException)inner).getDetail();
      }
      
      return inner;
    }
    
    public void setAuthorizationHandler(AuthorizationHandler authorizationHandler) {
      this.authorizationHandler = authorizationHandler;
    }
    
    private AuthorizationHandler getAuthorizationHandler() {
      return authorizationHandler;
    }
    
    /**
     * Asks the handler for credentials from the GUI elements carried by a DMS exception in the
     * cause chain but does not store them; syncMobilePack attaches the result to its options
     * itself. Returns null without a handler, without GUI elements, or when the handler throws.
     */
    Authorization requestAuthorization(VueRemoteException oldEx) {
      AuthorizationHandler authHandler = getAuthorizationHandler();
      if (authHandler != null) {
         DMSRemoteException dmsException = DMSRemoteException.getInnerDMSRemoteException(oldEx);
         if (dmsException != null && dmsException.getGuiElements() != null) {
            try {
               return authHandler.authorize(dmsException.getGuiElements());
            } catch (Exception e) {
               Messages.debugMsg("Failed to get authorization information", e);
            }
         }
      }
      return null;
    }
      
    /**
     * Returns true only after credentials were obtained and stored on the server connection, which
     * tells the retry loops in this class to repeat the failed call; false tells them to report
     * the exception and stop.
     */
    boolean handleAuthorization(VueRemoteException oldEx) {
      
      AuthorizationHandler authHandler = getAuthorizationHandler();
      if (authHandler != null) {
         DMSRemoteException dmsException = DMSRemoteException.getInnerDMSRemoteException(oldEx);
         if (dmsException != null && dmsException.getGuiElements() != null) {
            try {
               Authorization auth = authHandler.authorize(dmsException.getGuiElements());
               if (auth == null) {
                 return false;
               }
               // The DMS exception may not name a document; then the credentials are attached to
               // the bean's current document.
               DocID dmsDocID = dmsException.getDMSDocID();
               if (dmsDocID == null) {
                 // fall back to the current document
                 dmsDocID = getVueBean().getDocID();
               }
               getServerControl().setAuthorization(dmsDocID, auth);
               return true;
            } catch (Exception e) {
               Messages.debugMsg("Failed to set authorization", e);
            }
         }
      }
      return false;
   }
            
   /**
    * Returns null when no handler is set, so callers treat a missing handler like a prompt the
    * user dismissed.
    */
   String requestPassword() {
      AuthorizationHandler authHandler = getAuthorizationHandler();
      if (authHandler != null) {
         return authHandler.getPasswordFromUser();
      } else {
         return null;
      }
   }
           
   /**
    * suspendTasks and resumeTasks bracket each state change on the server; the setters below call
    * resumeTasks in a finally block so an exception cannot leave tasks suspended. Both require an
    * open document.
    */
   private void suspendTasks() {
      getModel().getInterruptable().suspend();
   }
   
   private void resumeTasks() {
      getModel().getInterruptable().resume();
   }
	
   public final Vue3DController get3DController() {
      return vue3DController;
   }

   /**
    * Returns null for a 2D page or on any error, which is logged rather than thrown; the 3D
    * setters below follow the same pattern and do nothing off a 3D page.
    */
   public double[] get3DModelViewTransform() {
      double[] modelViewTransform = null;
      try {
         if (getVueBean().is3dPage()) {
            modelViewTransform = getFileModel().fileGet3DModelViewTransform(getVueBean().getPage());
         }
       } catch(Throwable t) {
          Messages.msg("Error while getting 3d model view transform ... ", t);
       }
      return modelViewTransform;
   }

   public void set3DState(TreeModifier state) {
      try {
         if (getVueBean().is3dPage()) {
            getFileModel().fileSet3DState(getVueBean().getPage(), state);
         }
       } catch(Throwable t) {
          Messages.msg("Error while setting 3d state... ", t);
       }
   }

   public void restore3DState(int[] oldState) {
      try {
         if (getVueBean().is3dPage()) {
            getFileModel().fileRestore3DState(getVueBean().getPage(), oldState);
         }
       } catch(Throwable t) {
          Messages.msg("Error while restoring 3d state... ", t);
       }
   }
   
   /**
    * Returns null instead of throwing when the file cannot be created, so callers must check the
    * result before writing.
    */
   private FileOutputStream openOutputFile(String name) {
   
      FileOutputStream file = null;
      try {
         file = new FileOutputStream(name);
      } catch (IOException ex) {
         Messages.error("Unable to open file " + name + " for writing", ex);
      }
      return file;
   }
      
   /**
    * Read-only getters like this one return null both when no document is open and after a remote
    * failure, which notifyAndRestoreDoc has already reported and tried to reconnect.
    */
   public PAN_RESOURCEINFO[] getResourceInfoState() {

      try {  
         FileInfoCache requests = getMarkupModel();
         
         if (requests == null)
            return null;
         else
            return requests.getResourceInfoState();
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }
   
   public PAN_BLOCK[] getBlocksNames() {

      try {
         Page model = getDocumentModel();
         if (model == null) {
            return null;
         } else {
            return model.getImageState().getBlocksNames();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }

   /**
    * Fails fast with IllegalStateException when the profile's ServerOS entry maps to OS id '2',
    * before any server call. Otherwise the bytes are decoded with the platform default charset; a
    * null reply gives an empty string, while a remote failure gives null.
    */
   public String getDrawingInfo(String entityName, PAN_CtlRange rect) {
      String drawingInfo = "";
      byte[] drawingInfoBytes = null;

      if (JavaVendor.getOSID(getVueBean().getProfile().getString("RunTime", "ServerOS", "Unknown")) == '2') {
         throw new IllegalStateException("Drawing Information not supported on Unix server");
      }

      try {
         drawingInfoBytes = getFileModel().fileGetDrawingInfo(entityName, rect);
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }

      if (drawingInfoBytes != null) {
         drawingInfo = new String(drawingInfoBytes);
      }

      return drawingInfo;
   }

   /**
    * Keeps the non-null formats whose type is not 4, in their original order. When nothing is
    * dropped the input array itself is returned; for example five formats with one of type 4 give
    * a new four-element array.
    */
   private PAN_Format[] removeUnsupportedFormats(PAN_Format[] formats) {
      Vector ver = new Vector();
      PAN_Format format = null;
      for (int i = 0; i < formats.length; i++) {
         format = formats[i];
         if (format != null && format.getType() != 4) {
            ver.addElement(format);
         }
      }
      
      int size = ver.size();
      if (size < formats.length) {
         formats = new PAN_Format[size];
         ver.copyInto(formats);
      }
      
      return formats;

   }

   /**
    * Throws when the product lacks basic conversion; when it lacks PDF export, entries of type 4
    * are filtered out of the returned list.
    */
   public PAN_Format[] getConvertFormats() {
      if (getVueBean().getProduct().isBasicConversionSupported() == false) {
         throw new UnsupportedFeatureException("File conversion not supported.");
      }

      try {
         FileInfoCache requests = getMarkupModel();
         if (requests == null) {
            return null;
         } else {
            PAN_Format[] formats = requests.getConvertFormats();
            if (getVueBean().getProduct().isExportToPDFSupported() == false) {
               formats = removeUnsupportedFormats(formats);
            }
            return formats;
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }
   
   /**
    * copyRemoteStream and copyBytes adapt their sources so that all server payloads pass through
    * the single copy loop in copyStream.
    */
   private final boolean copyRemoteStream(RemoteInputStream remoteStream, OutputStream localStream, boolean compressed, Cancelable cancelTask) throws IOException {
    
      return copyStream(new ServerInputStream(remoteStream), localStream, compressed, cancelTask);
   }
   
   private final boolean copyBytes(byte[] bytes, OutputStream localStream, boolean compressed, Cancelable cancelTask) throws IOException {
    
      return copyStream(new ByteArrayInputStream(bytes), localStream, compressed, cancelTask);
   }
   
   /**
    * Copies until end of stream, optionally gunzipping, and checks cancellation before each write.
    * Returns false only when cancelled, leaving a partial output; I/O errors propagate. The output
    * stream is neither flushed nor closed here, so the caller owns it, while the input is closed
    * when the loop ends normally.
    */
   private final boolean copyStream(InputStream fromStream, OutputStream localStream, boolean compressed, Cancelable cancelTask) throws IOException {
    
      InputStream stream = new BufferedInputStream(fromStream, BUFFER_SIZE);
      
      if (compressed)
         stream = new GZIPInputStream(stream, BUFFER_SIZE);
      
      boolean ok = true;
      byte [] buffer = getBuffer();
      synchronized (buffer) {
         int size;    
         size = stream.read(buffer);
         // A read that returns 0 ends the copy just as end of stream does.
         while (size != -1 && size != 0) {
           if (cancelTask != null && cancelTask.isCanceled()) {
            ok = false;
            break;
           }
         
           localStream.write(buffer, 0, size);
           size = stream.read(buffer);
         }
      }
 
      stream.close();
      
      return ok;
   }
    
   /**
    * False both when the server says no and when the call fails, so validateMobilePackOptions also
    * rejects a metafile request after a connection error.
    */
   public boolean canCreateMetafile() {
      boolean canCreateMetafile;
      try {
         canCreateMetafile = getFileModel().fileCanCreateMetafile();
      } catch (VueRemoteException e) {
         notifyAndRestoreDoc(e);
         canCreateMetafile = false;
      }
      return canCreateMetafile;
   }

   /**
    * Requests the metafile with the flag false and closes the returned stream at once without
    * reading it; success means only that the server call did not throw. A close failure is logged
    * and still counts as success.
    */
   public boolean saveMetafile() {
      try {
         RemoteInputStream stream = getFileModel().fileGetMetafile(false);
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException ioEx) {
               Messages.debugMsg(10, "Error while trying to close metafile stream", ioEx);
            }
         }
         return true;
      } catch (VueRemoteException e) {
         notifyAndRestoreDoc(e);
         return false;
      }
   }
   
   /**
    * Reads the whole metafile into memory and returns it as a byte stream, so the caller needs no
    * server connection while reading. Cancellation is checked before and after the download, and a
    * cancelled task yields null.
    */
   public InputStream getMetafile(Cancelable cancelTask) {
      
      RemoteInputStream remoteStream = null;
      try {
         remoteStream = getFileModel().fileGetMetafile(true);
         if (remoteStream == null) {
            return null;
         } else if (cancelTask != null && cancelTask.isCanceled()) {
            remoteStream.close();
            return null;
         }
         byte[] bytes = remoteStream.readAllAndClose();
         if (cancelTask != null && cancelTask.isCanceled()) {
            return null;
         }
         return new ByteArrayInputStream(bytes);
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      } catch (IOException ioEx) {
         Messages.error("IOException while saving cached metafile", ioEx);
         return null;
      }
   }

   /**
    * Case-insensitive prefix test; null is not local.
    */
   public static final boolean isLocal(String url) {
      return (url == null) ? false : url.toLowerCase().startsWith(UPLOAD_PREFIX);
   }

   /**
    * Tests real writability by opening the file in append mode, which leaves its contents
    * untouched, and closing it again. Any exception, a missing file or a non-upload URL gives
    * false.
    */
   public final boolean isWriteableLocalFile(String url) {

      // just need to know if file is local and writeable.
      if (!isLocal(url)) {
         return false;
      }

      String path = toLocalPath(url);

      boolean writable = false;
      File inFile = null;
      FileOutputStream fos = null;
      try {
         inFile = new File(path);
         if (inFile.exists() && inFile.canWrite()) {
            // now verify we can really write to it.
            fos = new FileOutputStream(path, true);
            fos.close();
            fos = null;
            writable = true;
         }
      } catch (Exception ex) {}

      return writable;
   }

   /**
    * True only when JavaVendor reports a Unix platform.
    */
   public static final boolean isWarningEnabled() {

      return JavaVendor.isUnix();
   }

   /**
    * Returns the bean to idle and sends FILE_NOTUPLOADED; when reasons were collected it is put in
    * front of them, so listeners see the general code first and then, for example, FILE_NOTFOUND
    * and LOCAL_FILE_NOT_EXIST.
    */
   final void notifyNotUploaded(VueErrorState failState) {
      getVueBean().setState("CLIENT_IDLE", "STATE_WAIT");
      if (failState != null && failState.getErrorCount() > 0) {
         failState.prepend("FILE_NOTUPLOADED");
         getVueBean().notifyVueEvent(VueEvent.STATEEVENT, VueEvent.ONFILEERROR, failState);
      } else {
         getVueBean().notifyVueEvent(VueEvent.STATEEVENT, VueEvent.ONFILEERROR, "FILE_NOTUPLOADED");
      }
   }

   /**
    * Forwards the open request to the bean, which performs the open.
    */
   public void setFile(String url, boolean restorePrevious, boolean insideLayout, DocID docID, Authorization authorization, String userName) {
      getVueBean().setFile(url, restorePrevious, insideLayout, docID, authorization);
   }

   /**
    * Checks product features before any work, rejecting a format name that contains 'pdf' in any
    * case when PDF export is not supported; for example 'PCVC_PDF' is rejected.
    */
   public void convert(ConvertOptions options) {
      if (getVueBean().getProduct().isBasicConversionSupported() == false) {
         throw new UnsupportedFeatureException("File conversion not supported.");
      }

      if (getVueBean().getProduct().isExportToPDFSupported() == false) {
         String format = options.getFormat();
         if (format != null && format.toLowerCase().indexOf("pdf") >= 0) {
            throw new UnsupportedFeatureException("Export to PDF not supported.");
         }
      }

      DMSRemoteException dmsException = null;
      Cancelable cancelTask = options.getCancelable();

      boolean ok = false;
      try {
         ObjectID stream = null;
         OutputStream localStream = null;
         // A rendition stays on the server, so only a non-rendition conversion needs a local
         // target file, opened before any server work; a file that cannot be opened fails at once.
         if (!options.isRendition()) {
            localStream = openOutputFile(options.getFileName());
            if (localStream == null) {
               throw new IllegalArgumentException("Conversion failed");
            }
         }
         
         try {
            // Returning here still runs the finally block, which closes the local file and deletes
            // whatever exists at the target name.
            if (cancelTask != null && cancelTask.isCanceled())
               return;
            
            // the listener cancels the current process when the task is canceled
            CancelTaskListener listener = new CancelTaskListener(this, cancelTask);
            stream = getFileModel().fileConvert(options, listener);
            
            if (cancelTask != null && cancelTask.isCanceled())
               return;
            
            // For a rendition this stream is fetched but not copied; reaching the next step counts
            // as success.
            RemoteInputStream remoteStream = getFileModel().getRemoteInputStream(stream);
            
            if (cancelTask != null && cancelTask.isCanceled())
               return;

            if (options.isRendition()) {
               ok = true; // if you got that far it should be fine
            } else if (remoteStream != null)
               ok = copyRemoteStream(remoteStream, localStream, true, cancelTask);

         } catch (VueRemoteException exception) {
            notifyAndRestoreDoc(exception);
            dmsException = DMSRemoteException.getInnerDMSRemoteException(exception);
         } finally {
            if (localStream != null)
               localStream.close();
            // The target file is deleted whenever the copy did not finish or the task was
            // cancelled, so a failed conversion does not leave a truncated file behind.
            if (!ok || (cancelTask != null && cancelTask.isCanceled())) {
               File toDelete = new File(options.getFileName());
               if (toDelete.exists()) {
                  Messages.debugMsg("Deleting " + options.getFileName() + " since conversion wasn't completed");
                  toDelete.delete();
               }
            }
         }

      } catch (IOException ioEx) {
         ok = false;
         Messages.error("IOException while saving converted file", ioEx);
      }
      
      // Throws only for an unexplained failure: a cancelled task or a DMS error that was already
      // reported both return quietly.
      if (ok == false && (cancelTask == null || !cancelTask.isCanceled()) && dmsException == null)
         throw new IllegalArgumentException("Conversion failed");
      
   }


   public PAN_VIEW[] getViewNames() {
      try {
         Page model = getDocumentModel();
         if (model == null) {
            return null;
         } else {
            return model.getImageState().getViewNames();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }

   /**
    * Returns null when the server call fails; the failure has already been passed to
    * notifyAndRestoreDoc.
    */
   public PAN_CtlSearchInfo search(PAN_CtlSearchInfo expr) {
      PAN_CtlSearchInfo result = null;
      try {
         result = getFileModel().fileSearch(expr);
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
      }
      return result;
   }

   public String[] getStrings() {
      String[] result = null;
      try {
         result = getFileModel().fileGetStrings();
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
      }
      return result;
   }


   /**
    * Prepares an EMF print of the source range into the destination in printer pixels, then either
    * prints it in one request or, for large pages on a server that uses DIBs, slices it into
    * horizontal bands. Returns false when no document is open, a band fails or the task is
    * cancelled.
    */
   public boolean printHighRes(RenderOptions printArgs) {
   
      if (getModel() == null) {
         return false;
      }
      
      Messages.msg("printHighRes");
  
      printArgs.setFormat("EMF");

      // A vertical printer resolution of zero or less falls back to 150 DPI.
      int dpi = printArgs.getPrintInfo().printerResY;
      if (dpi <= 0) {
         Messages.debugMsg("Illegal DPI value: "+dpi+", using default: 150");
         dpi = 150;
      }

      PAN_CtlRange dest = printArgs.getDestination();
      PAN_CtlRange source = printArgs.getSource();
      Rectangle pageSize = printArgs.getPrintInfo().printerPageSize;
      // Page size in inches: for example 2550 x 3300 pixels at 300 DPI is 8.5 x 11, an area of
      // 93.5, which stays below the 119 threshold, so the server is not asked about DIB printing.
      double dW = (pageSize.width / (double)dpi); 
      double dH = (pageSize.height / (double)dpi); 
      double dSquare = dW * dH;
      boolean UseDIB = false;
      double scale = printArgs.getPrintInfo().printScale;

       // Only pages larger than 119 square inches, such as 11 x 17 at 187, query the server; a
       // failed query is logged and leaves banding off.
       if (dSquare > 119.0) {
          try {
             UseDIB = getFileModel().fileIsPrintingUsesDIB();
          } catch (VueRemoteException e) {
             Messages.error("Failed to retrieve printing property", e);
          }
      }
      
      long[] times = {0, 0, 0};

      // The printScale read above is replaced: the scale becomes the printer DPI divided by
      // MaxPrinterDPI. At 1200 DPI with the default 600 the scale is 2, so every destination
      // coordinate is halved here and printHighResBand later multiplies it back; at 300 DPI the
      // scale is 0.5 and printScale becomes 1.
      int maxDpi = getVueBean().getProfile().getInteger("Options", "MaxPrinterDPI", 600);
      if (maxDpi <= 0) {
         Messages.debugMsg("Illegal MaxPrinterDPI value: "+maxDpi+", using default: 600");
         maxDpi = 600;
      }
      scale = dpi / (double)maxDpi;
      if (scale > 1) {
         dest.min.x = Math.rint(dest.min.x / scale);
         dest.min.y = Math.rint(dest.min.y / scale);
         dest.max.x = Math.rint(dest.max.x / scale);
         dest.max.y = Math.rint(dest.max.y / scale);
         printArgs.setDestination(dest);
         printArgs.getPrintInfo().printScale = scale;
      } else {
         printArgs.getPrintInfo().printScale = 1;
      }
      
      // Gives the source range the destination's width-to-height ratio before either printing path
      // uses it.
      source.setRatio(dest.getWidth() / dest.getHeight());
      printArgs.setSource(source);
      
      // Without DIB use the whole destination is rendered as one band.
      if (!UseDIB) {
         return printHighResBand(printArgs, times);

      }
      
      // goes here after this line only if using DIB
      
      // read band size from profile and limit it to the destination height
      double bandHeight = vueBean.getProfile().getDouble("Options", "PrintBandSize", 5);
      // PrintBandSize is in megabytes; with the default 5 this is 5242880 bytes, and the next line
      // turns it into rows by dividing by the destination width, one byte per pixel.
      bandHeight = bandHeight * 1024 * 1024; // megabytes to bytes
      bandHeight = Math.ceil(bandHeight / dest.getWidth()); // calculate height in pixels (in screen resolution)
      // Worked example: width 2000 gives ceil(2621.44) = 2622 rows; for a destination 5000 high
      // the band stays 2622 and nBands below is ceil(5000 / 2622) = 2. A destination shorter than
      // one band is printed as a single band.
      bandHeight = Math.min(bandHeight, dest.getHeight());

      // The source band is the same fraction of the source height as the destination band is of
      // the destination height; for file type 2 it runs in negative y.
      double sourceBandHeight = (bandHeight * source.getHeight()) / dest.getHeight();
      if (vueBean.getFileType() == 2) {
         sourceBandHeight = -sourceBandHeight;
      }
      
      int nBands = (int)Math.ceil(dest.getHeight() / bandHeight); // nBands > 0
               
      RenderOptions args = new RenderOptions(printArgs);
      PAN_CtlRange srcBand = new PAN_CtlRange(source);
      PAN_CtlRange destBand = new PAN_CtlRange(dest);
     
      // Both band ranges start as copies trimmed to the first band's height and are moved down by
      // one band per iteration.
      srcBand.max.y = srcBand.min.y + sourceBandHeight;
      destBand.max.y = destBand.min.y + bandHeight;

      boolean res = true;
      Cancelable cancelTask = printArgs.getCancelable();
      
      long startTime = System.currentTimeMillis();
      for (int i = 0; i < nBands; i++) {      
         if(cancelTask != null && cancelTask.isCanceled()) {
            res = false;
            break;
         }
	   
         // Only the first band opens the printer page and only the last one closes it, so all
         // bands land on one sheet.
         args.getPrintInfo().startPage = (i == 0);
         args.getPrintInfo().endPage = (i == nBands - 1);
         args.setSource(srcBand);
         args.setDestination(destBand);
         res = printHighResBand(args, times);
         if (!res)
            break;

         srcBand.offsetY(sourceBandHeight);
         destBand.offsetY(bandHeight);
         if (destBand.max.y >= dest.max.y) {
         }

         if (( i+1 )%10 == 0 || ( i+1 ) == nBands)
            Messages.debugMsg("Printed "+(i+1)+" bands out of "+nBands);
         
      }

      // The averages divide the accumulated times by nBands even when the loop stopped early.
      Messages.debugMsg("Average band print times"+
            "[generation: " + times[0]/nBands + 
            ", transfer: " + times[1]/nBands +
            ", rendering: " + times[2]/nBands +
            "]");
      Messages.debugMsg("Total print time: " + (System.currentTimeMillis() - startTime));
      return res;
   }

   /**
    * Renders one band on the server and prints it. times accumulates milliseconds in three slots:
    * server generation, transfer to the client and, for file output only, local printing.
    */
   public boolean printHighResBand(RenderOptions printArgs, long[] times) {
   
      try {
         Cancelable cancelTask = printArgs.getCancelable();
         
         // calculate source rect for server
         Transform2D curTransform = ViewportTransform.computeTransform(printArgs);
         // The inverse of the viewport transform maps the destination rectangle back to model
         // space; its bounding box, with points sorted, becomes the source sent to the server, so
         // a rotated view still requests the whole area it covers.
         Transform2D invertTransform = new Transform2D();
         curTransform.inverse(invertTransform);
         PAN_CtlPolygon sourceBandPolygon = TransformUtil2.transformRangeToPolygon(
               invertTransform, printArgs.getDestination(), (PAN_CtlPolygon) null);
         printArgs.setSource(new PAN_CtlRange(sourceBandPolygon.getBounds(null)));
         PAN_CtlRange srcRect = new PAN_CtlRange(printArgs.getSource());
         srcRect.sortpoints();
         printArgs.setSource(srcRect);
         
         if (cancelTask != null && cancelTask.isCanceled())
            return false;
         
	 byte[] data = null;

	 long startTime = System.currentTimeMillis();
         // The rendered data arrives gzip-compressed and is unpacked by copyBytes below.
         data = getFileModel().fileRender(printArgs);
	 Messages.msg("emf data length = " + (data == null ? 0 : data.length));
         times[0] += System.currentTimeMillis() - startTime;
            
         // transfer data from server
         startTime = System.currentTimeMillis();
         if (cancelTask != null && cancelTask.isCanceled())
            return false;
         OutputStream localStream = null;
         // Without a file name the EMF stays in memory and goes to the printer data directly; with
         // one it is written to disk and printed from the file.
         String fileName = printArgs.getPrintInfo().fileName;
         if (fileName == null || fileName.trim().length() < 1)
            localStream = new ByteArrayOutputStream();
         else
            localStream = openOutputFile(fileName);
         // copyBytes returns false only when cancelled mid-copy, which ends the band with false
         // after the stream is closed.
         boolean ok = copyBytes(data, localStream, true, cancelTask);
         localStream.flush();
         localStream.close();
         
         if (!ok)
            return false;
         
         if (cancelTask != null && cancelTask.isCanceled())
            return false;
         
         times[1] += System.currentTimeMillis() - startTime;
         // print file
         startTime = System.currentTimeMillis();
         
	 // printScale was set by printHighRes to the DPI ratio or 1; multiplying by it undoes the
	 // earlier halving, so a stored x of 600 at scale 2 is printed at 1200.
	 double scale = printArgs.getPrintInfo().printScale;
         if (localStream instanceof FileOutputStream) {
	    PAN_CtlRange r1 = printArgs.getDestination();
            r1.min.x = Math.rint(r1.min.x * scale);
            r1.min.y = Math.rint(r1.min.y * scale);
            r1.max.x = Math.rint(r1.max.x * scale);
            r1.max.y = Math.rint(r1.max.y * scale);
            HighResPrint.print(fileName, r1.toRectangle(), printArgs.getPrintInfo());
            
            times[2] += System.currentTimeMillis() - startTime;
         } else {
            // The in-memory path prints over the whole printer page, scaled the same way when the
            // scale is not 1.
            Rectangle r1 = new Rectangle(printArgs.getPrintInfo().printerPageSize);
	    if (scale != 1) {
               r1.width = (int)Math.rint(r1.width * scale);
               r1.height = (int)Math.rint(r1.height * scale);
	    }
            HighResPrint.print(printArgs.getPrintInfo().printerData, ((ByteArrayOutputStream)localStream).toByteArray(), r1);
         }
      
         return true; // if you got here everything is fine

      } catch (IOException ioEx) {
         // I/O errors and running out of memory both end the band with false, and the banding loop
         // then stops printing further bands.
         return false;
      } catch (OutOfMemoryError e) { 
          Messages.msg("Out of memory. Cannot print file.", e);
          return false;
      } 
   }

   private final String toLocalPath(String url) {
      String localPath;
      
      if (url.startsWith(UPLOAD_PREFIX)) {
         String tempPath = url.substring(UPLOAD_PREFIX.length());
         String prefix = getVueBean().getUserStr();
         if (prefix != null && tempPath.startsWith(prefix))
            tempPath = tempPath.substring(prefix.length());
         localPath = tempPath;
      } else {
         // not an upload url
         localPath = null;
      }
      return localPath;
   }

   /**
    * Uploads with a fresh error state and, on failure, sends FILE_NOTUPLOADED with the collected
    * reasons; returns the server-side name or null.
    */
   String uploadLocalFile(String url) {

      VueErrorState failState = new VueErrorState();
      String newName = resolveLocalFile(url, failState);
      if (newName == null) {
         notifyNotUploaded(failState);
      }
      return newName;
   }

   /**
    * A session resolve without a description; errors are only collected in failState, not sent as
    * events.
    */
   String resolveLocalFile(String url, VueErrorState failState) {
      
      return resolveFileForSession(url, (String)null, failState);
   }
   
   /**
    * Checks existence on disk without uploading or notifying, so it makes no server calls.
    */
   public boolean localFileExists(String url) {
     return isLocal(url) && resolveLocalPath(url, null, false, null, false) != null;
   }
   
   /**
    * During a collaboration session a file the session already loaded is returned unchanged,
    * skipping a second upload; otherwise the local file is uploaded with the description attached.
    */
   String resolveFileForSession(String url, String description, VueErrorState failState) {
      CollaborationBean collServer = getVueBean().getCollaborationBean();
      if (collServer != null) {
        CollaborationSessionInfo info = collServer.getSessionInfo();
        if (info != null && info.isFileLoaded(new DocID(url))) {
          return url;
        }
      }
      return resolveLocalPath(url, description, true, failState, true);
   }
   
   /**
    * Resolves an upload URL to a disk path and, when upload is true, sends the file to the server.
    * needNotify false suppresses all error reporting; failState, when given, collects reasons
    * instead of events being sent.
    */
   private String resolveLocalPath(String url, String description, boolean upload,
      VueErrorState failState, boolean needNotify) {
   
      String returnedPath = toLocalPath(url);
      if (returnedPath == null)
         return null;
         
      String packageUrl = null;
      // For an archive or package rendition the file on disk is the base file, while packageUrl
      // remembers the full name so the returned URL still points inside the package.
      if (UrlParsing.isArchiveFile(returnedPath)) {
        packageUrl = returnedPath;
        returnedPath = UrlParsing.getArchiveBaseFile(returnedPath);
      } else if (UrlParsing.isPackageFileRendition(returnedPath)) {
        packageUrl = returnedPath;
        returnedPath = UrlParsing.getRenditionBaseFile(returnedPath);
      }
      
      File inFile = new File(returnedPath);
      try {
         if (!inFile.exists()) {
      
            Messages.error("Could not open " + returnedPath + " for upload.");
            // A missing file adds FILE_NOTFOUND and LOCAL_FILE_NOT_EXIST to the state, or sends a
            // single FILE_NOTFOUND event when no state was given.
            if (needNotify) {
            if (failState != null) {
               failState.push("FILE_NOTFOUND");
               failState.push("LOCAL_FILE_NOT_EXIST");
            } else {
               sendVueEvent(VueEvent.STATEEVENT, VueEvent.ONFILEERROR, "FILE_NOTFOUND");
            }
            }
            return null;
         }   
      } catch (SecurityException se) {
         if (failState != null && needNotify) {
            failState.push("FILE_ACCESS_DENIED");
         }
         Messages.error("Security exception : " + returnedPath, se);
         return null;
      }

      // Without upload the disk path itself is returned, which is what localFileExists tests
      // against null.
      if (!upload) {
         return returnedPath;
      }

      int retry = 0;
      Messages.msg("Uploading " + returnedPath);
      try {
         // Up to two attempts: each VueRemoteException reconnects and retries, while a null result
         // from uploadToServer is returned at once without retrying. Any other throwable is
         // printed and gives null.
         while (retry < 2) {
            try {
               returnedPath = uploadToServer(inFile, returnedPath, description, failState);
               // For packages the caller gets the upload URL of the package path, not of the base
               // file that was sent.
               if (returnedPath != null && packageUrl != null) {
                 returnedPath = UPLOAD_PREFIX + getVueBean().getUserStr() + packageUrl;
               }
               return returnedPath;
            } catch (VueRemoteException remote) {
               restoreConnection(remote);
               ++retry;
            }
         }
      } catch (Throwable any) {
         any.printStackTrace();
      }

      return null;
   }

   /**
    * Uploads unless the server's cache already has the file: too big returns null, usable returns
    * the upload name without sending any bytes, and only an uncached file is streamed.
    */
   private String uploadToServer(File inFile, String returnedPath, String description, VueErrorState failState) throws VueRemoteException {

      if (inFile == null) {
         return null;
      }

      String nothing = null;
      String prefix = UPLOAD_PREFIX + getVueBean().getUserStr();
      String newName = prefix + returnedPath;
      PAN_CtlFileInfo inFileInfo = new PAN_CtlFileInfo();
      inFileInfo.setFileName(newName);
      inFileInfo.setDate(inFile.lastModified());
      long totalSize = inFile.length();
      inFileInfo.setFileSize((int)totalSize);
      if (description != null) {
         inFileInfo.setDescription(description);
      }
      
      int status = cachedVersionUseful(inFileInfo, failState);
      if (status == STATUS_TOO_BIG) {
         Messages.error("File is too big to be uploaded.");
         return nothing;
      } else if (status == STATUS_USABLE) {
         return newName;
      }

      // Cached value is not usable so we do a full upload.
      OutputStream stream = getServerControl().sessionGetServerOutputStream(inFileInfo);
      // A null server stream ends the upload with null and adds no reason to failState.
      if (stream == null) {
         return nothing;
      }

      FileInputStream fStream = null;
      try {
         fStream = new FileInputStream(returnedPath);
      } catch (FileNotFoundException fne) {
         if (failState != null) {
            failState.push("FILE_NOTFOUND");
         }
         return null;
      }

      // The bean shows the uploading state from here until the finally block restores idle, which
      // also runs on I/O errors.
      getVueBean().setState("STATE_UPLOADING", "CLIENT_IDLE");
      try {
         byte [] buffer = getBuffer();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         int size;
         // Each read chunk is compressed into its own gzip member and written at once, so memory
         // use stays at about one chunk and the server receives a sequence of gzip members.
         GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
         int sent = 0;
         synchronized (buffer) {
            while ((size = fStream.read(buffer)) != -1) {
               gzipStream.write(buffer, 0, size);
               // each chunk is sent as its own gzip member
               gzipStream.finish();
               byteStream.flush();
               byteStream.writeTo(stream);
               byteStream.reset();
               gzipStream = new GZIPOutputStream(byteStream);
               sent = sent + size;
               Messages.debugMsg(10, "sent = " + sent + " of " + totalSize);
               // Progress is a rounded percentage of bytes read; for example a 307200-byte file
               // sends 131072, 262144 and 307200 bytes, reported as 43, 85 and 100.
               int progress = (int)Math.round(100.0 * sent/totalSize);
               sendVueEvent(VueEvent.FILEEVENT, VueEvent.ONPROGRESS, new Integer(progress));
            }
         }
         fStream.close();
         gzipStream.close();
         byteStream.close();
         stream.close();
         Messages.debugMsg("Upload to server finished");
         return newName;
      } catch (IOException ioEx) {
         Messages.debugMsg("Failed uploading the file ", ioEx);
         return nothing;
      } finally {
         // A final 100 percent event is sent even after a failure, so progress displays always
         // reach their end.
         getVueBean().setState("CLIENT_IDLE", "STATE_UPLOADING");
         sendVueEvent(VueEvent.FILEEVENT, VueEvent.ONPROGRESS, new Integer(100));
      }
   }

   /**
    * Asks the server about its cached copy of this file name. No reply means not cached; a reply
    * date of -1 means too big, reported through failState or, when there is none, as an upload
    * warning; any other reply counts as usable.
    */
   private int cachedVersionUseful(PAN_CtlFileInfo inFileInfo, VueErrorState failState) throws VueRemoteException {

      int result = STATUS_NOT_CACHED;
      long size = inFileInfo.getDate();
      PAN_CtlFileInfo outFileInfo = getServerControl().sessionGetFileCacheInfo(inFileInfo);
      if (outFileInfo != null) { // File is cached so check further.
         long outSize = outFileInfo.getDate();
         if (outSize == -1) {
            // If the cache==-1 then that flags the too big case.
            result = STATUS_TOO_BIG;
            if (failState != null) {
               failState.push("TOO_BIG_FOR_UPLOAD");
            } else {
               sendStatusEvent("TOO_BIG_FOR_UPLOAD");
            }
         } else {
            // the cached copy is used; dates are only logged
            Messages.debugMsg(10, "Last modified dates : cached = " + outSize + ", local = " + size);
            result = STATUS_USABLE;
         }
      }
      return result;
   }

   /**
    * Repeats the request while handleAuthorization keeps storing new credentials; returns null
    * when no document is open, or when authorization cannot be obtained, after reporting the
    * failure.
    */
   public Property getMarkupProperty(boolean sharedOnly, boolean personalOnly) {
        
      FileInfoCache requests;
      while (true) {
         try { 
            requests = getMarkupModel();
            
            if (requests == null)
              return null;
            else
              return requests.getMarkupProperty(sharedOnly, personalOnly);
         } catch (VueRemoteException exception) {
           if (!handleAuthorization(exception)) {
              notifyAndRestoreDoc(exception);
              return null;
           }
         }
      }
   }
   
   /**
    * Markup access failures get credentials for the markup's own document and retry; other
    * failures go through the general document authorization, and when that is refused the markup
    * is reported as not fetched before the connection is restored.
    */
   public InputStream readMarkup(Property property) {
   
      if (property == null) {
         return null;
      }
      
      for (;;) {
         try {
            byte[] data = getFileModel().fileMarkupOpen(property);
            if (data == null)
               return null;
               
            try {
               // GZIPInputStream reads and checks the gzip header in its constructor, so data that
               // is not gzip lands in the catch below.
               return new GZIPInputStream(new ByteArrayInputStream(data));
            } catch (IOException ioEx) {
               // old markup, use data as is
               return new ByteArrayInputStream(data);
            } 
         } catch (VueRemoteException exception) {
            if (exception instanceof VueRemoteMarkupAccessException) {
               AuthorizationHandler authHandler = getAuthorizationHandler();
               Authorization auth = authHandler == null ? null : authHandler.authorize(exception);
               if (auth == null)
                  return null;
               
               DocID docId = ((VueRemoteMarkupAccessException)exception).getMarkupDocID();
               try {
                  getServerControl().setMarkupAuthorization(docId, auth);
               } catch (Exception exception2) {
                  return null;
               }
               continue;
            }

            if (!handleAuthorization(exception)) {
               reportFileNotFetched(exception, property);
               notifyAndRestoreDoc(exception);
               return null;
            }
         }
      }
   }

   /**
    * For a package document, saving with addFileName needs the original local package to be
    * writable. After a successful save, the local package is rewritten from the server and the
    * markup policy rechecked. An IOException in that step returns null.
    */
   public Property writeMarkup(Property property, ByteArrayOutputStream data, boolean addFileName) {
      // The save is rejected before the markup list cache is cleared when the package document
      // cannot be rewritten locally.
      DocID docId = getVueBean().getDocID();
      if (addFileName && docId.isPackageFile() && 
	  !isWriteableLocalFile(docId.getOriginalUrl())) {
         return null;
      }
      // Clearing happens before the save, so later listings do not use the old cached list; it
      // stays cleared even when the save fails.
      getMarkupModel().clearMarkupList();
      for (;;) {
         try {
            ByteArrayOutputStream byteOs;
            try {
               // The caller's plain bytes are gzip-compressed into a new buffer on each attempt,
               // matching the gzip form readMarkup expects.
               byteOs = new ByteArrayOutputStream();
               GZIPOutputStream gzipOs = new GZIPOutputStream(byteOs);
               data.writeTo(gzipOs);
               gzipOs.flush();
               gzipOs.close();
            } catch (IOException ioEx) {
               return null;
            }
            
            Property ret = getFileModel().fileMarkupSave(property, byteOs.toByteArray(), addFileName);
            
            // Collaboration partners are told about the save by the markup's CSI_DocName; a
            // failure there is only logged and does not undo the save.
            CollaborationBean collabBean = getVueBean().getCollaborationBean();
            if (collabBean != null && collabBean.isInSession()) {
              try {
                collabBean.markupSaved(property.getSinglePropertyValue("CSI_DocName"));
              } catch (Exception ex) {
                Messages.debugMsg(10, "Invalid property returned by markup save");
              }
            }
            // The local package is rewritten only after a non-null save result, and a forced
            // policy check follows it.
            docId = getVueBean().getDocID();
            if (ret != null && docId.isPackageFile() && addFileName) {
		updatePackageFile(docId.getOriginalUrl());
		getMarkupPolicy(true);
	    }
            
            return ret;
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            } 
         } catch (IOException ioEx) {
            Messages.error("Unable to save markup", ioEx);
            return null;
         }
      }
   }
   
   /**
    * Copies the server's current package over the local file named by an upload URL of this user,
    * then gives it the server's last-modified time. URLs of other forms and a null server stream
    * leave the local file untouched.
    */
   private void updatePackageFile(String userUrl) throws VueRemoteException, IOException {
	String prefix = UPLOAD_PREFIX + getVueBean().getUserStr();
	if (!userUrl.startsWith(prefix)) return;
	userUrl = userUrl.substring(prefix.length());

	RemoteInputStream remoteStream = getFileModel().fileGetPackageFile();
	if (remoteStream == null) return;
	long lastModified = remoteStream.getLastModified();

	OutputStream fileStream = openOutputFile(userUrl);
	copyRemoteStream(remoteStream, fileStream, true, null);
        fileStream.close();
	(new File(userUrl)).setLastModified(lastModified);
   }
      
   /**
    * Passes the check flag and the connection's user to the request cache; retries after
    * successful authorization like the property getters.
    */
   public MarkupPolicy getMarkupPolicy(boolean check) {
   
      FileInfoCache requests;
      while (true) {
         try { 
            requests = getMarkupModel();
            if (requests == null)
               return null;
            else
               return requests.getMarkupPolicy(check, getServerControl().getUser());
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            } 
         }
      }
   }
      
   /**
    * Mirrors writeMarkup: a package that is not locally writable refuses the delete, the markup
    * list cache is cleared first, and after success the local package is refreshed and the policy
    * rechecked.
    */
   public boolean deleteMarkup(Property property) {
      DocID docId = getVueBean().getDocID();
      if (docId.isPackageFile() && 
	  !isWriteableLocalFile(docId.getOriginalUrl())) {
         return false;
      }
      getMarkupModel().clearMarkupList();

      while (true) {
         try {
            getFileModel().fileDeletePropertyObject(property);
 
	    docId = getVueBean().getDocID();
	    if (docId.isPackageFile()) {
		updatePackageFile(docId.getOriginalUrl());
		getMarkupPolicy(true);
	    }
	    return true;
         } catch (VueRemoteException exception) {
            if (exception instanceof VueRemoteMarkupAccessException) {
               AuthorizationHandler authHandler = getAuthorizationHandler();
               Authorization auth = authHandler == null ? null : authHandler.authorize(exception);
               if (auth == null)
               return false;
               
               DocID docId2 = ((VueRemoteMarkupAccessException)exception).getMarkupDocID();
               try {
                  getServerControl().setMarkupAuthorization(docId2, auth);
               } catch (Exception exception2) {
                  return false;
               }
               continue;
            }
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return false;
            }
         } catch (IOException ioEx) {
            Messages.error("Unable to delete markup", ioEx);
            return false;
         } 
      }
   }

   /**
    * Uploads the base file and every markup file first, each with the current document's file name
    * as description; any failed upload returns null. Only the resolved base name goes to the
    * server, whose gzip reply is wrapped here in a decompressing stream.
    */
   public InputStream convertMarkup(String localUrl, String[] markupUrls, MarkupConvertOptions args) throws IOException {
   
      if (localUrl == null) {
         return null;
      }
      
      String basePath = getModel().getDocumentInfo().getFileName();
      localUrl = resolveFileForSession(UPLOAD_PREFIX + localUrl, basePath, null);
      if (localUrl == null) {
         return null;
      }
      // The resolved markup names are only checked for success, so a single missing markup file
      // stops the whole conversion.
      if (markupUrls != null) {
         for (int i = 0;  i < markupUrls.length; ++i) {
            String curName = resolveFileForSession(UPLOAD_PREFIX+markupUrls[i], basePath, null);
            if (curName == null)
               return null;
         }
      }
      
      byte[] data;
      for (;;) {
         try {
            // no data from the server gives null
            data = getFileModel().fileConvertMarkup(localUrl, args);
            if (data == null)
               return null;
            break;
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            }
         } 
      }

      return new GZIPInputStream(new ByteArrayInputStream(data));
   }
   
   /**
    * The property getters below share one loop: a remote failure retries after new credentials are
    * stored and otherwise is reported and gives null.
    */
   public Property getProperty(String propName) {

      while (true) {
         try {
            if (getModel() == null) {
               return null;
            }
            return getFileModel().fileGetProperty(propName);
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            } 
         }
      }
   }

   public Property getProperty(Property searchProp) {

      while (true) {
         try {
            return getFileModel().fileGetProperty(searchProp);
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            } 
         }
      }
   }
   
   public Property[] getPropertiesFromDMS(Property[] searchProps) {

      while (true) {
         try {
            return getFileModel().fileGetPropertiesFromDMS(searchProps);
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            } 
         }
      }
   }

   
   public Object getPropertyObject(Property forProp) {

      while (true) {
         try {
            return getFileModel().fileGetPropertyObject(forProp);
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            } 
         }
      }
   }
   
   public Property[] getProperties(Property[] searchProps) {

      while (true) {
         try {
            if (getModel() == null) {
               return null;
            }
            return getFileModel().fileGetProperties(searchProps);
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            } 
         }
      }
   }

   public Property[] getProperties(String[] keywords) {

      while (true) {
         try {
            if (getModel() == null) {
               return null;
            }
            return getFileModel().fileGetProperties(keywords);
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return null;
            } 
         }
      }
   }
   

   
   /**
    * False is returned both when the markup does not exist and when the check fails without
    * authorization.
    */
   public boolean markupExists(Property property) {
   
      while (true) {
         try {
            return getFileModel().fileMarkupExists(property);
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               return false;
            } 
         }
      }
   }

   public PAN_VIEWPORT[] getViewportsState() {
      try {
         Page model = getDocumentModel();
         if (model == null) {
            return null;
         } else {
            return model.getImageState().getViewportsState();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }
   
   /**
    * The page-state setters share this order: suspend tasks, change state, resume in finally,
    * report any exception only after resuming, then regenerate the view even after a failure.
    */
   public void setViewportsState(PAN_VIEWPORT[] state) {

      VueRemoteException oldExc = null;
      suspendTasks();
      try {      
         getModel().getCurrentPage().getImageState().setViewportsState(state);
      } catch (VueRemoteException exception) {
         oldExc = exception;
      } finally {
          resumeTasks();
      }
      if (oldExc != null) {
         notifyAndRestoreDoc(oldExc);
      }
      getVueBean().regenerate(true);
   }
   
   public PAN_LAYER[] getLayersState() {
      try {
         getModel();
         Page model = getDocumentModel();
         if (model == null) {
            return null;
         } else {
            return model.getImageState().getLayersState();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }
   
   public void setLayersState(PAN_LAYER[] state) {

      VueRemoteException oldExc = null;
      suspendTasks();
      try {
         // A null state restores the page's initial layer state instead of clearing the layers.
         if (state == null) {
             state = getModel().getCurrentPage().getImageState().getInitialLayersState();
         }
         getModel().getCurrentPage().getImageState().setLayersState(state);
         // On 3D pages the same layer state is also applied to the 3D controller.
         if (getVueBean().is3dPage()) {
            get3DController().setLayers(state);
         }
      } catch (VueRemoteException exception) {
         oldExc = exception;
      } finally {
          resumeTasks();
      }
      if (oldExc != null) {
         notifyAndRestoreDoc(oldExc);
      }
      getVueBean().regenerate(true);
    }

   public PAN_XREF[] getXRefsState() {
      try {
         Page model = getDocumentModel();
         if (model == null) {
            return null;
         } else {
            return model.getImageState().getXRefsState();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }

   public void setXRefsState(PAN_XREF[] state) {

      VueRemoteException oldExc = null;
      suspendTasks();
      try {   
         getModel().getCurrentPage().getImageState().setXRefsState(state);
      } catch (VueRemoteException exception) {
         oldExc = exception;
      } finally {
          resumeTasks();
      }
      if (oldExc != null) {
         notifyAndRestoreDoc(oldExc);
      }
      getVueBean().regenerate(true);
    }

   public PAN_BOOKMARK[] getBookmarks() {
      try {
         if (getMarkupModel() == null) {
            return null;
         } else {
            return getMarkupModel().getBookmarks();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }

   /**
    * Returns null when either the request cache or the current page is missing.
    */
   public PAN_LINK[] getLinks() {
      try {
         Page model = getDocumentModel();
         if (getMarkupModel() == null || model == null) {
            return null;
         } else {
            return model.getImageState().getLinks();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }
   
   public int[][] getSpreadSheetDimensions() {
      try {
         Page model = getDocumentModel();
         if (getMarkupModel() == null || model == null) {
            return null;
         } else {
            return model.getImageState().getSpreadSheetDimensions();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }

   /**
    * -1 stands for no page or a failed read.
    */
   public int getBlock() {
      try {
         Page model = getDocumentModel();
         if (model == null) {
            return -1;
         } else {
            return model.getImageState().getBlock();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return -1;
      }
   }

   public void setBlock(int block) {
      VueRemoteException oldExc = null;
      suspendTasks();
      try {
         getModel().getCurrentPage().getImageState().setBlock(block);
      } catch (VueRemoteException exception) {
         oldExc = exception;
      } finally {
          resumeTasks();
      }
      if (oldExc != null) {
         notifyAndRestoreDoc(oldExc);
      }
      // After a block change the configuration flags are reapplied, the view is regenerated with a
      // flag taken from the page hints under mask 0x1180000, and the view is fitted without markup
      // extents because countRequests is false.
      applyConfigurationOptions();
      boolean flag = (getVueBean().getPageHints() & 0x1180000) != 0;
      getVueBean().regenerate(flag);
      zoomFitInternal(true, true, false);
   }

   /**
    * Requires an open document with a current page; returns that page's highlight list.
    */
   protected Vector getStateVector() {
      Vector states;
        Page currentPage = getModel().getCurrentPage();
      states = currentPage.getImageState().getHighlights();
        return states;
    }

    /**
     * Highlight changes suspend and resume tasks like the other setters but do not regenerate the
     * view.
     */
    public void addEntityHighlight(PAN_CtlShowEntity[] entities) {
   VueRemoteException oldExc = null;
   suspendTasks();
   try {   
       getModel().getCurrentPage().getImageState().addEntityHighlight(entities);
   } catch (VueRemoteException exception) {
       oldExc = exception;
   } finally {
       resumeTasks();
   }
   if (oldExc != null) {
       notifyAndRestoreDoc(oldExc);
   }
   }

   public void removeEntityHighlight(PAN_CtlShowEntity[] entities) {
   VueRemoteException oldExc = null;
   suspendTasks();
   try {   
       getModel().getCurrentPage().getImageState().removeEntityHighlight(entities);
   } catch (VueRemoteException exception) {
       oldExc = exception;
   } finally {
       resumeTasks();
   }
   if (oldExc != null) {
       notifyAndRestoreDoc(oldExc);
   }
   }

public void clearEntityHighlight() {
 VueRemoteException oldExc = null;
   suspendTasks();
   try {  
       getModel().getCurrentPage().getImageState().clearEntityHighlight();
   } catch (VueRemoteException exception) {
       oldExc = exception;
   } finally {
       resumeTasks();
   }
   if (oldExc != null) {
       notifyAndRestoreDoc(oldExc);
   }
    }



   public PAN_VIEW getView() {
      try {
         Page model = getDocumentModel();
         if (model == null) {
            return null;
         } else {
            return model.getImageState().getView();
         }
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return null;
      }
   }
   
   /**
    * zoomCombo chooses what follows the state change: 0 or more zooms to the view's two corner
    * points, -1 shows the default view, -2 fits the page, and other negative values only refresh.
    */
   public void setView(PAN_VIEW view, int zoomCombo) {

      VueRemoteException oldExc = null;
      suspendTasks();
      try {
         getModel().getCurrentPage().getImageState().setView(view, zoomCombo);
      } catch (VueRemoteException exception) {
         oldExc = exception;
      } finally {
          resumeTasks();
      }
      if (oldExc != null) {
         notifyAndRestoreDoc(oldExc);
      }
      applyConfigurationOptions();
      getVueBean().refresh();
      if (zoomCombo >= 0) {
         PAN_CtlPoint[] pts = view.getViewPoints();
         if (pts != null && pts.length == 2) {
            PAN_CtlRange r = new PAN_CtlRange(pts[0], pts[1]);
            // For file type 2 the y values are swapped before use.
            if (getModel().getDocumentInfo().getType() == 2) {
               r.swapY();
            }
            // Corner points closer than 1e-12 in either direction would give a zero-area view, so
            // they leave the extents unchanged.
            if (Math.abs(r.width()) > 1.e-12 && Math.abs(r.height()) > 1.e-12) {
              getVueBean().setViewExtents(r);
            }
         }
      } else if (zoomCombo == -1) {
         setDefaultView();
      } else if (zoomCombo == -2) {
         zoomFit();
      }
    
   }
   
   /**
    * Returns 0 after a remote failure.
    */
   public long getImageEx(int type) {
   
      try {
         return getModel().getCurrentPage().getImageState().getImageEx(type);
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
         return 0;
      }
   }
   
   /**
    * The view is regenerated even when the server call failed.
    */
   public void setImageEx(int type, long imageEx) {
   
      try {
         getModel().getCurrentPage().getImageState().setImageEx(type, imageEx);
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
      }

      getVueBean().regenerate(true);
   }
   
   public void setTileMode(int mode) {
      VueRemoteException oldExc = null;
      suspendTasks();
      try {
         getFileModel().fileSetTileMode(mode);
      } catch (VueRemoteException exception) {
         oldExc = exception;
      } finally {
          resumeTasks();
      }
      if (oldExc != null) {
         notifyAndRestoreDoc(oldExc);
      }
      getVueBean().refresh();
   }
   
   /**
    * Does nothing when no request cache exists, so setting a font with no open document makes no
    * server call.
    */
   public void setBaseFont(Font newFont) {
      if (getMarkupModel() == null)
         return;
    
      VueRemoteException oldExc = null;
      suspendTasks();
      try {
         getFileModel().fileSetBaseFont(newFont);
      } catch (VueRemoteException exception) {
         oldExc = exception;
      } finally {
          resumeTasks();
      }
      if (oldExc != null) {
         notifyAndRestoreDoc(oldExc);
      }
   }
   
   public void enableModes(int options, boolean on) {

      FileInfoCache requests = getMarkupModel();
      if (requests != null) {
         requests.setFlag(options, on);
      }
   }
    
   /**
    * Turns the single mask into an enable/disable pair: on true with 8 gives (8, 0), on false
    * gives (0, 8).
    */
   public void enableOptions(int options, boolean on, boolean regenerate) {
   
       // delegate to the enable/disable form
       enableOptions(on?options:0, on?0:options);
   }
   /**
    * Both masks go to the server in one call; nothing is regenerated here.
    */
   public void enableOptions(int toEnable, int toDisable) {
        VueRemoteException oldExc = null;
        suspendTasks();
        try {
            getFileModel().fileEnableOptions(toEnable, toDisable);
        } catch (VueRemoteException exception) {
            oldExc = exception;
        } finally {
            resumeTasks();
        }
        if (oldExc != null) {
            notifyAndRestoreDoc(oldExc);
        }
    }
   
   /**
    * Uses the page's stored extents unless they are missing, have zero width or height, or do not
    * intersect the current page range; those cases fall back to zoomFit.
    */
   public void setDefaultView() {

      if (getVueBean().is3dPage()) {
         get3DController().setDefaultView();
      }
      else {
      PAN_CtlRange extents = getModel().getCurrentPageExtents(null);
      PAN_CtlRange client = getModel().getCurrentPageRange();
         if (extents == null || extents.getWidth() == 0 || extents.getHeight() == 0 || !client.intersects(extents)) {
         zoomFit();
      } else {
        getVueBean().setViewExtents(extents);
      }
      }
   }
   
   /**
    * 3D views get extents from the 3D controller with a null model range; 2D views come straight
    * from the bean.
    */
   public PAN_CtlRange getViewExtents() {
      if (getVueBean().is3dPage()) {
         PAN_CtlRange modelV = null;
         return get3DController().getViewExtents(modelV);
      }
      else
     return getVueBean().getViewExtents();
   }

   public PAN_CtlRange getPageSizeEx() {
      if (getVueBean().is3dPage()) {
         return get3DController().getModelExtents().getMaxExtents();
      }
      else
     return getVueBean().getPageSizeEx();
   }
      

   /**
    * The public fit counts markup extents; zoomFitInternal with countRequests false ignores them.
    */
   public void zoomFit(boolean width, boolean height) {
        zoomFitInternal(width, height, true);
   }
    
   /**
    * Computes the view range that fits the page, and optionally the markup, into the client window
    * in width, height or both. It builds a viewport transform for the client, maps the content
    * range through it, pads it, fits it to the client aspect ratio and sets the result as the
    * bean's view extents. Nothing changes when neither dimension is requested or no usable page
    * size is found.
    */
   private void zoomFitInternal(boolean width, boolean height, boolean countRequests) {

      Messages.debugMsg(20, "zoomFit(" + width + ", " + height + ")");

      if (!width && !height) {
         return;
      }

      VueBean bean = getVueBean();
      if (bean == null) {
         return;
      }

      PAN_CtlFileInfo fileInfo = bean.getFileInfo();
      if (fileInfo == null) {
         return;
      }

      Rectangle client = bean.getClientRectEx();
      int scrollbarWidth = bean.getScrollbarThickness();
      // The page size can be a point, if the file info does not have the correct page size
      // and markup does not either, then we need to use the model to extract the size.

      boolean usingCurrentFormat = false;
      // For file type 2 a page size of zero width or height is replaced by the bean's page size,
      // then by the markup's world extents with y swapped; usingCurrentFormat keeps that
      // markup-based size from being replaced later.
      PAN_CtlRange pageSize = fileInfo.getPageSize();
      int type = fileInfo.getType();
      if (pageSize != null && (pageSize.width() == 0 || pageSize.height() == 0)
         && type == 2) {
         pageSize = getVueBean().getPageSizeEx();
         if (pageSize.width() == 0 || pageSize.height() == 0) {
            MarkupBean mark = bean.getMarkupBean();
            if (mark != null) {
               usingCurrentFormat = true;
               pageSize = mark.getWorldExtents();
               if (pageSize != null) {
                  pageSize.swapY();
               }
            }
         }
      }
      if (pageSize == null || pageSize.width() == 0 || pageSize.height() == 0) {
     Messages.debugMsg(10, "Page size is " + pageSize + ", unable to zoom fit");
     return;
      }
   
      // Working copy of the page range adjusted to the client's aspect ratio; it also sets the
      // scale used below.
      PAN_CtlRange currentPageRange = new PAN_CtlRange(pageSize);

      ViewportTransform transform = new ViewportTransform();
      
      // adjust the page range to the client aspect ratio
      double aspect = (double)client.width / (double)client.height;
      currentPageRange.setRatio(aspect);
      
      transform.assignClipRange(currentPageRange);
      transform.setPageSize(pageSize);
      transform.setViewRange(client);
      transform.setRotationAngle(bean.getRotate());
      transform.setFlip(bean.getFlip());

      boolean tall = false;

      // For type 5 the page is shifted by the data extents' minimum y, and a data height above the
      // client height in pixels marks the content as tall, which forces the width-only fit to
      // derive its height from the scrollbar-reduced width.
      if (type == 5) {
         PAN_CtlRange dataExtents = fileInfo.getCoordinates();
         pageSize.min.y += dataExtents.min.y;
         pageSize.max.y += dataExtents.min.y;
         transform.setExtents(dataExtents);       
         if (dataExtents.getHeight() > (double)client.height) {
            tall = true;
         }
      } else if (!usingCurrentFormat) {
         // Other types take the bean's current page size, replacing the file-info size.
         pageSize = getVueBean().getPageSizeEx();
      }

      if (pageSize == null || !pageSize.isValidRange()) {
         Messages.debugMsg(10, "Page size is null or invalid, unable to zoom fit " + pageSize);
         return;
      }
         

      // Scale the range.
      PAN_CtlRange viewRange = new PAN_CtlRange(pageSize);

      transform.setExtents(viewRange);
      PAN_Rectangle gRect = new PAN_Rectangle(viewRange);

      if (type != 5) {

         MarkupBean markup = bean.getMarkupBean();

         // When markup is counted, its world extents are united with the page rectangle so the fit
         // covers both; type 5 pages never add them.
         if (markup != null && countRequests) {
            PAN_CtlRange m = markup.getWorldExtents();

            if (m != null) {
               // create transform as above for markup coords.
               ViewportTransform gtransform = new ViewportTransform(transform);
               gtransform.setFlip(markup.getFlip());
               gtransform.setRotationAngle(markup.getRotationAngle());
               gtransform.setExtents(m);
               // now add to the viewRange.

               PAN_Rectangle r = new PAN_Rectangle(m);
               gRect.add(r);
            }
         }
      }

      viewRange.setRange(gRect);

      // Transform the whole range thing.
      transform.setFlip(0);
      transform.setRotationAngle(0.0);
      // Flip and rotation were cleared just before, so mapping the range does not apply the bean's
      // rotation or flip.
      transform.applyRange(viewRange);

      // resulting points may be out of order.
      if ((viewRange.width() * pageSize.width()) < 0) {
         // Mapping can reverse an axis; the signs of width and height are made to match the page's
         // so later centring uses consistent corners.
         viewRange.swapX();
      }
      if ((viewRange.height() * pageSize.height()) < 0) {
         viewRange.swapY();
      }

      // Scale the range down by the current zoom factor.
      double scale = Math.abs((double)client.width / currentPageRange.width());

      // Scale the range up per the desired precision or client size.
      double extraFactor = 2;
      // The padding is 2, or 10 when the bean has a layout hint and the height is fitted.
      if (bean.hasLayoutHint() && height) {
         extraFactor = 10;
      }
      // scale is the client width over the aspect-adjusted page range width; for example 800
      // pixels over a range 400 wide gives 2, so content 200 wide with padding 2 gives w = 101.
      double w = (gRect.getWidth() + extraFactor) / scale;
      double h = (gRect.getHeight() + extraFactor) / scale;
      double halfWidth = 0.5 * w;
      double halfHeight = 0.5 * h;

      if (!usingCurrentFormat) {
         pageSize = bean.getPageSize();
      }
      // Both dimensions: the smaller half size grows to the client aspect. With a client 800 x 400
      // (aspect 2), halfWidth 50 and halfHeight 40 give h1 = 80, not below 50, so halfWidth
      // becomes 80; with halfHeight 20 instead, h1 = 40 < 50 and halfHeight becomes 25.
      if (width && height) {
         double h1 = halfHeight * aspect;
         if (h1 < halfWidth) {

            // use the width.
            halfHeight  = halfWidth / aspect;
         } else {
            // use the height.
            halfWidth = h1;
         }
      } else if (height) {

         double w1 = halfHeight * aspect;
         if (halfWidth > w1) {
            // When the content is wider than the height fit allows, the width is derived from a
            // client height reduced by the scrollbar; for example 800 x 400 with a 16-pixel bar
            // gives a factor of 800 / 384, about 2.083.
            halfWidth = halfHeight * ((double)client.width / ((double)(client.height - scrollbarWidth)));
            halfHeight = halfWidth/aspect;
         } else {
            halfWidth = w1;
         }
      } else if (width) {
         // If the content is taller than the client ratio allows, or is marked tall, the half
         // height becomes w1, taken from a client narrowed by the scrollbar, and the half width
         // follows from the aspect; otherwise the half height is simply h1.
         double h1 = halfWidth / aspect;
	 double w1 = new Double(halfWidth / ((double)(client.width - scrollbarWidth) / (double)client.height)).doubleValue();
         if (halfHeight > h1 || tall) {
            halfHeight = w1;
            halfWidth = w1 * aspect;
	 } else {
            halfHeight = h1;
         }
      }

      // when fitting only one dimension, center from the minimum corner
      double centerX = viewRange.getCenterX();
      double centerY = viewRange.getCenterY();
      // In the one-axis case the transform's clip, view bounds and extents are also reset to the
      // content range before the corner-based centre is computed.
      if (!width || !height) {
         currentPageRange.setRange(viewRange);
         transform.assignClipRange(currentPageRange);
         currentPageRange.sortpoints();
         transform.setViewBounds(currentPageRange);
         transform.setExtents(viewRange);
         centerX = viewRange.getMinX() + halfWidth;
         centerY = viewRange.getMinY() + halfHeight;
      }

      // Builds the final range symmetric around the centre; for example centre x 100 with half
      // width 80 gives 20 to 180.
      viewRange.min.x = centerX - halfWidth;
      viewRange.max.x = centerX + halfWidth;
      viewRange.min.y = centerY - halfHeight;
      viewRange.max.y = centerY + halfHeight;

      // check correspondance and swap appropriately
      if (pageSize.width() * viewRange.width() < 0) {
         // Orientation is matched to the page size again, so a page whose axis runs from high to
         // low keeps that direction in the view.
         viewRange.swapX();
      }

      if (pageSize.height() * viewRange.height() < 0) {
         viewRange.swapY();
      }

      // Only the resulting range is kept; the transform built here is discarded.
      bean.setViewExtents(viewRange);
   }


   public void zoomFit() {
      if (getVueBean().is3dPage()) {
         get3DController().zoomFit();
      }
      else {
        zoomFit(true, true);
      }
   }

   /**
    * Stops after one success or once authorization is refused; a failure is reported but nothing
    * is returned to the caller.
    */
   public void setDMSProperty(Property property) {
      while (true) {
         try {
            getFileModel().fileSetProperty(property);
            break;
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               break;
            } 
         }
      }
   }

   /**
    * Package documents must be writable locally. After a successful set, products that can create
    * packages refresh the local package from the server, and a failure there is only logged.
    */
   public void setProperties(Property[] props) {
      DocID docId = getVueBean().getDocID();
      if (docId.isPackageFile() && 
	  !isWriteableLocalFile(docId.getOriginalUrl())) {
         return;
      }
      boolean retValue = false;
      while (true) {
         try {
            getFileModel().fileSetProperties(props);
            retValue = true;
            break;
         } catch (VueRemoteException exception) {
            if (!handleAuthorization(exception)) {
               notifyAndRestoreDoc(exception);
               break;
            } 
         }
      }

  
      if (retValue == true && getVueBean().getProduct().isPackageFileCreationSupported()) {
         
         docId = getVueBean().getDocID();
         if (docId.isPackageFile()) {
            try {
               updatePackageFile(docId.getOriginalUrl());
            } catch (Exception ex) {
               Messages.error("Unable to update Mobile Pack after setting properties: ", ex);
            }
         }
      }     

   }
   
   public final Vue2DController get2DController() {
   
      return vue2DController;
   }
   
   /**
    * -1 when the server gives none or the call fails.
    */
   public int getPageForEntity(String entity, String container) {
   
      int page = -1;
      
      try {
         page = getFileModel().fileGetPageForEntity(entity, container);
      } catch (VueRemoteException exception) {
         notifyAndRestoreDoc(exception);
      }
      
      return page;
   }
    
    /**
     * 3D pages delegate; for 2D the markup flip and rotation come from the markup bean only when
     * markup mode is on and a markup bean exists, otherwise they copy the view's own values.
     */
    public ViewState getViewState() {
      if (getVueBean().is3dPage()) {
         return get3DController().getViewState();
      }
      
      // 2D
      ViewState2D viewState = new ViewState2D(getViewExtents());
      viewState.setRotationAngle(getVueBean().getRotate());
      viewState.setFlip(getVueBean().getFlip());
      if (getVueBean().isMarkupModeEnabled() && (getVueBean().getMarkupBean() != null)) {
         viewState.setMarkupFlip(getVueBean().getMarkupBean().getFlip());
         viewState.setMarkupRotationAngle(getVueBean().getMarkupBean().getRotationAngle());
      } else {
         viewState.setMarkupFlip(getVueBean().getFlip());
         viewState.setMarkupRotationAngle(getVueBean().getRotate());
      }
      viewState.setPage(getVueBean().getPage());
      viewState.setBlock(getVueBean().getBlock());
      return viewState;
    }
    
    public void setViewState(ViewState viewState) {

      // An equal state is skipped entirely, so restoring the current state makes no calls.
      if (getViewState().equals(viewState)) {
         return;
      }
         
      // On a 3D page only a 3D state is applied; any other kind is ignored, as is a non-2D state
      // on a 2D page.
      if (getVueBean().is3dPage()) {
         if (viewState instanceof ViewState3D) {
            get3DController().setViewState((ViewState3D)viewState);
         }
         return;
      }
      
      // 2D
      if (viewState instanceof ViewState2D) {
         ViewState2D state2D = (ViewState2D)viewState;
         int vsPageBlock = state2D.getBlock();
         // A negative block or the current block leaves the block alone; any change happens before
         // flip, rotation and extents are applied.
         if (vsPageBlock >= 0 && vsPageBlock != getBlock()) {
            getVueBean().setBlock(vsPageBlock);
         }
         getVueBean().setFlip(state2D.getFlip());
         getVueBean().setRotate((int)state2D.getRotationAngle());
         
         PAN_CtlRange viewRange = state2D.getViewExtents();
         PAN_CtlRange pageSize = getVueBean().getPageSize();
         // For file type 2, when the page's y runs from high to low but the saved view's does not,
         // the view's y is swapped to match the page before use.
         if (getVueBean().getFileType() == 2 && pageSize != null) {
            if ((pageSize.min.y > pageSize.max.y) && (viewRange.min.y < viewRange.max.y)) {
               viewRange.swapY();
            }
         }
         getVueBean().setViewExtents(viewRange);
         if (getVueBean().getMarkupBean() != null) {
            getVueBean().getMarkupBean().setFlip(state2D.getMarkupFlip());
            getVueBean().getMarkupBean().setRotationAngle(state2D.getMarkupRotationAngle());
         }
      }
    }
    
   /**
    * Builds enable and disable masks from the profile so every flag lands in exactly one of them:
    * text 1, font 2, line style 4, dimensions 8, filling 16, XRefs 32, line weight 64. For example
    * only text and fonts enabled gives enable 3 and disable 124.
    */
   void applyConfigurationOptions () {
      Configuration config = new Configuration();
      config.setProfile(getVueBean().getProfile());

      int toEnable = 0, toDisable = 0;

      toEnable |= (config.isTextEnabled() ? 1 : 0);
      toDisable |= (config.isTextEnabled() ? 0 : 1);
      toEnable |= (config.isLinestyleEnabled() ? 4 : 0);
      toDisable |= (config.isLinestyleEnabled() ? 0 : 4);
      toEnable |= (config.isDimensionsEnabled() ? 8 : 0);
      toDisable |= (config.isDimensionsEnabled() ? 0 : 8);
      toEnable |= (config.isFillingEnabled() ? 16 : 0);
      toDisable |= (config.isFillingEnabled() ? 0 : 16);
      toEnable |= (config.isLineWeightEnabled() ? 64 : 0);
      toDisable |= (config.isLineWeightEnabled() ? 0 : 64);
      toEnable |= (config.isXRefsEnabled() ? 32 : 0);
      toDisable |= (config.isXRefsEnabled() ? 0 : 32);
      toEnable |= (config.isFontEnabled() ? 2 : 0);
      toDisable |= (config.isFontEnabled() ? 0 : 2);

      enableOptions(toEnable, toDisable);
      
   }

   /**
    * Reads a system property as a long; a missing or unparsable value, such as '5s', keeps the
    * default.
    */
   private long getSystemLongProperty(String key, long def) {
      String val = System.getProperty(key);
      if (val != null) {
         long num = 0;
         try {
            num = Long.parseLong(val);
            def = num;
         } catch (NumberFormatException nfe) {
         }
      }
      return def;
   }

   /**
    * For action 0 the request's files are uploaded first and a new request is built with their
    * server names; a file that failed to upload appears as null in that list. Returns false after
    * a remote failure.
    */
   public boolean processSymbolLibrary(SymbolLibraryRequest request, TaskProgressListener listener) {
   
      if (request.getAction() == 0) {
         int num = request.getNumFiles();
         String[] files = new String[num];
         for (int i = 0; i < num; ++i) {
            files[i] = uploadLocalFile(request.getFile(i));
         }
         request = new SymbolLibraryRequest(request.getLibraryName(), 
            request.getLibraryDescription(), 
            request.getLibraryAuthor(), 
            request.getLibraryKeywords(), 
            request.getAction(), 
            files);
      }
   
      boolean result = false;
      try {
         result = getFileModel().fileProcessSymbolLibrary(request, listener);
      } catch (VueRemoteException ex) {
         notifyAndRestoreDoc(ex);
      }
      
      return result;
   }

   /**
    * Sends the options repeatedly: a null reply means finished and returns true, a reply carrying
    * a markup access exception first stores markup credentials, and each reply becomes the next
    * request. A thrown remote exception asks for document credentials, attaches them and starts
    * over recursively; a refusal reports the exception and returns false.
    */
   public boolean syncMobilePack(MobilePackSyncOptions syncOptions) {
      try {
         if(!getVueBean().getProduct().isPackageFileCreationSupported()) {
            return false;
         }
         while (syncOptions != null) {
            syncOptions = getFileModel().fileSyncPackageFile(syncOptions);
            if (syncOptions == null) {
               return true;
            }
            VueRemoteException exception = syncOptions.getVueRemoteException();
            if (exception != null && exception instanceof VueRemoteMarkupAccessException) {
               VueRemoteMarkupAccessException exception2 = (VueRemoteMarkupAccessException)exception;
               AuthorizationHandler authHandler = getAuthorizationHandler();
               Authorization auth = authHandler == null ? null : authHandler.authorize(exception2);
               if (auth == null) {
                  return false;
               }
               DocID docId2 = exception2.getMarkupDocID();
               try {
                  getServerControl().setMarkupAuthorization(docId2, auth);
               } catch (Exception exception3) {
                   return false;
               }
            }
         }
         // Reached only when the loop is entered with null options.
         return false;
      } catch (VueRemoteException exception) {
         Authorization auth = requestAuthorization(exception);
         if (auth == null) {
            notifyAndRestoreDoc(exception);
            return false;
         }
         syncOptions.setAuthorization(auth);
         return syncMobilePack(syncOptions);
      }
   }
   
   /**
    * Writes the server-built package to the options' file, stamps it with the server's
    * last-modified time and mails it when asked. The finally block deletes the target file
    * whenever ok is false or the task was cancelled.
    */
   public void createMobilePack(MobilePackOptions mobilePackOptions) {
      
      OutputStream localStream = null;
      
      // Validation runs before preparation so a request with neither file name nor mail target is
      // rejected before a temporary file name is filled in.
      validateMobilePackOptions(mobilePackOptions);
      prepareMobilePackOptions(mobilePackOptions);
      
      Cancelable cancelTask = mobilePackOptions.getCancelable();
      boolean ok = false;
      try {
         if(!getVueBean().getProduct().isPackageFileCreationSupported()) {
            return;
         }
         if (cancelTask != null && cancelTask.isCanceled())
            return;
         RemoteInputStream remoteStream = getFileModel().fileCreatePackageFile(mobilePackOptions);
         String fileName = mobilePackOptions.getFileName();
         long lastModified = remoteStream.getLastModified();

         localStream = openOutputFile(fileName);
         if (cancelTask != null && cancelTask.isCanceled())
            return;
	 // Cancellation is checked only after the full copy; a cancel then still deletes the finished
	 // file in the finally block.
	 ok = copyRemoteStream(remoteStream, localStream, true, null); // in order to wait for completion
         localStream.close();
	 (new File(fileName)).setLastModified(lastModified);
	
         if (cancelTask != null && cancelTask.isCanceled())
	    return;

	 if (mobilePackOptions.isMailToRequired()) {
	     initMailService();
	     sendByMail(fileName);
	 }
      } catch (VueRemoteException ex) {
         notifyAndRestoreDoc(ex);
         Messages.error("Unable to create Mobile Pack", ex);
      } catch (IOException ioEx) {
         Messages.error("Unable to create Mobile Pack", ioEx);
      } finally {
         if (localStream != null) {
            try {
               localStream.close();
            } catch (IOException ioEx) {
               Messages.error("Unable to close the Mobile Pack stream", ioEx);
            }
         }
         // ok is false on every early return, so an unsupported product or a cancel before copying
         // also deletes any existing file at that name.
         if (ok == false || (cancelTask != null && cancelTask.isCanceled())) {
            File toDelete = new File(mobilePackOptions.getFileName());
            if (toDelete.exists()) {
               Messages.debugMsg("Deleting " + mobilePackOptions.getFileName() + " since Mobile Pack creation wasn't completed");
               toDelete.delete();
            }
         }
      }
   }
   
   /**
    * Rejects options that break the profile's policy section: an expiry before today, an expiry
    * other than ExpireAfter days from today when that entry exists, no output target, a metafile
    * request the document cannot meet or that differs from IncludeMetafile, and a rendition format
    * other than the one the Rendition entry names.
    */
   private void validateMobilePackOptions(MobilePackOptions options) {
      
      if (options == null) {
         throw new IllegalArgumentException("Mobile Pack Option is null.");
      }
      
      if (options.getExpiryDate() != null) {
         if (Util.isBeforeToday(options.getExpiryDate())) {
            throw new IllegalArgumentException("Mobile Pack Options: invalid expiry date.");
         }
      }

      // check against company wide policy
      Profile profile = getVueBean().getProfile();
      String section = "AutoVueMobile";
      if (profile.entryExists(section, "ExpireAfter")) {
         int expireAfter = profile.getInteger(section, "ExpireAfter", -1);
         if (options.getExpiryDate() == null) {
            throw new IllegalArgumentException("Mobile Pack Options: expiry option violates company wide policy.");
         }
         GregorianCalendar expiryCalendar = new GregorianCalendar();
         expiryCalendar.setTime(options.getExpiryDate());
         GregorianCalendar policyCalendar = new GregorianCalendar();
         // For example ExpireAfter 30 accepts only an expiry that Util.isSameDay matches to the
         // day 30 days from now; a missing expiry is rejected when the entry exists.
         policyCalendar.add(Calendar.DATE, expireAfter);
         if (!Util.isSameDay(expiryCalendar, policyCalendar)) {
            throw new IllegalArgumentException("Mobile Pack Options: expiry option violates company wide policy.");
         }
      }

      // check with fileName and eMail
      if (options.getFileName() == null && !options.isMailToRequired()) {
         throw new IllegalArgumentException("Mobile Pack Options: no output target.");
      }

      // check with isStreamingFileIncluded
      if (options.isStreamingFileIncluded()) {
         if (!canCreateMetafile()) {
            throw new IllegalArgumentException("Mobile Pack Options: can not create metafile.");
         }
      }
      if (profile.entryExists(section, "IncludeMetafile")) {
         boolean includeMetafile = profile.getBoolean(section, "IncludeMetafile", false);
         if (includeMetafile != options.isStreamingFileIncluded()) {
            throw new IllegalArgumentException("Mobile Pack Options: metafile option violates company wide policy.");
         }
      }

      // check with rendition
      if (profile.entryExists(section, "Rendition")) {
         // Rendition PDF requires format PCVC_PDF and TIFF requires PCRS_TIF, compared without
         // case; any other policy value only requires that convert options exist.
         String rendition = profile.getString(section, "Rendition", "None").trim();
         ConvertOptions rt = options.getConvertOptions();
         if (rt == null) {
            throw new IllegalArgumentException("Mobile Pack Options: rendition option violates the company wide policy");
         }
         if (rendition.equalsIgnoreCase("PDF")) {
            String ext = rt.getFormat();
            if (!ext.equalsIgnoreCase("PCVC_PDF")) {
               throw new IllegalArgumentException("Mobile Pack Options: rendition option violates the company wide policy");
            }
         } else {
            if (rendition.equalsIgnoreCase("TIFF")) {
               String ext = rt.getFormat();
               if (!ext.equalsIgnoreCase("PCRS_TIF")) {
                  throw new IllegalArgumentException("Mobile Pack Options: rendition option violates the company wide policy");
               }
            }
         }
      }
   }

   /**
    * Fills in a temporary file name when none was given, and normalizes the stream encryption
    * name: a missing value takes the profile default, '3DES' becomes the JCE name 'DESede', and
    * anything other than 'RC4' becomes 'RC4'.
    */
   private void prepareMobilePackOptions(MobilePackOptions options) {

      // set file name
      if (options.getFileName() == null) {
         String fileName = createTempMobilePackPath();
         if (fileName == null)
            throw new IllegalArgumentException("Can not temporarily save the created Mobile Pack");
         options.setFileName(fileName);
      }

      // set file encryption option
      String symmAlg = options.getTransformation();
      if (symmAlg == null) {
         symmAlg = getVueBean().getProfile().getString("AutoVueMobile", "FileStreamEncryption", "RC4");
      }
      if ("RC4".equals(symmAlg)) {
         // already RC4
      } else if ("3DES".equals(symmAlg)) {
         symmAlg = "DESede";
      } else {
         symmAlg = "RC4";
      }
      options.setTransformation(symmAlg);
   }


   /**
    * Names the temp file after the file part of the document name with its last extension
    * replaced, so 'plan.v2.dwg' becomes 'plan.v2.avp' in the library temp directory, and marks it
    * for deletion when the JVM exits.
    */
   private String createTempMobilePackPath() {

      String tempDir = LibraryLoader.setupTempDir();
      String fileName = Util.getFileName(getVueBean().getDocID().getDocName());
      int pos = fileName.lastIndexOf('.');
      if (pos >= 0) {
         fileName = fileName.substring(0, pos);
      }
      fileName = fileName + ".avp";

      String tmpFile = null;
      // A separator is inserted only when the temp directory does not already end with one.
      char lastCh = tempDir.charAt(tempDir.length()-1);
      if (lastCh != File.separatorChar && lastCh != File.separatorChar) {
         tempDir = tempDir + File.separatorChar + fileName;
      } else {
          tempDir = tempDir + fileName;
      }

      tmpFile = tempDir;
      if (tmpFile != null)
          (new File(tmpFile)).deleteOnExit();

      Messages.debugMsg("Create temp mobile pack: " + tmpFile);
      return tmpFile;
   }

   private void initMailService() {   	
	MailService.init(new LibraryLoader2(this));
   }


   /**
    * Queues the mail as a background job on the bean's root job group rather than sending it here;
    * an upload URL is turned into its local path first, and a blank name does nothing.
    */
   public void sendByMail(String fileName) {

	if (fileName == null || fileName.trim().equals("")) {
		return;
	}

	if (isLocal(fileName)) {
		fileName = toLocalPath(fileName);
	}
   	
	Mail email = new Mail();
	email.setAttachments(new String[]{fileName});
	
	// An empty template name is passed on when the profile has none.
	String templateName = getVueBean().getProfile().getString("AutoVueMobile", "EmailTemplate", "");
	
	initMailService();
	
	getVueBean().getRootJobGroup().add(new MailSendJob(this, "Send Mail", templateName, email));
   }

   /**
    * Diagnostic routine: starts a long server task, prints its partial results to standard output
    * while polling, then cancels it. Durations come from the task.time, update.time and
    * partial.time system properties, defaulting to 30000, 1000 and 3000 ms.
    */
   public void testLengthyTask() {
       
       try {
       long time = getSystemLongProperty("task.time", 30000);
       long updateRate = getSystemLongProperty("update.time", 1000);
       long sleepRate = getSystemLongProperty("partial.time", 3000);
       System.out.println("testLengthyTask");
       getFileModel().execLengthyTask(time, updateRate);
       System.out.println("testLengthyTask: sent");
       // The start is moved 5000 ms back, so with the defaults the loop polls at about 5, 8, ...,
       // 29 seconds of elapsed time, nine times, before cancelling.
       long startTime = System.currentTimeMillis() - 5000; 
       while (System.currentTimeMillis() - startTime < time) {
        Thread.sleep(sleepRate);
           Object[] results = getFileModel().getPartialResults().getResults();
           System.out.println("Partial results: " + (results == null ? 0 : results.length));
           if (results != null) {
            for (int i = 0; i < results.length; ++i) {
             System.out.println("[" + i + "]= " + results[i]);
            }
           }
       }
       System.out.println("testLengthyTask: cancel");
       cancelCurrentTask();
       System.out.println("testLengthyTask: done");
       
       } catch (Exception ex) {
        ex.printStackTrace();
       }
   }

   /**
    * Asks the server to stop the running task; a failure goes through the usual reconnect path.
    */
   public void cancelCurrentTask() {
    try {
       getFileModel().cancelCurrentTask();
    } catch (VueRemoteException ex) {
        notifyAndRestoreDoc(ex);
    }
   }
   
   /**
    * Each call creates a new listener bound to this controller and the message template.
    */
   TaskProgressListener createProgressListener(String messageTemplate) {
     return new ResourceResultsListener(this, messageTemplate);
   }

   /**
    * Finds files for a resource the server asked for, trying in order: files already on the
    * request, the locator's pre-locate, a disk search and the locator's post-locate; the first
    * non-null result wins. Selected local candidates are then uploaded.
    */
   public PAN_RESOURCEINFO resolveResource(PAN_RESOURCEINFO info, String basePath) {
	Messages.debugMsg("Resolve resource request: "+info);

        String resName = info.getName();
	// A resource without a name is returned untouched.
	if (resName == null || resName.trim().equals("")) return info;

	ResourceLocator locator = resourceLocator;
	boolean upload = false; // true if the base path is an upload url
	ResourceFile[] candidates = info.getResolvedFiles();

	// An upload base path is converted to its disk path, which also enables the disk search below.
	if (basePath.startsWith(UPLOAD_PREFIX)) {
		upload = true;
		basePath = toLocalPath(basePath);
	}

	// pre-locate
	if (candidates == null && locator != null) {
                candidates = toResourceFiles(locator.preLocate(info, basePath));
	}

	// locate in search paths
	boolean local = false;
	
	String searchPaths = info.getSearchPaths();
	if (searchPaths != null) {
		// A search path containing $(Direct) enables the disk search even for a base that is not
		// an upload URL.
		local = (searchPaths.indexOf("$(Direct)") > -1);
	}
	
	if (candidates == null && (upload || local)) {		
		String path = getParentPath(basePath);
		try {
			FileSearch search = new FileSearch();
                        int maxResults = info.getMaxResults();
			search.setMaxResults(maxResults);
		
			// Searches from the base file's directory with the profile and upload prefix; found
			// files become upload URLs carrying their size and modification time.
			File[] files = ResourceSearch.search(info, path, 
					getVueBean().getProfile(),
					UPLOAD_PREFIX + getVueBean().getUserStr(),
					search);
		        
			if (files != null && files.length > 0) {
				candidates = new ResourceFile[files.length];
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					candidates[i] = new ResourceFile(UPLOAD_PREFIX + getVueBean().getUserStr() + files[i].getPath(), 
						file.lastModified(), file.length());
				}
			}
		} catch (Throwable e) {
			Messages.error("Exception while searching resource file: "+
				info.getName(), e);
		}
		
	}

	// post-locate
	if (candidates == null && locator != null) {
                candidates = toResourceFiles(locator.postLocate(info, basePath));
	}

	// set and upload
	if (candidates != null && candidates.length > 0) {

		// A single candidate is selected automatically; with several, only those already marked
		// selected are uploaded.
		if (candidates.length == 1) {
			candidates[0].setSelected(true);
		}
		
		ArrayList list = new ArrayList(candidates.length);

		for (int i = 0; i < candidates.length; i++) {
		
			ResourceFile candidate = candidates[i];
			
			if (candidate.isSelected()) {

				// selected candidate: upload it if local
				String localPath = candidate.getResolvedPath();
				
				if (isLocal(localPath)) {
					// Uploads without notifying; a failed upload drops that candidate, while
					// unselected candidates are kept as they are.
					localPath = resolveLocalPath(localPath, null, true, null, false);
                        	}

				if (localPath == null) {
					candidate = null;
                        	}
			}
			
			if (candidate != null) {
				list.add(candidate);
			}
		}

		// If every candidate was dropped the resource keeps its previous resolved files and
		// missing flag.
		if (list.size() > 0) {
			candidates = new ResourceFile[list.size()];
			list.toArray(candidates);
         		info.setResolvedFiles(candidates);
			info.setMissing(false);
		}
	}

	Messages.debugMsg("Resolve resource result: "+info);
        return info;
   }

	/**
	 * Turns located paths into resource files: an existing disk path becomes an upload URL with
	 * its time and size, a valid URL with a non-empty file part is kept as given, and anything
	 * else is dropped. Returns null when nothing remains.
	 */
	private ResourceFile[] toResourceFiles(String[] inRes) {
		
		if (inRes == null) return null;

		ResourceFile[] res = null;

		ArrayList list = new ArrayList(inRes.length);
		
		for (int i = 0; i < inRes.length; i++) {
			String path = inRes[i];
			File test = new File(path);
			if (test.exists()) {
				list.add(new ResourceFile(UPLOAD_PREFIX + 
					getVueBean().getUserStr() + path,
					test.lastModified(), test.length()));
			} else {
				try {
					String file = (new URL(path)).getFile();
					if (file != null && !file.equals("")) {
						list.add(new ResourceFile(path));
					}
				} catch (MalformedURLException e) {
					Messages.debugMsg(10, path + " is not a valid url.");
				}
			}
		}
		
		if (list.size() > 0) {
			res = new ResourceFile[list.size()];
			list.toArray(res);
		}
		
		return res;
	}

   public void setResourceLocator(ResourceLocator locator) {
   
      resourceLocator = locator;
   }
   
   /**
    * Returns the directory part including its separator, looking for a backslash first; for
    * example 'C:\plans\a.dwg' gives 'C:\plans\'. A separator only at position 0, or none at all,
    * gives an empty string.
    */
   private String getParentPath(String filePath) {

	String path = "";
        int pos = filePath.lastIndexOf("\\");
        if (pos < 0) {
            pos = filePath.lastIndexOf("/");
        }
        if (pos > 0) {
            path = filePath.substring(0, pos + 1);
        }
        return path;
   }

   /**
    * Returns the part after the last backslash, or after the last slash if there is none; a path
    * without separator, or with one only at position 0, is returned whole.
    */
   private String getBaseName(String filePath) {
   	int pos = filePath.lastIndexOf("\\");
        if (pos < 0) {
            pos = filePath.lastIndexOf("/");
        }
                
        if (pos > 0) {
	   return filePath.substring(pos + 1);
	}
	return filePath;
   }

   /**
    * Uses the platform separator, so a path ending in the other style of separator gets one added.
    */
   private String withTrailingSeparator(String path) {

	if (path.endsWith(File.separator)) {
		return path;
	}
	return path + File.separator;
   }


   /**
    * A new loader bound to this controller is created on each call.
    */
   public FileLoader getFileLoader() {
      return new FileStreamLoader(this);
   }

   /**
    * Static helpers give other classes in the package the server connection and event dispatch of
    * a given controller.
    */
   static ServerControl serverControlOf(VueBeanController controller) {
      return controller.getServerControl();
   }

   static void postVueEvent(VueBeanController controller, int group, int id, Object arg) {
      controller.sendVueEvent(group, id, arg);
   }
  
}
