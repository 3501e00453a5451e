package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomException;

/**
 * An interface used to get/set mass property settings on individual 
 * VueModel components or the entire vue model.
 */
public interface VueMassProperties {
   
   
   /** Density (VueMetaData) use not applied. */
   public static final int DENSITY_USE_NOT_APPLIED = 0;
   
   /** Uses density (VueMetaData) as default value. */
   public static final int DENSITY_USE_AS_DEFAULT = 1;
   
   /** Uses density (VueMetaData) as override value. */
   public static final int DENSITY_USE_OVERRIDE_ALL  = 2;
   
   
   /** Excludes mesh or sheet type entities from mass property calculations. */
   public static final int PAN_PROP_LOGIC_EXCLUDE = 0;
   
   /** Includes mesh or sheet type entities in mass property calculations. */
   public static final int PAN_PROP_LOGIC_INCLUDE = 1;
   
   /** Mass properties will do nothing, so has no effect on the current mass 
    * property calculation logics settings for mesh or sheets. */
   public static final int PAN_PROP_LOGIC_HANDLESELECTION = 2;
   
   
   
   /** No errors occurred during mass property calculations. */
   public static final int NO_ERRORS = 0;
   
   /** An error occured during the calculation of the entire model mass. */
   public static final int MASS_ERROR = 1;
   
   /** An error occured during the calculation of the entire model volume. */
   public static final int VOLUME_ERROR = 2;
   
   /** An error occured during the calculation of the entire model area. */
   public static final int AREA_ERROR = 4;
   
   /** An error occured during the calculation of the model's center of 
    * gravity. */
   public static final int CENTER_GRAVITY_ERROR = 8;
   
   /** An error occured during the calculation of the model's inertia 
    * tensor. */
   public static final int INERTIA_TENSOR_ERROR = 16;
   
   /** An error occured during the calculation of the model's axis 
    * moments of inertia. */
   public static final int AXIS_MOMENTS_INERTIA_ERROR = 32; 
   
   

   /**
    * Sets the default density for the VueModel and all its components.  
    * If density is <= 0.0 and it has already been set on an individual 
    * component it will be removed.  
    * @param defaultDensity Density value that will be used as the default 
    *                       for the vue model.
    */
   public void setDefaultDensity(double defaultDensity);

   /**
    * Gets the default density for the VueModel.
    * @return double: The defaultDensity value which is used to calculate 
    *                 mass properties when it has not been set on a 
    *                 VueComponent level.
    */
   public double getDefaultDensity();
   
   
   
   /**
    * Sets the default density usage for the VueModel and all its components.
    * @param densityUse Specifies the usage of the VueModel default density.
    * 
    * @see VueMassProperties#DENSITY_USE_AS_DEFAULT
    * @see VueMassProperties#DENSITY_USE_OVERRIDE_ALL
    * @see VueMassProperties#DENSITY_USE_NOT_APPLIED
    */
   public void setDensityUse(int densityUse);
   
   /**
    * Gets the default density usage for the VueModel.
    * @return int The densityUse value which is used to calculate mass 
    *             properties when it has not been set on a VueComponent 
    *             level.
    * @see VueMassProperties#DENSITY_USE_AS_DEFAULT
    * @see VueMassProperties#DENSITY_USE_OVERRIDE_ALL
    * @see VueMassProperties#DENSITY_USE_NOT_APPLIED
    */
   public int getDensityUse();
   

   
   /**
    * Sets the length unit for the VueModel and all its components.
    * @param lengthUnit The new length unit.
    * @see VueUnits#MILLIMETER
    * @see VueUnits#METER
    * @see VueUnits#INCH
    * @see VueUnits#FEET
    * @see VueUnits#DEFAULT_LENGTH_UNIT
    * @see VueMetaData
    */
   public void setLengthUnit(int lengthUnit);
   
   /**
    * Gets the length unit for the VueModel.
    * @return int A value signifying the length unit currently set.
    * @see VueUnits#MILLIMETER
    * @see VueUnits#METER
    * @see VueUnits#INCH
    * @see VueUnits#FEET
    * @see VueUnits#DEFAULT_LENGTH_UNIT
    * @see VueMetaData
    */
   public int getLengthUnit();
   
   
   
   /**
    * Sets the mass unit for the VueModel and all its components.
    * @param massUnit The new mass unit.
    * @see VueUnits#KILOGRAM
    * @see VueUnits#GRAM
    * @see VueUnits#POUND
    * @see VueUnits#SLUG
    * @see VueUnits#DEFAULT_MASS_UNIT
    * @see VueMetaData
    */
   public void setMassUnit(int massUnit);
   
   /**
    * Gets the mass unit for the VueModel.
    * @return int A value signifying the mass unit currently set.
    * @see VueUnits#KILOGRAM
    * @see VueUnits#GRAM
    * @see VueUnits#POUND
    * @see VueUnits#SLUG
    * @see VueUnits#DEFAULT_MASS_UNIT
    * @see VueMetaData
    */
   public int getMassUnit();
   
   
   
   /**
    * Sets the meshLogic for the VueModel and all its components.  The value 
    * should be set before calling <code>getLength()</code>, 
    * <code>getArea()</code>, <code>getVolume()</code>, <code>getMass()</code>, 
    * <code>getCenterOfGravity()</code>, <code>getInertiaTensor()</code>, 
    * <code>getMomentOfInertia()</code>, or <code>getOrientedBBox()</code>.
    * @param meshLogic integer specifying meshLogic.  Valid values are:
    *        <ul>
    *        <li><code>VueMassProperties.PAN_PROP_LOGIC_EXCLUDE</code>, meshes
    *            have no impact on the mass properties, this is the default </li>
    *        <li><code>VueMassProperties.PAN_PROP_LOGIC_INCLUDE</code>, meshes
    *            will be included                                             </li>
    *        <li><code>VueMassProperties.PAN_PROP_LOGIC_HANDLESELECTION</code>, 
    *            has no impact                                                </li>
    *        </ul>
    */
   public void setMeshLogic(int meshLogic);
   
   /**
    * Gets the meshLogic for the VueModel 
    * @return int representing the mesh logic assigned.  Valid values are:
    *        <ul>
    *        <li><code>PAN_PROP_LOGIC_EXCLUDE</code></li>
    *        <li><code>PAN_PROP_LOGIC_INCLUDE</code></li>
    *        <li><code>PAN_PROP_LOGIC_HANDLESELECTION</code></li>
    *        </ul>
    */
   public int getMeshLogic();
   
   
   
   /**
    * Sets the sheetLogic for the VueModel and all its components.  The value 
    * should be set before calling <code>getLength()</code>, 
    * <code>getArea()</code>, <code>getVolume()</code>, <code>getMass()</code>, 
    * <code>getCenterOfGravity()</code>, <code>getInertiaTensor()</code>, 
    * <code>getMomentOfInertia()</code>, or <code>getOrientedBBox()</code>.  
    * Conventional surfaces must be extracted from sheet solids to get 
    * calculations for sheetLogics other than include.
    * @param sheetLogic integer specifying sheetLogic.  Valid values are:
    *        <ul>
    *        <li><code>VueMassProperties.PAN_PROP_LOGIC_INCLUDE</code>, all 
    *            sheet geometry will be handled as if it is solid, this is the  
    *            default                                                      </li>
    *        <li><code>VueMassProperties.PAN_PROP_LOGIC_EXCLUDE</code>, sheet 
    *            geometry will be ignored by mass properties computation      </li>
    *        <li><code>VueMassProperties.PAN_PROP_LOGIC_HANDLESELECTION</code>, 
    *            surface entities are included in calculations and solid is not</li>
    *        </ul>
    */
   public void setSheetLogic(int sheetLogic);
   
   /**
    * Gets the sheetLogic for the VueModel 
    * @return int representing the sheet logic assigned.  Valid values are:
    *        <ul>
    *        <li><code>PAN_PROP_LOGIC_EXCLUDE</code></li>
    *        <li><code>PAN_PROP_LOGIC_INCLUDE</code></li>
    *        <li><code>PAN_PROP_LOGIC_HANDLESELECTION</code></li>
    *        </ul>
    */
   public int getSheetLogic();
   
   

   /**
    * Gets the length of the visible model, excluding the leaves not included 
    * in the remaining model composition.  All visible polylines and curves 
    * will be calculated; however any hidden or ignored will not be considered.  
    * Ignored entities include:  <ul>
    * <li> All ViewStates that are hidden </li>
    * <li> <code>VueGeom</code> objects that are not curves or polylines </li>
    * <li> Curve constructs whose line type is set to 
    *      <code>VueGeom.LINETYPE_ABSTRACT</code></li>
    * </ul>
    * If the <code>VueModel.meshLogic</code> is set, the resultant length 
    * will be calculated with the following results:<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_EXCLUDE</code>     => excludes mesh length<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_INCLUDE</code>     => includes mesh length<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_HANDLESELECTION</code> => does nothing<br>
    * @return double The length of th entire model in model units.
    * @throws IllegalStateException if the calculation status is not equal 
    *         to NO_ERRORS.
    */
   public double getLength() throws IllegalStateException;
   
   /**
    * Gets the area of the visible model, excluding the leaves not included 
    * in the remaining model composition.  All surfaces, surface constructs, 
    * extruded surface constructs, sheet solids or mesh leaves will be 
    * calculated;  however hidden or ignored surfaces will not be 
    * calculated.  Ignored surfaces include:<ul>
    * <li> All ViewStates that are hidden, or any VueComponents contained 
    *      within a hidden ViewState</li>
    * <li> General <code>VueGeom</code> objects that are not surfaces, trimmed 
    *      surfaces or SMT solids </li>
    * <li> SMT solids that are not of type SURFACE </li>
    * </ul>
    * If the <code>VueModel.sheetLogic</code> is set, the resultant area will 
    * be calculated with the following results:<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_EXCLUDE</code>     => excludes sheet surface area<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_INCLUDE</code>     => includes sheet surface area<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_HANDLESELECTION</code> => no surface area<br>
    * <br>
    * If the <code>VueModel.meshLogic</code> is set, the resultant area will 
    * be calculated with the following results:<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_EXCLUDE</code>     => excludes mesh area<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_INCLUDE</code>     => includes mesh area<br>
    * <code>VueMassProperties.PAN_PROP_LOGIC_HANDLESELECTION</code> => does nothing<br>
    * <br>
    * Hint: you can get the excluded surface area when the sheetLogic is 
    * <code>VueMassProperties.PAN_PROP_LOGIC_HANDLESELECTION</code>
    * @return double The area of the visible model in model units.
    * @throws IllegalStateException if the calculation status is not equal 
    *         to NO_ERRORS.
    */
   public double getArea() throws IllegalStateException;
   
   /**
    * Returns the size of the orientedBBox (component of summation for 
    * searching volume space).
    * @return double The volume of the top level of the model in model units.
    * @throws IllegalStateException if the calculation status is not equal 
    *         to NO_ERRORS.
    */
   public double getVolume() throws IllegalStateException;
   
   /**
    * Returns the mass of the current mass properties settings.
    * @return double The mass of the entire model in model units.
    * @throws IllegalStateException if the calculation status is not equal 
    *         to NO_ERRORS.
    */
   public double getMass() throws IllegalStateException;
   
   /**
    * Returns the center of gravity of the current mass properties settings 
    * in a PAN_CtlPoint object (x,y,z triple plus density value).
    * @param centerOfGravity The PAN_CtlPoint to put the calculated center of 
    *     gravity value in, overriding what is already there.
    * @return PAN_CtlPoint The center of gravity.
    * @throws IllegalStateException if the calculation status is not equal to 
    *         NO_ERRORS.
    */
   public PAN_CtlPoint getCenterOfGravity(PAN_CtlPoint centerOfGravity) 
         throws IllegalStateException;
   
   /**
    * Returns the oriented bounding box for the entire model for the 
    * following settings.<br>
    * If you want to get alignment with global coordinates:<br>
    * vueModel.getVueTransformManager().setGlobalAxisAlignedChecked(true).  
    * This requires a <code>VueShapeManager</code> object.<br>
    * If you want axis alignment to the principle moments: <br>
    * vueModel.getVueTransformManager().setGlobalAxisAlignedChecked(false).  
    * This requires a <code>VueTransformManager</code> object.
    * <br>
    * In either case, <code>VueTransformManager</code> should be set to 
    * ignore invisible states:<br>
    * vueModel.getVueTransformManager().setIgnoreInvisibles(true)
    * @return <code>PAN_CtlOrientedRange</code> The oriented bounding box, 
    *         where a new one is allocated in every call.
    * @throws IllegalStateException If the calculation status is not equal to  
    *         <code>NO_ERRORS</code>.
    * @throws GeomException If the axis alignments are set to global 
    *         transform and it fails to convert to global coordinates.  This 
    *         should never happen unless the vueModel is corrupted.
    */
   public PAN_CtlOrientedRange getOrientedBBox()
                      throws IllegalStateException, GeomException;
   
   /**
    * Returns the moment of inertia about the given axes, with the model, 
    * not principal axes.
    * @param axes An array a least three long filled with the axes to test the
    *            moment about. You can pass in more vectors, but only the first
    *            three are used. These vectors do not need to be normalized.
    * @return double[] Array the same length as axes containing the 
    *             corresponding moments of inertia.
    * @throws IllegalStateException if the calculation status is not equal to 
    *         NO_ERRORS.
    */
   public double[] getMomentOfInertia(PAN_CtlPoint[] axes) 
         throws IllegalStateException;
   
   /**
    * Returns the inertia tensor, which is the moment of inertia partials about
    * a x, y, and z axes based on the density of all the C3DShapes or car 
    * models in the scene, not principal axes.
    * @param symmetric If true, return a symmetric matrix over the diagonal,
    *            otherwise they misalignment tensors are returned in the
    *            corners.  These are the same number, but are used
    *            differently.
    * @return double[][] The inertia tensor, which is a 3x3 matrix.
    * @throws IllegalStateException if the calculation status is not equal to 
    *         NO_ERRORS.
    */
   public double[][] getInertiaTensor(boolean symmetric)
         throws IllegalStateException;
   
   /**
    * Returns the status of the mass property calculations.
    * @return int NO_ERRORS if no errors have occured during the entire 
    *         mass properties calculations,<br>
    *         MASS_ERROR if an error occured during the calculation of the 
    *         entire model mass,<br>
    *         VOLUME_ERROR if an error occured during the calculation of the 
    *         entire model volume,<br>
    *         AREA_ERROR if an error occured during the calculation of the 
    *         entire model area,<br>
    *         CENTER_GRAVITY_ERROR if an error occured during the calculation 
    *         of the model's center of gravity,<br>
    *         INERTIA_TENSOR_ERROR if an error occured during the calculation 
    *         of the model's inertia tensor,<br>
    *         AXIS_MOMENTS_INERTIA_ERROR if an error occured during the 
    *         calculation of the model's axis moments of inertia.
    */
   public int getErrors();
   

}
