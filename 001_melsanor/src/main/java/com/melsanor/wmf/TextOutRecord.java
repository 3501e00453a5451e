/*
 * Decodes a text record in which the string comes before its position, unlike the extended text
 * record. read takes a length word, the padded text bytes, and then the point through PointRecord.
 * play draws the text with no clip rectangle and no spacing.
 */
package com.melsanor.wmf;

import com.melsanor.io.ByteStrings;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class TextOutRecord extends PointRecord {
    private String text = "";

    public TextOutRecord(WmfRecordHeader header) {
        super(header);
        setName("TextOut");
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        inputStream.getFilePointer();
        final short length = inputStream.readShort();
        // the text is padded to an even number of bytes
        int paddedLength = length;
        if (length % 2 != 0) {
            ++paddedLength;
        }
        final byte[] bytes = new byte[paddedLength];
        // readFully either fills every padded byte or throws. For example, length 3 reads 4 bytes
        // and decodes 3 of them.
        inputStream.readFully(bytes);
        text = ByteStrings.decode(bytes, length);
        // The point is read last because it follows the text in this record.
        super.read(inputStream);
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.drawText(text, point, null, null);
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer(super.toString());
        sb.append("\nText: " + text);
        return sb.toString();
    }
}
