package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueEntity;

/**
 * Default sectioning options implementation.
 */
class SectioningSettings 
      implements SectioningOptions {
   
   private VueEntity[] entities = null;
   private PAN_CtlPoint planeOrigin = null;
   private PAN_CtlPoint planeNormal = null;
   private boolean showFront = true;
   private boolean showBack = true;
   private boolean showEdges = false;
   private boolean enabled = false;
   private boolean createSection = true;
   private boolean showPlane = false;
   private boolean showShadedSection = false;

   /**
    * Default constructor.
    */
   SectioningSettings() {
   }
   
   /**
    * Copy constructor.
    */
   SectioningSettings(SectioningOptions options) {
      // A null source leaves every default in place: both sides shown, enabled false,
      // createSection true.
      if (options != null) {
         entities = options.getEntities();
         // Each getter is called with null, so a fresh copy is allocated and this object never
         // shares point instances with the source.
         if (options.getPlaneOrigin(null) != null)
            planeOrigin = options.getPlaneOrigin(null);
         if (options.getPlaneNormal(null) != null)
            planeNormal = options.getPlaneNormal(null);
         showFront = options.getOptionShowFront();
         showBack = options.getOptionShowBack();
         showEdges = options.getOptionShowEdges();
         createSection = options.getOptionCreateSection();
         enabled = options.isEnabled();
         showPlane  = options.getOptionShowPlane();
         showShadedSection = options.getOptionShowShadedSection();
      }
   }
   
   /**
    * Gets the Entity IDs for the current selected Sectioning level.
    * @return VueEntity[] An array of different entities representing
    *      the selected Sectioning level.
    */
   public VueEntity[] getEntities() {
      return entities;
   }
   
   /**
    * Sets the Entity IDs for the current selected Sectioning level.
    * @param ent_ The Entities to be set at the current selected 
    *      Sectioning level.
    */
   void setEntities(VueEntity[] ent_)
   {
      entities = ent_;
   }
   
   public void enable(boolean newValue) {
      enabled = newValue;
   }
   
   public boolean isEnabled() {
      return enabled;
   }
   
   
   /**
    * Gets the origin of the sectioning plane.
    * @param result The PAN_CtlPoint object to be returned, if <code>null</code> 
    * is passed one is allocated, otherwise the contents will be modified with 
    * the current values.
    * @return PAN_CtlPoint The center of the sectioning plane, or null if 
    * the centerPlane has not yet been set.
    */
   public PAN_CtlPoint getPlaneOrigin(PAN_CtlPoint result) {
      // Passing a non-null result still yields null when no origin is set, so callers must use the
      // return value and not their argument.
      if (planeOrigin == null) {
         result = null;
      }
      else if (result == null) {
         result = new PAN_CtlPoint(planeOrigin);
      }
      else {
         result.setPoint(planeOrigin);
      }
      return result;
   }
   
   /**
    * Sets the origin of the sectioning plane.
    * @param ptObj PAN_CtlPoint Center point around which to calculate
    *     sectioning plane.
    */
   public void setPlaneOrigin(PAN_CtlPoint ptObj) {
      // Copies the point instead of keeping the caller's reference, so later changes to the
      // argument do not move the plane.
      if (ptObj == null) {
         planeOrigin = null;
      }
      else if (planeOrigin == null) {
         planeOrigin = new PAN_CtlPoint(ptObj);
      }
      else {
         planeOrigin.setPoint(ptObj);
      }
   }
   
   /**
    * Gets the normal for the sectioning plane.
    * @param result The PAN_CtlPoint object to be returned, if <code>null</code> 
    * is passed one is allocated, otherwise the contents will be modified with 
    * the current values.
    * @return PAN_CtlPoint Normal for the current Sectioning plane, if not
    *     set will return null.
    */
   public PAN_CtlPoint getPlaneNormal(PAN_CtlPoint result) {
      if (planeNormal == null) {
         result = null;
      }
      else if (result == null) {
         result = new PAN_CtlPoint(planeNormal);
      }
      else {
         result.setPoint(planeNormal);
      }
      return result;
   }
   
   /**
    * Sets the normal for this instance; the stored normal is normalized.
    * @param ptObj PAN_CtlPoint Normal for new Sectioning Plane.
    */
   public void setPlaneNormal(PAN_CtlPoint ptObj)  {
      if (ptObj == null) {
         planeNormal = null;
         return;
      }
      if (planeNormal == null) {
         planeNormal = new PAN_CtlPoint(ptObj);
      }
      else {
         planeNormal.setPoint(ptObj);
      }
      // The stored normal is replaced by the result of normalize(), so getPlaneNormal returns the
      // unit direction, not the value that was passed in.
      planeNormal = planeNormal.normalize();
   }
   
   /**
    * Gets the value for Show Front option.
    * @return the value for Show Front option.
    */
   public boolean getOptionShowFront() {
      return showFront;
   }
   
   /**
    * Sets the value for Show Front option.
    * @param showFront The value for Show Front option.
    */
   public void setOptionShowFront(boolean showFront) {
      this.showFront = showFront;
   }
   
   /**
    * Gets the value for Show Back option.
    * @return the value for Show Back option.
    */
   public boolean getOptionShowBack() {
      return showBack;
   }
   
   /**
    * Sets the value for Show Back option.
    * @param showBack The value for Show Back option.
    */
   public void setOptionShowBack(boolean showBack) {
      this.showBack = showBack;
   }
   
   /**
    * Gets the value for Show Edges option.
    * @return the value for Show Edges option.
    */
   public boolean getOptionShowEdges() {
      return showEdges;
   }
   
   /**
    * Sets the value for Show Edges option.
    * @param showEdges The value for Show Edges option.
    */
   public void setOptionShowEdges(boolean showEdges) {
      this.showEdges = showEdges;
   }
   
   /**
    * gets the createSection option.
    * @return The createSection value.
    */
   public boolean getOptionCreateSection() {
      return createSection;
   }
   
   /**
    * Sets the createSection option.
    * @param createSection The value for createSection option.
    */
   public void setOptionCreateSection(boolean createSection) {
      this.createSection = createSection;
   }
   
   /**
    * Entities are left out, so two settings on different parts compare equal; hasSameEntities
    * checks them separately.
    */
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      
      if(obj instanceof SectioningSettings) {
         return equalsOptions((SectioningSettings)obj);
      }
      
      return false;
   }
   
   /**
    * Points are compared with PAN_CtlPoint.equals and null matches only null.
    */
   public boolean equalsOptions(SectioningSettings sectOpt) {
      if (sectOpt == null) {
         return false;
      }
      return (    (planeOrigin == null ? sectOpt.planeOrigin == null
                        : planeOrigin.equals(sectOpt.planeOrigin))
               && (planeNormal == null ? sectOpt.planeNormal == null
                        : planeNormal.equals(sectOpt.planeNormal))
               && showFront == sectOpt.showFront 
               && showBack == sectOpt.showBack 
               && showEdges == sectOpt.showEdges
               && enabled == sectOpt.enabled
               && createSection == sectOpt.createSection
               && showPlane  == sectOpt.showPlane
               && showShadedSection == sectOpt.showShadedSection);
   }
   
   /**
    * Compares the two arrays as sets by identity with a nested scan, quadratic in their length.
    * Both arrays must be non-null.
    */
   boolean hasSameEntities(SectioningSettings sectOpt) {
      if (sectOpt == null) {
         return false;
      }
      boolean result = true;
      VueEntity[] entities = this.getEntities();
      VueEntity[] otherEntities = sectOpt.getEntities();
      
      // if there is a mismatch in array lengths, then these could not possibly 
      // have the same entities
      if(otherEntities.length != entities.length) {
         return false;
      } 
      
      for(int ndx = 0; ndx < otherEntities.length; ndx++) {
         
         boolean match = false;
         VueEntity otherEntity = otherEntities[ndx];
         
         for(int jj = 0; jj < entities.length; jj++) {
            if(otherEntity == entities[jj]) {
               match = true;
            }
         }
         if(!match) {
           result = false; 
         }
      }
      
      if(result) {
         return true;
      }
      
      return false;
   }
   
   /**
    * Gets the value for Show Plane option.
    * @return the value for ShowPlane option.
    */
   public boolean getOptionShowPlane() {
      return showPlane;
   }
   
   /**
    * Sets the value for Show Plane option.
    * @param showPlane The value for Show Plane option.
    */
   public void setOptionShowPlane(boolean showPlane) {
      this.showPlane = showPlane;
   }
   
   /**
    * Gets the value for the shadedSection option.
    * @return whether to create a shaded section section option.
    */
   public boolean getOptionShowShadedSection() {
      return showShadedSection;
   }
   
   /**
    * Sets the value for the shadedSection option.
    * @param showShadedSection whether to create a shaded section.
    */
   public void setOptionShowShadedSection(boolean showShadedSection) {
      this.showShadedSection = showShadedSection;
   }
   

}
