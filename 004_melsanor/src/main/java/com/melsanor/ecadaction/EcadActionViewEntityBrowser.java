package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.EntitySearchInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.dialogs.ProgressDialogController;
import com.melsanor.ecadaction.dialogs.BrowserDialog;
import com.melsanor.job.Job;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * This class creates the View Entity Browser action for VUE to use for
 * Electronics Actions.
 */

public class EcadActionViewEntityBrowser extends VueActionMultiMenu {
  /**
   * The action ID strings for this action.
   */
  private final static String[] ACTION_IDS = { "ECAD_VIEW_ENTITY_BROWSER" };

  /**
   * Set only by the initialization job once it has created the dialog, and reset to null on close
   * or on a cancelled load; choiceAction uses null to mean that no dialog is open.
   */
  BrowserDialog browserDialog = null;

  /**
   * Holds the page the design-wide search was started from; while it is not -1, page changes
   * inside the design keep the dialog open and move this value to the new page.
   */
  int searchPage = -1; // non-negative search page: all the design schematic
                       // pages are searched
  // -1 represents a single page search

  /**
   * Creates an instance of EcadActionViewEntityBrowser and used for receiving
   * VUE events.
   */
  public EcadActionViewEntityBrowser() {
    super(null, null, ACTION_IDS, null);
    setItemView((byte) 0, 3);
    setCollaborationEventListener(true);
    setViewListener(true);
  }

  /**
   * Selection was made. Starts the job that displays the entity browser
   * dialog, or closes the dialog if it is already open.
   */
  @Override
  public void choiceAction(int id) {
    if (browserDialog == null) {
      // The dialog is not built here: the job creates it later, so a second choice made before the
      // job has set browserDialog starts a second job.
      Job bij = new BrowserInitializationJob(this,
          "Entity Browser Initializing Panels");
      getPerformer().getRootJobGroup().add(bij);
    } else {
      // Closing the dialog reaches onDialogClosing, which clears browserDialog, so the next choice
      // opens a new dialog.
      browserDialog.close();
    }
  }

  /**
   * Load all the entity definitions for the schematic pages whose entities are
   * going to be searched
   * 
   * @param browserDialog
   *          the dialog providing the entity types to search
   * @return false if the user canceled the loading
   */

  final boolean loadEntitiesForSearch(BrowserDialog browserDialog) {
    ProgressDialogController pdc = new ProgressDialogController(getFrame(),
        "SEARCH_PROGRESS");
    try {
      Vue2DController controller = getPerformer().getController()
          .get2DController();
      // if designsearch is the search criteria; then search all the schematic
      // pages for the entities
      int[] designPages = controller.getCurrDesignSchPages();
      // Each design page advances the progress bar twice, once while its definitions load and once
      // while its entity lists load; with 3 pages the range is 0..6.
      int pdMultiplier = 2; // search + load
      int max = pdMultiplier * designPages.length;
      pdc.setMinMax(0, max);
      pdc.start();

      boolean canceled = false;
      // load the entities for all the design pages
      for (int i = 0; i < designPages.length; i++) {
        // Cancellation is checked before each page, so a page already being loaded always
        // finishes.
        canceled = pdc.isCanceled();
        if (canceled)
          break;
        controller.getEntityDefinitions(designPages[i]);
        pdc.setProgress(i + 1);
      }
      if (canceled) {
        return false;
      }
      // the entity types selected in the dialog have to be searched on all the
      // schematic design pages
      // get the entity types selected in the dialog
      String[] searchEntityTypes = browserDialog.getSearchEntityTypes();
      // The second pass continues from where the first stopped on the bar, at pageCount + i + 1,
      // so with 3 pages it moves from 3 up to 6.
      int pageCount = designPages.length;
      // force the entity lists of these types to load on each design page
      for (int i = 0; i < designPages.length && !pdc.isCanceled(); i++) {
        controller.forceEntityListLoad(designPages[i], searchEntityTypes);
        pdc.setProgress(pageCount + i + 1);
      }
    } finally {
      // The progress dialog is ended even if a load throws an exception, so it never stays on
      // screen.
      pdc.end();
    }
    // if still not cancelled; then we are good to start searching
    return !pdc.isCanceled();
  }

  /**
   * check only for the multiple design schematic page
   * 
   * @return true if more than one design schematic page exists
   */
  final boolean hasMultipleDesignPages() {
    // check for the multiple design schematic pages
    Vue2DController controller = getPerformer().getController().get2DController();
    // A null page array is treated the same as having only one page.
    int[] designPages = controller.getCurrDesignSchPages();
    // check whether any design pages are there
    if ((designPages == null) || (designPages.length <= 1)) {
      // no design schematic pages or one design exists
      return false;
    } else {
      return true;
    }
  }

  /**
   * On browser dialog closing notifies that the entity search is cleared and
   * drops the dialog.
   */
  @Override
  protected void onDialogClosing() {
    // Command 2 tells listeners, including remote participants, that the search is cleared;
    // browserDialog is nulled afterwards, so listeners still run while the old dialog is
    // referenced.
    notifyEntitySearchEvent(new EntitySearchInfo(2));
    browserDialog = null;
  }

  /**
   * Creates the model event and notifies the listeners
   * 
   * @param eventData
   *          the entity search data sent with the event
   */
  public void notifyEntitySearchEvent(Object eventData) {
    VueModelEvent event = new VueModelEvent(VueModelEvent.ONSEARCHENTITY,
        this, null, eventData);
    try {
      // A NullPointerException from the performer or broadcaster lookup is swallowed, so the
      // notification is then silently skipped.
      getPerformer().getVueEventBroadcaster().notifyListeners(event);
    } catch (NullPointerException ex) {
    }
  }

  /**
   * Process collaboration events if we're in collaboration and the view is
   * locked.
   */
  @Override
  public void onCollaborationEvent(CollaborationEvent event) {
    switch (event.getEvent()) {
    case CollaborationEvent.ONJOINSESSION:
    case CollaborationEvent.ONLEAVESESSION:
    case CollaborationEvent.ONGRANTCONTROL:
    case CollaborationEvent.ONLOCKUNLOCKVIEW:
      setEnabledByCurrentState();
      if (browserDialog != null) {
        browserDialog.setLocked(isInClbModeAndViewLocked());
      }
      break;
    // Remote search events are applied only while this view is locked in collaboration; command 1
    // opens, 2 closes, 3 opens and applies search info.
    case CollaborationEvent.ONREMOTEMODELEVENT:
      // remote entity search event: only handled when the view is locked
      if (isInClbModeAndViewLocked()) {
        // it can be get/clear/set entity events
        if (((RemoteModelEvent) event.getParameter()).getEvent() == RemoteModelEvent.ONSEARCHENTITY) {
          // extract the search parameters
          EntitySearchInfo searchResultsInfo = (EntitySearchInfo) ((RemoteModelEvent) event
              .getParameter()).getParameter();

          switch (searchResultsInfo.getCommand()) {
          case 1:
            // create the dialog if it is not already created
            if (browserDialog == null) {
              // open the dialog and set its lock state
              choiceAction(0);
              if (browserDialog != null) {
                browserDialog.setLocked(isInClbModeAndViewLocked());
              }
            }
            break;
          case 2:
            // it is a clear request
            // close the dialog if it is open
            if (browserDialog != null) {
              // choiceAction closes the dialog when one exists, which is why it serves as the
              // clear command here.
              choiceAction(0);
            }
            break;
          case 3:
            // open the dialog if it is not already open
            if (browserDialog == null) {
              choiceAction(0);
            }
            if (browserDialog != null) {
              // set the lock state first, then the search info
              browserDialog.setLocked(isInClbModeAndViewLocked());
              // The lock state is applied before the search info, so the dialog is locked by the
              // time the remote search is shown.
              browserDialog.setSearchInfo(searchResultsInfo);
            }

            break;
          default:
            break;
          }
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * If a new file is selected, the browser dialog is closed.
   */
  @Override
  public void onFileEvent(VueEvent event) {
    switch (event.getEvent()) {
    case 1:
      if (browserDialog != null) {
        browserDialog.close();
      }
      break;
    case 18:
      // preserve the entity search scope
      boolean isSearchPage = false;
      // A page change keeps the dialog open only for a design-wide search whose page is still one
      // of several design pages; otherwise the scope falls back to single-page mode.
      if (searchPage != -1) {
        int newSchPageNo = getPerformer().getPage();
        isSearchPage = isPageInSearchScope(searchPage, newSchPageNo);
        if (isSearchPage) {
          searchPage = newSchPageNo;
        } else {
          searchPage = -1;
        }
      }
      // close the dialog if the new page is out of the search scope
      if (!isSearchPage && (browserDialog != null)) {
        browserDialog.close();
      }
      setEnabledByCurrentState();
      break;
    case 6:
    case 16:
    case 19:
      // The action is disabled here without checking the current state; a later page change or
      // state event enables it again.
      setEnabled(false);
      break;
    default:
      break;
    }
  }

  /**
   * return the flag that indicates whether the searchPage is in the searchScope
   * 
   * @param searchPage
   *          the page the search was started from
   * @param newSchPageNo
   *          the newly selected page
   * @return true if the search page is one of several design schematic pages
   */
  private boolean isPageInSearchScope(int searchPage, int newSchPageNo) {
    // check for the multiple design schematic pages
    Vue2DController controller = getPerformer().getController().get2DController();
    int[] designPages = controller.getCurrDesignSchPages();
    boolean inScope = false;
    // Scope is decided by whether the old search page is in the design set; newSchPageNo is not
    // checked.
    if ((designPages != null) && (designPages.length > 1)) {
      for (int i = 0; i < designPages.length; i++) {
        if (designPages[i] == searchPage) {
          inScope = true;
          break;
        }
      }
    } else {
      // no or a single design schematic page: not in scope
      inScope = false;
    }
    return inScope;
  }

  /**
   * When various events are changed, this action needs to update its model and
   * its enabled status.
   */
  @Override
  public void onViewEvent(VueEvent event) {
    super.onViewEvent(event);
    switch (event.getEvent()) {
    case VueEvent.ONVIEWCHANGED:
      setEnabledByCurrentState();
      break;
    default:
      break;
    }
  }

  /**
   * Update the enabled status of the action based upon current state.
   */
  @Override
  protected void setEnabledByCurrentState() {
    if (isInClbModeAndViewLocked()
        || (getPerformer() instanceof CompareVueBean)) {
      setEnabled(false);

    } else {
      VueBean vueBean = getPerformer();

      setEnabled(vueBean.isEcadPage() && (vueBean.getBlock() == 0));
    }
  }

  /**
   * Returns the feature code associated with this action.
   */
  @Override
  protected int getFeature() {
    return 28;
  }

  /**
   * On conflict operation pre-setup, close the browser dialog.
   */
  @Override
  protected void onConflictOpPerforming(int operation) {
    if (browserDialog != null) {
      browserDialog.close();
    }
  }

}
