package com.melsanor.vueframe.markup;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.dialogs.VertexDialog;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
  * A variant of the VertexDialog specifically for entering coordinates in
  * a coordinate system.  An additional combo box allows the choice of a
  * coordinate system.
  *
  * If not using the system variant, the user enters coordinates in terms
  * of the design geometry the markup is attached to (in the coordinate
  * system in which it was created)..
  */
public class CoordinateVertexDialog extends VertexDialog implements ItemListener
{
	// Coordinate systems combo box
	private CComboBox coordSystems = GUIFactory.createComboBox();

	// Internal copy of current vertex in global coordinates
	private PAN_CtlPoint m_vertex = null;

	// The unit in which the data is stored by the caller
	private int m_baseUnit = 1;

	static final long serialVersionUID = -3186110578629505403L;

	/** Construct vertex dialog with a list of coordinate systems. */
	public CoordinateVertexDialog(	Frame						par,
								String						title,
									CoordinateSystem[]	systems,
									int						selectedId)

	{
		super(par, title);

		initLayout();

		// Add the coordinate systems
		for (int i=0; i<systems.length; i++)
		{
			coordSystems.addItem(systems[i]);

			if (systems[i].getID() == selectedId)
			{
				coordSystems.setSelectedItem(systems[i]);
			}
		}

		// The listener is added after filling so the initial adds do not trigger a refresh.
		coordSystems.addItemListener(this);

	} // Constructor - CoordinateVertexDialog

	/** Initialize the layout of the dialog */
	private void initLayout()
	{
		CPanel	panel;
		String	title;

		panel = GUIFactory.createPanel(new GridLayout(0, 1));
		title = Resources.loadDialogString("COORDINATE_SYSTEMS");

		if (title == null)
		{
			title = "Coordinate Systems";
		}

		panel.setBorder(GUIFactory.createTitledBorder(title));
		panel.add((Component)coordSystems);

		getContentPane().add((Component)panel, "North");

		pack();

	} // initLayout

	/** Get the currently selected source system. */
	public CoordinateSystem getSelectedSystem()
	{
		return (CoordinateSystem)coordSystems.getCSelectedItem();
	} // getSelectedSystem

	/** Set the source system. */
	public void setSelectedSystem(CoordinateSystem sys)
	{
		if (sys!=getSelectedSystem())
		{
			coordSystems.setSelectedItem(sys);

			if (m_vertex != null)
			{
				setPoint(m_vertex);
			}
		}

	} // setSelectedSystem

	/** Set the base unit for input vertices; the value 65535 is ignored */
	public void setBaseUnit(int baseUnit)
	{
		if (baseUnit != 65535)
		{
			m_baseUnit = baseUnit;
		}

	} // setBaseUnit

	/**
	  * Set the display unit to use (relative to base unit, not current
	  * units.  Assumes you know what you are doing.
	  *
	  * @param unit A valid CoordinateSystem unit enum
	  */
	public void setUnit(int unit)
	{
		super.setUnit(unit);

	} // setUnit

	/** Refresh background point */
	private void refreshVertex()
	{
		setPoint(m_vertex);
	}

	/**
	  * Sets the point for base dialog.  But, convert the point in global
	  * coordinates to the current coordinate system first
	  */
	public void setPoint(PAN_CtlPoint point)
	{
		if (point == null)
		{
			return;
		}

		// Save vertex
		m_vertex = new PAN_CtlPoint(point);

		if (getSelectedSystem() != null)
		{
			// Assume data currently in the current project units...
			PAN_CtlPoint local = CoordinateSystem.getCoordinate(
																	point,
																	null,
																	point,
																	getSelectedSystem());

			// The super will interpret the data as being in the current
			// unit, which it is not if the units are different from the
			// base unit.
			if (super.getUnit() != m_baseUnit)
			{
				// Factors are divided current over base. For example, factors 25.4 and 1 give
				// 25.4, and every axis is scaled by that.
				double oDivisor = getConversionFactor(super.getUnit());
				double nDivisor = getConversionFactor(m_baseUnit);
				double converter = oDivisor / nDivisor;

				local.x *= converter;
				local.y *= converter;
				local.z *= converter;
			}

			super.setPoint(local);
		}
		else
		{
			super.setPoint(point);
		}

	} // setPoint

	/**
	  * Handles change of coordinate system.
	  */
	public void itemStateChanged(ItemEvent event)
	{
		if (event.getSource() == coordSystems)
		{
			// Redisplays the stored global vertex in the newly chosen system; this does nothing
			// until a point has been set.
			refreshVertex();
		}
		else
		{
			super.itemStateChanged(event);
		}

    } // itemStateChanged

	/** Updates locked state. */
	public void lockControls(boolean lock)
	{
		coordSystems.setEnabled(!lock);
		super.lockControls(lock);

    } // lockControls

} // class CoordinateVertexDialog
