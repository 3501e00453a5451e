package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Enumerator;

import java.util.List;

/**
 * A general topology interface for the VUE-E object.
 */
public interface GeomEntity
{
    public static final int FLAG_NONE = 0;
    public static final int FLAG_BIT_1 = 1;
    public static final int FLAG_BIT_2 = 1 << 1;
    public static final int FLAG_BIT_4 = 1 << 2;
    public static final int FLAG_BIT_8 = 1 << 3;
    public static final int FLAG_BIT_16 = 1 << 4;
    public static final int FLAG_BIT_32 = 1 << 5;
    public static final int FLAG_BIT_64 = 1 << 6;
    public static final int FLAG_BIT_128 = 1 << 7;
    public static final int FLAG_BIT_256 = 1 << 8;
    public static final int FLAG_BIT_512 = 1 << 9;
    public static final int FLAG_BIT_1024 = 1 << 10;
    public static final int FLAG_BIT_2048 = 1 << 11;

    /**
     * The masks combine the high flag bits in increasing sets: LOW has 512 and 1024, MID adds 256,
     * HIGH adds 2048, and ALL also adds bits 1, 2 and 8.
     */
    public static final int FLAG_MASK_LOW = FLAG_BIT_1024 | FLAG_BIT_512;
    public static final int FLAG_MASK_MID = FLAG_BIT_1024 | FLAG_BIT_512 | FLAG_BIT_256;
    public static final int FLAG_MASK_HIGH = FLAG_BIT_2048 | FLAG_BIT_1024 | FLAG_BIT_512 | FLAG_BIT_256;
    public static final int FLAG_MASK_ALL = FLAG_MASK_HIGH | FLAG_BIT_8 | FLAG_BIT_2 | FLAG_BIT_1;

    /**
     * Attribute keys are string constants; entries are matched by string equality, so other code
     * that uses the same literal reaches the same attribute.
     */
    public static final Object COLOR_ATTRIBUTE = colorAttributeKey();
    public static final Object LINESTYLE_ATTRIBUTE = linestyleAttributeKey();
    public static final Object TRANSPARENCY_ATTRIBUTE = transparencyAttributeKey();
    public static final Object FILL_ATTRIBUTE = fillAttributeKey();
    public static final Object CUSTOM_ATTRIBUTE = customAttributeKey();

    /**
     * Static interface methods need Java 8 or later.
     */
    static Object colorAttributeKey()
    {
        return "ATTRIB_COLOR";
    }

    static Object linestyleAttributeKey()
    {
        return "ATTRIB_LINESTYLE";
    }

    static Object transparencyAttributeKey()
    {
        return "ATTRIB_TRANSPARENCY";
    }

    static Object fillAttributeKey()
    {
        return "ATTRIB_FILL";
    }

    static Object customAttributeKey()
    {
        return "CUSTOM_ATTRIBUTE";
    }

    /**
     * Gets the flag data for this entity.
     * 
     * @return the flag for this entity.
     */
    int getFlags();

    /**
     * Clears this entity.
     */
    void clear();

    /** @return the number of vertices in this entity. */
    int getCount();

    /** @return an enumerator over the vertices of this entity. */
    Enumerator getVertices();

    /** @return the corresponding vertices of the face. */
    Enumerator getVerticesOf(int face);

    /**
     * Gets a point from a vertex.
     * 
     * @param vertex
     *            the vertex.
     * @param sink
     *            the sink.
     * @return the sink.
     */
    PAN_CtlPoint getPoint(int vertex, PAN_CtlPoint sink);

    /** @return points of this entity. */
    MeshPointSource getGeometry();

    /** @return topology of this entity. */
    Evaluator getTopology();

    Object getAttribute(int attributeId);

    /**
     * Finds the index of a vertex.
     * 
     * @param base
     *            the attribute set.
     * @param offset
     *            the offset.
     * @return the index of the vertex.
     */
    int indexOf(Object base, int offset);

    boolean readFrom(ConvertedInputStream cin);

    boolean isValid();

    boolean intersect(PAN_CtlPoint src, PAN_CtlPoint dst, double abc, List hits, PickContext ctx);

    int getKind();

    PAN_CtlRange getBoundsOf(PAN_CtlRange rng);

    boolean isClosed();

    boolean isEmpty();

    boolean isDirty();

    long getTimestamp();
}
