package com.melsanor.jvue3d;

/**
 * This interface defines the common and Vue-specific entity
 * attributes that an entity can have.
 * 
 * This is used when file-wide defaults for attributes need
 * to be applied and when client application-defined
 * attributes need to be attached to an entity.
 * <br><br>
 * All acessor methods use a key-value lookup mechanism.
 */
public interface VueEntityAttributes
{
  //
  // Vue retrieval attribute strings
  //

  /** Specifies that this is a file level attribute */
  public static final Object ATTRIB_FILE_PROPERTIES = "FILE_PROPERTIES"; //$NON-NLS-1$

  /**
   * Name of attribute using in 
   * VueEntity.getEntityAttributes().get/set( ATTRIB_NAME, String ).
   */
  public static final Object ATTRIB_NAME = "NAME"; //$NON-NLS-1$

  /**
  <Msg key="VueEntityAttributes.DESCRIPTION"/>
  */
  public static final Object ATTRIB_DESCRIPTION = "ATTRIB_DESCRIPTION"; //$NON-NLS-1$

  /** 
  <Msg key="VueEntityAttributes.GEOMETRY_ID"/>
  */
  public static final Object ATTRIB_GEOMETRY_ID = "GEOMETRY_ID"; //$NON-NLS-1$

  /** 
  <Msg key="VueEntityAttributes.VISIBILITY"/>
  */
  public static final Object ATTRIB_VISIBILITY = "VISIBILITY"; //$NON-NLS-1$

  /** 
  <Msg key="VueEntityAttributes.COLOR"/>
  */
   public static final Object ATTRIB_COLOR = "COLOUR"; //$NON-NLS-1$


  /** 
  <Msg key="VueEntityAttributes.HIGHLIGHT_COLOR"/>
  */
  public static final Object ATTRIB_HIGHLIGHT_COLOR = "HIGHLIGHT_COLOUR"; //$NON-NLS-1$

  /** 
  <Msg key="VueEntityAttributes.BBOX_COLOR"/>
  */
  public static final Object ATTRIB_BBOX_COLOR = "BBOX_COLOUR"; //$NON-NLS-1$

  /** 
  <Msg key="VueEntityAttributes.RENDERMODE"/>
  */
  public static final Object ATTRIB_RENDERMODE = "DISPLAY_MODE"; //$NON-NLS-1$

  /** 
  <Msg key="VueEntityAttributes.MESHRESOLUTION"/>
  */
  public static final Object ATTRIB_MESHRESOLUTION = "MESH_RESOLUTION"; //$NON-NLS-1$

 /** 
  <Msg key="VueEntityAttributes.TRANSPARENCY"/>
  */
  public static final Object ATTRIB_TRANSPARENCY = "TRANSLUCENCY"; //$NON-NLS-1$

 /** 
  <Msg key="VueEntityAttributes.DENSITY_VALUE"/>
  */
  public static final Object ATTRIB_DENSITY_VALUE = "ATTRIB_DENSITY_VALUE"; //$NON-NLS-1$

 /** 
  <Msg key="VueEntityAttributes.DENSITY_UNITS"/>
  */
  public static final Object ATTRIB_DENSITY_UNITS = "ATTRIB_DENSITY_UNITS"; //$NON-NLS-1$
  
  /** 
  <Msg key="VueEntityAttributes.SECTION"/>
  */
  public static final Object ATTRIB_SECTION = "ATTRIB_SECTION"; //$NON-NLS-1$
  
  /** 
  <Msg key="VueEntityAttributes.LAYERINDEX"/>
  */
  public static final Object ATTRIB_LAYERINDEX = "LAYER_ID"; //$NON-NLS-1$
  
  /** 
  <Msg key="VueEntityAttributes.IMPORTED_MODELS"/>
  */
  public static final Object ATTRIB_IMPORTED_MODELS = "IMPORTED_MODELS"; //$NON-NLS-1$

  /** 
  <Msg key="VueEntityAttributes.CUSTOM_ATTRIBUTES"/>
  */
  public static final Object ATTRIB_CUSTOM_ATTRIBUTES = "CUSTOMATTRIB"; //$NON-NLS-1$

  /**
  <Msg key="VueEntityAttributes.COMPARE_STATE"/>
  */
  public static final Object ATTRIB_COMPARE_STATE = "COMPARE_STATE"; //$NON-NLS-1$

  /**
  <Msg key="VueEntityAttributes.PMI_RENDERABOVEMODEL"/>
  */
  public static final Object ATTRIB_PMI_RENDERABOVEMODEL = "RenderAboveModel"; //$NON-NLS-1$

  /**
  <Msg key="VueEntityAttributes.PMI_CONFIGURATION"/>
  */
  public static final Object ATTRIB_PMI_CONFIGURATION = "Configuration"; //$NON-NLS-1$

  /**
  <Msg key="VueEntityAttributes.HYPERLINK"/>
  */
  public static final Object ATTRIB_HYPERLINK = "HYPERLINK"; //$NON-NLS-1$

  /**
  <Msg key="VueEntityAttributes.ATTRIB_MATERIAL"/>
  */
  public static final Object ATTRIB_MATERIAL = "ATTRIB_MATERIAL"; //$NON-NLS-1$

  /**
  The identifier of a PMI entity (a String).
  */
  public static final Object ATTRIB_IDENTIFIER = "IDENTIFIER"; //$NON-NLS-1$

  //
  // Render mode flags.
  // Bitflag.
  //
  
  /** Render mode: shaded with lighting etc. effects */
  public static final int RENDER_MODE_SHADED = 0x0001;
  
  /** Render mode: each facet rendered (block shaded) */
  public static final int RENDER_MODE_WIREPOLYGON = 0x0002;
  
  /** Render mode: lines only */
  public static final int RENDER_MODE_WIREFRAME = 0x0004;

  /** Render mode: lines only, hidden lines included, hidden faces not */
  public static final int RENDER_MODE_HIDDENLINES = 0x0008;

  /** Render mode: lines only, convex edges */
  public static final int RENDER_MODE_SILHOUETTE = 0x0010;

  /** Render mode: shaded faces and faceted edges */
  public static final int RENDER_MODE_SHADEDWIRE = 0x0020;

  /**
  <Msg key="VueEntityAttributes.POINT_CLOUD"/>
  */
  public static final int RENDER_MODE_POINTS = 0x0040;

  /**
  <Msg key="VueEntityAttributes.Bounding Box"/>
  */
  public static final int RENDER_MODE_BOUNDING_BOX = 0x0080;

  /**
  <Msg key="VueEntityAttributes.REFLECTIVE_SHADED"/>
  */
  public static final int RENDER_MODE_REFLECTIVE = 0x4000;

  /**
  <Msg key="VueEntityAttributes.REFLECTIVE_WIREFRAME"/>
  */
  public static final int RENDER_MODE_REFLECTIVEWIRE = 0x8000;
  
  //
  // API
  //
  /**
   * Set a user (mutable) attribute in this entity.
   *
   * @param att the attribute. must be not null
   * @param value the attribute's value; may be null to signify effective removal
   * @see VueEntityAttributes static instances of common seys
   */
  public void setUserAttribute(Object att, Object value);

  /**
   * Get an user (mutable) attribute in this entity.
   *
   * @param att the attribute to check for / retrieve. must be not null
   * @return the attribute's value, or null if not present.
   * @see #setUserAttribute(Object, Object)
   */
  public Object getUserAttribute(Object att);

  /**
   * Get an attribute in this entity.
   *
   * @param att the attribute to check for / retrieve.
   * @return the attribute's value, or null if not present.
   * @see #setUserAttribute(Object, Object)
   */
  public Object getPartAttribute(Object att);
  
  /**
   * Get the effective value of an attribute in this entity, based on the current set
   * of user attributes and the set of part-based attributes (note that the latter
   * set may represent inherited rather than locally set attributes).
   *
   * Greater precedence is given to user-set attributes over
   * those given in the driver.
   * 
   * Attributes of parts that have a different attributes to the entity will use
   * the entity's attributes (ie attributes will not be inherited from a parts children)
   *
   * @param att the attribute to check for / retrieve.
   * @return the attribute's value, or null if not present.
   * @see getUserAttribute(Object)
   * @see getPartAttribute(Object)
   */
  public Object getEffectiveAttribute(Object att);

}
