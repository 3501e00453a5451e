package com.melsanor.vuelink.propsaction;

import com.melsanor.vuelink.context.DMSContext;

/**
 * Base for property actions that wrap another {@link DMSGetPropAction} given at construction time.
 */
public abstract class GetPropertyActionWrapper implements DMSGetPropAction<DMSContext> {

	protected DMSGetPropAction<DMSContext> propertyAction;

	public GetPropertyActionWrapper(DMSGetPropAction<DMSContext> propertyAction) {
		// The wrapped action is stored as given; null is not rejected.
		this.propertyAction = propertyAction;
	}
}
