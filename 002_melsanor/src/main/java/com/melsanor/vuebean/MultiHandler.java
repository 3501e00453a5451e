package com.melsanor.vuebean;

import com.melsanor.util.RequestHandlerJob;
import com.melsanor.util.RequestListener;

import java.util.Hashtable;

/**
 * The MultiHandler is a request handler that keeps a separate job for
 * every request listener. If a job for a listener is requested and none
 * exists yet, a new one can be created.
 */  
public class MultiHandler extends RequestHandlerJob 
{

/**
 * Maps each request listener to the job that handles its requests.
 */

	private final Hashtable jobsByListener = new Hashtable();


	/**
	 * Creates the request handler.
	 * 
	 * @param name name of the job group that is maintained by this handler
	 */
	public MultiHandler(String name)
	{
		// create the parent request handler with the default handler as
		// argument.
		super(name,new DefaultRequestHandler(null));
	}


	/**
	 * Return the job for the specified request listener.
	 *  
	 * @param listener the remote listener that is being searched for
	 * @param queueNewRequest whether a job is created when no job is found
	 * for the listener.
	 * @return the job for the listener, or null if none exists and none was created
	 */
	public final RequestHandlerJob getJob(RequestListener listener, boolean queueNewRequest) 
	{
		// Lookup and insert happen under one lock, so two callers for the same listener never get
		// separate jobs. Hashtable throws NullPointerException for a null listener.
		RequestHandlerJob queuedJob = null;		

		synchronized(jobsByListener)
		{
			queuedJob = (RequestHandlerJob)jobsByListener.get(listener);
			if(queuedJob == null )
			{
				// When false, an unknown listener yields null and nothing is stored.
				if (queueNewRequest == true)
				{
					queuedJob = new ListenerJob(this, listener);
					jobsByListener.put(listener, queuedJob);
				}
			}
		}
        return queuedJob;
	}	

}
