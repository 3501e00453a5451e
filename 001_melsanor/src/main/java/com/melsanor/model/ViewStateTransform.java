/*
 * A transform pair whose view state comes from the session model given last to the constructor,
 * not from the model given first; isTransformed always returns true.
 */
package com.melsanor.model;

import com.melsanor.core.Transform;
import com.melsanor.core.ViewState;
import com.melsanor.graphics.TransformPair;

/** Transform that stores the ViewState with it */
class ViewStateTransform extends TransformPair {

	private final Vue3DModel model;
	private final Vue3DModel session;

	ViewStateTransform(final Vue3DModel modelRef, final Transform master, final Transform slave, final Vue3DModel sessionRef) {
		super(master, slave);
		this.model = modelRef;
		this.session = sessionRef;
	}

	public ViewState getViewState() {
		return session.getViewState();
	}

	public boolean isTransformed() {
		return true;
	}
}
