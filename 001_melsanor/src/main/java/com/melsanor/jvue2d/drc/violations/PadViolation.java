/*
 * Reports pad annular-ring problems (code 14) and minimum pad diameter problems (code 22) for one
 * entity. The limit is multiplied by the context scale in both outputs. Selection covers the
 * entity's whole net through lookupConnectedEntities, which matches the note shown in full
 * messages.
 */
package com.melsanor.jvue2d.drc.violations;

import com.melsanor.jvue2d.Vue2DEntity;

import java.util.Enumeration;

/**
 *	Implementation of pad annular ring and min pad diameter violations.
 */
public class PadViolation implements Violation {

	private Vue2DEntity entity;
	private int code;
	private double limit;

	public PadViolation(Vue2DEntity entity, int code, double limit) {
		this.entity = entity;
		this.code = code;
		this.limit = limit;
	}

	public String getCsvLine(ViolationContext lookup) {
		String str = "";

		switch (getCode()) {
		case 14: // pad annular ring
			// For any other code the CSV label stays empty.
			str = "Annular Ring Violation, Annular Ring";
			break;
		case 22: // min pad diameter
			str = "Min Pad Diameter, Min Pad Diameter";
			break;
		}

		// For example a limit of 0.5 at scale 2 writes 1.0 followed by the unit.
		str += "," + (lookup.getScale() * limit) + "," + lookup.getUnit() + ",";

		// The trailing comma leaves an empty position field, since pads carry no location here.
		return str + entity.getType() + "," + entity.getDisplayName() + ",";
	}

	public String getMessage(ViolationContext lookup) {
		String str = null;
		String residue = null;

		switch (getCode()) {
		case 14: // pad annular ring
			str = "Annular Ring Violation: ";
			residue = "Annular Ring = ";
			break;
		case 22: // min pad diameter
			str = "Min Pad Diameter: ";
			residue = "Min Pad Diameter = ";
			break;
		}

		str += entity.getType() + " (" + entity.getDisplayName() + ")";

		if (!lookup.isBrief()) {
			str += "\r\n" + residue + (lookup.getScale() * limit)
					+ "\r\n(All entities associated with the PadStack entity will be selected)";
		}

		return str;
	}

	public Enumeration getEntities(ViolationContext lookup) {
		// Returns null when the net lookup finds no entities.
		return lookup.lookupConnectedEntities(entity);
	}

	public int getPriority() {
		return -1;
	}

	public int getCode() {
		return code;
	}

}
