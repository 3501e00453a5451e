package com.melsanor.jvue3d;

/**
 * This interface defines a common API for an object in the Vue3D model tree.
 * 
 * The entity may be of any type, though normally will only be a subset of
 * sheet/assembly/part/body/face/edge/vertex depending upon context.
 */
public interface VueEntity
{
  //
  // Entity type constants.
  //  

  /** Type: unknown */
  public static final int TYPE_UNKNOWN = 0;

  /** Type: sheet */
  public static final int TYPE_SHEET = 1;
  
  /** Type: assembly */
  public static final int TYPE_ASSEMBLY = 2;
  
  /** Type: part */
  public static final int TYPE_PART = 3;
  
  /** Type: body */
  public static final int TYPE_BODY = 4;
  
  /** Type: PMI data */
  public static final int TYPE_PMI = 5;
  
  /** Type: wire */
  public static final int TYPE_WIRE = 6;
  
  /** Type: face */
  public static final int TYPE_FACE = 7;
  
  /** Type: edge */
  public static final int TYPE_EDGE = 8;
  
  /** Type: vertex */
  public static final int TYPE_VERTEX = 9;

  /** Type: first entity type for validity */
  public static final int TYPE_FIRST = TYPE_SHEET;
  
  /** Type: last entity type for validity */
  public static final int TYPE_LAST = TYPE_VERTEX;

  //
  // SM (solid modeling) type constants.
  //
  
  /** SM (solid model) type: unknown */
  public static final int SM_UNKNOWN = -1;

  /** SM (solid model) type: Acis */
  public static final int SM_ACIS = 0;

  /** SM (solid model) type: Parasolid */
  public static final int SM_PARASOLID = 1;

  /** SM (solid model) type: mesh */
  public static final int SM_MESH = 2;
  
  /** SM (solid model) type: Acis 1.5 */
  public static final int SM_ACIS15 = 3;
  
  /** SM (solid model) type: PMI */
  public static final int SM_PMI = 4;

  /**
   * Number of SM modeler types.
   * Unknown not included.
   */
  public static final int SM_TYPE_SIZE = 5;
 
  /**
   * Get the id for the entity.
   *
   * @return the entity's id.
   */
  public int getID();

  /**
   * Get the entity's type.
   *
   * @return the entity's type.
   *         @see TYPE_UNKNOWN, etc.
   */
  public int getType();

  /**
   * Get the entity's subtype.
   * 
   * This is only defined for entities of certain types, such as
   * assembly, body and PMI.
   * Depending on the client application, this type may
   * be a CAD-modeler-specific type.
   * @return the entity's subtype.
   */
  public int getSubType();

  /**
   * Get the modeler type the entity has originated
   * in, if applicable.
   * <bl>
   *   <li>SM_UNKNOWN</li>
   *   <li>SM_ACIS</li>
   *   <li>SM_PARASOLID</li>
   *   <li>SM_MESH</li>
   *   <li>SM_ACIS15,</li>
   *   <li>SM_PMI</li>
   * </bl>
   * @return the creating modeler type or SM_UNKNOWN.
   */
  public int getSMType();

  /**
   * Get the parent entity.
   *
   * @return the parent entity, or null if this is the root entity.
   */
  public com.melsanor.jvue3d.VueEntity getParent();

  /**
   * Get an ancestor of this entity that satisifes
   * some condition.
   * @param the EntityFilter to find the ancestor.
   * @return the ancestor or null.
   */
  public VueEntity getAncestor( EntityFilter filter );

  /**
   * Get the number of child entities.
   *
   * @return the number of children, or 0 if this is a leaf.
   */
  public int getChildCount();

  /**
   * Get the child entities.
   *
   * @return the children, or an array of length 0 if this is a leaf.
   */
  public com.melsanor.jvue3d.VueEntity[] getChildren();

  /**
   * Get the descendants of this entity that satisifes
   * some condition.
   * @param the EntityFilter to apply for determining
   * if a entity should be included.
   * @return a non-null array of the descendants, which
   * may be of length zero.
   */
  public VueEntity[] getDescendants( EntityFilter filter );

  /**
   * Get the entity's info.
   *
   * @return the info.
   */
  public com.melsanor.jvue3d.VueEntityInfo getEntityInfo();

  /**
   * Get the entity's attributes.
   *
   * @return the attributes.
   */
  public com.melsanor.jvue3d.VueEntityAttributes getEntityAttributes();

  /**
   * Get the entity's transform.
   *
   * @return the transform.
   */
  public com.melsanor.jvue3d.VueEntityTransform getEntityTransform();

  /**
   * Get the entity's attribute modifiers.
   * 
   * The intended use for these events and handling is
   * to provide a way to conditionally set entity
   * attributes, whether set locally or inherited
   * from an ancestor, depending on context.
   *
   * @return the attributes.
   */
  public com.melsanor.jvue3d.VueAttributeModifiers getAttributeModifiers();

  /**
   * Get the entity's geometry.
   */
  public com.melsanor.geom3d.GeomEntity getGeometry();

  /**
   * Get the index of the layer that the entity
   * is on.
   *
   * @return a layer index value.
   */
  public int getLayerIndex();

}
