package com.melsanor.core;

import java.io.Serializable;

/**
 * Identity is m_id alone: equals and hashCode compare only the numeric ID, so two DocIDs with
 * different URLs but the same ID are equal, and all fresh DocIDs (ID 0) are equal to each other.
 */
public class DocID implements Serializable, DMSContext
{
	static final long serialVersionUID = -573186533147799395L;

	// Public variables
	public static final long NullDocID = 0;  ///< the null DocID, the whole document
	
	//XML Tags
	private static final String DOC_ID_START_TAG      = "<DocID>";
	private static final String DOC_ID_END_TAG        = "</DocID>";
	private static final String URL_START_TAG         = "<URL>";
	private static final String URL_END_TAG           = "</URL>";
	// may be null (OK)
	private static final String DMS_INDEX_START_TAG   = "<DMSIndex>";
	private static final String DMS_INDEX_END_TAG     = "</DMSIndex>";
	// may be null (OK)
	private static final String DMS_DOC_ID_START_TAG  = "<DMSDocID>";
	private static final String DMS_DOC_ID_END_TAG    = "</DMSDocID>";
	// may be null (OK)
	private static final String DOC_NAME_START_TAG    = "<DocName>";
	private static final String DOC_NAME_END_TAG      = "</DocName>";
	
	// descriptive types for the document identifiers
	private static final int OVERLAY_FLAG		= 0x01;	///< is the ID is a unique overlay ID?
	private static final int XREF_FLAG			= 0x02;	///< the doc is a Xref?
	private static final int PACKAGE_FILE_FLAG	= 0x04;	///< is the doc is a package file?
	private static final int MARKUP_FILE_FLAG	= 0x08;	///< is the doc is a markup file?

	/**
	 * Starts at NullDocID (0) in every non-copy constructor; only setDocID or the copy constructor
	 * give it another value.
	 */
	private long 			m_id;		///< the unique docID
	/**
	 * Bit set of OVERLAY_FLAG, XREF_FLAG, PACKAGE_FILE_FLAG and MARKUP_FILE_FLAG, kept apart from
	 * m_flags, which is free-form and not read by this class.
	 */
	private int 			m_idType;	///< the type of the DocID (Overlay / Xref / ...)

	private String		m_originalUrl;	///< the origial URL of the document
	private String		m_dmsIndex;		///< the DMS index if it is a DMS document
	private String		m_dmsDocID;		///< the DMS Document ID (if the file is from a DMS)
	private String		m_docName;		///< the document name
	private String		m_displayName = null;	///< the document name to display (if not set, the getDocName() methods return m_docName)


	/**
	 * A multipage file can contain a number of contents,<BR>
	 * each defining a distinct document.<BR> 
	 * This index defines the document number as an 1-based index. 
	 */
	private int m_contentNumber;
	
	/**
	 * Number of documents within the multipage file.
	 */
	private int m_contentSize;

	/**
	 * A parent of the doc.
	 */
	private DocID m_parent;
	
	/**
	 * Flags of the document
	 */
	private int m_flags;

	// start construcors set
	public DocID()
	{
		this(null, null, null);
	}

	public DocID( String url )
	{
		this(url, null, null);
	}

	public DocID( String url, String dmsIndex )
	{
		this(url, dmsIndex, null);
	}

	/**
	 * All other non-copy constructors end here, so a new DocID is always the null DocID with a
	 * single content (index 1 of 1), no parent and no type bits.
	 */
	public DocID( String originalUrl, String dmsIndex, String dmsDocID )
	{
		m_id				= NullDocID;
		m_idType			= 0;
		m_originalUrl		= originalUrl;
		m_dmsIndex          = dmsIndex;
		m_dmsDocID          = dmsDocID;
		m_docName			= null;
		m_displayName		= null;
		m_contentNumber	= 1;
		m_contentSize		= 1;
		m_parent			= null;
		m_flags				= 0;
	}

	/**
	 * Shallow copy: the parent DocID is shared, not copied. m_docName takes rhs.getDocName(),
	 * which falls back to the display name or URL, so the copy may hold a name that the source
	 * only derived.
	 */
	public DocID( DocID rhs )
	{
		m_id				= rhs.getDocID();
		m_idType			= rhs.m_idType;
		m_originalUrl		= rhs.getOriginalUrl();
		m_dmsIndex          = rhs.getDMSIndex();
		m_dmsDocID          = rhs.getDMSDocID();
		m_docName			= rhs.getDocName();
		m_displayName		= rhs.m_displayName;
		m_contentNumber	= rhs.getMultiContentIndex();
		m_contentSize		= rhs.getMultiContentSize();
		m_parent			= rhs.getParent();
		m_flags				= rhs.getFlags();
	}
	// end construcors set

	
	/**
	 * get DocID object from Xml String
	 * @param docIdString a string representing DocID from Xml
	 * @return DocID object
	 */
	public static DocID parseDocID( String docIdString )
	{
		DocID docId = null;
		String originalUrl = null;
		String dmsIndex = null;
		String dmsDocID = null;
		String docName = null;
		
		// check docID
		int docIdStartIndex = docIdString.indexOf ( DOC_ID_START_TAG );
		int docIdEndIndex = docIdString.indexOf ( DOC_ID_END_TAG );
		
		//if no docID - return URL, which may represent file name(load file)
		if ( docIdStartIndex < 0 || docIdEndIndex < 0 ||
				docIdStartIndex >= docIdEndIndex )
			return new DocID(docIdString);
		// get URL
		int urlStartIndex = docIdString.indexOf ( URL_START_TAG );
		int urlEndIndex = docIdString.indexOf ( URL_END_TAG );
		if ( urlStartIndex < 0 || urlEndIndex < 0 || 
				urlStartIndex >= urlEndIndex ) {
			// The URL element is required once the DocID element is present; an empty <URL></URL>
			// is accepted and gives "".
			throw new IllegalArgumentException("Wrong DocID format: " + docIdString );
		}
		originalUrl = docIdString.substring ( 
						urlStartIndex + URL_START_TAG.length(), 
						urlEndIndex );
		
		// Get DMS index
		int dmsStartIndex = docIdString.indexOf ( DMS_INDEX_START_TAG );
		int dmsEndIndex   = docIdString.indexOf ( DMS_INDEX_END_TAG );
		// The test is "> 0", not ">= 0", which is enough because the <DocID> tag always comes
		// before these optional elements.
		if ( dmsStartIndex > 0 && dmsEndIndex > 0 && dmsStartIndex < dmsEndIndex ) {
			dmsIndex = docIdString.substring ( 
					dmsStartIndex + DMS_INDEX_START_TAG.length(), 
					dmsEndIndex );
		}
		
		// get DMS document id
		dmsStartIndex = docIdString.indexOf ( DMS_DOC_ID_START_TAG );
		dmsEndIndex   = docIdString.indexOf ( DMS_DOC_ID_END_TAG );
		if ( dmsStartIndex > 0 && dmsEndIndex > 0 && dmsStartIndex < dmsEndIndex ) {
			dmsDocID= docIdString.substring ( 
					dmsStartIndex + DMS_DOC_ID_START_TAG.length(), 
					dmsEndIndex );
		}
		
		// get doc name
		dmsStartIndex = docIdString.indexOf ( DOC_NAME_START_TAG );
		dmsEndIndex   = docIdString.indexOf ( DOC_NAME_END_TAG );
		if ( dmsStartIndex > 0 && dmsEndIndex > 0 && dmsStartIndex < dmsEndIndex ) {
			docName = docIdString.substring ( 
					dmsStartIndex + DOC_NAME_START_TAG.length(), 
					dmsEndIndex );
		}
		
		// Only URL, DMS index, DMS document ID and name survive the round trip; ID, type bits,
		// content numbers, parent and flags keep their defaults.
		docId = new DocID ( originalUrl, dmsIndex, dmsDocID );
		if ( docName != null )
			docId.setDocName( docName );
		
		return docId;
	}

	/**
	 * Convert DocID object to string representing this DocID, using Xml syntax
	 * @param docId DocID object
	 * @return string representing this DocID object
	 */
	public static String toDocIDString( DocID docId )
	{
		if ( docId == null )
			return null;
		
		// Values are written as-is with no escaping, so a value that holds one of these tags would
		// break parseDocID.
		String docIdString = DOC_ID_START_TAG;
		String originalUrl = docId.getOriginalUrl();
		// A null URL is written as the text "null", and parseDocID will read it back as that
		// string.
		docIdString += URL_START_TAG + originalUrl + URL_END_TAG;
		
		String dmsIndex = docId.getDMSIndex();
		// Package files leave out the DMS fields, matching getRemoteName, which uses the URL for
		// them.
		if ( dmsIndex != null && dmsIndex.equals( "" ) == false && docId.isPackageFile() == false ) {
			docIdString += DMS_INDEX_START_TAG + dmsIndex + DMS_INDEX_END_TAG;
		}
		
		String dmsDocID = docId.getDMSDocID();
		if ( dmsDocID != null && dmsDocID.equals( "" ) == false && docId.isPackageFile() == false ) {
			docIdString += DMS_DOC_ID_START_TAG + dmsDocID + DMS_DOC_ID_END_TAG;
		}
		
		// getDocName may return the display name or the URL, so the written name can differ from
		// m_docName.
		String docName = docId.getDocName();
		if ( docName != null && docName.equals( "" ) == false ) {
			docIdString += DOC_NAME_START_TAG + docName + DOC_NAME_END_TAG;
		}
		
		docIdString += DOC_ID_END_TAG;
		return docIdString;
	}
	
	/**
	 * get unique document identifier.
	 * @return a unique document identifier. If 0, this is the null DocID.
	 */
	public long getDocID()
	{
		return m_id;
	}

	
	/**
	 * get unique document identifier.
	 * @return a unique document identifier. If 0, this is the null DocID.
	 */
	public long getID()
	{
		return getDocID();
	}
	
	
	/**
	 * Set unique document identifier.
	 * @param newDocID new identifier to set
	 * @note shall be used with care. It should contain an unique 
	 * identifier.
	 */
	public void setDocID( long newDocID )
	{
		m_id = newDocID;
	}
	
	/**
	 * 'returns indication that docId is the null one, the whole document.'
	 * @return boolean 'indication that docId is the null one, the whole document.'
	 */
	public final boolean isNullDocID()
	{
		return ( getDocID() == NullDocID );
	}

	/**
	 * 'equality operator'. 
	 * @param rhs
	 * @return boolean
	 */
	public boolean equals( DocID rhs )
	{
		return (rhs != null && getDocID() == rhs.getDocID() );
	}

	public boolean equals( Object rhs )
	{
		if ( rhs instanceof DocID ) {
			return equals( (DocID)rhs );
		}
		return false;
	}

	public int hashCode() 
	{
		// Must stay in line with equals, which compares only the ID.
		return new Long(getDocID()).hashCode();
	}
	
	
	/**
	 * set the original URL of the document (as given by the user).
	 * @param newURL : The original URL of the document.
	 */
	public void setOriginalUrl( String newURL )
	{
		m_originalUrl = newURL;
	}
	public String getOriginalUrl()
	{
		return m_originalUrl;
	}
	
	/**
	 * get the DMS index, this is the name of the DMS host index.
	 * @return a String for the index, the null String for a not DMS local document.
	 */
	public String getDMSIndex()
	{
		return this.m_dmsIndex;
	}
	public void setDMSIndex( String dmsIndexString )
	{
		this.m_dmsIndex = dmsIndexString;
	}
	
	/**
	 * get the DMS document id, this is the DMS ID of the document (if the file is from a DMS).
	 * @return a String for the DMS ID, the null String for a not DMS local document.
	 */
	public String getDMSDocID()
	{
		return this.m_dmsDocID;
	}
	
	public void setDMSDocID( String dmsDocIdString )
	{
		this.m_dmsDocID = dmsDocIdString;
	}
	
	/**
	 * get the remote name, this is the DMS document ID for a DMS document
	 * that is not a package file, and the original URL otherwise.
	 * @return a String for the file name to be used in a remote operation
	 */
	public String getRemoteName()
	{
		// A DMS package file still resolves to its URL.
		return ( isDMS() && !isPackageFile() ? getDMSDocID(): getOriginalUrl() );
	}
	
	/**
	 * sets the document name
	 * @param newName : The document name.
	 */
	public void setDocName( String newName )
	{
		m_docName = newName;
	}
	
	/**
	 * get the document name
	 * @return the display name if set, else the document name if set, else the original URL
	 */
	public String getDocName()
	{
		String docName = m_displayName;
		
		if ( docName == null )
		{
			docName = m_docName;
			if ( docName == null )
				docName = getOriginalUrl();
		}

		return docName;
	}
	
	/**
	 * sets the document display name
	 * @param newName : The document name to display (m_displayName).
	 * @note when set, getDocName returns this name.
	 */
	public void setDisplayName( String newName )
	{
		m_displayName = newName;
	}
	
	/**
	 * return 'true' if the document is a DMS document.
	 * @return 'true' if a DMS document.
	 */
	public boolean isDMS()
	{
		// Only the DMS document ID decides this; a DMS index alone does not make a document DMS.
		String name = getDMSDocID();
		return ( name != null && name.length() > 0 );
	}

	/**
	 *  'Return true' if it is a Multi-content file.
	 */	
	public boolean isMultiContent()
	{
		return (getMultiContentSize() > 1);
	}

	/**
	 *  'Return current DocID index in multicontent file'
	 */	
	public final int getMultiContentIndex()
	{
		return m_contentNumber;
	}

	/**
	 * 'Return multicontent file size'
	 */	
	public final int getMultiContentSize()
	{
		return m_contentSize;
	}

	/**
	 *  set the size of the multicontent file that this DocID comes from
	 */	
	public final void setMultiContentSize( int contentSize )
	{
		// 1 is accepted, so the rule is "at least 1". Shrinking the size pulls the current index
		// down to stay in range, e.g. index 5 with size 3 becomes 3.
		if (contentSize < 1)
			throw new IllegalArgumentException("MultiContent Size has to be greater than 1.");

		m_contentSize = contentSize;
		if (m_contentNumber > m_contentSize)
		{
			m_contentNumber = m_contentSize;
		}
	}

	/**
	 *  set current DocID index in multicontent file?
	 */	
	public final void setMultiContentIndex( int contentNum )
	{
		// Zero and negatives are clamped to 1 first, so the "< 0" test below never fires; only an
		// index above the size throws.
		if (contentNum <= 0)
			contentNum = 1;
		if (contentNum < 0 || contentNum > m_contentSize)
			throw new IllegalArgumentException("MultiContent page has to be  between zero and size.");
		m_contentNumber = contentNum;
	}

	/**
	 * returns true if the ID identifies a unique overlay.
	 * @return boolean
	 */
	public boolean isOverlay()
	{
		return (m_idType & OVERLAY_FLAG) != 0;
	}

	/**
	 * 'Set if the ID identifies a unique overlay'
	 */
	public void setOverlay( boolean flag )
	{
		if (flag)
			m_idType |= OVERLAY_FLAG;
		else
			m_idType &= ~OVERLAY_FLAG;
	}

	/**
	 * 'returns true if the ID identifies a reference'
	 */	
	public boolean isXRef()
	{
		return (m_idType & XREF_FLAG) != 0;
	}

	/**
	 * 'Set true if the ID identifies a reference'
	 */	
	public void setXRef( boolean isxref )
	{
		if (isxref)
			m_idType |= XREF_FLAG;
		else
			m_idType &= ~XREF_FLAG;
	}

	/**
	 * 'Check if the originalUrl represents a package file'
	 */
	public boolean isPackageFile()
	{
		return (m_idType & PACKAGE_FILE_FLAG) != 0;
	}

	/**
	 * 'Set if the originalUrl represents a package file'
	 */
	public void setPackageFile( boolean on )
	{
		if (on)
			m_idType |= PACKAGE_FILE_FLAG;
		else
			m_idType &= ~PACKAGE_FILE_FLAG;
	}

	/**
	 * 'Returns true if the file represents a Markup'
	 */
	public boolean isMarkupFile()
	{
		return (m_idType & MARKUP_FILE_FLAG) != 0;
	}

	/**
	 * 'Set if the docID represents a markup file'
	 */
	public void setMarkupFile( boolean on )
	{
		if (on)
			m_idType |= MARKUP_FILE_FLAG;
		else
			m_idType &= ~MARKUP_FILE_FLAG;
	}

	/**
	 * 'Set the parent of this DocID'
	 */
	public final void setParent( DocID parentDoc )
	{
		m_parent = parentDoc;
	}

	/**
	 * 'returns doc's parent'
	 */
	public final DocID getParent()
	{
		return m_parent;
	}

	/**
	 * 'goes up to find and return the parent overlay's DocID or itself.'
	 */
	public final DocID getOriginalDocID()
	{
		DocID currDoc = this;
		// Climbs until it finds an overlay or runs out of parents. A cycle of non-overlay parents
		// would loop forever.
		while (! currDoc.isOverlay() && currDoc.getParent() != null)
		{
			currDoc = currDoc.getParent();
		}
		return currDoc;
	}

	/**
	 * sets the flags of the document
	 */
	public final void setFlags( int flags )
	{
		m_flags = flags;
	}

	/**
	 * returns the flags of the document
	 */
	public final int getFlags()
	{
		return m_flags;
	}

	/**
	 * 'Return a textual representation of the object'
	 */
	public String toString()
	{
		return "DocID: " + getDocID() 
			 + ", URL: " + m_originalUrl 
			 + ", DMS Index: " + m_dmsIndex
			 + ", DMS ID: " + m_dmsDocID
			 + ", Name: " + m_docName 
			 + "  Display Name: " + m_displayName
			 + (isMultiContent() ? 
			 	(", Content "+getMultiContentIndex()+" of "+getMultiContentSize()) : "") 
			 + ", Type: " + m_idType 
		 	 + ", Parent: ["+ m_parent+"]";
	}
}
