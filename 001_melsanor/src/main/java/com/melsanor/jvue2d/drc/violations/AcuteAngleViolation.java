/*
 * Records two entities that meet at an acute angle at one point and renders the result as a CSV
 * row or a readable message. A ViolationContext supplies the scale, the document insertion offset
 * and scale, and the brief flag. Because both entities share that single location, the CSV row
 * repeats the same position for each of them, and selection returns just the pair.
 */
package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	Implementation of a Acute Angle Violation.
 */
public class AcuteAngleViolation implements Violation {

	private Vue2DEntity firstEntity;
	private Vue2DEntity secondEntity;

	private PAN_CtlPoint location;
	/**
	 * Angle in degrees; neither output method scales it.
	 */
	private double angle;
	private int code;

	public AcuteAngleViolation(Vue2DEntity firstEntity,
			Vue2DEntity secondEntity, PAN_CtlPoint location, double angle,
			int code) {
		this.firstEntity = firstEntity;
		this.secondEntity = secondEntity;
		this.location = location;
		this.angle = angle;
		this.code = code;
	}

	public String getCsvLine(ViolationContext lookup) {
		// Only the coordinates are multiplied by the context scale; the angle is written as
		// stored, with a literal degree unit and no context unit.
		String str = "Acute angle Violation, Acute anlge," + angle + ", degree,";

		double scale = lookup.getScale();
		String pos = (scale * location.x) + ", " + (scale * location.y);

		// Both entity column groups reuse the one position string because the violation has a
		// single point.
		str = str + firstEntity.getType() + "," + firstEntity.getDisplayName() + ","
				+ pos + "," + secondEntity.getType() + "," + secondEntity.getDisplayName()
				+ "," + pos;

		return str;
	}

	public String getMessage(ViolationContext lookup) {
		String str = "";
		DocumentInsertionInfo insInfo = lookup.getInsertionInfo ();
		// Returns an empty message only when both insertion scale components are zero or negative.
		if ((insInfo.scale.x <= 0) && (insInfo.scale.y <= 0))
			return (str);

		double scale = lookup.getScale();
		// Each coordinate is mapped back into the inserted document: subtract the insertion
		// offset, divide by that axis's insertion scale, then apply the context scale; for example
		// x 12, offset 2, insertion scale 2 and context scale 0.5 give ((12-2)/2)*0.5 = 2.5.
		str = "Acute angle Violation: " + "(" + (((location.x - insInfo.offset.x) 
			/ insInfo.scale.x) * scale) + ", " 
			+ (((location.y - insInfo.offset.y) / insInfo.scale.y) * scale) + ")" + " ";

		// Full mode adds the two entity labels and the angle on separate lines.
		if (!lookup.isBrief()) {
			str += "\r\n" + firstEntity.getType() + " (" + firstEntity.getDisplayName()
					+ ") - " + secondEntity.getType() + " (" + secondEntity.getDisplayName()
					+ ") " + "\r\n" + "Acute Angle = " + angle;
		}

		return str;
	}

	public Enumeration getEntities(ViolationContext lookup) {
		Vector vec = new Vector(2);

		vec.addElement(firstEntity);
		vec.addElement(secondEntity);

		return vec.elements();
	}

	public int getPriority() {
		return -1;
	}

	public int getCode() {
		return code;
	}
}
