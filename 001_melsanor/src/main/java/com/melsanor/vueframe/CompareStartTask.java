/*
 * Runnable that carries an owner, a frame, two beans and a compare bean so that
 * CompareInternalFrame.initializeFrame can run later with them; run makes that single call on
 * whatever thread executes the task.
 */
package com.melsanor.vueframe;

import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

class CompareStartTask implements Runnable {
    private final VueFrame frame;

    private final VueBean bean;

    private final VueBean otherBean;

    private final CompareVueBean compareBean;

    private final CompareInternalFrame owner;

    CompareStartTask(CompareInternalFrame owner, VueFrame frame, VueBean bean,
            VueBean otherBean, CompareVueBean compareBean) {
        this.owner = owner;
        this.frame = frame;
        this.bean = bean;
        this.otherBean = otherBean;
        this.compareBean = compareBean;
    }

    public void run() {
        CompareInternalFrame.initializeFrame(owner, frame, bean, otherBean,
                compareBean);
    }

}
