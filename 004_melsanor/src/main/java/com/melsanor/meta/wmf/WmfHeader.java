package com.melsanor.meta.wmf;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads the metafile header, optionally preceded by a placeable header, and rejects anything whose
 * type is not 1 with a header size of 9.
 */
public class WmfHeader
{
    private short type;
    private short headerSize;
    private short version;
    private int fileSize;
    private short objectCount;
    private int maxRecordSize;
    private short notUsed;
    private PlaceableHeader extras = new PlaceableHeader();

    public void read(DataInput lis)
            throws IOException
    {
        // The first four bytes are read as one int so they can be either the placeable key or the
        // type and header size packed together.
        int firstInt = lis.readInt();
        // a placeable header precedes the standard header
        if (firstInt == -1698247209)
        {
            extras.read(lis);
            type = lis.readShort();
            headerSize = lis.readShort();
        }
        else
        {
            // Without a placeable header the int holds type in its low 16 bits and header size in
            // its high 16 bits, so both are unpacked from it rather than re-read.
            type = (short)(firstInt & 0xFFFF);
            headerSize = (short)(firstInt >>> 16);
        }
        version = lis.readShort();
        fileSize = lis.readInt();
        objectCount = lis.readShort();
        maxRecordSize = lis.readInt();
        notUsed = lis.readShort();

        // Validation runs only after all fields are consumed, so the stream is already past the
        // header when the exception is thrown.
        if (!(type == 1 && headerSize == 9))
        {
            throw new IOException("INVALID_METAFILE: " + "WMF Invalid header");
        }
    }

    /**
     * Returns the number of objects defined in the file.
     * @return the number of objects defined in the file
     */
    public int getObjectCount()
    {
        return objectCount;
    }

    /**
     * Multi line string representation of a WmfHeader.
     * @return String returns text representation of the header
     */
    @Override
    public String toString()
    {
        String newLine = "\n";
        StringBuffer result = new StringBuffer();
        result.append("type            =" + type + newLine);
        result.append("header size     =" + headerSize + newLine);
        result.append("version         =0x" + Integer.toHexString(version) + newLine);
        result.append("file size       =" + fileSize + newLine);
        result.append("objects         =" + objectCount + newLine);
        result.append("max record size =" + maxRecordSize + newLine);
        result.append("not used        =0x" + Integer.toHexString(notUsed) + newLine);
        return result.toString();
    }
}
