/*
 * Names WMF record function codes as short constants in an interface, so a class that implements
 * it, such as RecordFactory, can refer to them without qualifying the name. Interface fields are
 * implicitly public, static and final, so these are compile-time constants and can serve as switch
 * case labels. Each value must fit a signed 16-bit short; the largest here, 0x0F43, is well below
 * 0x7FFF, so no cast is needed.
 */
package com.melsanor.wmf;

/**
 * WMF Constants.
 */

public interface WmfConstants {
   /**
    * Each value in this interface is distinct, so any set of these names can be used together as
    * case labels in one switch without a duplicate label error.
    */
   public final static short SETBKCOLOR            =  0x0201;
   public final static short SETBKMODE             =  0x0102;
   public final static short SETMAPMODE            =  0x0103;
   public final static short SETROP2               =  0x0104;
   public final static short SETRELABS             =  0x0105;
   public final static short SETPOLYFILLMODE       =  0x0106;
   public final static short SETSTRETCHBLTMODE     =  0x0107;
   public final static short SETTEXTCHAREXTRA      =  0x0108;
   public final static short SETTEXTCOLOR          =  0x0209;
   public final static short SETTEXTJUSTIFICATION  =  0x020A;
   public final static short SETWINDOWORG          =  0x020B;
   public final static short SETWINDOWEXT          =  0x020C;
   public final static short SETVIEWPORTORG        =  0x020D;
   public final static short SETVIEWPORTEXT        =  0x020E;
   public final static short OFFSETWINDOWORG       =  0x020F;
   public final static short SCALEWINDOWEXT        =  0x0410;
   public final static short OFFSETVIEWPORTORG     =  0x0211;
   public final static short SCALEVIEWPORTEXT      =  0x0412;
   public final static short LINETO                =  0x0213;
   public final static short MOVETO                =  0x0214;
   public final static short OFFSETCLIPRGN         =  0x0415;
   public final static short EXCLUDECLIPRECT       =  0x0416;
   public final static short SETDIBTODEV           =  0x0817; 
   public final static short SELECTOBJECT          =  0x0418;
   public final static short CREATEPALETTE         =  0x0419;
   public final static short CREATEPATTERNBRUSH    =  0x081A;
   public final static short SETPALENTRIES         =  0x041B;
   public final static short RESIZEPALETTE         =  0x061C;
   public final static short DIBCREATEPATTERNBRUSH =  0x061D;
   public final static short SAVEDC                =  0x001E;
   public final static short SETPIXEL              =  0x041F;
   public final static short REALIZEPALETTE        =  0x0220;
   public final static short TEXTOUT               =  0x0521;
   public final static short EXTTEXTOUT            =  0x0922;
   public final static short CREATEFONTINDIRECT    =  0x0B23;
   public final static short CREATEBRUSHINDIRECT   =  0x0324;
   public final static short CREATEPENINDIRECT     =  0x0325;
   public final static short POLYLINE              =  0x0626;
   public final static short DELETEOBJECT          =  0x0127;
   public final static short RESTOREDC             =  0x0228;
   public final static short ELLIPSE               =  0x0429;
   public final static short ARC                   =  0x012A;
   public final static short PIE                   =  0x012B;
   public final static short POLYGON               =  0x012C;
   public final static short POLYPOLYGON           =  0x012D;
   public final static short RECTANGLE             =  0x012E;         
   public final static short ROUNDRECT             =  0x0830;
   public final static short BITBLT                =  0x0231;
   public final static short STRETCHBLT            =  0x0A32;
   public final static short DIBSTRETCHBLT         =  0x0D33;
   public final static short EXTFLOODFILL          =  0x0234;
   public final static short FLOODFILL             =  0x0035;
   public final static short DRAWTEXT              =  0x0436;
   public final static short ESCAPE                =  0x0037;
   public final static short SETDIBITSTODEVICE     =  0x0538;
   public final static short DIBBITBLT             =  0x0139;
   /**
    * 2368 is written in decimal; it equals 0x0940 (9 times 256 plus 64), which places it between
    * DIBBITBLT and DIBSTRETCHBLTEX when the codes are read as hex.
    */
   public final static short SETPIXELFORMAT        =  2368;
   /**
    * 2881 equals 0x0B41 (11 times 256 plus 65), one of the two function codes RecordFactory routes
    * to DibBlitRecord.
    */
   public final static short DIBSTRETCHBLTEX       =  2881;
   public final static short SETTEXTALIGN          =  0x0142;
   /**
    * 0x0F43 is the other function code that RecordFactory routes to DibBlitRecord, through the
    * same case as 0x0B41.
    */
   public final static short ROUNDRECTEX           =  0x0F43;
   public final static short CREATEBITMAP          =  0x0548;
   /**
    * Java hex literals ignore letter case, so 0x01f0 and 0x01F0 are the same value; a search for a
    * code should therefore ignore case.
    */
   public final static short SETBRUSHORG           =  0x01f0;
   public final static short CREATEBITMAPINDIRECT  =  0x00f7;
   public final static short CREATEREGION          =  0x01f9;
   public final static short CREATEPALETTEENTRY    =  0x02fa;
   public final static short STRETCHDIB            =  0x02FB;
   public final static short CREATEDIBPATTERNBRUSHPT= 0x02FC;
   /**
    * 0x06FF is the function code RecordFactory turns into a CreateRegionRecord.
    */
   public final static short REGION                =  0x06FF;
    
    
}
