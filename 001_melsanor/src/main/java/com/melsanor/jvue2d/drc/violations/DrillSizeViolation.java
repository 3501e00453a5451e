/*
 * Reports drill-hole size, unconnected-pin and via-count problems for one entity, selected by a
 * code from 0 to 5, with a limit whose meaning depends on that code. Both output methods read the
 * entity's "Location" attribute and use it as a position only when it is a PAN_CtlPoint,
 * multiplying it by the context scale without any insertion mapping. getEntities widens the
 * selection to the entity's net for the padstack and via-count codes. A code outside 0 to 5 yields
 * an empty CSV row.
 */
package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	Implementation of a Drill Size Violation.
 */
public class DrillSizeViolation implements Violation {

	private Vue2DEntity entity;
	private int code;
	/**
	 * A length scaled by the context scale for codes 0 to 3; for code 5 it is a count cast to int.
	 */
	private double limit;

	public DrillSizeViolation(Vue2DEntity entity, int code, double limit) {
		this.entity = entity;
		this.code = code;
		this.limit = limit;
	}

	private String formatValue (double num)
	{
		return Util.formatDouble (num, 10, 5, false);
	}
		
	public String getCsvLine(ViolationContext lookup) {
		String str = "";
		String pos = "";

		double scale = lookup.getScale();
		// If the attribute is missing or is not a point, the position stays empty, so its field is
		// blank.
		Object pointObj = entity.getAttribute("Location");
		if ((pointObj != null) && (pointObj instanceof PAN_CtlPoint)) {
			PAN_CtlPoint point = (PAN_CtlPoint) pointObj;
			pos = formatValue (scale * point.x) + ", " + formatValue (scale * point.y);
		}

		// Drill codes 0 and 1 write the name, label, scaled limit, unit, entity and position.
		// Padstack codes 2 and 3 omit the position. Code 4 leaves the label, value and unit fields
		// blank. Code 5 writes the count without a unit field.
		switch (getCode()) {
		case 0: // max drill size
			str = "Max Drill size Violation, Drill Hole Diameter," + (scale * limit)
					+ "," + lookup.getUnit() + ",";

			str += entity.getType() + "," + entity.getDisplayName() + "," + pos;
			break;
		case 1: // min drill size
			str = "Min Drill size Violation, Drill Hole Diameter," + (scale * limit)
					+ "," + lookup.getUnit() + ",";

			str += entity.getType() + "," + entity.getDisplayName() + "," + pos;
			break;
		case 2: // max padstack drill size
			str = "Max Drill size Violation, Padstack Drill Hole Diameter,"
					+ (scale * limit) + "," + lookup.getUnit() + ",";

			str += entity.getType() + "," + entity.getDisplayName();
			break;
		case 3: // min padstack drill size
			str = "Min Drill size Violation, Padstack Drill Hole Diameter,"
					+ (scale * limit) + "," + lookup.getUnit() + ",";

			str += entity.getType() + "," + entity.getDisplayName();
			break;
		case 4: // unconnected pin
			str = "UnConnected Pin Violation,,,,"
					+ entity.getType() + "," + entity.getDisplayName() + "," + pos;
			break;
		case 5: // max via count
			// The cast truncates, so a limit of 7.9 prints as 7.
			str = "Max Via Count Violation,Via Count," + ((int) limit) + ",";

			str += entity.getType() + "," + entity.getDisplayName();
			break;
		}

		return str;
	}

	public String getMessage(ViolationContext lookup) {
		String str = "";
		String pos = "";

		double scale = lookup.getScale();
		Object pointObj = entity.getAttribute("Location");
		if ((pointObj != null) && (pointObj instanceof PAN_CtlPoint)) {
			PAN_CtlPoint point = (PAN_CtlPoint) pointObj;
			pos = "(" + formatValue (scale * point.x) + ", " + formatValue (scale * point.y) + ")";
		}

		// These stay null unless a branch sets them, and each one decides whether its detail line
		// appears in full mode.
		String note = null;
		String position = null;
		String drillHoleDiameter = null;

		// The scaled limit is the default; code 5 replaces it with the unscaled int count.
		String limitStr = "" + (scale * limit);

		switch (getCode()) {
		case 0: // max drill size
			str = "Max Drill size Violation: " + pos;
			drillHoleDiameter = entity.getType() + " (" + entity.getDisplayName() + ") ";
			position = "Drill Hole Diameter = ";
			break;
		case 1: // min drill size
			str = "Min Drill size Violation: " + pos;
			drillHoleDiameter = entity.getType() + " (" + entity.getDisplayName() + ") ";
			position = "Drill Hole Diameter = ";
			break;
		case 2: // max padstack drill size
			str = "Max Drill size Violation: " + entity.getType() + " (" + entity.getDisplayName() + ") ";
			note = "(All entities associated with the PadStack entity will be selected.)";
			position = "Padstack Drill Hole Diameter = ";
			break;
		case 3: // min padstack drill size
			str = "Min Drill size Violation: " + entity.getType() + " (" + entity.getDisplayName() + ") ";
			note = "(All entities associated with the PadStack entity will be selected.)";
			position = "Padstack Drill Hole Diameter = ";
			break;
		case 4: // unconnected pin
			str = "UnConnected Pin Violation: " + pos;
			drillHoleDiameter = entity.getType() + " (" + entity.getDisplayName() + ") ";
			break;
		case 5: // max via count
			str = "Max Via Count Violation: " + entity.getType() + " ("
					+ entity.getDisplayName() + ") ";
			limitStr = "" + ((int) limit);
			position = "Via Count = ";
			break;
		}

		if (!lookup.isBrief()) {
			if (drillHoleDiameter != null)
				str += "\r\n" + drillHoleDiameter;

			// A negative limit suppresses the value line.
			if (limit >= 0)
				str += "\r\n" + position + limitStr;

			if (note != null)
				str += "\r\n" + note;
		}

		return str;
	}

	public Enumeration getEntities(ViolationContext lookup) {
		// Padstack codes 2 and 3 and via-count code 5 select every entity on the net, which can be
		// null when the net lookup finds nothing; other codes select the entity alone.
		Enumeration entities = null;

		switch (getCode()) {
		case 2:
		case 3:
			entities = lookup.lookupConnectedEntities(entity);
			break;
		case 5:
			entities = lookup.lookupConnectedEntities(entity);
			break;
		default:
			Vector vec = new Vector(1);
			vec.addElement(entity);
			entities = vec.elements();
			break;
		}

		return entities;
	}

	public int getPriority() {
		return -1;
	}

	public int getCode() {
		return code;
	}
}
