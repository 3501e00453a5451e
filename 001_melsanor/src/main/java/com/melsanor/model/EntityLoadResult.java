/*
 * Holds one load result in one of two shapes: the first constructor carries an array of entity
 * lists, the second a byte array described by offset, length and flags. The type value tells a
 * caller which getters hold data; the getters of the other shape return null or zero.
 */
package com.melsanor.model;

import com.melsanor.core.EntityListData;

class EntityLoadResult {
    /**
     * Type code for results built with the byte-array constructor.
     */
    static final int TYPE_BINARY = 2;
    /**
     * Type code for results built with the entity-list constructor.
     */
    static final int TYPE_ENTITY_LIST = 1;
    private EntityListData[] entityLists;
    private byte[] data;
    private int flags;
    private int length;
    private int offset;
    private int type;

    EntityLoadResult(int type, EntityListData[] entityLists) {
        this.type = type;
        this.entityLists = entityLists;
    }

    EntityLoadResult(int type, int offset, int length, int flags, byte[] data) {
        this.type = type;
        this.offset = offset;
        this.length = length;
        this.flags = flags;
        this.data = data;
    }

    int getType() {
        return this.type;
    }

    int getOffset() {
        return this.offset;
    }

    int getLength() {
        return this.length;
    }

    int getFlags() {
        return this.flags;
    }

    byte[] getData() {
        return this.data;
    }

    EntityListData[] getEntityLists() {
        return this.entityLists;
    }
}
