/*
 * Reads attribute values for one entity, either from a caller-supplied Hashtable or from one entry
 * of a packed EntityBlock. In block mode each entry begins with a table of 4-byte ints, one per
 * attribute id, holding the value's start relative to the entry start; zero marks an absent
 * attribute. readValue decodes one value from a stream given a type byte whose high bit marks an
 * array preceded by an int count. equalsAttribute compares two block entries' raw value bytes for
 * one attribute without decoding them.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Hashtable;

class AttributeValueCodec {

    private static final byte TYPE_EMPTY_STRING = 0;

    private static final byte TYPE_INT = 1;

    private static final byte TYPE_INT_ALT = 2;

    private static final byte TYPE_SHORT = 3;

    private static final byte TYPE_CHAR = 4;

    private static final byte TYPE_INT_ALT2 = 5;

    private static final byte TYPE_INT_ALT3 = 6;

    private static final byte TYPE_SHORT_ALT = 7;

    private static final byte TYPE_CHAR_ALT = 8;

    private static final byte TYPE_DOUBLE = 9;

    private static final byte TYPE_FLOAT = 10;

    private static final byte TYPE_BOOLEAN = 11;

    private static final byte TYPE_STRING = 12;

    private static final byte TYPE_CHAR_ALT2 = 13;

    private static final byte TYPE_POINT = 16;

    /**
     * Sign bit of the type byte marks an array; for example type -124 masks to base type 4
     * (TYPE_CHAR) with the array flag set.
     */
    private static final byte ARRAY_FLAG = -128;

    /**
     * Filled only by the map constructor and left null in block mode.
     */
    private Hashtable values;

    /**
     * Filled only by the block constructor; getAttribute uses whether this is null to choose
     * between block and map lookup.
     */
    private EntityBlock block;

    private int entryIndex;

    AttributeValueCodec(Hashtable map) {
        values = map;
    }

    AttributeValueCodec(int index, EntityBlock entityBlock) {
        entryIndex = index;
        block = entityBlock;
    }

    /**
     * In block mode the definition maps the name to an id and type and the block decodes the
     * value; in map mode the stored object is returned as is and the definition is not used.
     */
    Object getAttribute(String name, EntityDefinition definition) {
        if (block != null) {
            return block.readAttribute(name, definition, entryIndex);
        } else {
            return values.get(name);
        }
    }

    private byte[] getBytes() {
        return block.getData();
    }

    private int getOffset() {
        return block.getOffset(entryIndex);
    }

    private boolean isLittleEndian() {
        return block.isLittleEndian();
    }

    /**
     * Works only on a codec built from a Hashtable, because the block constructor leaves values
     * null.
     */
    void putValue(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Both codecs must be block-backed, and this codec's endianness is used to read both offset
     * tables. Returns true when the attribute is absent in both entries or its encoded bytes match
     * exactly, false when only one has it or lengths or bytes differ.
     */
    public boolean equalsAttribute(AttributeValueCodec other, EntityDefinition definition1, EntityDefinition definition2, String name) {
        byte[] localBytes = getBytes();
        byte[] otherBytes = other.getBytes();
        int localOffset = getOffset();
        int otherOffset = other.getOffset();
        boolean littleEndian = isLittleEndian();
        short localId = definition1.getAttributeId(name);
        // Offset-table cell for id n sits 4*n bytes after the entry start; with the entry at 100
        // and id 2 the start offset is read from bytes 108 to 111.
        int localStart = readInt32(localBytes, localOffset + localId * 4, littleEndian);
        short otherId = definition2.getAttributeId(name);
        int otherStart = readInt32(otherBytes, otherOffset + otherId * 4, littleEndian);
        if (localStart == 0 && otherStart == 0) {
            return true;
        }
        if (localStart == 0 || otherStart == 0) {
            return false;
        }
        // A value's end is the start of the next later attribute with a positive offset; with the
        // entry at 100, id 3 absent and id 4 at offset 56, the value ends at 156.
        int localEndValue = 0;
        for (int i = localId + 1; i < definition1.getAttributeCount(); i++) {
            localEndValue = readInt32(localBytes, localOffset + i * 4, littleEndian);
            if (localEndValue > 0) {
                break;
            }
        }
        int localEnd;
        // No later attribute is present, so the value runs to the next entry's start, or to the
        // end of the data when getOffset reports -1 for the last entry.
        if (localEndValue == 0) {
            localEnd = block.getOffset(entryIndex + 1);
            if (localEnd == -1) {
                localEnd = localBytes.length;
            }
        } else {
            localEnd = localEndValue + localOffset;
        }
        localStart += localOffset;
        int otherEndValue = 0;
        for (int i = otherId + 1; i < definition2.getAttributeCount(); i++) {
            otherEndValue = readInt32(otherBytes, otherOffset + i * 4, littleEndian);
            if (otherEndValue > 0) {
                break;
            }
        }
        int otherEnd;
        if (otherEndValue == 0) {
            otherEnd = other.block.getOffset(other.entryIndex + 1);
            if (otherEnd == -1) {
                otherEnd = otherBytes.length;
            }
        } else {
            otherEnd = otherEndValue + otherOffset;
        }
        otherStart += otherOffset;
        // Different lengths mean different values, and checking first keeps the byte loop inside
        // both ranges.
        if (localEnd - localStart != otherEnd - otherStart) {
            return false;
        }
        boolean found = true;
        int length = localEnd - localStart;
        for (int pos = 0; pos < length; pos++) {
            if (localBytes[localStart++] != otherBytes[otherStart++]) {
                found = false;
                break;
            }
        }
        return found;
    }

    // Reads four bytes as an int, least significant byte first when littleEndian is set.
    private int readInt32(byte[] data, int offset, boolean littleEndian) {
        byte i0 = data[offset++];
        byte i1 = data[offset++];
        byte i2 = data[offset++];
        byte i3 = data[offset++];
        if (littleEndian) {
            return (i3 << 24) | ((i2 & 0xFF) << 16) | ((i1 & 0xFF) << 8) | (i0 & 0xFF);
        } else {
            return (i0 << 24) | ((i1 & 0xFF) << 16) | ((i2 & 0xFF) << 8) | (i3 & 0xFF);
        }
    }

    private static boolean hasArrayFlag(byte b) {
        return (b & ARRAY_FLAG) != 0;
    }

    /**
     * Returns null when the stream fails or a length check rejects a count; an unrecognized base
     * type throws IllegalArgumentException, which the IOException handler does not catch.
     */
    static Object readValue(byte type, com.melsanor.io.ByteArrayStream stream) {
        Object value = null;
        try {
            boolean isArray = hasArrayFlag(type);
            // Count is read before the switch, so an array of any base type, even
            // TYPE_EMPTY_STRING, consumes its int count.
            int count = isArray ? checkLength(stream.readInt(), stream) : 1;
            byte baseType = (byte) (type & ~ARRAY_FLAG);
            switch(baseType) {
                case TYPE_EMPTY_STRING:
                    {
                        // Empty-string type carries no payload bytes.
                        value = "";
                        break;
                    }
                case TYPE_POINT:
                    {
                        if (isArray) {
                            // Each point read goes through the PAN_CtlPoint constructor before
                            // rounding, while the single value below is rounded as returned.
                            PAN_CtlPoint[] points = new PAN_CtlPoint[count];
                            for (int i = 0; i < count; i++) {
                                points[i] = roundPoint(new PAN_CtlPoint(stream.readCtlPoint()));
                            }
                            value = points;
                        } else {
                            value = roundPoint(stream.readCtlPoint());
                        }
                        break;
                    }
                case TYPE_STRING:
                    {
                        if (isArray) {
                            String[] strings = new String[count];
                            for (int i = 0; i < count; i++) {
                                // Each string is its own length-prefixed byte run, decoded with
                                // the platform default charset.
                                byte[] buffer = new byte[checkLength(stream.readInt(), stream)];
                                stream.readFully(buffer);
                                strings[i] = new String(buffer);
                            }
                            value = strings;
                        } else {
                            byte[] buffer = new byte[checkLength(stream.readInt(), stream)];
                            stream.readFully(buffer);
                            value = new String(buffer);
                        }
                        break;
                    }
                // TYPE_INT and TYPE_INT_ALT2 decode exactly like TYPE_INT_ALT and TYPE_INT_ALT3
                // below: a 4-byte int or an int array.
                case TYPE_INT:
                case TYPE_INT_ALT2:
                    {
                        if (isArray) {
                            int[] ints = new int[count];
                            for (int i = 0; i < count; i++) {
                                ints[i] = stream.readInt();
                            }
                            value = ints;
                        } else {
                            value = new Integer(stream.readInt());
                        }
                        break;
                    }
                case TYPE_DOUBLE:
                    {
                        if (isArray) {
                            double[] doubles = new double[count];
                            for (int i = 0; i < count; i++) {
                                doubles[i] = stream.readDouble();
                            }
                            value = doubles;
                        } else {
                            value = new Double(stream.readDouble());
                        }
                        break;
                    }
                case TYPE_FLOAT:
                    {
                        if (isArray) {
                            float[] floats = new float[count];
                            for (int i = 0; i < count; i++) {
                                floats[i] = stream.readFloat();
                            }
                            value = floats;
                        } else {
                            value = new Float(stream.readFloat());
                        }
                        break;
                    }
                case TYPE_INT_ALT:
                case TYPE_INT_ALT3:
                    {
                        if (isArray) {
                            int[] ints = new int[count];
                            for (int i = 0; i < count; i++) {
                                ints[i] = stream.readInt();
                            }
                            value = ints;
                        } else {
                            value = new Integer(stream.readInt());
                        }
                        break;
                    }
                case TYPE_SHORT:
                case TYPE_SHORT_ALT:
                    {
                        if (isArray) {
                            short[] shorts = new short[count];
                            for (int i = 0; i < count; i++) {
                                shorts[i] = stream.readShort();
                            }
                            value = shorts;
                        } else {
                            value = new Short(stream.readShort());
                        }
                        break;
                    }
                case TYPE_BOOLEAN:
                    {
                        if (isArray) {
                            boolean[] bits = new boolean[count];
                            for (int i = 0; i < count; i++) {
                                bits[i] = stream.readBoolean();
                            }
                            value = bits;
                        } else {
                            value = new Boolean(stream.readBoolean());
                        }
                        break;
                    }
                case TYPE_CHAR:
                case TYPE_CHAR_ALT:
                case TYPE_CHAR_ALT2:
                    {
                        if (isArray) {
                            char[] chars = new char[count];
                            for (int i = 0; i < count; i++) {
                                chars[i] = stream.readChar();
                            }
                            value = chars;
                        } else {
                            value = new Character(stream.readChar());
                        }
                        break;
                    }
                default:
                    throw new IllegalArgumentException(new StringBuffer().append("Type is not recognized ").append(baseType).toString());
            }
        } catch (IOException exception) {
            Messages.debugMsg("Error when reading value from stream", exception);
        }
        return value;
    }

    // Every element takes at least one byte, so a length beyond the stream size cannot be valid.
    private static int checkLength(int length, com.melsanor.io.ByteArrayStream stream) throws IOException {
        // A negative count is rejected too, so array allocation never receives a negative size.
        if (length < 0 || length > stream.toByteArray().length) {
            throw new IOException(new StringBuffer().append("Invalid length ").append(length).toString());
        }
        return length;
    }

    private static PAN_CtlPoint roundPoint(PAN_CtlPoint point) {
        point.x = roundToPrecision(point.x);
        point.y = roundToPrecision(point.y);
        return point;
    }

    /**
     * Rounds to seven decimal places with Math.rint, which rounds halves to even: 1.23456789
     * becomes 12345678.9, then 12345679, then 1.2345679.
     */
    private static double roundToPrecision(double value) {
        int multiplier = 10000000;
        return (double) ((long) Math.rint(value * multiplier)) / multiplier;
    }
}
