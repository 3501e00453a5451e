/*
 * Runs the geometry checker's route width rule over segments that carry a "Width" attribute, and
 * reports one route violation directly. Each Segment reuses the clearance test's trace with a
 * fixed rectangle and net, so only its width differs. check() sets minimum and maximum width with
 * insertion scale 2, collects reported violations through the reporter's callback and runs
 * GeometryRuleChecker.
 */
package com.melsanor.jvue2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.drc.GeometryRuleChecker;
import com.melsanor.jvue2d.drc.ViolationReporter;
import com.melsanor.jvue2d.drc.violations.RouteViolation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Runs the route width rule on trace segments of a small 2D model. */
public class RouteWidthRuleCheckTest {

	/** A trace segment with a width. */
	static class Segment extends ClearanceRuleCheckTest.Trace {
		final double width;

		Segment(String name, double width) {
			// Every segment has the same rectangle and net N1; only the width tells them apart.
			super(name, "N1", 0, 0, 10, 1);
			this.width = width;
		}

		public Object getAttribute(String attr) {
			// Width is answered as a Double, and other attributes fall through to Trace, so "Net"
			// still gives N1.
			return "Width".equals(attr) ? Double.valueOf(width) : super.getAttribute(attr);
		}
	}

	/**
	 * No clearance limits are set here; the request keeps its defaults for them.
	 */
	private static List<DRCViolation> check(ClearanceRuleCheckTest.Board board, double minWidth, double maxWidth) {
		DRCRequest request = new DRCRequest();
		request.setMinRouteWidth(minWidth);
		request.setMaxRouteWidth(maxWidth);
		request.setMaxViolations(10);
		request.setUnitsString("mm");
		DocumentInsertionInfo ins = new DocumentInsertionInfo();
		// Scale 2 doubles request units on the document side, so the width limits are compared
		// against twice their request values.
		ins.scale = new PAN_CtlPoint(2, 2);
		ins.offset = new PAN_CtlPoint(0, 0);
		request.setInsertionInfo(ins);
		final List<DRCViolation> found = new ArrayList<DRCViolation>();
		ViolationReporter reporter = new ViolationReporter(request, board, results -> {
			for (Object o : results.getResults()) found.add((DRCViolation) o);
			return null;
		});
		new GeometryRuleChecker(reporter).check();
		return found;
	}

	@Test
	public void reportsSegmentsOutsideTheWidthLimits() {
		ClearanceRuleCheckTest.Board board = new ClearanceRuleCheckTest.Board();
		// The document is at insertion scale 2, so 0.2..0.5 request units are 0.4..1.0 here.
		board.traces.addElement(new Segment("S1", 0.3));
		board.traces.addElement(new Segment("S2", 0.6));
		board.traces.addElement(new Segment("S3", 1.2));
		List<DRCViolation> found = check(board, 0.2, 0.5);
		// S2 at 0.6 lies inside 0.4..1.0; only S1 (below) and S3 (above) are reported.
		assertEquals(2, found.size());
		assertEquals("S1", found.get(0).getEntityName(0));
		assertTrue(found.get(0).getBriefDescription().startsWith("Min Route Width Violation"));
		// The width is shown in request units: 0.3 on the document at scale 2 gives 0.3 / 2 =
		// 0.15.
		assertTrue(found.get(0).getDescription().endsWith("Width = 0.15"));
		assertEquals("S3", found.get(1).getEntityName(0));
		assertTrue(found.get(1).getBriefDescription().startsWith("Max Route Width Violation"));
	}

	@Test
	public void checksNothingWhenTheLimitsAreNotSet() {
		ClearanceRuleCheckTest.Board board = new ClearanceRuleCheckTest.Board();
		board.traces.addElement(new Segment("S1", 0.0));
		// Even a zero width gives nothing when both limits are -1.
		assertEquals(0, check(board, -1, -1).size());
		// A fresh request's default limits must behave like -1 and switch the rule off.
		assertEquals(0, check(board, new DRCRequest().getMinRouteWidth(), new DRCRequest().getMaxRouteWidth()).size());
	}

	@Test
	public void reportsASingleConnectionNetWhoseEntitiesAreUnknown() {
		DRCRequest request = new DRCRequest();
		// No insertion info is set, since reportViolation is called directly and no checker runs.
		request.setMaxViolations(10);
		request.setUnitsString("mm");
		final List<DRCViolation> found = new ArrayList<DRCViolation>();
		// The board finds no entities on the net, so the violation lists none.
		new ViolationReporter(request, new ClearanceRuleCheckTest.Board(), results -> {
			for (Object o : results.getResults()) found.add((DRCViolation) o);
			return null;
		}).reportViolation(new RouteViolation(new Segment("N1", 0.3), 23, -1.0));
		assertEquals(1, found.size());
		assertTrue(found.get(0).getBriefDescription().startsWith("Single Connection Violation"));
		// The violation still has its brief description, but with no entities listed.
		assertEquals(0, found.get(0).getNumOfEntities());
	}
}
