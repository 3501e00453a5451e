package com.melsanor.markupbean.convert;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.SpecialColor;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

/**
 * The common entity attributes read from a markup file.
 */
public class MarkupAttributes {

    private int layerIndex = -1;
    private Color lineColor = null;
    private int fillType = -1;
    private Color fillColor = null;
    private int lineStyle = -1;
    private double lineWidth = -1.0;
    private int extraA = -1;
    private int extraB = -1;

    // Text settings
    private CFont font = null;

    // Set once loading has completed
    private boolean loaded = false;

    /**
     * Read the basic parameters for an entity from the
     * parameter input stream.
     *
     * @param in input stream to read data from
     */
    public void load(ConvertedInputStream in)
        throws IOException {

        Messages.debugMsg(50 , "Loading markup attributes" +
            " from markup file");

        // Read the common entity properties
        layerIndex = in.readShort();
        Messages.debugMsg(50, "layer index "
            + layerIndex);
        int lineColorNumber = in.readInt();
        Messages.debugMsg(50, "line color int " +
            lineColorNumber);
        lineColor =
            SpecialColor.fromWinColor(lineColorNumber);
        Messages.debugMsg(50, "line color " + lineColor);
        fillType = in.readShort();
        Messages.debugMsg(50, "fill type " + fillType);
        fillColor = SpecialColor.fromWinColor(in.readInt());
        Messages.debugMsg(50, "fill color " + fillColor);
        lineStyle = in.readShort();
        Messages.debugMsg(50, "line style "
            + lineStyle);
        lineWidth = in.readDouble();
        Messages.debugMsg(50, "line width "
            + lineWidth);

        // Two further short values
        extraA = in.readShort();
        extraB = in.readShort();

        // Read the next block as font
        FontRecord estFont = new FontRecord();
        estFont.readFrom(in);
        font = estFont.toFont();
        Messages.debugMsg(50, "font = " + font);

        // Fall back to the default font
        if ((font.getSize() == 0)
            || (font.getName() == null)
            || (font.getName().equals(""))) {

            font = Graphics2DFactory.getDefaultFont();
        }

        // Notify after execution without errors
        loaded = true;
    }

    /**
     * Does a formal check that the markup attributes
     * were loaded.
     *
     * @return true if the last load call did not error
     */
    public boolean isLoaded() {
        return loaded;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public int getFillType() {
        return fillType;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public double getLineWidth() {
        return lineWidth;
    }

    public int getExtraA() {
        return extraA;
    }

    public int getExtraB() {
        return extraB;
    }

    public CFont getFont() {
        return font;
    }
}
