/*
 * Adds a menu action that loads entity lists for the schematic pages of the current design and
 * opens an entity browser, keeping collaboration peers in step. choiceAction schedules an
 * EntitySearchJob on the root job group. That job reaches private state here through the static
 * accessors: it calls runSearch and stores the dialog and the search page. Locked peers react to
 * EntitySearchInfo commands, where 1 opens, 2 closes, and 3 opens if needed and applies the
 * search. Closing the dialog broadcasts command 2 and clears browserDialog, which the rest of the
 * class tests as its open flag.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.EntitySearchInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.dialogs.ProgressController;
import com.melsanor.dialogs.VueDialog;
import com.melsanor.ecadaction.dialogs.EntityBrowserDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * EcadActionViewEntityBrowser opens the entity browser dialog. Entity lists of the
 * current design's schematic pages are loaded with a cancellable progress dialog.
 *
 */
public class EcadActionViewEntityBrowser extends VueActionMultiMenu 
{
	/**
	 * List of IDs for menus connected with this action.
	 */
	private static final String[] entityBrowserMenuIds = 
	{
		"ECAD_VIEW_ENTITY_BROWSER"
	};
	
	/**
	 * Set through setBrowserDialog and cleared in onDialogClosing. choiceAction and the remote
	 * handlers treat a non-null value as an open browser.
	 */
	private EntityBrowserDialog browserDialog;
	
	/**
	 * Page the search was run for, or -1 when there is none. onFileEvent moves it to the newly
	 * active page while that page stays within the same design.
	 */
	private int searchPage;

	/**
	 * Creates instance of EcadActionViewEntityBrowser object.
	 */
	public EcadActionViewEntityBrowser()
	{
		super(null, null, entityBrowserMenuIds, null);
		browserDialog = null;
		searchPage = -1;
		setItemView((byte) 0, 3);		
		setCollaborationEventListener(true);
		setViewListener(true);
	}

	/**
	 * Schedules the browser initialization job, or closes the open browser dialog.
	 * 
	 * @param choiceIndex index of a menu ID.
	 */
	public void choiceAction(int choiceIndex)
	{
		if (browserDialog == null)
		{
			getPerformer().getRootJobGroup().add(new EntitySearchJob(this, "Entity Browser Initializing Panels"));
		}
		else
		{
			browserDialog.close();
		}
	}
	
	/**
	 * Makes two passes over the current design's schematic pages under one progress bar: the first
	 * reads entity definitions, the second forces entity-list loads for the dialog's search types.
	 * With 3 pages the range is 0 to 6, the first pass reports 1 to 3 and the second reports 4 to
	 * 6. Returns false if cancelled at any point, and the progress dialog is finished in every
	 * case.
	 */
	private boolean runSearch(EntityBrowserDialog browserDialog)
	{
		ProgressController progress = new ProgressController(getFrame(), "SEARCH_PROGRESS");
		try
		{
			Vue2DController vue2DController = getPerformer().getController().get2DController();
			int[] schPages = vue2DController.getCurrDesignSchPages();
			progress.setRange(0, 2 * schPages.length);
			progress.scheduleShow();
			
			boolean isCanceled = false;
			for (int i = 0; i < schPages.length; i++)
			{
				// A cancel stops the loop before the next page.
				isCanceled = progress.isCancelled();
				if (isCanceled)
				{
					break;
				}
				vue2DController.getEntityDefinitions(schPages[i]);
				progress.updateProgress(i + 1);
			}
			if (isCanceled)
			{
				return false;
			}
			
			String[] entityVariables = browserDialog.getSearchTypes();
			int progressPos = schPages.length;
			// A cancel here only stops the loop; the final return reports it.
			for (int i = 0; i < schPages.length && !progress.isCancelled(); i++)
			{
				vue2DController.forceEntityListLoad(schPages[i], entityVariables);
				progress.updateProgress(progressPos + i + 1);
			}
		}
		finally
		{
			progress.finish();
		}
		
		return !progress.isCancelled();
	}
	
	private boolean hasMultipleDesignPages()
	{
		Vue2DController controller = getPerformer().getController().get2DController();
		int[] schPages = controller.getCurrDesignSchPages();
		return schPages != null && schPages.length > 1;
	}
	
	protected void onDialogClosing()
	{
		// Command 2 is the close command that peers handle in onCollaborationEvent.
		notifyEntitySearchEvent(new EntitySearchInfo(2));
		browserDialog = null;
	}

	public void notifyEntitySearchEvent(Object param)
	{
		VueModelEvent e = new VueModelEvent(VueModelEvent.ONSEARCHENTITY, this, null, param);
		try
		{
			getPerformer().getVueEventBroadcaster().notifyListeners(e);
		}
		catch (NullPointerException npe)
		{
			
		}
	}
	
	public void onCollaborationEvent(CollaborationEvent event)
	{
		EntitySearchInfo params;
		switch (event.getEvent())
		{
		case CollaborationEvent.ONJOINSESSION:
		case CollaborationEvent.ONLEAVESESSION:
		case CollaborationEvent.ONGRANTCONTROL:
		case CollaborationEvent.ONLOCKUNLOCKVIEW:
			setEnabledByCurrentState();
			if (browserDialog != null)
			{
				browserDialog.setLocked(isInClbModeAndViewLocked());
			}
			break;
		case CollaborationEvent.ONREMOTEMODELEVENT:
			if (isInClbModeAndViewLocked() && ((RemoteModelEvent)event.getParameter()).getEvent() == RemoteModelEvent.ONSEARCHENTITY)
			{
				params = (EntitySearchInfo)((RemoteModelEvent)event.getParameter()).getParameter();
				switch (params.getCommand())
				{
				// Command 1 opens a browser when none is open. choiceAction only schedules a job,
				// so browserDialog may still be null right afterwards and is checked again.
				case 1:
					if (browserDialog == null)
					{
						choiceAction(0);
						if (browserDialog != null)
						{
							browserDialog.setLocked(isInClbModeAndViewLocked());
						}
					}
					break;
				// Command 2 closes the browser: with a dialog open, choiceAction toggles it shut.
				case 2:
					if (browserDialog != null)
					{
						choiceAction(0);
					}
					break;
				// Command 3 opens a browser if needed, then locks the dialog and copies the remote
				// search into it when one exists.
				case 3:
					if (browserDialog == null)
					{
						choiceAction(0);
					}
					if (browserDialog != null)
					{
						browserDialog.setLocked(isInClbModeAndViewLocked());
						browserDialog.applySearchInfo(params);
					}
					break;
				}
			}
			break;
		}
	}
	
	public void onFileEvent(VueEvent event)
	{
		if (event.getEvent() == VueEvent.ONACTIVEVIEW)
		{
			boolean samePage = false;
			// With no recorded search page, samePage stays false, so any open browser closes when
			// another view becomes active.
			if (this.searchPage != -1)
			{
				int currentPage = getPerformer().getPage();
				samePage = containsDesignPage(this.searchPage, currentPage);
				searchPage = samePage ? currentPage : -1;
			}
			if (!samePage && browserDialog != null)
			{
					browserDialog.close();
			}
			setEnabledByCurrentState();
		}
	}
	
	private boolean containsDesignPage(int basePage, int targetPage)
	{
		Vue2DController controller = getPerformer().getController().get2DController();
		int[] schPages = controller.getCurrDesignSchPages();
		if (schPages == null || schPages.length <= 1)
		{
			return false;
		}
		else
		{
			for (int i = 0; i < schPages.length; i++)
			{
				if (schPages[i] == basePage)
				{
					return true;
				}
			}
			return false;
		}
	}
	
	public void onViewEvent(VueEvent event)
	{
		super.onViewEvent(event);
		switch (event.getEvent())
		{
		case VueEvent.ONVIEWCHANGED:
			setEnabledByCurrentState();
			break;
		}
	}

	protected void setEnabledByCurrentState()
	{
		// Compare views and locked collaboration views never allow the browser.
		if (isInClbModeAndViewLocked() || getPerformer() instanceof CompareVueBean)
		{
			setEnabled(false);
		}
		else
		{
			VueBean vueBean = getPerformer();
			setEnabled(vueBean.isEcadPage() && vueBean.getBlock() == 0);
		}
	}
	
	protected int getFeature()
	{
		return 28;
	}

	protected void onConflictOpPerforming(int commandId)
	{
		if (this.browserDialog != null)
		{
			this.browserDialog.close();
		}
	}

	/**
	 * The static accessors below give EntitySearchJob access to private members of a given action.
	 */
	static boolean isMultiPageDesign(EcadActionViewEntityBrowser browser)
	{
		return browser.hasMultipleDesignPages();
	}

	static void setSearchPage(EcadActionViewEntityBrowser browser, int page)
	{
		browser.searchPage = page;
	}

	static void setBrowserDialog(EcadActionViewEntityBrowser browser, EntityBrowserDialog dialog)
	{
		browser.browserDialog = dialog;
	}

	static EntityBrowserDialog getBrowserDialog(EcadActionViewEntityBrowser browser)
	{
		return browser.browserDialog;
	}

	static boolean runSearchOf(EcadActionViewEntityBrowser browser, EntityBrowserDialog dialog)
	{
		return browser.runSearch(dialog);
	}

	static void addBrowserDialogListener(EcadActionViewEntityBrowser browser, VueDialog dialog)
	{
		browser.addDialogListener(dialog);
	}
}
