/*
 * Provides the Options menu action that lets the user edit viewer settings in either a tabbed
 * dialog or a category dialog, then applies only the changed settings to every open view. A single
 * Configuration field holds the settings last applied. Each dialog edits a copy of that field, and
 * on OK a background Job compares the copy with the field, pushes the differences to the beans,
 * writes the profile, asks for regeneration or repaint, and finally replaces the field with the
 * copy. Adding the first view queues an idle task that constructs a VueOptionsDialog through
 * invokeLater. A file event separately applies 3D settings read from the profile and may turn off
 * desktop composition.
 */
package com.melsanor.vueaction;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.Cancelable;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.dialogs.CategoryOptionsDialog;
import com.melsanor.dialogs.OptionPage;
import com.melsanor.ecadaction.dialogs.EcadOptionsPage;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.smaction.dialogs.SMOptionsPage;
import com.melsanor.util.DesktopCompositionUtil;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.ProductInfo;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.DesktopCompositionDialog;
import com.melsanor.vueaction.dialogs.VueOptionsDialog;
import com.melsanor.vueaction.dialogs.OptionsPageContent;
import com.melsanor.vueaction.dialogs.ProfileOptionsPage;
import com.melsanor.vueaction.dialogs.FontOptionsPage;
import com.melsanor.vueaction.dialogs.DisplayOptionsPage;
import com.melsanor.vueaction.dialogs.ViewOptionsPage;
import com.melsanor.vueaction.dialogs.GeneralOptionsPage;
import com.melsanor.vueaction.dialogs.EcadGeneralOptionsPage;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareView;
import com.melsanor.vueframe.FrameView;
import com.melsanor.vueframe.IdleTask;
import com.melsanor.vueframe.IdleTaskQueue;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Action class for configuration of Vue.
 **/
public class VueActionOptionsConfiguration extends VueActionMultiMenu {

	/**
	 * Baseline of the settings last applied. It is null until the first menu choice, created by
	 * syncConfiguration, and replaced whole at the end of applyConfiguration. Dialogs only ever
	 * edit copies of it, so it stays the reference for change detection.
	 */
	private Configuration configuration = null;

	// to make sure configuration dialog loading task is scheduled only once
	private boolean configLoadScheduled = false;

	/**
	 * Shared by all instances. disableDesktopComposition returns early unless it is -1, and within
	 * this class it is only read.
	 */
	private static int desktopCompositionState = -1;

	/**
	 * Enables the action once a view exists. Only the first call queues the dialog-loading idle
	 * task; configLoadScheduled makes later calls skip it.
	 */
	public void addViewToContext(Object view, String location) {
		super.addViewToContext(view, location);
		setEnabled(true);
		if (!configLoadScheduled) {
			Messages.debugMsg("Add configuration dialog loading idle task");
			IdleTaskQueue.getInstance().addTask(createConfigLoadTask());
			configLoadScheduled = true;
		}
	}

	/**
	 * Returns the task that loads the VueOptionsDialog in the background.
	 *
	 */
	private IdleTask createConfigLoadTask() {
		// The task removes itself from the queue as its first step so it is not executed again. It
		// then defers construction of the dialog through invokeLater, and the dialog it creates is
		// neither kept nor shown.
		IdleTask task = new IdleTask() {
			public void execute(Cancelable cancel) {
				IdleTaskQueue.getInstance().removeTask(this);
				GUIFactory.createUtilities().invokeLater(new Runnable() {
					public void run() {
						new VueOptionsDialog(getFrame());
					}
				});
			}
		};
		return task;
	}

	private static final String menuNames[] = {"OPTIONS_CONFIGURATION"};

	/**
	 * Default Constructor. Initializes the UI part of the Action.
	 */
	public VueActionOptionsConfiguration() {
		// Only the menu name array reaches the superclass. The calls that follow set up a single
		// item view without checkboxes or exclusion.
		super(null, null, menuNames, null);
		setItemView((byte) 0, 1);
		setCheckboxes(false);
		setExclusion(false);
	}

	/**
	 * Syncs up the configuration object with the player specific properties.
	 */
	private void syncConfiguration() {
		// If not created, create an empty one using the profile.
		if(configuration == null) {
			// Created once with its heavy-weight SM flag taken from the performer. The profile is
			// re-applied on every call, so the baseline reflects the current profile before a
			// dialog copies it.
			configuration = new Configuration(true, true);
			configuration.getSMConfiguration().setHeavyWeight(getPerformer().isClientAreaHeavyWeight());
		}
		configuration.setProfile(getPerformer().getProfile());
	}

	/**
	 * Overrides the superclass method to represent the logic of this multimenu.
	 *
	 */
	public void choiceAction(int choice) {
		// sync up the configuration first
		syncConfiguration();
		// Choice 0 opens the category dialog and returns. Any other choice builds the tabbed
		// VueOptionsDialog below.
		if (choice == 0) {
			showCategoryDialog();
			return;
		}
		// bring up the VueOptionsDialog
		VueOptionsDialog dlg = new VueOptionsDialog(getFrame());

		// Create pages based on the product info
		GeneralOptionsPage generalPage = new GeneralOptionsPage(dlg);
		// Pages edit this copy rather than the baseline, so cancelling leaves configuration
		// untouched and applyConfiguration can compare the two.
		Configuration tmpConfig = new Configuration(configuration);
		generalPage.setConfiguration(tmpConfig);
		generalPage.setReadOnly(isInClbModeAndViewLocked());
		// If the file info or its type cannot be obtained, the exception is swallowed and the page
		// is added without a file type set.
		try {
			generalPage.setFileType(getPerformer().getFileInfo().getType());
		} catch (Exception ex) {
			//ignore this
		}
		dlg.addPage(generalPage);

		// The SM page class is loaded by name and driven through reflection, so this code does not
		// depend on that class at compile time. Any failure, including a missing class, is caught
		// and the page is simply left out.
		if (getFrame().getProduct().isSMEnabled()
				|| getFrame().getProduct().isEcadEnabled()) {
			try {
				Class clz = Class.forName("com.melsanor.smaction.dialogs.SMOptions");
				Constructor constructor = clz.getConstructor(new Class[] {VueBasicDialog.class});
				Object smcPage = constructor.newInstance(new Object[] {dlg});
				Method method = clz.getMethod("setConfiguration", new Class[] {SMConfiguration.class});
				method.invoke(smcPage, new Object[] {tmpConfig.getSMConfiguration()});
				method = clz.getMethod("setReadOnly", new Class[] {boolean.class});
				method.invoke(smcPage, new Object[] {new Boolean(isInClbModeAndViewLocked())});
				dlg.addPage((OptionsPageContent)smcPage, getPerformer().is3dPage());
			} catch (Throwable t) {
				Messages.msg("3D not supported. ");
			}
		}

		// Records whether the full ECAD page loaded. The lighter EcadGeneralOptionsPage is then
		// added only as a fallback, when ECAD viewing is enabled.
		boolean ecadAdded = false;
		if (getFrame().getProduct().isEcadEnabled()) {
			try {
				Class clz = Class.forName("com.melsanor.ecadaction.dialogs.EcadOptions");
				Constructor constructor = clz.getConstructor(new Class[] {VueBasicDialog.class});
				Object ecadPage = constructor.newInstance(new Object[] {dlg});
				Method method = clz.getMethod("setConfiguration", new Class[] {EcadConfiguration.class});
				method.invoke(ecadPage, new Object[] {tmpConfig.getEcadConfiguration()});
				method = clz.getMethod("setReadOnly", new Class[] {boolean.class});
				method.invoke(ecadPage, new Object[] {new Boolean(isInClbModeAndViewLocked())});
				dlg.addPage((OptionsPageContent)ecadPage, getPerformer().isEcadPage());
				ecadAdded = true;
			} catch (Throwable e) {
				Messages.msg("Ecad not supported. ");
			}
		}

		if (!ecadAdded && getFrame().getProduct().isEcadViewEnabled()) {
			EcadGeneralOptionsPage ecadPage = new EcadGeneralOptionsPage(dlg);
			ecadPage.setEcadConfiguration(tmpConfig.getEcadConfiguration());
			ecadPage.setReadOnly(isInClbModeAndViewLocked());
			dlg.addPage(ecadPage);
		}

		dlg.show();

		// On OK, collects the beans of every open view: two for each CompareView and one for each
		// FrameView. CompareView is tested first, and views of neither type contribute nothing.
		if (dlg.getResult()) {
			Vector beanVector = new Vector();
			Enumeration views = getFrame().getViews().elements();
			while (views.hasMoreElements()) {
				Object fView = views.nextElement();
				if (fView instanceof CompareView) {
					CompareView cView = (CompareView)fView;
					beanVector.addElement(cView.getFirstBean());
					beanVector.addElement(cView.getSecondBean());
				} else if (fView instanceof FrameView) {
					beanVector.addElement(((FrameView)fView).getBean());
				}
			}
			final VueBean[]  beans = new VueBean[ beanVector.size() ];
			beanVector.copyInto( beans );
			// The apply step runs as a Job in the performer's root job group. Exceptions are
			// printed and dropped; in that case configuration keeps its old value, because the
			// final assignment in applyConfiguration is never reached.
			getPerformer().getRootJobGroup().add(new Job("Configuration") {
				public void doWork() {
					try {
						applyConfiguration(tmpConfig, beans);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Builds the category dialog from Display, View, the optional SM and ECAD pages, Font and
	 * Profile pages. All of them share one copy, tmpConfig, and the dialog reopens on the page
	 * last chosen.
	 */
	private void showCategoryDialog() {
		CategoryOptionsDialog dlg = new CategoryOptionsDialog(getFrame(), "CONFIG", "CATEGORY");
		CIcon icon = IconCache.loadIcon("tools_in_config_dialog_box.png");
		dlg.setIcons(icon, icon, null);
		Configuration tmpConfig = new Configuration(configuration);

		boolean readOnly = isInClbModeAndViewLocked();
		Vector vPages = new Vector();

		DisplayOptionsPage displayPage = new DisplayOptionsPage(dlg);
		displayPage.setConfiguration(tmpConfig);
		displayPage.setReadOnly(readOnly);
		vPages.addElement(displayPage);

		ViewOptionsPage viewPage = new ViewOptionsPage(dlg);
		viewPage.setConfiguration(tmpConfig);
		viewPage.setReadOnly(readOnly);
		vPages.addElement(viewPage);

		// Unlike choiceAction, this method reads availability from ProductInfo and constructs the
		// SM and ECAD pages directly, without reflection.
		if (ProductInfo.getInstance().isSMEnabled()
			|| ProductInfo.getInstance().isEcadEnabled()) {
			SMOptionsPage smPage = new SMOptionsPage(dlg);
			// Heavy-weight control is offered only when the applet's heavy-weight value, trimmed
			// and lower-cased, equals "auto". For example, " Auto " enables it, but "true" does
			// not.
			smPage.enableHeavyWeight(
				"auto".equals(getFrame().getApplet().getHeavyWeight().toLowerCase().trim()));
			smPage.setConfiguration(tmpConfig);
			smPage.setReadOnly(readOnly);
			vPages.addElement(smPage);
		}

		if (ProductInfo.getInstance().isEcadEnabled()) {
			EcadOptionsPage ecadPage = new EcadOptionsPage(dlg);
			ecadPage.setConfiguration(tmpConfig);
			ecadPage.setReadOnly(readOnly);
			vPages.addElement(ecadPage);
		}

		FontOptionsPage fontPage = new FontOptionsPage(dlg);
		fontPage.setConfiguration(tmpConfig);
		fontPage.setReadOnly(readOnly);
		vPages.addElement(fontPage);

		ProfileOptionsPage profilePage = new ProfileOptionsPage(dlg);
		profilePage.setConfiguration(tmpConfig);
		profilePage.setReadOnly(readOnly);
		vPages.addElement(profilePage);

		OptionPage[] pages = new OptionPage[vPages.size()];
		vPages.copyInto(pages);
		dlg.setPages(pages);

		// The key holds the title of the page selected at the last OK. The empty default means no
		// page is preselected, and a title that matches no page is ignored.
		String currentOptionPage = getPerformer().getProfile().getString("Options", "CURRENTOPTIONPAGE", "");
		if(!currentOptionPage.equals("")) {
			OptionPage page = findOptionPage(pages, currentOptionPage);
			if(page != null)
				dlg.setSelectedPage(page);
		}
		
		dlg.show();

		if (dlg.getResult()) {
			// Saves the selected page's title so the next opening starts on that page. This
			// happens only when the user confirms.
			OptionPage page = dlg.getSelectedPage();
			getPerformer().getProfile().addString("Options", "CURRENTOPTIONPAGE", page.getTitle());
			Vector beanVector = new Vector();
			Enumeration views = getFrame().getViews().elements();
			while (views.hasMoreElements()) {
				Object fView = views.nextElement();
				if (fView instanceof CompareView) {
					CompareView cView = (CompareView)fView;
					beanVector.addElement(cView.getFirstBean());
					beanVector.addElement(cView.getSecondBean());
				} else if (fView instanceof FrameView) {
					beanVector.addElement(((FrameView)fView).getBean());
				}
			}
			final VueBean[]  beans = new VueBean[ beanVector.size() ];
			beanVector.copyInto( beans );
			getPerformer().getRootJobGroup().add(new Job("Configuration") {
				public void doWork() {
					try {
						applyConfiguration(tmpConfig, beans);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Depth-first search by title: each page is checked before its children, and the first match
	 * anywhere ends the search. Example: for pages [Display, View with child Grid] and the title
	 * "Grid", Display fails, View fails, the recursion into View's children returns Grid, and the
	 * loop breaks. Returns null when nothing matches.
	 */
	private OptionPage findOptionPage(OptionPage[] pages, String title) {
		
		OptionPage op = null;
		for (int i = 0; i < pages.length; i++) {
			if(pages[i].getTitle().equals(title)) {
				op = pages[i];
				break;
			}
			OptionPage[] children = pages[i].getChildren();
			if(children != null)
				op = findOptionPage(children, title);
			if(op != null)
				break;
		}
		return op;
	}

	/**
	 * Returns at once when the edited copy equals the baseline. Otherwise every change flag is
	 * computed against the old baseline first. Each group of settings is then pushed to the beans,
	 * the profile is updated, and the beans are notified and regenerated or redrawn. Only at the
	 * very end does tmpConfig become the baseline.
	 */
	private void applyConfiguration(Configuration tmpConfig, VueBean[] beans) {
		if (configuration.equals(tmpConfig)) {
			return;
		}

		// is3dPage is read once. It decides whether SM settings are pushed to the 3D controller,
		// and when true it suppresses the final regenerate or redraw step.
		boolean bOld3dPage = getPerformer().is3dPage();
		boolean doNotifyEvent3DUpdate = false;
		boolean doNotifyEventEcadUpdate = false;
		SMConfiguration tmpSMConfig = tmpConfig.getSMConfiguration();
		EcadConfiguration tmpEcadConfig = tmpConfig.getEcadConfiguration();
		BackgroundColorConfiguration tmpColorConfig = tmpConfig.getBackColorConfiguration();

		/* Save current selections for changes made */
		boolean bSMConfigChanged = !configuration.hasSameSMConfiguration(tmpSMConfig);
		boolean bEcadConfigChanged = !configuration.hasSameEcadConfiguration(tmpEcadConfig);
		boolean bVectorConfigChanged = !configuration.hasSameVectorConfig(tmpConfig);
		boolean bBaseFontConfigChanged = !configuration.hasSameBaseFontConfig(tmpConfig);
		boolean bBgColorConfigChanged = !configuration.hasSameBgColorConfiguration(tmpColorConfig);

		// An SM change always marks the profile update for a 3D event. The 3D settings themselves
		// are applied only when the page is 3D.
		if (bSMConfigChanged) {
			doNotifyEvent3DUpdate = true;
			if (bOld3dPage) {
				applySmConfiguration(tmpSMConfig);
			}
		}

		// doRegen asks for a full regeneration and takes precedence over doRepain, which only
		// invalidates and redraws. doRegenNrMode is passed to regenerate and is cleared only by a
		// base font change on file types 4, 5 or 6.
		boolean doRegen = false;
		boolean doRepain = false;

		boolean doRegenNrMode = true;
		
		PAN_CtlFileInfo fInfo = getPerformer().getFileInfo();
		// Type 0 is used when there is no file info, so none of the type-specific branches below
		// run.
		int iType = 0;
		if (fInfo != null)
			iType = fInfo.getType();

		Color oldBackColor = configuration.getBackColorConfiguration().getColorForFile(fInfo);
		Color newBackColor = tmpConfig.getBackColorConfiguration().getColorForFile(fInfo);
		// A background color change is applied to each bean immediately and also marks a redraw.
		if (!oldBackColor.equals(newBackColor)){
			doRepain = true;
			for (int i = 0; i < beans.length; i++) {
				beans[i].setBackground(newBackColor);
				beans[i].repaint();
			}
		}

		boolean oldbflag = configuration.isForceToBlackEnabled();
		boolean newbflag = tmpConfig.isForceToBlackEnabled();
		if (newbflag != oldbflag) {
			doRepain = true;
			for (int i = 0; i < beans.length; i++) {
				// The force-to-black flag is pushed by enabling or disabling the mode bits 8388864
				// on each bean.
				beans[i].enableModes(8388864, newbflag);
			}
		}

		boolean oldLflag = configuration.isLookAheadEnabled();
		boolean newLflag = tmpConfig.isLookAheadEnabled();
		// Look-ahead is pushed to the beans but does not by itself cause a repaint or a
		// regeneration.
		if(newLflag != oldLflag) {
			for (int i = 0; i < beans.length; i++) {
				beans[i].setLookAheadEnabled(newLflag);
			}
		}
		
		// An anti-aliasing change only marks a repaint; the beans are not handed the new value
		// here.
		if(tmpConfig.getDisabledAntiAliasing() != configuration.getDisabledAntiAliasing()){
			doRepain = true;
		}

		// Every bean receives the mapped base font. Regeneration is requested only for file types
		// 4, 5 and 6.
		if (!configuration.hasSameBaseFontConfig(tmpConfig)) {
			for (int i = 0; i < beans.length; i++) {
				String mappedFont = tmpConfig.getMappedBaseFont();
				beans[i].setBaseFont(mappedFont);
			}

			if (iType == 5
				|| iType == 4
				|| iType == 6) {
				doRegen = true;
				doRegenNrMode = false;
			}
		}

		// For file type 2, only the low seven bits of the options decide whether anything changed.
		// When they differ, the full options value is sent together with a mask that complements
		// its lower 16 bits. For example, options 0x0005 give the mask 0xfffa.
		if (iType == 2) {
			if ((configuration.getOptions() & 0x7f) != (tmpConfig.getOptions() & 0x7f)) {
				int options = tmpConfig.getOptions();
				int mask = options ^ 0xffff;
				for (int i = 0; i < beans.length; i++)
					beans[i].enableOptions(options, mask);
				doRegen = true;
			}
		}else if(iType == 1){
			// For file type 1, a raster property that changes to 1 zooms to fit; a change to any
			// other value sets the zoom to 100.
			int newMode = tmpConfig.getRasterProperty();
			int oldMode = configuration.getRasterProperty();
			if(oldMode != newMode){
				if(newMode == 1){
					getPerformer().getController().zoomFit();
				} else {
					getPerformer().setZoom(100.0);
				}
			}
		}

		//
		// ECAD configuration
		//
		if (bEcadConfigChanged) {
			// Marks an ECAD update for the profile event; the highlight redo below can clear this
			// flag again. The rest of this branch acts only while the current page is ECAD.
			doNotifyEventEcadUpdate = true;
			if (this.getPerformer().isEcadPage()) {
				// hole visibility changes need regeneration
				if ((configuration.getEcadConfiguration().getPlatedHoleVisibility())
					!= (tmpEcadConfig.getPlatedHoleVisibility())) {
					doRegen = true;
				}

				if ((configuration.getEcadConfiguration().getNonPlatedHoleVisibility())
					!= (tmpEcadConfig.getNonPlatedHoleVisibility())) {
					doRegen = true;
				}

				if ((configuration.getEcadConfiguration().getPadFilling())
					!= (tmpEcadConfig.getPadFilling())) {
					doRepain = true;
				}
				
				if ((configuration.getEcadConfiguration().getLineCapsJoins())
					!= (tmpEcadConfig.getLineCapsJoins())) {
					doRepain = true;
				}

				//
				// Hole color check first.
				//
				// Plated hole color.
				int oldPHC = configuration.getEcadConfiguration().getPlatedHoleColor();
				int newPHC = tmpEcadConfig.getPlatedHoleColor();
				boolean oldPHN = configuration.getEcadConfiguration().useNativePlatedHoleColor();
				boolean newPHN = tmpEcadConfig.useNativePlatedHoleColor();
				// A color difference counts only while the native color is not in use, but
				// toggling the native flag always counts. Example: native stays true while the
				// color goes from 0xff0000 to 0x0000ff, and no repaint is requested.
				if ((oldPHN != newPHN) || (!newPHN && oldPHC != newPHC)) {
					doRepain = true;
				}

				// Non-Plated hole color.
				int oldNPHC = configuration.getEcadConfiguration().getNonPlatedHoleColor();
				int newNPHC = tmpEcadConfig.getNonPlatedHoleColor();
				boolean oldN = configuration.getEcadConfiguration().useNativeNonPlatedHoleColor();
				boolean newN = tmpEcadConfig.useNativeNonPlatedHoleColor();
				if ((oldN != newN) || (!newN && oldNPHC != newNPHC)) {
					doRepain = true;
				}
				
				int oldGT = configuration.getEcadConfiguration().getGlobalTransparency();
				int newGT = tmpEcadConfig.getGlobalTransparency();
				if (newGT != oldGT) {
					doRepain = true;
				}

				Vue2DController ctrl = getPerformer().getController().get2DController();
				//
				// No regeneration needed for selection color
				//
				int oldSC = configuration.getEcadConfiguration().getSelectionColor();
				int newSC = tmpEcadConfig.getSelectionColor();

				//get highlight mode properties (dim/dim with highlight)
				int oldHM = configuration.getEcadConfiguration().getSelectionHighlight();
				int newHM = tmpEcadConfig.getSelectionHighlight();
				// -1 marks the dim levels as unread. They are loaded only when the new style is 1,
				// so for other styles oldDL equals newDL and never counts as a change.
				double oldDL = -1, newDL = -1;

				if (newHM == 1) {
					oldDL = configuration.getEcadConfiguration().getUnselectedDimlevel();
					newDL = tmpEcadConfig.getUnselectedDimlevel();
					if (oldDL != newDL) {
						ctrl.getHighlight().setUnselectedDimLevel(newDL);
					}
				}

				// Collects every change that requires re-highlighting the current selection. These
				// are a change of style, a dim level change under style 1, a selection color
				// change under other styles, or a change of highlight mode.
				boolean hlsModeChnged = false;
				if (oldHM != newHM) // if the mode changed (regardless of (un)sel dim) - redo the selection
				{
					if (newHM == 1) // dim mode
					{
						ctrl.getHighlight().setColor(null);
					} else {
						ctrl.getHighlight().setColor(new Color(newSC)); // this is not DIM mode
					}
					hlsModeChnged = true;
				} else {
					if (newHM == 1) // DIM mode - check (un)sel dim levels 
					{
						if (oldDL != newDL)
							hlsModeChnged = true;
					} else { // not dim.. custom highlight... check color
						if (oldSC != newSC) {
							ctrl.getHighlight().setColor(new Color(newSC));
							hlsModeChnged = true;
						}
					}
				}

				//check highlight mode
				int oldHLR = configuration.getEcadConfiguration().getHighlightMode();
				int newHLR = tmpEcadConfig.getHighlightMode();

				if (oldHLR != newHLR) {
					ctrl.getHighlight().setMode(newHLR);
					hlsModeChnged = true;
				}

				// Any of these highlight-related differences copies the ECAD profile into the
				// performer's profile straight away.
				if ((oldHM != newHM) || (oldSC != newSC) || (oldDL != newDL) || (oldHLR != newHLR)) {
					getPerformer().getProfile().add(tmpConfig.getEcadConfiguration().getProfile());
				}

				// adjust entity snap radius
				ctrl.getSelector().setSnapRadius(tmpConfig.getEcadConfiguration().getSnapRadius());

				if (hlsModeChnged) {
					// The current selection is highlighted again so it picks up the new
					// properties, and it is first cleared when the old style was 0. Clearing
					// doNotifyEventEcadUpdate makes the ECAD flag passed to getProfile below
					// false.
					Vue2DEntity[] p = ctrl.getSelector().get();
					if (0 == oldHM)
					{
						ctrl.getHighlight().set(null);//de-highlight these
					}
					doNotifyEventEcadUpdate = false;
					ctrl.getHighlight().set(p);// highlight with new properties
				}
				// Every bean's client area is repainted with the argument 100 whichever ECAD
				// setting changed. Viewer highlights are updated only when hlsModeChnged is set.
				for (int i = 0; i < beans.length; i++) {
					if (hlsModeChnged) {
						beans[i].getViewer().updateHighlight();
					}
					beans[i].getClientArea().repaint(100);
				}
			}
		}

		// Update the profile with the ECAD and SM properties
		getPerformer().getProfile().add(tmpConfig.getProfile(doNotifyEventEcadUpdate, doNotifyEvent3DUpdate));

		// Beans receive the new configuration in an event when any of the five groups compared at
		// the start differs.
		if (bSMConfigChanged || bEcadConfigChanged || bVectorConfigChanged || bBaseFontConfigChanged || bBgColorConfigChanged) {
			for (int i = 0; i < beans.length; i++) {
				beans[i].notifyVueEvent(2, 3040, tmpConfig);
			}
		}

		// Update current view to reflect change has been made
		if (  ( doRegen || doRepain )
			&& !bOld3dPage) {
			// Runs only when the page at the start was not 3D. Each bean is either regenerated
			// with doRegenNrMode or, if only a repaint was marked, invalidated and redrawn.
			for (int i = 0; i < beans.length; i++) {
				VueBean curBean = beans[i];
				if (doRegen) {
					curBean.regenerate(doRegenNrMode);
				} else {
					curBean.getViewer().invalidate();
					curBean.getViewer().redraw();
				}
			}
		}

		/* Update current configuration to reflect new changes. */
		configuration = tmpConfig;
	}

	/**
	 * Only event 18 is handled, and only on a 3D page. Desktop composition may be turned off on
	 * Vista- or Windows 7-based systems, and the 3D settings are re-read from the profile and
	 * applied only when setProfile returns true.
	 */
	public void onFileEvent(VueEvent fe) {
		int iE = fe.getEvent();
		switch (iE) {
			case 18 :
				if (getPerformer().is3dPage()) {
					if (JavaVendor.isVistaBased() || JavaVendor.isWindows7Based()) {
						disableDesktopComposition();
					}
					SMConfiguration smcTemp = new SMConfiguration();
					if (smcTemp.setProfile(getProfile())) {
						applySmConfiguration(smcTemp);
					}
				}
				break;
			default :
				break; // Do not process other events
		}
	}

	/**
	 * Returns at once unless desktopCompositionState is -1 and the client area is heavy-weight. It
	 * also returns when both profile options are false. With the dialog option on, composition is
	 * turned off only after the user confirms; otherwise it is turned off without asking. Any
	 * error is logged and ignored.
	 */
	private void disableDesktopComposition() {
		if(desktopCompositionState != -1
				|| !getPerformer().isClientAreaHeavyWeight()) return;
		boolean bColorSchemeFlag = getPerformer().getProfile().getBoolean(
			"Options",
			"TURN_OFF_AERO_COLOR_SCHEME",
			true);
		boolean bDialogFlag = getPerformer().getProfile().getBoolean(
			"Options",
			"SHOW_DESKTOP_COMPOSITION_DIALOG",
			true);
		if (!bDialogFlag && !bColorSchemeFlag) {
			return;
		}
		try {
			// Acts only when the loader is available and composition is currently enabled.
			if (DesktopCompositionUtil.isLoaderAvailable(
					getPerformer().getController().getServerFileLoader(DesktopCompositionUtil.getLoaderKey()))
				&& DesktopCompositionUtil.isCompositionEnabled()) {
				if (bDialogFlag) {
					DesktopCompositionDialog dlg = new DesktopCompositionDialog(getFrame());
					dlg.show();
					if (dlg.getResult()) {
						DesktopCompositionUtil.setCompositionEnabled(false);
					}
				} else {
					DesktopCompositionUtil.setCompositionEnabled(false);
				}
			}
		} catch (Throwable t) {
			Messages.msg("Failed to disable Windows desktop composition", t);
		}
	}
	
	/**
	 * Applies the Server Model specific portion of the configuration.
	 * 
	 * @param smcConfiguration the Server Model Configuration
	 */
	private void applySmConfiguration(SMConfiguration smcConfiguration) {
		// Copies the SM flags straight into the 3D controller settings. Color slots 0, 3, 4, 5 and
		// 1 feed the background, section edge, hatch, section fill and default foreground colors.
		// Each slot is used only when Util.isRGB accepts it, and null is passed otherwise. Slot 5
		// also rejects -1 before the RGB test.
		VueSettings vSettings = getPerformer().getController().get3DController().getSettings();
		vSettings.setOptionShowAxes( smcConfiguration.isAxesShow() );
		vSettings.setOptionBackFaceCulling( smcConfiguration.isBackFaceRemoval() );
		vSettings.setOptionLineStyle( smcConfiguration.isLineStyleEnabled() );
		vSettings.setOptionDynamicDisplayMode( smcConfiguration.getDynRendering() );
		vSettings.setOptionSmoothShading( smcConfiguration.isSmoothShading() );
		
		int col = smcConfiguration.getColorProfile().getColor( 0 );
		vSettings.setOptionBackgroundColor( Util.isRGB( col ) ?
			new Color(col) : null );
		col = smcConfiguration.getColorProfile().getColor( 3 );
		vSettings.setOptionSectionEdgeColor( Util.isRGB( col ) ?
			new Color(col) : null);
		col = smcConfiguration.getColorProfile().getColor( 4 );
		vSettings.setOptionSectionFillHatchColor( Util.isRGB( col ) ?
			new Color(col) : null);
		col = smcConfiguration.getColorProfile().getColor( 5 );
		vSettings.setOptionSectionFillColor( col != -1 && Util.isRGB( col ) ?
			new Color(col) : null);
		col = smcConfiguration.getColorProfile().getColor( 1 );
		vSettings.setOptionDefaultForegroundColor( Util.isRGB( col ) ?
			new Color( col ) : null);
		vSettings.setPmiTextRenderingStyle(smcConfiguration.getPmiRenderingStyle());
	}
}
