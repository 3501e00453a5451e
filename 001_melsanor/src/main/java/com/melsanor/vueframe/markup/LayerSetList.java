package com.melsanor.vueframe.markup;

import java.util.Vector;

/**
 * Vector that carries the name of a layer.
 */
public class LayerSetList extends Vector {

    /**
     * name of layer for this list.
     */
    private String name;

    /**
     * Construct a LayerSet with the given *non-null* name.
     */
    public LayerSetList(String name) {
        // A null name throws IllegalArgumentException.
        this.name = name;
        if (this.name == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * set the name of this layer.
     * name *must* be non-null.
     */
    public void setName(String name) {
        // This setter does no null check, so callers must keep the name non-null.
        this.name = name;
    }

    /**
     * return the name of this layer set.
     */
    public String getName() {
        return name;
    }
}
