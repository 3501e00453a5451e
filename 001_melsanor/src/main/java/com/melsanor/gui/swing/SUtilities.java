/*
 * Runs toolkit tasks on the Swing event dispatch thread by passing them on to SwingUtilities.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CUtilities;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * The Swing side of <code>CUtilities</code>: the Swing event dispatch thread.
 */
class SUtilities implements CUtilities
{
    public void invokeLater(Runnable runnable)
    {
        SwingUtilities.invokeLater(runnable);
    }

    public void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException
    {
        // Blocks the caller until the task has run; SwingUtilities throws an Error when this is
        // called from the event thread itself.
        SwingUtilities.invokeAndWait(runnable);
    }

    public boolean isEventDispatchThread()
    {
        return SwingUtilities.isEventDispatchThread();
    }
}
