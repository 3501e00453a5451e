/*
 * Holds per-index color overrides read from a stream, keyed by attribute type. readModifiers
 * decodes each record into a ModifierEntry and keeps it only when at least one color was stored;
 * get, getModifierType and getModifierData then look entries up by that type. Only type code 2,
 * mapped to Geometry.ATTRIB_COLOR, yields colors, so every stored entry is a color entry.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.Geometry;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StreamUtil;
import com.melsanor.jvue3d.VueAttributeModifiers;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of VueAttributeModifiers interface.
 * <p/>
 * 
 *
 */

class AttributeModifierMap
		implements VueAttributeModifiers
{

    /**
     * Maps attribute type to its ModifierEntry; a later record of the same type replaces the
     * earlier one.
     */
    private Map modifiers = new HashMap(11);


    public Object get( Object key, int index )
    {
        // Stays null when no entry exists for the key or the entry holds no color at that index.
        Object color = null;
        ModifierEntry mE = (ModifierEntry) modifiers.get(key);

        if (mE != null)
            color = mE.getColor(index);

        return color;
    }

    public int getModifierType(Object key)
    {
        // 2 is returned when no entry is stored for the key.
        int modifierType = 2;
        ModifierEntry mE = (ModifierEntry) modifiers.get(key);

        if (mE != null)
        {
            modifierType = mE.getModifierType();
        }

        return modifierType;
    }

    public Map getModifierData(Object key)
    {
        Map modifierData = null;
        ModifierEntry mE = (ModifierEntry) modifiers.get(key);

        if (mE != null)
            modifierData = mE.getModifierData();

        return modifierData;
    }

    public boolean readModifiers( ConvertedInputStream in, int numModifiers )
            throws IOException
    {
        for( int i = 0; i < numModifiers; i++ )
        {
            Object type = typeForCode( in.readInt() );
            ModifierEntry mE = new ModifierEntry(type);
            mE.read(in);

            // Entries of unsupported types skip all their items and stay empty, so this drops
            // them; it also keeps a null key out of the map.
            if (mE.colorsByIndex.size() > 0)
                modifiers.put(type, mE);
        }

        return true;
    }


    private Object typeForCode( int code )
    {
        // Each code other than 2 maps to null.
        switch( code)
        {
            case 2:
                return Geometry.ATTRIB_COLOR;
            default:
                return null;
        }
    }


    private class ModifierEntry
    {
        private Object type = null;
        private int modifierType = 0;

        private Map colorsByIndex = new HashMap(11);

        ModifierEntry( Object type )
        {
            if( type != Geometry.ATTRIB_COLOR)
                Messages.debugMsg( "Attribute modifiers of type " + type + " not supported." );

            this.type = type;
        }


        public Object getColor(int id)
        {
            return colorsByIndex.get(new Integer(id));
        }

        public Object getType()
        {
            return type;
        }


        public int getModifierType()
        {
            return modifierType;
        }


        public Map getModifierData()
        {
            Map dataMap = new HashMap(11);
            // The single key is the entry's modifier type; the value is the entry's own
            // colorsByIndex map, not a copy.
            dataMap.put(new Integer(modifierType), colorsByIndex);
            return dataMap;
        }


        public boolean read( ConvertedInputStream in )
                throws IOException
        {
            // Record layout: modifier type, item count, then per item an index and a byte length.
            modifierType = in.readInt();

            int count = in.readInt();

            int index;
            int byteLength;

            for( int i = 0; i < count; i++ )
            {
                index = in.readInt();
                byteLength = in.readInt();

                if( type == Geometry.ATTRIB_COLOR)
                {
                    // A color item is one leading byte followed by an int color, converted by
                    // Util.winToJRGB; its byte length is not used on this path.
                    in.readByte();

                    Integer color = new Integer(Util.winToJRGB(in.readInt()));
                    colorsByIndex.put(new Integer(index), color);
                }
                else
                {
                    Messages.debugMsg( "Skipping attribute of type " + type + ", byte length = " + byteLength );
                    // Other types are stepped over by their declared byte length so the next item
                    // starts at the right offset.
                    StreamUtil.skipBytes( in, byteLength );
                }
            }

            return true;
        }
    }


}
