package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.IntHashtable;

import java.io.IOException;

/**
 * Answers the per-entity queries of a built display list: the extents of entities, the smallest
 * angle between the segments of their geometry, and the layer of an entity. Entities are found
 * by handle through the proxy ranges marked when the list was built.
 */
class Measurer {
    /**
     * Each facade call below resolves a handle's proxies and their records; the queries only read
     * the built list.
     */
    private final DisplayListFacade facade;

    Measurer(DisplayList owner) {
        this.facade = new DisplayListFacade(owner);
    }

    /**
     * @return per handle the range of its records (transformed), or null for a handle without
     *         records
     */
    final PAN_CtlRange[] getControlRanges(int[] handles) throws IOException, InterruptedException {
        // Entries stay null for handles whose records give no bounds, so callers must check each
        // one.
        PAN_CtlRange[] ranges = new PAN_CtlRange[handles.length];
        // One rectangle and one point are reused across all records, so bounds and corners are
        // only valid until the next record is read.
        PAN_Rectangle scratch = new PAN_Rectangle();
        PAN_CtlPoint corner = new PAN_CtlPoint();
        for (int i = 0; i < handles.length; i++) {
            EntityList cursor = facade.getProxyAt(handles[i]);
            PAN_Rectangle total = null;
            while (cursor != null && cursor.hasNext()) {
                RecordProxy proxy = cursor.next();
                RecordHeader header = facade.resolveRecord(proxy);
                MetaRecord record = (header != null) ? facade.loadRecordData(proxy, header) : null;
                PAN_Rectangle bounds = (record != null) ? record.getBounds(scratch) : null;
                if (bounds == null) {
                    // Records without data or bounds add nothing; a handle where every record is
                    // skipped gets a null range.
                    continue;
                }
                TransformRecord transform = facade.getRecordAt(proxy.getSecond());
                Transform2D matrix = (transform != null) ? transform.getTransform() : null;
                double x = bounds.getX();
                double y = bounds.getY();
                double w = bounds.getWidth();
                double h = bounds.getHeight();
                // All four corners are transformed because a rotation or shear moves the extremes.
                // For c = 0..3 the corners are (x, y), (x + w, y), (x + w, y + h) and (x, y + h).
                for (int c = 0; c < 4; c++) {
                    corner.setPoint(x + ((c == 1 || c == 2) ? w : 0), y + ((c >= 2) ? h : 0));
                    if (matrix != null) {
                        matrix.transform(corner, corner);
                    }
                    if (total == null) {
                        // The first corner seeds a zero-size rectangle, so the total never
                        // includes the origin or any other point outside the geometry.
                        total = new PAN_Rectangle(corner.x, corner.y, 0, 0);
                    } else {
                        total.add(corner);
                    }
                }
            }
            ranges[i] = (total != null) ? new PAN_CtlRange(total) : null;
        }
        return ranges;
    }

    /**
     * @return the smallest angle, in degrees, between consecutive segments of the geometry of the
     *         handles, per layer (Double.MAX_VALUE when there is none)
     */
    final double measure(int[] handles) throws IOException, InterruptedException {
        // One visitor is shared by all handles, so the result is the minimum over every handle
        // together.
        AngleAdjacencyVisitor visitor = new AngleAdjacencyVisitor(new IntHashtable());
        for (int i = 0; i < handles.length; i++) {
            EntityList cursor = facade.getProxyAt(handles[i]);
            while (cursor != null && cursor.hasNext()) {
                RecordProxy proxy = cursor.next();
                RecordHeader header = facade.resolveRecord(proxy);
                if (header == null) {
                    continue;
                }
                StyleRecord style = facade.resolveStyle(header);
                // The layer must be set before the record is visited, because the visitor files
                // each segment under the current layer. Records without a style count as layer 0.
                visitor.setLayer((style != null) ? style.getLayer() : 0);
                MetaRecord record = facade.loadRecordData(proxy, header);
                if (record != null) {
                    record.accept(visitor);
                }
            }
        }
        // Double.MAX_VALUE is returned when no pair of consecutive segments was seen.
        return visitor.getMinAngle();
    }

    /**
     * @return the layer of the first record of an entity, or -1 when it has none
     */
    final int getLayerAt(int handle, RenderState context) throws IOException, InterruptedException {
        EntityList cursor = facade.getProxyAt(handle);
        while (cursor != null && cursor.hasNext()) {
            // Records that cannot be resolved or have no style are skipped. The first styled
            // record decides the layer.
            RecordHeader header = facade.resolveRecord(cursor.next());
            StyleRecord style = (header != null) ? facade.resolveStyle(header) : null;
            if (style != null) {
                return style.getLayer();
            }
        }
        return -1;
    }
}
