package com.melsanor.mrkaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionAbstractMenu;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

/**
 *	This is the base class for markup actions that provide menus
 *	instead of dialogs.
 */
public abstract class MrkActionAbstractMenu extends VueActionAbstractMenu
	implements MarkupEventListener {

	/**
	 *	Default constructor; enables markup and collaboration event listening.
	 */
	public MrkActionAbstractMenu() {
		setMarkupListener(true);
		setCollaborationEventListener(true);
	}


	@Override
	public void register() {
		super.register();
		// Paired with the removal in unregister so the listener does not stay registered with the
		// broadcaster.
		getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
	}


	@Override
	public void unregister() {
		super.unregister();
		getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
	}

	/**
	 * Convenience method for returning the selected entity spec in the markup
	 * bean.  This will return the spec of the selected entity, or if none are
	 * selected, it will return the "current" spec of the markup bean.  If there
	 * is no markup bean, returns null.
	 * @return the specification of the selected entity, or the current spec if
	 * nothing is selected.  Returns null if no markup bean exists.
	 */
	protected final MarkupEntitySpec getSelectedEntitySpec() {
		MarkupBean bean = getMarkupBean();
		if (bean == null) {
			Messages.debugMsg("no markup bean");
			return null;
		}    
		MarkupEntity entity = bean.selectionGetEntity();
		MarkupEntitySpec spec = null;
		if (entity == null) {
			spec = bean.getMarkupEntitySpec();
		} else {
			spec = bean.getMarkupEntitySpec(entity);
		}
		return spec;	
	}


	/**
	 * Convenience method for setting the spec of the selection
	 * in its markup bean.
	 * @param spec
	 */
	protected final void setSelectedEntitySpec(MarkupEntitySpec spec) {
		MarkupBean bean = getMarkupBean();
		if (bean == null) {
			Messages.debugMsg("no markup bean");
			return;
		}    
		bean.selectionSetSpec(spec);
	}


	@Override
	public abstract void actionPerformed(ActionEvent e);


	/**
	 * Registers or unregisters this instance as a markup event listener.
	 * Registering fails if there is no markup bean.
	 * @param register
	 *            The register state.
	 * @return True if successful.
	 */
	protected boolean setMarkupListenerRegistered(boolean register) {
		boolean ret = true;
		try {
			if (register) {
				if (getMarkupBean() != null) {
					getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
				} else {
					// No bean means not registered; any exception from the broadcaster also gives
					// false.
					ret = false;
				}
			} else {
				getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
			}
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}


	/**
	 * Determines whether the specified action mode allows this menu to be active.
	 * @param actionMode
	 *            - the markup action mode.
	 * @return False if the action mode is 'N' or is not a Character, true otherwise.
	 */
	public static final boolean getDefaultEnableValue(Object actionMode) {
		if (actionMode instanceof Character) {
			Character character = (Character) actionMode;
			// Only mode 'N' disables; any other character enables.
			return character.charValue() == 'N' ? false : true;
		}
		return false;
	}


	/**
	 * Evaluates the specified object.
	 * @param actionMode This is normally the parameter of a markup event.
	 * @return True if the specified object is a Character with the action mode 'D', false otherwise.
	 */
	static final boolean isDeleteActionMode(Object actionMode) {
		if (actionMode instanceof Character) {
			return ((Character) actionMode).charValue() == 'D';
		}
		return false;
	}


	/**
	 * Update the data within the markup action.
	 */
	public void updateData() {
		// if a sub-component needs to update their data, update it in this method.
	}


	/**
	 * This method is called when a markup event occurs. It calls updateData() on
	 * data change events and updates the enabled state on action mode events.
	 * @param e the event. 
	 * @see #getDefaultEnableValue(Object)
	 */
	public void onMarkupEvent(MarkupEvent e) {
		// Event 4 refreshes data and event 6 sets the enabled state from the event's mode
		// parameter; other events are ignored.
		if (e.getEvent() == MarkupEvent.ONSELECTIONCHANGED) {
			updateData();
		}
		if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
			setEnabled(getDefaultEnableValue(e.getParameter()));
		}
	}

	/**
	 * Convenience method for sub-classes to get the localized string.  If no
	 * string resource could be found, returns the key passed in.  Shorthand method.
	 * @param key
	 * @return String localized string or the key passed in if there is no resource found.
	 */
	protected String getLocalizedString(String key) {
		String ret = Resources.loadString(key);
		if (ret == null) {
			ret = key;
		}
		return ret;
	}

	/**
	 * Convenience method for sub-classes to get the localized string array.  Each
	 * key for which no string resource could be found is kept as is.  Returns null
	 * if the key array is null.
	 * @param labelsKeys
	 * @return String[]
	 */
	protected String[] getLocalizedStrings(String[] labelsKeys) {
		if (labelsKeys == null) {
			return null;
		}
		String[] ret = new String[labelsKeys.length];
		for (int i = 0; i < labelsKeys.length; i++) {
			ret[i] = getLocalizedString(labelsKeys[i]);
		}
		return ret;
	}


	@Override
	public void viewActivated() {
		if (getMarkupBean() != null) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}


	@Override
	public void onMarkupEvent(VueEvent e) {
		switch (e.getEvent()) {
			case VueEvent.ONENTERMARKUPMODE:
			case VueEvent.ONEXITMARKUPMODE:
				// Markup events 12000 and 12001 enable the menu only while a markup bean exists.
				setEnabled(getMarkupBean() != null);
				break;
			default:
				break;				
		}
	}
	

	@Override
	public void onCollaborationEvent(CollaborationEvent e) {
		switch(e.getEvent()) {
		case 5:
		case 6:
		case 7:
			// Collaboration events 5, 6 and 7 re-check for a markup bean; others are ignored.
			setEnabled(getMarkupBean() != null);
			break;
		default:
			break;
		}
	}
	
}
