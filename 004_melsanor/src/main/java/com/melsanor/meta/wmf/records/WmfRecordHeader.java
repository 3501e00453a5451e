package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Parses the header of a WMF record: its size and its function number.
 */
public class WmfRecordHeader  {
    
    /**
     * Size of the whole record in 16-bit words, including the header itself.
     */
    private int size = 0;
    
    private short function = 0;
    
    public WmfRecordHeader () {}
    
    // ---------------------------------------------------------------------------
    /** parse this record. */
    public void read(DataInput in) throws IOException {
        // The size is a 32-bit value and the function number a 16-bit value; the read order
        // matches the stream.
        size = in.readInt();
        function = in.readShort();   
    }
    
    // ---------------------------------------------------------------------------
    /** gets the WMF size.
     * @return the size of the record, in 16-bit words.
     */
    public int getSize() {
        return size;
    }
    
    // ---------------------------------------------------------------------------
    /** gets the WMF size in bytes.
     * @return the size of the record, in bytes.
     */
    public int getByteSize() {
        // Words to bytes, e.g. a size of 5 words is 10 bytes.
        return size << 1;
    }
    
    /** gets the WMF function number of this record.
     * @return the function number.
     */
    public short getFunction() {
        return function;
    }

    // ---------------------------------------------------------------------------
    /** gets the size of the WMF parameters.
     * @return the record size less the three words of this header.
     */
    public int getParamSize() {
        // The header takes three words (a 32-bit size and a 16-bit function), e.g. size 8 leaves 5
        // words of parameters.
        return size - 3;
    }
    
    @Override
    public String toString() {
        StringBuilder desc = new StringBuilder();
        desc.append("[");	 
        desc.append("number : " + "0x");
        // The short is widened with sign extension, so a negative function number prints as eight
        // hex digits.
        desc.append(Integer.toHexString(function));
        desc.append(", ");
        desc.append("size   : ");
        desc.append(size);
        desc.append("] ");
        return desc.toString();
    }
}
