/*
 * Reports a single entity as an empty-net violation. The code is always 13 and the priority -1,
 * and selection is only that entity.
 */
package com.melsanor.jvue2d.drc.violations;

import com.melsanor.jvue2d.Vue2DEntity;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	Implementation of a Empty Net Violation.
 */
public class EmptyNetViolation implements Violation {

	private Vue2DEntity entity = null;

	public EmptyNetViolation(Vue2DEntity entity) {
		this.entity = entity;
	}

	public String getCsvLine(ViolationContext lookup) {
		// The four commas leave the label, value and unit fields blank, so the type and name sit
		// in the same columns as in other violation rows.
		return " Empty Net Violation,,,,"
				+ entity.getType() + "," + entity.getDisplayName();
	}

	public String getMessage(ViolationContext lookup) {
		// Brief mode shows only the name; full mode puts the type and name on a new line.
		if (lookup.isBrief())
			return " Empty Net Violation: " + entity.getDisplayName();
		else {
			return " Empty Net Violation: " + "\r\n" + entity.getType() + " ("
					+ entity.getDisplayName() + ")";
		}
	}

	public Enumeration getEntities(ViolationContext lookup) {
		Vector vec = new Vector(1);
		vec.addElement(entity);

		return vec.elements();
	}

	public int getPriority() {
		return -1;
	}

	public int getCode() {
		return 13;
	}

}
