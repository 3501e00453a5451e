package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.GeomException;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.util.Vector;

/**
 * Package level implementation of Mass property calculator
 * 
 * @see VueEntity
 */
class EntityMassProperties implements VueMassProperties {
   /** Entities of which the mass properties will be calculated */
   private VueEntity[] entities = null;
   
   /** Number of attached bodies whose geometry is counted in the calculations */
   private int bodyCount = 0;
   
   /** Number of counted bodies with the thin wall sub type */
   private int solidSubTypeCount = 0;
   
   /** Number of counted sheet metal bodies */
   private int sheetCount = 0;
   
   /** Number of counted bodies that are both thin walled and sheet metal */
   private int sheetSubTypeCount = 0;
   
   /** Number of face entities included in the calculations, if any */
   private int faceCount = 0;
   
   /** Number of edge entities included in the calculations, if any */
   private int edgeCount = 0;

   /** Default and optional density value */
   private double defaultDensity = 0.0;
   
   /** Units to be used for the requested mass property: mass unit first, length unit second */
   private int[] units = {65535,
                          65535};
         
   /** Use of effective density value */
   private int densityUse = 0;
   
   /** Mesh recognition and countin logic */
   private int meshLogic = 1;
   
   /** Thin wall and countin logic */
   private int sheetLogic = 2;

   /** Mass property error flags */
   private int errorFlags = 0;

   /**
    * Creates VueMassProperties object and sets its set of entities
    * for which mass calculations are to be performed
    *
    *
    * @param entities Set of entiteis to perform the calculations on. Can be null or empty
    */
   EntityMassProperties(VueEntity[] entities) {
   	  // A null or empty argument leaves the entity array null; every total method treats a null
   	  // array as zero entities.
   	  int size = (entities == null) ? 0 : entities.length;
   	  // The array is copied here, so later changes to the caller's array do not change the set,
   	  // but the entities themselves are shared.
   	  this.entities = (size > 0) ? new VueEntity[size] : null;
   	  for (int i = 0; i < size; i++) {
   	  	 this.entities[i] = entities[i];
   	  }
   	  // Body, face and edge counts are fixed once here; isEmpty, allBodiesThin and allBodiesSheet
   	  // all depend on them and are never recomputed.
   	  countEntities(this.entities);
   }
   
   /**
    * Sets the default density to be used for mass calculations
    * 
    * @param density Default density. Must be greater than zero
    * 
    * @exception IllegalArgumentException if the value is not greater than zero
    * 
    * @see #getDefaultDensity
    */
   public void setDefaultDensity(double density) {
   	  if (density <= 0) {
   	  	 Messages.error("Failed to set density: value not vaild");
   	  	 throw new IllegalArgumentException("Density value should be > 0");
   	  }
   	  this.defaultDensity = density;
   }
   
   /**
    * Returns the active default density for mass properties claculations
    * 
    * @return Default density
    * 
    * @see #setDefaultDensity
    */
   public double getDefaultDensity() {
   	  return this.defaultDensity;
   }
   
   /**
    * Sets the implementation of the density to be used for mass calculations
    *
    *
    * @param use Density method implementation. Available values include:
    *    <BR>0 - Uses a density of 1
    *    <BR>1 - Uses density value from entity's alphanumeric data
    *    <BR>2 - Uses the default density value set by the user
    * 
    * @see #getDensityUse
    * @see #getDensity
    */
   public void setDensityUse(int use) {
   	  this.densityUse = use;
   }
   
   /**
    * Returns the active implementation of density for mass properties calcualtions
    *
    *
    * @return Implementation of the density for mass calculations
    * 
    * @see #setDensityUse
    */
   public int getDensityUse() {
   	  return this.densityUse;
   }
   
   /**
    * Sets the units for length related mass properties
    * 
    * @param unit Length units
    * 
    * @see #getLengthUnit
    */
   public void setLengthUnit(int unit) {
   	  setUnit(1, unit);
   }
   
   /**
    * Returns the active length unit for length related mass properties
    *
    *
    * @return Length unit in use
    * 
    * @see #setLengthUnit
    */
   public int  getLengthUnit() {
   	  return getUnit(1);
   }
   
   /**
    * Sets the units for mass related mass properties
    * 
    * @param unit Mass units
    * 
    * @see #getMassUnit
    */
   public void setMassUnit(int unit) {
   	  setUnit(2, unit);
   }
   
   /**
    * Returns the active mass unit for mass related mass properties
    *
    *
    * @return Mass unit in use
    * 
    * @see #setMassUnit
    */
   public int  getMassUnit() {
   	  return getUnit(2);
   }
   
   /**
    * Returns the total length of all the edge entities in this 
    * object's set.
    *
    *
    * @return Total length of entities' set
    * 
    * @exception IllegalStateException if one or more entities are not in a valid state 
    * 
    * @see #getLengthUnit
    * @see #setLengthUnit
    */
   public double getLength() throws IllegalStateException {
      return totalLength(getEntities());
   }
   
   /**
    * Returns the total surface/face area of all solid bodies and faces in this object's set.
    *
    *
    * @return Total area of entities' set, or -1 if the set is empty
    * 
    * @exception IllegalStateException if one or more entities are not in a valid state 
    */
   public double getArea() throws IllegalStateException {
   	  if (isEmpty()) return -1;
      return totalArea(getEntities());
   }
   
   /**
    * Returns the total volume of all solid bodies in this object's set. 
    *
    *
    * @return Total volume of entities' set, or -1 if not available
    * 
    * @exception IllegalStateException if one or more entities are not in a valid state 
    */
   public double getVolume() throws IllegalStateException {
   	  // When every counted body is thin walled (including when bodyCount is 0 and only faces or
   	  // edges are present) there is no volume, so -1 is returned instead of a zero total.
   	  if (isEmpty() || allBodiesThin()) return -1;
      return totalVolume(getEntities());
   }
   
   /**
    * Returns the total mass of all solid bodies in this object's set. 
    *
    * @return Total mass of   entities' set, or -1 if not available
    * 
    * @exception IllegalStateException if one or more entities are not in a valid state 
    * 
    * @see #getErrors
    */
   public double getMass() throws IllegalStateException {
   	  if (isEmpty() || allBodiesThin()) return -1;
   	  double mass = totalMass(getEntities());
   	  // A failed body volume (flag 2) makes the mass incomplete, so mass failure (flag 1) is
   	  // raised as well.
   	  if ((errorFlags & 2) != 0) {
   	  	 addErrorFlag(1);
   	  }
   	  return mass;
   }
   
   /**
    * Returns the center of gravity of all entities in this object's set. 
    *
    * @param dst Return argument. If null a new PAN_CtlPoint object is created
    *
    * @return The center of gravity of all entities' set, or null if not available
    * 
    * @exception IllegalStateException if one or more entities are not in a valid state 
    */
   public PAN_CtlPoint getCenterOfGravity(PAN_CtlPoint dst) throws IllegalStateException {
      double volume = 0;
   	  if (isEmpty() || allBodiesThin()) return null;
   	  if (dst == null) {
   	  	 dst = new PAN_CtlPoint();
   	  }
   
      // The accumulator returns the sum of point times weight and the total weight; dividing by
      // that total gives the weighted average. For example, two bodies of weight 1 and 3 centred
      // at x=0 and x=4 give (0*1+4*3)/4 = 3.
      if ((volume = accumulateCenterOfGravity(getEntities(), dst)) > 0.) {
         return dst.scale(1./volume);
      }
   	  return null;
   }
   
   /**
    * Returns the union of the oriented bounding boxes of all bodies 
    * in this object's set.
    *
    *
    * @return Range oriented bounding box
    * 
    * @exception IllegalStateException throws it to caller
    * @exception GeomException throws it to caller
    */
    public PAN_CtlOrientedRange getOrientedBBox() throws IllegalStateException, GeomException {
    	Vector v = new Vector();
    	PAN_CtlOrientedRange obb = new PAN_CtlOrientedRange();
    	
    	collectOrientedBoxes(getEntities(), v);
    	Maths.obbsUnion(v, obb);
    	return obb;
    }
   
   /**
    * Returns the mass moment of inertia measurements about the principal axes 
    * in this object's set. If the optional prinAxes is not null, the three <B>PAN_CtlPoint</B> 
    * object contained in it will also be set with the direction cosines of each 
    * principal axes, respectively.
    *
    * @param prinAxes Optional array of three mointers for the direction cosines of the principal axes.
    * If it is <B>null</B> no direction cosines will be returned. Otherwise the caller must 
    * provide a valid array of three monitors. Each of them will be set during the call with the 
    * respective principal axis direction cosines or a new PAN_CtlPoint object will be created to 
    * contain them and insert the reference to the new object instance in the corresponding monitor
    * 
    * @return Array of three doubles holding the momentum of intertia 
    * of each principal axis, respectively
    * 
    * @exception IllegalStateException if one or more entities are not in a valid state 
    * 
    * @see #getErrors
    */
   public double[] getMomentOfInertia(PAN_CtlPoint[] prinAxes) throws IllegalStateException {
      double[] col        = null;
      double[][] matrix  = null;
      double[][] eigenVects = null;
   	  
   	  matrix = getInertiaTensor(true);
   	  if (matrix != null) {
         // Eigenvectors are only requested when the caller wants the axis directions.
         eigenVects = (prinAxes == null) ? (double[][])null : new double[3][3];
   	  	 col = Maths.getEigenSystem(matrix, eigenVects);
   	  	 if ((col != null) && (prinAxes != null)) {
   	  	 	for (int i = 0; i < 3; i++) {
   	  	 	  	if (prinAxes[i] == null) {
                     // An empty slot gets a new point; an existing point is overwritten in place,
                     // so the caller's objects are reused.
                     prinAxes[i] = new PAN_CtlPoint(eigenVects[i]);
   	  	 	  	}
   	  	 	  	else {
                     prinAxes[i].setPoint(eigenVects[i]);
   	  	 	  	}
   	  	 	}
   	  	 }
   	  }
   	  
   	  // Inertia tensor failures (flag 16) also mark the moment of inertia as failed (flag 32),
   	  // even when some values were still returned.
   	  if ((errorFlags & 0x10) != 0) {
   	  	 addErrorFlag(32);
   	  }
   	  return col;
   }
   
   /**
    * Returns the mass moment of inertia tensor in this component/s set. 
    * <p> Values rturned by this method only reflect the inertia of the body set 
    * taking into consideration the density of each body.
    *
    * @param applyCG Indicates whether to consider the inertia tensor relative to 
    * the center of gravity of the body set <B>true</B> or not <B>false</B>
    * 
    * @return Three by three matrix of double values holding the moments of inertia, 
    * or null if not available
    * 
    * @exception IllegalStateException if one or more entities are not in a valid state 
    * 
    * @see #getErrors
    */
   public double[][] getInertiaTensor(boolean applyCG) throws IllegalStateException {
      double[][] matrix  = null;
   	  if (isEmpty() || allBodiesThin()) return null;
   	  
   	  matrix = new double[3][3];
   	  if (accumulateInertiaTensor(getEntities(), matrix) && 
           (!applyCG || applyParallelAxis(matrix))) {
   	  	 return matrix;
   	  }
	  Messages.debugMsg("Failed to get inertia tensor");
   	  return null;
   }
   
   private VueEntity[] getEntities() {
   	  return entities;
   }
   
   private int[] getUnits() {
   	  return units;
   }
   
   private int getUnit(int type) {
   	  // Type 2 selects the mass unit in slot 0; any other type selects the length unit in slot 1,
   	  // matching the order of the units field.
   	  return (type == 2) ? getUnits()[0] : getUnits()[1];
   }
   
   private void setUnit(int type, int unit) {
   	  getUnits()[(type == 2) ? 0 : 1] = unit;
   }
   
   private double totalLength(VueEntity[] entitiesO) throws IllegalStateException {
   	  int size = (entitiesO == null) ? 0 : entitiesO.length;
   	  double length = 0;
   	  for (int i = 0; i < size; i++) {
   	  	 // The cast assumes every VueEntity in the set is a SceneEntity; any other implementation
   	  	 // throws ClassCastException.
   	  	 length += entityLength((SceneEntity)entitiesO[i]);
   	  }
   	  return length;
   }
   
   private double entityLength(SceneEntity entityO) throws IllegalStateException {
   	  double length = 0.;
   	  GeomEntity geom = null;
   	  
   	  // 4: body, 7: face, 8: edge, 9: vertex
   	  switch (entityO.getType()) {
   	  	 case 4:
   	  	 case 7:
   	  	 case 9:
   	  	 	 break;
   	  	 case 8:
   	  	 	 // Edge length comes from the owning body's geometry, looked up by this edge's id.
   	  	 	 // When the parent is not attached the length stays 0.
   	  	 	 if (((SceneEntity)entityO.getParent()).isAttached()) {
          	    geom = ((SceneEntity)entityO.getParent()).getGeometry();
   	  	 	 	// A null geometry is only logged; evaluatorOf then throws IllegalStateException to
   	  	 	 	// the caller.
   	  	 	 	if (geom == null) {
	   	  	 	   Messages.debugMsg("Failed to get length: Geometry not valid");
   	  	 	 	}
	   	  	 	// Length is linear, so it is scaled once by the transform scale.
	   	  	 	length = Math.abs(evaluatorOf(geom).evaluateAt(8, entityO.getID()));
	   	  	 	length *= getEntityScale((VueEntity)entityO);
   	  	 	 }
   	  	 	 break;
   	  	 default:
   	  	 	 // A group's length is taken only from its body descendants, and bodies add 0 here, so
   	  	 	 // edges under a group never count.
   	  	 	 length = totalLength(getSolids((VueEntity)entityO));
   	  	 	 break;
   	  }
   	  return length;
   }
   
   private double totalArea(VueEntity[] entitiesO) throws IllegalStateException {
   	  int size = (entitiesO == null) ? 0 : entitiesO.length;
   	  double area = 0;
   	  for (int i = 0; i < size; i++) {
   	  	 area += entityArea((SceneEntity)entitiesO[i]);
   	  }
   	  return area;
   }
   
   private double entityArea(SceneEntity entityO) throws IllegalStateException {
   	  double area = 0.;
   	  GeomEntity geom = null;
   	  double scale;
   	  
   	  switch (entityO.getType()) {
   	  	 case 4:
   	  	 	 // Bodies excluded by the sheet or mesh logic add nothing to the area.
   	  	 	 if (entityO.isAttached() && isCounted(entityO)) {
        	 	geom = entityO.getGeometry();
	   	  	 	if (geom == null) {
		   	  	   Messages.debugMsg("Failed to get area: Geometry not valid");
	   	  	 	}
	   	  	 	else {
		   	  	   try {
	   	  	 	     // For a body, the evaluator's min parameter holds the surface area.
	   	  	 	     area = Math.abs(evaluatorOf(geom).getMinParameter());
                     if (area != 0.) {
      	  	 	    	scale = getEntityScale((VueEntity)entityO);
      	  	 	        // Area scales with the square of the transform scale; for example, a scale
      	  	 	        // of 2 multiplies the area by 4.
      	  	 	        area *= scale*scale;
                     }
		   	  	   }
		   	  	   catch (IllegalStateException exc) {
		   	  	   	  Messages.error("Failed to get area: Empty measurement - "+
		   	  	   	  entityO);
		   	  	   	  addErrorFlag(4);
		   	  	   }
		   	  	   catch (GeomException exc) {
		   	  	   	  Messages.error("Failed to get body area: Measurements not valid "+
		   	  	   	  entityO);
		   	  	   	  addErrorFlag(4);
		   	  	   }
		   	  	}
   	  	 	 }
   	  	 	 break;
   	  	 case 7:
   	  	 	 if (((SceneEntity)entityO.getParent()).isAttached()) {
   	  	 	    geom = ((SceneEntity)entityO.getParent()).getGeometry();
   	  	 	    if (geom == null) {
   	  	 	   	   Messages.debugMsg("Failed to get face area: Geometry not valid");
   	  	 	    }
   	  	 	    else {
   	  	 	   	   try {
			 	  	  // Face area is evaluated on the parent body's topology using the face id. A
			 	  	  // GeomException here is not caught and reaches the caller.
			 	  	  area = Math.abs(evaluatorOf(geom).evaluateAt(7, 
                           entityO.getID()));
                      if (area != 0.) {
      	  	 	    	 scale = getEntityScale((VueEntity)entityO);
      	  	 	         area *= scale*scale;
                      }
	   	  	 	   }
	   	  	 	   catch (IllegalStateException exc) {
	   	  	 	   	  Messages.debugMsg("Failed to get area (empty measurement): "+
	   	              entityO);
	   	  	 	   	  addErrorFlag(4);
	   	  	 	   }
   	  	 	    }
   	  	 	 }
   	  	 	 break;
   	  	 case 8:
   	  	 case 9:
   	  	 	 break;
   	  	 default:
   	  	 	 area = totalArea(getSolids((VueEntity)entityO));
   	  	 	 break;
   	  }
   	  return area;
   }
   
   private double totalVolume(VueEntity[] entitiesO) throws IllegalStateException {
   	  int size = (entitiesO == null) ? 0 : entitiesO.length;
   	  double volume = 0;
   	  for (int i = 0; i < size; i++) {
   	  	 volume += entityVolume((SceneEntity)entitiesO[i]);
   	  }
   	  return volume;
   }
   
   private double entityVolume(SceneEntity entityO) throws IllegalStateException {
   	  double volume = 0.;
   	  GeomEntity geom = null;
   	  double scale;
   	  switch (entityO.getType()) {
   	  	 case 4:
   	  	 	   if (entityO.isAttached() && isCounted(entityO)) {
          	 	  geom = entityO.getGeometry();
   	  	 	      if (geom == null) {
	   	  	 	     Messages.debugMsg("Failed to get volume: Geoemtry not valid");
   	  	 	      }
   	  	 	      else {
	   	  	 	     try {
   	  	 	    	    // For a body, the evaluator's max parameter holds the volume; volume
   	  	 	    	    // scales with the cube of the transform scale.
   	  	 	    	    volume = Math.abs(evaluatorOf(geom).getMaxParameter());
      	  	 	        scale = getEntityScale((VueEntity)entityO);
      	  	 	        volume *= scale*scale*scale;
	   	  	 	     }
	   	  	 	     catch (IllegalStateException exc) {
	   	  	 	   	    Messages.error("Failed to get volume: Empty measurement");
	   	  	 	   	    addErrorFlag(2);
	   	  	 	     }
	   	  	 	     catch (GeomException exc) {
	   	  	 	   	    Messages.error("Failed to get volume: Measurements not valid");
	   	  	 	   	    addErrorFlag(2);
	   	  	 	     }
   	  	 	      }
   	  	 	   }
   	  	 	   break;
   	  	 case 7:
   	  	 case 8:
   	  	 case 9:
   	  	 	 break;
   	  	 default:
   	  	 	 volume = totalVolume(getSolids((VueEntity)entityO));
   	  	 	 break;
   	  }
   	  return volume;
   }
   
   private double totalMass(VueEntity[] entitiesO) throws IllegalStateException {
   	  int size = (entitiesO == null) ? 0 : entitiesO.length;
   	  double mass = 0;
   	  for (int i = 0; i < size; i++) {
   	  	 mass += entityMass((SceneEntity)entitiesO[i]);
   	  }
   	  return mass;
   }
   
   private double entityMass(SceneEntity entityO) throws IllegalStateException {
   	  double volume = 0., mass = 0.;
   	  switch (entityO.getType()) {
   	  	 case 4:
   			    // entityVolume applies isCounted itself, so a body that is not counted gives
   			    // volume 0 and therefore mass 0.
   			    if (entityO.isAttached()) {
		   	  	   volume = entityVolume(entityO);
   			    }
   	  		 	// Mass is only computed for positive volumes, so failed or excluded bodies never
   	  		 	// call getDensity.
   	  		 	if (volume > 0) {
		   	  	   mass = volume*getDensity((VueEntity)entityO);
		   	  	}
   	  		 	break;
   	  	 case 7:
   	  	 case 8:
   	  	 case 9:
   	  	 	 break;
   	  	 default:
   	  	 	 mass = totalMass(getSolids((VueEntity)entityO));
   	  	 	 break;
   	  }
   	  return mass;
   }
   
   private double accumulateCenterOfGravity(VueEntity[] entitiesO, PAN_CtlPoint dst) 
   	throws IllegalStateException {
      double volume   = 0;
      double total = 0.;
      int    size = 0;

	  if (dst == null) {
	  	 Messages.debugMsg("Failed to get center of gravity: Return argument is not valid");
	  	 return 0;
	  }
      // dst is reset so the caller's point cannot carry stale values into the sum.
      dst.setPoint(0, 0, 0);
   	  PAN_CtlPoint center = new PAN_CtlPoint();
   	  size = (entitiesO == null) ? 0 : entitiesO.length;
      for (int i = 0; i < size; i++) {
      	  // center is reused for each entity; only entities with positive weight add their
      	  // weighted point and weight to the totals.
      	  if ((volume = entityCenterOfGravity((SceneEntity)entitiesO[i], center)) > 0.) {
             total += volume;
             dst.translate(center);
   	  	  }
   	  }
   	  return total;
   }
   
   private double entityCenterOfGravity(SceneEntity entityO, PAN_CtlPoint dst) 
   	throws IllegalStateException {
   	  double volume = 0.;
   	  GeomEntity geom = null;
   	  HMatrix matrix  = null;
   
   	  switch (entityO.getType()) {
   	  	 case 4:
   	  	 	   if (entityO.isAttached() && isCounted(entityO)) {
          	 	 geom = entityO.getGeometry();
   	  	 	     if (geom == null) {
	   	  	 	    Messages.debugMsg("Failed to get center of gravity: Geometry not valid");
   	  	 	     }
   	  	 	     else {
			      	try {
                       dst.setPoint(0, 0, 0);
	   	  	 	       evaluatorOf(geom).evaluatePoint(dst);
	   	  	 	       // The weight is the body's mass, not its raw volume, so density affects the
	   	  	 	       // centre of gravity.
	   	  	 	       volume = entityMass(entityO);
	   	  	 	       if (volume != 0.) {
	   	  	 	          matrix = getTransform((VueEntity)entityO, new HMatrix());
	   	  	 	          if (matrix != null) {
   	  	 	    	         // The local point is moved into scene space before weighting; the
   	  	 	    	         // scene matrix is reused as the output.
   	  	 	    	         dst = matrix.transform(dst, dst);
	   	  	 	          }
                          // The point is left multiplied by its weight, so the caller must divide
                          // the sum by the total weight.
                          dst.scale(volume);
	   	  	 	       }
	   		  	 	 }
		   	         catch (IllegalStateException exc) {
		   	  	         Messages.error("Failed to get center of gravity: Empty measurement");
		   	    	     addErrorFlag(8);
      	  	 	 	 }
		   	         catch (GeomException exc) {
		   	         	Messages.error("Failed to get center of gravity: Measurements not valid");
		   	            addErrorFlag(8);
      	  	 	 	 }
   	  	 	      }
    	  	   }
		       break;
   	  	 case 7:
		 case 8:
		 case 9:
		 	   break;
   	  	 default:
   	  	 	   // For a group, dst receives the weighted sum of its descendants, not an average, so
   	  	 	   // nested groups add up the same way as flat ones.
   	  	 	   volume = accumulateCenterOfGravity(getSolids((VueEntity)entityO), dst);
   	  	 	   break;
      }
	  return volume;
	}
	
   public void collectOrientedBoxes(VueEntity[] entitiesO, Vector dst) 
      throws IllegalStateException, GeomException {
   	  int size = (entitiesO == null) ? 0 : entitiesO.length;
   	  PAN_CtlOrientedRange range  = null;
	  range = new PAN_CtlOrientedRange();
      
   	  for (int i = 0; i < size; i++) {
   	  	 collectOrientedBox((SceneEntity)entitiesO[i], dst);
   	  }
	}

   /**
    * Collects oriented bounding boxes of the given active surfaces and inserts 
    * it in supplied Vector
    *
    *
    * @param entityO Single entity set
    * @param dst Vector to hold resuting OBB, if possible
    * 
    * @exception IllegalStateException throws it to caller
    * @exception GeomException throws it to caller
    * 
    * @See #getOrientedBBox
    */
   public void  collectOrientedBox(SceneEntity entityO, Vector dst) 
   	 throws IllegalStateException, GeomException {
      PAN_CtlOrientedRange range = new PAN_CtlOrientedRange();
   	  Evaluator evl  = null;
   	  GeomEntity geom = null;
   	  
   	  switch (entityO.getType()) {
   	  	 case 7:
		 case 8:
		 case 9:
		 	   // Non-body entities are logged but then handled as bodies using their own geometry.
		 	   Messages.error("Failed to get OBB: Entity not valid");
		 	   // falls through to the body handling
   	  	 case 4:
   	  	 	  geom = entityO.getGeometry();
   	  	 	  if (geom == null) {
	   	  	     Messages.debugMsg("Failed to get OBB: Geoemtry not valid");
   	  	 	  }
			  // A null geometry makes evaluatorOf throw IllegalStateException, which ends the
			  // whole collection.
			  evl = evaluatorOf(geom);
			  evl.evaluateRange(range);
			  if (range != null) {
                 // Each box is moved into scene space before it is added, so the union is taken in
                 // one shared frame.
                 range.transform(getTransform((VueEntity)entityO, (HMatrix)null));
			     dst.addElement(range);
		      }
		      break;
   	  	 default:
			   collectOrientedBoxes(getSolids((VueEntity)entityO), dst);
			   break;
      }
   }
   
   private boolean accumulateInertiaTensor(VueEntity[] entitiesO, double[][] dst) 
   	throws IllegalStateException {
   	  int size = 0, c = 0, r;
   	  boolean success = false;
   	  double[][] tensor = null;
   	  
   	  if (dst == null) {
		  Messages.debugMsg("Failed to get inertia tensor: Return argument is not valid");
		  return false;
	  }
	  // dst is cleared first because the per-entity sums are added onto it.
	  for (r = 0; r < 3; r++) {
	  	  for (c = 0; c < 3; c++) {
   	  	 	  dst [r][c] = 0;
   	  	  }
   	  }
	  tensor = new double[3][3];

   	  size = (entitiesO == null) ? 0 : entitiesO.length;
      for (int i = 0; i < size; i++) {
	  	   // tensor is filled again for each entity; only successful entities are added, and one
	  	   // success is enough for the result to count.
	  	   if (entityInertiaTensor((SceneEntity)entitiesO[i], tensor)) {
            success = true;
   	  	 	for (r = 0; r < 3; r++) {
		  	    for (c = 0; c < 3; c++) {
   	  	 	       dst [r][c] += tensor [r][c];
   	  	 	    }
   	  	 	 }
   	  	  }
      }
	  return success;
   }
   
   private boolean entityInertiaTensor(SceneEntity entityO, double[][] dst) 
   	  throws IllegalStateException {
   	  GeomEntity geom = null;
   	  double[][] tensor = null;
   	  boolean success = false;
   
   	  switch (entityO.getType()) {
   	  	 case 4:
   	  	 	   if (entityO.isAttached() && isCounted(entityO)) {
          	 	 geom = entityO.getGeometry();
   	  	 	     if (geom == null) {
   	  	 	  	    Messages.debugMsg(
   	  	 	  	    "Failed to get inertia tensor: Geometry not valid");
	   	  	 	 }
			     else {
			        try {
			           // The evaluator fills dst with the local inertia matrix; it is then moved
			           // into scene space and weighted by density.
			           if (((tensor = evaluatorOf(geom).evaluateMatrix(dst)) != null) &&
			              transformInertiaTensor(entityO, tensor)) {
                          Maths.scale(getDensity((VueEntity)entityO), tensor, tensor);
			  	  	  	  success = true;
	  	 	           }
			  	 	 }
  	         	     catch (IllegalStateException exc) {
   	  	 	 	  	    Messages.error("Failed to get inertia tensor: Empty measurement");
   	  	 	 	  	    addErrorFlag(16);
   	  	 	 	     }
		      	     catch (GeomException exc) {
   	  	 	 	  	    Messages.error("Failed to get inertia tensor: Measurements not valid");
   	  	 	 	  	    addErrorFlag(16);
   	  	 	 	     }
   	  	 	     }
   	  	 	   }
   	  	 	   break;
   	  	 case 7:
		 case 8:
		 case 9:
		 	   break;
   	  	 default:
          	   success = accumulateInertiaTensor(getSolids((VueEntity)entityO), dst);
   	  	 	   break;
      }
   	  return success;
   }

   private VueEntity[] getSolids(VueEntity group) {
   	  return group.getDescendants(new EntityTypeFilter(4));
   }
   
   private double getDensity(VueEntity entity) {
   	  Double  value= null;
   	  short[] units = null;
   	  
	  switch (getDensityUse()) {
	   	 case 0:
           return 1.;
	   	 case 1:
           // Density units must be a pair with neither slot unset (65535); otherwise the default
           // density is used.
           units = (short[])entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_DENSITY_UNITS);
           if (units == null || units.length < 2 || (units[0] & 0xFFFF) == 65535 ||
               (units[1] & 0xFFFF) == 65535) {
               value = null;
           }
           else {
               value = (Double)entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_DENSITY_VALUE);
           }
           // The stored density is converted from its own units into this object's units, using
           // dimension code 5 for both factors.
           return (value == null) ? 
              getDefaultDensity() : value.doubleValue()*
                  Units.getConversionFactor(5, getUnits())/
                  Units.getConversionFactor(5, new int[] {units[0], units[1]});
       	 case 2:
       	   return getDefaultDensity();
       	 default:
          Messages.error("Failed to get effective entity density: Density use not set properly");
          return 1.;
   	  }
   }

   private Evaluator evaluatorOf(GeomEntity geom) throws IllegalStateException {
      Evaluator evl  = null;
      evl = (geom == null) ? (Evaluator)null : geom.getTopology();
  	  // A missing topology means the geometry has not been loaded yet; callers catch this as an
  	  // empty measurement.
  	  if (evl == null) throw new IllegalStateException("Geometry still not streamed");
  	  return evl;
   }
   
   private final HMatrix getTransform(VueEntity entity, HMatrix dst) {
   	  return entity.getEntityTransform().getCompleteTransform(dst);
   }
   
   private double getEntityScale(VueEntity entity) {
   	  HMatrix matrix = getTransform(entity, (HMatrix)null);
      // Without a transform the scale is 1.
      return (matrix == null) ? 1 : matrix.getScale();
   }
   
   private boolean  applyParallelAxis(double[][] tensor) {
   	  // This recomputes the centre of gravity and, below, the mass over the whole set, so it
   	  // repeats the evaluation work.
   	  PAN_CtlPoint CG = getCenterOfGravity(null);
   	  if (CG == null) {
   	  	 return false;
   	  }
   	  
      int i, j;
      double r, mass;

	  for (i = 0, r = 0; i < 3; i++) {
		  r += CG.coord(i)*CG.coord(i);
	  }

      mass = getMass();
	  for (i = 0; i < 3; i ++) {
		  // This applies the parallel axis rule, which moves the tensor to the centre of gravity.
		  // Each diagonal term loses mass times (|r|^2 - r_i^2), and each pair of off-diagonal
		  // terms loses mass times r_i times r_j. The result is kept symmetric.
		  tensor[i][i] -= mass*(r - CG.coord(i)*CG.coord(i)); 
		  for (j = i+1; j < 3; j++) {
               tensor[j][i] = tensor[i][j] -= mass*CG.coord(i)*CG.coord(j);
		  }
	  }
   	  return true;
   }
   
   private boolean transformInertiaTensor(SceneEntity entityO, double[][] tensor) {
   	  HMatrix matrix = getTransform((VueEntity)entityO, new HMatrix());
      PAN_CtlPoint direction = null;
      double translate = 0;
      try {
   	     // Transforms that are only the identity leave the tensor as it is.
   	     if (matrix != null && !matrix.isIdentity()) {
   		    direction = matrix.getScales();
	  	 	if ((Math.abs(direction.x - direction.y) + 
	  	 	     Math.abs(direction.y - direction.z)) > 1e-4) {
		  	    Messages.debugMsg("Failed to transform inertia tensor: Non homogene scaling not supported");
		  	 	return false;
	  	 	}
			// The product of the three scales is the factor by which volume changes.
			translate = direction.x*direction.y*direction.z;
            double [][] eigenvs = new double[3][3];
			int r, c;
			for (r = 0; r < 3; r++) {
	   	        for (c = 0; c < 3; c++) {
   	               eigenvs[r][c] = matrix.getElement(r, c);
   	            }
   	  	  	 }
	  	  	 
            double[][] tensorT = null;
			double obb = getEntityScale((VueEntity)entityO);
			double[]  cg = null;
			PAN_CtlPoint cgPt = new PAN_CtlPoint();
            double CGMass = entityCenterOfGravity(entityO, cgPt);
            // A body with zero weight needs no transform and is reported as a success.
            if (CGMass == 0) return true;
            cgPt.scale(1./CGMass);
            cg = cgPt.coord();
            tensorT = Maths.tensorise(cg, cg, (double[][])null);
            Maths.offset(cg, matrix.getTranslation().coord(), cg);
   	        Maths.offset(tensorT, Maths.tensorise(cg, cg, (double[][])null), 
   	           tensorT);
			cg = new double[3];
			// The diagonal is turned from moments about the axes into second moments, for example
			// Σx² = (Iyy+Izz-Ixx)/2, so that it can be rotated as a covariance matrix.
			cg[0] = 0.5*(tensor[1][1]+tensor[2][2]-tensor[0][0]);
            cg[1] = 0.5*(tensor[0][0]+tensor[2][2]-tensor[1][1]);
            cg[2] = 0.5*(tensor[0][0]+tensor[1][1]-tensor[2][2]);
   	  	    for (r = 0; r < 3; r++) {
		  	   tensor[r][r] = cg[r];
   	  	    }
	  	
            // The matrix is rotated as R·T·Rᵀ. Note that eigenvs is transposed in place, so later
            // calls must not assume it still holds R.
            Maths.mult(eigenvs, tensor, tensor);
            Maths.mult(tensor, Maths.transpose(eigenvs, eigenvs), tensor);
            Maths.comb(translate, tensor, obb, tensorT, tensor);
	  	
	  	 	// The rotated second moments are turned back into moments about the axes, for example
	  	 	// Ixx = Σy² + Σz².
	  	 	cg[0] = tensor[1][1]+tensor[2][2];
	  	 	cg[1] = tensor[0][0]+tensor[2][2];
	  	 	cg[2] = tensor[0][0]+tensor[1][1];
	  	 	for (r = 0; r < 3; r++) {
		  	   tensor[r][r] = cg[r];
	  	    }
      	}
   	  }
      catch (IllegalArgumentException exc) {
         Messages.debugMsg("Failed to transform inertia tensor", exc);
         return false;
   	  }
	  return true;
   }
   
   private void countEntities(VueEntity[] entitiesO) {
   	  GeomEntity geom = null;
   	  SceneEntity entity  = null;
   	  for (int i = 0; entitiesO != null && i < entitiesO.length; i++) {
   	  	 entity = (SceneEntity)entitiesO[i];
   	  	 if (entity.isAttached()) {
	   	  	 switch (entity.getType()) {
	   	  	 	case 4:
	   	  	 		  geom = entity.getGeometry();
	   	  	 		  // Only geometry with none of the 0xf00 kind bits set counts as a body.
	   	  	 		  if (geom != null && (geom.getKind()&0xf00) == 0) {
	   	  	 		  	 bodyCount++;
   	  	 		  	     if (isThinWalled(entity)) {
	   	  	 		  	 	solidSubTypeCount++;
	   	  	 		  	 }
   	  	 		  	     if (isSheetMetal((VueEntity)entity)) {
	   	  	 		  	 	sheetCount++;
	   	  	 		  	 }
   	  	 		  	     if (isThinSheet(entity)) {
	   	  	 		  	 	sheetSubTypeCount++;
	   	  	 		  	 }
	   	  	 		  }
	   	  	 		  break;
	   	  	 	case 7:
	   	  	 		  faceCount++;
	   	  	 		  break;
	   	  	 	case 8:
	   	  	 		  edgeCount++;
	   	  	 		  break;
	   	  	 	case 9:
	   	  	 		  break;
	   	  	 	default:
	   	  	        break;
	   	  	 }
   	  	 }
   	  	 // Children are counted in every case, including children of entities that are not
   	  	 // attached.
   	  	 if (entity.getChildCount() > 0) {
   	  	 	countEntities(entity.getChildren());
   	  	 }
   	  }
   }
   
   public void setMeshLogic(int logic) {
   	  if (isValidLogic(logic)) {
   	  	 meshLogic = logic;
   	  }
   }
   
   public int getMeshLogic() {
   	  return meshLogic;
   }
   
   public void setSheetLogic(int logic) {
   	  if (isValidLogic(logic)) {
   	  	 sheetLogic = logic;
   	  }
   }
   
   public int getSheetLogic() {
   	  return sheetLogic;
   }

   private boolean isSheetMetal(VueEntity entity) {                           
      return (entity == null) ? false : (entity.getSMType() == 2);
   }

   private boolean isThinWalled(VueEntity entity) {
   	  return (entity == null) ? false : (entity.getSubType() == 3);
   }
   
   private boolean isThinSheet(VueEntity entity) {
   	  return isThinWalled(entity) && isSheetMetal(entity);
   }
   
   private boolean meshLogicApplies(VueEntity entity) {
   	  if (isSheetMetal(entity)) {
   	  	 // Logic 2 counts sheet metal bodies only when every body is sheet metal, logic 1 always
   	  	 // counts them, and logic 0 never does.
   	  	 if (meshLogic == 2)return allBodiesSheet();
   	  	 else return (meshLogic == 1) ? true : false;
   	  }
   	  return true;
   }

   private boolean sheetLogicApplies(VueEntity entity) {
   	  if (isThinWalled(entity)) {
   	  	 // Logic 2 counts thin walled bodies only when every body is thin walled, logic 1 always
   	  	 // counts them, and logic 0 never does.
   	  	 if (sheetLogic == 2)return allBodiesThin();
   	  	 else return (sheetLogic == 1) ? true : false;
   	  }
   	  return true;
   }
   
   private boolean isCounted(VueEntity entity) {
   	  return sheetLogicApplies(entity) && meshLogicApplies(entity);
   }
   
   private boolean allBodiesThin() {
   	  // This is also true when there are no bodies, since both counts are then 0.
   	  return solidSubTypeCount == bodyCount;
   }
   
   private boolean allBodiesSheet() {
   	  return sheetCount == bodyCount;
   }

   private boolean isEmpty() {
	  return !((bodyCount > 0) ||
               (faceCount > 0) ||
   			   (edgeCount > 0));
   }
   
   /**
    * Only logic values 0, 1 and 2 are accepted; the setters silently ignore any other value.
    */
   static boolean isValidLogic(int logic) {
   	  boolean ok = false;
   	  switch (logic) {
   	  	 case 0:
   	  	 case 1:
   	  	 case 2:
   	  	 ok = true;
   	  	 break;
   	  }
   	  return ok;
   }
   
   private void addErrorFlag(int flag) {
   	  // Flags only build up over time; nothing in this class ever clears them.
   	  errorFlags |= flag;
   }
   
   public int getErrors() {
   	  return errorFlags;
   }
   
}
