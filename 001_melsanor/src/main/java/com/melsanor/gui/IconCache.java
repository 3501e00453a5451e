package com.melsanor.gui;

import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.net.URL;
import java.util.Hashtable;

/**
 * Stores icons in a hash table so their usage can be tracked.  When an icon loaded through loadIcon is no longer
 * needed, call releaseIcon with the same name as the icon.
 * <p>
 * Once an icon is releasable it is removed from the cache.
 *
 * @see #releaseIcon
 * @see <a href="CachedIcon.html">com.melsanor.gui.CachedIcon</a>
 * @see <a href="CImageIcon.html">com.melsanor.gui.CImageIcon</a>
 */
public class IconCache {
	/**
	 * Maps the full resource path to its CachedIcon; names without a leading slash are resolved
	 * before lookup, so "A.JPG" and "/com/melsanor/vueframe/images/A.JPG" share one entry.
	 */
	private static final Hashtable cache = new Hashtable();
	
	/**
	 * Returns a CIcon that corresponds to the path / filename / url
	 * If the CIcon already exists, returns the same CIcon, else it loads and records the new CIcon
	 *
	 * @param name: "/com/.../ImageName.JPG" or "ImageName.JPG" or "URL:http://"
	 */
	public final static CIcon loadIcon(String name) {
		if (name == null) return null;
		
		//load from a URL
		if (name.startsWith("URL:")) {
			String url = name.substring(4);
			
			if (url != null) {
				try {
					// Icons loaded from a URL bypass the cache: each call creates a new icon and
					// releaseIcon ignores them.
					URL _url = new URL(url);
					return GUIFactory.createImageIcon(_url);
				} catch (Exception e) {
					Messages.msg("Unable to load the icon from: \n" + url, e);
					return null;
				}
			}
		}

		//add preceding path if necessary
		if (!name.startsWith("/")) {
			// Must match the prefix used in releaseIcon, or released icons will never be found in
			// the cache.
			name = "/com/melsanor/vueframe/images/" + name;
		}

		//load from file
		CachedIcon ii = (CachedIcon) cache.get(name);
		if (ii != null)
			return CachedIcon.getIcon(ii);
		else {
			try {
				CImageIcon icon = GUIFactory.createImageIcon(Resources.getBytes(name, false));

				// Failed loads are not cached, so a missing resource is retried on every call.
				if (icon != null)
					cache.put(name, new CachedIcon(icon));
				return icon;
			} catch (Exception e) {
				Messages.debugMsg("Unable to open " + name, e);
				return null;
			}
		}
	}

	/**
	 * Releases the icon, and tries to delete it from cache if possible
	 *
	 * @param name: "/com/.../ImageName.JPG" or "ImageName.JPG"
	 */
	public final static void releaseIcon(String name) {
		if (name == null) return;

		if (name.startsWith("URL:")) //icons from URLs are not cached
			return;

		//add preceding path if necessary
		if (!name.startsWith("/")) {
			// Same resolution as loadIcon so both use one key for a given name.
			name = "/com/melsanor/vueframe/images/" + name;
		}

		CachedIcon ii = (CachedIcon) cache.get(name);
		// The entry stays cached until CachedIcon reports it releasable.
		if (ii != null && CachedIcon.isReleasable(ii))
			cache.remove(name);
		
		if (ii == null)
			Messages.debugMsg("Cannot release key: " + name + ", not cached");
	}
}
