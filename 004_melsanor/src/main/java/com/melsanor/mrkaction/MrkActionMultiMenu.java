package com.melsanor.mrkaction;

import com.melsanor.gui.CComponent;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;

/*-----------------------------------------------------------------------------
 * MrkActionMultiMenu contains abstract properties which can be used to manage
 *  subclasses. Specifically, references to MarkupBeans are limited to this
 *  class and its subclasses. Updates to the markup bean in subclasses
 *  should be done via updateData().
 */
public abstract class MrkActionMultiMenu extends VueActionMultiMenu implements MarkupEventListener {

  /*---------------------------------------------------------------------------
   * Creates a new MrkActionMultiMenu object.
   *
   * @param key    The key value of the properties.
   * @param choices A list of menu items to be included in the subMenu.
   */
  public MrkActionMultiMenu(String key, String label, String[] choices) {
    // The key doubles as the label, and label is passed on as the tool tip.
    this(key, key, label, choices, null);
  }

  /*---------------------------------------------------------------------------
   * Creates a new MrkActionMultiMenu object.
   *
   * @param key    The key value of the properties.
   * @param choices A list of menu items to be included in the subMenu.
   */
  public MrkActionMultiMenu(String key, String label, String[] choices, String[] iconNames) {
    this(key, key, label, choices, iconNames);
  }

  /*---------------------------------------------------------------------------
   * Creates a new MrkActionMultiMenu object.
   *
   * @param key     Menu item key (if resource file name can be obtained).
   * @param label   Menu item label (if resource file name can be obtained).
   * @param choices A list of menu items to be included in the subMenu.
   */
  public MrkActionMultiMenu(String key, String label, String toolTip,
                               String[] choices) {
    this(key, label, toolTip, choices, null);
  }

  /*---------------------------------------------------------------------------
   * Creates a new MrkActionMultiMenu action item.
   *
   * @param key     Menu item key (if resource file name can be obtained).
   * @param label   Menu item label (if resource file name can be obtained).
   * @param toolTip Menu item tool tip (if resource file name can be obtained).
   * @param choices A list of choices to be included in the multimenu item.
   * @param choiceNames The names of gif files for icons displayed on buttons,
   *                    menu items and combo boxes.
   */
  public MrkActionMultiMenu(String key, String label, String toolTip,
                               String[] choices, String[] choiceNames) {
    // The choice keys are also used as choice labels and tool tips.
    this(key, label, toolTip, choices, choices, choices, choiceNames);
  }

  /*---------------------------------------------------------------------------
   * Creates a new MrkActionMultiMenu action item.
   *
   * @param key     Menu item key (if resource file name can be obtained).
   * @param label   Menu item label (if resource file name can be obtained).
   * @param toolTip Menu item tool tip (if resource file name can be obtained).
   * @param choices A list of choices to be included in the multimenu item.
   */
  public MrkActionMultiMenu(String key, String label, String toolTip, String[] choices,
                            String[] choiceLabels, String[] choiceToolTips, String[] choiceNames) {
    super(key, label, toolTip, choices, choiceLabels, choiceToolTips, choiceNames);
    // Markup listening is requested at construction; register and unregister then attach and
    // detach the listener.
    setMarkupListener(true);
  }

  /**-------------------------------------------------------------------------
   * Adds this action to listeners to things such as selection changes.
   */
  @Override
  public void register() {
    super.register();
    setMarkupListening(true);
  }

  /**-------------------------------------------------------------------------
   * Removes this listener from listening to selection changes.
   */
  @Override
  public void unregister() {
    super.unregister();
    setMarkupListening(false);
  }

  /**-------------------------------------------------------------------------
   * A getter for the menu item components.
   * @return The components of this object.
   * @see  CComponent
   */

  CComponent[] getMenuChildren(Object source) {
    return super.getMenuChild(source);
  }

  /**-------------------------------------------------------------------------
   * Gets the current spec.
   * @return The current spec.
   */
  protected final MarkupEntitySpec getCurrentSpec() {
    MarkupEntitySpec spec = null;
    MarkupBean bean = getMarkupBean();
    if (bean == null) {
      Messages.debugMsg("no markup bean");
    } else {
      // The selected entity's spec wins; with nothing selected the bean's default spec, used for
      // new entities, is returned.
      MarkupEntity en = bean.selectionGetEntity();
      spec = null;
      if (en == null) {
        spec = bean.getMarkupEntitySpec();
      } else {
        spec = bean.getMarkupEntitySpec(en);
      }
    }
    return spec;
  }

  /**-------------------------------------------------------------------------
   * Applies the spec to the selection.
   * @param spec  A markup entity spec.
   */
  protected final void applySpec(MarkupEntitySpec spec) {
    MarkupBean bean = getMarkupBean();
    if (bean == null) {
      Messages.debugMsg("no markup bean");
    } else {
      // Without a markup bean the spec is not applied and only a debug message is logged.
      bean.selectionSetSpec(spec);
    }
  }

  /**-------------------------------------------------------------------------
   * Adds or removes the markup listening depending on the parameter.
   * @param addListener A flag to add or remove the listeners.
   * @return true if the listener is added or removed. false otherwise.
   */
  protected boolean setMarkupListening(boolean addListener) {
    boolean success = true;
    try {
      if (addListener) {
        // Add this action to listeners to things like selection changes.
        if (getMarkupBean() != null) {
          getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
        } else {
          success = false;
        }
      } else {
        // Remove this listener from listening to selection changes.
        getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
      }
    } catch (Exception ex) {
      success = false;
    }
    return success;
  }

  /**-------------------------------------------------------------------------
   * Checks whether the markup bean exists and has an active layer.
   *
   * @return true if there is an active layer, false otherwise.
   */
  protected boolean hasActiveLayer() {
    MarkupBean bean = getMarkupBean();
    // Both a missing bean and a bean without an active layer count as no active layer.
    if ((bean == null) || (bean.getActiveMarkupLayer() == null))
      return false;
    return true;
  }

  /**-------------------------------------------------------------------------
   * Updates the data of this menu.
   */
  public void updateData() {
    // Base version does nothing; subclasses override it to resync their choices.
    return;
  }

  /**-------------------------------------------------------------------------
   * Gets the spec when selection changes.
   * @param evt    The markup event.
   */
  public void onMarkupEvent(MarkupEvent evt) {
    int eventType = evt.getEvent();
    switch (eventType) {
    // Each of these events triggers a resync of the choices.
    case 3:
    case 4:
    case 5:
    case 16:
    case 19:
    case 22:
      updateData();
      break;
    case 6:
      // Event 6 carries the new action mode; 'D' disables the action and any other mode falls back
      // to the default enable rule.
      Character mode = (Character) evt.getParameter();
      if (mode.charValue() == 'D') {
        setEnabled(false);
      } else {
        boolean state = MrkActionAbstractMenu.getDefaultEnableValue(evt.getParameter());
        setEnabled(state);
        if (state) {
          updateData();
        }
      }
      break;
    default:
      break;
    }
  }

  /**-------------------------------------------------------------------------
   * converts a resource string name into the string specified in
   *  the resource file
   *
   * @return The localized string
   */
  protected static String localizedString(String resKey) {
    String localized = Resources.loadString(resKey);
    // Missing resources fall back to the key itself, so the result is never null.
    if (localized == null)
      localized = resKey;
    return localized;
  }

  @Override
  public void onMarkupEvent(VueEvent ve) {
    // A view event is handled like a view activation, re-attaching the listener and refreshing
    // enablement.
    viewActivated();
  }

  /**-------------------------------------------------------------------------
   * Starts listening to markup events and enables the action when a markup
   * bean is available.
   */
  @Override
  public void viewActivated() {
    setMarkupListening(true);
    // The action is enabled only while a markup bean is available.
    if (getMarkupBean() != null)
      setEnabled(true);
    else
      setEnabled(false);
  }

  /**-------------------------------------------------------------------------
   * Enables/disables the menu items depending on the MarkupBean availability.
   * If the MarkupBean is not available, disable the menu item.
   * If MarkupBean is available, use the default enable and disable rules.
   */
  @Override
  protected void setEnabledByCurrentState() {
    if (getMarkupBean() == null) {
      setEnabled(false);
    } else {
      super.setEnabledByCurrentState();
    }
  }

}
