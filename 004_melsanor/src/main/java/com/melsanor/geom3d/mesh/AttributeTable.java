package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_Ctl3DLineStyle;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryProvider;
import com.melsanor.geom3d.PropertyMapReader;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StreamUtil;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Map;

/**
 * This class handles the attribute table portion of mesh cache streams.
 * Attribute values are kept in a hash table keyed by attribute type and ID.
 */
public class AttributeTable
{
    /**
     * This is the Key used to make an attribute object representing edge
     * indexes of section result values. An edge in an <code>ArrayList</code>
     * represents a loop. Each <code>Integer</code> in the edge list is a
     * sequential index of an edge making up that loop. Only produced during
     * section results.
     */
    static final Object SECTION_EDGES_KEY = "ATTRIB_SECTION_EDGES";

    /**
     * This is the Key used to make an attribute object representing loop
     * indexes of section result values. A loop in an <code>ArrayList</code>
     * represents a cell. Each <code>Integer</code> in the loop list is a
     * sequential index of a loop making up that cell. Only produced during
     * section results.
     */
    static final Object SECTION_LOOPS_KEY = "ATTRIB_SECTION_LOOPS";

    /**
     * Key assigned to attributes of unknown type.
     */
    static final Object UNKNOWN_KEY = "ATTRIB_UNKNOWN";

    /**
     * Marker stored in a compacted index for a key whose value is null.
     */
    private static final Object NULL_VALUE = new Object();

    /**
     * Key representing an unkown attribute type.
     */
    private static final int TYPE_NONE_CODE = 0;

    /**
     * Key representing an Plane attribute type.
     */
    private static final int TYPE_PLANE_CODE = 1;

    /**
     * Key representing an Color attribute type.
     */
    private static final int TYPE_COLOR_CODE = 2;

    /**
     * Key representing an LineStyle attribute type.
     */
    private static final int TYPE_LINESTYLE_CODE = 3;

    /**
     * Key representing an Length attribute type.
     */
    private static final int TYPE_LENGTH_CODE = 4;

    /**
     * Key representing an Map attribute type.
     */
    private static final int TYPE_MAP_CODE = 5;

    /**
     * Key representing an EdgeIndexList attribute type.
     */
    private static final int TYPE_SECTION_EDGES_CODE = 6;

    /**
     * Key representing an LoopIndexList attribute type.
     */
    private static final int TYPE_SECTION_LOOPS_CODE = 7;

    /**
     * Maps Attribute table indices to their locations in the attribute values
     * array.
     */
    private IntHashtable attributeIndex = new IntHashtable(11);

    /**
     * Array of loaded attribute values.
     */
    private Object[] attributeValues = null;

    /**
     * Quick-caching variable. If true, indicates discarding attributeValues
     * array after reading in all attributes.
     */
    private boolean compacted = false;

    /**
     * Constructor
     * 
     * @param attributeCount
     *            Number of attribute values to read in.
     */
    public AttributeTable(int attributeCount)
    {
        // initialize routine
        attributeValues = new Object[attributeCount];
    }

    /**
     * Retrieves the appropriate attribute value stored for the specified
     * <code>itemId</code> of type <code>attribute</code>.
     * 
     * @param attribute
     *            The type of attribute to return.
     * @param itemId
     *            The unsigned index of the value to retrieve.
     * @return The value of the specified attribute or null if not found.
     */
    public Object getAttribute(Object attribute, int itemId)
    {
        // A compacted table with no usable values drops the index entirely, so every lookup
        // returns null.
        if (attributeIndex == null)
        {
            return null;
        }

        // Before compaction the index maps a key to a 1-based position in attributeValues; after
        // compaction it maps the key straight to the value, which is returned as is, or null for
        // a key marked as having no value.
        Object ret = attributeIndex.get(attributeKey(attribute, itemId));
        if (attributeValues != null && ret != null)
        {
            ret = getAttributeAt(((Integer)ret).intValue());
        }
        return ret == NULL_VALUE ? null : ret;
    }

    /**
     * Builds the lookup key from a type code in the top byte plus itemId. For example, a COLOR
     * attribute (code 2) on item 5 gives (2 << 24) + 5 = 33554437. Keys are compared by identity,
     * so an unrecognised key falls to code 0. An itemId of 2^24 or more spills into the type byte
     * and can share a key with another type.
     */
    private static int attributeKey(Object attribute, int itemId)
    {
        int type = 0;
        if (Geometry.PLANE_KEY == attribute)
        {
            type = TYPE_PLANE_CODE;
        }
        else if (Geometry.COLOR_KEY == attribute)
        {
            type = TYPE_COLOR_CODE;
        }
        else if (Geometry.LINESTYLE_KEY == attribute)
        {
            type = TYPE_LINESTYLE_CODE;
        }
        else if (Geometry.LENGTH_KEY == attribute)
        {
            type = TYPE_LENGTH_CODE;
        }
        else if (Geometry.MAP_KEY == attribute)
        {
            type = TYPE_MAP_CODE;
        }
        else if (SECTION_EDGES_KEY == attribute)
        {
            // If stack type
            type = TYPE_SECTION_EDGES_CODE;
        }
        else if (SECTION_LOOPS_KEY == attribute)
        {
            // If stack type
            type = TYPE_SECTION_LOOPS_CODE;
        }

        // The type code occupies the top byte of the key.
        return (itemId + (type << 24));
    }

    /**
     * Retrieves the index in the attributes table of the value stored for the
     * specified <code>itemId</code> of type <code>attribute</code>.
     * 
     * @param attribute
     *            The type of attribute.
     * @param itemId
     *            The unsigned index of the value.
     * @return The attribute index or 0 if not found.
     */
    public int getAttributeIndex(Object attribute, int itemId)
    {
        // Returns 0 once the table is compacted, because the index then holds values instead of
        // positions.
        int index = 0;
        if (attributeValues != null && attributeIndex != null)
        {
            Integer val = (Integer)attributeIndex.get(attributeKey(
                    attribute, itemId));
            index = val != null ? val.intValue() : 0;
        }

        return index;
    }

    /**
     * Gets the value of the attribute at location <code>atIndex</code> in the
     * attributes table.
     * 
     * @param atIndex
     *            The unsigned absolute index within the attributes table at
     *            which to find an objectt.
     * @return The value of the attribute at this location stored as an object.
     */
    public Object getAttributeAt(int atIndex)
    {
        // Positions are 1-based, so valid values run from 1 to attributeValues.length; 0 and
        // negatives are rejected as out of range. This throws a NullPointerException if called
        // after compaction has cleared attributeValues.
        if (atIndex > attributeValues.length || atIndex <= 0)
        {
            Messages.debugMsg("Invalid attribute ID in call to getAttribute. "
                    + atIndex);
            return null;
        }

        return attributeValues[atIndex - 1];
    }

    /**
     * Reads all attributes from the mesh cache file. Called by the attributes
     * table.
     * 
     * @param stream
     *            the stream to read from
     * @throws IOException
     *             EOF probably
     * @return true
     */
    public boolean readAttributes(ConvertedInputStream stream)
            throws IOException
    {
        // State used in the file reading.
        int type;
        int typeSize; // Size of the stored attribute type.
        int i; // Loop counter

        int attrCount = attributeValues.length;

        // Records the lookup key for each value, in stream order, so that the index pairs read
        // later can be filed under the right attribute type.
        Object[] orderedTypes = new Object[attrCount];

        // Read in all the attribute data.
        for (i = 0; i < attrCount; i++)
        {
            // Every record starts with a type code and a byte length. Only the default branch uses
            // the length, to skip records of unknown type. The known branches read their own
            // fields, so the stream stays aligned only if those fields match the stored length.
            type = stream.readInt();
            typeSize = stream.readInt();

            switch (type)
            {
                case 2:
                    orderedTypes[i] = SectionedMesh.COLOR_VALUE_KEY;
                    // This one-byte flag is read only to advance the stream; its value is not
                    // used.
                    stream.readByte(); // Flag value
                    attributeValues[i] = new Integer(Util.winToJRGB(stream
                            .readInt()));
                    break;

                case 4:
                    orderedTypes[i] = SectionedMesh.SIGNED_COLOR_VALUE_KEY;
                    stream.readByte(); // Flag value
                    // Negative values are kept as they are, while non-negative ones are converted
                    // to RGB. This is how the signed color type differs from type 2.
                    int tmp = stream.readInt();
                    // Negative values are kept as they are.
                    attributeValues[i] = new Integer(tmp < 0 ? tmp : Util
                            .winToJRGB(tmp));
                    break;

                case 7:
                    orderedTypes[i] = SectionedMesh.LINE_STYLE_VALUE_KEY;
                    stream.readByte(); // Flag value
                    attributeValues[i] = new PAN_Ctl3DLineStyle();
                    // If the line style cannot be restored, its slot is set to null but the bytes
                    // already read are not rewound.
                    boolean lineRet = readLineStyle(stream,
                            (PAN_Ctl3DLineStyle) attributeValues[i]);
                    if (!lineRet)
                    {
                        Messages
                                .debugMsg("Failed to restore linestyle attribute from mesh stream.");
                        attributeValues[i] = null;
                    }
                    break;

                case 12:
                    orderedTypes[i] = SectionedMesh.DOUBLE_VALUE_KEY;
                    stream.readByte(); // Flag value
                    attributeValues[i] = new Double(stream.readDouble());
                    break;

                case 18:
                    orderedTypes[i] = GeometryProvider.PROPERTIES_KEY;
                    stream.readByte(); // Flag value
                    Map map = PropertyMapReader.readMap(stream);
                    attributeValues[i] = map;
                    break;

                // An unknown type is still given a slot and the UNKNOWN_KEY, so the 1-based
                // positions of the records after it do not shift.
                default:
                    Messages.debugMsg("Skipping attribute of type " + type
                            + ", byte length = " + typeSize);
                    StreamUtil.skipBytes(stream, typeSize);
                    attributeValues[i] = null;

                    orderedTypes[i] = UNKNOWN_KEY;
                    break;
            }
        }

        // Read in the index of each attribute. pair encoding is itemId,
        // att_index
        int attrIndexCount = stream.readInt();
        // Each pair is an itemId followed by a 1-based value position. Pairs with an out-of-range
        // position are skipped. A repeated (type, itemId) pair overwrites the earlier one.
        for (i = 0; i < attrIndexCount; i++)
        {
            int itemId, index;
            itemId = stream.readInt();
            index = stream.readInt();
            if (index <= 0 || index > attrCount)
            {
                Messages.debugMsg("Invalid attribute index in mesh stream. "
                        + index);
                continue;
            }
            // Store the attribute index.
            putAttributeIndex(orderedTypes[index - 1], index, itemId);
        }

        // Compaction must run after every index is in place, since it replaces positions with
        // values and then drops the values array.
        compact();

        return true;
    } // readAttributes()

    /**
     * Adds an attribute index to the table.
     * 
     * @param attribute
     *            The type of this attribute
     * @param atIndexWithOffset
     *            The index of the attribute value in the table.
     * @param itemId
     *            The unsigned index to associate this attribute with.
     */
    boolean putAttributeIndex(Object attribute, int atIndexWithOffset,
            int itemId)
    {
        // Once compacted, further indexes are ignored but still reported as successful.
        if (attributeValues == null || attributeIndex == null)
        {
            return true;
        }

        int key = attributeKey(attribute, itemId);
        attributeIndex.put(key, new Integer(atIndexWithOffset));

        return true;
    }

    /**
     * Adds an attribute to the table.
     * 
     * @param attribute
     *            The object to associate as an attribute then value is stored
     *            at.
     * @param atIndex
     *            The absolute index to store attribute value at.
     * @return true if success, false otherwise
     */
    boolean setAttribute(Object attribute, int atIndex)
    {
        try
        {
            // atIndex is 1-based. Position 0, or one past the end, lands in the catch and returns
            // false.
            attributeValues[atIndex - 1] = attribute;
            return true;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            Messages.error(e + ": bad attribute ID in addAttribute.");
        }

        return false;
    }

    /**
     * Restores a line style property instance from the mesh cache file
     * <code>PAN_CtlLineStyle</code>.
     * 
     * @param stream
     *            the binary I/O stream to read from
     * @param linestyle
     *            the restored object
     * @return true on success, false on failure
     * @throws IOException
     *             EOF probably
     */
    boolean readLineStyle(ConvertedInputStream stream,
            PAN_Ctl3DLineStyle linestyle) throws IOException
    {
        final short data1 = stream.readShort();
        // A non-negative first short means a pixel style, and the short itself is the style code.
        // A negative short means a world style, whose code is its negation.
        if (data1 >= 0) // Pixel line styles.
            return linestyle.setPixel(stream.readShort(), stream.readByte(),
                    (byte)data1);

        // World line style.
        final short style = (short)(data1 * -1);
        // Stored as an unsigned short. For example, a raw value of -1 becomes 0x10000 - 1 = 65535
        // dash entries.
        int entries = stream.readShort();
        // The entry count is stored as an unsigned short, so negative values
        // have to be converted.
        if (entries < 0)
            entries = 0x10000 + entries;

        // Now read the dash specification.
        final double[] section = new double[entries];
        for (int ii = 0; ii < entries; ii++)
            section[ii] = stream.readDouble();

        return linestyle.setWorld(section, (byte)style);
    } // readLineStyle

    /**
     * Set on/off compacting state.
     * 
     */
    public void setCompacted(boolean flag)
    {
        // Takes effect only if set before readAttributes, because compaction runs once at the end
        // of reading.
        compacted = flag;
    }

    /**
     * Compacts the attribute table by replacing the attributeIndex with
     * direct access to values and getting rid of attributeValues.
     * 
     * @see #setCompacted(boolean)
     * @see #readAttributes(ConvertedInputStream)
     */
    private void compact()
    {
        if (!compacted)
        {
            return;
        }

        int nullCount = 0;

        // Loop through each entry in attributeIndex.
        IndexSuccession iter2 = attributeIndex.keys();
        while (iter2.hasNext())
        {
            int key = iter2.next();
            // Replacing the value for an existing key while iterating over the keys assumes that
            // IntHashtable tolerates a put that does not add a new key.
            int index = ((Integer)attributeIndex.get(key)).intValue();
            Object value = getAttributeAt(index);
            if (null != value)
            {
                attributeIndex.put(key, value);
            }
            else
            {
                // Keys whose value is null are marked so that getAttribute returns null for them.
                attributeIndex.put(key, NULL_VALUE);
                ++nullCount;
            }
        }

        attributeValues = null;

        // If no more entries or all are nulled, then get rid of the table.
        if (0 == attributeIndex.size()
                || nullCount == attributeIndex.size())
        {
            attributeIndex = null;
        }
    }
}
