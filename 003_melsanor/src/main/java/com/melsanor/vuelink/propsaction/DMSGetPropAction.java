package com.melsanor.vuelink.propsaction;

import com.melsanor.vuelink.context.DMSContext;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.property.Property;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;

/** DMS property actions that work with a context and a session. */
public interface DMSGetPropAction<AnyContext extends DMSContext> {
	/**
	 * Executes a DMS property action.
	 * 
	 * @param dmsContext
	 *            the {@link DMSContext} with which you have a session.
	 * @param dmsSession
	 *            the {@link DMSSession} you're working in.
	 * @param dmsQuery
	 *            the DMS query to process.
	 * @param dmsArguments
	 *            arguments to the Vuelink service.
	 * @return the DMSProperty resulting from processing the property action.
	 * @throws VuelinkException
	 *             as well as exceptions defined by the actual actions.
	 */
	public DMSProperty execute(AnyContext dmsContext, DMSSession dmsSession, DMSQuery dmsQuery, DMSArgument[] dmsArguments, Property property) throws VuelinkException;
}
