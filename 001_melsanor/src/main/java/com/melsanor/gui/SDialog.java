/*
 * A non-modal dialog that holds a root pane in its center and gives that pane's content area an
 * empty 5-pixel border when it is a CContainer. Content is reached through getContentPane. A user
 * close request is turned into hiding, disposing or nothing, depending on the stored close
 * operation. Repaints go through Repainter when the Java version string sorts before "118";
 * otherwise AWT repaints them, skipping empty areas. setLocationRelativeTo centers the dialog over
 * a component and keeps it on screen, or centers it on the screen when no usable window is found.
 */
package com.melsanor.gui;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.Repainter;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;

/**
 * Dialog holding a CRootPane whose content pane gets an empty border.
 * When the user closes the window, the default close operation is applied.
 */
public class SDialog extends Dialog {
	/**
	 * One border size is shared by every dialog; it is applied once, when the root pane is set.
	 */
	private final static Insets borderInsets = new Insets(5, 5, 5, 5);
	public static final int DO_NOTHING_ON_CLOSE = 0;
	public static final int HIDE_ON_CLOSE = 1;
	public static final int DISPOSE_ON_CLOSE = 2;

	private CRootPane m_rootPane;
	/**
	 * Any value other than HIDE_ON_CLOSE or DISPOSE_ON_CLOSE leaves a closing window open.
	 */
	private int defaultCloseOperation = HIDE_ON_CLOSE;

	static final long serialVersionUID = -1461869794063344052L;

	public SDialog(Frame owner, String title) {
		super(owner, title, false);
		init();
	}

	public SDialog(Frame owner) {
		this(owner, null);
	}

	private void init() {
		// Enabling window events lets processWindowEvent receive closing events without a listener
		// being registered.
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
		setRootPane(createRootPane());
	}

	public CRootPane createRootPane() {
		return GUIFactory.createRootPane();
	}

	public void setRootPane(CRootPane root) {
		// The old root pane is removed first, so the center holds only one root pane.
		if (m_rootPane != null) {
			remove((Component) m_rootPane);
		}
		m_rootPane = root;

		add((Component) m_rootPane, BorderLayout.CENTER);
		Container container = m_rootPane.getContentPane();

		if (container instanceof CContainer) {
			((CContainer) container).setBorder(GUIFactory.createEmptyBorder(borderInsets));
		}
	}

	public CRootPane getRootPane() { return m_rootPane; }

	public Container getContentPane() {
		return getRootPane().getContentPane();
	}

	public void setCMenuBar(CMenuBar menuBar) {
		getRootPane().setCMenuBar(menuBar);
	}

	/**
	 * Returns the outermost Frame among the parents of this dialog.
	 */
	protected Frame findFrame() {
		Component component = getParent();
		Frame frame = null;
		// The loop does not stop at the first Frame, so the last one found, which is the
		// outermost, is returned.
		while (component != null) {
			if (component instanceof Frame) {
				frame = (Frame) component;
			}
			component = component.getParent();
		}
		return frame;
	}

	protected void processWindowEvent(WindowEvent e) {
		// Super runs first, so window listeners see the closing event before the dialog is hidden
		// or disposed.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) //user triggered
		{
			switch (defaultCloseOperation) {
				case HIDE_ON_CLOSE:
					setVisible(false);
					break;
				case DISPOSE_ON_CLOSE:
					close();
					break;
				case DO_NOTHING_ON_CLOSE:
				default:
					break;
			}
		}
	}

	public void close() {
		this.setVisible(false);
		this.dispose();
	}

	public void setDefaultCloseOperation(int operation) {
		defaultCloseOperation = operation;
	}

	public int getDefaultCloseOperation() {
		return defaultCloseOperation;
	}

	/* (non-Javadoc)
	 * @see java.awt.Window#update(java.awt.Graphics)
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/* (non-Javadoc)
	 * @see java.awt.Window#repaint()
	 */
	public void repaint() {
		repaint(0);
	}

	/* (non-Javadoc)
	 * @see java.awt.Window#repaint(long)
	 */
	public void repaint(long tm) {
		Dimension d = getSize();

		if (d.width > 0 && d.height > 0)
			repaint(tm, 0, 0, d.width, d.height);
		else //let awt handle an empty size
			super.repaint(tm);
	}

	public void repaint(long tm, int x, int y, int width, int height) {
		// The comparison is on strings, not numbers: "117" sorts before "118", so it uses
		// Repainter.
		if ("118".compareTo(JavaVendor.getVersion()) > 0) {
			Repainter.repaint(this, tm, x, y, width, height);
		} else if (width > 0 && height > 0) //skip empty areas
		{
			super.repaint(tm, x, y, width, height);
		}
	}

	public void setLocationRelativeTo(Component comp) {
		Container invoker = null;
		Rectangle target = null;
		Point compXY;

		if (comp != null) {
			if (comp instanceof Window || comp instanceof Applet) {
				invoker = (Container) comp;
			} else {
				Container parent = comp.getParent();

				while (parent != null) {
					if (parent instanceof Window || parent instanceof Applet) {
						invoker = parent;
						break;
					}
					parent = parent.getParent();
				}
			}
		}

		// Falls back to the screen center when the invoker's area is 100 square pixels or less.
		// For example, a 400x300 dialog on a 1024x768 screen goes to (312, 234).
		if ((comp == null || !comp.isShowing()) || (invoker == null || !invoker.isShowing()) || (((invoker.getSize().width * invoker.getSize().height)) <= 100)) {
			Dimension windowSize = getSize();
			Dimension screenSize = getToolkit().getScreenSize();

			setLocation(((screenSize.width - windowSize.width) / 2), (screenSize.height - windowSize.height) / 2);
		} else {
			Dimension compSize = comp.getSize();

			if (invoker instanceof Applet) {
				compXY = comp.getLocationOnScreen();
			} else {
				compXY = new Point(0, 0);
				Component _comp = comp;

				// Adds the location of the component and of each parent, up to and including the
				// invoker.
				while (_comp != null) {
					Point here = _comp.getLocation();
					compXY.x += here.x;
					compXY.y += here.y;
					if (_comp == invoker) {
						break;
					}
					_comp = _comp.getParent();
				}
			}

			target = getBounds();
			// Centers on the component. For example, a component at (100,100) sized 200x100 and a
			// 300x200 dialog give (50, 50).
			int x = compXY.x + ((compSize.width - target.width) >> 1);
			int y = compXY.y + ((compSize.height - target.height) >> 1);

			Dimension scrSize = getToolkit().getScreenSize();

			// If the bottom would go off screen, the dialog is pinned to the bottom edge and moved
			// beside the component: to its right when the component starts in the left half of the
			// screen.
			if (y + target.height > scrSize.height) {
				y = scrSize.height - target.height;
				if (compXY.x < (scrSize.width >> 1)) {
					x = compXY.x + compSize.width;
				} else {
					x = compXY.x - target.width;
				}
			}

			// The right-edge clamp runs before the zero clamps, so a dialog wider than the screen
			// ends up at x = 0.
			if (x + target.width > scrSize.width) {
				x = scrSize.width - target.width;
			}

			if (x < 0) {
				x = 0;
			}

			if (y < 0) {
				y = 0;
			}

			setLocation(x, y);
		}
	}

	public void dispose() {
		m_rootPane.dispose();
		super.dispose();
	}
}
