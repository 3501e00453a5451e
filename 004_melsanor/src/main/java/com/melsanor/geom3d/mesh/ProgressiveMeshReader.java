package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * Progressive  Mesh  reader  provides functionaity to restore  the Mesh  data read  from  the file in
 * JetScream format.
 * 
 */
class ProgressiveMeshReader implements MeshRestorable {
    /**
     * Mesh object owner.
     */
    Mesh mesh = null;
    /**
     * Polystream reader.
     */
    PolyStreamReader attributeReader = null;

    /**
     * Progressive Mesh reader constructor.
     * 
     * @param theMesh Mesh object
     * @exception IllegalArgumentException
     */
    ProgressiveMeshReader(Mesh theMesh) throws IllegalArgumentException {
        if (theMesh == null) {
            throw new IllegalArgumentException("Unable to create JetScream progressive mesh reader: invalid owner mesh");
        }
        mesh = theMesh;
    }

    /**
     * After reset both mesh and reader are null, so readFrom cannot be used again until the object
     * is rebuilt.
     */
    public void reset() {
        mesh = null;
        attributeReader = null;
    }

    /**
     * gets the Mesh object.
     * 
     * @return Mesh Object
     */
    private Mesh getMesh() {
        return mesh;
    }

    /**
     * gets the Attribute reader.
     * 
     * @return PolyStreamReader
     */
    PolyStreamReader getAttributeReader() {
        return attributeReader;
    }

    /**
     * sets the attrioutes reader.
     * 
     * @param theAttributeReader PolyStreamReader
     * @exception IllegalArgumentException
     */
    public void applyState(PolyStreamReader theAttributeReader) throws IllegalArgumentException {
        if (theAttributeReader == null) {
            throw new IllegalArgumentException("Unable to set polygon attribute reader: invalid object");
        }
        attributeReader = theAttributeReader;
    }

    /**
     * reads  vertices and polygons information from the IO stream in the JetScream format.
     * 
     * @param theStream ConvertedInputStream
     * @return bool
     * @exception MeshFormatException
     */
    public boolean readFrom(ConvertedInputStream theStream) throws MeshFormatException {
        // Stream layout: vertex count, three floats per vertex, polygon count, three vertex
        // indices per polygon, then attribute data read by the attribute reader.
        int count = 0;
        try {
            count = theStream.readInt();
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read polygon number");
        }
        // Checked before allocating, so a negative or oversized count gives MeshFormatException
        // instead of a failed allocation.
        checkCount(count);
        // Kept because count is reused for polygons, and every polygon index is checked against
        // the vertex count.
        int vertexCount = count;
        try {
            getMesh().allocateVertices(count);
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 3; ++j) {
                    // Vertex data is flat x, y, z, so vertex i starts at 3*i; with 4 vertices the
                    // array uses slots 0 to 11.
                    getMesh().getVertexData()[3 * i + j] = theStream.readFloat();
                }
            }
            // The count is set only after every vertex is read, so a read failure leaves it
            // unchanged.
            getMesh().setVertexCount(count);
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read vertices");
        }
        try {
            count = theStream.readInt();
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read polygon number");
        }
        checkCount(count);
        try {
            getMesh().allocatePolygons(count);
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 3; ++j) {
                    int index = theStream.readInt();
                    // Valid indices are 0 to vertexCount-1; with 4 vertices, index 4 is rejected.
                    if (index < 0 || index >= vertexCount) {
                        throw new MeshFormatException("Invalid vertex index: " + index);
                    }
                    getMesh().getPolygonIndices()[0][3 * i + j] = index;
                }
            }
            getMesh().setPolygonCount(count);
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read polygons");
        }
        try {
            // applyState must have been called first; the attribute reader starts out null.
            getAttributeReader().readPolys(theStream, 0, count);
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read normals and polygon attributes");
        }
        // Cached data is refreshed only if the mesh already has some; none is created here.
        if (getMesh().getCachedData() != null) {
            getMesh().updateCachedData();
        }
        // In bit mode the result comes from advanceBase; otherwise a successful read always
        // returns true.
        return (getAttributeReader().isBitMode()) ? getAttributeReader().advanceBase() : true;
    }

    /**
     * checks that an element count read from the stream can be allocated.
     * 
     * @param count element count
     * @exception MeshFormatException
     */
    private static void checkCount(int count) throws MeshFormatException {
        // MAX_VALUE/3 is 715827882, so 3*count and every flat array index stay within int range.
        if (count < 0 || count > Integer.MAX_VALUE / 3) {
            throw new MeshFormatException("Invalid element count: " + count);
        }
    }
}
