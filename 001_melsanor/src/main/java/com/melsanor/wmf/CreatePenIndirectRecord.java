/*
 * Reads a pen definition into a WmfPen: style, width, a second width short, then a color. On
 * playback it stores that pen in the player's object table.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Color;
import java.io.IOException;

/**
 * CreatePenIndirect record.
 */
public class CreatePenIndirectRecord extends WmfRecord {

    WmfPen pen = null;

    public CreatePenIndirectRecord(WmfRecordHeader hdr) {
        super(hdr);
        setName("CreatePenIndirect");
    }

    public void read(ConvertedInputStream in) throws IOException {
        short pen_style = in.readShort();
        short pen_width = in.readShort();
        short width2 = in.readShort();
        Color color = readColor(in);
        // The three shorts go to the WmfPen constructor after the color, in the order they were
        // read.
        pen = new WmfPen(color, pen_style, pen_width, width2);
    }

    public void play(WmfGraphicsPlayer player) {
        player.storeObject((WmfBase) pen);
    }

    public String toString() {
        // pen prints as "null" before read has run.
        return super.toString() + pen;
    }
}
