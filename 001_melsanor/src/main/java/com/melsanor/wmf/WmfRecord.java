package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Base of the records of a WMF stream. A record is made from its header by the RecordFactory,
 * reads its parameters from the stream and plays itself on a WmfGraphicsPlayer.
 */
public abstract class WmfRecord {

    private final WmfRecordHeader header;

    private String name = "";

    public WmfRecord(WmfRecordHeader header) {
        this.header = header;
    }

    /**
     * Reads the parameters of the record; the header has been read already.
     */
    public abstract void read(ConvertedInputStream in) throws IOException;

    /**
     * Plays the record on the player. Records without an effect keep this empty body.
     */
    public void play(WmfGraphicsPlayer player) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** @return size of the whole record in 16-bit words */
    public int getSize() {
        return header.getSize();
    }

    /** @return size of the parameters in 16-bit words */
    public int getDataSize() {
        return header.getParamSize();
    }

    public int getFunction() {
        return header.getFunction();
    }

    /**
     * Reads a COLORREF: red, green and blue bytes followed by an unused byte.
     */
    protected Color readColor(ConvertedInputStream in) throws IOException {
        // The low byte is red, the next green, the third blue; the top byte is dropped. E.g.
        // 0x00FF0000 gives blue 255.
        int rgb = in.readInt();
        return new Color(rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF);
    }

    /**
     * Reads a point stored y first, then x.
     */
    protected Point readPoint(ConvertedInputStream in) throws IOException {
        // A new point is made on each call; readPointInto fills an existing one instead.
        return readPointInto(in, new Point());
    }

    protected Point readPointInto(ConvertedInputStream in, Point point) throws IOException {
        point.y = in.readShort();
        point.x = in.readShort();
        return point;
    }

    /**
     * Reads the corners bottom, right, top, left and keeps x, y top left with a positive size.
     */
    protected Rectangle readRectangle(ConvertedInputStream in) throws IOException {
        // E.g. y values 10 and 2 give y 2 and height 8, whichever order they come in.
        int y1 = in.readShort();
        int x1 = in.readShort();
        int y2 = in.readShort();
        int x2 = in.readShort();
        return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Reads a rectangle stored as height, width, y, x.
     */
    protected Rectangle readRectangleInto(ConvertedInputStream in, Rectangle rect) throws IOException {
        // Values go straight into rect without ordering, so a negative width or height passes
        // through.
        rect.height = in.readShort();
        rect.width = in.readShort();
        rect.y = in.readShort();
        rect.x = in.readShort();
        return rect;
    }

    /**
     * Reads the bounds stored as left, top, right, bottom.
     */
    protected Rectangle readBounds(ConvertedInputStream in) throws IOException {
        int left = in.readShort();
        int top = in.readShort();
        int right = in.readShort();
        int bottom = in.readShort();
        // E.g. left 30, right 10 give x 10 and width 20.
        return new Rectangle(Math.min(left, right), Math.min(top, bottom),
                             Math.abs(right - left), Math.abs(bottom - top));
    }

    /**
     * Reads numPoints points, each stored x first, then y.
     */
    protected Polygon readPolygon(ConvertedInputStream in, int numPoints) throws IOException {
        Polygon polygon = new Polygon();
        // A numPoints of zero or less reads nothing and returns an empty polygon.
        for (int i = 0; i < numPoints; i++) {
            int x = in.readShort();
            int y = in.readShort();
            polygon.addPoint(x, y);
        }
        return polygon;
    }

    public String toString() {
        // The trailing space separates the name from the parameters subclasses append.
        return getName() + " ";
    }
}
