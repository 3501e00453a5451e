package com.melsanor.meta;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;

import java.io.IOException;

/**
 * A Windows metafile (WMF or EMF) held in memory that can be played into a graphics.
 */
public interface Metafile {
    /**
     * Sets the bytes of the whole metafile.
     * @param data the metafile bytes
     * @param source where the bytes come from: 0 embedded markup data, 1 an overlay file
     */
    void setFile(byte[] data, int source);

    /**
     * @return true if the data starts with a valid header of this format
     */
    boolean isFileHeaderValid();

    /**
     * Plays every record into the graphics, mapping the metafile onto the target range.
     */
    void play(CGraphics2D graphics, PAN_CtlRange target, PlayOptions options)
        throws IOException, InterruptedException;
}
