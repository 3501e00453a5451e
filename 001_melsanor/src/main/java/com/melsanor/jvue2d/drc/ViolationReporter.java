/*
 * Turns rule violations into DRCViolation records and sends each one at once to a progress
 * listener, up to the request's maximum violation count. One ViolationContext formatter is built
 * on first use and reused. For each violation, reportViolation switches the formatter to brief
 * mode and then to full mode to produce two descriptions. canReportMore applies the same limit and
 * also checks for thread interruption, so callers can stop before doing more work.
 */
package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.TaskResults;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.Violation;
import com.melsanor.jvue2d.drc.violations.ViolationContext;

import java.util.Enumeration;

public class ViolationReporter {
	private DRCRequest request;
	private DrcContext context;
	private Object cachedContext = null;

	private ViolationContext formatter;
	private TaskProgressListener listener;
	private int violationCount = 0;

	public ViolationReporter(DRCRequest request, DrcContext context, TaskProgressListener listener) {
		this.request = request;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Fetched from the context on first call only; later calls return the stored object.
	 */
	public Object getCachedContext() {
		if (cachedContext == null) {
			cachedContext = context.getContext();
		}
		return cachedContext;
	}

	public DRCRequest getRequest() {
		return request;
	}

	public DrcContext getContext() {
		return context;
	}

	public boolean skipsEntityScan() {
		return false;
	}
	public boolean reportsAll() {
		return true;
	}
	public boolean isPaused() {
		return false;
	}
	public boolean isDryRun() {
		return false;
	}

    /**
     * Built once with the request's units and insertion info, then shared by every report.
     */
    private ViolationContext getViolationFormatter() {
		if (formatter == null) {
			formatter = new ViolationContext(getContext(), getRequest().getUnitsString(), getRequest().getUnitsFactor(), getRequest().getInsertionInfo(), true);
		}
		return formatter;
	}

	public boolean canReportMore() {
		return ((violationCount < request.getMaxViolations()) && !Thread.currentThread().isInterrupted());
    }

	/**
	  Method for reporting a new violation, which converts it to strings and sends the DRCViolation object 
	  out while the violation limit has not been reached.
	  @param violation Violation object containing all current violation details	*/
	public void reportViolation(Violation violation) {

		// The counter rises before the check. With a maximum of 3, the fourth call makes it 4 and
		// returns without sending anything, which also makes canReportMore false.
		violationCount++;
		if (violationCount > request.getMaxViolations())
			return;

		// generate brief description
		DRCViolation result = new DRCViolation();
		ViolationContext context = getViolationFormatter();
		// The brief flag lives on the shared formatter, so it must be set before each getMessage
		// call.
		context.setBrief(true);
		result.setBriefDescription(violation.getMessage(context));

		// generate full description
		context.setBrief(false);
		String description = violation.getMessage(context);
		result.setDescription(description);

		// add entities that formed violation
		Enumeration entities = violation.getEntities(context);
		// A null enumeration is allowed and produces a record with no entities.
		while( entities != null && entities.hasMoreElements()) {
			Vue2DEntity entity = (Vue2DEntity) entities.nextElement();
			result.addEntity(entity.getType(), entity.getName());
		}

		// Each violation goes out as its own single-element result array.
		listener.onResultsUpdate(new TaskResults(0.0, new Object[]{ result }));
	}
}
