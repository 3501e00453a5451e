package com.melsanor.ecadaction;

import com.melsanor.core.EntitySearchInfo;
import com.melsanor.dialogs.VueDialog;
import com.melsanor.ecadaction.dialogs.EntityBrowserDialog;
import com.melsanor.ecadaction.dialogs.ScopeDialog;
import com.melsanor.job.Job;

/**
 * Job that asks for the search scope and opens the entity browser dialog.
 */
class EntitySearchJob extends Job
{
  /** Browser that is searching for entities. */
  private final EcadActionViewEntityBrowser me;

  /**
   * @param curBrowser The browser that will do the searching.
   * @param jobname Name of the job.
   */
  EntitySearchJob(EcadActionViewEntityBrowser curBrowser,
      String jobname)
  {
    super(jobname);
    me = curBrowser;
  }

  /**
   * Ask for the search scope, notify that a search begins and show the browser dialog.
   */
  public void doWork()
  {
    // If the current design is multi-page, ask the user
    // for the search scope.
    boolean entireDesign = false;
    // Single-page designs skip the scope dialog, so the search stays on the current page.
    if (EcadActionViewEntityBrowser.isMultiPageDesign(me))
    {
      ScopeDialog scopeDlg = new ScopeDialog(me.getFrame());
      // The dialog starts from the saved profile choice, which defaults to the current page.
      scopeDlg.setEntireDesignScope(
          me.getFrame().getProfile().
              getBoolean("ECAD",
                         "ECAD_SEARCH_DESIGN",
                         false));
      scopeDlg.show();
      if (scopeDlg.isConfirmed())
      {
        // The choice is saved only when the dialog is accepted. Cancel leaves the profile
        // unchanged and opens no browser.
        entireDesign = !scopeDlg.isCurrentPageScope();
        me.getFrame().getProfile().addBoolean(
            "ECAD",
            "ECAD_SEARCH_DESIGN",
            entireDesign);
      }
      else
      {
        // the user cancelled the operation.
        return;
      }

    }

    // Set the page.
    EcadActionViewEntityBrowser.setSearchPage(me,
        (entireDesign ?
         me.getPerformer().getPage() : -1));

    // Create the dialog and mark whether it requires design-wide searches.
    EcadActionViewEntityBrowser.setBrowserDialog(me, new EntityBrowserDialog(
        me.getFrame(), me));
    // Design mode is set before the design-wide search runs.
    EcadActionViewEntityBrowser.getBrowserDialog(me).setDesignMode(entireDesign);

    if (entireDesign)
    {
      // A design-wide search runs before the dialog is shown. On failure no listener is added, no
      // event is sent and the dialog is not shown.
      if (!EcadActionViewEntityBrowser.runSearchOf(me, EcadActionViewEntityBrowser.getBrowserDialog(me)))
      {
        // Something went wrong, so ensure that we don't have a null
        // reference tucked away in some member variable.
        EcadActionViewEntityBrowser.setBrowserDialog(me, null);
        return;
      }
    }

    // Register the dialog with the browser.
    EcadActionViewEntityBrowser.addBrowserDialogListener(me,
        (VueDialog)EcadActionViewEntityBrowser.getBrowserDialog(me));

    // Notify that an entity search begins (search info type 1).
    EntitySearchInfo edaEntSearchInfo = new EntitySearchInfo(1);
    // The search event is sent before the dialog is shown.
    me.notifyEntitySearchEvent(edaEntSearchInfo);

    // Show the dialog.
    EcadActionViewEntityBrowser.getBrowserDialog(me).show();
  }
}
