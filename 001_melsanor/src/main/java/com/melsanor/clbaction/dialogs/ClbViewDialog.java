package com.melsanor.clbaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.MarkupUpdater;
import com.melsanor.collaboration.ModelUpdater;
import com.melsanor.collaboration.RemoteViewEventHandler;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.dialogs.VueDialog;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FilteredEventBroadcaster;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelListener;

/**
 * This is the dialog window used for a shared view. It can display a
 * markup bean or a shared 3D graphical model.
 */
public class ClbViewDialog extends VueDialog implements ActionListener {
  
  /**
   * Stays null until initComponents creates the clone; every method that uses it must tolerate
   * null before then.
   */
  private VueBean sourceBean = null;
  private VueBean clonedBean = null;
  private VueFrame frame = null;
  private MarkupUpdater markupListener = null;
  private ModelUpdater modelListener = null;
  private RemoteViewEventHandler viewListener = null;

  /** 
   * Constructor.
   *
   * @param frame the parent frame.
   * @param newTitle the dialog title.
   * @param sourceBean the vue bean that this is a collaboration clone of.
   */
  public ClbViewDialog(VueFrame frame, String newTitle, VueBean sourceBean) {
    // Non-modal, so the parent frame stays usable while the shared view is open.
    super(frame);
    setModal(false);

    this.frame = frame;
    this.sourceBean = sourceBean;
    
    getContentPane().setLayout(new BorderLayout());
    buildMenuBar();
   
    setResizable(true);
    setLocation(50, 50);
    // Packs before the cloned bean is added; getPreferredSize always returns 400x300, so pack
    // yields that size here and again after the clone is added.
    pack();
    
    setTitle(newTitle);
  }
  
  public void onMarkupEvent(RemoteMarkupEvent event) {
    // Markup, view and model events are dropped while the dialog is hidden; a later
    // restoreCheckPoint replays them.
    if (markupListener != null && isVisible()) {
      markupListener.handleMarkupEvent(event);
    }
  }
  
  public void onStateEvent(RemoteStateEvent event) {
    // State events are forwarded even while hidden, unlike the other event kinds.
    if (markupListener != null) {
      markupListener.handleStateEvent(event);
    }
  }
   
  public void onViewEvent(RemoteViewEvent event) {
    if (viewListener != null && isVisible()) {
      viewListener.dispatchViewEvent(event, true);
    }
  }
  
  
  public void onModelEvent(RemoteModelEvent message) {
    if (modelListener != null && isVisible()) {
      modelListener.dispatchModelEvent(message);
    }
  }
  
  /**
   * Initializes the cloned bean and listeners if necessary.
   */
  public void initComponents() {
    // Safe to call repeatedly: each part is created only once, so the clone and listeners are
    // never replaced.
    if (getClonedBean() == null) {
      getContentPane().add(createClonedBean(sourceBean), BorderLayout.CENTER);    
      pack();
    }

    if (markupListener == null) {
      // All three collaborators share the source bean's collaboration bean; they are created after
      // the clone, which they are given through this dialog.
      markupListener = new MarkupBeanCollaborator(this, getCollaborationBean());
    }
    if (viewListener == null) {
      viewListener = new VueBeanSecondCollaborator(this, getCollaborationBean());
    }
    if (modelListener == null) {
      modelListener = new VueBeanCollaborator(this, getCollaborationBean());
    }
  }
  
  /**
   * Restores a collaboration check point on the cloned bean, using collaboration
   * events.
   *
   * @param clearAllMarkup if true, clears all markup before the markup
   *   events are restored.
   */
  public void restoreCheckPoint(boolean clearAllMarkup) {
    // Precondition: initComponents has run, otherwise viewListener, modelListener and
    // markupListener are null when the events below are dispatched.
    CheckPoint checkPoint = getCollaborationBean().getCheckPoint();
    ClbBeanID beanID = getCollaborationBean().getClbBeanID();
    // Returns without changes when there is no check point or it holds no page (-1) for this bean.
    if (checkPoint == null || checkPoint.getCurrentPage(beanID) == -1) {
      return;
    }
    // The page is set first, so that is3dPage below reflects the restored page and picks the
    // matching 2D or 3D options.
    getClonedBean().setPage(checkPoint.getCurrentPage(beanID));
    // Changing the page can install wheel listeners again, so they are cleared after every page
    // change.
    clearMouseWheelListeners(getClonedBean());
    getClonedBean().doLayout();
    RemoteEvent optionsEvent;
    //Restores the 2D or the 3D options.
    if (getClonedBean().is3dPage()) {
      optionsEvent = checkPoint.get3dOptionsRemoteEvent(beanID);
    } else {
      optionsEvent = checkPoint.get2dOptionsRemoteEvent(beanID);
    }
    if (optionsEvent != null) {
      viewListener.dispatchViewEvent((RemoteViewEvent) optionsEvent, true);
    }

    
    //Restores remote model view events.
    RemoteEvent[] modelViewEvents = checkPoint.getRemoteModelViewEvents(beanID);
    if (modelViewEvents != null) {
      for (int i = 0; i < modelViewEvents.length; i++) {
        if (modelViewEvents[i] instanceof RemoteViewEvent) {
          // Events with code 7001 are skipped during replay.
          if (modelViewEvents[i].getEvent() == RemoteViewEvent.ONPAGECHANGED) {
            continue;
          }
          viewListener.dispatchViewEvent((RemoteViewEvent) 
              modelViewEvents[i], true);          
        } else if (getClonedBean().is3dPage() && 
            modelViewEvents[i] instanceof RemoteModelEvent) {
          modelListener.dispatchModelEvent((RemoteModelEvent) 
              modelViewEvents[i]);
        }
      }
    }

    //Restores remote markup events.
    if (clearAllMarkup) {
      clearMarkup();
    }
    RemoteEvent[] markupEvents = checkPoint.getRemoteMarkupEvents(beanID);
    if (markupEvents != null) {
      for (int i = 0; i < markupEvents.length; i++) {
        // Every stored markup event is cast to RemoteMarkupEvent; any other type throws
        // ClassCastException.
        markupListener.handleMarkupEvent((RemoteMarkupEvent) markupEvents[i]);
      }
    }
    
  }
  
  /**
   * Removes all markup from the cloned bean.
   */
  public void clearMarkup() {
    if (getClonedBean() == null) {
      return;
    }
    MarkupLayer[] layers = 
      getClonedBean().getMarkupBean().getActiveMarkup().getLayers();
    // A null layer array is treated as empty.
    for (int i = 0; layers != null && i < layers.length; i++) {
      getClonedBean().getMarkupBean().removeMarkupEntities(layers[i]);
    }
  }
  
  /**
   * Get the filename of the graphical model displayed by the dialog.
   *
   * @return the filename of the graphical model displayed by the dialog.
   */
  public String getFileName() {
    // Returns null before initComponents or when the clone has no file info.
    if (getClonedBean() != null) {  
      PAN_CtlFileInfo fileInfo = getClonedBean().getFileInfo();
      if (fileInfo != null) {
        return fileInfo.getFileName();
      }
    }
    return null;
  }
  
  /**
   * Action listener.
   *
   *@param e the action event to be handled.
   */
  public void actionPerformed(ActionEvent e) {
    Object sourceObject = e.getSource();
    if (sourceObject instanceof CMenuItem) {
      // Items are matched by the names set in buildMenuBar; renaming an item there breaks this
      // dispatch.
      if (((CMenuItem) sourceObject).getName().equals("file_quit")) {
        close();
      } else if (((CMenuItem) sourceObject).getName().equals("options_bgcolor")) {
        // Does nothing before the clone exists.
        if (getClonedBean() == null) {
          return;
        }
        ColorChooserDialog dialog = new ColorChooserDialog(frame);
        if (clonedBean.is3dPage()) {
          dialog.setColor(clonedBean.getController().get3DController().getSettings().
            getOptionBackgroundColor());                      
        } else {
          dialog.setColor(clonedBean.getBackground());          
        }
        dialog.show();
        // The color is applied only when getResult is true; otherwise the current background is
        // kept.
        if (dialog.getResult()) {
          if (clonedBean.is3dPage()) {
            // A 3D page keeps its background in the 3D controller settings, not in the component
            // background.
            clonedBean.getController().get3DController().getSettings().
                       setOptionBackgroundColor(dialog.getColor());          
          } else {
            clonedBean.setBackground(dialog.getColor());
            // A 2D page must be regenerated for the new background to show.
            clonedBean.regenerate(true);
          }                                
        }
      } 
    }
  }
  
  /**
   * Called when the dialog closes. Performs clean up.
   */
  public void close() {
    // Failures in cleanup are only logged, so super.close always runs and the dialog still closes.
    try {
      if (getClonedBean() != null) {
        getClonedBean().destroy();
      }
      if (modelListener != null) {
        modelListener.detachModelListener();
      }
    } catch (Exception e) {
      Messages.error("Dialog dispose exception: " + e);
    }
    super.close();
  }
  
  /**
   * Gets the preferred size for this dialog.
   *
   * @return the preferred size.
   */
  public Dimension getPreferredSize() {
    return new Dimension(400, 300);
  }                    
 
  private VueBean getSourceBean() {
    return sourceBean;
  }

  private VueBean getClonedBean() {
    return clonedBean;
  }

  /**
   * Gets the collaboration bean that is associated with the source vue bean.
   *
   * @return the collaboration bean.
   */
  private CollaborationBean getCollaborationBean() {
    return getSourceBean().getCollaborationBean();
  }
  
  /**
   * Creates a Vue Bean from the given source bean.
   *
   * @param sourceBean the source bean.
   * @return a bean for the clone.
   */
  private VueBean createClonedBean(VueBean sourceBean) {
    // A pure 2D source gets a server clone; any source with a 3D page gets a client clone.
    if (!sourceBean.is2dAnd3dPages() && !sourceBean.is3dPage()) {
      clonedBean = sourceBean.createServerClone();
    } else {
      clonedBean = sourceBean.createClientClone(true);
    }
    // The clone gets its own broadcaster instead of sharing the source bean's.
    clonedBean.setVueEventBroadcaster(new FilteredEventBroadcaster());    
    clonedBean.setClientAreaToHeavyWeight(sourceBean.isClientAreaHeavyWeight());
    // Look-ahead is turned off, and both scrollbar policies use value 2, on the clone only.
    clonedBean.setLookAheadEnabled(false);
    clonedBean.setScrollbarPolicy(2);
    clonedBean.setDefaultScrollbarPolicy(2);
    // Wheel listeners are removed from the clone so wheel input does not act on the shared view.
    clearMouseWheelListeners(clonedBean);

    return clonedBean;
  }

  /**
   * Constructs the menus by adding action listeners to the menu items
   */
  private void buildMenuBar() {
    CMenuBar menu_bar = GUIFactory.createMenuBar();
    
    CMenu menu = createMenu("file_menu");
    configureButton(menu, Resources.loadFrameString("CLB_FILE"), null, null);
    CMenuItem itemq = GUIFactory.createMenuItem();
    itemq.setName("file_quit");
    configureButton(itemq, Resources.loadFrameString("CLB_FILE_QUIT"), null, null);
    itemq.addActionListener(this);
    menu.add(itemq);
    menu_bar.add(menu);
    
    menu = createMenu("options_menu");
    configureButton(menu, Resources.loadFrameString("CLB_OPTIONS"), null, null);
    CMenuItem item3 = GUIFactory.createMenuItem();
    item3.setName("options_bgcolor");
    configureButton(item3, Resources.loadDialogString("BGCOLOR"), null, null);
    item3.addActionListener(this);
    menu.add(item3);
    menu_bar.add(menu);   
    
    getRootPane().setCMenuBar(menu_bar);
  }
  
  /**
   * Generic button configuration method.
   *
   * @param button button to be configured.
   * @param name caption.
   * @param icon button icon (not used).
   * @param toolTipText button tool tip.
   */
  protected void configureButton(CAbstractButton button, String name, String icon, String toolTipText) {
    CKeyStroke accelerator = null;
    CIcon buttonIcon = null;
    String caption = null;
    int viewHotKey = 0;    
    // A null or empty name leaves caption null, so menu items keep their current text; a non-empty
    // name is trimmed and used as a resource key.
    if ((name != null) && (name.length() != 0)) {
      caption = Resources.getText(name.trim());
    }          
    if (buttonIcon != null) {
      button.setIcon(buttonIcon);
    }
    if (button instanceof CMenuItem) {
      if (accelerator != null) {
        ((CMenuItem) button).setAccelerator(accelerator);
      }
      if (caption != null) {
        button.setText(caption);
      }
      if (viewHotKey != 0) {
        button.setMnemonic((char) viewHotKey);
      }
    } else {
      if ((toolTipText != null) && !toolTipText.equals("")) {
        button.setToolTipText(toolTipText);
      }
      if (button instanceof CButton) {
        CBevelBorder bev_border =
          GUIFactory.createBevelBorder(1, Color.white, Color.lightGray, Color.black,
                                       Color.darkGray);
        ((CButton) button).setBorder(bev_border);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        if (buttonIcon == null) {
          button.setText(caption);
          if (viewHotKey != 0) {
            button.setMnemonic((char) viewHotKey);
          }
        }
      }
    }
  }
      
  /**
   * Creates and returns a CMenu
   *
   * @param title of the menu
   *
   * @return menu
   */
   private CMenu createMenu(String title) {
     CMenu view_menu = GUIFactory.createMenu();
     view_menu.setText(title);
     return view_menu;
   }
   
   /**
    * A null bean is ignored. Any Throwable from removing wheel listeners is only logged at debug
    * level 10, so it never stops the caller.
    */
   private void clearMouseWheelListeners(VueBean bean) {
     if (bean == null) {
       return;
     }
     bean.getMouseToolManager().reset();
     try {
      MouseWheelListener[] wheels = bean.getMouseWheelListeners();
      for (int i = 0; wheels != null && i < wheels.length; i++) {  
        bean.removeMouseWheelListener(wheels[i]);
      }                                  
    } catch (Throwable t) {
      Messages.debugMsg(10, "Failed to remove mouse wheel listeners or mouse wheel not supported!");
    }
   }

  /** Accessor for the model updaters of the cloned bean. */
  static VueBean peekClonedBean(ClbViewDialog dialog) {
    return dialog.getClonedBean();
  }
}
