/*
 * Tracks the requests of one channel and the responses waiting for them, all under one private
 * lock. exec() queues a request with the next id, registers a ChannelResponse under that id and
 * returns it for the caller to wait on. The take methods drain the pending and outgoing lists as
 * arrays. handleResponse() completes the matching response, or turns a reply without a final
 * result into a follow-up channelGetResponse request, and cancelAll() wakes every waiter with a
 * null result.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Title: VueConnection</p>
 * Description Queue of channel requests and their pending responses
 */

class ChannelRequestQueue {

	private static final long defaultTimeout = 100;

	private final int channelId;

	private final Vector pendingRequests = new Vector();

	private final Vector outgoingRequests = new Vector();

	private final Hashtable responses = new Hashtable();

	private final Object lock = new Object();

	/**
	 * Ids start at 0 and are issued only by nextRequestId(), called from exec() while holding the
	 * lock, so each id is given out once per queue.
	 */
	private long requestCounter = 0;

	ChannelRequestQueue(int channelId) {
		this.channelId = channelId;
	}

	ChannelResponse exec(String name, Object[] args, ObjectID object,
			boolean liveUpdate) throws VueRemoteException {

		ChannelResponse response;
		synchronized (getLock()) {
			int channelId = getChannelId();
			long requestId = nextRequestId();

			pendingRequests.addElement(new ChannelRequest(channelId, requestId,
					object, name, args, liveUpdate));

			response = new ChannelResponse(channelId, requestId);
			// The response is registered under the request's id before the lock is released, so a
			// reply carrying that id can find it.
			responses.put(new Long(requestId), response);

			getLock().notify();
		}
		return response;
	}

	ChannelRequest[] takePendingRequests() {
		synchronized (getLock()) {
			int size = pendingRequests.size();
			// Returns null, not an empty array, when nothing is queued; copying and clearing under
			// one lock keeps a request from being lost or taken twice.
			if (size == 0)
				return null;

			ChannelRequest requests[] = new ChannelRequest[size];
			pendingRequests.copyInto(requests);
			pendingRequests.removeAllElements();
			return requests;
		}
	}

	ChannelRequest[] takeOutgoingRequests() {
		synchronized (getLock()) {
			int size = outgoingRequests.size();
			if (size > 0) {
				ChannelRequest requests[] = new ChannelRequest[size];
				outgoingRequests.copyInto(requests);
				outgoingRequests.removeAllElements();
				return requests;
			} else {
				return null;
			}
		}
	}

	int getChannelId() {
		return this.channelId;
	}

	private Object getLock() {
		return lock;
	}

	private long nextRequestId() {
		return this.requestCounter++;
	}

	ChannelResponse getResponse(long requestId) {
		synchronized (getLock()) {
			return (ChannelResponse) responses.get(new Long(requestId));
		}
	}

	void handleResponse(ChannelResponse response) {
		ChannelResponse srcResponse = null;
		synchronized (getLock()) {
			Long requestID = new Long(response.getRequestID());

			srcResponse = (ChannelResponse) responses.get(requestID);
			// A reply whose id is not registered, for example one arriving after cancelAll(), is
			// ignored.
			if (srcResponse != null) {
				if (response.isResultSet()) {
					responses.remove(requestID);
				} else {
					// A reply without a final result keeps its entry and becomes a follow-up
					// request on the outgoing list.
					outgoingRequests.addElement(buildResponseRequest(response));
				}
			}
		}

		if (srcResponse != null) {
			// The result is set under the response's own monitor after the queue lock is released;
			// waiters are woken only once the result is final.
			synchronized (srcResponse) {
				srcResponse.setResult(response.getResult(), response
						.isResultSet());
				if (response.isResultSet()) {
					srcResponse.notifyAll();
				}
			}
		}
	}

	void queueResponseRequest(ChannelResponse response) {
		ChannelRequest request = buildResponseRequest(response);
		if (request != null) {
			synchronized (getLock()) {
				pendingRequests.addElement(request);
				getLock().notify();
			}
		}
	}

	private ChannelRequest buildResponseRequest(ChannelResponse response) {
		ChannelRequest request = null;
		// Example: an unset response whose result is Long 42 becomes a channelGetResponse request
		// with id 42 on this channel; a set result or a non-Long one gives null.
		if (!response.isResultSet()) {
			int channelId = getChannelId();
			Object result = response.getResult();
			if (result instanceof Long) {
				long requestID = ((Long) result).longValue();
				request = new ChannelRequest(channelId, requestID, null,
						"channelGetResponse", null, true);
			}
		}
		return request;
	}

	void cancelAll() {
		synchronized (getLock()) {
			Enumeration e = responses.elements();
			while (e.hasMoreElements()) {
				ChannelResponse response = (ChannelResponse) e.nextElement();

				// notify waiting clients
				synchronized (response) {
					// Each waiter receives a null result; clearing the map afterwards makes later
					// replies for these ids be ignored.
					response.setResult(null);
					response.notifyAll();
				}
			}

			responses.clear();
		}
	}
}
