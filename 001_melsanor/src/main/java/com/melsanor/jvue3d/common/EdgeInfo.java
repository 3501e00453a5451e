/*
 * Answers edge queries (shape, start, end and middle points, arc info) for a scene entity by
 * reading its parent's geometry. When the parent's type is 5 or 6, start and end points come from
 * the parent's mesh geometry, read while holding that mesh's lock. Otherwise they come from the
 * point source reached through the parent's geometry, by enumerating range 8 for the owner's ID. A
 * missing parent or geometry gives null, or 0 for the shape.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.MeshPointSource;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Enumerator;

class EdgeInfo extends EntityBoundingBoxTransform
implements VueEdgeInfo {

    EdgeInfo(SceneEntity ow) {
        super(ow);
    }

    /**
     * Returns the shape of this edge, or 0 when no topology is available.
     */
    public int getShape() {
        int shape = 0;
        if (getTopology() != null)
            shape = getTopology().getGroup( getOwner().getID() );
        return shape;
    }

    /**
     * Returns this edge start point.
     */
    public PAN_CtlPoint getStartPoint (PAN_CtlPoint pt) {
        if (getOwner().getParent().getType() == 5
                 || getOwner().getParent().getType() == 6) {
            MeshGeometry mesh = (MeshGeometry)getOwner().getParent().getGeometry();
            // Locks the same mesh object that the bounding box code in EntityBoundingBoxTransform
            // locks, so the two reads do not run at once.
            synchronized (mesh) {
                pt = mesh.getStartPoint(getOwner().getID(), pt);
            }
        } else {
            Enumerator list = getTopology() == null ? null
                    : getTopology().enumerateRange(8, getOwner().getID());
            if (list != null && list.hasNext()) {
                // The first item in the enumerated range is taken as the start point; getEndPoint
                // takes the last one.
                int ptItem = list.next();
                pt = getTopology().getPoint(ptItem, pt);
            } else {
                pt = null;
            }
        }
        return pt;
    }

    /**
     * Returns this edge end point.
     */
    public PAN_CtlPoint getEndPoint (PAN_CtlPoint pt) {
        if (getOwner().getParent().getType() == 5
                || getOwner().getParent().getType() == 6) {
            MeshGeometry mesh = (MeshGeometry)getOwner().getParent().getGeometry();
            synchronized (mesh) {
                pt = mesh.getPointAt(getOwner().getID(), pt);
            }
        } else {
            Enumerator list = getTopology() == null ? null
                    : getTopology().enumerateRange(8, getOwner().getID());
            // ptItem stays 0 when the range is absent or empty, and the check below then returns
            // null. Otherwise it ends holding the last enumerated item, for example item 12 from
            // the range 4, 9, 12.
            int ptItem = 0;
            while (list != null && list.hasNext()) {
                ptItem = list.next();
            }
            if (ptItem == 0) {
                pt = null;
            } else {
                pt = getTopology().getPoint(ptItem, pt);
            }
        }
        return pt;
    }

    /**
     * Returns this edge middle point. Tries the evaluator first and falls
     * back to the topology.
     */
    public PAN_CtlPoint getMiddlePoint (PAN_CtlPoint pt) {
        PAN_CtlPoint mp = null;
        Evaluator evaluator = getMidpointData();
        // A degenerate evaluator is skipped, so the fallback below is used instead.
        if (evaluator != null && !evaluator.isDegenerate())
            mp = evaluator.getFirstPoint(getOwner().getID(), pt);
        if (mp == null) {
            // Falls back to the topology.
            mp = (getTopology() == null ? null :
                getTopology().fetchNormal(getOwner().getID(), pt));
        }
        return mp;
    }

    /**
     * Returns this edge arc information.
     */
    public VueArcInfo getArcInfo() {
        return getTopology()==null ? null : getTopology().getArcInfo( getOwner().getID() );
    }

    /**
     * Walks from the owner to the parent, then to the parent's geometry and its point source,
     * returning null when any link is missing.
     */
    private MeshPointSource getTopology() {
        VueEntity parent = getOwner().getParent();
        if (parent != null) {
            GeomEntity geom = parent.getGeometry();
            if (geom != null) {
                return geom.getGeometry();
            }
        }
        return null;
    }

    /**
     * Uses the same path as getTopology, but ends with the geometry's getTopology result.
     */
    private Evaluator getMidpointData() {
        VueEntity parent = getOwner().getParent();
        if (parent != null) {
            GeomEntity geom = parent.getGeometry();
            if (geom != null) {
                return geom.getTopology();
            }
        }
        return null;
    }

}
