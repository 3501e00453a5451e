/*
 * Shows the extents of the current selection on a dialog page. Three radio buttons pick the source
 * of the box: the initial bounding box, the current bounding box, or an oriented box from mass
 * properties. Read-only fields show the box's axes, center, width, height and depth. The chosen
 * mode and the measurement unit are saved in the active bean's profile, and every change writes
 * the profile first and then calls update(), which refills all fields from the live selection. The
 * constructor builds the controls and getPage lays them out and restores the saved choices.
 * Lengths are converted from the entities' unit into the unit picked in the combo box.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.event.UnitBroadcaster;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class ExtentsPage implements ActionListener, UnitChangeListener
{
	/**
	 * These three values are what the profile stores under SM_BOUNDING_BOX_SELECTION, and every
	 * mode lookup compares against them, so a saved value outside 0 to 2 selects no button.
	 */
	private static final int UNTRANSFORMED_MODE = 0;
	private static final int TRANSFORMED_MODE = 1;
	private static final int ORIENTED_MODE = 2;
	
	private CPanel boundingBoxPanel = null;
	private CRadioButton transformedButton, untransformedButton, orientedButton;
	private CTextField centerField, widthField, heightField, depthField, xAxisField, yAxisField, zAxisField;
	private CComboBox unitsComboBox;
	private UnitComboController unitsSelector;
	private VueBasicDialog dialog;
	/**
	 * Stays null until setEntityFilter is called, and while it is null the selection is used as it
	 * is.
	 */
	private EntityFilter entityFilter = null;

	public ExtentsPage(VueBasicDialog dialog)
	{
		super();
		this.dialog = dialog;
		// Every control exists from construction on, so getPage, update and the listeners can use
		// the fields at any time. The units controller reads default file units here, so the
		// dialog's frame must already have an active bean.
		initControls();
	}

	private void initControls()
	{
		CButtonGroup group = GUIFactory.createButtonGroup();
		transformedButton = createRadioButton("TRANSFORMED", group, this);
		untransformedButton = createRadioButton("UNTRANSFORMED", group, this);
		orientedButton = createRadioButton("ORIENTED", group, this);

		// The axis and center fields hold three formatted numbers, so they get twice the columns
		// of the single-number fields.
		final int widecolumns = 30;
		final int narrowcolumns = 15;
		
		centerField = GUIFactory.createTextField();
		centerField.setColumns(widecolumns);
		
		widthField = GUIFactory.createTextField();
		widthField.setColumns(narrowcolumns);
		
		heightField = GUIFactory.createTextField();
		heightField.setColumns(narrowcolumns);
		
		depthField = GUIFactory.createTextField();
		depthField.setColumns(narrowcolumns);
		
		xAxisField = GUIFactory.createTextField();
		xAxisField.setColumns(widecolumns);
		
		yAxisField = GUIFactory.createTextField();
		yAxisField.setColumns(widecolumns);
		
		zAxisField = GUIFactory.createTextField();
		zAxisField.setColumns(widecolumns);

		unitsComboBox = GUIFactory.createComboBox();
		int[] lengthUnits = Constants.LENGTHUNITS_LIST;

		// The combo is filled from the length unit list and tied to the file's default units. This
		// page registers on the controller's listener so that a unit change reaches onUnitChange.
		unitsSelector = new UnitComboController(unitsComboBox, 1, lengthUnits, new UnitBroadcaster(), getDefaultFileUnits());
		unitsSelector.getListener().addListener(this);
	}
	
	private CRadioButton createRadioButton(String buttonLabelKey, CButtonGroup group, ActionListener listener)
	{
		// All three buttons share one group, so only one can be selected, and each click goes to
		// this page's actionPerformed.
		CRadioButton button = GUIFactory.createRadioButton();
		button.setText(getText(buttonLabelKey));
		group.add(button);
		button.addActionListener(listener);
		return button;
	}
	
	private CPanel getDialogPanel(String panelName)
	{
	    return dialog.createTitledPanel(panelName);
	}

	/**
	 * Builds a new outer panel on each call but reuses the controls created in the constructor.
	 */
	public CPanel getPage()
	{
		CPanel pnlMain = GUIFactory.createPanel();
		pnlMain.setBorder(null);
		
		pnlMain.setLayout(new GridBagLayout());
	  	GridBagConstraints c = new GridBagConstraints();
	  	c.gridx = 0;
	  	c.gridy = 0;
	  	c.anchor = GridBagConstraints.FIRST_LINE_START;
	  	c.weightx = 1;
	  	c.weighty = 1;
	  	c.insets = new Insets(10, 10, 10, 10);
	  	pnlMain.add(createBoundingBoxPanel(), c);
	  	
		// The unit falls back step by step: the saved MEASUREMENTUNITS (1 when absent), then the
		// selection's mass-property length unit, then the file's insertion units, then 1. Each
		// step runs only while the value is still the unknown marker; for example, a profile value
		// of 65535, a selection unit of 65535 and an insertion unit of 3 end at 3.
		int units = getVueBean().getProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
		
		// 65535 marks an unknown unit
		if (units == 65535)
		{
			VueEntity[] entities = getSelectedEntities();
			units = getVueBean().getController().get3DController().getMassProperties(entities).getLengthUnit();
		}
		if (units == 65535)
		{
			units = getVueBean().getFileInfo().getInsertion().units;
		}
	  	if (units == 65535)
	    {
	      units = 1;
	    }
	  	// The chosen unit only goes into the combo here and is not written back to the profile.
	  	unitsSelector.setSelectedUnit(units);
	  	return pnlMain;
	}
	
	private CPanel createBoundingBoxPanel()
	{	
		// The field keeps the most recent panel, which is rebuilt on each getPage call.
		boundingBoxPanel = getDialogPanel("BBOX");

		boundingBoxPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
	    c.anchor = GridBagConstraints.WEST;
	    c.insets.left = 5;
	  	c.insets.top = 5;
	  	c.fill = GridBagConstraints.BOTH;
	  	c.weightx = 1;
	  	c.weighty = 1;
	    c.gridx = 0;
	    c.gridy = 0;
	    boundingBoxPanel.add(transformedButton, c);
	    c.gridy = 1;
	    boundingBoxPanel.add(untransformedButton, c);
	    c.gridy = 2;
	    boundingBoxPanel.add(orientedButton, c);
	    
	    // Restores the saved mode once all three buttons are in the panel.
	    updateBoundingBoxSelection();
	    
	    c.gridy = 3;
	    boundingBoxPanel.add(createExtentsPanel(), c);
	    
		return boundingBoxPanel;
	}
	
	private void updateBoundingBoxSelection()
	{
		// Untransformed is the default when the profile has no value. An unknown saved value
		// leaves every button unselected, and update then treats that as oriented, because it only
		// tests the other two buttons.
		int mode = getVueBean().getProfile().getInteger("SMView",
									"SM_BOUNDING_BOX_SELECTION",
									UNTRANSFORMED_MODE);
		untransformedButton.setSelected(mode == UNTRANSFORMED_MODE);
		transformedButton.setSelected(mode == TRANSFORMED_MODE);
		orientedButton.setSelected(mode == ORIENTED_MODE);
	}
	
	private CPanel createExtentsPanel()
	{
		// Axes and center span two columns for their wide fields, while width, height and depth
		// take one, which leaves column 2 on the height row for the units panel.
		CPanel extentsPanel = GUIFactory.createPanel(new GridBagLayout());
		extentsPanel.setBorder(null);

		GridBagConstraints c = new GridBagConstraints();
		c.insets.left = 10;
		c.insets.right = 10;
		c.insets.top = 3;
		c.insets.bottom = 3;
		c.anchor = GridBagConstraints.WEST;

		CLabel xAxisLabel = GUIFactory.createLabel(getText("X_AXIS_"));
		c.gridx = 0;
		c.gridy = 0;
		extentsPanel.add(xAxisLabel, c);
		c.gridx = 1;
		c.gridwidth = 2;
		extentsPanel.add(xAxisField, c);
		// The same constraints object is reused for every add, so gridwidth goes back to 1 after
		// each wide field or the next label would span two cells.
		c.gridwidth = 1;

		CLabel yAxisLabel = GUIFactory.createLabel(getText("Y_AXIS_"));
		c.gridx = 0;
		c.gridy = 1;
		extentsPanel.add(yAxisLabel, c);
		c.gridx = 1;
		c.gridwidth = 2;
		extentsPanel.add(yAxisField, c);
		c.gridwidth = 1;

		CLabel zAxisLabel = GUIFactory.createLabel(getText("Z_AXIS_"));
		c.gridx = 0;
		c.gridy = 2;
		extentsPanel.add(zAxisLabel, c);
		c.gridx = 1;
		c.gridwidth = 2;
		extentsPanel.add(zAxisField, c);
		c.gridwidth = 1;

		CLabel centerLabel = GUIFactory.createLabel(getText("CENTER_"));
		c.gridx = 0;
		c.gridy = 3;
		extentsPanel.add(centerLabel, c);
		c.gridx = 1;
		c.gridwidth = 2;
		extentsPanel.add(centerField, c);
		c.gridwidth = 1;
		
		CLabel widthLabel = GUIFactory.createLabel(getText("WIDTH_"));
		c.gridx = 0;
		c.gridy = 4;
		extentsPanel.add(widthLabel, c);
		c.gridx = 1;
		extentsPanel.add(widthField, c);

		CLabel heightLabel = GUIFactory.createLabel(getText("HEIGHT_"));
		c.gridx = 0;
		c.gridy = 5;
		extentsPanel.add(heightLabel, c);
		c.gridx = 1;
		extentsPanel.add(heightField, c);

		// gridy is still 5 here, so the units panel sits beside the height field.
		c.gridx = 2;
		CPanel unitspanel = createUnitsPanel();
		extentsPanel.add(unitspanel, c);

		CLabel depthLabel = GUIFactory.createLabel(getText("DEPTH_"));
		c.gridx = 0;
		c.gridy = 6;
		extentsPanel.add(depthLabel, c);
		c.gridx = 1;
		extentsPanel.add(depthField, c);

		return extentsPanel;
	}

	private CPanel createUnitsPanel()
	{
		CPanel panel = GUIFactory.createPanel(new GridBagLayout());
		panel.setBorder(null);
		
		GridBagConstraints c = new GridBagConstraints();

		CLabel label = GUIFactory.createLabel(getText("UNITS_"));
		c.gridx = 0;
		c.gridy = 0;
		panel.add(label, c);
		c.gridx = 1;
		panel.add(unitsComboBox, c);

		return panel;
	}

	private String getText(String key)
	{
		return dialog.getString(key);
	}

	public void onUnitChange(UnitChangeEvent evt)
	{
		// Saves the new unit as MEASUREMENTUNITS so that getPage and updateUnitFromProfile restore
		// it, then refills the fields in that unit.
		getVueBean().getProfile().addInteger("Options", "MEASUREMENTUNITS", unitsSelector.getSelectedUnit());
		update();
	}
	
	public boolean hasType(int digits)
	{
		return 1 == digits;
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		// The buttons already show the clicked state, so the new mode is read from them, saved,
		// and the fields are refreshed.
		int mode = untransformedButton.isSelected() ? UNTRANSFORMED_MODE
				: transformedButton.isSelected() ? TRANSFORMED_MODE : ORIENTED_MODE;
		getVueBean().getProfile().addInteger("SMView", "SM_BOUNDING_BOX_SELECTION", mode);
		update();
	}
	
	public void update()
	{
		// Nothing is cached between calls: each one rereads the selection and the box. Transformed
		// is tested first, then untransformed, and anything else counts as oriented.
		int mode = transformedButton.isSelected() ? TRANSFORMED_MODE :
			untransformedButton.isSelected() ? UNTRANSFORMED_MODE : ORIENTED_MODE; 
		
		switch (mode)
		{
		case UNTRANSFORMED_MODE:
			setFieldsFromInitialBoundingBox();
			break;
		case TRANSFORMED_MODE:
			setFieldsFromBoundingBox();
			break;
		case ORIENTED_MODE:
			setFieldsFromOrientedBox();
			break;
		}
	}
	
	private void setFieldsFromBoundingBox()
	{
		VueEntity[] entities = getSelectedEntities();
		PAN_CtlRange boundingBox = Vue3DUtil.getBoundingBox(entities);
		setFieldsFromRange(boundingBox);
	}

	private void setFieldsFromInitialBoundingBox()
	{
		VueEntity[] entities = getSelectedEntities();
		PAN_CtlRange boundingBox = Vue3DUtil.getInitialBoundingBox(entities);
		setFieldsFromRange(boundingBox);
	}
	
	/**
	 * An axis-aligned box always shows the unit axes, and only the center and the three lengths
	 * are scaled. A null or empty box clears all seven fields.
	 */
	private void setFieldsFromRange(PAN_CtlRange box)
	{
		if (box != null && !box.isEmpty(true))
		{
			setFieldText(xAxisField, "(1.0, 0.0, 0.0)");
			setFieldText(yAxisField, "(0.0, 1.0, 0.0)");
			setFieldText(zAxisField, "(0.0, 0.0, 1.0)");
			
			// For example, a width of 2 in entity units with a scale of 10 shows as 20.
			double conversionScale = getConversionScale();
			
			setPointField(centerField, box.center().scale(conversionScale));
			setNumberField(widthField, box.width() * conversionScale);
			setNumberField(heightField, box.height() * conversionScale);
			setNumberField(depthField, box.depth() * conversionScale);
		}
		else
		{
			setFieldText(xAxisField, "");
			setFieldText(yAxisField, "");
			setFieldText(zAxisField, "");
			setFieldText(centerField, "");
			setFieldText(widthField, "");
			setFieldText(heightField, "");
			setFieldText(depthField, "");
		}
	}

	private void setFieldsFromOrientedBox()
	{
		Vue3DController vue3dController = getVueBean().getController().get3DController();
		VueEntity[] entities = getSelectedEntities();
		VueMassProperties massProps = vue3dController.getMassProperties(entities);
		PAN_CtlOrientedRange bbox = null;
		// If getOrientedBBox throws, the user is told and bbox stays null, so the fields are
		// cleared rather than left showing the previous box.
		try
		{
			if (massProps != null) {
				bbox = massProps.getOrientedBBox();
			}
		}
		catch (Exception e)
		{
			Messages.error("Failed to get oriented bounding box");
		}
		
		if (bbox == null)
		{
			setFieldText(xAxisField, "");
			setFieldText(yAxisField, "");
			setFieldText(zAxisField, "");
			setFieldText(centerField, "");
			setFieldText(widthField, "");
			setFieldText(heightField, "");
			setFieldText(depthField, "");
			
		}
		else
		{
			// Axes are directions and are shown unscaled. Extents 0, 1 and 2 go to width, height
			// and depth after scaling.
			PAN_CtlPoint axis1 = bbox.getAxis(0, null);
			PAN_CtlPoint axis2 = bbox.getAxis(1, null);
			PAN_CtlPoint axis3 = bbox.getAxis(2, null);
			PAN_CtlPoint center = bbox.getCenter(null);
			double dim1 = bbox.getExtent(0);
			double dim2 = bbox.getExtent(1);
			double dim3 = bbox.getExtent(2);
			
			setPointField(xAxisField, axis1);
			setPointField(yAxisField, axis2);
			setPointField(zAxisField, axis3);
			double conversionScale = getConversionScale();
			setPointField(centerField, center.scale(conversionScale));
			setNumberField(widthField, dim1 * conversionScale);
			setNumberField(heightField, dim2 * conversionScale);
			setNumberField(depthField, dim3 * conversionScale);
		}
	}
	
	
	/**
	 * The scale is the combo unit's factor divided by the entity unit's factor, both from
	 * Util.getConversionFactor with the file's default units. An unknown entity unit falls back to
	 * the insertion units and then to 1. For example, factors of 1000 and 1 give a scale of 1000,
	 * so a width of 2.5 shows as 2500.
	 */
	private double getConversionScale()
	{
		VueEntity[] entities = getSelectedEntities();
		int entityUnits = getVueBean().getController().get3DController().getMassProperties(entities).getLengthUnit();
		if (entityUnits == 65535)
		{
			entityUnits = getVueBean().getFileInfo().getInsertion().units;
		}
	  	if (entityUnits == 65535)
	    {
	  		entityUnits = 1;
	    }
		
		return Util.getConversionFactor(unitsSelector.getSelectedUnit(), -1.0, getDefaultFileUnits())		
			/ Util.getConversionFactor(entityUnits, -1.0, getDefaultFileUnits());
	}

	
	private void setPointField(CTextField field, PAN_CtlPoint point)
	{
		// Gives "(x, y, z)" using the dialog's number format, the same format the single-number
		// fields use.
		StringBuffer text = new StringBuffer("(");
		text.append(formatNumber(point.x)).append(", ");
		text.append(formatNumber(point.y)).append(", ");
		text.append(formatNumber(point.z)).append(")");
		setFieldText(field, text.toString());
	}
	
	private String formatNumber(double value)
	{
		return dialog.formatNumber(value);
	}

	private void setNumberField(CTextField field, double value)
	{
		setFieldText(field, dialog.formatNumber(value));
	}

	private void setFieldText(CTextField field, String text)
	{
		// Each field is editable only during the write, so every field ends read-only after each
		// update.
		field.setEditable(true);
		field.setText(text);
		field.setEditable(false);
	}
	
	/**
	 * Returns the currently selected entities which pass our entity filter.
	 * If nothing is selected, an array holding the bean's root entity is returned.
	 *
	 * @return VueEntity[]  The filtered selection, or the root entity when there is no selection.
	 */
	private VueEntity[] getSelectedEntities()
	{
		VueEntity[] entities = getVueBean().getController()
										   .get3DController()
										   .getSelector()
										   .get();
		// Only a real selection goes through the filter, and the root entity used when nothing is
		// selected is never filtered. A filter can leave an empty array.
		if (entities == null)
		{
			entities = new VueEntity[] {
				getVueBean().getController().get3DController().getVueEntity() };
		}
		else
		{
			entities = applyEntityFilter(entityFilter, entities);
		}
		
		return entities;
	}

	/**
	 * Applies the filter to this array of entities and returns a new array which only
	 * contains members which have passed that filter.  If there is no filter, or if
	 * all entities pass the filter, then the original array will be returned.
	 *
	 * @param filter EntityFilter
	 * @param entities VueEntity[]
	 * @return VueEntity[]
	 */
	private VueEntity[] applyEntityFilter(EntityFilter filter, VueEntity[] entities)
	{
		VueEntity[] result = entities;
		if (filter != null)
		{
			Vector vEntities = new Vector(entities.length);
			for (int i = 0;  i < entities.length;  i++) {
				if (filter.ok(entities[i])) {
					vEntities.addElement(entities[i]);
				}
			}
			// For example, 5 entities with 3 passing give a new 3-element array, while 5 out of 5
			// passing return the same array object.
			if (vEntities.size() != entities.length)
			{
				result = new VueEntity[vEntities.size()];
				vEntities.copyInto(result);
			}
		}
		return result;
	}

	private VueBean getVueBean()
	{
		// Looked up on every call, so each query goes to whichever bean is active in the frame at
		// that moment.
		return dialog.getFrame().getActiveBean();
	}
	
	private int getDialogMode()
	{
		return dialog.getDigitsNumber();
	}
	
	public void setEntityFilter(EntityFilter filter)
	{
		entityFilter = filter;
	}
	
	/**
	 * The file's insertion units, or the profile's default file units when those are unknown.
	 *
	 * @return int
	 */
	private int getDefaultFileUnits()
	{
		// Feeds both the units controller and every conversion-factor call, so both use the same
		// fallback.
		int defaultFileUnits = getVueBean().getFileInfo().getInsertion().units;
		if (defaultFileUnits == 65535) {
			defaultFileUnits = getVueBean().getProfile().getInteger("Options",
										"DEFAULTFILEUNITS", 1);
		}
		return defaultFileUnits;
	}
	
	public void updateUnitFromProfile()
	{
		// Only resets the combo from the saved unit and does not call update itself.
		int units = getVueBean().getProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
		unitsSelector.setSelectedUnit(units);
	}
}
