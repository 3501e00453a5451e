package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.Property;
import com.melsanor.core.ViewState;

/**
 * Holds a document's ID, view state, properties and overlays.
 */
class DocumentViewState
{
	/**
	 * Fields are set once in the constructor; no setters exist, so the state changes only by
	 * replacement.
	 */
	private DocID docID;
	private ViewState viewState;
	private Property[] properties;
	private OverlayInfo[] overlays;
	private final VueFrame frame;

	/**
	 * Constructor for creating a document state.
	 *
	 * @param d the <code>DocID</code> for the document
	 * @param vs the <code>ViewState</code> of the document
	 * @param props the document properties
	 * @param ovrs the overlays on the document
	 */
	public DocumentViewState(final VueFrame frame, final DocID d, final ViewState vs, final Property[] props,
			final OverlayInfo[] ovrs)
	{
		super();
		this.frame = frame;
		this.docID = d;
		this.viewState = vs;
		// The arrays are stored as given, so changes the caller makes to them show through the
		// getters.
		this.properties = props;
		this.overlays = ovrs;
	}

	/**
	 * Gets the document ID.
	 *
	 * @return the document ID
	 */
	public DocID getDocID()
	{
		return this.docID;
	}

	/**
	 * Gets the view state.
	 *
	 * @return the view state
	 */
	public ViewState getViewState()
	{
		return this.viewState;
	}

	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public Property[] getProperties()
	{
		return this.properties;
	}

	/**
	 * Gets the overlays.
	 *
	 * @return the overlays
	 */
	public OverlayInfo[] getOverlays()
	{
		return this.overlays;
	}

	/**
	 * Dumps the value of the document and view state.
	 *
	 * @return the document ID and view state
	 */
	public String toString()
	{
		final StringBuffer buf = new StringBuffer();
		// The leading empty string makes the appends start a String; a null ID or view state
		// prints as "null".
		buf.append("").append(this.docID).append(" ").append(this.viewState);
		return buf.toString();
	}
}
