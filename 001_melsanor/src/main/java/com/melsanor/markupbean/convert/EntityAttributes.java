package com.melsanor.markupbean.convert;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.core.ViewState3D;
import com.melsanor.io.ByteStrings;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
*
* The <code>EntityAttributes</code> class reads and interprets attributes from a Markup file.
* Implements various default values and reading operations.
*
*/
public class EntityAttributes implements ConvertConstants {

  public int penStyle = -1;
  public double penWidth = -1;
  public int fillType = -1;
  public int fillColor = -1;
  public int arrowStart = -1;
  public int arrowEnd = -1;
  public PAN_CtlRange bounds = null;
  public byte[] metafile = null;
  public double angle = 0.0;
  public String text = null;
  public String label = null;
  public long timestamp = 0;
  public ViewState viewState = null;
  public PAN_CtlPoint position = null;
  public double offset = -7.2;
  public double scale = 1.0;
  public double offsetX = 0.0;
  public double offsetY = 0.0;
  public int entityIndex = -1;
  public boolean isTextBoxVisible = true;
  public int leaderAlignment = -1;
  public int entityFlip = 0;
  public final Vector genericAttributes = new Vector();
  public final Hashtable userData = new Hashtable();

/**
*
* Constructor for new entity attributes.
*
*/
  public EntityAttributes() {
  }

/**
*
* Reset internal data structures.
*
*/
  public void reset() {
    // offsetX, offsetY, timestamp, viewState, isTextBoxVisible and entityFlip are not reset here
    // and keep their previous values.
    penStyle = -1;
    penWidth = -1;
    fillType = -1;
    fillColor = -1;
    arrowStart = -1;
    arrowEnd = -1;
    bounds = null;
    metafile = null;
    angle = 0;
    text = null;
    label = null;
    position = null;
    offset = -7.2;
    scale = 1.0;
    entityIndex = -1;
    leaderAlignment = -1;
    genericAttributes.removeAllElements();
    userData.clear();
  }

  /**
  *
  * Reads attributes from the specified <code>markupInput</code> placing the
  * results into internal fields.
  *
  * @param markupInput the input stream to read from.
  * @return true once the end key has been read.
  * @exception IOException if a read error occurs or an attribute length does not match.
  */
  public boolean readAttributes ( ConvertedInputStream markupInput ) throws IOException {
    // Each attribute is a short key, a short length and a payload; reading stops at the end key,
    // which has no length.
    short key, len;
    long pos , lp;
    do {
      key = markupInput.readShort();
      Messages.debugMsg(50, "reading key :"+key );
      if (key == ATTR_END_KEY) break;
      len = markupInput.readShort();
      // A negative length is rejected at once because it would be used as an array size and a byte
      // count below.
      if (len < 0) {
        Messages.error("Problem with attributes, corrupted file ?");
        throw new IOException("attribute length is negative");
      }
      pos = markupInput.getFilePointer();
      Messages.debugMsg(50, "len = "+len+" pos = 0x"+Long.toHexString(pos));

      switch (key) {

        case 1:
          penStyle = markupInput.readShort();
          break;
        case ATTR_PEN_WIDTH_KEY:
          penWidth = markupInput.readDouble();
          break;
        case ATTR_FILL_TYPE_KEY:
          fillType = markupInput.readShort();
          break;
        case ATTR_FILL_COLOR_KEY:
          fillColor = markupInput.readInt();
          break;
        case ATTR_ARROW_START_KEY:
          arrowStart = markupInput.readShort();
          break;
        case ATTR_ARROW_END_KEY:
          arrowEnd = markupInput.readShort();
          break;
        case ATTR_BOUNDS_KEY:
          PAN_CtlPoint pt1 = markupInput.readPoint();
          PAN_CtlPoint pt2 = markupInput.readPoint();
          bounds = new PAN_CtlRange(pt1, pt2);
          break;
        case ATTR_METAFILE_ALIAS_KEY :
          // metafile data may come in several chunks that are appended
          int moffset = 0;
          byte[] tmp;
          // Repeated metafile attributes are appended, so two chunks of 100 and 50 bytes give one
          // 150-byte array.
          if (metafile == null) {
            metafile = new byte[len];
          }
          else {
            tmp = new byte[metafile.length + len];
            moffset = metafile.length;
            System.arraycopy(metafile, 0, tmp, 0, moffset);
            metafile = tmp;
          }
          markupInput.readFully(metafile, moffset, len);
          break;
        case ATTR_ANGLE_KEY:
          angle = markupInput.readDouble();
          break;
        case ATTR_TEXT_KEY:
          text = null;
          byte[] bText = new byte[len];
          markupInput.readFully(bText);
          text = decodeString(bText, true);
          break;
        case ATTR_TIMESTAMP_KEY:
          // The stored value is in seconds and is turned into milliseconds; the long multiplier
          // keeps the product from overflowing int.
          timestamp = markupInput.readInt() * 1000L;
          break;
        case ATTR_LABEL_KEY:
          label = null;
          byte[] lText = new byte[len];
          markupInput.readFully(lText);
          label = decodeString(lText, true);
          break;
        case ATTR_VIEW2D_KEY:
          ViewState2D v2d = new ViewState2D(new PAN_CtlRange(markupInput.readPoint(), markupInput.readPoint()));
          v2d.setRotationAngle(markupInput.readDouble());
          v2d.setFlip(markupInput.readInt());
          v2d.setMarkupRotationAngle(markupInput.readDouble());
          v2d.setMarkupFlip(markupInput.readInt());
          viewState = v2d;
          break;
        case ATTR_VIEW3D_KEY:
          ViewState3D v3d = new ViewState3D(new PAN_CtlRange(markupInput.readPoint(), markupInput.readPoint ()));
          double[] array = new double[16];
          for (int i = 0; i < 16; i++) {
            array[i] = markupInput.readDouble();
          }
          v3d.setModelTransform(new HMatrix(array));
          v3d.setCameraPosition(markupInput.readPoint());
          v3d.setCameraTargetPosition(markupInput.readPoint());
          v3d.setCameraUpDirection(markupInput.readPoint());
          viewState = v3d;
          break;
        case ATTR_USER_DATA_KEY: {
          String appid = readString(markupInput, true, true);
          String key2 = readString(markupInput, true, true);
          int skip = markupInput.readInt();
          Messages.debugMsg("Reading Entity User Data key = "+key2+", appid = "+appid+", len = "+skip);
          // The user data length must fit in the bytes left in this attribute after both strings,
          // otherwise the buffer could run past it.
          if (skip < 0 || skip > len - (markupInput.getFilePointer() - pos)) {
            Messages.error("Problem with attributes, corrupted file ?");
            throw new IOException("user data length does not fit in attribute length");
          }
          // Data too long for one attribute comes as several entries of the same key, which are
          // appended in order.
          byte[] prev = (byte[]) userData.get(key2);
          byte[] buf = new byte[(prev == null ? 0 : prev.length) + skip];
          if (prev != null) System.arraycopy(prev, 0, buf, 0, prev.length);
          markupInput.readFully(buf, buf.length - skip, skip);
          userData.put(key2, buf);
        }
          break;
        case ATTR_SCALE_KEY:
          // The stored value is inverted, so a stored 2.0 gives a scale of 0.5; a stored zero
          // gives infinity.
          scale = 1.0 / markupInput.readDouble();
          break;
        case KEY_ALIAS_18:
            // An 8-byte payload is a single offset; any other length is read as an x and y
            // position.
            if (len == 8) {
          offset = markupInput.readDouble();
            } else {
                position = new PAN_CtlPoint(12.0, 0.0);
                position.x = markupInput.readDouble();
                position.y = markupInput.readDouble();
            }
          break;
        case KEY_ALIAS_19:
            offset = markupInput.readDouble();
            break;
        case KEY_ALIAS_20:
            offsetX = markupInput.readDouble();
            offsetY = markupInput.readDouble();
            break;
        case KEY_ALIAS_21:
            entityIndex = markupInput.readShort();
            break;
        case KEY_ALIAS_22:
            isTextBoxVisible = markupInput.readShort() == 0 ? false : true;
            break;
        case KEY_ALIAS_23:
            leaderAlignment = markupInput.readShort();
            break;
        case KEY_ALIAS_24:
            entityFlip = markupInput.readShort();
            break;
        default: {
          // Unknown keys are kept as raw bytes so they are not lost.
          Messages.debugMsg("skip key = "+Integer.toHexString(key));
          byte[] bytes = new byte[len];
          markupInput.readFully(bytes);
          GenericAttribute gattr = new GenericAttribute(key,bytes);
          genericAttributes.addElement(gattr);
          Messages.debugMsg("<<<<< Read generic attribute >>>>"+gattr);
        }
        break;
      }
      // Every case must consume exactly len bytes; any mismatch ends the read with an IOException.
      if (len != markupInput.getFilePointer() - pos) {
        Messages.error("Problem with attributes, corrupted file ?");
        throw new IOException("attribute length does not correspond to read length");
      }
    }
    while (true);
    return true;
  }

/**
*
* Reads a string from the specified <code>markupInput</code>, either prefixed by
* its length or terminated by a zero byte.
*
* @param markupInput the input stream to read from.
* @param unicode true for UTF-16LE text, see decodeString.
* @param readLength indicates if the length of the string should be read first.
* @exception IOException if a read error occurs.
* @return the string read from the input stream, or null if it is empty.
*/
  public static String readString(ConvertedInputStream markupInput, boolean unicode, boolean readLength) throws IOException {
    if (readLength) {
      short len = markupInput.readShort();
      // A length below 1 yields null without reading any bytes.
      if (len < 1) return null;
      byte[] buf = new byte[len];
      markupInput.readFully(buf);
      return decodeString(buf, unicode);
    }
    else {
      // The zero-terminated form grows the buffer 512 bytes at a time and keeps the terminator in
      // the array passed on for decoding. Unicode text is read in two-byte units; the writer ends
      // it with a single zero byte.
      int inc = 512;
      byte[] buf = new byte[inc];
      int pos = 0;
      byte b;
      do {
        b = markupInput.readByte ();
        buf[pos++] = b;
        if (b != 0 && unicode) {
          if (pos == buf.length) {
            byte[] tmp = new byte[pos + inc];
            for (int i = 0; i < pos; i++) tmp[i] = buf[i];
            buf = tmp;
          }
          buf[pos++] = markupInput.readByte ();
        }
        if (b == 0) {
          // A string made of only the terminator yields null.
          if (pos == 1) {
            return null;
          }
          else {
            byte[] trimBuf = new byte[pos];
            for (int i = 0; i < pos; i++) trimBuf[i] = buf[i];
            buf = trimBuf;
            break;
          }
        }
        else if (pos == buf.length) {
          byte[] tmp = new byte[pos + inc];
          for (int i = 0; i < pos; i++) tmp[i] = buf[i];
          buf = tmp;
        }
      }
      while (true);
      return decodeString(buf, unicode);
    }
  }

/**
* Decodes a string of the markup file: UTF-16LE text (as written by the markup writer) when
* unicode is set, else text in the platform character set; both end at the first zero character.
*/
  public static String decodeString(byte[] bytes, boolean unicode) {
    if (!unicode) {
      return ByteStrings.asString(bytes);
    }
    int end = 0;
    while (end + 1 < bytes.length && (bytes[end] != 0 || bytes[end + 1] != 0)) {
      end += 2;
    }
    try {
      return new String(bytes, 0, end, "UTF-16LE");
    }
    catch (java.io.UnsupportedEncodingException e) {
      return ByteStrings.asString(bytes);
    }
  }


/**
*
* Returns the generic attributes as an array, or null if there are none.
*
*/
  public GenericAttribute[] getGenericAttributes () {
    // Returns null rather than an empty array when there are none.
    if (genericAttributes.size() > 0) {
      GenericAttribute[] gattrs = new GenericAttribute[genericAttributes.size()];
      genericAttributes.copyInto(gattrs);
      return gattrs;
    }
    else {
      return null;
    }
  }

/**
*
* Log the attributes to the debug log.
*
*/
  public void logAttributes() {
    Messages.debugMsg("pen_style   = " + penStyle);
    Messages.debugMsg("pen_width   = " + penWidth);
    Messages.debugMsg("fill_type   = " + fillType);
    Messages.debugMsg("fill_color  = " + fillColor);
    Messages.debugMsg("arrow_start = " + arrowStart);
    Messages.debugMsg("arrow_end   = " + arrowEnd);
    Messages.debugMsg("entity_index= " + entityIndex);
    Messages.debugMsg("bbox        = " + bounds);
    Messages.debugMsg("metafile    = " + metafile);
    Messages.debugMsg("isTextBoxVisible = " + isTextBoxVisible);
    Messages.debugMsg("leaderAlignment = " + leaderAlignment);
    Messages.debugMsg("entityFlip   = " + entityFlip);
    if (metafile != null)
      Messages.debugMsg("metafile len = " + metafile.length);
  }
}
