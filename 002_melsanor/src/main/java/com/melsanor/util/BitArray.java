package com.melsanor.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Packs values of arbitrary bit width into a byte buffer, least significant bits first: bit i
 * lives in byte i / 8 at position i % 8. The buffer always has one spare byte beyond the bits it
 * holds, so multi-byte reads and writes may touch the byte after the last valid bit.
 */
public class BitArray implements Serializable {

    /** Word size in bits per byte. */
    private final static int BITS_PER_BYTE = 8;

    /** Word size in bits per unsigned short integer. */
    private final static int BITS_PER_SHORT = 16;

    /** Word size in bits per integer. */
    private final static int BITS_PER_INT = 32;

    /** The default maximum length in bits of one element (word). */
    public final static int MAX_WORD_LENGTH = BITS_PER_INT;

    /** Mask for the bit offset within a byte. */
    private final static int BIT_OFFSET_MASK = 7;

    /** The buffer that stores the bits. */
    private byte[] m_buffer = null;

    /** The length of a word in bits. Typical boolean values are 1-bit, 4-bit and 8-bit long. */
    private int m_wordLength = BITS_PER_BYTE;

    /** The bit length. The total number of bits; i.e. #words multiplied by the length of a word. */
    private int m_nBits = 0;

    /** The number of words. Number of <b>bits</b> allocated is numWords * wordLength. */
    private int m_nWords = 0;

    /** The current stream index. */
    private int m_CurStreamIndex = 0;

    /**
     * Initialises a new instance of the <code>BitArray</code> class with a null byte array,
     * <code>bitLength</code> of zero.
     * <p>
     */
    public BitArray() {
        this(null, 0);
    }

    /**
     * Initialises a new instance of the <code>BitArray</code> class with a byte array, and a
     * <code>bitLength</code>.
     * <p>
     * @param array a byte array that contains bits to be filled in.
     * @param bitLength the length of the <code>array</code> stored as an array of bytes.
     */
    public BitArray(byte[] array, int bitLength) {
        setBuffer(array, bitLength);
        resetStream();
    }

    /**
     * Initialises a new instance of the <code>BitArray</code> class with a specified
     * <code>bitLength</code>.
     * <p>
     * @param bitLength the length of the byte array storage.
     */
    public BitArray(int bitLength) {
        setBitLength(bitLength);
        resetStream();
    }

    /**
     * Initialises a new instance of the <code>BitArray</code> class with <code>wordLength</code>
     * and <code>wordCount</code>.
     * <p>
     * @param wordLength the length of a word in bits.
     * @param wordCount the number of words of length <code>wordLength</code>.
     */
    public BitArray(int wordLength, int wordCount) {
        setWordLength(wordLength);
        setWordCount(wordCount);
        resetStream();
    }

    /**
     * Copy constructor. Creates a copy of the bit array described by <code>array</code>.
     * <p>
     * @param array the bit array to copy.
     */
    public BitArray(BitArray array) {
        m_wordLength = array.getWordLength();
        setBitLength(array.getBitLength());
        m_nWords = array.getWordCount();
        // setBitLength has allocated a fresh buffer of the same size, so the whole source buffer
        // is copied; a source with zero bits leaves both buffers null and nothing is copied.
        if (m_buffer != null) {
            System.arraycopy(array.m_buffer, 0, m_buffer, 0, m_buffer.length);
        }
        seekStream(array.getStreamIndex());
    }

    /**
     * Assures that the maximum capacity is this number of bits.
     * <p>
     * @param bitLength number of bits.
     */
    public void ensureBitCapacity(int bitLength) {
        // The extra byte matches the spare byte every allocation keeps.
        int bufferLength = bytesForBits(bitLength) + 1;

        if (m_buffer == null || m_buffer.length < bufferLength) {
            allocateBits(bitLength);
        } else if (m_nBits < bitLength) {
            // Only the logical length grows; the existing buffer already has room.
            m_nBits = bitLength; // No need to reallocate because there is a large enough buffer.
        }
    }

    /**
     * Assures that the maximum capacity is this number of words. The word length is determined by
     * the word length.
     * <p>
     * @param wordCount the number of words.
     */
    public void ensureWordCapacity(int wordCount) {
        // The product is computed in int; a large word count times word length overflows to a
        // negative value.
        int bufferLength = bytesForBits((wordCount * getWordLength())) + 1;

        if (m_buffer == null || m_buffer.length < bufferLength) {
            allocateWords(wordCount);
        } else if (m_nWords < wordCount) {
            m_nWords = wordCount;
            m_nBits = wordCount * getWordLength(); // No need to reallocate because there is a large enough
            // buffer.
        }
    }

    /**
     * Reallocates the bit array buffer if its size differs, preserving its original contents.
     * <p>
     * @param bitLength number of valid bits.
     */
    public void allocateBits(int bitLength) {
        int bufferLength = bytesForBits(bitLength) + 1;

        // A buffer of equal size is kept as is; shrinking copies only the leading bytes, so bits
        // beyond the new length are lost.
        if (m_buffer == null || m_buffer.length != bufferLength) {
            byte[] newBuffer = new byte[bufferLength];

            /* If regenerating, preserve old buffer contents. */
            if (m_buffer != null && m_buffer.length > 0) {
                System.arraycopy(
                    m_buffer, 0, newBuffer, 0,
                    Math.min(newBuffer.length, m_buffer.length));
            }

            m_buffer = newBuffer;
        }
        m_nBits = bitLength;
    }

    /**
     * Reallocates the bit array buffer for the given number of words, preserving its original
     * contents.
     * <p>
     * @param wordCount number of words.
     */
    public void allocateWords(int wordCount) {
        // m_nWords is set after allocation because allocateBits knows nothing of words.
        allocateBits(wordCount * getWordLength());
        m_nWords = wordCount;
    }

    /**
     * Gets the bit array buffer.
     * <p>
     * @return the bit array buffer.
     */
    private final byte[] getBuffer() {
        return m_buffer;
    }

    /**
     * Sets the buffer to a specified array of byte and sets the bit length.
     * <p>
     * @param buffer The array to be used as the the buffer.
     * @param bitLength The length of the array.
     */
    private void setBuffer(byte[] buffer, int bitLength) {
        // The array is used directly, not copied, and its length is not checked against bitLength.
        m_nBits = bitLength;
        m_buffer = buffer;
    }

    /**
     * Gets the <code>wordLength</code> property. Word length is the length of fixed length items
     * stored in the bit array.
     * <p>
     * @return the wordLength.
     */
    public final int getWordLength() {
        return m_wordLength;
    }

    /**
     * Sets the <code>wordLength</code> property.
     * <p>
     * @param bits size of word in bits
     * @return true if word length was set.
     */
    private boolean setWordLength(int bits) {
        // Out-of-range lengths are ignored and the previous word length, 8 by default, stays in
        // effect; the caller is told only by the return value.
        if (bits < 1 || bits > MAX_WORD_LENGTH)
            return false;

        m_wordLength = bits;

        return true;
    }

    /**
     * Gets the bit length.
     * <p>
     * @return the bit length.
     */
    public final int getBitLength() {
        return m_nBits;
    }

    /**
     * Sets the bit length. Actual bit allocation rounds up to the next multiple of 8 bits. The
     * underlying byte store is rebuilt and its contents are cleared.
     * @param bitLength length in bits.
     */
    public void setBitLength(int bitLength) {
        m_nBits = bitLength;

        int bytes = bytesForBits(bitLength);
        // Contents are always discarded. For example 12 bits need 2 bytes and get a 3-byte buffer;
        // zero or negative lengths leave the buffer null.
        m_buffer = bitLength > 0 ? new byte[bytes + 1] : null;
    }

    /**
     * Gets the word count.
     * @return the word count.
     */
    public final int getWordCount() {
        return m_nWords;
    }

    /**
     * Sets the word count.
     * @param wordCount of words.
     */
    public void setWordCount(int wordCount) {
        m_nWords = wordCount;
        // The word length must be set before this call, since it scales the bit length.
        setBitLength(wordCount * m_wordLength);
    }

    /**
     * Gets the bit at a specified index.
     * <p>
     * @param bitIndex The index of the bit.
     * @return the bit at the specified index.
     */
    public final boolean getBit(int bitIndex) {
        return getBitInWord(bitIndex, 0);
    }

    /**
     * Returns the bit in the <code>wordIndex</code>'th word at <code>bitIndex</code> within the
     * word.
     * <p>
     * @param bitIndex bit index with the word.
     * @param wordIndex word index with the bitarray.
     * @return the bit at the specified index.
     */
    public final boolean getBitInWord(int bitIndex, int wordIndex) {
        // Words are packed back to back, so word 2 of 5-bit words starts at bit 10.
        int index = bitIndex + (wordIndex * m_wordLength);
        int bitOffset = index / 8;

        // Only the upper bound is checked; a negative index fails in the array access instead.
        if (index < m_nBits) {
            byte mask = (byte) (1 << (index & BIT_OFFSET_MASK));
            return ((m_buffer[bitOffset] & mask) >>> (index & BIT_OFFSET_MASK)) != 0;
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Gets the 8-bit byte value stored at a specified bit index.
     * <p>
     * @param bitIndex the start bit.
     * @return the byte value stored at a specified index.
     */
    public final byte getByte(int bitIndex) {
        return readByteBits(bitIndex, BITS_PER_BYTE, 0);
    }

    /**
     * Gets the byte value of specified length stored at the specified index. The
     * <code>bitIndex</code> is in absolute bit coordinates; the <code>length</code> number of
     * bits following this index are summed up to return the result.
     * <p>
     * @param index the bit coordinate to start reading.
     * @param length number of bits to sum up.
     * @return the byte value stored at a specified index.
     */
    public final byte readByte(int index, int length) {
        return readByteBits(index, length, 0);
    }

    /**
     * Gets the byte specified by bit length and bit index within the given word.
     * <p>
     * @param bitIndex bit index within wordIndex.
     * @param bitLength number of bits to read.
     * @param wordIndex word index of the bit array.
     * @return bits in byte.
     */
    public final byte readByteBits(int bitIndex, int bitLength, int wordIndex) {
        // Requests above 8 bits are clipped to 8 so the result fits in a byte.
        return (byte) readBits(
            bitIndex, bitLength > BITS_PER_BYTE ? BITS_PER_BYTE : bitLength, wordIndex);
    }

    /**
     * Gets the 16-bit short value stored at a specified bit index.
     * <p>
     * @param bitIndex the start bit.
     * @return the short value.
     */
    public final short readShort(int bitIndex) {
        return readShortAt(bitIndex, (byte) BITS_PER_SHORT, 0);
    }

    /**
     * Gets the short value. The <code>bitIndex</code> is in absolute bit coordinates; the
     * <code>bitLength</code> number of bits following this index are summed up to return the
     * result.
     * <p>
     * @param bitIndex the start bit.
     * @param bitLength length of word in bits.
     * @return the short value.
     */
    public final short readShortBits(int bitIndex, byte bitLength) {
        return readShortAt(bitIndex, bitLength, 0);
    }

    /**
     * Returns the short value at <code>bitIndex</code> bits offset within the
     * <code>wordIndex</code>'th word.
     * <p>
     * @param bitIndex short bit index.
     * @param bitLength length of word in bits.
     * @param wordIndex position of word in array.
     * @return the short value.
     */
    public final short readShortAt(int bitIndex, byte bitLength, int wordIndex) {
        return (short) readBits(
            bitIndex, bitLength > BITS_PER_SHORT ? BITS_PER_SHORT : bitLength, wordIndex);
    }

    /**
     * Returns the 32-bit integer stored at the specified bit index.
     * <p>
     * @param rangeStart the bit coordinate to start from.
     * @return the integer stored at the specified index.
     */
    public final int readInt(int rangeStart) {
        return readBits(rangeStart, BITS_PER_INT, 0);
    }

    /**
     * Returns an integer with a specified size, stored at the given index. The <code>offset</code>
     * is in absolute bit coordinates that follow each other to produce the result.
     * <p>
     * @param bitIndex the bit coordinate to start reading from.
     * @param numbits number of bits to read. If <code>numbits</code> is larger than 32 then only 32
     *            bits are read.
     * @return the integer stored at the specified index.
     */
    public final int readIntBits(int bitIndex, int numbits) {
        return readBits(bitIndex, numbits, 0);
    }

    /**
     * Returns <code>numBits</code> bits <code>fromBit</code> bits from the start of the
     * <code>wordIndex</code>'th word.
     * <p>
     * @param fromBit bit index within word.
     * @param numBits number of bits to return.
     * @param wordIndex word index to read from.
     * @return the integer value.
     */
    public final int readBits(int fromBit, int numBits, int wordIndex) {
        // Reads are capped at 32 bits, the width of the int result.
        if (numBits > BITS_PER_INT) {
            numBits = BITS_PER_INT;
        }

        int byteStart = (fromBit + (wordIndex * m_wordLength));
        int byteEnd = byteStart + numBits;
        int bidx = byteStart / BITS_PER_BYTE;
        int eidx = byteEnd / BITS_PER_BYTE;
        int val = 0;
        byte bitOff = (byte) (byteStart & BIT_OFFSET_MASK);

        // An end exactly at m_nBits is allowed because the range is half-open.
        if (byteEnd > m_nBits) {
            throw new ArrayIndexOutOfBoundsException(byteEnd);
        }

        // Must consume most significant bits first; an end on a byte boundary takes nothing from
        // the end byte, which a buffer sized exactly to its bits does not have.
        if (eidx > bidx) {
            val = (byteEnd & BIT_OFFSET_MASK) == 0 ? 0 : (m_buffer[eidx] & lowBitMask((byte) (byteEnd & BIT_OFFSET_MASK))) & 0xFF;
            eidx--;
        }

        while (eidx > bidx) {
            val = (val << BITS_PER_BYTE) | (m_buffer[eidx--] & 0xFF);
        }

        // At this point, the buffer will never consume past the most
        // significant byte, so we can assume it to be less than 0x100
        val <<= (BITS_PER_BYTE - bitOff);
        // lowBitMask only covers up to 8 bits, so for wider reads this mask keeps the whole
        // shifted low byte.
        val |= (((m_buffer[eidx] & 0xFF) >>> bitOff) & lowBitMask(numBits));

        return val;
    }

    /**
     * Returns the integer value starting at word index and reading numBits = word length.
     * <p>
     * @param wordIndex word index to read.
     * @return the integer value.
     */
    public final int readWord(int wordIndex) {
        return readBits(0, m_wordLength, wordIndex);
    }

    /**
     * Sets a bit at a specified index.
     * @param bit the bit to be set (<code>true</code> or <code>false</code>).
     * @param bitIndex the index of the bit to be set.
     */
    public void setBit(boolean bit, int bitIndex) {
        setBitAt(bit, bitIndex, 0);
    }

    /**
     * Sets the bit at offset <code>bitIndex</code> within the <code>wordIndex</code>'th word.
     * <p>
     * @param bit true or false.
     * @param bitIndex of bit within word.
     * @param wordIndex index of word within array.
     */
    public void setBitAt(boolean bit, int bitIndex, int wordIndex) {
        int index = bitIndex + (wordIndex * m_wordLength);
        int bitOffset = index / 8;

        if (index < m_nBits) {
            // The target bit is cleared first and then set from the value, so the surrounding bits
            // of the byte are kept.
            byte mask = (byte) (1 << (index & BIT_OFFSET_MASK));
            m_buffer[bitOffset] &= ~mask;
            m_buffer[bitOffset] |= (bit ? mask : (byte) 0);
            return;
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Writes an 8-bit byte at a specified bit index.
     * <p>
     * @param value to write.
     * @param bitIndex the start bit.
     */
    public void writeByte(byte value, int bitIndex) {
        writeByteBitsAt(value, bitIndex, BITS_PER_BYTE, 0);
    }

    /**
     * Writes the bits into a specified index. The <code>bitIndex</code> is in absolute bit
     * coordinates that follow each other to produce the result.
     * <p>
     * @param value to write.
     * @param bitIndex the start bit.
     * @param bitLength number of bits to write.
     */
    public void writeByteBits(byte value, int bitIndex, int bitLength) {
        writeByteBitsAt(value, bitIndex, bitLength, 0);
    }

    /**
     * Writes a byte into wordIndex at index bitIndex.
     * <p>
     * @param value to write.
     * @param bitIndex bit offset within the word.
     * @param bitLength number of bits to write; at most 8 are written.
     * @param wordIndex member to which bits will be written.
     */
    public void writeByteBitsAt(byte value, int bitIndex, int bitLength, int wordIndex) {
        // The byte is sign-extended to int here, but only the low bitLength bits reach the buffer.
        writeBits((int) value, bitIndex, bitLength > BITS_PER_BYTE ? BITS_PER_BYTE : bitLength,
            wordIndex);
    }

    /**
     * Writes the 16-bit short value at a specified bit index.
     * <p>
     * @param value to write.
     * @param bitIndex the start bit.
     */
    public void writeShort(short value, int bitIndex) {
        writeShortBitsAt(value, bitIndex, BITS_PER_SHORT, 0);
    }

    /**
     * Writes the short value into a specified index. The <code>bitIndex</code> is in absolute bit
     * coordinates that follow each other to produce the result.
     * <p>
     * @param value to write.
     * @param bitIndex the start bit.
     * @param bitLength number of bits to write.
     */
    public void writeShortBits(short value, int bitIndex, int bitLength) {
        writeShortBitsAt(value, bitIndex, bitLength, 0);
    }

    /**
     * Writes a short into wordIndex at index bitIndex.
     * <p>
     * @param value to write.
     * @param bitIndex bit offset within the word.
     * @param bitLength number of bits to write; at most 16 are written.
     * @param wordIndex member to which bits will be written.
     */
    public void writeShortBitsAt(short value, int bitIndex, int bitLength, int wordIndex) {
        writeBits((int) value, bitIndex, bitLength > BITS_PER_SHORT ? BITS_PER_SHORT : bitLength,
            wordIndex);
    }

    /**
     * Writes the 32-bit int value at the specified start bit.
     * <p>
     * @param value to write.
     * @param bitIndex the start bit.
     */
    public void writeInt(int value, int bitIndex) {
        writeBits(value, bitIndex, BITS_PER_INT, 0);
    }

    /**
     * Writes <code>bitLength</code> bits of an int value at index bitIndex.
     * <p>
     * @param value to write.
     * @param bitIndex the start bit.
     * @param bitLength number of bits to write.
     */
    public void writeIntBits(int value, int bitIndex, int bitLength) {
        writeBits(value, bitIndex, bitLength, 0);
    }

    /**
     * Writes the int value <code>value</code> into the element addressed by
     * <code>wordIndex</code>, at bit <code>bitIndex</code>.
     * <p>
     * @param value bit array value to write.
     * @param startBit start bit index within word.
     * @param numBits number of bits - at most BITS_PER_INT are written.
     * @param wordIndex word index within bit array of the item.
     */
    public void writeBits(int value, int startBit, int numBits, int wordIndex) {
        // Don't let this creep beyond what we can store
        if (numBits > BITS_PER_INT) {
            numBits = BITS_PER_INT;
        }

        int byteStart = startBit + (wordIndex * m_wordLength);
        int byteEnd = byteStart + numBits;
        int eidx = byteEnd / BITS_PER_BYTE;
        int bidx = byteStart / BITS_PER_BYTE;
        byte bitOffset = (byte) (byteStart & BIT_OFFSET_MASK);

        // The same half-open bound check as readBits; a negative start is not rejected here.
        if (byteEnd > m_nBits) {
            throw new ArrayIndexOutOfBoundsException(byteEnd);
        }

        // Insert the lowest bits into the first byte at the given offset
        byte bitMask = lowBitMask(numBits);
        // The first byte keeps its bits below bitOffset; mask bits shifted past bit 7 fall away in
        // the byte store.
        m_buffer[bidx] &= ~(bitMask << bitOffset);
        m_buffer[bidx] |= ((value & bitMask) << bitOffset);

        // Now set the rest of the bits
        int acc = (value >>> (BITS_PER_BYTE - (int) bitOffset));
        while (++bidx < eidx) {
            m_buffer[bidx] = (byte) acc;
            acc = acc >>> BITS_PER_BYTE;
        }

        // The end byte is treated differently; an end on a byte boundary leaves it untouched
        if (bidx == eidx && (byteEnd & BIT_OFFSET_MASK) != 0) {
            bitMask = lowBitMask((byte) (byteEnd & BIT_OFFSET_MASK));
            m_buffer[bidx] &= ~bitMask;
            m_buffer[bidx] |= (bitMask & acc);
        }
    }

    /**
     * Writes the <code>wordLength</code>-bit int value <code>value</code> into the element
     * addressed by <code>wordIndex</code>.
     * <p>
     * @param value the value to write.
     * @param wordIndex the index of the word.
     */
    public void writeWord(int value, int wordIndex) {
        writeBits(value, 0, m_wordLength, wordIndex);
    }

    /**
     * Gets the stream index for operations such as {@link #readFromStream(DataInput,int)}.
     * @return the stream index for operations.
     */
    public final int getStreamIndex() {
        return m_CurStreamIndex;
    }

    /**
     * Seeks the specified position in the stream.
     * <p>
     * @param toIndex the stream position to seek.
     * @return <code>true</code> if the new stream index is byte aligned, <code>false</code>
     *         otherwise.
     */
    public boolean seekStream(int toIndex) {
        // Seeking to exactly m_nBits is allowed, marking the end of the stream.
        if (toIndex > m_nBits) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }
        m_CurStreamIndex = toIndex;
        return (toIndex & BIT_OFFSET_MASK) == 0;
    }

    /**
     * Resets the stream to the beginning. Same as <code>seekStream(0)</code>.
     */
    public void resetStream() {
        seekStream(0);
    }

    /**
     * Reads a given number of bits from a data input stream into the buffer, advancing the
     * stream index.
     * <p>
     * @param dataReader the input stream from which to read the bits.
     * @param bitsToRead number of bits to read.
     * @return number of bytes read from the underlying input stream.
     * @throws IOException if an I/O error occurs.
     */
    public int readFromStream(java.io.DataInput dataReader, int bitsToRead)
        throws IOException {

        // Get the byte align of where we are and where are going.
        int startBits = bytesForBits(m_CurStreamIndex);
        // The index advances before the read and is not checked against m_nBits, so a failed read
        // still leaves it moved.
        m_CurStreamIndex += bitsToRead;

        // Check if it all fits in the range
        int numBytes = bytesForBits(m_CurStreamIndex) - startBits;

        if (numBytes > 0) {
            readBufferFully(dataReader, m_buffer, startBits, numBytes);
            return numBytes;
        }
        return 0;
    }

    /**
     * Reads a given number of words from a data input stream, if the stream index is on a word
     * boundary.
     * <p>
     * @param dataReader the input stream from which to read the bits.
     * @param wordsToRead number of words to read.
     * @return number of bytes read from the underlying input stream, or 0 if the stream index is
     *         not on a word boundary.
     * @throws IOException if an I/O error occurs.
     * @see #readFromStream(DataInput,int)
     */
    public int readWordsFromStream(java.io.DataInput dataReader, int wordsToRead)
        throws IOException {
        // When the index is not on a word boundary nothing is read and the index stays as it is.
        if (getStreamIndex() % m_wordLength == 0) // Check if word boundary reached.
            return readFromStream(dataReader, (wordsToRead * m_wordLength));
        else
            return 0;
    }

    /**
     * Saves the contents of the current buffer to a data writer.
     * @param dataWriter the writer to whom to save the bits.
     * @return the number of bytes written, or -1 on failure.
     * @throws IOException if an I/O error occurs.
     */
    public int save(DataOutput dataWriter)
        throws IOException {
        try {
            return save(dataWriter, -1);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Only range errors are turned into -1; I/O errors still propagate.
            Messages.error("Failed to save bit array", ex);
            return -1;
        }
    }

    /**
     * Saves a given number of bits from the current buffer to a data writer.
     * @param dataWriter the writer to whom to save the bits.
     * @param bitsToWrite number of bits to write, or -1 for all bits.
     * @return number of bytes written.
     * @throws IOException if an I/O error occurs.
     * @throws ArrayIndexOutOfBoundsException if bitsToWrite exceeds the number of bits.
     */
    public int save(DataOutput dataWriter, int bitsToWrite)
        throws IOException, ArrayIndexOutOfBoundsException {
        return saveRange(dataWriter, bitsToWrite, 0);
    }

    /**
     * Saves a given number of bits from a given offset into the current buffer to a data writer.
     * @param dataWriter the writer to whom to save the bits.
     * @param bitsToWrite number of bits to write, or -1 for all bits.
     * @param startingBit offset in bits into the current buffer in which to start reading the given
     *            number of bits.
     * @return number of bytes written.
     * @throws IOException if an I/O error occurs.
     * @throws ArrayIndexOutOfBoundsException if startingBit + bitsToWrite exceeds the number of
     *             bits.
     */
    public int saveRange(DataOutput dataWriter, int bitsToWrite, int startingBit)
        throws IOException, ArrayIndexOutOfBoundsException {
        int n = bitsToWrite;
        if (bitsToWrite == -1) {
            n = m_nBits;
        }

        // Check that the range fits in the underlying byte store
        // and that the sum does not overflow
        if ((startingBit + n) <= m_nBits && (startingBit + n) >= startingBit) {
            // The byte start begins one byte before the one holding startingBit, clamped to 0. The
            // writer side and restoreWithResize use the same formula, so both sides agree on the
            // byte count.
            int bidx = bytesForBits(startingBit) - 1;
            int y = bytesForBits((startingBit + n)) - bidx;

            // We must write the number of bits and the starting bit
            dataWriter.writeInt(n);
            dataWriter.writeInt(startingBit);

            // Now write out the remaining stuff
            if (m_buffer == null) {
                dataWriter.write(new byte[y]);
            } else {
                dataWriter.write(m_buffer, (bidx < 0 ? 0 : bidx), y);
            }
            return y + 8;
        } else {
            throw new ArrayIndexOutOfBoundsException(startingBit + n);
        }
    }

    /**
     * Restores the contents of the current buffer from a data reader.
     * @param dataReader the reader from whom to restore the bits.
     * @return the number of bytes read, or -1 on failure.
     * @throws IOException if an I/O error occurs.
     */
    public int restore(DataInput dataReader)
        throws IOException {
        try {
            return restoreWithResize(dataReader, false);
        } catch (ArrayIndexOutOfBoundsException ex) {
            Messages.error("Failed to restore bit array", ex);
            return -1;
        }
    }

    /**
     * Restores the contents of the current buffer from a data reader.
     * @param dataReader the reader from whom to restore the bits.
     * @param reallocate tells whether the buffer should be reallocated.
     * @return the number of bytes read.
     * @throws IOException if an I/O error occurs.
     * @throws ArrayIndexOutOfBoundsException if the bits to read exceed the number of bits and
     *             <code>reallocate</code> is false.
     */
    public int restoreWithResize(DataInput dataReader, boolean reallocate)
        throws IOException, ArrayIndexOutOfBoundsException {
        // Read the number of bits to read
        int n = dataReader.readInt();

        // Read the starting bit
        int startingBit = dataReader.readInt();

        // Check that things fit into the allocated array, or allocate an array
        // large enough to fit the bits
        if ((startingBit + n) > m_nBits) {
            if (reallocate) {
                // Reallocation discards the current contents, since setBitLength builds a new
                // buffer.
                setBitLength(startingBit + n);
            } else if ((startingBit + n) > m_nBits) {
                throw new ArrayIndexOutOfBoundsException(startingBit + n);
            }
        }

        // The same byte range as saveRange, so a record saved there is read back byte for byte.
        int bidx = bytesForBits(startingBit) - 1;
        int y = bytesForBits((startingBit + n)) - bidx;

        readBufferFully(dataReader, m_buffer, (bidx < 0 ? 0 : bidx), y);
        return y + 8;
    }

    /**
     * Gets the number of bytes required to fill the specified number of bits.
     * @param numBits the number of bits required.
     * @return the number of bytes required to fill the specified number of bits.
     */
    private static int bytesForBits(int numBits) {
        // Rounds up: 1 to 8 bits need 1 byte, 9 bits need 2; zero or negative need 0.
        return numBits > 0 ? ((numBits - 1) / BITS_PER_BYTE) + 1 : 0;
    }

    /**
     * Gets the number of bytes required to fill the specified number of words.
     * @param numWords the number of words required.
     * @return the number of bytes required to fill the specified number of words.
     */
    public final int bytesForWords(int numWords) {
        return bytesForBits((numWords * getWordLength()));
    }

    /**
     * Writes the bytes from the specified starting point to the specified output stream.
     * @param out the output stream to write to.
     * @param start the index to start.
     * @param n the number of bytes to write.
     * @throws IOException if an I/O error occurs.
     */
    public final void writeBytes(DataOutput out, int start, int n)
        throws IOException {
        out.write(m_buffer, start, n);
    }

    /**
     * Reads bytes from the input into the buffer.
     * @param d the DataInput to read from.
     * @param off offset of the buffer to start.
     * @param len number of bytes to read.
     * @throws IOException if an I/O error occurs.
     */
    public final void readBytes(DataInput d, int off, int len)
        throws IOException {
        d.readFully(m_buffer, off, len);
    }

    /**
     * Returns a mask of the lowest N bits of the byte; all bits if N >= BITS_PER_BYTE.
     * <p>
     * @param n number of bits.
     * @return the lowest N bits of the byte.
     */
    private static final byte lowBitMask(int n) {
        // For example n = 3 gives 0x07; n of 8 or more gives -1, all bits set, from 0 - 1.
        return (byte) (((n < BITS_PER_BYTE) ? (1 << n) : 0) - 1);
    }

    /**
     * Reads so many bytes from the input into the specified byte array.
     * @param i the DataInput to read from.
     * @param dest the destination array.
     * @param off the offset of the buffer to start.
     * @param len the number of bytes to read.
     * @throws IOException if an I/O error occurs.
     */
    private final void readBufferFully(DataInput i, byte[] dest, int off, int len)
        throws IOException {
        i.readFully(dest, off, len);
    }

}
