/*
 * Base for records whose payload begins or ends with a single point. read stores it in point,
 * which is null until read runs.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Point;
import java.io.IOException;

public abstract class PointRecord extends WmfRecord {
    protected Point point = null;

    public PointRecord(WmfRecordHeader header) {
        super(header);
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        point = readPoint(inputStream);
    }

    public String toString() {
        return super.toString() + point;
    }
}
