/*
 * Lays out the A, B and C windows of a CompareView, keyed by strings, as half-size tiles,
 * full-size windows or third-width strips along the bottom edge. restoreWindow, maximizeWindow and
 * minimizeWindow change one window at a time, setting its bounds and recording them.
 * layoutContainer then reclassifies every window by its current width into a marker rectangle, and
 * arrangeWindows turns those markers back into real bounds for the current container size.
 * containerSize, minimizedCount and layoutIndex are shared across these methods, and the size
 * queries return false until a first layout sets containerSize.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.CComponent;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class handles layout for the child windows within a comparison. It is responsible for resizing
 * or minimizing windows when they are maximized or minimized, and handles changing their size on
 * restore. All operations for mutating window layout are accessed through the public interface methods
 * on this class.
 *
 */
public class WindowLayoutManager implements LayoutManager {
	private final Hashtable components = new Hashtable();
	/**
	 * For each key this holds either one of the three marker rectangles, compared by identity in
	 * placeWindow, or the concrete bounds last applied.
	 */
	private final Hashtable windowBounds = new Hashtable();
	private final Hashtable savedStates = new Hashtable();
	private Dimension containerSize = null;

	/**
	 * Counts occupied minimized slots. Each layout pass rebuilds it from zero, and minimizeWindow
	 * refuses once it reaches 3.
	 */
	private int minimizedCount = 0;

	private Rectangle normalBounds = new Rectangle(0, 0, 0, 0);
	private Rectangle minimizedBounds = new Rectangle(-1, -1, -1, -1);
	private Rectangle maximizedBounds = new Rectangle(20, 20, 20, 20);
	
	private int layoutIndex = 0;

	/**
	 * Marks each window as minimized, maximized or normal, judged by its current size.
	 */
	private void applyStoredBounds() {
		for (Enumeration enumeration = windowBounds.keys(); enumeration
				.hasMoreElements();) {
			String key = (String) enumeration.nextElement();

			// Third width is tested before full width. A key with no registered component passes
			// isThirdWidth and is marked minimized.
			if (isThirdWidth(key)) {
				windowBounds.remove(key);
				windowBounds.put(key, minimizedBounds);
			} else if (isFullWidth(key)) {
				windowBounds.remove(key);
				windowBounds.put(key, maximizedBounds);
			} else {
				windowBounds.remove(key);
				windowBounds.put(key, normalBounds);
			}
		}
	}

	public void layoutContainer(Container parent) {
		if (containerSize == null) {
			containerSize = parent.getSize();
		}
		if (components.size() <= 0) {
			return;
		}
		// Runs before containerSize is updated, so widths are judged against the size the windows
		// were laid out for. After a resize from 900 to 1200 wide, a 300-wide window still counts
		// as minimized and then gets a 400-wide slot.
		applyStoredBounds();
		containerSize = parent.getSize();
		this.minimizedCount = 0;
		try {
			arrangeWindows((CompareView) parent);
		} catch (Exception e) {
			Messages.debugMsg("Exception caught in CompareLayoutManager", e);
		}
	}

	public boolean isHalfSized(String winKey) {
		if (containerSize == null) {
			return false;
		}
		boolean result = false;
		// Both halves must match exactly after integer division: in an 801 by 601 container only a
		// 400 by 300 window qualifies.
		int halfWidth = containerSize.width / 2;
		int halfHeight = containerSize.height / 2;
		Object o = components.get(winKey);
		if (o != null) {
			try {
				Component c = (Component) o;
				Dimension size = c.getSize();
				if (halfWidth == size.width && halfHeight == size.height) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				Messages.debugMsg("Exception in isWindowMaximized", e);
			}
		}
		return result;
	}

	public boolean isFullWidth(String winKey) {
		if (containerSize == null) {
			return false;
		}
		boolean result = true;
		int width = containerSize.width;
		Object o = components.get(winKey);
		if (o != null) {
			try {
				Component c = (Component) o;
				Dimension size = c.getSize();
				if (width == size.width) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				Messages.debugMsg("Exception in isWindowMaximized", e);
			}
		}
		return result;
	}

	/**
	 * Starts from true, so a key with no registered component reports third width. An 800-wide
	 * container gives a third of 266.
	 */
	public boolean isThirdWidth(String winKey) {
		if (containerSize == null) {
			return false;
		}
		boolean result = true;
		Object o = components.get(winKey);
		if (o != null) {
			try {
				Component c = (Component) o;
				Dimension size = c.getSize();
				int thirdWidth = (int) containerSize.width / 3;
				if (size.width == thirdWidth)
					result = true;
				else
					result = false;
			} catch (Exception e) {
				Messages.debugMsg("Exception in isWindowMinimized", e);
			}
		}
		return result;
	}

	/**
	 * Returns false for a window already at half size, and returns true only when a component is
	 * registered under the key. The new bounds come from which window it is, not from where it
	 * was.
	 */
	public boolean restoreWindow(String winKey, VueBean bean,
			CompareView compareView) {
		if (isHalfSized(winKey)) {
			return false;
		}

		if (isThirdWidth(winKey)) {
			// The window is leaving a minimized slot, so one slot is freed; minimized windows to
			// its right move one slot left.
			--minimizedCount;
			// Runs before the window moves, so its x still marks the freed slot.
			shiftMinimizedAfter(winKey);
		}

		boolean set = false;
		try {
			Component c = (Component) components.get(winKey);
			if (c != null) {
				Rectangle bounds = boundsForWindow(winKey, compareView);
				c.setBounds(bounds);
				windowBounds.remove(winKey);
				windowBounds.put(winKey, bounds);
				set = true;
			}
		} catch (Exception e) {
			Messages.debugMsg("Exception in doRestoreWindow", e);
		}
		return set;
	}

	public boolean maximizeWindow(String winKey, VueBean bean) {
		if (isFullWidth(winKey))
			return false;

		if (isThirdWidth(winKey)) {
			--minimizedCount;
		}

		boolean set = false;
		try {
			Component c = (Component) components.get(winKey);
			if (c != null) {
				Rectangle bounds = fullContainerBounds();
				c.setBounds(bounds);
				windowBounds.remove(winKey);
				windowBounds.put(winKey, bounds);
				set = true;
			}
		} catch (Exception e) {
			Messages.debugMsg("Exception in doMaximizeWindow", e);
		}
		return set;
	}

	public boolean minimizeWindow(String winKey, VueBean bean) {
		// The window takes slot minimizedCount before the count rises. For example, count 1 in a
		// 900 by 600 container gives (300, 580, 300, 20).
		if (isThirdWidth(winKey) || minimizedCount == 3) {
			return false;
		}
		boolean set = false;
		try {
			CComponent c = (CComponent) components.get(winKey);
			if (c != null) {
				Rectangle bounds = minimizedSlotBounds();
				c.setBounds(bounds);
				++minimizedCount;
				set = true;
				windowBounds.remove(winKey);
				windowBounds.put(winKey, bounds);
			}
		} catch (Exception e) {
			Messages.debugMsg("Exception in doMinimizeWindow", e);
		}
		return set;
	}

	/**
	 * Returns the next tile in order: top left, top right, then bottom centre.
	 */
	private Rectangle nextTileBounds() {
		// For 800 by 600 the tiles are left (0,0,400,300), right (400,0,400,300) and centred
		// (200,300,400,300). Every index from 2 up returns the centred tile.
		Dimension size = containerSize;

		int width = size.width;
		int height = size.height;
		
		int halfWidth = (int) width / 2;
		int halfHeight = (int) height / 2;
		
		Rectangle leftSide = new Rectangle(0, 0, halfWidth, halfHeight);
		Rectangle rightSide = new Rectangle(0 + halfWidth, 0, halfWidth, halfHeight);
		Rectangle centered = new Rectangle(0 + (halfWidth / 2), 0 + halfHeight, halfWidth, halfHeight);
		
		if (layoutIndex == 0) {
			++layoutIndex;
			return leftSide; 
		} else if (layoutIndex == 1) {
			++layoutIndex;
			return rightSide;
		} else {
			++layoutIndex;
			return centered;
		}
	}
	
	private Rectangle boundsForWindow(String winKey, CompareView view) {
		Dimension size = containerSize;

		int width = size.width;
		int height = size.height;
		
		int halfWidth = (int) width / 2;
		int halfHeight = (int) height / 2;
		
		Rectangle leftSide = new Rectangle(0, 0, halfWidth, halfHeight);
		Rectangle rightSide = new Rectangle(0 + halfWidth, 0, halfWidth, halfHeight);
		Rectangle centered = new Rectangle(0 + (halfWidth / 2), 0 + halfHeight, halfWidth, halfHeight);
		
		// Keys are each window's hashCode as a decimal string, the form arrangeWindows builds, so
		// A goes left, B goes right and any other key goes to the bottom centre.
		if (winKey.equals("" + view.getWindowA().hashCode())) {
			return leftSide;
		} else if (winKey.equals("" + view.getWindowB().hashCode())) {
			return rightSide;
		} else {
			return centered;
		}
	}
	
	private void shiftMinimizedAfter(String winKey) {
		Component gone = (Component) components.get(winKey);
		if (gone == null) {
			return;
		}
		int third = (int) (containerSize.width / 3);
		for (Enumeration e = components.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Component c = (Component) components.get(key);
			// Moves each minimized window to the right of the freed one left by one third: with a
			// third of 300, a window at x 600 moves to 300.
			if (!key.equals(winKey) && isThirdWidth(key) && c.getX() > gone.getX()) {
				Rectangle r = new Rectangle(c.getX() - third, c.getY(), third, c.getHeight());
				c.setBounds(r);
				windowBounds.put(key, r);
			}
		}
	}

	private Rectangle minimizedSlotBounds() {
		int y;
		int x;
		// Slot n starts n thirds across, on a 20-pixel strip at the bottom edge.
		x = 0 + minimizedCount * (int) (containerSize.width / 3);
		y = containerSize.height - 20;
		int height = 20;
		int width = (int) (containerSize.width / 3);
		return new Rectangle(x, y, width, height);
	}

	private Rectangle fullContainerBounds() {
		int x = 0;
		int y = 0;
		int width = containerSize.width;
		int height = containerSize.height;
		return new Rectangle(x, y, width, height);
	}

	/**
	 * This method arranges the three windows that are contained within the specified
	 * CompareView.
	 * 
	 * Each window is placed as minimized, maximized or tiled, according to the state
	 * recorded for it in the bounds hashtable.
	 * 
	 * @param compareView the compareView to arrange the 3 child windows of
	 */
	private void arrangeWindows(CompareView compareView) {
		try {
			String keyA = "" + compareView.getWindowA().hashCode();
			String keyB = "" + compareView.getWindowB().hashCode();
			String keyC = "" + compareView.getWindowC().hashCode();
			
			// The tile order depends on layoutIndex, so it is reset before and after each pass; A
			// is placed first and takes the top left tile when tiled, as in boundsForWindow.
			layoutIndex = 0;
			placeWindow(keyA, compareView);
			placeWindow(keyB, compareView);
			placeWindow(keyC, compareView);
			layoutIndex = 0;
		} catch (NullPointerException npe) {
			Messages.debugMsg("Null pointer exception handled in setPreferredSize");
		} catch (Exception e) {
			Messages.debugMsg("Exception in setPreferredSize", e);
		}
	}

	private void placeWindow(String winKey, CompareView compareView) {
		Rectangle r = (Rectangle) windowBounds.get(winKey);
		// A concrete rectangle stored by a restore or an earlier pass matches neither marker and
		// falls to the tiled branch. layoutIndex advances only for tiled windows, so with A
		// minimized, B takes the top-left tile.
		if (r == minimizedBounds) {
			r = minimizedSlotBounds();
			windowBounds.put(winKey, r);
			Component c = (Component) components.get(winKey);
			c.setBounds(r);
			++minimizedCount;
		} else if (r == maximizedBounds) {
			r = fullContainerBounds();
			windowBounds.put(winKey, r);
			Component c = (Component) components.get(winKey);
			c.setBounds(r);
		} else {
			r = nextTileBounds();
			windowBounds.put(winKey, r);
			Component c = (Component) components.get(winKey);
			c.setBounds(r);
		}
	}

	/**
	 * Adds a component to the layout.
	 */
	public void addLayoutComponent(String winKey, Component comp) {
		// A new key starts marked normal. Re-adding a key replaces its component but keeps its
		// stored bounds.
		if (components.get(winKey) == null) {
			components.put(winKey, comp);
			windowBounds.put(winKey, normalBounds);
		} else {
			components.remove(winKey);
			components.put(winKey, comp);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		// fall back to a default size until the container size is known
		Dimension result = containerSize;
		if (result == null) {
			result = new Dimension(100, 100);
		}
		return result;
	}

	public Dimension minimumLayoutSize(Container parent) {
		Dimension result = preferredLayoutSize(parent);
		return result;
	}

	public void removeLayoutComponent(Component comp) {
		// Looks entries up under the component's hashCode as a decimal string, the same key form
		// used for windows A to C.
		components.remove("" + comp.hashCode());
		windowBounds.remove("" + comp.hashCode());
	}

	public void setOtherWindowsVisible(String winKey, boolean vis) {
		// Walks the windowBounds keys, so only windows with a bounds entry change visibility, and
		// the window named by winKey is left as it is.
		for (Enumeration enumeration = windowBounds.keys(); enumeration
				.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			if (s.equals(winKey)) {
				continue;
			}
			try {
				CComponent c = (CComponent) components.get(s);
				if (c != null) {
					c.setVisible(vis);
				}
			} catch (Exception e) {
				Messages.debugMsg("Exception in hideOtherTwoWindows", e);
			}
		}
	}

}
