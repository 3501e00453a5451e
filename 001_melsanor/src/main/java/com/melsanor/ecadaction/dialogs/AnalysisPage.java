package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueaction.dialogs.AbstractConfigPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

/**
 * Analysis page which allows user to set the cross probe action and
 * the layer synchronization setting
 */
public class AnalysisPage extends AbstractConfigPage {
	// cross probe options
	private CRadioButton keepZoomRadio = null;
	private CRadioButton zoomSelectedRadio = null;
	private CRadioButton zoomFitRadio = null;
	// set sync layer options
	private CCheckBox propagateLayerCheckBox;
	

	private Configuration configuration = null; // set by caller
	private Component pageComponent = null;

	/**
	 * Book page constructor. 
	 */
	public AnalysisPage(VueBasicDialog dialog) {
		super(dialog);
		initControls();
	}

	/**
	 * intialize gui controls, specifically the check boxes
	 */
	protected void initControls() {
		propagateLayerCheckBox = getDialog().createCheckBox("LAYERSETTINGS");

		CButtonGroup group = null;
		group = GUIFactory.createButtonGroup ();		
		keepZoomRadio = getDialog().addRadioButton("KEEP_CURRENT_ZOOMLEVEL", group, null);
		zoomSelectedRadio = getDialog().addRadioButton("ZOOM_SELECTED", group, null);
		zoomFitRadio = getDialog().addRadioButton("ZOOM_FIT", group, null);
	}

	/**
	 * @return the component for this page
	 */
	public Component getPage() {
		// The first call builds the form and caches it, so later calls hand back the cached form
		// rather than the container returned below.
		if (pageComponent != null) {
			return pageComponent;
		}

		FormLayout layout = new FormLayout(
	            "6dlu, default:grow, 10dlu, default:grow");
				    
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setLeadingColumnOffset(1);

		builder.setDefaultDialogBorder();
	    		
		builder.appendSeparator(getString("COMPARE_SYNCHRONIZATION"));
		builder.nextLine();
		builder.append((Component)propagateLayerCheckBox);
		builder.nextLine();		
		
		builder.appendSeparator(getString("CROSSPROBE_ACTION"));
		builder.nextLine();		
		builder.append((Component)keepZoomRadio);
		builder.nextLine();		
		builder.append((Component)zoomSelectedRadio);
		builder.nextLine();		
		builder.append((Component)zoomFitRadio);
	    
		// The built form must be stored before getPageContainer is called, since the first call
		// returns that container and not the form itself.
		pageComponent = builder.getPanel();

		return (Component)getPageContainer();
	}
	
	/**
	 * Sets the page to read only mode.
	 * @param flag The value to set as the read only flag. 
	 */
	public void setReadOnly(boolean flag) {
		keepZoomRadio.setEnabled(!flag);
		zoomFitRadio.setEnabled(!flag);
		zoomSelectedRadio.setEnabled(!flag);
		propagateLayerCheckBox.setEnabled(!flag);	
		super.setReadOnly(flag);
	}

	/**
	 * Saves settings to the ECAD configuration. 
	 */
	public void saveSettings() {
		// configuration is only set by setConfiguration, so saving before a configuration has been
		// loaded fails here.
		EcadConfiguration ecadConfiguration = configuration.getEcadConfiguration();
		
		// Cross probe codes are 0 keep zoom, 1 zoom selected and 2 zoom fit; 1 is the default, so
		// zoom selected needs no branch of its own.
		int option = 1;
		if (keepZoomRadio.isSelected()) {
			option = 0;
		} else if (zoomFitRadio.isSelected()) {
			option = 2;
		}
		ecadConfiguration.setCrossProbeAction(option);
		ecadConfiguration.setPropagateLayer(propagateLayerCheckBox.isSelected());
	}

	/**
	 * Loads the settings of the given configuration into the controls.
	 */
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		EcadConfiguration ecadConfiguration = configuration.getEcadConfiguration();
		int actionOption = ecadConfiguration.getCrossProbeAction();
		// Any stored code other than 0 or 2 selects zoom selected, matching the default used when
		// saving.
		if(actionOption == 0){
			keepZoomRadio.setSelected(true);
		} else if(actionOption == 2){
			zoomFitRadio.setSelected(true);
		} else {
			zoomSelectedRadio.setSelected(true);
		}
		propagateLayerCheckBox.setSelected(ecadConfiguration.isPropagateLayer());
		
		// The super call comes after the controls are loaded from the configuration.
		super.setConfiguration(configuration);
	}

	/**
	 * @return the title of this page
	 */
	public String getTitle() {
		return getString("EDA-ANALYSIS");
	}

	/**
	 * @return the name of this page
	 */
	public String getName() {
		return getString("ANALYSIS");
	}

	/**
	 * Saves setting to the ECAD configuration. 
	 */
	public void updateProperties() {	
		saveSettings();
	}
}
