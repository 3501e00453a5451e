/*
 * Serializable record of a document's metadata: names, type, date and size, page count, page
 * ranges, extents, dimensions, colour and overlay counts, tiles, palette, insertion data, custom
 * properties and print settings. It can be filled field by field, copied from another instance or
 * built from a DocumentInfo, and is then refreshed per page by setPageInfo. Range and dimension
 * values are mostly copied on the way in and out, through getters that take an optional object to
 * fill. Arrays, the print table and the insertion object are stored and handed out by reference.
 */
package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

public class PAN_CtlFileInfo implements PAN_InfoConstants, Serializable {

	static final long serialVersionUID = -2956372543153750777L;

	private String               m_fileName;
	private String               m_docName;
	private String               m_description;
	private int                  m_type;
	private long                 m_date;
	private int                  m_fileSize;
	private int                  m_pagesNumber;
	/**
	 * Starts with one empty slot. Slot 0 is the range that setPageInfo, setPageSize(range),
	 * getPageSize() and the logical extents use, so those calls need the array to have at least
	 * one element.
	 */
	private PAN_CtlRange[]       m_pageSizes     = new PAN_CtlRange[1];
	private PAN_CtlRange         m_defaultExtents;
	private PAN_CtlRange         m_coordinates;
	private PAN_CtlDimensions    m_dimensions;
	private short                m_colorDepth;
	private int                  m_hints;
	private int                  m_numOverlays;
	private int                  m_numClips;
	private int                  m_numDisplayLists;
	private double[]             m_tiles;
	private int[]                m_palette;
	private boolean              m_pageEmpty;
	private Ins  m_ins;
	private Property[]           m_customProperties;
	private Hashtable            m_printSettings;
	private boolean              m_fromMetafile;
	private boolean              m_hasRendition  = false;
	private PAN_CtlRange         m_tightExtents;

/* 
	Constructors 
*/
	public PAN_CtlFileInfo() {}

	public PAN_CtlFileInfo(PAN_CtlFileInfo origInfo) {
		m_fileName      = origInfo.getFileName(); 
		m_docName       = origInfo.getDocName();
		m_description   = origInfo.getDescription();
		m_type          = origInfo.getType();
		m_date          = origInfo.getDate();
		m_fileSize      = origInfo.getFileSize();
		m_pagesNumber   = origInfo.getPagesNumber();
		// Page ranges are copied one by one and null slots stay null; a null source array keeps
		// this object's one-slot default.
		PAN_CtlRange[] pageSizes = origInfo.m_pageSizes;
		if (pageSizes != null) {
			m_pageSizes = new PAN_CtlRange[pageSizes.length];
			for (int i = 0; i < m_pageSizes.length; i++)
				if (pageSizes[i] != null)
					m_pageSizes[i] = new PAN_CtlRange(pageSizes[i]);
		}
		// This object's fields are still null here, so each getter builds a fresh range or
		// dimensions object. The default and tight extents and the dimensions come back null when
		// the source has none.
		m_defaultExtents  = origInfo.getDefaultExtents(m_defaultExtents);
		m_coordinates     = origInfo.getCoordinates(m_coordinates);
		m_dimensions      = origInfo.getDimensions(m_dimensions);
		m_tightExtents    = origInfo.getTightExtents(m_tightExtents);
		m_colorDepth      = origInfo.getColorDepth();
		m_hints           = origInfo.getHints();
		m_numOverlays     = origInfo.getNumOverlays();
		m_numClips        = origInfo.getNumClips();
		m_numDisplayLists = origInfo.getNumDisplayLists();
		// Tiles, palette, custom properties and print settings are shared with the source, not
		// copied.
		m_tiles           = origInfo.getTiles();
		m_palette         = origInfo.getPalette();
		m_pageEmpty       = origInfo.isPageEmpty();
		// A source with no insertion leaves the copy with none; otherwise the Ins is copied.
		m_ins             = origInfo.getInsertion() == null ? null : new Ins(origInfo.getInsertion());
		m_customProperties= origInfo.getCustomProperties();
		m_printSettings   = origInfo.getFilePrintSettings();
		m_fromMetafile    = origInfo.isFromMetafile();
		m_hasRendition    = origInfo.containsRendition();
	}

	/**
	 * Takes only the document-level fields; page sizes, extents, counts, palette and print
	 * settings keep their defaults until setPageInfo is called.
	 */
	public PAN_CtlFileInfo(DocumentInfo docInfo) {
		DocumentInfo origInfo = docInfo;
		m_fileName      = origInfo.getFileName();
		m_docName       = origInfo.getDocName();
		m_description   = origInfo.getDescription();
		m_type          = origInfo.getType();
		m_date          = origInfo.getDate();
		m_fileSize      = origInfo.getFileSize();
		m_pagesNumber   = origInfo.getPagesNumber();
		m_hints         = origInfo.getHints();
		m_coordinates   = origInfo.getCoordinates(m_coordinates);
		m_dimensions    = origInfo.getDimensions(m_dimensions);
		// Built even when the document has no insertion; setInsertionInfo then does nothing, and
		// the Ins keeps null points, zero rotation and page 1.
		m_ins           = new Ins(origInfo.getInsertion());
		m_fromMetafile  = origInfo.isFromMetafile();
		m_hasRendition  = origInfo.containsRendition();
	}

	/**
	 * Overwrites the page-level fields from the given page and does nothing for null. Existing
	 * range and dimension objects are passed to the page's getters to be filled, and the page size
	 * goes to slot 0 only.
	 */
	public void setPageInfo(PageInfo pageInfo) {
		if (pageInfo != null) {
			m_description   = pageInfo.getDescription();
			m_pageSizes[0]  = pageInfo.getPageSize(m_pageSizes[0]);
			m_defaultExtents= pageInfo.getDefaultExtents(m_defaultExtents);
			m_tightExtents  = pageInfo.getTightExtents(m_tightExtents);
			m_dimensions    = pageInfo.getDimensions(m_dimensions);
			m_coordinates   = pageInfo.getCoordinates(m_coordinates);
			m_numOverlays   = pageInfo.getNumOverlays();
			m_numClips        = pageInfo.getNumClips();
			m_numDisplayLists = pageInfo.getNumDisplayLists();
			m_hints         = pageInfo.getHints();
			m_colorDepth    = pageInfo.getColorDepth();
			m_pageEmpty     = pageInfo.isEmpty();
			// An existing Ins is updated in place, so any holder of the reference from
			// getInsertion or setInsertion sees the new values.
			if (m_ins == null)
				m_ins = new Ins(pageInfo.getInsertion());
			else
				m_ins.setInsertionInfo(pageInfo.getInsertion());
			m_printSettings   = pageInfo.getFilePrintSettings();
			m_customProperties= pageInfo.getCustomProperties();
			m_fromMetafile    = pageInfo.isFromMetafile();
		}
	}

	public void setFileName(String strFileName) {
		m_fileName = strFileName;
	}
	public String getFileName() {
		return m_fileName;
	}

	public void setDocName(String strDocName) {
		m_docName = strDocName;
	}
	public String getDocName() {
		return m_docName;
	}

	public void setDescription(String strDescription) {
		m_description = strDescription;
	}
	public String getDescription() {
		return m_description;
	}

	public void setType(int fileType) {
		m_type = fileType; 
	}

	public int getType() {
		return m_type; 
	}

	/**
	 * Maps type codes 1 to 6 to names; 0 and any other code, e.g. 7 or -1, give Unknown.
	 */
	public String getTypeString() {
		String s;
		switch (m_type) {
		case 1:
			s = "Raster";
			break;
		case 2:
			s = "Vector";
			break;
		case 3:
			s = "DataBase";
			break;
		case 4:
			s = "Spreadsheet";
			break;
		case 5:
			s = "Document";
			break;
		case 6:
			s = "Archive";
			break;
		case 0:
		default:
			s = "Unknown";
			break;
		}
		return s;
	}

	public void setDate(long fileDate) {
		m_date = fileDate; 
	}
	public long getDate() {
		return m_date; 
	}
	public void setFileSize(int fileSize) {
		m_fileSize = fileSize; 
	}
	public int getFileSize() {
		return m_fileSize; 
	}
	public void setPagesNumber(int pagesNumber) {
		m_pagesNumber = pagesNumber;
	}
	public int getPagesNumber() {
		return m_pagesNumber;
	}
	/**
	 * Stores the caller's array itself; a later setPageSize(range, n) writes into that same array.
	 */
	public void setPageSizes(PAN_CtlRange[] pageSizes) {
		m_pageSizes = pageSizes;
	}
	public void setPageSize(PAN_CtlRange pageSize) {
		// Null clears slot 0. Otherwise the values are copied into the range already in slot 0,
		// creating one if the slot is empty, so the caller's object is never kept.
		if (pageSize == null)
			m_pageSizes[0] = null;
		else {
			if (m_pageSizes[0] == null)
				m_pageSizes[0] = new PAN_CtlRange();
			m_pageSizes[0].setRange(pageSize);
		}
	}
	public void setPageSize(PAN_CtlRange pageSize, int pageNumber) {
		// Stores a copy only for a non-null range and an index inside the array; anything else,
		// e.g. index 3 on a one-slot array, is ignored without error.
		if (pageSize != null && m_pageSizes != null && pageNumber >= 0 && pageNumber < m_pageSizes.length)
			m_pageSizes[pageNumber] = new PAN_CtlRange(pageSize);
	}
	public PAN_CtlRange getPageSize() {
		return getPageSize(null);
	}
	/**
	 * Fills the given range, or a new one when null, from slot 0 and returns it; the no-argument
	 * form therefore always returns a new object.
	 */
	public PAN_CtlRange getPageSize(PAN_CtlRange pageSize) {
		if (pageSize == null)
			pageSize = new PAN_CtlRange();
		pageSize.setRange(m_pageSizes[0]);
		return pageSize;
	}
	public PAN_CtlRange getPageSize(int pageNumber) {
		PAN_CtlRange pageSize = null;
		// Returns a copy of the indexed range, or null for a missing array, an index out of range
		// or an empty slot.
		if (m_pageSizes != null && pageNumber >= 0 && pageNumber < m_pageSizes.length && m_pageSizes[pageNumber] != null)
			pageSize = new PAN_CtlRange(m_pageSizes[pageNumber]);
		return pageSize;
	}
	public void setDefaultExtents(PAN_CtlRange defaultExtents) {
		// The first call stores a copy and later calls overwrite the stored range in place, so the
		// caller's range is never kept. The coordinates and tight extents setters follow the same
		// pattern.
		if (m_defaultExtents == null)
			m_defaultExtents = new PAN_CtlRange(defaultExtents);
		else
			m_defaultExtents.setRange(defaultExtents);
	}
	public PAN_CtlRange getDefaultExtents() {
		return getDefaultExtents(null);
	}
	public PAN_CtlRange getDefaultExtents(PAN_CtlRange defaultExtents) {
		// Returns null while no default extents are set; otherwise copies them into the given
		// range, or a new one, so callers never get the stored object.
		if (m_defaultExtents == null)
			return null;
		if (defaultExtents == null)
			defaultExtents = new PAN_CtlRange();
		defaultExtents.setRange(m_defaultExtents);
		return defaultExtents;
	}
	public void setCoordinates(PAN_CtlRange coordinates) {
		if (m_coordinates == null)
			m_coordinates = new PAN_CtlRange(coordinates);
		else
			m_coordinates.setRange(coordinates);
	}
	public PAN_CtlRange getCoordinates() {
		return getCoordinates(null);
	}
	public PAN_CtlRange getCoordinates(PAN_CtlRange coordinates) {
		if (coordinates == null)
			coordinates = new PAN_CtlRange();
		coordinates.setRange(m_coordinates);
		return coordinates;
	}
	/**
	 * Stores a copy of the given dimensions. getDimensions() likewise returns a fresh copy, while
	 * getDimensions(dims) returns null when none are stored.
	 */
	public void setDimensions(PAN_CtlDimensions dimensions) {
		m_dimensions = new PAN_CtlDimensions(dimensions);
	}
	public PAN_CtlDimensions getDimensions() {
		return new PAN_CtlDimensions(m_dimensions);
	}
	public PAN_CtlDimensions getDimensions(PAN_CtlDimensions dimensions) {
		if (m_dimensions == null)
			return null;
		if (dimensions == null)
			dimensions = new PAN_CtlDimensions();
		dimensions.setDimensions(m_dimensions);
		return dimensions;
	}
	public void setTightExtents(PAN_CtlRange tightExtents) {
		if (m_tightExtents == null)
			m_tightExtents = new PAN_CtlRange(tightExtents);
		else
			m_tightExtents.setRange(tightExtents);
	}
	public PAN_CtlRange getTightExtents() {
		return getTightExtents(null);
	}
	public PAN_CtlRange getTightExtents(PAN_CtlRange tightExtents) {
		if (m_tightExtents == null)
			return null;
		if (tightExtents == null)
			tightExtents = new PAN_CtlRange();
		tightExtents.setRange(m_tightExtents);
		return tightExtents;
	}
	public void setColorDepth(short colorDepth) {
		m_colorDepth = colorDepth;
	}
	public short getColorDepth() {
		return m_colorDepth;
	}
	public void setHints(int hints) {
		m_hints = hints;
	}
	public int getHints() {
		return m_hints;
	}
	public PAN_CtlRange getLogicalExtents() {
		return getLogicalExtents(null);
	}
	/**
	 * Logical extents are the slot-0 page size; the matching setter below ignores its argument.
	 */
	public PAN_CtlRange getLogicalExtents(PAN_CtlRange range) {
		return getPageSize(range);
	}
	public void setLogicalExtents(PAN_CtlRange range) { // unsupported
	}
	public int getNumOverlays() {
		return m_numOverlays;
	}
	public void setNumOverlays(int numOverlays) {
		m_numOverlays = numOverlays;
	}
	public int getNumClips() {
		return m_numClips;
	}
	public void setNumClips(int numClips) {
		m_numClips = numClips;
	}
	public int getNumDisplayLists() {
		return m_numDisplayLists;
	}
	public void setNumDisplayLists(int numDisplayLists) {
		m_numDisplayLists = numDisplayLists;
	}
	/**
	 * Tiles and palette are stored and returned by reference, so changes made through either side
	 * show up in this object.
	 */
	public double[] getTiles() {
		return m_tiles;
	}
	public void setTiles(double[] tiles) {
		m_tiles = tiles;
	}
	public int[] getPalette() {
		return m_palette;
	}
	public void setPalette(int[] palette) {
		m_palette = palette;
	}
	public boolean isPageEmpty() {
		return m_pageEmpty;
	}
	public void setPageEmpty(boolean pageEmpty) {
		m_pageEmpty = pageEmpty;
	}
	/**
	 * Stores the reference itself, unlike the copying constructors.
	 */
	public void setInsertion(Ins insertion) {
		m_ins = insertion;
	}
	public Ins getInsertion() {
		return m_ins;
	}
	public Property[] getCustomProperties() {
		return m_customProperties;
	}
	public void setCustomProperties(Property[] customProperties) {
		m_customProperties = customProperties;
	}
	public Hashtable getFilePrintSettings() {
		return m_printSettings;
	}
	
	public void setFilePrintSettings(Hashtable printSettings) {
		m_printSettings = printSettings;
	}

	public boolean isFromMetafile() {
		return m_fromMetafile;
	}

	public void setFromMetafile(boolean fromMetafile) {
		m_fromMetafile = fromMetafile;
	}

	public boolean containsRendition() {
		return m_hasRendition;
	}

	public void setRendition(boolean hasRendition) {
		m_hasRendition = hasRendition;
	}

	/*
    Ins class encapsulates the information needed to insert an image into a page.
*/
	public static class Ins implements Serializable {
		static final long serialVersionUID = 9121954681966738932L;

		public PAN_CtlPoint offset = null;  // X-Y insertion offset in the units
		public PAN_CtlPoint scale  = null;  // X-Y scale
		public PAN_CtlPoint dpi    = null;  // X-Y DPI resolution

		public double rot          = 0.0D;  // rotation
		public short  flip         = 0;

		public int    units        = 0;

		public short  page         = 1;     // Page number in a multi-page document

		public Ins() {}

		/**
		 * Builds new points with PAN_CtlPoint's copy constructor from the source's points, and
		 * copies rotation, flip, units and page by value.
		 */
		public Ins(Ins ins) {
			offset = new PAN_CtlPoint(ins.offset);
			scale  = new PAN_CtlPoint(ins.scale);
			dpi    = new PAN_CtlPoint(ins.dpi);
			rot    = ins.rot;
			flip   = ins.flip;
			units  = ins.units;
			page   = ins.page;
		}

		public Ins(DocumentInsertionInfo insertionInfo) {
			setInsertionInfo(insertionInfo);
		}

		/**
		 * A null argument changes nothing, so a new Ins keeps its defaults: null points, zero
		 * rotation, flip and units, and page 1.
		 */
		public void setInsertionInfo(DocumentInsertionInfo insertionInfo) {
			DocumentInsertionInfo info = insertionInfo;
			if (info != null) {
				offset = new PAN_CtlPoint(info.offset);
				scale  = new PAN_CtlPoint(info.scale);
				dpi    = new PAN_CtlPoint(info.dpi);
				rot    = info.rot;
				flip   = info.flip;
				units  = info.units;
				page   = info.page;
			}
		}
		
		public void setRot(double rot) {
			this.rot = rot;
		}
	}
}
