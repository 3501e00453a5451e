/*
 * Pairs an attribute's name with its one-byte value type, keyed by id inside EntityDefinition.
 */
package com.melsanor.jvue2d.impl;

class AttributeSlot {

    private String name;

    private byte type;

    private final EntityDefinition owner;

    AttributeSlot(EntityDefinition definition, String name, byte type) {
        this.owner = definition;
        this.name = name;
        this.type = type;
    }

    String getName() {
        return name;
    }

    byte getType() {
        return type;
    }
}
