package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

abstract class MarkupPointObject extends MarkupRectangularShape implements PolylineEditor {
    protected static final int MODE_NONE = 0;
    protected static final int MODE_ONE2 = 1;
    protected static final int MODE_TWO2 = 2;

    private boolean pointAdded = false;
    /**
     * Final and mutated in place; getters hand out copies, so callers can transform the returned
     * point without moving the object.
     */
    protected final PAN_CtlPoint insertionPoint = new PAN_CtlPoint(0, 0);

    public MarkupPointObject() {
        super();
    }

    public MarkupPointObject(MarkupEntitySpec spec) {
        super();
        setEntitySpec(spec);
    }

    public MarkupPointObject(MarkupPointObject original) {
        super(original);
        // Copies coordinates instead of the reference so the copy moves independently of the
        // original.
        insertionPoint.x = original.getInsertionPoint().x;
        insertionPoint.y = original.getInsertionPoint().y;
    }

    public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);
        if (spec instanceof InsertionPointSpec) {
            setInsertionPoint(((InsertionPointSpec) spec).getInsertionPoint());
        }
    }

    /**
     * Get PAN_CtlPoint representing the insertion point.
     */
    protected PAN_CtlPoint getInsertionPoint() {
        return new PAN_CtlPoint(insertionPoint);
    }

    /**
     * Set the insertion point.
     */
    protected void setInsertionPoint(PAN_CtlPoint pt) {
        insertionPoint.setPoint(pt);
    }

    /**
     * Set the insertion point.
     */
    public void setInsertionPoint(double x, double y) {
        insertionPoint.x = x;
        insertionPoint.y = y;
    }

    /**
     * Activate a dialog.
     */
    public boolean defaultFire() {
        // If the insertion point cannot be mapped to device space, the dialog opens at 0,0.
        int xPos = 0, yPos = 0;
        PAN_CtlPoint ctlPoint = getInsertionPoint();
        if (ctlPoint != null) {
            // Show the dialog at the position of the Markup symbol
            try {
                getMarkupBean().worldToDevice(ctlPoint);
                xPos = (int) Math.rint(ctlPoint.x);
                yPos = (int) Math.rint(ctlPoint.y);
            } catch (Exception ex) {
                Messages.error("Unable to access transform");
            }
        }
        return showDialog(xPos, yPos, MODE_TWO2);
    }


    /**
     * Use this method to add a PAN_CtlPoint to a MarkupEntity.
     *
     * @param point the PAN_CtlPoint to add.
     */
    public void addPoint(PAN_CtlPoint point) {
        addPoint(point, 0, 0);
    }

    /**
     * Set the insertion point and show the dialog; only the first
     * point added is used.
     *
     * @param point   a PAN_CtlPoint (world coordinates) for the insertion point.
     * @param mask    unused.
     * @param corners unused.
     */
    public void addPoint(PAN_CtlPoint point, int mask,
                         int corners) {

        // A cancelled dialog clears the flag so the next click can try creation again; an accepted
        // one ignores all later points.
        if (!pointAdded) {
            pointAdded = true;
            setInsertionPoint(point);
            if (showDialog(0, 0, MODE_NONE)) {
                notifyCreationSucceeded();
            } else {
                pointAdded = false;
                notifyCreationAborted();
            }
        }
    }

    /**
     * Use this method to signal the end of creation.  Since this object
     * consists of only a single point, termination is performed in
     * addPoint().
     *
     * @param point a PAN_CtlPoint (world coordinates).
     */
    public void endPoint(PAN_CtlPoint point) {
    }


    public boolean cancelPoint(PAN_CtlPoint point, int mask) {
        notifyCreationAborted();
        return false;
    }

    public boolean movePoint(PAN_CtlPoint point, int mask) {
        return true;
    }

    public boolean endMovePoint(PAN_CtlPoint point, int mask) {
        return true;
    }

    public void startMovePoint(PAN_CtlPoint point, int mask) {
    }

    public void setDisplayType(int type) {
    }

    public void initEntity() {
    }

    /**
     * Show the dialog for inputting new or modified Markup data.
     *
     * @param xPos The x position of the symbol in device coordinates
     * @param yPos The y position of the symbol in device coordinates
     * @param mode One of  <code>MODE_NONE, MODE_ONE2, or MODE_TWO2</code>
     *             indicating the creation mode
     */
    protected boolean showDialog(int xPos, int yPos, int mode) {
        // Returns false by default, so a subclass that does not override it has every creation
        // aborted in addPoint.
        return false;
    }



    /**
     * The reserved block that ends the data of the icon markups (notes, hyperlinks): an int count
     * of bytes that follow. Nothing is stored there yet, so 0 is written and any bytes found are
     * skipped.
     */
    protected void readExtendedData(ConvertedInputStream stream) throws IOException {
        int length = stream.readInt();
        if (length > 0) {
            stream.skipBytes(length);
        }
    }

    protected void writeExtendedData(ConvertedOutputStream stream) throws IOException {
        stream.writeInt(0);
    }
}
