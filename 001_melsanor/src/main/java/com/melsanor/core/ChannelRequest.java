package com.melsanor.core;

import java.io.Serializable;

/**
 * This class represents a message sent to the server via a specific channel.
 */
public class ChannelRequest implements Serializable
{
    // for serialization support
    static final long serialVersionUID = 3522859469702679645L;

    /** The VCET channel ID */
    public static final int CID_VCET = 0;
    /** The collaboration channel ID */
    public static final int CID_COLLABORATION = CID_VCET+1;

    /** The total number of channels */
    public static final int NUM_CHANNELS = CID_COLLABORATION+1;
    
    /**
     * The channel is CID_VCET or CID_COLLABORATION, and the constructor does not check it.
     */
    private int m_channelID;
    private long m_requestID;
    private ObjectID m_objectID;
    private String m_method;
    private Object[] m_parameters;
    /**
     * A synchronous request expects a response; an asynchronous one does not.
     */
    private boolean m_syncronous;

    /**
     * Constructor
     *
     * @param channelID the channel this request is made on
     * @param requestID unique identifier for this request
     * @param objectID remote ID of target object
     * @param method target method
     * @param parameters argument list
     * @param syncronous true if this is a synchronous request (and the caller expects a response), false if asynchronous
     */
    public ChannelRequest(int channelID,
			  long requestID,
			  ObjectID objectID,
			  String method,
			  Object[] parameters,
			  boolean syncronous)
    {
	// Fields are stored as given; the parameters array is kept by reference, not copied.
	m_channelID = channelID;
	m_requestID = requestID;
	m_objectID = objectID;
	m_method = method;
	m_parameters = parameters;
	m_syncronous = syncronous;
    }

    /**
     * Returns the channel ID
     *
     * @return Either <code>CID_VCET</code> or <code>CID_COLLABORATION</code>
     */
    public int getChannelID()
    {
	return m_channelID;
    }

    /**
     * Returns the ID that uniquely identifies this request
     *
     * @return ID
     */
    public long getRequestID()
    {
	return m_requestID;
    }

    /**
     * Returns the object ID
     *
     * @return objectID remote ID of target object
     */
    public ObjectID getObjectID()
    {
	return m_objectID;
    }

    /**
     * Returns the target method for this request
     *
     * @return method
     */
    public String getMethod()
    {
	return m_method;
    }

    /**
     * Returns the argument list for this request
     *
     * @return parameters
     */
    public Object[] getParameters()
    {
	return m_parameters;
    }

    /**
     * Returns true if this is a synchronous request (and the caller expects a response), false if asynchronous
     */
    public boolean isSynchronous()
    {
	return m_syncronous;
    }
}
