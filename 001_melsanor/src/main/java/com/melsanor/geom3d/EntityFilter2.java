package com.melsanor.geom3d;

import com.melsanor.geom3d.pmi.Primitive;

/**
 * Simple filter for selecting entities.
 */
public interface EntityFilter2
{
    /**
     * Determines whether an entity should be included in the result
     * set.
     * 
     * @param primitive entity test.
     * @return true if the entity should be selected, false otherwise.
     */
    boolean accept(Primitive primitive);
}
