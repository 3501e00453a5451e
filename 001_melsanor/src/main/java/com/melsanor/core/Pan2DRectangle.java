package com.melsanor.core;

import java.io.Serializable;

/**
 * A rectangle kept as a closed poly of its corners.
 */
public class Pan2DRectangle extends Pan2DPoly implements Serializable {
	static final long serialVersionUID = 3324619826474306311L;

	public Pan2DRectangle() {
		super();
		// Closed, so the last corner joins the first.
		setClosed(true);
	}

	public int getGeometryType() {
		return 32;
	}

	public void accept(Pan2DGeometryVisitor visitor) {
		visitor.visitRectangle(this);
	}
}
