package com.melsanor.core;

import java.io.Serializable;

/**
 * This class holds information for a given
 * resource file such as a font file, a line style file,
 * a shape file, etc.  Information held is resolved
 * full path and/or error status.
 */

public class PAN_RESOURCEINFO implements Serializable
{
  static final long serialVersionUID = -4217576283382209092L;
  
  /* type of resource, e.g., font */
  public static final int RC_FONT = 0;		
  public static final int RC_LINESTYLE = 1;
  public static final int RC_SHAPE = 2;
  public static final int RC_XREF = 3;
  public static final int RC_IMAGE = 4;
  
  /* information for this resource, including name and type */
  private int m_type;
  private String m_stringID;
  private String m_name;
  
  /* other lookup information */
  private String m_searchPaths;
  private String m_regexPattern;
  private String m_magicString;
  private String m_identifier;
  /**
   * Defaults to 1 and is only copied or set as given here; no range is enforced.
   */
  private int m_maxResults = 1;
  
  /* flag indicating that this is (or may be) a missing resource file */
  private boolean m_missing;
	
  /* resource file location information */
  private ResourceFile[] m_resolvedFiles;
  
  // Constructors
  public PAN_RESOURCEINFO()
  {
    this(RC_FONT, null, null, false);
  }
  
  public PAN_RESOURCEINFO(int type)
  {
    this(type, null, null, false);
  }
  
  /**
   * Values are stored as given; search, regex, magic and identifier start null and no resolved
   * files exist until a path is set.
   */
  public PAN_RESOURCEINFO(int type, String stringID, String name, boolean missing)
  {
    m_type = type;
    m_stringID = stringID;
    m_name = name;
    m_missing = missing;
    
    m_searchPaths = null;
    m_regexPattern = null;
    m_magicString = null;
    m_identifier = null;
    
    m_resolvedFiles = null;
  }
  
  public PAN_RESOURCEINFO(PAN_RESOURCEINFO resInfo)
  {
    // deep copy the information
    m_type = resInfo.getType();
    m_stringID = resInfo.getStringID();
    m_name = resInfo.getName();
    m_missing = resInfo.isMissing();
    m_searchPaths = resInfo.getSearchPaths();
    m_regexPattern = resInfo.getRegExPattern();
    m_magicString = resInfo.getMagicString();
    m_identifier = resInfo.getIdentifier();
    m_maxResults = resInfo.getMaxResults();
    
    // Each ResourceFile is copied, so changing a resolved path on the copy leaves the source
    // untouched; the strings are immutable and shared.
    ResourceFile[] resolved = resInfo.getResolvedFiles();
    m_resolvedFiles = null;
    if (resolved != null)
    {
      m_resolvedFiles = new ResourceFile[resolved.length];
      for (int i=0; i<m_resolvedFiles.length; i++)
      {
        m_resolvedFiles[i] = new ResourceFile(resolved[i]); 
      }
    }
  }

  // methods
  public int getType()
  {
    return m_type;
  }
  
  public void setType(int value)
  {
    m_type = value;
  }
  
  public String getStringID()
  {
    return m_stringID;
  }

  public void setStringID(String value)
  {
    m_stringID = value;
  }

  public String getName()
  {
    return m_name;
  }

  public void setName(String value)
  {
    m_name = value;
  }

  public String getSearchPaths()
  {
    return m_searchPaths;
  }

  public void setSearchPaths(String value)
  {
    m_searchPaths = value;
  }

  public String getRegExPattern()
  {
    return m_regexPattern;
  }

  public void setRegExPattern(String value)
  {
    m_regexPattern = value;
  }

  public String getMagicString()
  {
    return m_magicString;
  }

  public void setMagicString(String value)
  {
    m_magicString = value;
  }
  
  public String getIdentifier()
  {
    return m_identifier;
  }
  
  public void setIdentifier(String value)
  {
    m_identifier = value;
  }
  
  public int getMaxResults()
  {
    return m_maxResults;
  }
  
  public void setMaxResults(int value)
  {
    m_maxResults = value;
  }
  
  public boolean isMissing()
  {
    return m_missing;
  }

  public void setMissing(boolean value)
  {
    m_missing = value;
  }
  
  /* this will return the resolved path for the first (default) entry if it exists */
  public String getResolvedPath()
  {
    ResourceFile[] resolved = getResolvedFiles();
    if (resolved != null && resolved.length > 0)
    {
      return resolved[0].getResolvedPath();
    }
    return null;
  }
  
  /* this will set the resolved path for the first (default) entry */
  public void setResolvedPath(String value)
  {
    ResourceFile[] resolved = getResolvedFiles();
    if (resolved != null && resolved.length > 0)
    {
      resolved[0].setResolvedPath(value);
    }
    else
    {
      /* none exists, create one */
      m_resolvedFiles = new ResourceFile[] { new ResourceFile(value) };
    }
  }
  
  /* this will return the server resolved path for the first (default) entry if it exists */
  public String getServerResolvedPath()
  {
    ResourceFile[] resolved = getResolvedFiles();
    if (resolved != null && resolved.length > 0)
    {
      return resolved[0].getServerResolvedPath();
    }
    return null;
  }

  /* this will set the server resolved path for the first (default) entry */
  public void setServerResolvedPath(String value)
  {
    ResourceFile[] resolved = getResolvedFiles();
    if (resolved != null && resolved.length > 0)
    {
      resolved[0].setServerResolvedPath(value);
    }
    else
    {
      /* none exists, create one */
      ResourceFile resFile = new ResourceFile((String)null);
      resFile.setServerResolvedPath(value);
      m_resolvedFiles = new ResourceFile[] { resFile };
    }
  }
  
  /**
    @return array of ResourceFile objects for this resource
  */
  public ResourceFile[] getResolvedFiles()
  {
    return m_resolvedFiles;
  }
  
  public void setResolvedFiles(ResourceFile[] value)
  {
    m_resolvedFiles = value;
  }
	
  /**
   * A null array or a null-free array with no selected entry gives false; a null element would
   * throw.
   */
  public boolean hasSelectedFile()
  {
    ResourceFile[] files = getResolvedFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (files[i].isSelected())
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Types outside RC_FONT..RC_IMAGE print as UNKNOWN instead of failing, since setType accepts any
   * int.
   */
  private String getTypeName()
  {
    switch (getType())
    {
    case RC_FONT:
      return "FONT";
    case RC_LINESTYLE:
      return "LINESTYLE";
    case RC_SHAPE:
      return "SHAPE";
    case RC_XREF:
      return "XREF";
    case RC_IMAGE:
      return "IMAGE";
    default:
      return "UNKNOWN";
    }
  }
  
  /**
   * Each entry goes on its own tab-indented line via its toString; null or empty gives "none".
   */
  public String getResolvedFilesString()
  {
    ResourceFile[] files = getResolvedFiles();
    if (files != null && files.length > 0)
    {
      StringBuffer buffer = new StringBuffer("");
      
      for (int i = 0; i < files.length; i++)
      {
        buffer.append("\n\t").append(files[i]);
      }
      
      return buffer.toString();
    }
    else
    {
      return "none";
    }
  }
  
  /**
   * Paths are joined with ';' and no trailing separator, e.g. "a;b"; a null path appears as "null"
   * and no files gives "".
   */
  private String joinResolvedPaths()
  {
    ResourceFile[] files = getResolvedFiles();
    StringBuffer buffer = new StringBuffer("");
    if (files != null && files.length > 0)
    {
      for (int i = 0; i < files.length; i++)
      {
        buffer.append(files[i].getResolvedPath());
        
        if (i < files.length - 1)
        {
          buffer.append(";");
        }
      }
    }
    return buffer.toString();
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer("PAN_RESOURCEINFO");
    buffer.append(", type: ").append(getTypeName());
    buffer.append(", ID: ").append(getStringID());
    buffer.append(", name: ").append(getName());
    buffer.append(", search paths: ").append(getSearchPaths());
    buffer.append(", regex: ").append(getRegExPattern());
    buffer.append(", magic: ").append(getMagicString());
    buffer.append(", identifier: ").append(getIdentifier());
    buffer.append(", missing: ").append(isMissing());
    buffer.append(", resolved paths: ").append(joinResolvedPaths());
    return buffer.toString();
  }
  
 
}
