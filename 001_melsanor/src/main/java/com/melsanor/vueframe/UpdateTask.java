/*
 * Runnable that takes the document manager's frame out of compare mode; the frame is looked up
 * when it runs, not at construction.
 */
package com.melsanor.vueframe;

/*package*/ class UpdateTask implements Runnable {
	
	private final DocumentManager controller;

/**
* Constructor.
*/	
	
	/*package*/ UpdateTask(DocumentManager documentmanager) {
		controller = documentmanager;
	}
	
	public void run() {
        VueFrame vueframe = DocumentManager.getFrame(controller);
        vueframe.exitCompareMode();
	}

}
