package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.util.Memory;
import com.melsanor.util.Messages;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Vector;

/**
 * A TileStack holds the ImageTiles of one zoom level - or scale factor.
 * The tiles cover a grid of equally sized areas, each rendered into an
 * image of a fixed pixel size by the TileRenderer2 that owns the stack.
 *
 @see com.melsanor.view.TileRenderer2
 @see com.melsanor.view.ImageTile
 */
class TileStack {
  // scaling factor
  private double scale = 1;
  /**
   * -1 until the constructor assigns the level.
   */
  private int level = -1;
  /**
   * tiles is guarded by tilesLock and set to null by disposeTiles; every method that uses it
   * checks for null first.
   */
  private Vector tiles = new Vector(); // current page's image tiles
  private final Object tilesLock = new Object();
  // tiles dimensions
  private double originX, originY;
  /**
   * tileWidth and tileHeight are in source units; imageWidth and imageHeight are the pixel size
   * each tile is rendered to.
   */
  private double tileWidth, tileHeight;
  private int imageWidth, imageHeight;
  // renderer that created this tilestack
  private TileRenderer2 renderer; // has the memory usage
  /**
   * rendererLock is only taken alone or inside tilesLock, never the other way round; keep that
   * order to avoid deadlock. After disposeTiles the renderer is null.
   */
  private final Object rendererLock = new Object();

  // constructor

  /**
   * Default constructor
   @param area
   @param tileSize
   @param renderer of the tile
   */
  TileStack(double scale, int level, PAN_CtlRange area, Dimension tileSize, TileRenderer2 renderer) {
    if (renderer == null) {
      throw new IllegalArgumentException("Renderer has to be non null!!");
    }
    this.scale = scale;
    this.level = level;
    imageWidth = tileSize.width;
    imageHeight = tileSize.height;
    // The area given is tile (0, 0): its min corner is the grid origin and its extent is one tile.
    // Example: area (10, 20)-(110, 70) gives 100 by 50 tiles starting at (10, 20).
    originX = area.min.x;
    originY = area.min.y;
    tileWidth = area.max.x - area.min.x;
    tileHeight = area.max.y - area.min.y;
    this.renderer = renderer;
  }

  /**
   * @return lock
   */
  private final Object getTilesLock() {
    return tilesLock;
  }

  /**
   * @return lock
   */
  private final Object getRendererLock() {
    return rendererLock;
  }

  /**
   * Returns the TileRenderer2 that created this tile stack.
   @return renderer
   */
  protected final TileRenderer2 getRenderer() {
    synchronized (getRendererLock()) {
      return renderer;
    }
  }



  /**
   * Stops all the tiles from rendering.
   */
  void stopTiles() {
    synchronized (getTilesLock()) {
      if (tiles != null) {
        for (int i = 0; i < tiles.size(); i++) {
          ImageTile tile = (ImageTile) tiles.elementAt(i);

          tile.cancelRendition();
        }
      }
    }
  }

  /**
   * @param visibleArea view bounds; rendering tiles outside of it are stopped
   */
  void stopStaleTiles(PAN_CtlRange visibleArea) {
    synchronized (getTilesLock()) {
      if (tiles != null) {
        for (int i = 0; i < tiles.size(); i++) {
          ImageTile tile = (ImageTile) tiles.elementAt(i);

          // stop the tile if it's being rendered and it's now out of view
          if (!tile.intersects(visibleArea) && tile.isRendering()) {
            Messages.debugMsg(220, "Interrupting tile: " + tile);
            tile.cancelRendition();
          }
        }
      }
    }
  }

  /**
   * Disposes (recycles) all the tiles in the tile stack and releases the
   * renderer.
   */
  void disposeTiles() {
    synchronized (getTilesLock()) {
      if (tiles != null) {
        for (int i = 0; i < tiles.size(); i++) {
          ImageTile tile = (ImageTile) tiles.elementAt(i);

          tile.recycle();
        }
        tiles.removeAllElements();
      }
      // From here on the stack stays disposed: createTile returns null and the other methods
      // return early.
      tiles = null;
      synchronized (getRendererLock()) {
        renderer = null;
      }
    }
  }

  /**
   * Removes all the tiles in the tile stack individually.
   */
  void removeAllTiles() {
    synchronized (getTilesLock()) {
      if (tiles == null) return;
      // Unlike disposeTiles, this leaves an empty list, so the stack can still take new tiles.
      while (tiles.size() > 0) {
        ImageTile tile = (ImageTile) tiles.elementAt(0);

        tiles.removeElementAt(0);
        tile.recycle();
      }
    }
  }

  /**
   * After a tile has been stopped, resets the tiles.
   */
  void startTiles() {
    synchronized (getTilesLock()) {
      if (tiles == null) {
        Messages.debugMsg(30, "No tiles!!");
        return;
      }
      for (int i = 0; i < tiles.size(); i++) {
        ImageTile tile = (ImageTile) tiles.elementAt(i);

        tile.reset();
      }
    }
  }

  public int getTileCount() {
    synchronized (getTilesLock()) {
      if (tiles == null) return 0;
      return tiles.size();
    }
  }

  /**
   * @return width
   */
  public int getImageWidth() {
    return imageWidth;
  }

  /**
   * @return height
   */
  public int getImageHeight() {
    return imageHeight;
  }

  /**
   * Gets the scale factor
   @return scale factor
   */
  double getScale() {
    return scale;
  }

  /**
   * Sets the scale factor
   @param scale factor
   */
  void setScale(double scale) {
    this.scale = scale;
  }

  /**
   * @return int
   */
  int getLevel() {
    return level;
  }


  /**
   * Creates an ImageTile of the specified column and row index.
   @param column in the tile array
   @param row in the tile array
   @param image image of the tile
   @param updatesEnabled indicates whether updates are enabled
   @return ImageTile, or null if the tile stack has been disposed
   */
  private final ImageTile createTile(int column,
                                     int row,
                                     Image image,
                                     boolean updatesEnabled) {
    synchronized (getTilesLock()) {
      if (tiles == null) return null;
      ImageTile newTile = new ImageTile(this, column, row, image);
      newTile.setUpdatesEnabled(updatesEnabled);
      // add only to this current TileStack
      tiles.addElement(newTile);
      return newTile;
    }
  }

  /**
   * Checks the ImageTile vector for a tile of the specified <code>column</code>
   * and <code>row</code>.  Removes the tile and recycles it, if found.
   @param column
   @param row
   */
  void discardTile(int column, int row) {
    synchronized (getTilesLock()) {
      if (tiles == null) return;
      for (int i = 0; i < tiles.size(); i++) {
        ImageTile tile = (ImageTile) tiles.elementAt(i);

        if (tile.matchesPosition(column, row)) {
          removeTile(tile);
          break; // break out of for loop
        }
      }
    }
  }

  /**
   * @param tile to remove from tiles
   */
  private final void removeTile(ImageTile tile) {
    // Java monitors are reentrant, so discardTile can call this while already holding tilesLock.
    synchronized (getTilesLock()) {
      if (tiles == null) return;
      tiles.removeElement(tile);
      tile.recycle();
    }
  }

  /**
   * Given a column and row, do a search though <code>tiles</code> and return
   * <code>tile</code>.
   @param column the tile to find
   @param row the tile to find
   @return the image tile at the specified column, row.
   */
  ImageTile findTile(int column, int row) {
    // This is a linear search. Positions stay unique as long as tiles are only created after
    // findTile found none, as loadTile does.
    synchronized (getTilesLock()) {
      if (tiles == null) return null;
      for (int i = 0; i < tiles.size(); i++) {
        ImageTile tile = (ImageTile) tiles.elementAt(i);

        if (tile.matchesPosition(column, row)) {
          return tile;
        }
      }
    }
    return null;
  }

  //
  // State checks for the given column and row index
  //
  /**
   * @param column
   @param row
   @return state of the tile
   */
  int getTileStatus(int column, int row) {
    // 0 means no tile exists at that position.
    synchronized (getTilesLock()) {
      ImageTile tile = findTile(column, row);

      if (tile != null) {
        return tile.getState();
      }
      else {
        return 0;
      }
    }
  }

  /**
   * @param column
   @param row
   @return true if the tile is loaded
   */
  boolean isTileLoaded(int column, int row) {
    synchronized (getTilesLock()) {
      ImageTile tile = findTile(column, row);

      if (tile != null) {
        return tile.isComplete();
      }
      else {
        return false;
      }
    }
  }

  /**
   * @param column
   @param row
   @return true if the tile is still rendering
   */
  boolean isTileBusy(int column, int row) {
    synchronized (getTilesLock()) {
      ImageTile tile = findTile(column, row);

      if (tile != null) {
        return tile.isRendering();
      }
      else {
        return false;
      }
    }
  }

  /**
   * @param options
   @param column
   @param row
   @return image tile of the corresponding row and column or null if couldn't be found
   */
  ImageTile getTileAt(RenderOptions options, int column, int row) {
    synchronized (getTilesLock()) {
      ImageTile tile = findTile(column, row);

      return tile;
    }
  }

  /**
   *
   @param options
   @param c column to load at
   @param r row to load at
   @param updatesEnabled indicates whether updates are enabled
   @return true if loaded, otherwise false
   @throws InterruptedException when painting is interrupted (stopped) from the outside
   */
  boolean loadTile(TileRenderer t, RenderOptions options, int c, int r,
                   boolean updatesEnabled) throws InterruptedException {
    ImageTile tile = null;
    Image srcImage = null;
    TileRenderer2 r2 = getRenderer();

    if (r2 == null) return false;
    r2.allocateImage(getImageWidth(), getImageHeight());
    synchronized (getTilesLock()) {
      // return immediately if the tile is already there
      tile = findTile(c, r);
      if (tile != null) {
        int status = tile.getState();

        // A state of 2 or more counts as loaded and is not rendered again.
        if (status >= 2) {
          return true; // tile is loaded
        }
      }
      if (tile == null) {
        Messages.debugMsg(30,
            "New tile [" + c + ", " + r + "]" +
                " size = " + imageWidth + "x" + imageHeight);
        // get a new image
        srcImage = r2.getOrCreateImage(getImageWidth(), getImageHeight());
        // With no image available, no tile is created and false is returned.
        if (srcImage == null) return false;
        tile = createTile(c, r, srcImage, updatesEnabled);
        // The stack was disposed in between, so the image is handed back to the renderer's cache.
        if (tile == null && srcImage != null) {
          // release image for reuse at a later time
          r2.cacheImage(srcImage, null); // no pool source available
        }
      }
      // <code>createTile</code> fails if the TileStack has been disposed
      if (tile == null) return false;
    } // end synchronize

    // rendering is done outside the lock since it is blocking
    drawTile(t, options, tile);
    // return value may not be true if rendition failed
    return tile.getImage() != null;
  }

  /**
   * Loads a tile only if it was already created.
   @param options
   @param c column to load at
   @param r row to load at
   */
  public void drawTileAt(TileRenderer t, RenderOptions options, int c, int r) throws
      InterruptedException {
    // Only an existing tile is rendered; none is created here.
    ImageTile tile = findTile(c, r);

    if (tile != null) {
      drawTile(t, options, tile);
    }
    else {
      Messages.debugMsg("Tile " + c + ", " + r + " not yet created.");
    }
  }

  /**
   * Renders the tile
   @param options
   @param tile to load
   @throws InterruptedException when painting is interrupted (stopped) from the outside
   */
  public void drawTile(TileRenderer t, RenderOptions options, ImageTile tile) throws
      InterruptedException {
    RenderOptions tileOptions = new RenderOptions(options);
    // The tile's source range is mapped onto the full image size, for example one tileWidth of
    // source onto imageWidth pixels.
    PAN_CtlRange source = getTileRange(tile);
    Dimension destination = new Dimension(imageWidth, imageHeight);

    tileOptions.setSource(source);
    tileOptions.setDestination(destination);
    tile.render(t, tileOptions);
    Messages.debugMsg(30,
        "[" + tile + "] loaded, size: " +
            getTileCount());
  }


  /**
   * @return pending tiles regardless of whether they are still rendering or
   * have failed
   */
  int countPendingTiles() {
    synchronized (getTilesLock()) {
      // -1 marks a disposed stack, distinct from 0 pending tiles.
      if (tiles == null) return -1;
      int pendingCount = 0;

      for (int i = 0; i < tiles.size(); i++) {
        ImageTile tile = (ImageTile) tiles.elementAt(i);

        if (!tile.isComplete()) {
          pendingCount++;
        }
      }
      return pendingCount;
    }
  }

  /**
   * Returns the memory usage of the tiles that currently hold an image.
   @return long memory usage (pixels)
   */
  long getMemoryUsage() {
    long memUsage = 0;
    // Usage is counted in pixels for each tile holding an image; 10 such tiles of 256 by 256 give
    // 655,360.
    long tileSize = imageWidth * imageHeight;

    synchronized (getTilesLock()) {
      if (tiles == null) return 0;
      for (int i = 0; i < tiles.size(); i++) {
        ImageTile tile = (ImageTile) tiles.elementAt(i);

        if (tile.getImage() != null) {
          memUsage += tileSize;
        }
      }
      return memUsage;
    }
  }

  /**
   * @param tile
   @return PAN_CtlRange
   */
  PAN_CtlRange getTileRange(ImageTile tile) {
    return getTileRangeAt(tile.getColumn(), tile.getRow());
  }

  /**
   * Method to get the specified tile size
   @param column
   @param row
   @return bounds of the tile
   */
  PAN_CtlRange getTileRangeAt(int column, int row) {
    // Example: origin (10, 20) with tiles 100 by 50, column 2 row 1 gives (210, 70)-(310, 120).
    double llx = originX + column * tileWidth;
    double lly = originY + row * tileHeight;

    return new PAN_CtlRange(llx, lly, llx + tileWidth, lly + tileHeight);
  }

  /**
   * The (column, row) indices of the tiles that this area intersects
   @param area
   @return column rect
   */
  Rect getTileIndexRect(PAN_CtlRange area) {
    // The 1e-12 nudges keep an edge lying on a tile boundary, within rounding, from pulling in the
    // neighbouring tile. Example: origin 0, tile width 100, area 100 to 300 gives columns 1 to 2,
    // not 3. bottom comes from min.y and top from max.y.
    int left = (int) Math.floor( (area.min.x - originX) / tileWidth + 1e-12);
    int bottom = (int) Math.floor( (area.min.y - originY) / tileHeight + 1e-12);
    int right = (int) Math.floor( (area.max.x - originX) / tileWidth - 1e-12);
    int top = (int) Math.floor( (area.max.y - originY) / tileHeight - 1e-12);
    return new Rect(left, bottom, right, top);
  }

  /**
   * Removes image tiles that are loaded but lie outside the used region.
   @param usageRect used region in tile-index coordinates
   @param cleanupAll any loaded but unused tiles are removed if true
   @return true if tiles were purged successfully or no purge was necessary
   */
  boolean trimTiles(Rect usageRect, boolean cleanupAll) {
    // Nothing is trimmed while the renderer stays under DISPLAY_LIMIT, unless cleanupAll is set.
    TileRenderer2 r2 = getRenderer();
    if (r2 == null) return false;
    if (r2.getMemoryUsage() < Memory.DISPLAY_LIMIT && !cleanupAll) {
      return true;
    }
    synchronized (getTilesLock()) {
      if (tiles == null) return false;
      int i = 0;

      while (i < tiles.size()) {
        ImageTile tile = (ImageTile) tiles.elementAt(i);

        if (tile.getColumn() < usageRect.left || tile.getColumn() > usageRect.right ||
            tile.getRow() < usageRect.top || tile.getRow() > usageRect.bottom) {
          // The index is not advanced after a removal because the next tile shifts into slot i.
          tiles.removeElementAt(i);
          tile.recycle();
          Messages.debugMsg(10,
              "Discarded extra tile [" +
              tile.getColumn() + ", " + tile.getRow());
        }
        else {
          i++;
        }
        // see if the image cache can be flushed based on memory usage
        getRenderer().flushMismatchedImages(getImageWidth(), getImageHeight());

        // check if enough images were removed
        if (!cleanupAll) {
          // Without cleanupAll, trimming stops as soon as the renderer's usage falls low enough.
          // This is checked after every tile, whether it was kept or removed.
          long memUsage = getRenderer().getMemoryUsage();
          // quit image removing when it gets below trim size
          if ( (Memory.DISPLAY_MINIMUM && memUsage < Memory.DISPLAY_LIMIT) ||
              memUsage < Memory.DISPLAY_LIMIT * Memory.DISPLAY_RATE) {
            return true;
          }
        }
      }
      // Reached when usage never fell low enough or cleanupAll is set, so with cleanupAll the
      // method always returns false.
      getRenderer().flushMismatchedImages( -1, -1);
      return false;
    }
  }
}
