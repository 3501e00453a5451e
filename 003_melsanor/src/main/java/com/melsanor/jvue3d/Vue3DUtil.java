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
import com.melsanor.jvue3d.common.SceneRootEntity;
import com.melsanor.util.GeometryUtil;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.TransformUtil;

import java.awt.Graphics;
import java.awt.Image;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <b>VUE3D Developers API<b>
 * <p>
 * Contains utility methods for VUE3D Scene Viewer.
 * </p>
 * <p>
 * Title: Vue3DUtil.java
 * </p>
 * 
 */
public class Vue3DUtil {
	
	/**
	 * Map of entity type name values to entity type integer values
	 */
	static final HashMap typeNameToId = new HashMap();
	
	/**
	 * Map entity type integer values to entity type name values
	 */
	static final HashMap typeIdToName = new HashMap();
	
	static { //initialize the maps
		// Both maps must be kept as exact inverses. Any change to one has to be mirrored in the
		// other.
		typeNameToId.put("BODY", new Integer(4));
		typeNameToId.put("ASSEMBLY", new Integer(2));
		typeNameToId.put("PART", new Integer(3));
		typeNameToId.put("WIRE", new Integer(6));
		typeNameToId.put("FACE", new Integer(7));
		typeNameToId.put("EDGE", new Integer(8));
		typeNameToId.put("PAGE", new Integer(1));
		typeNameToId.put("VERTEX", new Integer(9));
		typeNameToId.put("PMI", new Integer(5));

		typeIdToName.put(new Integer(4), "BODY");
		typeIdToName.put(new Integer(2), "ASSEMBLY");
		typeIdToName.put(new Integer(6), "WIRE");
		typeIdToName.put(new Integer(3), "PART");
		typeIdToName.put(new Integer(7), "FACE");
		typeIdToName.put(new Integer(8), "EDGE");
		typeIdToName.put(new Integer(1), "PAGE");
		typeIdToName.put(new Integer(9), "VERTEX");
		typeIdToName.put(new Integer(5), "PMI");
	}

	/**
	 * Computes the bounding box for a given list of entities.
	 *
	 * @param entities
	 *            the list of entities.
	 * @return the bounding RANGE of the list of entities
	 */
	public static PAN_CtlRange getBoundingBox(VueEntity[] entities) 
	{
		if (entities == null || entities.length < 1) 
		{
			return null;
		}

		PAN_CtlPolygon tempPoly = new PAN_CtlPolygon(8);
		PAN_CtlRange resultBounds = null;
		PAN_CtlRange transformedBounds = null;
		HMatrix toParentMat = null;

		for (int i = 0; i < entities.length; ++i) 
		{
			VueEntity e = entities[i];

			PAN_CtlRange eBox = e.getEntityInfo().getBoundingBox(
					transformedBounds);

			// The returned matrix is passed back in each time, so one HMatrix is reused for all
			// entities.
			toParentMat = e.getEntityTransform().getCompleteTransform(
					toParentMat);

			// eBox is passed both as the source and as the output range. The next entity's box is
			// then read into transformedBounds, which is why resultBounds has to be a fresh copy
			// and must not alias it.
			transformedBounds = Vue3DUtil.transform(toParentMat, eBox,
					tempPoly, eBox);

			if (transformedBounds != null) 
			{
				if (resultBounds == null) 
				{
					// A copy is made because transformedBounds is reused as scratch storage on the
					// next iteration.
					resultBounds = new PAN_CtlRange(transformedBounds);
				} 
				else 
				{
					resultBounds = resultBounds.union(transformedBounds);
				}
			}
		}

		return resultBounds;
	}

	/**
	 * Computes the oriented bounding box for a given list of entities.
	 *
	 * @param entities
	 *            the list of entities.
	 * @return the oriented bounding RANGE of the list of entities
	 */
	public static PAN_CtlOrientedRange getOrientedBoundingBox(VueEntity[] entities) 
	{
		HMatrix toParentMat = null;
		PAN_CtlRange eBox = null;
		// Unlike the other bounding-box methods, a null or empty array is not accepted. An empty
		// array gives a default-constructed oriented range.
		Vector boxes = new Vector(entities.length); 
		
		for (int i = 0; i < entities.length; i++) 
		{
			VueEntity e = entities[i];

			eBox = e.getEntityInfo().getBoundingBox(eBox);

			if (eBox != null) 
			{			
				PAN_CtlOrientedRange orientedBox = new PAN_CtlOrientedRange(eBox);

				toParentMat = e.getEntityTransform().getCompleteTransform(
						toParentMat);

				orientedBox.transform(toParentMat);
				
				boxes.addElement(orientedBox);				
			}
		}

		// Compute the combined OBB for all of the entities
		PAN_CtlOrientedRange obb = new PAN_CtlOrientedRange();
		GeometryUtil.mergeOrientedRanges(boxes,  obb);		
		
		return obb;
	}
		
	/**
	 * Computes the bounding box for a given list of entities. This bounding box
	 * is computed without applying the individual transforms of the entities.
	 *
	 * @param entities
	 *            the list of entities.
	 * @return the bounding RANGE of the list of entities
	 */
	public static PAN_CtlRange getInitialBoundingBox(VueEntity[] entities) 
	{
		if (entities == null || entities.length < 1) 
		{
			return null;
		}

		PAN_CtlRange resultBounds = null;
		PAN_CtlRange eBox = null;

		for (int i = 0 ; i < entities.length ; i++) 
		{
			VueEntity e = entities[i];

			// eBox is recycled as the output buffer. A null result restarts allocation on the next
			// entity, and such entities are left out of the union.
			eBox = e.getEntityInfo().getBoundingBox(eBox);

			if (eBox != null) 
			{
				if (resultBounds == null) 
				{
					// A copy is made because eBox is overwritten by the next entity.
					resultBounds = new PAN_CtlRange(eBox);
				} 
				else 
				{
					resultBounds = resultBounds.union(eBox);
				}
			}
		}

		return resultBounds;
	}

	/**
	 * Finds the closest point to the given point inside the bounding box
	 * passed in.
	 *
	 * @param lookAt
	 *            PAN_CtlPoint that needs to be computed.
	 * @param entityDefaultBoundingBox
	 *            bounding box.
	 * @see com.melsanor.core.PAN_CtlPoint
	 */
	public static PAN_CtlPoint fitToBoundingBox(PAN_CtlPoint lookAt,
			PAN_CtlRange entityDefaultBoundingBox) 
	{
		if(entityDefaultBoundingBox==null)
		{
			Messages.debugMsg("Failed to fit point: Bounding box not valid!");
			return null;
		}
		
		double x = lookAt.getX();
		double y = lookAt.getY();
		double z = lookAt.getZ();

		if (x < entityDefaultBoundingBox.getMinX()) 
		{
			x = entityDefaultBoundingBox.getMinX();
		}

		if (x > entityDefaultBoundingBox.getMaxX()) 
		{
			x = entityDefaultBoundingBox.getMaxX();
		}

		if (y < entityDefaultBoundingBox.getMinY()) 
		{
			y = entityDefaultBoundingBox.getMinY();
		}

		if (y > entityDefaultBoundingBox.getMaxY()) 
		{
			y = entityDefaultBoundingBox.getMaxY();
		}

		if (z < entityDefaultBoundingBox.getMinZ()) 
		{
			z = entityDefaultBoundingBox.getMinZ();
		}

		if (z > entityDefaultBoundingBox.getMaxZ()) 
		{
			z = entityDefaultBoundingBox.getMaxZ();
		}

		return new PAN_CtlPoint(x, y, z);

	}

	/**
	 * Utility used by the scene viewer canvas and others to determine whether or
	 * not an entity is visible. This method takes into account visibility
	 * attributes of ancestors so that if an ancestor is invisible, the entity in
	 * question is also invisible. It works by returning the result of the
	 * SceneRootEntity.isEntityVisible call on the root of the entity's hierarchy.
	 *
	 * @param e
	 *            VueEntity
	 * @returns boolean true iff a VueEntity is determined to be visible
	 * @see VueEntity
	 */
	public final static boolean isEntityVisible(VueEntity e) 
	{
		if (e == null) 
		{
			return false;
		}
		VueEntity root = e;
		while (root.getParent() != null) 
		{
			root = root.getParent();
		}
		// The top ancestor must be a SceneRootEntity, or this cast throws ClassCastException.
		final SceneRootEntity v3dRef = (SceneRootEntity) root;

		return v3dRef.isEntityVisible(e);
	}

	/** 
	 * Checks the effective visibility attribute of an entity. This method
	 * assumes the caller has already taken parent entities into account.
	 * 
	 * @param e a VueEntity
	 * @return true if e is can be deemed visible
	 */
	public final static boolean isVisible(final VueEntity e)
	{
		final VueEntityAttributes eAttr = e.getEntityAttributes();
		if (eAttr == null)
			return true;
		final Object visAttrObj = eAttr.getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
		// Only an explicit Boolean.FALSE hides the entity. A null or non-Boolean value counts as
		// visible.
		return !Boolean.FALSE.equals(visAttrObj);
	}

	/**
	 * Converts a VUE 3D entity sub type to the index of its 
	 * PMI specific filter.
	 *   
	 * @param entityType Entity type
	 * @returns PMI filter index, or -1 if there is none
	 */
	public static int entSubTypeToProfileType(int entityType) {
		int ret = -1;		
		switch (entityType) {
		case 1:
			ret = 0;
			break;
		case 2:
			ret = 1;
			break;
		case 3:
			ret = 2;
			break;
		case 4:
			ret = 3;
			break;
		case 5:
			ret = 4;
			break;
		case 7:
			ret = 5;
			break;
		case 8:
			ret = 6;
			break;
		case 9:
			ret = 7;
			break;
		case 10:
			ret = 8;
			break;
		case 11:
			ret = 9;
			break;
		case 12:
			ret = 10;
			break;
		case 13:
			ret = 12;
			break;
		case 14:
			ret = 13;
			break;
		case 15:
			ret = 14;
			break;
		case 16:
			ret = 11;
		// Case 16 falls through to the default case, which only breaks, so 16 still yields 11.
		// Type 6 is missing, so it maps to -1.
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Used to apply PMI filters as visible attributes to the PMI 
	 * hierarchy.    
	 *   
	 * @param entity Entity to apply filter
	 * @param filters Filter enumerations
	 */
	public static void applyPMIFilterVisibility(VueEntity entity, int[] filters) 
	{
		if (entity == null) {
			return;
		}

		if (entity.getType() == 5 || entity.getType() == 6) {
			// 2 means the visibility is inherited
			int filterVal = 2;
			// Entities of type 6 have no subtype of their own here and use the filter slot at
			// index 11 through code 16.
			int anEntConst = (entity.getType() == 6) ? 
					16 : entity.getSubType();
			int profIndex = entSubTypeToProfileType(anEntConst);
			if(profIndex >= 0) {
				filterVal = filters[profIndex];
			}
			
			// Filter value 1 forces the entity visible and 0 forces it hidden. Any other value
			// clears the user attribute, so visibility is inherited. The filters array must be
			// long enough for the largest index, which is 14.
			if (filterVal == 0 || filterVal == 1) {
				entity.getEntityAttributes().setUserAttribute(
						VueEntityAttributes.ATTRIB_VISIBILITY, (filterVal == 1) ? 
								Boolean.TRUE : Boolean.FALSE);
			} else {
				entity.getEntityAttributes().setUserAttribute(
						VueEntityAttributes.ATTRIB_VISIBILITY, null);
			}
		}
		
		// Recursion goes through the whole subtree, including entities that are not of type 5 or
		// 6.
		VueEntity[] children = entity.getChildren();
		if(children != null) {
			for(int i  = 0; i < children.length; ++i) {
				applyPMIFilterVisibility(children[i], filters);
			}
		}		
	}
	
	/**
	 * Allows a caller to get the render mode of a given entity. 
	 * Returns the effective attribute, which means it will
	 * return either the render mode of the given entity, or of one
	 * of its ancestors.
	 */
	public static final int getRenderMode(VueEntity e) {
		VueEntityAttributes eAttrs = e.getEntityAttributes();
		Object result = eAttrs.getEffectiveAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
		if (result != null && result instanceof Number) {
			return ((Number)result).intValue();
		} else {
			// When no numeric render mode is set on the entity or its ancestors, 1 is used.
			return 1;
		}
	}
	
	/**
	 * Fills the given <code>PAN_CtlPolygon</code> (or a new one if it is
	 * null) with each corner point of the given <code>PAN_CtlRange</code>
	 */
	public static PAN_CtlPolygon getPolygon(PAN_CtlRange range, PAN_CtlPolygon polygon) {
		if (range == null) {
			return null;
		}

		if (polygon == null) {
			polygon = new PAN_CtlPolygon(8);
		}

		// npoints is reset, so a reused polygon always ends up with exactly the eight corners.
		polygon.ensureCapacity(8);
		polygon.npoints = 0;

		// Add 8 points around range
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
	 * Returns a <code>PAN_CtlRange</code> perfectly encompassing the given
	 * one after being transformed. The range must not be oriented before
	 * invoking this method. The given polygon is used internally and any
	 * necessary initialization will be performed to prepare it for use.
	 */
	public static PAN_CtlRange transform(Transform transform, PAN_CtlRange range, PAN_CtlPolygon polygon,
			PAN_CtlRange transformedRange) {
		polygon = getPolygon(range, polygon);

		// The transformed corners are written back into the same polygon. The result is the
		// axis-aligned box of the eight transformed corners, which may be larger than the
		// transformed box itself.
		return getBoundingBox(TransformUtil.transform(transform, polygon, polygon), transformedRange);
	}

	/**
	 * Returns a <code>PAN_CtlRange</code> which perfectly encompasses the
	 * given polygon.
	 */
	public static PAN_CtlRange getBoundingBox(PAN_CtlPolygon polygon, PAN_CtlRange range) {
		if (polygon == null || polygon.npoints <= 0) {
			return null;
		}

		if (range == null) {
			range = new PAN_CtlRange();
		}

		// The range is seeded with the first point, so it starts out empty and does not keep any
		// earlier contents of the reused range.
		range.setRange(polygon.points[0], polygon.points[0]);

		for (int i = 1; i < polygon.npoints; i++) {
			range.add(polygon.points[i]);
		}

		return range;
	}

	/**
	 * This routine will draw a vertically flipped image.
	 *
	 * On Macs the flip is performed through a transform on a CGraphics2D.
	 *
	 * @param g Graphics context to draw to
	 * @param img The image source of what to draw
	 * @param sx1 The upper left x coordinate to draw the image
	 * @param sy1 The upper left y coordinate to draw the image
	 * @param sx2 The right x coordinate of the image area
	 * @param sy2 The bottom y coordinate of the image area
	 */
	public final static void drawFlippedImage(Graphics g, Image img, int sx1, int sy1, int sx2, int sy2) {
		if (img == null) {
			Messages.error("Vue3DUtil:drawFlippedImage - image is null");
			return;
		}
		if (JavaVendor.isMac()) {
			try {
				CGraphics2D g2d = Graphics2DFactory.createGraphics2D(g);
				// A y-scale of -1 with a translation of sy1 + sy2 mirrors the image vertically
				// about the drawing area.
				Transform2D at = new Transform2D(1.0, 0.0, 0.0, -1.0, sx1, sy1 + sy2);
				g2d.transform(at);
				g2d.drawImage(img, sx1, sy1, null);
			} catch (Exception e) {
				// On failure nothing is drawn, and no exception reaches the caller.
				Messages.msg("MAC does not support image flipping",e);
			}
		} else {
			// Swapping the source y1 and y2 flips the image vertically without a transform.
			g.drawImage(img, sx1, sy1, sx2, sy2, sx1, sy2, sx2, sy1, null);
		}
	}

	/**
	 * The rotation axis is normalized in place, so the caller's point is modified. The angle is
	 * used directly by cos and sin, so it is in radians.
	 */
	public final static HMatrix getRotationMatrix(PAN_CtlPoint rotationCenter, PAN_CtlPoint rotationAxis, double angle) {
		// Ensure the given rotation axis is normalized - this is assumed by the rest
		// of the algorithm.
		rotationAxis.normalize();

		// Using shorthand convention of <a,b,c> for the vector
		double a = rotationAxis.getX();
		double b = rotationAxis.getY();
		double c = rotationAxis.getZ();

		double t = angle; // Shorthand for the angle quantity

		// The next three intermediate values are temporary vectors which are used
		// later
		// to form the rotation matrix.
		double cos = Math.cos(t);
		double sin = Math.sin(t);
		double oneMinusCos = 1 - cos;

		PAN_CtlPoint v1 = new PAN_CtlPoint(a * a * oneMinusCos + cos, a * b * oneMinusCos - c * sin, a * c * oneMinusCos
				+ b * sin);

		PAN_CtlPoint v2 = new PAN_CtlPoint(a * b * oneMinusCos + c * sin, b * b * oneMinusCos + cos, b * c
				* oneMinusCos - a * sin);

		PAN_CtlPoint v3 = new PAN_CtlPoint(a * c * oneMinusCos - b * sin, b * c * oneMinusCos + a * sin, c * c
				* oneMinusCos + cos);

		// Compute values for the fourth row and column of the final matrix
		// from the non-normalized rotation center.
		PAN_CtlPoint v4 = new PAN_CtlPoint(v1.dot(rotationCenter), v2.dot(rotationCenter), v3
				.dot(rotationCenter)).scale(-1).translate(rotationCenter);

		double values[] = new double[] { v1.x, v1.y, v1.z, v4.x, v2.x, v2.y, v2.z, v4.y, v3.x, v3.y, v3.z, v4.z, 0, 0, 0,
				1 };

		return new HMatrix(values);
	}
	
	/**
	 * Returns the map from persistent ids to native ids for the given entity
	 * hierarchy.
	 * @param entity
	 * @param persIdMap
	 * @return
	 */
	public static final Hashtable getPersistentToNativeIdMap(VueEntity entity, Hashtable persIdMap) {
		if (persIdMap == null) {
			persIdMap = new Hashtable();
		}
		MapNativeAndPersistentIDs map = getMapNativeAndPersistentIDs(entity, null);
		return map.getPersistentToNativeIdMap();
	}

	private static final int fillPersistentToNative(VueEntity entity, Hashtable persistentMap, int persistentId) {
		Integer id = new Integer(persistentId + 1);
		persistentMap.put(id, new Integer(entity.getID()));
		persistentId++;
		if( entity.getChildCount() > 0 ) {
			VueEntity[] childEntities = entity.getChildren();
			for( int i = 0; i < entity.getChildCount(); i++ ) {
				// A pre-order walk numbers the entities from 1 in visit order. The root gets 1,
				// and the return value is the last number used.
				persistentId = fillPersistentToNative(childEntities[i], persistentMap, persistentId);
			}
		}
		return persistentId;
	}
	
	public static final Hashtable getNativeToPersistentIdMap(VueEntity entity, Hashtable nativeIdMap) {
		if (nativeIdMap == null) {
			nativeIdMap = new Hashtable();
		}
		MapNativeAndPersistentIDs map = getMapNativeAndPersistentIDs(entity, null);
		return map.getNativeToPersistentIdMap();
	}
	
	private static final int fillNativeToPersistent(VueEntity entity, Hashtable nativeIdMap, int persistentId) {
		Integer id = new Integer(entity.getID());
		nativeIdMap.put(id, new Integer(persistentId + 1));
		persistentId++;
		if( entity.getChildCount() > 0 ) {
			VueEntity[] childEntities = entity.getChildren();
			for( int i = 0; i < entity.getChildCount(); i++ ) {
				persistentId = fillNativeToPersistent(childEntities[i], nativeIdMap, persistentId);
			}
		}
		return persistentId;
	}
	
	
	public static final MapNativeAndPersistentIDs getMapNativeAndPersistentIDs(VueEntity entity, MapNativeAndPersistentIDs map) {
		if (map == null) {
			map = new MapNativeAndPersistentIDs(); 
		}
		// Each entity's key is the chain of Name/ID pairs from the root down, joined by '$'.
		collectNativeAndPersistentIds(entity, map, null);
		return map;
	}
	
	private static final void collectNativeAndPersistentIds(
			VueEntity entity,
			MapNativeAndPersistentIDs map, String parentPath) {
		String entityDesc = buildEntityPath(entity, parentPath);
		map.addNativeAndPersistentId(entity.getID(), entityDesc);
		
		if( entity.getChildCount() > 0 ) {
			VueEntity[] childEntities = entity.getChildren();
			for( int i = 0; i < entity.getChildCount(); i++ ) {
				collectNativeAndPersistentIds(childEntities[i], map, entityDesc);
			}
		}
	}
	
	private static String buildEntityPath(VueEntity entity, String parentPath) {
		String entityDesc;
		 // The root gets no '$' prefix. An empty parentPath is treated the same as the root.
		 if (parentPath == null)
			 entityDesc = new String();
		 else if(!parentPath.isEmpty())
			 entityDesc = parentPath + '$';
		 else
			 entityDesc = parentPath;
		
		 entityDesc = entityDesc + "Name=";
		 Object nameAttr = entity.getEntityAttributes().getPartAttribute(VueEntityAttributes.ATTRIB_NAME);
		 if (nameAttr != null) {
			 // The attribute value must be a String, or this cast throws ClassCastException.
			 entityDesc = entityDesc + (String)nameAttr;
		 }
		 
		 entityDesc = entityDesc + ";ID=";
		 nameAttr = entity.getEntityAttributes().getPartAttribute(VueEntityAttributes.ATTRIB_IDENTIFIER);
		 if (nameAttr != null) {
			 entityDesc = entityDesc + (String)nameAttr;
		 }
		 
		 return entityDesc;
	}
	
	/**
	 * Checks if the entity is of type configuration
	 * 
	 * @param entity
	 * @return true for configurations
	 */
	public static final boolean isConfiguration(VueEntity entity) {
		// Only entities of type 5 with subtype 13, 14 or 15 count. A null entity gives false, so
		// isDisplayable treats null as displayable.
		if (entity != null && entity.getType() == 5 && 
				(entity.getSubType() == 13 || 
						entity.getSubType() == 14 || 
						entity.getSubType() == 15)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the entity is displayable (Tree,Properties)
	 * 
	 * @param entity
	 * @return true unless the entity is a configuration
	 */
	public static final boolean isDisplayable(VueEntity entity) {
		return !isConfiguration(entity);
	}
	
	/**
	 * Converts an integer to string representation of the VUE3D entity type.
	 * For example the E_BODY integer will return the "BODY" string.
	 * <p>
	 * 
	 * @param type
	 *            an Integer entity type.
	 * @return String the String equivalent for the Integer passed in.
	 */
	public static final String entityTypeIntegerToString(Integer type) {
		// This returns null for any type that is not in the map.
		return (String)typeIdToName.get(type);

	}
	
	/**
	 * Converts a string to an integer representation of the VUE3D entity type.
	 * For example the "BODY" string correspond to the E_BODY integer.
	 * <p>
	 * 
	 * @param type
	 *            String corresponding to a entity type
	 * @return Integer the integer equivalent for the string passed in
	 */
	public static final Integer entityTypeStringToInteger(String type) {
		return (Integer)typeNameToId.get(type);
	}
}
