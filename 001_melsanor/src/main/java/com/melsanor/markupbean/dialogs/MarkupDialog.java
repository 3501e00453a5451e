package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.SDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyListener;

/**
 * Markup dialog. Supports modal dialog centered based on the given owner
 * component and pressing Esc closes the dialog.
 */
class MarkupDialog extends SDialog {

	/**
	 * Kept for getFrame, which gives the parent used by subclass message boxes.
	 */
	protected Frame m_frame;

	/** Component used to center the dialog on. */

	private Component m_owner = null;

	/** Whether escape key closes the dialog. */

	private boolean m_closeOnEsc = true;

	/** Whether this dialog has already been constructed. */

	private boolean m_constructed = false;

	/** @see getResult and setResult */

	private boolean m_result = false;

	static final long serialVersionUID = -2293494613610154468L;

	/**
	 * Constructor for the dialog.
	 * 
	 * @param aFrame
	 *            Frame
	 */

	public MarkupDialog(Frame aFrame) {
		this(aFrame, "");
	}

	/**
	 * @param aFrame
	 *            Dialog's parent frame
	 * @param name
	 *            Dialog's title
	 */
	public MarkupDialog(Frame aFrame, String name) {
		super(aFrame, name);
		// Dialogs are disposed on window close, not just hidden.
		super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		m_frame = aFrame;
		setModal(true);
		setResizable(false);
	}

	/**
	 * Returns the frame this dialog is related to.
	 */

	protected Frame getFrame() {
		return m_frame;
	}

	public boolean getResult() {
		return m_result;
	}

	protected void setResult(boolean result) {
		m_result = result;
	}

	/**
	 * Sets the owner for this dialog. The owner is used to center the dialog if
	 * not specified, the dialogs parent if used.
	 * 
	 * @param owner
	 */
	public void setOwner(Component owner) {
		m_owner = owner;
	}

	/** Returns the owner component if any. */
	public Component getOwnerComponent() {
		return m_owner;
	}

	/**
	 * Sets whether pressing the escape key results the dialog being closed.
	 * True by default.
	 * 
	 * @param closeOnEsc
	 */
	public void setCloseOnEsc(boolean closeOnEsc) {
		m_closeOnEsc = closeOnEsc;
	}

	/**
	 * Center the dialog on the specified component.
	 * 
	 * @param comp
	 */
	public void centerOnComponent(Component comp) {
		setLocationRelativeTo(comp);
	}

	/** Centers the dialog on its owner. */

	public void centerOnOwner() {
		// Falls back to the AWT parent when no owner component was set.
		centerOnComponent(getOwnerComponent() != null ? getOwnerComponent() : getParent());
	}

	public void setVisible(boolean show) {
		// The Esc listener is attached on first show, after subclasses have added their
		// components, so it reaches all of them; components added later get no listener.
		if (show && !m_constructed) {
			constructOnce();
		}
		super.setVisible(show);
	}

	/**
	 * Opens the dialog.
	 */
	public void show() {
		if (!m_constructed) {
			constructOnce();
		}
		super.show();
	}

	/**
	 * Does various initalizations to the dialog. This method is called
	 * automatically when dialog is opened for the first time using setVisible
	 * or show method, but can be manually called before that.
	 */
	public final void constructOnce() {

		// Guard so listeners are added only once, even if this is called both manually and on
		// show.
		if (m_constructed) {
			return;
		}
		m_constructed = true;
		// setCloseOnEsc has effect only if called before the first construction.
		if (m_closeOnEsc) {
			addKeyListenerRecursively(this, createEscapeListener());
		}
	}

	/**
	 * Adds the given object as a keylistener to the given component and to all
	 * its children.
	 */

	private void addKeyListenerRecursively(Container root, KeyListener key) {
		root.addKeyListener(key);
		Component comps[] = root.getComponents();
		// Containers are recursed into; containers get the listener from the recursive call
		// itself, so each component is registered once.
		for (int ii = 0; comps != null && ii < comps.length; ii++) {
			Component comp = comps[ii];
			if (comp instanceof Container) {
				addKeyListenerRecursively((Container) comp, key);
			} else {
				comp.addKeyListener(key);
			}
		}
	}

	/** Creates a lister for the escape key. */

	private KeyListener createEscapeListener() {
		return new EscapeKeyListener(this);
	}
}
