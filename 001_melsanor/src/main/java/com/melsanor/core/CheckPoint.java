package com.melsanor.core;

import java.io.Serializable;

/**
 * Class encapsulating VUE session information
 */
public final class CheckPoint extends CollapsedRemoteEventList implements Serializable
{
    // for serialization support
    static final long serialVersionUID = 7618671600353878266L;   

    private String m_password;

    public CheckPoint()
    {
    }

    public CheckPoint(CheckPoint point)
    {
	super(point);
	// The password is copied along with the event list state from super.
	m_password = point.m_password;
    }

    /**
     * Sets the password.
     *
     * @param password
     */
    public void setPassword(String password)
    {
	m_password = password;
    }

    /**
     * Returns the password.
     *
     * @return password
     */
    public String getPassword()
    {
	return m_password;
    }
}
