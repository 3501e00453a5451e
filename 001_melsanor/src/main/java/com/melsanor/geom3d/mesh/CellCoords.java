package com.melsanor.geom3d.mesh;

/**
 * Integer coordinates of one cell of a voxel grid.
 */
class CellCoords {
    int x;
    int y;
    int z;

    /**
     * Without arguments the coordinates start at cell (0, 0, 0).
     */
    CellCoords() {
    }

    CellCoords(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
