package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * PageInfo objects provide information about PAN image pages.
 *
 * <P>This class provides a convenience for developers as compared to
 * the Page API provided by PAN_CtlFileInfo and through DataTrees.
 *
 */
public class PageInfo implements PAN_InfoConstants, Serializable {
    /**
     * Bumping this value breaks deserialization of previously stored page info.
     */
    static final long serialVersionUID = -1116571771630162313L;

    private String                 m_description;        // Page description
	private PAN_CtlRange           m_pageSize;           // Sheet size
	private PAN_CtlRange           m_defaultExtents;     // Default view extents
	private PAN_CtlRange           m_tightExtents;       // Tight vector extents
    private PAN_CtlDimensions      m_dimensions;
	private PAN_CtlRange           m_coordinates;        // Logical coordinates
	private int                    m_numOverlays;        // Number of overlay pages
	private int                    m_numClips;           // Number of clip geometries
	private int                    m_numDisplayLists;    // Number of display-lists
	private int                    m_hints;              // Hints
	private short                  m_colorDepth;
	private int[]                  m_palette;            // LookUp Table
	private DocumentInsertionInfo  m_insertion;          // Insertion info
    private Hashtable              m_printSettings;      // The print settings
    private Property[]             m_customProperties;	 // Custom properties of image
	private boolean                m_isEmpty;            // true if the display list is empty
    private boolean                m_fromMetafile;       // true if PageInfo is obtained from a metafile

    /**
     * Constructs an empty instance of the PageInfo object.
     */
	public PageInfo() {
		m_description = null;
		m_pageSize = null;
		m_defaultExtents = null;
		m_tightExtents = null;
		m_coordinates = null;
		m_numOverlays = 0;
		m_numClips = 0;
		m_numDisplayLists = 0;
		m_hints = 0;
		m_colorDepth = 0;
		m_palette = null;
		m_insertion = null;
		m_isEmpty = false;
        m_printSettings = null;
        m_fromMetafile = false;
	}

    /**
     * Copy constructor. Constructs a copy of the specified
     * <code>PageInfo</code> instance.
     *
     * @param info a <code>PageInfo</code> object.
     */
    public PageInfo(PageInfo info) {
		m_description = info.getDescription();
		// The target fields are still null at this point, so each getter allocates a new object;
		// the result does not share range objects with the source.
		m_pageSize = info.getPageSize(m_pageSize);
		m_defaultExtents = info.getDefaultExtents(m_defaultExtents);
		m_tightExtents = info.getTightExtents(m_tightExtents);
		m_dimensions = info.getDimensions(m_dimensions);
		m_coordinates = info.getCoordinates(m_coordinates);
		m_numOverlays = info.getNumOverlays();
		m_numClips = info.getNumClips();
		m_numDisplayLists = info.getNumDisplayLists();
		m_hints = info.getHints();
		m_colorDepth = info.getColorDepth();
		// The palette, print settings and custom properties are shared with the source, not
		// copied.
		m_palette = info.getPalette();
        // The insertion info is wrapped in a new DocumentInsertionInfo even when the source has
        // none, so the copy is never left with a null insertion here.
        m_insertion = new DocumentInsertionInfo(info.getInsertion());
		m_isEmpty = info.isEmpty();
        m_printSettings = info.getFilePrintSettings();
        m_customProperties = info.getCustomProperties();
        m_fromMetafile = info.isFromMetafile();
	}

    /**
     * Constructs and initializes a PageInfo instance from the
     * information provided by the <code>PAN_CtlFileInfo</code> instance.
     *
     * @param info a <code>com.melsanor.core.PAN_CtlFileInfo</code> object.
     */
	public PageInfo(PAN_CtlFileInfo info) {
		m_description = info.getDescription();
		m_pageSize = info.getPageSize(m_pageSize);
		m_defaultExtents = info.getDefaultExtents(m_defaultExtents);
		m_tightExtents = info.getTightExtents(m_tightExtents);
		m_dimensions = info.getDimensions(m_dimensions);
		m_coordinates = info.getCoordinates(m_coordinates);
		m_numOverlays = info.getNumOverlays();
		m_numClips = info.getNumClips();
		m_numDisplayLists = info.getNumDisplayLists();
		m_hints = info.getHints();
		m_colorDepth = info.getColorDepth();
		m_palette = info.getPalette();
        m_insertion = new DocumentInsertionInfo(info.getInsertion());
		// The file info reports emptiness through isPageEmpty, not isEmpty.
		m_isEmpty = info.isPageEmpty();
        m_printSettings = info.getFilePrintSettings();
        m_customProperties = info.getCustomProperties();
        m_fromMetafile = info.isFromMetafile();
	}

    /**
     * Gets the corresponding page description.
     *
     * @return the page description, or null if the page description is
     *         not found (never expected).
     */
    public String getDescription() { return m_description; }

    /**
     * Sets the logical page size. The page size is set in
     * <code>PAN_CS_LOGICAL</code>.
     *
     * @param pageSize a range specifying the page size.
     */
    public void setPageSize(PAN_CtlRange pageSize) {
        // A non-null size is copied into the existing range or a new one, so the caller's range is
        // never kept; null clears the size.
        if (pageSize != null) {
            if (m_pageSize != null) m_pageSize.setRange(pageSize);
            else m_pageSize = new PAN_CtlRange(pageSize);
        }
        else m_pageSize = pageSize;
    }

    /**
     * Gets the logical page size. The page size is returned in
     * <code>PAN_CS_LOGICAL</code>.
     *
     * <P>Specifying a <code>non-null</code> value for the
     * <code>pageSize</code> parameter will result in an internally
     * allocated instance being re-initialized with the page size.
     * <code>pageSize</code> must be an instance previously returned
     * by a call to this method, <code>getPageSize(null)</code>.
     *
     * @param pageSize an optional range for storing the page size; if
     *                 <code>null</code> a <code>PAN_CtlRange</code>
     *                 instance will be allocated and returned.
     *
     * @return the logical page size, or <code>null</code> if the page size is
     *         not found (never expected).
     */
    public PAN_CtlRange getPageSize(PAN_CtlRange pageSize) {
        // Null is returned before the caller's buffer is touched, so that buffer keeps its old
        // contents.
        if (m_pageSize == null) return null;
        if (pageSize == null) pageSize = new PAN_CtlRange();
		pageSize.setRange(m_pageSize);
        return pageSize;
    }

    /**
     * Gets the default view extents, specified in
     * <code>PAN_CS_LOGICAL</code>.
     *
     * @return the default view extents, or <code>null</code> if the extents are
     *         not found.
     */
     public PAN_CtlRange getDefaultExtents() {
        return getDefaultExtents(null);
    }

    /**
     * Gets the default view extents, specified in
     * <code>PAN_CS_LOGICAL</code>.
     *
     * <P>Specifying a <code>non-null</code> value for the
     * <code>extents</code> parameter will result in an internally
     * allocated instance being re-initialized with the extents.
     * <code>extents</code> must be an instance previously returned
     * by a call to this method, <code>getDefaultExtents(null)</code>.
     *
     * @param extents a range for storing the extents; if <code>null</code>
     *                a <code>PAN_CtlRange</code> instance will be
     *                allocated and returned.
      *
     * @return the default view extents, or <code>null</code> if the extents are
     *         not found.
     */
    public PAN_CtlRange getDefaultExtents(PAN_CtlRange extents) {
        if (m_defaultExtents == null) return null;
        if (extents == null) extents = new PAN_CtlRange();
		extents.setRange(m_defaultExtents);
        return extents;
    }

    /**
     * The range is always copied; unlike setPageSize, a null argument is not treated as a clear.
     */
    public void setTightExtents(PAN_CtlRange range) {
        if (m_tightExtents == null)
            m_tightExtents = new PAN_CtlRange(range);
        else m_tightExtents.setRange(range);
    }

    public PAN_CtlRange getTightExtents() { return getTightExtents(null); }

    public PAN_CtlRange getTightExtents(PAN_CtlRange range) {
        if (m_tightExtents == null) return null;
        if (range == null) range = new PAN_CtlRange();
        range.setRange(m_tightExtents);
        return range;
    }

    /**
     * Gets the physical dimensions of all pages in the image.
     *
     * @return the physical dimensions.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getDimensions
     */
     public PAN_CtlDimensions getDimensions() {
        return getDimensions(null);
    }

    /**
     * Gets the physical dimensions of all pages in the image.
     *
     * <P>Specifying a <code>non-null</code> value for the
     * <code>dimensions</code> parameter will result in an internally
     * allocated instance being re-initialized with the dimensions.
     * <code>dimensions</code> must be an instance previously returned
     * by a call to this method, <code>getDimensions(null)</code>.
     *
     * @param dimensions an instance for storing the dimensions; if <code>null</code>
     *                a <code>PAN_CtlDimensions</code> instance will be
     *                allocated and returned.
     *
     * @return the physical dimensions.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getDimensions
     */
    public PAN_CtlDimensions getDimensions(PAN_CtlDimensions dimensions) {
        // Unlike the range getters, this one never returns null.
        if (dimensions == null) dimensions = new PAN_CtlDimensions();
        dimensions.setDimensions(m_dimensions);
        return dimensions;
    }

    public void setColorDepth(short colorDepth) { m_colorDepth = colorDepth; }

    public short getColorDepth() { return m_colorDepth; }

    public int[] getPalette() { return m_palette; }

    public void setPalette(int[] palette) { m_palette = palette; }

    public void setHints(int hints) { m_hints = hints; }

    public int getHints() { return m_hints; }

    /**
     * Gets the logical coordinate bounds, in <code>PAN_CS_LOGICAL</code>.
     *
     * @return the logical coordinate bounds.
     */
     public PAN_CtlRange getLogicalExtents() {
        return getLogicalExtents(null);
    }

    /**
     * Gets the logical coordinate bounds, in <code>PAN_CS_LOGICAL</code>.
     *
     * <P>Clients who are concerned with garbage collection overhead
     * can specify a <code>non-null</code> value for the
     * <code>extents</code> parameter. This will result in an internally
     * allocated instance being re-initialized with the extents.
     *
     * @param extents a range for storing the bounds; if <code>null</code>
     *                a <code>PAN_CtlRange</code> instance will be
     *                allocated and returned.
     *
     * @return the logical coordinate bounds.
     */
    public PAN_CtlRange getLogicalExtents(PAN_CtlRange extents) {
        // Logical extents are the page size, so they share its null behavior and buffer reuse.
        return getPageSize(extents);
    }

    /**
     * Intentionally does nothing; the logical extents come from the page size.
     */
    public void setLogicalExtents(PAN_CtlRange range) { }

    /**
     * Gets the number of overlays on this page.
     *
     * @return the overlay count.
     */
    public int getNumOverlays() { return m_numOverlays; }

    /**
     * @see com.melsanor.core.PAN_CtlFileInfo#getNumOverlays
     */
    public void setNumOverlays(int numOverlays) { m_numOverlays = numOverlays; }

    /**
     * Gets the number of clip shapes on this page.
     *
     * @return the clip count.
     */
    public int getNumClips() { return m_numClips; }

    /**
     * @see com.melsanor.core.PAN_CtlFileInfo#getNumClips
     */
    public void setNumClips(int numClips) { m_numClips = numClips; }

    /**
     * Gets the number of base display-lists.
     *
     * @return the display list count.
     */
    public int getNumDisplayLists() { return m_numDisplayLists; }

    /**
     * @see com.melsanor.core.PAN_CtlFileInfo#getNumDisplayLists
     */
    public void setNumDisplayLists(int numDisplayLists) {
        m_numDisplayLists = numDisplayLists;
    }

    /**
     * Sets information about the origin, scaling units, and scaling values
     * to be used if a document was inserted into a page.  If the page is
     * not the result of a document insertion, the PageInfo object should
     * not call this method.
     *
     * @param info an instance that specifies insertion information.
     *
     */
    public void setInsertion(DocumentInsertionInfo info) {
        m_insertion = info;
    }

    /**
     * Returns information about the origin, scaling units, and scaling values
     * to be used if a document was inserted into a page.
     *
     * @return an instance that specifies insertion information,
     *         or <code>null</code> if none has been set.
     */
    public DocumentInsertionInfo getInsertion() { return m_insertion; }

    /**
     * Sets the extents of all objects in the display list, specified in
     * <code>PAN_CS_LOGICAL</code>.
     *
     * @param coordinates a range specifying the coordinate extents.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#getCoordinates
     */
    public void setCoordinates(PAN_CtlRange coordinates) {
        if (m_coordinates == null)
            m_coordinates = new PAN_CtlRange(coordinates);
        else m_coordinates.setRange(coordinates);
    }

    public PAN_CtlRange getCoordinates() { return getCoordinates(null); }

    /**
     * Unlike getPageSize, this has no null check, so the stored coordinates are passed straight to
     * setRange.
     */
    public PAN_CtlRange getCoordinates(PAN_CtlRange coordinates) {
        if (coordinates == null) coordinates = new PAN_CtlRange();
        coordinates.setRange(m_coordinates);
        return coordinates;
    }

    /**
     * Sets whether or not the display list associated with this page is empty.
     *
     * @param flag <code>true</code> if the display-list is empty.
     *
     * @see com.melsanor.core.PAN_CtlFileInfo#isPageEmpty
     */
    public void setEmpty(boolean flag) { m_isEmpty = flag; }

    /**
     * Determines whether or not the display list associated with this page is empty.
     *
     * @return <code>true</code> if the display-list is empty.
     */
    public boolean isEmpty() { return m_isEmpty; }

    public Hashtable getFilePrintSettings() { return m_printSettings; }

    public void setFilePrintSettings(Hashtable printSettings) {
        m_printSettings = printSettings;
    }

    public Property[] getCustomProperties() { return m_customProperties; }

    public void setCustomProperties(Property[] properties) { m_customProperties = properties; }

    /**
     * Indicates whether or not the PageInfo was obtained based on a metafile.
     *
     * @return <code>true</code> if the PageInfo was obtained based on a
     *         metafile.
     */
    public boolean isFromMetafile() { return m_fromMetafile; }

    /**
     * Sets whether or not the PageInfo was obtained based on a metafile.
     *
     * @param flag <code>true</code> if the PageInfo was obtained based on a
     *         metafile.
     */
    public void setFromMetafile(boolean flag) { m_fromMetafile = flag; }

    /**
     * Returns a boolean value specifying whether the driver
     * has frozen layers support.
     *
     * @return <code>true</code> if the driver has frozen layers support.
     */
    public boolean hasFrozenLayersSupport() {
        // Hint bit 0x200 marks frozen layer support; for example hints 0x280 give true here and
        // also true for own background support.
        return (getHints() & 0x200) != 0;
    }

    /**
     * Returns a boolean value specifying whether the driver
     * has own background support.
     *
     * @return <code>true</code> if the driver has own background support.
     */
    public boolean hasOwnBackgroundSupport() {
        // Hint bit 0x80 marks own background support.
        return (getHints() & 0x80) !=0;
    }

    /**
     * Returns a boolean value specifying whether the driver
     * has RGB colors support.
     *
     * @return <code>true</code> if the driver has RGB colors support.
     */
    public boolean hasRGBColorsSupport() {
        // Hint bit 0x100 marks RGB color support.
        return (getHints() & 0x100) != 0;
    }

    /**
     * Constructs a String containing a list of this instance's data fields.
     * @return a String representation of this object
     */
    public String toString() {
        return "[ PageInfo  desc   = " + getDescription()      +
		    	    ", size   = " + getPageSize(null)          +
		    	    ", def    = " + getDefaultExtents()        +
		    	    ", tight  = " + getTightExtents()          +
		    	    ", coords = " + getNumDisplayLists() +
		    	    ", ins    = " + getInsertion()             + "]";
    }
}
