package com.melsanor.collaboration;

import com.melsanor.core.NodeModifier;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEntitySpec;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.util.Messages;

import java.util.Vector;

/**
 *  RemoteEventCollapser collects remote events, dropping earlier events superseded by later ones.
 */
class RemoteEventCollapser {
	
	/**
	 * The collection of input events
	 */
	private final Vector events = new Vector();


	/**
	 * Creates a new RemoteEventCollapser object.
	 */
	RemoteEventCollapser() {
	}

	
	/**
	 * Adds and collapses the given event.
	 *@param  event the given input event
	 */
	void add(RemoteEvent event) {
		if (event instanceof RemoteMarkupEvent) {
			// Earlier events for the same entity are removed first, so the new markup event then
			// goes at the end of the list.
			collapseMarkupEvent((RemoteMarkupEvent) event);
			events.addElement(event);
			return;
		}
		if (event instanceof RemoteViewEvent) {
			collapseViewEvent((RemoteViewEvent) event);
			events.addElement(event);
		} else if (event instanceof RemoteModelEvent) {
			// collapseModelEvent adds the event itself, so no addElement follows here.
			collapseModelEvent((RemoteModelEvent) event);
		}
	}


	/**
	 * Collapses the given markup event based on its type.
	 *@param  evt the given input event
	 */
	void collapseMarkupEvent(RemoteMarkupEvent evt) {
		int eventType = evt.getEvent();
		switch (eventType) {
			case RemoteMarkupEvent.ONENTITYADDED:
			case RemoteMarkupEvent.ONENTITYREMOVED:
			case RemoteMarkupEvent.ONENTITYCHANGED:
				RemoteMarkupEntitySpec entitySpec = (RemoteMarkupEntitySpec) evt.getParameter();
				long id = entitySpec.getEntityID();

				// Runs from the end backwards so that removals do not shift the indexes still to
				// be checked.
				for (int i = events.size() - 1; i >= 0; i--) {
					Object o = events.elementAt(i);
					if (o instanceof RemoteMarkupEvent) {
						RemoteMarkupEvent rme = (RemoteMarkupEvent) o;
						RemoteMarkupEntitySpec rmes = null;
						// Only earlier events of type 3 or 22 are removed; type 5 entries are
						// never removed, though a new type 5 can remove the others.
						if (rme.getEvent() == RemoteMarkupEvent.ONENTITYADDED || rme.getEvent() == RemoteMarkupEvent.ONENTITYCHANGED) {
							rmes = ((RemoteMarkupEntitySpec) rme.getParameter());
						}
						if (rmes != null && id == rmes.getEntityID()) {
							if (rme.getSourceID() == evt.getSourceID()) {
								// only remove events from the same source
								events.removeElementAt(i);
							}
						}
					}
				}

				break;
			default:
				// Unknown types are logged but still added by the caller.
				Messages.error("Cannot collapse Markup Event " + evt + " - event not recognized");
		}
	}

	/**
	 * Removes earlier view events of the same type as the given event.
	 *@param  evt the given input event
	 */
	void collapseViewEvent(RemoteViewEvent evt) {
		for (int i = events.size() - 1; i >= 0; i--) {
			Object o = events.elementAt(i);
			if (o instanceof RemoteViewEvent) {
				RemoteViewEvent rve = (RemoteViewEvent) o;
				// Only the latest view event of each type is kept; earlier ones are removed
				// whatever their source.
				if (evt.getEvent() == rve.getEvent()) {
					events.removeElementAt(i);
				}
			}
		}
	}


	/**
	 * Collapses the given model event based on the event type and the entity ID.
	 *@param  evt the given input event
	 */
	void collapseModelEvent(RemoteModelEvent evt) {
		int nm = -1;
		for (int i = events.size() - 1; i >= 0; i--) {
			Object o = events.elementAt(i);
			if (o instanceof RemoteModelEvent) {
				RemoteModelEvent rme = (RemoteModelEvent) o;
				// Events with the same type and entity id are replaced by the newest one.
				if (evt.getEvent() == rme.getEvent() && evt.getEntityID() == rme.getEntityID()) {
					Object evtParam = evt.getParameter();
					Object rmeParam = rme.getParameter();
					// merge node modifiers
					if ((evtParam instanceof NodeModifier) && (rmeParam instanceof NodeModifier)) {
						((NodeModifier) evtParam).merge((NodeModifier) rmeParam, false);
						// Since the scan runs backwards, nm ends at the lowest merged index.
						nm = i;
					}
					events.removeElementAt(i);
				}
			}
		}
		// Removals after nm can shrink the list so that nm equals its size; in that case, or when
		// nothing merged, the event is appended.
		if (nm > -1 && nm < events.size()) {
			// A merged modifier takes its earliest predecessor's place, keeping its order against
			// the other events.
			events.insertElementAt(evt, nm);
		} else {
			events.addElement(evt);
		}
	}


	/**
	 *  Returns an array of <CODE>com.melsanor.core.RemoteEvent</CODE>s currently contained in this collapser and removes them.
	 *
	 *@return    remote events array
	 */
	RemoteEvent[] drain() {
		int remoteEventsCount = events.size();
		if (remoteEventsCount == 0) {
			// An empty collapser returns null, not an empty array.
			return (null);
		}
		RemoteEvent[] v = new RemoteEvent[remoteEventsCount];
		events.copyInto(v);
		events.removeAllElements();
		return v;
	}


	/**
	 * Removes an specific <CODE>com.melsanor.core.RemoteEvent</CODE> contained in this collapser.
	 * 
	 */
	RemoteEvent remove(RemoteEvent event) {
		RemoteEvent ev = null;
		for (int i = 0; i < events.size(); i++) {
			ev = (RemoteEvent) events.elementAt(i);
			// Matches by identity, not equals, and removes only the first hit.
			if (ev == event) {
				events.removeElementAt(i);
				return ev;
			}
		}
		return null;
	}


	/**
	 *  Removes all the <CODE>com.melsanor.core.RemoteEvent</CODE>s contained in this collapser.
	 */
	void clear() {
		events.removeAllElements();
	}

}
