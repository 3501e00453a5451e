package com.melsanor.jvue2d.drc;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;

/**
	Callback interface for pair-wise distance search algorithms.
*/
public interface DistanceCallback {

	/** The minimum distance so far for the search. */
	double getMinimumDistance();

	/** The tolerance precision for the search. */
	double getTolerance();

	/** Set the minimum distance so far, used by the search */
	void setMinimumDistance(double distance);

	/** Notification that an entity pair has been evaluated including the distance measure */
	void onPairDistance(Vue2DEntity entity1, Vue2DEntity entity2, Vec2DMinimumDistance smallest);

	/** Controller flag to determine if search should continue */
	boolean canContinue();

	boolean acceptsEntityPairs();

	boolean reportsProgress();

	boolean isExhaustive();
}
