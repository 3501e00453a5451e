/*
 * A container that lays out one client component, an optional horizontal and vertical scrollbar, a
 * hidden placeholder canvas and a transparent top container over the client. Children enter only
 * through super.add in the constructor and the package-private setters. Add order matters because
 * AWT paints lower indices on top: the canvas and top container go in first, so the top container
 * covers the client and scrollbars added later. doLayout takes strips off the inner bounds for
 * visible scrollbars and gives the rest to both client and top container. Mouse listener calls go
 * to the client, so setClientArea must come first.
 */
package com.melsanor.vuebean;

import java.awt.Adjustable;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class ScrolledComponent extends Container {

	public static final byte AWT_ENV_HINT = 0;
	public static final byte SWING_ENV_HINT = 1;

	public static final int SCROLLBARS_ALLWAYS = 1;
	public static final int SCROLLBARS_NEVER = 2;
	public static final int SCROLLBARS_AS_NEEDED = 0;

	public static byte ENV_HINT = 0;

	protected Component m_client = null;

	private int m_scrollBarPolicy = SCROLLBARS_AS_NEEDED;
	private int m_defaultScrollBarPolicy = SCROLLBARS_AS_NEEDED;
	private int m_sbThickness = 17;
	private Component m_hScroll;
	private Component m_vScroll;
	private Container m_topContainer = new TopContainer();
	private Component m_component = new Canvas();

	public ScrolledComponent() {
		super();
		m_component.setBounds(0, 0, 2, 2); // avoid a height of 0
		m_component.setVisible(false);
		super.add(m_component);
		setupCutoutShape();
	}
	
	/**
	 * Reflection passes an empty Rectangle as the top container's mixing cutout shape, so it does
	 * not punch holes in heavyweight components beneath it; any failure is swallowed and the top
	 * container is still added.
	 */
	private void setupCutoutShape() {
		try {
			Class<?> awtUtil =
				Class.forName("com.sun.awt.AWTUtilities");
			awtUtil.getMethod("setComponentMixingCutoutShape",
					new Class[] { Component.class, Shape.class })
				.invoke(null, new Object[] { m_topContainer,
					new Rectangle() });
		} catch (Throwable e) {
			// AWTUtilities may be unavailable; continue without a cutout shape.
		}
		super.add(m_topContainer);
	}

	public Component getShareableComponent() {
		return m_component;
	}

	void setShareableComponent(Component component) {
		m_component = component;
	}

	public void setLayout(LayoutManager layout) {
	}

	public void addComponent(Component comp) {
	}

	public void addComponent(Component comp, int index) {
	}

	public void addComponent(Component comp, Object constraints) {
	}

	public void addComponent(Component comp, Object constraints, int index) {
	}

	public void addComponent(String name, Component comp) {
	}

	public Component getClientArea() {
		return m_client;
	}

	protected Container getTopContainer() {
		return m_topContainer;
	}

	/**
	 * Same component is a no-op; otherwise the old client is removed before the new one is added,
	 * and null just clears it.
	 */
	void setClientArea(Component client) {
		if (m_client == client)
			return;
		if (m_client != null)
			super.remove(m_client);
		m_client = client;
		if (m_client != null)
			super.add(m_client);
	}

	private Component getScrollbar(boolean bVert) {
		Component bar = null;
		bar = bVert ? m_vScroll : m_hScroll;
		return bar;
	}

	public Component getHorizontalScrollbar() {
		return getScrollbar(false);
	}

	public Component getVerticalScrollbar() {
		return getScrollbar(true);
	}

	public void setScrollbarsEnabled(boolean enabled) {
		if (m_hScroll != null)
			m_hScroll.setEnabled(enabled);
		if (m_vScroll != null)
			m_vScroll.setEnabled(enabled);
	}

	void hideScrollbars() {
		if (m_hScroll != null)
			m_hScroll.setVisible(false);
		if (m_vScroll != null)
			m_vScroll.setVisible(false);
	}

	void setHorizontalScrollbar(Component component) {
		// Components that are not Adjustable, null included, are ignored, leaving the current
		// scrollbar in place.
		if (component instanceof Adjustable) {
			if (m_hScroll != null)
				super.remove(m_hScroll);
			m_hScroll = component;
			if (m_hScroll != null)
				super.add(m_hScroll);
		}
	}

	void setVerticalScrollbar(Component component) {
		if (component instanceof Adjustable) {
			if (m_vScroll != null)
				super.remove(m_vScroll);
			m_vScroll = component;
			if (m_vScroll != null)
				super.add(m_vScroll);
		}
	}

	/**
	 * Returns the bounds shifted to the inset origin; e.g. 200x100 with 2-pixel insets all round
	 * gives x=2, y=2, 196x96.
	 */
	protected Rectangle getInnerBounds() {
		Rectangle r = getBounds();

		Insets insets = getInsets();
		if (insets == null) {
			r.y = r.x = 0;
		} else {
			r.x = insets.left;
			r.y = insets.top;
			r.width -= insets.left + insets.right;
			r.height -= insets.top + insets.bottom;
		}
		return r;
	}

	/**
	 * Visible scrollbars each take a strip of the thickness; from 196x96 at (2,2) with both
	 * visible and thickness 17, the client gets 179x79, the horizontal bar (2,81,179,17) and the
	 * vertical bar (181,2,17,79), leaving the corner square empty.
	 */
	public void doLayout() {
		Rectangle r = getInnerBounds();
		Component hs = getHorizontalScrollbar();
		Component vs = getVerticalScrollbar();
		int sbt = getScrollbarThickness();

		if (hs != null && hs.isVisible())
			r.height -= sbt;
		if (vs != null && vs.isVisible())
			r.width -= sbt;

		if (m_client != null)
			m_client.setBounds(r);
		m_topContainer.setBounds(r);

		if (hs != null && hs.isVisible())
			hs.setBounds(r.x, r.y + r.height, r.width, sbt);
		if (vs != null && vs.isVisible())
			vs.setBounds(r.x + r.width, r.y, sbt, r.height);
	}

	/**
	 * Invalidating first forces validate to run doLayout again before the repaint.
	 */
	public final void redoLayout() {
		invalidate();
		validate();
		repaint();
	}

	public final int getScrollbarThickness() {
		return m_sbThickness;
	}

	public final void setScrollbarThickness(int thickness) {
		// Thickness of 4 or less is ignored, and layout is redone only when the value actually
		// changes.
		if (thickness > 4 && m_sbThickness != thickness) {
			m_sbThickness = thickness;
			redoLayout();
		}
	}

	public final int getScrollbarPolicy() {
		return m_scrollBarPolicy;
	}

	/**
	 * Only a change triggers relayout; doLayout itself goes by scrollbar visibility, not by this
	 * value.
	 */
	public final void setScrollbarPolicy(int policy) {
		if (m_scrollBarPolicy != policy) {
			m_scrollBarPolicy = policy;
			redoLayout();
		}
	}

	/**
	 * Stored without any relayout.
	 */
	public final void setDefaultScrollbarPolicy(int policy) {
		m_defaultScrollBarPolicy = policy;
	}

	public final int getDefaultScrollbarPolicy() {
		return m_defaultScrollBarPolicy;
	}

	public final boolean isScrollbarsAlwaysOn() {
		return m_scrollBarPolicy == SCROLLBARS_ALLWAYS;
	}

	/**
	 * Needs a client set through setClientArea, otherwise m_client is null and this throws
	 * NullPointerException.
	 */
	public void addMouseListener(MouseListener l) {
		m_client.addMouseListener(l);
	}

	public void removeMouseListener(MouseListener l) {
		m_client.removeMouseListener(l);
	}

	public void addMouseMotionListener(MouseMotionListener l) {
		m_client.addMouseMotionListener(l);
	}

	public void removeMouseMotionListener(MouseMotionListener l) {
		m_client.removeMouseMotionListener(l);
	}

	/**
	 * Paints without clearing the background, shows the client's cursor, and accepts only the
	 * Swing popup-menu grabber as a mouse listener, so ordinary listeners reach the client through
	 * the outer methods.
	 */
	private class TopContainer extends Container {
		TopContainer() {
		}
		
		public void update(Graphics g) {
			paint(g);
		}
		
		public Cursor getCursor() {
			if (m_client != null)
				return m_client.getCursor();
			return super.getCursor();
		}

		public void addMouseListener(MouseListener l) {
			if ("javax.swing.plaf.basic.BasicPopupMenuUI$MouseGrabber".equals(l
					.getClass().getName()))
				super.addMouseListener(l);
		}
	}
}
