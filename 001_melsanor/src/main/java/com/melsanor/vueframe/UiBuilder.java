/*
 * Turns a line-based ui definition into a menu bar, named RMB popup menus, toolbars and two status
 * bars, and can later strip and rebuild them. parseDefinition splits the text into non-blank lines
 * and passes one shared line tokenizer to buildMenu and buildToolBar. Those methods recurse
 * through BEGIN/END blocks and stop after reading their END line. Each registered container gets a
 * context type, and its recorded items, view names and permissions are kept in three tables keyed
 * by that container. Actions are created by reflection and cached in the manager's action map, and
 * the records let populateContainers replay what clearActions removed.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.CToolBarSeparator;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.AbstractVueAction;
import com.melsanor.vuebean.RMBTrigger;

import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class builds the UI for the VueFrame. It reads in a ui
 * definition and creates and registers all the various menu, toolbar
 * and status bar items.
 */
class UiBuilder 
{
  /**
   * Frame the actions and toolbars are bound to; replaced by setFrame and set to null by dispose.
   */
  private VueFrame         frame;
  /**
   * Supplies the class-name-to-action cache and the registered action list, both checked before an
   * action is created or registered.
   */
  private ViewBarManager   manager     = null;
  /**
   * Registered containers in registration order; a popup or menu is registered before the submenus
   * built inside it, and populateContainers rebuilds in this order.
   */
  private final Vector        containers   = new Vector(  );
  /**
   * Builder-wide set of distinct actions attached so far, which clearActions unregisters; not the
   * same as the per-container actions parameters below.
   */
  private final Vector        actions      = new Vector(  );
  /**
   * RMB popup menus by definition name; a repeated name replaces the earlier entry.
   */
  private final Hashtable     popupMenus   = new Hashtable( 11 );
  /**
   * Per-container ordered items: actions, separators, submenus and button menus. The view-name and
   * permission tables hold one entry per action only, in the same order.
   */
  private final Hashtable     containerActions = new Hashtable( 11 );
  private final Hashtable     containerViewNames = new Hashtable( 11 );
  private final Hashtable     containerPermissions = new Hashtable( 11 );
  private Vector        toolBars;
  private CMenuBar      menuBar;
  private CStatusBar    statusBar;
  private CStatusBar    clbStatusBar;
  /**
   * Only stored and returned; setting it changes no component.
   */
  private boolean       enabled;
  /**
   * Read once per status bar during parseDefinition, so it must be set before parsing to affect
   * them.
   */
  private boolean       visible;

  public UiBuilder( VueFrame frame, ViewBarManager manager ) 
  {
    this.frame   = frame;
    this.manager = manager;
  }

  /**
   * Builds the user interface of the <code>VueFrame</code> window based on the text of
   * a ui definition.
   */
  public synchronized void parseDefinition( String text )
  {
    toolBars = new Vector();
    CPopupMenu        popupMenu = null;
    CToolBar          toolBar   = null;
    Vector            viewNames;
    Vector            permissions;
    // Splitting on CR and LF drops blank lines; the nested builders advance this same tokenizer,
    // so the loop resumes after the block they consumed.
    StringTokenizer   st        = new StringTokenizer( text, "\r\n" );
    while( st.hasMoreTokens(  ) ) 
    {
      String           token       = st.nextToken(  );
      // Spaces, equals signs and commas all separate fields, so TOOLBAR=WEST,Top and TOOLBAR WEST
      // Top both give cmd TOOLBAR, name WEST, position Top. Tabs are not separators here, which is
      // why cmd is trimmed below.
      StringTokenizer  lineTokens  = new StringTokenizer( token, "= ," );
      String           cmd         = lineTokens.hasMoreTokens(  ) ? lineTokens.nextToken( ) : null;
      String           name        = lineTokens.hasMoreTokens(  ) ? lineTokens.nextToken( ) : null;
      String           position    = lineTokens.hasMoreTokens(  ) ? lineTokens.nextToken( ) : null;
      // A line made only of separators has no command and is skipped.
      if( cmd == null )
        continue;

      String cmd2 = cmd.toUpperCase().trim(  );
      if( cmd2.equals( "BEGIN" ) ) 
      {
        // The header must name UI; a mismatch is reported.
        if( !name.equals( "UI" ) )
          Messages.error( "ui defenition error" );
      } 
      else if( cmd2.equals( "MENUBAR" ) ) 
      {
        menuBar = GUIFactory.createMenuBar(  );
        // The menu bar is not registered and its top-level record vectors are thrown away; only
        // the POPUP menus beneath it are registered and recorded.
        buildMenu( st, menuBar, new Vector(  ), new Vector(  ), new Vector(  ) );
      } 
      else if( cmd2.equals( "RMB" ) ) 
      {
        popupMenu = GUIFactory.createPopupMenu(  );
        registerContainer( popupMenu, (byte) 2 );
        if( name == null )
          name = "";
        // An unnamed block is stored under the empty name; a repeated name replaces the earlier
        // map entry, but both menus stay registered.
        popupMenus.put( name, popupMenu );
        Vector actionVector = new Vector(  );
        viewNames = new Vector(  );
        permissions = new Vector(  );
        buildMenu( st, popupMenu, actionVector, viewNames, permissions );
        containerActions.put( popupMenu, actionVector );
        containerViewNames.put( popupMenu, viewNames );
        containerPermissions.put( popupMenu, permissions );
      } 
      else if( (cmd2.equals( "TOOLBAR" ) || cmd2.equals( "TABBEDPANETOOLBAR" )) && (name != null) ) 
      {
        // Reached only for named toolbars; a TOOLBAR line without a name matches no branch.
        toolBar = null;
        // Only WEST, EAST and SOUTH get the tabbed-pane variant; TABBEDPANETOOLBAR with any other
        // name falls back to a plain toolbar.
        if( cmd2.equals( "TABBEDPANETOOLBAR" ) && (name.equals( "WEST" ) || name.equals( "EAST" ) || name.equals( "SOUTH" )) )
          toolBar = GUIFactory.createTabbedPaneToolBar(frame);
        else
          toolBar = GUIFactory.createToolBar(frame);
        // The position becomes the toolbar's name through the frame-string lookup, falling back to
        // the raw text.
        if( position != null )
          toolBar.setName( frameString( position ) );
        registerContainer( toolBar, (byte) 1 );
        Vector actionVector = new Vector(  );
        viewNames = new Vector(   );
        permissions = new Vector(  );
        // WEST and EAST share orientation 1 with Y alignment 0; SOUTH and all other names use
        // orientation 0 with X alignment 0, and unrecognised names, including NORTH, are placed at
        // 'n'.
        if( name.equals( "WEST" ) ) 
        {
          toolBar.setPermanentOrientation( 1 );
          toolBar.setAlignmentY( 0.0f );
          toolBar.setPreferredLocation( 'w' );
        } 
        else if( name.equals( "EAST" ) ) 
        {
          toolBar.setPermanentOrientation( 1 );
          toolBar.setAlignmentY( 0.0f );
          toolBar.setPreferredLocation( 'e' );
        } 
        else if( name.equals( "SOUTH" ) ) 
        {
          toolBar.setPermanentOrientation( 0 );
          toolBar.setAlignmentX( 0.0f );
          toolBar.setPreferredLocation( 's' );
        } 
        else 
        {
          toolBar.setPermanentOrientation( 0 );
          toolBar.setAlignmentX( 0.0f );
          toolBar.setPreferredLocation( 'n' );
        }

        // Listed before its body is built.
        this.toolBars.addElement( toolBar );
        buildToolBar( st, toolBar, actionVector, viewNames, permissions );
        containerActions.put( toolBar, actionVector );
        containerViewNames.put( toolBar, viewNames );
        containerPermissions.put( toolBar, permissions );
      } 
      else if( cmd2.equals( "STATUSBAR" ) ) 
      {
        statusBar = GUIFactory.createStatusBar(  );
        registerContainer( statusBar, (byte) -1 );
        Vector actionVector = new Vector(  );
        viewNames = new Vector(  );
        permissions = new Vector(  );
        statusBar.setBorder( GUIFactory.createBevelBorder( 1, Color.lightGray, Color.gray ) );
        statusBar.setFloatable( false );
        buildToolBar( st, statusBar, actionVector, viewNames, permissions );
        // Takes the visible flag as it stands now; later setVisible calls do not touch the bar.
        statusBar.setVisible( visible );
        containerActions.put( statusBar, actionVector );
        containerViewNames.put( statusBar, viewNames );
        containerPermissions.put( statusBar, permissions );
      } 
      else if( cmd2.equals( "CLBSTATUSBAR" ) ) 
      {
        clbStatusBar = GUIFactory.createStatusBar(  );
        // Same steps as STATUSBAR, with context type -2 and its own field.
        registerContainer( clbStatusBar, (byte) -2 );
        Vector actionVector = new Vector(  );
        viewNames = new Vector(  );
        permissions = new Vector(  );
        clbStatusBar.setBorder( GUIFactory.createBevelBorder( 1, Color.lightGray, Color.gray ) );
        clbStatusBar.setFloatable( false );
        buildToolBar( st, clbStatusBar, actionVector, viewNames, permissions );
        clbStatusBar.setVisible( visible );
        containerActions.put( clbStatusBar, actionVector );
        containerViewNames.put( clbStatusBar, viewNames );
        containerPermissions.put( clbStatusBar, permissions );
      }
    }
  }

  /**
   * Records the container and assigns it the given context type.
   */
  public void registerContainer( CContainer container, byte containerType ) 
  {
    // Registration order is the order in which populateContainers and clearActions walk the
    // containers.
    this.containers.addElement( container );
    AbstractVueAction.setContextType( container, containerType );
  }

  /**
   * Load the specified class name
   */
  private AbstractVueAction loadAction( String className ) 
  {
    AbstractVueAction action = null;

    try 
    {
      if( action == null ) 
      {
        // Load the specific Action class
        Class  actionClass = null;
        if( actionClass == null ) 
        {
          // Prefixes map short names to packages, e.g. "VueOpen" loads
          // com.melsanor.vueaction.VueOpen; other names must be fully qualified.
          if( className.startsWith( "Vue" ) )
            actionClass = Class.forName( "com.melsanor.vueaction." + className );
          else if( className.startsWith( "Mrk" ) )         
            actionClass = Class.forName( "com.melsanor.mrkaction." + className );
          else if( className.startsWith( "SM" ) )          
            actionClass = Class.forName( "com.melsanor.smaction." + className );
          else if( className.startsWith( "Clb" ) )         
            actionClass = Class.forName( "com.melsanor.clbaction." + className );
          else if( className.startsWith( "Ecad" ) )         
            actionClass = Class.forName( "com.melsanor.ecadaction." + className );
          else 
          {
            actionClass = Class.forName( className );
          }
        }

        // Needs a public no-argument constructor; any failure, including a class that is not an
        // AbstractVueAction, is caught below and null is returned.
        action = (AbstractVueAction) actionClass.newInstance(  );
        // Cached under the name as written, so a later item naming the same class reuses this
        // instance through addAction's lookup.
        manager.getActions().put( className, action );
      }
    } 
    catch( Throwable thr ) 
    {
      // Throwable is caught so class loading and linkage errors are reported instead of ending the
      // parse.
      Messages.error( "Action class: " + className + " couldn't be loaded.", thr );
    }

    return action;
  }

  /**
   * Looks up (or loads) the action of the given class name, attaches it to the
   * component and records it together with its view name and permissions.
   */
  private void addAction( String className, String line, CComponent component, Vector actions, Vector vViewNames, Vector vPermissions ) 
  {
    AbstractVueAction action = null;

    // parse out viewName and permission(s); a line without a comma names neither
    String  s               = line.indexOf( "," ) < 0 ? "" : line.substring( line.indexOf( "," ) + 1, line.length(  ) );
    // For MENUITEM VueOpen,Main,PERM_HIDE, s is Main,PERM_HIDE, giving view name Main and
    // permissions PERM_HIDE; a third comma field is ignored, and several permissions share one
    // field separated by |.
    StringTokenizer  st      = new StringTokenizer( s, "," );
    String           viewName = "";
    if( st.hasMoreTokens(  ) )
      viewName = st.nextToken(  ).trim(  );

    String  permissions = "";
    if( st.hasMoreTokens(  ) )
      permissions = st.nextToken(  ).trim(  );

    action = (AbstractVueAction) manager.getActions().get( className );  // get action from action list
    if( action == null )    // if not in the list, they we will create a new one
      action = loadAction( className );

    if( action != null ) 
    {
      try 
      {
        action.setFrame( frame );
        action.setupPath( className );
        // this.actions is the builder-wide set, unlike the per-container actions parameter; each
        // action is added to it once.
        if( this.actions.indexOf( action ) == -1 )
          this.actions.addElement( action );
        // Registration happens once per manager action list, even when several containers use the
        // action.
        if( manager.getActionList().indexOf( action ) == -1 ) 
        {
          action.register(  );
          manager.getActionList().addElement( action );
        }
        // PERM_HIDE suppresses only the view; the permissions and the record are still kept, so
        // populateContainers applies the same check again.
        if( !isPermHidden( permissions ) )
          action.addViewToContext( component, viewName );
        action.addPermissions( permissions );
        // These three appends keep the view-name and permission vectors aligned with the action
        // entries that populateContainers walks.
        actions.addElement( action );
        vViewNames.addElement( viewName );
        vPermissions.addElement( permissions );
      } 
      catch( Throwable thr ) 
      {
        Messages.msg( "Error while adding object to context", thr );
      }
    } 

    // register RMB triggers
    if( action instanceof RMBTrigger ) 
    {
      // A null action fails the instanceof test, so a class that could not be loaded registers no
      // triggers.
      RMBTrigger trigger = (RMBTrigger) action;
      for( int i = 0; i < trigger.getNumContexts(  ); i++ ) 
      {
        frame.registerRmbTrigger( trigger, trigger.getPopupComponent( i ) );
      }
    }
  }

  private boolean isPermHidden( String perms ) 
  {
    boolean ret = hasToken( perms, "PERM_HIDE" );

    return ret;
  }

  private boolean hasToken( String params, String token ) 
  {
    // Tokens are compared exactly, without trimming, so "PERM_HIDE | X" does not match; a string
    // with no tokens gives false.
    StringTokenizer st = new StringTokenizer( params, "|" );

    while( st.hasMoreTokens(  ) )
      if( st.nextToken(  ).equals( token ) )
        return true;
    return false;
  }

  /**
   * Builds a menu object.
   */
  private void buildMenu( StringTokenizer st, CContainer parent, Vector actions, Vector vViewNames, Vector vPermissions ) 
  {
    // Running out of lines before END makes st.nextToken throw NoSuchElementException.
    String           line        = st.nextToken(  );
    StringTokenizer  lineTokens  = new StringTokenizer( line, " \t" );

    // The update clause re-tokenizes line, which the body has already advanced, so each pass reads
    // a new line. For BEGIN, MENUITEM VueOpen, END: BEGIN pulls the MENUITEM line into the same
    // pass, the item is added, then END is read and the loop ends.
    for( String cmd;  !(cmd = lineTokens.nextToken( ).toUpperCase( ).trim()).equals( "END" ); lineTokens = new StringTokenizer( line, ", \t" ) ) 
    {
      if( cmd.equals( "BEGIN" ) ) 
      {
        line       = st.nextToken(  );
        lineTokens = new StringTokenizer( line, ", \t" );
        cmd        = lineTokens.nextToken(  ).toUpperCase(  ).trim(  );
      }
      // Separate ifs instead of else-if let a command pulled in after BEGIN be handled in the same
      // pass; unrecognised commands do nothing.
      if( cmd.equals( "POPUP" ) ) 
      {
        // pop up menu object
        CMenu   menu = GUIFactory.createMenu( );
        // A submenu takes its parent's context type.
        registerContainer( menu, AbstractVueAction.getContextType( parent )  );
        Vector localActions = new Vector(  );
        Vector localViewNames = new Vector(  );
        Vector localPermissions = new Vector(  );
        // Submenus of menus and popups are recorded as items so populateContainers adds them back;
        // menu-bar children are not.
        if( !(parent instanceof CMenuBar) )
          actions.addElement( menu );

        // The uppercased name is mapped through the frame strings; its resource text then yields
        // the label and, when present, an icon path.
        String  menuName = frameString( lineTokens.nextToken( ).toUpperCase( ).trim(  ) );
        StringBuffer menuText = new StringBuffer( Resources.getText( menuName ) );
        menu.setText( Resources.nextPart( menuText ) );
        String path = Resources.nextPart( menuText );

        if( path != null ) 
        {
          CIcon icon = IconCache.loadIcon( path );
          if( icon != null )
            menu.setIcon( icon );
          else
            Messages.msg( "Unable to locate icon: \"" + path + "\"" );
        }
        menu.setMnemonic( Resources.getMnemonic( menuName ) );
        // Consumes the submenu's lines through its own END before attachment is decided.
        buildMenu( st, menu, localActions, localViewNames, localPermissions );
        // An empty submenu is left unattached, though it stays registered and its records are
        // stored.
        if( menu.getMenuComponentCount(  ) > 0 ) 
        {
          if( parent instanceof CMenuBar )
            ((CMenuBar) parent).add( menu );
          else if( parent instanceof CMenu )
            ((CMenu) parent).add( menu );
          else
            parent.add( (Component) menu );
        }
        containerActions.put( menu, localActions );
        containerViewNames.put( menu, localViewNames );
        containerPermissions.put( menu, localPermissions );
      }

      if( cmd.equals( "MENUITEM" ) ) 
      {
        String  className = lineTokens.nextToken(  ).trim(  );
        // The whole line is passed so addAction can read the view name and permissions after the
        // first comma.
        addAction( className, line, parent, actions, vViewNames, vPermissions );
      }

      if( cmd.equals( "SEPARATOR" ) ) 
      {
        Component[] children;
        int        last = 0;
        if( parent instanceof CMenu ) 
        {
          // A CMenu's items are read through its menu-component accessors instead of its direct
          // children.
          last     = ((CMenu)parent).getMenuComponentCount() ;
          children =  ((CMenu)parent).getMenuComponents();
        } 
        else 
        {
          last     = parent.getComponentCount(  );
          children = parent.getComponents(  );
        }

        // only add separators if the container is not empty and the last item isn't a separator
        if( (last > 0) && !(children[last - 1] instanceof CPopupMenuSeparator) ) 
        {
          CPopupMenuSeparator separator = GUIFactory.createPopupMenuSeparator();
          parent.add( (Component) separator );
          // Recorded as an item so populateContainers adds it back.
          actions.addElement( separator );
        }
      }
      line = st.nextToken(  );
    }
  }

  /**
   * Builds a toolbar object.
   */
  private void buildToolBar( StringTokenizer st, CContainer parent, Vector actions, Vector vViewNames, Vector vPermissions ) 
  {
    String lineRead = st.nextToken();
    StringTokenizer lineParsed = new StringTokenizer( lineRead, " \t" );

    // Same line-advancing loop as buildMenu, ending after this block's END line.
    for( String cmd;  !(cmd = lineParsed.nextToken( ).toUpperCase( ).trim(  )).equals( "END" ); lineParsed = new StringTokenizer( lineRead, ", \t" ) ) 
    {
      if( cmd.equals( "BEGIN" ) ) 
      {
        lineRead   = st.nextToken(  );
        lineParsed = new StringTokenizer( lineRead, ", \t" );
        cmd        = lineParsed.nextToken(  ).toUpperCase(  ).trim(  );
      }

      if( cmd.equals( "BUTTONPOPUP" ) )
      {
        // toolbar button with associated popup object
        String           s           = lineParsed.nextToken(  ).toUpperCase(  ).trim(  );
        // The orientation comes from the parent, which must be a CToolBar for this cast.
        CButtonMenu buttonMenu = GUIFactory.createButtonMenu( ((CToolBar)parent).getPermanentOrientation() );
        buttonMenu.setName( s );
        registerContainer( buttonMenu, (byte) 0 );
        Vector actionList = new Vector(  );
        Vector vLocalViewNames = new Vector(  );
        Vector vLocalPermissions = new Vector(  );
        // Recorded in the parent before its own items are built, so it keeps its place among the
        // toolbar's items.
        actions.addElement( buttonMenu );
        buildMenu( st, buttonMenu, actionList, vLocalViewNames, vLocalPermissions );

        if( buttonMenu.getMenuComponentCount(  ) > 0 ) 
        {
          if( parent instanceof CToolBar )
            ((CToolBar) parent).add( buttonMenu );
          else
            parent.add( (Component) buttonMenu );

          // Restores the index saved under BUTTONPOPUP_ plus the uppercased name, defaulting to
          // the current one; the listener added next saves each new choice under the same key.
          // Only attached, non-empty button menus get either.
          buttonMenu.setSelectedIndex( frame.getProfile().getInteger( "Options" , "BUTTONPOPUP_" + s   , buttonMenu.getSelectedIndex(  ) ) );
          buttonMenu.addListSelectionListener( new ButtonMenuListener( this, s ) );
        }
        containerActions.put( buttonMenu, actionList );
        containerViewNames.put( buttonMenu, vLocalViewNames );
        containerPermissions.put( buttonMenu, vLocalPermissions );
      }

      // PANE entries count as buttons only inside a status bar.
      if( cmd.equals( "BUTTON" ) || (cmd.equals( "PANE" ) && (parent instanceof CStatusBar)) ) 
      {
        String className = lineParsed.nextToken().trim();
        addAction( className, lineRead, parent, actions, vViewNames, vPermissions );
      }

      if( cmd.equals( "SEPARATOR" ) ) 
      {
        int last = parent.getComponentCount(  );
        Component[] children = parent.getComponents(  );

        // only add separators if toolbar is not empty and the last item isn't a separator
        if( (last > 0) && !(children[last - 1] instanceof CToolBarSeparator) ) 
        {
          CToolBarSeparator separator = GUIFactory.createToolBarSeparator(  );
          parent.add( (Component) separator );
          actions.addElement( separator );
        }
      }
      lineRead = st.nextToken(  );
    }
  }

  /**
   * @return collection of toolbars for the VueFrame
   */
  public Vector getToolBars(  ) 
  {
    // Null before the first parseDefinition and after dispose; each parse replaces it with a new
    // vector.
    return this.toolBars;
  }

  /**
   * @return menubar for the VueFrame
   */
  public CMenuBar getMenuBar(  ) 
  {
    return this.menuBar;
  }

  /**
   * @return popupmenu associated with name argument
   */
  public CPopupMenu getPopupMenu( String name ) 
  {
    CPopupMenu popupMenu = null;
    // Null for a name no RMB block used.
    popupMenu = (CPopupMenu) popupMenus.get( name );
    return popupMenu;
  }

  /**
   * @return statusbar for the VueFrame
   */
  public CStatusBar getStatusBar(  ) 
  {
    return this.statusBar;
  }

  /**
   * @return statusbar for the VueFrame
   */
  public CStatusBar getClbStatusBar(  ) 
  {
    return this.clbStatusBar;
  }

  /**
   * Completely detach a set of actions. At this point, the actions will
   * be logically disassociated from their associated menu and
   * menu item references.
   * It is important to note that each action might be attached to multiple menu items.
   */
  void clearActions(  ) 
  {
    CContainer  container;
    // Walks the builder-wide set; the per-container records are kept so populateContainers can
    // rebuild.
    Enumeration enumeration = actions.elements();

    // Reset brute force then clear vectors
    while( enumeration.hasMoreElements() )
    {
        AbstractVueAction action = null;
        try 
        {
            action = (AbstractVueAction)enumeration.nextElement();

            // unhook rmb triggers
            if(action instanceof RMBTrigger )
            {
                // Each popup component of a trigger is unhooked from the frame, matching the
                // registration in addAction and populateContainers.
                RMBTrigger trigger = (RMBTrigger)action;
                for(int i=0;i<trigger.getNumContexts();i++)
                    frame.unregisterRmbTrigger( trigger.getPopupComponent(i) );
            }
            action.removeViewFromAllContexts(  );
            action.unregister(  );
            manager.getActionList().removeElement( action );
        } 
        catch( Exception e ) 
        {
            // Failures are logged per action so the remaining actions are still detached.
            Messages.error( "Exception while removing action: " + action, e );
        }
    }
    actions.removeAllElements(  );

    // now reset the containers
    enumeration = containers.elements();
     // Empties every registered container; the containers vector itself is kept.
     while( enumeration.hasMoreElements() ) 
     {
      container = (CContainer) enumeration.nextElement();
      container.removeAll(  );
    }
  }

  /**
   * Disconnects the ui: drops the frame reference and empties the toolbars,
   * menubar and status bars.
   */
  public void dispose(  ) 
  {
    // Only the toolbars, menu bar and status bars are emptied and dropped; the containers vector
    // and the three record tables are kept, and getFrame now returns null.
    this.frame = null;
    if( this.toolBars != null ) 
    {
      Enumeration enumeration = this.toolBars.elements();
      while( enumeration.hasMoreElements() )
          ((CToolBar) enumeration.nextElement()).removeAll(  );
      this.toolBars.removeAllElements(  );
      this.toolBars = null;
    }
    if( this.menuBar != null )
      this.menuBar.removeAll(  );
    this.menuBar = null;
    if( this.statusBar != null )
      this.statusBar.removeAll(  );
    this.statusBar = null;
    if( this.clbStatusBar != null )
      this.clbStatusBar.removeAll(  );
    this.clbStatusBar = null;
  }

  /**
   * Set toolbar/menubar/statusbar enabled/disabled state.
   */
  public void setEnabled( boolean bEnabled ) 
  {
    this.enabled = bEnabled;
  }

  /**
   * @return true if menubar/toolbar/statusbar is enabled
   */
  public boolean isEnabled(  ) 
  {
    return this.enabled;
  }

  /**
   * Set toolbar/menubar/statusbar visible/not visible state
   */
  public void setVisible( boolean bVisible ) 
  {
    this.visible = bVisible;
  }

  /**
   * @return true if menubar/toolbar/statusbar is visible
   */
  public boolean isVisible(  ) 
  {
    return this.visible;
  }

  /**
   * (re)populate all containers
   */
  public void populateContainers(  ) 
  {
    Enumeration       enumeration = containers.elements();
    CContainer        container;
    Vector            actionVector;
    Vector            viewNameVector;
    Vector            permissionsVector;
    AbstractVueAction   action      = null;
    String            viewName    = null;
    Enumeration       e;
    Enumeration       e2;
    Enumeration       e3;
    Object            obj;

    while( enumeration.hasMoreElements() ) 
    {
      container = (CContainer) enumeration.nextElement();
      // Button menus keep their current children; other containers are emptied before their
      // recorded items are replayed.
      if( !(container instanceof CButtonMenu) )
        container.removeAll(  );

      // look up the recorded actions, view names and permissions of this container
      actionVector = (Vector) containerActions.get( container );
      viewNameVector = (Vector) containerViewNames.get( container );
      permissionsVector = (Vector) containerPermissions.get( container );
      
      action         = null;
      viewName       = null;
      String  permString = null;
      // The view-name and permission cursors advance only on action entries, matching how
      // addAction appended them, so separators and submenus do not shift them.
      e               = viewNameVector.elements();
      e2              = permissionsVector.elements();
      e3              = actionVector.elements();

      while( e3.hasMoreElements( ) ) 
      {
        obj              = e3.nextElement( );
        if( obj instanceof AbstractVueAction ) 
        {
          try 
          {
            action = (AbstractVueAction) obj;
            action.setFrame( frame );
            // Adds the action back to the builder-wide set and registers it again if clearActions
            // removed it from the manager list.
            if( actions.indexOf( action ) == -1 )
              actions.addElement( action );
            if( manager.getActionList().indexOf( action ) == -1 )
            {
              action.register(  );
              manager.getActionList().addElement( action );
            }
            // A missing view name becomes null instead of ending the walk.
            viewName = e.hasMoreElements(  ) ? (String) e.nextElement(   ) : null;
            permString = (String) e2.nextElement(  );
            if( !isPermHidden( permString ) )
              action.addViewToContext( container, viewName );
            action.addPermissions( permString );
            // register RMB triggers
            if( action instanceof RMBTrigger ) 
            {
              RMBTrigger trigger = (RMBTrigger) action;
              for( int i = 0; i < trigger.getNumContexts(  ); i++ )
                frame.registerRmbTrigger( trigger, trigger.getPopupComponent( i ) );
            }
          } 
          catch( Throwable th ) 
          {
            Messages.msg( "Error while adding view to context: " + action.getClass(  ).getName(  ), th );
          }
        } 
        else if( obj instanceof CPopupMenuSeparator ) 
        {
          // Separators, submenus and other recorded components are added back in their recorded
          // order.
          container.add( (Component) obj );
        } 
        else if( obj instanceof CToolBarSeparator ) 
        {
          container.add( (Component) obj );
        } 
        else if( obj instanceof CButtonMenu && container instanceof CToolBar )
        {
            // Button menus in toolbars go through the toolbar's own add, as when first built.
            CButtonMenu buttonMenu = (CButtonMenu) obj;
            ((CToolBar) container).add( buttonMenu );
        }
        else 
        {
          container.add( (Component) obj );
        }
      }
    }
  }

  /**
   * @param s key of the frame string
   * @return the frame string loaded for s, or s itself if none is found
   */
  private String frameString( String s ) 
  {
    String ret = Resources.loadFrameString( s );
    if( ret == null )
      ret = s;
    return ret;
  }

  /**
   * Rebinds the builder and passes the frame to each registered CToolBar; actions get the new
   * frame only when populateContainers or addAction next runs.
   */
  void setFrame( VueFrame f ) 
  {
    this.frame = f;
    Enumeration enumeration = containers.elements();
    while( enumeration.hasMoreElements() ) 
    {
      Object container = enumeration.nextElement();
      if( container instanceof CToolBar ) 
      {
        ((CToolBar) container).setFrame( f );
      }
    }
  }

  /**
   * Static accessor used by ButtonMenuListener; returns the current frame, which is null after
   * dispose.
   */
  static VueFrame getFrame( UiBuilder uiBuilder )
  {
    return uiBuilder.frame;
  }
}
