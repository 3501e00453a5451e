/*
 * Runnable that shows a preview. It adds the preview frame to the document manager's frame, then
 * sets the bean's state with the two fixed keys passed to setState.
 */
package com.melsanor.vueframe;

import com.melsanor.vuebean.VueBean;

/*package*/ class PreviewWaitTask implements Runnable
{
	
	private final PreviewInternalFrame frame;
	private final VueBean              bean;
	private final DocumentManager      controller;

/**
* Constructor.
*/	
	
    /*package*/ PreviewWaitTask(DocumentManager documentmanager, PreviewInternalFrame previewinternalframe,
			VueBean vuebean) {
		controller = documentmanager;
		frame = previewinternalframe;
		bean = vuebean;
	}
	
	public void run(){
		DocumentManager.getFrame(controller).addView(frame);
		bean.setState("CLIENT_IDLE", "STATE_WAIT");
	}
	
}
