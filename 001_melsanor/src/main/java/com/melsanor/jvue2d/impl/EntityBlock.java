/*
 * Holds the encoded data of several entities in one byte array that a DataCache can unload and
 * restore. Entries are added as separate chunks with appendChunk, then pack joins them into one
 * array, records each entry's start in offsets and drops the chunk list; reads are only valid
 * after pack. unload drops the stream, and getStream asks the cache to restore it through readFrom
 * before any read. Every read reports the access to the cache with touch.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

class EntityBlock implements com.melsanor.io.Cacheable {

    /**
     * hasCapacity checks this before a chunk is added, so a block can end above it: 5000 bytes
     * plus a 400-byte chunk gives 5400.
     */
    private static final int CHUNK_LIMIT = 5120;

    /**
     * Start of each entry in the packed array, indexed by the value appendChunk returned; null
     * until pack runs.
     */
    private int[] offsets = null;

    private int totalSize = 0;

    private Vector chunks = new Vector();

    private com.melsanor.io.ByteArrayStream stream;

    /**
     * Guards restoring and unloading the stream so they cannot interleave.
     */
    private Object lock = new Object();

    private boolean written = false;

    private int slotIndex = -1;

    private boolean littleEndian = false;

    private Object userData = null;

    private DataCache cache = null;

    private int entryIndex = -1;

    EntityBlock(DataCache cache, boolean littleEndian) {
        this.cache = cache;
        this.littleEndian = littleEndian;
    }

    void setEntryIndex(int index) {
        entryIndex = index;
    }

    int getEntryIndex() {
        return entryIndex;
    }

    public String toString() {
        return new StringBuffer().append(entryIndex).append(" ").append(isLoaded() ? "on" : "off").toString();
    }

    boolean hasCapacity() {
        return totalSize < CHUNK_LIMIT;
    }

    public int appendChunk(byte[] data) {
        int index = chunks.size();
        chunks.addElement(data);
        totalSize += data.length;
        return index;
    }

    /**
     * Must be called once, after the last appendChunk; it sets chunks to null, so a later
     * appendChunk fails.
     */
    public void pack() {
        int len = chunks.size();
        offsets = new int[len];
        byte[] big = getCache().allocate(totalSize);
        int pos = 0;
        for (int i = 0; i < len; i++) {
            offsets[i] = pos;
            byte[] byteData = (byte[]) chunks.elementAt(i);
            System.arraycopy(byteData, 0, big, pos, byteData.length);
            pos += byteData.length;
        }
        cache.touch(this);
        stream = com.melsanor.io.StreamFactory.createStream(big, littleEndian);
        chunks = null;
    }

    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Synchronizes on the stream because seek and read share its position with other readers.
     */
    void loadEntryInto(com.melsanor.io.Cacheable instance, int index) {
        com.melsanor.io.ByteArrayStream localStream = getStream();
        cache.touch(this);
        synchronized (localStream) {
            try {
                int offset = getOffset(index);
                localStream.seek(offset);
                instance.readFrom(localStream);
            } catch (IOException ioe) {
                Messages.debugMsg("Error when reading cacheable from stream", ioe);
            }
        }
    }

    /**
     * Returns null when the definition lacks the name, the attribute is absent in this entry
     * (offset cell zero or negative), or reading fails. The entryIndex parameter here shadows the
     * field of the same name.
     */
    Object readAttribute(String key, EntityDefinition definition, int entryIndex) {
        com.melsanor.io.ByteArrayStream localStream = getStream();
        cache.touch(this);
        short id = definition.getAttributeId(key);
        if (id < 0) {
            return null;
        }
        byte type = definition.getAttributeType(id);
        synchronized (localStream) {
            try {
                int offset = offsets[entryIndex];
                localStream.seek(offset + id * 4);
                int readOffset = localStream.readInt();
                if (readOffset <= 0) {
                    return null;
                }
                localStream.seek(offsets[entryIndex] + readOffset);
                return AttributeValueCodec.readValue(type, localStream);
            } catch (IOException ioe) {
                Messages.debugMsg("Error when reading attribute value from stream", ioe);
                return null;
            }
        }
    }

    /**
     * Returns -1 for any index outside the packed entries, which equalsAttribute uses to detect
     * the last entry.
     */
    int getOffset(int index) {
        if (index >= 0 && index < offsets.length) {
            return offsets[index];
        }
        return -1;
    }

    byte[] getData() {
        com.melsanor.io.ByteArrayStream localStream = getStream();
        cache.touch(this);
        return localStream.toByteArray();
    }

    boolean isLittleEndian() {
        return littleEndian;
    }

    boolean isLoaded() {
        return stream != null;
    }

    boolean isWritten() {
        return written;
    }

    // Asks the cache to reload the data when it has been unloaded.
    private com.melsanor.io.ByteArrayStream getStream() {
        com.melsanor.io.ByteArrayStream s = stream;
        if (s == null) {
            synchronized (lock) {
                cache.restoreEntry(this);
                s = stream;
            }
        }
        return s;
    }

    /**
     * Writes the data once; later calls do nothing because written stays true.
     */
    public void writeTo(DataOutput output) throws IOException {
        com.melsanor.io.ByteArrayStream s = getStream();
        if (!written && s != null) {
            byte[] data = s.toByteArray();
            output.write(data, 0, data.length);
            written = true;
        }
    }

    /**
     * Returns the freed size, which is totalSize even when the stream was already null.
     */
    int unload() {
        synchronized (lock) {
            stream = null;
        }
        return totalSize;
    }

    /**
     * Reads exactly totalSize bytes and does nothing when the stream is still loaded, so a
     * redundant restore leaves the data untouched.
     */
    public void readFrom(DataInput input) throws IOException {
        if (stream == null) {
            byte[] data = getCache().allocate(totalSize);
            input.readFully(data, 0, totalSize);
            stream = com.melsanor.io.StreamFactory.createStream(data, littleEndian);
        }
    }

    private DataCache getCache() {
        return cache;
    }

    Object getUserData() {
        return userData;
    }

    void setUserData(Object object) {
        userData = object;
    }
}
