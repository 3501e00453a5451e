package com.melsanor.meta;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Base of the metafile players: keeps the metafile bytes and opens a little-endian stream on them.
 */
public abstract class BaseMetaFormat implements Metafile {
    private byte[] data;
    private int source;
    private ConvertedInputStream stream;

    public void setFile(byte[] data, int source) {
        this.data = data;
        this.source = source;
    }

    /**
     * Opens a new stream at the start of the metafile bytes (Intel byte order).
     */
    protected ConvertedInputStream openStream() throws IOException {
        // Closing any earlier stream first keeps only one stream open, and every call starts again
        // at byte 0.
        closeStream();
        if (data == null) {
            throw new IOException("No metafile data");
        }
        stream = new ConvertedInputStream(new ByteArrayInputStream(data));
        return stream;
    }

    protected void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to release for an in-memory stream
            }
            // Cleared so that a second close does nothing.
            stream = null;
        }
    }

    /**
     * @return the metafile frame, in <code>frame</code> when given; null when the format does not
     * know it
     */
    public PAN_Rectangle getFrame(PAN_Rectangle frame) {
        // Formats that can read their frame override this; the base never fills it.
        return null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + (data == null ? 0 : data.length) + " bytes, source " + source + "]";
    }
}
