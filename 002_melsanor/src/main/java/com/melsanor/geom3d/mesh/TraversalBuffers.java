/*
 * Reusable scratch storage for MeshRayTracer.intersect and its helpers, which overwrite these
 * fields on every ray, so one instance should serve one trace at a time.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

import java.util.ArrayList;

// Class used to cache allocation of tracing objects
class TraversalBuffers
{
    public PAN_CtlPoint[] triVerticesA = new PAN_CtlPoint[] { new PAN_CtlPoint(),
            new PAN_CtlPoint(),
            new PAN_CtlPoint()};
    public PAN_CtlPoint[] triVerticesB = new PAN_CtlPoint[] { new PAN_CtlPoint(),
            new PAN_CtlPoint(),
            new PAN_CtlPoint()};
    /**
     * Triangle vertices projected to 2D for the point-in-triangle test.
     */
    public PAN_CtlPoint[] triVerticesC = new PAN_CtlPoint[] { new PAN_CtlPoint(),
            new PAN_CtlPoint(),
            new PAN_CtlPoint()};

    /**
     * Holds [tmin, tmax] from slab clipping; collectCellsBetween overwrites it only after
     * intersect has read the ray's range.
     */
    public double[] triRange = new double[2];

    public CellIndex cellA = new CellIndex();
    public CellIndex cellB = new CellIndex();

    /**
     * Per-step advance in cell units; the fastest axis steps by exactly 1 or -1.
     */
    public PAN_CtlPoint stepDirection = new PAN_CtlPoint();
    public ArrayList pendingCells = new ArrayList();

    public PAN_CtlRange cellRange = new PAN_CtlRange();
    public ArrayList pendingHits = new ArrayList();

    public PAN_CtlPoint edgeA = new PAN_CtlPoint();
    public PAN_CtlPoint edgeB = new PAN_CtlPoint();
    public PAN_CtlPoint faceNormal = new PAN_CtlPoint();
    public PAN_CtlPoint projected = new PAN_CtlPoint();

    /**
     * Hit class set by classifyPoint: 7 inside the face, 8 on an edge, 9 at a vertex.
     */
    public int[] hitClass = new int[1];
    public int[] hitEdge = new int[1];

    public PAN_CtlPoint scratchA = new PAN_CtlPoint();
    public PAN_CtlPoint scratchB = new PAN_CtlPoint();
    public PAN_CtlPoint scratchC = new PAN_CtlPoint();

    /**
     * One mark per face, grown to the mesh's point count plus one and zeroed on each intersect
     * call.
     */
    public byte[] visited = null;

    // Hits from triangulated mesh
    ArrayList faceHits = new ArrayList();
    ArrayList faceParams = new ArrayList();
}
