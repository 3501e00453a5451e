package com.melsanor.jvue3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Transform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.jvue3d.common.AbstractVueModel;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Maths;
import com.melsanor.util.TransformUtil;

import java.awt.Graphics;
import java.awt.Image;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Vue3DUtil
 * 
 * VUE 3D utility functions
 */

public class Vue3DUtil {

    // Lookups between entity type names and entity type ids
    final static HashMap typeIdByName = new HashMap();
    final static HashMap typeNameById = new HashMap();

    static {
        typeIdByName.put("BODY", new Integer(4));
        typeIdByName.put("ASSEMBLY", new Integer(2));
        typeIdByName.put("PART", new Integer(3));
        typeIdByName.put("WIRE", new Integer(6));
        typeIdByName.put("FACE", new Integer(7));
        typeIdByName.put("EDGE", new Integer(8));
        typeIdByName.put("PAGE", new Integer(1));
        typeIdByName.put("VERTEX", new Integer(9));
        typeIdByName.put("PMI", new Integer(5));

        typeNameById.put(new Integer(4), "BODY");
        typeNameById.put(new Integer(2), "ASSEMBLY");
        typeNameById.put(new Integer(6), "WIRE");
        typeNameById.put(new Integer(3), "PART");
        typeNameById.put(new Integer(7), "FACE");
        typeNameById.put(new Integer(8), "EDGE");
        typeNameById.put(new Integer(1), "PAGE");
        typeNameById.put(new Integer(9), "VERTEX");
        typeNameById.put(new Integer(5), "PMI");
    }

    /**
     * getBoundingBox
     * 
     * Finds the bounding box around a set of entities. The bounding box is
     * computed to include each entity's bounding box transformed by the
     * entity's complete transform.
     * 
     * @param vueEntities
     *            The entities to process
     * @return The bounding box volume around the set of entities, or null if
     *         there are no entities or no bounding boxes
     */
    public static PAN_CtlRange getBoundingBox(final VueEntity[] vueEntities) {
        if ((vueEntities == null) || (vueEntities.length < 1)) {
            return null;
        }

        PAN_CtlRange box = null;

        PAN_CtlRange entBox = null;
        PAN_CtlPolygon polygon = new PAN_CtlPolygon(8);
        PAN_CtlRange rbox = null;
        HMatrix tr = null;

        for (int i = 0; i < vueEntities.length; i++) {
            final VueEntity vueEntity = vueEntities[i];

            // rbox from the previous pass is reused as the result buffer; entBox may be the same
            // object on later passes.
            entBox = vueEntity.getEntityInfo().getBoundingBox(rbox);
            tr = vueEntity.getEntityTransform().getCompleteTransform(tr);
            // Transforms all 8 corners, then re-bounds them so a rotation or mirror still gives a
            // valid min/max box.
            rbox = transform(tr, entBox, polygon, entBox);

            // Entities with no bounding box are skipped; if none has one, the result is null.
            if (rbox == null) {
                continue;
            }

            if (box == null) {
                // Copied because rbox is overwritten on the next pass.
                box = new PAN_CtlRange(rbox);
            } else {
                box = box.union(rbox);
            }
        }

        return box;
    }

    /**
     * getOrientedBoundingBox
     * 
     * Finds the oriented bounding box around a set of entities. Each entity's
     * bounding box is transformed by the entity's complete transform.
     * 
     * @param vueEntities
     *            The entities to process
     * @return The oriented bounding box volume around the set of entities
     */
    public static PAN_CtlOrientedRange getOrientedBoundingBox(final VueEntity[] vueEntities) {
        HMatrix tMatrix = null;
        PAN_CtlRange bBox = null;
        PAN_CtlOrientedRange obb = null;

        // Throws NullPointerException on a null array; with no boxes the merge is given an empty
        // vector.
        final Vector obbVector = new Vector(vueEntities.length);
        for (int i = 0; i < vueEntities.length; i++) {
            final VueEntity vueEntity = vueEntities[i];
            // bBox is reused as a buffer; the oriented range is built fresh for each entity so the
            // vector holds separate objects.
            bBox = vueEntity.getEntityInfo().getBoundingBox(bBox);
            if (bBox != null) {
                obb = new PAN_CtlOrientedRange(bBox);
                tMatrix = vueEntity.getEntityTransform().getCompleteTransform(
                    tMatrix);
                obb.transform(tMatrix);
                obbVector.addElement(obb);
            }
        }
        // combine the oriented boxes into the result
        PAN_CtlOrientedRange result = new PAN_CtlOrientedRange();
        Maths.obbsUnion(obbVector, result);
        return result;
    }

    /**
     * getInitialBoundingBox
     * 
     * Finds the bounding box around a set of entities. The bounding box is
     * computed to include each entity's untransformed bounding box.
     * 
     * @param vueEntities
     *            The entities to process
     * @return The bounding box volume around the set of entities, or null if
     *         there are no entities or no bounding boxes
     */
    public static PAN_CtlRange getInitialBoundingBox(final VueEntity[] vueEntities) {
        if ((vueEntities == null) || (vueEntities.length < 1)) {
            return null;
        }

        PAN_CtlRange box = null;
        PAN_CtlRange entBox = null;
        for (int i = 0; i < vueEntities.length; i++) {
            // Boxes are combined untransformed, in each entity's own coordinates.
            entBox = vueEntities[i].getEntityInfo().getBoundingBox(entBox);
            if (entBox == null) {
                continue;
            }

            if (box == null) {
                box = new PAN_CtlRange(entBox);
            } else {
                // The union result is reassigned, which holds whether union returns a new range or
                // this one.
                box = box.union(entBox);
            }
        }

        return box;
    }

    /**
     * Fits the provided point to be bound by the bounding box. This is useful
     * for fitting values to coordinates in the model.
     * 
     * @param pt
     *            the point to fit values to
     * @param bb
     *            the top level bounding box to fit the coordinates to
     * @return the model coordinate which the provided point should map to
     */
    public static PAN_CtlPoint fitToBoundingBox(final PAN_CtlPoint pt,
        final PAN_CtlRange bb) {

        // A null point is not checked and throws on getX.
        if (bb == null) {
            Messages.debugMsg("Failed to fit point: Bounding box not valid!");
            return null;
        }

        // Each axis is clamped on its own, e.g. (5,-2,0) in box (0..1,0..1,0..1) gives (1,0,0).
        double x = pt.getX();
        double y = pt.getY();
        double z = pt.getZ();

        if (x < bb.getMinX()) {
            x = bb.getMinX();
        }
        if (x > bb.getMaxX()) {
            x = bb.getMaxX();
        }

        if (y < bb.getMinY()) {
            y = bb.getMinY();
        }
        if (y > bb.getMaxY()) {
            y = bb.getMaxY();
        }

        if (z < bb.getMinZ()) {
            z = bb.getMinZ();
        }
        if (z > bb.getMaxZ()) {
            z = bb.getMaxZ();
        }

        return new PAN_CtlPoint(x, y, z);
    }

    /**
     * Return if this entity is currently marked as visible. This accounts for
     * both the attributes / trees visibility criteria. This assumes the root
     * entity is the EntityTreeRoot.
     * 
     * @param entity
     *            The entity to check
     * @return The current visibility of the entity
     */
    public static final boolean isEntityVisible(final VueEntity entity) {
        // The topmost ancestor is assumed to be an AbstractVueModel; any other root throws
        // ClassCastException.
        if (entity == null) {
            return false;
        }

        VueEntity tmp = entity;
        while (tmp.getParent() != null) {
            tmp = tmp.getParent();
        }

        return ((AbstractVueModel) tmp).isEntityVisible(entity);
    }

    /**
     * Return true if the visibility <b>attribute</b> is not set to false This
     * does not determine the complete visibility of the entity, just the
     * visibility that was set on it. The complete visibility is determined by
     * the isEntityVisible method.
     * 
     * @param entity
     *            the entity being tested
     * @return if the 'visibility' attribute is not set to false
     */
    public static final boolean isVisible(final VueEntity entity) {
        // Any value other than Boolean.FALSE, including a missing one, counts as visible.
        final VueEntityAttributes va = entity.getEntityAttributes();
        if (va == null) {
            return true;
        }
        final Object visibilityObj = va.getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
        return !Boolean.FALSE.equals(visibilityObj);
    }

    /**
     * Returns the profile type from the entity subtype passed in
     * 
     * @param subType
     *            the subType (entity.getSubType())
     * @return the profile type (0-14) or -1 if it couldn't find one
     */
    public static int entSubTypeToProfileType(final int subType) {
        // Maps subtypes to profile indexes 0-14; subtype 6 has no profile, and 13-15 and 16 do not
        // keep simple order (16 maps to 11).
        switch (subType) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 3:
            return 2;
        case 4:
            return 3;
        case 5:
            return 4;
        case 7:
            return 5;
        case 8:
            return 6;
        case 9:
            return 7;
        case 10:
            return 8;
        case 11:
            return 9;
        case 12:
            return 10;
        case 13:
            return 12;
        case 14:
            return 13;
        case 15:
            return 14;
        case 16:
            return 11;

        default:
            return -1;
        }
    }

    /**
     * Sets the PMI tree specific visibility attribute. Each category has its
     * own filter setting: Hidden (0) or Shown (1) sets the attribute, any
     * other value resets the attribute so that the previously set visibility
     * attribute will be used.
     * 
     * Note - There are some problems using this functionality to hide filtered
     * PMI only. When some PMI objects are hidden, they also expect the same
     * thing for their children. This isn't being done by default.
     * 
     * @param root
     *            the root entity to look for child PMI entities to filter
     * @param filterOptions
     *            the filter settings for the PMI categories
     */
    public static void applyPMIFilterVisibility(final VueEntity root,
        final int[] filterOptions) {

        // Recursion follows the whole tree; filterOptions must have at least 15 entries when a
        // profile is found.
        if (root == null) {
            return;
        }

        // Go through, find PMI entities, add in the attribute
        if ((root.getType() == 5)
            || (root.getType() == 6)) {

            // By default, we want the attribute to take precedence.
            int profileOption = 2;
            // Type 6 entities use the profile of subtype 16; others use their
            // own subtype
            final int profileType = entSubTypeToProfileType(root.getType() == 6 ? 16 : root.getSubType());
            if (profileType >= 0) {
                profileOption = filterOptions[profileType];
            }

            if ((profileOption == 0)
                || (profileOption == 1)) {
                // The filter says hidden or shown, so set the attribute
                final Boolean shown = (profileOption == 1) ? Boolean.TRUE
                    : Boolean.FALSE;
                // Assumes getEntityAttributes is non-null for types 5 and 6.
                root.getEntityAttributes().setUserAttribute(
                    VueEntityAttributes.ATTRIB_VISIBILITY, shown);
            } else {
                // Otherwise, remove the user visibility attribute
                root.getEntityAttributes().setUserAttribute(
                    VueEntityAttributes.ATTRIB_VISIBILITY, null);
            }
        }

        // Children are visited whatever the parent type, so PMI nested under other entities is
        // found.
        final VueEntity[] children = root.getChildren();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                applyPMIFilterVisibility(children[i], filterOptions);
            }
        }
    }

    /**
     * Convenience method to get the effective ATTRIB_RENDERMODE from the
     * provided entity. Returns 1 if the attribute is not a number.
     * 
     * @param entity
     *            The vue entity
     * @return the int equivalent of the render mode
     */
    public static final int getRenderMode(final VueEntity entity) {
        int renderType;
        Object attribObject;

        attribObject = entity.getEntityAttributes().getEffectiveAttribute(
            VueEntityAttributes.ATTRIB_RENDERMODE);

        // Non-numeric or missing values give 1; a Double is truncated by intValue.
        if ((attribObject != null) && attribObject instanceof Number) {
            renderType = ((Number) attribObject).intValue();
            return renderType;
        } else {
            return 1;
        }
    }

    /**
     * getPolygon
     * 
     * Converts a bounding box to an 8 sided polygon. The corners of the range
     * are converted to the layout: 0: minFace (-x, -y, -z) 1: maxFace (+x, +y,
     * +z) 2: genus1face (-x, +y, -z) 3: genus2face (+x, -y, -z) 4: typefacelf
     * (-x, -y, +z) 5: typeFaceRt (+x, +y, -z) 6: typeFaceFt (-x, +y, +z) 7:
     * typeFaceBk (+x, -y, +z)
     * 
     * @param range
     *            the bounding box to convert to an 8 sided polygon
     * @param polygon
     *            The polygon to set with the result. This parameter may be
     *            null, in which case a new polygon is created
     * @return The polygon, optionally specified by the polygon parameter, or
     *         null if the range is null.
     */
    public static PAN_CtlPolygon getPolygon(final PAN_CtlRange range,
        PAN_CtlPolygon polygon) {
        if (range == null) {
            return null;
        }
        if (polygon == null) {
            polygon = new PAN_CtlPolygon(8);
        }
        // Reuses the caller's polygon; npoints is reset so earlier points are overwritten.
        polygon.ensureCapacity(8);
        polygon.npoints = 0;

        // bb to polygon
        polygon.addPoint(range.min);
        polygon.addPoint(range.max);
        polygon.addPoint(range.min.x, range.max.y, range.min.z);
        polygon.addPoint(range.max.x, range.min.y, range.min.z);
        polygon.addPoint(range.min.x, range.min.y, range.max.z);
        polygon.addPoint(range.max.x, range.max.y, range.min.z);
        polygon.addPoint(range.min.x, range.max.y, range.max.z);
        polygon.addPoint(range.max.x, range.min.y, range.max.z);

        return polygon;
    }

    /**
     * Transforms the corners of a bounding box by the given transform and
     * returns the bounding box around the transformed corners.
     */
    public static PAN_CtlRange transform(final Transform tr,
        final PAN_CtlRange bb, PAN_CtlPolygon polygon, PAN_CtlRange resultMin) {
        // polygon is transformed in place, so a caller-supplied buffer holds the transformed
        // corners afterwards.
        polygon = getPolygon(bb, polygon);
        polygon = TransformUtil.transform(tr, polygon, polygon);

        // the transform could have reversed min to max, so just fix that here.
        resultMin = getBoundingBox(polygon, resultMin);
        return resultMin;
    }

    /**
     * getBoundingBox
     * 
     * Sets the supplied Range to the bounding min-max points of the polygon.
     * The range is created if it is null.
     * 
     * @param polygon
     *            The polygon to compute the bounding box
     * @param resultMin
     *            The range to be set. May be null, in which case a new range
     *            is created
     * @return the range, or null if the polygon is null or has no points
     */
    public static PAN_CtlRange getBoundingBox(final PAN_CtlPolygon polygon,
        PAN_CtlRange resultMin) {

        // An empty polygon gives null and leaves resultMin unchanged.
        if ((polygon == null) || (polygon.npoints <= 0)) {
            return null;
        }

        if (resultMin == null) {
            resultMin = new PAN_CtlRange();
        }
        // Seeded with the first point so the range does not start from an origin or default
        // extent.
        resultMin.setRange(polygon.points[0], polygon.points[0]);

        for (int i = 1; i < polygon.npoints; i++) {
            resultMin.add(polygon.points[i]);
        }
        return resultMin;
    }

    /**
     * drawFlippedImage
     * 
     * Draw an image, compensating for a flipped image, which occurs on some
     * platforms.
     */
    public static final void drawFlippedImage(final Graphics g,
        final Image image, final int x, final int y, final int x2, final int y2) {
        if (image == null) {
            Messages.error("Vue3DUtil:drawFlippedImage - image is null");
            return;
        }

        // On Mac the image is drawn under a y-mirror transform; elsewhere the source rectangle is
        // flipped vertically.
        if (JavaVendor.isMac()) {
            try {
                CGraphics2D g2D = null;
                Transform2D xform2D = null;
                g2D = Graphics2DFactory.createGraphics2D(g);
                // Matrix maps y to (y + y2) - y, mirroring about the image's vertical span.
                xform2D = new Transform2D(1.0, 0.0, 0.0, -1.0, x, y + y2);
                g2D.transform(xform2D);
                g2D.drawImage(image, x, y, null);
            } catch (final Exception e) {
                Messages.msg("MAC does not support image flipping", e);
            }
        } else {
            // Source corners y2 and y are swapped against the destination, which draws the image
            // upside down.
            g.drawImage(image, x, y, x2, y2, x, y2, x2, y, null);
        }
    }
    
    /**
     * Builds a rotation by roll radians about the axis ptEnd through origin; ptEnd is normalized
     * in place, and a zero vector is not checked.
     */
    public static final HMatrix getRotationMatrix(PAN_CtlPoint origin, PAN_CtlPoint ptEnd, double roll) 
    {
    	ptEnd.normalize();
    	double x = ptEnd.getX();
    	double y = ptEnd.getY();
    	double z = ptEnd.getZ();
    	    	
    	double cosTheta = Math.cos(roll);
    	double sinTheta = Math.sin(roll);
    	
    	// Rows of the axis-angle (Rodrigues) rotation matrix for unit axis (x,y,z).
    	PAN_CtlPoint row1 = new PAN_CtlPoint(x*x*(1 - cosTheta) + cosTheta, x*y*(1 - cosTheta) - z*sinTheta, x*z*(1 - cosTheta) + y*sinTheta);
    	PAN_CtlPoint row2 = new PAN_CtlPoint(x*y*(1 - cosTheta) + z*sinTheta, y*y*(1 - cosTheta) + cosTheta, y*z*(1 - cosTheta) - x*sinTheta);
    	PAN_CtlPoint row3 = new PAN_CtlPoint(x*z*(1 - cosTheta) - y*sinTheta, y*z*(1 - cosTheta) + x*sinTheta, z*z*(1 - cosTheta) + cosTheta);
    	
    	// Translation column = origin - R*origin, so origin stays fixed; e.g. roll 0 gives the
    	// identity and a zero column.
    	PAN_CtlPoint row4 = new PAN_CtlPoint(row1.dot(origin), row2.dot(origin), row3.dot(origin))
    			.scale(-1.0)
    			.translate(origin);
    	
    	// Row-major 4x4 with the translation in the fourth column.
    	double[] values = new double[]{ row1.x, row1.y, row1.z, row4.x,
    									row2.x, row2.y, row2.z, row4.y, 
    									row3.x, row3.y, row3.z, row4.z,
    									0, 0, 0, 1};
    	
    	return new HMatrix(values);
    }

    /**
     * Returns a map of native Ids, keyed off of the persistent Ids. The
     * persistent Id values are currently defined with an array index only...
     * such as 1-5
     * 
     * @param rootEntity
     *            the root of the entity tree to process
     * @param persistantToNativeIDs
     *            not filled; a new map is always built and returned
     */
    public static final Hashtable getPersistentToNativeIdMap(VueEntity rootEntity,
        Hashtable persistantToNativeIDs) {

        // The passed table is never filled or returned; a fresh mapping is always built.
        if (persistantToNativeIDs == null) {
            persistantToNativeIDs = new Hashtable();
        }

        // Persistent ids here are 0-based preorder indexes from MapNativeAndPersistentIDs, not the
        // 1-based counter of the helpers below.
        return getMapNativeAndPersistentIDs(rootEntity, null).getPersistentToNativeIdMap();
    }

    /*
     * For a given vueEntity, add it to the persistantToNativeIDs map and
     * recurse through its children (if any) adding them in as well.
     * The counter is incremented for each entity added; the last value used
     * is returned.
     */

    private static final int addPersistentToNativeEntries(VueEntity vueEntity,
        Hashtable persistantNativeIDs, int counter) {
        // dont incrememnt passed value. let caller do it
        // break relationship with reference. use return value
        int count = counter + 1;

        // add persistent to native binding
        persistantNativeIDs.put(new Integer(count), new Integer(
            vueEntity.getID()));

        if (vueEntity.getChildCount() > 0) {
            VueEntity[] vueEntityChildren = vueEntity.getChildren();
            // Loops over getChildCount, so the children array must be at least that long.
            for (int j = 0; j < (vueEntity.getChildCount()); j++) {
                // increment const count and return
                count = addPersistentToNativeEntries(vueEntityChildren[j],
                    persistantNativeIDs, count);
            }
        }

        return count;
    }

    /**
     * Returns a map of persistantIds, keyed off of the native Ids. The
     * persistent Id values are currently defined with an array index only...
     * such as 1-5
     * 
     * @param rootEntity
     *            the root of the entity tree to process
     * @param persistantNativeIDs
     *            not filled; a new map is always built and returned
     */
    public static final Hashtable getNativeToPersistentIdMap(VueEntity rootEntity,
        Hashtable persistantNativeIDs) {

        if (persistantNativeIDs == null) {
            persistantNativeIDs = new Hashtable();
        }

        // Same as above: the argument is ignored and a new map is built.
        return getMapNativeAndPersistentIDs(rootEntity, null).getNativeToPersistentIdMap();
    }

    /*
     * For a given vueEntity, add it to the map and recurse through its children
     * (if any) adding them in as well. The counter is incremented for each
     * entity added; the last value used is returned. Adds native to
     * persistent, opposite of persisitent to native.
     */
    private static final int addNativeToPersistentEntries(VueEntity vueEntity,
        Hashtable persistantNativeIDs, int counter) {
        // Same preorder numbering as the persistent-to-native helper, with key and value swapped.
        int count = counter + 1;

        // add native to persistent binding
        persistantNativeIDs.put(new Integer(vueEntity.getID()), new Integer(
            count));

        if (vueEntity.getChildCount() > 0) {
            VueEntity[] vueEntityChildren = vueEntity.getChildren();
            for (int j = 0; j < (vueEntity.getChildCount()); j++) {
                // increment const count and return
                count = addNativeToPersistentEntries(vueEntityChildren[j],
                    persistantNativeIDs, count);
            }
        }

        return count;
    }

    // Builds the native/persistent id maps for the entity tree, keeping the
    // path string of each entity in a running array

    public static final MapNativeAndPersistentIDs getMapNativeAndPersistentIDs(
        VueEntity rootEntity, MapNativeAndPersistentIDs mapIds) {

        // Entries are added to an existing map, not replacing it; call reset first when
        // rebuilding.
        if (mapIds == null) {
            mapIds = new MapNativeAndPersistentIDs();
        }

        // A null root throws NullPointerException in buildNamePath.
        populateIdMaps(rootEntity, mapIds, null);

        return mapIds;
    }

    private static final void populateIdMaps(VueEntity vueEntity,
        MapNativeAndPersistentIDs mapIds, String pathName) {

        // Each entity's path is its parent's path plus its own level, so siblings with the same
        // Name and ID get the same string.
        String targetString = buildNamePath(vueEntity, pathName);

        mapIds.addNativeAndPersistentId(vueEntity.getID(), targetString);

        if (vueEntity.getChildCount() > 0) {
            VueEntity[] vueEntityChildren = vueEntity.getChildren();
            for (int j = 0; j < (vueEntity.getChildCount()); j++) {
                // Children are numbered after the parent in preorder, which keeps ids stable for
                // the same tree shape.
                populateIdMaps(vueEntityChildren[j], mapIds, targetString);

            }
        }
    }

    /* Builds the target string for name and ID entries */
    private static String buildNamePath(VueEntity vueEntity, String pathName) {
        // A null path starts a root level; an empty one does not get a leading '$'.
        String targetString = pathName;
        // In case this is a new entity and no string has been inited yet.
        if (targetString == null) {
            targetString = new String();
        } else {
            if (!targetString.isEmpty()) {
                targetString += '$';
            }
        }

        targetString += "Name=";

        // If a name is supplied, append it after the Name tag
        String pmiName = (String) vueEntity.getEntityAttributes().getPartAttribute(
            VueEntityAttributes.ATTRIB_NAME);
        if (pmiName != null) {
            targetString += pmiName;
        }
        targetString += ';';

        targetString += "ID=";

        // A non-String value here throws ClassCastException.
        final String pmiId = (String) vueEntity.getEntityAttributes().getPartAttribute(VueEntityAttributes.ATTRIB_IDENTIFIER);
        if (pmiId != null) {
            targetString += pmiId;
        }
        return targetString;
    }

    /**
     * Returns true if the passed entity is the root node for a configuration
     * 
     * @param entity
     *            the entity to check
     * @return true if root node in a configuration
     */
    public static final boolean isConfiguration(final VueEntity entity) {
        // Type 5 with subtypes 13, 14 or 15 counts as a configuration root.
        return entity != null && entity.getType() == 5
            && (entity.getSubType() == 13
                || entity.getSubType() == 14 || entity.getSubType() == 15);
    }

    /**
     * Helper function for determining if this entity should be displayed in the
     * Model Tree. Configuration root nodes are not displayed.
     * 
     * @param entity
     *            the entity to check
     */
    public static final boolean isDisplayable(final VueEntity entity) {
        return !isConfiguration(entity);
    }

    public static final String entityTypeIntegerToString(final Integer entityTypeInteger) {
        // Returns null for unknown ids.
        return (String) typeNameById.get(entityTypeInteger);
    }

    public static final Integer entityTypeStringToInteger(final String entityTypeString) {
        return (Integer) typeIdByName.get(entityTypeString);
    }
}
