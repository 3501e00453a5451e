/*
 * Accepts an entity when its getType() equals one of a fixed list of type ids, or accepts every
 * entity when the list is exactly the single value TYPE_ALL.
 */
package com.melsanor.jvue3d;

/**
 * Simple entity filter which tests for certain entity types
 */
public class EntityTypeFilter  implements EntityFilter {

    public final static int TYPE_ALL = -1;

    private final int[] types;

    public EntityTypeFilter() {
        this(TYPE_ALL);
    }

    public EntityTypeFilter(final int type) {
        this.types = new int[1];
        this.types[0] = type;
    }

    public EntityTypeFilter(final int[] types) {
        // The caller's array is kept by reference, so later changes to it change what this filter
        // accepts.
        this.types = types;
    }

    @Override
    public boolean ok(final VueEntity entity) {
        // TYPE_ALL acts as a wildcard only as the sole entry; inside a longer array it is compared
        // with getType() like any other id.
        if ((types.length == 1) && (types[0] == TYPE_ALL)) {
            return true;
        }

        for (int i = 0; i < types.length; i++) {
            if (types[i] == entity.getType()) {
                return true;
            }
        }

        return false;
    }

}
