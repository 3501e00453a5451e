package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * This is an abstraction for the WMF standard record; TextOut.
 */
public class WmfTextOut extends PointRecord {

    /**
     * Decoded text; its backing array is reused across reads and may be longer than charCount, so
     * only the first charCount chars are valid.
     */
    protected CharBuffer chars = null;

    protected int charCount = 0;

    /**
     * Raw text bytes; capacity may exceed the current text, and only the first byteCount bytes
     * belong to this record.
     */
    protected ByteBuffer bytes = null;

    protected int byteCount = 0;

    /**
     * Kept between reads so a decoder for the same charset name is reset and reused instead of
     * created again.
     */
    private CharsetDecoder decoder = null;

    /**
     * constructor for record are constant for this record instance.
     */
    public WmfTextOut() {
        setDescription("TextOut");
    }


    // ---------------------------------------------------------------------------
    /*
     * parse this record.
     */
    @Override
    public void read(DataInput in, WmfRecordHeader header) throws IOException {
        // The text length in bytes; the text is stored padded to a whole number of 16-bit words.
        short cnt = in.readShort();
        int paddedCount = cnt;
        // An odd count gets one pad byte, e.g. 5 bytes are stored as 6, so the stream stays
        // aligned for the fields read after the text.
        if (cnt % 2 != 0) {
            paddedCount++;
        }

        // The text comes before the body fields, so this order must match the stream layout.
        readText(in, cnt, paddedCount, getDescription());
        readBody(in, header);
    }

    // ---------------------------------------------------------------------------
    /*
     * read text portion of record
     */
    protected void readText(DataInput in, int byteCnt, int paddedCnt,
            String recordName) throws IOException {
        // Bytes must be read before decoding because decodeText works on the byte buffer and
        // byteCount set here.
        readBytes(in, byteCnt, paddedCnt);
        String csName = Util.getDefaultCharsetName();
        decodeText(csName);
    }

    // ---------------------------------------------------------------------------
    /*
     * read the text's byte array into the byte buffer
     */
    protected void readBytes(DataInput in, int byteCnt, int paddedCnt)
            throws IOException {
        // Rejects a negative length or a padded length shorter than the text before anything is
        // allocated or read.
        if (byteCnt < 0 || paddedCnt < byteCnt) {
            throw new IOException("TextOut: invalid text length " + byteCnt);
        }
        // The buffer is only grown, never shrunk, so a smaller text reuses the larger array.
        if (bytes == null || bytes.capacity() < paddedCnt) {
            bytes = ByteBuffer.allocate(paddedCnt);
        } else {
            bytes.clear(); // reset the index internal pointers
        }
        // Reads the pad byte too, so it is consumed from the stream, but the limit below keeps it
        // out of decoding.
        in.readFully(bytes.array(), 0, paddedCnt);
        bytes.position(0);
        bytes.limit(byteCnt);
        byteCount = byteCnt;
    }

    // ---------------------------------------------------------------------------
    /*
     * decode the chars from the bytes,
     */
    protected void decodeText(String cs) {
        // Sized to byteCount since every byte decodes to at most one char in the charsets used
        // here, and the symbol mapping is exactly one char per byte.
        if (chars == null || chars.capacity() < byteCount) {
            chars = CharBuffer.allocate(byteCount);
        } else {
            chars.clear();
        }

        // The symbol case is matched by this literal name and bypasses the charset decoder.
        if (cs.equals("CHARSET_SYMBOL")) {
            mapSymbolChars();
        } else {
            if (decoder == null || !decoder.charset().name().equals(cs)) {
                decoder = createDecoder(cs);
            } else {
                decoder.reset();
            }
            // endOfInput is true because the whole text is present; decoding runs from position 0
            // to the byteCount limit.
            CoderResult result = decoder.decode(bytes, chars, true);
            // On a decode error the text is reported as empty rather than partial.
            if (result.isError()) {
                Messages.debugMsg("WMFTextOut.decode: error for decode is "
                        + result);
                charCount = 0;
            } else {
                // The chars position after decoding is the number of chars produced.
                charCount = chars.position();
            }

        }
    }

    // ---------------------------------------------------------------------------
    /*
     * map each byte to the character range 0xf000 - 0xf0ff
     */
    private void mapSymbolChars() {
        byte b[] = bytes.array();
        char c[] = chars.array();
        for (int i = 0; i < byteCount; i++) {
            // Masking with 0xff keeps signed bytes positive, e.g. byte -1 maps to 0xf0ff and 0x41
            // maps to 0xf041.
            c[i] = (char) (0xf000 | (b[i] & 0x00ff));
        }
        chars.position(0);
        // Position and limit are set by hand because the array was written directly, not through
        // the buffer.
        chars.limit(byteCount);
        charCount = byteCount;
    }

    /**
     * Parses the record body (stuff that comes after the stuff done in
     * readText).
     * 
     * @param in
     *            the data stream to read from.
     * @param header
     *            object that summarizes this record. In particular, this
     *            contains the number of bytes in the complete record.
     * @throws IOException
     *             if this object could not be read properly.
     */
    protected void readBody(DataInput in, WmfRecordHeader header)
            throws IOException {
        // The fields after the text are read by the point record parsing.
        super.read(in, header);
    }

    // ---------------------------------------------------------------------------
    /**
     * calls a records specific method on v passing itself.
     * 
     * @param v
     *            a record visitor.
     * @throws java.io.IOException
     *             if this object could not be read properly.
     * @throws java.lang.InterruptedException
     *             if the thread is interrupted. Useful when running a long
     *             process in a separate thread.
     */

    @Override
    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }

    // ---------------------------------------------------------------------------
    /**
     * gets the decoded characters of the text of this record.
     * 
     * @param scriptLanguage
     *            not used.
     * @return the character array holding the text, or null if none was read.
     */
    public char[] getChars(String scriptLanguage) {
        // The array may be longer than the text, so callers must use getCharCount for the length.
        return chars == null ? null : chars.array();
    }

    // ---------------------------------------------------------------------------
    /**
     * gets the number of characters in the array returned by getChars.
     * 
     * @param scriptLanguage
     *            not used.
     * @return the count of the number of chars. in the char array.
     */
    public int getCharCount(String scriptLanguage) {
        return charCount;
    }

    // ---------------------------------------------------------------------------
    /**
     * gets the rectangle that bounds the object(geometry ) of this record. All
     * geometric records have some shape (geometry). Records that are not
     * geometric(meta), return null. If a record overrides the DrawRecord
     * getBounds(bounds) method it should override this method because it can do
     * it more efficiently.
     * 
     * @return null.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bbox) {
        // Text has no bounds computed here; the record is treated like a non-geometric record.
        return null;
    }

    static CharsetDecoder createDecoder(String cs) {
        return Charset.forName(cs).newDecoder();
    }

    /**
     * Builds the string from only the first charCount chars, leaving out stale data left in the
     * reused array.
     */
    protected String describeText() {
        return "\n    Text: "
                + (getChars((String) null) == null ? "null" : new String(
                        getChars((String) null), 0, getCharCount((String) null)));
    }

    // ---------------------------------------------------------------------------
    /**
     * provides a detailed description of this record.
     */
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer(super.toString());
        s.append(describeText());
        return s.toString();

    }

}
