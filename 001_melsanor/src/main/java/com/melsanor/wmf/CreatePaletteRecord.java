/*
 * Reads a palette record body into a PaletteAttribute: a version short, an entry count, then that
 * many colors. On playback it hands that palette to the player's object store.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Color;
import java.io.IOException;

/**
 * CreatePalette record.
 */
public class CreatePaletteRecord extends WmfRecord {

    private int version = 0;

    private PaletteAttribute palette = null;

    public CreatePaletteRecord(WmfRecordHeader hdr) {
        super(hdr);
        setName("CreatePalette");
    }

    public void read(ConvertedInputStream in) throws IOException {
        version = in.readShort();
        // The count is a signed short, so stored values above 32767 arrive negative and are
        // rejected below; zero yields an empty palette.
        short numberOfPaletteEntries = in.readShort();
        if (numberOfPaletteEntries < 0) {
            throw new IOException("Invalid number of palette entries: " +
                numberOfPaletteEntries);
        }
        palette = new PaletteAttribute(numberOfPaletteEntries);
        Color[] colors = palette.getColors();
        // Each entry is decoded by readColor in stream order, index 0 first, into the palette's
        // color array.
        for (int i = 0; i < numberOfPaletteEntries; i++) {
            colors[i] = readColor(in);
        }
    }

    /**
     * store the palette in the GraphicsPlayer
     */
    public void play(WmfGraphicsPlayer player) {
        player.storeObject(palette);
    }

    /**
     * Returns a string representation of the object.
     */
    public String toString() {
        // palette is null until read runs, so the text then ends in "null".
        return super.toString() + "\n" + palette;
    }
}
