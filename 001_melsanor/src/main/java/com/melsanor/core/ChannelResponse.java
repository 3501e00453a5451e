package com.melsanor.core;

import java.io.Serializable;

/**
 * Class implementing a message sent back from the server.  Object returned by the remote method
 * or an exception thrown objects are alternately delivered using this class.
 */
public class ChannelResponse implements Serializable
{
    // for serialization support
    static final long serialVersionUID = 3675963539116703748L;
   
    private int m_channelID;
    private long m_requestID;
    private Object m_result;
    /**
     * Separates a null result that was set from one that was never set.
     */
    private boolean m_set;

    /**
     * Constructor with notification that no result was set
     */
    public ChannelResponse(int channelID,
			   long requestID)
    {
	this(channelID,requestID,null);
    }
    
    /**
     * Constructor with result
     *
     * @param channelID ID of the channel this response is associated with
     * @param requestID ID of the request this response is associated with
     * @param result result of the request
     */
    public ChannelResponse(int channelID,
			   long requestID,
			   Object result)
    {
	m_channelID = channelID;
	m_requestID = requestID;
	// A null result is left unset here, so isResultSet stays false even when null was passed
	// deliberately.
	if (result!=null)
	    setResult(result);
    }

    /**
     * Returns the ID of the channel through which this request was made
     *
     * @return channel ID
     */
    public int getChannelID()
    {
	return m_channelID;
    }

    /**
     * Returns the ID of the request associated with this response
     *
     * @return request ID
     */
    public long getRequestID()
    {
	return m_requestID;
    }

    /**
     * Returns the result , or null if no result has been specified or if it was a null result.
     *
     * @return the result or null if result was not set.  Null does not guarantee the result was not specified, to
     * check if the result was specified use {@link #isResultSet()}.
     */
    public Object getResult()
    {
	return m_result;
    }

    /**
     * Returns the result if it is an instance of the expected class, or null if it was a null result.
     * A remote exception result is rethrown, any other throwable or unexpected result is wrapped.
     *
     * @throws VueRemoteException if the result was not set or is not of the expected class
     */
    public Object getResult(Class expectedClass) throws VueRemoteException
    {
      // Checks in order: unset throws; null returns null; a matching type is returned; a remote
      // exception is rethrown; any other throwable is wrapped; everything else is reported as
      // unexpected.
      if (!isResultSet())
	throw new VueRemoteException("Result not set yet");
      Object result = getResult();
      if (result==null)
	return null;
      if (expectedClass.isInstance(result))
	return result;
      if (result instanceof VueRemoteException)
	throw (VueRemoteException) result;
      if (result instanceof Throwable)
	throw new VueRemoteException("Unexpected exception",(Throwable) result);
      throw new VueRemoteException("Unexpected result: "+result);
    }
    
    /**
     * Returns true if the result has been set
     *
     * @return true if result is valid
     */
    public boolean isResultSet()
    {
	return m_set;
    }

    /**
     * The result for this response
     *
     * @param result any type.
     */
    public void setResult(Object result)
    {
	setResult(result,true);
    }

  /**
   * The result and whether or not the result has been set.
   *
   * @param result any type
   * @param set true if the result has been set
   */
    public void setResult(Object result,boolean set)
    {
    	// The flag is set independently of the value, so a result of null can still be marked as
    	// set.
    	m_result = result;
    	m_set = set;
    }

    public String toString()
    {
    	return "ChannelResponse channel: " + m_channelID + ", request: "
    	+ m_requestID + ", result: " + m_result + ", set: " + m_set;
    }
}
