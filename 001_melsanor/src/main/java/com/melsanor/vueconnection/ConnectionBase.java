package com.melsanor.vueconnection;

import com.melsanor.core.Cancelable;
import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;

import java.util.Vector;

// abstract base class for anything providing a connection to a remote server
public abstract class ConnectionBase {

	/**
	 * Two queues with channel ids 0 and 1; getChannel sends any other id to channel 0 instead of
	 * failing.
	 */
	private ChannelRequestQueue[] channels = new ChannelRequestQueue[] {
		new ChannelRequestQueue(0),
		new ChannelRequestQueue(1)
	};

	private ChannelRequestDispatcher job = null;
	protected static final int BUFFER_SIZE = 65536;
	private boolean direct = false;

	public abstract void connect(String hostname) throws VueRemoteException;
	public abstract void disconnect() throws VueRemoteException;
	// returns the port the server is connected to (may return 0 if it's not applicable)
	public abstract int getPort();
	// tell the job group to start up a job to manage this connection
	protected void startJob(JobGroup jobs) {
		// create a job group if none provided
		if (jobs==null)
			jobs = new JobGroup((ThreadGroup)null,"RemoteExecutable",1,3);
		// exec, execAsync, isDirect and cancelJob all read job, so startJob must run before any of
		// them.
		job = new ChannelRequestDispatcher(this);
		jobs.add(job);
	}
	protected abstract ChannelResponse[] exec(ChannelRequest[] reqs) throws VueRemoteException;

	public Object exec(String methodName,Object[] args,ObjectID context) throws VueRemoteException {
		return exec(0,methodName,args,context);
	}
	public Object exec(int channelID,String methodName,Object[] args,ObjectID context) throws VueRemoteException {
		return exec(channelID,methodName,args,context,null);
	}
	public Object exec(int channelID,String methodName,Object[] args,ObjectID context,Cancelable abort) throws VueRemoteException {
		ChannelResponse result;
		// Direct mode skips the queues. It is also used once the dispatcher job is canceled or
		// completed, because nothing would drain the queues any more.
		if(isDirect()) {
			result=execDirect(channelID,methodName,args,context,true);
		} else {
			// The request is queued and the dispatcher woken under the dispatcher's lock, so the
			// wakeup cannot be missed between the enqueue and the wait.
			synchronized(job.getLock()) {
				// The last argument is true only when the caller gave no abort handle.
				result=getChannel(channelID).exec(methodName,args,context,abort==null);
				job.getLock().notify();
			}
			// wait for the result to be posted
			synchronized(result) {
				while(!result.isResultSet()) {
					try {
						// a little spin... If the post happened immediately, it exits immediately,
						//  otherwise, it will check to see if it's been cancelled
						long wait = 1000;
						// Waits at most one second, so a cancel is noticed within about a second
						// even if no response is ever posted.
						result.wait(wait);
						// will break out of the wait on a cancel
						if (abort==null || !abort.isCanceled()) {
							// Timed out with no result: queue the response again so the dispatcher
							// asks for it in its next round.
							if (!result.isResultSet()) {
								System.out.println("RE-REQUESTING RESULT: " + result);
								synchronized(job.getLock()) {
									getChannel(channelID).queueResponseRequest(result);
									job.getLock().notify();
								}
							}
							continue;
						}
						throw new VueRemoteException("Operation canceled");
					} catch (InterruptedException ex) { 
						throw new VueRemoteException("Thread interrupted",ex); 
					}
				}
			}
		}
		if (result==null) { throw new VueRemoteException("Null result received from server"); }
		Object returnVal = result.getResult();
		// A Throwable result is the failure of the remote call. A VueRemoteException passes
		// through unchanged and anything else is wrapped with the method name.
		if (returnVal instanceof Throwable) {
			if (returnVal instanceof VueRemoteException) { throw (VueRemoteException)returnVal; }
            throw new VueRemoteException("Exception when executing method " + methodName,(Throwable)returnVal);
		}
		return returnVal;
	}
	
    // method for those that cannot use Cancelable
    //  and need the response without blocking as with exec(..)
    public ChannelResponse execAsync(int channelID,String methodName,Object[] args,ObjectID context) throws VueRemoteException {
        if(isDirect()) {
            return execDirect(channelID,methodName,args,context,false);
        } else {
            synchronized(job.getLock()) {
                ChannelResponse result = getChannel(channelID).exec(methodName,args,context,false);
                job.getLock().notify();
                // if in non-blocking mode we don't wait for the result to be ready to return 
                //  the channel response, it allows the caller to determine if some form
                //  of cancel is proper before spinning on this channel response
                return result;
            }
        }
    }
    
	private ChannelResponse execDirect(int channelID,String methodName,Object[] args,ObjectID context,boolean reset) throws VueRemoteException {
		return this.exec(new ChannelRequest[]{new ChannelRequest(channelID,0L,context,methodName,args,reset)})[0];
	}
	
	private ChannelRequestQueue getChannel(int channelID) {
		if ((channelID<0)||(channelID>=channels.length)) { return channels[0]; }
		return channels[channelID];
	}
	private int channelCount() { return channels.length; }

	/**
	 * Returns null when no channel had pending requests. Outgoing requests are only gathered when
	 * at least one pending request exists, and they follow all pending ones.
	 */
	ChannelRequest[] collectRequests() {
		ChannelRequest[] reqs;
		Vector v = null;

		// collect requests of all channels
		for (int i=0;i<channelCount();i++) {
			reqs=getChannel(i).takePendingRequests();
			if (reqs!=null) {
				if (v==null) { v=new Vector(); }
				for (int x=0;x<reqs.length;x++) 
					v.addElement(reqs[x]);
			}
		}
		if (v!=null) { 
			for (int i=0;i<channelCount();i++) {
				reqs=getChannel(i).takeOutgoingRequests();
				if (reqs!=null) {
					for (int x=0;x<reqs.length;x++)
						v.addElement(reqs[x]);
				}				
			}
			// final collection
			reqs = new ChannelRequest[v.size()];
			v.copyInto(reqs); 
			return reqs;
		}
		return null;
	}

	// will execute the requests calling the above abstract exec(reqs)
	void processRequests(ChannelRequest[] toDo) {
		if (toDo==null) return;
		if (toDo.length<=0) return;
		ChannelResponse[] res;

		// ThreadDeath is rethrown, any other failure becomes an error response per request
		try {
			res = exec(toDo);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable ex) {
			// Each request gets its own error response, so every waiting caller is released with
			// the exception instead of re-requesting forever.
			res = errorResponses(toDo,ex);
		}
		if (res!=null) {
			ChannelResponse response;
			for (int i=0;i<res.length;i++) {
				response=res[i];
				if (response!=null) {
					// Each response goes back to the queue of its own channel id, whatever its
					// position in the array.
					getChannel(response.getChannelID()).handleResponse(response);
				}
			}
		}
	}

	// collects all the requests in all the channels, executes them once, then set responses 
	//  in the queues
	void flush() {
		processRequests(collectRequests());
		// After the single round, whatever is still queued is canceled.
		for (int i=0;i<channelCount();i++) {
			getChannel(i).cancelAll();
		}
	}

	private ChannelResponse[] errorResponses(ChannelRequest[] toDo,Object ex) {
		ChannelResponse[] res = new ChannelResponse[toDo.length];
		for (int i=0;i<res.length;i++) {
			res[i]=new ChannelResponse(toDo[i].getChannelID(),toDo[i].getRequestID(),ex);			
		}
		return res;
	}

	void setDirect(boolean isDirect) { this.direct = isDirect; }
	private boolean isDirect() {
		return direct || job.isCanceled() || job.isCompleted();
	}

	// cancels the job managing this connection
	void cancelJob() {
		job.cancel();
	}
}
