/*
 * Finds where a line, with a pick radius, meets the faces of a JVueMesh, and uses the mesh's
 * VoxelGrid so that only faces filed in cells the line passes are tested. prepare must succeed
 * first: it builds the grid and caches its resolution, its cell sizes and the mesh bounds.
 * intersectLine then clips the line to those bounds and marches cell by cell from the entry cell.
 * It tests each cell's faces through processCell and intersectTriangle, and last it tests the
 * faces the grid lists as oversized. Results come back as two index-aligned lists: the line
 * parameter of each hit and, when asked for, a RayHit naming the face, edge or vertex hit. Most
 * fields are scratch objects shared by every query, and prepare and intersectLine are synchronized
 * on the instance.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.RayHit;

import java.util.ArrayList;
import java.util.List;

public class GridRayTracer {
    /**
     * Axis vectors handed to clipSlab, one for each pair of opposite box faces.
     */
    private static final PAN_CtlPoint unitX = new PAN_CtlPoint(1.0, 0.0, 0.0);
    private static final PAN_CtlPoint unitY = new PAN_CtlPoint(0.0, 1.0, 0.0);
    private static final PAN_CtlPoint unitZ = new PAN_CtlPoint(0.0, 0.0, 1.0);
    /**
     * Cap on hits that lie inside the box they were tested against; once it is reached the cell
     * march stops and the end cell is skipped.
     */
    private static final int MAX_HITS_LIMIT = 1000;
    private JVueMesh mesh;
    private VoxelGrid meshIndex;
    private boolean ready;
    private int gridResolution;
    private double cellSizeX, cellSizeY, cellSizeZ;
    /**
     * Flags indexed by face id, set once a face has been tested, so a face filed in several cells
     * is intersected at most once per query; cleared at the start of each intersectLine.
     */
    private byte[] visited;
    private PAN_CtlPoint rayOrigin, rayDirection;
    private double radius;
    private int maxHits;
    /**
     * Hits whose point lies outside the box they were tested against; subtracted from the buffer
     * size so that only in-box hits count toward maxHits.
     */
    private int hitCount;
    /**
     * Scratch for one face: its three vertices, the normals getFacePoints fills in, and the
     * vertices dropped to 2D.
     */
    private PAN_CtlPoint[] triangleVertices;
    private PAN_CtlPoint[] triangleNormals;
    private PAN_CtlPoint[] projectedVertices;
    /**
     * Line parameters [entry, exit] written by clipLineToBounds; collectNeighbors also clips into
     * this array, so the entry and exit points are taken from it before the march starts.
     */
    double[] tRange;
    CellCoords startCell;
    CellCoords endCell;
    CellCoords tmpCell1;
    CellCoords tmpCell2;
    /**
     * Advance per iteration in fractional cell units: plus or minus 1 on the dominant axis and
     * proportional on the other two.
     */
    PAN_CtlPoint stepDelta;
    /**
     * Diagonal cells gathered by collectNeighbors; the caller drains and clears the list after
     * each step.
     */
    ArrayList pendingCells;
    /**
     * Box of the cell being tested, rebuilt by processCell and by collectNeighbors.
     */
    PAN_CtlRange cellBounds;
    /**
     * Per-face RayHit scratch used by processCell and intersectAll; intersectLine keeps its own
     * local list of the same name for the query's distances.
     */
    ArrayList hitBuffer;
    PAN_CtlPoint edge01;
    PAN_CtlPoint edge02;
    PAN_CtlPoint faceNormal;
    PAN_CtlPoint projPoint;
    /**
     * Out-values of checkTriangleProximity: 7 for interior, 8 for edge, 9 for vertex, plus the
     * index of that edge or vertex within the face.
     */
    int[] sectionType;
    int[] sectionIndex;
    PAN_CtlPoint edgeVector;
    PAN_CtlPoint offsetVector;
    PAN_CtlPoint nearestPoint;
    /**
     * Mesh bounds cached by prepare; cell boxes and fractional cell coordinates are all measured
     * from its min corner.
     */
    PAN_CtlRange gridBounds;

    /**
     * Only stores the mesh and preallocates the scratch points, ranges and lists; no grid work
     * happens until prepare is called.
     */
    public GridRayTracer(JVueMesh mesh) {
        this.meshIndex = null;
        this.ready = false;
        this.gridResolution = 0;
        this.cellSizeX = 0.0;
        this.cellSizeY = 0.0;
        this.cellSizeZ = 0.0;
        this.visited = null;
        this.rayOrigin = null;
        this.rayDirection = null;
        this.radius = 0.0;
        this.maxHits = 0;
        this.hitCount = 0;
        this.triangleVertices = new PAN_CtlPoint[3];
        this.triangleNormals = new PAN_CtlPoint[3];
        this.projectedVertices = new PAN_CtlPoint[3];
        this.tRange = new double[2];
        this.startCell = new CellCoords();
        this.endCell = new CellCoords();
        this.tmpCell1 = new CellCoords();
        this.tmpCell2 = new CellCoords();
        this.stepDelta = new PAN_CtlPoint();
        this.pendingCells = new ArrayList();
        this.cellBounds = new PAN_CtlRange();
        this.hitBuffer = new ArrayList();
        this.edge01 = new PAN_CtlPoint();
        this.edge02 = new PAN_CtlPoint();
        this.faceNormal = new PAN_CtlPoint();
        this.projPoint = new PAN_CtlPoint();
        this.sectionType = new int[1];
        this.sectionIndex = new int[1];
        this.edgeVector = new PAN_CtlPoint();
        this.offsetVector = new PAN_CtlPoint();
        this.nearestPoint = new PAN_CtlPoint();
        this.gridBounds = new PAN_CtlRange();
        this.mesh = mesh;
        for (int index = 0; index < 3; ++index) {
            this.triangleVertices[index] = new PAN_CtlPoint();
            this.triangleNormals[index] = new PAN_CtlPoint();
            this.projectedVertices[index] = new PAN_CtlPoint();
        }
    }

    /**
     * Drops the mesh and the grid; ready is left as it is, so intersectLine returns false from
     * then on because the mesh is null.
     */
    public void release() {
        this.mesh = null;
        this.meshIndex = null;
    }

    /**
     * Does its work once: after a success, later calls return true at once. It fails when there is
     * no mesh, when the mesh gives no adjacency grid, or when the grid cannot build; ready stays
     * false in those cases, so a later call tries again.
     */
    public synchronized boolean prepare() {
        if (this.ready) {
            return true;
        }
        if (this.mesh == null) {
            this.ready = false;
            return false;
        }
        this.meshIndex = this.mesh.getAdjacency();
        if (this.meshIndex == null) {
            return false;
        }
        if (!this.meshIndex.build()) {
            return false;
        }
        this.visited = new byte[this.mesh.getVertexCount() + 1];
        if (this.visited == null) {
            return false;
        }
        this.gridResolution = this.meshIndex.getResolution();
        this.cellSizeX = this.meshIndex.getCellWidth();
        this.cellSizeY = this.meshIndex.getCellHeight();
        this.cellSizeZ = this.meshIndex.getCellDepth();
        this.mesh.getBoundsOf(this.gridBounds);
        this.ready = true;
        return true;
    }

    /**
     * Returns false when hits is null, prepare has not succeeded, origin or direction is null, or
     * an end cell cannot be located. Returns true with nothing added when the line misses the mesh
     * bounds. The line is unbounded both ways, so t may be negative. On success hits gets one
     * Double line parameter per hit in the order found, and hitPoints, if given, gets the matching
     * RayHit at the same position.
     */
    public synchronized boolean intersectLine(final PAN_CtlPoint origin, final PAN_CtlPoint direction, final double radius, final List hits, final List hitPoints) {
        if (hits == null) {
            return false;
        }
        // Results are collected locally and appended to the caller's lists only at the end, so an
        // early false leaves those lists untouched.
        ArrayList hitBuffer = new ArrayList();
        ArrayList hitPointBuffer = null;
        if (hitPoints != null) {
            hitPointBuffer = new ArrayList();
        }
        if (!this.ready || this.mesh == null) {
            return false;
        }
        if (origin == null || direction == null) {
            return false;
        }
        this.rayOrigin = origin;
        this.rayDirection = direction;
        this.radius = radius;
        this.maxHits = GridRayTracer.MAX_HITS_LIMIT;
        final PAN_CtlRange gridBounds = this.gridBounds;
        if (gridBounds == null) {
            return false;
        }
        // Clips the infinite line to the mesh box; after this tRange holds the entry and exit
        // parameters.
        if (!this.clipLineToBounds(gridBounds, this.tRange)) {
            return true;
        }
        // Resets the per-face flags so that every face can be hit again in this query.
        for (int count = this.mesh.getVertexCount() + 1, index = 0; index < count; ++index) {
            this.visited[index] = 0;
        }
        this.hitCount = 0;
        final int gridResolution = this.gridResolution;
        final PAN_CtlPoint entryPoint = this.pointAt(this.tRange[0]);
        final PAN_CtlPoint exitPoint = this.pointAt(this.tRange[1]);
        if (!this.meshIndex.locate(entryPoint, this.startCell, true)) {
            return false;
        }
        if (!this.meshIndex.locate(exitPoint, this.endCell, true)) {
            return false;
        }
        int ix = this.startCell.x;
        int iy = this.startCell.y;
        int iz = this.startCell.z;
        // Fractional cell coordinates of the entry point, whose integer part is the cell index: x
        // 3.5 with cells of width 2 and min x 0 gives 1.75, which is cell 1.
        double tx = (entryPoint.x - gridBounds.min.x) / this.cellSizeX;
        double ty = (entryPoint.y - gridBounds.min.y) / this.cellSizeY;
        double tz = (entryPoint.z - gridBounds.min.z) / this.cellSizeZ;
        int pix = 0;
        int piy = 0;
        int piz = 0;
        int axisChosen = 0;
        // Step exactly one cell along the dominant axis per iteration
        if (Math.abs(this.rayDirection.x / this.cellSizeX) >= Math.abs(this.rayDirection.y / this.cellSizeY) && Math.abs(this.rayDirection.x / this.cellSizeX) >= Math.abs(direction.z / this.cellSizeZ)) {
            axisChosen = 1;
            this.stepDelta.x = ((this.rayDirection.x > 0.0) ? 1.0 : -1.0);
            this.stepDelta.y = this.rayDirection.y / this.cellSizeY / (this.rayDirection.x / this.cellSizeX) * this.stepDelta.x;
            this.stepDelta.z = this.rayDirection.z / this.cellSizeZ / (this.rayDirection.x / this.cellSizeX) * this.stepDelta.x;
        }
        else if (Math.abs(this.rayDirection.y / this.cellSizeY) >= Math.abs(this.rayDirection.x / this.cellSizeX) && Math.abs(this.rayDirection.y / this.cellSizeY) >= Math.abs(this.rayDirection.z / this.cellSizeZ)) {
            axisChosen = 1;
            this.stepDelta.y = ((this.rayDirection.y > 0.0) ? 1.0 : -1.0);
            this.stepDelta.x = this.rayDirection.x / this.cellSizeX / (this.rayDirection.y / this.cellSizeY) * this.stepDelta.y;
            this.stepDelta.z = this.rayDirection.z / this.cellSizeZ / (this.rayDirection.y / this.cellSizeY) * this.stepDelta.y;
        }
        else {
            axisChosen = 1;
            this.stepDelta.z = ((this.rayDirection.z > 0.0) ? 1.0 : -1.0);
            this.stepDelta.x = this.rayDirection.x / this.cellSizeX / (this.rayDirection.z / this.cellSizeZ) * this.stepDelta.z;
            this.stepDelta.y = this.rayDirection.y / this.cellSizeY / (this.rayDirection.z / this.cellSizeZ) * this.stepDelta.z;
        }
        int visitedCells = 0;
        // Safety stop: the march never counts more cells than the grid holds.
        final int maxCells = gridResolution * gridResolution * gridResolution;
        this.pendingCells.clear();
        pix = ix;
        piy = iy;
        piz = iz;
        // Continues while the current cell is inside the grid; the first step outside ends the
        // march.
        while (ix >= 0 && ix < gridResolution && iy >= 0 && iy < gridResolution && iz >= 0 && iz < gridResolution) {
            this.processCell(ix, iy, iz, hitBuffer, hitPointBuffer);
            ++visitedCells;
            // Cells skipped diagonally between two steps are visited as well
            if (this.collectNeighbors(ix, iy, iz, pix, piy, piz, this.pendingCells)) {
                for (int i = 0; i < this.pendingCells.size(); ++i) {
                    ++visitedCells;
                    final CellCoords cellCoords = (CellCoords) this.pendingCells.get(i);
                    this.processCell(cellCoords.x, cellCoords.y, cellCoords.z, hitBuffer, hitPointBuffer);
                }
                this.pendingCells.clear();
            }
            // Stops once in-box hits reach maxHits; hits outside the tested box do not count
            // because hitCount is subtracted.
            if (hitBuffer.size() - this.hitCount >= this.maxHits) {
                break;
            }
            pix = ix;
            piy = iy;
            piz = iz;
            // Advances one cell on the dominant axis; floor then turns the fractional coordinates
            // into the next cell index.
            tx += this.stepDelta.x;
            ty += this.stepDelta.y;
            tz += this.stepDelta.z;
            ix = (int)Math.floor(tx);
            iy = (int)Math.floor(ty);
            iz = (int)Math.floor(tz);
            if (visitedCells > maxCells) {
                break;
            }
        }
        // The march may stop at the grid edge or at a break before reaching the exit cell, so that
        // cell is tested here explicitly, along with the diagonal cells between it and the last
        // marched cell; the visited flags keep faces already tested from being added again.
        if (hitBuffer.size() - this.hitCount < this.maxHits) {
            this.processCell(this.endCell.x, this.endCell.y, this.endCell.z, hitBuffer, hitPointBuffer);
            if (this.collectNeighbors(this.endCell.x, this.endCell.y, this.endCell.z, pix, piy, piz, this.pendingCells)) {
                for (int j = 0; j < this.pendingCells.size(); ++j) {
                    ++visitedCells;
                    final CellCoords cellCoords2 = (CellCoords) this.pendingCells.get(j);
                    this.processCell(cellCoords2.x, cellCoords2.y, cellCoords2.z, hitBuffer, hitPointBuffer);
                }
                this.pendingCells.clear();
            }
        }
        // Faces the grid lists as oversized are tested last, each against its own bounds.
        this.intersectAll(hitBuffer, hitPointBuffer);
        for (int k = 0; k < hitBuffer.size(); ++k) {
            hits.add(hitBuffer.get(k));
        }
        if (hitPoints != null) {
            // hitPointBuffer holds exactly one RayHit per distance, so the two output lists stay
            // index-aligned.
            for (int l = 0; l < hitBuffer.size(); ++l) {
                hitPoints.add(hitPointBuffer.get(l));
            }
        }
        return true;
    }

    /**
     * Slab clipping: starts from the widest float range and narrows it with the x, y and z slabs
     * of the box, returning true when some part of the line lies inside. Example: origin (0,0,0),
     * direction (1,1,0) and box 2..5 × 1..3 × -1..1 give x [2,5] and y [1,3], while z is parallel
     * with the origin inside, so the result is [2,3].
     */
    private boolean clipLineToBounds(final PAN_CtlRange range, final double[] interval) {
        interval[0] = -3.402823466E38;
        interval[1] = 3.402823466E38;
        this.clipSlab(range.min, range.max, GridRayTracer.unitX, interval);
        this.clipSlab(range.min, range.max, GridRayTracer.unitY, interval);
        this.clipSlab(range.min, range.max, GridRayTracer.unitZ, interval);
        return interval[0] <= interval[1];
    }

    /**
     * Narrows interval to the parameters where the line lies between the two box planes
     * perpendicular to axis; each t is (plane point - origin)·axis / (axis·direction), and the two
     * values are swapped when the direction runs negative.
     */
    private boolean clipSlab(final PAN_CtlPoint min, final PAN_CtlPoint max, final PAN_CtlPoint axis, final double[] interval) {
        final double dot = axis.dot(this.rayDirection);
        if (Math.abs(dot) < 1.0E-12) {
            // Line parallel to the slab: empty interval if the origin lies outside it
            if (min.linearCombination(1.0, this.rayOrigin, -1.0).dot(axis) * max.linearCombination(1.0, this.rayOrigin, -1.0).dot(axis) > 0.0) {
                interval[0] = 3.402823466E38;
                interval[1] = -3.402823466E38;
                return false;
            }
            return true;
        }
        else {
            final double tAtMin = min.linearCombination(1.0, this.rayOrigin, -1.0).dot(axis) / dot;
            final double tAtMax = max.linearCombination(1.0, this.rayOrigin, -1.0).dot(axis) / dot;
            if (tAtMin < tAtMax) {
                interval[0] = Math.max(interval[0], tAtMin);
                interval[1] = Math.min(interval[1], tAtMax);
            }
            else {
                interval[0] = Math.max(interval[0], tAtMax);
                interval[1] = Math.min(interval[1], tAtMin);
            }
            return true;
        }
    }

    /**
     * Tests every face filed in one grid cell against the line, using the cell's box to tell
     * in-box hits from outside ones. For each face that hits, it appends the face's t to distances
     * and, when hitPoints is given, also appends the RayHit with a matching t. Returns whether any
     * face was hit; a cell with no face list returns false.
     */
    private boolean processCell(final int ix, final int iy, final int iz, final ArrayList distances, final ArrayList hitPoints) {
        final IntList cell = this.meshIndex.getCell(this.meshIndex.toIndex(ix, iy, iz));
        if (cell == null) {
            return false;
        }
        final PAN_CtlRange gridBounds = this.gridBounds;
        // Cell box from its indices: cell (2,0,1) with cell size 0.5 spans x from min.x+1.0 to
        // min.x+1.5.
        this.cellBounds.min.x = gridBounds.min.x + ix * this.cellSizeX;
        this.cellBounds.min.y = gridBounds.min.y + iy * this.cellSizeY;
        this.cellBounds.min.z = gridBounds.min.z + iz * this.cellSizeZ;
        this.cellBounds.max.x = this.cellBounds.min.x + this.cellSizeX;
        this.cellBounds.max.y = this.cellBounds.min.y + this.cellSizeY;
        this.cellBounds.max.z = this.cellBounds.min.z + this.cellSizeZ;
        boolean hit = false;
        final double[] distance = { -1.0 };
        ArrayList cellHits = null;
        if (hitPoints != null) {
            cellHits = this.hitBuffer;
            this.hitBuffer.clear();
        }
        for (int i = 0; i < cell.size(); ++i) {
            hit |= this.intersectTriangle(cell.get(i), this.cellBounds, distance, cellHits);
            // distance is set only by a hit and is reset to -1 afterwards, so each face is judged
            // on its own result.
            if (distance[0] >= 0.0) {
                if (hitPoints != null) {
                    for (int j = 0; j < cellHits.size(); ++j) {
                        hitPoints.add(cellHits.get(j));
                        distances.add(new Double(distance[0]));
                    }
                    cellHits.clear();
                }
                else {
                    distances.add(new Double(distance[0]));
                }
                distance[0] = -1.0;
            } else if (cellHits != null) {
                cellHits.clear();
            }
        }
        return hit;
    }

    /**
     * Plane intersection for one face, followed by a 2D radius test; a face already tested in this
     * query returns false at once. Degenerate faces and faces nearly parallel to the line are
     * marked visited and skipped. On a hit it writes t to distance[0] and, when hits is given,
     * adds a RayHit whose sub-entity is the face, an edge or a vertex.
     */
    private boolean intersectTriangle(final int face, final PAN_CtlRange bounds, final double[] distance, final ArrayList hits) {
        if (this.visited[face] != 0) {
            return false;
        }
        this.mesh.getFacePoints(face, this.triangleVertices, this.triangleNormals);
        // Two edges from vertex 0; their cross product is the face normal, and its length is twice
        // the triangle's area.
        this.edge01.setPoint(this.triangleVertices[0].x - this.triangleVertices[1].x, this.triangleVertices[0].y - this.triangleVertices[1].y, this.triangleVertices[0].z - this.triangleVertices[1].z);
        this.edge02.setPoint(this.triangleVertices[0].x - this.triangleVertices[2].x, this.triangleVertices[0].y - this.triangleVertices[2].y, this.triangleVertices[0].z - this.triangleVertices[2].z);
        this.edge01.cross(this.edge02, this.faceNormal);
        if (this.faceNormal.norm() < 1.0E-12) {
            this.visited[face] = 1;
            return false;
        }
        final double dot = this.faceNormal.dot(this.rayDirection);
        // Rejects |n·d| below 1e-12, since the line is then parallel to the face plane and t would
        // not be finite.
        if ((dot < 1.0E-12 && dot >= 0.0) || (dot > -1.0E-12 && dot < 0.0)) {
            this.visited[face] = 1;
            return false;
        }
        // Plane parameter t = (v0 - origin)·n / (n·d). Example: a face in the plane z=2 with
        // n=(0,0,1), origin (0,0,0) and direction (0,0,4) gives t = 2/4 = 0.5.
        final double t = ((this.triangleVertices[0].x - this.rayOrigin.x) * this.faceNormal.x + (this.triangleVertices[0].y - this.rayOrigin.y) * this.faceNormal.y + (this.triangleVertices[0].z - this.rayOrigin.z) * this.faceNormal.z) / dot;
        final PAN_CtlPoint hitPoint = this.pointAt(t);
        int outside = 0;
        // A face can be filed in several cells, so its hit point may lie in another cell's box;
        // such hits are counted in hitCount.
        if (!bounds.contains(hitPoint)) {
            outside = 1;
        }
        // Marked here so the face is not tested again in this query, whether it hits or not.
        this.visited[face] = 1;
        final double cosSquared = dot * dot / (this.faceNormal.dot(this.faceNormal) * this.rayDirection.dot(this.rayDirection));
        final double scaledRadiusSquared = this.radius * this.radius / cosSquared;
        // Project onto the coordinate plane most perpendicular to the face normal
        if (Math.abs(this.faceNormal.x) >= Math.abs(this.faceNormal.y) && Math.abs(this.faceNormal.x) >= Math.abs(this.faceNormal.z)) {
            this.projPoint.x = hitPoint.y;
            this.projPoint.y = hitPoint.z;
            for (int i = 0; i < 3; ++i) {
                this.projectedVertices[i].x = this.triangleVertices[i].y;
                this.projectedVertices[i].y = this.triangleVertices[i].z;
            }
        }
        else if (Math.abs(this.faceNormal.y) >= Math.abs(this.faceNormal.x) && Math.abs(this.faceNormal.y) >= Math.abs(this.faceNormal.z)) {
            this.projPoint.x = hitPoint.x;
            this.projPoint.y = hitPoint.z;
            for (int j = 0; j < 3; ++j) {
                this.projectedVertices[j].x = this.triangleVertices[j].x;
                this.projectedVertices[j].y = this.triangleVertices[j].z;
            }
        }
        else {
            this.projPoint.x = hitPoint.x;
            this.projPoint.y = hitPoint.y;
            for (int k = 0; k < 3; ++k) {
                this.projectedVertices[k].x = this.triangleVertices[k].x;
                this.projectedVertices[k].y = this.triangleVertices[k].y;
            }
        }
        // The radius is compared in the projected coordinate plane, not within the face plane.
        final double radiusSquared = this.radius * this.radius;
        final boolean hit = this.checkTriangleProximity(this.projPoint, this.projectedVertices, radiusSquared, this.sectionType, this.sectionIndex);
        if (hit) {
            if (outside != 0) {
                ++this.hitCount;
            }
            distance[0] = t;
            if (hits != null) {
                final RayHit rayHit = new RayHit(t, hitPoint, face);
                hits.add(rayHit);
                // Edge hit: the edge runs from vertex sectionIndex to the next vertex, with vertex
                // 2 wrapping back to vertex 0.
                if (this.sectionType[0] == 8) {
                    rayHit.setSubEntityId(this.mesh.getCornerIndex(face, this.sectionIndex[0]));
                    rayHit.setSubEntityType(8);
                    final int next = (this.sectionIndex[0] < 2) ? (this.sectionIndex[0] + 1) : 0;
                    this.edgeVector.setPoint(this.triangleVertices[next].x - this.triangleVertices[this.sectionIndex[0]].x, this.triangleVertices[next].y - this.triangleVertices[this.sectionIndex[0]].y, this.triangleVertices[next].z - this.triangleVertices[this.sectionIndex[0]].z);
                    final double dot2 = this.edgeVector.dot(this.edgeVector);
                    if (dot2 > 1.0E-12) {
                        // Snap to the closest point on the hit edge
                        this.offsetVector.setPoint(hitPoint.x - this.triangleVertices[this.sectionIndex[0]].x, hitPoint.y - this.triangleVertices[this.sectionIndex[0]].y, hitPoint.z - this.triangleVertices[this.sectionIndex[0]].z);
                        // s is the parameter of the perpendicular foot on the edge line, so 0.25
                        // means a quarter of the way from the start vertex.
                        final double s = this.offsetVector.dot(this.edgeVector) / dot2;
                        this.nearestPoint.setPoint(this.triangleVertices[this.sectionIndex[0]].x + this.edgeVector.x * s, this.triangleVertices[this.sectionIndex[0]].y + this.edgeVector.y * s, this.triangleVertices[this.sectionIndex[0]].z + this.edgeVector.z * s);
                        rayHit.setSnapPoint(this.nearestPoint);
                    }
                    else {
                        rayHit.setSnapPoint(hitPoint);
                    }
                }
                else if (this.sectionType[0] == 9) {
                    // Vertex hit: the id comes from getPolygonVertexIndex and the snap point is
                    // that vertex.
                    rayHit.setSubEntityId(this.mesh.getPolygonVertexIndex(face, this.sectionIndex[0]));
                    rayHit.setSubEntityType(9);
                    rayHit.setSnapPoint(this.triangleVertices[this.sectionIndex[0]]);
                }
                else {
                    // Interior hit: the face itself is the sub-entity and the snap point is the
                    // hit point on the plane.
                    rayHit.setSubEntityId(face);
                    rayHit.setSubEntityType(7);
                    rayHit.setSnapPoint(hitPoint);
                }
            }
        }
        return hit;
    }

    /**
     * Point on the line at parameter t, returned as a new object; t is measured in units of the
     * direction's length.
     */
    private PAN_CtlPoint pointAt(final double t) {
        return new PAN_CtlPoint(this.rayOrigin.x + this.rayDirection.x * t, this.rayOrigin.y + this.rayDirection.y * t, this.rayOrigin.z + this.rayDirection.z * t);
    }

    /**
     * 2D test of a point against a triangle with a radius. It checks vertices first (distance² ≤
     * r²), then edges (perpendicular foot within the edge and distance² < r²), then containment.
     * The checks run as v0, v1, edge 0-1, v2, edge 1-2, edge 2-0, and the first match wins. Type 7
     * leaves hitIndex untouched.
     */
    private boolean checkTriangleProximity(final PAN_CtlPoint point, final PAN_CtlPoint[] vertices, final double radiusSquared, final int[] hitType, final int[] hitIndex) {
        // Vertex (9) and edge (8) proximity first
        for (int i = 0; i < 3; ++i) {
            if (i == 0) {
                final PAN_CtlPoint toVertex = point.linearCombination(1.0, vertices[i], -1.0);
                if (toVertex.dot(toVertex) <= radiusSquared) {
                    hitType[0] = 9;
                    hitIndex[0] = i;
                    return true;
                }
            }
            if (i < 2) {
                final PAN_CtlPoint toNextVertex = point.linearCombination(1.0, vertices[i + 1], -1.0);
                if (toNextVertex.dot(toNextVertex) <= radiusSquared) {
                    hitType[0] = 9;
                    hitIndex[0] = i + 1;
                    return true;
                }
            }
            // Edge from vertex i to the next vertex, with vertex 2 wrapping to vertex 0;
            // zero-length edges are skipped.
            final PAN_CtlPoint edge = vertices[(i < 2) ? (i + 1) : 0].linearCombination(1.0, vertices[i], -1.0);
            final double dot = edge.dot(edge);
            if (dot < 1.0E-12) {
                continue;
            }
            // Projection parameter of the point on the edge; outside 0..1 the nearest point would
            // be a vertex, and the vertices are tested separately.
            final double t = point.linearCombination(1.0, vertices[i], -1.0).dot(edge) / dot;
            if (t < 0.0 || t > 1.0) {
                continue;
            }
            final PAN_CtlPoint foot = vertices[i].linearCombination(1.0, edge, t);
            final PAN_CtlPoint footOffset = foot.linearCombination(1.0, point, -1.0);
            if (footOffset.dot(footOffset) < radiusSquared) {
                hitType[0] = 8;
                hitIndex[0] = i;
                return true;
            }
        }
        // Inside test (7) by counting edge crossings
        int crossings = 0;
        // Counts crossings of a ray that goes from the point toward +y, where an odd count means
        // inside. Example: for triangle (0,0),(4,0),(0,4) and point (1,1), only edge (4,0)-(0,4)
        // crosses, at y 3 ≥ 1, which gives a count of 1, so the point is inside.
        for (int j = 0; j < 3; ++j) {
            final int next = (j < 2) ? (j + 1) : 0;
            // A vertex directly above the point is counted once instead of once for each of the
            // two edges that share it: the following edge is skipped, and the wrap back to vertex
            // 0 adds nothing.
            if (((vertices[next].x - point.x < 1.0E-12 && vertices[next].x - point.x >= 0.0) || (vertices[next].x - point.x > -1.0E-12 && vertices[next].x - point.x < 0.0)) && vertices[next].y >= point.y) {
                if (next != 0) {
                    ++crossings;
                }
                ++j;
            }
            else {
                crossings += (this.crossesEdge(vertices[j], vertices[next], point) ? 1 : 0);
            }
        }
        if (crossings % 2 == 0) {
            return false;
        }
        hitType[0] = 7;
        return true;
    }

    /**
     * Whether the upward ray from point crosses the segment. Vertical segments never count,
     * point.x must lie within the segment's x span (inclusive), and the segment's y at point.x
     * must be at least point.y. Example: segment (4,0)-(0,4) at x 1 has y 3.
     */
    private boolean crossesEdge(final PAN_CtlPoint start, final PAN_CtlPoint end, final PAN_CtlPoint point) {
        if ((start.x - end.x < 1.0E-12 && start.x - end.x >= 0.0) || (start.x - end.x > -1.0E-12 && start.x - end.x < 0.0)) {
            return false;
        }
        if (point.x < Math.min(start.x, end.x) || point.x > Math.max(start.x, end.x)) {
            return false;
        }
        final double edgeY = (end.y - start.y) * (point.x - start.x) / (end.x - start.x) + start.y;
        return !(edgeY < point.y);
    }

    /**
     * Lists the cells between two consecutive march cells that differ on two or more axes,
     * excludes both ends, and keeps those whose box the line enters. Cells that share a face,
     * where the index differences sum to less than 2, need nothing. Example: prev (2,3,0) and
     * current (3,4,0) give candidates (2,4,0) and (3,3,0). Overwrites cellBounds and tRange.
     * Returns whether list is non-empty, which relies on the caller clearing the list after each
     * use.
     */
    private boolean collectNeighbors(final int ix, final int iy, final int iz, final int prevX, final int prevY, final int prevZ, final List list) {
        if (Math.abs(ix - prevX) + Math.abs(iy - prevY) + Math.abs(iz - prevZ) < 2) {
            return false;
        }
        int minX;
        int maxX;
        if (ix < prevX) {
            minX = ix;
            maxX = prevX;
        }
        else {
            minX = prevX;
            maxX = ix;
        }
        int minY;
        int maxY;
        if (iy < prevY) {
            minY = iy;
            maxY = prevY;
        }
        else {
            minY = prevY;
            maxY = iy;
        }
        int minZ;
        int maxZ;
        if (iz < prevZ) {
            minZ = iz;
            maxZ = prevZ;
        }
        else {
            minZ = prevZ;
            maxZ = iz;
        }
        final PAN_CtlRange gridBounds = this.gridBounds;
        for (int i = minX; i <= maxX; ++i) {
            for (int j = minY; j <= maxY; ++j) {
                for (int k = minZ; k <= maxZ; ++k) {
                    if ((i != ix || j != iy || k != iz) && (i != prevX || j != prevY || k != prevZ)) {
                        this.cellBounds.min.x = gridBounds.min.x + i * this.cellSizeX;
                        this.cellBounds.min.y = gridBounds.min.y + j * this.cellSizeY;
                        this.cellBounds.min.z = gridBounds.min.z + k * this.cellSizeZ;
                        this.cellBounds.max.x = this.cellBounds.min.x + this.cellSizeX;
                        this.cellBounds.max.y = this.cellBounds.min.y + this.cellSizeY;
                        this.cellBounds.max.z = this.cellBounds.min.z + this.cellSizeZ;
                        if (this.clipLineToBounds(this.cellBounds, this.tRange)) {
                            list.add(new CellCoords(i, j, k));
                        }
                    }
                }
            }
        }
        return list.size() > 0;
    }

    /**
     * Tests the faces the grid reports as oversized, each against its own polygon range, so a hit
     * inside that range does not add to hitCount; the output rules are the same as in processCell.
     * A null id list means there is nothing to test.
     */
    private boolean intersectAll(final List distances, final List hitPoints) {
        boolean hit = false;
        final PAN_CtlRange faceRange = new PAN_CtlRange();
        ArrayList hitBuffer = null;
        if (hitPoints != null) {
            hitBuffer = this.hitBuffer;
            this.hitBuffer.clear();
        }
        final double[] distance = { -1.0 };
        final List oversizedIds = this.meshIndex.getOversizedIds();
        if (oversizedIds == null) {
            return true;
        }
        for (int i = 0; i < oversizedIds.size(); ++i) {
            final int intValue = (Integer)oversizedIds.get(i);
            this.mesh.getPolygonRange(intValue, faceRange);
            hit |= this.intersectTriangle(intValue, faceRange, distance, hitBuffer);
            if (distance[0] >= 0.0) {
                if (hitPoints != null) {
                    for (int j = 0; j < hitBuffer.size(); ++j) {
                        hitPoints.add(hitBuffer.get(j));
                        distances.add(new Double(distance[0]));
                    }
                    hitBuffer.clear();
                }
                else {
                    distances.add(new Double(distance[0]));
                }
                distance[0] = -1.0;
            } else if (hitBuffer != null) {
                hitBuffer.clear();
            }
        }
        return hit;
    }
}
