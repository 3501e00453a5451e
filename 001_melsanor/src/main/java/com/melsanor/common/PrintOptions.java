/*
 * Holds the settings for one print job: scaling, units, page and content ranges, printer, copies,
 * paper, area, orientation, rendering flags and placement offset. The no-argument constructor
 * fills in defaults, and the copy constructor duplicates another instance field by field. Paper is
 * resolved in priority order from an explicit name, then explicit dimensions in 1/72-inch units,
 * then a PAPER_* code. The code's text comes from PAPER_DESCRIPTIONS and its size from a static
 * table that the first construction fills. setProfile reads the settings from one Profile section
 * and getProfile writes them back as WIN_INIENTRY records under the same entry names, so the two
 * must change together.
 */
package com.melsanor.common;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Serializable with no transient fields, so every instance field below is part of the serialized
 * form, while the static paper table is not. Implementing Constants only brings that interface's
 * constants into scope unqualified.
 */
public class PrintOptions implements Serializable, Constants {
   /**
    * One of the SCALING_* codes; the constructor starts it at SCALING_FIT, and the setter accepts
    * any int without checking it.
    */
   private int    m_scaling;

   /**
    * Values for m_scaling, persisted as plain integers under ENTRY_PO_SCALING, so renumbering them
    * would change how saved profiles load.
    */
   public static final int SCALING_FIT     = 0;
   public static final int SCALING_FACTOR  = 1;
   public static final int SCALING_SCALE   = 2;

   /**
    * Both start at 1.0 and are saved and loaded independently; toString prints them as "factor1 /
    * factor2".
    */
   private double m_factor1;
   private double m_factor2;

   /**
    * One of the UNITS_* codes, defaulting to UNITS_INCH; stored as its integer value under
    * ENTRY_PO_UNITS.
    */
   private int    m_units;

   public static final int UNITS_PIXEL = 0;
   public static final int UNITS_INCH  = 1;
   public static final int UNITS_MM    = 2;
   public static final int UNITS_TWIP  = 3;

   /**
    * Defaults to 100.0 and is saved through Profile.formatDouble and read back with
    * Profile.getDouble.
    */
   private double m_scale;

   /**
    * One of the PAGES_* codes, defaulting to PAGES_CURRENT; m_fromPage and m_toPage hold the range
    * that goes with it and both start at 1.
    */
   private int    m_pages;

   /**
    * Integer codes persisted under ENTRY_PO_PAGES; the numbering is part of the saved format.
    */
   public static final int PAGES_ALL     = 0;
   public static final int PAGES_CURRENT = 1;
   public static final int PAGES_RANGE   = 2;

   private int    m_fromPage;
   private int    m_toPage;

   /**
    * One of the CONTENTS_* codes with its own from/to pair, all starting at CONTENTS_CURRENT and
    * 1..1; the copy constructor carries these across like the page range.
    */
   private int    m_contents;

   public static final int CONTENTS_ALL     = 0;
   public static final int CONTENTS_CURRENT = 1;
   public static final int CONTENTS_RANGE   = 2;

   private int    m_fromContent;
   private int    m_toContent;

   /**
    * Printer name, empty by default; getProfile writes it as is under ENTRY_PO_PRINTERNAME.
    */
   private String m_printer;

   /**
    * Number of copies, starting at 1; no lower bound is enforced by the setter or by setProfile.
    */
   private int    m_copies;

   /**
    * A PAPER_* code or CUSTOM_PAPER_SIZE, used as the index into PAPER_DESCRIPTIONS and the key
    * into dimensionsByPaperSize. getPaperDimensions rewrites it to PAPER_LETTER when the code has
    * no table entry, so reading the dimensions can change this field.
    */
   private int    m_paperSize;
   // The actual paper dimensions; when set, these are used instead of the
   // known dimensions of the paper size.
   private PAN_CtlDimensions m_paperDimensions = null; // in 1/72 inches
   // This is used as a override for the paper name.
   private String m_paperName = null;
   /**
    * Units per inch of every PAN_CtlDimensions this class builds or stores, so 8.5 inches becomes
    * 8.5 x 72 = 612.
    */
   public static final int SCREEN_RESOLUTION = 72;
   /**
    * Divisor for millimetre conversions: 210 mm becomes 210 x 72 / 25.4, about 595.28 units.
    */
   private static final double MM_PER_INCH = 25.4;

   /**
    * Lies below every PAPER_* code, so it has neither a description nor a table entry.
    * getPaperSizeString skips the description lookup for it, and getPaperDimensions falls back to
    * letter when no explicit dimensions are set.
    */
   public static final int CUSTOM_PAPER_SIZE        = -1;
   /**
    * Codes run consecutively and serve as indexes into PAPER_DESCRIPTIONS and keys of
    * dimensionsByPaperSize, so a new code needs a description at the same position and an entry in
    * initPaperDimensions.
    */
   public static final int PAPER_LETTER             = 1;  // "Letter 8 1/2 x 11 in"
   public static final int PAPER_LETTERSMALL        = 2;  // "Letter Small 8 1/2 x 11 in"
   public static final int PAPER_TABLOID            = 3;  // "Tabloid 11 x 17 in"
   public static final int PAPER_LEDGER             = 4;  // "Ledger 17 x 11 in"
   public static final int PAPER_LEGAL              = 5;  // "Legal 8 1/2 x 14 in"
   public static final int PAPER_STATEMENT          = 6;  // "Statement 5 1/2 x 8 1/2 in"
   public static final int PAPER_EXECUTIVE          = 7;  // "Executive 7 1/4 x 10 1/2 in"
   public static final int PAPER_A3                 = 8;  // "A3 297 x 420 mm"
   public static final int PAPER_A4                 = 9;  // "A4 210 x 297 mm"
   public static final int PAPER_A4SMALL            = 10; // "A4 Small 210 x 297 mm"
   public static final int PAPER_A5                 = 11; // "A5 148 x 210 mm"
   public static final int PAPER_B4                 = 12; // "B4 (JIS) 250 x 354"
   public static final int PAPER_B5                 = 13; // "B5 (JIS) 182 x 257 mm"
   public static final int PAPER_FOLIO              = 14; // "Folio 8 1/2 x 13 in"
   public static final int PAPER_QUARTO             = 15; // "Quarto 215 x 275 mm"
   public static final int PAPER_10X14              = 16; // "10x14 in"
   public static final int PAPER_11X17              = 17; // "11x17 in"
   public static final int PAPER_NOTE               = 18; // "Note 8 1/2 x 11 in"
   public static final int PAPER_ENV_9              = 19; // "Envelope #9 3 7/8 x 8 7/8"
   public static final int PAPER_ENV_10             = 20; // "Envelope #10 4 1/8 x 9 1/2"
   public static final int PAPER_ENV_11             = 21; // "Envelope #11 4 1/2 x 10 3/8"
   public static final int PAPER_ENV_12             = 22; // "Envelope #12 4 \u00be x 11"
   public static final int PAPER_ENV_14             = 23; // "Envelope #14 5 x 11 1/2"
   public static final int PAPER_CSHEET             = 24; // "C size sheet"
   public static final int PAPER_DSHEET             = 25; // "D size sheet"
   public static final int PAPER_ESHEET             = 26; // "E size sheet"
   public static final int PAPER_ENV_DL             = 27; // "Envelope DL 110 x 220mm"
   public static final int PAPER_ENV_C5             = 28; // "Envelope C5 162 x 229 mm"
   public static final int PAPER_ENV_C3             = 29; // "Envelope C3  324 x 458 mm"
   public static final int PAPER_ENV_C4             = 30; // "Envelope C4  229 x 324 mm"
   public static final int PAPER_ENV_C6             = 31; // "Envelope C6  114 x 162 mm"
   public static final int PAPER_ENV_C65            = 32; // "Envelope C65 114 x 229 mm"
   public static final int PAPER_ENV_B4             = 33; // "Envelope B4  250 x 353 mm"
   public static final int PAPER_ENV_B5             = 34; // "Envelope B5  176 x 250 mm"
   public static final int PAPER_ENV_B6             = 35; // "Envelope B6  176 x 125 mm"
   public static final int PAPER_ENV_ITALY          = 36; // "Envelope 110 x 230 mm"
   public static final int PAPER_ENV_MONARCH        = 37; // "Envelope Monarch 3.875 x 7.5 in"
   public static final int PAPER_ENV_PERSONAL       = 38; // "6 3/4 Envelope 3 5/8 x 6 1/2 in"
   public static final int PAPER_FANFOLD_US         = 39; // "US Std Fanfold 14 7/8 x 11 in"
   public static final int PAPER_FANFOLD_STD_GERMAN = 40; // "German Std Fanfold 8 1/2 x 12 in"
   public static final int PAPER_FANFOLD_LGL_GERMAN = 41; // "German Legal Fanfold 8 1/2 x 13 in"
   public static final int PAPER_ISO_B4             = 42; // "B4 (ISO) 250 x 353 mm"
   public static final int PAPER_JAPANESE_POSTCARD  = 43; // "Japanese Postcard 100 x 148 mm"
   public static final int PAPER_9X11               = 44; // "9 x 11 in"
   public static final int PAPER_10X11              = 45; // "10 x 11 in"
   public static final int PAPER_15X11              = 46; // "15 x 11 in"
   public static final int PAPER_ENV_INVITE         = 47; // "Envelope Invite 220 x 220 mm"
   /**
    * The two reserved codes have their own table entries of (-1,-1). getPaperDimensions therefore
    * returns those non-positive values for them instead of falling back to letter, and
    * getPaperSizeString shows the reserved text.
    */
   public static final int PAPER_RESERVED_48        = 48; // "" RESERVED--DO NOT USE
   public static final int PAPER_RESERVED_49        = 49; // "" RESERVED--DO NOT USE
   public static final int PAPER_LETTER_EXTRA       = 50; // "Letter Extra 9 \u00bd x 12 in"
   public static final int PAPER_LEGAL_EXTRA        = 51; // "Legal Extra 9 \u00bd x 15 in"
   public static final int PAPER_TABLOID_EXTRA      = 52; // "Tabloid Extra 11.69 x 18 in"
   public static final int PAPER_A4_EXTRA           = 53; // "A4 Extra 9.27 x 12.69 in"
   public static final int PAPER_LETTER_TRANSVERSE  = 54; // "Letter Transverse 8 \u00bd x 11 in"
   public static final int PAPER_A4_TRANSVERSE      = 55; // "A4 Transverse 210 x 297 mm"
   public static final int PAPER_LETTER_EXTRA_TRANSVERSE= 56; // "Letter Extra Transverse 9\u00bd x 12 in"
   public static final int PAPER_A_PLUS             = 57; // "SuperA/SuperA/A4 227 x 356 mm"
   public static final int PAPER_B_PLUS             = 58; // "SuperB/SuperB/A3 305 x 487 mm"
   public static final int PAPER_LETTER_PLUS        = 59; // "Letter Plus 8.5 x 12.69 in"
   public static final int PAPER_A4_PLUS            = 60; // "A4 Plus 210 x 330 mm"
   public static final int PAPER_A5_TRANSVERSE      = 61; // "A5 Transverse 148 x 210 mm"
   public static final int PAPER_B5_TRANSVERSE      = 62; // "B5 (JIS) Transverse 182 x 257 mm"
   public static final int PAPER_A3_EXTRA           = 63; // "A3 Extra 322 x 445 mm"
   public static final int PAPER_A5_EXTRA           = 64; // "A5 Extra 174 x 235 mm"
   public static final int PAPER_B5_EXTRA           = 65; // "B5 (ISO) Extra 201 x 276 mm"
   public static final int PAPER_A2                 = 66; // "A2 420 x 594 mm"
   public static final int PAPER_A3_TRANSVERSE      = 67; // "A3 Transverse 297 x 420 mm"
   public static final int PAPER_A3_EXTRA_TRANSVERSE= 68; // "A3 Extra Transverse 322 x 445 mm"
   public static final int PAPER_DBL_JAPANESE_POSTCARD=69;// "Japanese Double Postcard 200 x 148 mm"
   public static final int PAPER_A6                 = 70; // "A6 105 x 148 mm"
   public static final int PAPER_JENV_KAKU2         = 71; // "Japanese Envelope Kaku #2"
   public static final int PAPER_JENV_KAKU3         = 72; // "Japanese Envelope Kaku #3"
   public static final int PAPER_JENV_CHOU3         = 73; // "Japanese Envelope Chou #3"
   public static final int PAPER_JENV_CHOU4         = 74; // "Japanese Envelope Chou #4"
   public static final int PAPER_LETTER_ROTATED     = 75; // "Letter Rotated 11 x 8 1/2 11 in"
   public static final int PAPER_A3_ROTATED         = 76; // "A3 Rotated 420 x 297 mm"
   public static final int PAPER_A4_ROTATED         = 77; // "A4 Rotated 297 x 210 mm"
   public static final int PAPER_A5_ROTATED         = 78; // "A5 Rotated 210 x 148 mm"
   public static final int PAPER_B4_JIS_ROTATED     = 79; // "B4 (JIS) Rotated 364 x 257 mm"
   public static final int PAPER_B5_JIS_ROTATED     = 80; // "B5 (JIS) Rotated 257 x 182 mm"
   public static final int PAPER_JAPANESE_POSTCARD_ROTATED=81;    // "Japanese Postcard Rotated 148 x 100 mm"
   public static final int PAPER_DBL_JAPANESE_POSTCARD_ROTATED=82;// "Double Japanese Postcard Rotated"
   public static final int PAPER_A6_ROTATED         = 83; // "A6 Rotated 148 x 105 mm"
   public static final int PAPER_JENV_KAKU2_ROTATED = 84; // "Japanese Envelope Kaku #2 Rotated"
   public static final int PAPER_JENV_KAKU3_ROTATED = 85; // "Japanese Envelope Kaku #3 Rotated"
   public static final int PAPER_JENV_CHOU3_ROTATED = 86; // "Japanese Envelope Chou #3 Rotated"
   public static final int PAPER_JENV_CHOU4_ROTATED = 87; // "Japanese Envelope Chou #4 Rotated"
   public static final int PAPER_B6_JIS             = 88; // "B6 (JIS) 128 x 182 mm"
   public static final int PAPER_B6_JIS_ROTATED     = 89; // "B6 (JIS) Rotated 182 x 128 mm"
   public static final int PAPER_12X11              = 90; // "12 x 11 in"
   public static final int PAPER_JENV_YOU4          = 91; // "Japanese Envelope You #4"
   public static final int PAPER_JENV_YOU4_ROTATED  = 92; // "Japanese Envelope You #4 Rotated"
   public static final int PAPER_P16K                = 93; // "PRC 16K 146 x 215 mm"
   public static final int PAPER_P32K                = 94; // "PRC 32K 97 x 151 mm"
   public static final int PAPER_P32KBIG             = 95; // "PRC 32K(Big) 97 x 151 mm"
   public static final int PAPER_PENV_1             = 96;  // "PRC Envelope #1 102 x 165 mm"
   public static final int PAPER_PENV_2             = 97;  // "PRC Envelope #2 102 x 176 mm"
   public static final int PAPER_PENV_3             = 98;  // "PRC Envelope #3 125 x 176 mm"
   public static final int PAPER_PENV_4             = 99;  // "PRC Envelope #4 110 x 208 mm"
   public static final int PAPER_PENV_5             = 100; // "PRC Envelope #5 110 x 220 mm"
   public static final int PAPER_PENV_6             = 101; // "PRC Envelope #6 120 x 230 mm"
   public static final int PAPER_PENV_7             = 102; // "PRC Envelope #7 160 x 230 mm"
   public static final int PAPER_PENV_8             = 103; // "PRC Envelope #8 120 x 309 mm"
   public static final int PAPER_PENV_9             = 104; // "PRC Envelope #9 229 x 324 mm"
   public static final int PAPER_PENV_10            = 105; // "PRC Envelope #10 324 x 458 mm"
   public static final int PAPER_P16K_ROTATED       = 106; // "PRC 16K Rotated"
   public static final int PAPER_P32K_ROTATED       = 107; // "PRC 32K Rotated"
   public static final int PAPER_P32KBIG_ROTATED    = 108; // "PRC 32K(Big) Rotated"
   public static final int PAPER_PENV_1_ROTATED     = 109; // "PRC Envelope #1 Rotated 165 x 102 mm"
   public static final int PAPER_PENV_2_ROTATED     = 110; // "PRC Envelope #2 Rotated 176 x 102 mm"
   public static final int PAPER_PENV_3_ROTATED     = 111; // "PRC Envelope #3 Rotated 176 x 125 mm"
   public static final int PAPER_PENV_4_ROTATED     = 112; // "PRC Envelope #4 Rotated 208 x 110 mm"
   public static final int PAPER_PENV_5_ROTATED     = 113; // "PRC Envelope #5 Rotated 220 x 110 mm"
   public static final int PAPER_PENV_6_ROTATED     = 114; // "PRC Envelope #6 Rotated 230 x 120 mm"
   public static final int PAPER_PENV_7_ROTATED     = 115; // "PRC Envelope #7 Rotated 230 x 160 mm"
   public static final int PAPER_PENV_8_ROTATED     = 116; // "PRC Envelope #8 Rotated 309 x 120 mm"
   public static final int PAPER_PENV_9_ROTATED     = 117; // "PRC Envelope #9 Rotated 324 x 229 mm"
   public static final int PAPER_PENV_10_ROTATED    = 118; // "PRC Envelope #10 Rotated 458 x 324 mm"

   /**
    * Read as PAPER_DESCRIPTIONS[code], so the order must follow the PAPER_* numbering exactly; for
    * example, index 9 holds the A4 text for PAPER_A4. Slot 0 only pads the array, because
    * getPaperSizeString requires a code above 0 before it indexes.
    */
   public static final String[] PAPER_DESCRIPTIONS = {
      "Not Selected",
      "Letter 8 1/2 x 11 in",
      "Letter Small 8 1/2 x 11 in",
      "Tabloid 11 x 17 in",
      "Ledger 17 x 11 in",
      "Legal 8 1/2 x 14 in",
      "Statement 5 1/2 x 8 1/2 in",
      "Executive 7 1/4 x 10 1/2 in",
      "A3 297 x 420 mm",
      "A4 210 x 297 mm",
      "A4 Small 210 x 297 mm",
      "A5 148 x 210 mm",
      "B4 (JIS) 250 x 354",
      "B5 (JIS) 182 x 257 mm",
      "Folio 8 1/2 x 13 in",
      "Quarto 215 x 275 mm",
      "10x14 in",
      "11x17 in",
      "Note 8 1/2 x 11 in",
      "Envelope #9 3 7/8 x 8 7/8",
      "Envelope #10 4 1/8 x 9 1/2",
      "Envelope #11 4 1/2 x 10 3/8",
      "Envelope #12 4 \u00be x 11",
      "Envelope #14 5 x 11 1/2",
      "C size sheet",
      "D size sheet",
      "E size sheet",
      "Envelope DL 110 x 220mm",
      "Envelope C5 162 x 229 mm",
      "Envelope C3  324 x 458 mm",
      "Envelope C4  229 x 324 mm",
      "Envelope C6  114 x 162 mm",
      "Envelope C65 114 x 229 mm",
      "Envelope B4  250 x 353 mm",
      "Envelope B5  176 x 250 mm",
      "Envelope B6  176 x 125 mm",
      "Envelope 110 x 230 mm",
      "Envelope Monarch 3.875 x 7.5 in",
      "6 3/4 Envelope 3 5/8 x 6 1/2 in",
      "US Std Fanfold 14 7/8 x 11 in",
      "German Std Fanfold 8 1/2 x 12 in",
      "German Legal Fanfold 8 1/2 x 13 in",
      "B4 (ISO) 250 x 353 mm",
      "Japanese Postcard 100 x 148 mm",
      "9 x 11 in",
      "10 x 11 in",
      "15 x 11 in",
      "Envelope Invite 220 x 220 mm",
      "RESERVED--DO NOT USE",
      "RESERVED--DO NOT USE",
      "Letter Extra 9 \u00bd x 12 in",
      "Legal Extra 9 \u00bd x 15 in",
      "Tabloid Extra 11.69 x 18 in",
      "A4 Extra 9.27 x 12.69 in",
      "Letter Transverse 8 \u00bd x 11 in",
      "A4 Transverse 210 x 297 mm",
      "Letter Extra Transverse 9\u00bd x 12 in",
      "SuperA/SuperA/A4 227 x 356 mm",
      "SuperB/SuperB/A3 305 x 487 mm",
      "Letter Plus 8.5 x 12.69 in",
      "A4 Plus 210 x 330 mm",
      "A5 Transverse 148 x 210 mm",
      "B5 (JIS) Transverse 182 x 257 mm",
      "A3 Extra 322 x 445 mm",
      "A5 Extra 174 x 235 mm",
      "B5 (ISO) Extra 201 x 276 mm",
      "A2 420 x 594 mm",
      "A3 Transverse 297 x 420 mm",
      "A3 Extra Transverse 322 x 445 mm",
      "Japanese Double Postcard 200 x 148 mm",
      "A6 105 x 148 mm",
      "Japanese Envelope Kaku #2",
      "Japanese Envelope Kaku #3",
      "Japanese Envelope Chou #3",
      "Japanese Envelope Chou #4",
      "Letter Rotated 11 x 8 1/2 11 in",
      "A3 Rotated 420 x 297 mm",
      "A4 Rotated 297 x 210 mm",
      "A5 Rotated 210 x 148 mm",
      "B4 (JIS) Rotated 364 x 257 mm",
      "B5 (JIS) Rotated 257 x 182 mm",
      "Japanese Postcard Rotated 148 x 100 mm",
      "Double Japanese Postcard Rotated",
      "A6 Rotated 148 x 105 mm",
      "Japanese Envelope Kaku #2 Rotated",
      "Japanese Envelope Kaku #3 Rotated",
      "Japanese Envelope Chou #3 Rotated",
      "Japanese Envelope Chou #4 Rotated",
      "B6 (JIS) 128 x 182 mm"            ,
      "B6 (JIS) Rotated 182 x 128 mm"    ,
      "12 x 11 in"                       ,
      "Japanese Envelope You #4"         ,
      "Japanese Envelope You #4 Rotated" ,
      "PRC 16K 146 x 215 mm"             ,
      "PRC 32K 97 x 151 mm"              ,
      "PRC 32K(Big) 97 x 151 mm"         ,
      "PRC Envelope #1 102 x 165 mm"     ,
      "PRC Envelope #2 102 x 176 mm"     ,
      "PRC Envelope #3 125 x 176 mm"     ,
      "PRC Envelope #4 110 x 208 mm"     ,
      "PRC Envelope #5 110 x 220 mm"     ,
      "PRC Envelope #6 120 x 230 mm"     ,
      "PRC Envelope #7 160 x 230 mm"     ,
      "PRC Envelope #8 120 x 309 mm"     ,
      "PRC Envelope #9 229 x 324 mm"     ,
      "PRC Envelope #10 324 x 458 mm"    ,
      "PRC 16K Rotated"                  ,
      "PRC 32K Rotated"                  ,
      "PRC 32K(Big) Rotated"             ,
      "PRC Envelope #1 Rotated 165 x 102 mm"   ,
      "PRC Envelope #2 Rotated 176 x 102 mm"   ,
      "PRC Envelope #3 Rotated 176 x 125 mm"   ,
      "PRC Envelope #4 Rotated 208 x 110 mm"   ,
      "PRC Envelope #5 Rotated 220 x 110 mm"   ,
      "PRC Envelope #6 Rotated 230 x 120 mm"   ,
      "PRC Envelope #7 Rotated 230 x 160 mm"   ,
      "PRC Envelope #8 Rotated 309 x 120 mm"   ,
      "PRC Envelope #9 Rotated 324 x 229 mm"   ,
      "PRC Envelope #10 Rotated 458 x 324 mm"
   };

   /**
    * Maps Integer paper codes to their sizes in 1/72-inch units and is shared by all instances.
    * The first constructor call that finds it empty fills it, and since it is a raw Hashtable
    * every lookup casts the result back to PAN_CtlDimensions.
    */
   private static final Hashtable dimensionsByPaperSize = new Hashtable(118);

   /**
    * One of the AREA_* codes, defaulting to AREA_EXTENTS and saved under ENTRY_PO_AREA.
    */
   private int    m_area;

   public static final int AREA_EXTENTS   = 0;
   public static final int AREA_DISPLAYED = 1;
   public static final int AREA_SELECTED  = 2;
   public static final int AREA_LIMITS    = 3;

   /**
    * One of the ORIENTATION_* codes; the constructor picks ORIENTATION_AUTO.
    */
   private int    m_orientation;

   public static final int ORIENTATION_PORTRAIT  = 0;
   public static final int ORIENTATION_LANDSCAPE = 1;
   public static final int ORIENTATION_AUTO      = 2;

   /**
    * These three flags default to false, true and false; getProfile saves each as "1" or "0", and
    * setProfile reads them back with Profile.getBoolean.
    */
   private boolean m_forceToBlack;
   private boolean m_isHighResolution;
   private boolean m_useFileSettings;
   /**
    * Empty by default; getProfile substitutes "" if the field has been set to null.
    */
   private String  m_tempDir;

   /**
    * Both start false and are saved under ENTRY_PO_SSROW and ENTRY_PO_SSCOL, with "1" written when
    * the field is true.
    */
   private boolean m_printSSRowHeaders = false;
   private boolean m_printSSColHeaders = false;

   /**
    * Starts false and is persisted under the ENTRY_PO_LIMIT1PAGE key as "1" or "0".
    */
   private boolean m_limitToOneTile = false;

   // If non null, this is the range of the selected objects that is to be printed.
   private PAN_CtlRange m_selectedExtents = null;

   /**
    * Values for m_offsetType, stored as plain integers under ENTRY_PO_OFFSETTYPE.
    */
   public static final int OFFSET_CUSTOM        = 0;
   public static final int OFFSET_TOP_LEFT      = 1;
   public static final int OFFSET_TOP_CENTER    = 2;
   public static final int OFFSET_TOP_RIGHT     = 3;
   public static final int OFFSET_CENTER_LEFT   = 4;
   public static final int OFFSET_CENTERED      = 5;
   public static final int OFFSET_CENTER_RIGHT  = 6;
   public static final int OFFSET_BOTTOM_LEFT   = 7;
   public static final int OFFSET_BOTTOM_CENTER = 8;
   public static final int OFFSET_BOTTOM_RIGHT  = 9;

   /**
    * Starts at 0, which is OFFSET_CUSTOM.
    */
   private int m_offsetType = 0;
   /**
    * Null until setCustomOffset stores a point or setProfile finds a nonzero saved X or Y.
    * getProfile writes 0,0 while it is null.
    */
   private PAN_CtlPoint m_customOffset = null;

   /**
    * Every entry is read and written under this single section name.
    */
   public static final String SECTION_PRINT_OPTIONS = "PrintOptions";

   /**
    * The key strings are the persisted format, so renaming one makes setProfile miss values
    * already saved under the old name and fall back to its defaults.
    */
   public static final String ENTRY_PO_SCALING                = "Scaling";
   public static final String ENTRY_PO_FACTOR1                = "Factor1";
   public static final String ENTRY_PO_FACTOR2                = "Factor2";
   public static final String ENTRY_PO_UNITS                  = "Units";
   public static final String ENTRY_PO_SCALE                  = "Scale";
   public static final String ENTRY_PO_PAGES                  = "Pages";
   public static final String ENTRY_PO_FROMPAGE               = "FromPage";
   public static final String ENTRY_PO_TOPAGE                 = "ToPage";
   public static final String ENTRY_PO_COPIES                 = "Copies";
   public static final String ENTRY_PO_PRINTERNAME            = "PrinterName";
   public static final String ENTRY_PO_PAPERSIZE              = "Paper size";
   public static final String ENTRY_PO_AREA                   = "Area";
   public static final String ENTRY_PO_ORIENTATION            = "Orientation";
   public static final String ENTRY_PO_FORCETOBLACK           = "ForceToBlack";
   public static final String ENTRY_PO_HIGHRES                = "HighResolution";
   public static final String ENTRY_PO_TEMPDIR                = "TempDirectory";
   public static final String ENTRY_PO_USEFILESETTINGS        = "UseFileSettings";
   public static final String ENTRY_PO_SSROW                  = "SSNoPrintRowHeaders";
   public static final String ENTRY_PO_SSCOL                  = "SSNoPrintColHeaders";
   public static final String ENTRY_PO_LIMIT1PAGE             = "LimitToOnePrinterPage";
   public static final String ENTRY_PO_OFFSETTYPE             = "OffsetType";
   public static final String ENTRY_PO_CUSTOM_OFFSET_X        = "CustomOffsetX";
   public static final String ENTRY_PO_CUSTOM_OFFSET_Y        = "CustomOffsetY";
   public static final String ENTRY_PO_THICKNESSSCALE         = "ThicknessScale";
   public static final String ENTRY_PO_THICKNESSSCALEUNITS    = "ThicknessScaleUnits";
   /**
    * "Paper Length" carries the height and "Paper Width" the width, both in 1/72-inch units.
    */
   public static final String ENTRY_PO_PAPERLENGTH            = "Paper Length";
   public static final String ENTRY_PO_PAPERWIDTH             = "Paper Width";
   public static final String ENTRY_PO_PAPERNAME              = "Paper Name";

   /**
    * Pins the serialization identity, so streams written earlier can still be read as long as the
    * field layout stays compatible.
    */
   static final long serialVersionUID = -1183008073758797740L;

   /**
    * Builds the default options: fit scaling, inches, scale 100, current page and contents with
    * ranges 1..1, one copy, an empty printer name, letter paper, extents area and automatic
    * orientation. High resolution is on and the other flags are off.
    */
   public PrintOptions() {
      super();

      m_scaling           = SCALING_FIT;
      m_factor1           = 1.0d;
      m_factor2           = 1.0d;
      m_units             = UNITS_INCH;
      m_scale             = 100.0d;
      m_pages             = PAGES_CURRENT;
      m_fromPage          = 1;
      m_toPage            = 1;
      m_contents          = CONTENTS_CURRENT;
      m_fromContent       = 1;
      m_toContent         = 1;
      m_copies            = 1;
      m_printer           = "";
      m_paperSize         = PAPER_LETTER;
      // (-1,-1) marks "no explicit size", so getPaperDimensions falls through to the table entry
      // for m_paperSize.
      m_paperDimensions   = new PAN_CtlDimensions(-1.0d, -1.0d);
      m_area              = AREA_EXTENTS;
      m_orientation       = ORIENTATION_AUTO;
      m_forceToBlack      = false;
      m_isHighResolution  = true;
      m_useFileSettings   = false;
      m_tempDir           = "";

      // The isEmpty test fills the shared table only once; a repeated fill would just put equal
      // values under the same keys again.
      if (dimensionsByPaperSize.isEmpty()) {
         initPaperDimensions();
      }
   }

   /**
    * Converts inches to 1/72-inch units, width first: 8.5 x 11 in becomes 612 x 792.
    */
   private static final PAN_CtlDimensions inchesToDimensions (double width, double height) {
      PAN_CtlDimensions retVal = new PAN_CtlDimensions(width * SCREEN_RESOLUTION,
                                                       height * SCREEN_RESOLUTION);
      return retVal;
   }

   /**
    * Converts millimetres to 1/72-inch units: 210 x 297 mm becomes about 595.28 x 841.89.
    */
   private static final PAN_CtlDimensions mmToDimensions (double width, double height) {
      PAN_CtlDimensions retVal = new PAN_CtlDimensions(width * SCREEN_RESOLUTION / MM_PER_INCH,
                                                       height * SCREEN_RESOLUTION / MM_PER_INCH);
      return retVal;
   }

   /**
    * Each entry is stored as width, then height. Inch-based codes go through inchesToDimensions,
    * metric ones through mmToDimensions, and a few are given directly in 1/72-inch units. Rotated
    * codes store their base code's pair in swapped order, e.g. PAPER_A4_ROTATED is 297 x 210 mm
    * against 210 x 297 mm for PAPER_A4.
    */
   private static void initPaperDimensions () {
      dimensionsByPaperSize.put(new Integer(PAPER_LETTER),          inchesToDimensions(8.5,11.0));
      dimensionsByPaperSize.put(new Integer(PAPER_LETTERSMALL),     inchesToDimensions(8.5,11.0));
      dimensionsByPaperSize.put(new Integer(PAPER_TABLOID),         inchesToDimensions(11.0,17.0));
      dimensionsByPaperSize.put(new Integer(PAPER_LEDGER),          inchesToDimensions(17.0,11.0));
      dimensionsByPaperSize.put(new Integer(PAPER_LEGAL),           inchesToDimensions(8.5,14.0));
      dimensionsByPaperSize.put(new Integer(PAPER_STATEMENT),       inchesToDimensions(5.5,8.5));
      dimensionsByPaperSize.put(new Integer(PAPER_EXECUTIVE),       inchesToDimensions(7.25,10.5));
      dimensionsByPaperSize.put(new Integer(PAPER_A3),              mmToDimensions(297,420));
      dimensionsByPaperSize.put(new Integer(PAPER_A4),              mmToDimensions(210,297));
      dimensionsByPaperSize.put(new Integer(PAPER_A4SMALL),         mmToDimensions(210,297));
      dimensionsByPaperSize.put(new Integer(PAPER_A5),              mmToDimensions(148,210));
      dimensionsByPaperSize.put(new Integer(PAPER_B4),              mmToDimensions(250,354));
      dimensionsByPaperSize.put(new Integer(PAPER_B5),              mmToDimensions(182,257));
      dimensionsByPaperSize.put(new Integer(PAPER_FOLIO),           inchesToDimensions(8.5,13));
      dimensionsByPaperSize.put(new Integer(PAPER_QUARTO),          mmToDimensions(215,275));
      dimensionsByPaperSize.put(new Integer(PAPER_10X14),           inchesToDimensions(10,14));
      dimensionsByPaperSize.put(new Integer(PAPER_11X17),           inchesToDimensions(11,17));
      dimensionsByPaperSize.put(new Integer(PAPER_NOTE),            inchesToDimensions(8.5,11));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_9),           inchesToDimensions(3.875,8.875));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_10),          inchesToDimensions(4.125,9.5));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_11),          inchesToDimensions(4.5,10.375));
      // Given directly in 1/72-inch units rather than through a conversion helper.
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_12),          new PAN_CtlDimensions(341.856d, 792.0d));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_14),          inchesToDimensions(5,11.5));
      dimensionsByPaperSize.put(new Integer(PAPER_CSHEET),          inchesToDimensions(17,22));
      dimensionsByPaperSize.put(new Integer(PAPER_DSHEET),          inchesToDimensions(22,34));
      dimensionsByPaperSize.put(new Integer(PAPER_ESHEET),          inchesToDimensions(34,44));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_DL),          mmToDimensions(110,220));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_C5),          mmToDimensions(162,229));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_C3),          mmToDimensions(324,458));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_C4),          mmToDimensions(229,324));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_C6),          mmToDimensions(114,162));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_C65),         mmToDimensions(114,229));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_B4),          mmToDimensions(250,353));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_B5),          mmToDimensions(176,250));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_B6),          mmToDimensions(176,125));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_ITALY),       mmToDimensions(110,230));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_MONARCH),     inchesToDimensions(3.875,7.5));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_PERSONAL),    inchesToDimensions(3.625,6.5));
      dimensionsByPaperSize.put(new Integer(PAPER_FANFOLD_US),      inchesToDimensions(14.875,11));
      dimensionsByPaperSize.put(new Integer(PAPER_FANFOLD_STD_GERMAN),   inchesToDimensions(8.5,12));
      dimensionsByPaperSize.put(new Integer(PAPER_FANFOLD_LGL_GERMAN),   inchesToDimensions(8.5,13));
      dimensionsByPaperSize.put(new Integer(PAPER_ISO_B4),          mmToDimensions(250,353));
      dimensionsByPaperSize.put(new Integer(PAPER_JAPANESE_POSTCARD), mmToDimensions(100,148));
      dimensionsByPaperSize.put(new Integer(PAPER_9X11),            inchesToDimensions(9,11));
      dimensionsByPaperSize.put(new Integer(PAPER_10X11),           inchesToDimensions(10,11));
      dimensionsByPaperSize.put(new Integer(PAPER_15X11),           inchesToDimensions(15,11));
      dimensionsByPaperSize.put(new Integer(PAPER_ENV_INVITE),      mmToDimensions(220,220));
      // Reserved codes get a (-1,-1) entry rather than no entry, so a lookup finds a value and
      // does not trigger the letter fallback in getPaperDimensions.
      dimensionsByPaperSize.put(new Integer(PAPER_RESERVED_48),     new PAN_CtlDimensions(-1.0d,-1.0d));
      dimensionsByPaperSize.put(new Integer(PAPER_RESERVED_49),     new PAN_CtlDimensions(-1.0d,-1.0d));
      dimensionsByPaperSize.put(new Integer(PAPER_LETTER_EXTRA),    inchesToDimensions(9.5d,12d));
      dimensionsByPaperSize.put(new Integer(PAPER_LEGAL_EXTRA),     inchesToDimensions(9.5d,15d));
      dimensionsByPaperSize.put(new Integer(PAPER_TABLOID_EXTRA),   inchesToDimensions(11.69d,18d));
      dimensionsByPaperSize.put(new Integer(PAPER_A4_EXTRA),        inchesToDimensions(9.27d,12.69d));
      dimensionsByPaperSize.put(new Integer(PAPER_LETTER_TRANSVERSE),      inchesToDimensions(11d,8.5d));
      dimensionsByPaperSize.put(new Integer(PAPER_A4_TRANSVERSE),          mmToDimensions(297d,210d));
      dimensionsByPaperSize.put(new Integer(PAPER_LETTER_EXTRA_TRANSVERSE),inchesToDimensions(12d,9.5d));
      dimensionsByPaperSize.put(new Integer(PAPER_A_PLUS),                 mmToDimensions(227d,356d));
      dimensionsByPaperSize.put(new Integer(PAPER_B_PLUS),                 mmToDimensions(305d,487d));
      dimensionsByPaperSize.put(new Integer(PAPER_LETTER_PLUS),            inchesToDimensions(8.5d, 12.69d));
      dimensionsByPaperSize.put(new Integer(PAPER_A4_PLUS),                mmToDimensions(210d,330d));
      dimensionsByPaperSize.put(new Integer(PAPER_A5_TRANSVERSE),          mmToDimensions(148d,210d));
      dimensionsByPaperSize.put(new Integer(PAPER_B5_TRANSVERSE),          mmToDimensions(182d,257d));
      dimensionsByPaperSize.put(new Integer(PAPER_A3_EXTRA),               mmToDimensions(322d,445d));
      dimensionsByPaperSize.put(new Integer(PAPER_A5_EXTRA),               mmToDimensions(174d,235d));
      dimensionsByPaperSize.put(new Integer(PAPER_B5_EXTRA),               mmToDimensions(201d,276d));
      dimensionsByPaperSize.put(new Integer(PAPER_A2),                     mmToDimensions(420d,594d));
      dimensionsByPaperSize.put(new Integer(PAPER_A3_TRANSVERSE),          mmToDimensions(297d,420d));
      dimensionsByPaperSize.put(new Integer(PAPER_A3_EXTRA_TRANSVERSE),    mmToDimensions(445d,322d));
      dimensionsByPaperSize.put(new Integer(PAPER_DBL_JAPANESE_POSTCARD),  mmToDimensions(200d,148d));
      dimensionsByPaperSize.put(new Integer(PAPER_A6),                     mmToDimensions(105d,148d));
      // The Japanese envelope sizes are written directly in 1/72-inch units, and their rotated
      // codes further down reuse the same pairs swapped.
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_KAKU2),             new PAN_CtlDimensions(680.256d, 941.04d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_KAKU3),             new PAN_CtlDimensions(612.216d, 785.16d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_CHOU3),             new PAN_CtlDimensions(340.128d, 666.072d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_CHOU4),             new PAN_CtlDimensions(255.096d, 581.04d));
      // 792 x 612 equals 11 x 72 by 8.5 x 72, the letter entry with its sides exchanged.
      dimensionsByPaperSize.put(new Integer(PAPER_LETTER_ROTATED),         new PAN_CtlDimensions(792d, 612d));
      dimensionsByPaperSize.put(new Integer(PAPER_A3_ROTATED),             mmToDimensions(420d, 297d));
      dimensionsByPaperSize.put(new Integer(PAPER_A4_ROTATED),             mmToDimensions(297d,210d));
      dimensionsByPaperSize.put(new Integer(PAPER_A5_ROTATED),             mmToDimensions(210d,148d));
      dimensionsByPaperSize.put(new Integer(PAPER_B4_JIS_ROTATED),         mmToDimensions(364d,257d));
      dimensionsByPaperSize.put(new Integer(PAPER_B5_JIS_ROTATED),         mmToDimensions(257d,182d));
      dimensionsByPaperSize.put(new Integer(PAPER_JAPANESE_POSTCARD_ROTATED),mmToDimensions(148d,100d));
      dimensionsByPaperSize.put(new Integer(PAPER_DBL_JAPANESE_POSTCARD_ROTATED),  mmToDimensions(148d,200d));
      dimensionsByPaperSize.put(new Integer(PAPER_A6_ROTATED),             mmToDimensions(148d,105d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_KAKU2_ROTATED),     new PAN_CtlDimensions(941.04d,680.256d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_KAKU3_ROTATED),     new PAN_CtlDimensions(785.16d,612.216d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_CHOU3_ROTATED),     new PAN_CtlDimensions(666.072d,340.128d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_CHOU4_ROTATED),     new PAN_CtlDimensions(581.04d,255.096d));
      dimensionsByPaperSize.put(new Integer(PAPER_B6_JIS),                 mmToDimensions(128d,182d));
      dimensionsByPaperSize.put(new Integer(PAPER_B6_JIS_ROTATED),         mmToDimensions(182d,128d));
      dimensionsByPaperSize.put(new Integer(PAPER_12X11),                  inchesToDimensions(12d,11d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_YOU4),              new PAN_CtlDimensions(297.576d,666.072d));
      dimensionsByPaperSize.put(new Integer(PAPER_JENV_YOU4_ROTATED),      new PAN_CtlDimensions(666.072d,297.576d));
      dimensionsByPaperSize.put(new Integer(PAPER_P16K),                   mmToDimensions(146d,215d));
      dimensionsByPaperSize.put(new Integer(PAPER_P32K),                   mmToDimensions(97d,151d));
      dimensionsByPaperSize.put(new Integer(PAPER_P32KBIG),                mmToDimensions(97d,151d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_1),                 mmToDimensions(102d,165d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_2),                 mmToDimensions(102d,176d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_3),                 mmToDimensions(125d,176d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_4),                 mmToDimensions(110d,208d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_5),                 mmToDimensions(110d,220d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_6),                 mmToDimensions(120d,230d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_7),                 mmToDimensions(160d,230d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_8),                 mmToDimensions(120d,309d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_9),                 mmToDimensions(229d,324d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_10),                mmToDimensions(324d,458d));
      dimensionsByPaperSize.put(new Integer(PAPER_P16K_ROTATED),           mmToDimensions(215d,146d));
      dimensionsByPaperSize.put(new Integer(PAPER_P32K_ROTATED),           mmToDimensions(151d,97d));
      dimensionsByPaperSize.put(new Integer(PAPER_P32KBIG_ROTATED),        mmToDimensions(151d,97d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_1_ROTATED),         mmToDimensions(165d,102d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_2_ROTATED),         mmToDimensions(176d,102d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_3_ROTATED),         mmToDimensions(176d,125d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_4_ROTATED),         mmToDimensions(208d,110d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_5_ROTATED),         mmToDimensions(220d,110d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_6_ROTATED),         mmToDimensions(230d,120d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_7_ROTATED),         mmToDimensions(230d,160d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_8_ROTATED),         mmToDimensions(309d,120d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_9_ROTATED),         mmToDimensions(324d,229d));
      dimensionsByPaperSize.put(new Integer(PAPER_PENV_10_ROTATED),        mmToDimensions(458d,324d));
   }

   /**
    * Copies every field from the given options, including the contents range, the flags, the
    * selection and the offset.
    */
   public PrintOptions(PrintOptions printOptions) {
      super();

      m_scaling          = printOptions.getScaling();
      m_factor1          = printOptions.getFactor1();
      m_factor2          = printOptions.getFactor2();
      m_units            = printOptions.getUnits();
      m_scale            = printOptions.getScale();
      m_pages            = printOptions.getPages();
      m_fromPage         = printOptions.getFromPage();
      m_toPage           = printOptions.getToPage();
      m_contents         = printOptions.getContents();
      m_fromContent      = printOptions.getFromContent();
      m_toContent        = printOptions.getToContent();
      m_copies           = printOptions.getCopies();
      m_printer          = printOptions.m_printer;
      // The paper fields are read directly rather than through getPaperDimensions. That getter
      // would substitute the table size for an unset (-1,-1) and could rewrite the source's paper
      // code, whereas the raw field keeps the unset marker.
      m_paperSize        = printOptions.m_paperSize;
      m_paperDimensions  = new PAN_CtlDimensions(printOptions.m_paperDimensions);
      m_paperName        = printOptions.m_paperName;
      m_area             = printOptions.getArea();
      m_orientation      = printOptions.getOrientation();
      m_forceToBlack     = printOptions.isForceToBlack();
      m_isHighResolution = printOptions.isHighResolution();
      m_useFileSettings  = printOptions.isUseFileSettings();
      m_tempDir          = printOptions.getTempDir();

      m_printSSRowHeaders = printOptions.printSSRowHeaders();
      m_printSSColHeaders = printOptions.printSSColHeaders();

      m_limitToOneTile   = printOptions.isLimitedToOneTile();
      // Assigned by reference, so both instances point at the same PAN_CtlRange object.
      m_selectedExtents  = printOptions.getSelectedArea();

      m_offsetType = printOptions.getOffsetType();

      m_customOffset = new PAN_CtlPoint(printOptions.getCustomOffset());
   }

   public int getScaling() {
      return m_scaling;
   }

   /**
    * This and the other setters store the value as given, with no range or code check; callers are
    * expected to pass the matching constants.
    */
   public void setScaling(int scaling) {
      m_scaling = scaling;
   }

   public double getFactor1() {
      return m_factor1;
   }

   public void setFactor1(double factor1) {
      m_factor1 = factor1;
   }

   public double getFactor2() {
      return m_factor2;
   }

   public void setFactor2(double factor2) {
      m_factor2 = factor2;
   }

   public int getUnits() {
      return m_units;
   }

   public void setUnits(int units) {
      m_units = units;
   }

   public double getScale() {
      return m_scale;
   }

   public void setScale(double scale) {
      m_scale = scale;
   }

   public int getPages() {
      return m_pages;
   }

   public void setPages(int pages) {
      m_pages = pages;
   }

   public int getFromPage() {
      return m_fromPage;
   }

   public void setFromPage(int fromPage) {
      m_fromPage = fromPage;
   }

   public int getToPage() {
      return m_toPage;
   }

   public void setToPage(int toPage) {
      m_toPage = toPage;
   }

   public int getContents(){
      return m_contents;
   }

   public void setContents(int contents){
      m_contents = contents;
   }

   public int getFromContent() {
      return m_fromContent;
   }

   public void setFromContent(int fromContent) {
      m_fromContent = fromContent;
   }

   public int getToContent() {
      return m_toContent;
   }

   public void setToContent(int toContent) {
      m_toContent = toContent;
   }

   public int getCopies() {
      return m_copies;
   }

   public void setCopies(int copies) {
      m_copies = copies;
   }

   public String getPrinter() {
      return m_printer;
   }

   public void setPrinter(String printer) {
      m_printer = printer;
   }

   public int getPaperSize() {
      return m_paperSize;
   }

   /**
    * Changes only the code. A non-blank m_paperName or positive m_paperDimensions still take
    * precedence in getPaperSizeString and getPaperDimensions, so setPaper is the way to replace
    * all three.
    */
   public void setPaperSize(int paperSize) {
      m_paperSize = paperSize;
   }

   /**
    * Sets code, size and name together. A null or blank paperName leaves getPaperSizeString to use
    * the description or the dimensions, and non-positive paperDims leave getPaperDimensions to use
    * the table.
    */
   public void setPaper(int paperSize, PAN_CtlDimensions paperDims, String paperName) {
      m_paperSize = paperSize;
      m_paperDimensions = new PAN_CtlDimensions(paperDims);
      m_paperName = paperName;
   }

   /**
    * Returns a non-blank name first, then the description for a listed code, then the explicit
    * size in inches, and null otherwise. A code of 9 with no name gives "A4 210 x 297 mm" even if
    * explicit dimensions are stored. Code -1 with 612 x 792 gives 8.5 and 11 formatted by
    * Util.formatDouble followed by " in". Code -1 with (-1,-1) gives null.
    */
   public final String getPaperSizeString() {
      // Whitespace-only counts as no name, which covers the "" that setProfile stores when the
      // profile has no paper name.
      if (m_paperName != null && !m_paperName.trim().equals("")) {
         return m_paperName;
      }
      else if (m_paperSize > 0 && m_paperSize < PAPER_DESCRIPTIONS.length) {
         return PAPER_DESCRIPTIONS[m_paperSize];
      }
      else {
         // return what we have in inches
         if (m_paperDimensions.getWidth() > 0 && m_paperDimensions.getHeight() > 0) {
            return (Util.formatDouble(m_paperDimensions.getWidth() / SCREEN_RESOLUTION, 4, 2) + " x " +
                     Util.formatDouble(m_paperDimensions.getHeight() / SCREEN_RESOLUTION, 4, 2) + " in");
         }
         else {
            // Callers must handle null here, which happens for an unlisted code with no name and
            // no explicit size.
            return null;
         }
      }
   }

   // Returns the stored paper dimensions if set, else the known dimensions
   // for the set paper size (falling back to letter).
   public PAN_CtlDimensions getPaperDimensions () {
      // The result is not a new object: it is either this instance's m_paperDimensions or the
      // table's shared instance, so modifying it affects this object or every instance
      // respectively.
      PAN_CtlDimensions dims = m_paperDimensions;
      // The negated test treats a zero, negative or NaN side as unset, which covers the (-1,-1)
      // marker.
      if (!(dims.getWidth() > 0.0 && dims.getHeight() > 0.0)) {
         dims = (PAN_CtlDimensions)(dimensionsByPaperSize.get(new Integer(m_paperSize)));
         // No table entry exists for CUSTOM_PAPER_SIZE, 0 or an unknown code. For example, code -1
         // with unset dimensions resets m_paperSize to PAPER_LETTER and returns 612 x 792, so
         // later calls to getPaperSizeString and getProfile report letter.
         if (dims == null) {
            m_paperSize = PAPER_LETTER;
            dims = (PAN_CtlDimensions)(dimensionsByPaperSize.get(new Integer(m_paperSize)));
         }
      }
      return dims;
   }

   /**
    * Replaces only the explicit size. Passing a size with a non-positive side switches
    * getPaperDimensions back to the table, and m_paperSize is left unchanged.
    */
   public void setPaperDimensions (PAN_CtlDimensions dims) {
      m_paperDimensions = new PAN_CtlDimensions(dims);
   }

   /**
    * Compares width with width and height with height, so a sheet and its rotation differ: 612 x
    * 792 against 792 x 612 gives false.
    */
   public static boolean samePaperSize (PAN_CtlDimensions d1, PAN_CtlDimensions d2) {
      double diffWidth = Math.abs(d1.getWidth() - d2.getWidth());
      double diffHeight = Math.abs(d1.getHeight() - d2.getHeight());
      // one millimetre
      double tolerance = SCREEN_RESOLUTION / MM_PER_INCH;

      // The tolerance is 72 / 25.4, about 2.83 units, and the comparison is strict. A4 at 595.28
      // wide matches 595 (difference 0.28), but a difference of exactly one millimetre does not
      // match.
      if (diffWidth < tolerance && diffHeight < tolerance) {
         return true;
      }
      else {
         return false;
      }
   }

   public int getArea() {
      return m_area;
   }

   public void setArea(int area) {
      m_area = area;
   }

   public int getOrientation() {
      return m_orientation;
   }

   public void setOrientation(int orientation) {
      m_orientation = orientation;
   }

   public boolean isForceToBlack() {
      return m_forceToBlack;
   }

   public void setForceToBlack(boolean forceToBlack) {
      m_forceToBlack = forceToBlack;
   }

   public boolean isHighResolution() {
      return m_isHighResolution;
   }

   public void setHighResolution(boolean highResolution) {
      m_isHighResolution = highResolution;
   }

   public boolean isUseFileSettings () {
      return m_useFileSettings;
   }

   public void setUseFileSettings(boolean useFileSettings) {
      m_useFileSettings = useFileSettings;
   }

   public String getTempDir() {
      return m_tempDir;
   }

   public void setTempDir(String tempDir) {
      m_tempDir = tempDir;
   }

   public void setLimitedToOneTile(boolean limitToOneTile) {
      m_limitToOneTile = limitToOneTile;
   }

   public boolean isLimitedToOneTile() {
      return m_limitToOneTile;
   }

   public boolean printSSRowHeaders(){
      return m_printSSRowHeaders;
   }

   public void setPrintSSRowHeaders(boolean printHeaders){
      m_printSSRowHeaders = printHeaders;
   }

   public boolean printSSColHeaders(){
      return m_printSSColHeaders;
   }

   public void setPrintSSColHeaders(boolean printHeaders){
      m_printSSColHeaders = printHeaders;
   }

   // Returns the selected area rectangle.
   public PAN_CtlRange getSelectedArea () {
      return m_selectedExtents;
   }

   /**
    * Stores the reference; null means no selected range, and the copy constructor shares this same
    * object with the copy.
    */
   public void setSelectedArea(PAN_CtlRange selectedExtents) {
      m_selectedExtents = selectedExtents;
   }

   public int getOffsetType () {
      return m_offsetType;
   }

   public void setOffsetType(int param_offsetType) {
      m_offsetType = param_offsetType;
   }

   public PAN_CtlPoint getCustomOffset () {
      return m_customOffset;
   }

   /**
    * Stores the reference, so a later setProfile that finds a nonzero offset changes this same
    * point in place through setPoint.
    */
   public void setCustomOffset(PAN_CtlPoint param_customOffset) {
      m_customOffset = param_customOffset;
   }

   /**
    * Absent entries keep the current field value, except four groups with fixed defaults: paper
    * size (CUSTOM_PAPER_SIZE), custom offset (0,0), paper dimensions (-1,-1) and paper name ("").
    * A profile without paper entries therefore leaves code -1 and an unset size, and
    * getPaperDimensions then reports letter.
    */
   public void setProfile(Profile profile) {
      // matches the getProfile() function exactly, so take out an entry here
      // and you need to take it out there.

      m_scaling          = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_SCALING, m_scaling);
      m_factor1          = profile.getDouble(SECTION_PRINT_OPTIONS, ENTRY_PO_FACTOR1, m_factor1);
      m_factor2          = profile.getDouble(SECTION_PRINT_OPTIONS, ENTRY_PO_FACTOR2, m_factor2);
      m_units            = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_UNITS, m_units);
      m_scale            = profile.getDouble(SECTION_PRINT_OPTIONS, ENTRY_PO_SCALE, m_scale);
      m_pages            = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_PAGES, m_pages);
      m_fromPage         = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_FROMPAGE, m_fromPage);
      m_toPage           = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_TOPAGE, m_toPage);
      m_copies           = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_COPIES, m_copies);
      m_printer          = profile.getString(SECTION_PRINT_OPTIONS, ENTRY_PO_PRINTERNAME, m_printer);

      // defaults to CUSTOM_PAPER_SIZE rather than the current value
      m_paperSize        = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_PAPERSIZE, CUSTOM_PAPER_SIZE);
      m_area             = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_AREA, m_area);
      m_orientation      = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_ORIENTATION, m_orientation);
      m_forceToBlack     = profile.getBoolean(SECTION_PRINT_OPTIONS, ENTRY_PO_FORCETOBLACK, m_forceToBlack);
      m_isHighResolution = profile.getBoolean(SECTION_PRINT_OPTIONS, ENTRY_PO_HIGHRES, m_isHighResolution);
      m_useFileSettings  = profile.getBoolean(SECTION_PRINT_OPTIONS, ENTRY_PO_USEFILESETTINGS, m_useFileSettings);
      m_tempDir          = profile.getString(SECTION_PRINT_OPTIONS, ENTRY_PO_TEMPDIR, m_tempDir);

      m_printSSRowHeaders= profile.getBoolean(SECTION_PRINT_OPTIONS, ENTRY_PO_SSROW, m_printSSRowHeaders);
      m_printSSColHeaders= profile.getBoolean(SECTION_PRINT_OPTIONS, ENTRY_PO_SSCOL, m_printSSColHeaders);
      m_limitToOneTile   = profile.getBoolean(SECTION_PRINT_OPTIONS, ENTRY_PO_LIMIT1PAGE, m_limitToOneTile);

      m_offsetType       = profile.getInteger(SECTION_PRINT_OPTIONS, ENTRY_PO_OFFSETTYPE, m_offsetType);
      // Both offset coordinates default to 0, which the check below reads as "no saved offset".
      double dX          = profile.getDouble(SECTION_PRINT_OPTIONS, ENTRY_PO_CUSTOM_OFFSET_X, 0.0d);
      double dY          = profile.getDouble(SECTION_PRINT_OPTIONS, ENTRY_PO_CUSTOM_OFFSET_Y, 0.0d);
      // If both are zero the existing m_customOffset is kept, null or not, so a saved 0,0 never
      // clears an offset set earlier.
      if (dX != 0.0d || dY != 0.0d) {
         // Creates the point only when a nonzero offset needs somewhere to go.
         if (m_customOffset == null) {
            m_customOffset = new PAN_CtlPoint();
         }
         // Updates the existing point in place rather than replacing it, so any holder of that
         // PAN_CtlPoint sees the change.
         m_customOffset.setPoint(dX, dY);
      }

      // The -1.0 defaults produce the unset marker, so without saved sizes getPaperDimensions uses
      // the table for m_paperSize.
      double paperLength = profile.getDouble(SECTION_PRINT_OPTIONS, ENTRY_PO_PAPERLENGTH, -1.0);
      double paperWidth = profile.getDouble(SECTION_PRINT_OPTIONS, ENTRY_PO_PAPERWIDTH, -1.0);
      // The PAN_CtlDimensions argument order is width, height, so a saved width of 612 and length
      // of 792 give 612 x 792.
      m_paperDimensions = new PAN_CtlDimensions(paperWidth, paperLength);

      // A missing name becomes "", which getPaperSizeString treats as no name.
      m_paperName = profile.getString(SECTION_PRINT_OPTIONS, ENTRY_PO_PAPERNAME, "");
   }

   /**
    * Produces exactly 26 entries in fixed slots. Adding a setting means growing the array,
    * assigning a new index and reading the same key in setProfile. Entry order does not matter to
    * setProfile, which looks each key up by name.
    */
   public WIN_INIENTRY [] getProfile() {
      WIN_INIENTRY [] iniEntries = new WIN_INIENTRY[26];
      iniEntries[0] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_SCALING, Integer.toString(m_scaling));
      iniEntries[1] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_FACTOR1, Profile.formatDouble(m_factor1));
      iniEntries[2] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_FACTOR2, Profile.formatDouble(m_factor2));
      iniEntries[3] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_UNITS, Integer.toString(m_units));
      iniEntries[4] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_SCALE, Profile.formatDouble(m_scale));
      iniEntries[5] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_PAGES, Integer.toString(m_pages));
      iniEntries[6] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_FROMPAGE, Integer.toString(m_fromPage));
      iniEntries[7] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_TOPAGE, Integer.toString(m_toPage));
      iniEntries[8] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_COPIES, Integer.toString(m_copies));
      iniEntries[9] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_AREA, Integer.toString(m_area));
      // Booleans are written as "1" or "0".
      iniEntries[10] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_FORCETOBLACK, m_forceToBlack ? "1" : "0");
      iniEntries[11] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_HIGHRES, m_isHighResolution ? "1" : "0");
      // A null temp directory is written as an empty string.
      iniEntries[12] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_TEMPDIR, m_tempDir != null ? m_tempDir : "");
      iniEntries[13] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_ORIENTATION, Integer.toString(m_orientation));
      iniEntries[14] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_PRINTERNAME, m_printer);
      // Writes the code as currently held, which may be -1, or PAPER_LETTER if getPaperDimensions
      // has already reset it.
      iniEntries[15] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_PAPERSIZE, Integer.toString(m_paperSize));
      iniEntries[16] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_USEFILESETTINGS, m_useFileSettings ? "1" : "0");

      iniEntries[17] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_SSROW, m_printSSRowHeaders ? "1" : "0");
      iniEntries[18] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_SSCOL, m_printSSColHeaders ? "1" : "0");
      iniEntries[19] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_LIMIT1PAGE, m_limitToOneTile ? "1" : "0");

      iniEntries[20] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_OFFSETTYPE, Integer.toString(m_offsetType));
      // A null offset is written as 0,0, which setProfile reads back as no offset and leaves the
      // field untouched.
      double dX = 0.0d;
      double dY = 0.0d;
      if (m_customOffset != null) {
         dX = m_customOffset.x;
         dY = m_customOffset.y;
      }
      iniEntries[21] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_CUSTOM_OFFSET_X, Profile.formatDouble(dX));
      iniEntries[22] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_CUSTOM_OFFSET_Y, Profile.formatDouble(dY));

      // Uses the raw field rather than getPaperDimensions, so an unset size is saved as -1 and
      // loads back as unset instead of being frozen to the table size.
      iniEntries[23] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_PAPERLENGTH, Profile.formatDouble(m_paperDimensions.getHeight()));
      iniEntries[24] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_PAPERWIDTH, Profile.formatDouble(m_paperDimensions.getWidth()));

      iniEntries[25] = new WIN_INIENTRY(SECTION_PRINT_OPTIONS, ENTRY_PO_PAPERNAME, m_paperName);
      return iniEntries;
   }

   /**
    * Builds a one-line diagnostic string of the main settings. The contents range, paper size and
    * name, header flags, one-tile flag, selection and custom offset are left out.
    */
   public String toString() {
      String str = "scale = ";

      str += m_scaling;
      str += " factor = ";
      str += m_factor1;
      str += " / ";
      str += m_factor2;
      str += " units = ";
      str += m_units;
      str += " scale = ";
      str += m_scale;
      str += " #pages ";
      str += m_pages;
      str += " from  ";
      str += m_fromPage;
      str += " to ";
      str += m_toPage;
      str += " printer : ";
      str += m_printer;
      str += " #copies = ";
      str += m_copies;
      str += " papersize = ";
      str += m_paperSize;
      str += " area = ";
      str += m_area;
      str += " orientation = ";
      str += m_orientation;
      str += " force black = ";
      str += m_forceToBlack;
      str += " high res = ";
      str += m_isHighResolution;
      str += " use print file settings ";
      str += m_useFileSettings;
      str += " temp dir = ";
      str += m_tempDir;
      str += " offset type = ";
      str += m_offsetType;

      return str;
   }

}
