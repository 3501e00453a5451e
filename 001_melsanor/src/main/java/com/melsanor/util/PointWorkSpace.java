package com.melsanor.util;

import com.melsanor.core.PAN_CtlPoint;

public class PointWorkSpace {
    private PAN_CtlPoint[] points;

    public PointWorkSpace( int size ) {
        points = new PAN_CtlPoint[size];
    }

    /**
     * Grows the work space so that it holds at least the given
     * number of points.
     */
    public void ensureCapacity( int index ) {
        // Index here is the needed capacity; the array grows exactly to it, with no extra room.
        if ( index <= points.length ) return;
        PAN_CtlPoint[] newPoints = new PAN_CtlPoint[index];
        System.arraycopy( points, 0, newPoints, 0, points.length );
        points = newPoints;
    }

    /**
     * Returns the point at the index set to the coordinates of the
     * given point, or unchanged if no point is given.
     */
    public final PAN_CtlPoint getPoint( int index, PAN_CtlPoint point ) {
        if ( point != null ) {
            return getPoint( index, point.x, point.y, point.z );
        } else {
            // An index outside the array gives null, and the coordinate versions then fail when
            // they call setPoint.
            return pointAt( index );
        }
    }

    public final PAN_CtlPoint getPoint( int index, double x, double y ) {
        return getPoint( index, x, y, 0.0 );
    }

    public final PAN_CtlPoint getPoint( int index, double x, double y, double z ) {
        // Points are created lazily and reused, so a caller who keeps one will see it change on
        // the next call for the same index.
        PAN_CtlPoint point = pointAt( index );
        point.setPoint( x, y, z );
        return point;
    }

    private final PAN_CtlPoint pointAt( int index ) {
        if ( index < 0 || index >= points.length ) {
            return null;
        }
        PAN_CtlPoint point = points[index];
        if ( point == null ) {
            point = new PAN_CtlPoint();
            points[index] = point;
        }
        return point;
    }

}
