package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.DocumentInfoDialog;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VueInternalFrame;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Shows the bookmarks of the current document in a tree and follows bookmark
 * and hyperlink targets. Its single menu choice goes back in the history.
 */
public class VueActionBookmarks extends VueActionMultiMenu implements
		VueViewListener {
	/** Default hyperlink go back values. */
	private static final String[] hyperlinkGoBackKeys = { "HYPERLINK_GO_BACK" }; //$NON-NLS-1$
	/** Default hyperlink go back values. */
	private static final String[] hyperlinkGoBackNames = { "HYPERLINK_GO_BACK" }; //$NON-NLS-1$
	/** Back menu label. */
	private static final String[] backLabel = { "Back" }; //$NON-NLS-1$
	/** Index of the Back choice. */
	private static final int CHOICE_TOGGLE_FRAME = 0;
	private static final int PANEL_MARGIN = 50;
	private static final int HOVER_DELAY_MS = 750;
	private static final int TIMEOUT_MS = 5000;
	private static final int TREE_PANE_SIZE = 220;

	/** Toolbar. */
	private CToolBar toolBar = null;
	/** Scroll pane holding the bookmark tree. */
	private CScrollPane treeScrollPane = null;
	private CTableTree bookmarkTree = null;
	private CMutableTreeNode rootNode = null;
	private BookmarkTooltip delayedRunner;
	private boolean treeLoaded = false;
	private boolean suppressSelectionAction = false;

	/**
	 * Creates the action with its single Back choice.
	 */
	public VueActionBookmarks() {
		super(null, null, null, hyperlinkGoBackKeys, hyperlinkGoBackKeys,
				hyperlinkGoBackNames, backLabel);
		setExclusion(false);
		setCheckboxes(false);
		setViewListener(true);
		setExclusion(false);
	}

	/**
	 * Add the view to this action. A toolbar receives the bookmark tree
	 * panel, which is created on first use.
	 * 
	 * @param add
	 *            view to be added to the context.
	 */
	@Override
	public void addViewToContext(Object add, String addCtx) {
		if (add instanceof CToolBar) {
			if (bookmarkTree == null) {
				super.addViewToContext(null, null);
				rootNode = GUIFactory.createMutableTreeNode();
				String file = fileNameOf(getPerformer().getFile());
				rootNode.setUserObject(new BookmarkTreeObject(this,
						new PAN_BOOKMARK(-1, -1, 0, file, null)));
				rootNode.setExpanded(true); // leave doc name open
				bookmarkTree = GUIFactory.createTableTree(rootNode);
				bookmarkTree.setNoFolders();
				String colTitle;
				try {
					colTitle = (String) getResourcePart("VIEW_BOOKMARKS", 2); //$NON-NLS-1$
				} catch (Exception e) {
					colTitle = new String("Bookmarks"); //$NON-NLS-1$
				}
				bookmarkTree.setRootVisible(false);
				bookmarkTree.setAutoResizeMode(0);
				bookmarkTree.setColumnTitles(new String[] { colTitle });
				bookmarkTree.setPreferredColumnWidth(0, TREE_PANE_SIZE - 2);
				bookmarkTree.addActionListener(this);
				treeScrollPane = GUIFactory.createScrollPane(bookmarkTree);
				treeScrollPane
						.setPreferredSize(new Dimension(TREE_PANE_SIZE, 220));
				((Component) treeScrollPane).setName(colTitle);
			}
			if (toolBar != null) {
				// remove the tree panel from the old toolbar
				try {
					if ((toolBar != null) && (toolBar.getComponentCount() > 0)) {
						toolBar.remove((Component) treeScrollPane);
					}

				} catch (Exception ignored) {
				}
			}
			toolBar = (CToolBar) add;
			setTreeVisible(hasBookmarks());
		} else {
			super.addViewToContext(add, addCtx);
			updateMenuState();
		}
		
	}

	/**
	 * Remove the specified view (CToolbar or CMenu) from this action and
	 * remove the tree panel from the toolBar if the removed view is of
	 * type CToolBar.
	 */
	@Override
	public void removeViewFromContext(Object remove) {
		if (remove instanceof CMenu) {
			super.removeViewFromContext(remove);
		} else if (remove instanceof CToolBar) {
			clearBookmarkTree();
			setTreeVisible(false);
		}
	}
/**
 * Enable or disable the action, and forward update to tree panel.
 */
	public void setEnabled(boolean enable) {
	    super.setEnabled(enable);
	    if (treeScrollPane != null) {
	        treeScrollPane.setEnabled(enable);
	    }
	}
	private void selectCurrentPage() {
		int currentPage = getPerformer().getPage();
		String currentPageString = Integer.toString(currentPage);
		CMutableTreeNode foundNode = findBookmarkNode(rootNode, "PAGE",
				currentPageString);
		if (foundNode != null) {
			int row = bookmarkTree.getRowForNode(foundNode);
			if ((row >= 0) && (row != bookmarkTree.getSelectedRow())) {
				suppressSelectionAction = true;
				bookmarkTree.setSelectedRow(row);
			}
		}
	}

	private CMutableTreeNode findBookmarkNode(
			CMutableTreeNode startNode, String matchKey, String matchValue) {
		int childNum = startNode.getChildCount();
		if (childNum > 0) {
			for (int i = 0; i < childNum; i++) {
				CMutableTreeNode firstMatch = findBookmarkNode(startNode
						.getChildNodeAt(i), matchKey, matchValue);
				if (firstMatch != null) {
					return firstMatch;
				}
			}
		}
		BookmarkTreeObject nodeData = (BookmarkTreeObject) startNode
				.getUserObject();
		PAN_BOOKMARK bookmarkObj = (PAN_BOOKMARK) nodeData.getValue();
		if (bookmarkObj != null) {
			String target = bookmarkObj.getTarget();
			if ((target != null) && (target.length() > 0)) {
				StringTokenizer st = new StringTokenizer(target.trim(), "\n"); //$NON-NLS-1$
				while (st.hasMoreTokens())
				// look for matching key/value pair
				{
					String token = st.nextToken();
					int loc = token.indexOf('=');
					if (loc >= 0) {
						String key = token.substring(0, loc);
						String value = token.substring(loc + 1);
						if (key != null && key.trim().equalsIgnoreCase(matchKey)) {
							if (value != null && value.trim().equalsIgnoreCase(matchValue)) {
								return startNode;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Follow the target of the bookmark selected in the tree.
	 * 
	 * @param e
	 *            event that occurred.
	 */
	public void unrecognizedAction(ActionEvent e) {
		if (e.getSource() instanceof CTableTree && !isInClbModeAndViewLocked()) {
			if (suppressSelectionAction) {
				suppressSelectionAction = false;
				return;
			}
			try {
				PAN_BOOKMARK bm = null;
				int selectedRow = bookmarkTree.getSelectedRow();
				if (selectedRow >= 0) {
					bm = (PAN_BOOKMARK) (((BookmarkTreeObject) bookmarkTree
						.getNodeAt(selectedRow).getUserObject())
						.getValue());
				}
				if (bm != null) {
					gotoBookmarkTarget(bm.getTarget(), false);
				}
			} catch (Exception ex) {
				Messages.debugMsg("Failed to process bookmark target... ", ex); //$NON-NLS-1$
			}
		}
	}
	
	
	/**
	 * Process event broadcasted by the view.
	 * 
	 * @param e -
	 *            event information.
	 */
	public void onViewEvent(VueEvent e) {
		switch (e.getEvent()) {
		// # Link Bookmark.
		case VueEvent.ONLINKCLICKED:
			try {
				gotoBookmarkTarget(((PAN_LINK) e.getParameter()).getTarget(),
						true);
			} catch (Exception ex) {
				Messages
						.debugMsg(
								"Exception while processing link bookmark ... ", ex); //$NON-NLS-1$
			}
			break;

		case VueEvent.MOUSEONLINK:
			if ((e.getParameter() != null)
					&& (e.getParameter() instanceof Object[])) {
				Object[] paramArray = (Object[]) e.getParameter();
				PAN_CtlPoint currentPoint = (PAN_CtlPoint) paramArray[0];
				PAN_LINK currentLink = (PAN_LINK) paramArray[1];
				getDelayedRunner().showFor(currentLink, currentPoint, true);
			}
			break;
		case VueEvent.MOUSEOFFLINK:
			getDelayedRunner().hide();
			break;
		default:
			break;
		}
	}

	/**
	 * Process event broadcasted by the file
	 * 
	 */
	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
		case VueEvent.ONSETFILE:
			treeLoaded = false;
			bookmarkTree.setEnabled(true);
			refreshBookmarks();
			selectCurrentPage();
			updateMenuState();
			break;
		case VueEvent.ONSETTINGFILE:
		case VueEvent.ONCLOSEFILE:
			setEnabled(false);
			bookmarkTree.setEnabled(false);
			updateMenuState();
			break;
		case VueEvent.ONSETPAGE:
			refreshBookmarks();
			selectCurrentPage();
			break;
		default:
			break;
		}
	}

	private final void refreshBookmarks() {
		if (treeLoaded) {
			return;
		}
		try {
			if (hasBookmarks()) {
				setEnabled(true);
				clearBookmarkTree();
				buildBookmarkTree();
				setTreeVisible(true);
				updateTree();
				treeLoaded = true;
			} else {
				setTreeVisible(false);
			}
		} catch (Exception e) {
			Messages.debugMsg("No bookmarks ... "); //$NON-NLS-1$
		}
	}

	private final boolean hasBookmarks() {
		PAN_BOOKMARK[] marks = getPerformer().getBookmarks();
		return (marks != null && marks.length > 0);
	}
	
	private void buildBookmarkTree() {
		PAN_BOOKMARK[] marks = getPerformer().getBookmarks();
		CMutableTreeNode curParent = rootNode;
		CMutableTreeNode child = null;
		for (int i = 0; ((marks != null) && (i < marks.length)); i++) {
			child = GUIFactory.createMutableTreeNode();
			// climb up to the first node whose level is below the new bookmark
			while (true) {
				try {
					if ((curParent == null)
							|| (((PAN_BOOKMARK) ((BookmarkTreeObject) curParent
									.getUserObject()).getValue()).getLevel() < marks[i]
									.getLevel())) {
						break;
					}
				} catch (Exception ex) {
					Messages.debugMsg(10,
							"Invalid user data in parent recursion", ex); //$NON-NLS-1$
				}
				curParent = curParent.getParentNode();
			}
			if (curParent == null) {
				curParent = rootNode;
			}
			curParent.add(child);
			marks[i].setState(2);
			child.setUserObject(new BookmarkTreeObject(this,
					marks[i]));
			child.setParentNode(curParent);
			((PAN_BOOKMARK) ((BookmarkTreeObject) curParent.getUserObject())
					.getValue()).setState(0);
			curParent.setExpanded(true);
			curParent = child;
		}
	}

	private void clearBookmarkTree() {
		if (bookmarkTree != null) {
			bookmarkTree.clearSelection();
		}
		if (rootNode != null) {
			int mSize = rootNode.getChildCount() - 1;
			for (int x = mSize; x >= 0; x--) {
				rootNode.remove(x);
			}
		}
	}

	private void setTreeVisible(boolean isVisible) {
		if (toolBar != null && treeScrollPane != null) {
			if (isVisible) {
				boolean alreadyShown = false;
				if (toolBar instanceof CTabbedPane) {
					for (int i = 0; i < ((CTabbedPane) toolBar).getTabCount(); i++) {
						if (((CTabbedPane) toolBar).getComponentAt(i) == treeScrollPane) {
							alreadyShown = true;
							break;
						}
					}
				}
				if (!alreadyShown) {
					boolean treeChosen = getProfile().getBoolean("Options",
							"ShowTree", true);
					toolBar.add(treeScrollPane, treeChosen);
					Component cComp = (Component) toolBar;
					// set the background to that of the container
					if (cComp.getParent() != null) {
						cComp.setBackground(cComp.getParent().getBackground());
					}
					bookmarkTree.setBackground(Color.white);
					((Component) bookmarkTree).getParent().setBackground(
							Color.white);
					if (getProfile().getString("Options_Bars",
							"SelectedTab", "").trim().equals(
							treeScrollPane.getName())) {
						((CTabbedPane) toolBar).setSelectedComponent(
								(Component) treeScrollPane);
					}
				}
			} else {
				try {
					if (toolBar.getComponentCount() > 0) {
						toolBar.remove((Component) treeScrollPane);
					}
				} catch (Exception ignored) {
				}
			}
			getFrame().getOwnerFrame().validate();
		}
	}

	private void updateTree() {
		bookmarkTree.update();
	}

	/**
	 * Return a specified part of an indexed resource.
	 * 
	 * @param resource
	 *            the requested resource.
	 * @param requestedPart
	 *            the index of the requested part.
	 * 
	 * @return the specifed part of an indexed resource.
	 */
	private final Object getResourcePart(String resource, int requestedPart) {
		Object part = null;
		Object[] returnVal = new Object[3];
		StringBuffer resourceString = loadResourceStringBuffer(resource);
		returnVal[0] = Resources.nextPart(resourceString);
		returnVal[1] = getIconFromPath(Resources.nextPart(resourceString));
		returnVal[2] = Resources.nextPart(resourceString);
		part = returnVal[requestedPart];
		return part;
	}

	/**
	 * Go to the desired bookmark target
	 * 
	 * @param target
	 *            bookmark target string.
	 * @param undoPush
	 *            push this operation onto the history stack?
	 */
	private void gotoBookmarkTarget(String target, boolean undoPush) {
		if ((target == null) || (target.length() == 0)) {
			return;
		}

		Messages.debugMsg("Bookmarks target :" + target); //$NON-NLS-1$
		StringTokenizer st = new StringTokenizer(target.trim(), "\n"); //$NON-NLS-1$

		String token = null;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			int loc = token.indexOf('=');
			String key = token;
			String value = null;
			if (loc >= 0) {
				key = token.substring(0, loc);
				value = token.substring(loc + 1);
			}
			if (!key.equalsIgnoreCase("DOC")) { //$NON-NLS-1$
				if (key.equalsIgnoreCase("PAGE") && (value != null)) { //$NON-NLS-1$
					// PAGE=int (PDF)
					int pg = -1;
					try {
						pg = (new Integer(value)).intValue();
					} catch (NumberFormatException ex) {
					}
					int docSize = getPerformer().getFileInfo().getPagesNumber();
					if ((pg != getPerformer().getPage()) && (pg > 0)
							&& (pg <= docSize)) {
						if (undoPush) {
							addHistoryEntry();
							undoPush = false;
						}
						getPerformer().getRootJobGroup().add(
								new SetPageJob(this, "Set Page", pg)); //$NON-NLS-1$
					}
				} else if (key.equalsIgnoreCase("FIT")) { // FIT
					if (undoPush) {
						addHistoryEntry();
						undoPush = false;
					}
					getPerformer().getController().zoomFit();
				} else if (key.equalsIgnoreCase("POS")) { // POS=x,y (PDF)
					StringTokenizer str = new StringTokenizer(value, ","); //$NON-NLS-1$
					double[] xy = { 0.0, 0.0 };
					int count = 0;

					try {
						for (count = 0; count < 2 && str.hasMoreTokens(); count++) {
							xy[count] = Util.parseDouble(str.nextToken(), false);
						}
						PAN_CtlPoint ctlPoint = new PAN_CtlPoint(xy);
						getPerformer().panTo(ctlPoint);
					} catch (Exception ex) {
						Messages.debugMsg(20,
								"Failed to process POS target = " + value, ex); //$NON-NLS-1$
					}

				} else if (key.equalsIgnoreCase("RANGE")) { // RANGE=minx,miny,maxx,maxy (PDF)
					StringTokenizer str = new StringTokenizer(value, ","); //$NON-NLS-1$
					double[] mxy = { 0.0, 0.0, 0.0, 0.0 };
					int count = 0;
					try {
						for (count = 0; count < 4 && str.hasMoreTokens(); count++) {
							mxy[count] = Double.valueOf(str.nextToken())
									.doubleValue();
						}

						if (count == 4) {
							PAN_CtlRange range = new PAN_CtlRange(mxy[0],
									mxy[1], mxy[2], mxy[3]);
							if ((getPerformer().getPageSize().height() * range
									.height()) < 0) {
								range.swapY();
							}
							getPerformer().setViewExtents(range);
						} else {
							Messages
									.debugMsg(20,
											"Invalid range " + value + " aborting processing target"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} catch (Exception ex) {
						Messages.debugMsg(20,
								"Failed to process range target = " + value, ex); //$NON-NLS-1$
					}
				} else if (key.equalsIgnoreCase("VIEW") && (value != null)) { //$NON-NLS-1$
					// VIEW=int
					int viewIdx = (new Integer(value)).intValue();
					PAN_VIEW[] views = getPerformer().getViewNames();
					if ((viewIdx >= 0) && (viewIdx < views.length)) {
						if (undoPush) {
							addHistoryEntry();
							undoPush = false;
						}
						getPerformer().setView(views[viewIdx], 0);
					}
				} else if (key.equalsIgnoreCase("ROTATE") && (value != null)) { //$NON-NLS-1$
					// ROTATE=int
					int rot = -1;
					try {
						rot = (new Integer(value)).intValue();
						if (undoPush) {
							addHistoryEntry();
							undoPush = false;
						}
						getPerformer().setRotate(rot);
					} catch (NumberFormatException ex) {
						// ignore an invalid angle
					}
				} else if (key.equalsIgnoreCase("FLIP") && (value != null)) { //$NON-NLS-1$
					// FLIP=X etc
					if (value.equals("NONE")) { //$NON-NLS-1$
						//   FLIP=NONE
						getPerformer().setFlip(0);
					} else if (value.equalsIgnoreCase("X")) { //$NON-NLS-1$
						// FLIP=X
						if (undoPush) {
							addHistoryEntry();
							undoPush = false;
						}
						getPerformer().setFlip(1);
					} else if (value.equalsIgnoreCase("Y")) { //$NON-NLS-1$
						// FLIP=Y
						if (undoPush) {
							addHistoryEntry();
							undoPush = false;
						}
						getPerformer().setFlip(2);
					} else if (value.equalsIgnoreCase("XY")) { //$NON-NLS-1$
						// FLIP=XY
						if (undoPush) {
							addHistoryEntry();
							undoPush = false;
						}
						getPerformer().setFlip(3);
					}
				} else if (key.equalsIgnoreCase("ZOOM") && (value != null)) { //$NON-NLS-1$
					// ZOOM=dbl
					double zoom = 0.0;
					try {
						zoom = (new Double(value)).doubleValue();
					} catch (NumberFormatException ex) {
					}
					if (zoom != 0.0) {
						if (undoPush) {
							addHistoryEntry();
							undoPush = false;
						}
						getPerformer().setZoom(zoom);
					}
				} else if (key.equalsIgnoreCase("NOTE") && (value != null)) { //$NON-NLS-1$
					DocumentInfoDialog di = new DocumentInfoDialog(getFrame());
					String[] fields = parseNoteFields(value);
					di.setInfo(fields[0], fields[1], fields[2], fields[3]);
					getDelayedRunner().hide();
					di.show();
				} else if (key.equalsIgnoreCase("PAGETITLE") && (value != null)) { //$NON-NLS-1$
					// PAGETITLE=string
					PAN_BOOKMARK[] marks = getPerformer().getBookmarks();
					for (int i = 0; i < marks.length; i++) {
						if (value.equalsIgnoreCase(marks[i].getName())) {
							// got it
							gotoBookmarkTarget(marks[i].getTarget(),
									undoPush);
							break;
						}
					}

				} else if (key.equalsIgnoreCase("VIEWNAME") && (value != null)) { //$NON-NLS-1$
					// VIEWNAME=viewName
					PAN_VIEW[] views = getPerformer().getViewNames();
					for (int i = 0; i < views.length; i++) {
						if (value.equals(views[i].getName())) {

							// got it
							if (undoPush) {
								addHistoryEntry();
								undoPush = false;
							}
							getPerformer().setView(views[i], i);
							break;
						}
					}
				} else if (key.equals("SELECT-3D") && (value != null)) {
					int commaLocation = value.indexOf(',');
					String id = value.substring(1, commaLocation);
					String path = value.substring(commaLocation + 1, value
							.length() - 1);
					try {
						int idNumber = (new Integer(id)).intValue();
						getPerformer().getController().get3DController()
								.getSelector().add(
										getPerformer().getController()
												.get3DController().getEntity(
														idNumber));
					} catch (NumberFormatException ex) {
						Messages.debugMsg(100,
								"Failed to parse entity ID.", ex);
					}
				}
			} else if (value != null) {
				// DOC=filename, optionally followed by a link name
				String linkName = null;
				int nameLoc = target.indexOf("DOC=" + value); //$NON-NLS-1$
				int nameLength = "DOC=".length() + value.length(); //$NON-NLS-1$
				if (nameLoc >= 0 && target.length() > nameLoc + nameLength + 1) {
					linkName = target.substring(nameLoc + nameLength + 1);
				}
				fireHyperlink(value, true, true, linkName);
				break;
			}
		}
	}

	/** Return the file name (without path) from the given string. */
	private String fileNameOf(String path) {
		// a silly way to find the file name
		int loc = path.lastIndexOf("\\"); //$NON-NLS-1$
		if (loc < 0) {
			loc = path.lastIndexOf("/"); //$NON-NLS-1$
		}
		if (loc > 0) {
			return path.substring(loc + 1);
		} else {
			return path;
		}
	}
	
	/** Return the file directory (with path) from the given string. */
	private String directoryOf(String path) {
		// a silly way to find the directory
		int loc = path.lastIndexOf("\\"); //$NON-NLS-1$
		if (loc < 0) {
			loc = path.lastIndexOf("/"); //$NON-NLS-1$
		}
		if (loc > 0) {
			return path.substring(0, loc + 1);
		}
		return "";
	}
	
	private void fireHyperlink(String doc, boolean undoPush, boolean startNewFrame,
			String linkname) {
		getPerformer().getRootJobGroup().add(
				new BookmarkJob(this, "Fire Hyperlink", doc, undoPush,
						startNewFrame, linkname));
	}
	
	/** Open the hyperlink specified by the given file 
	 * If doc is a relative file name or URL, then it is relative to the currently
	 * open file, which might be inside a composite file (e.g. ODMA URN).
	 */
	private void openHyperlink(String startNewFrameDoc, boolean undoPush, boolean undo,
			String linkname) 
	{
		String file = fileNameOf(startNewFrameDoc);
		if (undoPush) {
			// the file is local
			if (undo) {
				// attempt to load the file in a new frame (file is local)
				if (startNewFrameDoc == null || startNewFrameDoc.equals("")) {
					showWarningMessage(loadResourceString("HYPERLINK_NOT_ESTABLISHED"), 
							loadResourceString("JVUE_SHORTNAME"));
					return;
				}
				try {
					DocID currentDocID = getPerformer().getDocID();
					String newDoc = startNewFrameDoc;
					PAN_RESOURCEINFO resInfo = new PAN_RESOURCEINFO(3, "", newDoc, true);
					String dir = null;
					int ix = Math.max(newDoc.lastIndexOf('/'), newDoc.lastIndexOf('\\')); 
					if (ix > 0) {
						dir = newDoc.substring(0, ix);
					} 
					String searchPaths = (dir != null && dir.trim().length() > 0)? "$(BaseFile)"+dir:"";
					resInfo.setSearchPaths("$(Direct);" + searchPaths +  ";$(BaseFile);$(PATHS=XREFPATHS)");
					String curDoc = currentDocID.getOriginalUrl();
					PAN_RESOURCEINFO newInfo = getPerformer().getController().resolveResource(resInfo, curDoc);
					DocID newDocId = null;
					if (! newInfo.isMissing()) {
						newDocId = new DocID(newInfo.getResolvedPath());
					} else {
						if (isUrl(startNewFrameDoc)) {
							openInBrowser(startNewFrameDoc);
							return;
						}
						newDocId = new DocID(startNewFrameDoc);
						newDocId.setXRef(true);
						newDocId.setParent(currentDocID);
					}
					getPerformer().setState(
							"STATE_OPENING", "CLIENT_IDLE");
					VueFrame vueFrame = new VueFrame(getFrame(), newDocId);
					if (linkname != null) {
						// let the receiver highlight the target
						VueEvent fileOpenEvent = new VueEvent(
								VueEvent.VIEWEVENT,
								VueEvent.ONLINKCLICKED, this,
								new PAN_LINK(0, 0, null, linkname, null));
						vueFrame.getVueBroadcaster().notifyListeners(fileOpenEvent);
					}

				} catch (Exception ex) {
					Messages.msg("Firing hyperlink in a new window failed.", ex);
				} finally {
					// always set the state:
					getPerformer().setState(
							"CLIENT_IDLE", "STATE_OPENING");
				}
			} else {
				// load the file in this frame (file is local)
				if (getFrame().getActiveView() instanceof VueInternalFrame) {
					getFrame().getActiveView().setVueBean(getPerformer());
				}	
				getPerformer().setFile(new DocID(file)); 
			}
		} else {
			// attempt to load the file in a new or same frame(file is URL)
			URL url = null;
			AppletContext context = null;
			try {
				URL docURL = getFrame().getApplet().getDocumentBase();
				url = new URL(file);
			} catch (MalformedURLException ex) {
				GUIFactory.createOptionPane().showMessageDialog(
						getPerformersGraphicSource(),
						getResourcePart("MALFORMED_URL", 0),
						null, 2);
				return;
			}

			if (undo) {
				context = getFrame().getApplet().getAppletContext();
				context.showDocument(url, "_blank"); //$NON-NLS-1$
			} else {
				context = getFrame().getApplet().getAppletContext();
				context.showDocument(url);
			}
		}
	}
	
	private boolean isUrl(String file) {
		return (file.toLowerCase().startsWith("http://") ||  //$NON-NLS-1$
				file.toLowerCase().startsWith("https://") ||  //$NON-NLS-1$
				file.toLowerCase().startsWith("mailto:") ||  //$NON-NLS-1$
				file.toLowerCase().startsWith("upload://") ||  //$NON-NLS-1$
				file.toLowerCase().startsWith("ftp://")); //$NON-NLS-1$
	}

	/**
	 * Handles the various CHOICE_ values through a switch statement.
	 * 
	 * @param choice
	 *            identification of the choice (see CHOICE_ constants).
	 */
	public void choiceAction(int choice) {
		switch (choice) {
		case CHOICE_TOGGLE_FRAME:
			if (getFrame().hasHistory()) {
				getFrame().popHistory();
				updateMenuState();
			} else if (hasFrame()) {
				getFrame().getParentFrame().getOwnerFrame().toFront();
				getFrame().getParentFrame().removeChildFrame(getFrame());
			}
			break;
		}
	}

	private boolean hasFrame() {
		return (getFrame() != null && getFrame().getParentFrame() != null);
	}

	/** Make sure the "Back" menu item is disabled when nothing in the history. */
	private void updateMenuState() {
		Enumeration enu = getContexts();
		Object curCtx;
		CMenuItem item;
		while (enu.hasMoreElements()) {
			curCtx = enu.nextElement();
			if (getMenuChild(curCtx) != null) {
				item = (CMenuItem) getChildItem(curCtx, CHOICE_TOGGLE_FRAME);
				if (item != null) {
					item.setEnabled(getFrame().hasHistory() || hasFrame());
				}
			}
		}
	}

	public void addHistoryEntry() {
		getFrame().pushHistory();
		updateMenuState();
	}

	/**
	 * Return a delayed runner, creating it on first use.
	 */
	private BookmarkTooltip getDelayedRunner() {
		if (delayedRunner == null) {
			delayedRunner = new BookmarkTooltip(this, HOVER_DELAY_MS, TIMEOUT_MS);
		}
		return delayedRunner;
	}

	private String[] parseNoteFields(String noteData) {
		if (noteData.startsWith("\"")) {
			noteData = noteData.substring(1);
		}
		if (noteData.endsWith("\"")) {
			noteData = noteData.substring(0, noteData.length() - 1);
		}
		// parse fields
		String subject = "";
		String author = "";
		String dateTime = "";
		String notes = "";

		// fields are separated by 0x0001, a field's name and value by 0x0002
		StringTokenizer fieldTokenizer = new StringTokenizer(noteData, "\u0001");
		while (fieldTokenizer.hasMoreTokens()) {
			String field = fieldTokenizer.nextToken();
			StringTokenizer lineTokenizer = new StringTokenizer(field, "\u0002");
			while (lineTokenizer.hasMoreTokens()) {
				String name = lineTokenizer.nextToken();
				if (name.equalsIgnoreCase("Subject")
						 && lineTokenizer.hasMoreTokens()) {
					subject =  lineTokenizer.nextToken();
				} else if (name.equalsIgnoreCase("Author")
						 && lineTokenizer.hasMoreTokens()) {
					author = lineTokenizer.nextToken();
				} else if (name.equalsIgnoreCase("Modified")
						 && lineTokenizer.hasMoreTokens()) {
					dateTime = lineTokenizer.nextToken();
				}
				else if (name.equalsIgnoreCase("Notes")
						&& lineTokenizer.hasMoreTokens()) {
					notes = lineTokenizer.nextToken();
					if (notes != null && notes.length() > 0) {
						// make every carriage return a CR LF pair
						int pNewLine = 0;;
						pNewLine = notes.indexOf('\r', pNewLine);
						while (pNewLine > 0) {
							if (pNewLine + 1 >= notes.length()
									|| notes.charAt(pNewLine + 1) != '\n') { 
								// insert \n after this \r
								notes = notes.substring(0, pNewLine + 1)
								+ '\n' + notes.substring(pNewLine + 1, notes.length());
								pNewLine = notes.indexOf('\r', pNewLine + 1);
							} else {
								pNewLine = notes.indexOf('\r', pNewLine + 1);
							}
						}
					}
				}
			}
		}
		return new String[] {subject, author, dateTime, notes};
	}
	
	private void openInBrowser(String href) {
		Messages.debugMsg("Open link in browser " + href); //$NON-NLS-1$
	    try {
		     AppletContext ac = null;
		     try {
		         ac = getFrame().getApplet().getAppletContext();
		     } catch (Exception ignore) {}
		     if (ac != null) {
		         ac.showDocument (new URL(href), "__blank");
		     } else {
		         // on Windows, let the system open the link
		         if (JavaVendor.isWindows()) {
		        	 String link = new URI(href).toASCIIString();
		        	 if (isUrl(link)) {
		        		 Runtime.getRuntime().exec(new String[] {
		        				 "rundll32", "url.dll,FileProtocolHandler", link }); //$NON-NLS-1$ //$NON-NLS-2$
		        	 }
		         }
		     }
	     } catch (Exception ex) {
             Messages.error("Error opening link in browser", ex);
	     }
		
	}
	
	static void hyperlinkOf(VueActionBookmarks bookmarks, String doc, boolean undoPush, boolean startNewFrame, String linkname) {
		bookmarks.openHyperlink(doc, undoPush, startNewFrame, linkname);
	}

	static Object resourcePartOf(VueActionBookmarks bookmarks, String resource, int requestedPart) {
		return bookmarks.getResourcePart(resource, requestedPart);
	}

	static String[] noteFieldsOf(VueActionBookmarks bookmarks, String noteData) {
		return bookmarks.parseNoteFields(noteData);
	}

}
