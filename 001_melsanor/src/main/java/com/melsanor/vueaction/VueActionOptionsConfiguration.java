/*
 * Offers the options menu entry and owns the last applied Configuration. Each dialog edits a copy
 * of that configuration. Choice 0 opens a page-tree dialog; other choices build a flat
 * ConfigDialog whose 3D and ECAD panels are loaded reflectively. On confirm, a job is queued with
 * the copy and the beans of every open view. The job later reaches applyConfiguration through the
 * static apply method. That method compares the copy against the stored configuration, pushes only
 * the differences into beans, controllers and the profile, and then keeps the copy as the new
 * baseline. File events on a 3D page also rebuild the 3D settings from the profile.
 */
package com.melsanor.vueaction;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.ecadaction.dialogs.DisplaySettingsPage;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.IconCache;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.smaction.dialogs.SMOptionsPage;
import com.melsanor.util.Messages;
import com.melsanor.util.Product;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.AccessibilityOptionsPage;
import com.melsanor.vueaction.dialogs.ConfigDialog;
import com.melsanor.vueaction.dialogs.EcadSnapDialogPanel;
import com.melsanor.vueaction.dialogs.GeneralPage;
import com.melsanor.vueaction.dialogs.PropertyPage;
import com.melsanor.vueaction.dialogs.DisplaySettingsPanel;
import com.melsanor.vueaction.dialogs.SnapSettingsPage;
import com.melsanor.vueaction.dialogs.VueBeanTreeOptionsPage;
import com.melsanor.dialogs.PageNode;
import com.melsanor.dialogs.PageTreeDialog;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.AbstractInternalFrame;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

public class VueActionOptionsConfiguration extends VueActionMultiMenu {
	/**
	 * Baseline for change detection: created lazily, then replaced only at the end of
	 * applyConfiguration.
	 */
	private Configuration configuration = null;
    private static final String [] OPTION_NAMES = {"OPTIONS_CONFIGURATION"};
    
	public VueActionOptionsConfiguration () {
		// One option name, so the menu offers a single entry whose choice index is 0.
		super(null, null, OPTION_NAMES, null);
		setItemView( (byte)0, 1);
		setCheckboxes(false);
		setExclusion(false);
	}

	public void addViewToContext(Object view, String frameName){
		super.addViewToContext(view, frameName);
		setEnabled(true);
	}
	
	/**
	 * The configuration is built once, with the heavyweight flag taken at the first call. The
	 * profile is reattached on every call so the configuration follows the performer's current
	 * profile.
	 */
	private void ensureConfiguration() {
		if (configuration == null) {
			configuration = new Configuration(true, true);
			configuration.getSMConfiguration().setHeavyWeight(getPerformer().isClientAreaHeavyWeight());
		}
		configuration.setProfile(getPerformer().getProfile());
		
	}
	
	/**
	 * Choice 0 opens the page-tree dialog and returns. Any other value builds the flat dialog
	 * below.
	 */
	public void choiceAction(int choice) {
		ensureConfiguration();
		if (choice == 0) {
			showConfigurationPages();
			return;
		}
		ConfigDialog d = new ConfigDialog(getFrame());
		DisplaySettingsPanel vueBasic = new DisplaySettingsPanel(d);
		// The dialog edits a copy. This leaves the baseline untouched until the job applies the
		// copy, and lets applyConfiguration detect what changed.
		Configuration saveConfig = new Configuration(configuration);
		vueBasic.loadConfiguration(saveConfig);
		vueBasic.setReadOnlyMode(isInClbModeAndViewLocked());
		// A null file info or any other failure here leaves the panel in its default mode.
		try {
			vueBasic.setDialogMode(getPerformer().getFileInfo().getType());
		} catch (Exception e) {
			// Error in obtaining filetype. Just use default values.
		}
		d.addPanel(vueBasic);
		
		// The panel class is looked up by name and wired by reflection. Any Throwable, such as a
		// missing class or method, only logs a message and leaves the panel out.
		if (getFrame().getProduct().is3DSupported() || getFrame().getProduct().isEDASupported()) {
			try {
				Class sMOptionsClass = Class.forName("com.melsanor.smaction.dialogs.SMOptions");
				Constructor smOptionsCloneCon = sMOptionsClass.getConstructor(new Class[]{VueBasicDialog.class});
				Object sMOptionsPanel = smOptionsCloneCon.newInstance(new Object[] {d});
				Method setConfig = sMOptionsClass.getMethod("setConfiguration", new Class[]{SMConfiguration.class});
				setConfig.invoke(sMOptionsPanel, new Object[] {saveConfig.getSMConfiguration()});
				Method setReadOnly = sMOptionsClass.getMethod("setReadOnly", new Class[]{Boolean.TYPE});
				setReadOnly.invoke(sMOptionsPanel, new Object[] {new Boolean(isInClbModeAndViewLocked())});
				d.addPanel((PropertyPage)sMOptionsPanel, getPerformer().is3dPage());	
			} catch (Throwable e) {
				Messages.msg("3D not supported. "); //$NON-NLS-1$
			}
		}
		// Becomes true only when the ECAD panel was added. Otherwise, a 2D-capable product gets
		// the snap panel instead.
		boolean isArcView = false;
		if (getFrame().getProduct().isEDASupported()) {
			try {
				Class ecadOptionsClass = Class.forName("com.melsanor.ecadaction.dialogs.EcadOptions");
				Constructor ecadOptionsCloneCon = ecadOptionsClass.getConstructor(new Class[]{VueBasicDialog.class});
				Object ecadOptionsPanel = ecadOptionsCloneCon.newInstance(new Object[] {d});
				Method setConfig = ecadOptionsClass.getMethod("setConfiguration", new Class[]{EcadConfiguration.class});
				setConfig.invoke(ecadOptionsPanel, new Object[] {saveConfig.getEcadConfiguration()});
				Method setReadOnly = ecadOptionsClass.getMethod("setReadOnly", new Class[]{Boolean.TYPE});
				setReadOnly.invoke(ecadOptionsPanel, new Object[] {new Boolean(isInClbModeAndViewLocked())});
				d.addPanel((PropertyPage)ecadOptionsPanel, getPerformer().isEcadPage());
				isArcView = true;
			} catch (Throwable e) {
				Messages.msg("Ecad not supported. ");  //$NON-NLS-1$
			}
		}
		if (!isArcView && getFrame().getProduct().is2DSupported()) {
			EcadSnapDialogPanel snapDialog = new EcadSnapDialogPanel(d);
			snapDialog.setConfiguration(saveConfig.getEcadConfiguration());
			snapDialog.setFieldsEnabled(isInClbModeAndViewLocked());
			d.addPanel(snapDialog);
		}
		d.show();	
		if (d.isConfirmed()) {
            // Compare frames are tested first, so they contribute both side beans even if they
            // also match AbstractInternalFrame. Other AbstractInternalFrames add one bean each;
            // any other view is skipped.
            Vector vueBeans = new Vector();
            Enumeration frames = getFrame().getViews().elements();
            while (frames.hasMoreElements()) {
                Object frame = frames.nextElement();
                if (frame instanceof CompareInternalFrame) {
                    CompareInternalFrame cFrame = (CompareInternalFrame) frame;
                    vueBeans.addElement(cFrame.getFirstVueBean());
                    vueBeans.addElement(cFrame.getSecondVueBean());
                } else if (frame instanceof AbstractInternalFrame) {
                    AbstractInternalFrame vFrame = (AbstractInternalFrame) frame;
                    vueBeans.addElement(vFrame.getVueBean());
                }
            }
            VueBean[] beans = new VueBean[vueBeans.size()];
            vueBeans.copyInto(beans);
			// Nothing is applied here; the queued job carries the edited copy and the collected
			// beans.
			getPerformer().getRootJobGroup().add(new ApplyConfigurationJob(this, "Configuration", saveConfig, beans)); //$NON-NLS-1$
		}
	}
	/**
	 * Builds the page-tree variant of the dialog. It restores the page last confirmed, saves the
	 * page selected on confirm, and queues a retry job rather than the plain one.
	 */
	private void showConfigurationPages() {
		// Section and key under which the title of the confirmed page is remembered.
		final String CONFIG_SECTION = "Options";
		PageTreeDialog d = new PageTreeDialog(getFrame(), "CONFIG", "CATEGORY");
		CIcon icon = IconCache.loadIcon("tools_in_config_dialog_box.png"); //$NON-NLS-1$
		d.setIcons(icon, icon, null);
		Configuration saveConfig = new Configuration(configuration);
		boolean inClbModeAndViewLocked =isInClbModeAndViewLocked();
		Vector pages = new Vector();
		GeneralPage general = new GeneralPage(d);
		general.setConfiguration(saveConfig);
		general.setReadOnly(inClbModeAndViewLocked);
		pages.addElement(general);
		SnapSettingsPage vueBasic = new SnapSettingsPage(d);
		vueBasic.setConfiguration(saveConfig);
		vueBasic.setReadOnly(inClbModeAndViewLocked);
		pages.addElement(vueBasic);
		// Product support is read from the static product here, not from the frame as in
		// choiceAction.
		boolean is3dSupported= Product.getProduct().is3DSupported();
		boolean isEcadSupported= Product.getProduct().isEDASupported();
		if( is3dSupported||isEcadSupported)
		{
			SMOptionsPage sMOptionsPanel = new SMOptionsPage(d);
			// True only when the applet's heavyweight setting, lower-cased and trimmed, equals
			// "auto"; for example " AUTO " gives true.
			boolean enableHeavyweight = "auto".equals(getFrame().getApplet().getHeavyWeight().toLowerCase().trim());
			sMOptionsPanel.enableHeavyWeight(enableHeavyweight);
			sMOptionsPanel.setConfiguration(saveConfig);
			sMOptionsPanel.setReadOnly(inClbModeAndViewLocked);
			pages.addElement(sMOptionsPanel);
		}
		if( isEcadSupported){
			DisplaySettingsPage displaySettingsPage = new DisplaySettingsPage(d);
			displaySettingsPage.setConfiguration(saveConfig);
			displaySettingsPage.setReadOnly(inClbModeAndViewLocked);
			pages.addElement(displaySettingsPage);
		}
		// The tree and accessibility pages are added for every product.
		VueBeanTreeOptionsPage vueBeanTree3D = new VueBeanTreeOptionsPage(d);
		vueBeanTree3D.setConfiguration(saveConfig);
		vueBeanTree3D.setReadOnly(inClbModeAndViewLocked);
		pages.addElement(vueBeanTree3D);
		
		AccessibilityOptionsPage accessibilityDrivers = new AccessibilityOptionsPage(d);
		accessibilityDrivers.setConfiguration(saveConfig);
		accessibilityDrivers.setReadOnly(inClbModeAndViewLocked);
		pages.addElement(accessibilityDrivers);
		
		PageNode nodes[] = new PageNode[pages.size()];
		pages.copyInto(nodes);
		d.setPages(nodes);
		// select old page
		String oldPageName = getPerformer().getProfile().getString( CONFIG_SECTION, "CURRENTOPTIONPAGE", "");
		
		// An empty string means no page was saved. An unmatched title leaves the dialog's default
		// selection.
		if(!oldPageName.equals("")){
			PageNode oldPage = findPage( nodes, oldPageName);
			if(oldPage != null)
				d.setSelectedPage( oldPage);
		}
		d.show();
		if (d.isConfirmed()) {
			PageNode selectedPage = d.getSelectedPage();
			// The page is remembered only on confirm, by its title, which findPage matches on the
			// next opening.
			getPerformer().getProfile().addString( CONFIG_SECTION, "CURRENTOPTIONPAGE", selectedPage.getTitle());
            Vector vueBeans = new Vector();
            Enumeration frames = getFrame().getViews().elements();
            while (frames.hasMoreElements()) {
                Object frame = frames.nextElement();
                if (frame instanceof CompareInternalFrame) {
                    CompareInternalFrame cFrame = (CompareInternalFrame) frame;
                    vueBeans.addElement(cFrame.getFirstVueBean());
                    vueBeans.addElement(cFrame.getSecondVueBean());
                } else if (frame instanceof AbstractInternalFrame) {
                    AbstractInternalFrame vFrame = (AbstractInternalFrame) frame;
                    vueBeans.addElement(vFrame.getVueBean());
                }
            }
            VueBean[] beans = new VueBean[vueBeans.size()];
            vueBeans.copyInto(beans);
			getPerformer().getRootJobGroup().add(new ApplyConfigurationRetryJob(this, "Configuration", saveConfig, beans)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Searches depth first, checking each node before its children, and returns the first title
	 * match in array order, or null. For example, if a child of pages[0] and pages[1] both match,
	 * the child is returned.
	 */
	private PageNode findPage(PageNode [] pages, String name){
		PageNode page = null;
		for( int i = 0; i < pages.length; i++){
			if( pages[i].getTitle().equals( name)){
				page = pages[i];
				break;
			}
			PageNode child [] = pages[i].getChildren();
			if( child != null)
				page = findPage( child, name);
			if( page != null)
				break;
		}
		return( page);
	} 
	/**
	 * Active-view, set-file and regenerate events on a 3D page read a fresh SMConfiguration from
	 * the profile. The settings are applied only if setProfile reports success.
	 */
	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
		case VueEvent.ONACTIVEVIEW:
		case VueEvent.ONSETFILE:
		case VueEvent.ONREGENERATE:
			if (getPerformer().is3dPage()) {
				SMConfiguration sMConfig = new SMConfiguration();
				boolean configured = sMConfig.setProfile(getProfile());
				if (configured) {
					apply3DSettings(sMConfig);
				}
			}
			break;
		}
	}
	
	/**
	 * Copies the flags into the 3D controller's settings. Colour slots 0, 3, 4, 5 and 1 each
	 * become a Color only when Util.isRGB accepts the int; otherwise null is passed.
	 */
	private void apply3DSettings(SMConfiguration config) {
		VueSettings settings = getPerformer().getController().get3DController().getSettings();

		settings.setOptionShowAxes(config.isAxesShow());
		settings.setOptionBackFaceCulling(config.isBackFaceRemoval());
		settings.setOptionLineStyle(config.isLineStyleEnabled());
		settings.setOptionDynamicDisplayMode(config.getDynRendering());
		settings.setOptionSmoothShading(config.isSmoothShading());

		int rgbBGColor = config.getColorProfile().getColor(0);
		settings.setOptionBackgroundColor(Util.isRGB(rgbBGColor) ? new Color(rgbBGColor) : null);

		int rgbSectEdgeColor = config.getColorProfile().getColor(3);
		settings.setOptionSectionEdgeColor(Util.isRGB(rgbSectEdgeColor) ? new Color(rgbSectEdgeColor) : null);

		int rgbSectHatchColor = config.getColorProfile().getColor(4);
		settings.setOptionSectionFillHatchColor(Util.isRGB(rgbSectHatchColor) ? new Color(rgbSectHatchColor) : null);

		int rgbSectFillHatchColor = config.getColorProfile().getColor(5);
		settings.setOptionSectionFillColor(Util.isRGB(rgbSectFillHatchColor) ? new Color(rgbSectFillHatchColor) : null);

		int rgbPMIColor = config.getColorProfile().getColor(1);
		settings.setOptionDefaultForegroundColor(Util.isRGB(rgbPMIColor) ? new Color(rgbPMIColor) : null);

		settings.setPmiTextRenderingStyle(config.getPmiRenderingStyle());

	}
	
	/**
	 * Returns at once when nothing differs. Otherwise, regenerate and repaint requests are
	 * collected from each setting and carried out once at the end, and profile writes depend on
	 * which groups changed.
	 */
	private void applyConfiguration(Configuration config, VueBean[] beans) {
		if (configuration.equals(config))
			return;
		boolean open3D = getPerformer().is3dPage();
		boolean regenerate = false;
		boolean ecadDialogChange = false;
		boolean applySMConfig = false;
		boolean repaint = false;
		SMConfiguration sMConfig = config.getSMConfiguration();
		// applySMConfig is set even off the 3D page, so the profile write below still includes the
		// SM settings. Only a 3D page gets the live settings and the ON3DOPTIONSCHANGED event.
		if (!configuration.hasSameSMConfiguration(sMConfig)) {
			applySMConfig = true;
			if (open3D) {
				apply3DSettings(sMConfig);
				for( int i = 0; i < beans.length; i++) {
					beans[i].notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ON3DOPTIONSCHANGED, sMConfig.getOptions());
				}
			}
		}

		// Stays 0 when there is no file info. Types 1 and 2 select the type-specific branches
		// below.
		int type = 0;

		PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
		if(fileInfo != null)
			type = fileInfo.getType();
		
		// background color changed?
		Color color1 = configuration.getBackColorConfiguration().getColorForFile(fileInfo);
		Color color2 = config.getBackColorConfiguration().getColorForFile(fileInfo);
		if( ! color1.equals( color2)){
			repaint = true;
			for( int i = 0; i < beans.length; i++){
				beans[i].setBackground(color2);
				beans[i].repaint();
			}
		}
		// force to black?
		boolean forceToBlack = config.isForceToBlackEnabled();
		// For type 1, a force-to-black change needs a regenerate; for other types a repaint is
		// enough. The mode bits are passed unchanged.
		if (forceToBlack != configuration.isForceToBlackEnabled()) {
			if( type == 1)
				regenerate = true;
			else
				repaint = true;
			for( int i = 0; i < beans.length; i++){
				beans[i].enableModes(8388864, forceToBlack);
			}
		}
		// look ahead?
		boolean lookAhead = config.isLookAheadEnabled();
		// Look-ahead is set on each bean without asking for a repaint or regenerate.
		if (lookAhead != configuration.isLookAheadEnabled()) {
			for( int i = 0; i < beans.length; i++){
				beans[i].setLookAheadEnabled( lookAhead);
			}
		}
		// base font?
		if (!configuration.hasSameBaseFontConfig( config)) {
			regenerate = true;
			for( int i = 0; i < beans.length; i++){
				beans[i].setBaseFont( config.getMappedBaseFont());
			}
		}

		// render options?
		if( type == 2) {
			if ((configuration.getOptions() & 0x7f) != (config.getOptions() & 0x7f)) {
				int value = config.getOptions();
				int mask = value ^ 0xffff;
				for( int i = 0; i < beans.length; i++){
					beans[i].enableOptions( value, mask);
					beans[i].notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ON2DOPTIONSCHANGED, new Integer( value));
				}
				regenerate = true;
			}
		}
		int newRaster;
		// For type 1, a raster change to 1 fits the zoom, and a change to any other value sets the
		// zoom to 100.
		if(type == 1) {
			newRaster = config.getRasterProperty();
			if (newRaster != configuration.getRasterProperty()) {
				if( newRaster != 1) 
					getPerformer().setZoom(100.0);
				else {
					getPerformer().getController().zoomFit();
				}
			}
		}
		// Any ECAD difference marks ecadDialogChange, but highlight and snap settings reach the
		// controller only on an ECAD page.
		if (!configuration.hasSameEcadConfiguration(config.getEcadConfiguration())) {
			ecadDialogChange = true;
			if (getPerformer().isEcadPage()) {
				Vue2DController controller = getPerformer().getController().get2DController();
				int selectionColor = configuration.getEcadConfiguration().getSelectionColor();
				int newSelectionColor = config.getEcadConfiguration().getSelectionColor();
				int selectionHighlight = configuration.getEcadConfiguration().getSelectionHighlight();
				int newSelectionHighlight = config.getEcadConfiguration().getSelectionHighlight();
				double oldDimlevel = -1;
				double dimLevel = -1;
					
				// Dim levels are read only when the new highlight mode is 1. Otherwise both stay
				// -1, and every later dim-level comparison is false.
				if (newSelectionHighlight == 1) {
					oldDimlevel =  configuration.getEcadConfiguration().getUnselectedDimlevel();
					dimLevel = config.getEcadConfiguration().getUnselectedDimlevel();
					if (oldDimlevel != dimLevel)
						controller.getHighlight().setUnselectedDimLevel(dimLevel);
				}
				boolean highlightingChanged = false;
				// A switch into mode 1 clears the colour, and a switch to another mode sets the
				// new colour. Within mode 1 a dim-level change counts; within another mode a
				// colour change counts.
				if (selectionHighlight != newSelectionHighlight) {
					if (newSelectionHighlight ==  1)
						controller.getHighlight().setColor(null);
					else
						controller.getHighlight().setColor(new Color(newSelectionColor));
					highlightingChanged = true;
				}
				else if (newSelectionHighlight == 1) {
					if (oldDimlevel != dimLevel) 
						highlightingChanged = true;
				}
				else if (selectionColor != newSelectionColor) {
					controller.getHighlight().setColor(new Color(newSelectionColor));
					highlightingChanged = true;
				}
				int selMode = configuration.getEcadConfiguration().getHighlightMode();
				int highMode = config.getEcadConfiguration().getHighlightMode();
				if (selMode != highMode) {
					controller.getHighlight().setMode (highMode);
					highlightingChanged = true;
				}
				// The ECAD profile is stored when any of the four highlight values changed. The
				// snap radius is set in every case.
				if ((selectionHighlight != newSelectionHighlight)||(selectionColor != newSelectionColor) || (oldDimlevel != dimLevel)||(selMode != highMode))
					getPerformer().getProfile().add(config.getEcadConfiguration().getProfile());
				controller.getSelector().setSnapRadius(config.getEcadConfiguration().getSnapRadius());
				// The current selection is highlighted again so it picks up the new look. It is
				// cleared first when the old highlight value was 0, and ecadDialogChange is reset
				// so the frame-profile write below gets false for the ECAD part.
				if (highlightingChanged) {
					Vue2DEntity[] entities = controller.getSelector().get();
					if (selectionHighlight == 0)
						controller.getHighlight().set(null);  // this turns off high lighting 
					ecadDialogChange = false;
					controller.getHighlight().set(entities); // to turn on high lighting with new color
				}	
				// Every bean gets a repaint request and an ONECADOPTIONSCHANGED event; its
				// highlight is refreshed only when highlighting changed.
				for (int i=0; i < beans.length;i++) {
					if (highlightingChanged)
						beans[i].getViewer().refreshHighlight();
					beans[i].getClientArea().repaint(100L);
					beans[i].notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONECADOPTIONSCHANGED, config.getEcadConfiguration().getOptions());
				}
			}
		}
		// Apply changes to Frame Profile
		getPerformer().getProfile().add(config.getProfile(ecadDialogChange, applySMConfig));
		// Skipped on a 3D page. Regenerate takes priority over repaint; a repaint resets and
		// redraws each viewer's offscreen image.
		if (regenerate || repaint) {  
			if(!open3D) {
				for( int i = 0; i < beans.length; i++){
					VueBean bean = beans[i];
					if (regenerate)
 						bean.regenerate( true);
					else {
						bean.getViewer().resetOffscreen();
						bean.getViewer().repaintOffscreen();
					}
				}
			}
		}
		// The applied copy becomes the baseline for the next comparison.
		configuration = config;
	}

	// Entry point for the configuration jobs.
	static void apply(VueActionOptionsConfiguration action, Configuration config, VueBean[] beans) {
		// Static and package-private, so the job classes in this package can reach the private
		// applyConfiguration.
		action.applyConfiguration(config, beans);
	}
}
