/*
 * Builds hot spots for a 3D page by looking up a named entity-definition attribute, searching the
 * model for entities carrying it, and grouping one spot per entity under that entity's normalized
 * attribute value. Attribute values and lookup keys both pass through formatValue, so an entity's
 * value and a caller's key compare as equal strings. Picking ray-traces through a SnapTool cached
 * in the caller's aux map, then climbs parents to the first entity that owns a spot. Drawing works
 * by setting the graphics field for the length of outputHotSpot, during which the highlight
 * renderer calls back into the Faceter methods here to draw outlines.
 */
package com.melsanor.vueframe.hotspot;

import com.melsanor.core.CompareState;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.common.VueModel2;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.search.SearchFilter;
import com.melsanor.util.Util;
import com.melsanor.util.PhysicalValue;
import com.melsanor.vuebean.Vue3DController;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

class AttributeHotSpots
	extends HotSpotLayer implements Faceter {
	static final String attributeNameKey = "DEFINITION_ATTRIB_NAME";
	static final String attributeValueKey = "DEFINITION_ATTRIB_VALUE";
	private static final String entityIdKey = "HOTSPOT_ENTITY_ID";
	private final HashMap highlights = new HashMap();
	private Graphics graphics = null;

	public AttributeHotSpots(HotSpotManager manager, String inName, Hashtable inProps) {
		super(manager, inName, inProps);
	}

	public String getAttributeName() {
		return (String) getProperties().get(attributeNameKey);
	}

	public String getAttributeValue() {
		return (String) getProperties().get(attributeValueKey);
	}

	@Override
	public boolean isMatchCase() {
		return Boolean.valueOf((String) getProperties().get("DEFINITION_MATCHCASE"));
	}

	public String getAttributeLabel() {
		VueEntityDefinitionAttribute da = findDefinitionAttribute(getAttributeName());
		return da != null ? da.getName() : getAttributeName();
	}

	public byte getAttributeType() {
		VueEntityDefinitionAttribute da = findDefinitionAttribute(getAttributeName());
		return da != null ? da.getType() : 0;
	}

	private String getEntityValue(VueEntity e) {
		Object oval = e.getEntityAttributes().getEffectiveAttribute(getAttributeLabel());
		return formatValue(getAttributeType(), oval, true);
	}

	/**
	 * inFormattingFirstEntity is true when the value comes from an entity attribute and false when
	 * it is a lookup key, so only entity-stored integer colors pass through Util.winToJRGB; a key
	 * is expected to hold the already converted integer.
	 */
	private String formatValue(byte inAttributeType, Object inAttributeValue, boolean inFormattingFirstEntity) {
		// Color attributes are normalized to their RGB integer
		if (inAttributeType == 19) {
			if (inAttributeValue == null) {
				return null;
			} else if (inAttributeValue instanceof Color) {
				return Integer.toString(((Color) inAttributeValue).getRGB());
			} else if (inAttributeValue instanceof Integer) {
				int rgb = ((Integer) inAttributeValue).intValue();
				if (inFormattingFirstEntity) {
					rgb = Util.winToJRGB(rgb);
				}
				return Integer.toString(rgb);
			} else {
				Color color = parseColor(inAttributeValue.toString().trim());
				return color != null ? Integer.toString(color.getRGB()) : null;
			}
		}
		// Boolean attributes are normalized to "1" or "0"
		if (inAttributeType == 11) {
			boolean flag = false;
			if (inAttributeValue == null) {
				// A missing boolean falls back to whether the attribute is predefined, so entities
				// lacking the value still fall into the "1" or "0" group.
				flag = isPredefinedValue();
			} else if (inAttributeValue instanceof Boolean) {
				flag = ((Boolean) inAttributeValue).booleanValue();
			} else if (inAttributeValue instanceof Integer) {
				flag = ((Integer) inAttributeValue).intValue() == 1;
			} else if (inAttributeValue instanceof String) {
				String vs = ((String) inAttributeValue).trim();
				flag = vs.equalsIgnoreCase("1") || vs.equalsIgnoreCase("true") || vs.equalsIgnoreCase("t");
			}
			return flag ? "1" : "0";
		}
		if (inAttributeValue != null) {
			VueEntityDefinitionAttribute attr = findDefinitionAttribute(getAttributeName());
			// Physical values are reduced to their bare numeric value, so the group key leaves out
			// whatever else the object's toString would add.
			if ((attr != null) && (attr.isPhysical()) && ((inAttributeValue instanceof PhysicalValue))) {
				return "" + ((PhysicalValue) inAttributeValue).getValue();
			}
		}
		return inAttributeValue != null ? inAttributeValue.toString() : null;
	}

	@Override
	void resetLayer() {
		super.resetLayer();
	}

	@Override
	boolean is3DPage() {
		return getPage().is3dPage();
	}

	@Override
	void refreshHotSpots() {
		// Spots are built at most once per populated state and only after the page has loaded; the
		// layer is marked refreshed even when no matching definition attribute exists, so
		// populateSpots runs only when one does.
		if ((!isPopulated()) && (is3DPage())) {
			if (getPage().isPageLoaded()) {
				if (hasDefinitionAttribute()) {
					populateSpots();
				}
				markRefreshed(true);
			}
		}
	}

	@Override
	public HotSpot findHotSpot(Point pick, Map aux) {
		if (!is3DPage()) {
			return null;
		}
		// The SnapTool is stored in the caller's aux map, so repeated picks that share the map
		// reuse its ray-trace cache instead of tracing again.
		SnapTool tool = (SnapTool) aux.get("SNAP_TOOL");
		if (tool == null) {
			tool = new SnapTool();
			aux.put("SNAP_TOOL", tool);
		}
		// Walks from the picked entity up through its parents and returns the nearest ancestor
		// that owns a spot, so picking a child part selects the spot of its assembly.
		for (VueEntity e = tool.pickEntity(pick); e != null; e = e.getParent()) {
			HotSpot spot = findSpotForEntity(e);
			if (spot != null) {
				return spot;
			}
		}
		return null;
	}

	@Override
	HotSpotGroup findHotSpotGroup(String key) {
		if (key == null) {
			return null;
		}
		// Normalizes the key the same way entity values were normalized when the groups were
		// built, for example a boolean key "true" finds the "1" group.
		return super.findHotSpotGroup(formatValue(getAttributeType(), key, false));
	}

	@Override
	void highlightGroup(HotSpotGroup group, Color inHighlightColor) {
		if ((group == null) || (group.size() == 0)) {
			return;
		}

		super.highlightGroup(group, inHighlightColor);

		// Any earlier highlight for this group is dropped first, so a null color simply clears the
		// group and a new color replaces rather than stacks.
		removeHighlight(group.getKey());
		if (inHighlightColor != null) {
			List entities = collectEntities(group.getKey(), false, false);
			if ((entities != null) && (entities.size() > 0)) {
				VueEntity[] ents = (VueEntity[]) entities.toArray(new VueEntity[entities.size()]);
				createHighlight(group.getKey(), ents, inHighlightColor);
			}
		}
	}

	/**
	 * Returns null when the attribute name matches no definition, which leaves the layer empty;
	 * otherwise the query excludes one entity type and requires the attribute.
	 */
	private com.melsanor.smaction.search.SearchQuery buildSearchQuery() {
		VueEntityDefinitionAttribute da = findDefinitionAttribute(getAttributeName());
		if (da == null) {
			return null;
		}
		com.melsanor.smaction.search.SearchQuery query = new com.melsanor.smaction.search.SearchQuery();
		query.addFilter(new TypeExclusionFilter(5));

		String value = getAttributeValue();
		// With a non-empty value the condition also compares the value, using the comparison
		// chosen by the match-case flag; with no value any entity that has the attribute matches.
		if ((value != null) && (value.length() != 0)) {
			int opcode = isMatchCase() ?
				1 : 7;

			query.addCondition(new com.melsanor.smaction.search.AttributeCondition(da,
				opcode, value));
		} else {
			query.addCondition(new com.melsanor.smaction.search.AttributeCondition(da));
		}
		return query;
	}

	private VueEntity getEntityForSpot(HotSpot spot) {
		// Spots store the entity ID as a string property; -1 marks a missing or non-numeric ID and
		// yields no entity.
		int eid = parseEntityId(spot.getProperty("HOTSPOT_ENTITY_ID"));
		return eid != -1 ? get3DController().getEntity(eid) : null;
	}

	/**
	 * Returns null when the group is unknown or empty, otherwise a list that may still be empty if
	 * no spot resolves to an entity; filtered keeps only entities inside the model's current
	 * filter.
	 */
	private List collectEntities(String key, boolean filtered, boolean inFilterHighlightedOnly) {
		HotSpotGroup hsg = findHotSpotGroup(key);
		if ((hsg == null) || (hsg.size() == 0)) {
			return null;
		}
		int size = hsg.size();
		ArrayList entities = new ArrayList();
		for (int j = 0; j < size; j++) {
			HotSpot spot = hsg.getSpot(j);
			if ((inFilterHighlightedOnly) && (spot.getHighlightColor() == null)) {
				continue;
			}
			VueEntity e = getEntityForSpot(spot);
			if ((e != null) && ((!filtered) || (isInFilter(e)))) {
				entities.add(e);
			}
		}
		return entities;
	}

	private boolean isInFilter(VueEntity e) {
		return ((VueModel2) get3DController().getVueEntity()).isInFilter(e);
	}

	@Override
	PAN_CtlRange getSpotBounds(HotSpotGroup group, int spotIndex, PAN_CtlRange bounds) {
		HotSpot spot = group.getSpot(spotIndex);
		VueEntity e = getEntityForSpot(spot);
		if (e != null) {
			// The local bounding box is widened to its maximum extents and then transformed by the
			// entity's complete transform, giving bounds in the model's coordinate space.
			bounds = e.getEntityInfo().getBoundingBox(bounds);
			bounds = bounds.getMaxExtents(bounds);
			return Vue3DUtil.transform(e.getEntityTransform().getCompleteTransform(null), bounds, null, bounds);
		}
		return null;
	}

	private int parseEntityId(String entityId) {
		if (entityId != null)
			try {
				return Integer.parseInt(entityId);
			} catch (NumberFormatException ignored) {
			}
		return -1;
	}

	private Vue3DController get3DController() {
		return getPage().getController().get3DController();
	}

	@Override
	void beginOutput(Graphics g) {
	}

	@Override
	void outputHotSpot(Graphics g, String key, Color col, boolean inFiltered) {
		// Spots that are filtered out are not drawn at all.
		if (inFiltered) {
			return;
		}
		if (col != null) {
			g.setColor(col);
		}
		// The graphics context is only valid during this call; the Faceter callbacks draw with it
		// and return false once the finally block has cleared it.
		this.graphics = g;
		try {
			List entitiesList = collectEntities(key, true, false);
			VueEntity[] entities = entitiesList == null ?
				null : (VueEntity[]) entitiesList.toArray(new VueEntity[entitiesList.size()]);
			com.melsanor.jvue3d.util.HighlightOptionsImpl opt = new com.melsanor.jvue3d.util.HighlightOptionsImpl(entities,
				true, 0, new int[]{8}, null);
			get3DController().getHighlight().outputHighlight(opt, this);
		} finally {
			this.graphics = null;
		}
	}

	private Graphics getGraphics() {
		return graphics;
	}

	/**
	 * Scans every entity definition and returns the first attribute whose display name or internal
	 * name matches, with case sensitivity following the same match-case property that governs
	 * value comparison.
	 */
	private VueEntityDefinitionAttribute findDefinitionAttribute(String attributeName) {
		if (attributeName != null) {
			int numdef = get3DController().getEntityDefinitionsNum();
			for (int i = 0; i < numdef; i++) {
				VueEntityDefinition ed = get3DController().getEntityDefinition(i);
				if (ed != null) {
					Enumeration attributes = ed.getAttributes();

					while (attributes.hasMoreElements()) {
						VueEntityDefinitionAttribute ea = (VueEntityDefinitionAttribute) attributes.nextElement();
						if (isMatchCase()) {
							if ((attributeName.equals(ea.getDisplayName())) || (attributeName.equals(ea.getName()))) {
								return ea;
							}
						} else if ((attributeName.equalsIgnoreCase(ea.getDisplayName())) || (attributeName.equalsIgnoreCase(ea.getName()))) {
							return ea;
						}
					}
				}
			}
		}
		return null;
	}

	// Turns a polyline point enumeration into consecutive two-point segments
	private Enumeration toSegmentEnumeration(final Enumeration source) {
		// Yields consecutive point pairs: points A, B, C give [A,B] then [B,C]. The same
		// two-element array is returned each time and overwritten on the next call, so callers
		// must not keep it; current is a separate copy, so edits to the returned points do not
		// affect the next segment.
		return new Enumeration() {
			private PAN_CtlPoint[] points = {new PAN_CtlPoint(), new PAN_CtlPoint()};
			private PAN_CtlPoint current = null;

			public boolean hasMoreElements() {
				// The first point is read ahead here so the first nextElement already has a start
				// point to pair with.
				if ((current == null) && (source.hasMoreElements())) {
					current = new PAN_CtlPoint((PAN_CtlPoint) source.nextElement());
				}
				return source.hasMoreElements();
			}

			public Object nextElement() throws NoSuchElementException {
				if (!hasMoreElements()) {
					throw new NoSuchElementException("Out of enumeration");
				}
				points[0].setPoint(current);
				current.setPoint((PAN_CtlPoint) source.nextElement());
				points[1].setPoint(current);
				return points;
			}
		};
	}

	public boolean addPolyline(Enumeration e) {
		if (e == null) {
			return false;
		}
		// In walkthrough camera mode the polyline is split into segments so each one can be cut
		// against the camera clip plane before projection.
		if (get3DController().getCamera().isWalkthrough()) {
			return addLines(toSegmentEnumeration(e));
		}
		Graphics g = getGraphics();
		if (g == null) {
			return false;
		}
		PAN_CtlPoint pPrev = null;
		while (e.hasMoreElements()) {
			PAN_CtlPoint p = (PAN_CtlPoint) e.nextElement();
			if (p == null) {
				continue;
			}

			if (pPrev == null) {
				// pPrev serves as the output buffer for worldToClient, so its previous client
				// coordinates are saved before being overwritten; the first point only seeds it,
				// and null points are skipped without breaking the line.
				pPrev = get3DController().worldToClient(p, pPrev);
			} else {
				double xPrev = pPrev.x;
				double yPrev = pPrev.y;
				pPrev = get3DController().worldToClient(p, pPrev);

				g.drawLine((int) xPrev, (int) yPrev, (int) pPrev.x, (int) pPrev.y);
			}
		}
		return true;
	}

	private void drawClippedSegment(Graphics g, PAN_CtlPlane clipPlane, PAN_CtlPoint p1, PAN_CtlPoint p2) {
		// A segment lying entirely on the clipped side is skipped; otherwise p1 and p2 are clipped
		// and then projected in place, which changes the caller's points.
		if ((clipPlane != null) &&
			(!clipPlane.clipSegment(p1, p2))) {
			return;
		}
		get3DController().worldToClient(p1, p1);
		get3DController().worldToClient(p2, p2);
		g.drawLine((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
	}

	public boolean addLines(Enumeration e) {
		if (e == null) {
			return false;
		}
		Graphics g = getGraphics();
		if (g == null) {
			return false;
		}
		PAN_CtlPlane clipPlane = getClipPlane();

		PAN_CtlPoint p1 = null;
		PAN_CtlPoint p2 = null;
		while (e.hasMoreElements()) {
			PAN_CtlPoint[] sp = (PAN_CtlPoint[]) (PAN_CtlPoint[]) e.nextElement();
			if ((sp != null) && (sp.length == 2)) {
				p1 = sp[0];
				p2 = sp[1];

				drawClippedSegment(g, clipPlane, p1, p2);
			}
		}
		return true;
	}

	/**
	 * A null color falls back to the layer default; false means there is no graphics context or no
	 * color to apply.
	 */
	public boolean setColor(Color color) {
		Graphics g = getGraphics();
		if (g != null) {
			if (color == null) {
				color = getDefaultColor();
			}
			if (color != null) {
				g.setColor(color);
				return true;
			}
		}
		return false;
	}

	/**
	 * Points, triangles and per-entity highlight output are not drawn by this layer, so each
	 * reports false.
	 */
	public boolean addPoints(Enumeration e) {
		return false;
	}

	public boolean addTriangles(Enumeration e) {
		return false;
	}

	public boolean outputHighlight(VueEntity entity, HighlightOptions options) {
		return false;
	}

	public boolean isOutputTransformed() {
		return false;
	}

	private HotSpot findSpotForEntity(VueEntity e) {
		if (e == null) {
			return null;
		}
		// The entity's own value selects the group, then its ID picks the spot within that group.
		HotSpotGroup hsg = findHotSpotGroup(getEntityValue(e));
		if (hsg == null) {
			return null;
		}
		for (int i = 0; i < hsg.size(); i++) {
			HotSpot spot = hsg.getSpot(i);
			if (parseEntityId(spot.getProperty("HOTSPOT_ENTITY_ID")) == e.getID()) {
				return spot;
			}
		}
		return null;
	}

	private void addSpotForEntity(VueEntity e) {
		String displayValue = getEntityValue(e);
		if (displayValue == null) {
			return;
		}
		// When an entity carries compare state, only the first entity of the comparison gets a
		// spot, so compared pairs are not listed twice.
		CompareState state = (CompareState) e.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
		if ((state != null) && (state.getFirstEntityID() != e.getID())) {
			return;
		}

		HotSpotGroup hsg = findHotSpotGroup(displayValue);
		if (hsg == null) {
			hsg = new HotSpotGroup(displayValue);
			addGroup(hsg);
		}
		HotSpot spot = new HotSpot(getLayerName(), displayValue, getSpotColor(), null);
		spot.setProperty("HOTSPOT_ENTITY_ID", String.valueOf(e.getID()));
		hsg.addSpot(spot);
	}

	/**
	 * Returns true when some ancestor is also in the search results with the same value; for
	 * example, a parent valued "A" with a child valued "A" keeps only the parent's spot, while a
	 * child valued "B" gets its own. Each ancestor is checked against the whole list.
	 */
	private boolean hasAncestorInList(VueEntity e, VueEntity[] entityList) {
		String pvalue = getEntityValue(e);
		VueEntity p = e.getParent();
		while (p != null) {
			for (int i = 0; i < entityList.length; i++) {
				if (p == entityList[i]) {
					String value = getEntityValue(p);
					if ((value != null) && (value.equals(pvalue))) {
						return true;
					}
				}
			}
			p = p.getParent();
		}
		return false;
	}

	private void populateSpots() {
		com.melsanor.smaction.search.SearchQuery query = buildSearchQuery();
		if (query != null) {
			VueEntity[] entities = get3DController().getVueEntity().getDescendants(query);
			for (int j = 0; (entities != null) && (j < entities.length); j++) {
				VueEntity ve = entities[j];
				if ((ve != null) && (!hasAncestorInList(ve, entities))) {
					addSpotForEntity(ve);
				}
			}
		}
	}

	boolean hasDefinitionAttribute() {
		return findDefinitionAttribute(getAttributeName()) != null;
	}

	boolean isPredefinedValue() {
		VueEntityDefinitionAttribute da = findDefinitionAttribute(getAttributeName());
		return da != null ? da.isPredefined() : false;
	}

	private HighlightOptions createHighlight(String groupName, VueEntity[] inEntitiesToHighlight, Color inColor) {
		// The alpha byte is forced to fully opaque whatever alpha the given color has; the options
		// are stored under the group key so removeHighlight and clearHighlights can later detach
		// exactly this highlight.
		com.melsanor.jvue3d.util.HighlightOptionsImpl options = new com.melsanor.jvue3d.util.HighlightOptionsImpl(inEntitiesToHighlight, true, 0xFF000000 | inColor.getRGB(),
			new int[]{8, 7}, null);
		options.setName(getLayerName() + ":" + groupName);
		highlights.put(groupName, options);
		get3DController().getHighlight().addHighlight(options);
		return options;
	}

	private boolean clearHighlights() {
		// Detaches every highlight this layer added from the controller before forgetting them.
		for (Iterator it = highlights.values().iterator(); it.hasNext();) {
			HighlightOptions options = (HighlightOptions) it.next();
			get3DController().getHighlight().removeHighlight(options);
		}
		highlights.clear();
		return true;
	}

	private boolean removeHighlight(String groupkey) {
		HighlightOptions options = (HighlightOptions) highlights.remove(groupkey);
		if (options != null) {
			get3DController().getHighlight().removeHighlight(options);
			return true;
		}
		return false;
	}

	private VueHighlight getHighlight() {
		return get3DController().getHighlight();
	}

	private PAN_CtlPlane getClipPlane() {
		return get3DController().getCamera().getClipPlane();
	}

	private class SnapTool implements EntityFilter {
		private static final int PICK_RADIUS = 2;
		private RayTraceOptionsImpl rayOptions = null;
		private int lastViewMode = 0;
		private PAN_CtlPoint pickPoint = new PAN_CtlPoint();

		VueEntity pickEntity(Point p) {
			// Picking only works in view modes 0 and 1; any other mode yields no entity.
			int viewMode = getPage().getViewer().getViewMode();
			if ((viewMode) != 0 &&
				(viewMode != 1)) {
				return null;
			}

			// Ray trace again only when the pick position has moved
			if ((p.x != (int) pickPoint.x) || (p.y != (int) pickPoint.y)) {
				pickPoint.setPoint(p);
				if (rayOptions == null) {
					int[] rayTypesOfInterest = {4, 6};
					rayOptions = new RayTraceOptionsImpl(pickPoint, 2.0D, rayTypesOfInterest);
				}
				rayOptions.setPickPoint(this.pickPoint);
				rayOptions.clearResults();

				// Candidates are recomputed only when the view mode changes: mode 1 restricts the
				// trace to descendants accepted by ok, while a null candidate list leaves the
				// trace unrestricted.
				if (lastViewMode != viewMode) {
					lastViewMode = viewMode;
					VueEntity[] filteredEntities = null;
					if (lastViewMode == 1) {
						filteredEntities = get3DController().getVueEntity().getDescendants(this);
					}
					rayOptions.setCandidates(filteredEntities);
				}
				get3DController().getRayTrace().rayTrace(rayOptions);
			}

			VueEntity[] entities = rayOptions.getResults();
			return (entities != null) && (entities.length > 0) ? entities[0] : null;
		}

		/**
		 * The entity with ID 0 is always accepted; beyond that, only type-4 entities with compare
		 * state pass, and only in mode 1 when they are the first entity of their comparison.
		 */
		public boolean ok(VueEntity e) {
			if (e.getID() == 0) {
				return true;
			}
			if (e.getType() != 4) {
				return false;
			}
			CompareState state = (CompareState) e.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
			if (state == null) {
				return false;
			}
			switch (lastViewMode) {
				case 1:
					return state.getFirstEntityID() == e.getID();
				case 0:
					return false;
			}
			return false;
		}
	}

	static class TypeExclusionFilter implements SearchFilter {
		private int excludedType;

		public TypeExclusionFilter(int excludeType) {
			this.excludedType = excludeType;
		}

		public boolean ok(VueEntity e) {
			// Null entities are rejected along with those of the excluded type.
			return (e != null) && (e.getType() != excludedType);
		}
	}
}
