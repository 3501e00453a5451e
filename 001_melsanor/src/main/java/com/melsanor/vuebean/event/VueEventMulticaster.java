package com.melsanor.vuebean.event;

import com.melsanor.util.Messages;

/**
 * VueEventMulticaster implements multicasting for all events.
 */
public class VueEventMulticaster
	implements VueFileListener, VueMarkupListener, VueViewListener, VueStateListener,
		VueModelListener
	{

	/**
	 * The a-side listener.
	 **/
	protected final VueListener first;
	/**
	 * The b-side listener.
	 **/
	protected final VueListener second;

	/**
	 * Creates an event multicaster instance which chains listener-a
	 * with listener-b.
	 *
	 * @param a listener-a
	 * @param b listener-b
	 */
	protected VueEventMulticaster(VueListener a, VueListener b) {
		first = a;
		second = b;
	}

	/**
	 * Removes a listener from this multicaster and returns the
	 * resulting multicast listener.
	 *
	 * @param listener the listener to be removed
	 */
	protected VueListener removeListener(VueListener listener) {
		// When one side matches, the node collapses to the other side, so removing b from (a,b)
		// returns a itself rather than a one-element node.
		if (listener == first) {
			return second;
		}
		if (listener == second) {
			return first;
		}
		VueListener a = excludeListener(first, listener);
		VueListener b = excludeListener(second, listener);
		// Returning this when nothing changed avoids allocating a new node when the listener is
		// absent.
		if (a == first && b == second) {
			return this; // it's not here...
		}
		return combine(a, b);
	}

	/**
	 * Adds file-listener-a with file-listener-b and
	 * returns the resulting multicast listener.
	 *
	 * @param a file-listener-a
	 * @param b file-listener-b
	 */
	public static VueFileListener add(VueFileListener a, VueFileListener b) {
		// The cast holds because combine returns a, b, or a multicaster, and the multicaster
		// implements every listener interface.
		return (VueFileListener) combine(a, b);
	}
	/**
	 * Adds markup-listener-a with markup-listener-b and
	 * returns the resulting multicast listener.
	 * @param a markup-listener-a
	 * @param b markup-listener-b
	 */
	public static VueMarkupListener add(VueMarkupListener a, VueMarkupListener b) {
		return (VueMarkupListener) combine(a, b);
	}
	/**
	 * Adds model-listener-a with model-listener-b and
	 * returns the resulting multicast listener.
	 * @param a model-listener-a
	 * @param b model-listener-b
	 */
	public static VueModelListener add(VueModelListener a, VueModelListener b) {
		return (VueModelListener) combine(a, b);
	}
	/**
	 * Adds state-listener-a with state-listener-b and
	 * returns the resulting multicast listener.
	 * @param a state-listener-a
	 * @param b state-listener-b
	 */
	public static VueStateListener add(VueStateListener a, VueStateListener b) {
		return (VueStateListener) combine(a, b);
	}
	/**
	 * Adds view-listener-a with view-listener-b and
	 * returns the resulting multicast listener.
	 * @param a view-listener-a
	 * @param b view-listener-b
	 */
	public static VueViewListener add(VueViewListener a, VueViewListener b) {
		return (VueViewListener) combine(a, b);
	}

	/**
	 * Removes the old file listener from file listener l
	 * and returns the resulting multicast listener.
	 * @param l file listener
	 * @param oldl the file listener being removed
	 */
	public static VueFileListener remove(VueFileListener l, VueFileListener oldl) {
		return (VueFileListener) excludeListener(l, oldl);
	}
	/**
	 * Removes the old markup listener from markup listener l
	 * and returns the resulting multicast listener.
	 * @param l markup listener
	 * @param oldl the markup listener being removed
	 */
	public static VueMarkupListener remove(VueMarkupListener l, VueMarkupListener oldl) {
		return (VueMarkupListener) excludeListener(l, oldl);
	}
	/**
	 * Removes the old model listener from model listener l
	 * and returns the resulting multicast listener.
	 * @param l model listener
	 * @param oldl the model listener being removed
	 */
	public static VueModelListener remove(VueModelListener l, VueModelListener oldl) {
		return (VueModelListener) excludeListener(l, oldl);
	}
	/**
	 * Removes the old state listener from state listener l
	 * and returns the resulting multicast listener.
	 * @param l state listener
	 * @param oldl the state listener being removed
	 */
	public static VueStateListener remove(VueStateListener l, VueStateListener oldl) {
		return (VueStateListener) excludeListener(l, oldl);
	}
	/**
	 * Removes the old view listener from view listener l
	 * and returns the resulting multicast listener.
	 * @param l view listener
	 * @param oldl the view listener being removed
	 */
	public static VueViewListener remove(VueViewListener l, VueViewListener oldl) {
		return (VueViewListener) excludeListener(l, oldl);
	}

	/**
	 * Returns the resulting multicast listener from merging
	 * listener-a and listener-b.
	 * @param a listener-a
	 * @param b listener-b
	 */
	protected static VueListener combine(VueListener a, VueListener b) {
		// With an empty chain (null), adding l returns l itself, with no wrapping node. Two nulls
		// give null.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return new VueEventMulticaster(a, b);
	}

	/**
	 * Returns the resulting multicast listener after removing the
	 * old listener from the given listener.
	 *
	 * @param listener the listener to remove from
	 * @param oldl the listener being removed
	 */
	protected static VueListener excludeListener(VueListener listener, VueListener oldl) {
		// A null chain stays null, and removing the whole chain gives null. That null is the "no
		// listeners" state the broadcaster checks for.
		if (listener == oldl || listener == null) {
			return null;
		}
		// A single listener that is not oldl is returned unchanged.
		if (listener instanceof VueEventMulticaster) {
			return ((VueEventMulticaster) listener).removeListener(oldl);
		}
		return listener; // it's not here...
	}

	/*----------------------------------------------------------
	* VueFileListener Implementation
	----------------------------------------------------------*/
	public void onFileEvent(VueEvent event) {
		// Each side is called in its own try block, so an exception in the first listener does not
		// stop the second from being notified. Errors are logged only at debug level 50.
		try {
			((VueFileListener)first).onFileEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
		try {
			((VueFileListener)second).onFileEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}

 	}
	/*----------------------------------------------------------
	* VueMarkupListener Implementation
	----------------------------------------------------------*/
	public void onMarkupEvent(VueEvent event) {
		try {
			((VueMarkupListener)first).onMarkupEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
		try {
			((VueMarkupListener)second).onMarkupEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
	}
	/*----------------------------------------------------------
	* VueModelListener Implementation
	----------------------------------------------------------*/
	public void onModelEvent(VueModelEvent event) {
		try {
			((VueModelListener)first).onModelEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
		try {
			((VueModelListener)second).onModelEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
	}

	/*----------------------------------------------------------
	* 	VueStateListener Implementation
	----------------------------------------------------------*/
	public void onStateEvent(VueEvent event) {
		try {
			((VueStateListener)first).onStateEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
		try {
			((VueStateListener)second).onStateEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
	}

	/*----------------------------------------------------------
	* VueViewListener Implementation
	----------------------------------------------------------*/
	public void onViewEvent(VueEvent event) {
		try {
			((VueViewListener)first).onViewEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
		try {
			((VueViewListener)second).onViewEvent(event);
		}
		catch ( Throwable t ) {
			Messages.debugMsg( 50, "Exception on notification", t );
		}
	}
}
