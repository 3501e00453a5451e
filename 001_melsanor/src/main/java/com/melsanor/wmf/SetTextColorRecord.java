/*
 * Reads one COLORREF and, when played, passes it to the player as the color used for text.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Color;
import java.io.IOException;

/**
 * Sets the text color of the device context.
 */
public class SetTextColorRecord extends WmfRecord {
    private Color color = null;

    public SetTextColorRecord(WmfRecordHeader header) {
        super(header);
        setName("SetTextColor");
    }

    public void read(ConvertedInputStream in) throws IOException {
        // readColor takes red from the lowest byte, so an int of 0x000000FF yields pure red (255,
        // 0, 0).
        color = readColor(in);
    }

    public void play(WmfGraphicsPlayer player) {
        player.setTextColor(color);
    }

    public String toString() {
        return super.toString() + color;
    }
}
