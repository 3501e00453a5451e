package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.VueRemoteException;
import com.melsanor.dialogs.DocPropertyDialog;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.dialogs.SearchPropertyDialog;
import com.melsanor.dialogs.UniversalFileChooser;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JFileChooser;

/**
 * Dialog for selecting documents from local files, the server or a DMS.
 * 
 */
public class DMSBrowseDialog extends VueBasicDialog {

	private static final int NO_SELECTION = -1;

	private static final int ZERO_INDEX = 0;

	private static final int ONE_INDEX = 1;

	private static final String DEFAULT_TITLE_KEY = "OPEN";

	private String dialogTitleKey = DEFAULT_TITLE_KEY;

	
	/*
	 * Kept so that close() can dispose a native file dialog that is still open.
	 */
	private FileDialog nativeFileDialog = null;

	private boolean browseAllowed = true;

	protected CButton browseButton = null;

	private CButton serverButton = null;

	private CButtonMenu dmsBrowseMenu = null;

     //browse button used when only one DMS is available
	private CButton singleDmsBrowseButton = null;

	private DMSInfo browseDMS = null;

	private int browseSelectedIndex = NO_SELECTION;

	private int[] browseAllowedCache = null;

	private CButtonMenu dmsSearchMenu = null;

	//search button used when only one DMS is available
	private CButton singleDmsSearchButton = null;

	private DMSInfo searchDMS = null;

	private int searchSelectedIndex = NO_SELECTION;

	private int[] searchAllowedCache = null;
	
	/** Keeps track of DocIDs that are currently selected. */
	protected Vector selectedDocIDs = new Vector();

	private boolean multiSelectionEnabled = false;

	private boolean duplicateAllowed = true;

	/**
	 * Creates a new DMSBrowseDialog instance.
	 * 
	 * @param parent
	 *            the parent frame of this dialog
	 * @param title
	 *            the title for this dialog
	 * @param panels
	 *            the names of the panels of the dialog
	 * @param images
	 *            the image names of the panels
	 * @param modal
	 *            a flag indicating whether or not the dialog should be modal
	 */
	public DMSBrowseDialog(VueFrame parent, String title, String[] panels, String[] images,
			boolean modal) {
		super(parent, title, panels, images, modal);
	}

	protected void addBrowseButton() {
		CPanel panel = getPrimaryButtonPanel();
		browseButton = buildButton("BROWSE");
		panel.add(browseButton);
		browseButton.setEnabled(browseAllowed);
		browseButton.addActionListener(this);
		buttonPanelAutoLayout();
	}

	/**
	 * Every slot starts at -1, meaning unknown, so isBrowseAllowed and isSearchAllowed query the
	 * DMS on first use; with a count of zero both caches stay null and nothing is ever allowed.
	 */
	private void initAllowedCaches(int dmsCount) {
		if (dmsCount > 0) {
			browseAllowedCache = new int[dmsCount];
			searchAllowedCache = new int[dmsCount];
			// reset allowed caches.
			for (int i = 0; i < dmsCount; i++) {
				browseAllowedCache[i] = -1;
				searchAllowedCache[i] = -1;
			}
		}
	}

	/**
	 * Returns the available DMS list with the performer's current DMS moved to index 0 and any
	 * other entry with the same URL, compared ignoring case, dropped; never returns null, an empty
	 * array stands for no DMS.
	 */
	private DMSInfo[] getBrowsableDMSList() {
		DMSInfo[] browsableDMSInfos = getPerformer().getServerControl().getAvailableDMSList();

		// ensure the current DMS is the first on the list
		DMSInfo currentDMS = getPerformer().getDMSInfo();
		if (currentDMS != null) {
			ArrayList list = new ArrayList();
			list.add(currentDMS);
			// add all others.
			String currentDMSUrl = currentDMS.getUrl();
			for (int i = 0; browsableDMSInfos != null && i < browsableDMSInfos.length; i++) {
				DMSInfo dms = browsableDMSInfos[i];
				// A null current DMS URL would throw here, so a current DMS must carry a URL.
				if (dms != null && !currentDMSUrl.equalsIgnoreCase(dms.getUrl())) {
					list.add(dms);
				}
			}
			browsableDMSInfos = (DMSInfo[]) list.toArray(new DMSInfo[list.size()]);
		}
		// Index 0 of this array maps to index 0 of the menus and of the allowed caches, which is
		// why the current DMS is placed first.
		return (browsableDMSInfos != null) ? browsableDMSInfos : new DMSInfo[0];
	}

	protected void buildButtonPanel() {
		// local file browse button
		CPanel panel = getPrimaryButtonPanel();
		browseButton = buildButton("BROWSE");
		panel.add(browseButton);
		browseButton.setEnabled(browseAllowed);
		browseButton.addActionListener(this);
		// Build server button if it's been enabled in properties
		if (isServerBrowseEnabled(getFrame())) {
			serverButton = buildButton("SERVER");
			panel.add(serverButton);
			serverButton.addActionListener(this);
		}

		DMSInfo[] browsableDMSInfos = getBrowsableDMSList();

		// build the browse DMS list
		final ArrayList browseList = new ArrayList();
		// build the search DMS list
		final ArrayList searchList = new ArrayList();

		if (browsableDMSInfos != null && browsableDMSInfos.length > 0) {
			initAllowedCaches(browsableDMSInfos.length);
			DMSInfo dmsInfo;
			for (int i = 0; i < browsableDMSInfos.length; i++) {
				dmsInfo = browsableDMSInfos[i];
				browseList.add(dmsInfo);
				searchList.add(dmsInfo);
			}
		}
		// One DMS gets a plain button and several get a drop-down menu; the single-button field
		// stays null in the menu case and the menu field stays null in the single case, which
		// dialogAction relies on.
		if (browseList.size() > 0) {
			if (browseList.size() == 1) {
				// no menu flavor
				singleDmsBrowseButton = GUIFactory.createButton();
				browseDMS = (DMSInfo) browseList.get(0);
				// The button is only shown when the DMS allows browsing; it is still created so
				// dialogAction can compare against it.
				if (this.isBrowseAllowed()) {
					singleDmsBrowseButton.setText(getFormattedResource("DMS_BROWSE_",
							getDMSDisplayName(browseDMS)));
					panel.add(singleDmsBrowseButton);
					singleDmsBrowseButton.setEnabled(true);
					singleDmsBrowseButton.addActionListener(this);
				}
			} else {
				// menu flavor
				dmsBrowseMenu = GUIFactory.createButtonMenu(false,
						javax.swing.BoxLayout.X_AXIS, true);
				for (int i = 0; i < browseList.size(); i++) {
					CMenuItem menuItem = GUIFactory.createMenuItem();
					menuItem.setText(getDMSDisplayName((DMSInfo) browseList.get(i)));
					dmsBrowseMenu.add(menuItem);
				}

				dmsBrowseMenu.addListSelectionListener(new CListSelectionListener() {
					public void valueChanged(EventObject evt) {
						// The selected index also picks the allowed-cache slot, so it must be
						// stored before any permission check runs.
						browseSelectedIndex = dmsBrowseMenu.getSelectedIndex();
						browseDMS = (DMSInfo) browseList
								.get(dmsBrowseMenu.getSelectedIndex());
						// change ui text as necessary.
						dmsBrowseMenu.setText(getFormattedResource("DMS_BROWSE_",
								getDMSDisplayName(browseDMS)));
					}
				});
				// Selecting index 0 may fire the listener; browseDMS and the text are set again
				// right after so the state holds even if it does not.
				dmsBrowseMenu.setSelectedIndex(0);
				// browseDMS will be the first dms in the list
				browseDMS = (DMSInfo) browseList.get(0);
				dmsBrowseMenu
						.setText(getFormattedResource("DMS_BROWSE_", getDMSDisplayName(browseDMS)));
				panel.add(dmsBrowseMenu);
				dmsBrowseMenu.setEnabled(true);
				dmsBrowseMenu.addActionListener(this);
			}
		}
		if (searchList.size() > 0) {
			if (searchList.size() == 1) {
				// no menu just the search command.
				singleDmsSearchButton = GUIFactory.createButton();
				searchDMS = (DMSInfo) searchList.get(0);
				// The search button is only shown when the DMS allows searching; it is still
				// created so dialogAction can compare against it.
				if (this.isSearchAllowed()) {
					singleDmsSearchButton.setText(getFormattedResource("DMS_SEARCH_",
							getDMSDisplayName(searchDMS)));
					panel.add(singleDmsSearchButton);
					singleDmsSearchButton.setEnabled(true);
					singleDmsSearchButton.addActionListener(this);
				}
			} else {
				// menu flavor
				dmsSearchMenu = GUIFactory.createButtonMenu(false,
						javax.swing.BoxLayout.X_AXIS, true);
				for (int i = 0; i < searchList.size(); i++) {
					CMenuItem menuItem = GUIFactory.createMenuItem();
					menuItem.setText(getDMSDisplayName((DMSInfo) searchList.get(i)));
					dmsSearchMenu.add(menuItem);
				}
				dmsSearchMenu.addListSelectionListener(new CListSelectionListener() {
					public void valueChanged(EventObject evt) {
						searchSelectedIndex = dmsSearchMenu.getSelectedIndex();
						searchDMS = (DMSInfo) searchList.get(dmsSearchMenu.getSelectedIndex());
						dmsSearchMenu.setText(getFormattedResource("DMS_SEARCH_",
								getDMSDisplayName(searchDMS)));
					}
				});
				dmsSearchMenu.setSelectedIndex(0);
				searchDMS = (DMSInfo) searchList.get(0);
				dmsSearchMenu
						.setText(getFormattedResource("DMS_SEARCH_", getDMSDisplayName(searchDMS)));
				panel.add(dmsSearchMenu);
				dmsSearchMenu.setEnabled(true);
				dmsSearchMenu.addActionListener(this);
			}
		}
		buttonPanelAutoLayout();
	}

	/**
	 * Fills the {0} placeholder of the resource text with the argument; with a null argument the
	 * raw resource text is returned, and with a null key the result is null.
	 */
	private String getFormattedResource(String rscKey, String argString) {
		String localeString = null;

		if (rscKey != null) {
			localeString = getResource(rscKey);
			if (argString != null) {
				localeString = new MessageFormat(localeString).format(new String[] { argString });
			}
		}
		return localeString;
	}

	/**
	 * Sets whether or not the browse button should be enabled.
	 * 
	 * @param flag
	 *            a flag indicating whether or not browse is allowed
	 */
	public void allowBrowse(boolean flag) {
		browseAllowed = flag;
	}

	// Make sure there's a property with the given name, and it's value is true
	private boolean hasTrueProperty(Property[] props, String name) {
		if (props != null) {
			for (int i = 0; i < props.length; ++i) {
				if (props[i] != null && name.equals(props[i].getName())) {
					return Boolean.valueOf(props[i].getValue()).booleanValue();
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the newly selected document is allowed to be the same as
	 * one of the previously selected ones.
	 * 
	 * @return the allowance for duplicate selection
	 */
	public boolean isDuplicateAllowed() {
		return duplicateAllowed;
	}

	/**
	 * Whether user should be allowed to select the same document (as one that's
	 * already selected).
	 * 
	 * @param value
	 *            the value of the allowance for duplicate selection
	 */
	public void setDuplicateAllowed(boolean value) {
		duplicateAllowed = value;
	}

	/**
	 * Failures from the loader are logged and turned into null, so a null result means either no
	 * browse UI or an error.
	 */
	private Property loadBrowseUI(DMSInfo dms) {
		Property guiProp = null;
		PropertyLoader loader = createBrowseLoader(dms);
		if (loader != null) {
			try {
				guiProp = loader.loadProperty(new Property("GUI", "Browse"));
			} catch (Exception e) {
				Messages.debugMsg("Failed to get browse UI", e);
			}
		}
		return guiProp;

	}

	private Property loadSearchUI(DMSInfo dms) {
		Property guiProp = null;
		PropertyLoader loader = createBrowseLoader(dms);
		if (loader != null) {
			try {
				guiProp = loader.loadProperty(new Property("GUI", "Search"));
			} catch (Exception e) {
				Messages.debugMsg("Failed to get search UI", e);
			}
		}
		return guiProp;
	}
	
	/**
	 * Compares URLs case-sensitively, unlike getBrowsableDMSList, which ignores case; the argument
	 * must not be null.
	 */
	private boolean isCurrentDMS(DMSInfo dms) {
		boolean ret = false;
		if (getPerformer() != null && getPerformer().getDMSInfo() != null) {
			ret = getPerformer().getDMSInfo().getUrl().equals(dms.getUrl());
		}
		return ret;
	}

	/**
	 * The GUI/DMS property is consulted only for the current DMS with an empty name; any other
	 * unnamed DMS falls back to the generic "DMS" resource text. Null in gives null out.
	 */
	private String getDMSDisplayName(DMSInfo dms) {
		String name = null;
		if (dms != null) {
			name = dms.getName();
			if (isCurrentDMS(dms)) {
				if (name == null || name.length() == 0) {
					try {
						PropertyLoader loader = createBrowseLoader(dms);
						Property nameProp = loader.loadProperty(new Property("GUI", "DMS"));
						if (nameProp != null && nameProp.getValue() != null) {
							name = nameProp.getValue().trim();
						}
					} catch (Exception e) {
					}
				}
			}
			if (name == null || name.length() == 0) {
				name = getResource("DMS");
			}
		}
		return name;
	}

	/**
	 * Returns the selected DocID. When multiple selection mode is enabled, this
	 * method will return the first item in the selected DocIDs vector. To get
	 * any other selected DocIds, use the method <code>getSelectedDocIDs</code>.
	 * 
	 * @see #getSelectedDocIDs()
	 * @return the selected DocID
	 */
	public DocID getSelectedDocID() {
		if (selectedDocIDs.size() > 0) {
			return (DocID) selectedDocIDs.elementAt(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns all the currently selected <code>DocID</code>s.
	 * 
	 * @see #addDocID(DocID)
	 * @return the selected DocIDs
	 */
	public DocID[] getSelectedDocIDs() {
		// copy the elements from the vector into an array and return it
		DocID[] docIds = null;
		if (selectedDocIDs.size() > 0) {
			docIds = new DocID[selectedDocIDs.size()];
			selectedDocIDs.copyInto(docIds);
		}
		return docIds;
	}

	/**
	 * Handles the button actions of this dialog.
	 * 
	 * @param evt
	 *            the action event
	 */
	@Override
	public void dialogAction(ActionEvent evt) {
		Object source = evt.getSource();
		if (source == browseButton) {
			File[] files = showFileDialog();
			if (files != null) {
				// insure it exists
				ArrayList existingFiles = new ArrayList();
				for (int i = 0; i < files.length; i++) {
					if (files[i].exists()) {
						existingFiles.add(files[i]);
					} else {
						showWarning("ERROR_FILENOTEXIST",
								new String[] { files[i].getAbsolutePath() });
					}
				}
				addDocIDs(toDocIDs((File[]) existingFiles.toArray(new File[existingFiles.size()])));
			}
		} else if (source == serverButton) {
			addDocIDs(chooseServerFiles(getFrame(), isMultiSelectionEnabled()));
		} else if (source == singleDmsBrowseButton) {
			if (isBrowseAllowed()) {
				addDocIDs(browseDocuments());
			} else {
				showErrorMessage(this, "DMS_BROWSE_NOT_ALLOWED");
			}
		} else if (source == dmsBrowseMenu
				|| (dmsBrowseMenu != null && dmsBrowseMenu.getItemIndex(source) >= 0)) {
			if (isBrowseAllowed()) {
				addDocIDs(browseDocuments());
			} else {
				showErrorMessage(this, "DMS_BROWSE_NOT_ALLOWED");
			}
		} else if (source == singleDmsSearchButton) {
			if (isSearchAllowed()) {
				addDocIDs(searchDocuments());
			} else {
				showErrorMessage(this, "DMS_SEARCH_NOT_ALLOWED");
			}
		} else if (source == dmsSearchMenu
				|| (dmsSearchMenu != null && dmsSearchMenu.getItemIndex(source) >= 0)) {
			if (isSearchAllowed()) {
				addDocIDs(searchDocuments());
			} else {
				showErrorMessage(this, "DMS_SEARCH_NOT_ALLOWED");
			}
		}
	}

	void showErrorMessage(Component parentComp, String errorKey) {
		GUIFactory.createOptionPane().showMessageDialog(parentComp,
				Resources.loadDialogString(errorKey), Resources.loadDialogString("ERROR"),
				-1);
	}

	boolean isBrowseAllowed() {
		// A negative index means no menu selection has happened yet, so the first DMS, which is
		// also the single-button DMS, is assumed.
		if (browseSelectedIndex < 0) {
			browseSelectedIndex = ZERO_INDEX;
		}
		// The allowed caches hold -1 for not yet asked, 1 for allowed and 0 for refused, one slot
		// per DMS index, so the DMS is queried at most once per index; a cached 0 is never
		// retried.
		if (browseAllowedCache != null && browseSelectedIndex < browseAllowedCache.length) {
			if (browseAllowedCache[browseSelectedIndex] == -1) {
				Property[] devProperties = new Property[] { new Property(
						"CSI_AllowBrowse") };

				// ask the DMS whether browsing is allowed
				DocID docId = new DocID(resolveSeedUrl(browseDMS), browseDMS);

				// Browsing needs both the CSI_AllowBrowse property to read as "true" and a
				// non-null browse GUI property; either one failing caches a refusal.
				if (hasTrueProperty(getPerformer().getController().getDocProperties(docId,
						devProperties), "CSI_AllowBrowse")
						&& loadBrowseUI(browseDMS) != null) {
					browseAllowedCache[browseSelectedIndex] = 1;
				} else {
					browseAllowedCache[browseSelectedIndex] = 0;
				}
			}
			if (browseAllowedCache[browseSelectedIndex] == 1) {
				return true;
			}
		}
		return false;
	}

	boolean isSearchAllowed() {
		if (searchSelectedIndex < 0) {
			searchSelectedIndex = ZERO_INDEX;
		}
		if (searchAllowedCache != null && searchSelectedIndex < searchAllowedCache.length) {
			if (searchAllowedCache[searchSelectedIndex] == -1) {
				Property[] devProperties = new Property[] { new Property(
						"CSI_AllowSearch") };

				// ask the DMS whether searching is allowed
				DocID docId = new DocID(resolveSeedUrl(searchDMS), searchDMS);

				// Searching needs both the CSI_AllowSearch property to read as "true" and a
				// non-null search GUI property; either one failing caches a refusal.
				if (hasTrueProperty(getPerformer().getController().getDocProperties(docId,
						devProperties), "CSI_AllowSearch")
						&& loadSearchUI(searchDMS) != null) {
					searchAllowedCache[searchSelectedIndex] = 1;
				} else {
					searchAllowedCache[searchSelectedIndex] = 0;
				}
			}
			if (searchAllowedCache[searchSelectedIndex] == 1) {
				return true;
			}
		}
		return false;
	}

	private File[] showFileDialog() {
		String title = Resources.nextPart(Resources.loadDialogStringBuffer(dialogTitleKey));

		File[] files = null;
		
		// Multi-selection needs the Swing chooser because the native FileDialog here picks one
		// file only; single selection uses the native dialog.
		if (isMultiSelectionEnabled()) {
			String lastPath = getPerformer().getProfile().getString("Options",
					"LASTOPENPATH", "");
			CFileChooser chooser = GUIFactory.createFileChooser(new File(lastPath));
			chooser.setMultiSelectionEnabled(isMultiSelectionEnabled());
			int returnValue = chooser.showOpenDialog(getFrame().getTopLevelParentFrame(), title);
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				// Always true inside this branch, so the single-file path below is not reached.
				if (isMultiSelectionEnabled()) {
					files = chooser.getSelectedFiles();
				} else {
					File f = chooser.getSelectedFile();
					if (f != null) {
						files = new File[] { f };
					}
				}
				// The directory is saved to LASTOPENPATH only after the user approves, so a cancel
				// keeps the previous start folder.
				File currentDirectory = chooser.getCurrentDirectory();
				String currDirPath = (currentDirectory != null) ? currentDirectory.getPath() : null;
				if (currDirPath != null) {
					getPerformer().getProfile().addString("Options",
							"LASTOPENPATH", currentDirectory.getPath());
				}
			}
		} else {
			// Stored in a field so close() can dispose it if the dialog is closed while this one
			// is still showing.
			nativeFileDialog = new FileDialog(getFrame().getTopLevelParentFrame(), title,
					FileDialog.LOAD);
			nativeFileDialog.setModal(true);
			nativeFileDialog.show(); // this will block until the user chooses
						// the file
			if (nativeFileDialog.getFile() != null) { 
				// User has pressed ok.
				files = new File[] { new File(nativeFileDialog.getDirectory() + nativeFileDialog.getFile()) };
			}
		}
		return files;
	}

	private DocID[] toDocIDs(File[] files) {
		DocID[] docIds = null;
		if (files != null && files.length > 0) {
			docIds = new DocID[files.length];
			for (int i = 0; i < files.length; i++) {
				// The local path is kept as the display name while the DocID itself carries the
				// remote form from PathUtil.
				String originalUrl = files[i].getPath();
				String docName = originalUrl;
				String remoteName = PathUtil.toRemoteName(originalUrl);
				DocID docId = new DocID(remoteName);
				docId.setDocName(docName);
				docIds[i] = docId;
			}
		}
		return docIds;
	}

	public static boolean isServerBrowseEnabled(VueFrame frame) {
		boolean serverBrowseEnabled = frame.getProfile().getBoolean("OPTIONS",
				"SERVERBROWSEENABLE", false);
		if (serverBrowseEnabled) {
			// Compares version strings, so the profile option is turned off on runtimes that
			// report a version lower than "15".
			if (JavaVendor.getVersion().compareTo("15") < 0) {
				Messages.debugMsg("For browsing server files please upgrate to Java 1.5 or later.");
				serverBrowseEnabled = false;
			}
		}
		return serverBrowseEnabled;
	}

	/**
	 * Returns null when the user cancels; otherwise one DocID per chosen server file, built from
	 * the plain path.
	 */
	public static DocID[] chooseServerFiles(VueFrame frame, boolean multiSelect) {
		// Get the last path the user had chosen...
		String lastPath = frame.getProfile().getString("Options",
				"LASTOPENSERVERPATH", null);

		// Create a request to get the server files...
		RemoteFileData rfd = new RemoteFileData();

		// Add the server file filter properties (extensions)...
		UniversalFileChooser.configureRemoteFileData(frame.getProfile(), rfd);

		// Configure the right path...
		if (lastPath != null) {
			// Seeding the request with the last path lets the server return that folder so the
			// chooser can reopen there.
			rfd.setRemoteFiles(new RemoteFile[] { new RemoteFile(lastPath) });
		}

		// Get the server files...
		try {
			rfd = frame.getServerControl().getServerFiles(rfd);
		} catch (VueRemoteException error) {
			Messages.error("Failed to get server files", error);
		}

		// Get the right file to have as the current directory
		RemoteFile dir = null;

		// Try and match the last path with a remote file...
		if (lastPath != null) {
			// Stays null when no last path is saved or it is not in the result, leaving the
			// chooser at its default folder.
			dir = rfd.getFile(lastPath);
		}

		// Make sure we have some parents...
		rfd.getRemoteFiles()[0].setupParents();

		// Create the file chooser using the extended file system view...
		CFileChooser chooser = GUIFactory.createFileChooser(dir, new RemoteFileSystemView(frame
				.getServerControl(), rfd));
		chooser.setMultiSelectionEnabled(multiSelect);

		// Show the chooser...
		String title = Resources.loadFrameString("FILE_OPEN_SERVER_TITLE");
		int status = chooser.showOpenDialog(frame.getTopLevelParentFrame(), title);

		// Return if the user cancelled...
		if (status != JFileChooser.APPROVE_OPTION) {
			return null;
		}

		// Get the files...
		File[] files = null;

		// Return multiple or single file depending on current view...
		if (multiSelect) {
			files = chooser.getSelectedFiles();
		} else {
			// The chooser may return null here, which would then throw when the path is read
			// below.
			files = new File[] { chooser.getSelectedFile() };
		}

		// Save the current directory...
		File curDir = chooser.getCurrentDirectory();
		String dirPath = (curDir != null) ? curDir.getPath() : null;

		// If there was a current directory, save it...
		if (dirPath != null) {
			frame.getProfile().addString("Options", "LASTOPENSERVERPATH",
					dirPath);
		}

		DocID[] docIds = new DocID[files.length];
		for (int i = 0; i < files.length; i++) {
			docIds[i] = new DocID(files[i].getPath());
		}
		// Return the selected files..
		return docIds;
	}

	private DocID[] browseDocuments() {
		// The dialog is disabled while the browse dialog is open and every return path below
		// enables it again.
		setEnabled(false);

		// Build the dialog title...
		String propertyName = null;

		try {
			String dmsName = getDMSDisplayName(browseDMS);
			// Any failure building the title leaves an empty title rather than aborting the
			// browse.
			propertyName = dmsName + ": " + Resources.loadDialogString(dialogTitleKey);
		} catch (Exception error) {
			// failed to use DMS display name.
			propertyName = "";
		}

		// Browse results are loaded with the search loader, which passes the property value as the
		// document id.
		PropertyLoader propLoader = createSearchLoader(browseDMS);

		// Create an extended property dialog and set the loader so we can load
		// browse properties...
		DocPropertyDialog dlg = new DocPropertyDialog(getFrame(), propertyName, propLoader, null,
				"CSI_Document");
		dlg.setTitle(propertyName);

		// Tell the docID property dialog whether or not to allow multiselect
		dlg.setMultiSelection(isMultiSelectionEnabled());

		Property guiProp = loadBrowseUI(browseDMS);
		if (guiProp != null) {
			// Build the properties dialog...
			if (dlg.buildUI(guiProp)) {
				// pack to whatever size works best...
				dlg.pack();

				// Show the multiple docid selector dialog...
				dlg.setModal(true);
				dlg.show();

				// Build a vector of DocIDs
				Vector docIdVector = new Vector();
				// Get the results and check for OK...
				if (dlg.getResult()) {
					Property[] props = dlg.getSelectedProperties();
					String docId;
					String docName;
					// Only CSI_DocID properties become DocIDs; a missing CSI_DocName just leaves
					// the DocID without a name.
					for (int i = 0; props != null && i < props.length; i++) {
						if ("CSI_DocID".equals(props[i].getName())) {
							docId = props[i].getValue();
							docName = null;
							try {
								docName = props[i].getSinglePropertyValue("CSI_DocName");

							} catch (Exception ignore) {
								Messages.debugMsg("Unexpected error while reading DMS property.", ignore);
							}
							DocID docIdObj = new DocID(resolveSeedUrl(browseDMS), browseDMS,
									docId);
							if (docName != null) {
								docIdObj.setDocName(docName);
							}
							docIdVector.addElement(docIdObj);
						}
					}
				}

				setEnabled(true);

				// Create and return the array of DocIDs
				DocID[] docIds = new DocID[docIdVector.size()];
				docIdVector.copyInto(docIds);
				return docIds;
			} else {
				dlg.dispose();
				setEnabled(true);
				return null;
			}
		} else {
			dlg.dispose();
			setEnabled(true);
			return null;
		}
	}

	private DocID[] searchDocuments() {
		Vector docIdVector;

		docIdVector = new Vector();

		PropertyLoader propLoader = createSearchLoader(searchDMS);

		// Get the GUI part of the properties used in search UI
		Property guiProp = loadSearchUI(searchDMS);
		// Without a search UI nothing is shown and an empty array is returned, and the dialog is
		// not disabled.
		if (guiProp != null) {
			setEnabled(false);

			SearchPropertyDialog searchDlg = new SearchPropertyDialog(getFrame(),
							propLoader,  guiProp,
							null, "CSI_Document");
			searchDlg.setMultiSelection(isMultiSelectionEnabled());
			searchDlg.setResizable(false);

			searchDlg.buildUI(guiProp);

			// Show the multiple docid selector dialog...
			searchDlg.pack();
			searchDlg.show();

			// Get the results and check for OK...
			if (searchDlg.isAccepted()) {
				Property[] docIdProps = searchDlg.getSelectedProperties();
				String docId;
				String docName;
				for (int i = 0; docIdProps != null && i < docIdProps.length; i++) {
					if ("CSI_DocID".equals(docIdProps[i].getName())) {
						docId = docIdProps[i].getValue();
						docName = null;
						try {
							docName = docIdProps[i].getSinglePropertyValue("CSI_DocName");

						} catch (Exception ignore) {
							Messages.debugMsg("Unexpected error while reading DMS property.", ignore);
						}
						DocID docIdObj = new DocID(resolveSeedUrl(searchDMS), searchDMS, docId);
						if (docName != null) {
							docIdObj.setDocName(docName);
						}
						docIdVector.addElement(docIdObj);
					}
				}
			}

			setEnabled(true);
		}

		// Create and return the array of DocIDs
		DocID[] docIds = new DocID[docIdVector.size()];
		docIdVector.copyInto(docIds);
		return docIds;
	}

	/**
	 * This method decides whether or not the dialog box
	 * will be created in multi selection mode.
	 * 
	 * @param selectable flag whether or not multi selection
	 * is enabled
	 */
	public void setMultiSelectionEnabled(boolean selectable) {
		multiSelectionEnabled = selectable;
	}

	/**
	 * Returns true if multiple selection is enabled.
	 */
	public boolean isMultiSelectionEnabled() {
		return multiSelectionEnabled;
	}

	/**
	 * Adds the specified <code>DocID</code> to the list of selected
	 * <code>DocIDs</code>. If the multiple selection is disabled, this clears
	 * any previously selected docIDs, and just adds the new one. If duplicates
	 * are not allowed, the new doc id is ignored when it's already selected.
	 * Then the <code>onDocIDAdded</code> method is called.
	 * 
	 * @see #getSelectedDocID()
	 * @see #getSelectedDocIDs()
	 * @see #removeDocID(DocID)
	 * @see #onDocIDAdded(DocID)
	 * @param docId
	 *            the DocID to be added to the list of selected item
	 */
	public void addDocID(DocID docId) {
		// In single-selection mode the old selection is cleared before the duplicate check, so
		// re-picking the current document still keeps it selected.
		if (docId != null) {
			if (!isMultiSelectionEnabled()) {
				selectedDocIDs.removeAllElements();
			}
			if (isDuplicateAllowed() || !containsDocID(docId)) {
				selectedDocIDs.addElement(docId);
				onDocIDAdded(docId);
			}
		}
	}

	/**
	 * Compares remote names after normalizing, so two spellings of the same path count as a
	 * duplicate; a null remote name would throw.
	 */
	private boolean containsDocID(DocID docId) {
		boolean found = false;
		String currentDocPath = docId.getRemoteName();
		if (PathUtil.needsNormalizing(currentDocPath)) {
			currentDocPath = PathUtil.normalize(currentDocPath);
		}
		DocID docId2;
		String docPath2;
		for (int i = 0; i < selectedDocIDs.size(); i++) {
			docId2 = (DocID) selectedDocIDs.elementAt(i);
			docPath2 = docId2.getRemoteName();
			if (PathUtil.needsNormalizing(docPath2)) {
				docPath2 = PathUtil.normalize(docPath2);
			}
			if (currentDocPath.equals(docPath2)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Removes the specified docID from the selected item list. This does nothing, if
	 * the specified parameter is not in the selected list.
	 * 
	 * @param docID the item to be removed
	 */
	public void removeDocID(DocID docID) {
		if (docID != null) {
			// Uses equals, not the normalized-path match of containsDocID, so a differently
			// spelled path is not removed.
			selectedDocIDs.removeElement(docID);
		}
	}
	
	/**
	 * Adds the specified array of <code>DocIDs</code>to the list of selected
	 * <code>DocIDs</code>. If the DMSBrowseDialog is configured to be in
	 * single selection mode, then this method functions the same way as
	 * <code>addDocID(DocID)</code>.
	 * 
	 * @see #addDocID(DocID)
	 * @param docIDs
	 *            the DocIDs to be added to the list of selected item
	 */
	public void addDocIDs(DocID[] docIDs) {
		if (docIDs != null && docIDs.length > 0) {
			if (isMultiSelectionEnabled()) {
				for (int i = 0; i < docIDs.length; i++) {
					// Checked per item against the growing list, so duplicates inside one batch
					// are also dropped when duplicates are not allowed.
					if (isDuplicateAllowed() || !containsDocID(docIDs[i])) {
						selectedDocIDs.addElement(docIDs[i]);
						onDocIDAdded(docIDs[i]);
					}
				}
			} else { // this was just a convenience
				// Only the first DocID is used when multi-selection is off; the rest are ignored.
				addDocID(docIDs[0]);
			}
		}
	}
	
	/**
	 * Invoked after a <code>DocID</code>is added to the selected docs list. The
	 * default action is to do nothing. This method may be overridden by
	 * subclasses to customize the behavior. 
	 * 
	 * @param docID the doc id that was just added
	 */
	protected void onDocIDAdded(DocID docID) {
	}

	/**
	 * Removes multiple <code>DocID</code>s from the selected list. If any of
	 * the supplied <code>DocID</code> is not in the list, this function does
	 * nothing. 
	 * 
	 * @param docIDs
	 *            the DocIDs to be removed from the current selection list
	 */
	public void removeDocIDs(DocID[] docIDs) {
		if (docIDs != null && docIDs.length > 0) {
			for (int i = 0; i < docIDs.length; i++) {
				removeDocID(docIDs[i]);
			}
		}
	}

	@Override
	public void close() {
		if (nativeFileDialog != null) {
			if (nativeFileDialog.isVisible()) {
				nativeFileDialog.setVisible(false);
			}
			nativeFileDialog.dispose();
			nativeFileDialog = null;
		}
		super.close();
	}

	/**
	 * Queries the DMS with a DocID built only from its seed URL, so properties come from the DMS
	 * as a whole; any error returns null instead of throwing.
	 */
	private PropertyLoader createBrowseLoader(final DMSInfo dms) {
		PropertyLoader loader = new PropertyLoader() {
			public Property loadProperty(final Property prop) throws Exception {
				if (dms == null || prop == null) {
					return null;
				}
				Property loadedProp = null;
				try {
					DocID docId = new DocID(resolveSeedUrl(dms), dms);
					loadedProp = getPerformer().getController().getDocProperties(
							docId, new Property[] { prop })[0];
				} catch (Exception e) {
					loadedProp = null;
				}
				return loadedProp;
			}
		};
		return loader;
	}

	/**
	 * Unlike the browse loader, the property value is passed as the document id, so properties are
	 * read for that document; errors return null.
	 */
	private PropertyLoader createSearchLoader(final DMSInfo dms) {
		PropertyLoader loader = new PropertyLoader() {
			public Property loadProperty(final Property prop) throws Exception {
				if (dms == null || prop == null) {
					return null;
				}
				Property loadedProp = null;
				try {
					DocID docId = new DocID(resolveSeedUrl(dms), dms, prop.getValue());
					loadedProp =  getPerformer().getController().getDocProperties(
							docId, new Property[] { prop })[0];
				} catch (Exception e) {
					loadedProp = null;
				}
				return loadedProp;
			}
		};
		return loader;
	}

	/**
	 * An empty seed URL is replaced by the original URL of the open document only when it lives on
	 * the same DMS; otherwise the empty or null value is returned as is.
	 */
	private String resolveSeedUrl(DMSInfo dms) {
		// resolve seed url.
		String seedUrl = dms.getSeedUrl();
		if (seedUrl == null || seedUrl.trim().equals("")) {
			DocID docId = getPerformer().getDocID();
			if (docId != null) {
				DMSInfo currDms = docId.getDMSInfo();
				if (currDms != null && dms.getUrl().equals(currDms.getUrl())) {
					seedUrl = docId.getOriginalUrl();
				}
			}
		}
		return seedUrl;
	}

	protected boolean isUniversalChooserEnabled() {
		return UniversalFileChooser.isUniversalChooserEnabled(getFrame().getProfile());
	}

	/**
	 * Returns null when the universal chooser is disabled; otherwise one chooser is created per
	 * frame and reused through the frame property.
	 */
	protected UniversalFileChooser getUniversalFileChooser() {
		UniversalFileChooser chooser = null;
		if (isUniversalChooserEnabled()) {
			chooser = (UniversalFileChooser) getFrame().getFrameProperty(
					"UniversalFileChooser");
			if (chooser == null) {
				chooser = new UniversalFileChooser(getFrame());
				getFrame().setFrameProperty("UniversalFileChooser", chooser);
			}
		}

		return chooser;
	}
}
