package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.PointGrid;
import com.melsanor.cmf.model.ScaleSetting;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Interruptable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;

/**
 * Draws the content of a <code>DisplayList</code>
 * <p>
 *
 * Once a <code>DisplayList</code> is created, the
 * <code>DisplayList</code> instance may be
 * used by this class to draw the content of the list to
 * a Graphics2D device.  This class does not know about
 * any of the opcodes, instead, it simply walks each
 * opcode in the list, and asks the record to paint itself
 * using an instance of a {@link RecordPainter}
 * that knows how to interpret opcodes.  This effectively
 * implements the VISITOR pattern.
 *
 */

class DisplayListRenderer
{
    private final DisplayListFacade cache;

    private Transform2D transform;
    private PAN_CtlPoint point;
    private PAN_CtlRange range;
    private PAN_Rectangle tempRect;
    private PAN_Rectangle bounds;

    /**
     * Creates a new renderer using an ordered
     * <code>DisplayList</code>.
     * <p>
     *
     * @param displayList   list to render.
     */

    DisplayListRenderer(DisplayList displayList)
    {
        this.cache = new DisplayListFacade(displayList);

        this.transform = new Transform2D();
        this.point = new PAN_CtlPoint();
        this.range = new PAN_CtlRange();
        this.tempRect = new PAN_Rectangle();
        this.bounds = new PAN_Rectangle();
    }

    /**
     * Returns the cache for metafile bytes.
     * @return cache for metafile bytes.
     */
    private DisplayListFacade getCache()
    {
        return this.cache;
    }

    /**
     * Draws the <code>DisplayList</code> to the named output, according
     * to parameters set in the <code>renderState</code>.
     * This method checks for interruption each time
     * it draws a record of the list.
     *
     * @param graphics   the 2D graphics device to draw on
     * @param renderState  the state used for this rendering.
     * @throws IOException if there was an I/O error.
     * @throws InterruptedException if interrupted.
     */

    void drawList(CGraphics2D graphics, RenderState renderState) throws IOException, InterruptedException
    {
        // Every scratch field of this renderer is reused across draws, so two threads can share
        // one instance only when both draws lock the same user object.
        synchronized (renderState.getUserObject())
        {
            Vec2DShowEntity[] showEntities = renderState.getShowEntities();

            // With no show entities the whole list is walked at the given depth. Otherwise each
            // entity is drawn from its own handle.
            if (showEntities == null)
            {
                int depth = renderState.getDepth();
                EntityList cursor = getCache().getProxy(depth);
                RecordPainter painter = new RecordPainter(graphics, renderState, getCache());
                this.drawRecords(graphics, renderState, cursor, painter);
            }
            else   //draw each entity individually
            {
                DisplayListFacade cache = getCache();
                RecordPainter painter = new RecordPainter(
                        graphics, renderState, getCache());
                // The device state is captured once here so every entity starts from the same
                // transform and clip, whatever the previous entity left behind.
                Transform2D baseTransform = graphics.getTransform();
                PAN_Shape baseClip = graphics.getClip();
                for (int i = 0; i < showEntities.length; i++)
                {
                    Vec2DShowEntity showEntity = showEntities[i];

                    //find the proxies for the opcodes of this entity

                    int handle = showEntity.getHandle();
                    EntityList cursor = cache.getProxyAt(handle);

                    //draw the opcodes for this entity individually

                    if (cursor != null)
                    {
                        // The painter is shared by all entities, so it is reset first; otherwise
                        // style, thickness or transform state from the previous entity would carry
                        // over.
                        painter.reset();
                        painter.setEntity(showEntity);
                        this.drawRecords(graphics, renderState, cursor, painter);
                    }

                    //make certain that transforms and clipping is restored
                    //after each entity

                    graphics.setTransform(baseTransform);
                    graphics.setClip(baseClip);
                }
            }
        }
    }

    /**
     * Walks the cursor and paints each record. Transform, style, line thickness, fill style and
     * line style are each re-resolved only when their key differs from the previous record's, so
     * runs of records that share a key cost one lookup.
     */
    void drawRecords(CGraphics2D graphics,
                     RenderState renderState,
                     EntityList cursor,
                     RecordPainter painter)
        throws IOException, InterruptedException
    {
        DisplayListFacade cache = this.getCache();

        // Obtain the state of the graphics device before drawing.
        Transform2D entryTrans = graphics.getTransform();
        PAN_Shape entryClip = graphics.getClip();

        // Retrieve variables common to all records.
        PAN_Rectangle clipBounds = graphics.getClipBounds();
        PAN_Rectangle drawBounds = renderState.getBounds();
        ImageObserver observer = renderState.getImageObserver();
        Object userData = renderState.getUserObject();
        boolean filling = renderState.isFillingEnabled();
        Interruptable interruptable = renderState.getInterruptable();

        long milliSeconds = System.currentTimeMillis();

        //declare and initialize variables

        Transform2D lastEntryTransform = new Transform2D(entryTrans);
        Transform2D curTransform = null;

        TransformRecord transformRecord = null;
        ListEntry fillData = null;
        Thickness thickness = null;
        Object lastPaint = null;
        StyleRecord asi = new StyleRecord();
        StyleRecord lastAsi = null;
        PAN_Shape curClip = null;

        // -1 never matches a real key, so the first record always triggers every lookup below.
        int lastOpcode = -1;
        int lastAttribute = -1;
        int lastTransform = -1;
        int lastClipIndex = -1;
        int lastLineStyleSettingIndex = -1;
        int lastThicknessIndex = -1;
        int lastFillSettingIndex = -1;
        int lastRange = -1;

        // Only a BufferedImage target allows single pixels to be written directly. For any other
        // target the width and height stay 0 and points go through the graphics device.
        BufferedImage bufferedImage = (renderState.getImage() instanceof BufferedImage) ?
                (BufferedImage) renderState.getImage()
                : null;
        int imageWidth = (bufferedImage != null) ? bufferedImage.getWidth() : 0;
        int imageHeight = (bufferedImage != null) ? bufferedImage.getHeight() : 0;

        // These alias instance fields, which drawRepeated, drawTiled and drawCell also write. Each
        // value must be used before one of those calls overwrites it.
        Transform2D scratchTransform = this.transform;
        PAN_CtlPoint scratchPoint = this.point;
        PAN_CtlPolygon scratchPolygon = new PAN_CtlPolygon();
        PAN_Rectangle scratchBounds = new PAN_Rectangle();
        PAN_Rectangle tempBounds = this.tempRect;
        PAN_CtlRange tempRange = this.range;

        while (cursor.hasNext())
        {
            //check whether the rendering has been interrupted

            interruptable.checkState();

            //resolve all pending entries before the record is drawn

            cache.finishAll();

            //fetch the next opcode

            RecordProxy recordProxy = cursor.next();
            int index = cursor.getOffset();

            //check for clipping first if valid
            //don't clip if filling

            if ((index >= 0) && (clipBounds != null) && !filling)
            {
                //check the range only once for each index, even if
                //multiple sub-records share it

                if ((lastRange < 0) || (index > lastRange))
                {
                    lastRange = index;

                    PAN_Rectangle entryBounds = cache.readBounds(index);
                    // The whole index range is skipped only when its bounds neither contain the
                    // clip nor intersect it. Null bounds are always drawn.
                    if ((entryBounds != null)
                            && !entryBounds.contains(clipBounds)
                            && !clipBounds.intersects(entryBounds))
                    {
                        cursor.skip();
                        continue;
                    }
                }
            }

            //fetch the record

            RecordHeader header = cache.resolveRecord(recordProxy);

            //fetch the actual record data item

            MetaRecord record = cache.loadRecordData(recordProxy, header);

            boolean transChanged = false;
            boolean opcodeChanged = false;

            //update the transform if it has changed

            if (lastTransform != recordProxy.getSecond())
            {
                transformRecord = cache.getRecordAt(recordProxy.getSecond());

                if (transformRecord != null)
                {
                    curTransform = transformRecord.getTransform();

                    //look if we need to update the attribute setting

                    if (lastAttribute != transformRecord.getIndex())
                    {
                        fillData = cache.getEntry(transformRecord.getIndex());
                        lastAttribute = transformRecord.getIndex();
                    }

                    // The block transform is applied first and the entry transform on top, so
                    // block coordinates map into entry space and then onto the device.
                    scratchTransform.setTransform(curTransform);
                    scratchTransform.applyTransform(entryTrans);
                    graphics.setTransform(scratchTransform);

                    // This is kept so the code can tell whether the device currently holds a
                    // transform other than the entry one. The clip reset and the pixel mapping
                    // depend on that.
                    lastEntryTransform.setTransform(scratchTransform);
                }
                else  //use original entry transform
                {
                    curTransform = null;
                    fillData = null;
                    lastAttribute = -1;

                    graphics.setTransform(entryTrans);
                    lastEntryTransform.setTransform(entryTrans);
                }

                lastTransform = recordProxy.getSecond();
                transChanged = true;
                painter.markStylesDirty(curTransform);
            }

            //update style if opcode has changed

            if (lastOpcode != header.getTag())
            {
                lastAsi = cache.resolveStyle(header);
                lastOpcode = header.getTag();

                opcodeChanged = true;
            }

            //update the effective style if opcode or transform has changed

            if (transChanged || opcodeChanged)
            {
                // copyFrom keeps asi's identity, but applyTransforms may return a different
                // instance, which then becomes asi for later records.
                asi.copyFrom(lastAsi);

                if (transformRecord != null)
                {
                    asi = cache.applyTransforms(asi, transformRecord);
                }
            }

            //update the line thickness

            if (lastThicknessIndex != asi.getThicknessIndex())
            {
                thickness = cache.resolveThickness(asi);
                painter.setThickness(thickness);
                lastThicknessIndex = asi.getThicknessIndex();
            }

            //update the fill styling

            if (lastFillSettingIndex != asi.getFillSettingIndex())
            {
                painter.setFillSetting(cache.resolveFillSetting(asi));
                lastFillSettingIndex = asi.getFillSettingIndex();
            }

            //get the bounds of the opcode

            PAN_Rectangle opBounds = record.getBounds(scratchBounds);

            //expand the bounds, so culling doesn't remove lines
            //at the edges

            if ((thickness != null) && (opBounds != null))
            {
                // Half the line width is added on each side because a stroke extends half its
                // width beyond the geometry. For example, a width of 4 widens the bounds by 2 on
                // every side.
                double expandBy = thickness.getWidth() * 0.5d;

                // When this flag is set, the width is divided by the device scale. For example, a
                // width of 4 at scale 2 expands the bounds by 1 instead of 2.
                if (thickness.isFlagOneSet()) {
                    expandBy =
                            expandBy / graphics.getScale();
                }
                opBounds.expand(expandBy);
            }

            // Only draw the opcode if it falls within the clipping rectangle

            if ((opBounds != null)
                    && (clipBounds != null)
                    && !filling
                    && isOutsideClip(
                    clipBounds,
                    opBounds,
                    tempBounds,
                    scratchPolygon,
                    tempRange,
                    curTransform,
                    fillData))
            {
                //ignore this opcode altogether...
                continue;
            }

            painter.setObjectState(asi);
            painter.setTransformRecord(transformRecord);

            // If the entry style has changed, then reset the clip.

            if (lastClipIndex != asi.getClipIndex())
            {
                boolean changedTransform = (!lastEntryTransform.equals(entryTrans));

                // Draw with the entry's transform.
                if (changedTransform)
                {
                    graphics.setTransform(entryTrans);
                }
                lastClipIndex = asi.getClipIndex();
                if (lastClipIndex < 0)
                {
                    graphics.setClip(entryClip);
                    curClip = null;
                }
                else
                {
                    // If the clip shape cannot be built, the entry clip is used, but curClip still
                    // records the null shape so pixel writes are not tested against a stale clip.
                    PAN_Shape entryClipShape = cache.createShape(asi, drawBounds);
                    if (entryClipShape == null)
                    {
                        graphics.setClip(entryClip);
                    }
                    else
                    {
                        if (changedTransform)
                        {
                            graphics.setClip(entryClipShape, curTransform);
                        }
                        else
                        {
                            // The transform is unchanged, so pass the
                            // clip index instead of a transform.
                            graphics.setClip(entryClipShape, lastClipIndex);
                        }
                        // Intersecting with the original clip bounds keeps the style clip from
                        // enlarging the visible area.
                        graphics.clip(clipBounds);
                    }
                    curClip = entryClipShape;
                }

                // Draw with the current transform again.
                if (changedTransform)
                {
                    graphics.setTransform(lastEntryTransform);
                }
            }

            // Apply line and fill styling.

            boolean fill = ((asi.getFlags() & 0x30) != 0x00);
            painter.applyStyle(true, fill);

            // The stroke color wins, and the fill color is the fallback. A null result means the
            // point shortcut below is not used.
            Color color = painter.getStrokeColor();
            if (color == null) {
                color = painter.getFillColor();
            }

            // A single scale factor is used for both axes to decide whether the item covers less
            // than one device pixel.
            double tx = lastEntryTransform.getScaleDouble();

            //an item smaller than one pixel in both directions
            boolean isSmall =
                    (header.getAlignment() != 16777216)
                    && (opBounds != null)
                    && (opBounds.getWidth() * tx) < 1.0
                    && (opBounds.getHeight() * tx) < 1.0;

            // Sub-pixel items without a repeated fill are drawn as one point instead of being
            // painted in full.
            if ((fillData == null) && isSmall && (color != null)) {

                //skip items of these types that have no area

                if (isSpecialType(header.getAlignment())
                        && !((opBounds.getWidth() > 0.0d) && ((opBounds.getHeight() > 0.0d)))) {
                    continue;
                }

                double x = opBounds.getX();
                double y = opBounds.getY();

                if (bufferedImage != null) {
                    scratchPoint.setPoint(x, y);
                    lastEntryTransform.transform(scratchPoint, scratchPoint);

                    // Rounding to the nearest pixel, rather than truncating, keeps the dot
                    // centered. For example, 3.6 maps to pixel 4.
                    int nx = (int) Math.rint(scratchPoint.x);
                    int ny = (int) Math.rint(scratchPoint.y);
                    int c = color.getRGB();

                    // The pixel is written only when it lies inside the image and is not already
                    // that color. The clip test uses the untransformed point because curClip is in
                    // record space.
                    if ((nx >= 0)
                            && (nx < imageWidth)
                            && (ny >= 0)
                            && (ny < imageHeight)
                            && (bufferedImage.getRGB(nx, ny) != c)
                            && ((curClip == null) || curClip.contains(x, y))) {
                        bufferedImage.setRGB(nx, ny, c);
                    }
                    continue;
                }
                graphics.setColor(color);
                graphics.drawPoint(x, y);
                continue;
            }

            //otherwise draw the opcode, by first getting
            //the line style information

            if (lastLineStyleSettingIndex != asi.getLineStyleSettingIndex()) {
                ScaleSetting lineStyleSetting = cache.resolveLineStyleSetting(asi);
                painter.setLineStyle(lineStyleSetting, cache.resolvePaint(lineStyleSetting));
                lastLineStyleSettingIndex = asi.getLineStyleSettingIndex();
            }

            //if we have no fill, then do the normal thing

            if (fillData == null) {
                record.accept(painter);
            } else {
                //map the bounds through the current transform, then
                //draw the repeated pattern

                opBounds.to2DPolygon(scratchPolygon);
                curTransform.transform(scratchPolygon, scratchPolygon);
                scratchPolygon.getBounds(opBounds);

                drawRepeated(
                        fillData,
                        painter,
                        record,
                        opBounds,
                        curTransform,
                        0.0d,
                        0.0d,
                        isSmall,
                        graphics,
                        entryTrans,
                        clipBounds,
                        curClip,
                        bufferedImage,
                        filling);
            }

            //if we have an observer, then post the notification
            //of an update

            if (observer != null) {
                milliSeconds = painter.notifyProgress(milliSeconds, observer, clipBounds, userData);
            }
        }
    }

    /**
     * Draws the item at each point of the fill's grid, applying
     * the offset on top of the given transform.
     *
     * @param fillData     filling information for the item to draw
     * @param record        the record to draw with the given
     * {@link RecordPainter}.
     *
     * @param bounds  shape's bounding rectangle.
     * @param transform    the current transform
     * (interpreted as absolute).
     * @param x         x location to draw.
     * @param y         y location to draw to.
     * @param graphics      graphics device to draw to
     * @throws IOException if there was an i/o error.
     * @throws InterruptedException if the thread was interrupted.
     */

    private void drawRepeated(
            ListEntry fillData,
            RecordPainter painter,
            MetaRecord record,
            PAN_Rectangle bounds,
            Transform2D transform,
            double x,
            double y,
            boolean isSmall,
            CGraphics2D graphics,
            Transform2D localTransform,
            PAN_Rectangle localClip,
            PAN_Shape curClip,
            BufferedImage bufferedImage,
            boolean filling)
        throws IOException, InterruptedException
    {
        //get the point grid to repeat the record by and the
        //nested fill (can be null)

        PointGrid pointGrid = fillData.getShape();
        ListEntry recursiveFill = fillData.getChild();

        //check to see if we have 0 deltas (a regular grid)

        PAN_CtlPoint datumRow = pointGrid.getRowStep();
        PAN_CtlPoint datumCol = pointGrid.getColStep();

        // A row step with no x part and a column step with no y part form an axis-aligned grid.
        // That grid goes to drawTiled, which can cull by index and merge sub-pixel cells.
        if ((datumRow.x == 0.0d) && (datumCol.y == 0.0d)) {
            drawTiled(
                    fillData,
                    painter,
                    record,
                    bounds,
                    transform,
                    x,
                    y,
                    isSmall,
                    graphics,
                    localTransform,
                    localClip,
                    curClip,
                    bufferedImage,
                    filling);

        } else {
            //otherwise, draw at each and every point in the grid

            int listCount = pointGrid.getCount();

            Color color = painter.getStrokeColor();
            if (color == null) {
                color = painter.getFillColor();
            }

            for (int i = 0; i < listCount; i++) {
                //each point is offset by the passed in x, y

                PAN_CtlPoint item = pointGrid.pointAt(i);
                item.translate(x, y);

                if (recursiveFill != null) {
                    drawRepeated(
                            recursiveFill,
                            painter,
                            record,
                            bounds,
                            transform,
                            item.x,
                            item.y,
                            isSmall,
                            graphics,
                            localTransform,
                            localClip,
                            curClip,
                            bufferedImage,
                            filling);
                } else {
                    drawCell(
                            painter,
                            record,
                            bounds,
                            transform,
                            item.x,
                            item.y,
                            isSmall,
                            color,
                            graphics,
                            localTransform,
                            curClip,
                            bufferedImage);
                }
            }
        }
    }

    /**
     * Computes in dest the area covered by the whole grid, offset by (x, y). When there is a
     * nested fill, tempRectangle also receives the bounds of a single child pattern.
     */
    private void computeRange(
            PointGrid pointGrid,
            ListEntry info,
            PAN_Rectangle itemBounds,
            double x,
            double y,
            PAN_Rectangle dest,
            PAN_Rectangle tempRectangle) {
        PAN_CtlRange range = this.range;
        // The range starts from the item bounds and is widened first by the nested fill, if any,
        // and then by this grid.
        range.setRange(itemBounds);

        if (info != null)   // the nested fill can be null
        {
            range = info.getRange(range);
            tempRectangle.setRectangle(range.min.x, range.min.y, range.width(), range.height());
        }

        //now, expand the range with the grid

        range = pointGrid.expandRange(range);

        // The translate comes last, so the offset applies to the fully expanded range.
        dest.setRectangle(range.min.x, range.min.y, range.width(), range.height());
        dest.translate(x, y);
    }

    /**
     * Computes the first to last index of the grid items that lie
     * within the clip region.
     * @param orig grid origin
     * @param step grid delta
     * @param count number of points
     * @param opMin current item area minimum
     * @param opMax current item area maximum
     * @param aMin minimum of clip region
     * @param aMax maximum of clip region
     */
    private void computeIndexRange(
            double orig,
            double step,
            int count,
            double opMin,
            double opMax,
            double aMin,
            double aMax,
            PAN_CtlPoint result) {
        double delta = Math.abs(step);
        double aInset = 0.0d;
        double minValue = 0.0d;
        double maxValue = 0.0d;
        int first = 0;
        int last = 0;

        if (step > 0) {
            //positive range
            minValue = orig + opMin;
            // maxValue reaches one step past the last item origin, so it can overestimate the
            // covered extent by one step.
            maxValue = orig + (count * step) + opMax;
        } else {
            //negative range
            minValue = orig + ((count - 1.0d) * step) + opMin;
            maxValue = orig + opMax;
        }

        // When the grid misses the clip, first and last stay 0, which gives an empty range for
        // both signs of step.
        if ((aMin < maxValue) && (aMax > minValue)) {
            double itemWidth = opMax - opMin;

            if (aMin > minValue) {
                first = (int) Math.floor((aMin - minValue) / delta);

                //if the width of an item is greater than the delta,
                //items before the first one may still overlap

                if (itemWidth > delta) {
                    int totalItems = (int) Math.ceil((itemWidth / delta));
                    first =
                        (first > totalItems)
                        ? (first - totalItems)
                        : 0;
                } else {
                    // When an item is narrower than a step, the cell at floor() may end before the
                    // clip starts. In that case the next cell is the first one visible.
                    if ((first < count) && ((minValue + (first * delta) + itemWidth) < aMin)) {
                        ++first;
                    }
                }
            } else
            {
                first = 0;       //start from the first item onwards
            }

            if (aMax < maxValue) {
                // The upper index is capped at count, so a clip that ends near the far edge never
                // yields an index past the grid.
                last = (int) Math.min(count, Math.ceil((aMax - minValue) / delta));
            } else {
                last = count;
            }
        }


        // For a negative step, the positions were measured from the lowest item, which has the
        // highest index. The range is mirrored back into index order. For example, [1, 3) of 5
        // becomes [2, 4).
        if (step < 0) {
            //must swap range for negative values

            result.x = count - last;
            result.y = count - first;
        } else {
            result.x = first;
            result.y = last;
        }
    }

    /**
     * Strokes the shape with a 1-unit stroke in the given transform and color, then restores the
     * caller's color, transform and stroke.
     */
    private void drawOutline(CGraphics2D graphics, Transform2D transform,
                             PAN_Shape shape, Color color)
    {
        Color colorEntry = graphics.getColor();
        CStroke strokeEntry = graphics.getStroke();
        Transform2D trans = graphics.getTransform();

        graphics.setStroke(Graphics2DFactory.createBasicStroke(1.0f));
        graphics.setTransform(transform);
        graphics.setColor(color);

        graphics.draw(shape);

        graphics.setColor(colorEntry);
        graphics.setTransform(trans);
        graphics.setStroke(strokeEntry);
    }

    /**
     * Draws a regular grid of the item.  When the cells are smaller than
     * a pixel in one or both directions, they are filled as solid
     * rectangles instead of drawing each item.
     */

    private void drawTiled(
            ListEntry fillData,
            RecordPainter painter,
            MetaRecord record,
            PAN_Rectangle seedBounds,
            Transform2D transform,
            double x,
            double y,
            boolean isSmall,
            CGraphics2D graphics,
            Transform2D localTransform,
            PAN_Rectangle localClip,
            PAN_Shape curClip,
            BufferedImage bufferedImage,
            boolean filling)
        throws IOException, InterruptedException {
        PointGrid pointGrid = fillData.getShape();
        ListEntry recursiveFill = fillData.getChild();

        //get the bounds of the repeated record
        //this uses the recursiveFill bounds if valid...

        PAN_Rectangle bounds = this.tempRect;
        PAN_Rectangle recursiveBounds = this.bounds;
        computeRange(pointGrid, recursiveFill, seedBounds, x, y, bounds, recursiveBounds);

        // The whole grid is culled against the clip before any cell is drawn, unless filling is
        // on.
        // With no clip there is nothing to cull against, so every cell is drawn as when filling.
        filling = filling || (localClip == null);
        if (!filling
                && !localClip.intersects(bounds)) {
            return;
        }

        double xStep = pointGrid.getColStep().x;
        double yStep = pointGrid.getRowStep().y;

        //size of a cell in device space; a zero step uses the bounds instead

        double dx = Math.abs(((xStep != 0.0d) ? xStep : bounds.getWidth()) * localTransform.getScaleX());
        double dy = Math.abs(((yStep != 0.0d) ? yStep : bounds.getHeight()) * localTransform.getScaleY());

        double tx = 1.0d;

        Color color = painter.getStrokeColor();
        if (color == null) {
            color = painter.getFillColor();
        }

        // Below one device pixel in both directions, individual cells cannot be told apart, so the
        // grid's covering rectangle is filled in a single call.
        if ((dx < tx)
                && (dy < tx)) {
            //cells are smaller than a pixel: fill the whole area

            graphics.setTransform(localTransform);
            graphics.setColor(color);
            graphics.fill(bounds);

        } else if (dx < tx) {
            //cells are thinner than a pixel in x: fill one rectangle per row

            PAN_Rectangle datumBounds =
                    (recursiveFill != null)
                    ? recursiveBounds
                    : seedBounds;

            // itemRange and origin below are both this.point. minItem and maxItem must be read
            // before origin overwrites it.
            PAN_CtlPoint itemRange = this.point;

            if (filling) {
                itemRange.setPoint(0.0d, pointGrid.getRows());
            } else {
                computeIndexRange(
                        y,
                        yStep,
                        pointGrid.getRows(),
                        datumBounds.getY(),
                        (datumBounds.getY() + datumBounds.getHeight()),
                        localClip.getY(),
                        (localClip.getY() + localClip.getHeight()),
                        itemRange);
            }

            int minItem = (int) itemRange.x;
            int maxItem = (int) itemRange.y;

            if (minItem >= maxItem) {
                return;
            }

            graphics.setTransform(localTransform);
            graphics.setColor(color);

            PAN_CtlPoint origin = this.point;
            origin.x = x + datumBounds.getX();
            origin.y = y + (minItem * yStep) + datumBounds.getY();

            if (xStep < 0.0d) {
                //xStep is negative, so start at the last column
                origin.x += xStep * (pointGrid.getCols() - 1);
            }

            // Each band spans the full grid width from bounds, and is one item tall.
            double tileWidth = bounds.getWidth();

            PAN_Rectangle areaRect = datumBounds;
            double tileHeight = areaRect.getHeight();

            // bounds is rebound to the same tempRect instance, so from here on it is only a
            // scratch rectangle for each band.
            bounds = tempRect;

            int i = minItem;
            for (; i < maxItem; ++i) {
                bounds.setRectangle(origin.x, origin.y, tileWidth, tileHeight);
                graphics.fill(bounds);

                origin.y += yStep;
            }
        } else if (dy < tx) {
            //cells are thinner than a pixel in y: fill one rectangle per column

            PAN_Rectangle datumBounds =
                    (recursiveFill != null)
                    ? recursiveBounds
                    : seedBounds;

            PAN_CtlPoint itemRange = this.point;

            if (filling) {
                itemRange.setPoint(0.0d, pointGrid.getCols());
            } else {
                computeIndexRange(
                        x,
                        xStep,
                        pointGrid.getCols(),
                        datumBounds.getX(),
                        (datumBounds.getX() + datumBounds.getWidth()),
                        localClip.getX(),
                        (localClip.getX() + localClip.getWidth()),
                        itemRange);
            }

            int minItem = (int) itemRange.x;
            int maxItem = (int) itemRange.y;

            if (minItem >= maxItem) {
                return;
            }

            graphics.setTransform(localTransform);
            graphics.setColor(color);

            PAN_CtlPoint origin = this.point;
            origin.y = y + datumBounds.getY();
            origin.x = x + (minItem * xStep) + datumBounds.getX();

            if (yStep < 0.0d) {
                //yStep is negative, so start at the last row
                origin.y += yStep * (pointGrid.getRows() - 1);
            }

            // Each band spans the full grid height from bounds, and is one item wide.
            double tileWidth = datumBounds.getWidth();
            double tileHeight = bounds.getHeight();

            bounds = tempRect;

            int i = minItem;
            for (; i < maxItem; ++i) {
                bounds.setRectangle(origin.x, origin.y, tileWidth, tileHeight);
                graphics.fill(bounds);
                origin.x += xStep;
            }
        } else   //draw each cell of the visible range
        {
            PAN_Rectangle datumBounds =
                    (recursiveFill != null)
                    ? recursiveBounds
                    : seedBounds;

            // While filling, every row and column is drawn. Otherwise only the index ranges that
            // touch the clip are drawn.
            int minY = 0;
            int hiY = pointGrid.getRows();
            int minX = 0;
            int hiX = pointGrid.getCols();

            if (!filling) {
                PAN_CtlPoint itemRange = this.point;

                computeIndexRange(
                        y,
                        yStep,
                        pointGrid.getRows(),
                        datumBounds.getY(),
                        (datumBounds.getY() + datumBounds.getHeight()),
                        localClip.getY(),
                        (localClip.getY() + localClip.getHeight()),
                        itemRange);

                minY = (int) itemRange.x;
                hiY = (int) itemRange.y;

                computeIndexRange(
                        x,
                        xStep,
                        pointGrid.getCols(),
                        datumBounds.getX(),
                        (datumBounds.getX() + datumBounds.getWidth()),
                        localClip.getX(),
                        (localClip.getX() + localClip.getWidth()),
                        itemRange);

                // itemRange is read into minX and hiX here, before drawCell reuses this.point
                // inside the loop.
                minX = (int) itemRange.x;
                hiX = (int) itemRange.y;
            }

            PAN_CtlPoint drawRowStep = pointGrid.getRowStep();
            // The start point moves straight to the first visible row and column, so culled cells
            // cost nothing.
            double datumX = x + (drawRowStep.x * minY);
            double datumY = y + (drawRowStep.y * minY);
            PAN_CtlPoint drawColStep = pointGrid.getColStep();

            for (int row = minY; row < hiY; ++row) {
                double itemX = datumX + (drawColStep.x * minX);
                double itemY = datumY + (drawColStep.y * minX);

                for (int col = minX; col < hiX; ++col) {
                    if (recursiveFill != null) {
                        drawRepeated(
                                recursiveFill,
                                painter,
                                record,
                                seedBounds,
                                transform,
                                itemX,
                                itemY,
                                isSmall,
                                graphics,
                                localTransform,
                                localClip,
                                curClip,
                                bufferedImage,
                                filling);
                    } else {
                        drawCell(
                                painter,
                                record,
                                seedBounds,
                                transform,
                                itemX,
                                itemY,
                                isSmall,
                                color,
                                graphics,
                                localTransform,
                                curClip,
                                bufferedImage);
                    }

                    itemX += drawColStep.x;
                    itemY += drawColStep.y;
                }

                datumX += drawRowStep.x;
                datumY += drawRowStep.y;
            }
        }
    }

    /**
     * Draws one repetition at offset (x, y). A sub-pixel item becomes a single point. Otherwise
     * the record is painted through a transform placed at that cell.
     */
    private void drawCell(
            RecordPainter painter,
            MetaRecord record,
            PAN_Rectangle seedBounds,
            Transform2D transform,
            double x,
            double y,
            boolean isSmall,
            Color color,
            CGraphics2D graphics,
            Transform2D localTransform,
            PAN_Shape curClip,
            BufferedImage bufferedImage) throws IOException, InterruptedException
    {
        if (isSmall && (color != null))
        {
            //draw the item as a single point

            double wx = seedBounds.getX();
            double wy = seedBounds.getY();
            wx += x;
            wy += y;


            if (bufferedImage != null) {
                PAN_CtlPoint temp = this.point;
                temp.setPoint(wx, wy);

                // The clip test uses the point before it is transformed, because curClip is in the
                // same space as the cell coordinates.
                if ((curClip != null) && !curClip.contains(temp.x, temp.y)) {
                    return;
                }

                localTransform.transform(temp, temp);

                int nx = (int) Math.rint(temp.x);
                int ny = (int) Math.rint(temp.y);
                int c = color.getRGB();

                if ((nx >= 0)
                        && (nx < bufferedImage.getWidth())
                        && (ny >= 0)
                        && (ny < bufferedImage.getHeight())
                        && (bufferedImage.getRGB(nx, ny) != c)) {
                    bufferedImage.setRGB(nx, ny, c);
                }
            } else {
                graphics.setTransform(localTransform);
                graphics.setColor(color);

                graphics.drawPoint(wx, wy);
            }
        } else {
            //translate the item's transform to the cell, then combine it
            //with the local transform

            Transform2D trans = this.transform;
            // The order matters: item transform, then the translation to the cell, then the local
            // transform, so the cell offset is expressed in the grid's space.
            trans.setTransform(transform);
            trans.translate(x, y);
            trans.applyTransform(localTransform);

            graphics.setTransform(trans);

            record.accept(painter);
        }
    }

    /**
     * Returns true only when the bounds, mapped through the block transform and widened by the
     * fill's range when there is one, neither contain the clip nor intersect it. Any overlap keeps
     * the record.
     */
    private boolean isOutsideClip(
            PAN_Rectangle clipBounds,
            PAN_Rectangle bounds,
            PAN_Rectangle tempBounds,
            PAN_CtlPolygon scratchPolygon,
            PAN_CtlRange dest,
            Transform2D curTransform,
            ListEntry fillData) {
        // if transformed, the bounds need to be converted
        if (curTransform != null) {
            if (fillData != null) {
                //map the bounds through the transform, then expand them
                //by the range of the fill

                bounds.to2DPolygon(scratchPolygon);
                curTransform.transform(scratchPolygon, scratchPolygon);
                scratchPolygon.getBounds(tempBounds);

                PAN_Rectangle remapped = tempBounds;

                dest.setRange(remapped);
                // The range is widened in place in dest. The returned value is not needed here.
                fillData.getRange(dest);
                remapped.setRectangle(dest.min.x, dest.min.y, dest.width(), dest.height());

                bounds = remapped;
            } else {
                //map the bounds through the transform

                bounds.to2DPolygon(scratchPolygon);
                curTransform.transform(scratchPolygon, scratchPolygon);
                scratchPolygon.getBounds(tempBounds);

                bounds = tempBounds;
            }

            return (!bounds.contains(clipBounds)
                    && !clipBounds.intersects(bounds));
        } else if ((bounds != null)
                && !bounds.contains(clipBounds)
                && !clipBounds.intersects(bounds)) {
            return true;
        }

        return false;
    }

    private void drawDebugBounds(CGraphics2D graphics)
    {
        Color color = graphics.getColor();

        graphics.setColor(Color.green);
        ((Graphics2D) graphics.getGraphics()).draw(((Graphics2D) graphics.getGraphics()).getClip());
        graphics.setColor(new Color(1.0f, 0.0f, 0.0f, 0.01f));
        ((Graphics2D) graphics.getGraphics()).fill(((Graphics2D) graphics.getGraphics()).getClip());

        graphics.setColor(color);
    }

    /**
     * Alignment values treated as having no area when their bounds are degenerate.
     */
    private boolean isSpecialType(int type) {
        return ((type == 32) ||
                (type == 65536) ||
                (type == 262144));
    }
}
