package com.melsanor.clbaction.dialogs;

import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Insets;
import java.text.MessageFormat;

/** Dialog showing a countdown for a user, updated every second by a timer */
public class CountdownDialog extends VueBasicDialog {
	/** the title of the dialog */
	private String dialogTitle = null;
	/** countdown header at top of dialog */
	private String headerPattern = null;
	/** the countdown message pattern */
	private String countdownPattern = null;
	/** user to countdown to close */
	private User targetUser = null;
	/** label displaying the countdown */
	private CLabel countdownLabel = null;
	/** timer for updating the countdown label */
	private CTimer countdownTimer = null;

	/** the total number of seconds to countdown */
	private int totalSeconds = 10;
	/** the current elapsed time since the countdown started */
	private int elapsedSeconds = 0;

	/**
	 * Set the patterns, title and target user before showing the dialog; buildDialog and
	 * updateCountdown read them.
	 */
	public CountdownDialog(VueFrame frame) {
		super(frame, null);
	}

	protected void buildDialog() {
		super.buildDialog();
		// countdownLabel is created by updateCountdown, so setCountdownPattern must be called
		// before the dialog is built.
		addCenterComponent(createContentPanel());
		setTitle(dialogTitle);
	}

	private CPanel createContentPanel() {
		CPanel content = GUIFactory.createPanel();
		content.setLayout(new StackLayout(1, 5, 5, 5, true));
		content.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));

		// targetUser must be set by now or this line throws.
		String name = targetUser.getDisplayName();
		MessageFormat header = new MessageFormat(headerPattern);
		String headerMsg = header.format(new String[] { name });
		content.add((Component) GUIFactory.createLabel(headerMsg));

		content.add((Component) countdownLabel);

		return content;
	}

	/** update the count-down */
	private void updateCountdown() {
		// With the default total, the first text shows 10 seconds remaining.
		int secondsRemaining = totalSeconds - elapsedSeconds;
		// Argument {0} is the seconds left and {1} is the user's display name.
		String[] args = { (secondsRemaining + ""), targetUser.getDisplayName() };
		MessageFormat format = new MessageFormat(countdownPattern);
		String text = format.format(args);

		// The label is created on the first update and only has its text changed after that.
		if (countdownLabel == null) {
			countdownLabel = GUIFactory.createLabel(text);
		}
		countdownLabel.setText(text);
	}

	/** set the header pattern */
	public void setHeaderPattern(String headerPattern) {
		this.headerPattern = headerPattern;
	}

	/**
	 * Set the message pattern for the countdown
	 */
	public void setCountdownPattern(String countdownPattern) {
		this.countdownPattern = countdownPattern;
		updateCountdown();
	}

	/** set the target user */
	public void setTargetUser(User user) {
		this.targetUser = user;
	}

	/** Set the title of the dialog */
	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	/** handle a button press */
	public void buttonAction(int index) {
		switch (index) {
		case 0: // stop now
			// Both buttons stop the timer before closing.
			countdownTimer.stop();
			setResult(true);
			close();
			break;
		case 1: // cancel
			countdownTimer.stop();
			setResult(false);
			close();
			break;
		}
	}

	public void show() {
		// The timer fires every 1000 ms and is created fresh on each show.
		countdownTimer = GUIFactory.createTimer(1000, new StepActionListener(
				this));
		countdownTimer.restart();
		super.show();
	}

	/** Accessors for StepActionListener. */
	static void incrementElapsed(CountdownDialog dialog) {
		dialog.elapsedSeconds++;
	}

	static int getElapsed(CountdownDialog dialog) {
		return dialog.elapsedSeconds;
	}

	static int getTotalSeconds(CountdownDialog dialog) {
		return dialog.totalSeconds;
	}

	static void refreshCountdown(CountdownDialog dialog) {
		dialog.updateCountdown();
	}
}
