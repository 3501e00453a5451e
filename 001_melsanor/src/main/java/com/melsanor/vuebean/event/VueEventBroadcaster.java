package com.melsanor.vuebean.event;

import com.melsanor.util.Messages;

/**
 * Fires events to the registered listeners.
 */
public class VueEventBroadcaster {

	/**
	 * The debug level at which e notifyListeners() will be reported.
	 */
	private static final int notifyDebugLevel = 110;
	/**
	 * If broadcasting is false notifyListeners() events will directly be discared.
	 */
	protected boolean broadcasting = true;
	/*
	 * The VueFileListener to be notified.
	 */
	private VueFileListener fileListener = null;
	/*
	 * The VueViewListener to be notified.
	*/
	private VueViewListener viewListener = null;
	/*
	 * The VueMarkupListener to be notified.
	 */
	private VueMarkupListener markupListener = null;
	/*
	 * The VueStateListener to be notified.
	 */
	private VueStateListener stateListener = null;
	/*
	 * The VueModelListener to be notified.
	 */
	private VueModelListener modelListener = null;
	/**
	 * Sets the broadcasting on or off. If broadcasting is off the
	 * event are discarded.
	 */
	public synchronized void setBroadcast(boolean bc) {
		this.broadcasting = bc;
	}
	/**
	 * Adds the specified file listener to receive file events from this VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void addFileListener(VueFileListener l) {
		// Adding the same listener twice registers it twice, so it is notified twice per event.
		fileListener = VueEventMulticaster.add(fileListener, l);
	}
	/**
	 * Removes the specified file listener so that it no longer receive
	 * file events from this listener.
	 * This method performs no function, nor does it throw an
	 * exception, if the specified listener was not previously added to the VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void removeFileListener(VueFileListener l) {
		// Each call removes a single registration; a listener added twice needs two removes.
		fileListener = VueEventMulticaster.remove(fileListener, l);
	}
	/**
	 * Adds the specified view listener to receive view events from this VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void addViewListener(VueViewListener l) {
		viewListener = VueEventMulticaster.add(viewListener, l);
	}
	/**
	 * Removes the specified view listener so that it no longer receive
	 * view events from this listener. This method performs no function,
	 * nor does it throw an exception, if the specified listener was not previously added to the VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void removeViewListener(VueViewListener l) {
		viewListener = VueEventMulticaster.remove(viewListener, l);
	}
	/**
	 * Adds the specified markup listener to receive markup events from this VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void addMarkupListener(VueMarkupListener l) {
		markupListener = VueEventMulticaster.add(markupListener, l);
	}
	/**
	 * Removes the specified markup listener so that it no longer receive
	 * markup events from this listener. This method performs no function,
	 * nor does it throw an exception, if the specified listener was not previously added to the
	 * VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void removeMarkupListener(VueMarkupListener l) {
		markupListener = VueEventMulticaster.remove(markupListener, l);
	}
	/**
	 * Adds the specified model listener to receive model events from this VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void addModelListener(VueModelListener l) {
		modelListener = VueEventMulticaster.add(modelListener, l);
	}
	/**
	 * Removes the specified model listener so that it no longer receive
	 * model events from this listener. This method performs no function,
	 * nor does it throw an exception, if the specified listener was not previously added to the VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void removeModelListener(VueModelListener l) {
		modelListener = VueEventMulticaster.remove(modelListener, l);
	}
	/**
	 * Adds the specified state listener to receive state events from this VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void addStateListener(VueStateListener l) {
		stateListener = VueEventMulticaster.add(stateListener, l);
	}
	/**
	 * Removes the specified state listener so that it no longer receive
	 * state events from this listener. This method performs no function,
	 * nor does it throw an exception, if the specified listener was not previously added to the VueBean.
	 * If l is null, no exception is thrown and no action is performed.
	 */
	public void removeStateListener(VueStateListener l) {
		stateListener = VueEventMulticaster.remove(stateListener, l);
	}
	/**
	 * Notify the VueModelListener's of the given event.
	 *  Log an error message if exceptions happen.
	 */
	public void notifyListeners(VueModelEvent event) {
		// When broadcasting is off, events are dropped, not queued, so they are not delivered once
		// broadcasting resumes.
		if (!broadcasting) {
			return;
		}
		// avoid building the message by checking the debug level first
		if (Messages.getDebugLevel() >= notifyDebugLevel) {
			Messages.debugMsg(notifyDebugLevel, "Notify: " + event);
		}
		// A Throwable from a listener is logged here and not passed back to the code that fired
		// the event.
		try {
			if (modelListener != null) {
				modelListener.onModelEvent(event);
			}
		} catch (Throwable e) {
			Messages.msg("Error while dispatching model event", e);
		}
	}
	/**
	 * Notify the listeners of the given event's type.
	 *  Log an error message if exceptions happen.
	 */
	public void notifyListeners(VueEvent event) {
		if (!broadcasting) {
			return;
		}
		// avoid building the message by checking the debug level first
		if (Messages.getDebugLevel() >= notifyDebugLevel) {
			Messages.debugMsg(notifyDebugLevel, "Notify: " + event);
		}
		try {
			// Only the four defined types are dispatched. Any other type value is silently
			// ignored.
			switch (event.getType()) {
				case VueEvent.FILEEVENT :
					if (fileListener != null) {
						fileListener.onFileEvent(event);
					}
					break;
				case VueEvent.MARKUPEVENT :
					if (markupListener != null) {
						markupListener.onMarkupEvent(event);
					}
					break;
				case VueEvent.STATEEVENT :
					if (stateListener != null) {
						stateListener.onStateEvent(event);
					}
					break;
				case VueEvent.VIEWEVENT :
					if (viewListener != null) {
						viewListener.onViewEvent(event);

					}
					break;
			}
		} catch (Throwable e) {
			Messages.msg("Error while dispatching event", e);
		}
		if (Messages.getDebugLevel() >= notifyDebugLevel) {
			Messages.debugMsg(notifyDebugLevel, "Notify: out");
		}
	}
	/**
	 * Removes all listeners.
	 */
	public void destroy() {
		fileListener = null;
		markupListener = null;
		modelListener = null;
		stateListener = null;
		viewListener = null;
	}
}
