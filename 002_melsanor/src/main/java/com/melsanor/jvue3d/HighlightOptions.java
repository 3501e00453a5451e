/*
 * Holds highlight settings: an enabled flag, an int highlight color, target entities, the Faceter
 * used for output, and topological and geometric type-filter arrays.
 */
package com.melsanor.jvue3d;

public interface HighlightOptions {

    public Faceter getFaceter();

    public void setFaceter(Faceter faceter);

    public VueEntity[] getEntities();

    public void setEnabled(boolean val);

    public boolean isEnabled();

    public void setHighlightColor(int color);

    public int getHighlightColor();

    public void setTopologicalFilter(int[] types);

    public int[] getTopologicalFilter();

    public void setGeometricFilter(int[] types);

    public int[] getGeometricFilter();
}
