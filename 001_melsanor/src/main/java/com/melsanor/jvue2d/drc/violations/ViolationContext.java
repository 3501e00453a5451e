/*
 * Bundles what the violation classes need to format and select: the output unit, the context
 * scale, the document insertion info, a brief flag, and a DrcContext for entity lookups. The brief
 * flag can be changed after construction through setBrief. The two lookup methods turn Vectors
 * from the DrcContext into Enumerations and return null when the DrcContext gives none.
 */
package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.DrcContext;

import java.util.Enumeration;
import java.util.Vector;

public class ViolationContext {

	private DrcContext lookup;
	private String unit;
	/**
	 * Multiplier that every violation applies to coordinates and limits before printing them.
	 */
	private double scale;
	private boolean brief;
	private DocumentInsertionInfo insertionInfo;

	public ViolationContext(DrcContext lookup, String unit, double scale, DocumentInsertionInfo docInsertionInfo, boolean briefMode) {
		this.lookup = lookup;
		this.unit = unit;
		this.scale = scale;
		this.brief = briefMode;
		insertionInfo = docInsertionInfo;
	}

	public DrcContext getLookup() {
		return lookup;
	}

	public double getScale() {
		return scale;
	}

	public boolean isBrief() {
		return brief;
	}

	/**
	 * Lets one context be reused to produce both brief and full messages.
	 */
	public void setBrief(boolean brief) {
		this.brief = brief;
	}
	
	public String getUnit() {
		return unit;
	}

	public DocumentInsertionInfo getInsertionInfo () {
		return (insertionInfo);

	}

	/**
	 * collectAttached takes a list of attribute names, so the single name is wrapped in a Vector.
	 */
	public Enumeration lookupEntitiesByUnit (Vue2DEntity ent, String siteAttr) {
		Vector attrs = new Vector ();
		attrs.addElement (siteAttr);

		Vector vec = getLookup ().collectAttached (ent, attrs);
		if (vec != null)
			return (vec.elements ());

		return (null);
	}

	/**
	 * Returns null rather than an empty Enumeration when getNetEntities returns null; PadViolation
	 * hands that null straight to its caller.
	 */
	public Enumeration lookupConnectedEntities (Vue2DEntity ent) {
		Vector vec = null;
		vec = getLookup ().getNetEntities(ent);
		if (vec != null) {
			return (vec.elements ());
		}

		return (null);
	}
}
