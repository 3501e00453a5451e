/*
 * A Runnable that shows a remote exception's message in an error box over the active bean's client
 * area, and does nothing when no bean is active.
 */
package com.melsanor.vueframe;

import com.melsanor.core.DMSRemoteException;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;

import javax.swing.JOptionPane;

class RemoteErrorDialogTask implements Runnable
{
	private final Object exception;
	private final VueFrame frame;

	RemoteErrorDialogTask(final VueFrame frame, final Object e)
	{
		super();
		this.frame = frame;
		exception = e;
	}

	public void run()
	{
		final VueBean baseBean = this.frame.getActiveBean();
		if (baseBean != null)
		{
			final COptionPane optionPane = GUIFactory.createOptionPane();
			// The stored object must be a DMSRemoteException, or this cast throws.
			optionPane.showMessageDialog(baseBean.getClientArea(),
					((DMSRemoteException) this.exception).getMessage(),
					Resources.loadFrameString("ERROR_ERROR"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
