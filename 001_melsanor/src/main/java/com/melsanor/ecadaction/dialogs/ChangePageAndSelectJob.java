package com.melsanor.ecadaction.dialogs;

import com.melsanor.job.Job;

import java.util.Vector;

/**
 * Job of the entity browser: goes to the page of the chosen entities, then selects them.
 */
class ChangePageAndSelectJob extends Job
{
  private final EntitySelectionListener listener;
  private final int page;
  private final Vector entities;

  ChangePageAndSelectJob(EntitySelectionListener listener, String name, int page, Vector entities)
  {
    super(name);
    this.listener = listener;
    this.page = page;
    this.entities = entities;
  }

  public void doWork()
  {
    EntityBrowserDialog owner = EntitySelectionListener.getOwner(listener);
    // The page changes first, so the selection is applied while the chosen entities' page is
    // current.
    EntityBrowserDialog.getTaskRunner(owner).setPage(page);
    EntitySelectionListener.applySelection(listener, entities);
  }
}
