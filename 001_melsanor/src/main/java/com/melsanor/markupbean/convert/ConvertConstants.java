/*
 * Holds constants shared by the markup converter classes, which implement this interface so they
 * can use the names unqualified. The attribute keys drive EntityAttributes.readAttributes, which
 * reads a key and a length for each attribute until the end key and checks that each case used
 * exactly that length.
 */
package com.melsanor.markupbean.convert;

/**
*
* The <code>ConvertConstants</code> interface exposes a number of constants required in the Markup Converter.
*
*/
public interface ConvertConstants {

  int HEADER_LENGTH = 12;
  int BLOCK_LENGTH = 24;

  boolean ENABLED = true;
  boolean DISABLED = false;

  // File format information
  int MAGIC_NUMBER = 0x940413AD;   // file marker
  byte[] SIGNATURE_BYTES = new byte[] { 'C', 'S', 'I', 'E', 'X', 'T', 'R', 'A' };

  // Version tag.
  String VERSION_TAG = "AV17_2";

  int     ID_NONE = 0;
  int     ID_FIRST = 1;
  int     ID_SECOND = 2;
  int     ID_THIRD = 3;
  int     ID_FOURTH = 4;

  int[] CODE_TABLE = new int[] { 0, 786434, 1180161, 1376257, 1638403 };

  /**
   * Ends the attribute list; readAttributes stops on it without reading a length.
   */
  short ATTR_END_KEY = 0;
  short ATTR_PEN_WIDTH_KEY = 2;
  short ATTR_FILL_TYPE_KEY = 3;
  short ATTR_FILL_COLOR_KEY = 4;
  short ATTR_ARROW_START_KEY = 5;
  short ATTR_ARROW_END_KEY = 6;
  short ATTR_BOUNDS_KEY = 7;
  /**
   * Repeated metafile entries are appended into one array.
   */
  short ATTR_METAFILE_KEY = 8;
  short ATTR_ANGLE_KEY = 9;
  short ATTR_TEXT_KEY = 10;
  /**
   * The stored timestamp is the file's int times 1000, so 5 becomes 5000.
   */
  short ATTR_TIMESTAMP_KEY = 11;
  short ATTR_LABEL_KEY = 12;
  short ATTR_VIEW2D_KEY = 13;
  short ATTR_VIEW3D_KEY = 14;
  /**
   * Keys 15 and 25 have no case in readAttributes, so their raw bytes are kept as generic
   * attributes.
   */
  short ATTR_KEY_15 = 15;
  /**
   * Stored as the reciprocal: a file value of 4.0 gives a scale of 0.25.
   */
  short ATTR_SCALE_KEY = 17;
  short ATTR_KEY_25 = 25;

  /**
   * Equals the metafile key, so readAttributes handles key 8 under this name; Java would reject
   * both names as case labels in one switch.
   */
  short ATTR_METAFILE_ALIAS_KEY = ATTR_METAFILE_KEY;
  /**
   * User data entries with the same inner key are concatenated in order.
   */
  short ATTR_USER_DATA_KEY = 16;

  short FLAG_BIT_32 = (1 << (5));
  short FLAG_BIT_64 = (1 << (6));
  short FLAG_BIT_128 = (1 << (7));
  short FLAG_BIT_256 = (1 << (8));
  short FLAG_BIT_512 = (1 << (9));
  short FLAG_BIT_1024 = (1 << (10));
  short FLAG_BIT_2048 = (1 << (11));

  int STATE_TWO = (1<<1);
  int STATE_32 = (1<<5);

  /**
   * Debug level passed by EntityHeader; readAttributes uses the literal 50.
   */
  int DEBUG_LEVEL = 50;

  short KEY_ALIAS_0 = ATTR_END_KEY        ;
  short KEY_ALIAS_1 = 1       ;
  short KEY_ALIAS_2 = ATTR_PEN_WIDTH_KEY       ;
  short KEY_ALIAS_3 = ATTR_FILL_TYPE_KEY       ;
  short KEY_ALIAS_4 = ATTR_FILL_COLOR_KEY      ;
  short KEY_ALIAS_5 = ATTR_ARROW_START_KEY     ;
  short KEY_ALIAS_6 = ATTR_ARROW_END_KEY       ;
  short KEY_ALIAS_7 = ATTR_BOUNDS_KEY          ;
  short KEY_ALIAS_8 = ATTR_METAFILE_KEY        ;
  short KEY_ALIAS_9 = ATTR_ANGLE_KEY           ;
  short KEY_ALIAS_10 = ATTR_TEXT_KEY           ;
  short KEY_ALIAS_11 = ATTR_TIMESTAMP_KEY      ;
  short KEY_ALIAS_12 = ATTR_LABEL_KEY          ;
  short KEY_ALIAS_13 = ATTR_VIEW2D_KEY         ;
  short KEY_ALIAS_14 = ATTR_VIEW3D_KEY         ;
  short KEY_ALIAS_16 = ATTR_USER_DATA_KEY      ;
  short KEY_ALIAS_17 = ATTR_SCALE_KEY          ;
  /**
   * With a length of 8 it reads one double into offset; otherwise it reads two doubles into
   * position.
   */
  short KEY_ALIAS_18 = 18          ;
  short KEY_ALIAS_19 = 19         ;
  short KEY_ALIAS_20 = 20        ;
  short KEY_ALIAS_21 = 21     ;
  short KEY_ALIAS_22 = 22            ;
  short KEY_ALIAS_23 = 23          ;
  short KEY_ALIAS_24 = 24         ;

  /* Maximum short value */
  short MAX_SHORT_VALUE = 32767;

  short STATE_NONE = 0;
  short STATE_ONE = 1;
  short STATE_TWO_SHORT = 2;

  int     MASK_BIT_1 = (1<<0);
  int     MASK_BIT_2 = (1<<1);
  int     MASK_BIT_4 = (1<<2);
  int     MASK_BIT_8 = (1<<3);
  int     MASK_BIT_16 = (1<<4);
  int     MASK_BIT_32 = (1<<5);
  /**
   * Combines the six low bits: 1+2+4+8+16+32 = 63.
   */
  int     MASK_ALL_6 = (MASK_BIT_1 | MASK_BIT_2 | MASK_BIT_4 |
      MASK_BIT_8 | MASK_BIT_16 | MASK_BIT_32);

  short RECORD_TYPE_100  = 100;
  short RECORD_TYPE_101  = 101;
  short RECORD_TYPE_102  = 102;
  short RECORD_TYPE_103  = 103;
  short RECORD_TYPE_104  = 104;
  short RECORD_TYPE_105  = 105;
  short RECORD_TYPE_106  = 106;
  short RECORD_TYPE_107  = 107;
  short RECORD_TYPE_108  = 108;
  short RECORD_TYPE_109  = 109;
  short RECORD_TYPE_110  = 110;
  short RECORD_TYPE_111  = 111;

  int FLAG_CLEAR = 0;
  int FLAG_SET = 1;

  int MODE_ZERO = 0;
  int MODE_ONE = 1;
  int MODE_TWO = 2;

}
