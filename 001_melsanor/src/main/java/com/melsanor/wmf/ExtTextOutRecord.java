/*
 * Decodes a positioned text record that has optional clipping bounds and optional per-character
 * spacing. read first takes the point through PointRecord, then the length and option words, then
 * the rectangle only when option bits 2 or 4 are set, then the padded text bytes. Any words left
 * in the record's data size after that become the spacing array. play hands all of these to the
 * player, passing null for a missing rectangle or missing spacing.
 */
package com.melsanor.wmf;

import com.melsanor.io.ByteStrings;
import com.melsanor.io.ConvertedInputStream;

import java.awt.Rectangle;
import java.io.IOException;

public class ExtTextOutRecord extends PointRecord {
    private int options = 0;
    private Rectangle boundingBox = null;
    private String text = "";
    private short[] spacing = null;

    public ExtTextOutRecord(WmfRecordHeader header) {
        super(header);
        setName("ExtTextOut");
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        super.read(inputStream);
        short length = inputStream.readShort();
        options = inputStream.readShort();
        // words consumed so far: point, length and options
        int wordsRead = 4;
        // Bits 2 and 4 (mask 6) mean a four-word rectangle is present; otherwise boundingBox stays
        // null.
        if ((options & 6) != 0) {
            boundingBox = readRectangle(inputStream);
            wordsRead += 4;
        }
        // the text is padded to an even number of bytes
        int paddedLength = length;
        if (length % 2 != 0) {
            ++paddedLength;
        }
        byte[] bytes = new byte[paddedLength];
        int read = inputStream.read(bytes);
        // A short read of the text throws rather than leaving the stream misaligned for the
        // spacing words.
        if (read != paddedLength) {
            throw new IOException("Read " + read + " bytes instead of " + paddedLength);
        }
        wordsRead += read >> 1;
        // Only the first length bytes are decoded, so the pad byte is dropped.
        text = ByteStrings.decode(bytes, length);
        // any remaining words hold the character spacing
        final int spacingCount = getDataSize() - wordsRead;
        if (spacingCount > 0) {
            spacing = new short[spacingCount];
            for (int i = 0; i < spacingCount; ++i) {
                spacing[i] = inputStream.readShort();
            }
        }
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.drawText(text, point, boundingBox, spacing);
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer(super.toString() + "\n");
        sb.append("options : " + options + "\n");
        sb.append("BBox    : " + boundingBox + "\n");
        sb.append("Text    : " + text + "\n");
        if (spacing != null) {
            for (int i = 0; i < spacing.length; ++i) {
                sb.append("space[" + i + "] = " + spacing[i]);
            }
        }
        return new String(sb);
    }
}
