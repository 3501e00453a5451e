/*
 * Builds RenderStates from single-viewport layer lists. It checks how source layers are located in
 * the target, when two states count as equivalent, and a few entries of the default palette.
 */
package com.melsanor.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_VIEWPORT;

import org.junit.Test;

/**
 * The layer order map, the equivalence of two states and the default palette of a RenderState.
 */
public class RenderStateTest {

	/**
	 * Each id becomes one layer of a single viewport, and the other PAN_LAYER arguments are
	 * identical for all of them, so viewports differ only by ids and their order.
	 */
	private static PAN_VIEWPORT[] viewport(long... ids) {
		PAN_LAYER[] layers = new PAN_LAYER[ids.length];
		for (int i = 0; i < ids.length; i++) {
			layers[i] = new PAN_LAYER(ids[i], "layer " + ids[i], 0, 1, 1);
		}
		return new PAN_VIEWPORT[] { new PAN_VIEWPORT(layers) };
	}

	private static RenderState state(PAN_VIEWPORT[] source, PAN_VIEWPORT[] target) {
		RenderState state = new RenderState();
		state.setComparable(true);
		state.setSourceViewports(source);
		state.setTargetViewports(target);
		return state;
	}

	@Test
	public void sourceLayersMapToTheirPlaceInTheTarget() {
		// the target has more layers than the source, in another order
		RenderState state = state(viewport(10, 20), viewport(30, 20, 10));
		// Source layer 10 (index 0) sits at index 2 of the target 30, 20, 10, and layer 20 (index
		// 1) at index 1, so the mapping follows ids, not positions.
		assertEquals(2, state.getLayerIndex(0, 0));
		assertEquals(1, state.getLayerIndex(0, 1));
	}

	@Test
	public void statesWithTheSameViewportsAreEquivalent() {
		RenderState state = state(viewport(10, 20), viewport(10, 20));
		assertTrue(state.isEquivalentTo(state(viewport(10, 20), viewport(10, 20))));
		// Same ids in reversed target order make the states non-equivalent, so layer order counts.
		assertFalse(state.isEquivalentTo(state(viewport(10, 20), viewport(20, 10))));
	}

	@Test
	public void defaultPaletteStepsBlueThenGreenThenRed() {
		int[] palette = new RenderState().getColorPalette();
		assertEquals(0x0000E0, palette[7]);
		assertEquals(0x002000, palette[8]);
		assertEquals(0x400000, palette[64]);
		assertEquals(0xFFFFFF, palette[255]);
	}
}
