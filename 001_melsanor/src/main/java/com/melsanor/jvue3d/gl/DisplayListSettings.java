/*
 * Holds the draw settings that key a cached display list in the pool's hash map. hashCode uses
 * only the geometry's flags. equals matches the geometry by identity, plus model ID, render mode,
 * level, reflection, lighting and, in mode 0 only, transparency. Resolution is not part of the
 * key, but the pool sums it into its used size. A key must not change a compared field while it is
 * in the map. copy gives a separate instance that shares the same geometry object.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.geom3d.GeomEntity;

/**
 * DisplayListSettings holds the draw settings used as the key
 * for a cached display list.
 */

class DisplayListSettings
{
    private GeomEntity geometry; // Geometry object for display list
    private int modelId; // Model ID of the geometry
    private short renderMode; // Render mode for the display list
    /**
     * Not compared by equals. The pool adds this value on put and subtracts the argument's value
     * on remove, so it must be the same for both calls.
     */
    private int resolution; // Resolution of the display list
    private double transparency; // Transparency when render mode is poly
    /**
     * The pool changes this while probing neighbouring levels up to 5 for a cached list, then
     * restores it.
     */
    private int resLevel; // Resolution level requested for this display list
    private boolean lit;
    private boolean reflection;
    
    DisplayListSettings(GeomEntity geometry, int modelId)
    {
        this.geometry = geometry;
        this.modelId = modelId;
        // renderMode keeps its default of 0, which modeName reports as POLYGON, so transparency
        // takes part in equality until another mode is set.
        this.resLevel = 0;
        this.lit = false;
        this.reflection = false;
        this.transparency = 1.0;
        this.resolution = 0;
    }
    
    DisplayListSettings(DisplayListSettings from)
    {
        this.geometry = from.geometry;
        this.modelId = from.modelId;
        this.renderMode = from.renderMode;
        this.resLevel = from.resLevel;
        this.reflection = from.reflection;
        this.lit = from.lit;
        this.transparency = from.transparency;
        this.resolution = from.resolution;
    }
    
    DisplayListSettings copy()
    {
        return new DisplayListSettings(this);
    }
    
    short getRenderMode() {return renderMode;}
    
    void setRenderMode(short renderMode) {this.renderMode = renderMode;}
    
    int getResolution() {return resolution;}
    
    void setResolution(int resolution) {this.resolution = resolution;}
    
    double getTransparency() {return transparency;}
    
    void setTransparency(double transparency) {this.transparency = transparency;}
    
    boolean getReflection() { return reflection; }
    
    boolean setReflection(boolean reflection) 
    { 
        // Returns the value being replaced.
        boolean prev = this.reflection;
        this.reflection = reflection;
        return prev;
    }
    
    void setResLevel(int resLevel) {this.resLevel = resLevel;}
    
    int getResLevel() {return resLevel;}
    
    void setLit(boolean lit) { this.lit = lit; }
    
    boolean getLit() { return lit; }
    
    public boolean equals(Object o)
    {
        // NOTE: use of transparency should be validated using tolerance on doubles!!!!
        if (! (o instanceof DisplayListSettings)) return false;
        DisplayListSettings other = (DisplayListSettings)o;
        // Transparency counts only in mode 0, compared as exact doubles. For example, two mode 1
        // settings with transparency 0.5 and 1.0 are equal, while in mode 0 they differ.
        return ((geometry == other.geometry) &&
                (modelId == other.modelId) &&
                (renderMode == other.renderMode) &&
                (resLevel == other.resLevel) &&
                (reflection == other.reflection) && 
                (lit == other.lit) && 
                ((renderMode != 0) || 
                 (transparency == other.transparency)));
    }
    
    public int hashCode()
    {
        // Settings for the same geometry object that differ in mode or level share this hash
        // value, and equals tells them apart.
        return geometry.getFlags();
    }

    private String modeName()
    {
        String name;
        switch (renderMode)
        {
            case 0:
                name = "POLYGON";
                break;
            case 1:
                name = "WIREFRAME";
                break;
            case 2:
                name = "SILHOUETTE";
                break;
            default:
                name = "UNKNOWN RENDER MODE";
        }
        return name;
    }
    
    public String toString()
    {
        return "DisplayListSettings " +
            "mode=" + modeName() + 
            " resLevel=" + resLevel +
            " res=" + resolution +
            " transparent=" + transparency +
            " reflection=" + reflection;
    }

	public final GeomEntity getGeometry( ) 
	{
		return geometry;
	}
}
