/*
 * Single-method predicate that accepts or rejects a VueEntity.
 */
package com.melsanor.jvue3d;

public interface EntityFilter {

    public boolean ok(VueEntity entity);
}
