/*
 * Runs the clearance checker over a board of axis-aligned rectangles and collects what it reports.
 * Board answers entity queries from its traces vector, and its computeMinimumDistance measures the
 * gap between two extents, returning null once the gap exceeds the callback's limit. check()
 * builds a request whose only positive limit is trace-to-trace clearance, wires a
 * ViolationReporter whose callback appends every result to a list, runs ClearanceRuleChecker and
 * returns that list. The tests then compare what is reported for near, far and same-net pairs.
 */
package com.melsanor.jvue2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.TaskResults;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.drc.ClearanceRuleChecker;
import com.melsanor.jvue2d.drc.DistanceCallback;
import com.melsanor.jvue2d.drc.DrcContext;
import com.melsanor.jvue2d.drc.ViolationReporter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Runs the trace-to-trace clearance rule on a small 2D model of rectangular traces. */
public class ClearanceRuleCheckTest {

	/** A trace: a named rectangle on one net. */
	static class Trace implements Vue2DEntity {
		final String name;
		final String net;
		/**
		 * Stored as corners (x1,y1)-(x2,y2); the tests pass the lower-left corner first, so min
		 * holds the smaller coordinates.
		 */
		final PAN_CtlRange box;

		Trace(String name, String net, double x1, double y1, double x2, double y2) {
			this.name = name;
			this.net = net;
			this.box = new PAN_CtlRange(x1, y1, x2, y2);
		}

		public String getType() { return "Trace"; }
		public String getName() { return name; }
		/**
		 * Derived from the name, so two traces with equal names share a handle.
		 */
		public int getHandle() { return name.hashCode(); }
		public String getDisplayName() { return name; }
		public PAN_CtlRange getExtents() { return new PAN_CtlRange(box); }
		public Vue2DEntity getParent() { return null; }
		public boolean enumAncestors(Vue2DEntityEnumerator e) { return false; }
		public int getChildCount() { return 0; }
		public boolean enumChildren(Vue2DEntityEnumerator e) { return true; }
		public boolean enumDescendants(Vue2DEntityEnumerator e) { return true; }
		/**
		 * Only "Net" has a value; every other attribute is null.
		 */
		public Object getAttribute(String attr) { return "Net".equals(attr) ? net : null; }
		public boolean hasSameAttribute(Vue2DEntity e, String attr) { return false; }
		public Object getResolvedAttribute(String attr) { return getAttribute(attr); }
		public int getPageNumber() { return 1; }
	}

	/** The model: traces on one layer; the exact distance is the gap between the rectangles. */
	static class Board implements DrcContext {
		final Vector traces = new Vector();

		public Enumeration getEntitiesOfType(String type) {
			// Only traces can be asked for; any other type gives null, not an empty enumeration.
			return "Trace".equals(type) ? traces.elements() : null;
		}
		public Vector getAttachedEntities(Vue2DEntity entity) { return null; }
		public Vue2DEntityDefinition getEntityDefinition(String type) { return null; }
		public void resetEntityType(String type) { }
		public Vector collectAttached(Vue2DEntity entity, Vector list) { return null; }
		public Vector getNetEntities(Vue2DEntity entity) { return null; }
		public Object getContext() { return this; }
		public Enumeration getRelatedEntities(Vue2DEntity entity, Object key) { return null; }
		public Vue2DEntity findEntity(String type, String name) { return null; }
		public Enumeration enumerateEntities(String name) { return new Vector().elements(); }
		public int countConnections(Vue2DEntity entity, Object key) { return 1; }
		/**
		 * Every layer index maps to the same name, so the whole board sits on one layer.
		 */
		public String nameForIndex(int index) { return "Top"; }

		public Vec2DMinimumDistance computeMinimumDistance(DistanceCallback callback, Object key,
				Vue2DEntity e1, Vue2DEntity e2) {
			PAN_CtlRange a = e1.getExtents(), b = e2.getExtents();
			// dx and dy are the horizontal and vertical gaps, clamped at 0 when the extents
			// overlap on that axis. For T1 (0,0)-(10,1) and T2 (10.5,0)-(20,1): dx = max(0,
			// max(0-20, 10.5-10)) = 0.5, dy = max(0, max(0-1, 0-1)) = 0, so d = 0.5.
			double dx = Math.max(0, Math.max(a.min.x - b.max.x, b.min.x - a.max.x));
			double dy = Math.max(0, Math.max(a.min.y - b.max.y, b.min.y - a.max.y));
			double d = Math.sqrt(dx * dx + dy * dy);
			// Pairs farther apart than the callback's limit give no result; with limit 1.0, T1 and
			// T3 at d = 4 stop here.
			if (d > callback.getMinimumDistance()) return null;
			Vec2DMinimumDistance result = new Vec2DMinimumDistance();
			result.setMinimumDistance(d);
			// The two points are fixed corners, e1's (max x, min y) and e2's min corner; only the
			// distance comes from the gap.
			result.setFirstPoint(new PAN_CtlPoint(a.max.x, a.min.y));
			result.setSecondPoint(new PAN_CtlPoint(b.min.x, b.min.y));
			return result;
		}
	}

	/**
	 * The list is read as soon as check() returns, so these tests rely on the reporter's callback
	 * running before then.
	 */
	private static List<DRCViolation> check(Board board, double clearance) {
		DRCRequest request = new DRCRequest();
		request.setMinClearanceTraceToTrace(clearance);
		// The three other clearances are -1, leaving trace-to-trace clearance as the only positive
		// limit.
		request.setMinClearancePadToPad(-1);
		request.setMinClearancePadToTrace(-1);
		request.setMinClearanceCompToComp(-1);
		request.setMaxViolations(10);
		request.setUnitsString("mm");
		DocumentInsertionInfo ins = new DocumentInsertionInfo();
		// Unit scale and zero offset keep request values and board coordinates the same, so
		// clearance 1.0 compares directly with the gaps.
		ins.scale = new PAN_CtlPoint(1, 1);
		ins.offset = new PAN_CtlPoint(0, 0);
		request.setInsertionInfo(ins);
		final List<DRCViolation> found = new ArrayList<DRCViolation>();
		ViolationReporter reporter = new ViolationReporter(request, board, results -> {
			// Each result is cast to DRCViolation; any other object type would fail the cast here.
			for (Object o : results.getResults()) found.add((DRCViolation) o);
			return null;
		});
		new ClearanceRuleChecker(reporter).check();
		return found;
	}

	@Test
	public void reportsTracesCloserThanTheClearance() {
		Board board = new Board();
		board.traces.addElement(new Trace("T1", "N1", 0, 0, 10, 1));
		board.traces.addElement(new Trace("T2", "N2", 10.5, 0, 20, 1)); // 0.5 from T1
		board.traces.addElement(new Trace("T3", "N3", 0, 5, 10, 6));    // 4 from T1
		// Of the three pairs, only T1-T2 at 0.5 is within 1.0: T1-T3 is 4 apart and T2-T3 gives
		// sqrt(0.5² + 4²) ≈ 4.03.
		List<DRCViolation> found = check(board, 1.0);
		assertEquals(1, found.size());
		DRCViolation v = found.get(0);
		assertEquals(2, v.getNumOfEntities());
		assertEquals("T1", v.getEntityName(0));
		// The pair comes back in the order the traces were added to the vector.
		assertEquals("T2", v.getEntityName(1));
		assertTrue(v.getBriefDescription().startsWith("Clearance Violation"));
	}

	@Test
	public void reportsNothingWhenTracesAreFartherApart() {
		Board board = new Board();
		board.traces.addElement(new Trace("T1", "N1", 0, 0, 10, 1));
		board.traces.addElement(new Trace("T2", "N2", 12, 0, 20, 1)); // 2 from T1
		// A gap of 2 exceeds 1.0, so computeMinimumDistance returns null and nothing is reported.
		assertEquals(0, check(board, 1.0).size());
	}

	@Test
	public void skipsTracesOfTheSameNet() {
		Board board = new Board();
		board.traces.addElement(new Trace("T1", "N1", 0, 0, 10, 1));
		board.traces.addElement(new Trace("T2", "N1", 10.5, 0, 20, 1));
		// Same geometry as the reported T1-T2 pair, but both traces are on N1, so nothing is
		// reported.
		assertEquals(0, check(board, 1.0).size());
	}
}
