/*
 * Builds a WmfReader with debug and trace off and feeds it the given bytes. The optional range
 * only decides whether the y axis is flipped.
 */
package com.melsanor.wmf;

import com.melsanor.core.PAN_CtlRange;

import java.io.ByteArrayInputStream;

public class WmfParser {
    public static WmfReader parse(final byte[] data) {
        return parse(data, null);
    }

    public static WmfReader parse(final byte[] data, final PAN_CtlRange range) {
        // a range with min.y above max.y means the y axis is flipped
        boolean flipY = false;
        // A null range leaves flipY false, as does a range whose min.y is not above max.y.
        if (range != null && range.min.y > range.max.y) {
            flipY = true;
        }
        final WmfReader wmfReader = new WmfReader(flipY);
        wmfReader.setDebug(false);
        wmfReader.setTrace(false);
        // Null data returns a reader that has read nothing.
        if (data != null) {
            wmfReader.read(new ByteArrayInputStream(data));
        }
        return wmfReader;
    }
}
