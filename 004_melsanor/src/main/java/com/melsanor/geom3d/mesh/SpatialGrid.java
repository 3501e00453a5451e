package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.MeshSolid;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Uniform grid of resolution^3 cells over the mesh range. Each cell lists the triangle numbers
 * whose slightly enlarged bounding box touches it. A triangle covering too many cells goes only to
 * the overflow list.
 */
class SpatialGrid {

  /** array of lists of =Mesh= triangles */
  private IntList [] cells = null;

  /** array of triangle numbers whose bounding boxes intersect too many cells */
  private ArrayList overflowTriangles;

  /** = Mesh= from which this grid was initialized */
  private MeshSolid mesh = null;

  /** <tt>true</tt> if =grid= is valid, <tt>false</tt> if not yet initialized */
  private boolean built = false;

  /** total number of subdivisions in one of the three dimensions */
  private int resolution = 0;

  /** the size of one cell in X */
  private double cellWidth = 0;

  /** the size of one cell in Y */
  private double cellHeight = 0;

  /** the size of one cell in Z */
  private double cellDepth = 0;

  /** range of =this=, initialized by =build()= */
  private PAN_CtlRange bounds = new PAN_CtlRange();

  /** cached cell index object for use by =cellBoundsByIndex()=, et al. */
  private CellIndex cachedIndex = new CellIndex();

  /** maximum resolution on any axis */
  private static final int MAX_GRID_SIZE = 50;

  /**
   * maximum number of cells into which a given =Mesh= triangle may be
   * sorted
   */
  private static final int MAX_CELL_VOLUME = 200;

  /**
   * minimum capacity of spatial grid cells
   */
  private static final int MIN_CELL_CAPACITY = 5;


  SpatialGrid(MeshSolid newMesh)
  {
    overflowTriangles = new ArrayList();

    mesh = newMesh;
    if (newMesh != null) {
      // build() reads the range again, so bounds reflects the mesh at build time.
      newMesh.getRange(bounds);
    }
  }

  /**
   * Only the mesh reference is dropped. Cells and the built flag are kept, so an already built
   * grid still answers queries.
   */
  void release()
  {
    // release the mesh
    mesh = null;
  }

  /** answer true if the receiver's state is valid */
  boolean isBuilt()
  {
    return built;
  }

  /**
   * scan the mesh to build the spatial grid which must have been
   * allocated by =new=.  The =mesh= instance variable must have been
   * initialized by =new=. <p> Answer true if initialization was
   * successful, and false if not.
   */
  synchronized boolean build()
  {
    // The grid is built once; later calls do not rescan, even if the mesh has changed.
    if (built) {
      return true;
    }

    // Null when constructed with no mesh or after release().
    if (mesh == null) {
      return false;
    }

    // we will use N^3 grid
    resolution = computeResolution();

    // get range of mesh
    mesh.getRange(bounds);

    if (resolution == 0 || bounds == null) {
      return false;
    }

    // substitute a small size for flat dimensions
    cellWidth = (((bounds.width() == 0)
      ? 0.001
      : bounds.width())/resolution);
    // Flat axes use 0.001 so the later divisions never divide by zero; with resolution 2 a flat
    // axis gets cells 0.0005 deep.
    cellHeight = (((bounds.height() == 0)
      ? 0.001
      : bounds.height())/resolution);
    cellDepth = (((bounds.depth() == 0)
      ? 0.001
      : bounds.depth())/resolution);

    // Cells are allocated lazily and stay null until a triangle lands in them; resolution 50 gives
    // 125000 slots.
    cells = new IntList[resolution*resolution*resolution];

    if (cells == null) {
      return false;
    }

    // On failure built stays false, so getCell and getOverflowTriangles return null.
    if (! fillCells()) {
      return false;
    }

    built = true;
    return true;
  }

  /** return the resolution to use in the grid for the mesh */
  int computeResolution()
  {
    int numTriangles = mesh.getTriangleCount();

    // 800 triangles give sqrt(100) = 10; 20 triangles give 1, raised to 2; 20000 or more give 50.
    int res = (int) Math.floor(Math.sqrt(numTriangles/8.0));

    // resolution is at least 2
    if (res < 2) {
      res = 2;
    }

    // MAX_GRID_SIZE is maximum size of grid
    if (res > MAX_GRID_SIZE) {
      res = MAX_GRID_SIZE;
    }

    return res;
  }


  /**
   * fill the spatial grid with triangles.  The spatialGrid.bounds
   * must have been computed before this method is called, as must have
   * spatialGrid.resolution, spatialGrid.cellHeight, spatialGrid.cellWidth,
   * spatialGrid.cellDepth, and spatialGrid.cells. Answer true if the
   * triangles were successfully added, and false if not.
   */
  private boolean fillCells()
  {
    // down left near
    CellIndex dln = new CellIndex();
    // up right far
    CellIndex urf = new CellIndex();

    // bounding box of a triangle in the mesh
    PAN_CtlRange triangleBounds = new PAN_CtlRange();

    PAN_CtlPoint [] vertices = {
      new PAN_CtlPoint(),
      new PAN_CtlPoint(),
      new PAN_CtlPoint()
    };

    PAN_CtlPoint [] transformed = {
      new PAN_CtlPoint(),
      new PAN_CtlPoint(),
      new PAN_CtlPoint()
    };

    /*
     * maxCellVolume is the maximum number of cells into which
     * a given triangle is placed.  A triangle whose bounding box
     * covers more cells goes to the overflow list instead.
     */
    int maxCellVolume = Math.min((resolution*resolution*resolution)/64,
                                 MAX_CELL_VOLUME);

    // number of triangles
    int triangleCount = mesh.getTriangleCount();

    // for each triangle in Mesh
    for (int i = 1; i <= triangleCount; i++)
    {
      // get the triangles bounding rectangle
      if (! computeTriangleBounds(mesh, i, triangleBounds, vertices, transformed)) {
        // Triangle numbers are 1-based, and one failed triangle aborts the whole fill.
        return false;
      }

      // enlarge triangleBounds by 0.0001
      triangleBounds.expandAdd(0.0001);

      // if we have successfully located corners in grid
      if (pointToCell(triangleBounds.min, dln, true) &&
          pointToCell(triangleBounds.max, urf, true)
      ) {
        // throw triangle into overflow list if volume is too big
        int volume = (Math.abs(urf.x - dln.x) + 1) *
                     (Math.abs(urf.y - dln.y) + 1) *
                     (Math.abs(urf.z - dln.z) + 1);
        // maxCellVolume is resolution^3/64, capped at 200. Resolution 10 gives 15 and resolution
        // 24 or more gives 200; at resolution 2 it is 0, so every triangle overflows.
        if (volume > maxCellVolume) {
          // An overflow triangle is stored as an Integer and appears in no cell.
          overflowTriangles.add(new Integer(i));
        }
        else {
          // initial cell capacity from the box volume, clamped
          int size = (urf.x - dln.x) *
                     (urf.y - dln.y) *
                     (urf.z - dln.z);

          // size omits the +1 per axis, so a box within one cell gives 0 and a 4x4x4-cell box
          // gives 27. Capacity stays between 5 and 50, and 27 grows by 9.
          int capacity = Math.max(MIN_CELL_CAPACITY, size);
          capacity = Math.min(capacity, MAX_GRID_SIZE);

          int growSize = Math.max(capacity/3, MIN_CELL_CAPACITY);

          for (int x = dln.x; x <= urf.x; x++) {
            for (int y = dln.y; y <= urf.y; y++) {
              for (int z = dln.z; z <= urf.z; z++) {
                // Both corners were clamped into the grid, so every x, y and z here lies in 0 to
                // resolution-1.
                int c = cellIndex(x, y, z);
                // if this cell hasn't been allocated yet
                IntList cell = cells[c];

                if (cell == null) {
                  cell = new IntList(capacity, growSize);
                  cells[c] = cell;
                }

                cell.add(i);
              }
            }
          }
        }
      }
      else {
        return false;
      }
    }

    // trim each allocated cell list to its size
    if (cells != null) {
      for (int i = 0; i < cells.length; i++) {
        IntList array = cells[i];
        if (array != null) {
          // Done after all triangles are added, so each list keeps only its used length.
          array.trim();
        }
      }
    }

    return true;
  }

  /** return the partition number of the cell with =x=, =y= and =z=
   * indices
   *
   *@param x x-index of cell
   *
   *@param y y-index of cell
   *
   *@param z z-index of cell
   *
   *@return the partition number of the cell specified by =(x, y, z)=
   */
  int cellIndex(int x, int y, int z)
  {
    // x varies fastest; with resolution 10, cell (3, 2, 1) is 100 + 20 + 3 = 123.
    return z*( resolution*resolution ) + y*resolution + x;
  }

  /**
   *generate an {@link #cellIndex(int,int,int)} value from an array of
   *dimension three (3).
   *
   *@param a array of {@link #cellIndex(int,int,int)} arguments
   *@return {@link #cellIndex(int,int,int)} value for array, or -1
   *if argument is bad
   */
  int cellIndexOf(int[] a)
  {
    int cell;
    try {
      // Indices are not range-checked; -1 comes only from a null or too-short array.
      cell = (a == null)? -1: cellIndex(a[0], a[1], a[2]);
    } catch (ArrayIndexOutOfBoundsException x) {
      Messages.debugMsg("Cell not valid: Bad array dimension", x);
      cell = - 1;
    }
    return cell;
  }

  /**
   * Store the X, Y, and Z coordinates of the cell specified by 'cell'.
   * If 'cell' is out of range, the store value will be garbage.
   *
   *@param cell the cell number
   *
   *@param ci object in which to store X-, Y- and Z- coordinates of
   *the specified cell.  If this value is =null=,
   *a new object is created.
   *
   *@return =ci= if it is non-=null=, or a new instance is it is =null=.
   */
  CellIndex cellCoordinates(int cell, CellIndex ci)
  {
    if (ci == null) {
      ci = new CellIndex();
    }

    // Inverse of cellIndex: with resolution 10, cell 123 gives z = 1, y = 12 - 10 = 2, x = 123 -
    // 20 - 100 = 3.
    int z = cell/(resolution * resolution);
    int y = cell/resolution - z*resolution;
    int x = cell - y*resolution - z*(resolution*resolution);

    ci.x = x;
    ci.y = y;
    ci.z = z;

    return ci;
  }

  /**
   * return the range of points specified by =x=, =y= and =z= indices
   *
   *@param x x-index of cell
   *
   *@param y y-index of cell
   *
   *@param z z-index of cell
   *
   *@param range PAN_CtlRange in which to store bounds.
   *If this value is =null=, a new PAN_CtlRange is created.
   *
   *@return =range= if it is non-=null=, otherwise returns a new range
   */
  PAN_CtlRange cellBounds(int x, int y, int z, PAN_CtlRange range)
  {
    if (range == null) {
      range = new PAN_CtlRange();
    }

    // must agree with pointToCell()

    // absolute minimum of cell placement
    range.min.x = bounds.min.x + cellWidth * x;
    // Cell k on an axis spans min + size*k to min + size*(k+1); width 10 at resolution 2 puts cell
    // 1 at 5 to 10.
    range.min.y = bounds.min.y + cellHeight * y;
    range.min.z = bounds.min.z + cellDepth * z;

    // absolute maximum of cell placement
    range.max.x = range.min.x + cellWidth;
    range.max.y = range.min.y + cellHeight;
    range.max.z = range.min.z + cellDepth;

    return range;
  }

  /**
   * return the range of points specified by =x=, =y= and =z= indices
   * as an array of integer with dimension three (3).
   *
   *@param a array of dimension three (3) containing x index
   *of cell (<tt>a[0]</tt>), <tt>y</tt> index of cell
   *(<tt>a[1]</tt>), and <tt>z</tt> index of cell (<tt>a[2]</tt>).
   *
   *@param range PAN_CtlRange.
   *If this value is =null=, a new PAN_CtlRange is created.
   *
   *@return the range of points specified by =a= array indices,
   *or =null= if the indices are invalid
   */
  PAN_CtlRange cellBoundsOf(int[] a, PAN_CtlRange range)
  {
    try {
      // Out-of-range indices give null rather than a range outside the grid.
      return ((a == null)        ||
              (a[0] < 0          || a[0] >= getResolution()) ||
              (a[1] < 0          || a[1] >= getResolution()) ||
              (a[2] < 0          || a[2] >= getResolution()))
        ? null
        : cellBounds(a[0], a[1], a[2], range);
    }
    catch (ArrayIndexOutOfBoundsException x) {
      Messages.debugMsg("Cell not valid: Bad array dimension", x);
      return null;
    }
  }

  /**
   * return the range of points for the cell with the specified number.
   *
   *@param cell cell for which bounds are desired
   *
   *@param range PAN_CtlRange in which to store bounds.
   *If this value is =null=, a new PAN_CtlRange is created.
   *
   *@return =range= if it is non-=null=, return a new range otherwise.
   */
  PAN_CtlRange cellBoundsByIndex(int cell, PAN_CtlRange range)
  {
    // Writes the shared cachedIndex, so concurrent calls on one grid overwrite each other's
    // indices.
    cachedIndex = cellCoordinates(cell, cachedIndex);
    return cellBounds(cachedIndex.x, cachedIndex.y, cachedIndex.z, range);
  }

  /**
   * convert a 3D point (in local mesh coordinates) to a cell number.
   * Boolean argument determines what does if point doesn't fit.
   *
   *@param point point whose cell is found
   *
   *@param clamp If =true=, the closest cell is used
   *if the point is outside the grid.  If =false=, then
   *out-of-grid points are deemed invalid and turns
   *=false= to indicate failure.
   *
   *@param cell CellIndex in which to store X, Y and Z indices.
   *If this value is =null=, =false= is returned.
   *
   *@return <tt>true</tt> if a valid conversion is
   *completed, or <tt>false</tt> if the point doesn't lie
   *exactly within the grid.
   */
  boolean pointToCell(PAN_CtlPoint point, CellIndex cell, boolean clamp)
  {
    if (point == null || cell == null) {
      return false;
    }

    // put range against point context
    double single = (double)point.x + ((double)bounds.min.x ) * - 1;
    double double0 = (double)point.y + ((double)bounds.min.y ) * - 1;
    double triple = (double)point.z + ((double)bounds.min.z ) * - 1;

    // normalize to unity
    double x = single / (double)cellWidth ;
    if (x < 0.0) {
      // Without clamp, a point below the grid by up to 1e-12 cells still maps to cell 0; anything
      // further fails.
      if (clamp || Math.abs(x) < 1.0E-12) {
        x = 0.0;
      } else {
        return false;
      }
    }

    // A point on the upper face (x == resolution) maps to the last cell; with clamp, any point
    // beyond it does too.
    if (x - (double)resolution >= 0.0
        && (clamp || x - (double)resolution < 1.0E-12)) {
      x = (double)( resolution - 1 );
    }

    double y = double0 / (double)cellHeight ;
    if (y < 0.0) {
      if (clamp || Math.abs(y) < 1.0E-12) {
        y = 0.0;
      } else {
        return false;
      }
    }

    if (y - (double)resolution >= 0.0
        && (clamp || y - (double)resolution < 1.0E-12)) {
      y = (double)( resolution - 1 );
    }

    double z = triple / (double)cellDepth ;
    if (z < 0.0) {
      if (clamp || Math.abs(z) < 1.0E-12) {
        z = 0.0;
      } else {
        return false;
      }
    }

    if (z - (double)resolution >= 0.0
        && (clamp || z - (double)resolution < 1.0E-12)) {
      z = (double)( resolution - 1 );
    }

    // find the discrete cell
    cell.x = (int)Math.floor(x);
    // Floor picks the cell holding the point; x = 3.7 gives cell 3.
    cell.y = (int)Math.floor(y);
    cell.z = (int)Math.floor(z);

    // absolute maximum of cell placement
    if (cell.x >= resolution || cell.y >= resolution || cell.z >= resolution) {
      // Reached only without clamp, for points past the upper face by more than the tolerance.
      return false;
    }

    return true;
  }

  /**
   * convert a 3D point (in local mesh coordinates) to a cell number.
   *
   *@param point point whose cell is found
   *@param a integer array with dimension three (3) in which to store
   *the indices; if =null=, a new array is created
   *
   *@return the array of cell indices, or =null= if the point doesn't
   *lie within the grid or the array doesn't have dimension three (3).
   */
  int[] pointToCellArray(PAN_CtlPoint point, int[] a)
  {
    if (point == null) {
      return null;
    }

    // put range against point context
    double sx = (double)point.x + ((double)bounds.min.x) * - 1.0;
    double sy = (double)point.y + ((double)bounds.min.y) * - 1.0;
    double sz = (double)point.z + ((double)bounds.min.z ) * - 1.0;

    double x = sx / (double)cellWidth;
    double y = sy / (double)cellHeight;
    double z = sz / (double)cellDepth;

    // No clamp option: only values within 1e-12 of an edge are snapped, and anything further
    // outside returns null.
    if (Math.abs(x - (double)resolution) < 1.0E-12) {
      x = (double)(resolution - 1);
    }
    else if (Math.abs(x) < 1.0E-12) {
      x = 0.0;
    }
    if (Math.abs(y - (double)resolution) < 1.0E-12) {
      y = (double)(resolution - 1);
    }
    else if (Math.abs(y) < 1.0E-12) {
      y = 0.0;
    }
    if (Math.abs(z - (double)resolution) < 1.0E-12) {
      z = (double)(resolution - 1);
    }
    else if (Math.abs(z) < 1.0E-12) {
      z = 0.0;
    }
    // Points outside of the grid are not clamped; only points
    // outside by a minuscule amount were clamped above.
    if (x < 0.0 ||
        x > (double)resolution ||
        y < 0.0 ||
        y > (double)resolution ||
        z < 0.0 ||
        z > (double)resolution) {
      return null;
    }

    if (a == null) {
      a = new int[3];
    }

    // A short array is caught, but the elements before the failing one have already been
    // overwritten.
    try {
      // find the discrete cell
      a[0] = (int)Math.floor(x);
      a[1] = (int)Math.floor(y);
      a[2] = (int)Math.floor(z);
    } catch (ArrayIndexOutOfBoundsException e) {
      Messages.debugMsg("Return array doesn't have proper dimension", e);
      return null;
    }

    return a;
  }

  /**
   * return the number of subdivisions in one of three dimensions,
   * which are all assume to be equal
   *
   *@return the resolution of the grid
   */
  int getResolution()
  {
    return resolution;
  }

  /**
   * return the width of a cell in the x axis
   *
   *@return the width of a grid cell
   */
  double getCellWidth()
  {
    return cellWidth;
  }

  /**
   * return the height of a cell in the `y' axis
   *
   *@return the height of a grid cell
   */
  double getCellHeight()
  {
    return cellHeight;
  }

  /**
   * return the width of a cell in the `z' axis
   *
   *@return the depth of a grid cell
   */
  double getCellDepth()
  {
    return cellDepth;
  }

  /** return an {@link IntList } array of integers which are the
   * triangle of the mesh that are partiained in the given cell, or
   * =null= if the receiver is not valid.
   *
   *@param cell identifier of cell
   *
   *@return {@link IntList } array of Mesh triangles in the given
   *cell
   */
  IntList getCell(int cell)
  {
    // Also null for built cells that received no triangle; a cell number outside the array throws.
    return (IntList) ((built)? cells[cell]: null);
  }

  /**
   * return a list of integers which indicate which Mesh triangles
   * belong on an overflow list for this grid
   *
   *@return list of Mesh triangles on the overflow list, or =null=
   *if the receiver is not valid
   */
  List getOverflowTriangles()
  {
    // Returns the live list, so changes by the caller affect this grid.
    return (built)? overflowTriangles: null;
  }

  /** return true if there was no error.  The range is filled.
   *
   *@param range the range as a PAN_CtlRange structure.
   *The range is filled after this call.
   *If return == true
   *
   *@param scratchPoints1 a PAN_CtlPoint array used for intermediate data.
   *If it is not valid on entry a new one will be created.
   *
   *@param scratchPoints2 a PAN_CtlPoint array used for intermediate data.
   *If it is not valid on entry a new one will be created.
   */
  public boolean computeTriangleBounds(MeshSolid mesh, int i,
                        PAN_CtlRange range, PAN_CtlPoint []scratchPoints1,
                        PAN_CtlPoint [] scratchPoints2) {

    if (range == null) {
      return false;
    }

    // to get the points
    if (scratchPoints1 == null) {
      scratchPoints1 = new PAN_CtlPoint [3];
    }
    // tmp
    if (scratchPoints2 == null) {
      scratchPoints2 = new PAN_CtlPoint [3];
    }

    // Uses the mesh argument, not the grid's field; vertices of triangle i are read into
    // scratchPoints1.
    mesh.getTriangle(i, scratchPoints1, scratchPoints2);

    // initialize the triangleBounds based on the first point
    range.setRange(scratchPoints1[0], scratchPoints1[0]);

    /*
     * just simply expand the range to include the other two
     * points of this triangle
     */
    range.add(scratchPoints1[1]);
    // The range is now the axis-aligned box of the three vertices; the caller enlarges it
    // separately.
    range.add(scratchPoints1[2]);
    return true;
  }
}
