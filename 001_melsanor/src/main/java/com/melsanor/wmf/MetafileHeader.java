package com.melsanor.wmf;

import java.io.DataInput;
import java.io.IOException;

/**
 * The metafile header. This is the first part of a stream 
 * of WmfRecords.
 *
 */
public class MetafileHeader {

    /**
     * Fields are read in declaration order by read, so their order and widths must match the
     * stream layout.
     */
    private short  type;
    private short  headerSize;
    private short  version;
    private int  fileSize;
    private short  objectCount;
    private int  maxRecordSize;
    private short  reserved;

    /**
     * Read the header  from the stream.
     * 
     * @param input data input stream
     *
     * @throws IOException on read from stream
     */
    public void read(DataInput input) throws IOException{
        // DataInput reads big-endian values, so the stream passed in must already give these
        // fields in that order.
        type = input.readShort();
        headerSize = input.readShort();
        version = input.readShort();
        fileSize = input.readInt();
        objectCount = input.readShort();
        maxRecordSize = input.readInt();
        reserved = input.readShort();
        // Only type and headerSize are checked; the other fields are accepted as read. The header
        // is printed before the exception so the rejected values can be seen.
        if(type != 1 || headerSize != 9) {
            System.out.println("header = " + this);
            throw new IOException("Invalid metafile header");
        }
    }

    /**
     * Get the size of the object table
     *
     * @return size of the object table
     */
    public int getObjectCount() {
        // objectCount is a signed short, so a stored count above 32767 comes back negative.
        return objectCount;
    }

    /**
     * nice string representation
     *
     * @return nice string representation
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("type            ="+type+"\n");
        sb.append("header size     ="+headerSize+"\n");
        sb.append("version         =0x"+Integer.toHexString(version)+"\n");
        sb.append("file size       ="+fileSize+"\n");
        sb.append("objects         ="+objectCount+"\n");
        sb.append("max record size ="+maxRecordSize+"\n");
        sb.append("not used        =0x"+Integer.toHexString(reserved)+"\n");
        return new String(sb);
    }

}
