package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ByteStrings;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
*
* The <code>FontRecord</code> class extracts the font record from a Markup file.
* Provides Font operations.
*
*/
public class FontRecord implements ConvertConstants {

  private static final int PITCH_DEFAULT      = 0x00;
  private static final int PITCH_FIXED        = 0x01;
  private static final int PITCH_VARIABLE     = 0x02;

  // Font family nibble.
  private static final int FAMILY_DONT_CARE   = 0x00;
  private static final int FAMILY_ROMAN       = 0x10;
  private static final int FAMILY_SWISS       = 0x20;
  private static final int FAMILY_MODERN      = 0x30;
  private static final int FAMILY_SCRIPT      = 0x40;
  private static final int FAMILY_DECORATIVE  = 0x50;

  private static final int PITCH_MASK  = 0x0f;
  private static final int FAMILY_MASK = 0xf0;

  int height = 0;
  int width  = 0;
  int escapement = 0;
  int orientation = 0;
  int weight = 0;
  byte[] styleFlags = new byte[8];

  // flags names
  private String[] flagNames = {"italic","underline","strikeout",
                                "charset","outprecision",
                                "clipprecision","quality",
                                "pitchandfamily" };
  static final String monospacedName = "Monospaced";
  static final String dialogName = "Dialog";
  static final String dialogInputName = "DialogInput";

  byte[] faceName = new byte[32];

  // logical font name, physical font name
  String[][] fontSubstitutions = {
    {"SansSerif", "Arial"},
    {"Serif", "Times New Roman"},
    {"Dialog", "Arial"},
    {"Monospaced", "Courier New"},
    {"Monospaced", "Courier"},
    {"DialogInput", "Courier New"},
    {"DialogInput", "Courier"}
  };

  /**
  *
  * Reads the font record from the input stream.
  *
  */
  public boolean readFrom(ConvertedInputStream ds) throws IOException {
    // Field order and widths here must match writeTo exactly: five shorts, 8 style bytes, then a
    // 32-byte face name, 50 bytes in all.
    height      = ds.readUnsignedShort();
    width       = ds.readUnsignedShort();
    escapement  = ds.readUnsignedShort();
    orientation = ds.readUnsignedShort();
    weight      = ds.readUnsignedShort();
    ds.readFully(styleFlags);
    ds.readFully(faceName);
    return true;
  }

  /**
  *
  * Writes the font record out to the output stream.
  *
  */
  public boolean writeTo(ConvertedOutputStream ds) throws IOException {
    ds.writeShort(height);
    ds.writeShort(width);
    // Escapement and orientation are always written as zero, so values read by readFrom are not
    // written back out.
    ds.writeShort(0);
    ds.writeShort(0);
    ds.writeShort(weight);
    ds.write(styleFlags);
    ds.write(faceName);
    // Returns false even though every field was written; callers must not take the result as a
    // failure flag.
    return false;
  }

  /**
  *
  * Returns the size of the font as a CtlPoint.
  *
  */
  public PAN_CtlPoint getSize () {
    // Width comes first, so a record with width 0 and height 12 gives the point (0, 12).
    return new PAN_CtlPoint(width, height);
  }

  /**
  *
  * Sets the font height.
  *
  */
  protected void setHeight(int height) {
    this.height = height;
  }


  /**
  *
  * Checks whether the specified name is in the font list and
  * otherwise looks for a logical font substituting it.
  *
  */
  private String resolveFontName(String name) {
    // An exact, case-sensitive match in the installed font list wins before any substitution is
    // tried.
    int index = 0;
    String [] fontList = Graphics2DFactory.getFontList();
    for (int i = 0; i < fontList.length; i++) {
        if (fontList[i].equals(name)) {
            return name;
        }
    }

	// The first matching physical name wins, so "Courier New" maps to "Monospaced" rather than
	// "DialogInput".
	for (int i = 0; i < fontSubstitutions.length; i++) {
		if (fontSubstitutions[i][1].equals(name)) {
			return fontSubstitutions[i][0];
        }
	}
	// An unknown name that is not installed is passed on unchanged.
	return name;
  }


  /**
  *
  * Creates a java font from the font record.
  *
  */
  public CFont toFont () {
    int styleBits = 0;
    // A weight of 700 or more counts as bold; fromFont writes back only 700 or 400.
    if ( weight >= 700 ) {
      styleBits |= 1; // bold
    }
    // Italic is any nonzero byte, but underline only counts when the byte is exactly 1.
    if ( styleFlags[0] != 0 ) {
      styleBits |= 2; // italic
    }
    if ( styleFlags[1] == 1 ) {
      styleBits |= 4; // underline
    }
    return Graphics2DFactory.createFont(resolveFontName(ByteStrings.asString(faceName)),
                                        styleBits, width, height);
  }

  /**
  *
  * Converts the specified font into the font information.
  *
  */
  public void fromFont ( CFont font ) {
    // The short cast wraps values above 32767 to negative, which writeTo then stores as they are.
    height  = (short)Math.rint(font.getHeight());
    width   = (short)Math.rint(font.getWidth());
    styleFlags[0] = (byte)(font.isItalic() ? 1 : 0);
    styleFlags[1] = (byte)(font.isUnderline() ? 1 : 0);
    weight = font.isBold() ? 700 : 400;
    // The name is encoded with the platform default charset, so the byte count can exceed the
    // character count.
    byte[] bytes = font.getName().getBytes();
    int copyCount = Math.min(bytes.length, faceName.length);
    System.arraycopy(bytes, 0, faceName, 0, copyCount);
    // A name of 32 bytes or more loses its last byte, keeping a terminator at index 31; shorter
    // names get a zero right after the copied bytes.
    int len = Math.min(faceName.length - 1, copyCount);
    faceName[len] = 0; // make sure face is null terminated
  }


  /**
  *
  * Displays the face name in the font record.
  *
  */
  public void logFaceName() {
    Messages.debugMsg(DEBUG_LEVEL, "facename = " + ByteStrings.asString(faceName));
  }


  /**
  *
  * Generates the pitch and family message.
  *
  */
  public String describePitchFamily() {
    String pitch;
    String family;
    // Byte 7 packs pitch in the low nibble and family in the high nibble; for example 0x22 is
    // variable pitch, swiss family.
    byte pf = styleFlags[7];

    switch (pf & 0x0f) {
      case PITCH_FIXED:
        pitch = "fixed"; break;
      case PITCH_VARIABLE:
        pitch = "variable"; break;
      default:
        pitch = "default"; break;
    }
    switch (pf & 0xf0) {
      case FAMILY_ROMAN:
        family = "roman"; break;
      case FAMILY_SWISS:
        family = "swiss"; break;
      case FAMILY_MODERN:
        family = "modern"; break;
      case FAMILY_SCRIPT:
        family = "script"; break;
      case FAMILY_DECORATIVE:
        family = "decorative"; break;
      default:
        family = "don't care"; break;
    }
    return "pitch: " + pitch + ", family: " + family;
  }

}
