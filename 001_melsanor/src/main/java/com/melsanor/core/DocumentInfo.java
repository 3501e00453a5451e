/*
 * Holds descriptive data about one document file, such as names, type code, date, size, page
 * count, hints, coordinates, dimensions and insertion settings, plus metafile and rendition flags.
 * Both copying constructors read the same getters, one from another DocumentInfo and one from a
 * PAN_CtlFileInfo. The no-argument constructor leaves the insertion record null. After
 * construction, changes go through the flag setters and the default page.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * This struct contains document information.
 */
public class DocumentInfo implements PAN_InfoConstants, Serializable
{
	static final long serialVersionUID = -9184338940145920074L;

	private String				m_fileName;
	private String				m_docName;
	private String				m_description;
	private int					m_type;
	private long				m_date;
	private int					m_fileSize;
	private int					m_pagesNumber;
	private int					m_hints;
	private PAN_CtlRange		m_coordinates;
	private PAN_CtlDimensions	m_dimensions;
	private DocumentInsertionInfo 		m_ins;
	private boolean				m_fromMetafile;
	private boolean				m_hasRendition = false;

	public DocumentInfo()
	{
	}

	public DocumentInfo(DocumentInfo fi)
	{
		m_fileName = fi.getFileName();
		m_docName = fi.getDocName();
		m_description = fi.getDescription();
		m_type = fi.getType();
		m_date = fi.getDate();
		m_fileSize = fi.getFileSize();
		m_pagesNumber = fi.getPagesNumber();
		m_hints = fi.getHints();
		m_coordinates = fi.getCoordinates();
		m_dimensions = fi.getDimensions();
		// A new insertion record is built, so setDefaultPage on this copy writes a different page
		// field from the source's. The source must have a non-null insertion.
		m_ins = new DocumentInsertionInfo(fi.getInsertion());
		m_fromMetafile = fi.isFromMetafile();
		m_hasRendition = fi.containsRendition();

	}

	public DocumentInfo(PAN_CtlFileInfo fi)
	{
		m_fileName = fi.getFileName();
		m_docName = fi.getDocName();
		m_description = fi.getDescription();
		m_type = fi.getType();
		m_date = fi.getDate();
		m_fileSize = fi.getFileSize();
		m_pagesNumber = fi.getPagesNumber();
		m_hints = fi.getHints();
		m_coordinates = fi.getCoordinates();
		m_dimensions = fi.getDimensions();
		m_ins = new DocumentInsertionInfo(fi.getInsertion());
		m_fromMetafile = fi.isFromMetafile();
		m_hasRendition = fi.containsRendition();

	}

	public String getFileName()
	{
		return m_fileName;
	}

	public String getDocName()
	{
		return m_docName;
	}

	public String getDescription()
	{
		return m_description;
	}

	public int getType()
	{
		return m_type;
	}
	
	public String getTypeString()
	{
		String typeStr = "Unknown";
		
		// Codes 0 to 6 map to names; any other value, such as 9 or -1, matches no case and keeps
		// "Unknown".
		switch ( m_type ) {
		case 0:
			typeStr = "Unknown";
			break;
		case 1:
			typeStr = "Raster";
			break;
		case 2:
			typeStr = "Vector";
			break;
		case 3:
			typeStr = "DataBase";
			break;
		case 4:
			typeStr = "Spreadsheet";
			break;
		case 5:
			typeStr = "Document";
			break;
		case 6:
			typeStr = "Archive";
			break;
		}
		return typeStr;	
	}

	public long getDate()
	{
		return m_date;
	}

	public int getFileSize()
	{
		return m_fileSize;
	}

	public int getPagesNumber()
	{
		return m_pagesNumber;
	}

	/**
	 * 'Returns the default document page'
	 */
	public final int getDefaultPage()
	{
		// Falls back to page 1 when the stored page is below 1 or beyond the page count; a
		// negative page count skips the upper check. With 5 pages, page 7 gives 1 and page 3 gives
		// 3; with -1 pages, page 7 stays 7. Needs a non-null insertion record.
		int page = getInsertion().page;
		int pageNumber = getPagesNumber();
		if (page < 1 || (pageNumber >= 0 && page > pageNumber))
			page = 1;
		return page;
	}

	/**
	 * 'Set the default document page'
	 */
	public final void setDefaultPage(int page)
	{
		// The narrowing cast keeps only the low 16 bits, so 70000 is stored as 4464 and 40000 as
		// -25536; getDefaultPage later turns such negatives into 1.
		getInsertion().page = (short)page;
	}

	public int getHints()
	{
		return m_hints;
	}
	
	public PAN_CtlRange getCoordinates()
	{
		return getCoordinates(null);
	}
	
	public PAN_CtlRange getCoordinates(PAN_CtlRange coords)
	{
		// Fills the caller's object, or a new one when null, through setRange from the stored
		// range, and returns it.
		if ( coords == null )
			coords = new PAN_CtlRange();
		
		coords.setRange(m_coordinates);
		return coords;
	}

	public PAN_CtlDimensions getDimensions()
	{
		return getDimensions(null);
	}
	
	public PAN_CtlDimensions getDimensions(PAN_CtlDimensions dim)
	{
		if ( dim == null )
			dim = new PAN_CtlDimensions();
		
		dim.setDimensions(m_dimensions);
		return dim;
	}

	public DocumentInsertionInfo getInsertion()
	{
		return m_ins;
	}

	public boolean isFromMetafile()
	{
		return m_fromMetafile;
	}

	public void setFromMetafile(boolean fromMetafile)
	{
		m_fromMetafile = fromMetafile;
	}

    /**
     *  return true if rendition is available
     */    
    public boolean containsRendition()
    {
    	return m_hasRendition;    	
    }

    /**
     *  Sets rendition flag
     */    
    public void setRendition(boolean hasRendition)
    {
    	m_hasRendition = hasRendition;    	
    }
    
	public String toString()
	{
		// Goes through the no-argument getters, so each call fills new range and dimension
		// objects.
		return "[ DocumentInfo  name = " + getFileName() 
				+ ", size = " + getFileSize()
				+ ", type = " + getType()
				+ ", dim  = " + getDimensions()
				+ ", coords = " + getCoordinates()
				+ ", ins = " +  getInsertion() + "]";
	}
	
}
