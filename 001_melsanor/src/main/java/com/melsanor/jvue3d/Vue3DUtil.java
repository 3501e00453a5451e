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
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;
import com.melsanor.util.TransformUtil;

import java.awt.Graphics;
import java.awt.Image;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class defines common utility functions for Vue3D cores. Should not be
 * used by client applications.
 * 
 * Should be used when Vue version should be independent.
 */
public class Vue3DUtil
{
  public static PAN_CtlRange getBoundingBox(VueEntity[] entities)
  {
    // Entities whose box is null are skipped. If every box is null, the method returns null.
    if ((entities == null) || (entities.length < 1))
    {
      return null;
    }
    PAN_CtlPolygon polygon = new PAN_CtlPolygon(8);

    PAN_CtlRange bbox = null;
    PAN_CtlRange currentBBox = null;
    HMatrix currentCompleteTransform = null;
    // For each entity, find the bounding box
    for (int i = 0; i < entities.length; i++)
    {
      VueEntity entity = entities[i];
      // Storage for the box and the transform is reused across iterations, to avoid allocating per
      // entity.
      currentBBox = entity.getEntityInfo().getBoundingBox(currentBBox);
      currentCompleteTransform = entity.getEntityTransform().getCompleteTransform(currentCompleteTransform);
      // Result reuses currentBBox as output storage. The first box found is copied into bbox so
      // that later iterations do not overwrite it.
      currentBBox = transform(currentCompleteTransform, currentBBox, polygon, currentBBox);
      if (currentBBox != null)
      {
        if (bbox == null)
        {
          bbox = new PAN_CtlRange(currentBBox);
        }
        else
        {
          bbox = bbox.union(currentBBox);
        }
      }
    }
    return bbox;
  }

  /**
   * Unlike getBoundingBox, this method does not check for null or empty input. A null entities
   * array throws, and entities without a box are skipped.
   */
  public static PAN_CtlOrientedRange getOrientedBoundingBox(VueEntity[] entities)
  {
    HMatrix xform = null;
    PAN_CtlRange currentBBox = null;
    Vector obbs = new Vector(entities.length);
    for (int i = 0; i < entities.length; i++)
    {
      VueEntity entity = entities[i];
      currentBBox = entity.getEntityInfo().getBoundingBox(currentBBox);
      if (currentBBox != null)
      {
        PAN_CtlOrientedRange ori = new PAN_CtlOrientedRange(currentBBox);
        xform = entity.getEntityTransform().getCompleteTransform(xform);
        // Oriented boxes keep the transformed orientation, so rotation does not inflate them the
        // way the axis-aligned transform does.
        ori.transform(xform);
        obbs.addElement(ori);
      }
    }
    PAN_CtlOrientedRange oRange = new PAN_CtlOrientedRange();
    Maths.obbsUnion(obbs, oRange);
    return oRange;
  }

  /**
   * Gets initial bounding box of entities (not transformed).
   * 
   * @param entities entities to get initial bounding box for.
   * @return initial bounding box or null if entities is null or its length &lt; 1.
   */
  public static PAN_CtlRange getInitialBoundingBox(VueEntity[] entities)
  {
    if ((entities == null) || (entities.length < 1))
    {
      return null;
    }

    PAN_CtlRange bbox = null;
    PAN_CtlRange currentBBox = null;
    // For each entity, find the bounding box
    for (int i = 0; i < entities.length; i++)
    {
      VueEntity entity = entities[i];
      currentBBox = entity.getEntityInfo().getBoundingBox(currentBBox);
      if (currentBBox != null)
      {
        if (bbox == null)
        {
          bbox = new PAN_CtlRange(currentBBox);
        }
        else
        { // we get union of the bounding boxes
          bbox = bbox.union(currentBBox);
        }
      }
    }
    return bbox;
  }

  /**
   * Fits a point to the specified bounding box range, essentially clipping the
   * point to the bbox.
   */
  public static PAN_CtlPoint fitToBoundingBox(PAN_CtlPoint location, PAN_CtlRange boundingBox)
  {
    // A null location is not checked and would throw. Only a missing box is reported, and in that
    // case the method returns null.
    if (boundingBox == null)
    {
      Messages.debugMsg("Failed to fit point: Bounding box not valid!");
      return null;
    }
    double x = location.getX();
    double y = location.getY();
    double z = location.getZ();

    if (x < boundingBox.getMinX())
    {
      x = boundingBox.getMinX();
    }
    if (x > boundingBox.getMaxX())
    {
      x = boundingBox.getMaxX();
    }
    if (y < boundingBox.getMinY())
    {
      y = boundingBox.getMinY();
    }
    if (y > boundingBox.getMaxY())
    {
      y = boundingBox.getMaxY();
    }
    if (z < boundingBox.getMinZ())
    {
      z = boundingBox.getMinZ();
    }
    if (z > boundingBox.getMaxZ())
    {
      z = boundingBox.getMaxZ();
    }

    return new PAN_CtlPoint(x, y, z);
  }

  public static final boolean isEntityVisible(VueEntity entity)
  {
    VueEntity root = entity;
    while (root != null && root.getParent() != null)
    {
      root = root.getParent();
    }
    // Casts the top-most ancestor to AbstractVueModel. This throws if the root is not one, or if
    // entity is null.
    return ((AbstractVueModel) root).isEntityVisible(entity);
  }
  
  /**
   * Utility method for checking the visibility of an entity
   */
  public static final boolean isVisible(VueEntity entity)
  {
    VueEntityAttributes vea = entity.getEntityAttributes();
    //No attributes indicates its visible
    if (vea == null)
    {
      return true;
    }
    
    //Check the effective visibility. This will try to determine the visibility
    //based on attributes in the entity and its hierarchy.
    Object flag = vea.getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
    // Only an explicit Boolean.FALSE hides the entity. A null value or any other value counts as
    // visible.
    return !Boolean.FALSE.equals(flag);
  }

  /**
   * Subtype 6 and anything outside 1 to 16 return -1. Profile slots are not in subtype order: 13,
   * 14 and 15 map to 12, 13 and 14, and 16 maps to 11.
   */
  public static int entSubTypeToProfileType(int subType)
  {
    switch(subType)
    {
      case 1  : { return 0;}
      case 2  : { return 1;}
      case 3  : { return 2;}
      case 4  : { return 3;}
      case 5  : { return 4;}
      case 7  : { return 5;}
      case 8  : { return 6;}
      case 9  : { return 7;}
      case 10 : { return 8;}
      case 11 : { return 9;}
      case 12 : { return 10;}
      case 13 : { return 12;}
      case 14 : { return 13;}
      case 15 : { return 14;}
      case 16 : { return 11;}
    }
    return -1;
  }
  
  /**
   * If the entity is a PMI or wire entity, this method applies user's 
   * filter choices to the visibility of entity and its children entities.
   * @param entity the entity to apply filter to visibility. May be null, in which case nothing is done.
   * @param profileVisibility an array of integers holding entity visibility filter toggled by user
   * (0 = off, 1 = on, any other value = no filter).
   * Requires profileVisibility array to have enough elements.
   */
  public static void applyPMIFilterVisibility(VueEntity entity, int[] profileVisibility)
  {
    if (entity == null)
      return;
    
    if (entity.getType() == VueEntity.TYPE_PMI || entity.getType() == VueEntity.TYPE_WIRE)
    {
      int visibility = 2; //indicates no filter is applied to this entity.
      // Wire entities always map through subtype 16, whatever their own subtype is. Every wire
      // therefore uses profile slot 11.
      int subType = entity.getType() == VueEntity.TYPE_WIRE ? 16 : entity.getSubType();
      int profileType = entSubTypeToProfileType(subType);
      // Subtypes with no profile slot keep visibility 2. Their user visibility attribute is then
      // cleared rather than forced on or off.
      if (profileType >= 0)
        visibility = profileVisibility[profileType];

      if (visibility == 1 || visibility == 0)
      {//explicit filtering enabled.
        // Assumes PMI and wire entities always have attributes. A null value here would throw.
        entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY, 
            visibility == 1 ? Boolean.TRUE : Boolean.FALSE);
      }
      else
      {//no filtering is applied.
        entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY, null);
      }
    }

    // Recursion covers all descendants, including those that are not PMI or wire, so filtered
    // entities nested under any type are still reached.
    VueEntity[] children = entity.getChildren();
    if (children != null)
    {
      for (int i = 0; i < children.length; i++)
      {
        applyPMIFilterVisibility(children[i], profileVisibility);
      }
    }
  }

  public static final int getRenderMode(VueEntity entity)
  {
    Object userModeO = entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
    // Falls back to shaded when the attribute is absent or not numeric.
    if( userModeO != null && userModeO instanceof Number)
      return ((Number)userModeO).intValue();
    return VueEntityAttributes.RENDER_MODE_SHADED;
  }

  // This is the method for creating min/max vertices.
  public static PAN_CtlPolygon getPolygon(PAN_CtlRange bbox, PAN_CtlPolygon polygon)
  {
    if (bbox == null)
      return null;

    if (polygon == null)
      polygon = new PAN_CtlPolygon(8);

    // Resets the point count so that a reused polygon holds exactly the eight corners of the box.
    polygon.ensureCapacity(8);
    polygon.npoints = 0;
    polygon.addPoint(bbox.min);
    polygon.addPoint(bbox.max);
    polygon.addPoint(bbox.min.x, bbox.max.y, bbox.min.z);
    polygon.addPoint(bbox.max.x, bbox.min.y, bbox.min.z);
    polygon.addPoint(bbox.min.x, bbox.min.y, bbox.max.z);
    polygon.addPoint(bbox.max.x, bbox.max.y, bbox.min.z);
    polygon.addPoint(bbox.min.x, bbox.max.y, bbox.max.z);
    polygon.addPoint(bbox.max.x, bbox.min.y, bbox.max.z);

    return polygon;
  }

  /**
   * Transforms the eight corners of a bounding box and returns the
   * axis-aligned bounding box of the transformed corners.
   * 
   * @param xform the transform to apply
   * @param bbox the bounding box to transform
   * @param workpolygon optional polygon used as working storage
   * @param result optional range to store the result in
   * @return the transformed bounding box, or null if bbox is null
   */
  public static PAN_CtlRange transform(Transform xform, PAN_CtlRange bbox, PAN_CtlPolygon workpolygon,
      PAN_CtlRange result)
  {
    PAN_CtlPolygon polygon = getPolygon(bbox, workpolygon);
    // Transforms the corners in place. The axis-aligned box of the moved corners can be larger
    // than the rotated box itself.
    polygon = TransformUtil.transform(xform, polygon, polygon);
    return getBoundingBox(polygon, result);
  }

  public static PAN_CtlRange getBoundingBox(PAN_CtlPolygon polygon, PAN_CtlRange result)
  {
    if ((polygon == null) || (polygon.npoints <= 0))
      return null;

    if (result == null)
      result = new PAN_CtlRange();

    // Seeds the range with the first point so that no sentinel min/max values are needed.
    result.setRange(polygon.points[0], polygon.points[0]);
    for (int i = 1; i < polygon.npoints; i++)
      result.add(polygon.points[i]);
    return result;
  }

  
  /**
   * Draw (flip/mirror) the image in the Y axes.
   */
  public final static void drawFlippedImage(Graphics g, Image image, int minX, int minY, int width, int height) {
  		if (image == null) {
  			Messages.error("Vue3DUtil:drawFlippedImage - image is null");
  			return;
  		}
	    // Mac path flips through a 2D transform instead: scale y by -1 and shift by minY+height so
	    // the image's bottom row lands at minY. Any failure there is only logged, so nothing is
	    // drawn in that case.
	    if (JavaVendor.isMac()) {
	    	try {
		        CGraphics2D g2d = Graphics2DFactory.createGraphics2D(g);
		        Transform2D t = new Transform2D(1, 0, 0, -1, minX, minY+height);
		        g2d.transform(t);
		        g2d.drawImage(image, minX, minY, null);

	    	} catch (Exception e) {
	    		Messages.msg("MAC does not support image flipping", e);
	    	}
	    } else {
	      // Source rectangle runs from row height down to row minY, which mirrors the image
	      // vertically as it is copied into the destination rectangle.
	      g.drawImage(image, minX, minY, width, height, minX, height, width, minY, null);
	    }
	  }
 

   /**
   * Return the transformation matrix that rotates 3D points around the given
   * point and axis by the given number of radians.
   */
  public final static HMatrix getRotationMatrix(PAN_CtlPoint p_origin, PAN_CtlPoint p_axis,
      double radians)
  {
    // Normalizes p_axis in place, so the caller's point is changed. A zero-length axis gives
    // undefined rotation terms.
    p_axis.normalize();
    double u = p_axis.getX();
    double v = p_axis.getY();
    double w = p_axis.getZ();

    double cos = Math.cos(radians);
    double sin = Math.sin(radians);
    double omc = 1 - cos;

    // Rows of the rotation matrix for a unit axis (u, v, w). For example, an axis of (0, 0, 1) at
    // 90 degrees gives X = (0, -1, 0), Y = (1, 0, 0) and Z = (0, 0, 1).
    PAN_CtlPoint X = new PAN_CtlPoint(omc * u * u + cos, omc * u * v - sin * w, omc * u * w + sin * v);
    PAN_CtlPoint Y = new PAN_CtlPoint(omc * u * v + sin * w, omc * v * v + cos, omc * v * w - sin * u);
    PAN_CtlPoint Z = new PAN_CtlPoint(omc * u * w - sin * v, omc * v * w + sin * u, omc * w * w + cos);
    // Translation column is origin - R*origin. This keeps p_origin fixed, so the rotation happens
    // about p_origin rather than about the world origin.
    PAN_CtlPoint T = new PAN_CtlPoint(X.dot(p_origin), Y.dot(p_origin), Z.dot(p_origin));

    T = T.scale(-1);
    T = T.translate(p_origin);

    return new HMatrix(new double[] { X.x, X.y, X.z, T.x, Y.x, Y.y, Y.z, T.y, Z.x, Z.y, Z.z, T.z, 0, 0, 0, 1 });
  }

  
  
  /**
   * Get a map of entity's persistent ids to native ids.
   * Persistent ids start at one and run in continuity depth-first.
   *
   * @param entity the entity whose descendants are to be mapped. Must be not null.
   * @param map if not null, the map is filled with the map. Otherwise, a new map is constructed.
   * @return a non-null map with an entryset (persistent, native).
   */
  public final static Hashtable getPersistentToNativeIdMap(VueEntity entity, Hashtable map)
  {
    Hashtable ret = map != null ? map : new Hashtable();
    mapPersistentToNativeIds(entity, ret, 0);
    return ret;
  }
  
    
  /**
   * Add a mapping entry (persistent, native) to the map, relative to this entity.
   * Recurse over decnedants of the entity. 
   * @param entity the entity to map. Requires entity not be null.
   * @param ret the storage map. Requires ret not be null.
   * @param persistent the persistent id of the last entity mapped. Should be zero (0) for start.
   * @return the new persistent id value of the last entity mapped.
   */
  private final static int mapPersistentToNativeIds(VueEntity entity, Hashtable ret, int persistent)
  {
    // Ids are assigned in preorder. The entity takes the next number, and each child subtree
    // continues from the last id the previous sibling used. A root with two leaf children maps to
    // ids 1, 2 and 3.
    persistent++;
    ret.put(new Integer(persistent), new Integer(entity.getID()));
    if (entity.getChildCount() > 0)
    {
      VueEntity[] children = entity.getChildren();
      for (int i = 0; i < entity.getChildCount(); i++)
      {
        persistent = mapPersistentToNativeIds(children[i], ret, persistent);
      }
    }
    return persistent;
  }
  
  
  /**
   * Get a map of entity's native to persistent ids.
   * @param entity the entity whose descendants are to be mapped. Must be not null.
   * @param map if not null, the map is filled with the map. Otherwise, a new map is constructed.
   * @return a non-null map with an entryset (native, persistent).
   * @see #getPersistentToNativeIdMap(VueEntity, Hashtable)
   */
  public final static Hashtable getNativeToPersistentIdMap(VueEntity entity, Hashtable map)
  {
    Hashtable ret = map != null ? map : new Hashtable();
    mapNativeToPersistentIds(entity, ret, 0);
    return ret;
  }

  
  /**
   * Update the map to contain a mapping entry (native, persistent).
   * Recurse over the decnedants of the entity.
   * @param entity the entity to map. Requires entity not be null.
   * @param ret the storage map. Requires ret not be null.
   * @param persistent the persistent id of the last entity mapped. Should be zero (0) for start.
   * @return the new persistent id value of the last entity mapped.
   * @see #mapPersistentToNativeIds(VueEntity, Hashtable, int)
   */
  private final static int mapNativeToPersistentIds(VueEntity entity, Hashtable ret, int persistent)
  {
    // Numbering here must stay in step with mapPersistentToNativeIds so that the two maps are
    // inverses. If two entities share a native id, the later one overwrites the earlier entry.
    persistent++;
    ret.put(new Integer(entity.getID()), new Integer(persistent));
    if (entity.getChildCount() > 0)
    {
      VueEntity[] children = entity.getChildren();
      for (int i = 0; i < entity.getChildCount(); i++)
      {
        persistent = mapNativeToPersistentIds(children[i], ret, persistent);
      }
    }
    return persistent;
  }
  
  
  /**
   * Determine if an entity represents Configuration geometry.
   * @param entity the entity to query. May be null.
   * @return true if the entity represents configuration geometry, false otherwise.
   */
  public final static boolean isConfiguration(VueEntity entity)
  {
    // PMI subtypes 13, 14 and 15 are treated as configuration geometry. These are the same
    // subtypes that map to profile slots 12, 13 and 14.
    return
      entity != null && entity.getType() == VueEntity.TYPE_PMI && 
        (entity.getSubType() == 13 ||
         entity.getSubType() == 14 ||
         entity.getSubType() == 15);
  }
  
  
  /**
   * Determines if an entity is to be displayed in an entity tree, etc.
   * @param entity the entity to query.
   * @return true if the entity is to be displayed,
   *         false otherwise, if it is not to be displayed.
   */
   public final static boolean isDisplayable( VueEntity entity )
   {
     return !isConfiguration(entity);
   }
   
}
