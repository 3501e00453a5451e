/*
 * Cuts a triangle mesh with a plane and returns the cut as a wire mesh of section vertices and
 * edges. computeSection runs initialize lazily to set up bounds, spatial grid, visit flags and
 * thresholds. walkGrid then visits only the grid cells the plane can cross, processTriangle turns
 * each crossed triangle into at most one segment, and addSectionEdge chains the segments into
 * EdgeLoop objects keyed by the mesh edge or vertex at each open end. closeLoops joins ends that
 * nearly meet and splitLoops divides loops, while the loop classes fill the vertex and edge
 * buffers through the static accessors. buildResult wraps those buffers in the returned WireMesh,
 * and because scratch fields are shared by all these calls, calls on one performer must not
 * overlap and reset clears them between sections.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.MeshSlicer;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds per-mesh state that survives between sections (grid, bounds, thresholds) and per-section
 * buffers that reset empties; an instance is bound to one JVueMesh.
 */
class SectionPerformer {
    /**
     * When false, computeSection logs an error and returns null before doing any work.
     */
    static final boolean ENABLED = true;
    
    /**
     * Signed plane distances of the three vertices of the triangle processTriangle handled last;
     * edgeIntersection reads them, so its result is only meaningful for that same triangle.
     */
    private double[] signedDistances = new double[3];
    /**
     * Scratch points reused to avoid allocation; slot 0 is overwritten by most methods here and
     * the array is handed out by getTempPoints, so no slot keeps its value across calls.
     */
    private PAN_CtlPoint[] tempPoints = new PAN_CtlPoint[10];

    /**
     * Growth step, in elements, for the vertex and edge buffers; set by initialize from the mesh
     * edge count.
     */
    private int chunkSize = 0;

    private JVueMesh mesh = null;
    /**
     * Mesh topology, taken only when the mesh reports isDirty at construction; when null, material
     * ids are 0 and buildResult emits one plain cycle edge per loop.
     */
    private MeshTopology topology = null;
    /**
     * Spatial grid listing triangle ids per cell, obtained from mesh.getAdjacency(); its
     * resolution is the cell count along each axis.
     */
    private VoxelGrid sectionGrid = null;
    /**
     * Normalized mesh bounds reused across sections; they size the grid cells, epsilon and the
     * loop-closing distance.
     */
    private PAN_CtlRange boundingBox = null;

    private boolean initialized = false;

    private int vertexCount = 0;
    private int vertexCapacity = 0;
    /**
     * Section vertices packed as x, y, z floats; vertexCount vertices are in use and room exists
     * for vertexCapacity.
     */
    private float[] vertices = null;

    private int edgeCount = 0;
    /**
     * Balance of section edges still expected: raised by hasSectionEdge and addHalt, lowered by
     * skipHalt and once per edge emitted in buildResult; topology is attached only when it ends at
     * zero or below.
     */
    private int openCount = 0;
    private int edgeCapacity = 0;
    /**
     * Section edges packed as start/end vertex index pairs, edgeCount pairs in use.
     */
    private int[] edges = null;

    /**
     * Finished loops: closed ones and, after buildLoops, open ones that could not be joined. The
     * Map parameters of the private methods hold the loops that are still open.
     */
    private ArrayList loops = null;

    /**
     * One bit per triangle (id minus one), so a triangle listed in several grid cells is cut only
     * once per section.
     */
    private BitSet visitedFlags = null;

    /**
     * Distance below which a vertex counts as on the plane, and the distance sum below which a
     * triangle counts as coplanar.
     */
    private double epsilon = 0d;
    private double tolerance = 0d;

    /**
     * Fraction of half the bounding-box diagonal within which closeLoops treats two loop ends as
     * one point.
     */
    static final double LOOP_TOLERANCE = 1e-3;

    /**
     * Stores the mesh and an empty finished-loop list; no geometry is computed until initialize.
     */
    SectionPerformer(JVueMesh mesh) 
        throws IllegalArgumentException 
    {
        if (mesh == null) {
            throw new IllegalArgumentException(
                "Unable to create section performer: invalid owner mesh");
        }

        this.mesh = mesh;
        this.loops = new ArrayList();

        // Topology is read only when the mesh is dirty; otherwise it stays null for this
        // performer's whole life.
        topology = (mesh.isDirty() ?  mesh.getTopology2() : null);
    }

    SectionPerformer(JVueMesh mesh, boolean init) 
        throws IllegalArgumentException 
    {
        this(mesh);

        // Optional eager setup; a failure is not reported here, and computeSection will call
        // initialize again.
        if (init) {
            initialize();
        }
    }

    /**
     * Builds the per-mesh state once and returns true at once on later calls. If the bounds or the
     * grid cannot be built it returns false with initialized still unset, so the next call
     * retries.
     */
    boolean initialize() {
        if (isInitialized()) {
            return true;
        }

        // The current box (null the first time) is passed to getBoundsOf and its result replaces
        // the field.
        this.boundingBox = getMesh().getBoundsOf(this.boundingBox);
        if (boundingBox == null) {
            Messages.debugMsg("Failed to compute mesh bounding box");
            return false;
        }
        boundingBox.normalize();

        // Growth step of about 1.5 times the edge count to the power 2/3; the power is truncated
        // to int before the multiply and integer divide, so a power of 100.0 gives 150.
        chunkSize = (int)Math.pow(getMesh().getEdgeCount(), 2d/3d)*3/2;
        this.sectionGrid = mesh.getAdjacency();
        // The grid must build before any of its cells can be walked.
        if (sectionGrid == null || !sectionGrid.build()) {
            return false;
        }

        this.visitedFlags = new BitSet(mesh.getVertexCount());
        if (visitedFlags == null) {
            return false;
        }

        // Both thresholds scale with the mesh size: a radius of 10 gives epsilon 1e-11, and with
        // resolution 50 a tolerance of 0.2.
        double width = getBoundingBox().getRadius();
        epsilon = width*1e-12;
        tolerance = width/sectionGrid.getResolution();

        initialized = true;
        return true;
    }

    boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns null for a missing or uninitialised plane, failed setup, a plane that misses the
     * bounds, failed loop building, or a section with no loops.
     */
    MeshSlicer computeSection(PAN_CtlPlane plane) {
        if (plane == null || !plane.isInited()) {
            return null;
        }

        if (!ENABLED || !initialize()) {
            Messages.error("Failed to initialize section edges processing");
            return null;
        }

        // Buffers and loops from the previous section are dropped before the walk starts.
        reset();
        // Visited flags left by an earlier call are cleared for indices below the mesh vertex
        // count, so those triangles can be cut again.
        for (int i = 0; i < getMesh().getVertexCount(); i++) {
            visitedFlags.clear(i);
        }

        // Cheap rejection before any triangle is read.
        if (!intersectsBox(getBoundingBox(), plane)) {
            return null; // section plane outside mesh
        }

        if (!buildLoops(plane)) {
            Messages.error("Failed to perform mesh section edges");
            // Partial loops and buffers are discarded when loop building fails.
            reset();
            return null;
        }

        return buildResult(plane);
    }

    /**
     * Drops buffers, loops, and the mesh and grid references; the initialized flag is left
     * unchanged.
     */
    void dispose() {
        reset();
        mesh = null;
        sectionGrid = null;
    }

    private JVueMesh getMesh() {
        return mesh;
    }

    private MeshTopology getTopology() {
        return topology;
    }

    private PAN_CtlRange getBoundingBox() {
        return boundingBox;
    }

    /**
     * Cuts triangles in two passes, grid cells first and then the ids the grid lists as oversized,
     * and then merges nearby loop ends. The local map holds each open loop under both end keys;
     * whatever remains there is moved into the loops field with close(false, 0) before splitLoops
     * runs.
     */
    private boolean buildLoops(PAN_CtlPlane plane) {
        HashMap loops = new HashMap();
        // Records section edges lying along a shared mesh edge, so only one of the two triangles
        // adds them.
        HashMap claimedEdges = new HashMap();

        if (!walkGrid(plane, loops, claimedEdges)) {
            return false;
        }

        // Oversized ids are cut directly, without consulting visitedFlags.
        List oversized = sectionGrid.getOversizedIds();
        if (oversized != null) {
            for (Iterator it = oversized.iterator(); it.hasNext(); ) {
                int id = ((Integer)it.next()).intValue();

                if (!processTriangle(id, plane, loops, claimedEdges)) {
                    return false;
                }
            }
        }

        // Ends that nearly coincide are joined before the leftovers are collected below.
        closeLoops(loops, LOOP_TOLERANCE);

        // Each open loop is mapped under two keys; removing the current key and skipping while the
        // other is still mapped means each loop is handled once, when its last key goes.
        for (Iterator it = loops.keySet().iterator(); it.hasNext(); ) {
            Object key = it.next();
            EdgeLoop loop = (EdgeLoop)loops.get(key);
            it.remove();

            if (loops.get(new Long(loop.getKey(0))) != null ||
                    loops.get(new Long(loop.getKey(1))) != null) {
                continue; // loop is still registered under its other end key
            }

            // Only loops that close(false, 0) accepts reach the finished list.
            if (loop.close(false, 0)) {
                this.loops.add(loop);
            }
        }

        splitLoops();
        return true;
    }

    /**
     * Visits the cells the plane can cross in three nested sweeps: slabs along main axis a,
     * columns along b inside each slab, then cells along c inside each column. findCellRange
     * narrows each range and moves the slab or column bounds to cell borders, and any failed range
     * or cell aborts the walk with false.
     */
    private boolean walkGrid(
        PAN_CtlPlane plane, Map loops, Map claimedEdges) 
    {
        // normal to plane divides main axis
        PAN_CtlPoint normal = plane.getNormal();
        // Box extent along each axis weighted by the normal component. The strictly largest of x
        // or y becomes main axis a, otherwise z does; for normal (0,0,1) in a 10-unit cube this
        // gives (0,0,10), so a is 2, then b is 1 and c is 0.
        double[] quants = {
            Math.abs(normal.x*getBoundingBox().width()),
            Math.abs(normal.y*getBoundingBox().height()),
            Math.abs(normal.z*getBoundingBox().depth())
        };

        int a = 0; // main axis coord: 0=x, 1=y, 2=z
        if (quants[0] > quants[1] && quants[0] > quants[2]) {
            a = 0;
        } else if (quants[1] > quants[0] && quants[1] > quants[2]) {
            a = 1;
        } else {
            a = 2;
        }

        int res = this.sectionGrid.getResolution();
        // Dividing quants[a] does not affect the choice of b, which compares only the other two
        // entries; all three are overwritten with cell sizes just below.
        quants[a] /= (double)res; // main plane dimension
        int b = (quants[(a+1)%3] > quants[(a+2)%3]? (a+1)%3:(a+2)%3);
        int c = (3 - a - b); // remaining axis

        // From here quants holds the cell size along x, y and z.
        quants[0] = this.getBoundingBox().getWidth()/(double)res;
        quants[1] = this.getBoundingBox().getHeight()/(double)res;
        quants[2] = this.getBoundingBox().getDepth()/(double)res;

        PAN_CtlPoint setStart = new PAN_CtlPoint(this.getBoundingBox().min);
        PAN_CtlPoint setEnd = new PAN_CtlPoint(this.getBoundingBox().max);
        PAN_CtlPoint colStart = new PAN_CtlPoint();
        PAN_CtlPoint colEnd = new PAN_CtlPoint();
        
        // buckets[0], [1] and [2] hold half-open [first, end) cell ranges for axes a, b and c.
        int[][] buckets = new int[3][2]; // slice range in each main plane dim
        if (!findCellRange(plane, setStart, setEnd, a, buckets[0])) {
            return false;
        }

        // findCellRange moved setStart along a to the lower border of the first cell, so k starts
        // on a cell boundary.
        double k = setStart.coord(a);
        int[] cell = {0, 0, 0}; // current cell indices
        
        cell[a] = buckets[0][0];
        while (cell[a] < buckets[0][1]) {
            // Each slab is one cell thick along a; its b bounds are rewritten by findCellRange
            // below and its c bounds stay at the full box.
            setStart.set(a, k);
            setEnd.set(a, k += quants[a]);
            
            if (!findCellRange(plane, setStart, setEnd, b, buckets[1])) {
                return false;
            }
            
            // The column starts as a copy of the clipped slab and is then narrowed to one cell
            // along b.
            colStart.setPoint(setStart);
            colEnd.setPoint(setEnd);
            
            double j = setStart.coord(b);
            cell[b] = buckets[1][0];
            while (cell[b] < buckets[1][1]) {
                colStart.set(b, j);
                colEnd.set(b, j += quants[b]);
                
                // The c range is computed from the current column.
                if (!findCellRange(plane, colStart, colEnd, c, buckets[2])) {
                    return false;
                }
                
                cell[c] = buckets[2][0];
                // cell is indexed by x, y and z whatever axes a, b and c are, so toIndex receives
                // grid order.
                while (cell[c] < buckets[2][1]) {
                    if (!processCell(this.sectionGrid.toIndex(cell), 
                        plane, loops, claimedEdges)) 
                    {
                        return false;
                    }
                    cell[c]++;
                }
                cell[b]++;
            }
            cell[a]++;
        }

        return true;
    }

    /**
     * Finds the half-open range of cells along axis where the plane passes through the box
     * [pointMin, pointMax], and moves both points along axis to that range's cell borders. Solving
     * the plane for the axis coordinate, it is lowest over one corner of the box face and highest
     * over the opposite one, and the normal's signs pick those corners. Returns false when the
     * crossing lies beyond the grid or the two bounds come out reversed.
     */
    private boolean findCellRange(
        PAN_CtlPlane plane, PAN_CtlPoint pointMin, 
        PAN_CtlPoint pointMax, int axis, int[] range) 
    {
        PAN_CtlPoint normal = this.tempPoints[0] = plane.getNormal(tempPoints[0]);
        double normalAxis = -normal.coord(axis);
        // With no normal component along axis every position is crossed, so the full range is
        // returned and the points are left as they are.
        if (Math.abs(normalAxis) < 1e-9) { // plane is parallel to axis
            range[0] = 0;
            range[1] = sectionGrid.getResolution();
            return true;
        }
        
        int uA = (axis+1)%3;
        int uL = (axis-1+3)%3;
        // Each flag tells whether the crossing coordinate rises with that other coordinate; when
        // it does, the lower bound is taken at the minimum corner on that axis.
        boolean uSign = (normalAxis*normal.coord(uA) > 0d);
        boolean lSign = (normalAxis*normal.coord(uL) > 0d);

        double axisMin = this.getBoundingBox().min.coord(axis);
        double axisMax = this.getBoundingBox().max.coord(axis);
        double axisStep = (axisMax - axisMin)/this.sectionGrid.getResolution();
        
        PAN_CtlPoint temp = this.tempPoints[0];
        // With the axis coordinate at zero, relativePosition divided by the negated normal
        // component gives the axis coordinate at which the plane passes over that corner.
        temp.set(axis, 0d);
        temp.set(uA,uSign ? pointMin.coord(uA) : pointMax.coord(uA));
        temp.set(uL,lSign ? pointMin.coord(uL) : pointMax.coord(uL));
        double pMin = plane.relativePosition(temp)/normalAxis;
        if (pMin > axisMax) {
            Messages.debugMsg("Failed to get intersection bounds!");
            return false; // plane is too far
        }
        
        // Example: axisMin 0, axisMax 10 and resolution 10 give a step of 1; pMin 2.5 gives first
        // cell 2 and moves pointMin to 2, while pMax 4.2 gives end 5 and moves pointMax to 5, so
        // cells 2, 3 and 4 are visited.
        range[0] = (int)Math.floor((pMin - axisMin)/axisStep);
        if (range[0] < 0) {
            range[0] = 0;
        }
        pointMin.set(axis, axisMin + axisStep*range[0]);

        temp.set(uA, uSign ? pointMax.coord(uA) : pointMin.coord(uA));
        temp.set(uL, lSign ? pointMax.coord(uL) : pointMin.coord(uL));
        double pMax = plane.relativePosition(temp)/normalAxis;
        if (pMax < axisMin || pMax < pMin) {
            Messages.debugMsg("Failed to get intersection bounds!");
            return false; // plane is too far or corrupted
        }

        // The end index is exclusive, hence the plus one, and is capped at the resolution.
        range[1] = 1 + (int)Math.floor((pMax - axisMin)/axisStep);
        if (range[1] >= sectionGrid.getResolution()) {
            range[1] = sectionGrid.getResolution();
        }
        pointMax.set(axis, axisMin + axisStep*range[1]);

        return true;
    }

    /**
     * Cuts each triangle of the cell not yet visited in this section; a null cell counts as empty.
     */
    private boolean processCell(
        int index, PAN_CtlPlane plane, Map loops, Map claimedEdges) 
    {
        IntList triangles = sectionGrid.getCell(index);
        int size = (triangles == null? 0 : triangles.size());

        for (int i = 0; i < size; i++) {
            int id = triangles.get(i);
            // Triangle ids are 1-based, the flags 0-based.
            if (!visitedFlags.get(id - 1)) {
                visitedFlags.set(id - 1);
                if (!processTriangle(id, plane, loops, claimedEdges)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Classifies a triangle by its vertices' signed distances and adds at most one segment. The
     * two segment ends are encoded for addSectionEdge: e from 0 to 2 is the triangle edge from
     * vertex e to vertex (e+1)%3, and -(k+1) is vertex k itself.
     */
    private boolean processTriangle(
        int triangleId, PAN_CtlPlane plane, Map loops, Map claimedEdges) 
    {        
        // distance is the signed sum, total the sum of magnitudes and product carries the sign
        // pattern; abs(distance) equals total only when no two vertices have opposite signs.
        double product = 1d, distance = 0d, total = 0d;

        for (int i = 0; i < 3; i++) { // for each polygon vertex
            tempPoints[0] = getMesh().getPolygonVertex(
                triangleId, i, tempPoints[0]);

            signedDistances[i] = plane.relativePosition(tempPoints[0]);
            total += Math.abs(signedDistances[i]);
            distance += signedDistances[i];
            product *= signedDistances[i];
        }

        if (total <= epsilon) {
            // triangle is coplanar to section plane: ignore it
            return true; 
        }

        // find the last vertex lying on the plane (-1 if none)
        int a = 3;
        // Counts down from 2 and stops on the first vertex within epsilon; when none is, the
        // post-decrement leaves a at -1.
        while (a-- > 0 && Math.abs(signedDistances[a]) > epsilon) {
        }

        if (a < 0) {
            // no vertex on the plane: cut two edges if vertex signs differ
            if (Math.abs(distance) != total) {
                // Stops at the vertex whose sign matches the product, which is the one vertex
                // alone on its side. Example: distances 1, 2 and -1 give product -2; vertices 0
                // and 1 give negative products and are skipped, so a is 2.
                while (++a < 3 && product*signedDistances[a] < 0d) {
                }
                
                // Edge a starts at vertex a and edge (a+2)%3 ends at it, so the plane crosses
                // both; for a = 2 these are edges 2 and 1.
                if (!addSectionEdge(loops, triangleId, a, (a + 2)%3, 
                    claimedEdges, plane)) 
                {
                    return false;
                }
            }
            return true;
        }

        // find another vertex lying on the plane (-1 if none)
        int b = a;
        while (b-- > 0 && Math.abs(signedDistances[b]) > epsilon) {
        }

        if (b < 0) { // single vertex on the plane
            // The segment runs from the on-plane vertex to the opposite edge, which is crossed
            // only when its two ends lie on opposite sides.
            if (signedDistances[(a + 1)%3]*signedDistances[(a + 2)%3] < 0d &&
                !addSectionEdge(
                    loops, triangleId, -(a + 1), (a + 1)%3, 
                    claimedEdges, plane))
            {
                return false;
            }
            return true;
        }

        // triangle edge lies on the plane
        return addSectionEdge(
            loops, triangleId, -(a + 1), -(b + 1), 
            claimedEdges, plane);
    }
    
    /**
     * Adds the segment between two encoded ends to the open-loop map. An edge end is keyed by its
     * two vertex indices packed high and low, tried in both orders so either triangle sharing the
     * edge finds it, and a vertex end packs the negated vertex index twice. Loops found at the
     * keys are removed and then put back unchanged, extended, closed or joined, keeping each open
     * loop mapped under its current end keys.
     */
    private boolean addSectionEdge(Map loops, int triangleId, 
        int edge0, int edge2, Map claimedEdges, PAN_CtlPlane plane) 
    {
        if (loops == null) {
            Messages.debugMsg(
                "Failed to add section edge: " +
                "Provided loops object is not valid");
            return false;
        }

        Long key0 = null, key2 = null;
        EdgeLoop loop0 = null, loop2 = null;
        int cornerId0 = 0, cornerId2 = 0;

        // The negated vertex index also becomes cornerId, which the claim check below tests for a
        // negative value.
        if (edge0 < 0) { // corner case
            int v = -getMesh().getPolygonVertexIndex(
                triangleId, -1 - edge0);
            cornerId0 = v;
            key0 = new Long(((long)v << 32) + v);
            loop0 = (EdgeLoop)loops.remove(key0);
        } else {
            cornerId0 = getMesh().getCornerIndex(triangleId, edge0);
            int v1 = getMesh().getPolygonVertexIndex(triangleId, edge0);
            int v2 = getMesh().getPolygonVertexIndex(
                triangleId, (edge0 + 1)%3);
            // The reversed key is tried next; when both miss, key0 keeps this second order for
            // registering a new end.
            key0 = new Long(((long)v2 << 32) + v1);
            loop0 = (EdgeLoop)loops.remove(key0);
            if (loop0 == null) {
                key0 = new Long(((long)v1 << 32) + v2);
                loop0 = (EdgeLoop)loops.remove(key0);
            }
        }

        if (edge2 < 0) { // corner case
            int v = -getMesh().getPolygonVertexIndex(
                triangleId, -1 - edge2);
            cornerId2 = v;
            key2 = new Long(((long)v << 32) + v);
            loop2 = (EdgeLoop)loops.remove(key2);
        } else {
            cornerId2 = getMesh().getCornerIndex(triangleId, edge2);
            int v1 = getMesh().getPolygonVertexIndex(triangleId, edge2);
            int v2 = getMesh().getPolygonVertexIndex(
                triangleId, (edge2 + 1)%3); 
            key2 = new Long(((long)v2 << 32) + v1);
            loop2 = (EdgeLoop)loops.remove(key2);
            if (loop2 == null) {
                key2 = new Long(((long)v1 << 32) + v2);
                loop2 = (EdgeLoop)loops.remove(key2);
            }
        }

        // edge along a mesh edge: add it only once for the neighbouring triangles
        if (cornerId0 < 0 && cornerId2 < 0 &&
            claimEdge(claimedEdges, cornerId0, cornerId2)) 
        {
            // A segment already claimed by the neighbouring triangle adds nothing, so the loops
            // removed above go back under the same keys.
            if (loop0 != null) {
                loops.put(key0, loop0);
            }
            if (loop2 != null) {
                loops.put(key2, loop2);
            }
            return true;
        }        
        
        // Both points are computed from signedDistances, which still hold this triangle's values
        // from processTriangle.
        this.tempPoints[1] = edgeIntersection(
            triangleId, edge0, tempPoints[1]);
        this.tempPoints[2] = edgeIntersection(
            triangleId, edge2, tempPoints[2]);

        // ignore if the edge is degenerate
        if (Math.abs(tempPoints[1].x - tempPoints[2].x) < 1e-12 &&
            Math.abs(tempPoints[1].y - tempPoints[2].y) < 1e-12 &&
            Math.abs(tempPoints[1].z - tempPoints[2].z) < 1e-12) 
        {
            // A segment shorter than 1e-12 on every axis is dropped, and any loops removed above
            // are restored.
            if (loop0 != null) {
                loops.put(key0, loop0);
            }
            if (loop2 != null) {
                loops.put(key2, loop2);
            }
            return true;
        }
         
        // Topology material indices are 0-based, hence triangle id minus one.
        int materialId = (getTopology() == null ? 0 :
            getTopology().getMaterialIndex(triangleId - 1));        
        boolean result = true;

        // Four cases: no loop at either end starts a new loop under both keys, a loop at one end
        // is extended there, the same loop at both ends is closed, and two different loops are
        // joined.
        if (loop0 == null) {
            if (loop2 == null) {
                try {
                    EdgeLoop newLoop = new EdgeLoop(this, 
                        cornerId0, tempPoints[1], key0.longValue(),
                        cornerId2, tempPoints[2], key2.longValue(), 
                        materialId, triangleId, plane);
                    loops.put(key0, newLoop);
                    loops.put(key2, newLoop);
                } catch (OutOfMemoryError e) {
                    Messages.debugMsg(
                        "Failed to create section loop: Memory overflow", e);
                    return false;
                }
            } else {
                // The loop grows at whichever of its ends carries key2, and the new end's key then
                // maps to it.
                int loop2KeyIndex = (loop2.getKey(0) == key2.longValue()? 0:1);
                result = loop2.addVertex(loop2KeyIndex,
                    cornerId0, tempPoints[1], key0.longValue(), 
                    materialId, triangleId, plane);
                if (result) {
                    loops.put(key0, loop2);
                }
            }
        } else if (loop2 == null) {
                int loop0KeyIndex = (loop0.getKey(0) == key0.longValue()? 0:1);
                result = loop0.addVertex(loop0KeyIndex, 
                    cornerId2, tempPoints[2], key2.longValue(),
                    materialId, triangleId, plane);
                if (result) {
                    loops.put(key2, loop0);
                }
        } else if (loop0 == loop2) {
            // The segment closes the loop, which moves to the finished list; if close fails the
            // loop goes back under key0 and the call still returns true.
            result = loop0.close(true, materialId);
            if (result) {
                this.loops.add(loop0);
            } else {
                loops.put(key0, loop0);
                return true;
            }
        } else {
            // The joined loop is registered under its two end keys as read back after the join.
            loop0 = loop0.join(loop2, key0.longValue(), key2.longValue(), 
                materialId);
            result = (loop0 != null);
            if (result) {
                loops.put(new Long(loop0.getKey(0)), loop0);
                loops.put(new Long(loop0.getKey(1)), loop0);
            }
        }
        
        return result;
    }

    /**
     * Returns the vertex for a corner end, or the point where the plane crosses the edge,
     * interpolated as (P0*d1 - P1*d0)/(d1 - d0). Example: P0 (0,0,0) with d0 -1 and P1 (4,0,0)
     * with d1 3 give (4,0,0)/4 = (1,0,0), a quarter of the way along. Returns null when the two
     * ends are not strictly on opposite sides.
     */
    private PAN_CtlPoint edgeIntersection(int id, int edge, PAN_CtlPoint point) {
        if (edge < 0) { // corner
            return getMesh().getPolygonVertex(id, -1 - edge, point);
        }

        int startId = getMesh().getPolygonVertexIndex(id, edge);
        // The post-increment and modulo turn edge into its end vertex's index, wrapping 2 back to
        // 0.
        double startDistance = this.signedDistances[edge++];
        double endDistance = this.signedDistances[edge = edge%3];
        int endId = getMesh().getPolygonVertexIndex(id, edge);

        if (startDistance*endDistance >= 0d) {
            Messages.debugMsg("Section plane don't cut the provided edge");
            return null;
        }
    
        // tempPoints[0] is overwritten here, so a caller must not keep a point in that slot across
        // this call.
        tempPoints[0] = getMesh().getPoint(endId, tempPoints[0]).scale(
            startDistance);
        point = getMesh().getPoint(startId, point).scale(endDistance).
            offset(tempPoints[0]).scale(1d/(endDistance - startDistance));
        return point;
    }
    
    /**
     * Returns true when the edge was already claimed in either direction; otherwise claims it and
     * returns false. Only the reversed key is stored, so a later call in the opposite direction
     * hits the get, and a repeat in the same direction finds put returning this performer.
     */
    private boolean claimEdge(Map claimedEdges, int startId, int endId) {
        Long key = new Long(((long)startId << 32) + endId);
        // true if the edge was already claimed in either direction
        return claimedEdges.get(key) != null || 
            claimedEdges.put(new Long(((long)endId << 32) + startId), this) == this;
    }
    
    /**
     * Appends a loop to the finished list, ignoring null with a debug message.
     */
    private void addLoop(EdgeLoop loop) {
        if (loop == null) {
            Messages.debugMsg("Failed to add section loop: Loop not valid");
            return;
        }
        this.loops.add(loop);
    }

    /**
     * Appends a point and returns its 0-based slot, or -1 when growing runs out of memory or the
     * point is null; getVertex and setVertex take this slot plus one. When full the buffer grows
     * by chunkSize vertices and the used part is copied over.
     */
    private int addVertex(PAN_CtlPoint point) {
        int index = 3*vertexCount;
        if (vertexCount == vertexCapacity) {
            try {
                float[] newArray = this.vertices;
                this.vertices = new float[3*(vertexCapacity += chunkSize)];
                
                if (vertexCount > 0) {
                    System.arraycopy(newArray, 0, this.vertices, 0, index);
                }
            } catch (OutOfMemoryError e) {
                Messages.debugMsg(
                    "Failed to add section vertex: Memory overflow", e);
                return -1;
            }
        }

        try {
            for (int i = 0; i < 3; i++) {
                this.vertices[index++] = (float)point.coord(i);
            }
        } catch (NullPointerException e) {
            Messages.debugMsg(
                "Failed to add section vertex: Vertex not valid", e);
            return -1;
        }
        
        return vertexCount++;
    }
    
    /**
     * Appends one start/end pair, growing by chunkSize pairs when full; returns false only when
     * growing runs out of memory.
     */
    private boolean addEdge(int startId, int endId) {
        int index = 2*edgeCount;
        if (edgeCount == edgeCapacity) {
            try {
                int[] newArray = this.edges;
                this.edges = new int[2*(edgeCapacity += chunkSize)];
                
                if (edgeCount > 0) {
                    System.arraycopy(newArray, 0, this.edges, 0, index);
                }
            } catch (OutOfMemoryError e) {
                Messages.debugMsg("Failed to add section edge: Memory overflow");
                return false;
            }
        }
        
        this.edges[index++] = startId;
        this.edges[index++] = endId;
        edgeCount++;
        return true;
    }
    
    /**
     * Sums the signed and absolute plane distances of the box corners and stops once the two
     * differ, which happens as soon as corners lie on opposite sides. Only then is true returned;
     * a plane that only touches a corner or face with the rest on one side gives false.
     */
    private boolean intersectsBox(PAN_CtlRange rng, PAN_CtlPlane plane) {
        if (rng == null || !rng.isInited()) {
            Messages.debugMsg("Error in intersect function: Box not valid");
            return false;
        }
        
        double distance = 0d, area = 0d;
        
        for (Enumeration it = rng.enumVertices(3, tempPoints[0]);
            it.hasMoreElements() && Math.abs(distance) == area; ) 
        {
            double position = plane.relativePosition(
                tempPoints[0] = (PAN_CtlPoint)it.nextElement());
            distance += position;
            area += Math.abs(position);
        }
        
        return (area > Math.abs(distance));
    }
    
    /**
     * Looks the id up in the topology as findEdge(9, -edgeId) for a negative id and findEdge(8,
     * edgeId) otherwise, counting each hit in openCount; without topology it returns false.
     */
    private boolean hasSectionEdge(int edgeId) {        
        boolean result = (getTopology() != null && 
            (edgeId < 0? getTopology().findEdge(9, -edgeId) > 0 :
            getTopology().findEdge(8, edgeId) > 0));

        if (result) openCount++;
        return result;
    }
    
    /**
     * Empties buffers and counters and clears each finished loop before dropping it; bounds, grid
     * and thresholds are kept for the next section.
     */
    private void reset() {
        edgeCapacity = vertexCapacity = 0;
        edgeCount = vertexCount = openCount = 0;
        vertices = null;
        edges = null;

        while (loops.size() > 0) {
            ((EdgeLoop)loops.get(0)).clear();
            loops.remove(0);
        }
    }

    /**
     * Merges open loops whose ends lie within tol times half the bounding-box diagonal on every
     * axis. A loop whose own ends meet is closed and moved to the finished list; otherwise its
     * ends are compared with each other open loop and the first match is joined. After any change
     * the scan restarts, and closedMap marks loops that found no partner so restarts skip them.
     */
    private void closeLoops(Map loops, double tol) {
        if (tol <= 0d) tol = 1e-9;
        tempPoints[0] = new PAN_CtlPoint(boundingBox.max);

        // Example: bounds from (0,0,0) to (2,2,1) have a diagonal of 3, so tol 1e-3 gives a
        // distance of 0.0015.
        double length = tol*(tempPoints[0].offset(
            boundingBox.min).norm()/2d);

        HashMap closedMap = new HashMap();
        PAN_CtlPoint start = new PAN_CtlPoint();
        PAN_CtlPoint end = new PAN_CtlPoint();
        PAN_CtlPoint nStart = new PAN_CtlPoint();
        PAN_CtlPoint nEnd = new PAN_CtlPoint();

        // Each open loop is mapped under both end keys, so values() yields it twice; closedMap
        // makes the second visit a quick skip.
        for (Iterator it = loops.values().iterator(); it.hasNext(); ) {
            boolean changed = false;
            EdgeLoop loop = (EdgeLoop)it.next();
            long key0 = loop.getKey(0);
            long key1 = loop.getKey(1);
            int[] endAttrs = null;
            
            if (closedMap.get(new Long(key0)) != null || 
                    closedMap.get(new Long(key1)) != null) 
            {
                continue;
            }

            // start and end receive the loop's end points; endAttrs[0] goes with start and
            // endAttrs[1] with end when closing or joining there.
            endAttrs = loop.getEndAttributes(start, end);
            if (endAttrs == null) {
                continue;
            }

            if (Math.abs(start.x - end.x) < length &&
                Math.abs(start.y - end.y) < length &&
                Math.abs(start.z - end.z) < length) 
            {
                // try to close loop to itself
                loops.remove(new Long(loop.getKey(0)));
                loops.remove(new Long(loop.getKey(1)));
    
                // If closing fails, the loop is registered again and marked, so it is not tried
                // again.
                if (loop.close(true, endAttrs[0])) {
                    this.loops.add(loop);
                } else {
                    Messages.debugMsg("Failed to close loop");
                    loops.put(new Long(loop.getKey(0)), loop);
                    loops.put(new Long(loop.getKey(1)), loop);
                    closedMap.put(new Long(loop.getKey(0)), new Boolean(true));
                    closedMap.put(new Long(loop.getKey(1)), new Boolean(true));
                }
                
                // The map changed, so iteration restarts from the beginning.
                it = loops.values().iterator();
                continue;
            }
            
            // try to close to other open loops
            for (Iterator it2 = loops.values().iterator(); !changed && it2.hasNext(); ) {
                EdgeLoop nLoop = (EdgeLoop)it2.next();
                if (loop == nLoop || nLoop.getEndAttributes(nStart, nEnd) == null) {
                    continue;
                }

                // Four pairings are tried in turn: start-start, start-end, end-end and end-start;
                // the matched end key of each loop is removed before the join.
                if (Math.abs(start.x - nStart.x) < length &&
                    Math.abs(start.y - nStart.y) < length &&
                    Math.abs(start.z - nStart.z) < length) 
                {
                    loops.remove(new Long(loop.getKey(0)));
                    loops.remove(new Long(nLoop.getKey(0)));
                    changed = true;

                    // The joined loop is registered under its new end keys; the break leaves
                    // changed set, so this loop is not marked.
                    loop = loop.join(nLoop, loop.getKey(0), nLoop.getKey(0), 
                        endAttrs[0]);

                    loops.put(
                        new Long(loop.getKey(0)), loop);
                    loops.put(
                        new Long(loop.getKey(1)), loop);
                    it = loops.values().iterator();
                    break;
                }

                if (Math.abs(start.x - nEnd.x) < length &&
                    Math.abs(start.y - nEnd.y) < length &&
                    Math.abs(start.z - nEnd.z) < length) 
                {
                    loops.remove(new Long(loop.getKey(0)));
                    loops.remove(new Long(nLoop.getKey(1)));
                    changed = true;
                    
                    loop = loop.join(nLoop, loop.getKey(0), nLoop.getKey(1), 
                        endAttrs[0]);

                    loops.put(
                        new Long(loop.getKey(0)), loop);
                    loops.put(
                        new Long(loop.getKey(1)), loop);
                    it = loops.values().iterator();
                    break;
                }

                if (Math.abs(end.x - nEnd.x) < length &&
                    Math.abs(end.y - nEnd.y) < length &&
                    Math.abs(end.z - nEnd.z) < length) 
                {
                    loops.remove(new Long(loop.getKey(1)));
                    loops.remove(new Long(nLoop.getKey(1)));
                    changed = true;
                    
                    loop = loop.join(nLoop, loop.getKey(1), nLoop.getKey(1), 
                        endAttrs[1]);

                    loops.put(
                        new Long(loop.getKey(0)), loop);
                    loops.put(
                        new Long(loop.getKey(1)), loop);
                    it = loops.values().iterator();
                    break;
                }

                if (Math.abs(end.x - nStart.x) < length &&
                    Math.abs(end.y - nStart.y) < length &&
                    Math.abs(end.z - nStart.z) < length) 
                {
                    loops.remove(new Long(loop.getKey(1)));
                    loops.remove(new Long(nLoop.getKey(0)));
                    changed = true;
                    
                    loop = loop.join(nLoop, loop.getKey(1), nLoop.getKey(0), 
                        endAttrs[1]);

                    loops.put(
                        new Long(loop.getKey(0)), loop);
                    loops.put(
                        new Long(loop.getKey(1)), loop);
                    it = loops.values().iterator();
                    break;
                }

            }

            // A loop with no partner is marked under both end keys so later restarts pass over it.
            if (!changed) {
                closedMap.put(new Long(loop.getKey(0)), new Boolean(true));
                closedMap.put(new Long(loop.getKey(1)), new Boolean(true));
            }
        }
    }

    /**
     * Runs EdgeLoop.runSplit on each finished loop and appends the pieces only after the scan, so
     * the list is not changed while it is iterated; a failed split is only logged.
     */
    private void splitLoops() {
        ArrayList splits = new ArrayList();

        for (Iterator it = loops.iterator(); it.hasNext(); ) {
            EdgeLoop loop = (EdgeLoop)it.next();
            if (!EdgeLoop.runSplit(loop, splits)) {
                Messages.debugMsg("Failed to split a loop");
            }
        }

        this.loops.addAll(splits);
    }

    /**
     * Wraps the vertex and edge buffers in a WireMesh, then records each loop in a new
     * MeshTopology: with the mesh topology, edge by edge through addTrueEdge; without it, one
     * cycle edge per loop. For each closed loop and the first open loop, elemIdArray receives one
     * more than topo.getValence(8) at that loop's start, and it is stored in an attribute table on
     * the result.
     */
    private MeshSlicer buildResult(PAN_CtlPlane plane) {
        if (loops.size() == 0) {
            return null;
        }

        WireMesh ret = new WireMesh(0);
        ret.setCoordinates(vertices);
        ret.setFaceCount(vertexCount);
        ret.setVertexCount(vertexCount);
        ret.setPairs(edges);
        ret.setEdgeCount(edgeCount);
        ret.setSliceCount(edgeCount);
        
        boolean failed = false;
        ArrayList elemIdArray = new ArrayList();
        boolean outer = false; // may have inner loops
        PAN_CtlPoint planeNormal = plane.getNormal();

        // Each emitted edge lowers openCount, which must reach zero or below for the topology to
        // be attached.
        if (getTopology() != null) {
            MeshTopology topo = new MeshTopology(ret, this.openCount, 0);

            try {
                for (Iterator lit = loops.iterator(); !failed && lit.hasNext(); ) {
                    EdgeLoop loop = (EdgeLoop)lit.next();
                    SectionEdge edge = null;
                    boolean forward = true;

                    if (loop.isClosed()) { // loop
                        // Closed loops follow the sense isSenseForward reports; open loops are
                        // always emitted forward.
                        forward = EdgeLoop.isSenseForward(loop);
                        elemIdArray.add(new Integer(1 + topo.getValence(8)));
                    } else if (!outer) { // add outer loop only
                        elemIdArray.add(new Integer(1 + topo.getValence(8)));
                        outer = true;
                    }                               

                    if (forward) {
                        for (Enumeration it = loop.elements(); !failed && it.hasMoreElements(); ) {
                            edge = (SectionEdge)it.nextElement();
                            failed = !edge.addTrueEdge(topo, planeNormal);
                            edge.clearVertices(); // free memory
                            this.openCount--;
                        }
                    } else {
                        // The edges are copied to a list and reversed in place by swapping mirror
                        // positions, and each edge's own vertices are reversed, so the loop is
                        // emitted end to start.
                        ArrayList lList = new ArrayList();
                        for (Enumeration en = loop.elements(); en.hasMoreElements(); ) {
                            lList.add(en.nextElement());
                        }

                        for (int i = 0; i < lList.size()/2; i++) {
                            edge = (SectionEdge)lList.get(i);
                            int j = lList.size() - i - 1;
                            lList.set(i, lList.get(j));
                            lList.set(j, edge);
                        }

                        for (Iterator subit = lList.iterator(); !failed && subit.hasNext(); ) {
                            edge = (SectionEdge)subit.next();
                            edge.reverseVertices(); // draw edge from end to start
                            failed = !edge.addTrueEdge(topo, planeNormal);
                            edge.clearVertices(); // free memory
                            this.openCount--;
                        }
                    }
                }

                // With no open loop, one more entry is appended after the last closed loop.
                if (!outer) {
                    elemIdArray.add(new Integer(1 + topo.getValence(8)));
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // An index error while adding edges marks the topology as failed rather than
                // propagating.
                failed = true;
            }

            if (!failed && this.openCount <= 0) {                
                ret.setTopology(topo);
                ret.setHasTopology(true);
            } else {
                // On failure the topo is cleared and the WireMesh is still returned, without
                // topology.
                topo.clear();
                Messages.debugMsg(
                    "Failed to create section wire topology");
            }
        } else if (loops.size() > 0) {
            // Each loop becomes a single cycle edge via toCycle, reversed when the loop is closed
            // and not forward.
            MeshTopology topo = new MeshTopology(ret, this.loops.size(), 0);

            for (Iterator it = loops.iterator(); !failed && it.hasNext(); ) {
                EdgeLoop loop = (EdgeLoop)it.next();
                SectionEdge edge = loop.toCycle();

                if (loop.isClosed()) { // loop
                    if (!EdgeLoop.isSenseForward(loop)) {
                        edge.reverseVertices(); // draw edge from end to start
                    }
                    elemIdArray.add(new Integer(1 + topo.getValence(8)));
                } else if (!outer) { // add outer loop only
                    elemIdArray.add(new Integer(1 + topo.getValence(8)));
                    outer = true;
                }                               

                topo.addEdgeOfType(SectionEdge.verticesOf(edge), true, false);
            }            

            if (!outer) {
                elemIdArray.add(new Integer(1 + topo.getValence(8)));
            }

            // openCount is not lowered on this path, so the topology is attached only when it is
            // already zero or below.
            if (failed || this.openCount > 0) {
                Messages.debugMsg(
                    "Failed to create section wire edges");
            } else {                
                ret.setTopology(topo);
                ret.setHasTopology(false);
            }
        }

        // The element ids are stored as the SECTION_EDGES attribute of the result.
        AttributeTable table = new AttributeTable(1);
        table.setAttribute(elemIdArray, 1);
        table.register(AttributeTable.SECTION_EDGES, 1, 0);
        ret.setAttributes(table);
        ret.setMeasurement(new MeshMeasure(ret, false));
        
        // reset nulls this performer's buffer fields, which does not change the references already
        // passed to the WireMesh.
        reset();
        return ret;
    }
    
    /**
     * Fits a section path on a sphere face as a circular arc, taking the centre from fetchOffset
     * and the radius r from getFaceArea. The centre is moved along the normal onto the plane
     * through the first path vertex, and the circle radius is sqrt(r*r - h*h), so radius 5 at
     * distance 3 gives 4. Both path ends are then snapped onto that circle; a plane farther than r
     * from the centre adds nothing and still returns true.
     */
    private boolean addSphereEdge(MeshTopology topo, int[] path, int faceId, 
        PAN_CtlPoint planeNormal) 
    {
        try {
            int index0 = path[0];
            int index1 = path[path.length - 1];
            PAN_CtlPoint center = tempPoints[2] = getTopology().fetchOffset(
                faceId, tempPoints[2]);
            PAN_CtlPoint pos0 = tempPoints[3] = getVertex(index0, tempPoints[3]);
            PAN_CtlPoint pos1 = tempPoints[4] = getVertex(index1, tempPoints[4]);
            double radius2 = getTopology().getFaceArea(faceId);
            // h is the signed distance from the centre to the plane through pos0, measured along
            // planeNormal.
            double h = pos0.dot(planeNormal) - center.dot(planeNormal);

            tempPoints[0].setPoint(planeNormal);
            center.translate(tempPoints[0].scale(h));
            h = Math.abs(h);

            if (h > radius2) {
                return true;
            }

            radius2 = Math.sqrt(radius2*radius2 - h*h);
            topo.addArc(path, center, radius2);

            // Each end is pushed along its direction from the centre to exactly the circle radius;
            // path entries are 1-based vertex indices.
            pos0.offset(center).normalize().scale(radius2).translate(center);
            pos1.offset(center).normalize().scale(radius2).translate(center);
            setVertex(index0, pos0);
            setVertex(index1, pos1);
            return true;
        } catch (NullPointerException e) {
            Messages.debugMsg(
                "Failed to add sphere edge to section topology", e);
            return false;
        }
    }

    /**
     * Fits a path on a cylinder face, with the axis from fetchDirection, whose length is used as
     * the radius r, and an axis point from fetchOffset. A plane within a cosine of 0.04 of the
     * axis gives a straight line; otherwise an ellipse arc, or a circle when the axis is along the
     * normal, is added. Both ends are then snapped onto the result.
     */
    private boolean addCylinderEdge(MeshTopology topo, int[] path, int faceId, 
        PAN_CtlPoint planeNormal) 
    {
        try {
            int index0 = path[0];
            int index1 = path[path.length - 1];
            PAN_CtlPoint axis = tempPoints[1] = getTopology().fetchDirection(faceId, tempPoints[1]);
            PAN_CtlPoint center = tempPoints[2] = getTopology().fetchOffset(faceId, tempPoints[2]);
            PAN_CtlPoint pos0 = tempPoints[3] = getVertex(index0, tempPoints[3]);
            PAN_CtlPoint pos1 = tempPoints[4] = getVertex(index1, tempPoints[4]);
            double radius = axis.norm();
            axis.normalize();

            double cosine = axis.dot(planeNormal);
            if (Math.abs(cosine) < 0.04) { // axis lies almost in the plane
                // section is a line along the cylinder
                topo.addLine(new int[] { index0, index1 });

                // The axis point is moved onto the plane; r*r - h*h below zero means the plane
                // misses the cylinder, and the line, already added, keeps its unsnapped ends.
                double h = pos0.dot(planeNormal) - center.dot(planeNormal);
                center.add(planeNormal, h);
                h = radius*radius - (h*h);
                if (h < 0) {
                    return true;
                }

                // Distance in the plane from the axis to each section line; each end is snapped to
                // it from the axis point level with that end.
                radius = Math.sqrt(h);
                center.add(axis, pos0.dot(axis) - center.dot(axis));

                pos0.offset(center).normalize().scale(radius).translate(center);
                center.add(axis, pos1.dot(axis) - center.dot(axis));
                pos1.offset(center).normalize().scale(radius).translate(center);
            } else {
                // section is an ellipse or a circle
                PAN_CtlPoint m = tempPoints[0] = getVertex(
                        path[path.length/2], tempPoints[0]).offset(pos0);
                PAN_CtlPoint n = tempPoints[6] = getVertex(
                        path[path.length/2], tempPoints[6]).offset(pos1);
                
                // The sign of (mid - pos0) x (mid - pos1) along the normal gives the path's
                // turning sense; when positive, a flipped copy of the normal is used and cosine is
                // flipped with it.
                double m_n = m.cross(n, tempPoints[0]).dot(planeNormal);

                if (m_n > 0d) {
                    planeNormal = new PAN_CtlPoint(planeNormal).scale(-1d);
                    cosine = -cosine;
                }

                // mDn, normal cross axis, lies in the plane across the axis; the centre is moved
                // along the axis to where the axis meets the plane, and both ends are made
                // relative to it.
                PAN_CtlPoint mDn = tempPoints[0] = planeNormal.cross(axis, tempPoints[0]);
                center.translate(
                    axis.scale((pos0.dot(planeNormal) - center.dot(planeNormal))/cosine));

                pos0.offset(center);
                pos1.offset(center);

                double radius0 = radius;
                double radius1 = radius;

                // A near-zero mDn means the axis is along the normal, so the section is a circle
                // of radius r.
                if (mDn.norm() < 1e-9) { // path is already a circle
                    topo.addArc(
                        path, center, // identicals radius and center
                        radius);
                } else {
                    // The ellipse has semi-axis r/abs(cos) along minor and r along mDn; ratio is
                    // the squared cosine of the angle between an end and minor, and r/sqrt(1 +
                    // cos*cos*ratio - ratio) is the ellipse's distance in that direction. Example:
                    // r 1 and cos 0.5 give 2 along minor (ratio 1) and 1 along mDn (ratio 0).
                    double cosineSq = cosine*cosine;
                    double absCosine = Math.abs(cosine);
                    double majRadius = radius/absCosine;
                    PAN_CtlPoint minor = tempPoints[1] = mDn.normalize().cross(planeNormal, tempPoints[1]);
                    
                    double proj0 = pos0.dot(minor);
                    double ratio0 = proj0/pos0.dot(pos0)*proj0/minor.dot(minor);
                    radius0 /= Math.sqrt(1d + cosineSq*ratio0 - ratio0);
                    double cos0 = Math.sqrt(ratio0);
                    
                    // angle is swaped if minor axis is not on same side of pos0
                    double angle = Math.acos(proj0 > 0d? cos0 : -cos0);
                    
                    double proj1 = pos1.dot(minor);
                    double ratio1 = proj1/pos1.dot(pos1)*proj1/minor.dot(minor);
                    radius1 /= Math.sqrt(1d + cosineSq*ratio1 - ratio1);

                    // The start angle is measured from minor and negated when pos0 lies on the
                    // negative side of mDn.
                    topo.addArc(
                        path, center,
                        majRadius, absCosine, 
                        pos0.dot(mDn) < 0d? -angle : angle);
                }

                // Ends are snapped along their directions to the radii found above, both r in the
                // circle case.
                pos0.normalize().scale(radius0).translate(center);
                pos1.normalize().scale(radius1).translate(center);
            }

            setVertex(index0, pos0);
            setVertex(index1, pos1);
            return true;
        } catch (NullPointerException e) {
            Messages.debugMsg(
                "Failed to add cylinder edge to section topology", e);
            return false;
        }
    }

    /**
     * Fits a path on a cone face whose radius is zero at the fetchOffset point and equals
     * abs(h)/height at axial distance h, height being the length of fetchDirection. The axis lying
     * in the plane through that point gives one or two straight lines; the axis along the normal
     * gives a circle; any other tilt keeps the path as a plain edge.
     */
    private boolean addConeEdge(MeshTopology topo, int[] path, int faceId, 
        PAN_CtlPoint planeNormal) 
    {
        try {
            int index0 = path[0];
            int index1 = path[path.length - 1];
            PAN_CtlPoint center = tempPoints[1] = getTopology().fetchOffset(faceId, tempPoints[1]);
            PAN_CtlPoint axis = tempPoints[2] = getTopology().fetchDirection(faceId, tempPoints[2]);
            PAN_CtlPoint pos0 = tempPoints[3] = getVertex(index0, tempPoints[3]);
            PAN_CtlPoint pos1 = tempPoints[4] = getVertex(index1, tempPoints[4]);
            double height = axis.norm();
            axis.normalize();

            double cosine = axis.dot(planeNormal);
            // The sign is chosen so that moving the centre along the axis by h reaches the plane
            // whether the axis points with or against the normal.
            double h = (cosine > 0d ? pos0.dot(planeNormal) - center.dot(planeNormal) : 
                center.dot(planeNormal) - pos0.dot(planeNormal));

            double cosine2 = Math.abs(cosine);
            if (cosine2 < 1e-9 && Math.abs(h) < 1e-9) { // is a line
                // tempPoints[0] saves the centre, which each end's projection moves and which is
                // restored afterwards.
                tempPoints[0].setPoint(center);
                center.add(axis, h = pos0.dot(axis) - center.dot(axis));
                pos0.offset(center).normalize().scale(Math.abs(h)/height).translate(center);
                center.setPoint(tempPoints[0]);
                
                center.add(axis, h = pos1.dot(axis) - center.dot(axis));
                pos1.offset(center).normalize().scale(Math.abs(h)/height).translate(center);
                center.setPoint(tempPoints[0]);
                
                int index = 0;
                // The cross product is written into axis itself, so axis now holds n, the in-plane
                // direction across the axis; g0 and g1 tell which side of the axis each end lies
                // on.
                PAN_CtlPoint n = axis.cross(planeNormal, axis); // n spans cross section
                h = center.dot(n); // constant cross dot product for the axis
                double g0 = pos0.dot(n) - h;
                double g1 = pos1.dot(n) - h;

                // find the face path split point, edge must be straight
                for (int i = 0, j=path.length - 1; g0*g1 < 0 && i < j - 1; ) {
                    // Bisects path positions while the ends lie on opposite sides, keeping the
                    // side values at i and j; index ends at the last probed midpoint and stays 0
                    // when both ends are on one side.
                    double g = getVertex(path[index = (i + j)/2], tempPoints[0]).dot(n) - h;
                    if (g0*g > 0) {
                        g0 = g;
                        i = index;
                    } else {
                        g1 = g;
                        j = index;
                    }
                }
                
                // split the edge into two lines at the found vertex
                if (index > 0) {                    
                    // The path crosses the axis, so it becomes two lines meeting at path[index],
                    // which is moved onto the zero-radius point.
                    int[] half0 = new int[index + 1];
                    int[] half1 = new int[path.length - index];
                    System.arraycopy(path, 0, half0, 0, half0.length);
                    System.arraycopy(path, index, half1, 0, half1.length);
                    topo.growEdges();
                    topo.addLine(new int[] { index0, path[index] });
                    topo.addLine(new int[] { path[index], index1 });
                    setVertex(path[index], center);
                } else {
                    topo.addLine(new int[] { index0, index1 });
                }
            } else if (Math.abs(cosine2 - 1d) < 1e-9) { // is a circle
                // The centre moves along the axis onto the plane, and the circle radius is
                // abs(h)/height.
                center.add(axis, h);
                h = Math.abs(h)/height;
                topo.addArc(path, center, h); // circle
                pos0.offset(center).normalize().scale(h).translate(center);
                pos1.offset(center).normalize().scale(h).translate(center);
            } else { // ellipse, preserve edge for now...
                topo.addEdgeOfType(path, true, false);
            }

            setVertex(index0, pos0);
            setVertex(index1, pos1);
            return true;
        } catch (NullPointerException e) {
            Messages.debugMsg(
                "Failed to add cone edge to section topology", e);
            return false;
        }
    }

    /**
     * Fits a path on a torus face: fetchOffset gives the centre, the length of fetchDirection the
     * major radius, and getFaceArea the tube radius. A plane containing the axis and the centre
     * cuts a tube circle on pos0's side; a plane across the axis cuts a circle of radius major
     * plus or minus sqrt(tube*tube - h*h); other planes keep the path as a plain edge.
     */
    private boolean addTorusEdge(MeshTopology topo, int[] path, int faceId, 
        PAN_CtlPoint planeNormal) 
    {
        try {
            int index0 = path[0];
            int index1 = path[path.length - 1];
            PAN_CtlPoint center = tempPoints[1] = getTopology().fetchOffset(faceId, tempPoints[1]);
            PAN_CtlPoint axis = tempPoints[2] = getTopology().fetchDirection(faceId, tempPoints[2]);
            PAN_CtlPoint pos0 = tempPoints[3] = getVertex(index0, tempPoints[3]);
            PAN_CtlPoint pos1 = tempPoints[4] = getVertex(index1, tempPoints[4]);
            double area = getTopology().getFaceArea(faceId); // minor radius
            double majRadius = axis.norm();
            axis.normalize();

            double cosine = Math.abs(axis.dot(planeNormal));
            double h = pos0.dot(planeNormal) - center.dot(planeNormal);

            // plane contains the axis through the center: section is a circle
            if (area > 0d && cosine < 1e-9 && Math.abs(h) < 1e-9) { 
                PAN_CtlPoint m = tempPoints[0] = axis.cross(planeNormal, tempPoints[0]).normalize();
                // m is the in-plane direction across the axis; the tube circle's centre sits
                // majRadius along it on pos0's side.
                center.add(m, (pos0.dot(m) > center.dot(m)? majRadius: -majRadius));
                topo.addArc(path, center, area);
                pos0.offset(center).normalize().scale(area).translate(center);
                pos1.offset(center).normalize().scale(area).translate(center);
            } else if (area > h && Math.abs(cosine - 1d) < 1e-9) {
                // is an arc
                h = Math.sqrt(area*area - h*h);
                // The centre is moved onto the plane through pos0. Example: major 5, tube 2 and h
                // 1.2 give sqrt(4 - 1.44) = 1.6, so the radius is 3.4 when pos0 lies inside the
                // major radius and 6.6 otherwise.
                center.add(planeNormal, pos0.dot(planeNormal) - center.dot(planeNormal));
                pos0.offset(center);
                pos1.offset(center);
                majRadius = (pos0.norm() < majRadius? majRadius - h : majRadius + h);
                topo.addArc(path, center, majRadius);
                pos0.normalize().scale(majRadius).translate(center);
                pos1.normalize().scale(majRadius).translate(center);
            } else { // preserve edge for now
                topo.addEdgeOfType(path, true, false);
            }

            setVertex(index0, pos0);
            setVertex(index1, pos1);
            return true;
        } catch (NullPointerException e) {
            Messages.debugMsg(
                "Failed to add torus edge to section topology", e);
            return false;
        }
    }
    
    /**
     * Reads a 1-based vertex from the packed buffer, allocating a point when none is given; on a
     * bad index or missing buffer it logs and returns point as passed, which may be null.
     */
    private PAN_CtlPoint getVertex(int index, PAN_CtlPoint point) {
        try {
            index = 3*(index - 1);
            if (point == null) {
                point = new PAN_CtlPoint(
                    vertices[index++],
                    vertices[index++],
                    vertices[index++]);
            } else {
                point.setPoint(
                    vertices[index++],
                    vertices[index++],
                    vertices[index++]);
            }
        } catch (RuntimeException e) {
            Messages.debugMsg("Failed to get section vertex position", e);
        }
        return point;
    }
    
    /**
     * Writes a point as floats at a 1-based vertex index; returns false after logging on a bad
     * index, missing buffer or null point.
     */
    private boolean setVertex(int index, PAN_CtlPoint point) {
        try {
            index = 3*(index - 1);
            vertices[index++] = (float)point.x;
            vertices[index++] = (float)point.y;
            vertices[index++] = (float)point.z;
        } catch (RuntimeException e) {
            Messages.debugMsg("Failed to set section vertex position", e);
            return false;
        }
        return true;
    }

    // accessors for use by the other mesh classes
    static int getVertexIndex(SectionPerformer performer, PAN_CtlPoint point) {
        // Appends the point and returns its 0-based slot, or -1 on failure.
        return performer.addVertex(point);
    }

    static boolean isValidEdge(SectionPerformer performer, int startId, int endId) {
        // Appends the pair and reports whether the buffer could hold it.
        return performer.addEdge(startId, endId);
    }

    static PAN_CtlPoint[] getTempPoints(SectionPerformer performer) {
        // The caller shares this scratch array with the performer, so its points may change on any
        // performer call.
        return performer.tempPoints;
    }

    static PAN_CtlPoint getVertex(SectionPerformer performer, int index, PAN_CtlPoint point) {
        // Same 1-based indexing as the private getVertex.
        return performer.getVertex(index, point);
    }

    static JVueMesh getMesh(SectionPerformer performer) {
        // Null once dispose has run.
        return performer.getMesh();
    }

    /**
     * The face attributes the loops record come from the mesh topology; null when it has none.
     */
    static MeshTopology getAttributeHistory(SectionPerformer performer) {
        return performer.getTopology();
    }

    static MeshTopology meshOf(SectionPerformer performer) {
        // Returns the same topology as getAttributeHistory.
        return performer.getTopology();
    }

    /**
     * An attribute switch in a loop starts one more section edge.
     */
    static void addHalt(SectionPerformer performer) {
        performer.openCount++;
    }

    static void skipHalt(SectionPerformer performer) {
        // Undoes one addHalt count; buildResult needs openCount to end at zero or below.
        performer.openCount--;
    }

    static boolean addSphereEdge(SectionPerformer performer, MeshTopology topo, int[] path, int faceId, PAN_CtlPoint planeNormal) {
        // The surface wrappers forward to the private fitters, which rewrite the path's end
        // vertices through setVertex and use tempPoints slots between 0 and 6.
        return performer.addSphereEdge(topo, path, faceId, planeNormal);
    }

    static boolean addCylinderEdge(SectionPerformer performer, MeshTopology topo, int[] path, int faceId, PAN_CtlPoint planeNormal) {
        return performer.addCylinderEdge(topo, path, faceId, planeNormal);
    }

    static boolean addConeEdge(SectionPerformer performer, MeshTopology topo, int[] path, int faceId, PAN_CtlPoint planeNormal) {
        return performer.addConeEdge(topo, path, faceId, planeNormal);
    }

    static boolean addTorusEdge(SectionPerformer performer, MeshTopology topo, int[] path, int faceId, PAN_CtlPoint planeNormal) {
        return performer.addTorusEdge(topo, path, faceId, planeNormal);
    }
}
