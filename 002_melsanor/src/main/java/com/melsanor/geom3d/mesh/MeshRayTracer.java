package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.Intersection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Intersects a ray with a triangle mesh by walking a uniform cell grid laid over the mesh bounds.
 * The walk stores per-call state (cell sizes, edgeHits) in fields, and scratch objects come from
 * the TraversalBuffers argument, so one buffer set must serve one call at a time.
 */
public class MeshRayTracer
{
    // Unit vectors used for slab clipping
    private static final PAN_CtlPoint UNIT_X = new PAN_CtlPoint(1.0, 0.0, 0.0);
    private static final PAN_CtlPoint UNIT_Y = new PAN_CtlPoint(0.0, 1.0, 0.0);
    private static final PAN_CtlPoint UNIT_Z = new PAN_CtlPoint(0.0, 0.0, 1.0);

    public static final int MAX_GRID_SIZE = 1000;

    private Geometry mesh;
    private CellGrid grid;
    private boolean prepared;

    // Per-traversal cached values (set by cacheCellSize()).
    private int gridSize;
    private double cellSizeX;
    private double cellSizeY;
    private double cellSizeZ;

    // Number of hits whose point lies outside the cell being tested.
    // These hits do not count toward the number of hits requested by the caller.
    private int edgeHits;

    // Shared bounds of the mesh.
    PAN_CtlRange bounds;

    /**
     * True when the mesh is a WireMesh. This selects delegate vertex numbering in toVertexIndex
     * and the boundary check for vertex hits.
     */
    private boolean isSpecialMesh;

    /**
     * Stores only the mesh and the WireMesh flag; bounds stay empty until initialize loads them.
     */
    public MeshRayTracer(Geometry m)
    {
        this.mesh = null;
        this.grid = null;
        this.prepared = false;
        this.gridSize = 0;
        this.cellSizeX = 0.0;
        this.cellSizeY = 0.0;
        this.cellSizeZ = 0.0;
        this.edgeHits = 0;
        this.bounds	= new PAN_CtlRange();

        this.mesh = m;
        isSpecialMesh = this.mesh instanceof WireMesh;
    }

    /**
     * prepared is left as is, so initialize keeps returning early and does not reload. intersect
     * then returns false through its null mesh check.
     */
    public void release()
    {
        this.mesh = null;
        this.grid = null;
    }

    /**
     * Prepares this ray tracer to intersect the mesh.
     */
    public synchronized boolean initialize(CellGrid gridVal)
    {
        // Once prepared, a later call keeps the first grid and bounds and ignores gridVal.
        if (this.prepared)
        {
            return true;
        }

        if (mesh == null)
        {
            this.prepared = false;
            return false;
        }

        // A null grid returns false with prepared still false, so a later call can retry.
        this.grid = gridVal;
        if (grid == null)
        {
            return false;
        }

        // Type 6 is the mesh adapter
        if (mesh.getType() == 6)
        {
            ((MeshAdapter)this.mesh).loadBounds(bounds, false);
        }
        else
        {
            mesh.loadBounds(bounds);
        }

        // All cell boxes below are derived as bounds.min + index * cellSize, so bounds must be
        // loaded before any traversal.
        this.prepared = true;
        return true;
    }

    /**
     * Copies grid dimensions into fields for the walk. A grid reporting itself invalid makes
     * intersect return false.
     */
    private boolean cacheCellSize()
    {
        if (!grid.isValid())
        {
            return false;
        }

        gridSize = grid.getGridSize();
        cellSizeX = grid.getCellSizeX();
        cellSizeY = grid.getCellSizeY();
        cellSizeZ = grid.getCellSizeZ();

        return true;
    }

    /**
     * Intersects the assigned mesh with a ray.
     * The list hitDistances should not be null.  If hitParams are requested,
     * this list will hold an Intersection for each hitDistance.
     */
    public synchronized boolean intersect(RayParams ray, List hitDistances, List hitParams, TraversalBuffers tb)
    {
        // Returns false only for bad input or setup: null list, unprepared tracer, null origin or
        // direction, invalid grid, or start or end cell not located. A ray that misses still
        // returns true and appends nothing. Results are appended to the caller's lists, which are
        // never cleared, in traversal order rather than sorted by t.
        if (hitDistances == null)
        {
            return false;
        }

        // Traversal products
        ArrayList hits = tb.faceHits;
        // Cleared before the remaining early returns, so faceHits never carries hits from an
        // earlier call.
        hits.clear();
        ArrayList params = null;
        if (hitParams != null)
        {
            params = tb.faceParams;
            params.clear();
        }

        if (!this.prepared || this.mesh == null)
        {
            return false;
        }

        PAN_CtlPoint origin = ray.origin;
        PAN_CtlPoint direction = ray.direction;
        double tMax = ray.tMax;
        boolean normalize = ray.normalize;
        int maxHits = ray.maxHits;

        if (origin == null || direction == null)
        {
            return false;
        }

        double normSave = -1.0;
        if (normalize)
        {
            // The caller's direction object is normalized in place and stays unit length after the
            // call. normSave keeps the original length for the check below.
            normSave = direction.norm();
            direction.normalize();
        }

        // Find the range [tmin, tmax] where the ray is inside the grid.

        if (this.bounds == null)
        {
            return false;
        }

        double[] range = tb.triRange;
        if (!clipToBounds(bounds, range, ray))
        {
            // Ray missed the grid boundaries
            return true;
        }

        // Skipped when the original direction was already unit length. If both entry and exit t
        // exceed the original length, the box lies past origin + original direction. Example:
        // direction (0,0,4) gives normSave 4, so a box entered at t = 5 is not traced.
        if (normalize
                && Math.abs(normSave - 1.0) > 1.0E-09d
                && range[0] > normSave
                && range[1] > normSave)
        {
            // Ray range not inside tMax
            return true;
        }

        if (!cacheCellSize())
        {
            return false;
        }

        // Visited marks for each polygon
        byte[] visited = tb.visited;
        // Sized one past the count so indices up to getPointCount() can be used directly.
        // toVertexIndex treats face indices as starting at 1.
        int numFaces = this.mesh.getPointCount() + 1;
        if (visited == null || visited.length < numFaces)
        {
            visited = new byte[numFaces];
            if (visited == null)
            {
                return false;
            }
            tb.visited = visited;
        }
        // Marks must start at zero on every call. A face listed in several cells is then tested at
        // most once per ray.
        Arrays.fill(visited, 0, numFaces, (byte)0);

        // Track edge hits
        edgeHits = 0;

        // The same cell count bounds all three indices.
        int mx = gridSize;

        // Compute tMin (start) and tMax (end) points of the ray within bounds
        PAN_CtlPoint startPoint = pointAt(range[0], ray);
        PAN_CtlPoint endPoint   = pointAt(range[1], ray);

        CellIndex startIndex = tb.cellA;
        if (!this.grid.locatePoint(startPoint, startIndex, true))
        {
            // Buggy clipping result
            return false;
        }

        CellIndex endIndex = tb.cellB;
        if (!this.grid.locatePoint(endPoint, endIndex, true))
        {
            // Buggy clipping result
            return false;
        }

        // Current position V(t) = start + t * direction
        int currentX = startIndex.x;
        int currentY = startIndex.y;
        int currentZ = startIndex.z;
        // tx, ty and tz are positions in cell units, so floor gives the cell index. Example:
        // bounds.min.x = 0, cellSizeX = 2 and start x = 5 give tx = 2.5, which is cell 2.
        double tx = (startPoint.x - bounds.min.x) / cellSizeX;
        double ty = (startPoint.y - bounds.min.y) / cellSizeY;
        double tz = (startPoint.z - bounds.min.z) / cellSizeZ;

        // Calculate multipliers for the grid sizes.  This will look just
        // like 3 case of dt * direction and lets us determine which
        // direction will step the fastest.  This will save us from having
        // to take 3 divisions inside the loop
        PAN_CtlPoint timeBasis = tb.stepDirection;
        if (Math.abs(direction.x / cellSizeX) >= Math.abs(direction.y / cellSizeY) &&
                Math.abs(direction.x / cellSizeX) >= Math.abs(direction.z / cellSizeZ))
        {
            // Example: direction (2,1,0) with unit cells picks x, and timeBasis becomes (1, 0.5,
            // 0). Each step then moves exactly one cell along x and half a cell along y.
            timeBasis.x = (direction.x > 0.0) ? 1.0 : -1.0;

            // Since timeBasis is 1 or -1, we can check the other components
            // against this one and scale appropriately.
            timeBasis.y = ((direction.y / cellSizeY) / (direction.x / cellSizeX)) * timeBasis.x;
            timeBasis.z = ((direction.z / cellSizeZ) / (direction.x / cellSizeX)) * timeBasis.x;
        }
        else if (Math.abs(direction.y / cellSizeY) >= Math.abs(direction.x / cellSizeX) &&
                Math.abs(direction.y / cellSizeY) >= Math.abs(direction.z / cellSizeZ))
        {
            timeBasis.y = (direction.y > 0.0) ? 1.0 : -1.0;

            timeBasis.x = ((direction.x / cellSizeX) / (direction.y / cellSizeY)) * timeBasis.y;
            timeBasis.z = ((direction.z / cellSizeZ) / (direction.y / cellSizeY)) * timeBasis.y;
        }
        else
        {
            timeBasis.z = (direction.z > 0.0) ? 1.0 : -1.0;

            timeBasis.x = ((direction.x / cellSizeX) / (direction.z / cellSizeZ)) * timeBasis.z;
            timeBasis.y = ((direction.y / cellSizeY) / (direction.z / cellSizeZ)) * timeBasis.z;
        }

        // Loop counter
        int loops = 0;

        // Maximum number of loops is the number of cells in the grid
        // This is not the actual maximum we should hit, since we compute those
        // above and begin with a range anyway, but it will catch infinite
        // loop bugs or poor precision cases
        int maxLoops = mx * mx * mx;

        ArrayList visitList = tb.pendingCells;
        visitList.clear();

        // previous starts equal to current, so the first collectCellsBetween call sees w = 0 and
        // adds nothing.
        int previousX = currentX;
        int previousY = currentY;
        int previousZ = currentZ;

        // Walk the cells while inside the grid
        while (currentX >= 0 && currentX < mx &&
                currentY >= 0 && currentY < mx &&
                currentZ >= 0 && currentZ < mx)
        {
            // A step can move diagonally and skip cells the ray clips; collectCellsBetween
            // supplies those cells.
            testCell(currentX, currentY, currentZ, hits, params, ray, tb);
            loops++;

            // Merge cells enclosed between the previous and current points,
            // so that we correctly capture close points near corner hits.
            if (collectCellsBetween(currentX, currentY, currentZ,
                    previousX, previousY, previousZ, visitList, ray, tb))
            {
                // These cells may already have been tested. Visited marks keep each face from
                // being counted twice.
                for (int i = 0; i < visitList.size(); i++)
                {
                    loops++;
                    CellIndex ci = (CellIndex)visitList.get(i);
                    testCell(ci.x, ci.y, ci.z, hits, params, ray, tb);
                }

                visitList.clear();
            }

            // Checked only after the bridging cells, so their hits count too. A whole cell is
            // always finished first, so the output can exceed maxHits.
            if (hits.size() - edgeHits >= maxHits)
            {
                // We found enough hits to satisfy caller's request
                break;
            }

            // Save the previous indices
            previousX = currentX;
            previousY = currentY;
            previousZ = currentZ;

            // Increment
            tx += timeBasis.x;
            ty += timeBasis.y;
            tz += timeBasis.z;

            // Cell containing the next step
            currentX = (int)Math.floor(tx);
            currentY = (int)Math.floor(ty);
            currentZ = (int)Math.floor(tz);

            // loops also counts bridging cells, so this cap is reached sooner on diagonal paths.
            if (loops > maxLoops)
            {
                // Safety check
                break;
            }
        }

        // Double-check end point, unless clipping exceeded user hit count
        if ((hits.size() - edgeHits) < maxHits)
        {
            // The stepped walk can leave the grid before entering the exit cell. That cell is
            // therefore tested here, bridged from the last walked cell.
            testCell(endIndex.x, endIndex.y, endIndex.z, hits, params, ray, tb);

            if (collectCellsBetween(endIndex.x, endIndex.y, endIndex.z,
                    previousX, previousY, previousZ, visitList, ray, tb))
            {
                for (int i = 0; i < visitList.size(); i++)
                {
                    loops++;
                    CellIndex ci = (CellIndex)visitList.get(i);
                    testCell(ci.x, ci.y, ci.z, hits, params, ray, tb);
                }

                visitList.clear();
            }
        }

        // Test the faces stored under cell index -1
        intersectAllFaces(hits, params, ray, tb);

        // Finalize output
        for (int i = 0; i < hits.size(); i++)
        {
            // Every hit is copied, even beyond maxHits. When parameters are requested, params
            // matches hits one to one, because testCell appends a Double for each Intersection.
            hitDistances.add(hits.get(i));
        }

        if (hitParams != null)
        {
            for (int i = 0; i < hits.size(); i++)
            {
                hitParams.add(params.get(i));
            }
        }

        return true;
    }

    /**
     * Slab clip against an axis-aligned box. The range starts at plus and minus Float.MAX_VALUE,
     * and each axis narrows it. The result is not clamped at t = 0; hits with negative t are
     * filtered per triangle.
     */
    private boolean clipToBounds(PAN_CtlRange bounds0, double[] range, RayParams ray)
    {
        range[0] = -3.402823466E38;
        range[1] = 3.402823466E38;
        clipSlab(bounds0.min, bounds0.max, MeshRayTracer.UNIT_X, range, ray);
        clipSlab(bounds0.min, bounds0.max, MeshRayTracer.UNIT_Y, range, ray);
        clipSlab(bounds0.min, bounds0.max, MeshRayTracer.UNIT_Z, range, ray);
        return range[0] <= range[1];
    }

    /**
     * Narrows range to the t values where the ray lies between the two planes of one axis. A
     * parallel ray outside the slab sets an inverted range, which later max/min updates never
     * repair, so clipToBounds reports a miss.
     */
    private boolean clipSlab(PAN_CtlPoint smin, PAN_CtlPoint smax, PAN_CtlPoint normal, double[] range, RayParams ray)
    {
        double d = normal.dot(ray.direction);
        if (Math.abs(d) < 1.0E-12d)
        {
            // Ray parallel - does origin lie between slab planes?
            PAN_CtlPoint prod1 = smin.linearCombination(1.0, ray.origin, -1.0);
            double dot1 = prod1.dot(normal);
            PAN_CtlPoint prod2 = smax.linearCombination(1.0, ray.origin, -1.0);
            double dot2 = prod2.dot(normal);
            // A positive product means the origin lies on the same side of both planes, outside
            // the slab. A zero product (origin on a plane) counts as inside.
            if (dot1 * dot2 > 0.0)
            {
                range[0] = 3.402823466E38;
                range[1] = -3.402823466E38;
                return false;
            }
            else
            {
                return true;
            }
        }

        PAN_CtlPoint prod3 = smin.linearCombination(1.0, ray.origin, -1.0);
        // Example for UNIT_X: origin x = 0, direction x = 2 and slab 4..10 give t1 = 2 and t2 = 5.
        double t1 = prod3.dot(normal) / d;
        PAN_CtlPoint prod4 = smax.linearCombination(1.0, ray.origin, -1.0);
        double t2 = prod4.dot(normal) / d;

        if (t1 < t2)
        {
            // Ray points in.  t1 enters start plane (tmin), t2 exits end plane (tmax)
            range[0] = Math.max(range[0], t1);
            range[1] = Math.min(range[1], t2);
        }
        else
        {
            // Ray points out.  t1 exits start plane (tmax), t2 enters the end plane (tmin)
            range[0] = Math.max(range[0], t2);
            range[1] = Math.min(range[1], t1);
        }

        return true;
    }

    /**
     * Tests every face in one cell's bin. The cell box is used only to flag hits lying outside it.
     * Returns whether any face reported a hit; hits with t < 0 are not appended.
     */
    private boolean testCell(int x, int y, int z, ArrayList hits, ArrayList params, RayParams ray, TraversalBuffers tb)
    {
        // Get the bin - if it's empty, return FALSE
        int ci = this.grid.cellIndexOf(x, y, z);
        int[] bin = this.grid.facesInCell(ci);
        if (bin == null || bin.length == 0)
        {
            return false;
        }
        PAN_CtlRange bounds0 = this.bounds;
        // Setup the bounding box
        PAN_CtlRange newMaxBoundingBox = tb.cellRange;
        // tb.cellRange is also overwritten by collectCellsBetween, which runs only between
        // testCell calls.
        newMaxBoundingBox.min.x = bounds0.min.x + x * cellSizeX;
        newMaxBoundingBox.min.y = bounds0.min.y + y * cellSizeY;
        newMaxBoundingBox.min.z = bounds0.min.z + z * cellSizeZ;
        newMaxBoundingBox.max.x = newMaxBoundingBox.min.x + cellSizeX;
        newMaxBoundingBox.max.y = newMaxBoundingBox.min.y + cellSizeY;
        newMaxBoundingBox.max.z = newMaxBoundingBox.min.z + cellSizeZ;

        boolean didIntersect = false;

        // Go through all the polygons in this bin
        double[] tList = new double[] { -1.0};

        ArrayList params0 = null;
        if (params != null)
        {
            params0 = tb.pendingHits;
            tb.pendingHits.clear();
        }

        for (int i = 0; i < bin.length; i++)
        {
            didIntersect |= testTriangle(bin[i], newMaxBoundingBox, tList, params0, ray, tb);

            if (tList[0] >= 0.0)
            {
                // Stuff the t and the hit into our arrays
                if (params != null)
                {
                    for (int k = 0; k < params0.size(); k++)
                    {
                        params.add(params0.get(k));
                        // One Double per Intersection keeps hits and params aligned index for
                        // index.
                        hits.add(new Double(tList[0]));
                    }
                    // Move on to the next triangle
                    params0.clear();
                }
                else
                {
                    // The list of hits returned just includes t
                    hits.add(new Double(tList[0]));
                }

                // Get ready for the next triangle
                tList[0] = -1.0;
            }
        }

        return didIntersect;
    }

    /**
     * Intersects the face plane, then runs a 2D point-in-triangle test. The face is marked visited
     * whether it is hit, missed, degenerate or parallel. On any hit, tList[0] is set to t even
     * when t < 0, but an Intersection is appended only for t >= 0.
     */
    private boolean testTriangle(int index, PAN_CtlRange boundingBox, double[] tList, ArrayList tuvList, RayParams ray, TraversalBuffers tb)
    {
        // This routine tests if the ray intersects the triangle at index, and if it does, then it
        // puts the t value where the intersection takes place in the passed array.

        // Has this triangle already been tested?
        byte[] visited = tb.visited;
        if (visited[index] != 0x00)
        {
            return false;
        }

        // Extract the triangle vertices
        PAN_CtlPoint[] triVerts = tb.triVerticesA;
        PAN_CtlPoint[] triNormals = tb.triVerticesB;
        mesh.getPolygon(index, triVerts, triNormals);

        // Calculate edge vectors and triangle normal
        PAN_CtlPoint edge1 = tb.edgeA;
        PAN_CtlPoint edge2 = tb.edgeB;
        edge1.setPoint(triVerts[0].x - triVerts[1].x,
                triVerts[0].y - triVerts[1].y,
                triVerts[0].z - triVerts[1].z);
        edge2.setPoint(triVerts[0].x - triVerts[2].x,
                triVerts[0].y - triVerts[2].y,
                triVerts[0].z - triVerts[2].z);
        PAN_CtlPoint norm = tb.faceNormal;
        // The normal is (v0 - v1) x (v0 - v2). Its length is twice the triangle area, so a
        // near-zero length means collinear vertices.
        edge1.cross(edge2, norm);

        // Check for degenerate triangle
        double normLength = norm.norm();
        if (normLength < 1.0E-12d)
        {
            visited[index] = 0x01;
            return false;
        }

        // Compute dot product of triangle normal and ray direction
        double dotVal = norm.dot(ray.direction);

        // Don't ray trace if ray and triangle are parellel
        if ((dotVal < 1.0E-12d && dotVal >= 0.0d) || (dotVal > -1.0E-12d && dotVal < 0.0d))
        {
            visited[index] = 0x01;
            return false;
        }

        // Compute the ray intersection parameter
        double edgeToOrigin0 = triVerts[0].x - ray.origin.x;
        double edgeToOrigin1 = triVerts[0].y - ray.origin.y;
        double edgeToOrigin2 = triVerts[0].z - ray.origin.z;
        // Solves the plane equation: t = ((v0 - origin) . n) / (n . d). Example: v0 = (0,0,5),
        // origin at zero, n = (0,0,1) and d = (0,0,1) give t = 5.
        double t = (edgeToOrigin0 * norm.x + edgeToOrigin1 * norm.y + edgeToOrigin2 * norm.z) / dotVal;
        // Tolerance for vertex and edge snapping: 1% of t when the direction was normalized,
        // otherwise ray.tMax.
        double editedTMax = (ray.normalize) ? (t * 0.01d) : ray.tMax;

        // Compute the intersection point
        PAN_CtlPoint intersect = pointAt(t, ray);

        boolean rayHitPoint = false;
        // A hit outside the box is still returned; it is only tallied in edgeHits so it does not
        // count toward maxHits.
        if (!boundingBox.contains(intersect))
        {
            rayHitPoint = true;
        }

        // Mark triangle visited
        visited[index] = 0x01;

        // Solve for the appropriate t values
        double normDot0 = norm.dot(norm);
        double rayDot0 = ray.direction.dot(ray.direction);
        double factor = dotVal * dotVal / (normDot0 * rayDot0);
        double epsLength2 = editedTMax * editedTMax / factor;

        // Calculate triangle vertices projected to the axis corresponding to the
        // maximum component of the normal
        PAN_CtlPoint newIntersect = tb.projected;
        PAN_CtlPoint[] projectedVert = tb.triVerticesC;

        // Dropping the axis where the normal is largest keeps the projected triangle's area
        // largest. Containment is preserved by the projection.
        if (Math.abs(norm.x) >= Math.abs(norm.y) && Math.abs(norm.x) >= Math.abs(norm.z))
        {
            // Project to z-y
            newIntersect.x = intersect.y;
            newIntersect.y = intersect.z;
            projectedVert[0].x = triVerts[0].y;
            projectedVert[0].y = triVerts[0].z;
            projectedVert[1].x = triVerts[1].y;
            projectedVert[1].y = triVerts[1].z;
            projectedVert[2].x = triVerts[2].y;
            projectedVert[2].y = triVerts[2].z;
        }
        else if (Math.abs(norm.y) >= Math.abs(norm.x) && Math.abs(norm.y) >= Math.abs(norm.z))
        {
            // Project to z-x
            newIntersect.x = intersect.x;
            newIntersect.y = intersect.z;
            projectedVert[0].x = triVerts[0].x;
            projectedVert[0].y = triVerts[0].z;
            projectedVert[1].x = triVerts[1].x;
            projectedVert[1].y = triVerts[1].z;
            projectedVert[2].x = triVerts[2].x;
            projectedVert[2].y = triVerts[2].z;
        }
        else
        {
            // Project to x-y
            newIntersect.x = intersect.x;
            newIntersect.y = intersect.y;
            projectedVert[0].x = triVerts[0].x;
            projectedVert[0].y = triVerts[0].y;
            projectedVert[1].x = triVerts[1].x;
            projectedVert[1].y = triVerts[1].y;
            projectedVert[2].x = triVerts[2].x;
            projectedVert[2].y = triVerts[2].y;
        }

        // Determine if triangle contains point
        int[] intersectResult = tb.hitClass;
        int[] intersectIndex = tb.hitEdge;

        // classifyPoint compares squared distances, so the tolerance is squared here.
        double eps2 = editedTMax * editedTMax;
        boolean didIntersect = classifyPoint(newIntersect, projectedVert, eps2, intersectResult, intersectIndex);
        if (didIntersect)
        {
            if (rayHitPoint)
            {
                // Hit lies outside the current cell
                edgeHits++;
            }

            tList[0] = t;

            if (tuvList != null && t >= 0.0)
            {
                Intersection hitPoint = new Intersection(t, intersect, index);
                tuvList.add(hitPoint);

                if (intersectResult[0] == 8)
                {
                    // Edge hit
                    hitPoint.setIndex(toVertexIndex(index, intersectIndex[0]));
                    hitPoint.setType(8);

                    // Snap the hit onto the edge
                    int intersectIndexEnd = (intersectIndex[0] < 2) ? intersectIndex[0] + 1 : 0;
                    PAN_CtlPoint edge = tb.scratchA;
                    edge.setPoint(triVerts[intersectIndexEnd].x - triVerts[intersectIndex[0]].x,
                            triVerts[intersectIndexEnd].y - triVerts[intersectIndex[0]].y,
                            triVerts[intersectIndexEnd].z - triVerts[intersectIndex[0]].z);

                    double dotProd = edge.dot(edge);
                    if (dotProd > 1.0E-12d)
                    {
                        PAN_CtlPoint offset = tb.scratchB;
                        offset.setPoint(intersect.x - triVerts[intersectIndex[0]].x,
                                intersect.y - triVerts[intersectIndex[0]].y,
                                intersect.z - triVerts[intersectIndex[0]].z);

                        double dotProduct2 = offset.dot(edge);

                        // The point is replaced by its closest point on the edge line. Example:
                        // squared edge length 16 and projection 4 give 0.25, a quarter of the way
                        // along the edge.
                        double percLength = dotProduct2 / dotProd;

                        PAN_CtlPoint newHitPoint = tb.scratchC;
                        newHitPoint.setPoint(triVerts[intersectIndex[0]].x + edge.x * percLength,
                                triVerts[intersectIndex[0]].y + edge.y * percLength,
                                triVerts[intersectIndex[0]].z + edge.z * percLength);
                        hitPoint.setPoint(newHitPoint);
                    }
                    else
                    {
                        hitPoint.setPoint(intersect);
                    }
                }
                else if (intersectResult[0] == 9)
                {
                    int pindex = mesh.getVertexIndexA(index, intersectIndex[0]);
                    // isOnBoundary takes pindex - 1. For a WireMesh, only a boundary vertex is
                    // reported as a vertex hit.
                    if (isSpecialMesh && !((WireMesh)mesh).isOnBoundary(pindex - 1))
                    {
                        // Vtx on wire, but not on boundary: return intersection on triangle
                        hitPoint.setIndex(toVertexIndex(index, intersectIndex[0]));
                        hitPoint.setType(8);

                        hitPoint.setPoint(triVerts[intersectIndex[0]]);
                    }
                    else
                    {
                        // Normal Vtx hit
                        hitPoint.setIndex(pindex);
                        hitPoint.setType(9);

                        hitPoint.setPoint(triVerts[intersectIndex[0]]);
                    }
                }
                else
                {
                    // Face hit
                    hitPoint.setIndex(index);
                    hitPoint.setType(7);

                    hitPoint.setPoint(intersect);
                }
            }
        }

        return didIntersect;
    }

    /**
     * Allocates a new point on each call.
     */
    private PAN_CtlPoint pointAt(double t, RayParams ray)
    {
        // Returns a point along a ray given t
        double x = ray.origin.x + ray.direction.x * t;
        double y = ray.origin.y + ray.direction.y * t;
        double z = ray.origin.z + ray.direction.z * t;

        return new PAN_CtlPoint(x, y, z);
    }

    // Hit classes: 7 = inside the face, 8 = on an edge, 9 = at a vertex
    private boolean classifyPoint(PAN_CtlPoint pnt, PAN_CtlPoint[] polyPoints, double eps2, int[] intersectResult, int[] intersectIndex)
    {
        // First check to see if the point lies within eps of a vertex, or on an edge
        for (int i = 0; i < 3; i++)
        {
            // Order of precedence: vertex proximity, then edge proximity, then interior, with the
            // first match in vertex order returned. intersectIndex holds the vertex for class 9,
            // the edge's start vertex for 8, and is left unchanged for 7.
            if (i == 0)
            {
                // Check vertex 0
                PAN_CtlPoint dist = pnt.linearCombination(1.0, polyPoints[i], -1.0);
                double dist0 = dist.dot(dist);
                if (dist0 <= eps2)
                {
                    // Near vertex 0
                    intersectResult[0] = 9;
                    intersectIndex[0] = i;
                    return true;
                }
            }

            if (i < 2)
            {
                // Check vertex i + 1
                PAN_CtlPoint dist = pnt.linearCombination(1.0, polyPoints[i + 1], -1.0);
                double dist0 = dist.dot(dist);
                if (dist0 <= eps2)
                {
                    // Near vertex i + 1
                    intersectResult[0] = 9;
                    intersectIndex[0] = i + 1;
                    return true;
                }
            }

            // Get the line segment
            int vertex2 = (i < 2) ? i + 1 : 0;
            PAN_CtlPoint lineSeg = polyPoints[vertex2].linearCombination(1.0, polyPoints[i], -1.0);

            double dot = lineSeg.dot(lineSeg);
            if (dot < 1.0E-12d)
            {
                // Nearly zero line segment
                continue;
            }

            PAN_CtlPoint inpoint = pnt.linearCombination(1.0, polyPoints[i], -1.0);
            // Find the t for the projection onto the segment (t differs from ray)
            double t = inpoint.dot(lineSeg) / dot;

            if (t < 0.0 || t > 1.0)
            {
                // Cannot intersect line segment.  The value of t is the percent of
                // the line segment
                continue;
            }

            // Find the actual point on the segment that is closest
            PAN_CtlPoint test = polyPoints[i].linearCombination(1.0, lineSeg, t);
            // Find the distance to the actual point
            PAN_CtlPoint distPnt = test.linearCombination(1.0, pnt, -1.0);
            double distance = distPnt.dot(distPnt);
            if (distance < eps2)
            {
                // Near line segment
                intersectResult[0] = 8;
                intersectIndex[0] = i;
                return true;
            }
        }

        // Count the crossings of the line segments
        int count = 0;

        // Check all of the line segments
        for (int i = 0; i < 3; i++)
        {
            // Parity test along a ray from the point toward +y. When an edge's end vertex shares
            // the point's x within 1e-12 and lies above it, that case is handled here and the next
            // edge is skipped. A crossing through a shared vertex is then not counted twice.
            int vertex2 = (i < 2) ? i + 1 : 0;

            if ((polyPoints[vertex2].x - pnt.x < 1.0E-12d && polyPoints[vertex2].x - pnt.x >= 0.0d)
                    || (polyPoints[vertex2].x - pnt.x > -1.0E-12d && polyPoints[vertex2].x - pnt.x < 0.0d))
            {
                // Point and edge endpoint are effectively on the same x
                if (polyPoints[vertex2].y >= pnt.y)
                {
                    if (vertex2 != 0)
                    {
                        count++;
                    }

                    // On cusp, so skip the next edge
                    i++;

                    continue;
                }
            }

            count += edgeCrossesRay(polyPoints[i], polyPoints[vertex2], pnt) ? 1 : 0;
        }

        // Odd number of crossings indicates interior point
        if (count % 2 == 0)
        {
            // Ray did not terminate inside the triangle
            return false;
        }

        intersectResult[0] = 7;
        return true;
    }

    private boolean edgeCrossesRay(PAN_CtlPoint polyPoint0, PAN_CtlPoint polyPoint1, PAN_CtlPoint point)
    {
        // Returns TRUE if the passed line segment intersects the ray from the point
        // towards positive y

        if (polyPoint0.x - polyPoint1.x < 1.0E-12d && polyPoint0.x - polyPoint1.x >= 0.0d || polyPoint0.x - polyPoint1.x > -1.0E-12d && polyPoint0.x - polyPoint1.x < 0.0d)
        {
            // In or near nearly vertical segment - never counts
            return false;
        }

        // The near-vertical rejection above keeps polyPoint1.x - polyPoint0.x at least 1e-12 in
        // size, so the interpolation below never divides by zero.
        if (point.x < Math.min(polyPoint0.x, polyPoint1.x) || point.x > Math.max(polyPoint0.x, polyPoint1.x))
        {
            // No possible crossing
            return false;
        }

        // Segment y at the point's x
        double y0 = polyPoint0.y + (polyPoint1.y - polyPoint0.y) * (point.x - polyPoint0.x) / (polyPoint1.x - polyPoint0.x);

        // Compare y
        if (y0 < point.y)
        {
            return false;
        }

        // A segment exactly at the point's y counts as a crossing.
        return true;
    }

    /**
     * Adds every cell in the index box spanned by previous and current (both excluded) whose box
     * the ray passes through. Example: previous (2,3,0) and current (3,4,0) give w = 2 and
     * candidates (2,4,0) and (3,3,0).
     */
    private boolean collectCellsBetween(int currentX, int currentY, int currentZ,
                                        int previousX, int previousY, int previousZ,
										List visitList, RayParams ray, TraversalBuffers tb)
    {
        // Gather any boxes enclosed between the previous and current cells.
        // This prevents an even, corner-hit ray from skipping any cells

        // Figure out the current range of checking indices
        int w = Math.abs(currentX - previousX) + Math.abs(currentY - previousY) + Math.abs(currentZ - previousZ);

        if (w < 2)
        {
            // Adjacent indices should have already been tested
            return false;
        }

        int lowerX = 0;
        int lowerY = 0;
        int lowerZ = 0;
        int upperX = 0;
        int upperY = 0;
        int upperZ = 0;

        if (currentX < previousX)
        {
            lowerX = currentX;
            upperX = previousX;
        }
        else
        {
            lowerX = previousX;
            upperX = currentX;
        }

        if (currentY < previousY)
        {
            lowerY = currentY;
            upperY = previousY;
        }
        else
        {
            lowerY = previousY;
            upperY = currentY;
        }

        if (currentZ < previousZ)
        {
            lowerZ = currentZ;
            upperZ = previousZ;
        }
        else
        {
            lowerZ = previousZ;
            upperZ = currentZ;
        }

        // Iterate through the range and add an interior hit box
        PAN_CtlRange bounds0 = this.bounds;
        for (int x = lowerX; x <= upperX; x++)
        {
            for (int y = lowerY; y <= upperY; y++)
            {
                for (int z = lowerZ; z <= upperZ; z++)
                {
                    if ((x == currentX && y == currentY && z == currentZ)
                            || (x == previousX && y == previousY && z == previousZ))
                    {
                        // Skip the points we have already tested
                        continue;
                    }

                    // Calculate the new box test bounds
                    PAN_CtlRange maxBoxTestBounds = tb.cellRange;
                    maxBoxTestBounds.min.x = bounds0.min.x + x * cellSizeX;
                    maxBoxTestBounds.min.y = bounds0.min.y + y * cellSizeY;
                    maxBoxTestBounds.min.z = bounds0.min.z + z * cellSizeZ;

                    maxBoxTestBounds.max.x = maxBoxTestBounds.min.x + cellSizeX;
                    maxBoxTestBounds.max.y = maxBoxTestBounds.min.y + cellSizeY;
                    maxBoxTestBounds.max.z = maxBoxTestBounds.min.z + cellSizeZ;

                    // Reuses tb.triRange, which intersect has already consumed for its start and
                    // end points.
                    double[] dist = tb.triRange;
                    if (clipToBounds(maxBoxTestBounds, dist, ray))
                    {
                        // Found an inner point hit - just add the point idx.
                        // This does not guarantee we didn't already look at
                        // the cell, but minimizes complexity of setup
                        CellIndex bi = new CellIndex(x, y, z);
                        visitList.add(bi);
                    }
                }
            }
        }

        return (visitList.size() > 0);
    }

    private boolean intersectAllFaces(List hits, List params, RayParams ray, TraversalBuffers tb)
    {
        // Faces in bin -1 are tested after the walk regardless of maxHits, with each face's own
        // box as the containment box. Visited marks are shared with the walk. An empty bin returns
        // true.
        boolean didIntersect = false;
        PAN_CtlRange bbox = new PAN_CtlRange();

        ArrayList params0 = null;
        if (params != null)
        {
            params0 = tb.pendingHits;
            tb.pendingHits.clear();
        }

        double[] dist = new double[] { -1.0};
        int[] bin = this.grid.facesInCell(-1);
        if (bin == null || bin.length == 0)
        {
            return true;
        }
        for (int i = 0; i < bin.length; i++)
        {
            int face = bin[i];
            // With null arrays, loadFaceBounds allocates its own vertex storage for each face.
            loadFaceBounds(this.mesh, face, bbox, null, null);

            didIntersect |= testTriangle(face, bbox, dist, params0, ray, tb);

            if (dist[0] >= 0.0)
            {
                // Stuff the t and the hit into our arrays
                if (params != null)
                {
                    for (int j = 0; j < params0.size(); j++)
                    {
                        params.add(params0.get(j));
                        hits.add(new Double(dist[0]));
                    }

                    // Move on to the next triangle
                    params0.clear();
                }
                else
                {
                    // The list of hits returned just includes t
                    hits.add(new Double(dist[0]));
                }

                // Get ready for the next triangle
                dist[0] = -1.0;
            }
        }

        return didIntersect;
    }

    /**
     * Maps a face-local corner idx (0..2) to a vertex number. A WireMesh uses its delegate's
     * numbering; otherwise each 1-based face owns three consecutive numbers. Example: face 2,
     * corner 1 gives 1 + 1 + 3 = 5.
     */
    final int toVertexIndex(int fidx, int idx)
    {
        if (isSpecialMesh)
        {
            return mesh.getDelegate().vertexIndex(fidx, idx);
        }
        else
        {
            return 1 + idx + 3 * (fidx - 1);
        }
    }

    /**
     * Sets bounds to the box of the face's three vertices. Returns false only when bounds is null.
     */
    private boolean loadFaceBounds(Geometry geometry, int index, PAN_CtlRange bounds, PAN_CtlPoint[] vertices, PAN_CtlPoint[] normals)
    {
        if (bounds == null)
        {
            return false;
        }

        if (vertices == null)
        {
            vertices = new PAN_CtlPoint[3];
        }

        if (normals == null)
        {
            normals = new PAN_CtlPoint[3];
        }

        geometry.getPolygon(index, vertices, normals);

        bounds.setRange(vertices[0], vertices[0]);
        bounds.add(vertices[1]);
        bounds.add(vertices[2]);

        return true;
    }
}
