/*
 * Indexes the mesh's polygons spatially by splitting its bounding box into resolution cubed equal
 * cells. Each cell holds the ids of polygons whose padded bounds overlap it. Polygons spanning too
 * many cells go into a separate oversized list instead. build runs once: it picks a resolution
 * from the mesh's count, derives cell sizes, and fills the cells. locate and locateCell map points
 * to cell coordinates, and toIndex and toCoords convert between coordinates and flat indices.
 * getCell and getOversizedIds return null until build succeeds.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.List;

class VoxelGrid {

    /**
     * Lower bound for the capacity and size passed to each new cell list.
     */
    private static final int MIN_CELL_CAPACITY  = 5;
    /**
     * Upper bound on cells per axis; it also caps a new cell list's capacity.
     */
    private static final int MAX_RESOLUTION     = 50;
    /**
     * Upper bound on how many cells a polygon may span before it is treated as oversized.
     */
    private static final int MAX_CELL_COUNT     = 200;

    private JVueMesh mesh                       = null;
    private boolean built                       = false;
    private int resolution                      = 0;
    private double cellWidth                    = 0;
    private double cellHeight                   = 0;
    private double cellDepth                    = 0;
    /**
     * The mesh bounding box, whose min corner is the origin of the cell grid.
     */
    private PAN_CtlRange bounds                 = new PAN_CtlRange();
    /**
     * Flat array indexed by toIndex; a cell stays null until a polygon is added to it.
     */
    private IntList[] cells                     = null;
    private ArrayList oversizedIds              = new ArrayList();
    /**
     * Scratch coordinates reused by cellBoundsByIndex.
     */
    private CellCoords cellCoords               = new CellCoords();

    VoxelGrid(JVueMesh mesh) {
        this.mesh = mesh;
        if (mesh != null) {
            mesh.getBoundsOf(bounds);
        }
    }
    
    void release() {
        mesh = null;
    }

    boolean isBuilt() { return built; }

    /**
     * Returns true at once if the grid is already built, and false without a mesh. On a failed
     * build, built stays false.
     */
    synchronized boolean build() {
        if (built) { return true; }
        if (mesh == null) { return false; }

        resolution = computeResolution();
        mesh.getBoundsOf(bounds);
        if ((resolution == 0) || (bounds == null)) { return false; }

        // A zero extent is replaced by 0.001 so that the divisions in locate never use a zero cell
        // size. A width of 10 at resolution 5 gives cells 2.0 wide.
        cellWidth = ((bounds.width() != 0) ? bounds.width() : 0.001)
                    / resolution;
        cellHeight = ((bounds.height() != 0) ? bounds.height() : 0.001)
                     / resolution;
        cellDepth = ((bounds.depth() != 0) ? bounds.depth() : 0.001)
                    / resolution;

        // Resolution 50 gives 125000 cells.
        cells = new IntList[resolution * resolution * resolution];
        if (cells == null) { return false; }

        if (!fillCells()) { return false; }

        built = true;

        return true;
    }

    /**
     * Integer division happens before the square root. With 2000 the result is 2000/8 = 250 and
     * sqrt(250) = 15.8, giving 15, which is then clamped to the range 2 to 50.
     */
    int computeResolution() {
        int res = (int) Math.floor(Math.sqrt(mesh.getVertexCount() / 8));

        if (res < 2) {
            res = 2;
        }
        if (res > MAX_RESOLUTION) {
            res = MAX_RESOLUTION;
        }

        return res;
    }

    /**
     * For each polygon, in ids 1 to the count from getVertexCount, fillCells gets its bounds and
     * pads them. It maps the min and max corners to cells with clamping and adds the id either to
     * the oversized list or to every cell in that block. A failed range or locate aborts the fill.
     */
    private boolean fillCells() {
        int cellListSize, cellListCapacity;
        int cellRZ, cellRY, cellRX;
        int polygonId;
        int cellIndex;
        IntList cellList;

        CellCoords minCell  = new CellCoords();
        CellCoords maxCell  = new CellCoords();
        PAN_CtlRange bounds = new PAN_CtlRange();
        PAN_CtlPoint[] vertices = {new PAN_CtlPoint(),
                                   new PAN_CtlPoint(),
                                   new PAN_CtlPoint()};
        PAN_CtlPoint[] vertexNormals = {new PAN_CtlPoint(),
                                        new PAN_CtlPoint(),
                                        new PAN_CtlPoint()};
        // Resolution 15 gives min(3375/64, 200) = 52. At resolution 2 or 3 the quotient is 0, so
        // every polygon is put in oversizedIds.
        int maxListSize = Math.min(((resolution * resolution * resolution)
                                    / 64), MAX_CELL_COUNT);
        int polygonCount = mesh.getVertexCount();

        for (polygonId = 1; polygonId <= polygonCount; polygonId++) {
            if (!mesh.computePolygonRange(polygonId, bounds, vertices,
                                          vertexNormals)) { return false; }

            bounds.expandAdd(0.0001);

            // Clamping maps corners outside the bounds to edge cells instead of failing.
            if (!locate(bounds.min, minCell, true)
                || !locate(bounds.max, maxCell, true)) { return false; }

            // Polygons spanning too many cells are kept in a separate list
            if (((Math.abs(maxCell.x - minCell.x) + 1)
                 * (Math.abs(maxCell.y - minCell.y) + 1)
                 * (Math.abs(maxCell.z - minCell.z) + 1)) > maxListSize) {
                oversizedIds.add(new Integer(polygonId));

                continue;
            }

            // Capacity uses the spans without the plus one, clamped between 5 and 50. A 3 by 3 by
            // 3 block gives 2*2*2 = 8, so capacity 8 and size max(8/3, 5) = 5.
            cellListCapacity = Math.min(Math.max((maxCell.x - minCell.x)
                                                * (maxCell.y - minCell.y)
                                                * (maxCell.z - minCell.z),
                                                MIN_CELL_CAPACITY),
                                        MAX_RESOLUTION);

            cellListSize = Math.max(cellListCapacity / 3, MIN_CELL_CAPACITY);

            for (cellRX = minCell.x; cellRX <= maxCell.x; cellRX++) {
                for (cellRY = minCell.y; cellRY <= maxCell.y; cellRY++) {
                    for (cellRZ = minCell.z; cellRZ <= maxCell.z; cellRZ++) {
                        cellIndex = toIndex(cellRX, cellRY, cellRZ);

                        cellList = cells[cellIndex];
                        // A cell's list is sized from the first polygon added to it.
                        if (cellList == null) {
                            cellList = new IntList(cellListCapacity,
                                                   cellListSize);
                            cells[cellIndex] = cellList;
                        }
                        cellList.add(polygonId);
                    }
                }
            }
        }

        // After filling, each non-empty list is trimmed.
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                cellList = cells[i];
                if (cellList != null) {
                    cellList.trimToSize();
                }
            }
        }

        return true;
    }

    /**
     * x varies fastest and z slowest, and the indices are not range checked. At resolution 10,
     * cell (3,4,5) maps to 500 + 40 + 3 = 543.
     */
    int toIndex(int x, int y, int z) { 
        return z * resolution * resolution + y * resolution + x; 
    }

    /**
     * Returns -1 for a null array or one shorter than three entries.
     */
    int toIndex(int[] coords) {
        try {
            return coords == null ? -1
                   : toIndex(coords[0], coords[1], coords[2]);
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            Messages.debugMsg("Cell not valid: Bad array dimension", aiobe);

            return -1;
        }
    }

    /**
     * Inverts toIndex. At resolution 10, index 543 gives z = 5, y = 54 - 50 = 4 and x = 543 - 40 -
     * 500 = 3. A null coords argument gets a new object.
     */
    CellCoords toCoords(int index, CellCoords coords) {
        int z, y, x;

        if (coords == null) { coords = new CellCoords(); }

        z = index / (resolution * resolution);
        y = (index / resolution) - (z * resolution);
        x = index - (y * resolution) - (z * resolution * resolution);

        coords.x = x;
        coords.y = y;
        coords.z = z;

        return coords;
    }

    /**
     * Gives the box of cell (x, y, z) by offsetting from bounds.min by whole cell sizes; the
     * coordinates are not checked.
     */
    PAN_CtlRange cellBounds(int x, int y, int z, PAN_CtlRange range) {
        if (range == null) { range = new PAN_CtlRange(); }

        range.min.x = bounds.min.x + (cellWidth * x);
        range.min.y = bounds.min.y + (cellHeight * y);
        range.min.z = bounds.min.z + (cellDepth * z);
        range.max.x = range.min.x + cellWidth;
        range.max.y = range.min.y + cellHeight;
        range.max.z = range.min.z + cellDepth;

        return range;
    }

    /**
     * Returns null when any coordinate lies outside 0 to resolution - 1 or the array is null or
     * short.
     */
    PAN_CtlRange cellBoundsOf(int[] coords, PAN_CtlRange range) {
        try {
            if ((coords == null) || (coords[0] < 0)
                || (coords[0] >= getResolution()) || (coords[1] < 0)
                || (coords[1] >= getResolution()) || (coords[2] < 0)
                || (coords[2] >= getResolution())) {
                return null;
            }

            return cellBounds(coords[0], coords[1], coords[2], range);
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            Messages.debugMsg("Cell not valid: Bad array dimension", aiobe);

            return null;
        }
    }

    PAN_CtlRange cellBoundsByIndex(int index, PAN_CtlRange range) {
        cellCoords = toCoords(index, cellCoords);

        return cellBounds(cellCoords.x, cellCoords.y, cellCoords.z, range);
    }

    /**
     * Moves the point into grid space and divides by cell size per axis. Values below 0 become 0
     * when clamping or within 1e-12; otherwise they fail. Values at or past resolution become
     * resolution - 1 when clamping or within 1e-12. At resolution 10 with unit cells, offset 10.0
     * maps to cell 9. Offset 10.5 without clamping floors to 10, so the method returns false.
     */
    boolean locate(PAN_CtlPoint point, CellCoords coords,
                   boolean clamp) {
        double dx, dy, dz;
        double fltX, fltY, fltZ;

        if ((point == null) || (coords == null)) { return false; }

        dx = point.x + (bounds.min.x * (-1));
        dy = point.y + (bounds.min.y * (-1));
        dz = point.z + (bounds.min.z * (-1));

        fltX = dx / cellWidth;
        if (fltX < 0) {
            if (clamp || Math.abs(fltX) < 1e-12) {
                fltX = 0;
            } else {
                return false;
            }
        }
        if (((fltX - resolution) >= 0)
            && (clamp || ((fltX - resolution) < 1e-12))) {
            fltX = resolution - 1;
        }

        fltY = dy / cellHeight;
        if (fltY < 0) {
            if (clamp || Math.abs(fltY) < 1e-12) {
                fltY = 0;
            } else {
                return false;
            }
        }
        if (((fltY - resolution) >= 0)
            && (clamp || ((fltY - resolution) < 1e-12))) {
            fltY = resolution - 1;
        }

        fltZ = dz / cellDepth;
        if (fltZ < 0) {
            if (clamp || Math.abs(fltZ) < 1e-12) {
                fltZ = 0;
            } else {
                return false;
            }
        }
        if (((fltZ - resolution) >= 0)
            && (clamp || ((fltZ - resolution) < 1e-12))) {
            fltZ = resolution - 1;
        }

        coords.x = (int) Math.floor(fltX);
        coords.y = (int) Math.floor(fltY);
        coords.z = (int) Math.floor(fltZ);
        // Only unclamped points beyond the far face reach this check.
        if ((coords.x >= resolution) || (coords.y >= resolution)
            || (coords.z >= resolution)) {
            return false;
        }

        return true;
    }

    /**
     * Like locate, but it never clamps. Values within 1e-12 of 0 or of resolution snap to the
     * first or last cell, and anything outside 0 to resolution returns null. It also returns null
     * when the supplied array is shorter than three entries.
     */
    int[] locateCell(PAN_CtlPoint point, int[] coords) {
        PAN_CtlPoint aux = null;
        double dx, dy, dz;
        double fltX, fltY, fltZ;

        if (point == null) { return null; }

        aux = new PAN_CtlPoint(point);
        aux.add(bounds.min, (-1));

        dx = point.x - bounds.min.x;
        dy = point.y - bounds.min.y;
        dz = point.z - bounds.min.z;

        fltX = dx / cellWidth;
        fltY = dy / cellHeight;
        fltZ = dz / cellDepth;

        if (Math.abs(fltX - resolution) < 1e-12) {
            fltX = resolution - 1;
        } else if (Math.abs(fltX) < 1e-12) {
            fltX = 0;
        }

        if (Math.abs(fltY - resolution) < 1e-12) {
            fltY = resolution - 1;
        } else if (Math.abs(fltY) < 1e-12) {
            fltY = 0;
        }

        if (Math.abs(fltZ - resolution) < 1e-12) {
            fltZ = resolution - 1;
        } else if (Math.abs(fltZ) < 1e-12) {
            fltZ = 0;
        }

        if (fltX < 0 || fltX > resolution || fltY < 0 || fltY > resolution
            || fltZ < 0 || fltZ > resolution) { return null; }

        if (coords == null) { coords = new int[3]; }

        try {
            coords[0] = (int) Math.floor(fltX);
            coords[1] = (int) Math.floor(fltY);
            coords[2] = (int) Math.floor(fltZ);
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            Messages.debugMsg("Return array doesn't have proper dimension",
                              aiobe);

            return null;
        }

        return coords;
    }

    int getResolution() { return resolution; }

    double getCellWidth() { return cellWidth; }

    double getCellHeight() { return cellHeight; }

    double getCellDepth() { return cellDepth; }

    /**
     * The index must be within 0 to resolution cubed minus one; an empty cell returns null.
     */
    IntList getCell(int index) { return built ? cells[index] : null; }

    /**
     * Returns the grid's own list of Integer polygon ids.
     */
    List getOversizedIds() { return !built ? null : oversizedIds; }
}
