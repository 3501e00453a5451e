package com.melsanor.vueframe;

/**
 * Hands the owning script manager to ScriptManager.signalReady when run.
 */
class DeferredLayoutRunner implements Runnable {
    private final ScriptManager owner;

    DeferredLayoutRunner(ScriptManager owner) {
        this.owner = owner;
    }

    public void run() {
        // Calls the static signalReady with the stored manager, so it can be queued and run later.
        ScriptManager.signalReady(owner);
    }
}
