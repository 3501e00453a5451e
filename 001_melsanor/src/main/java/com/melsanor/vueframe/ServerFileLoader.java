/*
 * Supplies a named server file's bytes as a DataLoader, downloading it through the owner print
 * job's base bean session.
 */
package com.melsanor.vueframe;

import com.melsanor.core.VueRemoteException;
import com.melsanor.util.DataLoader;
import com.melsanor.util.Messages;

class ServerFileLoader implements DataLoader
{
	private final String fileName;
	private final HighResPrintJob owner;

	ServerFileLoader(final HighResPrintJob job, final String fn)
	{
		super();
		this.owner = job;
		this.fileName = fn;
	}

	public byte[] load()
	{
		try
		{
			return this.owner.getBaseBean().getServerControl()
					.sessionDownloadServerFile(this.fileName, null);
		}
		catch (VueRemoteException rx)
		{
			// A failed download is logged and reported to the caller as a null result.
			Messages.error("Failed to download " + this.fileName
					+ " library from server", rx);
			return null;
		}
	}
}
