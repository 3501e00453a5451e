package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.IntersectionHit;
import com.melsanor.geom3d.MeshSolid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ray tracer for ray/mesh intersection operations.
 */
public class RayGridIntersector
{
    private static final PAN_CtlPoint xAxis = new PAN_CtlPoint(1.0, 0.0, 0.0);
    private static final PAN_CtlPoint yAxis = new PAN_CtlPoint(0.0, 1.0, 0.0);
    private static final PAN_CtlPoint zAxis = new PAN_CtlPoint(0.0, 0.0, 1.0);

    public static final int MAX_STEPS = 1000;
    
    private MeshSolid mesh = null;

    private SpatialGrid grid = null;
    private boolean ready = false;
    private int gridResolution = 0;
    private double cellSizeX  = 0;
    private double cellSizeY  = 0;
    private double cellSizeZ  = 0;
    private int hitCount = 0;

    PAN_CtlRange bounds = new PAN_CtlRange();

    public RayGridIntersector(MeshSolid mesh)
    {
        this.mesh = mesh;
    }
    
    public void release()
    {
        this.mesh = null;
        this.grid = null;
    }
    
    public synchronized boolean prepare(SpatialGrid grid)
    {
        // Preparing is done once; later calls return true without looking at the grid argument
        // again.
        if (this.ready) {
            return true;
        }
        if(this.mesh == null){
            this.ready = false;
            return false;
        }
        
        this.grid = grid;
        if (this.grid == null)
            return false;
            
        // Meshes of this type compute their range directly; other meshes report it through
        // getRange. The range is kept and reused for every later trace.
        if(mesh.getType() == 6){
            // compute the range once and save it for future processing
            ((MeshElementBase)this.mesh).computeRange(bounds, false);
        }
        else{
            this.mesh.getRange(this.bounds); 
        }
        
        this.ready = true;

        return true;
    }

    private boolean loadGridDimensions()
    {
        // The grid is built on first use, and the cell sizes are read only after the build
        // succeeds.
        if (!this.grid.build())
            return false;

        // get cell dimensions
        this.gridResolution = grid.getResolution();
        this.cellSizeX = grid.getCellSizeX();
        this.cellSizeY = grid.getCellSizeY();
        this.cellSizeZ = grid.getCellSizeZ();

        return true;
    }

    public synchronized boolean traceRay(Ray ray,
                                         List hits,
                                         List distances,
                                         IntersectionResult buffers)
    {
        if (hits == null) {
            return false;
        }

        // clear results buffer
        ArrayList hitBuffer = buffers.results;
        hitBuffer.clear();

        // clear detail buffer only if it exists
        ArrayList distanceBuffer = null;
        if (distances != null) {
            distanceBuffer = buffers.details;
            distanceBuffer.clear();
        }

        // must be prepared
        if( !this.ready || this.mesh == null ){
            return false;
        }

        // initialize Ray members
        PAN_CtlPoint startPoint = ray.origin;
        PAN_CtlPoint direction = ray.direction;
        double maxDistance = ray.tolerance;
        boolean normalizedRay = ray.normalize;
        int maxHitTriangles = ray.maxHits;

        // initialize intermediate variables
        double savedRayLength = -1.0;

        // check parameter
        if (startPoint == null || direction == null) {
            return false;
        }

        // normalize direction if requested
        if (normalizedRay) {
            savedRayLength = direction.norm();
            direction.normalize();
        }

        // More validation conditions
        if (this.bounds == null) {
            return false;
        }


        // compute ray clipping extents
        double[] dist = buffers.clipRange;
        // A ray that misses the mesh bounds is a valid query with no hits, so this returns true
        // with empty lists.
        if (!clipRayToBounds(this.bounds, dist, ray)) {
            return true;
        }


        // early exit if hit beyond max hit distance
        if (normalizedRay && Math.abs(savedRayLength - 1.0) > 1.0e-9) {
            if (dist[0] > savedRayLength && dist[1] > savedRayLength) {
                return true;
            }
        }

        // create grid if necessary
        if (!this.grid.isBuilt()) {

            // We should be able to load grid at this point
            // or else something has gone wrong
            if(!loadGridDimensions()){
                return false;
            }
        }

        // allocate intersected triangle flag array
        byte[] hitTriangles = buffers.visited;
        // One flag per triangle plus one spare slot; the array is reused across calls and only
        // grown, never shrunk.
        int saveHitTriangles = mesh.getTriangleCount() + 1;

        if (hitTriangles == null || hitTriangles.length < saveHitTriangles) {

            // allocate flag array
            hitTriangles = new byte[saveHitTriangles];

            // failed to allocate memory
            if (hitTriangles == null) {
                return false;
            }

            // store flag array
            buffers.visited = hitTriangles;
        }

        // clear all flags
        Arrays.fill(hitTriangles, 0, saveHitTriangles, (byte) 0);

        // clear hit count
        this.hitCount = 0;

        // setup grid traversal variables
        int gridResolution = this.gridResolution;

        PAN_CtlPoint traceStart = pointAt(dist[0], ray);
        PAN_CtlPoint traceEnd = pointAt(dist[1], ray);
        CellIndex cell = buffers.startCell;

        // Both ends of the clipped segment must map to a grid cell; the true flag is passed for
        // both, and a failure ends the trace with false.
        if (!grid.locateCell(traceStart, cell, (true)))
            return false;
        int cellX = cell.x;
        int cellY = cell.y;
        int cellZ = cell.z;

        CellIndex lastCell = buffers.endCell;
        if (!grid.locateCell(traceEnd, lastCell, (true)))
            return false;
        int endCellX = lastCell.x;
        int endCellY = lastCell.y;
        int endCellZ = lastCell.z;

        // Positions are kept in fractional cell units measured from the bounds minimum, so
        // flooring them gives the cell index; a point 3.5 units past min.x with cellSizeX 2 gives
        // 1.75, which is cell 1.
        double nextCellX = (traceStart.x - bounds.min.x) / this.cellSizeX;
        double nextCellY = (traceStart.y - bounds.min.y) / this.cellSizeY;
        double nextCellZ = (traceStart.z - bounds.min.z) / this.cellSizeZ;

        int prevCellX = 0;
        int prevCellY = 0;
        int prevCellZ = 0;
        int prevCellLeg = 0;

        PAN_CtlPoint legVector = buffers.step;

        // The leg vector moves one full cell along the axis where the ray crosses cells fastest,
        // and scales the other two axes to match; for example, with cell sizes 2,1,1 and direction
        // (4,1,0), x gives 2 cells per unit and y gives 1, so the leg is (1, 0.5, 0).
        if (Math.abs(direction.x / this.cellSizeX) >= Math.abs(direction.y / this.cellSizeY) &&
                Math.abs(direction.x / this.cellSizeX) >= Math.abs(direction.z / this.cellSizeZ)) {

            legVector.x = direction.x > 0 ? 1.0 : -1.0;
            legVector.y = ((direction.y / this.cellSizeY) / (direction.x / this.cellSizeX)) * legVector.x;
            legVector.z = ((direction.z / this.cellSizeZ) / (direction.x / this.cellSizeX)) * legVector.x;
        } else if (Math.abs(direction.y / this.cellSizeY) >= Math.abs(direction.x / this.cellSizeX) &&
                Math.abs(direction.y / this.cellSizeY) >= Math.abs(direction.z / this.cellSizeZ)) {

            legVector.y = direction.y > 0 ? 1.0 : -1.0;
            legVector.x = ((direction.x / this.cellSizeX) / (direction.y / this.cellSizeY)) * legVector.y;
            legVector.z = ((direction.z / this.cellSizeZ) / (direction.y / this.cellSizeY)) * legVector.y;
        } else {

            legVector.z = direction.z > 0 ? 1.0 : -1.0;
            legVector.x = ((direction.x / this.cellSizeX) / (direction.z / this.cellSizeZ)) * legVector.z;
            legVector.y = ((direction.y / this.cellSizeY) / (direction.z / this.cellSizeZ)) * legVector.z;
        }

        int hitCellCount = 0;

        // Limit on visited cells as resolution cubed; with resolution 10 the walk stops after more
        // than 1000 visits even if rounding keeps it inside the grid.
        int maxStepCount = gridResolution * gridResolution * gridResolution;


        ArrayList neighbors = buffers.neighbors;
        neighbors.clear();
        prevCellX = cellX;
        prevCellY = cellY;
        prevCellZ = cellZ;
        // traverse the grid cell by cell checking for intersections
        // in each cell.  The cells are visited sequentially as indicated
        // by the cellX, cellY and cellZ variables
        while (cellX >= 0 && cellX < gridResolution &&
                cellY >= 0 && cellY < gridResolution &&
                cellZ >= 0 && cellZ < gridResolution) {

            // visit cell
            visitCell(cellX, cellY, cellZ, hitBuffer, distanceBuffer, ray, buffers);

            // count steps
            hitCellCount++;

            // find neighbors and store them in buffer
            boolean hasNeighbors = collectNeighbors(cellX, cellY, cellZ, prevCellX, prevCellY, prevCellZ, neighbors, ray, buffers);

            if (hasNeighbors) {
                for (int i = 0; i < neighbors.size(); i++) {
                    hitCellCount++;
                    CellIndex neighborCell = (CellIndex) neighbors.get(i);
                    visitCell(neighborCell.x, neighborCell.y, neighborCell.z, hitBuffer, distanceBuffer, ray, buffers);
                }
                neighbors.clear();
            }

            // quit the loop if all hits have been found
            if (hitBuffer.size() - this.hitCount >= maxHitTriangles) {
                break;
            }

            // advance cellX, cellY and cellZ to the next cell along the ray
            prevCellX = cellX;
            prevCellY = cellY;
            prevCellZ = cellZ;

            nextCellX += legVector.x;
            nextCellY += legVector.y;
            nextCellZ += legVector.z;

            cellX = (int) Math.floor(nextCellX);
            cellY = (int) Math.floor(nextCellY);
            cellZ = (int) Math.floor(nextCellZ);

            // The cell traversal can get stuck due to rounding errors
            // so we look at the number of cell traversed and force an
            // exit if we see that the loop has gone on too long
            if (hitCellCount > maxStepCount) {
                break;
            }
        }


        // if we've got fewer than expected hits keep looking
        if (hitBuffer.size() - this.hitCount < maxHitTriangles) {


            // check the cell containing the point where ray clipping says we leave the mesh volume
            visitCell(endCellX, endCellY, endCellZ, hitBuffer, distanceBuffer, ray, buffers);

            // check neighbors of the end cell as well
            boolean hasNeighbors = collectNeighbors(endCellX, endCellY, endCellZ,
                    prevCellX, prevCellY, prevCellZ,
                    neighbors, ray, buffers);

            if (hasNeighbors) {
                for (int i = 0; i < neighbors.size(); i++) {
                    hitCellCount++;
                    CellIndex neighborCell = (CellIndex) neighbors.get(i);
                    visitCell(neighborCell.x, neighborCell.y, neighborCell.z, hitBuffer, distanceBuffer, ray, buffers);
                }
                neighbors.clear();
            }
        }


        // also test the triangles the grid keeps outside its cells
        intersectGrid(hitBuffer, distanceBuffer, ray, buffers);

        // copy hit buffer to caller's list
        for (int i = 0; i < hitBuffer.size(); i++) {
            hits.add(hitBuffer.get(i));
        }

        // copy detail buffer to caller's list
        if (distances != null) {
            for (int i = 0; i < hitBuffer.size(); i++) {
                distances.add(distanceBuffer.get(i));
            }
        }
        return true;
    }


    /**
     * Determines the segment of a ray which intersects a bounding box.  The returned
     * distances are measured from the ray origin.  If the ray does not penetrate
     * the box, this method will return false.
     *
     * @param bounds the bounding box to which ray is clipped
     * @param dist upon return, contains the nearest and farthest distances to the box
     * @param ray the ray which is to be clipped
     *
     * @return true if portion of ray penetrates box
     */
    private boolean clipRayToBounds(PAN_CtlRange bounds, double[] dist, Ray ray)
    {
        // The entry and exit distances start at the widest float range, so each slab can only
        // narrow them.
        dist[0] = -3.402823466E38;
        dist[1] = 3.402823466E38;

        clipSlab(bounds.min, bounds.max, xAxis, dist, ray);
        clipSlab(bounds.min, bounds.max, yAxis, dist, ray);
        clipSlab(bounds.min, bounds.max, zAxis, dist, ray);

        // The ray meets the box only while the entry distance stays at or below the exit distance
        // after all three slabs.
        return dist[0] <= dist[1];
    }


    private boolean clipSlab(PAN_CtlPoint boundsMin,
                             PAN_CtlPoint boundsMax,
                             PAN_CtlPoint slabNormal,
                             double[] dist,
                             Ray ray)
    {
        // compute direction of ray relative to slab
        double rayDirRelSlab =
                slabNormal.dot(ray.direction);

        // distance of ray to both sides of the slab
        if (Math.abs(rayDirRelSlab) < 1e-12) {
            // parallel ray
            if (boundsMin.linearCombination(1.0, ray.origin, -1.0).dot(slabNormal)
                    * boundsMax.linearCombination(1.0, ray.origin, -1.0).dot(slabNormal) > 0.0) {
                // ray is not inside slab
                dist[0] = 3.402823466E38;
                dist[1] = -3.402823466E38;

                return false;
            }
            else {
                // ray is inside slab
                return true;
            }
        }

        double t0 =
                (boundsMin.linearCombination(1.0, ray.origin, -1.0).dot(slabNormal)) / rayDirRelSlab;
        double t1 =
                (boundsMax.linearCombination(1.0, ray.origin, -1.0).dot(slabNormal)) / rayDirRelSlab;

        // Dividing by a negative direction component swaps which plane is entered first, so the
        // smaller value is the entry distance.
        if (t0 < t1) {
            // min value corresponds to entry distance
            dist[0] = Math.max(dist[0], t0);
            dist[1] = Math.min(dist[1], t1);
        } else {
            dist[0] = Math.max(dist[0], t1);
            dist[1] = Math.min(dist[1], t0);
        }
        return true;
    }

    private boolean visitCell(int cellX,
                              int cellY,
                              int cellZ,
                              ArrayList hitBuffer,
                              ArrayList distanceBuffer,
                              Ray ray,
                              IntersectionResult buffers)
    {

        // get triangles in cell
        int cellIndex = grid.getCellIndex(cellX, cellY, cellZ);
        IntList triangleIndices = grid.getCell(cellIndex);
        if (triangleIndices == null) {
            return false;
        }

        // get cell extents
        PAN_CtlRange bounds = this.bounds;

        PAN_CtlRange cellBounds = buffers.cellRange;

        // Cell bounds come from the grid origin plus whole multiples of the cell size; cell 2 with
        // size 0.5 starts 1.0 past the minimum.
        cellBounds.min.x = bounds.min.x + cellX * this.cellSizeX;
        cellBounds.min.y = bounds.min.y + cellY * this.cellSizeY;
        cellBounds.min.z = bounds.min.z + cellZ * this.cellSizeZ;

        cellBounds.max.x = cellBounds.min.x + this.cellSizeX;
        cellBounds.max.y = cellBounds.min.y + this.cellSizeY;
        cellBounds.max.z = cellBounds.min.z + this.cellSizeZ;


        boolean hit = false;
        double[] intersection = {-1.0};

        ArrayList distances = null;
        if (distanceBuffer != null) {
            distances = buffers.cellDetails;
            distances.clear();
        }
        // check triangles for intersection
        for (int i = 0; i < triangleIndices.size(); i++) {

            // The triangle may already be marked from another cell; then nothing is recorded and
            // intersection stays negative.
            hit |= intersectTriangle(
                    triangleIndices.get(i),
                    cellBounds,
                    intersection,
                    distances,
                    ray, buffers);

            if (intersection[0] < 0.0) {
                if (distances != null) {
                    distances.clear();
                }
                continue;
            }

            // With details requested, one distance is added per detail hit, so the hit list and
            // detail list stay the same length and index-aligned.
            if (distanceBuffer != null) {
                for (int j = 0; j < distances.size(); j++) {
                    distanceBuffer.add(distances.get(j));
                    hitBuffer.add(new Double(intersection[0]));
                }

                distances.clear();
            } else {
                hitBuffer.add(new Double(intersection[0]));
            }

            // Reset so the next triangle is not taken as a hit when its test returns early.
            intersection[0] = -1;
        }

        return hit;
    }

    private boolean intersectTriangle(int triangleIndex,
                                      PAN_CtlRange cellBounds,
                                      double[] intersection,
                                      ArrayList distances,
                                      Ray ray, IntersectionResult buffers)
    {
        // check whether triangle has already been checked
        if (buffers.visited[triangleIndex] != 0) {
            return false;
        }

        PAN_CtlPoint[] vertices = buffers.vertices;

        this.mesh.getTriangle(triangleIndex, vertices, buffers.normals);

        // compute triangle normal
        PAN_CtlPoint edgeAB = buffers.edge1;
        PAN_CtlPoint edgeBC = buffers.edge2;
        // The normal is the cross product of two edges from vertex 0; it is not unit length, and
        // its length is twice the triangle area.
        edgeAB.setPoint(vertices[0].x - vertices[1].x, vertices[0].y - vertices[1].y, vertices[0].z - vertices[1].z);
        edgeBC.setPoint(vertices[0].x - vertices[2].x, vertices[0].y - vertices[2].y, vertices[0].z - vertices[2].z);
        PAN_CtlPoint normal = buffers.normal;
        edgeAB.cross(edgeBC, normal);

        // check for degenerate triangle
        if (normal.norm() < 1e-12) {
            // mark triangle as having been checked to avoid duplicate
            // checks later on
            buffers.visited[triangleIndex] = 1;
            return false;
        }

        // check for parallel triangle and ray
        double normalDotRay = normal.dot(ray.direction);

        // A normal almost perpendicular to the ray within 1e-12 on either side means the ray is
        // parallel to the plane, so there is no single hit distance.
        if ((normalDotRay < 1e-12 && normalDotRay >= 0.0) ||
                (normalDotRay > -1e-12 && normalDotRay < 0.0)) {
            // mark triangle as having been checked
            buffers.visited[triangleIndex] = 1;
            return false;
        }

        // Distance along the ray to the triangle plane; it is in units of the direction length, so
        // it is a true distance only for a unit direction.
        double rayDist = ((vertices[0].x - ray.origin.x) * normal.x +
                (vertices[0].y - ray.origin.y) * normal.y +
                (vertices[0].z - ray.origin.z) * normal.z) / normalDotRay;

        // hit tolerance: relative to the hit distance for normalized rays,
        // otherwise the ray's own value
        double rayBackupDistance = 0.0;
        if (ray.normalize) {
            // For normalized rays the snap tolerance is 1% of the hit distance, so a hit at
            // distance 50 snaps within 0.5.
            rayBackupDistance = rayDist * 0.01;
        } else {
            rayBackupDistance = ray.tolerance;
        }

        PAN_CtlPoint hitPoint = pointAt(rayDist, ray);

        // check bounds
        boolean outsideCell = false;
        if (!cellBounds.contains(hitPoint)) {
            outsideCell = true;
        }

        // mark triangle as having been checked
        buffers.visited[triangleIndex] = 1;

        double squaredTR = normal.dot(normal);
        squaredTR = rayBackupDistance * rayBackupDistance
                / (normalDotRay * normalDotRay / (normal.dot(normal) * ray.direction.dot(ray.direction)));

        // project onto coordinate axis where normal is dominant
        PAN_CtlPoint hitProjection = buffers.projectedHit;
        PAN_CtlPoint[] triangleProjection = buffers.projectedVertices;

        // Projecting onto the plane of the two smaller normal components keeps the projected
        // triangle as large as possible, which avoids a near-flat 2D triangle.
        if (Math.abs(normal.x) >= Math.abs(normal.y) &&
                Math.abs(normal.x) >= Math.abs(normal.z)) {
            // project onto Y-Z plane
            hitProjection.x = hitPoint.y;
            hitProjection.y = hitPoint.z;
            for (int i = 0; i < 3; i++) {
                triangleProjection[i].x = vertices[i].y;
                triangleProjection[i].y = vertices[i].z;
            }
        } else if (Math.abs(normal.y) >= Math.abs(normal.x) &&
                Math.abs(normal.y) >= Math.abs(normal.z)) {
            // project onto X-Z plane
            hitProjection.x = hitPoint.x;
            hitProjection.y = hitPoint.z;
            for (int i = 0; i < 3; i++) {
                triangleProjection[i].x = vertices[i].x;
                triangleProjection[i].y = vertices[i].z;
            }
        } else {
            // project onto X-Y plane
            hitProjection.x = hitPoint.x;
            hitProjection.y = hitPoint.y;
            for (int i = 0; i < 3; i++) {
                triangleProjection[i].x = vertices[i].x;
                triangleProjection[i].y = vertices[i].y;
            }
        }

        // The snap test compares squared 2D distances against the square of the tolerance.
        double rayRad = rayBackupDistance * rayBackupDistance;

        int subEntity[] = buffers.hitType;
        int vertexIndex[] = buffers.hitIndex;

        // check for strike with projection
        boolean rayMiss = !classifyTriangleHit(
                hitProjection,
                triangleProjection,
                rayRad,
                subEntity,
                vertexIndex);

        // no valid hit
        if (rayMiss) {
            return false;
        }

        // hits outside the current cell don't count toward the hit limit
        if (outsideCell) {
            this.hitCount++;
        }

        // program gets here only if there is an hit
        IntersectionHit currHit = null;

        // record hit distance
        intersection[0] = rayDist;

        if (distances != null) {
            currHit = new IntersectionHit(rayDist, hitPoint, triangleIndex);

            distances.add(currHit);

            // Edge hits move the point onto the edge line by projecting the hit onto the edge from
            // vertexIndex to the next vertex, wrapping from 2 back to 0.
            if (subEntity[0] == 8) {
                // edge hit
                currHit.setEntityId(cellIndex(triangleIndex, vertexIndex[0]));
                currHit.setEntityType(8);
                int otherVertexIndex = vertexIndex[0] < 2 ? vertexIndex[0] + 1 : 0;

                PAN_CtlPoint p = buffers.edgeVector;
                p.setPoint(vertices[otherVertexIndex].x - vertices[vertexIndex[0]].x,
                        vertices[otherVertexIndex].y - vertices[vertexIndex[0]].y,
                        vertices[otherVertexIndex].z - vertices[vertexIndex[0]].z);

                double p_dot_p = p.dot(p);
                // A near-zero edge cannot be projected onto, so the plane hit point is kept.
                if (p_dot_p > 1e-12) {


                    PAN_CtlPoint r = buffers.hitOffset;
                    r.setPoint(hitPoint.x - vertices[vertexIndex[0]].x,
                            hitPoint.y - vertices[vertexIndex[0]].y,
                            hitPoint.z - vertices[vertexIndex[0]].z);


                    double projectedDist = r.dot(p) / p_dot_p;
                    PAN_CtlPoint projectedPoint = buffers.edgePoint;
                    projectedPoint.setPoint(
                            vertices[vertexIndex[0]].x + projectedDist * (p.x),
                            vertices[vertexIndex[0]].y + projectedDist * (p.y),
                            vertices[vertexIndex[0]].z + projectedDist * (p.z)
                    );
                    currHit.setPoint(projectedPoint);

                } else {
                    currHit.setPoint(hitPoint);
                }
            } else if (subEntity[0] == 9) {
                // vertex hit
                currHit.setEntityId(mesh.getVertexId(triangleIndex, vertexIndex[0]));
                currHit.setEntityType(9);
                currHit.setPoint(vertices[vertexIndex[0]]);

            } else {
                // face hit
                currHit.setEntityId(triangleIndex);
                currHit.setEntityType(7);
                currHit.setPoint(hitPoint);

            }
        }
        return true;
    }

    private PAN_CtlPoint pointAt(double dist, Ray ray)
    {
        // Point at the given distance along the ray; it scales by the direction as stored, so it
        // is a length only for a unit direction.
        return new PAN_CtlPoint(
                ray.origin.x + ray.direction.x * dist,
                ray.origin.y + ray.direction.y * dist,
                ray.origin.z + ray.direction.z * dist);
    }

    private boolean classifyTriangleHit(PAN_CtlPoint hitProj,
                                        PAN_CtlPoint[] triangleProj,
                                        double rayRad,
                                        int[] subEntity,
                                        int[] vertexIndex)
    {
        // Vertex and edge snapping are checked before the inside test, so a hit near a corner is
        // reported as a vertex, and one near a side as an edge, even when it lies inside the
        // triangle.
        for (int k = 0; k < 3; k++) {
            PAN_CtlPoint sideDirProj;
            PAN_CtlPoint rayProj;
            double distToEnd;

            if (k == 0) {
                rayProj = hitProj.linearCombination(1.0, triangleProj[k], -1.0);
                distToEnd = rayProj.dot(rayProj);
                if (distToEnd <= rayRad) {
                    subEntity[0] = 9;
                    vertexIndex[0] = k;
                    return true;
                }
            }

            if (k < 2) {
                rayProj = hitProj.linearCombination(1.0, triangleProj[k+1], -1.0);
                distToEnd = rayProj.dot(rayProj);
                if (distToEnd <= rayRad) {
                    subEntity[0] = 9;
                    vertexIndex[0] = k + 1;
                    return true;
                }
            }
            // Edge k runs from vertex k to vertex k+1, and edge 2 wraps back to vertex 0.
            int index = k < 2 ? k + 1 : 0;
            sideDirProj = triangleProj[index].linearCombination(1.0, triangleProj[k], -1.0);
            double sideDirProjLength = sideDirProj.dot(sideDirProj);
            if (sideDirProjLength < 1e-12) {
                continue;
            }

            // position of the hit projected onto this edge
            double distScale = (hitProj.linearCombination(1.0, triangleProj[k], -1.0)).dot(sideDirProj) / sideDirProjLength;

            // Only hits whose projection falls within the edge segment, parameter 0 to 1, can snap
            // to it.
            if (distScale < 0.0 || distScale > 1.0) {
                continue;
            }

            PAN_CtlPoint edgeProj = triangleProj[k].linearCombination(1.0, sideDirProj, distScale);
            PAN_CtlPoint distToSideProj = edgeProj.linearCombination(1.0, hitProj, -1.0);

            if (distToSideProj.dot(distToSideProj) < rayRad) {
                subEntity[0] = 8;
                vertexIndex[0] = k;
                return true;
            }
        }

        // Inside test by counting edges that lie on or above the point along a vertical line
        // through it; an odd count means inside.
        int penetrationCount = 0;

        for (int i = 0; i < 3; i++) {
            int nextVertex = i < 2 ? i + 1 : 0;

            // next vertex vertically aligned with the hit point and above it:
            // count it once and skip the following edge
            if (((triangleProj[nextVertex].x - hitProj.x) < 1.0e-12 && (triangleProj[nextVertex].x - hitProj.x) >= 0.0) ||
                    ((triangleProj[nextVertex].x - hitProj.x) > -1.0e-12 &&
                    (triangleProj[nextVertex].x - hitProj.x) < 0.0)) {
                if (triangleProj[nextVertex].y >= hitProj.y) {
                    if (nextVertex != 0) {
                        penetrationCount++;
                    }
                    i++;
                    continue;
                }
            }

            if (crossesEdge(triangleProj[i], triangleProj[nextVertex], hitProj)) {
                penetrationCount++;
            }
        }

        // even number -> outside triangle
        if (penetrationCount % 2 == 0) {
            return false;
        }

        subEntity[0] = 7;
        return true;
    }

    private boolean crossesEdge(PAN_CtlPoint endPoint1,
                                PAN_CtlPoint endPoint2,
                                PAN_CtlPoint rayStart)
    {
        // check if the edge is vertical
        if (((endPoint1.x - endPoint2.x) < 1.0e-12 && (endPoint1.x - endPoint2.x) >= 0.0) ||
                ((endPoint1.x - endPoint2.x) > -1.0e-12 &&
                (endPoint1.x - endPoint2.x) < 0.0)) {
            // no crossing
            return false;
        }

        // check if ray is beyond the bounds
        if (rayStart.x < Math.min(endPoint1.x, endPoint2.x) ||
                rayStart.x > Math.max(endPoint1.x, endPoint2.x)) {
            // ray is outside of the edge bounds
            // no crossing
            return false;
        }

        // height of the edge line at the point's x
        double rayYlocalPrime = endPoint1.y + (endPoint2.y - endPoint1.y) *
                (rayStart.x - endPoint1.x) / (endPoint2.x - endPoint1.x);
        if (rayYlocalPrime < rayStart.y) {
            // edge lies below the point
            // no crossing
            return false;
        }

        return true;
    }


    /*
    * Collects the cells of the box spanned by the current and the previous
    * cell (excluding those two) that the ray passes through.  Only done
    * when the step between the two cells is not to a face neighbor.
    */
    private boolean collectNeighbors(int cellX, int cellY, int cellZ,
                                     int prevCellX, int prevCellY, int prevCellZ,
                                     List neighbors,
                                     Ray ray,
                                     IntersectionResult buffers)
    {

        // same cell or face neighbor:
        // there are no neighbors
        if (Math.abs(cellX - prevCellX) +
                Math.abs(cellY - prevCellY) +
                Math.abs(cellZ - prevCellZ) < 2) {
            return false;
        }


        int minX = 0, maxX = 0, minY = 0, maxY = 0, minZ = 0, maxZ = 0;

        if (cellX < prevCellX) {
            minX = cellX;
            maxX = prevCellX;
        } else {
            maxX = cellX;
            minX = prevCellX;
        }

        if (cellY < prevCellY) {
            minY = cellY;
            maxY = prevCellY;
        } else {
            maxY = cellY;
            minY = prevCellY;
        }

        if (cellZ < prevCellZ) {
            minZ = cellZ;
            maxZ = prevCellZ;
        } else {
            maxZ = cellZ;
            minZ = prevCellZ;
        }


        // get cell extents
        PAN_CtlRange gridBounds = this.bounds;

        // Every cell of the box spanned by the two cells is clipped against the ray; with a step
        // from (1,1,1) to (2,2,1) the candidates are (1,2,1) and (2,1,1).
        for (int nxNbr = minX; nxNbr <= maxX; nxNbr++) {
            for (int nyNbr = minY; nyNbr <= maxY; nyNbr++) {
                for (int nzNbr = minZ; nzNbr <= maxZ; nzNbr++) {

                    if ((nxNbr == cellX && nyNbr == cellY && nzNbr == cellZ) ||
                            (nxNbr == prevCellX && nyNbr == prevCellY && nzNbr == prevCellZ)) {
                        continue;
                    }

                    PAN_CtlRange cellBounds = buffers.cellRange;
                    cellBounds.min.x = gridBounds.min.x + nxNbr * this.cellSizeX;
                    cellBounds.min.y = gridBounds.min.y + nyNbr * this.cellSizeY;
                    cellBounds.min.z = gridBounds.min.z + nzNbr * this.cellSizeZ;

                    cellBounds.max.x = cellBounds.min.x + this.cellSizeX;
                    cellBounds.max.y = cellBounds.min.y + this.cellSizeY;
                    cellBounds.max.z = cellBounds.min.z + this.cellSizeZ;

                    // This reuses the shared clip buffer, so the trace start and end distances
                    // held in it earlier are overwritten.
                    double[] hits = buffers.clipRange;

                    // check to determine if neighbor should be added to the list
                    if (clipRayToBounds(cellBounds, hits, ray)) {
                        // the ray passes through this cell
                        ((List) neighbors).add(new CellIndex(nxNbr, nyNbr, nzNbr));
                    }
                }
            }
        }

        // return success or failure depending on the number of neighbors retrieved
        return neighbors.size() > 0;
    }

    private boolean intersectGrid(List hitBuffer,
                                  List distanceBuffer,
                                  Ray ray, IntersectionResult buffers)
    {
        boolean hit = false;
        PAN_CtlRange cellBounds = new PAN_CtlRange();
        PAN_CtlPoint[] vertices = null;
        PAN_CtlPoint[] normals = null;

        ArrayList distances = null;
        if (distanceBuffer != null) {
            distances = buffers.cellDetails;
            distances.clear();
        }
        double[] intersection = {-1.0};
        List outsideList = this.grid.getOutsideTriangles();
        if (outsideList == null) {
            return true;
        }

        for (int i = 0; i < outsideList.size(); i++) {
            int triangleIndex = ((Integer) outsideList.get(i)).intValue();

            // The triangle's own bounding box stands in for a cell, so a hit is outside only if it
            // leaves that box.
            fillTriangleBounds(
                    this.mesh,
                    triangleIndex,
                    cellBounds,
                    vertices,
                    normals);

            // test the triangle against its own bounding box
            hit |= intersectTriangle(
                    triangleIndex,
                    cellBounds,
                    intersection,
                    distances,
                    ray, buffers);

            if (intersection[0] < 0.0) {
                if (distances != null) {
                    distances.clear();
                }
                continue;
            }

            if (distanceBuffer != null) {
                for (int j = 0; j < distances.size(); j++) {
                    distanceBuffer.add(distances.get(j));
                    hitBuffer.add(new Double(intersection[0]));
                }

                distances.clear();
            } else {
                hitBuffer.add(new Double(intersection[0]));
            }

            intersection[0] = -1;
        }

        return hit;
    }


    final int cellIndex(int i, int j)
    {
        // Worked example: i = 2 and j = 1 give 1 + 1 + 3 = 5.
        return 1 + j + 3 * (i - 1);
    }

    private boolean fillTriangleBounds(MeshSolid mesh,
                                       int triNo,
                                       PAN_CtlRange bounds,
                                       PAN_CtlPoint vertices[],
                                       PAN_CtlPoint normals[])
    {
        if (bounds == null) {
            return false;
        }

        if (vertices == null) {
            vertices = new PAN_CtlPoint[3];
        }

        if (normals == null) {
            normals = new PAN_CtlPoint[3];
        }

        // get triangle vertices and normals
        mesh.getTriangle(triNo, vertices, normals);

        // compute range
        bounds.setRange(vertices[0], vertices[0]);
        bounds.add(vertices[1]);
        bounds.add(vertices[2]);

        return true;
    }

}
