/*
 * Describes a spacing problem between two entities on a named layer, with a start point, an end
 * point and a measured distance, and formats it through ViolationContext. The code chooses the
 * wording: 10, 11 and 12 report short circuits of trace-trace, trace-pad and pad-pad, and any
 * other code reports a clearance with its distance. getCsvLine multiplies raw coordinates by the
 * context scale, while getMessage first maps them through the document insertion offset and scale.
 * Unlike the other violation classes here, priority comes from the constructor.
 */
package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	Implementation of a Clearance Violation.
 */
public class ClearanceViolation implements Violation {

	private Vue2DEntity firstEntity;
	private Vue2DEntity secondEntity;

	private PAN_CtlPoint startPoint;
	private PAN_CtlPoint endPoint;
	private double distance;
	private int priority;
	private String layer;
	private int code;

	public ClearanceViolation(Vue2DEntity firstEntity,
			Vue2DEntity secondEntity, PAN_CtlPoint startPoint,
			PAN_CtlPoint endPoint, double distance, int priority,
			String layerName, int code) {
		this.firstEntity = firstEntity;
		this.secondEntity = secondEntity;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.distance = distance;
		this.priority = priority;
		this.layer = layerName;
		this.code = code;
	}

	/**
	 * Short-circuit rows and clearance rows both end up with four leading fields (name, label,
	 * value, unit), so the entity columns line up across codes.
	 */
	public String getCsvLine(ViolationContext lookup) {
		String str = null;

		double scale = lookup.getScale();
		String p1 = formatValue (scale * startPoint.x) + ", " + formatValue (scale * startPoint.y);
		String p2 = formatValue (scale * endPoint.x) + ", " + formatValue (scale * endPoint.y);
		String dist = "" + formatValue (scale * distance);

		switch (getCode()) {
		case 10: // trace-trace short
			// The two trailing commas stand in for the empty label and value fields that the
			// clearance branch fills with "Min Distance" and the distance.
			str = "Short Circuit (Trace-Trace),,";
			break;
		case 11: // trace-pad short
			str = "Short Circuit (Trace-Pad),,";
			break;
		case 12: // pad-pad short
			str = "Short Circuit (Pad-Pad),,";
			break;
		default:
			str = "Clearance Violation, Min Distance," + dist; 
			break;
		}

		// The unit is appended for every code, including short circuits that carry no value.
		str += "," + lookup.getUnit();

		str += "," + firstEntity.getType() + "," + firstEntity.getDisplayName()
				+ "," + p1 + "," + secondEntity.getType() + ","
				+ secondEntity.getDisplayName() + "," + p2 + ",Layer,"
				+ layer;

		return str;
	}

	public String getMessage(ViolationContext lookup) {
		String str = "";

		DocumentInsertionInfo insInfo = lookup.getInsertionInfo ();
		if ((insInfo.scale.x <= 0) && (insInfo.scale.y <= 0))
			return (str);

		double scale = lookup.getScale();
		// Same offset, divide and scale mapping as the CSV coordinates get without; p2 is shown
		// only in the clearance branch.
		String p1 = "(" + formatValue (((startPoint.x - insInfo.offset.x) / insInfo.scale.x) * scale) + ", " + formatValue (((startPoint.y - insInfo.offset.y) / insInfo.scale.y) * scale) + ")";
		String p2 = "(" + formatValue (((endPoint.x - insInfo.offset.x) / insInfo.scale.x) * scale) + ", " + formatValue (((endPoint.y - insInfo.offset.y) / insInfo.scale.y) * scale) + ")";
		// A distance has no offset, so it is only divided by the x insertion scale and scaled; for
		// example distance 4, insertion scale 2 and context scale 0.5 give 1.
		String dist = "" + formatValue ((distance / insInfo.scale.x) * scale);

		switch (getCode()) {
		case 10: // trace-trace short
			str = "Short Circuit (Trace-Trace): " + p1 + " ";
			break;
		case 11: // trace-pad short
			str = "Short Circuit (Trace-Pad): " + p1 + " ";
			break;
		case 12: // pad-pad short
			str = "Short Circuit (Pad-Pad): " + p1 + " ";
			break;
		default:
			str = "Clearance Violation (" + p1 + ", " + p2 + ") ";
			// Only clearances label the distance; in full mode a short circuit shows the bare
			// formatted number on its last line.
			dist = "Actual distance between entities = " + dist;
			break;
		}

		if (!lookup.isBrief()) {
			str += "\r\n" + firstEntity.getType() + " ("
					+ firstEntity.getDisplayName() + ") - "
					+ secondEntity.getType() + " ("
					+ secondEntity.getDisplayName() + ")\r\nLayer = " + layer
					+ "\r\n" + dist;
		}

		return str;
	}

	/**
	 * Used by both output methods, so CSV rows and messages format numbers the same way via
	 * Util.formatDouble with fixed arguments.
	 */
	private String formatValue (double num)
	{
		return Util.formatDouble (num, 10, 5, false);
	}
		
	public Enumeration getEntities(ViolationContext lookup) {
		Vector vec = new Vector(2);

		vec.addElement(firstEntity);
		vec.addElement(secondEntity);

		return vec.elements();
	}

	public int getPriority() {
		return priority;
	}

	public int getCode() {
		return code;
	}
}
