/*
 * Manages the camera views offered for a 3D page: seven standard views computed from the model
 * extents, native views read from the model, and user-defined views captured from the current
 * camera. All views live in one name-keyed table and are mirrored into menus, a popup and a table
 * tree placed on a toolbar, and selecting any of them goes through applyView, which updates the
 * camera according to the view's kind. File, page, markup and collaboration events drive
 * populateViews, which clears everything, rebuilds standard and native entries and then re-adds
 * user views. User views are also kept in the active markup's user data and broadcast as a
 * page-filtered dictionary after changes, and static access methods let the helper listener
 * classes reach the private state.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.mrkaction.ViewStateAnimationJob;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.RMBTrigger;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.markup.UserViewEntry;
import com.melsanor.vueframe.markup.ViewStateTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;

public final class SMActionViewViews extends VueActionMultiMenu implements RMBTrigger,MarkupEventListener
{

    private static final int TREE_ROW_HEIGHT = 30;
    private static final int TREE_COLUMN_COUNT = 1;
    /**
     * The tree's scroll pane is a square of this size, and the single column is set five pixels
     * narrower (216) so it fits inside the pane.
     */
    private static final int PANEL_SIZE = 221;

    /**
     * Shared by every instance: maps a frame's hashCode to the user-menu listener of the action
     * attached to that frame, so the static addUserDefinedView can find it. A later registration
     * for the same frame replaces the earlier one.
     */
    private static final Hashtable frameListeners = new Hashtable();

    private CTableTree viewTree = null;
    private CScrollPane treeScrollPane = null;
    private CMutableTreeNode rootNode = null;
    private CMutableTreeNode standardNode = null;
    private CMutableTreeNode nativeNode = null;
    private CMutableTreeNode userNode = null;
    private CToolBar toolBar = null;

    /**
     * CMenu contexts titled as user-view menus; each one starts with the Add item and a separator,
     * followed by one item per user view.
     */
    private Vector userMenus = new Vector(3, 3);
    /**
     * CMenu contexts titled as native-view menus; each holds only one item per native view, or a
     * disabled wait placeholder when there are none.
     */
    private Vector nativeMenus = new Vector(3, 3);

    /**
     * Every known view by key: standard views are stored under their resource key (for example
     * "SMVIEW_VIEWS_TOP"), which choiceAction depends on, while native and user views are stored
     * under their display name. A user view whose name equals a native view name therefore shares
     * one entry.
     */
    private Hashtable viewsByName = new Hashtable();

    private ViewsMenuListener nativeMenuListener = new ViewsMenuListener(this, null);
    private ViewsActionListener userMenuListener = new ViewsActionListener(this, null);

    /**
     * Page number to a Vector of ViewStateWrapper; populateViews(true) re-adds the entries for the
     * current page, and ONSETFILE clears the whole table.
     */
    private IntHashtable pageViews = new IntHashtable();

    /**
     * Starts at -1 so the first 3D page seen always counts as a page change and triggers a
     * repopulate.
     */
    private int lastPage = -1;

    /**
     * Set while a type-3 conflict operation runs; while true, user views are not applied and new
     * user menu items are created disabled.
     */
    private boolean conflictInProgress = false;

    // labels for standard generated views
    private static final String[] standardViewLabels = {"Isometric", "Top", "Bottom", "Front",
                                                  "Back", "Left", "Right"};

    /**
     * Array index equals the VIEW_* constant (0 is isometric, 6 is right), and the same order is
     * handed to the base class, so choiceAction's item index maps straight back to a key.
     */
    private static final String[] standardViewKeys = {"SMVIEW_VIEWS_ISOMETRIC",
                                                "SMVIEW_VIEWS_TOP",
                                                "SMVIEW_VIEWS_BOTTOM",
                                                "SMVIEW_VIEWS_FRONT",
                                                "SMVIEW_VIEWS_BACK",
                                                "SMVIEW_VIEWS_LEFT",
                                                "SMVIEW_VIEWS_RIGHT"};

    /**
     * Index 0 names the Add item and index 1 the Delete item; the Add name is also how
     * setUserMenuItemsEnabled recognises the item it must leave alone.
     */
    private static final String[] popupItemNames = {"Add", "Delete"};

    private static final String[] popupItemKeys = {"SMVIEW_VIEWS_ADD", "SMVIEW_VIEWS_DELETE"};

    /**
     * Items of the most recently populated popup, in popupItemNames order; actionPerformed enables
     * them according to the tree selection.
     */
    private CMenuItem[] popupMenuItems = null;

    /**
     * View kinds stored in each ViewStateWrapper; applyView uses the kind to decide how a view is
     * applied, and any kind other than native or user is treated as a standard camera view.
     */
    public static final int KIND_CAMERA = 0;
    public static final int KIND_NATIVE = 1;  // view.getView() will be a PAN_VIEW
    public static final int KIND_USER = 2;  // view.getView() will be a ViewState3D

    public static final int VIEW_ISOMETRIC = 0;
    public static final int VIEW_TOP = 1;
    public static final int VIEW_BOTTOM = 2;
    public static final int VIEW_FRONT = 3;
    public static final int VIEW_BACK = 4;
    public static final int VIEW_LEFT = 5;
    public static final int VIEW_RIGHT = 6;

    public static final int NO_VIEW = -1;

    /**
     * The base class receives the standard keys and labels to build the standard-views choice
     * menu; collaboration, markup and view listening are turned on so the event callbacks below
     * are delivered.
     */
    public SMActionViewViews()
    {
        super(standardViewKeys, standardViewLabels);
        setCollaborationEventListener(true);
		this.setMarkupListener(true);
		this.setViewListener(true);
    }

    /**
     * Registers with the frame's markup broadcaster; unregister removes the same listener, so the
     * two must be called as a pair.
     */
    public void register()
	{
        super.register();
		getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
		
    }

	public void unregister()
	{
		super.unregister();
		getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
	}

    /**
     * The frame's listener is registered on every call, so the static addUserDefinedView can reach
     * this action once any context is attached. Menus, popups and toolbars get view-specific
     * content, and any other context is left to the base class.
     */
    public void addViewToContext(Object newContext, String contextName)
    {
        registerFrameListener(getFrame(), userMenuListener);

        if (newContext instanceof CMenu)
        {
            addMenuViews((CMenu)newContext, contextName);
        }
        else if (newContext instanceof CPopupMenu)
        {
            addPopupItems((CPopupMenu)newContext, contextName);
        }
        else if (newContext instanceof CToolBar)
        {
            addTreeToToolBar((CToolBar)newContext, contextName);
        }
        else
        {
            super.addViewToContext(newContext, contextName);
        }
    }

    /**
     * Static entry point for code that holds only a frame: it finds the user-menu listener
     * registered for that frame and asks it to prompt for a new view name. It does nothing when
     * the frame is null or no listener has been registered for it.
     */
    public static void addUserDefinedView(VueFrame frame)
    {
        if (frame == null)
            return;

        ViewsActionListener listener = (ViewsActionListener)frameListeners.get(new Integer(frame.hashCode()));

        if (listener != null)
            listener.promptForViewName();
    }
    /**
     * Keyed by frame.hashCode() rather than by the frame itself, so two frames with equal hash
     * codes would share one slot.
     */
    private static void registerFrameListener(VueFrame frame, ViewsActionListener listener)
    {
        if ((frame == null) || (listener == null))
            return;

        frameListeners.put(new Integer(frame.hashCode()), listener);
    }

    private static void unregisterFrameListener(VueFrame frame, ViewsActionListener listener)
    {
        if ((frame == null) || (listener == null))
            return;

        frameListeners.remove(new Integer(frame.hashCode()));
    }

    /**
     * The menu's role is decided by comparing its text with the localized resource titles, so a
     * menu whose text matches neither is handed to the base class. A native menu with no native
     * views yet gets a disabled wait placeholder, which populateViews re-enables once native views
     * exist.
     */
    private void addMenuViews(CMenu newMenu, String contextName)
    {
        // if native views menu then just add them...else add default view handling
        if (newMenu.getText().equals(Resources.getText(getResourceText("IDS_SMVIEW_NATIVE_VIEWS"))))
        {
            if (!nativeMenus.contains(newMenu))
                nativeMenus.addElement(newMenu);

            if (addViewsOfKind(newMenu, KIND_NATIVE, nativeMenuListener) < 1)
            {
                String waitStr = getResourceText("STATE_WAIT");

                addMenuItem(newMenu, waitStr, waitStr, null);

                newMenu.setEnabled(false);
            }
        }
        else if (newMenu.getText().equals(Resources.getText(getResourceText("IDS_SMVIEW_USER_VIEWS"))))
        {
            if (!userMenus.contains(newMenu))
                userMenus.addElement(newMenu);

            String addItemLabel = Resources.getText(getResourceText(popupItemKeys[0]));

            // The Add item and the separator must come first: removeMenuItemsNamed skips exactly
            // two components in user menus when it strips view items.
            addMenuItem(newMenu, popupItemNames[0], addItemLabel, userMenuListener);

            newMenu.add((Component)GUIFactory.createPopupMenuSeparator());

            addViewsOfKind(newMenu, KIND_USER, nativeMenuListener);
        }
        else
            super.addViewToContext(newMenu, contextName);
    }

    /**
     * The array is rebuilt on each call, so only the popup attached last has its Add and Delete
     * items tracked and enabled by actionPerformed.
     */
    private void addPopupItems(CPopupMenu newMenu, String contextName)
    {
        popupMenuItems = new CMenuItem[popupItemKeys.length];

        // add menu items to popup for adding and deleting user-defined views
        for (int index = 0; index < popupItemKeys.length; index++)
        {
            CMenuItem popupItem = GUIFactory.createMenuItem();

            popupItem.setName(popupItemNames[index]);
            popupItem.setText(Resources.getText(getResourceText(popupItemKeys[index])));

            popupItem.addActionListener(userMenuListener);

            popupMenuItems[index] = newMenu.add(popupItem);
        }
    }

    /**
     * One tree is built lazily and shared across toolbars. Each call moves the scroll pane from
     * the previous toolbar to the new one, so the tree is only ever shown on the most recent
     * toolbar.
     */
    private void addTreeToToolBar(CToolBar newToolbar, String contextName)
    {
        String toolbarTitle = null;

        // create the tree if not already created
        if (viewTree == null)
        {
            // register toolbar as a context of this action
            registerContext(newToolbar);

            rootNode = GUIFactory.createMutableTreeNode();
            rootNode.setUserObject(new ViewTreeObject(this, rootNode, ""));
            rootNode.setExpanded(true);

            viewTree = GUIFactory.createTableTree(rootNode);

            viewTree.setNoFolders();
            viewTree.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            viewTree.setColumnTitles(getColumnTitles());

            // Leaves a small margin so the single column fits inside the PANEL_SIZE-wide scroll
            // pane without a horizontal bar.
            viewTree.setPreferredColumnWidth(0, PANEL_SIZE - 5);

            viewTree.setRootVisible(false);

            treeScrollPane = GUIFactory.createScrollPane(viewTree);

            Dimension panelSize = new Dimension(PANEL_SIZE, PANEL_SIZE);

            treeScrollPane.setPreferredSize(panelSize);

            // Tree selections arrive in actionPerformed, which tells them apart from menu events
            // by checking for a CTableTree source.
            viewTree.addActionListener(this);
        }

        // if there is already a tree attached to a toolbar then remove the tree
        if (treeScrollPane != null)
        {
            // Removal from the previous toolbar is attempted only when it has components, and any
            // exception, such as the pane already being gone, is swallowed so the move can
            // continue.
            try
            {
                if ((toolBar != null) && (toolBar.getComponentCount() > 0))
                    toolBar.remove((Component)treeScrollPane);
            }
            catch (Exception ex)
            {
                ;  // ignore missing component exception
            }

            // set the toolbar title
            toolbarTitle = getResourceText("SMVIEW_VIEWS_TITLE");

            toolBar = newToolbar;

            ((Component)treeScrollPane).setName(toolbarTitle);

            toolBar.add((Component)treeScrollPane);

            // set toolbar background color to match its parent
            Component treeParent = (Component)toolBar;

            if (treeParent.getParent() != null)
                treeParent.setBackground(treeParent.getParent().getBackground());

            // set background of tree and viewport to white
            viewTree.setBackground(Color.white);
            ((Component)viewTree).getParent().setBackground(Color.white);
        }
    }

    /**
     * Removing the toolbar that holds the tree drops the tree and every node reference. The next
     * addTreeToToolBar call then builds a fresh tree, so the nodes must be repopulated before
     * views can show again.
     */
    public void removeViewFromContext(Object context)
    {
        super.removeViewFromContext(context);

        userMenus.removeElement(context);

        // if the toolbar holding the tree is removed then release the tree
        if ((context instanceof CToolBar) && (viewTree != null))
        {
            viewTree.removeActionListener(this);

            ((CToolBar)context).remove(treeScrollPane);

            viewTree = null;
            treeScrollPane = null;
            rootNode = null;
            standardNode = null;
            nativeNode = null;
            userNode = null;

            toolBar = null;
        }

        unregisterFrameListener(getFrame(), userMenuListener);
    }

    /**
     * Called when submenu of standard views is selected. Dispatches to applyView().
     *
     * @param indexOfItem an <code>int</code> value
     */
    public void choiceAction(int indexOfItem)
    {
        applyView((ViewStateWrapper)viewsByName.get(standardViewKeys[indexOfItem]));
    }

    /**
     * Events are ignored entirely while collaboration mode has the view locked. Tree events apply
     * the selected view and update the popup: Add is enabled only when the User Views folder node
     * itself is selected, and Delete only when one of its children is. With no selection both end
     * up disabled.
     */
    public void actionPerformed(ActionEvent evt)
    {
        // if in coll mode & view is locked
        if (isInClbModeAndViewLocked())
            return;

        // if this was not an event from the tree then forward to super
        if (!(evt.getSource() instanceof CTableTree))
        {
            super.actionPerformed(evt);

            return;
        }

        // if the tree selection changed then apply the newly selected view
        if (toolBar.isVisible() && evt instanceof CListActionEvent)
        {
            int selectedRow = viewTree.getSelectedRow();
            boolean userCanModifyUserViews = false;
            boolean viewSelected = false;

            if (selectedRow != -1)
            {
                CMutableTreeNode selectedNode = viewTree.getNodeAt(selectedRow);

                if (selectedNode != null)
                {
                    // user can only modify user-defined views
                    userCanModifyUserViews = (selectedNode == userNode);

                    viewSelected = (selectedNode.getParentNode() == userNode);

                    ViewTreeObject viewObject = (ViewTreeObject)selectedNode.getUserObject();

                    Object viewObjValue = viewObject.getValue();

                    // Folder nodes hold a plain string as their value, so only leaf nodes that
                    // wrap a ViewStateWrapper move the camera.
                    if ((viewObjValue != null) && (viewObjValue instanceof ViewStateWrapper))
                    {
                        applyView((ViewStateWrapper)viewObjValue);
                    }
                }
            }

            if (popupMenuItems.length >= 2)
            {
                popupMenuItems[0].setEnabled(userCanModifyUserViews);
                popupMenuItems[1].setEnabled(viewSelected);
            }
        }
    }

    /**
     * Nothing happens until a performer is attached. ONSETFILE deliberately falls through: it
     * clears the per-page cache and resets lastPage, then runs the same page handling as
     * ONACTIVEVIEW and ONSETPAGE.
     */
    public void onFileEvent(VueEvent event)
    {
        if(getPerformer() == null)
            return;

        switch(event.getEvent())
        {
            case VueEvent.ONSETFILE:
                pageViews.clear();
                lastPage = -1;
            case VueEvent.ONACTIVEVIEW:
            case VueEvent.ONSETPAGE:
                {
                    int currentPage = getPerformer().getPage();

                    // Views are rebuilt only on a 3D page that differs from the last one seen. For
                    // example, with lastPage 3, another event for page 3 only refreshes the
                    // enabled state, while page 4 triggers a repopulate and a reload of the active
                    // markup's views.
                    if(getPerformer().is3dPage() && currentPage != lastPage)
                    {
                        repopulateViews();

                        MarkupBean markupBean = getMarkupBean();

                        if (markupBean != null)
                        {
                            Markup activeMarkup = markupBean.getActiveMarkup();

                            if (activeMarkup != null)
                                this.loadViewsFromMarkup(activeMarkup);
                        }
                    }

                    // lastPage is updated even for non-3D pages, so returning from a 2D page to
                    // the earlier 3D page still counts as a change.
                    lastPage = getPerformer().getPage();

                    this.setEnabledByCurrentState();
                    break;
                }
            // A regenerate event whose parameter is Boolean.TRUE is ignored; any other regenerate
            // falls through and disables the standard views like ONSETTINGFILE.
            case VueEvent.ONREGENERATE:
                if (Boolean.TRUE.equals(event.getParameter()))
                    break;
            case VueEvent.ONSETTINGFILE:
                // disable standard views menu
                this.setChoice(0, false);
                this.setEnabled(false);
                break;

        }
    }

    @Override
    protected int getFeature()
    {
        return 16;
    }

    /**
     * Only conflict type 3 is handled here: it sets the conflict flag and disables every user view
     * item except Add. Other types go to the base class, and onConflictOpPerformed undoes the same
     * steps for type 3.
     */
    protected void onConflictOpPerforming(int type)
    {
        if (type == 3)
        {
            conflictInProgress = true;

            setUserMenuItemsEnabled(false);
        }
        else
            super.onConflictOpPerforming(type);
    }

    protected void onConflictOpPerformed(int type)
    {
        if (type == 3)
        {
            conflictInProgress = false;

            setUserMenuItemsEnabled(true);
        }
        else
            super.onConflictOpPerformed(type);
    }

    /**
     * Scans each user menu's current components, so the change affects only existing items; items
     * added later take their state from conflictInProgress in addViewEntry.
     */
    private void setUserMenuItemsEnabled(boolean enable)
    {
        for (int index = 0; index < userMenus.size(); index++)
        {
            CMenu menu = (CMenu)userMenus.elementAt(index);

            Component[] comps = menu.getMenuComponents();

            if ((comps == null) || (comps.length == 0))
                continue;

            for (int compNum = 0; compNum < comps.length; compNum++)
            {
                // if this is a menu item not corresponding to the _ADD_ menu item then enable or disable it
                if ((comps[compNum] instanceof CMenuItem) &&

                    !(((CMenuItem)comps[compNum]).getName().equals(SMActionViewViews.popupItemNames[0])))
                    comps[compNum].setEnabled(enable);
            }
        }
    }
	
	/**
	 * Leaving markup mode rebuilds the lists, including the per-page user views kept in pageViews.
	 */
	public void onMarkupEvent( VueEvent event )
	{
		if( event.getEvent() == VueEvent.ONEXITMARKUPMODE )
		{
			repopulateViews();
		}
	}
	
	/**
	 * Ignored off 3D pages. When a new markup is created and others already exist, views are
	 * rebuilt without the per-page views. When it is the first markup, every user view currently
	 * listed is copied into it so they persist there.
	 */
	public void onMarkupEvent( MarkupEvent event )
	{
		if( !this.getPerformer().is3dPage() )
			return;

		Markup markup = null;

		switch( event.getEvent() )
		{
			case MarkupEvent.ONCREATEMARKUP:
				Markup addedMarkup = (Markup) event.getParameter();

				if( this.getMarkupBean().getMarkups().length > 1 )
					this.populateViews(false);
				else
				{
					ViewStateWrapper vs = null;
					
					Enumeration keys = viewsByName.keys();
					
					while( keys.hasMoreElements() )
					{
						String key = (String) keys.nextElement();
						
						vs = (ViewStateWrapper) viewsByName.get(key);
						
						if( vs.getKind() == KIND_USER )
							this.storeViewInMarkup(vs);
					}				
				}
				break;
				
			// A newly active or loaded markup replaces the user views: the lists are rebuilt
			// without per-page views, and then the markup's own stored views are added.
			case MarkupEvent.ONACTIVEMARKUPCHANGED:
			case MarkupEvent.ONMARKUPLOADED:
                markup = (Markup)event.getParameter();

                this.populateViews(false);

                this.loadViewsFromMarkup(markup);
                break;
            
        }
    }

    /**
     * A markup keeps user views in two user-data slots: "UserView" maps names to entries holding a
     * page and a state id, and "ViewState" maps that id to the state. Both must be present or
     * nothing is loaded. addViewEntry drops views from other pages, and the broadcast runs
     * whenever the markup holds any entries.
     */
    private void loadViewsFromMarkup(Markup markup)
    {
        Hashtable userViews = (Hashtable) markup.getUserData("UserView");
        ViewStateTable viewStateTable = (ViewStateTable) markup.getUserData("ViewState");

        if (userViews == null || viewStateTable == null)
            return;

        Enumeration entries = userViews.elements();

        while (entries.hasMoreElements())
        {
            UserViewEntry entry = (UserViewEntry) entries.nextElement();

            ViewState3D view = (ViewState3D) viewStateTable.getState(entry.getStateId());

            this.addViewEntry(ViewStateWrapper.forUser(entry.getName(), view));
        }

        if (userViews.size() > 0)
            this.broadcastViewState();
    }

    /**
     * The view is listed only if its page matches the performer's current page. A name already in
     * viewsByName still has its map value replaced by put, but no second menu item or tree node is
     * created. This relies on userNode and viewTree already existing, which populateViews ensures.
     */
    private void addViewEntry(ViewStateWrapper view)
    {
        String name = view.getName();
        boolean wrongPage = ((ViewState)(view.getView())).getPage() != this.getPerformer().
            getPage();

        if (wrongPage)
            return;

        if (viewsByName.put(name, view) != null)
            return;

        for (int index = 0; index < userMenus.size(); index++)
        {
            addMenuItem((CMenu) userMenus.elementAt(index), name, name, nativeMenuListener).
                setEnabled(!conflictInProgress);
        }
		
        addTreeNode(userNode, view);

        userNode.setExpanded(true);

        viewTree.update();
    }
	
	/**
	 * Remote user-view tables are only applied while the view is locked in collaboration mode; the
	 * base class always gets the event afterwards.
	 */
	public void onCollaborationEvent(CollaborationEvent evt)
	{
		switch(evt.getEvent())
		{
		case CollaborationEvent.ONREMOTEMODELEVENT:
			if (this.isInClbModeAndViewLocked())
			{
				RemoteModelEvent remoteEvt = (RemoteModelEvent) evt.getParameter();

				if (remoteEvt.getEvent() == RemoteModelEvent.ONUSERDEFINEDVIEWS)
				{
					Hashtable userViews = (Hashtable) remoteEvt.getParameter();

					syncViewsFromCollaboration(userViews);
				}
			}
			break;
		default:
			break;
		}
		super.onCollaborationEvent(evt);
	}

    /**
     * Makes the local user views match the incoming name-to-state table in two passes: names
     * missing locally are added and stored in the markup, then local tree children absent from the
     * table are removed from menus, tree, map and markup. The markup is marked modified and the
     * views rebroadcast only when something changed.
     */
    private void syncViewsFromCollaboration(Hashtable userViews)
    {
        boolean viewsModified = false;

        Enumeration viewNames = userViews.keys();

        while (viewNames.hasMoreElements())
        {
            Object viewName = viewNames.nextElement();

            if (!viewsByName.containsKey(viewName))
            {
                ViewStateWrapper wrapper = ViewStateWrapper.forUser((String) viewName,
                    (ViewState3D)(userViews.get(viewName)));

                addViewEntry(wrapper);
                storeViewInMarkup(wrapper);

                viewsModified = true;
            }
        }

        // Runs from the last child down so that removing a child never shifts a child not yet
        // visited; with children A, B, C and only B missing, C is kept, then B is removed, then A
        // is checked.
        for (int i = userNode.getChildCount() - 1; i >= 0; i--)
        {
            CMutableTreeNode childAtIndex = userNode.getChildNodeAt(i);

            ViewStateWrapper wrapper = (ViewStateWrapper)((ViewTreeObject)childAtIndex
                    .getUserObject()).getValue();

            String name = wrapper.getName();

            if (!userViews.containsKey(name))
            {
                removeMenuItemsNamed(userMenus, name);

                userNode.remove(childAtIndex);
                childAtIndex.setParentNode(null);

                viewTree.update();

                viewsByName.remove(name);

                removeViewFromMarkup(name);

                viewsModified = true;
            }
        }

        if (viewsModified)
        {
            markActiveMarkupModified();
            broadcastViewState();
        }
    }

    /**
     * The dictionary holds only active-markup views whose entry page equals the current page and
     * whose state id still resolves. With no markup bean it stays null, yet the ONUSERVIEWSCHANGED
     * event is still sent, so listeners must accept a null dictionary.
     */
    private void broadcastViewState()
    {
        Hashtable<Object, ViewState> stateDictionary = null;
        MarkupBean markupBean = getPerformer().getMarkupBean();

        if (markupBean != null)
        {
            stateDictionary = new Hashtable<Object, ViewState>();

            Markup activeMarkup = markupBean.getActiveMarkup();

            Hashtable userViews = (activeMarkup == null) ? null : (Hashtable) activeMarkup.
                getUserData("UserView");
            ViewStateTable viewStateTable = (activeMarkup == null) ? null : (ViewStateTable)
                activeMarkup.getUserData("ViewState");

            int currentPage = getPerformer().getPage();

            if (userViews != null && viewStateTable != null)
            {
                Enumeration entries = userViews.keys();

                while (entries.hasMoreElements())
                {
                    Object viewName = entries.nextElement();

                    UserViewEntry entry = (UserViewEntry) userViews.get(viewName);

                    // make sure we're in the right page
                    if (entry == null || entry.getPage() != currentPage)
                        continue;

                    ViewState state = viewStateTable.getState(entry.getStateId());

                    if (state == null)
                        continue;

                    stateDictionary.put(viewName, state);
                }
            }
        }

        VueModelEvent evt = new VueModelEvent(VueModelEvent.ONUSERVIEWSCHANGED, null,
            null, stateDictionary);

        getPerformer().getVueEventBroadcaster().notifyListeners(evt);
    }

    /**
     * Besides the base state, every menu context and every user menu is switched as well, and the
     * tree too when it exists.
     */
    protected void setEnabled(boolean enable)
    {
        super.setEnabled(enable);

        Enumeration contexts = getContexts();

        while (contexts.hasMoreElements())
        {
            Object context = contexts.nextElement();

            if (context instanceof CMenu)
                ((CMenu)context).setEnabled(enable);
        }

        for (int i = 0; i < userMenus.size(); i++)
        {
            Object userContext = userMenus.elementAt(i);

            if (userContext instanceof CMenu)
                ((CMenu)userContext).setEnabled(enable);
            else if (userContext instanceof CMenuItem)
                ((CMenuItem)userContext).setEnabled(enable);
        }

        if (viewTree != null)
            viewTree.setEnabled(enable);
    }

    /**
     * A null name is returned while collaboration has the view locked; otherwise the fixed context
     * name "VIEWS".
     */
    public String getContextName(Component comp)
    {
        if (isInClbModeAndViewLocked())
            return null;
        else
            return "VIEWS";
    }

    /**
     * The index is ignored because getNumContexts reports one context, and the tree may be null
     * when no toolbar is attached.
     */
    public Component getPopupComponent(int index)
    {
        return (Component)viewTree;
    }

    public int getNumContexts()
    {
        return 1;
    }

    /**
     * A null name removes every view item. The component array is a snapshot taken before removal,
     * so removing items does not disturb the index walk. User menus start at index 2 to keep the
     * Add item and separator, while native menus are cleared from index 0.
     */
    private void removeMenuItemsNamed(Vector menuList, String menuItemName)
    {
        for (int i = 0; i < menuList.size(); i++)
        {
            CMenu menu = (CMenu)menuList.elementAt(i);
            Component[] items = menu.getMenuComponents();

            // user menus start with the add item and a separator
            int j = menuList == userMenus ? 2 : 0;

            while (items != null && j < items.length)
            {
                if ((menuItemName == null) || (menuItemName.equals(((CMenuItem)items[j]).getName())))
                    menu.remove(items[j]);

                j++;
            }
        }
    }

    /**
     * Empties the map and all menus. The user and native folder nodes are detached and nulled so
     * populateViews recreates them in order after the standard folder. The standard folder is kept
     * and only emptied, so it stays first in the tree.
     */
    private void clearViews()
    {
        viewsByName.clear();

        //Remove menu items from all context menus
        removeMenuItemsNamed(this.userMenus, null);
        removeMenuItemsNamed(this.nativeMenus, null);

        //Remove objects from tree
        if (userNode != null)
        {
            for (int i = userNode.getChildCount() - 1; i >= 0; i--)
                userNode.remove(i);

            rootNode.remove(userNode);

            userNode = null;
        }

        if (nativeNode != null)
        {
            for (int i = nativeNode.getChildCount() - 1; i >= 0; i--)
                nativeNode.remove(i);

            rootNode.remove(nativeNode);

            nativeNode = null;
        }

        if (standardNode != null)
        {
            for (int i = standardNode.getChildCount() - 1; i >= 0; i--)
                standardNode.remove(i);
        }
    }

    /**
     * Rebuilds the lists together with the user views cached for the current page.
     */
    private void repopulateViews()
    {
        populateViews(true);
    }

    /**
     * Steps must run in this order: clear, standard folder and its seven views, native views from
     * the controller, user folder, optional per-page user views, then tree update and broadcast. A
     * native view with no name is listed under its index, so the third unnamed view appears as
     * "2". Without native views every native menu is disabled.
     */
    private void populateViews(boolean addScopedUserViews)
    {
        if (!getPerformer().is3dPage())
            return;

        clearViews();

        // create & add nodes for standard views to root
        if (standardNode == null)
        {
            String standardViewsName = Resources.getText(getResourceText(
                "SMVIEW_STANDARD_VIEWS"));

            standardNode = addTreeNode(rootNode, standardViewsName);
            standardNode.setExpanded(true);
        }
        // populate the standard views list:
        ViewStateWrapper standardView = null;

        for (int i = 0; i < standardViewKeys.length; i++)
        {
            standardView = createStandardView(i);

            viewsByName.put(standardViewKeys[i], standardView);
            addTreeNode(standardNode, standardView);
        }

        PAN_VIEW camViews[] = getPerformer().getController().getViewNames();

        if ((camViews != null) && (camViews.length > 0))
        {
            // add node for native views to root
            if (nativeNode == null)
            {
                String nativeViewsName = Resources.getText(
                    getResourceText("IDS_SMVIEW_NATIVE_VIEWS"));

                nativeNode = addTreeNode(rootNode, nativeViewsName);
            }
            // make views on native menus enabled again
            for (int i = 0; i < camViews.length; i++)
            {
                String viewName = camViews[i].getName();

                if (viewName == null)
                    viewName = Integer.toString(i);

                ViewStateWrapper wrapper = ViewStateWrapper.forNative(viewName, camViews[i]);

                viewsByName.put(viewName, wrapper);

                for (int menuIndex = 0; menuIndex < nativeMenus.size(); menuIndex++)
                {
                    CMenu currentFrameMenu = (CMenu)nativeMenus.elementAt(menuIndex);

                    currentFrameMenu.setEnabled(true);

                    addMenuItem(currentFrameMenu, viewName, viewName, nativeMenuListener);
                }

                addTreeNode(nativeNode, wrapper);
                nativeNode.setExpanded(true);
            }
        }
        else
        {
            for (int i = 0; i < nativeMenus.size(); i++)
                ((CMenu)nativeMenus.elementAt(i)).setEnabled(false);
        }

        if (userNode == null)
        {
            String userViewsName = Resources.getText(getResourceText(
                "IDS_SMVIEW_USER_VIEWS"));
            userNode = addTreeNode(rootNode, userViewsName);
        }

        if (addScopedUserViews)
        {
            Vector custom = (Vector) pageViews.get(getPerformer().getPage());

            if (custom != null)
            {
                ViewStateWrapper wrapper = null;

                for (int i = 0; i < custom.size(); i++)
                {
                    wrapper = (ViewStateWrapper) custom.elementAt(i);

                    addViewEntry(wrapper);
                }
            }
        }

        // update
        viewTree.update();

        // broadcast the current view states
        this.broadcastViewState();
    }

    /**
     * Builds one of the "Standard" views from the model extents.
     *
     * @param viewID an <code>int</code> value
     * @return a <code>ViewStateWrapper</code> value
     */
    private ViewStateWrapper createStandardView(int viewID)
    {
        PAN_CtlPoint camera3 = new PAN_CtlPoint();
        PAN_CtlPoint targetTmp = new PAN_CtlPoint();
        PAN_CtlPoint upTmp = new PAN_CtlPoint();

        double modelMag = get3DController().getModelExtents().getRadius() * 6.0;

        switch (viewID)
        {
            case VIEW_TOP:
                camera3.setPoint(0.0, 0.0, modelMag);
                targetTmp.setPoint(0.0, 0.0, 0.0);
                upTmp.setPoint(-1.0, 0.0, 0.0);

                break;
            case VIEW_BOTTOM:
                camera3.setPoint(0.0, 0.0, -modelMag);
                targetTmp.setPoint(0.0, 0.0, 0.0);
                upTmp.setPoint(1.0, 0.0, 0.0);

                break;
            case VIEW_FRONT:
                camera3.setPoint(modelMag, 0.0, 0.0);
                targetTmp.setPoint(0.0, 0.0, 0.0);
                upTmp.setPoint(0.0, 0.0, 1.0);

                break;
            case VIEW_BACK:
                camera3.setPoint(-modelMag, 0.0, 0.0);
                targetTmp.setPoint(0.0, 0.0, 0.0);
                upTmp.setPoint(0.0, 0.0, 1.0);

                break;
            case VIEW_LEFT:
                camera3.setPoint(0.0, -modelMag, 0.0);
                targetTmp.setPoint(0.0, 0.0, 0.0);
                upTmp.setPoint(0.0, 0.0, 1.0);

                break;
            case VIEW_RIGHT:
                camera3.setPoint(0.0, modelMag, 0.0);
                targetTmp.setPoint(0.0, 0.0, 0.0);
                upTmp.setPoint(0.0, 0.0, 1.0);

                break;
            case VIEW_ISOMETRIC:
            default:
                // currently the default is ISOMETRIC
                camera3.setPoint(modelMag, modelMag, modelMag);
                // Scaling (m, m, m), whose length is m·√3, by √(1/3) puts the isometric camera at
                // distance m like the axis views: for m = 12 each coordinate becomes about 6.93.
                camera3.scale(Math.sqrt(0.3333333333333333));
                targetTmp.setPoint(0.0, 0.0, 0.0);
                upTmp.setPoint(0.0, 0.0, 1.0);

                break;
        }

        ViewState3D state = new ViewState3D(null);

        state.setCameraPosition(camera3);

        state.setCameraTargetPosition(targetTmp);

        state.setCameraUpDirection(upTmp);

        ViewStateWrapper wrapper = ViewStateWrapper.forStandard(Resources.getText(
            getResourceText(standardViewKeys[viewID])), state, viewID);

        return wrapper;
    }

    /**
     * Records the current extents, model transform, camera position, target, up direction,
     * modifiers and page into a new user view, so applying it later restores both camera and
     * display modifiers on the same page.
     */
    private ViewStateWrapper captureCurrentView(String viewName)
    {
        VueCamera cam = get3DController().getCamera();

        ViewState3D viewState = new ViewState3D(get3DController().getViewExtents(null));

        viewState.setModelTransform(cam.getModelTransform(null));

        viewState.setCameraPosition(cam.getCameraPosition(null));

        viewState.setCameraTargetPosition(cam.getCameraTargetPosition(null));

        viewState.setCameraUpDirection(cam.getCameraUpDirection(null));

        viewState.setModifiers(get3DController().getModifiers());

        viewState.setPage(getPerformer().getPage());

        ViewStateWrapper viewStateWrapper = ViewStateWrapper.forUser(viewName, viewState);

        return viewStateWrapper;
    }

    /**
     * Null wrappers or views are ignored. Native views are passed to the controller as is. User
     * views are skipped during a conflict; otherwise their modifiers are restored with the mask
     * 255 and the camera is animated. Any other kind has its camera set directly, the model
     * transform reset, and the view recentred and fitted, since standard views store only a
     * direction and distance.
     */
    private void applyView(ViewStateWrapper cv)
    {
        if ((cv == null) || (cv.getView() == null))
            return;

        if (cv.getKind() == SMActionViewViews.KIND_NATIVE)
            get3DController().setView((PAN_VIEW)cv.getView());
        else if (cv.getKind() == SMActionViewViews.KIND_USER)
        {
            //Can't apply views during conflict
            if (conflictInProgress)
                return;

            ViewState3D viewState = (ViewState3D) cv.getView();

            this.get3DController().setModifiers(viewState.getModifiers(),
                255);

            animateToViewState(viewState);
        }
        else
        {
            ViewState3D viewState = (ViewState3D) cv.getView();

            VueCamera cam = this.get3DController().getCamera();

            cam.setCameraPosition(viewState.getCameraPosition(), false);
            cam.setCameraTargetPosition(viewState.getCameraTargetPosition(), false);
            cam.setCameraUpDirection(viewState.getCameraUpDirection(), false);
            cam.setModelTransform(null, false);

            Vue3DController cntr = get3DController();

            cntr.recenter(true);
            cntr.zoomFit();
        }
    }

    /**
     * Schedules an animation job instead of jumping. It passes the transform that carries the
     * current model transform to the stored one (target times inverse of current), together with
     * start and end camera points and extents, and the current time as the animation start.
     */
    private void animateToViewState(ViewState3D viewState)
    {
        VueCamera cam = this.get3DController().getCamera();

        HMatrix initialMatrix = cam.getModelTransform(null);

        HMatrix initialInverse = new HMatrix(initialMatrix);
        initialInverse.invert();

        HMatrix targetTransform = viewState.getModelTransform();
        HMatrix modelTransform = targetTransform.mult(initialInverse);

        PAN_CtlRange initialRange = this.get3DController().getViewExtents(null);
        PAN_CtlRange targetRange = viewState.getViewExtents();

        PAN_CtlPoint initialPosition = cam.getCameraPosition(null);
        PAN_CtlPoint initialTarget = cam.getCameraTargetPosition(null);
        PAN_CtlPoint initialUp = cam.getCameraUpDirection(null);

        PAN_CtlPoint targetPosition = viewState.getCameraPosition();
        PAN_CtlPoint targetTarget = viewState.getCameraTargetPosition();
        PAN_CtlPoint targetUp = viewState.getCameraUpDirection();

        this.getPerformer().getRootJobGroup().add(new ViewStateAnimationJob(this, "View State Animation",
                System.currentTimeMillis(), initialPosition, targetPosition,
                initialTarget, targetTarget, initialUp, targetUp, cam,
                initialRange, targetRange, modelTransform, initialMatrix));
    }

    /**
     * Linear interpolation on each axis: from (0, 0, 0) to (10, 20, 30) with value 0.5 gives (5,
     * 10, 15); 0 returns the start and 1 the finish.
     */
    private PAN_CtlPoint interpolatePoint(PAN_CtlPoint start, PAN_CtlPoint finish, double value)
    {
        PAN_CtlPoint point = new PAN_CtlPoint();

        point.x = start.x + (finish.x - start.x) * value;
        point.y = start.y + (finish.y - start.y) * value;
        point.z = start.z + (finish.z - start.z) * value;

        return point;
    }

    /**
     * Items follow the Hashtable's enumeration order, not the order views were added. The menu is
     * always enabled here; callers use the returned count to decide whether a placeholder is
     * needed.
     */
    private int addViewsOfKind(CMenu menu, int kind, ActionListener listener)
    {
        int numAdded = 0;
        menu.setEnabled(true);

        Enumeration states = viewsByName.elements();

        ViewStateWrapper wrapper = null;

        while (states.hasMoreElements())
        {
            wrapper = (ViewStateWrapper)states.nextElement();

            if (wrapper.getKind() == kind)
            {
                addMenuItem(menu, wrapper.getName(), wrapper.getName(), listener);

                numAdded++;
            }
        }

        return numAdded;
    }

    /**
     * The item name is the lookup key used when items are removed, while the text is what is
     * shown; view items use the view name for both.
     */
    private CMenuItem addMenuItem(CMenu menu, String itemName, String itemText,
        ActionListener langListener)
    {
        CMenuItem menuItem = GUIFactory.createMenuItem();

        menuItem.setEnabled(true);
        menuItem.setName(itemName);
        menuItem.setText(itemText);

        if (langListener != null)
            menuItem.addActionListener(langListener);

        menu.add(menuItem);

        return menuItem;
    }

    /**
     * The parent link is set explicitly as well as by the add, because actionPerformed identifies
     * user views through getParentNode.
     */
    private CMutableTreeNode addTreeNode(CMutableTreeNode parent,
        Object userObj)
    {
        // create the new node

        CMutableTreeNode node = GUIFactory.createMutableTreeNode();
        ViewTreeObject obj = new ViewTreeObject(this, node, userObj);

        node.setUserObject(obj);
        // add node to parent
        parent.add(node);
        node.setParentNode(parent);

        return node;
    }

    private Vue3DController get3DController()
    {
        return getPerformer().getController().get3DController();
    }

    /**
     * Each call reads the resource again and splits it into its first three parts: display text,
     * icon path (converted to an icon) and hint text.
     */
    private final Object[] loadResourceParts(String resName)
    {
        StringBuffer resBuf = null;

        Object[] parts = new Object[3];

        // load resources for name, icon & hint
        resBuf = Resources.loadFrameStringBuffer(resName);

        parts[0] = Resources.nextPart(resBuf);

        // icon
        parts[1] = getIconFromPath(Resources.nextPart(resBuf));

        // hint text
        parts[2] = Resources.nextPart(resBuf);

        return parts;
    }

    private final String getResourceText(String resName)
    {
        return (String)loadResourceParts(resName)[0];
    }

    private final CIcon getResourceIcon(String resName)
    {
        return (CIcon)loadResourceParts(resName)[1];
    }

    private final Object[] getColumnTitles()
    {
        Object[] columnTitles = new Object[TREE_COLUMN_COUNT];

        String title = Resources.getText(getResourceText("IDS_SMVIEW_VIEWS"));

        columnTitles[0] = title;

        return columnTitles;
    }

    /**
     * Only runs in markup mode, and creates the two user-data tables on first use. The state is
     * added to the ViewStateTable, and its returned id is stored in a UserViewEntry under the view
     * name with the current page, so a second view with the same name replaces the earlier entry.
     */
    private void storeViewInMarkup(ViewStateWrapper vs)
    {
        MarkupBean markupBean = null;

        if (!getPerformer().isMarkupModeEnabled())
            return;
        else
        {
            markupBean = getMarkupBean();

            Markup activeMarkup = markupBean.getActiveMarkup();

            ViewStateTable viewStateTable = (ViewStateTable) activeMarkup.
                getUserData("ViewState");

            if (viewStateTable == null)
            {
                viewStateTable = new ViewStateTable();

                activeMarkup.setUserData("ViewState", viewStateTable);
            }

            int viewStateID = viewStateTable.addState((ViewState) vs.getView());

            Hashtable userViews = (Hashtable) activeMarkup.getUserData("UserView");

            if (userViews == null)
            {
                userViews = new Hashtable();

                activeMarkup.setUserData("UserView", userViews);
            }

            UserViewEntry entry = new UserViewEntry(vs.getName(),
                    getPerformer().getPage(), viewStateID);

            userViews.put(vs.getName(), entry);
        }
    }

    /**
     * The state id is read before the entry is removed, so the matching ViewState can be released
     * from the table afterwards. Missing tables or names end the call without change.
     */
    private void removeViewFromMarkup(String viewName)
    {
        if (!getPerformer().isMarkupModeEnabled())
            return;

        Markup activeMarkup = getMarkupBean().getActiveMarkup();

        Hashtable userViews = (Hashtable) activeMarkup.getUserData("UserView");

        if (userViews == null)
            return;

        UserViewEntry entry = (UserViewEntry) userViews.get(viewName);

        if (entry == null)
            return;

		int viewStateID = entry.getStateId();

        userViews.remove(viewName);

        ViewStateTable viewStateTable =
            (ViewStateTable) activeMarkup.getUserData("ViewState");

        if (viewStateTable != null)
            viewStateTable.release(viewStateID);
    }

    /**
     * Flags the active markup as modified so the user-view change is treated as unsaved markup
     * content.
     */
    private void markActiveMarkupModified()
    {
        if (!getPerformer().isMarkupModeEnabled())
            return;

        if (getPerformer().getMarkupBean() == null)
            return;

        Markup activeMarkup = getPerformer().getMarkupBean().
            getActiveMarkup();

        activeMarkup.setModified(true);
    }

    // accessors used by the helper classes of this action

    static PAN_CtlPoint accessInterpolatePoint(SMActionViewViews views, PAN_CtlPoint start, PAN_CtlPoint finish, double value)
    {
        return views.interpolatePoint(start, finish, value);
    }

    static Vue3DController access3DController(SMActionViewViews views)
    {
        return views.get3DController();
    }

    static CMenuItem[] accessPopupMenuItems(SMActionViewViews views)
    {
        return views.popupMenuItems;
    }

    static CTableTree accessViewTree(SMActionViewViews views)
    {
        return views.viewTree;
    }

    static String[] getPopupItemNames()
    {
        return popupItemNames;
    }

    static String accessResourceText(SMActionViewViews views, String resName)
    {
        return views.getResourceText(resName);
    }

    static Component accessGraphicSource(SMActionViewViews views)
    {
        return views.getPerformersGraphicSource();
    }

    static Hashtable accessViewsByName(SMActionViewViews views)
    {
        return views.viewsByName;
    }

    static ViewStateWrapper accessCaptureCurrentView(SMActionViewViews views, String viewName)
    {
        return views.captureCurrentView(viewName);
    }

    static void accessAddViewEntry(SMActionViewViews views, ViewStateWrapper view)
    {
        views.addViewEntry(view);
    }

    /**
     * Returns the live per-page table, so entries a caller adds here are what populateViews(true)
     * re-adds for that page.
     */
    static IntHashtable accessPageViews(SMActionViewViews views)
    {
        return views.pageViews;
    }

    static void accessStoreViewInMarkup(SMActionViewViews views, ViewStateWrapper view)
    {
        views.storeViewInMarkup(view);
    }

    static void accessMarkActiveMarkupModified(SMActionViewViews views)
    {
        views.markActiveMarkupModified();
    }

    static void accessBroadcastViewState(SMActionViewViews views)
    {
        views.broadcastViewState();
    }

    static Component accessGraphicSourceComponent(SMActionViewViews views)
    {
        return views.getPerformersGraphicSource();
    }

    static CMutableTreeNode accessUserNode(SMActionViewViews views)
    {
        return views.userNode;
    }

    static Component accessPerformersGraphicSource(SMActionViewViews views)
    {
        return views.getPerformersGraphicSource();
    }

    /**
     * Returns the live menu list; removing items through it changes the same menus this action
     * manages.
     */
    static Vector accessUserMenus(SMActionViewViews views)
    {
        return views.userMenus;
    }

    static void accessRemoveMenuItemsNamed(SMActionViewViews views, Vector menuList, String menuItemName)
    {
        views.removeMenuItemsNamed(menuList, menuItemName);
    }

    static void accessRemoveViewFromMarkup(SMActionViewViews views, String viewName)
    {
        views.removeViewFromMarkup(viewName);
    }

    static void accessApplyView(SMActionViewViews views, ViewStateWrapper view)
    {
        views.applyView(view);
    }

    static CMutableTreeNode accessStandardNode(SMActionViewViews views)
    {
        return views.standardNode;
    }

    static CMutableTreeNode accessNativeNode(SMActionViewViews views)
    {
        return views.nativeNode;
    }

    static CIcon accessResourceIcon(SMActionViewViews views, String resName)
    {
        return views.getResourceIcon(resName);
    }
}
