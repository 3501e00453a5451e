package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LINK;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SMessageWindow;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Point;
import java.util.StringTokenizer;

/**
 * Supports the display of tooltip windows for bookmarks.
 * These windows indicate information about the bookmark.
 */
class BookmarkTooltip
{
	/**
	 * Default constructor; installs timers which control the display
	 * of tooltips.
	 * 
	 * @param showDelay
	 *        The number of milliseconds before a tool tip window is displayed.
	 * @param hideDelay
	 *        The number of milliseconds before a tool tip window is hidden.
	 */
	public BookmarkTooltip(VueActionBookmarks aBookmarks, final int showDelay,
		final int hideDelay)
	{
		bookmarks = aBookmarks;
		
		// Initialize timers to null; a timer is started by the showFor method.
		showTimer = null;
		hideTimer = null;

		// Tooltip is initially nonexistent.
		tooltipWindow = null;
		link = null;
		anchor = null;

		// Build a one-shot timer to support tooltip display.
		showTimer = GUIFactory.createTimer(showDelay,
			new TooltipShowTimerListener(this));
		// This is a one-shot timer that fires once per restart, so the tooltip appears once per
		// hover delay.
		showTimer.setRepeats(false);

		// Install a hide timer.
		hideTimer = GUIFactory.createTimer(hideDelay,
			new TooltipHideTimerListener(this));
		// The hide timer also fires once per restart. Each display restarts it.
		hideTimer.setRepeats(false);
	}

	/**
	 * Determines whether a tool tip is currently associated with a bookmark
	 * link. If so, the tooltip is displayed. If not, the tooltip will
	 * be hidden.
	 * 
	 * @param theLink
	 *        The object which is hit by the mouse cursor.
	 * @param theAnchor
	 *        The location of the mouse cursor.
	 * @param showImmediately
	 *        Indicates whether the tooltip should be displayed without
	 *        a timer delay.
	 */
	public void showFor(final PAN_LINK theLink, final PAN_CtlPoint theAnchor,
		boolean showImmediately)
	{
		// Hide any existing tooltip.
		if (theLink == null)
		{
			// A null link hides the tooltip but keeps link and anchor. Returning to the same link
			// then takes the same-link branch.
			hide();
		}

		// The link is the same as the last one.
		else
		if (link == theLink)
		{
			// If a tooltip is already visible, keep it up
			// until the associated timer expires.
			if ((tooltipWindow != null) && tooltipWindow.isVisible())
			{
				// The tooltip stays up while the cursor remains on the same link, because each
				// call pushes back the hide.
				hideTimer.restart();
			}

			// Otherwise, start the show timer.
			else
			{
				// The anchor is updated so the delayed tooltip appears at the latest cursor
				// position.
				anchor = theAnchor;
				showTimer.restart();
			}
		}

		// Otherwise, switch to the new link.
		else
		{
			// Link and anchor are set before hide, so displayTooltip uses the new link whether it
			// runs now or from the show timer.
			link = theLink;
			anchor = theAnchor;
			hide();
			if (showImmediately)
			{
				link = theLink;
				anchor = theAnchor;
				displayTooltip();
			}
			else
			{
				showTimer.restart();
			}
		}
	}

	/**
	 * Hides the tooltip window (if it exists) and stops any timers
	 * which might pop it up.
	 */
	public void hide()
	{
		// Stop all timers.
		showTimer.stop();
		hideTimer.stop();

		// If a tooltip exists, hide it.
		if (tooltipWindow != null)
		{
			tooltipWindow.setVisible(false);
		}
	}

	/**
	 * Displays the current tooltip immediately, replacing any existing
	 * tooltip that may be hanging around.
	 */
	private void displayTooltip()
	{
		// Retrieve the parent of the tooltip.
		Component parentComponent = bookmarks.getPerformer().getClientArea();

		// If a tool tip already exists, reuse it.
		if (tooltipWindow != null)
		{
			tooltipWindow.setVisible(false);
		}

		// On the first call to this routine, the tool tip will not yet exist.
		else
		{
			// Any failure leaves tooltipWindow null. Nothing is shown, and the next display tries
			// to create the window again.
			try
			{
				tooltipWindow = new SMessageWindow(parentComponent);
			}

			// If the tool tip does not instantiate, then fail gracefully.
			catch (Throwable e)
			{
				Messages.debugMsg(20,
					"Unable to create tool tip");
			}
		}

		// If the tooltip window has been created, show it.
		if (tooltipWindow != null)
		{
			// The tooltip window should be positioned to the right of the
			// cursor.
			Point cursorPosition = parentComponent.getLocationOnScreen();
			int xOffset = 5;
			int yOffset = 5;
			// The tooltip sits 5 pixels right of and below the cursor. An anchor of (40,30) in a
			// parent at screen (100,200) gives (145,235).
			cursorPosition.x += (anchor.x + xOffset);
			cursorPosition.y += (anchor.y + yOffset);

			// Inspect the link to formulate a description.
			String description = describeLink(link);

			// If no description could be formulated,
			// don't display a tooltip.
			if (description != null)
			{
				// Without a description nothing is shown and the hide timer is not restarted.
				tooltipWindow.setText(description);
				tooltipWindow.setLocation(cursorPosition);
				tooltipWindow.setVisible(true);
	
				// Restart the hide timer just in case the
				// tooltip is never hidden on its own.
				hideTimer.restart();
			}
		}
	}

	/**
	 * Formulates a text description for a bookmark link.  This is
	 * developed by parsing the target string of that link.
	 */
	private String describeLink(PAN_LINK aLink)
	{
		// If the link doesn't exist, don't make a tooltip.
		if (aLink == null)
		{
			return null;
		}

		// If the link has a description, use it.
		String description = aLink.getDescription();
		// A non-empty description takes priority over parsing the target.
		if ((description != null) && (description.length() > 0))
		{
			return description;
		}

		/** The parameters in the link. */
		String target = aLink.getTarget();

		/** Tokenizer for the parameters; separates names from values. */
		StringTokenizer paramTokens = new StringTokenizer(target, "=&");

		// The description is created using information from these
		// link parameters.
		while (paramTokens.hasMoreTokens())
		{
			// Splitting on '=' and '&' makes tokens alternate between name and value.
			// "DOC=a&NOTE=b" yields DOC, a, NOTE, b. A final name with no value gets null.
			String paramName = paramTokens.nextToken();
			String paramValue = null;
			if (paramTokens.hasMoreTokens())
			{
				paramValue = paramTokens.nextToken();
			}

			/**
			 * Bookmarks that contain a DOC parameter are links. The
			 * description is just the parameter value.
			 */
			if (paramName.equalsIgnoreCase("DOC") &&
				(paramValue != null))
			{
				// The first DOC or NOTE that yields text wins, so the order of parameters in the
				// target matters.
				return paramValue;
			}

			/**
			 * Bookmarks that contain a NOTE parameter are notes. The
			 * description is taken from the note's fields.
			 */
			if (paramName.equalsIgnoreCase("NOTE") &&
				(paramValue != null))
			{
				// Pull out the note data.
				String[] markupValues = VueActionBookmarks.noteFieldsOf(
					bookmarks, paramValue);
				// markupValues must hold at least four entries, because index 3 is read below.
				String markupSubj = markupValues[0];

				// Formulate the description; prefer the first field,
				// then the fourth one.
				if ((markupSubj == null) || (markupSubj.length() == 0))
				{
					markupSubj = markupValues[3];
				}
				// If both fields are null, the loop goes on to the remaining parameters.
				if (markupSubj != null)
				{
					// A 60-character subject becomes its first 50 characters plus "...", 53 in
					// all.
					if (markupSubj.length() > 50)
					{
						markupSubj = markupSubj.substring(0, 50) + "...";
					}

					return markupSubj;
				}
			}
		}

		// A target with no usable DOC or NOTE gives null, so no tooltip is shown.
		return null;
	}

	/**
	 * Flushes this component from memory.
	 */
	public void dispose()
	{
		// Release timers.
		showTimer.stop();
		hideTimer.stop();

		// Dispose of the tool tip.
		if (tooltipWindow != null)
		{
			// The window is hidden before it is disposed.
			tooltipWindow.setVisible(false);
			tooltipWindow.dispose();
		}
	}

	/**
	 * Receives notification when the tooltip show timer expires.
	 */
	static void onShowTimer(BookmarkTooltip tooltip)
	{
		// The only action to take here is to show the tooltip.
		tooltip.displayTooltip();
	}

	/** The context which the mode operates on. */
	private final VueActionBookmarks bookmarks;
	
	/** Controls the display of the tooltip. */
	CTimer showTimer;

	/** Controls the disappearance of the tooltip. */
	CTimer hideTimer;

	/** The tool tip which is shown when the mouse hovers here. */
	SMessageWindow tooltipWindow;

	/** The link which gives rise to the tooltip. */
	PAN_LINK link;

	/** The anchor of the tooltip window. */
	PAN_CtlPoint anchor;
}
