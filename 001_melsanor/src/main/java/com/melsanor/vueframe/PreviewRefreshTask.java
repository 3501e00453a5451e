/*
 * Runnable that closes a showing preview: it removes the frame's active view only when that view
 * is a preview internal frame, and otherwise does nothing.
 */
package com.melsanor.vueframe;

/*package*/ class PreviewRefreshTask implements Runnable {
	
	private final DocumentManager controller;

/**
* Constructor.
*/	
	
	/*package*/ PreviewRefreshTask(DocumentManager documentmanager) {
		controller = documentmanager;
	}

    public void run()
	{
	    AbstractInternalFrame vueinternalframe = DocumentManager.getFrame(controller).getActiveView();
        if (vueinternalframe instanceof PreviewInternalFrame)
			DocumentManager.getFrame(controller).removeView(vueinternalframe);
	}
	
}
