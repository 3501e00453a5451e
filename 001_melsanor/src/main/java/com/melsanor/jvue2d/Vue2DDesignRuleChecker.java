/*
 * Computes the design rule violations for a request, reporting progress to a task listener.
 */
package com.melsanor.jvue2d;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.job.TaskProgressListener;

public interface Vue2DDesignRuleChecker
{
    DRCViolation[] getViolations(final DRCRequest p0, final TaskProgressListener p1);
}
