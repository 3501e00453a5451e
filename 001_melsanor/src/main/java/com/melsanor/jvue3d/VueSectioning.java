package com.melsanor.jvue3d;

import com.melsanor.geom3d.TessellationSink;

/**
 * An interface used to get/set sectioning settings/options on individual 
 * VueModel components or the entire vue model.
 */
public interface VueSectioning {
   
   /**
    * Set the sectioning options on the VueModel and its descendants.
    * @param sectioning Sectioning options to be applied to the vue model.  If
    *        they are <code>null</code>, sectioning is removed.
    */
   public void setSectioning(SectioningOptions sectioning);

   /**
    * Obtain the sectioning options set on the VueModel, this may be returned 
    * as <code>SectioningOptions.DEFER</code> if its descendants have varying 
    * settings.  If <code>null</code> is returned, no sectioning settings have
    * been applied.
    * @param parts the ids of the parts if the sectioning is requested at the 
    *        assembly level.
    * @return SectioningOptions the current settings.
    */
   public SectioningOptions getSectioning(VueEntity[] parts);
   /**
    * Obtain the sectioning options set on the VueModel, this returns an
    * array of sectioning options for individual or child component settings.
    * This may be returned 
    * as <code>SectioningOptions.DEFER</code> if its descendants have varying 
    * settings.  If <code>null</code> is returned, no sectioning settings have
    * been applied.
    * @param parts the ids of the parts if the sectioning is requested at the 
    *        assembly level.
    * @return SectioningOptions array of option objects.
    */
   public SectioningOptions[] retrieveSectioning(VueEntity[] parts);
   
   /**
    * Clear the sectioning options set on the VueModel and its descendants.  
    * This is a way to propagate down a <code>null</code> option setting down 
    * the composition.
    * @param parts the ids of the parts if the sectioning is cleared at the 
    *        assembly level.
    */
   public void clearSectioning(VueEntity[] parts);

   /**
    * Obtain the sectioning edges, may be called at any time to get updated 
    * information.
    * @param entities may be the components whose edges have been sectioned 
    *        (entire vueModel, an assembly, or individual part).  If its value 
    *        is <code>null</code>, sections will be calculated on the parts 
    *        that have been stored with the options.
    * @param options sectioning options that specifies the section that you 
    *        want to be passed in to consider changes since the sectioning was 
    *        originally set on the model, so you can gracefully update the 
    *        sectioning, by allowing you to reuse the face profile without 
    *        recomputing from scratch.
    * @param reuse lets the calling method specify whether to reuse previously 
    *        calculated section edges, or get new ones with updated changes 
    *        (takes longer).
    * @return VueEntity an assembly that contains all the non-section elements.
    *         Depending on the size and complexity of the model, this method 
    *         can take a relatively long time to return
    */
   public VueEntity getSectionEdges(VueEntity entities, 
                                    SectioningOptions options, 
                                    boolean reuse);
   
   /**
    * Returns a list of the visible shaded section entities based on the 
    * parameter passed in as geometry passed to the sink that is limited to 
    * the specified range.
    * @param entity a <code>VueEntity</code> sectioned part or assembly to 
    *        obtain the shaded sections from.  May be <code>null</code> in 
    *        which case all shaded sections are returned.
    * @param options The <code>SectioningOptions</code> to determine the 
    *        range of the shaded section, if it entire model range is desired,
    *        set to <code>null</code>.
    * @param reuse Whether the cached shaded section may be reused, otherwise 
    *        it is only if the section has not specifically changed.
    * @param sink A <code>TessellationSink</code> that is used to receive the 
    *        shaded facets geometry and color data.  Optional, specify as 
    *        <code>null</code> if only the vueBody is desired to reference the 
    *        shaded facets.
    * @return The shaded facets encoded in a <code>VueEntity</code> that may 
    *         be marked for persistence and added to the model as a compound 
    *         body entity.  These are <code>VueGeom</code> bodies that may be
    *         any <code>VueEntity</code> type, i.e., a 
    *         <code>VueData.VUEENTITY_BODY</code>.
    */
   public VueEntity getShadedSection(VueEntity entity,
                                     SectioningOptions options,
                                     boolean reuse,
                                     TessellationSink sink);
   /**
    * Returns the total area of the visible shaded face sections.  This is the
    * same value contained in the associated metadata calculation.
    * @param entity Either a <code>VueEntity</code> sectioned part or assembly 
    *        to obtain the shaded area from.  May be <code>null</code> in 
    *        which case total area of all shaded sections will be returned.
    * @return the face area in model units.
    */
   public double getShadedFaceArea(VueEntity entity);

}
