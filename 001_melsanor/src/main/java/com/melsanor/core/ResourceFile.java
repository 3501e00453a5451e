/*
 * Describes one file known by a local resolved path and an optional server-side path, with its
 * modification time, its size and two flags, selected and excluded, that callers toggle. The
 * shorter constructors fill the missing values with defaults, the copy constructor duplicates
 * every field, and toString gives a one-line summary for logs.
 */
package com.melsanor.core;

import java.io.Serializable;
import java.util.Date;

public class ResourceFile implements Serializable
{
    static final long serialVersionUID = -3261874801321017266L;

    private String m_resolvedPath;
	
	private String m_serverResolvedPath;
        
    private long   m_lastModified  ;

    private long   m_size;
	
	private boolean   m_selected;
	
	/**
	 * Not a constructor argument in any overload; it starts false and changes only through
	 * setResourceExcluded or the copy constructor.
	 */
	private boolean	m_excluded = false;
    
    public ResourceFile(String resolvedPath)
    {
        // Time and size default to 0, so the summary shows the date for time 0, the epoch.
        this(resolvedPath, 0L, 0L);
    }

    public ResourceFile(String resolvedPath, long lastModified, long size)
    {
        // Chains on with the file unselected and no server path.
        this(resolvedPath, lastModified, size, false, null);
    }

    public ResourceFile(String resolvedPath, long lastModified, long size, boolean selected, 
    					String serverResolvedPath)
    {
         m_resolvedPath = resolvedPath;
         m_lastModified = lastModified;
         m_size         = size;
		 m_selected		= selected;
		 m_serverResolvedPath = serverResolvedPath;
    }

    public ResourceFile(ResourceFile rf)
    {
        this.m_resolvedPath 	= rf.m_resolvedPath;
        this.m_lastModified 	= rf.m_lastModified;
        this.m_size         	= rf.m_size;
		this.m_selected 		= rf.m_selected;
		this.m_serverResolvedPath = rf.m_serverResolvedPath;
		this.m_excluded 		= rf.m_excluded;
    }

    public String getResolvedPath()
    {
        return m_resolvedPath;
    }
    
    public void setResolvedPath(String resolvedPath)
    {
    	this.m_resolvedPath = resolvedPath;
    	}
    
    public String getServerResolvedPath()
    {
    	return m_serverResolvedPath;
    	}
    
    public void setServerResolvedPath(String serverResolvedPath)
    {
    	this.m_serverResolvedPath = serverResolvedPath;
    	}

    public long lastModified()
    {
        return m_lastModified;
    }
    
    public void setLastModified(long lastModified){
        this.m_lastModified = lastModified;
    }

    public long getSize()
    {
        return m_size;
    }
    
    public void setSize(long size){
        m_size = size;
    }
	
	public boolean isSelected()
	{
		return m_selected;
	}
	
	public void setSelected(boolean selected)
	{
		m_selected = selected;
	}


	public boolean isResourceExcluded()
	{
		return m_excluded;
	}

	public void setResourceExcluded(boolean excluded)
	{
		m_excluded = excluded;
	}

    
    public String toString()
    { 
        // The excluded flag is not part of this text, and a null path prints as "null".
        return "ResourceFile " + "resolved path: " + this.getResolvedPath() + 
        ", server resolved path: " + this.getServerResolvedPath() +
        ", modified: " + new Date(this.lastModified()) + ", size: " + this.getSize() +
        ", selected: " + this.isSelected();
    }
}
