/*
 * Holds section plane settings: the entities to cut, a plane origin and normal, and display flags,
 * and can be copied from any SectioningOptions. The point getters either fill a caller's point or
 * return a new one, and the setters copy into the point already held. setPlaneNormal normalizes,
 * but the copy constructor takes the normal as the source reports it. equals covers the plane and
 * the flags only, while hasSameEntities compares the entity arrays separately by identity.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueEntity;

/**
 * A simple class to store section plane settings.
 */
class SectionSettings implements SectioningOptions {
    /** Entities enabled for sectioning. @see SectioningOptions#getEntities(). */
    private VueEntity[] entities = null;
    
    /** Location of plane. */
    private PAN_CtlPoint planeOrigin = null;
    
    /** Normal of plane describing its orientation. */
    private PAN_CtlPoint planeNormal = null;
    
    /** Option to display front cut surface. */
    private boolean optionShowFront = true;

    /** Option to display back cut surface. */
    private boolean optionShowBack = true;
    
    /**
     * Edge display option, off by default, while the front and back options default to on.
     */
    private boolean optionShowEdges = false;
    
    /** Sectioning option. */
    private boolean enabled = false;
    
    /** Sectioning option. */
    private boolean optionCreateSection = true;
    
    /** Sectioning option. */
    private boolean optionShowPlane = false;
    
    /** Sectioning option. */
    private boolean optionShowShadedSection = false;

    
    /**
     * Used for creating empty plane settings to be set later.
     */
    SectionSettings() {
    }
    
    /**
     * Creates settings with all values copied from the given options.
     */
    SectionSettings(SectioningOptions sections) {
        // A null source keeps the defaults: front and back shown, section creation on, and
        // everything else off.
        if (sections != null) {
            // The entity array is shared with the source, not copied.
            entities = sections.getEntities();
            
            // Passing null asks the source for a fresh point, and a null result leaves the field
            // null; for a SectionSettings source, each call returns a new copy.
            if (sections.getPlaneOrigin(null) != null){
            	planeOrigin = sections.getPlaneOrigin(null);
            }
            
            // Stored as the source reports it, without the normalization that setPlaneNormal
            // applies.
            if (sections.getPlaneNormal(null) != null) {
            	planeNormal = sections.getPlaneNormal(null);
            }
        	        	
            optionShowFront = sections.getOptionShowFront();
            optionShowBack = sections.getOptionShowBack();
            optionShowEdges = sections.getOptionShowEdges();
            optionCreateSection = sections.getOptionCreateSection();
            enabled = sections.isEnabled();
            optionShowPlane = sections.getOptionShowPlane();
            optionShowShadedSection = sections.getOptionShowShadedSection();
        }
    }
    
    /** @see com.melsanor.jvue3d.SectioningOptions#getEntities(). */
    public VueEntity[] getEntities() {
        return entities;
    }
    
    /** Set the entities. */
    void setEntities(VueEntity[] entities) {
        this.entities = entities;
    }
    
    /** @see com.melsanor.jvue3d.SectioningOptions#enable(boolean). */
    public void enable(boolean enable) {
        this.enabled = enable;
    }
    
    /** @see com.melsanor.jvue3d.SectioningOptions#isEnabled(). */
    public boolean isEnabled() {
        return this.enabled;
    }
    
    /** @see SectioningOptions#getPlaneOrigin(PAN_CtlPoint). */
    public PAN_CtlPoint getPlaneOrigin(PAN_CtlPoint outPtCtl) {
        // Three cases: with no origin, null is returned even if a point was passed in, and that
        // point is left untouched; a null argument gets a new copy; otherwise the caller's point
        // is overwritten and returned.
        if (planeOrigin == null)
        {
        	outPtCtl = null;
        } 
        else if (outPtCtl == null) {
            outPtCtl = new PAN_CtlPoint(planeOrigin);
        } else {
            outPtCtl.setPoint(planeOrigin);
        }
        return outPtCtl;
    }
    
    /** @see SectioningOptions#setPlaneOrigin(PAN_CtlPoint). */
    public void setPlaneOrigin(PAN_CtlPoint newOrigin) {
    	// Once created, the held point is reused, so the argument object itself is never kept, and
    	// points handed out earlier as copies are unaffected.
    	if (newOrigin == null) {
            planeOrigin = null;
        } else if (planeOrigin == null) {
            planeOrigin = new PAN_CtlPoint(newOrigin);
        } else {
            planeOrigin.setPoint(newOrigin);
        }

    }
    
    /** @see com.melsanor.jvue3d.SectioningOptions#getPlaneNormal(PAN_CtlPoint). */
    public PAN_CtlPoint getPlaneNormal(PAN_CtlPoint outPtCtl) {
        // Same three cases as getPlaneOrigin: null when unset, a new copy for a null argument, or
        // the caller's point filled in.
        if (planeNormal == null) {
            outPtCtl = null;
        } else if (outPtCtl == null) {
            outPtCtl = new PAN_CtlPoint(planeNormal);
        } else {
            outPtCtl.setPoint(planeNormal);
        }
        return outPtCtl;
    }

    /** @see com.melsanor.jvue3d.SectioningOptions#setPlaneNormal(PAN_CtlPoint). */
    public void setPlaneNormal(PAN_CtlPoint newNormal) {
        if (newNormal == null) {
            planeNormal = null;
        } else {
            if (planeNormal == null) {
                planeNormal = new PAN_CtlPoint(newNormal);
            } else {
                planeNormal.setPoint(newNormal);
            }
            // Normalized on every set, so (0, 0, 5) is stored as (0, 0, 1); the field takes
            // whatever point normalize returns.
            planeNormal = planeNormal.normalize();
        }
    }

    /** @see com.melsanor.jvue3d.SectioningOptions#getOptionShowFront(). */
    public boolean getOptionShowFront() {
        return optionShowFront;
    }

    /** @see com.melsanor.jvue3d.SectioningOptions#setOptionShowFront(boolean). */
    public void setOptionShowFront(boolean show) {
        this.optionShowFront = show;
    }

    /** @see com.melsanor.jvue3d.SectioningOptions#getOptionShowBack(). */
    public boolean getOptionShowBack() {
        return optionShowBack;
    }

    /** @see com.melsanor.jvue3d.SectioningOptions#setOptionShowBack(boolean). */
    public void setOptionShowBack(boolean option) {
        this.optionShowBack = option;
    }
    
    /** @see com.melsanor.jvue3d.SectioningOptions#getOptionShowEdges(). */
    public boolean getOptionShowEdges() {
        return optionShowEdges;
    }
    
    /** @see com.melsanor.jvue3d.SectioningOptions#setOptionShowEdges(boolean). */
    public void setOptionShowEdges(boolean optionShowEdges) {
        this.optionShowEdges = optionShowEdges;
    }

    /** @see SectioningOptions#getOptionCreateSection(). */
    public boolean getOptionCreateSection() {
        return optionCreateSection;
    }
    
    /** @see SectioningOptions#setOptionCreateSection(boolean). */
    public void setOptionCreateSection(boolean option) {
        this.optionCreateSection = option;
    }
    
    /**
     * Determines if section settings are equal. Does not compare entities.
     * @see java.lang.Object#equals(Object).
     */
    public boolean equals(Object sectionSettings) {
        if (sectionSettings == null) {
            return false;
        }
        if(sectionSettings instanceof SectionSettings) {
            return isEqualTo((SectionSettings)sectionSettings);
        }
        return false;
    }
    
    /**
     * Determines if section settings are equal. Does not compare entities.
     */
    public boolean isEqualTo(SectionSettings sectionSettings) {
        if (sectionSettings == null) {
            return false;
        }
        // Plane points are compared with equals, and two nulls count as equal; the entity arrays
        // are not part of this comparison.
        return  (planeOrigin == null ? sectionSettings.planeOrigin == null : planeOrigin.equals(sectionSettings.planeOrigin)) &&
            (planeNormal == null ? sectionSettings.planeNormal == null : planeNormal.equals(sectionSettings.planeNormal)) &&
            optionShowFront == sectionSettings.optionShowFront &&
            optionShowBack == sectionSettings.optionShowBack &&
            optionShowEdges == sectionSettings.optionShowEdges &&
            enabled == sectionSettings.enabled &&
            optionCreateSection == sectionSettings.optionCreateSection &&
            optionShowPlane == sectionSettings.optionShowPlane &&
            optionShowShadedSection == sectionSettings.optionShowShadedSection;
    }
    
    /**
     * Determines if both section settings have same entities.
     */
    boolean hasSameEntities(SectionSettings sectionSettings) {
        if (sectionSettings == null) {
            return false;
        }
        // Order-insensitive identity check. Two null arrays count as equal, but one null does not;
        // otherwise the lengths must match and each argument entity must appear in this array
        // under ==. With duplicates, this [A, B] against an argument of [A, A] gives true, because
        // only containment of each argument entity is checked.
        boolean equal = true;
        VueEntity[] sectionEntities = this.getEntities();
        VueEntity[] argSectionEntities = sectionSettings.getEntities();
        if (sectionEntities == null || argSectionEntities == null) {
            equal = sectionEntities == argSectionEntities;
        } else if (argSectionEntities.length != sectionEntities.length) {
            equal = false;
        } else {
            for (int i = 0; i < argSectionEntities.length; i++) {
                VueEntity entity = argSectionEntities[i];
                boolean foundEntity = false;
                for (int j = 0; j < sectionEntities.length; j++) {
                    if (entity == sectionEntities[j]) {
                        foundEntity = true;
                        break;
                    }
                }
                if (!foundEntity) {
                    equal = false;
                    break;
                }
            }
        }
        return equal;
    }
	/**
	 * @return Returns the optionShowPlane.
	 */
	public boolean getOptionShowPlane() {
		return optionShowPlane;
	}
	/**
	 * @param showPlane The optionShowPlane to set.
	 */
	public void setOptionShowPlane(boolean showPlane) {
		optionShowPlane = showPlane;
	}
	/**
	 * @return Returns the optionShowShadedSection.
	 */
	public boolean getOptionShowShadedSection() {
		return optionShowShadedSection;
	}
	/**
	 * @param optionShowShadedSection The optionShowShadedSection to set.
	 */
	public void setOptionShowShadedSection(boolean optionShowShadedSection) {
		this.optionShowShadedSection = optionShowShadedSection;
	}
    
}
