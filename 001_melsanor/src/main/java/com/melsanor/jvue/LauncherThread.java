/*
 * Drives JVue start-up on a separate thread, either reporting a frame initialization error or
 * storing session paths, signalling that init is done, and starting a script thread.
 */
package com.melsanor.jvue;

class LauncherThread extends Thread
{
    private final JVue jVue;
    
    LauncherThread(final JVue jVue) {
        super(Thread.currentThread().getThreadGroup(), "JVue Launcher");
        this.jVue = jVue;
    }
    
    public void run() {
        final String frameInit_error = JVue.getFrameInitError(this.jVue);
        if (frameInit_error != null) {
            this.jVue.repaint();
            JVue.showInitErrorFor(this.jVue, frameInit_error);
            return;
        }
        JVue.storeSessionPathsFor(this.jVue);
        JVue.onInitDoneFor(this.jVue);
        // The script thread is started only when an onInit value is set.
        if (this.jVue.getOnInit() != null) {
            new InitScriptThread(this, "Init Script Thread").start();
        }
    }
    
    static JVue getJVue(final LauncherThread launcherThread) {
        return launcherThread.jVue;
    }
}
