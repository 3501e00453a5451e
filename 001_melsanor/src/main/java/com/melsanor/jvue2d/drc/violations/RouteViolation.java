/*
 * Reports route-related problems for one entity chosen by code: annular ring 15, route length 16
 * and 17, route width 18 and 19, pad diameter 21, single connection 23 and unrouted trace 24. The
 * position comes from the entity's "Location" attribute and is multiplied by the context scale.
 * The limit is scaled and shown only when it is non-negative. getEntities widens the selection to
 * the net for codes 16, 17 and 23.
 */
package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	Implementation of a Route Violation.
 */
public class RouteViolation implements Violation {

	private Vue2DEntity entity;
	private int code;
	private double limit;

	public RouteViolation(Vue2DEntity entity, int code, double limit) {
		this.entity = entity;
		this.code = code;
		this.limit = limit;
	}

	public String getCsvLine(ViolationContext lookup) {
		String str = "";
		String pos = "";
		String limitStr = "";

		double scale = lookup.getScale();
		Object pointObj = entity.getAttribute("Location");
		if ((pointObj != null) && (pointObj instanceof PAN_CtlPoint)) {
			PAN_CtlPoint point = (PAN_CtlPoint) pointObj;
			pos = (scale * point.x) + ", " + (scale * point.y);
		}

		// A negative limit leaves the value field blank while still writing the label and unit.
		if (limit >= 0)
			limitStr = "" + (scale * limit);

		switch (getCode()) {
		case 15: // annular ring
			str = "Annular Ring Violation, Annular ring," + limitStr + ","
					+ lookup.getUnit() + ",";
			break;

		case 16: // min route length
			str = "Min Route Length Violation, Route Length," + limitStr + ","
					+ lookup.getUnit() + ",";
			break;

		case 17: // max route length
			str = "Max Route Length Violation, Route Length," + limitStr + ","
					+ lookup.getUnit() + ",";
			break;
		case 18: // min route width
			str = "Min Route Width Violation, Route width," + limitStr + ","
					+ lookup.getUnit() + ",";
			break;
		case 19: // max route width
			str = "Max Route Width Violation, Route width," + limitStr + ","
					+ lookup.getUnit() + ",";
			break;
		case 21: // pad diameter
			str = "Pad Diameter Violation, Pad Diameter," + limitStr + ","
					+ lookup.getUnit() + ",";
			break;
		case 23: // single connection
			// Codes 23 and 24 carry no value, so the commas leave the label, value and unit fields
			// blank.
			str = "Single Connection Violation,,,,";
			break;
		case 24: // unrouted trace
			str = "Un-Routed Trace Violation,,,,";
		}

		// Every code appends the type, name and position, so an unknown code yields a row that
		// starts at the entity type.
		return str + entity.getType() + "," + entity.getDisplayName() + ","
				+ pos;
	}

	public String getMessage(ViolationContext lookup) {
		String str = "";
		boolean brief = lookup.isBrief();

		double scale = lookup.getScale();

		String pos = "";
		Object pointObj = entity.getAttribute("Location");
		if ((pointObj != null) && (pointObj instanceof PAN_CtlPoint)) {
			PAN_CtlPoint point = (PAN_CtlPoint) pointObj;
			pos = (scale * point.x) + ", " + (scale * point.y);
		}

		String middleStr = "";
		// end holds the entity label placed after the header. Codes 15 and 21 clear it because
		// they put the position in the header instead, and the label moves to a detail line.
		String end = entity.getType() + " (" + entity.getDisplayName() + ") ";
		switch (getCode()) {
		case 15: // annular ring
			str = "Annular Ring Violation: " + pos + " ";
			middleStr = "Annular Ring = ";
			end = "";
			break;
		case 16: // min route length
			str = "Min Route Length Violation: ";
			middleStr = "Length = ";
			break;

		case 17: // max route length
			str = "Max Route Length Violation: ";
			middleStr = "Length = ";
			break;

		case 18: // min route width
			str = "Min Route Width Violation: ";
			middleStr = "Width = ";
			break;

		case 19: // max route width
			str = "Max Route Width Violation: ";
			middleStr = "Width = ";
			break;
		case 21: // pad diameter
			str = "Pad Diameter Violation: " + pos + " ";
			middleStr = "Pad Diameter = ";
			end = "";
			break;

		case 23: // single connection
			// Codes 23 and 24 have no value to show, so they force brief output whatever the
			// context says.
			brief = true;
			str = "Single Connection Violation: ";
			break;

		case 24: // unrouted trace
			brief = true;
			str = "Un-Routed Trace Violation: ";
			break;
		}

		str += end;

		if (!brief) {
			// An empty end happens only for codes 15 and 21, so only they get the entity label as
			// a detail line.
			if (end.equals(""))
				str += "\r\n" + entity.getType() + " (" + entity.getDisplayName()
						+ ")";

			// For example code 18 with limit 0.1 at scale 10 adds "Width = 1.0".
			if ((limit >= 0) && !middleStr.equals(""))
				str += "\r\n" + middleStr + (scale * limit);
		}

		return str;
	}

	public Enumeration getEntities(ViolationContext lookup) {
		Enumeration entities = null;

		switch (getCode()) {
		// Length and single-connection codes select every entity on the net, which can be null;
		// other codes select the entity alone.
		case 23:
		case 17:
		case 16:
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
