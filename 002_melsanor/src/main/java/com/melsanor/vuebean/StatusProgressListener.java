package com.melsanor.vuebean;

import com.melsanor.job.TaskProgressListener;
import com.melsanor.core.TaskResults;

/**
 * Task progress listener used by <a>VueBean</a> objects to provide
 * user status messages. This looks for an array of string results
 * and if found, assigns entry 0 as the state message. If not, the
 * results are passed along to the parent listener.
 * 
 */
public class StatusProgressListener implements TaskProgressListener {
	
	// Parent listener.
	private TaskProgressListener delegate;
	
	// VueBean that owns this listener.
	private VueBean vueBean;
	
	/**
	 * Constructor accepts a <code>VueBean</code> object
	 * and a status message associated with the task.
	 * @param bean <code>VueBean</code> that owns the
	 * listener.
	 * @param status Status message associated with
	 * the task.
	 */
	public StatusProgressListener(VueBean bean,
		String status) {
		vueBean = bean;
		// The delegate is supplied by the bean's controller and may be null.
		delegate = bean.getController().createProgressListener(status);
	}

	/**
	 * @return The parent listener's result, or <code>null</code>.
	 * @param results <a>TaskResults</a> object reflecting
	 * the current status of the task.
	 */
	public Object onResultsUpdate(TaskResults results) {
		if (results == null)
			return null;
		if (results.getResults() instanceof String[]) {
			String[] msgs = (String[])results.getResults();
			// Only a non-null first message becomes the bean's state; an empty array throws, and
			// anything else goes to the delegate.
			if (msgs[0] != null) {
				vueBean.setState(msgs[0], null);
				return null;
			}
		}
		return (delegate != null ? delegate.onResultsUpdate(results) : null);
	}
}
