package com.melsanor.gui.swing;

import com.melsanor.gui.CTimer;

import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * The Swing side of <code>CTimer</code>; the listener runs on the event thread.
 */
class CTimerImpl extends Timer implements CTimer
{
    CTimerImpl(int delay, ActionListener listener)
    {
        // delay is in milliseconds and serves as both the initial and the repeat delay.
        super(delay, listener);
    }
}
