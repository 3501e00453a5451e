package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SMessageWindow;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Delay and timeout of a snap: when a hit has rested for the delay, its description
 * (GeometrySnapper.describeHit) is shown next to the snap origin; after the timeout the tip is
 * hidden and the snapper's onSnapReset hook runs.
 */
class SnapScheduler {

    /** Offset of the tip from the snap origin, in pixels. */
    private static final int TIP_OFFSET = 5;

    private final GeometrySnapper snapper;
    private final CTimer delayTimer;
    private final CTimer timeoutTimer;
    private SMessageWindow tipWindow = null;

    /** The hit and its origin (world coordinates) waiting for the delay. */
    private Pan2DHitInfo hit = null;
    private PAN_CtlPoint origin = null;

    SnapScheduler(GeometrySnapper snapper, int delay, int timeout) {
        this.snapper = snapper;
        delayTimer = GUIFactory.createTimer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showTip();
            }
        });
        // One-shot, so a hit's tip is shown once and not again after every further delay.
        delayTimer.setRepeats(false);
        timeoutTimer = GUIFactory.createTimer(timeout, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideTip();
                SnapScheduler.this.snapper.onSnapReset();
            }
        });
        // Also one-shot, so each shown tip is hidden and onSnapReset runs once.
        timeoutTimer.setRepeats(false);
    }

    /**
     * Starts the delay for the given hit; a tip shown for an earlier hit is hidden.
     *
     * @param snapMode snap mode of the snapper
     */
    void schedule(Pan2DHitInfo hit, PAN_CtlPoint origin, int snapMode) {
        // Hit and origin change together under the lock showTip reads them with, so one hit is
        // never paired with another hit's origin.
        synchronized (this) {
            this.hit = hit;
            this.origin = origin;
        }
        // Stopped before the new delay starts, so an earlier tip's pending timeout cannot hide the
        // next tip or reset the snapper.
        timeoutTimer.stop();
        hideTip();
        // restart, so a new hit during the delay begins the full delay again.
        delayTimer.restart();
    }

    /**
     * Drops the waiting hit and hides its tip.
     */
    void cancel() {
        delayTimer.stop();
        timeoutTimer.stop();
        synchronized (this) {
            hit = null;
            origin = null;
        }
        hideTip();
    }

    /**
     * Cancels and releases the tip window.
     */
    void stop() {
        // The scheduler stays usable after stop; a later showTip creates a new window.
        cancel();
        if (tipWindow != null) {
            tipWindow.dispose();
            tipWindow = null;
        }
    }

    private void showTip() {
        Pan2DHitInfo hit;
        PAN_CtlPoint origin;
        synchronized (this) {
            hit = this.hit;
            origin = this.origin;
        }
        // Nothing to show once cancel has cleared the hit.
        if (hit == null || origin == null) {
            return;
        }
        String text = snapper.describeHit(hit);
        Component area = snapper.getVueBean().getClientArea();
        // No description, or no visible area to place the tip on, shows nothing and starts no
        // timeout.
        if (text == null || area == null || !area.isShowing()) {
            return;
        }
        // Copied because worldToClient converts in place, and the stored origin must stay in world
        // coordinates.
        PAN_CtlPoint clientPoint = new PAN_CtlPoint(origin);
        snapper.getVueBean().worldToClient(clientPoint);
        Point p = area.getLocationOnScreen();
        // Fractions are truncated. Client point (100, 40) in an area at screen (300, 200) puts the
        // tip at (405, 245).
        p.translate((int) clientPoint.x + TIP_OFFSET, (int) clientPoint.y + TIP_OFFSET);
        if (tipWindow == null) {
            // Created once and reused; only text and location change per hit.
            tipWindow = new SMessageWindow(area);
        }
        tipWindow.setText(text);
        tipWindow.setLocation(p);
        tipWindow.setVisible(true);
        // The timeout counts from the moment the tip appears.
        timeoutTimer.restart();
    }

    private void hideTip() {
        if (tipWindow != null && tipWindow.isVisible()) {
            tipWindow.setVisible(false);
        }
    }
}
