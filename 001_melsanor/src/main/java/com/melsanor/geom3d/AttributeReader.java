package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;
import com.melsanor.util.PhysicalValue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts an InputStream in attribute data format to attribute data on the heap.
 * Format of TypeCode followed by the data as follows:
 * <br>(Hex)
 * <pre>
 * <ul>
 * <li>(00) No data</li>
 * <li>(01) Integer Data</li>
 * <li>(02) Integer Data</li>
 * <li>(03) Short Data</li>
 * <li>(04) Character Data</li>
 * <li>(05) Integer Data</li>
 * <li>(06) Integer Data</li>
 * <li>(07) Short Data</li>
 * <li>(08) Byte Data</li>
 * <li>(09) Double Data</li>
 * <li>(0A) Float Data</li>
 * <li>(0B) Boolean Data</li>
 * <li>(0C) String Data (length-prefixed bytes)</li>
 * <li>(0D) Character Data</li>
 * <li>(0E) String Data (length-prefixed characters)</li>
 * <li>(10) 3D Point Data</li>
 * <li>(11) Map with a short size</li>
 * <li>(13) Color Data</li>
 * <li>(44, 45, 46, 4B, 50, 53, 55) Physical values</li>
 * </ul>
 * </pre>
 * The flag 0x80 on a type code indicates an array of the data.
 */
public class AttributeReader
{
    /** Type of no data. */
    private static final byte TYPE_EMPTY = 0;

    /** Integer type code 1. */
    private static final byte TYPE_FLOAT_FLAG_ONE = 1;

    /** Integer type code 2. */
    private static final byte TYPE_FLOAT_FLAG_TWO = 2;

    /** Short type code 3. */
    private static final byte TYPE_SHORT = 3;

    /** Character type code 4. */
    private static final byte TYPE_CHAR = 4;

    /** Integer type code 5. */
    private static final byte TYPE_FLOAT_FLAG_FIVE = 5;

    /** Integer type code 6. */
    private static final byte TYPE_FLOAT_FLAG_SIX = 6;

    /** Short type code 7. */
    private static final byte TYPE_FLOAT_FLAG_SEVEN = 7;

    /** Type of byte. */
    private static final byte TYPE_BYTE = 8;

    /** Type of double. */
    private static final byte TYPE_DOUBLE = 9;

    /** Type of float. */
    private static final byte TYPE_FLOAT = 10;

    /** Type of boolean. */
    private static final byte TYPE_BOOLEAN = 11;

    /** Type of String */
    private static final byte TYPE_STRING = 12;

    /** Character type code 13. */
    private static final byte TYPE_CHAR_ARRAY = 13;

    /** Type of string stored as characters. */
    private static final byte TYPE_STRING_LIST = 14;

    /** Type of control point. */
    private static final byte TYPE_POINT = 16;

    /** Type of short map. */
    private static final byte TYPE_MAP = 17;

    /** Type of color. */
    private static final byte TYPE_OBJECT = 19;

    /** Physical value type code 'P'. */
    private static final byte TYPE_PHYSICAL_S = 80;

    /** Physical value type code 'D'. */
    private static final byte TYPE_PHYSICAL_D = 68;

    /** Physical value type code 'K'. */
    private static final byte TYPE_PHYSICAL_K = 75;

    /** Physical value type code 'U'. */
    private static final byte TYPE_PHYSICAL_U = 85;

    /** Physical value type code 'S'. */
    private static final byte TYPE_PHYSICAL_W = 83;

    /** Physical value type code 'E'. */
    private static final byte TYPE_PHYSICAL_E = 69;

    /** Physical value type code 'F'. */
    private static final byte TYPE_PHYSICAL_F = 70;

    /** Type for an array. */
    private static final byte ARRAY_FLAG = (byte) 0x80;

    /** Number of elements allocated at once while reading sized data. */
    private static final int CHUNK_SIZE = 1024;

    /**
     * Reads a length from the stream.
     * @param cin the input stream.
     * @return the non-negative length.
     * @throws IOException if the length is negative or an I/O exception occurs.
     */
    private static int readLength(ConvertedInputStream cin) throws IOException
    {
        int len = cin.readInt();
        if (len < 0)
        {
            // A negative length would make the array and buffer sizes below invalid, so it is
            // rejected as an I/O error and the value reading stops.
            throw new IOException("Invalid length " + len);
        }
        return len;
    }

    /**
     * @param len the declared length.
     * @return the capacity to allocate before any element is read.
     */
    private static int initialCapacity(int len)
    {
        // Capping the first allocation at CHUNK_SIZE keeps a large declared length from reserving
        // memory before any data has arrived; for example a length of 1,000,000 allocates only
        // 1024 at first.
        return Math.min(len, CHUNK_SIZE);
    }

    /**
     * Enlarges an array so that it can hold the given index, up to the declared length.
     * @param arr the array.
     * @param index the index to be written.
     * @param length the declared length.
     * @return the array, or an enlarged copy of it.
     */
    private static <T> T[] grow(T[] arr, int index, int length)
    {
        // The array is reused while the index still fits, so most calls cost nothing.
        if (index < arr.length)
        {
            return arr;
        }
        // Doubles the capacity but never beyond the declared length; the long arithmetic keeps 2 *
        // length from overflowing. For example 1024 grows to 2048, while a declared length of 1500
        // stops at 1500.
        return Arrays.copyOf(arr, (int) Math.min((long) length, 2L * arr.length));
    }

    /**
     * Reads a number of bytes from the stream.
     * @param cin the input stream.
     * @param len the number of bytes.
     * @return the bytes.
     * @throws IOException if the stream ends prematurely.
     */
    private static byte[] readBytes(ConvertedInputStream cin, int len) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(initialCapacity(len));
        byte[] buf = new byte[initialCapacity(len)];
        int remaining = len;
        // Reads in chunks of at most 1024 bytes, so a stream that ends early fails in readFully
        // before the whole declared length has been allocated.
        while (remaining > 0)
        {
            // The last chunk is shrunk to the remaining count so that readFully does not consume
            // bytes that belong to the next value. For example 2500 bytes are read as 1024, 1024
            // and 452.
            if (remaining < buf.length)
            {
                buf = new byte[remaining];
            }
            cin.readFully(buf);
            // The whole buffer is written because readFully either fills it completely or throws.
            out.write(buf, 0, buf.length);
            remaining -= buf.length;
        }
        return out.toByteArray();
    }

    /** 
     * The array flag indicates that an array of the data follows.
     * @param type the flagged type.
     * @return true if and only if the flag was found.
     */
    private static boolean isArrayFlagged(byte type)
    {
        // Clearing the low seven bits leaves only the top bit, 0x80, so any type code with that
        // bit set is treated as an array.
        return (type & (~Byte.MAX_VALUE)) != 0;
    }

    /**
     * Reads a color from the stream.
     * @param input the input stream.
     * @return the color.
     * @throws IOException if an I/O exception occurs.
     */
    private static Color readColor(ConvertedInputStream input) throws IOException
    {
        int color = input.readInt();
        // The int is taken as packed RGB; the alpha bits of the single-argument Color constructor
        // are ignored and the color is opaque.
        return new Color(color);
    }

    /** 
     * Read the string from the characters
     * @param cin the input stream.
     * @return the string.
     * @throws IOException if an I/O exception occurs.
     */
    private static String readString(ConvertedInputStream cin) throws IOException
    {
        int len = readLength(cin);
        // The capacity is capped so that a large declared length is only reserved as characters
        // actually arrive.
        StringBuffer sb = new StringBuffer(initialCapacity(len) + 1);
        for (int cx = 0; cx < len; cx++)
        {
            sb.append(cin.readChar());
        }
        return sb.toString();
    }

    /**
     * Converts a physical value type code to a physical value type (1-7).
     * @param ch the type code.
     * @return 1-7.
     * @throws IllegalArgumentException if the type is not known.
     */
    private static byte toTypeCode(int ch)
    {
        // Maps the ASCII type letters to the physical value types 1-7 used by PhysicalValue and
        // readPhysicalValue; an unknown letter throws an unchecked exception rather than an
        // IOException.
        switch (ch)
        {
        case TYPE_PHYSICAL_D:
            return 3;
        case TYPE_PHYSICAL_E:
            return 2;
        case TYPE_PHYSICAL_F:
            return 1;
        case TYPE_PHYSICAL_K:
            return 6;
        case TYPE_PHYSICAL_S:
            return 4;
        case TYPE_PHYSICAL_W:
            return 5;
        case TYPE_PHYSICAL_U:
            return 7;
        default:
            throw new IllegalArgumentException("Type is not recognized " + ch);
        }
    }

    /**
     * Reads a value from the heap.
     * @param type the type of the data.
     * @param cin the input stream.
     * @return the value, or null if the stream ended unexpectedly.
     */
    private static Object readValue(byte type, ConvertedInputStream cin)
    {
        Object value = null;
        try
        {
            // The array length is read before the type byte is masked, so for arrays the stream
            // holds the length first and then the elements.
            boolean blkread = isArrayFlagged(type);
            int arrlen = blkread ? readLength(cin) : 1;
            // Strips the array flag so that the same switch handles both single values and arrays.
            type &= Byte.MAX_VALUE;
            switch (type)
            {
            case TYPE_EMPTY:
                // An empty type returns an empty string rather than null, so the entry is still
                // kept by the callers that drop null values.
                value = "";
                break;
            case TYPE_STRING:
                // A string array holds length-prefixed byte strings, the same encoding as a single
                // string below.
                if (blkread)
                {
                    String[] str = new String[initialCapacity(arrlen)];
                    for (int idx = 0; idx < arrlen; idx++)
                    {
                        str = grow(str, idx, arrlen);
                        str[idx] = readUtf8String(cin);
                    }
                    value = str;
                    break;
                }
                byte[] cd = readBytes(cin, readLength(cin));

                // Bytes are decoded with the platform default charset, so non-ASCII names can read
                // differently on different platforms.
                value = new String(cd);
                break;
            case TYPE_FLOAT_FLAG_TWO:
            case TYPE_FLOAT_FLAG_ONE:
            case TYPE_FLOAT_FLAG_FIVE:
            case TYPE_FLOAT_FLAG_SIX:
                {
                    if (blkread)
                    {
                        Integer[] integer = new Integer[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            integer = grow(integer, idx, arrlen);
                            integer[idx] = new Integer(cin.readInt());
                        }
                        value = integer;
                        break;
                    }
                    int io = cin.readInt();
                    value = new Integer(io);
                    break;
                }
            case TYPE_SHORT:
            case TYPE_FLOAT_FLAG_SEVEN:
                {
                    if (blkread)
                    {
                        Short[] shorts = new Short[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            shorts = grow(shorts, idx, arrlen);
                            shorts[idx] = new Short(cin.readShort());
                        }
                        value = shorts;
                        break;
                    }
                    short s = cin.readShort();
                    value = new Short(s);
                    break;
                }
            case TYPE_CHAR:
            case TYPE_CHAR_ARRAY:
                {
                    if (blkread)
                    {
                        Character[] c = new Character[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            c = grow(c, idx, arrlen);
                            c[idx] = new Character(cin.readChar());
                        }
                        value = c;
                        break;
                    }
                    char c = cin.readChar();
                    value = new Character(c);
                    break;
                }
            case TYPE_BYTE:
                {
                    if (blkread)
                    {
                        Byte[] b = new Byte[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            b = grow(b, idx, arrlen);
                            b[idx] = new Byte((byte) cin.readUnsignedByte());
                        }
                        value = b;
                        break;
                    }
                    byte b = (byte) cin.readUnsignedByte();
                    value = new Byte(b);
                    break;
                }
            case TYPE_DOUBLE:
                {
                    if (blkread)
                    {
                        Double[] d = new Double[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            d = grow(d, idx, arrlen);
                            d[idx] = new Double(cin.readDouble());
                        }
                        value = d;
                        break;
                    }
                    double d = cin.readDouble();
                    value = new Double(d);
                    break;
                }
            case TYPE_FLOAT:
                {
                    if (blkread)
                    {
                        Float[] f = new Float[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            f = grow(f, idx, arrlen);
                            f[idx] = new Float(cin.readFloat());
                        }
                        value = f;
                        break;
                    }
                    float f = cin.readFloat();
                    value = new Float(f);
                    break;
                }
            case TYPE_BOOLEAN:
                {
                    if (blkread)
                    {
                        Boolean[] b = new Boolean[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            b = grow(b, idx, arrlen);
                            b[idx] = new Boolean(cin.readBoolean());
                        }
                        value = b;
                        break;
                    }
                    boolean b = cin.readBoolean();
                    value = new Boolean(b);
                    break;
                }
            case TYPE_STRING_LIST:
                {
                    if (blkread)
                    {
                        String[] c = new String[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            c = grow(c, idx, arrlen);
                            c[idx] = readString(cin);
                        }
                        value = c;
                        break;
                    }
                    value = readString(cin);
                    break;
                }
            case TYPE_POINT:
                {
                    if (blkread)
                    {
                        PAN_CtlPoint[] point = new PAN_CtlPoint[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            point = grow(point, idx, arrlen);
                            // Each point is copied before rounding, so every array slot holds its
                            // own object even if readPoint reuses one.
                            point[idx] = roundPoint(new PAN_CtlPoint(cin.readPoint()));
                        }
                        value = point;
                        break;
                    }
                    value = roundPoint(cin.readPoint());
                    break;
                }
            case TYPE_MAP:
                {
                    // A map ignores the array flag; when the flag is set the length read above is
                    // consumed and discarded.
                    value = readShortMap(cin);
                    break;
                }
            case TYPE_PHYSICAL_W:
            case TYPE_PHYSICAL_U:
            case TYPE_PHYSICAL_S:
            case TYPE_PHYSICAL_D:
            case TYPE_PHYSICAL_K:
            case TYPE_PHYSICAL_E:
            case TYPE_PHYSICAL_F:
                {
                    if (blkread)
                    {
                        Object[] p = new Object[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            p = grow(p, idx, arrlen);
                            p[idx] = readPhysicalValue(cin, type);
                        }
                        value = p;
                        break;
                    }
                    value = readPhysicalValue(cin, type);
                    break;
                }
            case TYPE_OBJECT:
                {
                    if (blkread)
                    {
                        Object[] objs = new Object[initialCapacity(arrlen)];
                        for (int idx = 0; idx < arrlen; idx++)
                        {
                            objs = grow(objs, idx, arrlen);
                            objs[idx] = readColor(cin);
                        }
                        value = objs;
                        break;
                    }
                    value = readColor(cin);
                    break;
                }
            default:
                // An unknown type escapes as an unchecked exception, since only IOException is
                // caught below.
                throw new IllegalArgumentException("Type is not recognized " + type);
            }
        }
        catch (IOException ioe)
        {
            // An I/O failure is logged and null is returned; any partially read array is lost and
            // the stream position stays wherever the failure happened.
            Messages.error("Error when reading value from stream", ioe);
        }
        return value;
    }

    /** Rounds the X- and Y-components of a point. */
    private static PAN_CtlPoint roundPoint(PAN_CtlPoint point)
    {
        // Only X and Y are rounded; Z keeps the value as it was read.
        point.x = roundCoordinate(point.x);
        point.y = roundCoordinate(point.y);
        return point;
    }

    /** Rounds a value to seven decimal places. */
    private static double roundCoordinate(double value)
    {
        // Rounds to seven decimal places; for example 1.234567891 becomes 1.2345679. Values beyond
        // the range of long after scaling are clamped by the cast.
        return (long) Math.rint(value * 1.0E+7) / 1.0E+7;
    }

    /**
     * Reads attributes from a binary stream.
     * Format of binary stream :
     * <br>Number of attributes                      4 bytes
     * <br>Repeated for each Attribute:
     * <ul><li>Name of attribute: length of string (4 bytes), followed by the string bytes (1 byte each)</li>
     * <li>type of value (Byte)                            1 byte</li>
     * <li>value                                           varies based upon type</li></ul>
     * @param cin the input stream.
     * @return a Map of new attributes, may be null.
     */
    public static Map readAttributeMap(ConvertedInputStream cin)
    {
        // Returns null both when the count is zero or negative and when the first read fails, so
        // callers must handle a null map.
        HashMap attr = null;
        try
        {
            int size = cin.readInt();
            if (size > 0)
            {
                // A load factor of 1.0 with capacity count + 1 avoids rehashing when the count is
                // at most CHUNK_SIZE.
                attr = new HashMap(initialCapacity(size) + 1, 1.0f);
                for (int ix = 0; ix < size; ix++)
                {
                    String key = (String) readValue(TYPE_STRING, cin);
                    Object value = readValue(cin.readByte(), cin);
                    // Entries whose key or value failed to read are skipped, but reading continues
                    // from the current stream position.
                    if (key != null && value != null)
                    {
                        attr.put(key, value);
                    }
                }
            }
        }
        catch (IOException e)
        {
            Messages.error("Failed to parse attribute data", e);
        }
        return attr;
    }

    /**
     * Reads a string.
     * @param cin the input stream.
     * @return the string.
     * @throws IOException if the character stream ends prematurely.
     */
    private static String readUtf8String(ConvertedInputStream cin) throws IOException
    {
        byte[] cd = readBytes(cin, readLength(cin));
        return new String(cd);
    }

    /**
     * Reads a map from a short-based (16-bit) data type size definition.
     * @param cin the input stream.
     * @return the map of values.
     * @throws IOException if an I/O exception occurs.
     */
    public static Map readShortMap(ConvertedInputStream cin) throws IOException
    {
        HashMap attr = null;
        // The size is a signed 16-bit value, so counts above 32767 read as negative and produce a
        // null map.
        final short size = cin.readShort();
        if (size > 0)
        {
            attr = new HashMap(size + 1, 1.0f);
            for (int ix = 0; ix < size; ix++)
            {
                String key = readUtf8String(cin);
                Object value = readValue(cin.readByte(), cin);
                // Values that failed to read are dropped while their keys are already consumed; a
                // failed key, by contrast, throws out of this method.
                if (value != null)
                {
                    attr.put(key, value);
                }
            }
        }
        return attr;
    }

    /**
     * Reads a value from the stream.
     * @param cin the input stream.
     * @param type the data type.
     * @return the physical value.
     * @throws IOException if an I/O exception occurs.
     */
    private static PhysicalValue readPhysicalValue(ConvertedInputStream cin, byte type) throws IOException
    {
        // Replaces the letter code with the type 1-7, so the switch below tests the converted
        // values.
        type = toTypeCode(type);
        int lengthUnit = 0;
        int massUnit = 0;
        int angleUnit = 0;
        double value = cin.readDouble();
        // The unit bytes that follow the double depend on the type: an angle unit for 6, a mass
        // unit for 5, a length unit then a mass unit for 4 and 7, and a length unit for 1 to 3.
        switch (type)
        {
        case 6:
            angleUnit = cin.readUnsignedByte();
            break;
        case 5:
            massUnit = cin.readUnsignedByte();
            break;
        case 4:
        case 7:
            lengthUnit = cin.readUnsignedByte();
            massUnit = cin.readUnsignedByte();
            break;
        case 1:
        case 2:
        case 3:
            lengthUnit = cin.readUnsignedByte();
            break;
        default:
            break;
        }

        return new PhysicalValue(type, value, lengthUnit, massUnit, angleUnit);
    }
}
