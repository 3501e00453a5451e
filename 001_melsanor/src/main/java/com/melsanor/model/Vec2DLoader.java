/*
 * Extends the band loader with entity-list requests, kept in pendingRequests and guarded by
 * getLock(). queueEntityLists adds a request for names not already pending and notifies the lock.
 * processRequests takes the first incomplete request and fetches its unloaded lists, otherwise
 * deferring to the superclass. getEntityLists merges paging progress into the request's list
 * objects and wakes waiters, which forceEntityListLoad relies on to block until its lists are
 * complete or a failure is recorded. Nothing in this class removes requests, so completed ones
 * still match later names.
 */
package com.melsanor.model;

import com.melsanor.core.EntityListData;
import com.melsanor.core.VueRemoteException;

import java.util.Vector;

public class Vec2DLoader extends CmfBandLoader {
	
	/** Queue for a pending EntityListRequest */
	private final Vector pendingRequests = new Vector();



	/** Create a new Vec2DLoader */
	public Vec2DLoader(Page model, boolean dataLoader, boolean fileLoader) {
		super(model, dataLoader, fileLoader);
	}
	
	/**
	 * Create a new CachingModel, based on the old one
	 * when the old context is a CachingModel.
	 * @param oldContext Old CachingModel
	 * @return New CachingModel
	 */
	protected LoadContext createContext(LoadContext oldContext) {
		// An old CachingModel passes its state on to the new one; otherwise a fresh model is built
		// from the page and isCmfEnabled().
		if (oldContext != null && oldContext instanceof CachingModel) {
			return new CachingModel((CachingModel) oldContext, this);
		}
		return new CachingModel(getPage(), this, isCmfEnabled());
	}

	public synchronized LoadContext init() throws VueRemoteException, InterruptedException {
		CachingModel context = (CachingModel) super.init();

		//See if any entity data is required...
		int caps = getDocument().getDocumentInfo().getHints();
		// Either hint bit causes the entity definitions to load and the four lists to be queued as
		// non-optional, so a failure loading them is rethrown from processRequests.
		boolean filters = ((caps & 0x80000)  != 0) ||
		                  ((caps & 0x100000) != 0);

		if (filters) {
			byte[] entityDefinitions = getRemoteService().fileGetEntityDefinitions();
			context.loadData(entityDefinitions);

			queueEntityLists(new String[] {"LAYERSET",
			                               "LAYER",
			                               "Physical Layer",
			                               "PHYSICALLAYERMATRIX"}, false);
		}
		return context;
	}

	/**
	 * Each name is matched against the lists of every pending request, complete ones included; a
	 * match reuses that list object, otherwise a new list starting at zero is created. The
	 * returned request holds only new lists, for example names [A,B] with A pending give a request
	 * for B alone. When every name is already pending, nothing is queued and null is returned.
	 */
	EntityListRequest queueEntityLists(String[] entityListNames, boolean optional) {
		if (entityListNames == null  ||  entityListNames.length == 0) return null;

		EntityListRequest request = null;
		synchronized (getLock()) {
			Vector exisitng    = new Vector(entityListNames.length);
			Vector nonexisting = new Vector(entityListNames.length);

			for (int i = 0; i < entityListNames.length; i++) {
				EntityListData entityList = null;
				REQUEST_MATCH: for (int j = 0; j < pendingRequests.size(); j++) {
					EntityListRequest queued = (EntityListRequest) pendingRequests.elementAt(j);
					EntityListData[] queuedListData = queued.getEntityLists();
					for (int k = 0; k < queuedListData.length; k++) {
						if (entityListNames[i].equals(queuedListData[k].getListName())) {
							entityList = queuedListData[k];
							break REQUEST_MATCH;
						}
					}
				}

				if (entityList == null) {
					entityList = new EntityListData(entityListNames[i], 0);
					nonexisting.addElement(entityList);
				}
				exisitng.addElement(entityList);
			}

			EntityListData[] listData;

			exisitng.copyInto(listData = new EntityListData[exisitng.size()]);
			if (nonexisting.size() > 0) {
				nonexisting.copyInto(listData = new EntityListData[nonexisting.size()]);
				request = new EntityListRequest(listData, optional);
				pendingRequests.addElement(request);
				// Wakes a single thread waiting on the lock so the new request can be picked up.
				getLock().notify();
			}
		}
		return request;
	}

	/**
	 * Queues missing names as optional, then waits on every pending request that holds any of the
	 * names until it is complete. wait releases the lock so progress can be merged, and a failure
	 * stored by getEntityLists is thrown from checkException, which ends the wait.
	 */
	void forceEntityListLoad(String[] entityListNames) throws VueRemoteException, InterruptedException {
		EntityListRequest request = queueEntityLists(entityListNames, true);
		if (entityListNames != null) {
			synchronized (getLock()) {
				for (int j = 0; j < pendingRequests.size(); j++) {
					request = (EntityListRequest) pendingRequests.elementAt(j);
					if (!holdsAnyList(request, entityListNames)) continue;
					while (request.checkException()  &&  !request.isComplete()) {
						getLock().wait();
					}
				}
			}
		}
	}

	private boolean holdsAnyList(EntityListRequest request, String[] entityListNames) {
		EntityListData[] lists = request.getEntityLists();
		for (int k = 0; k < lists.length; k++) {
			for (int i = 0; i < entityListNames.length; i++) {
				if (entityListNames[i].equals(lists[k].getListName())) return true;
			}
		}
		return false;
	}

	protected boolean hasPendingBands() {
		// Size is read outside the lock as a quick check; inside the lock, any incomplete request
		// counts as pending before the superclass is asked.
		if (pendingRequests.size() > 0) {
			synchronized (getLock()) {
				boolean pending = false;
				for (int i = 0; i < pendingRequests.size(); i++) {
					EntityListRequest request = (EntityListRequest) pendingRequests.elementAt(i);
					if (!request.isComplete()) {
						pending = true;
						break;
					}
				}
				if (pending) return true;
			}
		}
		return super.hasPendingBands();
	}

	protected Object processRequests() throws VueRemoteException, InterruptedException {
		EntityListRequest request = null;
		synchronized (getLock()) {
			// Requests are served in insertion order, first incomplete one wins.
			for (int i = 0; i < pendingRequests.size(); i++) {
				EntityListRequest polledRequest = (EntityListRequest) pendingRequests.elementAt(i);
				if (!polledRequest.isComplete()) {
					request = polledRequest;
					break;
				}
			}
		}

		if (request != null) {
			EntityListData[] entities = getEntityLists(request);
			if (entities != null) {
				return new EntityLoadResult(2, entities);
			}
		}

		// Reached when no request is incomplete or the fetch gave null, meaning nothing was left
		// to load or an optional request failed.
		return super.processRequests();
	}


	/**
	 * Get the not yet loaded entity lists of a request from the server.
	 * @return The entity lists returned by the server, or null if nothing
	 *         was left to load or an optional request failed.
	 */
	private EntityListData[] getEntityLists(EntityListRequest request) throws VueRemoteException {
		long highWater = 256000L;
		ensureFreeMemory(highWater);

		EntityListData[] retEntityLists = request.getUnloadedLists();
		if (retEntityLists == null) return null;

		EntityListData[] entityLists = null;
		try {
			entityLists = getRemoteService().fileGetEntityLists(retEntityLists,
			                                     getPage().getPageIndex(),
			                                     getDocument().getCurrentPageNumber());

			// Progress is merged into the request's own list objects under the lock, then every
			// waiter is woken to check isComplete again.
			synchronized (getLock()) {
				mergeLoadProgress(retEntityLists, entityLists);
				getLock().notifyAll();
			}
		}
		catch (VueRemoteException remoteException) {
			// Non-optional failures reach the caller; optional ones are stored on the request for
			// forceEntityListLoad to throw, and null is returned.
			if (!request.isOptional()) {
				throw remoteException;
			}
			else {
				synchronized (getLock()) {
					request.setException(remoteException);
					getLock().notifyAll();
				}
			}
		}
		return entityLists;
	}
	
	/**
	 * For each requested list not yet fully loaded, takes the total from the reply with the same
	 * name and moves the start index past the entities just returned, then zeroes the count. For
	 * example, a reply with start 0, count 500 and total 1200 makes the next fetch start at 500.
	 */
	private void mergeLoadProgress(EntityListData[] reqLists, EntityListData[] lists) {
		for (int i = 0; i < reqLists.length; i++) {
			if (!reqLists[i].isFullyLoaded()) {
				for (int j = 0; j < lists.length; j++) {
					if (reqLists[i].getListName().equals(lists[j].getListName())) {
						reqLists[i].setTotalNumberOfEntities(lists[j].getTotalNumberOfEntities());
						reqLists[i].setStartIndex(lists[j].getStartIndex() + lists[j].getNumberOfEntities());
						reqLists[i].setNumberOfEntities(0);
					}
				}
			}
		}
	}
}
