package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.TessellationSink;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Util;

import java.io.IOException;

/**
 * Base class of the PMI geometric primitives. A primitive is read from the entity stream after
 * its type code (see PrimitiveFactory); it knows its number within the entity and the byte size of
 * its body in the stream. By default a primitive is one segment running through all its points.
 */
public abstract class Primitive
{
    /** The number of this primitive within its entity; Integer.MIN_VALUE when filtered out. */
    private int id = 0;

    /** Byte size of the body of this primitive in the stream, without the type code. */
    private long size = 0;

    /** Whether this instance is the copy held in the primitive cache. */
    private boolean cached = false;

    public Primitive()
    {
    }

    /**
     * cached is not copied, so a copy always starts out of the cache.
     */
    public Primitive(Primitive source)
    {
        id = source.id;
        size = source.size;
    }

    public abstract Primitive copy();

    public abstract int getType();

    public abstract int getPointCount();

    public abstract PAN_CtlPoint[] getPoints();

    /**
     * Returns the length of the primitive; primitives without one give 0.
     */
    public double getLength()
    {
        return 0.0;
    }

    public abstract void accept(PrimitiveVisitor visitor);

    /**
     * Reads the common part of a primitive; it holds no data of its own in the stream.
     */
    public boolean read(ConvertedInputStream stream)
        throws IOException
    {
        return true;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public boolean isCached()
    {
        return cached;
    }

    public void setCached(boolean cached)
    {
        this.cached = cached;
    }

    /**
     * Large primitives are re-read from the stream rather than kept in the cache.
     */
    public boolean isCacheable()
    {
        // Because isLarge is false by default, every primitive is cacheable unless a subclass says
        // otherwise.
        return !isLarge();
    }

    public boolean isLarge()
    {
        return false;
    }

    public boolean isCurved()
    {
        return false;
    }

    public boolean isSolid()
    {
        return false;
    }

    public boolean isSpecial()
    {
        return false;
    }

    public int getSegmentCount()
    {
        // A primitive with points is one segment; a primitive without points has none.
        return getPointCount() > 0 ? 1 : 0;
    }

    public Enumerator enumerateIndices()
    {
        return Util.succession(0, getSegmentCount());
    }

    public Enumerator enumeratePoints(int n)
    {
        // n is ignored, so every point is enumerated.
        return Util.succession(0, getPointCount());
    }

    /**
     * Returns the part code of segment n (1 triangles, 2 fan, 3 strip, 4 loop, other an open line).
     */
    public int getIndex(int n)
    {
        // The default 0 marks an open line.
        return 0;
    }

    public PAN_CtlPoint pointAt(int n, PAN_CtlPoint v)
    {
        // n must index into getPoints(). v is overwritten and returned.
        v.setPoint(getPoints()[n]);
        return v;
    }

    public PAN_CtlPoint getStartPoint(PAN_CtlPoint result)
    {
        PAN_CtlPoint[] pts = getPoints();
        // When there are no points, null is returned and result is left unchanged.
        if (pts == null || pts.length == 0)
        {
            return null;
        }
        result.setPoint(pts[0]);
        return result;
    }

    public PAN_CtlPoint getEndPoint(PAN_CtlPoint result)
    {
        PAN_CtlPoint[] pts = getPoints();
        if (pts == null || pts.length == 0)
        {
            return null;
        }
        result.setPoint(pts[pts.length - 1]);
        return result;
    }

    public PAN_CtlPoint getMidPoint(PAN_CtlPoint result)
    {
        PAN_CtlPoint[] pts = getPoints();
        if (pts == null || pts.length == 0)
        {
            return null;
        }
        // For an even count, this takes the later of the two middle points, e.g. index 2 of 4. It
        // is not an interpolated point.
        result.setPoint(pts[pts.length / 2]);
        return result;
    }

    /**
     * Direction from the first to the last point, as a unit vector.
     */
    public PAN_CtlPoint getStartTangent(PAN_CtlPoint result)
    {
        PAN_CtlPoint[] pts = getPoints();
        // At least two points are needed for a direction.
        if (pts == null || pts.length < 2)
        {
            return null;
        }
        result.setPoint(pts[pts.length - 1]);
        result.offset(pts[0]);
        result.normalize();
        return result;
    }

    public PAN_CtlPoint getEndTangent(PAN_CtlPoint result)
    {
        // The default shape is a straight run, so the end tangent equals the start tangent.
        return getStartTangent(result);
    }

    public PAN_CtlPoint getMidTangent(PAN_CtlPoint result)
    {
        // Same as the start tangent, for the same reason.
        return getStartTangent(result);
    }

    /**
     * Hands the triangles of this primitive to the sink; only text primitives have any.
     */
    public void tessellate(TessellationSink sink)
    {
    }
}
