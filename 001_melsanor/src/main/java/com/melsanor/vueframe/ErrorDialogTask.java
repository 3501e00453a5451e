/*
 * A Runnable that reports a problem to the user: when a throwable is given it shows a full error
 * dialog, otherwise it shows a plain message box over the active bean's client area.
 */
package com.melsanor.vueframe;

import com.melsanor.dialogs.ErrorDialog;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;

import javax.swing.JOptionPane;

class ErrorDialogTask implements Runnable
{
	private final Throwable error;
	private final String message;
	private final boolean showAsWarning;
	private final VueFrame frame;

	ErrorDialogTask(final VueFrame frame, final Throwable error,
			final String message, final boolean asWarning)
	{
		super();
		this.frame = frame;
		this.error = error;
		this.message = message;
		showAsWarning = asWarning;
	}

	public void run()
	{
		// A non-null error takes precedence, so showAsWarning only matters when error is null.
		if (error != null)
		{
			new ErrorDialog(this.frame, this.message, this.error).show();
		}
		else
		{
			final VueBean baseBean = this.frame.getActiveBean();
			// With no active bean nothing is shown and the message is dropped.
			if (baseBean != null)
			{
				final COptionPane optionPane = GUIFactory.createOptionPane();
				// The warning box is titled with the frame's short name, the error box with the
				// error title.
				if (this.showAsWarning)
				{
					optionPane.showMessageDialog(baseBean.getClientArea(),
							this.message, Resources.loadFrameString("JVUE_SHORTNAME"),
							JOptionPane.WARNING_MESSAGE);
				}
				else
				{
					optionPane.showMessageDialog(baseBean.getClientArea(),
							this.message, Resources.loadFrameString("ERROR_ERROR"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
}
