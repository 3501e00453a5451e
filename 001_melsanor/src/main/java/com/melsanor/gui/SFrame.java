package com.melsanor.gui;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.Repainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.LayoutManager;

/**
 * Frame holding a CRootPane.  Components are meant to be added to the
 * content pane; while root pane checking is enabled, adding components or
 * setting the layout on the frame itself throws an Error.
 */
public class SFrame extends Frame {
	private CRootPane m_rootPane;
	private boolean m_isClearOnUpdate = false;
	/**
	 * Starts false, so add and setLayout on the frame itself work until a subclass enables
	 * checking.
	 */
	protected boolean rootPaneCheckingEnabled = false;

	static final long serialVersionUID = 8241424810103464570L;

	public SFrame() {
		init();
	}

	public SFrame(String title) {
		super(title);
		init();
	}

	private void init() {
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
		setRootPane(createRootPane());

		// The listener is taken from the first root pane only; a later setRootPane does not
		// replace it.
		addKeyListener(getRootPane().getKeyListener());
	}

	public CRootPane createRootPane() {
		return GUIFactory.createRootPane();
	}

	public void setRootPane(CRootPane root) {
		if (m_rootPane != null) {
			remove((Component) m_rootPane);
		}
		m_rootPane = root;

		if (m_rootPane != null) {
			boolean checkingEnabled = isRootPaneCheckingEnabled();
			try {
				// Checking is suspended so the root pane can be added, and restored in finally
				// even if add throws.
				setRootPaneCheckingEnabled(false);
				add((Component) m_rootPane, BorderLayout.CENTER);
			} finally {
				setRootPaneCheckingEnabled(checkingEnabled);
			}
		}
	}

	public CRootPane getRootPane() {
		return m_rootPane;
	}

	public CRootPane getCRootPane() {
		return m_rootPane;
	}

	protected boolean isRootPaneCheckingEnabled() {
		return rootPaneCheckingEnabled;
	}

	protected void setRootPaneCheckingEnabled(boolean enabled) {
		rootPaneCheckingEnabled = enabled;
	}

	private Error unsupportedCallError(String methodName) {
		String className = getClass().getName();
		return new Error("Do not use " + className + "." + methodName + "() use " + className + ".getContentPane()." + methodName + "() instead");
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		if (isRootPaneCheckingEnabled()) {
			// The Error names the class and points callers to getContentPane() instead.
			throw unsupportedCallError("add");
		}

		super.addImpl(comp, constraints, index);
	}

	public void remove(Component component) {
		//only the root pane is removed from the frame itself
		if (component == m_rootPane) {
			// Any other component is removed from the content pane, so removing the root pane is
			// the only way to detach from the frame itself.
			super.remove(component);
		} else {
			getContentPane().remove(component);
		}
	}

	public void setLayout(LayoutManager manager) {
		if (isRootPaneCheckingEnabled()) {
			throw unsupportedCallError("setLayout");
		}
		super.setLayout(manager);
	}

	public Container getContentPane() {
		return getRootPane().getContentPane();
	}

	/**
	 * Paints without clearing the background, unless clearing on update was requested.
	 */
	public void update(Graphics g) {
		// Clearing is off by default to avoid flicker from background fills.
		if (m_isClearOnUpdate) {
			super.update(g);
		} else {
			paint(g);
		}
	}

	/**
	 * Causes this Frame to call the super class Frame method update when update is called, which clears
	 * the background.  By default it won't be cleared
	 */
	public void setClearOnUpdate(boolean isClearOnUpdate) {
		m_isClearOnUpdate = isClearOnUpdate;
	}

	public void repaint(long tm, int x, int y, int width, int height) {
		// Versions comparing below "118" as a string go through Repainter.
		if ("118".compareTo(JavaVendor.getVersion()) > 0) {
			Repainter.repaint(this, tm, x, y, width, height);
		} else {
			super.repaint(tm, x, y, width, height);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Frame#dispose()
	 */
	public void dispose() {
		// Throws if setRootPane(null) was called.
		m_rootPane.dispose();
		super.dispose();
	}
}
