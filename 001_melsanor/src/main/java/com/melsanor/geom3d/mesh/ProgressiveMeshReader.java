/*
 * Reads a mesh from a binary stream in a fixed order: a vertex count followed by three floats per
 * vertex, then a polygon count followed by three vertex indices per polygon, then per-polygon
 * normals and attributes, which the attached MeshStreamReader reads. Coordinates and connectivity
 * are written straight into the owner mesh's arrays after the mesh allocates them, and each count
 * is registered only once its whole block has been read. read uses the attribute reader without
 * checking it, so attach must be called before read. After the attributes, the ray tracer is
 * reinitialised if one exists, and any polygons still in the stream are skipped.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

//
//
// JetScream progressive mesh reader
//
//
class ProgressiveMeshReader implements MeshReader {

    //////////////////////////////////
    // Instance Members
    //////////////////////////////////
    JVueMesh owner = null;
    /**
     * Set only by attach; read relies on it for normals, attributes and skipping leftover
     * polygons.
     */
    MeshStreamReader attributeReader = null;

    //////////////////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////////////////

    //////////////////////////////////
    // Constructor
    //////////////////////////////////
    ProgressiveMeshReader(JVueMesh mesh) throws IllegalArgumentException {
        // The owner is fixed here and is non-null from construction until clear drops it.
        if (mesh == null) {
            throw new IllegalArgumentException("Unable to create JetScream progressive mesh reader: invalid owner mesh");
        }

        owner = mesh;
    }

    //////////////////////////////////
    // finalizer
    //////////////////////////////////
    public void clear() {
        owner = null;
        attributeReader = null;
    }

    //////////////////////////////////////////////////////////
    //
    // Accessor methods
    //
    //////////////////////////////////////////////////////////
    private JVueMesh getOwnerMesh() {
        return owner;
    }

    MeshStreamReader getAttributeReader() {
        return attributeReader;
    }

    public void attach(MeshStreamReader streamer) throws IllegalArgumentException {
        if (streamer == null) {
            throw new IllegalArgumentException("Unable to set polygon attribute reader: invalid object");
        }

        attributeReader = streamer;
    }

    //////////////////////////////////////////////////////////
    //
    // Overriden methods
    //
    //////////////////////////////////////////////////////////

    //////////////////////////////////
    // general reader method
    //////////////////////////////////
    public boolean read(ConvertedInputStream cis) throws MeshFormatException {
        //
        // Start by the vertex coordinates
        //
        // Read the vertex number
        int progressive;
        try {
            progressive = cis.readInt();
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read polygon number");
        }
        // The bound keeps 3 * count within int range, so the coordinate offsets cannot overflow:
        // Integer.MAX_VALUE / 3 is 715827882, and three times that is 2147483646.
        if (progressive < 0 || progressive > Integer.MAX_VALUE / 3) {
            throw new MeshFormatException("Invalid vertex number: " + progressive);
        }
        // A separate copy is kept because progressive is zeroed after the vertex block, yet
        // polygon indices must still be checked against the vertex total.
        int vertexCount = progressive;

        // Allocate and read all of the vertices
        try {
            int counter;
            getOwnerMesh().allocateCoordinates(progressive);
            for (counter = 0; counter < progressive; counter++) {
                for (int i = 0; i < 3; i++) {
                    // Vertex n fills slots 3n to 3n+2 in x, y, z order, so vertex 2 lands in slots
                    // 6, 7 and 8.
                    getOwnerMesh().getCoordinates()[3 * counter + i] = cis.readFloat();
                }
            }

            // register the coordinates count
            getOwnerMesh().setVertexCount(progressive);
            progressive = counter = 0;
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read vertices");
        }

        //
        // read the polygon connectivity
        //
        // Read the polygons number
        int polygonCount;
        try {
            polygonCount = cis.readInt();
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read polygon number");
        }
        if (polygonCount < 0 || polygonCount > Integer.MAX_VALUE / 3) {
            throw new MeshFormatException("Invalid polygon number: " + polygonCount);
        }

        // Allocate and read the polygon indices
        int i, j;
        try {
            getOwnerMesh().allocateConnectivity(polygonCount);
            for (j = 0; j < polygonCount; j++)
                for (i = 0; i < 3; i++) {
                    int index = cis.readInt();
                    // Each index must name a vertex already read; with 4 vertices only 0 to 3
                    // pass, and anything else aborts the read before it is stored.
                    if (index < 0 || index >= vertexCount) {
                        throw new MeshFormatException("Invalid vertex index in polygon " + j + ": " + index);
                    }
                    // Only row 0 of the connectivity array is filled here, with polygon j at slots
                    // 3j to 3j+2.
                    getOwnerMesh().getConnectivity()[0][3 * j + i] = index;
                }

            // register the number of polygons in state
            getOwnerMesh().setPolygonCountField(polygonCount);
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read polygons");
        }

        //
        // read the polygon normals and attributes
        //
        try {
            // start reading at the first polygon
            getAttributeReader().readPolygons(cis, 0, polygonCount);
        } catch (IOException e) {
            throw new MeshFormatException("Failed to read normals and polygon attributes");
        }

        // ray tracing if necessary
        if (getOwnerMesh().getRayTracer() != null) {
            // This runs only after coordinates and connectivity are complete, so the tracer is
            // built over the full mesh.
            getOwnerMesh().initRayTracer();
        }

        //
        // skip the remaining polygons if the reader still has a stream
        //
        if (getAttributeReader().hasStream()) {
            // The skip result becomes read's result, so a failed skip makes read return false
            // rather than throw.
            return getAttributeReader().skipUnreadPolygons();
        }

        return true;
    }
}
