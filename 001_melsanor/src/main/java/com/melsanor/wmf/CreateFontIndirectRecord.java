package com.melsanor.wmf;

import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ByteStrings;
import com.melsanor.io.ConvertedInputStream;

import java.awt.Font;
import java.io.IOException;

/**
 * Creates a font from a LOGFONT and stores it in the object table.
 */
public class CreateFontIndirectRecord extends WmfRecord {
    private FontAttribute font = null;

    public CreateFontIndirectRecord(WmfRecordHeader header) {
        super(header);
        setName("CreateFontIndirect");
    }

    public void read(ConvertedInputStream in) throws IOException {
        // Width, escapement, orientation and the byte fields are read only to advance past them;
        // their values are dropped.
        short height = in.readShort();
        in.readShort();     // width
        in.readShort();     // escapement
        in.readShort();     // orientation
        short weight = in.readShort();
        byte italic = in.readByte();
        in.readByte();      // underline
        in.readByte();      // strike out
        in.readByte();      // char set
        in.readByte();      // out precision
        in.readByte();      // clip precision
        in.readByte();      // quality
        in.readByte();      // pitch and family
        // the face name fills the rest of the record (9 words are read above)
        byte[] faceName = new byte[Math.max(0, 2 * (getDataSize() - 9))];
        // E.g. 25 parameter words leave 2 * 16 = 32 face-name bytes; fewer than 9 words give an
        // empty name.
        in.readFully(faceName);
        int style = Font.PLAIN;
        // Weights of 700 and above count as bold; lighter weights stay plain, with no steps in
        // between.
        if (weight >= 700) {
            style |= Font.BOLD;
        }
        if (italic != 0) {
            style |= Font.ITALIC;
        }
        // The sign of the height is dropped, so -12 and 12 give the same size.
        font = new FontAttribute(Graphics2DFactory.createFont(ByteStrings.decode(faceName, true),
                                                              style, Math.abs(height)));
    }

    public void play(WmfGraphicsPlayer player) {
        player.storeObject(font);
    }

    public String toString() {
        return super.toString() + font.getFont();
    }
}
