/*
 * Acts as the DistanceCallback that DistanceAnalyzer hands to the pairwise search, and shares one
 * Vec2DMinimumDistance with the caller as the output. The search lowers minDistance through
 * setMinimumDistance from extent upper bounds, and each exact pair result then replaces it.
 * canContinue stops the search once the minimum reaches 1E-7 or less.
 */
package com.melsanor.jvue2d.drc;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;

/**
  Callback that copies each evaluated pair's distance result into the
  result object and keeps its distance as the current minimum.
  @see DistanceCallback */
class MinimumDistanceTracker implements DistanceCallback {

	private final DistanceAnalyzer owner;

	private double minDistance;
	private Vec2DMinimumDistance distance;

	public MinimumDistanceTracker(DistanceAnalyzer owner, Vec2DMinimumDistance distance) {
		this.owner = owner;
		// MAX_VALUE squared overflows to infinity, so the first extent test in the search accepts
		// every pair.
		minDistance = Double.MAX_VALUE;	
		this.distance = distance;
	}

	public double getMinimumDistance() {
		return minDistance;
	}

	public double getTolerance() {
		return 1E-7;
	}

	public void setMinimumDistance(double minDistance) {
		this.minDistance = minDistance;
	}
	
	public void onPairDistance(Vue2DEntity entity1, Vue2DEntity entity2, Vec2DMinimumDistance result) {
		distance.setMinimumDistance(result.getMinimumDistance());
		distance.setFirstEntityType(entity1.getType());
		distance.setFirstEntityName(entity1.getName());
		distance.setSecondEntityType(entity2.getType());
		distance.setSecondEntityName(entity2.getName());
		distance.setFirstPoint(result.getFirstPoint());
		distance.setSecondPoint(result.getSecondPoint());
		minDistance = distance.getMinimumDistance();
	}

	public boolean canContinue() {
		// For example, a touching pair with distance 0 makes this false, and the search stops at
		// its next ten-step check.
		return getMinimumDistance() > getTolerance();
	}

	public boolean acceptsEntityPairs() {
		return true;
	}
	
	public boolean reportsProgress() {
		return true;
	}
	
	public boolean isExhaustive() {
		return true;
	}
}
