package com.melsanor.cmf.util;

import com.melsanor.io.IOStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered bands are reported as unavailable even when buffers holds an entry for them, so
 * registration masks stored data.
 */
public class CacheStore extends IOStore {
	/**
	 * The CachedBands registered with this CacheStore. A registered band is
	 * reported as not available.
	 */
	private List items = new ArrayList();

	/**
	 * Constructs a CacheStore.
	 * @param id The id of this CacheStore.
	 * @param name The name passed on to the store.
	 */
	public CacheStore(final String id, final String name) {
	    super(id, name);
	}

	/**
	 * Method that tells whether or not the data for a CachedBand is
	 * available from this store.
	 * @param cbif The CachedBand to check.
	 * @return false if the CachedBand has been registered, otherwise true
	 * if the store holds an entry for it.
	 */
	public synchronized boolean isAvailable(final CachedBand cbif) {
		// The registration check must come before the buffers lookup, or a registered band with an
		// entry would read as available.
		if(this.items.contains(cbif)) {
			return false;
		}
		
		return (buffers.get(cbif) != null);
	}
	
	/**
	 * Method that registers a CachedBand that is associated with this
	 * CacheStore to the List.
	 * @param cbif The CachedBand to associate with this CacheStore.
	 */
	public synchronized void register(final CachedBand cbif) {
		this.items.add(cbif);
	}
}
