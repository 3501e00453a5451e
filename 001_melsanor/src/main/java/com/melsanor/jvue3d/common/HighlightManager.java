/*
 * Routes highlight requests described by a HighlightOptions object to scene entities and turns
 * them into drawing primitives for a Faceter. The add, enable and remove calls resolve their
 * target entities, falling back to the root, then walk down through findHighlightDescendants to
 * the entity type chosen by the topological filter, act only on the entities reached there, and
 * finally fire ONENTITYHIGHLIGHT on the root. outputHighlight sets the faceter colour, then per
 * entity either hands off to the options' own faceter, draws a bounding box, or dispatches on
 * entity type to the face, edge and vertex outputs, which feed the package's enumeration classes
 * to the faceter. passesFilter treats a null filter as accepting every type, and the enumerations
 * reach it through checkFilter.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.util.Enumeration;

/**
 * The helper class for adding highlight entities to the scene tree of a VueModel
 **/
class HighlightManager implements VueHighlight {

	// const faceLoops

	private static final int[][] faceLoops = { { 0, 1, 5, 4, 7, 6, 2, 3, 0}, { 1, 0, 4, 5, 6, 7, 3, 2, 1}};

	// fld rootEntity

	private AbstractVueModel rootEntity = null;

	// ctor

	/**
	 * Create an instance of highlight manager
	 * @param rootEntity a reference to the root entity where highlight entities will be added to.
	**/
	HighlightManager(AbstractVueModel rootEntity) {

		super();

		// The root is both the fallback target when options name no entities and the source of
		// every highlight event fired here.
		this.rootEntity = rootEntity;
	}

	// impl addHighlight

	/**
	 * Add a highlight entity based on the information contained in a highlight option object.
	 * @param options a reference to a highlight option object.
	**/
	public void addHighlight(HighlightOptions options) {

		if (options == null) {
			Messages.debugMsg("Unable to add highlight: Invalid highlight options");
			return;
		}

		// A null entity list stands for the whole model; the root is then expanded by
		// findHighlightDescendants to the descendants matching the filter.
		VueEntity[] entities = options.getEntities();
		if (entities == null)
			entities = new VueEntity[] { rootEntity};

		applyHighlight(entities, options);

		// The event is fired even when nothing changed, for example when every listed entity is
		// null.
		rootEntity.fireEventWithFlag(VueModelEvent.ONENTITYHIGHLIGHT, rootEntity, entities, true);
	}

	// impl enableHighlight

	/**
	 * Enable or disable drawing a highlighted object in the view.
	**/
	public void enableHighlight(boolean enabled, HighlightOptions options) {

		if (options == null) {
			Messages.debugMsg("Unable to enable highlight: Invalid highlight options");
			return;
		}

		// The flag is stored on the options before the descent, so the options record the state
		// even if no entity matches.
		options.setEnabled(enabled);

		VueEntity[] entities = options.getEntities();
		if (entities == null)
			entities = new VueEntity[] { rootEntity};

		applyHighlightEnabled(enabled, entities, options);

		rootEntity.fireEventWithFlag(VueModelEvent.ONENTITYHIGHLIGHT, rootEntity, entities, true);
	}

	// impl removeHighlight

	/**
	 * Remove a highlight entity based on the information contained in a highlight option object.
	 * @param options a reference to a highlight option object.
	**/
	public void removeHighlight(HighlightOptions options) {

		if (options == null) {
			Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
			return;
		}

		VueEntity[] entities = options.getEntities();
		if (entities == null)
			entities = new VueEntity[] { rootEntity};

		removeHighlightFrom(entities, options);

		rootEntity.fireEventWithFlag(VueModelEvent.ONENTITYHIGHLIGHT, rootEntity, entities, true);
	}

	// impl clearHighlight

	/**
	 * Remove all highlight entities available in the model.
	**/
	public void clearHighlight() {

		rootEntity.clearHighlights();
		rootEntity.fireEventWithFlag(VueModelEvent.ONENTITYHIGHLIGHT, rootEntity, rootEntity, true);
	}

	// impl outputHighlight

	/**
	 * Output the graphics primitives required to show the highlighted object using a faceter
	**/
	public boolean outputHighlight(HighlightOptions options, Faceter faceter) {

		if (options == null) {
			Messages.debugMsg("Unable to output highlight: Invalid highlight options");
			return false;
		}

		if (faceter == null) {
			Messages.error("Unable to output highlight: Invalid faceter object");
			return false;
		}

		int color = options.getHighlightColor();
		// A Color is built only when Util.isRGB accepts the int; otherwise null goes to setColor.
		boolean rc = faceter.setColor(Util.isRGB(color) ? new Color(color) : null);

		VueEntity[] entities = options.getEntities();
		if (entities == null)
			entities = new VueEntity[] { rootEntity};

		// outputHighlights is evaluated first so the geometry is still sent when setColor failed,
		// but the overall result then reports false.
		return outputHighlights(entities, options, faceter) && rc;
	}

	// meth applyHighlight

	private void applyHighlight(VueEntity[] entities, HighlightOptions options) {

		int count = (entities == null ? 0 : entities.length);
		for (int i = 0; i < count; i++) {
			// Entities must be SceneEntity instances; any other VueEntity class fails the cast
			// with ClassCastException.
			SceneEntity entity = (SceneEntity) entities[i];

			if (entity == null)
				continue;

			VueEntity[] children = findHighlightDescendants(entity, options);
			// Null means the entity is already at the effective type and takes the options itself;
			// otherwise the same step recurses into the matching descendants.
			if (children == null)
				entity.addHighlight(options);
			else
				applyHighlight(children, options);
		}
	}

	// meth applyHighlightEnabled

	private void applyHighlightEnabled(boolean enabled, VueEntity[] entities, HighlightOptions options) {

		int count = (entities == null ? 0 : entities.length);
		for (int i = 0; i < count; i++) {
			SceneEntity entity = (SceneEntity) entities[i];

			if (entity == null)
				continue;

			VueEntity[] children = findHighlightDescendants(entity, options);
			if (children == null)
				entity.setHighlightEnabled(enabled, options);
			else
				applyHighlightEnabled(enabled, children, options);
		}
	}

	// meth removeHighlightFrom

	private void removeHighlightFrom(VueEntity[] entities, HighlightOptions options) {

		int count = (entities == null ? 0 : entities.length);
		for (int i = 0; i < count; i++) {
			SceneEntity entity = (SceneEntity) entities[i];

			if (entity == null)
				continue;

			VueEntity[] children = findHighlightDescendants(entity, options);
			if (children == null)
				entity.removeHighlight(options);
			else
				removeHighlightFrom(children, options);
		}
	}

	// meth outputHighlights

	private boolean outputHighlights(VueEntity[] entities, HighlightOptions options, Faceter faceter) {

		boolean rc = true;

		int count = (entities == null ? 0 : entities.length);
		for (int i = 0; i < count; i++) {
			SceneEntity entity = (SceneEntity) entities[i];

			if (entity == null)
				continue;

			boolean result = outputEntityHighlight(entity, options, faceter);
			// The call is made before combining, so a failure on one entity does not stop the rest
			// from being output.
			rc = result && rc;
		}

		return rc;
	}

	// meth outputEntityHighlight

	private boolean outputEntityHighlight(SceneEntity entity, HighlightOptions options, Faceter faceter) {

		VueEntity[] children = findHighlightDescendants(entity, options);
		if (children != null)
			return outputHighlights(children, options, faceter);

		// A faceter carried by the options takes over the whole entity; the faceter argument and
		// matrix are not used for it.
		if (options.getFaceter() != null)
			return options.getFaceter().outputHighlight(entity, options);

		// With isOutputTransformed no matrix is applied; otherwise the entity's complete transform
		// is used, and an identity is dropped so the enumerations skip per-point transforms.
		HMatrix matrix = faceter.isOutputTransformed() ? null : entity.getEntityTransform().getCompleteTransform(null);
		if (matrix != null && matrix.isIdentity())
			matrix = null;

		boolean rc = false;
		int id = entity.getID();
		int type = entity.getType();
		GeomEntity geometry = entity.getGeometry();

		switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// For container types the topological filter decides: if it excludes the entity's
				// own type, the geometry is drawn; if it includes it, the bounding box is drawn
				// instead, and only while isAnyVisible holds, else rc stays false.
				if (!passesFilter(type, options, false)) {
					rc = outputGeometry(geometry, id, type, type, options, faceter, matrix);
					break;
				}
				if (rootEntity.isAnyVisible(entity))
					rc = outputBoundingBox(entity.getEntityInfo().getBoundingBox(null), faceter, matrix);
				break;

			case 7:
			case 8:
			case 9:
				SceneEntity parent = (SceneEntity) entity.getParent();
				if (parent != null)
					geometry = parent.getGeometry();
				// Face, edge and vertex entities are drawn from their parent's geometry when a
				// parent exists, and the parent type is passed on so outputEdges and
				// outputVertices can detect parent type 6.
				rc = outputGeometry(geometry, id, type, parent != null ? parent.getType() : type, options, faceter, matrix);
				break;

			default:
				Messages.debugMsg("Unable to output highlight: Entity type not supported");
				break;
		}

		return rc;
	}

	// meth outputBoundingBox

	static boolean outputBoundingBox(PAN_CtlRange box, Faceter faceter, HMatrix matrix) {

		if (box == null) {
			Messages.debugMsg("Unable to output invalid bounding box");
			return false;
		}

		// Corner i has max X when i is 4 to 7, max Y for 2, 3, 6, 7 and max Z for 1, 2, 5, 6;
		// corner 5, for example, is (maxX, minY, maxZ).
		double[][] vertices = new double[8][3];

		vertices[0][0] = vertices[1][0] = vertices[2][0] = vertices[3][0] = box.getMinX();
		vertices[4][0] = vertices[5][0] = vertices[6][0] = vertices[7][0] = box.getMaxX();

		vertices[0][1] = vertices[1][1] = vertices[4][1] = vertices[5][1] = box.getMinY();
		vertices[2][1] = vertices[3][1] = vertices[6][1] = vertices[7][1] = box.getMaxY();

		vertices[0][2] = vertices[3][2] = vertices[4][2] = vertices[7][2] = box.getMinZ();
		vertices[1][2] = vertices[2][2] = vertices[5][2] = vertices[6][2] = box.getMaxZ();

		boolean rc = true;

		// The two closed loops together trace all 12 box edges; 0-1, 2-3, 4-5 and 6-7 are drawn by
		// both.
		for (int i = 0; i < 2; i++) {
			int[] loop = faceLoops[i];
			BoxEdgeEnumeration indices = new BoxEdgeEnumeration(loop, vertices, matrix);
			// addPolyline runs before the && so the second loop is drawn even if the first fails.
			rc = faceter.addPolyline(indices) && rc;
		}

		return rc;
	}

	// meth outputGeometry

	private boolean outputGeometry(

	GeomEntity geometry, int id, int type, int parentType, HighlightOptions options, Faceter faceter, HMatrix matrix) {

		// Geometry whose getKind value has its lowest bit set is rejected along with null.
		if (geometry == null || (geometry.getKind() & 1) != 0) {
			Messages.debugMsg("Unable to highlight entities: Geometry not vaild");
			return false;
		}

		boolean rc = false;

		// A face, edge or vertex entity is first drawn as its own kind when the topological filter
		// allows it; success returns at once.
		if (!rc && type == 9)
			rc = passesFilter(9, options, false)
					&& outputVertices(geometry, id, type, parentType, options, faceter, matrix);

		if (!rc && type == 8)
			rc = passesFilter(8, options, false)
					&& outputEdges(geometry, id, type, parentType, options, faceter, matrix);

		if (!rc && type == 7)
			rc = passesFilter(7, options, false)
					&& outputFaces(geometry, id, type, options, faceter, matrix);

		if (rc)
			return rc;

		// Otherwise every kind the filter allows is drawn in the order faces, edges, vertices,
		// stopping at the first failure; an edge entity with filter {7} skips the edge branch,
		// then outputFaces gets type 8, finds no face source and returns false.
		return (!passesFilter(7, options, false) || outputFaces(geometry, id, type, options, faceter, matrix))
				&& (!passesFilter(8, options, false) || outputEdges(
						geometry,
						id,
						type,
						parentType,
						options,
						faceter,
						matrix))
				&& (!passesFilter(9, options, false) || outputVertices(
						geometry,
						id,
						type,
						parentType,
						options,
						faceter,
						matrix));
	}

	// meth outputFaces

	private boolean outputFaces(

	GeomEntity geometry, int id, int type, HighlightOptions options, Faceter faceter, HMatrix matrix) {

		// Non-mesh geometry has no faces here and counts as success with nothing drawn.
		if (!(geometry instanceof MeshEntity))
			return true;

		MeshEntity solid = (MeshEntity) geometry;

		Enumerator faces = null;
		if (type == 4)
			faces = solid.getGeometry().enumerateNeighbors(7);
		else if (type == 7)
			faces = Util.succession(id, 1);

		if (faces == null) {
			Messages.debugMsg("Failed to highlight faces: Case not supported");
			return false;
		}

		// FaceTriangleEnumeration applies the geometric filter per face using countLinks and skips
		// faces with no triangles.
		FaceTriangleEnumeration triangles = new FaceTriangleEnumeration(this, solid, matrix, faces, options);
		return faceter.addTriangles(triangles);
	}

	// meth outputEdges

	private boolean outputEdges(

	GeomEntity geometry, int id, int type, int parentType, HighlightOptions options, Faceter faceter, HMatrix matrix) {

		if (geometry instanceof MeshGeometry) {
			// Mesh geometry is drawn only through the curve path under a parent of type 6, holding
			// the geometry's monitor while enumerating; any other parent gives false.
			if (parentType == 6) {
				synchronized (geometry) {
					return outputCurveEdges((MeshGeometry) geometry, id, type, options, faceter, matrix);
				}
			}
			return false;
		}

		Enumerator edges = null;
		if (type == 4)
			edges = geometry.getGeometry().enumerateNeighbors(8);
		else if (type == 7)
			edges = geometry.getGeometry().enumerateRange(7, id);
		else if (type == 8)
			edges = Util.succession(id, 1);

		if (edges == null) {
			Messages.debugMsg("Failed to highlight edges: Case not supported");
			return false;
		}

		// When the geometry is its own getGeometry and the geometric filter accepts 2, every edge
		// goes out as end-point pairs in one addLines call instead of one polyline per edge.
		if (geometry.getGeometry() == geometry && passesFilter(2, options, true)) {
			EdgeEnumeration solidEdges = new EdgeEnumeration(this, edges, geometry, matrix);
			return faceter.addLines(solidEdges);
		}

		boolean rc = true;

		// for a face all its edges share the face's geometric filter result
		boolean isFaces = type == 7;
		boolean mask = false;
		// For a face the filter result is computed once from countLinks of the face; for other
		// types each edge is tested by its getGroup value.
		if (isFaces)
			mask = passesFilter(geometry.getGeometry().countLinks(id), options, true);

		while (edges.hasNext()) {
			int eid = edges.next();
			geometry.getGeometry().getGroup(eid);

			if (isFaces ? !mask : !passesFilter(geometry.getGeometry().getGroup(eid), options, true))
				continue;

			Enumerator vertices = geometry.getVerticesOf(eid);
			// Each edge becomes its own polyline, and the result is combined after the call so
			// later edges are still drawn after a failure.
			boolean result = faceter.addPolyline(new VertexEnumeration(this, vertices, geometry, matrix));
			rc = result && rc;
		}

		return rc;
	}

	// meth outputCurveEdges

	private boolean outputCurveEdges(

	MeshGeometry geometry,
			int id,
			int type,
			HighlightOptions options,
			Faceter faceter,
			HMatrix matrix) {

		Enumeration edges;
		// An edge entity enumerates its own subset restricted by the geometric filter; other types
		// enumerate by the filter's ids alone.
		if (type == 8)
			edges = geometry.enumerateSubset(id, options.getGeometricFilter());
		else
			edges = geometry.enumerateByIds(options.getGeometricFilter());
		if (edges == null)
			return false;

		// PolylineEnumeration copies each source pair into one reused two-point array, so the
		// faceter must consume a pair before asking for the next.
		PolylineEnumeration solidEdges = new PolylineEnumeration(this, edges, matrix);
		return faceter.addLines(solidEdges);
	}

	// meth outputVertices

	private boolean outputVertices(

	GeomEntity geometry, int id, int type, int parentType, HighlightOptions options, Faceter faceter, HMatrix matrix) {

		if (geometry instanceof MeshGeometry) {
			if (parentType == 6) {
				synchronized (geometry) {
					return outputCurvePoints((MeshGeometry) geometry, id, type, options, faceter, matrix);
				}
			}
			return false;
		}

		Enumerator vertices = null;
		// Container entities enumerate all vertices, edges their own end vertices, and vertex
		// entities just their own id.
		if (type == 4)
			vertices = geometry.getGeometry().enumerateNeighbors(9);
		else if (type == 8)
			vertices = geometry.getVerticesOf(id);
		else if (type == 9)
			vertices = Util.succession(id, 1);

		if (vertices == null) {
			Messages.debugMsg("Failed to highlight vertices: Case not supported");
			return false;
		}

		// PointEnumeration reports no more elements as soon as the geometric filter rejects 1, so
		// such a filter suppresses every point.
		PointEnumeration pts = new PointEnumeration(this, vertices, options, geometry, matrix);
		return faceter.addPoints(pts);
	}

	// meth outputCurvePoints

	private boolean outputCurvePoints(

	MeshGeometry geometry, int id, int type, HighlightOptions options, Faceter faceter, HMatrix matrix) {

		Enumeration points;
		// Edge entities take the geometry's edge points, vertex entities the ring around their id,
		// and every other type all points.
		switch (type) {
			case 8:
				points = geometry.enumerateEdges();
				break;
			case 9:
				points = geometry.enumerateRing(id);
				break;
			default:
				points = geometry.enumerateAll();
				break;
		}
		if (points == null)
			return false;

		FilteredPointEnumeration pts = new FilteredPointEnumeration(this, points, options, matrix);
		return faceter.addPoints(pts);
	}

	// meth findHighlightDescendants

	private VueEntity[] findHighlightDescendants(VueEntity entity, HighlightOptions options) {

		// Determine the effective type to be used

		int type = entity.getType();
		// The cases fall through on purpose, so a type can climb several levels; with topological
		// filter {3}, type 1 stays 1 at the first test, becomes 3 at the second and stays 3 at the
		// third, while a null filter lifts types 1 to 3 all the way to 4.
		switch (type) {
			case 1:
				type = passesFilter(2, options, false) ? 2 : type;
			case 2:
				type = passesFilter(3, options, false) ? 3 : type;
			case 3:
				type = passesFilter(4, options, false) || passesFilter(7, options, false)
						|| passesFilter(8, options, false) || passesFilter(
							9,
							options,
							false) ? 4 : type;

			default:
				// Do nothing
		}

		// Find entity descendants

		if (type == 4)
			return type == entity.getType() ? null : entity
					.getDescendants(new EntityTypeFilter(new int[] { 4, 6}));

		// Null signals that the entity itself is at the effective type; type 4 also collects
		// descendants of type 6 alongside type 4.
		return type == entity.getType() ? null : entity.getDescendants(new EntityTypeFilter(type));
	}

	// meth passesFilter

	private boolean passesFilter(int type, HighlightOptions options, boolean isGeom) {

		// isGeom selects the geometric filter, else the topological one; null accepts every type,
		// while an empty array rejects all.
		int[] values = isGeom ? options.getGeometricFilter() : options.getTopologicalFilter();

		if (values == null)
			return true;

		for (int i = 0; i < values.length; i++)
			if (values[i] == type)
				return true;

		return false;
	}

	// impl getHighlightOptions

	/**
	  * Returns the highlight options of the given entity.
	  */

	public HighlightOptions[] getHighlightOptions(VueEntity entity) {

		// Entities that are not SceneEntity instances fail this cast.
		SceneEntity e = (SceneEntity) entity;
		return e.getHighlights();
	}

	// impl createHighlightEntity

	/**
	 * Creates a highlight entity, or returns null if the arguments are rejected.
	**/
	public VueEntity createHighlightEntity(int type, int geomID, VueEntity parent) {

		try {
			return new SceneEntity(type, geomID, parent);
		}
		catch (IllegalArgumentException ex) {
			// Only IllegalArgumentException from the constructor is mapped to null; other
			// exceptions propagate to the caller.
			return null;
		}
	}

	/**
	 * Tests a filter on behalf of the enumeration classes of this package.
	**/
	static boolean checkFilter(HighlightManager hilight, int type, HighlightOptions filter, boolean isGeom) {

		// The enumeration classes pass their owning manager here to reach the private
		// passesFilter.
		return hilight.passesFilter(type, filter, isGeom);
	}
}
