/*
 * Connects through Java RMI. connect looks up a remote VueInvoker bound as "RMIInvoker" in the
 * host's registry and keeps it until disconnect. The three-argument exec overrides the base one
 * and forwards each call synchronously to that invoker, so it does not use the base class's
 * channel queues. Remote failures are unwrapped to the innermost cause, so commands get the same
 * VueRemoteException types as with socket connections.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;
import com.melsanor.rmi.VueInvoker;
import com.melsanor.util.Messages;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.UnmarshalException;

class RmiConnection extends ConnectionBase {
	private VueInvoker invoker=null;
	private static final int DEFAULT_PORT=1099;

	RmiConnection(JobGroup jobs,String hostname) throws VueRemoteException {
		super();
		connect(hostname);
		startJob(jobs);
	}
	
	public synchronized void connect(String hostname) throws VueRemoteException {
		Exception ex = null;
		try {
			int index = hostname.indexOf("//");
			if (index>=0) { hostname = hostname.substring(index+2); }
			invoker=(VueInvoker)Naming.lookup("//" + hostname + "/RMIInvoker");
		} catch ( NotBoundException e ) {
			Messages.error("Couldn't find JVueServer running on host " + hostname + ".", e);
			ex = e;
		} catch (UnmarshalException e) {
			Messages.error(
				"Unmarshal exception on host " + hostname + "." + 
				"\nJVueServer seems to be out of date." + 
				"\nContact your system administrator.",e);
			ex = e;
		} catch (ConnectException e) {
			Messages.error("RMI isn't running on " + hostname + ".",e);
			ex = e;
		} catch (UnknownHostException e) {
			Messages.error("Unknown host: " + hostname,e);
			ex = e;
		} catch (ConnectIOException e) {
			Messages.error("Couldn't get to host " + hostname + ".",e);
			ex = e;
		} catch (java.lang.Exception e) {
			Messages.error("Unexpected exception when contacting host " + hostname + ".",e);
			ex = e;
		}
		if (ex!=null) { 
			// The original exception's message becomes the message of the wrapper.
			throw new VueRemoteException(ex.getMessage(),ex);
		}
	}
	public synchronized void disconnect() throws VueRemoteException {
		// Drops the remote reference; connect has to run again before exec can reach the server.
		invoker = null;
	}
	
	// RMI doesn't support the queuing, this exec call is not implemented
	protected synchronized ChannelResponse[] exec(ChannelRequest[] reqs) throws VueRemoteException { return null; } 

	// forward the call directly to the remote object's server invoker call
	//  but translate exceptions as appropriate to return consistent exceptions
	//  to commands even with RMI vs. Socket connections
	public synchronized Object exec(String methodName,Object[] args,ObjectID context) throws VueRemoteException {
		try {
			return invoker.exec(methodName,args,context);
		} catch (RemoteException ex) {
			// Follows the chain of RemoteException.detail: a RemoteException that wraps a
			// RemoteException that wraps a VueRemoteException stops at the VueRemoteException,
			// which is rethrown as it is.
			Throwable tag = ex.detail;
			// while there is a nested child, collect the tag of it
			while (tag instanceof RemoteException) { tag = ((RemoteException)tag).detail; }
			// translate the message vs. the VueRemoteException
			Messages.debugMsg("Received: ",tag);
			if (tag instanceof VueRemoteException) { throw (VueRemoteException)tag; }
			throw new VueRemoteException("Unable to execute remote method: " + methodName, tag);
		}
	}

	/**
	 * Always reports the standard registry port, even when the hostname named another one.
	 */
	public int getPort() { return DEFAULT_PORT; }
}
