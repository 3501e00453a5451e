package com.melsanor.job;

import com.melsanor.core.TaskResults;

/**
 * Listener notified when task results are updated
 */
public interface TaskProgressListener {
    /**
     * The return value's meaning is up to the implementer.
     */
    public Object onResultsUpdate(TaskResults results);
}
