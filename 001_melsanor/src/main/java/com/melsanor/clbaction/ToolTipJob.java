/*
 * Shows a message window near the action's placeholder, or at the bottom-left of the performer,
 * for a fixed time, and then closes it. The window is kept in the action's messageWindow field
 * while shown and cleared afterwards.
 */
package com.melsanor.clbaction;

import com.melsanor.gui.SMessageWindow;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

/**
 * Shows a tool tip message window for a given time
 */
class ToolTipJob extends Job {
	private final String message;

	private final int duration;

	private final ClbActionJoinSession session;

	ToolTipJob(ClbActionJoinSession anAction, String JobExtension,
			String sArg, int iArg) {
		super(JobExtension);

		session = anAction;
		message = sArg;
		duration = iArg;
	}

	public void doWork() {
		SMessageWindow mywindow;
        final Component performer;
		performer = session.getPerformer();
		try {
			// If the constructor throws, the assignment never happens, so the fallback uses
			// whatever window the action already held, possibly null.
			session.messageWindow = new SMessageWindow(performer);
			mywindow = session.messageWindow;
		} catch (Exception e) {
			Messages.debugMsg(20,
					"Unable to create tool tip window");
			mywindow = session.messageWindow;
		}
		if (mywindow != null) {
			mywindow.setText(message);
			mywindow.setBackground(new Color(0xfeffcc));
			Point anchorPoint = null;
			try {
				// A placeholder that is missing or not on screen makes this throw, which selects
				// the fallback position.
				anchorPoint = ((Component) ClbActionJoinSession
						.placeHolderOf(session)).getLocationOnScreen();
			} catch (Exception nonSupportedOperation) {
				anchorPoint = null;
			}

			if (anchorPoint == null) {
				// We don't have a place holder ---- dock this tip in the left
				// bottom corner
				anchorPoint = performer.getLocationOnScreen();
				anchorPoint.x = anchorPoint.x + 15;
				anchorPoint.y += (performer.getSize().height
						- mywindow.getSize().height + 7);
			} else {
				anchorPoint.x = anchorPoint.x + 12;
				anchorPoint.x = anchorPoint.x + 6;
			}

			mywindow.setLocation(anchorPoint);
			// A failed show or an interrupted sleep returns early, but the finally block still
			// hides and disposes the window and clears the action's reference.
			try {
				mywindow.setVisible(true);
				Thread.sleep(duration);
			} catch (Exception exception) {
				return;
			} finally {
				mywindow.setVisible(false);
				mywindow.dispose();
				session.messageWindow = null;
			}
		}
	}
}
