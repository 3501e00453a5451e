/*
 * Caches document state read from the remote document control: viewports and their layers, xrefs,
 * blocks, views, line styles, links, spreadsheet dimensions, the current block and view, entity
 * highlights, image-ex values and a 3D configuration. Getters fetch lazily on first use and keep
 * the result. They turn a null reply into an empty array, so a null field means "not fetched yet",
 * and a failed fetch leaves the field null so the next call tries again. init fetches several
 * values in one batched round trip and hands each reply to storeRemoteValue. Setters that call the
 * server update the cache only after that call returns. A deep-copied layer snapshot,
 * initialViewports, is built when viewports are fetched and is realigned after each viewport or
 * layer setter.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlLineStyle;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.ViewState;
import com.melsanor.core.VueRemoteException;

import java.util.Hashtable;
import java.util.Vector;

public class DocumentStateCache implements RemoteMethodConstants {
	private Page loader;

	private PAN_VIEWPORT[] viewports = null; // server view
	/**
	 * Holds copies of the layers, not the live objects, so edits made to the live layers leave
	 * this snapshot unchanged until syncInitialLayers copies them in.
	 */
	private PAN_VIEWPORT[] initialViewports = null; // original server view
	private PAN_LINK[] links = null;
	private PAN_XREF[] xrefs = null;
	private PAN_BLOCK[] blocks = null;
	private PAN_VIEW[] views = null;
	private PAN_Configuration configuration3D = null;
	/**
	 * A separate flag because a null configuration is a valid cached reply; get3DConfiguration
	 * tests this flag, not the field.
	 */
	private boolean configLoaded = false;
	private PAN_CtlLineStyle[] lineStyles = null;
	private int[][] spreadSheetDimensions = null;

	/**
	 * Marks the block as not fetched; getBlock asks the server again on every call while block
	 * equals this value.
	 */
	public static final int NO_BLOCK = -100;
	private int block = NO_BLOCK;
	private ViewState viewState = null;
	private PAN_VIEW view = null;
	/**
	 * Local list of highlights sent through addEntityHighlight, with no duplicates; resetState
	 * does not clear it.
	 */
	private Vector highlights = new Vector();

	/**
	 * Maps an Integer index to its image-ex value; filled by initImageEx, getImageEx and
	 * setImageEx.
	 */
	private Hashtable imageExCache = new Hashtable(4, 0.75f);


	DocumentStateCache(Page newLoader) {
		this.loader = newLoader;
	}
	
	public void init(final String[] methods, final boolean under3D) throws VueRemoteException {
		// A null or empty list makes no server call at all, not even fileEnableModes.
		if (methods == null || methods.length == 0) {
			return;
		}
		
		// One extra slot for the trailing fileEnableModes call, whose reply is not stored; for
		// example, two methods give a batch of three, and only replies 0 and 1 are kept.
		final int batchSize = methods.length + 1;
		final RemoteMethod[] requests = new RemoteMethod[batchSize];
		for (int i = 0; i < methods.length; i++) {
			requests[i] = new RemoteMethod(methods[i], null);
		}
		final Object[] args = new Object[] {new Integer(16777216),
		                                    new Boolean(under3D)};
		
		requests[batchSize - 1] = new RemoteMethod("fileEnableModes", args);
		final Object[] responses = server().batchExec(requests);
		
		// Replies are paired with requests by position, so a count mismatch would assign values to
		// the wrong fields.
		if (responses.length != batchSize) {
			throw new IllegalStateException("Remote methods and return values don't match");
		}
		
		// Only the first methods.length replies are stored, and names that storeRemoteValue does
		// not recognise are dropped.
		for (int i = 0; i < methods.length; i++) {
			storeRemoteValue(methods[i], responses[i]);
		}
	}
	
	/**
	 * Applies the same null-to-empty rule as the lazy getters to batched replies, so a field
	 * filled here is not fetched again later.
	 */
	private void storeRemoteValue(final String method, final Object response) {
		if ("fileGetViewportsState".equals(method)) {
			viewports = (PAN_VIEWPORT[]) response;
			if (viewports == null) {
				viewports = new PAN_VIEWPORT[0];
			}
			// Synchronize Layer.printable with Layer.state
			syncPrintable(viewports);
			// Runs after syncPrintable so the snapshot copies carry the synced printable flags.
			rebuildInitialViewports();
		}
		else if ("fileGetXRefsState".equals(method)) {
			xrefs = (PAN_XREF[]) response;
			if (xrefs == null) {
				xrefs = new PAN_XREF[0];
			}
		}
		else if ("fileGetBlocksNames".equals(method)) {
			blocks = (PAN_BLOCK[]) response;
			if (blocks == null) {
				blocks = new PAN_BLOCK[0];
			}
		}
		else if ("fileGetBlock".equals(method)) {
			// The reply is unboxed directly, so a null reply throws NullPointerException.
			block = ((Integer) response).intValue();
		}
		else if ("fileGetViewsNames".equals(method)) {
			views = (PAN_VIEW[]) response;
			if (views == null) {
				views = new PAN_VIEW[0];
			}
		}
		else if ("fileGetLineStyleTable".equals(method)) {
			lineStyles = (PAN_CtlLineStyle[]) response;
			if (lineStyles == null) {
				lineStyles = new PAN_CtlLineStyle[0];
			}
		}
		else if ("fileGetLinks".equals(method)) {
			links = (PAN_LINK[]) response;
			if (links == null) {
				links = new PAN_LINK[0];
			}
		}
		else if ("fileGetSpreadSheetDimensions".equals(method)) {
			spreadSheetDimensions = (int[][]) response;
			if (spreadSheetDimensions == null) {
				spreadSheetDimensions = new int[0][0];
			}
		}
		else if ("fileGet3DConfiguration".equals(method)) {
			// Stored as is, even when null; configLoaded records that the fetch happened.
			configuration3D = (PAN_Configuration) response;
			configLoaded = true;
		}
	}
	
	public void initImageEx() throws VueRemoteException {
		final RemoteMethod[] requests = new RemoteMethod[] {
			new RemoteMethod("fileGetImageEx", new Object[] {new Integer(1)}),
			new RemoteMethod("fileGetImageEx", new Object[] {new Integer(2)}),
			new RemoteMethod("fileGetImageEx", new Object[] {new Integer(0)})
		};
		
		final Object[] responses = server().batchExec(requests);
		if (responses.length != requests.length) {
			throw new IllegalStateException("Remote methods and return values don't match");
		}
		
		// Replies come back in request order, so responses[0] belongs to index 1 and responses[2]
		// to index 0.
		imageExCache.put(new Integer(1), responses[0]);
		imageExCache.put(new Integer(2), responses[1]);
		imageExCache.put(new Integer(0), responses[2]);
	}

	/**
	 * Resolved through the loader on every call, so after dispose sets loader to null, any method
	 * that reaches the server throws NullPointerException.
	 */
	private final DocumentControl server() {
		return loader.getDocument().getFileControl();
	}

	/**
	 * Clears only viewports, the snapshot, xrefs, blocks, views, block and view; line styles,
	 * links, spreadsheet dimensions, the 3D configuration, highlights, view state and image-ex
	 * values stay cached.
	 */
	void resetState() {
		this.initialViewports = null;
		this.viewports = null;
		this.xrefs = null;
		this.blocks = null;
		this.views = null;
		this.block = NO_BLOCK;
		this.view = null;
	}

	void dispose() {
		resetState();
		loader = null;
	}

	/**
	 * Returns the block names
	 * @return <code>PAN_BLOCK[]</code>
	 * @throws <code>VueRemoteException</code>
	 */
	public PAN_BLOCK[] getBlocksNames() throws VueRemoteException {
		if (blocks == null) {
			try {
				blocks = server().fileGetBlocksNames();
				if (blocks == null) {
					blocks = new PAN_BLOCK[0];
				}
			}
			catch (VueRemoteException remoteException) {
				// Keeps the field in the not-fetched state so the next call retries instead of
				// returning a stale value.
				blocks = null;
				throw remoteException;
			}
		}
		return blocks;
	}


	/**
	 * Returns the view names
	 * @return <code>PAN_VIEW[]</code>
	 * @throws <code>VueRemoteException</code>
	 */
	public PAN_VIEW[] getViewNames() throws VueRemoteException {
		if (views == null) {
			try {
				views = server().fileGetViewsNames();
				if (views == null) {
					views = new PAN_VIEW[0];
				}
			}
			catch (VueRemoteException remoteException) {
				views = null;
				throw remoteException;
			}
		}
		return views;
	}

	public PAN_VIEWPORT[] getInitialViewportsState() throws VueRemoteException {
		// The snapshot exists only after viewports have been fetched here or through init; if
		// setViewportsState filled viewports first, this returns null, because the fetch is
		// skipped.
		if (viewports == null) getViewportsState();
		return initialViewports;
	}

	public PAN_VIEWPORT[] getViewportsState() throws VueRemoteException {
		if (viewports == null) {
			try {
				viewports = server().fileGetViewportsState();
				if (viewports == null) {
					viewports = new PAN_VIEWPORT[0];
				}

				//Synchronize Layer.printable with Layer.state
				syncPrintable(viewports);
				rebuildInitialViewports();
			}
			catch (VueRemoteException remoteException) {
				this.viewports = null;
				throw remoteException;
			}
		}
		return viewports;
	}

	/**
	 * A layer counts as printable exactly when its state is nonzero (state 0 gives false). The
	 * layer objects are changed in place, and only when the flag differs.
	 */
	private void syncPrintable(PAN_VIEWPORT[] viewports) {
		if (viewports == null || viewports.length == 0) return;

		for (int i = 0; i < viewports.length; i++) {
			PAN_LAYER[] layers = viewports[i].getLayers();
			if (layers != null) {
				for (int j = 0; j < layers.length; j++) {
					boolean printable = layers[j].getState() != 0;
					if (printable != layers[j].isPrintable()) {
						layers[j].setPrintable(printable);
					}
				}
			}
		}
	}

	public PAN_LAYER[] getInitialLayersState() throws VueRemoteException {
		PAN_VIEWPORT[] viewports = getInitialViewportsState();
		// Only the first viewport's layers are reported; null when there is no viewport or the
		// first one is null.
		if (viewports == null || viewports.length == 0 || viewports[0] == null) return null;
		return viewports[0].getLayers();
	}

	public PAN_LAYER[] getLayersState() throws VueRemoteException {
		PAN_VIEWPORT[] viewports = getViewportsState();
		// Same rule as getInitialLayersState, read from the live viewports.
		if (viewports == null || viewports.length == 0 || viewports[0] == null) return null;
		return viewports[0].getLayers();
	}

	public PAN_XREF[] getXRefsState() throws VueRemoteException {
		if (xrefs == null) {
			try {
				xrefs = server().fileGetXRefsState();
				if (xrefs == null) {
					xrefs = new PAN_XREF[0];
				}
			}
			catch (VueRemoteException remoteException) {
				xrefs = null;
				throw remoteException;
			}
		}
		return xrefs;
	}

	public PAN_VIEW getView() throws VueRemoteException {
		// A null reply is not normalised, so a null view is fetched again on every call.
		if (view == null) {
			try {
				view = server().fileGetView();
			}
			catch (VueRemoteException remoteException) {
				view = null;
				throw remoteException;
			}
		}
		return view;
	}

	public int getBlock() throws VueRemoteException {
		if (block == NO_BLOCK) {
			try {
				block = server().fileGetBlock();
			}
			catch (VueRemoteException remoteException) {
				block = NO_BLOCK;
				throw remoteException;
			}
		}
		return block;
	}

	public Vector getHighlights() {
		return highlights;
	}

	public long getImageEx(int index) throws VueRemoteException {
		// A cached entry is returned at once; on a miss the value is fetched and cached, so a
		// later call with that index needs no server call.
		Long value = (Long) imageExCache.get(new Integer(index));
		if (value != null) return value.longValue();

		long ret = server().fileGetImageEx(index);
		imageExCache.put(new Integer(index), new Long(ret));
		return ret;
	}

	public void setViewportsState(PAN_VIEWPORT[] viewports) throws VueRemoteException {
		// The caller's array replaces the cache without syncPrintable or null-to-empty handling;
		// the snapshot is then refilled with copies of the new layers.
		server().fileSetViewportsState(viewports);

		this.viewports = viewports;
		syncInitialLayers();
	}

	public void setLayersState(PAN_LAYER[] layers) throws VueRemoteException {
		server().fileSetLayersState(layers);

		if (this.viewports != null) {
			// Every non-null cached viewport receives the same layers array, so they share it
			// afterwards.
			for (int i = 0; i < this.viewports.length; i++) {
				if (this.viewports[i] != null) {
					this.viewports[i].setLayers(layers);
				}
			}
		}
		syncInitialLayers();
	}

	public void setXRefsState(PAN_XREF[] xrefs) throws VueRemoteException {
		server().fileSetXRefsState(xrefs);
		this.xrefs = xrefs;
	}

	public void setBlock(int block) throws VueRemoteException {
		server().fileSetBlock(block);
		this.block = block;
	}

	public void addEntityHighlight(PAN_CtlShowEntity[] highlights) throws VueRemoteException {
		PAN_CtlShowEntity highlight;

		try {
			// The server call comes first, so on failure the local list is left unchanged.
			server().fileAddEntityHighlight(highlights);

			for (int i = 0; i < highlights.length; i++) {
				highlight = highlights[i];

				//Remove the highlight first so it is not stored twice.
				this.highlights.removeElement(highlight);
				this.highlights.addElement(highlight);
			}
		}
		catch (VueRemoteException remoteException) {
			throw remoteException;
		}
	}

	public void removeEntityHighlight(PAN_CtlShowEntity[] highlights) throws VueRemoteException {
		try {
			// Local entries are removed only after the server accepts the removal.
			server().fileRemoveEntityHighlight(highlights);

			for (int i = 0; i < highlights.length; i++) {
				this.highlights.removeElement(highlights[i]);
			}
		}
		catch (VueRemoteException remoteException) {
			throw remoteException;
		}
	}

	public void clearEntityHighlight() throws VueRemoteException {
		server().fileClearEntityHighlight();
		this.highlights.removeAllElements();
	}

	public void setView(PAN_VIEW view, int viewHints) throws VueRemoteException {
		server().fileSetView(view, viewHints);
		this.view = view;
	}

	public void setImageEx(int index, long value) throws VueRemoteException {
		server().fileSetImageEx(index, value);
		imageExCache.put(new Integer(index), new Long(value));
	}

	public PAN_CtlLineStyle[] getLineStyleTable() throws VueRemoteException {
		if (lineStyles == null) {
			try {
				lineStyles = server().fileGetLineStyleTable();
				if (lineStyles == null) {
					lineStyles = new PAN_CtlLineStyle[0];
				}
			}
			catch (VueRemoteException remoteException) {
				lineStyles = null;
				throw remoteException;
			}
		}
		return lineStyles;
	}

	public PAN_LINK[] getLinks() throws VueRemoteException {
		if (links == null) {
			try {
				links = server().fileGetLinks();
				if (links == null) {
					links = new PAN_LINK[0];
				}
			}
			catch (VueRemoteException remoteException) {
				links = null;
				throw remoteException;
			}
		}
		return links;
	}

	public int[][] getSpreadSheetDimensions() throws VueRemoteException {
		if (spreadSheetDimensions == null) {
			try {
				spreadSheetDimensions = server().fileGetSpreadSheetDimensions();
				if (spreadSheetDimensions == null) {
					spreadSheetDimensions = new int[0][0];
				}
			}
			catch (VueRemoteException remoteException) {
				spreadSheetDimensions = null;
				throw remoteException;
			}
		}
		return spreadSheetDimensions;
	}

	/**
	 * Builds a fresh viewport for each live one holding copy-constructed layers; the snapshot
	 * viewports carry only layers. Null layer entries stay null.
	 */
	private void rebuildInitialViewports() {
		initialViewports = null;
		if (viewports != null) {

			// Mirror "viewports" 
			initialViewports = new PAN_VIEWPORT[viewports.length];

			for (int i = 0; i < viewports.length; i++) {
				PAN_LAYER[] viewportLayers = viewports[i].getLayers();
				PAN_LAYER[] layers = null;

				if (viewportLayers != null) {
					layers = new PAN_LAYER[viewportLayers.length];
					for (int j = 0; j < viewportLayers.length; j++) {
						layers[j] = viewportLayers[j] == null ? null : new PAN_LAYER(viewportLayers[j]);
					}
				}

				// Mirror viewport[i] 
				initialViewports[i] = new PAN_VIEWPORT();
				initialViewports[i].setLayers(layers);
			}
		}
	}

	/**
	 * Refills each snapshot viewport with copies of the live layers, kept in the snapshot's own
	 * name order. Nothing happens when either array is missing or their lengths differ, and a
	 * viewport is skipped when its layer counts differ.
	 */
	private void syncInitialLayers() {
		PAN_VIEWPORT[] iViewports = this.initialViewports;
		PAN_VIEWPORT[] viewports  = this.viewports;

		if (iViewports == null  ||  viewports == null  ||  iViewports.length != viewports.length) {
			return;
		}

		for (int x = 0; x < iViewports.length; x++) {
			PAN_LAYER[] iLayers = iViewports[x].getLayers();
			PAN_LAYER[] layers = viewports[x].getLayers();

			if (iLayers != null  &&  layers != null  &&  iLayers.length == layers.length) {

				PAN_LAYER[] newLayers = new PAN_LAYER[iLayers.length];

				// For slot y the search starts at the same index y and then tries earlier indexes.
				// For example, snapshot [A,B] and live [B,A]: slot 0 finds A at 1 and slot 1 finds
				// B at 0, giving [A,B] with live values. A name found nowhere leaves null.
				for (int y = 0; y < iLayers.length; y++) {
					for (int z = y; z < layers.length; z++) {
						if (iLayers[y].getName().equals(layers[z].getName())) {
							newLayers[y] = new PAN_LAYER(layers[z]);
							break;
						}
					}
					for (int z = 0; z < y; z++) {
						if (iLayers[y].getName().equals(layers[z].getName())) {
							newLayers[y] = new PAN_LAYER(layers[z]);
							break;
						}
					}
				}
				iViewports[x] = new PAN_VIEWPORT();
				iViewports[x].setLayers(newLayers);
			}
		}
	}

	public ViewState getViewState() {
		return viewState;
	}

	public void setViewState(final ViewState viewState) {
		this.viewState = viewState;
	}
	
	public void set3DConfiguration(final PAN_Configuration config) {
		// The loaded flag is not set, so if no fetch has happened yet, the next get3DConfiguration
		// overwrites this value with the server's.
		configuration3D = config;
	}

	public PAN_Configuration get3DConfiguration() throws VueRemoteException {
		if (!configLoaded) {
			try {
				configuration3D = server().fileGet3DConfiguration();
				configLoaded = true;
			} catch (final VueRemoteException t) {
				throw t;
			}
		}
		
		return configuration3D;
	}
}
