/*
 * Navigates pages through previous, number and next choices and through an optional number field
 * shown in a toolbar. Every target goes through requestPage, which clamps it and queues a job on
 * the root job group; in a compare view that job sets pages on one or both sides. File, markup,
 * collaboration and state events re-evaluate or disable the action. register adds the state
 * listener on the frame's broadcaster and unregister removes it, so the two calls must be paired.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.vueaction.dialogs.NumberEntryDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueStateListener;
import com.melsanor.vueframe.CompareView;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

public class VueActionViewPage extends VueActionMultiMenu
  implements VueStateListener
{
  private static final int CHOICE_PREVIOUS = 0;
  private static final int CHOICE_NUMBER = 1;
  private static final int CHOICE_NEXT = 2;
  private static final int TEXT_COLUMNS = 10;
  private static final int FIELD_WIDTH = 55;
  private static final int FIELD_HEIGHT = 18;
  private static final String[] menuKeys = { "VIEW_PAGE_PREV", "VIEW_PAGE_NUM", 
    "VIEW_PAGE_NEXT" };
  private static final String[] menuLabels = { "Previous", "Number", "Next" };
  private static final String numberEntryTag = "NumberTextEntry";
  private static final String viewKey = "VIEW_PAGE";
  /**
   * One field is created for the first toolbar and then added to every toolbar whose name carries
   * the tag.
   */
  private CTextField numberField = null;
  
  public VueActionViewPage()
  {
    super("VIEW_PAGE", null, viewKey, menuKeys, menuLabels);
    setCollaborationEventListener(true);
    setMarkupListener(true);
  }
  
  public void register()
  {
    super.register();
    getFrame().getVueEventBroadcaster().addStateListener(this);
  }
  
  public void unregister()
  {
    super.unregister();
    getFrame().getVueEventBroadcaster().removeStateListener(this);
  }
  
  public void addViewToContext(Object view, String name)
  {
    // A name containing the tag marks where the field goes; the text before and after it, as cut
    // by getFlagsSubString, is registered as a normal view name when non-empty.
    int iNumberEntryTag = name.indexOf(numberEntryTag);
    if (iNumberEntryTag < 0)
    {
      super.addViewToContext(view, name);
    }
    else
    {
      String pageNameBeg = getFlagsSubString(name, 0, 
        iNumberEntryTag - 1, iNumberEntryTag - 1);
      if (!pageNameBeg.equals("")) {
        super.addViewToContext(view, pageNameBeg);
      }
      if ((view instanceof CToolBar)) {
        addNumberField((CToolBar)view);
      }
      iNumberEntryTag += numberEntryTag.length();
      String pageNameEnd = getFlagsSubString(name, iNumberEntryTag + 1, 
        name.length(), iNumberEntryTag);
      if (!pageNameEnd.equals("")) {
        super.addViewToContext(view, pageNameEnd);
      }
    }
  }
  
  private void addNumberField(CToolBar toolBar)
  {
    if (numberField == null)
    {
      // Only the first toolbar is registered as a context here, since later calls find the field
      // already created.
      registerContext(toolBar);
      numberField = GUIFactory.createTextField("");
      numberField.addActionListener(this);
      Font original = numberField.getFont();
      if (original != null) {
        numberField.setFont(new Font("SansSerif", original.getStyle(), 
          12));
      }
      // The field stays read-only until updatePageState finds paging enabled.
      numberField.setEditable(false);
      numberField.setColumns(10);
      Dimension d = new Dimension(55, 18);
      numberField.setMaximumSize(d);
    }
    toolBar.add(numberField);
  }
  
  public void removeViewFromContext(Object view)
  {
    if (((view instanceof CToolBar)) && (numberField != null)) {
      ((CToolBar)view).remove(numberField);
    }
    super.removeViewFromContext(view);
  }
  
  public void actionPerformed(ActionEvent event)
  {
    // Empty text and events from other sources go to the superclass handler.
    if ((event.getSource() == numberField) && (!numberField.getText().equals("")))
    {
      // In a locked collaboration view the entry is ignored and the typed text stays.
      if (isInClbModeAndViewLocked()) {
        return;
      }
      int currentPage = getCurrentPage();
      String numberString = numberField.getText();
      try
      {
        // Non-numeric text throws and is swallowed, so the field shows the current page again;
        // otherwise it shows the clamped target, e.g. 12 in a 10-page file shows 10.
        int number = Integer.parseInt(numberString);
        currentPage = requestPage(getPageCount(), currentPage, number);
      }
      catch (Exception e)
      {
      }
      numberField.setText(Integer.toString(currentPage));
    }
    else
    {
      super.actionPerformed(event);
    }
  }
  
  private int getCurrentPage()
  {
    if ((getFrame().getActiveView() instanceof CompareView)) {
      return ((CompareView)getFrame().getActiveView()).getCurrentPage();
    }
    return getPerformer().getPage();
  }
  
  private int getPageCount()
  {
    if ((getFrame().getActiveView() instanceof CompareView)) {
      return ((CompareView)getFrame().getActiveView()).getPageCount(getPerformer());
    }
    PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
    // With no file info the count is 0.
    return fileInfo != null ? fileInfo.getPagesNumber() : 0;
  }
  
  private void updatePageState(int currentPage)
  {
    int pages = getPageCount();
    // A negative count counts as paging; example: 1 page disables the action, while -1 enables it
    // once the page is loaded or the file type is 5.
    boolean isEnabled = ((pages > 1) || (pages < 0)) && 
      ((getPerformer().isPageLoaded()) || (getPerformer().getFileType() == 5));
    setEnabled(isEnabled);
    if (numberField != null)
    {
      numberField.setText(Integer.toString(currentPage));
      numberField.setEditable(isEnabled);
    }
    if (!isEnabled) {
      return;
    }
    // Example: at page 1 of 5, previous is off and next is on; with a negative count, next is
    // never turned off.
    setEnabledChoice(0, currentPage > 1);
    setEnabledChoice(2, (currentPage < pages) || (pages < 0));
    setEnabledChoice(1, isEnabled);
  }
  
  public void choiceAction(int choice)
  {
    if (isInClbModeAndViewLocked()) {
      return;
    }
    int currentPage = getCurrentPage();
    int page = currentPage;
    int pageCount = getPageCount();
    switch (choice)
    {
    case 0: 
      page = currentPage - 1;
      break;
    case 2: 
      page = currentPage + 1;
      break;
    case 1: 
      NumberEntryDialog dialog = new NumberEntryDialog(getFrame(), 
        "PGNUMBER", "GOTO", pageCount);
      dialog.setNumber(currentPage);
      dialog.show();
      if (dialog.getResult()) {
        page = dialog.getNumber();
      }
      break;
    default:
      return;
    }
    requestPage(pageCount, currentPage, page);
  }
  
  private int requestPage(int pageCount, int currentPage, int page)
  {
    // A count of 0 or less skips the upper clamp, but the lower bound of 1 always holds.
    if (pageCount > 0) {
      page = Math.min(page, pageCount);
    }
    page = Math.max(page, 1);
    // No job is queued when the target equals the current page.
    if (page != currentPage)
    {
      final int page0 = page;
      getPerformer().getRootJobGroup().add(new Job("Set Page")
      {
        public void doWork()
        {
          // The active view is checked when the job runs, not when it was queued.
          if ((VueActionViewPage.this.getFrame().getActiveView() instanceof CompareView))
          {
            CompareView compare = (CompareView)VueActionViewPage.this.getFrame().getActiveView();
            boolean isSynced = VueActionViewPage.this.getProfile().getBoolean("Options", "SynchronizePages", false);
            
            int leftPage = page0;int rightPage = page0;
            // Page counts are compared so that synced paging only applies when both sides have the
            // same number of pages.
            boolean isSamePageCount = compare.getFirstBean().getPagesNumber() == compare.getSecondBean().getPagesNumber();
            // Unless pages are synchronized, only the side of the current performer changes page
            if ((!isSynced) || (!isSamePageCount)) {
              if (compare.getFirstBean() == VueActionViewPage.this.getPerformer()) {
                // Example: if the performer is the first bean, this calls setPages(page0, -1).
                rightPage = -1;
              } else {
                leftPage = -1;
              }
            }
            compare.setPages(leftPage, rightPage);
          }
          else
          {
            VueActionViewPage.this.getPerformer().setPage(page0);
          }
        }
      });
    }
    return page;
  }
  
  public void onFileEvent(VueEvent ve)
  {
    switch (ve.getEvent())
    {
    // Events 1, 8 and 18 re-evaluate only when file info exists, while 6, 16 and 19 disable the
    // action.
    case 1: 
    case 8: 
    case 18: 
      if ((getPerformer() != null) && (getPerformer().getFileInfo() != null)) {
        setEnabledByCurrentState();
      }
      break;
    case 6: 
    case 16: 
    case 19: 
      setEnabled(false);
    }
  }
  
  public void onStateEvent(VueEvent ve)
  {
    switch (ve.getEvent())
    {
    case 9002: 
      // Number entry is re-enabled when the parameter is "PAGE_NOTLOADED", even if updatePageState
      // had disabled the action.
      if ("PAGE_NOTLOADED".equals(ve.getParameter()))
      {
        setEnabledChoice(1, true);
        return;
      }
    }
  }
  
  public void onMarkupEvent(VueEvent ve)
  {
    switch (ve.getEvent())
    {
    case 12000: 
    case 12001: 
      setEnabledByCurrentState();
    }
  }
  
  protected void enableAll()
  {
    // Compare beans are always disabled here; other performers are evaluated against the current
    // page.
    if ((getPerformer() instanceof CompareVueBean)) {
      setEnabled(false);
    } else {
      updatePageState(getCurrentPage());
    }
  }
}
