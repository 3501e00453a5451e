package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads a LOGFONT: height, width, escapement, orientation and weight (16-bit fields in a WMF,
 * 32-bit in an EMF), italic, underline, strike-out, charset, precisions, quality, pitch and
 * family bytes, then the NUL-terminated face name (at most 32 characters; 8-bit in a WMF,
 * UTF-16 in an EMF).
 */
public class LogFont
{
    private static final int FACE_SIZE = 32;

    private int height;
    private int escapement;
    private int weight;
    private boolean italic;
    private int charset;
    private String faceName;

    /**
     * @param wmf true for the 16-bit WMF layout, false for the 32-bit EMF layout
     */
    public void read(DataInput in, boolean wmf) throws IOException
    {
        // In a WMF readShort sign-extends, so a negative height, e.g. -12, stays -12.
        height = wmf ? in.readShort() : in.readInt();
        if (wmf) in.readShort(); else in.readInt();   // width
        escapement = wmf ? in.readShort() : in.readInt();
        if (wmf) in.readShort(); else in.readInt();   // orientation
        weight = wmf ? in.readShort() : in.readInt();
        italic = in.readUnsignedByte() != 0;
        in.skipBytes(2);   // underline, strike-out
        charset = in.readUnsignedByte();
        in.skipBytes(4);   // precisions, quality, pitch and family
        StringBuilder name = new StringBuilder();
        // Reading stops just after the first NUL, so the rest of the 32-character field is left
        // unread. A name without a NUL takes all 32 characters.
        for (int i = 0; i < FACE_SIZE; i++)
        {
            int c = wmf ? in.readUnsignedByte() : in.readUnsignedShort();
            if (c == 0)
            {
                break;
            }
            // A WMF byte is taken as the char with that code, 0 to 255, whatever the charset.
            name.append((char) c);
        }
        faceName = name.toString();
    }

    public String getFaceName()
    {
        return faceName;
    }

    public int getHeight()
    {
        return height;
    }

    public int getWeight()
    {
        return weight;
    }

    public boolean getItalic()
    {
        return italic;
    }

    public int getEscapement()
    {
        return escapement;
    }

    public int getCharset()
    {
        return charset;
    }
}
