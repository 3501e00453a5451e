/*
 * Mutable settings for nearest-entity searches, passed to DisplayList.findNearest. Both distance
 * bounds start at Double.MAX_VALUE and all three flags start false. The setters do no validation,
 * so a minimum above the maximum is stored as given.
 */
package com.melsanor.cmf;

public class DistanceOptions {

	private double minDistance = Double.MAX_VALUE;
	private double maxDistance = Double.MAX_VALUE;
	private boolean snapToGrid = false;
	private boolean ignoreHidden = false;
	private boolean allowSelf = false;

	public void setMinDistance( double min ) {
		minDistance = min;
	}

	public double getMinDistance() {
		return minDistance;
	}
	
	public void setMaxDistance( double max ) {
		maxDistance = max;
	}
	
	public boolean isSnapToGrid() {
		return snapToGrid;
	}
	
	public void setSnapToGrid( boolean v ) {
		snapToGrid = v;
	}
	
	public double getMaxDistance() {
		return maxDistance;
	}
	
	public boolean isIgnoreHidden() {
		return ignoreHidden;
	}
	
	public void setIgnoreHidden( boolean v ) {
		ignoreHidden = v;
	}
	
	public boolean isAllowSelf() {
		return allowSelf;
	}
	
	public void setAllowSelf( boolean v ) {
		allowSelf = v;
	}
}
