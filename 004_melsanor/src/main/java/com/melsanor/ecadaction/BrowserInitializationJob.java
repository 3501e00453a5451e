package com.melsanor.ecadaction;

import com.melsanor.core.EntitySearchInfo;
import com.melsanor.ecadaction.dialogs.BrowserDialog;
import com.melsanor.ecadaction.dialogs.SchematicPageChoiceDialog;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueMouseToolManager;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Subclass for running a job for the browser panel.
 */
class BrowserInitializationJob extends Job {

  final EcadActionViewEntityBrowser browser;

  /**
   * Standard constructor which will be creating an instance of object based on
   * the EcadActionViewEntityBrowser object and refers it as the browser
   * @param browser
   *          The browser action that acts as context for this job.
   * @param reason
   *          Descriptive string for why this job is running.
   */
  BrowserInitializationJob(EcadActionViewEntityBrowser browser,
      String reason) {
    super(reason);
    this.browser = browser;
  }

  /**
   * Runs a job of creating the browser dialog.
   */
  @Override
  public void doWork() {
    boolean creatingPanelForDesign = false;

    if (browser.hasMultipleDesignPages()) {
      SchematicPageChoiceDialog choiceDialog = new SchematicPageChoiceDialog(
          browser.getFrame());
      // The last choice the user made between design search and page search is remembered in the
      // profile and reused as the default next time.
      boolean selFlag = browser.getFrame().getProfile().getBoolean(
          "ECAD",
          "ECAD_SEARCH_DESIGN", false);      
      
      choiceDialog.setDesignSelected(selFlag);
      choiceDialog.show();
      // Cancelling the choice dialog creates nothing, so browserDialog stays null and the action
      // can be chosen again.
      if (choiceDialog.getResult() == false) {
        return;
      }
      // Design search is used only when the user did not pick the single page; with one page or
      // none it stays false and searchPage becomes -1.
      creatingPanelForDesign = !choiceDialog.isPageSelected();
      browser.getFrame().getProfile().addBoolean(
          "ECAD",
          "ECAD_SEARCH_DESIGN", creatingPanelForDesign);
    }
    browser.searchPage = creatingPanelForDesign ? browser.getPerformer().getPage()
        : -1;

    // instantiate the dialog
    browser.browserDialog = new BrowserDialog(browser.getFrame(), browser);

    // tell the dialog whether all the design pages are searched
    browser.browserDialog.setDesignSearch(creatingPanelForDesign);

    // when loading the entities of all the design pages, detach the mouse
    // listener and mouse motion listener of tool 2 meanwhile
    if (creatingPanelForDesign) {
      // The listeners of mouse tool 2 are removed while the design pages load so that no view
      // interaction runs during the load.
      VueMouseToolManager manager = browser.getPerformer().getMouseToolManager();
      MouseListener mouseListenerZE = manager
          .getMouseListener(2);
      MouseMotionListener mouseMotionListenerZE = manager
          .getMouseMotionListener(2);

      // Remove the mouse listener and motion listener from the mouse tool
      // manager
      if (mouseListenerZE != null) {
        manager.removeMouseListener(2,
            mouseListenerZE);
      }

      if (mouseMotionListenerZE != null) {
        manager.removeMouseMotionListener(
            2,
            mouseMotionListenerZE);
      }

      boolean success = false;
      // The finally block puts the listeners back even if loading throws or is cancelled.
      try {
        success = browser.loadEntitiesForSearch(browser.browserDialog);
      } finally {
        // restore the mouse listeners
        if (mouseListenerZE != null) {
          manager.setMouseListener(2,
              mouseListenerZE);
        }
        if (mouseMotionListenerZE != null) {
          manager.setMouseMotionListener(
              2, mouseMotionListenerZE);
        }
      }
      if (!success) {
        // return without firing any notifications
        browser.browserDialog = null;
        return;
      }
    }
    // add the dialog as the dialog listeners list
    browser.addDialogListener(browser.browserDialog);
    // fire the entity search notification before the dialog is shown
    EntitySearchInfo entitySearchInfo = new EntitySearchInfo(1);
    // Listeners are told a search began with command 1 before the dialog is shown.
    browser.notifyEntitySearchEvent(entitySearchInfo); // now the dialog
    // can be rendered

    GUIFactory.createUtilities().invokeLater(new Runnable() {
      // Showing the dialog is posted to the GUI utilities' invokeLater rather than done inside the
      // job.
      public void run() {
        browser.browserDialog.show();
      }
    });
  }
}
