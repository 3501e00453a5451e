/*
 * Measures the area and perimeter of either the current arc geometry (type 4) or the polygon
 * formed by picked points. It also keeps a running net area that each new measurement adds to or
 * subtracts from. computeFromPoints routes to computeMeasurement, which computes raw values,
 * converts them to display units and writes both fields before updating the net total with the
 * sign chosen by the radio buttons. netValue, netSign and lastUnits carry that total from one
 * measurement to the next; the clear button zeroes it and a unit change rescales it.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

public class AreaDialog extends BaseMeasurePanel implements ItemListener {

	private CLabel areaLabel;
	private CLabel perimeterLabel;
	private CTextField areaField;
	private CTextField perimeterField;
	private CComboBox areaUnitsCombo;
	private CComboBox perimeterUnitsCombo;
	
	
	/**
	 * Converted results, non-negative after computeMeasurement because absolute values are taken
	 * there.
	 */
	private double area;
	private double perimeter;
	
	private CTextField netResultField;
	private CLabel unusedLabel1;
	private CRadioButton addRadio;
	private CLabel unusedLabel2;
	private CRadioButton subtractRadio;
	private CLabel unusedLabel3;
	private CRadioButton noneRadio;
	private CButton clearButton;
	
	/**
	 * netValue is the running total in converted area units, and netSign is +1, −1 or 0 from the
	 * add, subtract and none radios. A lastUnits value of 65535 marks that no unit has been
	 * recorded yet.
	 */
	private double netValue = 0.0d;
	private double netSign  = 0.0d;
	private int lastUnits = 65535;

   protected static final double FIVE_DEGREES_IN_RADIANS = 0.08726646259971647d;

	public AreaDialog(VueBasicDialog vueBasicDialog) {
		super(vueBasicDialog);
		initialize();
	}


	/**
	 * Unlike ArcDialog, the controls are created here rather than in initControls; both units
	 * combos report their changes to this panel as its ItemListener.
	 */
	protected CPanel createPanel() {
		areaLabel = createLabel("AREA_LABEL");
		areaField = GUIFactory.createTextField();
		areaField.setColumns(12);
		areaField.setEditable(false);
	
		perimeterLabel = createLabel("PERIMETER_LABEL");
		perimeterField = GUIFactory.createTextField();
		perimeterField.setColumns(12);
		perimeterField.setEditable(false);
	
		areaUnitsCombo = createUnitCombo(2);
		areaUnitsCombo.addItemListener(this);
		CLabel unitsLabel1 = createLabel("UNITS_");

		perimeterUnitsCombo = createUnitCombo(0);
		perimeterUnitsCombo.addItemListener(this);
		CLabel unitsLabel2 = createLabel("UNITS_");
	
		CPanel gpanel = GUIFactory.createPanel(new StackLayout(4, 5, 5, 5));
		gpanel.setBorder(null);
		gpanel.add((Component) areaLabel);
		gpanel.add((Component) areaField);
		gpanel.add((Component) unitsLabel1);
		gpanel.add((Component) areaUnitsCombo);
		gpanel.add((Component) perimeterLabel);
		gpanel.add((Component) perimeterField);
		gpanel.add((Component) unitsLabel2);
		gpanel.add((Component) perimeterUnitsCombo);
	
		CPanel npanel = createNetResultPanel();
	
		CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
		panel.setBorder(null);
		panel.setBorder(GUIFactory.createTitledBorder(getString("ECAD_MEASURED_AREA")));
		panel.add((Component) gpanel);
		panel.add((Component) npanel);
	
		return panel;
	}
	
	/**
	 * Starts with "None" selected and the total showing 0, which matches the initial netSign of 0,
	 * so nothing accumulates until add or subtract is chosen.
	 */
	private CPanel createNetResultPanel() {
		netResultField = GUIFactory.createTextField();
		netResultField.setColumns(9);
		netResultField.setEditable(false);
		netResultField.setText("0");
	
		CButtonGroup bg = GUIFactory.createButtonGroup();
		addRadio = addRadioButton("NET_RESULT_ADD", bg, this);
		subtractRadio = addRadioButton("NET_RESULT_SUBTRACT", bg, this);
		noneRadio = addRadioButton("NONE", bg, this);
		noneRadio.setSelected(true);
	
		clearButton = createButton("CLEAR");
		clearButton.addActionListener(this);
	
		CPanel panel = GUIFactory.createPanel(new BorderLayout());
		panel.add((Component) clearButton, BorderLayout.WEST);
	
		CPanel panel1 = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
		panel1.setBorder(GUIFactory.createTitledBorder(getString("NET_RESULT")));
	
		CPanel panel2 = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
		panel2.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
		panel2.add((Component) netResultField);
		panel2.add((Component) panel);
		panel1.add((Component) panel2);
	
		CPanel panel3 = GUIFactory.createPanel(new StackLayout(1, 1, 0, 0));
		panel3.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
		panel3.add((Component) addRadio);
		panel3.add((Component) subtractRadio);
		panel3.add((Component) noneRadio);
		panel1.add((Component) panel3);
	
		return panel1;
	}
	
	private void setArea(double val) {
		area = val;
	}
	
	private double getArea() {
		return area;
	}
	
	private void setPerimeter(double val) {
		perimeter = val;
	}
	
	private double getPerimeter() {
		return perimeter;
	}

   /**
    * Always updates the net total; calling computeMeasurement with false refreshes the two fields
    * without touching the sum or lastUnits.
    */
   public void computeFromPoints(Vector points) {
      computeMeasurement(points,true);
   }
	
	/**
	 * This method will compute for Area, Perimeter and Net Result and 
	 * display on the dialog.
	 *
	 */
	public void computeMeasurement(Vector points, boolean doNetMeasurementUpdate) {
	
		int displayUnitIndex = getDrawingUnits();
	
		double surfaceArea = 0.0d;
		double boundaryLength = 0.0d;
	
		// Case of a VectorArc geometry
		
		if(getGeometry() != null && (getGeometry().getGeometryType() == 4)) {
		   // Only geometry type 4 is read as an arc, and on this route the picked points are not
		   // used.
		   Pan2DArc vectorArc = (Pan2DArc) getGeometry();
			
			PAN_CtlPoint majorAxisVector = new PAN_CtlPoint(vectorArc.getMajorAxis());
			PAN_CtlPoint minorAxisVector = new PAN_CtlPoint(vectorArc.getMinorAxis());
			
			majorAxisVector.scale(vectorArc.getRadius());
			minorAxisVector.scale(vectorArc.getRadius() * vectorArc.getRatio());
			
			PAN_CtlPoint start = new PAN_CtlPoint(vectorArc.getStartPoint()).offset(vectorArc.getCenter()).normalize();
			PAN_CtlPoint end = new PAN_CtlPoint(vectorArc.getEndPoint()).offset(vectorArc.getCenter()).normalize();
			
			// The angle to the major axis is mirrored to 2π minus itself when the point lies on
			// the negative side of the minor axis, so it covers the whole turn.
			double startAngle = Maths.getAngle(start, vectorArc.getMajorAxis());
			
			// if dot product of start point with minor axis vector is negative, 
			// PI < startAngle < 2PI
			if(start.dot(vectorArc.getMinorAxis()) < 0.0d) {
				startAngle = 2.0d * Math.PI - startAngle;
			}
			
			double endAngle = Maths.getAngle(end, vectorArc.getMajorAxis());
			
			// same check as above for startAngle
			if(end.dot(vectorArc.getMinorAxis()) < 0.0d) {
				endAngle = 2.0d * Math.PI - endAngle;
			}
			
			// start and end coincide: treat as a full turn
			if(Math.abs(endAngle - startAngle) < 1.0e-12d) {
				endAngle += 2 * Math.PI;
			}
			
			// A wrapping arc moves its start down a full turn, so start 3π/2 and end π/2 become
			// −π/2 and π/2 and the parameters passed to getArcArea increase.
			if(startAngle > endAngle) {
				startAngle -= 2 * Math.PI;
			}
			
			PAN_CtlPoint scale = new PAN_CtlPoint(1.0d / getScale().x, 1.0d / getScale().y);
			
			double radius = new PAN_CtlPoint(majorAxisVector).scale(scale).norm();
				
			// The perimeter is the curved length plus the straight chord between the end points,
			// both with the view scale removed, which closes the segment.
			boundaryLength =  Maths.getArcLength(radius, vectorArc.getRatio(), startAngle, endAngle, false) + 
					(new PAN_CtlPoint(vectorArc.getStartPoint()).scale(scale).distanceFrom(new PAN_CtlPoint(vectorArc.getEndPoint()).scale(scale)));	
	
		   // getArcArea receives the angles after angleToArcParameter has converted them with the
		   // axis ratio.
		   surfaceArea = Maths.getArcArea(radius, vectorArc.getRatio(), true, 
							Maths.angleToArcParameter(startAngle, vectorArc.getRatio()),
		                    Maths.angleToArcParameter(endAngle, vectorArc.getRatio()), true);
	
		} else { // Polygon surface
			// computePolygonArea runs first and, for three or more points, appends the first point
			// again, so computePerimeter sees the vector with that closing point at its end.
			surfaceArea = computePolygonArea(points);
			boundaryLength = computePerimeter(points);
		}
	
		// Convert the surface area to display units
	
		int dpi = (int)getVueBean().getFileInfo().getInsertion().dpi.x;
		double du1 = Util.getConversionFactor(getUnitIndex(), dpi, displayUnitIndex);
		double du2 = Util.getConversionFactor(displayUnitIndex, dpi);
	
		double lengthFactor = du1 / du2;
		
		// Area scales with the square of the length factor: a factor of 2 turns a raw area of 3
		// into 12. The absolute value drops the orientation sign.
		setArea(Math.abs(surfaceArea) * lengthFactor * lengthFactor);
		
		String areaString = formatNumber(toDisplayArea(getArea()));
		areaField.setText(areaString);
		// Moving the caret to 0 keeps the start of a long number in view.
		areaField.setCaretPosition(0);
	
		// Convert the perimeter to display units
	
		du1 = Util.getConversionFactor(fileUnits, dpi, displayUnitIndex);
		du2 = Util.getConversionFactor(displayUnitIndex, dpi);
	
		// The perimeter factor starts from fileUnits rather than the panel's unit index, so it can
		// differ from the area's length factor.
		double perimeterFactor = du1 / du2;
		
		setPerimeter(Math.abs(boundaryLength) * perimeterFactor);
		
		String perimeterString = formatNumber(toDisplayValue(false, getPerimeter()));
		perimeterField.setText(perimeterString);
		perimeterField.setCaretPosition(0);
		
		// rescale the net result after a unit change
	
		int nowUnits = getUnitIndex();
	
		// Once a unit has been recorded, a unit change multiplies the net total by the square of
		// the conversion ratio because it holds an area; a ratio of 10 turns 1.5 into 150.
		if (lastUnits != 65535 && nowUnits != lastUnits) {
			double ratio = Util.getConversionFactor(nowUnits, dpi, getDrawingUnits()) /
						   Util.getConversionFactor(lastUnits, dpi, getDrawingUnits());
			netValue = netValue * ratio * ratio;
		}

		// A positive sign adds the new area, a negative sign subtracts it and zero leaves the
		// total alone, so adding 4 and then subtracting 1 gives 3. The unit is recorded only on
		// this path.
		if (doNetMeasurementUpdate) {
		
			// determine whether to add to or subtract from existing value
	
			if (netSign > 0.0d) {
				netValue += getArea();
			} else if (netSign < 0.0d) {
				netValue -= getArea();
			}

			netResultField.setText(formatNumber(toDisplayArea(netValue)));

			// note current measurement units for known state on next pass thru here
			lastUnits = nowUnits;
		}
	}
	
	/**
	 * Returns the area combo as the combo the base class treats as its length units.
	 */
	protected CComboBox getLengthUnitsCombo() {
		return areaUnitsCombo;
	}
	
	protected CComboBox getPerimeterUnitsCombo() {
		return perimeterUnitsCombo;
	}
	
	/**
	 * The factor is squared because the stored value is an area, so a factor of 3 multiplies it by
	 * 9; the net total is not rescaled here.
	 */
	protected void scaleLengths(double factor) {
		setArea(getArea() * factor * factor);
	 
		 String areaString = formatNumber(toDisplayArea(getArea()));
		 areaField.setText(areaString);
		 areaField.setCaretPosition(0);
	}
	
	/**
	 * The perimeter is a length, so it scales linearly, unlike the area.
	 */
	protected void scalePerimeter(double factor) {
		setPerimeter(getPerimeter() * factor);
	 
		 String perimeterString = formatNumber(toDisplayValue(false, getPerimeter()));
		 perimeterField.setText(perimeterString);
		 perimeterField.setCaretPosition(0);
	}
	
	protected int getRequiredPointCount() {
		return 2;
	}
	
	/**
	 * Reset the dialog to its initial state.
	 */
	protected void reset() {
		// Only area and perimeter are cleared; netValue and netSign stay, so the running total
		// survives a reset and only the clear button zeroes it.
		areaField.setText("0");
		area = 0.0d;
		perimeterField.setText("0");
		perimeter = 0.0d;
		super.reset();
	}	

	protected double toDisplayArea(double val) {
		return super.toDisplayValue(true, val);
	}

	/**
	 * The radios set the sign for the next measurement without changing the total, the clear
	 * button empties it, and every event is still passed to the base class.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source == addRadio) {
			netSign = 1.0d;
		} else if (source == subtractRadio) {
			netSign = -1.0d;
		}  else if (source == noneRadio) {
		   netSign = 0.0d;
		} else if(source == clearButton) {
			netValue = 0.0d;
			netResultField.setText("0");
		}
	
		super.actionPerformed(e);
	}
	
	/**
	 * Returns the signed polygon area with the view scale removed; the sign follows the point
	 * order, and the caller drops it.
	 */
	protected double computePolygonArea(Vector points) {
		double result = 0.0d;
	
		// Null or fewer than three points return 0 before any scale division.
		if ((points == null) || (points.size() < 3))
		    return result;
	
		try {
		           PAN_CtlPoint startPoint;
		           PAN_CtlPoint endPoint;
	
		           // Repeating the first point closes the ring for both sums below, and it remains
		           // in the caller's vector afterwards.
		           points.addElement(points.elementAt(0));
		           Enumeration e = points.elements();
	
		           startPoint = (e.hasMoreElements()) ? ((PAN_CtlPoint) e.nextElement()) : null;
		           endPoint = null;

		           // shoelace sum
		           while (e.hasMoreElements()) {
		               endPoint = (PAN_CtlPoint) e.nextElement();
		               // Each edge adds half of x2·y1 − x1·y2. For the square (0,0), (1,0), (1,1),
		               // (0,1) the edges give 0, −0.5, −0.5 and 0, a sum of −1 that the caller's
		               // absolute value turns into 1.
		               result += 0.5d * ((startPoint.x) * (startPoint.y - endPoint.y) + (startPoint.y) * (endPoint.x - startPoint.x));
		               startPoint = endPoint;
		           } 
	
		           // trapezoid sum, checked against the shoelace sum
		           double r1 = result;
		           // The trapezoid sum over the same closed ring is computed from zero; for the
		           // square only the edge from (1,1) to (0,1) contributes, giving −1 again.
		           result = 0.0d;
		           PAN_CtlPoint prevPoint = (PAN_CtlPoint) points.elementAt(0);
		           for (int i = 1; i < points.size(); i++) {
		               PAN_CtlPoint curPoint = (PAN_CtlPoint) points.elementAt(i);
		               result += 0.5d * ((prevPoint.y + curPoint.y) * (curPoint.x - prevPoint.x));
		               prevPoint = curPoint;
		           } 
	
		           // A difference above 0.005 raises an exception that the catch reports as an
		           // error; the method then continues with the trapezoid sum accumulated so far.
		           if (Math.abs(r1 - result) > 0.005d) {
		               throw new IllegalStateException("ERROR IN COMPUTING AREA");
		           }
		} catch (Exception err) {
		        Messages.error("Exception while computing area", err);
		}
	
		PAN_CtlPoint scale = getScale();
		// Dividing by both scale components removes the view scale in x and y, matching how the
		// arc route scales its points.
		result = result / (scale.x * scale.y);
	
		return result;
	}
	public String getTypeName() {
		return getString("AREA");
	}
	
	/**
	 * Every activation reads MEASUREMENTUNITS from the Options section, or 1 when it is absent,
	 * and selects that unit.
	 */
	public void activate(boolean value) {
		super.activate(value);
		loadSettings();
		int index = getSettings().getInteger("Options", "MEASUREMENTUNITS", 1);
		selectUnit(index);
	
	}
}
