/*
 * Moves between the performer's multiple content items with first, previous, number, next and last
 * choices, using a 1-based index. choiceAction computes the target, clamps it to 1..size,
 * refreshes the navigation state and sets the index only if it changed. updateNavigation disables
 * and hides the whole action when there are fewer than two items, then hides any toolbar context
 * left with no visible children. A collaboration participant that is in session but not the
 * controller sees a count of 0, so navigation is hidden for it.
 */
package com.melsanor.vueaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CToolBar;
import com.melsanor.vueaction.dialogs.NumberEntryDialog;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Component;
import java.util.Enumeration;

public class VueActionViewMultiContent extends VueActionMultiMenu
  implements VueViewListener
{
  private static final int CHOICE_FIRST = 0;
  private static final int CHOICE_PREVIOUS = 1;
  private static final int CHOICE_NUMBER = 2;
  private static final int CHOICE_NEXT = 3;
  private static final int CHOICE_LAST = 4;
  private static final boolean DEFAULT_FLAG = false;
  private static final String[] menuKeys = { "VIEW_MULTICONTENT_FIRST", "VIEW_MULTICONTENT_PREV", 
    "VIEW_MULTICONTENT_NUM", "VIEW_MULTICONTENT_NEXT", 
    "VIEW_MULTICONTENT_LAST" };
  private static final String[] menuLabels = { "First", "Previous", "Number", 
    "Next", "Last" };
  private static final String viewKey = "VIEW_MULTICONTENT";
  
  public VueActionViewMultiContent()
  {
    super("VIEW_MULTICONTENT", null, viewKey, menuKeys, menuLabels);
    
    setCheckboxes(false);
    setItemView((byte)0, 1);
    setItemView((byte)1, 2);
    
    setCollaborationEventListener(true);
  }
  
  public void addViewToContext(Object view, String name)
  {
    super.addViewToContext(view, name);
    // Re-evaluated on each new context so the added view starts in the correct state.
    setEnabledByCurrentState();
  }
  
  private void updateNavigation(int current, int size)
  {
    // A size of 0 or 1 disables and hides the action, and the per-choice states are left
    // untouched.
    boolean isEnabled = size > 1;
    setEnabled(isEnabled);
    setVisible(isEnabled);
    if (isEnabled)
    {
      // Example: at 1 of 3, first and previous are off while next and last are on; at 3 of 3 this
      // is reversed.
      setEnabledChoice(0, current > 1);
      setEnabledChoice(1, current > 1);
      setEnabledChoice(2, isEnabled);
      setEnabledChoice(3, current < size);
      setEnabledChoice(4, current < size);
    }
    // This runs even when the action is disabled, so a toolbar emptied by the hiding is hidden
    // too, and it is shown again once any child is visible.
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements())
    {
      Object context = contexts.nextElement();
      if ((context instanceof CToolBar))
      {
        CToolBar bar = (CToolBar)context;
        boolean makeVisible = hasVisibleChild(bar);
        if (bar.isVisible() != makeVisible) {
          bar.setVisible(makeVisible);
        }
      }
    }
  }
  
  private boolean hasVisibleChild(CContainer c)
  {
    Component[] children = c.getComponents();
    // A null children array counts as having no visible child.
    for (int i = 0; (children != null) && (i < children.length); i++) {
      if (children[i].isVisible()) {
        return true;
      }
    }
    return false;
  }
  
  private void setContentIndex(int i)
  {
    getPerformer().setMultiContentIndex(i);
  }
  
  private int getContentIndex()
  {
    return getPerformer().getMultiContentIndex();
  }
  
  private int getContentSize()
  {
    return getPerformer().getMultiContentSize();
  }
  
  public void choiceAction(int choice)
  {
    int index = getContentIndex();
    int previousIndex = index;
    int size = getContentSize();
    switch (choice)
    {
    case 0: 
      index = 1;
      break;
    case 1: 
      index--;
      break;
    case 3: 
      index++;
      break;
    case 4: 
      index = size;
      break;
    case 2: 
      NumberEntryDialog dialog = 
        new NumberEntryDialog(getFrame(), "DOCUMENTNUMBER", 
        "GOTODOCUMENT", size);
      dialog.setNumber(index);
      dialog.show();
      if (dialog.getResult()) {
        // A cancelled dialog keeps the current index, so no switch happens.
        index = dialog.getNumber();
      }
      break;
    default:
      return;
    }
    // Example: size 4 with previous pressed at 1 gives 0 and is clamped to 1, while 9 from the
    // dialog becomes 4; with size 0 the result is 1.
    index = Math.max(Math.min(index, size), 1);
    updateNavigation(index, getContentSize());
    // The performer is only told about a real change of index.
    if (index != previousIndex) {
      setContentIndex(index);
    }
  }
  
  public void onCollaborationEvent(CollaborationEvent ce)
  {
    switch (ce.getEvent())
    {
    case 6: 
    case 7: 
    case 11: 
    case 19: 
    case 101: 
      setEnabledByCurrentState();
      break;
    case 18: 
      // Disables without touching visibility.
      setEnabled(false);
    }
  }
  
  protected void setEnabledByCurrentState()
  {
    int current = 0;
    int count = 0;
    if ((getPerformer() != null) && (getPerformer().getFileInfo() != null))
    {
      CollaborationBean collaborationBean = getPerformer().getCollaborationBean();
      // Real values are used outside a session or as the controller; otherwise the zeros hide
      // navigation.
      if ((collaborationBean == null) || 
        (!collaborationBean.isInSession()) || 
        (collaborationBean.isController()))
      {
        current = getContentIndex();
        count = getContentSize();
      }
    }
    updateNavigation(current, count);
  }
}
