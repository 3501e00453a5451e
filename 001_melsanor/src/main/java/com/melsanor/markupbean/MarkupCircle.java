/*
 * Models a circle markup as a full 360-degree arc fitted to a frame, serialized as just the
 * frame's two diagonal corners. Interactive creation ends in endMovePoint, which fixes the frame
 * from the first and last creation points and then reports success.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

class MarkupCircle extends MarkupArc {
    public MarkupCircle() {
        arc.setAngleStart(0.0);
        arc.setAngleExtent(360.0);
    }

    public MarkupCircle(MarkupCircle circle) {
        super(circle);
    }

    public MarkupEntityImpl copyEntity() {
        return new MarkupCircle(this);
    }

    public int getEntityType() {
        return 5;
    }

    /**
     * Only the frame is stored, so the start and extent are reset after reading to keep the shape
     * a whole circle.
     */
    public void read(ConvertedInputStream stream) throws IOException {
        PAN_CtlPoint min = stream.readPoint();
        PAN_CtlPoint max = stream.readPoint();
        arc.setFrameFromDiagonal(min, max);
        arc.setAngleStart(0.0);
        arc.setAngleExtent(360.0);
    }

    public void write(ConvertedOutputStream stream) throws IOException {
        PAN_CtlPoint min = arc.getMin();
        PAN_CtlPoint max = arc.getMax();
        stream.writePoint(min);
        stream.writePoint(max);
    }

    /**
     * Needs at least two creation points, otherwise nothing changes and false is returned. On
     * success the last point is overwritten, the frame is rebuilt from the first to the last
     * point, and creationPolygon is set to null before the success notification.
     */
    public boolean endMovePoint(PAN_CtlPoint point, int intConstraints) {
        if (this.creationPolygon.npoints >= 2) {
            // bit 1 of the constraints: constrain the point against the first creation point
            if ((intConstraints & 1) != 0) {
                point = constrainPoint(this.creationPolygon.points[0], point);
            }
            this.creationPolygon.points[(this.creationPolygon.npoints - 1)].setPoint(point);
            arc.setFrameFromDiagonal(this.creationPolygon.points[0], this.creationPolygon.points[this.creationPolygon.npoints - 1]);
            this.creationPolygon = null;
            notifyCreationSucceeded();
            return true;
        } else {
            return false;
        }
    }

    public MarkupEntitySpec getFullEntitySpec() {
        PAN_Arc circle = new PAN_Arc(this.arc);
        return new CircleSpec(getEntitySpec(), circle);
    }
}
