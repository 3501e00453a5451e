package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.vueaction.VueActionClipboard;

/**
 * Clipboard action that also handles markup entities.
 * 
 */
public class MrkActionClipboard extends VueActionClipboard implements MarkupEventListener {

	/**
	 * Calls the super class register and also listens for markup events.
	 */
	public void register() {
		super.register();
		getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
	}
	
	/**
	 * Calls the super class unregister and stops listening for markup events.
	 */
	public void unregister() {
		super.unregister();
		getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
	}
	
	/**
	 * Override to copy markup entities when they can be copied.
	 * 
	 * @return a boolean stating whether or not the event was actually handled
	 */
	protected boolean copyAction() {
		MarkupBean mb = getPerformer().getMarkupBean();
		if ((mb != null) && mb.clipboardCanCopy()) {
			// Cleared first because pasteAction tries the inherited paste before the markup paste,
			// so stale system content would otherwise be pasted instead.
			clearSystemClipboard();
			mb.clipboardCopy();
			return true;
		}
		if (super.copyAction()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Override to paste markup entities when the super class did not paste.
	 * 
	 * @return a boolean stating whether or not the event was actually handled
	 */
	protected boolean pasteAction() {
		// Paste checks the inherited clipboard before markup, the reverse of copyAction.
		if (super.pasteAction()) {
			return true;
		}
		MarkupBean mb = getPerformer().getMarkupBean();
		if ((mb != null) && mb.clipboardCanPaste()) {
			mb.clipboardPaste();
			return true;
		}
		return false;
	}
	
	protected boolean shouldEnableCopy() {
		// Enabled when either the inherited clipboard or the markup bean can act.
		if (super.shouldEnableCopy()) {
			return true;
		}
		MarkupBean mb = getPerformer().getMarkupBean();
		return ((mb != null) && mb.clipboardCanCopy());
	}
	
	protected boolean shouldEnablePaste() {
		if (super.shouldEnablePaste()) {
			return true;
		}
		MarkupBean mb = getPerformer().getMarkupBean();
		return ((mb != null) && mb.clipboardCanPaste());
	}
	
	public void onMarkupEvent(MarkupEvent markupEvent) {
		switch (markupEvent.getEvent()) {
		case 3:
		case 4:
		case 5:
		case 16:
		case 19:
		case 22:
			setEnabledByCurrentState();
			break;
		case 6: {
			char param = ((Character) markupEvent.getParameter()).charValue();
			switch (param) {
			// Mode 'D' always disables. Other modes use the default enable value and recheck the
			// full state only when that value is true.
			case 'D':
				setEnabled(false);
				break;
			default:
				boolean enable = MrkActionAbstractMenu.getDefaultEnableValue(markupEvent.getParameter());
				setEnabled(enable);
				if (enable) {
					setEnabledByCurrentState();
				}
				break;
			}
			break;
		}
		}
	}
}
