/*
 * Holds one attribute modifier read from an entity stream: an integer type plus a map from
 * property index to value, filled by readData. Only the colour key keeps values. For any other
 * key, each entry's bytes are skipped so the stream stays aligned.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.GeomEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StreamUtil;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A single attribute modifier, mapping property indices to values.
 */
class AttributeModifier {

    private final AttributeModifierTable owner;
    private Object key;
    private int type;
    /**
     * Keys are Integer property indices. For the colour key, the values are Integer RGB colours
     * converted by Util.winToJRGB.
     */
    private Map values;
    
    AttributeModifier(AttributeModifierTable owner, Object key) {
        this.owner = owner;
        this.key = null;
        this.type = 0;
        this.values = new HashMap(11);
        
        if(key != GeomEntity.COLOR_ATTRIBUTE) {
            Messages.debugMsg("Attribute modifiers of type " + key + " not supported.");
        }
        this.key= key;
    }
    
    public Object getValue(int target) {
        return values.get(new Integer(target));
    }
    
    public Object getKey() {
        return key;
    }
    
    public int getType() {
        return type;
    }

    /**
     * Wraps the value map under its type, e.g. type 3 gives {3 -> values}; the inner map is the
     * live field itself.
     */
    public Map toMap() {
        Map map = new HashMap(11);
        map.put(new Integer(type), values);
        return map;
    }

    public boolean readData(ConvertedInputStream cis) throws IOException {
        this.type = cis.readInt();
        int m = cis.readInt();
        for (int i = 0; i < m; i++) {
            int propertyIndex = cis.readInt();
            // byteCount is used only to skip non-colour entries; a colour entry is always read as
            // one byte plus one int.
            int byteCount = cis.readInt();
            if(key == GeomEntity.COLOR_ATTRIBUTE) {
                cis.readByte(); //leading byte is ignored
                Integer color = new Integer(Util.winToJRGB(cis.readInt()));
                values.put(new Integer(propertyIndex), color);
            } else {
                Messages.debugMsg("Skipping attribute of type " + key + ", byte length = " + byteCount);
                StreamUtil.skipBytes(cis, byteCount);
            }
        }        
        return true;
    }
}
