/*
 * Builds a menu action with four offline-file choices: managing the offline file set, switching
 * between online and offline connections, synchronizing offline files, and preparing a standalone
 * offline session. Each choice records the open document and queues a Job on the frame's root job
 * group, and most jobs save modified markups before acting. Switching disconnects the performer's
 * shared ServerControl and reconnects it to a semicolon-separated host list read from the
 * work-offline profile, falling back to the other list on failure. The code treats a direct
 * connection as the offline state: it then calls goOnline and shows the offline status label.
 * Password dialogs gate access to existing offline files, and an OfflineFileManager is created per
 * operation instead of being kept as state.
 */
package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.common.OfflineFileOptions;
import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.ProgressDialogController;
import com.melsanor.dialogs.UniversalFileChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue.JVue;
import com.melsanor.util.Crypto;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.SectionPropertiesFile;
import com.melsanor.vueaction.dialogs.ConflictDialog;
import com.melsanor.vueaction.dialogs.OfflineFileSelectionDialog;
import com.melsanor.vueaction.dialogs.PasswordDialog;
import com.melsanor.vueaction.dialogs.SimplePasswordDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class VueActionWorkOffline extends VueActionMultiMenu
{
   /**
    * Resource keys for the four choices, indexed by the ACTION_* constants, so their order must
    * match MENU_NAMES and those constants.
    */
   private static final String[] MENU_KEYS = 
   {
      "FILE_MANAGE_OFFLINE_FILES", // manage files
      "FILE_WORK_OFFLINE",   // switch online/offline state
      "FILE_SYNC_OFFLINEFILES", // synchronize offline files
      "FILE_PREPARE_WORK_OFFLINE" // prepare to work offline
   };

   /**
    * Menu path names for the same four choices; filterOfflinePath compares path segments against
    * these exact, case-sensitive strings.
    */
   private static final String[] MENU_NAMES = 
   {
      "ManageOfflineFiles", // manage files
      "WorkOffline",   // switch online/offline state
      "SynchronizeOfflineFiles", // synchronize offline files
      "PrepareToWorkOffline" // prepare to work offline
   };
   
   /**
    * Choice indices shared by both arrays, by the selection passed to choiceAction and by
    * setChoice and setEnabledChoice.
    */
   private static final int ACTION_MANAGE = 0;
   private static final int ACTION_WORK_OFFLINE = 1;
   private static final int ACTION_SYNC = 2;
   private static final int ACTION_PREPARE = 3;
   
   /**
    * Created once, the first time a status bar view is added in the heavy version; it stays null
    * otherwise, which is why updateStatusLabel checks it.
    */
   private CLabel statusLabel = null;
   /**
    * Semicolon-separated host lists read only in the constructor, so profile values written later
    * by prepareWorkOffline do not change this instance.
    */
   private String onlineConnection = "";
   private String offlineConnection = "";
   // document that was open when the last action was chosen
   private DocID lastDocID = null;

   /*****************************************************************
    * Default constructor method
    *****************************************************************/ 
   public VueActionWorkOffline()
   {
      // Uses the built-in key and name tables, so the choice indices below line up with the menu
      // entries.
      this(MENU_KEYS, MENU_NAMES);
   }

   /**
    * Makes the work-offline entry a checkbox, turns exclusion off and subscribes to collaboration
    * events. Missing profile entries leave the host strings empty, and connectToHosts then has no
    * token to try and returns false.
    */
   public VueActionWorkOffline(String [] desc, String[] shortDesc)
   {
      super(null, null, desc, shortDesc);
      setCheckbox(ACTION_WORK_OFFLINE, true);
      setExclusion(false);
      setCollaborationEventListener(true);

      // Get the connection information from Profile
      Profile profile = OfflineFileManager.getWorkOfflineProfile();
      onlineConnection = profile.getString("Work Offline",
                                           "OnlineConnection",
                                           "");
      offlineConnection = profile.getString("Work Offline", 
                                            "OfflineConnection",
                                            "");
   }
   
   
   /**
    * Decides which choices filterOfflinePath keeps and whether the status label is maintained.
    */
   public static boolean isHeavyVersion()
   {
      return VueFrame.isHeavyVersion();
   }
   
   /**
    * checks whether the current connection is direct.
    */
   final boolean isDirectConnection()
   {
      // A true result is treated as the offline state throughout this class: switching then goes
      // online, sync is enabled and the label reads offline.
      return getPerformer().getServerControl().isDirectConnection();
   }
      

   /**
    * called when an option has been selected.
    *
    * @param selection the index of the option selected by the user.
    */ 
   @Override
   public void choiceAction(int selection) 
   {
      // Captured before any job is queued, because the jobs run later and may close the current
      // file; setOfflineDocument and prepareWorkOffline read this value.
      lastDocID = getPerformer().getDocID();
      switch (selection)
      {
         case ACTION_MANAGE:
         {
            // Loads the current offline file list and opens the selection dialog on it; any
            // resulting change is saved inside selectOfflineFiles.
            Job job = new Job("Manage Offline Files")
            {
               @Override
               public void doWork()
               {
                  OfflineFileManager manager = new OfflineFileManager();
                  selectOfflineFiles(manager.getOfflineFiles());
               }
            };
              
            getPerformer().getRootJobGroup().add(job);
            break;
         }
         
         case ACTION_WORK_OFFLINE:
         {
            Job job = new Job("Switching between online and offline state")
            {
               @Override
               public void doWork()
               {
                  // The connection checker is consulted only when leaving the direct connection;
                  // if it refuses, the job returns before the status label refresh is posted.
                  if (isDirectConnection() &&
                      !(new ConnectionChecker(getFrame())).canGoOnline())
                     return; // cannot go online yet
                     
                  // Compare mode is left before saving markups; if saving is declined, the
                  // connection stays as it is but the label is still refreshed below.
                  getFrame().getVueController().exitCompareMode();
                  if (getFrame().getVueController().saveModifiedMarkups())
                  {
                     getPerformer().closeFile();
                     // The chooser stored as a frame property may be absent, hence the null check;
                     // it is reset after the file closes and before the connection changes.
                     UniversalFileChooser chooser = (UniversalFileChooser)getFrame().getFrameProperty("UniversalFileChooser");
                     if (chooser != null) chooser.reset();
                     if (isDirectConnection())
                        goOnline();
                     else
                        goOffline();
                  }
                  // The label refresh is posted through invokeLater rather than called directly
                  // from the job body.
                  GUIFactory.createUtilities().invokeLater(
                            new Runnable()
                            {
                              public void run()
                              {
                                 updateStatusLabel();
                              }
                            });

               }
            };
              
            getPerformer().getRootJobGroup().add(job);
            break;   
         }

         case ACTION_SYNC:
         {
            // Synchronization is only queued while on the direct connection; in the other state
            // this choice does nothing.
            if (isDirectConnection())
            {
               Job job = new Job("Synchronize offline files")
               {
                  @Override
                  public void doWork()
                  {

                     if (getFrame().getVueController().saveModifiedMarkups())
                        synchronize();
                  }
               };
              
               getPerformer().getRootJobGroup().add(job);
            }
            break;
         }

         case ACTION_PREPARE:
         {
            Job job = new Job("Prepare to work offline")
            {
               @Override
               public void doWork()
               {
                  // Preparation starts only if pending markup changes were saved or there were
                  // none to save.
                  if (getFrame().getVueController().saveModifiedMarkups())
                  {
                     prepareWorkOffline();
                  }
               }
            };
            getPerformer().getRootJobGroup().add(job);
            break;
         }

         default:
            break;
      }
   }

   /**
    * Returns an empty Authorization when passwords are off or no offline files exist yet.
    * Otherwise it loops on PasswordDialog until the entered password verifies, returning null on
    * cancel or after an exception, and callers treat null as abort.
    */
   private static Authorization promptAuthorization(VueFrame frame,
                                                    OfflineFileManager manager)
   {
      boolean valid = false;
      Authorization authorization = null;
      
      if (!manager.getOptions().getIncludePassword())
         return new Authorization(); // password not required
         
      if (manager.getOfflineFiles() == null)
      {
         // no offline files yet, nothing to verify
         valid = true;
         authorization = new Authorization();
      }
      else
      {
         char[] password = null;
         byte[] temp = null;
         
         // A wrong password just shows the dialog again; only cancel, a verified password or an
         // exception ends the loop.
         while (!valid)
         {
            PasswordDialog dialog = new PasswordDialog(frame);
            dialog.show();
            if (!dialog.getResult()) 
               break;
            
            password = dialog.getPassword();
            try
            {
               temp = Crypto.toByteArray(password);
               valid = manager.verifyPassword(temp);
               if (valid)
               {
                  // The verified password is kept in the manager's options so later steps in the
                  // same run can use it.
                  manager.getOptions().setPassword(new StringBuffer(new String(password)));
                  authorization = dialog.getAuthorization();
               }
            }
            catch (Exception e)
            {
               showPasswordError(frame);
               break;
            }
         }
         // Both buffers are wiped after the loop; they hold the last attempt whether it succeeded
         // or not.
         Crypto.obliterate(password);
         Crypto.obliterate(temp);
      }
      
      return authorization;
   }
   
   
   /**
    * The message is parented to the active bean's client area, so an active VueBean must exist
    * when this runs.
    */
   private static void showPasswordError(VueFrame frame)
   {
      GUIFactory.createOptionPane().showMessageDialog(
                                       frame.getActiveVueBean().getClientArea(),
                                       Resources.loadFrameString("ERROR_PASSWORD_PROCESSING"),
                                       Resources.loadFrameString("ERROR_ERROR"),
                                       0);
   }
   
   
   
   /**
    * Builds a separate ServerControl aimed at the online host list and carrying the original's DMS
    * info, authorization handler, user, cookies and credential obtainer, so synchronize can
    * connect without touching the performer's connection.
    */
   private ServerControl copyServerControl(ServerControl orig)
   {
      ServerControl sc = new ServerControl();
      // The whole host list is set here; connectToHosts later replaces it with one host at a time.
      sc.setHost(onlineConnection);
      sc.setDMSInfo(orig.getDMSInfo());
      sc.setAuthorizationHandler(orig.getAuthorizationHandler());
      sc.setUser(orig.getUser());
      sc.setCookieProvider(orig.getCookieProvider());
      
      // the frame listens for property changes of the connection
      sc.addPropertyChangeListener(getFrame());
      
      // use the root job group as the default
      sc.setJobGroup(JobGroup.getRootJobGroup(getFrame()));
      
      sc.setCookieForwarding(orig.getCookieForwarding());
      sc.setForwardedCookies(orig.getForwardedCookies());
      
      sc.setCredentialObtainer(orig.getCredentialObtainer());
      
      return sc;
   }
   
   /**
    * @param serverControl the ServerControl object that requires a synchronization
    */
   private DocID[] synchronizeOfflineFiles(OfflineFileManager manager,
                                         ServerControl serverControl)
   {
      DocID [] result = null;
      Authorization authorization = null;
      
      if (manager.getOfflineFiles() != null)
      {
         authorization = promptAuthorization(getFrame(), manager);
         if (authorization != null)
         {
            VueBean vueBean = new VueBean(getFrame().getFormat());
            getFrame().setupVueBean(vueBean, serverControl, false);
            
            ProgressDialogController progress = new ProgressDialogController(getFrame(), "MSG_OFFLINEFILE_SYNCHRONIZATION");
            progress.setModal(false);
            ConflictResolverImpl resolver = new ConflictResolverImpl(getFrame(), "MSG_OFFLINEFILE_SYNCHRONIZATION");
            result =  manager.runSynchronize(new OfflineFileWorker(vueBean, getFrame(),
                                                authorization, progress, new ProgressListener(), resolver));
            vueBean.closeFile();
            vueBean.destroy();
         }
      }
      return result;
   }

   /**
    * Runs an update against the frame's own connection with a fresh manager; the returned DocIDs
    * are discarded.
    */
   public static void updateOfflineFiles(VueFrame frame)
   {
      updateFiles(frame, new OfflineFileManager(), frame.getServerControl());
   }
      
   
   /**
    * Same sequence as synchronizeOfflineFiles but calls runUpdate with the update message key; it
    * is static so callers without an action instance can use it.
    */
   private static DocID[] updateFiles(VueFrame frame, OfflineFileManager manager,
                                    ServerControl serverControl)
   {
      DocID [] result = null;
      Authorization authorization = null;
      
      if (manager.getOfflineFiles() != null)
      {
         authorization = promptAuthorization(frame, manager);
         if (authorization != null)
         {
            VueBean vueBean = new VueBean(frame.getFormat());
            frame.setupVueBean(vueBean, serverControl, false);
            
            ProgressDialogController progress = new ProgressDialogController(frame, "MSG_OFFLINEFILE_UPDATE");
            progress.setModal(false);

            ConflictResolverImpl resolver = new ConflictResolverImpl(frame, "MSG_OFFLINEFILE_UPDATE");           
            result =  manager.runUpdate(new OfflineFileWorker(vueBean, frame, 
                                        authorization, progress,  new ProgressListener(),resolver));
            vueBean.closeFile();
            vueBean.destroy();
         }
      }
      return result;
   }
    
      
   /**
    * Asks for confirmation only when offline files exist; without them it goes online and, if
    * connected, runs a synchronization that returns at once because there are no files.
    */
   final void goOnline()
   {
      // Connect to server
      // then Update offline files
      OfflineFileManager offlineFileManager = new OfflineFileManager();
      boolean doGoOnline = true;
      boolean doUpdate = true;

      if (offlineFileManager.getOfflineFiles() != null)
      {
         int answer;
         COptionPane optionPane = GUIFactory.createOptionPane();
         String msg = Resources.loadDialogString("MSG_GOING_ONLINE_CONFIRM");
         answer = optionPane.showConfirmDialog(getFrame(), msg,
                                               Resources.loadDialogString("OFFLINE_FILES"),
                                               1);
         // An answer of 2 abandons the switch entirely, an answer of 1 switches without
         // synchronizing, and any other value does both.
         if (answer == 2)
         {
            doGoOnline = false;
         }
         else if (answer == 1)
         {
            doUpdate = false;
         }
      }

      if (doGoOnline)
      {
         ServerControl serverControl = getPerformer().getServerControl();
         // Collaboration is turned off for the reconnect and turned back on at the end whatever
         // the outcome.
         getFrame().getVueController().setCollaborationEnabled(false);
         
         // If disconnecting fails, the online hosts are not tried, because of short-circuiting; on
         // either failure the offline hosts are reconnected. Synchronization runs only after a
         // successful online connect with doUpdate set.
         if (!disconnectServer(serverControl) ||
             !connectToHosts(serverControl, onlineConnection))
             connectToHosts(serverControl, offlineConnection);
         else if (doUpdate)
            synchronizeOfflineFiles(offlineFileManager, serverControl);
    
         getFrame().enableCollaboration();
      }
   }


   /**
    * Stores the open document in the manager and saves it before asking, so the document is part
    * of the offline set even if the user then declines.
    */
   final void goOffline()
   {
      // Update offline files
      // then Disconnect to server
      OfflineFileManager offlineFileManager = new OfflineFileManager();
      boolean doGoOffline = true;
      boolean doUpdate = true;

      setOfflineDocument(offlineFileManager);
      offlineFileManager.save();
      if (offlineFileManager.getOfflineFiles() != null)
      {
         int answer;
         COptionPane optionPane = GUIFactory.createOptionPane();
         String msg = Resources.loadDialogString("MSG_GOING_OFFLINE_CONFIRM");
         answer = optionPane.showConfirmDialog(getFrame(), msg,
                                               Resources.loadDialogString("OFFLINE_FILES"),
                                               1);
         // Same answer mapping as goOnline: 2 cancels the switch, 1 skips the file update.
         if (answer == 2)
         {
            doGoOffline = false;
         }
         else if (answer == 1)
         {
            doUpdate = false;
         }
      }

      if (doGoOffline)
      {
         ServerControl serverControl = getPerformer().getServerControl();
         
         // Files are updated over the current online connection, before it is dropped, while the
         // server is still reachable.
         if (doUpdate)
            updateFiles(getFrame(), offlineFileManager, serverControl);

         getFrame().getVueController().setCollaborationEnabled(false);
         // if switching to the offline connection fails, go back online
         if (!disconnectServer(serverControl) ||
             !connectToHosts(serverControl, offlineConnection))
         {
             connectToHosts(serverControl, onlineConnection);
         }
         getFrame().enableCollaboration();
      }
   }
   
   /**
    * Connects a copy of the connection to the online hosts, runs synchronize and then update, and
    * disconnects the copy. It then switches paths to offline mode and reopens the active document
    * from its local copy if that document was among those returned.
    */
   private void synchronize()
   {
      // Making a copy of ServerControl for our process
      // so that to use it later.
      OfflineFileManager offlineFileManager = new OfflineFileManager();
      ServerControl serverControl = copyServerControl(
                                        getPerformer().getServerControl());

      // Connect to its online server to synchronize offline files
      if (connectToHosts(serverControl, onlineConnection))
      {
         VueFrame frame = getFrame();
         DocID[] syncedIDs = this.synchronizeOfflineFiles(offlineFileManager, serverControl);
         // Both calls go through promptAuthorization, so with passwords on, the user can be asked
         // twice in one run.
         DocID[] updatedIDs = updateFiles(frame, offlineFileManager, serverControl);
         disconnectServer(serverControl);

         // switch path handling to offline mode
         PathUtil.setOfflineMode(true);
         // The merged list may hold the same document twice; the loop below stops at the first
         // match, so that is harmless.
         DocID[] allIDs = mergeDocIDs(syncedIDs, updatedIDs);
         DocID activeID = frame.getActiveVueBean().getDocID();
         String activeUrl = (activeID != null) ? activeID.getOriginalUrl() : null;
         if (activeID != null && allIDs != null)
         {
            for (int i = 0; i < allIDs.length; i++)
            {
               String synchedUrl = offlineFileManager.getLocalDocID(allIDs[i]).getOriginalUrl();
               // A match is either the same URL, or an offline active path whose relative form
               // equals the synchronized one; && binds tighter than ||.
               if (activeUrl.equals(synchedUrl) ||
                   PathUtil.isOfflinePath(activeUrl) && 
                   PathUtil.toRelativePath(activeUrl).equals(PathUtil.toRelativePath(synchedUrl)))
               {
                  // this one gets overwritten
                  frame.getVueController().exitCompareMode();
                  frame.getActiveVueBean().closeFile();
                  // The document is reopened from the local copy's original URL, replacing the
                  // stale view of the overwritten file.
                  frame.getActiveVueBean().setFile(new DocID(synchedUrl));
                  break;
               }
            }
         }
      }
   }
   
   /**
    * Merges the two arrays of DocIDs to create a single array with merged contents of both.
    * If both parameters are null, this method returns null.
    */
   private DocID[] mergeDocIDs(DocID[] synDocIDs, DocID[] updDocIDs)
   {
      if (synDocIDs == null && updDocIDs == null)
         return null;
      if (synDocIDs == null)
         return updDocIDs;
      if (updDocIDs == null)
         return synDocIDs;
      
      DocID[] newDocIDs = new DocID[synDocIDs.length + updDocIDs.length];
      System.arraycopy(synDocIDs, 0, newDocIDs, 0, synDocIDs.length);
      System.arraycopy(updDocIDs, 0, newDocIDs, synDocIDs.length, updDocIDs.length);
      
      return newDocIDs;
   }
   
   /**
    * Returns an empty string when the profile or key is missing, and prepareWorkOffline reads
    * empty as "standalone not installed".
    */
   private String getInstallDir()
   {
      String installDir = "";
      Profile profile = OfflineFileManager.getWorkOfflineProfile();
      if (profile != null)
      {
         installDir = profile.getString("WORK OFFLINE", "installDir", "");
      }
      return installDir;
   }
   
   
   /**
    * Null tables and null or empty values are skipped, so the profile never gets empty REMOTE
    * PARAMS entries.
    */
   private static void putIfNotEmpty(Hashtable ht, String key, String value)
   {
      if (ht != null && value != null && value.length() > 0)
         ht.put(key, value);
   }

   /**
    * Matches names ignoring case; a null array matches nothing.
    */
   private static boolean hasProperty(Property[] arr, String key)
   {
      if (arr != null)
         for (int i = 0; i < arr.length; i++)
         {
            if (arr[i].getName().compareToIgnoreCase(key) == 0)
               return true;
         }
      return false;
   }
      
   /**
    * Collects DMS arguments first, then applet parameters not already present as DMS arguments and
    * not in the excluded list, and finally sets GUIFILE to the user name plus ".gui"; for user
    * "u1" that is "u1.gui".
    */
   private Hashtable buildRemoteParams()
   {
      Hashtable props = new Hashtable();
      
      JVue applet = getFrame().getApplet();
      Property []arr = applet.getDMSArguments();
      if (arr != null)
      {
         for (int i = 0; i < arr.length; i++)
         {
            if (arr[i].getName() != null && arr[i].getValue() != null)
            {
               putIfNotEmpty(props, arr[i].getName(), arr[i].getValue());
            }
         }
      }
      Enumeration e = applet.getParamKeys();
      while (e.hasMoreElements())
      {
         String param = (String)e.nextElement();
         // hasProperty stops an applet parameter from replacing a DMS argument with the same name
         // in any case; the listed names are never copied into the offline profile.
         if (param != null &&
             !hasProperty(arr,param) &&
             param.compareToIgnoreCase("VERBOSE") != 0 &&
             param.compareToIgnoreCase("JVUESERVER") != 0 &&
             param.compareToIgnoreCase("ONINIT") != 0 &&
             param.compareToIgnoreCase("FILENAME") != 0 &&
             param.compareToIgnoreCase("EMBEDDED") != 0 &&
             param.compareToIgnoreCase("GUIFILE") != 0 &&
             param.compareToIgnoreCase("COLLABORATION") != 0 &&
             param.compareToIgnoreCase("LOGFILE") != 0)
         {
            putIfNotEmpty(props, param, applet.getValue(param)); 
         }
      }
      
      // guifile
      String userName = getPerformer().getServerControl().getUser();
      putIfNotEmpty(props, "GUIFILE", userName + ".gui");
      
      return props;
   }
      
   
   /**
    * Checks that going offline is allowed, lets the user pick files, and refreshes existing
    * copies. It then writes the offline profile, user ini and GUI file into the standalone profile
    * directory and launches the standalone executable with the last document's local copy if one
    * exists.
    */
   private void prepareWorkOffline()
   {
      OfflineFileManager advancedManager;
      OfflineFileManager manager;
      JVue applet;
      String onlineConnection, user, offlineConnection, tempDir;
      String offlineCommand;
      DocID[] oldIDs;
      
      // Returns before any dialog is shown, so nothing is changed when going offline is not
      // possible.
      if (!(new ConnectionChecker(getFrame())).canGoOffline())
      {
         // cannot go offline
         return;
      }

      manager = new OfflineFileManager();
      // The list is read before selection so the update step below runs only when offline files
      // existed beforehand.
      oldIDs = manager.getOfflineFiles();

      // select offline files
      setOfflineDocument(manager);
      // Cancelling the selection dialog ends the whole preparation.
      if (!selectOfflineFiles(manager.getOfflineFiles()))  
         return;
      
      if (oldIDs != null)
      {
         // check for updates
         advancedManager = new OfflineFileManager();
         // The update uses its own manager instance rather than the one passed to the selection
         // step.
         updateFiles(getFrame(), advancedManager, getPerformer().getServerControl());
      }
      
      // Prepare files for going offline
      manager = new OfflineFileManager();
      
      // Check to ensure that standalone is installed
      String installDir = getInstallDir();
      // Stops with an error dialog when no install directory is recorded; the profile is not
      // written in that case.
      if (installDir.length() == 0)
      {
         String title = Resources.loadDialogString("ERROR");
         String msg = Resources.loadDialogString("MSG_STANDALONENOTINSTALLED");
         GUIFactory.createOptionPane().showMessageDialog(getFrame(), msg, title, -1);
         return;
      }
      
      
      // The bin directory holds the properties file, the standalone ini and the executable used
      // below; for an install dir "D:\sv" it is "D:\sv\bin".
      String installAppDir = installDir + File.separator + "bin";

      // Now write the new online/offline profile keys

      applet = getFrame().getApplet();
      user = getPerformer().getServerControl().getUser();

      Profile profile = OfflineFileManager.getWorkOfflineProfile();
      offlineConnection = "direct://" + installAppDir + File.separator + "autovue.properties";
      profile.addString("WORK OFFLINE", "OFFLINECONNECTION", offlineConnection);
      profile.addString("WORK OFFLINE", "ISOFFLINE", "1");
      onlineConnection = applet.getJVueServer();
      profile.addString("WORK OFFLINE", "ONLINECONNECTION", onlineConnection);
      profile.addString("WORK OFFLINE", "UPDATE_XML_URL", 
                        getProfile().getString("Update", "XML_URL", ""));
      
      //dms, dmsargs
      Hashtable remoteParams = buildRemoteParams();
      Enumeration e = remoteParams.keys();
      while (e.hasMoreElements())
      {
         String key = (String)e.nextElement();
         profile.addString("REMOTE PARAMS", key,
                                         (String)remoteParams.get(key));
         if (key.equals("DMS"))
         {
            String dmsSeed = getPerformer().getDMSInfo().getSeedUrl();
            if (dmsSeed != null)
               profile.addString("REMOTE PARAMS", "DMSSEED", dmsSeed);
         }
      }
      

      // The profile is saved before the standalone files are written and the process is launched.
      OfflineFileManager.saveProfile(profile);

      //parse standalone's ini for location of users directory
      tempDir = installAppDir + File.separator + "Profiles";
      try
      {
         SectionPropertiesFile sefStandaloneExecutableFile = new SectionPropertiesFile();
         sefStandaloneExecutableFile.load(new FileInputStream(installAppDir + File.separator + "autovue.properties"));
         String sStandaloneExecutableINIFile = sefStandaloneExecutableFile.getValue("Options", "autovue.inifile");
         sefStandaloneExecutableFile.load(new FileInputStream(installAppDir + File.separator + sStandaloneExecutableINIFile));
         tempDir = sefStandaloneExecutableFile.getValue("Users", "Directory", tempDir);        
      }
      catch (IOException ex) 
      { 
         Messages.debugMsg("Cannot create profile directory");
      }
      File profileDir = new File(tempDir);

      // create directory structure, if it doesn't exist
      if (profileDir.exists() || profileDir.mkdirs())
      {
         // Write user ini file
         SectionPropertiesFile sefOutput = new SectionPropertiesFile(true);
         // Copies every section, key and value of the current connection's profile into the user
         // ini; null entries are skipped.
         WIN_INIENTRY[] entries = getPerformer().getServerControl().getProfile().getAllSections();
         for (int i=0; i<entries.length; i++)
         {
            WIN_INIENTRY tempEntry = entries[i];
            if (tempEntry != null)
               sefOutput.putValue(tempEntry.getSection(), tempEntry.getKey(), tempEntry.getValue());
         }

         try
         {
            // The ini is named after the user so the standalone session finds the same settings.
            String userProfile = tempDir + File.separator + getPerformer().getServerControl().getUser() + ".ini";
            sefOutput.save(new FileOutputStream(userProfile), "");
         }
         catch (IOException ex) 
         {
            Messages.debugMsg("Cannot create user profile");
         }

         // Write gui file
         String gui = getFrame().getUIDefinitions();
         try
         {
            String guiFilePath = tempDir + File.separator + user + ".gui";
            File guiFile = new File(guiFilePath);
            Writer fout = new BufferedWriter(new FileWriter(guiFile));
            fout.write(gui);
            fout.close();
         }
         catch (IOException ex) 
         {
            Messages.debugMsg("Cannot create GUI file");
         }
      }
      
      // if we have a document open map it to the local path
      String params = "";
      // Package files are never passed on; a document path is added, quoted, only when its local
      // copy exists on disk.
      if (lastDocID != null && !lastDocID.isPackageFile())
      {
         // local path of the offline copy
         String path = manager.getLocalPath(lastDocID);
         if (path != null)
         {
            if (new File(path).exists())
               params =  " \"" + path + "\"";
         }
      }
      
      // Produces the quoted executable path followed by the optional quoted document path, so
      // paths with spaces stay single arguments.
      offlineCommand = "\"" + installAppDir + File.separator +  "autovue.exe\"" + params;
      try
      {
         // Runs in the bin directory; the current file is closed only when launching did not
         // throw, and any failure is only logged.
         Runtime.getRuntime().exec(offlineCommand, null,
                                            new File(installAppDir));
         getPerformer().closeFile();
      }
      catch(Exception e2)
      {
         Messages.debugMsg("Cannot launch standalone AutoVue");
      }
   }
   
   /**
    * A null or empty path becomes the default path of all choices allowed for this version;
    * otherwise only allowed segments are kept, in order, joined by "/". Heavy:
    * "PrepareToWorkOffline/WorkOffline" gives "WorkOffline"; light:
    * "ManageOfflineFiles/PrepareToWorkOffline" gives "PrepareToWorkOffline"; with no allowed
    * segment the result is "".
    */
   private String filterOfflinePath(String path)
   {
      String newPath = "";
      if (path == null || path.length() == 0)
      {
         if (isHeavyVersion())
            newPath = MENU_NAMES[ACTION_MANAGE] + "/" + MENU_NAMES[ACTION_WORK_OFFLINE] + "/" + MENU_NAMES[ACTION_SYNC];
         else
            newPath = MENU_NAMES[ACTION_PREPARE];
         return newPath;
      }
      
      String[] menuItems = path.split("/");
      for (int i = 0; i < menuItems.length; i++)
      {
         boolean keep = false;
         if (isHeavyVersion())
         {
            if (menuItems[i].equals(MENU_NAMES[ACTION_MANAGE]) ||
                menuItems[i].equals(MENU_NAMES[ACTION_WORK_OFFLINE]) ||
                menuItems[i].equals(MENU_NAMES[ACTION_SYNC]))
            {
               keep = true;
            }
         }
         else 
         {
            if (menuItems[i].equals(MENU_NAMES[ACTION_PREPARE]))
            {
               keep = true;
            }
         }
         if (keep)
         {
            // adds the filtered menu item to the path
            if (newPath.length() > 0)
               newPath += "/" + menuItems[i];
            else
               newPath += menuItems[i];
         }
      }
      return newPath;
   }
   
   
   @Override
   public void onFileEvent(VueEvent event)
   {
   }
   
   /**
    * Adds nothing for child frames, or in the heavy version when offline work is unavailable.
    * Otherwise it filters the path and enables the action except on Unix, and in the heavy version
    * it puts the status label on status bars and refreshes it.
    */
   @Override
   public void addViewToContext(Object view, String path)
   {
      if (getFrame().getParentFrame() != null) return;
      if (VueFrame.isHeavyVersion() &&
          !OfflineFileManager.isOfflineAvailable()) return;
      path = filterOfflinePath(path);
      super.addViewToContext(view, path);
      if (!JavaVendor.isUnix())
         setEnabled(true);
      if (isHeavyVersion())
      {
         if (view instanceof CStatusBar)
         {
            // The label and the context registration are created only on the first status bar;
            // later status bars receive the same label instance.
            if (statusLabel == null)
            {
               registerContext(view);
               statusLabel = GUIFactory.createLabel();
               statusLabel.setPreferredSize(new Dimension(80, 20));
            }
            ((CStatusBar) view).add(statusLabel);
         }
         updateStatusLabel();
      }
   }
      
   
   /**
    * Enabling is suppressed on Unix, matching addViewToContext, which enables the action only on
    * other platforms.
    */
   @Override
   public void enableAll()
   {
      if (!JavaVendor.isUnix())
         super.enableAll();
   }
   
   /**
    * Ticks the work-offline checkbox and enables sync only on the direct connection, and shows the
    * offline text and icon in that state.
    */
   final void updateStatusLabel()
   {
      boolean connected = isDirectConnection();
      setChoice(ACTION_WORK_OFFLINE, connected);
      setEnabledChoice(ACTION_SYNC, connected);
      if (statusLabel != null)
      {
         if (connected)
         {
            statusLabel.setText(loadResourceString("OFFLINE"));
            statusLabel.setIcon(IconCache.loadIcon("/com/melsanor/vueframe/images/offline.png"));

         }
         else
         {
            statusLabel.setText("");
            statusLabel.setIcon((CIcon) null);
         }
      }
   }

   
   /**
    * Reports success without doing anything when the session is already closed. Restoring is
    * turned off before closing so the session is not reopened; any exception is logged and
    * reported as false.
    */
   private boolean disconnectServer(ServerControl serverControl)
   {
      boolean result;
      
      try
      {
         if (!serverControl.isSessionClosed())
         {
            //close session and disconnect
            serverControl.setRestorable(false);
            serverControl.sessionClose();
            serverControl.disconnect();
         }
         result = true;
      }
      catch (Exception ex)
      {
         Messages.error("Failed to disconnect from server", ex);
         result = false;
      }
      
      return result;
   }
   
   
   /**
    * Tries each semicolon-separated host in order until one connects. On failure a dialog is
    * shown: an answer of 1 moves on to the next host, any other value retries the same host. For
    * "h1;h2", h1 failing with answer 1 leads to trying h2, and an empty list returns false with no
    * dialog.
    */
   private boolean connectToHosts(ServerControl serverControl, String hosts)
   {
      boolean connected = false;

      StringTokenizer tokenizer = new StringTokenizer(hosts, ";");
      while (tokenizer.hasMoreTokens() && !connected)
      {
         String hostUrl = tokenizer.nextToken();
         Messages.msg("Trying host: " + hostUrl);
         
         boolean retry = true;
         while (retry)
         {
            try
            {
               serverControl.setHost(hostUrl);
               // Restoring is turned on for each new connection; disconnectServer turns it off
               // again before closing.
               serverControl.setRestorable(true);
               serverControl.connect();
               serverControl.sessionOpen();
               
               connected = true;
               
               // notify the server connection listeners that the connection is established
               getFrame().getVueEventBroadcaster().notifyListeners(new VueEvent(1, 3, this, null));
               retry = false;
            }
            catch (Exception e)
            {
               Messages.msg("Failed to connect to server:" + hostUrl, e);
               
               String title = "Error";
               String msg = "Failed to connect to server(s): {0}.";
               // The loaded title resource is used as the message pattern with the host as its
               // argument, replacing the literal defaults above.
               title = Resources.loadDialogString("ERROR_CONNECT_TO_SERVER_FAIL");
               String errTitlePrmt = Resources.loadDialogString("ERROR");
               msg = (new MessageFormat(title)).format(new Object[] {hostUrl});
               
               int startOver = GUIFactory.createOptionPane().showOptionDialog(getFrame(), msg, 
                              errTitlePrmt,
                              0,
                              3, null, null, null);
                           
               if (startOver == 1)
               {
                  connected = false;
                  retry = false;
               }
            }
         }
      }
      
      return connected;
   }
   
   /**
    * Events 5, 6 and 7 re-evaluate the work-offline choice, which is disabled while a
    * collaboration session is active.
    */
   @Override
   public void onCollaborationEvent(CollaborationEvent event)
   {
      switch (event.getEvent())
      {
         case 5:
         case 6:
         case 7:
            setEnabledChoice(ACTION_WORK_OFFLINE, !isInClbSession());
            break;
            
         default:
            break;
      }
   }
   
   /**
    * Only non-package documents are recorded; with no last document or no manager, nothing
    * changes.
    */
   private void setOfflineDocument(OfflineFileManager manager)
   {
      if (lastDocID != null && !lastDocID.isPackageFile() && manager != null)
         manager.setDocID(lastDocID);
   }
   
   /**
    * Returns true whenever the dialog is confirmed, even if nothing changed or saving was
    * declined, and false on cancel. File changes trigger password checking and creation of offline
    * copies; option-only changes are just saved.
    */
   private boolean selectOfflineFiles(DocID[] docIDs)
   {
      OfflineFileManager manager = new OfflineFileManager();
      DocID[] oldIDs = manager.getOfflineFiles();
      OfflineFileSelectionDialog selectionDlg = 
          new OfflineFileSelectionDialog(getFrame(), 
                    "OFFLINE_FILES", 
                    " ", docIDs);
                    
      // A copy of the options is taken before the dialog is shown so the options can be compared
      // against it afterwards.
      OfflineFileOptions copy = new OfflineFileOptions();
      copy.copy(manager.getOptions());
      selectionDlg.setOptions(manager.getOptions());
      
      selectionDlg.setMultiSelectionEnabled(true);
      selectionDlg.show();
      if (selectionDlg.getResult())
      {
         // determine if the files or the options have changed
         // and then set and save as appropiate
         DocID[]  newIDs = (DocID[])selectionDlg.getSelectedDocIDs();
         boolean filesChanged = false;

         // Lists are equal when their lengths match and each contains every entry of the other.
         // {A,B} versus {B,A} is unchanged, {A,B} versus {A,C} is changed, and null versus any
         // non-null array counts as changed.
         if (oldIDs != null && newIDs != null)
         {
            if (oldIDs.length == newIDs.length)
            {
               int i = 0;
               
               while (i < oldIDs.length)
               {
                  if (!OfflineFileManager.containsDocID(oldIDs[i], newIDs))
                     filesChanged = true;
                  i++;
               }
               
               i = 0;
               while (i < newIDs.length)
               {
                  if (!OfflineFileManager.containsDocID(newIDs[i], oldIDs))
                     filesChanged = true;
                  i++;
               }
            }
            else
               filesChanged = true;
         }
         else if (oldIDs == null && newIDs == null)
            filesChanged = false;
         else
            filesChanged = true;

         if (filesChanged)
         {
            // The password is checked against the manager's current files. On success the new
            // options and list are set and copies are created with a temporary bean; a failed
            // creation restores the old list, and the manager is saved either way.
            if (promptPassword(manager))
            {
               manager.setOptions(selectionDlg.getOptions());
               manager.setOfflineFiles(newIDs);
               VueBean tempBean = new VueBean(getFrame().getFormat()); 
               getFrame().setupVueBean(tempBean, false);
               
               ProgressDialogController progress = new ProgressDialogController(getFrame(), "MSG_OFFLINEFILE_CREATION");
               // Creation runs with no authorization and no conflict resolver, unlike update and
               // synchronize.
               if (!manager.runCreate(new OfflineFileWorker(tempBean, getFrame(),
                               null, progress, new ProgressListener())))
               {
                  manager.setOfflineFiles(oldIDs);
               }
               manager.save();
               tempBean.destroy();
            }
         }
         else
         {
            // only options have changed
            if (!copy.equal(selectionDlg.getOptions()))
            {
               // With files selected, option changes need the password; with no files selected
               // they are saved without a prompt.
               if (newIDs != null)
               {
                  if (promptPassword(manager))
                  {
                     manager.setOptions(selectionDlg.getOptions());
                     manager.save();
                  }
               }
               else
               {
                  manager.setOptions(selectionDlg.getOptions());
                  manager.save();
               }
            }
         }
         return true;
      }
      return false;
   }
   
   /**
    * Returns true at once when passwords are off. With no offline files yet, SimplePasswordDialog
    * sets a new password; otherwise the entry must verify against the existing files. Cancel or an
    * exception returns false.
    */
   private boolean promptPassword(OfflineFileManager manager)
   {
      boolean result = false;
      char[] password = null;
      
      if (!manager.getOptions().getIncludePassword())
         return true; // password not required
         
      if (manager.getOfflineFiles() == null)
      {
         while (!result)
         {
            SimplePasswordDialog dialog = new SimplePasswordDialog(getFrame());
            dialog.show();
            // Cancel stops the loop; a confirmed dialog with a null password shows the dialog
            // again.
            if (!dialog.getResult()) break;
            
            password = dialog.getPassword();
            if (password != null)
            {
               manager.getOptions().setPassword(new StringBuffer(new String(password)));
               result = true;
            }
         } 
         Crypto.obliterate(password);
         
         return result;
      }
      else
      {
         byte[] temp = null;
         
         while (!result)
         {
            PasswordDialog dialog = new PasswordDialog(getFrame());
            dialog.show();
            if (!dialog.getResult()) break;
            
            password = dialog.getPassword();
            try
            {
               temp = Crypto.toByteArray(password);
               if (manager.verifyPassword(temp))
               {
                  manager.getOptions().setPassword(new StringBuffer(new String(password)));
                  result = true;
               }
            }
            catch (Exception e)
            {
               result = false;
               showPasswordError(getFrame());
               break;
            }
         }
         // Both buffers hold the last attempt and are wiped whether it verified or not.
         Crypto.obliterate(password);
         Crypto.obliterate(temp);
      }
      
      return result;
   }
   
   
   /*
    * A resolver implementation for resolving synchronization & update conflicts
    */
   public static class ConflictResolverImpl implements ConflictResolver
   {
      private VueFrame frame;
      private String messageKey;

      public ConflictResolverImpl(VueFrame frame, String messageKey)
      {
         this.frame = frame;
         this.messageKey = messageKey;
      }

      public boolean resolveConflict(ConflictInfo info)
      {
         ConflictDialog conflictDlg = new ConflictDialog(frame, messageKey, info);
         conflictDlg.show();
         if (conflictDlg.getResult())
         {
            info.setLocalChoice(conflictDlg.getLocalChoice());
            info.setRemoteChoice(conflictDlg.getRemoteChoice());
            return true;
         }
         return false;
      }

      public void showMessage(String key)
      {
         // The message key given at construction supplies the dialog title, while the key passed
         // in supplies the message text.
         GUIFactory.createOptionPane().showMessageDialog(frame, Resources.loadDialogString(key), Resources.loadDialogString(messageKey), -1);
      }
   }
}
