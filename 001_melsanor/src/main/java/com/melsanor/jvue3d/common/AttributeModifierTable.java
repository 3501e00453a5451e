/*
 * Reads a counted run of attribute modifiers from a stream and keeps them keyed by attribute key.
 * It answers lookups of values, types and type-keyed maps through VueAttributeModifiers. Each
 * getter requires that readModifiers stored a modifier under the given key.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.GeomEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueAttributeModifiers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class which stores the attribute modifiers read from an entity stream.
 */
class AttributeModifierTable implements VueAttributeModifiers {
    
    private Map modifiers;
    
    AttributeModifierTable() {
        modifiers = new HashMap(11);
    }

    public Object get(final Object key, final int property) {
        AttributeModifier m = (AttributeModifier) modifiers.get(key);
        return m.getValue(property);
    }
    
    public int getModifierType(final Object key) {
        AttributeModifier m = (AttributeModifier) modifiers.get(key);
        return m.getType();
    }
    
    public Map getModifierData(final Object key) {
        AttributeModifier m = (AttributeModifier) modifiers.get(key);
        return m.toMap();
    }
    
    public boolean readModifiers(ConvertedInputStream cis, int aMax) throws IOException {
        for(int i = 0; i < aMax; i++) {
            int id = cis.readInt();
            // Only id 2 maps to a key; any other id yields null. Several such modifiers in one
            // stream therefore share the null key, and the last one read replaces the others.
            Object key = keyForType(id);
            AttributeModifier modifier = new AttributeModifier(this, key);
            modifier.readData(cis);
            modifiers.put(key, modifier);
        }
        return true;        
    }

    private Object keyForType(int type) {
        switch(type) {
            case 2:
                return GeomEntity.COLOR_ATTRIBUTE;
        }
        return null;
    }
}
