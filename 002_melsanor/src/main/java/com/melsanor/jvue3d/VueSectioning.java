package com.melsanor.jvue3d;

import com.melsanor.geom3d.Tesselator;

/**
 * Sectioning state is read and cleared per model, taken from the first non null entry in a
 * displays array.
 */
public interface VueSectioning {
   /**
    * Applies a set of sectioning options.
    * @param options Sectioning options
     */
   void setSectioning(SectioningOptions options);

   /**
    * Retrieve sectioning options for the first non null model found in displays
    * @param displays Displays to get Sectioning options from
    * @return Sectioning options
     */
   SectioningOptions getSectioning(VueEntity[] displays);
   
   /**
    * Retrieve sectioning options for an array of VueEntities of type SectionPlane
    * @param planes Planes to get Sectioning options from
    * @return Sectioning options
     */
   SectioningOptions[] retrieveSectioning(VueEntity[] planes);

   /**
    * Clear sectioning options for the first non null model found in displays
    * @param displays Displays for which the sectioning planes will be cleared 
     */
   void clearSectioning(VueEntity[] displays);
   
   /**
    * Get the list of VueEntity edges resulting from sectioning.
    * @param model A VueEntity to get the edges from
    * @param options Sectioning options
    * @param invert If true, gets the complement's edges
    * @return VueEntity edges
     */
   VueEntity getSectionEdges(VueEntity model, SectioningOptions options, boolean invert);

   /**
    * Get the shaded section VueEntity
    * @param model A VueEntity to get the section from
    * @param options Sectioning options
    * @param invert If true, gets the complement's shadedSection
    * @param callback A callback for the tessellator to pass the tessellation to
    * @return shadedSection shaded area of the section for this model
     */
   VueEntity getShadedSection(VueEntity model, SectioningOptions options, boolean invert, Tesselator callback);

   /**
    * Return the total area of all faces on this entity
    * @param shadedSection The shaded section of the model
    * @return faceArea Total area of the faces
    */
   double getShadedFaceArea(VueEntity shadedSection);
}
