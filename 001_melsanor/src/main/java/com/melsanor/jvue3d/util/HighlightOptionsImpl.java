package com.melsanor.jvue3d.util;

import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.VueEntity;

public class HighlightOptionsImpl implements HighlightOptions {
    private VueEntity[] entities = null;
    private String label = "";
    private boolean enabled = false;
    private int highlightColor = 0x000000; //black is the default color
    private int[] topologicalFilter = null;
    private int[] geometricFilter = null;
    private Faceter faceter = null;


    /**
     * Create new instance of HighlightOptionsImpl
     */
    public HighlightOptionsImpl() {
    }

    /**
     * Keeps a copy of the given entities.
     */
    public HighlightOptionsImpl(VueEntity[] input) {
        // A null or empty input leaves entities as null rather than an empty array.
        int count = ((input == null) ? 0 : input.length);

        entities = ((count > 0) ? new VueEntity[count] : null);
        for (int loop = 0; loop < count; loop++) {
            entities[loop] = input[loop];
        }
    }

    /**
     * The filters are copied, so later changes to the caller's arrays do not affect these options.
     */
    public HighlightOptionsImpl(boolean paramEnabled, int paramColor, int[] paramTopFilter, int[] paramGeomFilter) {
        setEnabled(paramEnabled);
        setHighlightColor(paramColor);
        setTopologicalFilter(paramTopFilter);
        setGeometricFilter(paramGeomFilter);
    }

    public HighlightOptionsImpl(VueEntity[] paramEntities, boolean enabled, int highlightColor,
                                int[] topologicalFilter, int[] geometricFilter) {
        this(enabled, highlightColor, topologicalFilter, geometricFilter);
        // Unlike the array constructor, this one keeps the caller's array itself rather than a
        // copy.
        entities = paramEntities;
    }

    public HighlightOptionsImpl(VueEntity paramEntity, boolean enabled, int highlightColor,
                                int[] topologicalFilter, int[] geometricFilter) {
        this(enabled, highlightColor, topologicalFilter, geometricFilter);
        entities = new VueEntity[]{paramEntity};
    }

    /**
     * The label is copied only from HighlightOptionsImpl sources; any other source leaves it as
     * the empty string.
     */
    public HighlightOptionsImpl(VueEntity paramEntity, HighlightOptions paramOptions) {
        this(paramEntity, paramOptions.isEnabled(), paramOptions.getHighlightColor(),
                paramOptions.getTopologicalFilter(), paramOptions.getGeometricFilter());
        setFaceter(paramOptions.getFaceter());
        if (paramOptions instanceof HighlightOptionsImpl) {
            // This assumes the source label is not null, since equals calls getLabel().equals.
            this.setLabel(((HighlightOptionsImpl) paramOptions).getLabel());
        }
    }

    /**
     * Get the entities to be highlighted.
     */
    public VueEntity[] getEntities() {
        return entities;
    }

    /**
     * Sets whether or not the highlighting should be turned on or off.
     *
     * @param enabled if true, highlighting will be turned on; if false, it will be turned off.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whether or not highlighting should be on or off
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the highlight color.
     *
     * @param color the highlight color
     */
    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    /**
     * Return the highlight color
     *
     * @return the highlight color
     */
    public int getHighlightColor() {
        return highlightColor;
    }


    public void setTopologicalFilter(int[] filters) {
        topologicalFilter = copyArray(filters);
    }

    public int[] getTopologicalFilter() {
        return copyArray(topologicalFilter);
    }

    public void setGeometricFilter(int[] filters) {
        geometricFilter = copyArray(filters);
    }

    public int[] getGeometricFilter() {
        return copyArray(geometricFilter);
    }

    /**
     * Standard equality routine.
     *
     * @param param object to compare to
     * @return whether or not we consider these equal
     */
    public boolean equals(Object param) {
        // Only the label, color and filters are compared; the entities, enabled flag and faceter
        // are ignored.
        if (!(param instanceof HighlightOptions)) {
            return false;
        }
        // The label is compared only when both sides are HighlightOptionsImpl.
        if ((param instanceof HighlightOptionsImpl)
                && (!getLabel().equals(((HighlightOptionsImpl) param).getLabel()))) {
            return false;
        }
        HighlightOptions compare = (HighlightOptions) param;

        //compare colors
        if (getHighlightColor() != compare.getHighlightColor()) {
            return false;
        }

        //compare filters
        int[] compareArray = compare.getTopologicalFilter();
        // A null filter and an empty one compare equal, since both have size 0.
        int size = ((topologicalFilter == null) ? 0 : topologicalFilter.length);

        if (size != ((compareArray == null) ? 0 : compareArray.length)) {
            return false;
        }
        for (int loop = 0; loop < size; loop++) {
            if (compareArray[loop] != topologicalFilter[loop]) {
                return false;
            }
        }
        compareArray = compare.getGeometricFilter();
        size = ((geometricFilter == null) ? 0 : geometricFilter.length);
        if (size != ((compareArray == null) ? 0 : compareArray.length)) {
            return false;
        }
        for (int loop = 0; loop < size; loop++) {
            if (compareArray[loop] != geometricFilter[loop]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for both a null and an empty array, so an empty filter is stored as null.
     */
    private int[] copyArray(int[] source) {
        int size = ((source == null) ? 0 : source.length);
        int[] result = ((size > 0) ? new int[size] : null);

        for (int loop = 0; loop < size; loop++) {
            result[loop] = source[loop];
        }
        return result;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Faceter getFaceter() {
        return faceter;
    }

    public void setFaceter(Faceter f) {
        faceter = f;
    }
}
