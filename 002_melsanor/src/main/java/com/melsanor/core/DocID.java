package com.melsanor.core;

import java.io.Serializable;
import java.net.URL;

/**
 * Identifies a document by a numeric id plus its original URL, optional DMS info, names,
 * multi-content position, parent link and type flags.
 */
public class DocID implements DMSContext, Serializable {

	static final long serialVersionUID = -573186533147799395L;

	public static final long NullDocID = 0;

	private static final String DOCID_OPEN_TAG = "<DocID>", DOCID_CLOSE_TAG = "</DocID>";

	private static final String
					URL_OPEN_TAG = "<URL>",
					URL_CLOSE_TAG = "</URL>",
					DMS_INDEX_OPEN_TAG = "<DMSIndex>",
					DMS_INDEX_CLOSE_TAG = "</DMSIndex>",
					DMS_DOC_ID_OPEN_TAG = "<DMSDocID>",
					DMS_DOC_ID_CLOSE_TAG = "</DMSDocID>",
					DOC_NAME_OPEN_TAG = "<DocName>",
					DOC_NAME_CLOSE_TAG = "</DocName>",
                    VUELINK_OPEN_TAG = "<vuelink",
                    VUELINK_CLOSE_TAG = "</vuelink>"
					;

	private static final int

			FLAG_OVERLAY 		= 1,
			FLAG_XREF			= 2,
			FLAG_PACKAGE_FILE	= 4,
			FLAG_MARKUP_FILE	= 8,
			FLAG_MOCKUP			= 32;

	private long m_id;
	private int m_idType;
	private String m_originalUrl;
	private DMSInfo m_dmsInfo;
	private String m_dmsDocID;
	private String m_docName;
	private String m_displayName = null;
	private int m_contentNumber;
	private int m_contentSize;
	private DocID m_parent;
	private int m_flags;
		

	/**
	 * Constructor
	 * Creates a new Null DocID (Document Identifier)
	 **/
	public DocID()                     
	{
		this((String) null, (DMSInfo) null, (String) null);
	}
    
    /**
	 * Constructor
	 * @param 	originalUrl		Original URL (File Name or UUID)
	**/
	public DocID(String originalUrl)                  
	{
		this(originalUrl, (DMSInfo) null, (String) null);
	}

	    /**
	 * Constructor
	 * @param 	originalUrl		Original URL (File Name or UUID)
	**/
	public DocID(String originalUrl, String dmsIndex)                  
	{
		this(originalUrl, dmsIndex, (String) null);
	}

	    /**
	 * Constructor
	 * @param 	originalUrl		Original URL (File Name or UUID)
	**/
	public DocID(String originalUrl, String dmsIndex, String dmsDocID)                  
	{
		this(originalUrl, 
			dmsIndex != null ? new DMSInfo(dmsIndex) : (DMSInfo)null, 
			dmsDocID);
	}

    public DocID(String originalUrl, DMSInfo dmsInfo)
    {
		this(originalUrl, dmsInfo, (String) null);
    }
    
	/**
	 * Constructor
	 * @param 	originalUrl		Original URL (File Name or UUID)
	 * @param 	dmsInfo			DMS information or null
	 * @param 	dmsDocID		DMS Document ID or null
	**/
	public DocID(String originalUrl,
                       DMSInfo dmsInfo,
							   String dmsDocID)                  
	{
		m_id = NullDocID;
		m_idType = 0;
		m_originalUrl = originalUrl;
		m_dmsDocID = dmsDocID;
		m_dmsInfo = dmsInfo;
		m_docName = null;
		m_displayName = null;
		m_contentNumber = 1;
		m_contentSize = 1;
		m_parent = null;
		m_flags = 0;
	}

	/**
	 * Copy Constructor
	 * @param 	docID		DocID
	**/
	public DocID(DocID docID)                  
	{
		m_id = docID.getDocID();
		m_idType = docID.m_idType;
		m_originalUrl = docID.getOriginalUrl();
		m_dmsDocID = docID.getDMSDocID();
		m_dmsInfo = docID.getDMSInfo();
		m_docName = docID.m_docName;
		m_displayName = docID.m_displayName;
		m_contentNumber = docID.getMultiContentIndex();
		m_contentSize = docID.getMultiContentSize();
		m_parent = docID.getParent();
		m_flags = docID.getFlags();
	}

	/**
	 * Parses a DocID XML string into a DocID.
	 * @param 	docIdString		XML String
	 * @return A DocID object
	**/
	public static DocID parseDocID(String docIdString) {
		
		
		DocID dID = null;
		String dmsIndex = null;
		String dmsDocID = null;
		String docName = null;
		DMSInfo dmsInfo = null;
		
		int docIdStart = docIdString.indexOf(DOCID_OPEN_TAG);
		int docIdEnd = docIdString.indexOf(DOCID_CLOSE_TAG);
		// Both tags must be present and in order; otherwise the whole string is taken as a plain
		// original URL rather than rejected.
		if ( docIdStart >= 0 && docIdEnd >= 0 && docIdStart < docIdEnd) {
			
			int urlstart = docIdString.indexOf(URL_OPEN_TAG);
			int urlend = docIdString.indexOf(URL_CLOSE_TAG);
					
			// A string with DocID tags but no well-formed URL element is rejected with
			// IllegalArgumentException instead of falling back.
			if (urlstart >= 0 && urlend >= 0 && urlstart < urlend) {
				
				String originalUrl = docIdString.substring(urlstart +
					URL_OPEN_TAG.length(), urlend);
				
				int dmsstart = docIdString.indexOf(DMS_INDEX_OPEN_TAG);
				int dmsend = docIdString.indexOf(DMS_INDEX_CLOSE_TAG);
				// Tests use "> 0", not ">= 0", which is enough here because these tags can only
				// follow the leading DocID and URL tags.
				if (dmsstart > 0 && dmsend > 0 && dmsstart < dmsend)
					dmsIndex = docIdString.substring(dmsstart +
						DMS_INDEX_OPEN_TAG.length(), dmsend);
					
				int dmsDocIDStart = docIdString.indexOf(DMS_DOC_ID_OPEN_TAG);
				int dmsDocIDEnd = docIdString.indexOf(DMS_DOC_ID_CLOSE_TAG);
				if (dmsDocIDStart > 0 && dmsDocIDEnd > 0 && dmsDocIDStart < dmsDocIDEnd)
					dmsDocID = docIdString.substring(dmsDocIDStart +
						DMS_DOC_ID_OPEN_TAG.length(), dmsDocIDEnd);
						
				int docNameStart = docIdString.indexOf(DOC_NAME_OPEN_TAG);
				int docNameEnd = docIdString.indexOf(DOC_NAME_CLOSE_TAG);
				if (docNameStart > 0 && docNameEnd > 0 && docNameStart < docNameEnd)
					docName = docIdString.substring(docNameStart +
						DOC_NAME_OPEN_TAG.length(), docNameEnd);

                // The open tag has no closing bracket, so elements with attributes still match;
                // the substring keeps both tags so DMSInfo.parseDMSInfo sees a complete element.
                int dmsInfoStart = docIdString.indexOf(VUELINK_OPEN_TAG);
				int dmsInfoEnd = docIdString.indexOf(VUELINK_CLOSE_TAG);
				if (dmsInfoStart > 0 && dmsInfoEnd > 0 && dmsInfoStart < dmsInfoEnd) {
					String dmsInfoString = docIdString.substring(dmsInfoStart,
						 dmsInfoEnd + VUELINK_CLOSE_TAG.length());
                     dmsInfo = DMSInfo.parseDMSInfo(dmsInfoString);
                }
                
                // fall back to the plain DMS index when no DMS info block is present
                if (dmsInfo == null && dmsIndex != null)
                    dmsInfo = new DMSInfo(dmsIndex);
						
				// The numeric id is not serialized, so a parsed DocID always starts as NullDocID
				// with multi-content 1 of 1 and no flags.
				dID = new DocID(originalUrl, dmsInfo, dmsDocID);
				if (docName != null)
					dID.setDocName(docName);
					
			} else {
				throw new IllegalArgumentException("Wrong DocID format: " + docIdString);
			}

		} else {
			// plain string without DocID tags
			dID = new DocID(docIdString);
		}

		return dID;
	}
	
	/**
	 * Builds the XML form read by parseDocID; returns null for a null DocID. Values are appended
	 * without escaping.
	 */
	public static String toDocIDString(DocID docID) {
	
		if (docID == null)
			return null;
	
		StringBuffer buf = new StringBuffer();

		buf.append(DOCID_OPEN_TAG);
			
		String url = docID.getOriginalUrl();
		// Appended even when null, which yields the text "null" inside the URL tags.
		buf.append(URL_OPEN_TAG + url + URL_CLOSE_TAG);
		
		String docIDString = docID.getDMSDocID();
		if (docIDString != null && !docIDString.equals(""))
			buf.append(DMS_DOC_ID_OPEN_TAG + docIDString + DMS_DOC_ID_CLOSE_TAG);

		String name = docID.getDocName();
		// getDocName falls back to the display name or URL, so the written DocName may not be the
		// stored document name.
		if (name != null && !name.equals(""))
			buf.append(DOC_NAME_OPEN_TAG + name + DOC_NAME_CLOSE_TAG);
            
        DMSInfo dmsInfo = docID.getDMSInfo();
        if (dmsInfo != null)
            buf.append(DMSInfo.toDmsInfoString(dmsInfo, true));
        
	
		buf.append(DOCID_CLOSE_TAG);		
		
		return buf.toString();
	}
	
	public long getDocID() {
			return m_id;
	}
	public long getID() {
		return getDocID();
	}
	public void setDocID(long id) {
		m_id = id;
	}

	public final boolean isNullDocID() {
		return (getDocID() == NullDocID);
	}

	/**
	 * Identity is the numeric id alone; URL, DMS info and flags are ignored, so all unsaved DocIDs
	 * (id 0) compare equal.
	 */
	public boolean equals(DocID did)         { 
		
		boolean equal = false;

		if (did != null)
			equal = (getDocID() == did.getDocID());

		return equal;
	}
    
	@Override
	public boolean equals(Object thatObject) {
		if (thatObject instanceof DocID) {
			return equals((DocID)thatObject);
		}
		return false;
	}

	@Override
	public int hashCode() {
	    // Hashes the same numeric id that equals compares, keeping the two consistent.
	    return (new Long(getDocID())).hashCode();
	}

	/**
	 * Sets the Original URL (File Name or UUID)
	 * @param originalUrl 		The Original URL
	 **/
	public void setOriginalUrl(String originalUrl)             
	{
		m_originalUrl = originalUrl;
	}

	/**
	 * Gets the Original URL
	 **/
	public String getOriginalUrl()
	{
		return m_originalUrl;
	}

	/**
	 * Gets the Current DMS Url
	 **/

	public String getDMSIndex()
	{		
		return getDMSInfo() != null ? getDMSInfo().getUrl() : null;
	}

	/**
	 * Sets the Current DMS Url
	 * @param dmsIndex	DMS URL - '.c/v/...' 
	 **/
	public void setDMSIndex(String dmsIndex)
	{
        // Reuses an existing DMSInfo so its other settings survive; a new one is made only when
        // none is set.
        if (getDMSInfo() != null)
            getDMSInfo().setUrl(dmsIndex);
        else
		    setDMSInfo(new DMSInfo(dmsIndex));
	}

    @Override
    public DMSInfo getDMSInfo() 
    {
        return m_dmsInfo;
    }

    public void setDMSInfo(DMSInfo dmsInfo)
    {
        m_dmsInfo = dmsInfo;
    }
    
	/**
	 * Gets the DMS Document ID
	 **/
	public String getDMSDocID()
	{
		return m_dmsDocID;
	}

	/**
	 * Sets the DMS Document ID
	 * @param docID		DMS Document ID
	 **/	
	public void setDMSDocID(String docID)             
	{
		m_dmsDocID = docID;
	}

    public String getRemoteName()
    {
        // Prefers the DMS document id, falling back to the original URL.
        return getDMSDocID() != null ? getDMSDocID() : getOriginalUrl();
    }
    
    
	/**
	 * Sets Document Name ( path, for example )
	 * @param name		Document Name
	 **/	
	public void setDocName(String name)
	{
		m_docName = name;	
	}

	/**
	 * Gets the display name, else the Document Name, else the Original URL
	 **/
	public String getDocName()
	{
		// Precedence is display name, then document name, then original URL; null only if all
		// three are null.
		String name = m_displayName;
		if (name == null) {
			name = m_docName;
			if (name == null)
				name = getOriginalUrl();
		}
		return name;
	}

	/**
	 * Gets short Document Name (without path)
	 **/
	public String getShortDocName()
	{
		String name = getDocName();
		if (name != null) {
			// Handles both Windows and Unix separators; e.g. "a/b\c.dwg" gives "c.dwg".
			int slashPos = Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/'));
			if (slashPos >= 0)
				name = name.substring(slashPos + 1);
		}
		return name;
	}

	/**
	 * Sets display name (optional; does not have to be end to end
	 * related to document id).
	 * @param name		Display Name
	 **/	
	public void setDisplayName(String name)
	{
		m_displayName = name;	
	}

	/**
	 * Query for DMS file
	 * Checks whether the component is a DMS file
	 * @return 		True if a DMS file, False otherwise
	 **/

	@Override
	public boolean isDMS()
	{		
		DMSInfo dmsInfo = getDMSInfo();
		return dmsInfo != null && dmsInfo.getUrl() != null;
	}

	/**
	 * Query for Multi Content
	 * Checks whether the component is a multi content container
	 * @return 		True if a Multi Container, False otherwise
	 **/
	public boolean isMultiContent() {
		return (getMultiContentSize() > 1);
	}

	/**
	 * gets MultiContent index
	 * 	
     * @return	index, which is between 1 and getMultiContentSize()	
	 **/
	public final int getMultiContentIndex() {
		return m_contentNumber;
	}

	/**
	 * gets MultiContent size
     * @return	size of MultiContent container or 1	
	 **/
	public final int getMultiContentSize() {
		return m_contentSize;
	}
	
/**
	 * sets MultiContent size greater or equal to 1;
	 * should not be called by client apps.
	 **/
	public final void setMultiContentSize(int size) {
		if (size < 1)
			throw new IllegalArgumentException("MultiContent Size has to be greater than 1.");
			
		m_contentSize = size;
		
		// Shrinking the size clamps the current index, e.g. index 5 with new size 3 becomes 3.
		if (m_contentNumber > m_contentSize)
			m_contentNumber = m_contentSize;
	}	

	/**
	 * sets MultiContent index
	 * index must not exceed getMultiContentSize(); values below 1 are set to 1
   	 **/
	public final void setMultiContentIndex(int index) {
		
		// Zero and negatives become 1, so only indexes above the size throw.
		if (index <= 0)
			index = 1;
				
		if (index < 0 || index > m_contentSize)
			throw new IllegalArgumentException("MultiContent page has to be  between zero and size.");
			
		m_contentNumber = index;
	}


	/**
	 * Query for Overlay file
	 * Checks whether the component is an Overlay file
	 * @return 		True if an Overlay file, False otherwise
	 **/
	public boolean isOverlay()	{		
		// Type bits live in m_idType; m_flags holds the separate caller-defined flags.
		return (m_idType & FLAG_OVERLAY) != 0;
	}

	/**
	 * Switch Overlay flag setting on
	 * Switches the overlay flag on and off
	 * @param addOvl	overlay flag
	 **/
	public void setOverlay(boolean addOvl)	{

		if (addOvl) 
			m_idType |= FLAG_OVERLAY;		
		else 
			m_idType &= ~FLAG_OVERLAY;		
	}

	/**
	 * Query for XRef file
	 * Checks whether the component is a Xref file
	 * @return 		True if an Xref file, False otherwise
	 **/
	public boolean isXRef(){		
		return (m_idType & FLAG_XREF) != 0;
	}

	/**
	 * Switch XRef flag setting on
	 * Switches the xref flag on or off
	 * @param addXref	XRef flag
	 **/
	public void setXRef(boolean addXref){
		if (addXref)
			m_idType |= FLAG_XREF;
		else
			m_idType &= ~FLAG_XREF;

	}

	/**
	 * Query for Package file
	 * @return 		True if the original URL is a package file, False otherwise
	 **/
	public boolean isPackageFile() {
		return (m_idType & FLAG_PACKAGE_FILE) != 0;
	}

	/**
	 * Switches the package file flag on or off
	 * @param on	Package File flag
	 **/
	public void setPackageFile(boolean on) {
		if (on)
			m_idType |= FLAG_PACKAGE_FILE;
		else
			m_idType &= ~FLAG_PACKAGE_FILE;
	}

	/**
	 * Query for Markup file
	 * Checks whether the component is a markup file
	 * @return 		True if a Markup file, False otherwise
	 **/
	public boolean isMarkupFile() {
		return (m_idType & FLAG_MARKUP_FILE) != 0;
	}

	/**
	 * Switch Markup File flag setting on
	 * Switches the markup file flag on or off
	 * @param addMFile	Markup File flag
	 **/
	public void setMarkupFile(boolean addMFile){
		if (addMFile)
			m_idType |= FLAG_MARKUP_FILE;
		else
			m_idType &= ~FLAG_MARKUP_FILE;

	}

	/**
	 * sets parent DocID.
	 * @param parent	parent DocID
	 **/
	public final void setParent(DocID parent) {
		m_parent = parent;
	}

	/**
	 * returns parent.
	 * @return 		parent or null
	 **/
	public final DocID getParent() {
		return m_parent;
	}

	/**
	 * walks up the tree and returns original DocID.
	 * @return 		original DocID
	 **/
	public final DocID getOriginalDocID() {
		
		DocID rc = this;
		
		// Climbs parents until an overlay or the root; an overlay is returned itself and not
		// passed through.
		while (!rc.isOverlay() && rc.getParent() != null) {
			rc = rc.getParent();
		}

		return rc;
	}
	

	
	/**
	 * sets library and application specific flags.
	 * @param flags
	 **/
	public final void setFlags(int flags) {
		m_flags = flags;
	}

	/**
	 * returns library and application specific flags.
	 * @return flags
	 **/
	public final int getFlags() {
		return m_flags;
	}

	/// DocID information in Readable form
	@Override
	public String toString()
	{
		// The URL goes through maskUrlCredentials so user info does not reach logs.
		return 
			"DocID: " + getDocID() + ", "						
				+ "URL: " + maskUrlCredentials(m_originalUrl) + ", "
				+ "DMS Info: " + m_dmsInfo + ", "
				+ "DMS ID: " + m_dmsDocID + ", "
				+ "Name: " + m_docName + "  "
				+ "Display Name: " + m_displayName
				+ (isMultiContent() ? ", Content " + getMultiContentIndex() + " of " + getMultiContentSize() : "")
				+ ", "
				
				+ "Type: " + m_idType + ", "
				+ "Parent: [" + m_parent + "]";
	}

	static String maskUrlCredentials(String urlString) {
		
		StringBuffer rc = new StringBuffer(String.valueOf(urlString));
		try {
			URL url = new URL(urlString.toString());
			String protocol = url.getProtocol();
			String authority = url.getAuthority();

			int atPos = authority.indexOf("@");
			if (atPos > 0) {
				int hiddenPartStart = protocol.length() + "://".length();
				// The authority starts right after "://", so atPos counts exactly the characters
				// to hide.
				int hiddenPartEnd = hiddenPartStart + atPos;

				for (int i = hiddenPartStart; i < hiddenPartEnd; i++) {
					rc.setCharAt(i, '*');
				}
			}
		} catch (Exception e) {
			// intentionally left blank
		}
		return rc.toString();
	}

	/**
	 * Query for Mockup File
	 * Checks whether the component is a marked as mockup file
	 * @return 		True if a Mockup file, False otherwise
	 **/
	public boolean isMockup() {
		return (m_idType & FLAG_MOCKUP) != 0;
	}

	/**
	 * Switch Mockup File flag setting on
	 * Switches the mockup file flag on or off
	 * @param mockup	Mockup File flag
	 **/
	public void setMockup(boolean mockup){
		if (mockup)
			m_idType |= FLAG_MOCKUP;
		else
			m_idType &= ~FLAG_MOCKUP;

	}

 } /* class DocID */
