/*
 * Loads icons by key and shares them through a reference-counted cache. A key starting with "URL:"
 * is loaded from the rest of the string on every call and is never cached. Any other key not
 * starting with "/" is placed under the vueframe images resource folder, and that path is the
 * cache key. Each loadIcon of a cached key must be matched by a releaseIcon of the same key; the
 * last release flushes the image and drops the entry.
 */
package com.melsanor.gui;

import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.Image;
import java.net.URL;
import java.util.Hashtable;

public class IconCache
{
	/**
	 * Maps the normalized resource path to its CachedIcon; the raw Hashtable needs a cast on every
	 * read.
	 */
	private static final Hashtable iconTable = new Hashtable();

	public static final CIcon loadIcon(String key)
	{
		if (key == null)
		{
			return null;
		}

		if (key.startsWith("URL:"))
		{
			// Drops the four characters of "URL:"; a failure to build or load the URL is reported
			// and yields null.
			String url = key.substring(4);
			if (url != null)
			{
				try
				{
					return GUIFactory.createImageIcon(new URL(url));
				}
				catch(Exception ex)
				{
					Messages.msg("Unable to load the icon from: \n" + url, ex);
					return null;
				}
			}
		}

		// Relative keys get the default folder, so "a.gif" and
		// "/com/melsanor/vueframe/images/a.gif" share one entry.
		if (!key.startsWith("/"))
		{
			String baseName = "/com/melsanor/vueframe/images/";
			key = baseName + key;
		}

		CachedIcon ci = (CachedIcon)iconTable.get(key);
		if (ci != null)
		{
			// A hit adds one reference and hands back the same icon instance.
			return ci.acquire();
		}

		try
		{
			CImageIcon ii = GUIFactory.createImageIcon(Resources.getBytes(key, false));
			if (ii != null)
			{
				// A newly loaded icon starts with one reference; a null icon is returned without
				// caching, so the next call loads again.
				iconTable.put(key, new CachedIcon(ii));
			}
			return ii;
		}
		catch(Exception e)
		{
			Messages.debugMsg("Unable to open " + key, e);
			return null;
		}
	}

	public static final void releaseIcon(String key)
	{
		if (key == null)
		{
			return;
		}

		if (key.startsWith("URL:"))
		{
			// URL icons never enter the table, so there is nothing to release.
			return;
		}

		// Same normalization as loadIcon, so both methods reach the same entry.
		if (!key.startsWith("/"))
		{
			String baseName = "/com/melsanor/vueframe/images/";
			key = baseName + key;
		}

		CachedIcon ci = (CachedIcon)iconTable.get(key);
		// Example: two loads then two releases take the count 2, 1, 0; only the release reaching
		// zero removes the entry, and a further release logs that the key is not cached.
		if (ci != null && ci.release())
		{
			iconTable.remove(key);
		}
		if (ci == null)
		{
			Messages.debugMsg("Cannot release key: " + key + ", not cached");
		}
	}

	/**
	 * Holds one icon and the number of outstanding loads; when release brings the count to zero
	 * the image is flushed and true is returned.
	 */
	private static class CachedIcon
	{
		private int refCount;
		private CImageIcon icon;

		CachedIcon(CImageIcon i)
		{
			this.icon = i;
			refCount = 1;
		}

		private CImageIcon acquire()
		{
			refCount++;
			return icon;
		}
		private boolean release()
		{
			if (--refCount == 0)
			{
				Image i = icon.getImage();
				if (i != null)
				{
					i.flush();
				}
			}

			return refCount == 0;
		}
	}
}
