/*
 * Answers a "GetProperties" query by finding one DMSGetPropAction per requested property name and
 * collecting their results in query order. A handler is looked for first through an init parameter
 * "dms.getprops.<name>" that names a class, then as a class "GetProp<name>" in the context's
 * package, and last as the "Default" handler found on the first execute. Handlers are created by
 * reflection and kept in a static cache, keyed by property name, that every instance shares.
 */
package com.melsanor.vuelink.propsaction;

import com.melsanor.vuelink.context.DMSContext;
import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.property.Property;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** DMSAction implementation for the "GetProperties" action. */
public class ActionGetProperties implements DMSAction<DMSContext>, DMSDefs {
	private static final Logger m_logger = LogManager.getLogger(ActionGetProperties.class);

	/** Cached DMSGetPropAction instances. */
	private static final Hashtable<String, DMSGetPropAction<DMSContext>> m_actionCache = new Hashtable<String, DMSGetPropAction<DMSContext>>();

	/**
	 * Each instance has its own fallback handler, looked up under the name "Default" on the first
	 * execute; if no such class resolves it stays null and the lookup is tried again on each later
	 * call.
	 */
	private DMSGetPropAction<DMSContext> m_defaultAction = null;

	//--------------------------------------------------------------------------------
	private DMSGetPropAction<DMSContext> getActionFromCache(String actionName) {
		// Hashtable rejects null keys, so a property with a null name raises NullPointerException
		// here.
		return m_actionCache.containsKey(actionName) ? m_actionCache.get(actionName) : null;
	}

	//--------------------------------------------------------------------------------
	private void saveActionToCache(String actionName, DMSGetPropAction<DMSContext> action) {
		// Null results are never cached, so a name with no handler and no default is searched for
		// again on every request.
		if (actionName == null || action == null)
			return;

		m_actionCache.put(actionName, action);
	}

	//--------------------------------------------------------------------------------
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private DMSGetPropAction<DMSContext> loadGetPropAction(String className) {
		DMSGetPropAction action = null;
		try {
			// The class needs a no-argument constructor; a missing class, a class of the wrong
			// type or a failing constructor is only logged and yields null.
			Class cls = Class.forName(className);
			Object object = cls.newInstance();

			if (object instanceof DMSGetPropAction) {
				action = (DMSGetPropAction) object;
			} else {
				m_logger.warn("Invalid DMSGetPropAction class: " + className);
			}
		} catch (ClassNotFoundException e) {
			m_logger.warn("Failed to load DMSGetPropAction class: " + className);
		} catch (Exception e) {
			m_logger.warn("Failed to instantiate DMSGetPropAction class: " + className, e);
		}
		return action;
	}

	//--------------------------------------------------------------------------------
	private DMSGetPropAction<DMSContext> findGetPropAction(DMSContext context, String propertyName) throws VuelinkException {
		// Does it already exist in our map?
		DMSGetPropAction<DMSContext> action = getActionFromCache(propertyName);

		if (action == null) {
			String className = "dms.getprops." + propertyName;
			String classpath = context.getInitParameter(className);

			if (classpath != null) {
				m_logger.info("findGetPropAction: found init param: " + className + " with value " + classpath);
				action = loadGetPropAction(classpath);
			}

			if (action == null) {
				// For example, property "PK" in package p tries the class p.GetPropPK.
				classpath = context.getPackageName() + ".GetProp" + propertyName;
				action = loadGetPropAction(classpath);
			}

			m_logger.info("findGetPropAction: looking for: " + classpath + " found " + action);

			// A name that falls back to the default is cached with the default handler, so later
			// lookups for it skip the class search.
			if (action == null) {
				// use default get property handler.
				if (m_defaultAction != null)
					action = m_defaultAction;
			}

			// And finally cache what we've got.
			saveActionToCache(propertyName, action);
		}
		return action;
	}

	//--------------------------------------------------------------------------------
	@Override
	public Object execute(DMSContext context, DMSSession session, DMSQuery query, DMSArgument[] arguments) throws VuelinkException {
		// The comparison ignores case, so "getproperties" is accepted too.
		if (!"GetProperties".equalsIgnoreCase(query.getActionName())) {
			throw new VuelinkException(2, "Invalid action name within query: " + query.getActionName());
		}

		if (m_defaultAction == null) {
			m_defaultAction = findGetPropAction(context, "Default");
			m_logger.info("found default action: " + m_defaultAction);
		}

		Property[] queryProps = query.getProperties();

		// An empty property list gives null, not an empty array.
		if (queryProps.length == 0)
			return null;

		DMSProperty[] properties = new DMSProperty[queryProps.length];

		int index = 0;
		for (int i = 0; i < queryProps.length; i++) {
			// If no handler and no default were found, the lookup returns null and the query
			// is rejected.
			DMSGetPropAction<DMSContext> action = findGetPropAction(context, queryProps[i].getName());
			if (action == null)
				throw new VuelinkException(2, "No GetProperties handler for property: " + queryProps[i].getName());
			properties[index] = action.execute(context, session, query, arguments, queryProps[i]);
			index++;
		}

		return properties;
	}

}
