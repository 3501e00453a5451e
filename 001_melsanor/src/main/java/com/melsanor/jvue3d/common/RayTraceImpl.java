package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.PickContext;
import com.melsanor.geom3d.RayHit;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueRayTrace;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the ray tracing interface provided by the VUE API
 * for a model.
 * <BR>
 * The ray tracing works by collecting the hits reported by the underlying
 * geometry of the model entities and filtering them by the user options.
 */
class RayTraceImpl implements VueRayTrace {
    /**
     * The model that owns this object.
     */
    private AbstractVueModel owner = null;

    /**
     * Holds no state between calls; rayTrace works on a local list of the same name and passes
     * results straight to the options object.
     */
    private Vector hits = null;


    /**
     * Creates the ray tracing object for the given model.
     * @param model the model that owns this object
     */
    RayTraceImpl(AbstractVueModel model)
    {
        // The owner is required: every later step reads the camera, settings, client rectangle and
        // view extents from it.
        if (model == null) {
            Messages.error("Failed to create ray tracing object...");
            throw new IllegalArgumentException("Invalid owner model: null !!!");
       }
       else
           this.owner = model;
    }

    /**
     * Determines the points in the model that intersect with a vertical line
     * at the given location.
     * @param options object that encapsulates all the info the user requests
     */
    public synchronized void rayTrace(RayTraceOptions options)
    {
        // A null options object is ignored quietly instead of throwing, so callers get no hits and
        // no state change.
        if (options == null) {
            Messages.debugMsg(
                "Unable to perform ray tracing: Options not valid");
            return;

        }
        // model pick: pick all root entities
        VueEntity[] entities = options.getEntities();
        // Without explicit entities the whole model is traced, so the model itself is the single
        // root whose descendants are collected.
        if (entities == null)
            entities = new VueEntity[] {this.owner};

        // collect the hits from the underlying graphics and normalize them
        Vector hits = collectHits(entities, options);
        // Hits are filtered only after all entities have been intersected, so the unique-distance
        // counting in filterHits sees hits from every entity together.
        hits = filterHits(hits, options);

        // update the options object with the client hits
        this.addHits(options, hits);

        // Runs even when no hits were found, so the client state is always reset after a trace.
        owner.setProperty("CLIENT_IDLE", "STATE_WAIT");
    }

    /**
     * Determines the points in the model that intersect with a vertical line
     * at the given location.
     * @param entity the entities to be ray traced
     * @param options ray tracing user options
     */
    private Vector collectHits(
        VueEntity[] entity,
        RayTraceOptions options)
    {
        // convert the input values to world
        PAN_CtlPoint point = new PAN_CtlPoint();
        PAN_CtlPoint direction = new PAN_CtlPoint();
        // The point and direction are filled in as output parameters here; they start empty and
        // are in world coordinates afterwards.
        double radius = computePickRadius(options, point, direction);

        // this will store all the hits reported by this ray trace
        Vector hits = new Vector();

        // select only entities of these types
        EntityTypeFilter filter = new EntityTypeFilter(
            new int[] {4, 5, 6});

        VueCamera camera = owner.getCamera();
        int textPmiRenderingStyle = owner.getSettings().getPmiTextRenderingStyle();
        // The same client center is used by the pick context for scale-dependent geometry and by
        // computePickRadius for the ray itself.
        final PAN_CtlPoint scaleCenter = options.getCenter(null);
        ClientToWorldTransform transform = new ClientToWorldTransform(this);
        PickContext context = PickContext.createAnchored(textPmiRenderingStyle,
                                                 camera.getClipVolume(null),
                                                 owner.getClientRect(null),
                                                 camera.getModelViewTransform(
            null), camera.isPerspectiveView(),
            scaleCenter, transform);
        // Reused for every entity; each iteration overwrites it with that entity's complete
        // transform before it is handed to the context.
        HMatrix modelTransform = new HMatrix();

        for (int i = 0; i < entity.length; i++) {

            // Entities of types 4, 5 and 6 are intersected directly; any other entity is treated
            // as a container and its descendants of those types are searched.
            if (entity[i].getType() == 4 ||
                entity[i].getType() == 5 ||
                entity[i].getType() == 6) {

                SceneEntity pickEntity = (SceneEntity) entity[i];
                if (owner.isEntityVisible(pickEntity)) {
                    // if we have to pick only this entity
                    pickEntity.getEntityTransform().getCompleteTransform(
                        modelTransform);
                    // The context must carry the current entity's transform before intersecting,
                    // because the context is shared across entities.
                    context.setMatrix(modelTransform);
                    intersectEntity(pickEntity, point, direction, radius,
                        options.getMaxHits(), hits, context);
                }
            }
            else {
                // add all hits reported by all the model descendants
                VueEntity[] entities = entity[i].getDescendants(filter);
                // getDescendants may return null when nothing matches, which counts as zero
                // descendants.
                int count = (entities == null) ? 0 : entities.length;
                for (int j = 0; j < count; j++) {

                    SceneEntity pickEntity = (SceneEntity) entities[j];
                    pickEntity.getEntityTransform().getCompleteTransform(
                        modelTransform);
                    context.setMatrix(modelTransform);
                    if (owner.isEntityVisible(pickEntity)) {
                        intersectEntity(pickEntity, point, direction, radius,
                            options.getMaxHits(), hits, context);
                    }
                }
            }
        }

        // A maxHits of 0 means no limit, so every hit is kept and the sort step below is skipped.
        int count = options.getMaxHits() == 0 ? hits.size() : options.getMaxHits();

        // sort the hits for later use
        if (options.getMaxHits() != 0 && options.getMaxHits() < hits.size() &&
            !Util.sort(hits, "QuickSort", count)) {
            Messages.error("Failed to sort hits");
            // A sort failure discards every hit, not only the unsorted ones.
            return null;
        }

        // An empty list is reported as null, which filterHits and addHits both treat as no hits.
        return (hits.size() > 0) ? hits : null;
    }

    /**
     * Computes the radius to be used for ray tracing and the initial ray
     * cast line.
     * @param options ray tracing user options
     * @param initialPoint the output ray start position
     * @param finalPoint the output ray unit direction
     * @return the radius to be used for ray tracing
     */
    private double computePickRadius(
        RayTraceOptions options,
        PAN_CtlPoint initialPoint,
        PAN_CtlPoint finalPoint)
    {
        PAN_CtlRange viewExtents = this.owner.getViewExtents(null);
        Rectangle clientRectangle = this.owner.getClientRect(null);
        // Returns -1 as a failure marker; the outputs stay unset and callers go on to use the
        // negative radius.
        if (clientRectangle == null || viewExtents == null) {
            Messages.error(
                "Failed to convert ray tracing info to world system: model not set!!!");
            return -1.0;
        }

        // next we compute the pick radius and convert to world location
        double radius = options.getRadius();

        // filterHits passes null for both outputs and only needs the radius, so the ray
        // computation is skipped there.
        if (initialPoint != null || finalPoint != null) {
            // we find the starting point and unit direction in client coordinates
            PAN_CtlPoint pointParameter = options.getCenter(null);
            // Client z 0 and z 1 give two world points on the same view ray; their difference is
            // the ray direction.
            pointParameter.z = 0.0;
            PAN_CtlPoint clientLocation = pointParameter;
            PAN_CtlPoint worldLocation = this.owner.clientToWorld(
                clientLocation, initialPoint);
            pointParameter.z = 1.0;
            if (finalPoint != null) {
                // the ending point is first in parameter
                this.owner.clientToWorld(pointParameter, finalPoint);
                // Subtracts the near point from the far point and normalizes, so finalPoint
                // becomes a unit direction.
                finalPoint.offset(worldLocation).normalize();
            }
        }

        // compute average scaling factor
        double unitsPerClientX =
            viewExtents.getWidth() / clientRectangle.width;
        // For example, a 200 by 100 world extent shown in a 400 by 200 client area gives 0.5 units
        // per pixel on each axis and a scale of about 0.707.
        double unitsPerClientY =
            viewExtents.getHeight() / clientRectangle.height;
        double scaleFactor = new PAN_CtlPoint(unitsPerClientX,
                                  unitsPerClientY).norm();

        // Converts the radius from client pixels to world units.
        return scaleFactor * radius;
    }

    /**
     * Determine the hits for the given entities.
     * @param entity the entity to be ray traced
     * @param point start of ray in model coordinates
     * @param direction direction of ray in model coordinates
     * @param radius the radius for the ray
     * @param maxHits the maximum hits to be reported on this ray
     * @param hits the list to be updated with hits
     * @param context the picking context
     */
    private boolean intersectEntity(
        SceneEntity entity,
        PAN_CtlPoint point,
        PAN_CtlPoint direction,
        double radius,
        int maxHits,
        Vector hits,
        PickContext context)
    {
        GeomEntity geometry = (entity == null) ? null : entity.getGeometry();
        // Entities without geometry are skipped, and so is geometry whose kind has bit 2 set.
        if (geometry == null || (geometry.getKind() & 2) != 0)
            return false;

        // check for sectioning of the entity
        SectioningOptions section = (SectioningOptions)entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION);
        boolean sectioning = section != null && section.isEnabled();
        // Without sectioning both sides count as visible, so no hits are purged.
        boolean showFront = !sectioning || section.getOptionShowFront();
        boolean showBack = !sectioning || section.getOptionShowBack();
        boolean showEdges = sectioning && section.getOptionShowEdges();
        PAN_CtlPoint planeOrigin =
            (sectioning ? section.getPlaneOrigin(null) : null);
        PAN_CtlPoint planeNormal =
            (sectioning ? section.getPlaneNormal(null) : null);

        // transform the point and direction to entity's local axis
        PAN_CtlPoint worldOrigin = new PAN_CtlPoint();
        // Stays 1 for identity transforms; otherwise it becomes the transform's scale along the
        // ray, used to bring hit parameters back to world scale.
        double directionNorm = 1.0;

        HMatrix completeMatrix = entity.getEntityTransform().
                                 getCompleteTransform(null);
        if (completeMatrix != null && !completeMatrix.isIdentity()) {
            // transform the ray to entity's local coordinates
            point = completeMatrix.invert().transform(point, null);
            direction = completeMatrix.transform(direction, null);
            direction.offset(completeMatrix.transform(worldOrigin,
                worldOrigin));
            // A scale of 2 along the ray doubles the local radius, and hit parameters are later
            // divided by 2.
            radius *= (directionNorm = direction.norm());
            direction.normalize();

            if (sectioning) { // transform the sectioning plane as well
                // The plane is moved by the forward transform, minus the translation for the
                // normal, so it can be compared with the local hit points.
                completeMatrix.transform(planeOrigin, planeOrigin);
                completeMatrix.transform(planeNormal, planeNormal);
                planeNormal.offset(worldOrigin);
            }
        }

        // perform picking by using the underlying graphics
        if (geometry instanceof MeshEntity &&
            !((MeshEntity)geometry).hasType((byte) 2)) {
            owner.setProperty("STATE_WAIT", "CLIENT_IDLE");
        }
        boolean intersect = true;
        int firstHitIndex = -1;

        // compute the intersection with the front/back faces and vertices
        if (showFront || showBack) {
            int firstIndex;
            // Marks where this entity's hits start in the shared list, so only newly added hits
            // are processed.
            firstHitIndex = hits.size();
            firstIndex = firstHitIndex;
            intersect = intersect &&
                        geometry.intersect(point, direction, radius, hits, context);
            while (firstIndex < hits.size()) {
                // purge the hits that are on the hidden side of the section plane, if needed
                RayHit hit = (RayHit)hits.elementAt(firstIndex++);
                double v = (sectioning)
                    ? hit.fillIntersectionPoint(
                    worldOrigin).offset(planeOrigin).dot(planeNormal)
                    : 0.0;
                // v is the signed distance side of the hit relative to the section plane; hits on
                // the plane (v == 0) are always kept.
                if (((v <= 0.0 || showFront) && (v >= 0.0 || showBack))) {
                    hit.setParameter(hit.getParameter() / directionNorm);
                    hit.setOwner(entity);
                    hit.setSelected(isRenderAboveModel(entity));
                }
                else {
                    // The index is stepped back so the element that moves into the removed slot is
                    // examined next.
                    --firstIndex;
                    hits.removeElementAt(firstIndex);
                }
            }
        }

        // compute the intersection with edges
        if (intersect && firstHitIndex < hits.size()) {
            SceneEntity wireSection = entity.getWireSection();

            // compute the intersection with the edges found on the face
            if (showEdges && wireSection != null) {
                int firstIndex;
                SceneEntity shadedWire = wireSection.getShadedSection();
                if (shadedWire != null) {
                    firstIndex = hits.size();
                    shadedWire.getGeometry().intersect(point, direction, radius,
                        hits, context);
                    while (firstIndex < hits.size()) {
                        RayHit hit = (RayHit)hits.elementAt(firstIndex++);
                        hit.setParameter(hit.getParameter() / directionNorm);
                        hit.setOwner(shadedWire);
                    }
                    // no purging necessary
                }

                // Restarted so that only the wire section's own hits are rescaled and re-owned
                // here, not the shaded ones.
                firstIndex = hits.size(); // note we reset the index
                intersect = wireSection.getGeometry().intersect(point, direction,
                    radius, hits,context);
                while (firstIndex < hits.size()) {
                    RayHit hit = (RayHit)hits.elementAt(firstIndex++);
                    hit.setParameter(hit.getParameter() / directionNorm);
                    hit.setOwner(wireSection);
                }
                // no purging necessary
            }
        }

        return intersect;
    }

    /**
     * Filters the hits for this graphics object by using the ray tracing
     * criteria defined by the user settings.
     * @param hits the hits to be filtered
     * @param options ray tracing user options
     */
    private Vector filterHits(
        Vector hits,
        RayTraceOptions options)
    {
        if (hits == null)
            return null;

        // compute the pick radius in world units
        double radius = computePickRadius(options, null, null);

		// get topological filter
		int[] topologicalFilter = options.getTopologicalFilter();
		int[] geometricFilter = options.getGeometricFilter();

        // purge out all hits that don't satisfy the criteria
        int maxHits = options.getMaxHits();
        // Starting at -MAX_VALUE makes the first hit always open a new distance group.
        double firstParameter = -Double.MAX_VALUE;
        int groups = 0;
        // maxHits here counts distinct distances: hits whose parameters lie within the radius of
        // the group's first hit count as one and are kept together; 0 means no limit.
        int i = 0;
        for (; i < hits.size();) {
            RayHit hit = (RayHit) hits.elementAt(i);
            if (!matchesTopologicalFilter(hit, topologicalFilter) ||
                !matchesGeometricFilter(hit, geometricFilter)) { // purge it
                hits.removeElementAt(i);
                continue;
            }

            // check to make sure this hit is unique enough
            if (Math.abs(hit.getParameter() - firstParameter) > radius) {
                firstParameter = hit.getParameter();
                if (maxHits != 0 && ++groups > maxHits)
                    break;
            }

            // move to next hit
            i++;
        }
        // Drops the hits from the first distance group beyond the limit onwards.
        while (i < hits.size())
            hits.removeElementAt(i);

		return (hits.size() > 0) ? hits : null;
    }

     /**
     * Determines if the hit matches the filter described by <code>filters</code>.
     * If the hit satisfies these criteria, the ray trace hit info is updated
     * accordingly.
     * @param hit the hit to be tested
     * @param filters the filters to be used
     * @return true iff the hit matches the filter requirements
     */
    private boolean matchesTopologicalFilter(
        RayHit hit,
        int[] filters)
    {
        if (filters == null)
            return true;

        // Filters are tried in array order, and the first match sets the hit's owner and
        // sub-entity type.
        for (int i = 0; i < filters.length; i++) {
            switch (filters[i]) {
                case 1:
                case 2:
                case 3: {
                        // without an ancestor of the requested type, try the next filter
                        VueEntity owner = hit.getOwner().getAncestor(
                            new EntityTypeFilter(filters[i]));
                        if (owner == null)
                            break;

                        // transform the snap point from world to local of owner
                        PAN_CtlPoint point = hit.getSnapPoint();
                        // The snap point goes from the hit owner's local space to world and then
                        // into the matched ancestor's local space.
                        HMatrix selfToWorld =
                            hit.getOwner().getEntityTransform().getCompleteTransform(
                            null);
                        selfToWorld.transform(point, point);
                        owner.getEntityTransform().getCompleteTransform(
                            selfToWorld).invert().transform(point, point);
                        hit.setSnapPoint(point);

                        hit.setOwner(owner);
                        hit.setSubEntityType(filters[i]);

                        return true; // hit matches this case
                    }

                case 4:
                    if (hit.getOwner().getType() == 4) {
                        hit.setSubEntityType(4);
                        // replace the owner with the highest ancestor of the same type
                        VueEntity ancestor = hit.getOwner().getParent();
                        while (ancestor != null) {
                            if (ancestor.getType() == 4)
                                hit.setOwner(ancestor);
                            else
                                break;
                            ancestor = ancestor.getParent();
                        }
                        return true;
                    }
                    break;

                case 5:
                    if (hit.getOwner().getType() == 5) {
                        hit.setSubEntityType(5);
                        return true;
                    }
                    break;

                case 6:
                    if (hit.getOwner().getType() == 6) {
                        hit.setSubEntityType(6);
                        return true;
                    }
                    break;

                case 7:
                      if (hit.getSubEntityType() == 7) {
                       // Face hits take the face id as the sub-entity and report the exact
                       // intersection point instead of the snap point.
                       hit.setSubEntityId(hit.getSnapFaceId());
                       hit.setSnapPoint(hit.getIntersectionPoint());
                                              return true;
                      }
                    break;
                case 8:
                case 9:
                   	if (hit.getSubEntityType() == filters[i]) {
                   		return true;
                   	}
                	break;
            }
        }

        return false;
    }

    /**
     * Determines if the hit matches the geometric filter described by <code>filters</code>.
     * @param hit the hit to be tested
     * @param filters the filters to be used
     * @return true iff the hit matches the filter requirements
     */
    boolean matchesGeometricFilter(
        RayHit hit,
        int[] filters)
    {
        if (filters == null)
            return true;
        // Only sub-entity types 7, 8 and 9 are checked against the geometric filter; all other
        // hits pass.
        int subType = 0;
        switch (hit.getSubEntityType()) {
        	case 7:
        		subType = ((SceneEntity) hit.getOwner()).getGeometry().getGeometry().countLinks(hit.getSubEntityId());
        		break;
        	case 8:
        		subType = ((SceneEntity) hit.getOwner()).getGeometry().getGeometry().getGroup(hit.getSubEntityId());
        		break;
        	case 9:
        		subType = 1;
        		break;
        	default:
        		return true;
        }
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] == subType)
				return true;
		}
        return false;
    }

    /**
     * Adds the list of hits to the given <code>RayTraceOptions</code>.
     * @param options the object to be updated with the hits
     * @param hits the list of hits to be added
     */
    private void addHits(RayTraceOptions options,
                         Vector hits)
    {
        if (hits == null || hits.size() == 0)
            return;
        Enumeration elements = hits.elements();
        while (elements.hasMoreElements()) {
            // compute the specific entity that was hit
            RayHit hit = (RayHit)elements.nextElement();

            // The owner's type decides what entity is reported unless the hit is on a face, edge
            // or vertex, in which case a sub-entity is built.
            VueEntity owner = hit.getOwner(); // this is model entity
            VueEntity entity = owner;
            switch (hit.getSubEntityType()) {
                case 7:
                case 8:
                case 9:
                    entity = new SceneEntity(
                        hit.getSubEntityId(), hit.getSubEntityType(),
                        owner);
                    break;
                default:
                    entity = hit.getOwner();
            }

            // get the point and normal info
            PAN_CtlPoint point = hit.getSnapPoint();
            PAN_CtlPoint normal = null;
            // The tangent is computed before the point is transformed, so it works with the point
            // in the entity's local space.
            PAN_CtlPoint tangent = options.getComputeTangent() ?
                                   computeTangent(entity, point) : null;
            if (options.getComputeNormal())
                normal = computeNormal(hit);

            // transform the points from entity local to model
            HMatrix matrix =
                entity.getEntityTransform().getCompleteTransform(null);
            if (point != null && matrix != null)
                matrix.transform(point, point);

            options.addHit(entity, point, normal, tangent);
        }
    }

    /**
     * Determines the tangent to the given edge.
     * @param entity the edge entity
     * @param point point on the edge entity
     * @return the vector tangent to the edge; <code>null</code> if failed
     */
    private PAN_CtlPoint computeTangent(
        VueEntity entity,
        PAN_CtlPoint point)
    {
        // Only type 8 entities are handled; anything else yields no tangent.
        if (entity == null || entity.getType() != 8)
            return null;

        PAN_CtlPoint tangent = null;

        VueEdgeInfo edgeInfo = (VueEdgeInfo)entity.getEntityInfo();
        // Shape 2 is handled with its two ends, so no sampling is needed.
        if (edgeInfo.getShape() == 2) {
            // compute tangent by making an offset between the two ends
            PAN_CtlPoint startPoint = edgeInfo.getStartPoint(null);
            PAN_CtlPoint endPoint = edgeInfo.getEndPoint(null);

            HMatrix matrix =
                entity.getEntityTransform().getCompleteTransform(null);
            tangent = matrix.transform(endPoint,
                                       endPoint).offset(
                matrix.transform(startPoint, startPoint)).normalize();

        } else { // general case: sample the edge points
            // find the points of this edge and use the two adjacent ones
            PAN_CtlPoint[] points = null;
            // Any failure while locating the segment is logged and leads to a null tangent.
            try {
                points = findEdgePoints(
                    ( (SceneEntity)entity.getParent()).getGeometry(),
                    entity.getID(), point);
            } catch (Exception e) {
                Messages.error("Failed to compute tangent!", e);
            }
            if (points != null) {

                HMatrix matrix =
                    entity.getEntityTransform().getCompleteTransform(null);
                points[0] = matrix.transform(points[0], points[0]);
                points[1] = matrix.transform(points[1], points[1]);

                // we need orientation: same as edge parameters
                tangent = points[1].offset(points[0]).normalize();
            }
        }

        return tangent;
    }

    /**
     * Finds the two sequential points in an edge that contain a search point.
     * @param geometry the geometry entity being searched
     * @param id the edge id
     * @param point the search point
     * @return the two points on the edge that form one of the segments;
     *         <code>null</code> if none contains the search point
     */
    private PAN_CtlPoint[] findEdgePoints(
        GeomEntity geometry,
        int id,
        PAN_CtlPoint point)
    {
        // get the two adjacent points on the edge that have the search point
        // between them and compute the tangent based on these two points.
        PAN_CtlPoint[] points = new PAN_CtlPoint[2];
        PAN_CtlPoint u = new PAN_CtlPoint(); // edge unit
        PAN_CtlPoint s = new PAN_CtlPoint(); // edge to start
        PAN_CtlPoint e = new PAN_CtlPoint(); // edge to end

        for (Enumerator iter = geometry.getVerticesOf(id);
             iter.hasNext();) {
            // update the points
            if (points[0] == null) {
                points[0] =
                    geometry.getPoint(iter.next(), points[0]);
                continue;
            } else {
                // Slides a two-point window along the edge so each pass tests one segment.
                if (points[1] != null) // replace oldest point with new one
                    points[0].setPoint(points[1]);
                points[1] =
                    geometry.getPoint(iter.next(), points[1]);
            }

            // check for early termination
            if (point.equals(points[0]))
                return points;

            // check if the point is between these two points
            u.setPoint(points[1]);
            u.offset(points[0]).normalize();
            s.setPoint(point);
            s.offset(points[0]).normalize();
            e.setPoint(point);
            e.offset(points[1]).normalize();

            // check for parallelism and opposite directions
            final double TOL = 1.0e-04;
            // The point is inside the segment when the direction from the start matches the edge
            // and the direction from the end is opposite, each within 1e-4.
            if (Math.abs(u.dot(s) - 1.0) < TOL &&
                Math.abs(u.dot(e) + 1.0) < TOL) {
                return points;
            }
        }

        return null;
    }

    /**
     * Computes the normal at the snap point of the given hit by interpolating
     * the normals of the hit face.
     * @param hit the ray trace hit
     * @return the normal to the hit surface; or <code>null</code> if
     *         failed
     */
    private PAN_CtlPoint computeNormal(RayHit hit)
    {
        if (hit.getOwner() == null ||
            hit.getSubEntityType() != 7)
            return null;

        PAN_CtlPoint[] points = new PAN_CtlPoint[3];
        PAN_CtlPoint[] normals = new PAN_CtlPoint[3];

        SceneEntity cloudEntity = (SceneEntity)hit.getOwner();
        GeomEntity entity = cloudEntity.getGeometry();
        if (!(entity instanceof MeshEntity)) {
            Messages.error("Failed to compute normal: Geoemtry doesn't have support");
            return null;
        }

        ((MeshEntity)entity).getFacePoints(hit.getSnapPolygonId(),
                                           points, normals);
        double[] cooords = Maths.getWeights(hit.getSnapPoint(), points);
        // Without valid weights for the snap point there is no normal.
        if (cooords == null)
            return null;

        PAN_CtlPoint normal = new PAN_CtlPoint();
        for (int i = 0; i < 3; i++) {
            normal.add(normals[i], cooords[i]);
        }

        HMatrix matrix =
            cloudEntity.getEntityTransform().getCompleteTransform(null);
        // Translation is dropped so the normal is only rotated and scaled, and then it is
        // renormalized.
        return matrix.removeTranslation().transform(normal, normal).normalize();
    }

    /**
     * Checks if an entity is supposed to be rendered with overlays on top of the model
     * @param entity the entity to be checked
     * @return whether the entity should be rendered on top of the model (only applies for entities of type 5)
     */
    private boolean isRenderAboveModel(SceneEntity entity)
    {
        if (entity.getType() != 5)
            return false;
        Boolean aboveModel = (Boolean)entity.getEntityAttributes().
                             getEffectiveAttribute(VueEntityAttributes.
            ATTRIB_PMI_RENDERABOVEMODEL);
        return Boolean.TRUE.equals(aboveModel);
    }

    static AbstractVueModel getOwner(RayTraceImpl rayTrace)
    {
        return rayTrace.owner;
    }
}
