package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DPath;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 2D Area measurement tool. This class computes the area and perimeter of the
 * selected shape or of the polygon given by its vertices, and keeps a net
 * result of the measured areas.
 */

public class AreaMeasurePage extends AbstractMeasurePage implements ItemListener {

	// Area related UI elements
	private CLabel areaLabel;

	private CLabel perimeterLabel;

	private CTextField areaField;

	private CTextField perimeterField;

	private CComboBox areaUnitCombo;

	private CComboBox perimeterUnitCombo;

	private double area;

	private double perimeter;

	// net result related UI elements
	private CTextField netResultField;

	private CLabel netResultLabel;

	private CRadioButton addRadio;

	private CLabel netLabel;

	private CRadioButton subtractRadio;

	private CLabel noneLabel;

	private CRadioButton noneRadio;

	private CButton clearButton;

	private double netTotal = 0.0;

	/**
	 * Sign applied when a measured area joins the net total: 1 adds, -1 subtracts, 0 leaves the
	 * total unchanged.
	 */
	private double netSign = 0.0;

	// no units recorded yet
	private int lastUnits = 65535;

	/**
	 * Half-angle sweep limit in radians, kept for subclasses of this page.
	 */
	protected final static double FIVE_DEGREES_RAD = 0.08726646259971647;

	/**
	 * AreaMeasure constructor.
	 * 
	 * @param parent
	 *            the owning dialog
	 */
	public AreaMeasurePage(VueBasicDialog parent) {
		super(parent);
		initialize();
	}

	/**
	 * Build and return an area panel for this measurement page.
	 * 
	 * @return the area panel.
	 */
	@Override
	protected CPanel buildPanel() {
		// create the components for the area panel
		areaLabel = createLabel("AREA_LABEL");

		areaField = GUIFactory.createTextField();
		areaField.setColumns(12);
		areaField.setEditable(false);

		perimeterLabel = createLabel("PERIMETER_LABEL");

		perimeterField = GUIFactory.createTextField();
		perimeterField.setColumns(12);
		perimeterField.setEditable(false);

		areaUnitCombo = createUnitComboBox(2);

		areaUnitCombo.addItemListener(this);

		CLabel areaUnitsLabel = createLabel("UNITS_");

		perimeterUnitCombo = createUnitComboBox(0);

		perimeterUnitCombo.addItemListener(this);

		CLabel perimeterUnitsLabel = createLabel("UNITS_");

		CPanel fieldsPanel = GUIFactory
				.createPanel(new StackLayout(4, 5, 5, 5));
		fieldsPanel.setBorder(null);

		// add the labels and fields to the area panel
		fieldsPanel.add(areaLabel);
		fieldsPanel.add(areaField);
		fieldsPanel.add(areaUnitsLabel);
		fieldsPanel.add(areaUnitCombo);

		// UI elements for perimeter
		fieldsPanel.add(perimeterLabel);
		fieldsPanel.add(perimeterField);
		fieldsPanel.add(perimeterUnitsLabel);
		fieldsPanel.add(perimeterUnitCombo);

		// net result related UI panel
		CPanel netResultPanel = buildNetResultPanel();

		// build the Outer panel to display the Area Details.
		CPanel outerPanel = GUIFactory.createPanel(new StackLayout(
				1, 5, 5, 5));
		outerPanel.setBorder(null);

		outerPanel.setBorder(GUIFactory.createTitledBorder(
				getResourceString("ECAD_MEASURED_AREA")));

		outerPanel.add(fieldsPanel);

		outerPanel.add(netResultPanel);

		return outerPanel;
	}

	/*
	 * Build the panel holding the net result field, the clear button and the
	 * add / subtract / none choices.
	 */
	private CPanel buildNetResultPanel() {

		netResultField = GUIFactory.createTextField();
		netResultField.getAccessibleContext().setAccessibleName(
				this.getResourceString("ECAD_MEASURED_AREA"));

		netResultField.setColumns(9);
		netResultField.setEditable(false);
		netResultField.setText("0");

		CButtonGroup group = GUIFactory.createButtonGroup();
		addRadio = createRadioButton("NET_RESULT_ADD", group, this);
		subtractRadio = createRadioButton("NET_RESULT_SUBTRACT", group, this);

		noneRadio = createRadioButton("NONE", group, this);
		noneRadio.setSelected(true);

		clearButton = createButton("CLEAR");

		clearButton.addActionListener(this);

		CPanel netResultButtonPanel = GUIFactory
				.createPanel(new BorderLayout());
		netResultButtonPanel.add(clearButton, BorderLayout.BEFORE_LINE_BEGINS);

		CPanel netResultPanel = GUIFactory.createPanel(new StackLayout(
				2, 3, 5, 5));
		netResultPanel.setBorder(GUIFactory.createTitledBorder(getResourceString("NET_RESULT")));

		CPanel netResultFieldPanel = GUIFactory.createPanel(new StackLayout(
				1, 3, 5, 5));
		netResultFieldPanel.setBorder(GUIFactory
				.createEmptyBorder(new Insets(0, 0, 0, 0)));

		netResultFieldPanel.add(netResultField);
		netResultFieldPanel.add(netResultButtonPanel);

		netResultPanel.add(netResultFieldPanel);

		CPanel radioPanel = GUIFactory.createPanel(new StackLayout(
				1, 1, 0, 0));
		radioPanel.setBorder(GUIFactory
				.createEmptyBorder(new Insets(0, 0, 0, 0)));

		radioPanel.add(addRadio);
		radioPanel.add(subtractRadio);
		radioPanel.add(noneRadio);

		netResultPanel.add(radioPanel);

		return netResultPanel;
	}

	/**
	 * Set the area
	 * 
	 * @param area
	 *            The area to set
	 */
	private void setArea(double area) {
		this.area = area;
	}

	/**
	 * Get the area
	 * 
	 * @return Returns the area.
	 */
	private double getArea() {
		return area;
	}

	/**
	 * Set the perimeter
	 * 
	 * @param perimeter
	 *            The perimeter to set.
	 */
	private void setPerimeter(double perimeter) {
		this.perimeter = perimeter;
	}

	/**
	 * Get the perimeter
	 * 
	 * @return Returns the perimeter.
	 */
	private double getPerimeter() {
		return perimeter;
	}

	/**
	 * Take the measurements between points.
	 * 
	 * @param p
	 *            Vector of points to measure between.
	 */
	@Override
	public void measure(Vector p) {
		measure(p, true);
	}

	/**
	 * Take the measurements between points.
	 * 
	 * @param p
	 *            Vector of points to measure between.
	 * @param isAddToNetTotal
	 *            whether the measured area is applied to the net result
	 */
	@Override
	public void measure(Vector p, boolean isAddToNetTotal) {
		// get the measurement units
		int units = getMeasurementUnits();
		double a = 0;
		double d = 0.0;
		if (getSelectedGeometry() != null
				&& getSelectedGeometry().getGeometryType() == 4) {
			Pan2DArc arc = (Pan2DArc) getSelectedGeometry();

			PAN_CtlPoint cp1 = new PAN_CtlPoint(arc.getMajorAxis());
			PAN_CtlPoint cp2 = new PAN_CtlPoint(arc.getMinorAxis());
			cp1.scale(arc.getRadius());
			cp2.scale(arc.getRadius() * arc.getRatio());
			PAN_CtlPoint sp = new PAN_CtlPoint(arc.getStartPoint()).offset(
					arc.getCenter()).normalize();
			PAN_CtlPoint ep = new PAN_CtlPoint(arc.getEndPoint()).offset(
					arc.getCenter()).normalize();

			double s = GeometryMath.angleBetween(sp, arc.getMajorAxis());

			// angleBetween gives only 0 to pi, so the side of the minor axis decides whether the
			// angle lies in the lower half turn.
			if (sp.dot(arc.getMinorAxis()) < 0)
				s = Math.PI * 2 - s;

			double e = GeometryMath.angleBetween(ep, arc.getMajorAxis());

			if (ep.dot(arc.getMinorAxis()) < 0)
				e = Math.PI * 2 - e;

			// equal start and end angles describe a full ellipse
			if (Math.abs(e - s) < 0.000000000001)
				e += Math.PI * 2;

			// Keeps the sweep running from s up to e; for example s = 5.0 and e = 1.0 become s =
			// 5.0 - 2pi (about -1.28) and e = 1.0.
			if (s > e)
				s = s - 2 * Math.PI;

			// Divides out the view scale per axis so lengths and areas are measured in document
			// space rather than screen space.
			PAN_CtlPoint scaleTemp = new PAN_CtlPoint(1 / getScale().x,
					1 / getScale().y);
			double rad1 = (new PAN_CtlPoint(cp1)).scale(scaleTemp).norm();
			// The perimeter of the closed segment is the arc length plus the chord that joins the
			// arc's end points.
			d = (GeometryMath.arcLength(rad1, arc.getRatio(), s, e, false) + (new PAN_CtlPoint(
					arc.getStartPoint())).scale(scaleTemp).distanceFrom(
					(new PAN_CtlPoint(arc.getEndPoint()))
							.scale(scaleTemp)));
			// The sector routine takes parametric angles, so the polar angles s and e are
			// converted with the axis ratio first.
			a = GeometryMath.sectorArea(rad1, arc.getRatio(), true,
					GeometryMath.parametricAngle(s, arc.getRatio()),
					GeometryMath.parametricAngle(e, arc.getRatio()), true);
		} else if (getSelectedGeometry() != null
				&& getSelectedGeometry().getGeometryType() == 128) {
			Pan2DPath path = (Pan2DPath) getSelectedGeometry();

			CGeneralPath gp = (CGeneralPath) path.GetInternalShape();

			PAN_CtlPoint sr = getScale();

			Transform2D tr = new Transform2D();

			tr.scale(sr);

			// The transform changes the path's own shape in place and is undone after measuring,
			// and an identity scale skips the work.
			if (!tr.isIdentity())
				gp.transform(tr);

			a = gp.getArea();
			d = gp.getPerimeter();

			if (!tr.isIdentity()) {
				Transform2D inv = new Transform2D();
				inv.scale(new PAN_CtlPoint(1 / sr.x, 1 / sr.y));
				gp.transform(inv);
			}
		} else {
			a = computeArea(p);
			d = computePerimeter(p);
		}

		int dpi = (int) this.getDocument().getFileInfo().getInsertion().dpi.x;

		// process the area value
		double areaFactor = (Util.getConversionFactor(getAreaUnits(), dpi, units) / Util
				.getConversionFactor(units, dpi));
		// Area scales with the square of the linear factor; for example a factor of 2 between
		// units multiplies the area by 4.
		setArea(Math.abs(a) * areaFactor * areaFactor);

		String areaStr = this
				.formatValue(toDisplayArea(getArea()));
		areaField.setText(areaStr);

		areaField.setCaretPosition(0);

		// process the perimeter value
		double perimFactor = (Util.getConversionFactor(
				lengthUnits, dpi, units) / Util
				.getConversionFactor(units, dpi));

		setPerimeter(Math.abs(d) * perimFactor);

		String perimStr = this
				.formatValue(toDisplayValue(false, this.getPerimeter()));

		perimeterField.setText(perimStr);
		perimeterField.setCaretPosition(0);

		// scale the net total if the units have changed...

		int currentUnits = this.getAreaUnits();

		// When the area units change, the running total is converted so that later additions are
		// made in the same units.
		if (lastUnits != 65535 && currentUnits != lastUnits) {

			double netFactor = Util.getConversionFactor(currentUnits,
					dpi, getMeasurementUnits())
					/ Util.getConversionFactor(lastUnits, dpi,
							getMeasurementUnits());

			// Squared because netTotal is an area while netFactor is a linear conversion.
			netTotal = netTotal * netFactor * netFactor;

			lastUnits = currentUnits;
		}

		// The units are recorded when the total is converted or updated.
		if (isAddToNetTotal) {
			if (netSign > 0.0) {
				netTotal += getArea();
			} else if (netSign < 0.0) {
				netTotal -= getArea();
			}

			String net = this
					.formatValue(toDisplayArea(netTotal));
			netResultField.setText(net);

			lastUnits = currentUnits;
		}
	}

	/**
	 * Get the combo box for Area units.
	 * <p>
	 * 
	 * @return the area units combo box.
	 */
	@Override
	protected CComboBox getAreaUnitCombo() {
		return areaUnitCombo;
	}

	/**
	 * Get the combo box for Length units.
	 * <p>
	 * 
	 * @return the length units combo box.
	 */
	@Override
	protected CComboBox getPerimeterUnitCombo() {
		return perimeterUnitCombo;
	}

	/**
	 * Scale the area by the specified amount, then update the area string as
	 * appropriate for the current units.
	 * <p>
	 * 
	 * @param scaleAmount
	 *            factor by which to scale the area.
	 */
	@Override
	protected void rescaleArea(double scaleAmount) {
		// Rescale the area:
		setArea(getArea() * scaleAmount * scaleAmount);

		// re-set the contents of the area text field
		String areaStr = this
				.formatValue(toDisplayArea(getArea()));
		areaField.setText(areaStr);
		areaField.setCaretPosition(0);
	}

	/**
	 * Scale the perimeter by the specified amount, then update the perimeter
	 * string as appropriate for the current units.
	 * <p>
	 * 
	 * @param scaleAmount
	 *            factor by which the perimeter is to be scaled.
	 */
	@Override
	protected void rescalePerimeter(double scaleAmount) {
		// rescale the perimeter
		setPerimeter(getPerimeter() * scaleAmount);

		// re-set the contents of the length text field
		String lengthStr = this
				.formatValue(toDisplayValue(false, this.getPerimeter()));
		perimeterField.setText(lengthStr);
		perimeterField.setCaretPosition(0);
	}

	/**
	 * Get the dimension supported by this measurement page.
	 * <p>
	 * 
	 * @return the dimension "2" for 2D measurement.
	 */
	@Override
	protected int getDimension() {
		return 2;
	}

	/**
	 * Clear measurement value data.
	 */
	@Override
	protected void reset() {
		areaField.setText("0");

		area = 0.0;

		perimeterField.setText("0");
		perimeter = 0.0;

		super.reset();
	}

	/**
	 * Convert an area to the active display units.
	 * <p>
	 * 
	 * @param area
	 *            the area to convert
	 */
	protected double toDisplayArea(double area) {
		return super.toDisplayValue(true, area);
	}

	/**
	 * Handle an action event.
	 * <p>
	 * 
	 * @param e
	 *            the action event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The radio buttons only set the sign for later measurements; the current net total is not
		// changed until the next measure or a clear.
		Object comp = e.getSource();
		if (comp == addRadio) {
			netSign = 1.0;
		} else if (comp == subtractRadio) {
			netSign = -1.0;
		} else if (comp == noneRadio) {
			netSign = 0.0;
		} else if (comp == clearButton) {
			netTotal = 0.0;
			netResultField.setText("0");
		}
		super.actionPerformed(e);
	}

	/**
	 * Calculate the area enclosed by the specified vertices. The area is
	 * summed from the triangles formed by two adjacent vertices and the origin,
	 * and checked against a second sum built from the X and Y coordinates of
	 * adjacent vertices.
	 * 
	 * @param p
	 *            the polygon vertices
	 */
	protected double computeArea(Vector p) {
		double A = 0.0, AB = 0.0;
		Vector vertices = null;

		if (p == null || p.size() < 3) // at least 3 vertices needed
		{
			return A;
		}

		try {
			// close the polygon by appending the first vertex at the end
			vertices = p;
			vertices.addElement(p.elementAt(0));

			Enumeration e = vertices.elements();

			PAN_CtlPoint A1 = e.hasMoreElements() ? (PAN_CtlPoint) e
					.nextElement() : null;
			PAN_CtlPoint B1 = null;

			// while there are more elements, get the area of a triangle formed
			// by
			// two adjacent points and the origin
			while (e.hasMoreElements()) {
				B1 = (PAN_CtlPoint) e.nextElement();

				// Triangle #i = Ai * ( Bi - B(i+1) ) + Bi * ( A(i+1) - Ai )
				// Ai = x-coordinate of vertex, Bi = y-coordinate of vertex
				A += 0.5
						* ((A1.x * (A1.y - B1.y)) + (A1.y * (B1.x - A1.x)));

				A1 = B1;
			}

			AB = A;
			A = 0.0;

			// second area Calculation using the X and Y coordinates of two
			// vertices,
			// 0.5 * { X1 * ( Y1 + Y2 ) + X2 * ( Y1 + Y2 ) ... + Xn * ( Y(n-1) +
			// Yn ) }

			PAN_CtlPoint X1 = (PAN_CtlPoint) vertices.elementAt(0);
			PAN_CtlPoint Y1 = null;

			for (int i = 1; i < vertices.size(); i++) {
				Y1 = (PAN_CtlPoint) vertices.elementAt(i);

				// Trapezoid form of the same signed area, used as a cross-check on the first sum.
				A += 0.5 * ((X1.y + Y1.y) * (Y1.x - X1.x));

				X1 = Y1;
			}

			// A mismatch is logged and not raised; execution still reaches the scale division
			// below with the second sum.
			if (Math.abs(AB - A) > 0.005) { // difference greater than 0.005,
				// not expected
				throw new IllegalStateException("ERROR IN COMPUTING AREA");
			}
		}

		catch (Exception e) {
			Messages.error("Exception while computing area", e);
		}

		PAN_CtlPoint sScale = getScale();

		// Dividing by both axis scales turns the screen-space area into document-space area.
		return A / (sScale.x * sScale.y);
	}

	/**
	 * Get the title associated with the measurement page.
	 * <p>
	 * 
	 * @return the Area string extracted from the resources file.
	 */
	@Override
	public String getTitle() {
		return getResourceString("AREA");
	}

	/**
	 * Load the option settings associated with the measurement page.
	 * <p>
	 * 
	 * @param numerical
	 *            the option flag passed on to the base page.
	 */
	@Override
	public void loadOptions(boolean numerical) {
		super.loadOptions(numerical);
		refreshUnitCombos();
		// Measurement units fall back to 1 when the option is absent.
		setMeasurementUnits(getSettings().getInteger("Options",
				"MEASUREMENTUNITS", 1));
	}
}
