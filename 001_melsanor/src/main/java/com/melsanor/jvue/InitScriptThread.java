/*
 * Runs the init script of the launcher's JVue on its own thread, passing that JVue and its onInit
 * value.
 */
package com.melsanor.jvue;

class InitScriptThread extends Thread
{
    private final LauncherThread launcher;
    
    InitScriptThread(final LauncherThread launcher, final String name) {
        super(name);
        this.launcher = launcher;
    }
    
    public void run() {
        JVue.runInitScriptFor(LauncherThread.getJVue(this.launcher), LauncherThread.getJVue(this.launcher).getOnInit());
    }
}
