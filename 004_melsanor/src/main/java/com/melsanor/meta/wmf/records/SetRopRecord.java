/*
 * Holds the binary raster-operation code of a set-ROP record. read takes one unsigned 16-bit
 * value, getRop returns it, and ropName turns it into the matching R2_ constant name for toString.
 * It extends UnknownRecord but overrides read, so only that single value is consumed.
 */
package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

public class SetRopRecord extends UnknownRecord
{
    /**
     * The sixteen named codes run from 1 through 16, and ropName switches on exactly these.
     */
    public static final int R2_BLACK = 1;
    public static final int R2_NOTMERGEPEN = 2;
    public static final int R2_MASKNOTPEN = 3;
    public static final int R2_NOTCOPYPEN = 4;
    public static final int R2_MASKPENNOT = 5;
    public static final int R2_NOT = 6;
    public static final int R2_XORPEN = 7;
    public static final int R2_NOTMASKPEN = 8;
    public static final int R2_MASKPEN = 9;
    public static final int R2_NOTXORPEN = 10;
    public static final int R2_NOP = 11;
    public static final int R2_MERGENOTPEN = 12;
    public static final int R2_COPYPEN = 13;
    public static final int R2_MERGEPENNOT = 14;
    public static final int R2_MERGEPEN = 15;
    public static final int R2_WHITE = 16;
    /**
     * Set only by read, so it stays 0 until the first read, and ropName reports that as "UNKNOWN
     * (0)".
     */
    private int rop;

    public SetRopRecord()
    {
        setDescription("SetROP");
    }

    public final int getRop()
    {
        return this.rop;
    }

    @Override
    public void read(DataInput paramDataInput, WmfRecordHeader paramWmfRecordHeader)
            throws IOException
    {
        // readUnsignedShort yields 0 to 65535, so no negative code reaches ropName from here.
        this.rop = paramDataInput.readUnsignedShort();
    }

    @Override
    public void accept(RecordVisitor paramRecordVisitor)
            throws IOException, InterruptedException
    {
        paramRecordVisitor.visit(this);
    }

    public static String ropName(int paramInt)
    {
        // The fallback text is built first and kept when no case matches. For example, 17 gives
        // "UNKNOWN (11)" because the code is printed in hexadecimal.
        String str = "UNKNOWN" + " (" + Integer.toHexString(paramInt) + ")";
        switch (paramInt)
        {
            case R2_BLACK:
                str = "R2_BLACK";
                break;
            case R2_NOTMERGEPEN:
                str = "R2_NOTMERGEPEN";
                break;
            case R2_MASKNOTPEN:
                str = "R2_MASKNOTPEN";
                break;
            case R2_NOTCOPYPEN:
                str = "R2_NOTCOPYPEN";
                break;
            case R2_MASKPENNOT:
                str = "R2_MASKPENNOT";
                break;
            case R2_NOT:
                str = "R2_NOT";
                break;
            case R2_XORPEN:
                str = "R2_XORPEN";
                break;
            case R2_NOTMASKPEN:
                str = "R2_NOTMASKPEN";
                break;
            case R2_MASKPEN:
                str = "R2_MASKPEN";
                break;
            case R2_NOTXORPEN:
                str = "R2_NOTXORPEN";
                break;
            case R2_NOP:
                str = "R2_NOP";
                break;
            case R2_MERGENOTPEN:
                str = "R2_MERGENOTPEN";
                break;
            case R2_COPYPEN:
                str = "R2_COPYPEN";
                break;
            case R2_MERGEPENNOT:
                str = "R2_MERGEPENNOT";
                break;
            case R2_MERGEPEN:
                str = "R2_MERGEPEN";
                break;
            case R2_WHITE:
                str = "R2_WHITE";
                break;
        }
        return str;
    }

    @Override
    public String toString()
    {
        // The name is appended straight after the inherited text, with no separator between them.
        return super.toString() + ropName(this.rop);
    }
}
