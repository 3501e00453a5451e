/*
 * Reads a brush definition record; when played it draws nothing and only puts the resulting
 * WmfBrush into the player's object table.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Color;
import java.io.IOException;

/**
 * Creates a brush (style, color, hatch) and stores it in the object table.
 */
public class CreateBrushIndirectRecord extends WmfRecord {
    private WmfBrush brush = null;

    public CreateBrushIndirectRecord(WmfRecordHeader header) {
        super(header);
        setName("CreateBrushIndirect");
    }

    /**
     * Stream order is a 16-bit style, a four-byte COLORREF read through readColor, then a 16-bit
     * hatch.
     */
    public void read(ConvertedInputStream in) throws IOException {
        short style = in.readShort();
        Color color = readColor(in);
        short hatch = in.readShort();
        brush = new WmfBrush(style, color, hatch);
    }

    public void play(WmfGraphicsPlayer player) {
        player.storeObject(brush);
    }

    public String toString() {
        return super.toString() + brush;
    }
}
