/*
 * Mutable set of rendering parameters that callers fill through setters and pass to DisplayList
 * methods. Besides plain values it keeps derived state: a default palette built on first use, a
 * per-argb cache of nearest palette indices that feeds the scale lookup, and a map from source to
 * target layer positions built on the first getLayerIndex call. The viewport setters store copies,
 * setSourceViewports discards the layer map, and the option checks backed by configuration need
 * setConfiguration to have been called first.
 */
package com.melsanor.cmf;

import com.melsanor.common.Configuration;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.util.EntityHandle;
import com.melsanor.util.Interruptable;
import com.melsanor.util.LongHashtable;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Vector;

public final class RenderState {

	private boolean selected = false;
	private boolean highlighted = false;

	private Color foreground = null;
	private Color background = null;

	private Vector entities = null;
	private PAN_XREF xrefs[] = null;
	private PAN_VIEWPORT sourceViewports[] = null;
	private PAN_VIEWPORT targetViewports[] = null;
	private int count = 0;
	private int mode = 0;

	/**
	 * Built lazily by getLayerIndex to translate source layer positions into target layer
	 * positions; setSourceViewports sets it back to null so the next call rebuilds it.
	 */
	private int layerIndexMap[] = null;

	private boolean hideLayers = false;
	private boolean comparable = false;

	/**
	 * When null or empty, ids are compared and returned unchanged; otherwise only ids present as
	 * keys take part, as idsMatch and mapId show.
	 */
	private LongHashtable idMap = null;
	private Configuration configuration = null;
	private Vec2DShowEntity showEntities[] = null;

	/**
	 * Per-index scale factors read by getScaleOrDefault; a negative entry means the caller's
	 * default is used.
	 */
	private double scales[] = null;
	/**
	 * Consulted by getScaleOrDefault only when scales gives no answer, and indexed by the default
	 * value itself.
	 */
	private double weights[] = null;

	/**
	 * Set by setColorPalette or built by getColorPalette on first use; each entry holds red in
	 * bits 16-23, green in 8-15 and blue in 0-7.
	 */
	private int colorPalette[] = null;
	private boolean useNearestColor = true;

	/**
	 * Keyed by the full argb value, so two colors that differ only in alpha get separate entries.
	 */
	private Hashtable colorCache = null;

	/**
	 * Indexed by the type that EntityHandle.getType extracts from a handle; null means every type
	 * is visible.
	 */
	private boolean typeVisibility[] = null;

	private boolean typeLocks[] = null;

	private PAN_LINK links[] = null;

	private int depth = 0;

	private ImageObserver imageObserver = null;

	private Object userObject = null;

	private Image image = null;

	private boolean enabled = true;

	private PAN_Rectangle bounds = null;

	private Interruptable interruptable = null;

	private IntArrayListener arrayCallback = null;

	private ProgressListener hook = null;

	public Color getForeground() {
		return foreground;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public boolean isHideLayers() {
		return hideLayers;
	}

	public void setHideLayers(boolean hideLayers) {
		this.hideLayers = hideLayers;
	}

	public boolean isComparable() {
		return comparable;
	}

	public void setComparable(boolean comparable) {
		this.comparable = comparable;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public Vector getEntities() {
		return entities;
	}

	public void setEntities(Vector entities) {
		this.entities = entities;
	}

	public Vec2DShowEntity[] getShowEntities() {
		return showEntities;
	}

	public void setShowEntities(Vec2DShowEntity showEntities[]) {
		this.showEntities = showEntities;
	}

	private PAN_XREF[] getXrefs() {
		return xrefs;
	}

	/**
	 * Returns null instead of throwing when no xrefs are set or xid falls outside the array.
	 */
	public PAN_XREF getXref(int xid) {
		PAN_XREF xref = null;
		PAN_XREF xrefs[] = getXrefs();
		if (xrefs != null && xid >= 0 && xid < xrefs.length) {
			xref = xrefs[xid];
		}
		return xref;
	}

	public void setXrefs(PAN_XREF[] xrefs) {
		this.xrefs = xrefs;
	}

	/**
	 * Expects targetViewports to have been set; returns null for an out-of-range xid or layer, or
	 * for a viewport slot left null by copyViewports.
	 */
	public PAN_LAYER getLayer(int xid, int layer) {
		PAN_LAYER retval = null;
		if (xid >= 0 && xid < targetViewports.length && targetViewports[xid] != null) {
			PAN_LAYER[] layers = this.targetViewports[xid].getLayers();
			if (layer >= 0 && layer < layers.length) {
				retval = layers[layer];
			}
		}
		return retval;
	}

	/**
	 * The map is built from the source layers of the first xid this is called with and is reused
	 * for every later xid until setSourceViewports clears it. Building it needs
	 * targetViewports[xid] to exist. Returns Integer.MAX_VALUE when there are no source layers or
	 * layer is out of range. Example: source ids 7,9 and target ids 9,7 give the map [1,0], so
	 * source layer 0 resolves to target position 1.
	 */
	public int getLayerIndex(int xid, int layer) {
		int map[] = this.layerIndexMap;

		if (map == null) {
			PAN_LAYER srclayers[] = getSourceLayers(xid);
			PAN_LAYER toplayers[] = this.targetViewports[xid].getLayers();
			if (srclayers != null) {
				// Build a map that translates source layer order into
				// target layer
				// order
				map = new int[srclayers.length];
				this.layerIndexMap = map;
				for (int i = 0; i < srclayers.length; i++) {
					// A source layer id with no match in the target resolves to index 0, so
					// several layers can map to target index 0.
					map[i] = this.findLayerIndex(toplayers, (int) srclayers[i].getID());
				}
			}
		}
		if (map != null && layer >= 0 && layer < map.length) {
			return map[layer];
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns the first match, so duplicate IDs in the target resolve to the lowest position.
	 */
	private int findLayerIndex(PAN_LAYER[] layers, int layerid) {
		int result = 0;
		for (int i = 0; i < layers.length; i++) {
			if (layers[i].getID() == layerid) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Null when source viewports are unset, xid is out of range, or that slot is null.
	 */
	private PAN_LAYER[] getSourceLayers(int xid) {
		PAN_LAYER srclayers[] = null;
		if (this.sourceViewports != null && xid >= 0 && xid < this.sourceViewports.length && sourceViewports[xid] != null) {
			srclayers = this.sourceViewports[xid].getLayers();
		}
		return srclayers;
	}

	/**
	 * Without a usable id map this is plain equality. With one, both ids must be keys and their
	 * mapped values must compare equal with ==; an id missing from the map never matches, so
	 * idsMatch(8,8) is false when 8 is not a key.
	 */
	public boolean idsMatch(int id1, int id2) {
		LongHashtable idmap = this.idMap;
		if (idmap == null || idmap.size() == 0) {
			return (id1 == id2);
		}
		boolean value1 = idmap.containsKey(id1);
		boolean value2 = idmap.containsKey(id2);
		if (value1 && value2) {
			return (idmap.get(id1) == idmap.get(id2));
		}
		return false;
	}

	public void setIdMap(LongHashtable idMap) {
		this.idMap = idMap;
	}

	/**
	 * Returns id1 unchanged when no non-empty map is set, -1 when id1 is not a key, and otherwise
	 * its mapped value narrowed to int.
	 */
	public int mapId(int id1) {
		int retval = id1;
		LongHashtable idmap = this.idMap;
		if (idmap != null && idmap.size() != 0) {
			if (!idmap.containsKey(id1)) {
				retval = -1;
			} else {
				retval = (int) this.idMap.get(id1);
			}
		}
		return retval;
	}

	/**
	 * Stores a copy made by copyViewports; layerIndexMap is left as it is.
	 */
	public void setTargetViewports(PAN_VIEWPORT[] targetViewports) {
		this.targetViewports = copyViewports(targetViewports);
	}

	/**
	 * Clears layerIndexMap first so that getLayerIndex rebuilds it against the new source layers.
	 */
	public void setSourceViewports(PAN_VIEWPORT[] sourceViewports) {
		this.layerIndexMap = null;
		this.sourceViewports = copyViewports(sourceViewports);
	}

	/**
	 * Builds new arrays and viewports, and new layers through the PAN_LAYER constructor that takes
	 * a layer, so the stored arrays are not the caller's. A viewport whose getLayers returns null
	 * leaves a null slot, and a null element in the input throws NullPointerException.
	 */
	private PAN_VIEWPORT[] copyViewports(PAN_VIEWPORT[] viewports) {
		PAN_VIEWPORT retval[] = null;
		if (viewports != null) {
			retval = new PAN_VIEWPORT[viewports.length];
			for (int i = 0; i < viewports.length; i++) {
				PAN_LAYER[] layers = viewports[i].getLayers();
				if (layers != null) {
					PAN_LAYER tlayers[] = new PAN_LAYER[layers.length];
					retval[i] = new PAN_VIEWPORT(tlayers);
					for (int j = 0; j < tlayers.length; j++) {
						tlayers[j] = new PAN_LAYER(layers[j]);
					}
				}
			}
		}
		return retval;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return this.mode;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * This check and the ones below delegate to configuration, which must be set through
	 * setConfiguration first.
	 */
	public boolean isOptionEnabled(int option) {
		return configuration.isOptionEnabled(option);
	}

	public boolean isAllOptionsEnabled() {
		return configuration.isOptionEnabled(0x7f);
	}

	public boolean isTextEnabled() {
		return configuration.isTextEnabled();
	}

	public boolean isFontEnabled() {
		return configuration.isFontEnabled();
	}

	public boolean isDimensionsEnabled() {
		return configuration.isDimensionsEnabled();
	}

	public boolean isFillingEnabled() {
		return configuration.isFillingEnabled();
	}

	public boolean isLinestyleEnabled() {
		return configuration.isLinestyleEnabled();
	}

	public boolean isLineWeightEnabled() {
		return configuration.isLineWeightEnabled();
	}

	public boolean isXRefsEnabled() {
		return configuration.isXRefsEnabled();
	}

	public double[] getScales() {
		return scales;
	}

	public void setScales(double scales[]) {
		this.scales = scales;
	}

	public void setWeights(double weights[]) {
		this.weights = weights;
	}

	public double[] getWeights() {
		return weights;
	}

	/**
	 * Builds the default palette on first use when none was set; setColorPalette(null) makes the
	 * next call rebuild it.
	 */
	public int[] getColorPalette() {
		if (this.colorPalette == null) {
			this.colorPalette = buildColorPalette();
		}
		return this.colorPalette;
	}

	public void setColorPalette(int colorPalette[]) {
		this.colorPalette = colorPalette;
	}

	/**
	 * Returns the palette index whose RGB is closest by squared Euclidean distance, ignoring
	 * alpha. Ties keep the lower index because only a strictly smaller distance replaces the best.
	 * Example with the default palette: 0xFF0000 has no exact entry, and index 192, 0xC00000, wins
	 * at a distance of 63*63 = 3969.
	 */
	public int findNearestColorIndex(int argb) {
		int bestIndex;

		// On the first call the lookup is skipped because the cache has only just been created.
		if (this.colorCache == null) {
			colorCache = new Hashtable();
		} else {
			Integer retval = (Integer) colorCache.get(new Integer(argb));
			if (retval != null) {
				return retval.intValue();
			}
		}

		// Only the low 24 bits take part; the alpha byte is dropped here.
		int red = (argb >> 16) & 0xff;
		int grn = (argb >> 8) & 0xff;
		int blu = (argb) & 0xff;

		// Starts at the largest possible squared distance, 3*255*255 = 195075, so a color exactly
		// that far from every entry leaves index 0.
		int bestDistance = 0xff * 0xff * 3;

		bestIndex = 0;

		int palette[] = this.getColorPalette();

		for (int i = 0; i < palette.length; i++) {
			if ((palette[i] & 0xffffff) == (argb & 0xffffff)) {
				// Found exact match (ignoring alpha) so we
				// don't have to search any further
				bestIndex = i;
				break;
			}
			int dr = ((palette[i] >> 16) & 0xff) - red;
			int dg = ((palette[i] >> 8) & 0xff) - grn;
			int db = ((palette[i]) & 0xff) - blu;
			int distance = ((dr * dr) + (dg * dg) + (db * db));
			if (distance < bestDistance) {
				bestDistance = distance;
				bestIndex = i;
			}
		}
		// Caches the result for this exact argb, alpha included.
		colorCache.put(new Integer(argb), new Integer(bestIndex));
		return bestIndex;
	}

	public double getScale(int argb) {
		return getScaleOrDefault(argb, 1.0);
	}

	/**
	 * Looks up scales first, by nearest palette index, or by the raw argb when useNearestColor is
	 * false; a negative entry yields defvalue. If scales is null or the index is out of range,
	 * weights is tried with defvalue as its index when defvalue is a whole number below
	 * weights.length. Example: with scales null and weights {0.1, 0.25}, a defvalue of 1.0 returns
	 * 0.25 and a defvalue of 1.5 returns 1.5.
	 */
	public double getScaleOrDefault(int argb, double defvalue) {
		if (scales != null) {
			int index = (isUseNearestColor()) ? findNearestColorIndex(argb) : argb;
			if (index >= 0 && index < scales.length) {
				double scale = scales[index];
				if (scale >= 0) {
					return scale;
				}
				return defvalue;
			}
		}
		if (weights != null) {
			int weight = (int) defvalue;
			if (weight == defvalue && weight < weights.length) {
				return weights[weight];
			}
		}
		return defvalue;
	}

	public void setUseNearestColor(boolean useNearestColor) {
		this.useNearestColor = useNearestColor;
	}

	public boolean isUseNearestColor() {
		return this.useNearestColor;
	}

	/**
	 * Steps blue by 0x20, carrying into green by 0x20 and red by 0x40 on overflow of each
	 * byte. Blue and green are kept to one byte, so they wrap to 0 and carry. For example, at
	 * i=8, blu is 0 and grn is 0x20.
	 */
	private int[] buildColorPalette() {
		// Its length comes from RenderFlags.PALETTE_SIZE, while the white entry below is written
		// at a fixed index of 255.
		int palette[] = new int[RenderFlags.PALETTE_SIZE];
		int blu = 0;
		int grn = 0;
		int red = 0;
		for (int i = 0; i < palette.length; i++) {
			palette[i] = (red << 16) | (grn << 8) | blu;
			blu = (blu + 0x20) & 0xff;
			if (blu == 0) {
				grn = (grn + 0x20) & 0xff;
				if (grn == 0) {
					// Red is not masked: it reaches 0xC0 at i=192 and steps to 0x100 only after
					// the last entry is written, so it never reaches the alpha byte.
					red += 0x40;
				}
			}
		}
		palette[255] = 0xffffff; // last entry is forced to white
		return palette;
	}

	/**
	 * Defaults to visible when no visibility array is set or the handle's type lies outside it.
	 */
	public boolean isTypeVisible(int handle) {
		boolean visibility[] = getTypeVisibility();
		if (visibility != null) {
			int type = EntityHandle.getType(handle);
			if (type >= 0 && type < visibility.length) {
				return visibility[type];
			}
		}
		return true;
	}

	public void setTypeVisibility(boolean visibility[]) {
		typeVisibility = visibility;
	}

	private boolean[] getTypeVisibility() {
		return typeVisibility;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getDepth() {
		return this.depth;
	}

	public final void setImageObserver(ImageObserver observer) {
		this.imageObserver = observer;
	}

	public final ImageObserver getImageObserver() {
		return this.imageObserver;
	}

	public final void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public final Object getUserObject() {
		return this.userObject;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final Image getImage() {
		return this.image;
	}

	public final void setTypeLocks(boolean locks[]) {
		this.typeLocks = locks;
	}

	public boolean[] getTypeLocks() {
		return this.typeLocks;
	}

	public void setLinks(PAN_LINK[] links) {
		this.links = links;
	}

	public PAN_LINK[] getLinks() {
		return links;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public PAN_Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(PAN_Rectangle bounds) {
		this.bounds = bounds;
	}

	public void setInterruptable(Interruptable interruptable) {
		this.interruptable = interruptable;
	}

	public Interruptable getInterruptable() {
		return interruptable;
	}

	public void setArrayCallback(IntArrayListener arrayCallback) {
		this.arrayCallback = arrayCallback;
	}

	public IntArrayListener getArrayCallback() {
		return arrayCallback;
	}

	public void setHook(ProgressListener hook) {
		this.hook = hook;
	}

	public ProgressListener getHook() {
		return this.hook;
	}

	/**
	 * Returns false whenever either state is not comparable or layers are hidden. Note that
	 * differing viewports make it return false.
	 */
	public boolean isEquivalentTo(RenderState state) {
		// Only this state's comparable and hideLayers flags are checked, not the argument's. After
		// them, xref IDs, count, and the ID, color and state of every layer in the source and
		// target viewports must match; mode, colors, scales, weights and palette are not compared.
		if (!comparable) {
			return false;
		}

		if (hideLayers) {
			return false;
		}

		if (!xrefsEqual(this.xrefs, state.xrefs)) {
			return false;
		}

		if (this.count != state.count) {
			return false;
		}

		if (!viewportsEqual(this.sourceViewports, state.sourceViewports) || !viewportsEqual(this.targetViewports, state.targetViewports)) {
			return false;
		}
		return true;
	}

	/**
	 * Two null arrays are equal; otherwise the lengths must match and elements are compared in
	 * order by getID only.
	 */
	private boolean xrefsEqual(PAN_XREF[] xr1, PAN_XREF[] xr2) {
		boolean retval = true;
		if (xr1 == null && xr2 == null) {
			retval = true;
		} else if (xr1 == null || xr2 == null || xr1.length != xr2.length) {
			retval = false;
		} else {
			for (int i = 0; i < xr1.length; i++) {
				if (xr1[i].getID() != xr2[i].getID()) {
					retval = false;
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Uses the same null and length rules as xrefsEqual, comparing position by position through
	 * viewportEqual.
	 */
	private boolean viewportsEqual(PAN_VIEWPORT[] vp1, PAN_VIEWPORT[] vp2) {
		boolean retval = true;
		if (vp1 == null && vp2 == null) {
			retval = true;
		} else if (vp1 == null || vp2 == null || vp1.length != vp2.length) {
			retval = false;
		} else {
			for (int i = 0; i < vp1.length; i++) {
				if (!viewportEqual(vp1[i], vp2[i])) {
					retval = false;
					break;
				}
			}
		}
		return retval;
	}

	private boolean viewportEqual(PAN_VIEWPORT vp1, PAN_VIEWPORT vp2) {
		boolean retval = true;
		if (vp1 == null && vp2 == null) {
			retval = true;
		} else if (vp1 == null || vp2 == null) {
			retval = false;
		} else {
			retval = layersEqual(vp1.getLayers(), vp2.getLayers());
		}
		return retval;
	}

	/**
	 * Layers are equal position by position when ID, color and state all match, so the same layers
	 * in another order compare unequal.
	 */
	private boolean layersEqual(PAN_LAYER lay1[], PAN_LAYER lay2[]) {
		boolean retval = true;
		if (lay1 == null && lay2 == null) {
			retval = true;
		} else if (lay1 == null || lay2 == null || lay1.length != lay2.length) {
			retval = false;
		} else {
			for (int i = 0; i < lay1.length; i++) {
				if (lay1[i].getID() != lay2[i].getID() || lay1[i].getColor() != lay2[i].getColor() || lay1[i].getState() != lay2[i].getState()) {
					retval = false;
					break;
				}
			}
		}
		return retval;
	}
}
