package com.melsanor.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * Lays out components in a fixed number of columns, filled row by row,
 * with horizontal and vertical alignment or justification.
 * <p/>
 * Components that are not visible are not included in the size calculations.
 */
public class StackLayout implements LayoutManager, Serializable {
	public final static int LEFT = 0;
	public final static int MIDDLE_X = 1;
	public final static int RIGHT = 2;
	public final static int JUSTIFIED_X = 3;

	public final static int TOP = 0;
	/**
	 * Horizontal values use bits 0-1 and vertical values bits 2-3, so one of each can be ORed
	 * together.
	 */
	public final static int MIDDLE_Y = 1 << 2;
	public final static int BOTTOM = 1 << 3;
	/**
	 * Both vertical bits set; masking align with this value extracts the vertical part.
	 */
	public final static int JUSTIFIED_Y = 1 << 2 | 1 << 3;

	public final static int CENTER = MIDDLE_X | MIDDLE_Y;
	public final static int TOP_CENTER = MIDDLE_X | TOP;
	public final static int BOTTOM_CENTER = MIDDLE_X | BOTTOM;

	/**
	 * This value indicates how columns should be aligned.
	 * It combines one horizontal value (LEFT, MIDDLE_X, RIGHT, JUSTIFIED_X)
	 * with one vertical value (TOP, MIDDLE_Y, BOTTOM, JUSTIFIED_Y)
	 */
	protected int align;
	/**
	 * This value indicates how wide the space between columns should be
	 */
	protected int hgap;
	/**
	 * This value indicates how much vertical space should be between
	 * elements in a column.
	 */
	protected int vgap;
	/**
	 * The number of columns.
	 */
	protected int cols;

	protected boolean identical = false; // force all columns to be the same width

	private final static int PREFERRED_SIZE = 0;
	private final static int MINIMUM_SIZE = 1;

	static final long serialVersionUID = -1216376519614767037L;

	public StackLayout() {
		// One column, centred, with no gaps.
		this(1, CENTER, 0, 0);
	}

	public StackLayout(int cols) {
		this(cols, CENTER, 0, 0);
	}

	public StackLayout(int cols, int align, int hgap, int vgap) {
		this(cols, align, hgap, vgap, false);
	}

	public StackLayout(int cols, int align, int hgap, int vgap, boolean identical) {
		// Only zero is rejected here; setColumns also rejects negatives.
		if (cols == 0) {
			throw new IllegalArgumentException("cols cannot be zero");
		}

		this.cols = cols;
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
		this.identical = identical;
	}

	public int getColumns() {
		return cols;
	}

	public void setColumns(int cols) {
		if (cols <= 0) {
			throw new IllegalArgumentException("cols cannot be zero");
		}

		this.cols = cols;
	}

	public int getHgap() {
		return hgap;
	}

	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	public int getVgap() {
		return vgap;
	}

	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Returns the preferred dimensions for this layout given the components
	 * in the specified target container.
	 *
	 * @param target the component which needs to be laid out.
	 * @see Container
	 */
	public Dimension preferredLayoutSize(Container target) {
		Dimension pref = null;
		// An empty container reports its own minimum size.
		if (target.getComponentCount() < 1)    //use the min size
		{
			pref = target.getMinimumSize();
		}

		if (pref != null) {
			return pref;
		}

		return computeLayoutSize(target, PREFERRED_SIZE);
	}

	private final Dimension getComponentSize(Component c, int type) {
		Dimension ret = null;

		switch (type) {
			case PREFERRED_SIZE:
				ret = c.getPreferredSize();
				break;
			case MINIMUM_SIZE:
				ret = c.getMinimumSize();
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Computes the layout size of the target container.
	 */
	private final Dimension computeLayoutSize(Container target, int type) {
		Dimension ret;

		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int nitems = target.getComponentCount();
			// Field cols is the number of columns; locally "rows" holds it and "cols" counts rows,
			// rounded up, e.g. 7 items in 3 columns gives 3 rows.
			int rows = cols;
			int cols = (nitems + rows - 1) / rows;
			int mw = 0;
			int mh = 0;
			int[] cw = new int[cols];

			for (int r = 0; r < rows; r++) {
				int rw = 0;

				// loop through the rows of this column
				for (int c = 0; c < cols; c++) {
					// index of the component at this position
					int i = c * rows + r;

					// if that component really exists
					if (i < nitems) {
						Component m = target.getComponent(i);

						if (m.isVisible()) {
							Dimension s = getComponentSize(m, type);

							if (rw < s.width) {
								rw = s.width;
							}

							if (cw[c] < s.height) {
								cw[c] = s.height;
							}
						}
					}
				}

				// With identical set, the widest column is taken and multiplied by the column
				// count below.
				if (identical) mw = Math.max(mw, rw);
				else mw += rw;
			}
			for (int c = 0; c < cols; c++) {
				mh += cw[c];
			}

			if (identical) mw *= this.cols;
			// Gaps are counted between columns and between rows even if some components are
			// hidden.
			ret = new Dimension(insets.left + insets.right + mw + (rows - 1) * hgap, insets.top + insets.bottom + mh + (cols - 1) * vgap);
		}
		return ret;
	}

	/**
	 * Returns the minimum dimensions needed to layout the components
	 * contained in the specified target container.
	 *
	 * @param target the component which needs to be laid out.
	 * @see Container
	 */
	public Dimension minimumLayoutSize(Container target) {
		return computeLayoutSize(target, MINIMUM_SIZE);
	}

	/**
	 * Lay out the container.
	 *
	 * @param target the component which needs to be laid out.
	 * @see Container
	 */
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int nitems = target.getComponentCount();
			// Nothing to place; also keeps the division below from leaving zero-length arrays in
			// use.
			if (nitems == 0) {
				return;
			}

			int rows = cols;
			int cols = (nitems + rows - 1) / rows;

			int mw = 0;
			int mh = 0;

			int[] cw = new int[rows];
			int[] rh = new int[cols];

			/*
			* compute the width of each column and the height of each row
			*/
			for (int r = 0; r < rows; r++) {
				// loop through the rows of this column
				for (int c = 0; c < cols; c++) {
					// index of the component at this position
					int i = c * rows + r;

					// if that component really exists
					if (i < nitems) {
						Component m = target.getComponent(i);

						if (m.isVisible()) {
							Dimension s = getComponentSize(m, PREFERRED_SIZE);

							//find the height of this row
							if (rh[c] < s.height) rh[c] = s.height;

							//find the width of this column
							if (cw[r] < s.width) cw[r] = s.width;
						}
					}
				}

				if (identical) {
					mw = Math.max(mw, cw[r]);
				} else {
					mw += cw[r];
				}
			}
			for (int c = 0; c < cols; c++) {
				mh += rh[c];
			}

			if (identical) {
				for (int r = 0; r < cw.length; r++) cw[r] = mw;
				mw *= rows;
			}

			Dimension size = target.getSize();
			int adjWidth = size.width - (insets.left + insets.right) - ((rows - 1) * hgap);
			int adjHeight = size.height - (insets.top + insets.bottom) - ((cols - 1) * vgap);

			int ex, ey; //excess
			ex = adjWidth - mw;
			ey = adjHeight - mh;

			// A shortfall, or justified alignment, spreads the difference evenly over columns;
			// floor rounds shrinkage down, e.g. -7 over 3 columns gives -3 each.
			if (ex < 0 || ((align & JUSTIFIED_X) == JUSTIFIED_X)) {
				int a = (int) Math.floor((double) ex / rows);
				for (int r = 0; r < rows; r++) {
					cw[r] += a;
				}
				ex = 0;
			}
			// Same for rows; the excess is then zero so alignment offsets add nothing.
			if (ey < 0 || ((align & JUSTIFIED_Y) == JUSTIFIED_Y)) {
				int a = (int) Math.floor((double) ey / cols);
				for (int c = 0; c < cols; c++) {
					rh[c] += a;
				}
				ey = 0;
			}

			int r, c;
			int rx = insets.left;
			int ry = insets.top;

			/*
			* now, find the postion of the leftmost column
			* and the topmost row
			*/
			switch (align & JUSTIFIED_X) {
				case LEFT:
					break;
				case MIDDLE_X:
					rx += ex / 2;
					break;
				case RIGHT:
					rx += ex;
					break;
			}
			switch (align & JUSTIFIED_Y) {
				case TOP:
					break;
				case MIDDLE_Y:
					ry += ey / 2;
					break;
				case BOTTOM:
					ry += ey;
					break;
			}

			// r is the column counter
			for (r = 0; r < rows; r++) {
				// start at the topmost position
				c = 0;
				int y = ry;

				// while this column isn't completed
				while (c < cols) {
					int i = c * rows + r;
					if (i < nitems) {
						Component m = target.getComponent(i);

						if (m.isVisible()) {
							int xpos = rx;

							m.setBounds(xpos, y, cw[r], rh[c]);
						}
					}
					// The position advances even for hidden or missing components, so they leave
					// empty cells.
					y += rh[c] + vgap;
					c++;
				}
				rx += cw[r] + hgap;
			}
		}
	}

	/**
	 * Returns the String representation of this layout's values.
	 */
	public String toString() {
		return "StackLayout[hgap=" + hgap + ",vgap=" + vgap + ",align=" + align + ",cols=" + cols + "]";
	}
}
