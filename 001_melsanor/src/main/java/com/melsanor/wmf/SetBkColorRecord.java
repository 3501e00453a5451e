/*
 * Reads one COLORREF and, when played, passes it to the player as the background color of later
 * drawing.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Color;
import java.io.IOException;

/**
 * Sets the background color of the device context.
 */
public class SetBkColorRecord extends WmfRecord {
    private Color color = null;

    public SetBkColorRecord(WmfRecordHeader header) {
        super(header);
        setName("SetBkColor");
    }

    public void read(ConvertedInputStream in) throws IOException {
        // readColor takes red from the lowest byte, so an int of 0x00FF0000 yields blue 255.
        color = readColor(in);
    }

    public void play(WmfGraphicsPlayer player) {
        player.setBackgroundColor(color);
    }

    public String toString() {
        return super.toString() + color;
    }
}
