/*
 * Runnable that opens a compare view. It holds the main frame, the compare internal frame and
 * three beans given at construction. Run adds the internal frame to the main frame's views and
 * then has each bean's controller zoom to fit: left, then right, then the compare bean.
 */
package com.melsanor.vueframe;

import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

/*package*/ class CompareRunnable implements Runnable {
	private final CompareInternalFrame compareinternalframe;
    private final VueBean              leftBean;
    private final VueBean              rightBean;
    private final CompareVueBean       compareVueBean;
    private final VueFrame             frame;

    /*package*/ CompareRunnable(VueFrame vueframe, CompareInternalFrame compareinternalframe, VueBean vuebean, 
        VueBean vuebean1, CompareVueBean comparevuebean)
    {
        frame = vueframe;
        this.compareinternalframe = compareinternalframe;
        leftBean = vuebean;
        rightBean = vuebean1;
        compareVueBean = comparevuebean;
    }

    public void run()
    {
        frame.addView (compareinternalframe);
        leftBean.getController().zoomFit();
        rightBean.getController().zoomFit();
        compareVueBean.getController().zoomFit();
    }
}
