/*
 * Describes one entity type: its name, its type flags and its attributes. Each attribute is stored
 * three ways: in a Vector for public enumeration in insertion order, by numeric id as an
 * AttributeSlot carrying the value type, and by name mapped to that id. EntityBlock and
 * AttributeValueCodec go from a name to an id with getAttributeId and then to the type with
 * getAttributeType, and AttributeValueCodec uses getAttributeCount to bound its scan of the offset
 * table.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.util.IntHashtable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class EntityDefinition implements Vue2DEntityDefinition {

    private static final byte FLAG_ABSTRACT = 1;

    private static final byte FLAG_MIXED = 2;

    private static final byte FLAG_SEARCHABLE = 4;

    private final IntHashtable slotsById = new IntHashtable();

    private final Hashtable slotIdsByName = new Hashtable();

    private final Vector attributes = new Vector();

    /**
     * Holds -1 until setTypeId assigns an id.
     */
    private int typeId = -1;

    private final String type;

    private final byte flags;

    EntityDefinition(String type, byte flags) {
        this.type = type;
        this.flags = flags;
    }

    @Override
    public String getType() {
        return type;
    }

    void setTypeId(int id) {
        typeId = id;
    }

    int getTypeId() {
        return typeId;
    }

    int getAttributeCount() {
        return attributes.size();
    }

    @Override
    public Enumeration getAttributes() {
        return attributes.elements();
    }

    @Override
    public boolean isAttributeDefined(String name) {
        if (name != null) {
            Enumeration e = getAttributes();
            while (e.hasMoreElements()) {
                Vue2DEntityDefinitionAttribute attr = (Vue2DEntityDefinitionAttribute) e.nextElement();
                if (name.equals(attr.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAbstract() {
        return (flags & FLAG_ABSTRACT) != 0;
    }

    @Override
    public boolean isMixed() {
        return (flags & FLAG_MIXED) != 0;
    }

    @Override
    public boolean isSearchable() {
        return (flags & FLAG_SEARCHABLE) != 0;
    }

    /**
     * Returns -1 for an unknown name, which readAttribute treats as an absent attribute.
     */
    short getAttributeId(String name) {
        Short attrId = (Short) slotIdsByName.get(name);
        if (attrId != null) {
            return attrId.shortValue();
        } else {
            return -1;
        }
    }

    /**
     * Callers pass an id from getAttributeId already checked to be non-negative, as readAttribute
     * does before calling getAttributeType.
     */
    String getAttributeName(short id) {
        return ((AttributeSlot) slotsById.get(id)).getName();
    }

    byte getAttributeType(short id) {
        return ((AttributeSlot) slotsById.get(id)).getType();
    }

    /**
     * Adding the same name twice appends a second entry to the Vector but overwrites the
     * name-to-id mapping, so enumeration shows both entries while lookups find only the last id.
     */
    void addAttribute(short id, byte fieldType, Vue2DEntityDefinitionAttribute attribute) {
        attributes.addElement(attribute);
        AttributeSlot slot = new AttributeSlot(this, attribute.getName(), fieldType);
        slotsById.put(id, slot);
        slotIdsByName.put(attribute.getName(), new Short(id));
    }
}
