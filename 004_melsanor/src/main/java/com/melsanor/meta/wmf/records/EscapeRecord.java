package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * META_ESCAPE: escape function, byte count and escape data. Only the path escapes are decoded
 * (BEGIN_PATH, CLIP_TO_PATH with its PostScript clipping function, END_PATH); the data of other
 * escapes is skipped.
 */
public class EscapeRecord
	extends WmfRecord
{
    private static final int BEGIN_PATH = 0x1000;
    private static final int CLIP_TO_PATH = 0x1001;
    private static final int END_PATH = 0x1002;

    private static final int CLIP_SAVE = 0;
    private static final int CLIP_RESTORE = 1;
    private static final int CLIP_INCLUSIVE = 2;
    private static final int CLIP_EXCLUSIVE = 3;

    private int escapeFunction;
    private int byteCount;
    private int clipFunction = -1;

    public EscapeRecord()
    {
        setDescription("Escape");
    }

    @Override
    public void read(DataInput in, WmfRecordHeader hdr)
        throws IOException
    {
        escapeFunction = in.readUnsignedShort();
        byteCount = in.readUnsignedShort();
        // Counts the data bytes not yet consumed, so reading always ends at the stated byte count.
        int left = byteCount;
        // Reset on every read so that a clip function from an earlier read of this object does not
        // carry over.
        clipFunction = -1;
        // With fewer than 2 data bytes clipFunction stays -1, and none of the clip queries match.
        if (escapeFunction == CLIP_TO_PATH && left >= 2)
        {
            // ClipFunction is a 32-bit value; files with 2 data bytes carry its low word only
            if (left >= 4)
            {
                clipFunction = in.readInt();
                left -= 4;
            }
            else
            {
                clipFunction = in.readUnsignedShort();
                left -= 2;
            }
        }
        // Skips what is left: all the data of other escapes, or the bytes after the clip function
        // for CLIP_TO_PATH.
        if (left > 0)
        {
            in.skipBytes(left);
        }
    }

    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
    {
        player.visit(this);
    }

    public boolean isPathEscape()
    {
        return escapeFunction == BEGIN_PATH || escapeFunction == CLIP_TO_PATH
            || escapeFunction == END_PATH;
    }

    public boolean isBeginPath()
    {
        return escapeFunction == BEGIN_PATH;
    }

    public boolean isEndPath()
    {
        return escapeFunction == END_PATH;
    }

    /**
     * @return true for CLIP_TO_PATH with an inclusive or exclusive clip
     */
    public boolean isClipToPath()
    {
        return escapeFunction == CLIP_TO_PATH
            && (clipFunction == CLIP_INCLUSIVE || clipFunction == CLIP_EXCLUSIVE);
    }

    /**
     * @return true for CLIP_TO_PATH with CLIP_SAVE, which closes the saved clipping path
     */
    public boolean isClosePath()
    {
        return escapeFunction == CLIP_TO_PATH && clipFunction == CLIP_SAVE;
    }

    /**
     * @return true for CLIP_TO_PATH with CLIP_RESTORE (pops the clip path)
     */
    public boolean isRestoreClip()
    {
        return escapeFunction == CLIP_TO_PATH && clipFunction == CLIP_RESTORE;
    }

    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle rect)
    {
        // Escapes draw nothing, so they report no bounds.
        return null;
    }

    @Override
    public String toString()
    {
        return super.toString() + " function=0x" + Integer.toHexString(escapeFunction)
            + " bytes=" + byteCount + (clipFunction >= 0 ? " clip=" + clipFunction : "");
    }
}
