/*
 * Declares a mesh reader contract: read from a converted input stream, clear its state, and attach
 * a stream reader.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;

interface MeshReader {

    static final int VERSION_1  = 1;
    static final int VERSION_2  = 2;

    boolean read(ConvertedInputStream fwin) throws MeshFormatException;

    void clear();

    void attach(MeshStreamReader reader) throws IllegalArgumentException;
}
