/*
 * Runnable that returns the frame's active bean to its default view through the bean's controller.
 */
package com.melsanor.vueframe;

/*package*/ class CompareCleanupTask implements Runnable {

    private final VueFrame frame;

/**
 * Constructor.
 */	
    /*package*/ CompareCleanupTask(VueFrame vueframe) {
        frame = vueframe;
    }

    public void run() {
       frame.getActiveBean ().getController ().setDefaultView ();
    }

}
