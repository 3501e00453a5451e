/*
 * Checks the order in which Transform2D composes scale, translate and rotate, and how inverse
 * behaves on an invertible and on a singular mapping.
 */
package com.melsanor.graphics2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.PAN_CtlPoint;

import org.junit.Test;

/** Transform2D: each operation acts after the current mapping, and inverse undoes the whole mapping. */
public class Transform2DTest {

	private static final double EPS = 1e-9;

	@Test
	public void operationsApplyAfterTheCurrentMapping() {
		Transform2D scaleThenMove = new Transform2D();
		scaleThenMove.scale(2.0, 3.0);
		scaleThenMove.translate(10.0, 20.0);
		PAN_CtlPoint p = scaleThenMove.transform(new PAN_CtlPoint(1.0, 1.0, 0.0), null);
		// Scale then translate: (1,1) scales to (2,3), then moves to (12,23).
		assertEquals(12.0, p.x, EPS);
		assertEquals(23.0, p.y, EPS);

		Transform2D moveThenScale = new Transform2D();
		moveThenScale.translate(10.0, 20.0);
		moveThenScale.scale(2.0, 3.0);
		p = moveThenScale.transform(new PAN_CtlPoint(1.0, 1.0, 0.0), null);
		// Translate then scale: (1,1) moves to (11,21), then scales to (22,63). The same two steps
		// in the other order give a different point.
		assertEquals(22.0, p.x, EPS);
		assertEquals(63.0, p.y, EPS);
	}

	@Test
	public void inverseMapsBackAndSingularGivesIdentity() {
		Transform2D t = new Transform2D();
		t.scale(2.0, -4.0);
		t.rotate(Math.PI / 6.0);
		t.translate(5.0, -7.0);
		Transform2D inv = new Transform2D();
		assertTrue(t.inverse(inv));
		// Scaling by (2, −4), a 30-degree rotation and a move are all invertible, so the round
		// trip must return (3, −2).
		PAN_CtlPoint p = inv.transform(t.transform(new PAN_CtlPoint(3.0, -2.0, 0.0), null), null);
		assertEquals(3.0, p.x, EPS);
		assertEquals(-2.0, p.y, EPS);

		// The false result shows this matrix has no inverse. After the failed call, inv holds the
		// identity, not what was left in it by the earlier successful inverse.
		Transform2D flat = new Transform2D(1.0, 2.0, 2.0, 4.0, 1.0, 1.0);
		assertFalse(flat.inverse(inv));
		assertTrue(inv.isIdentity());
	}
}
