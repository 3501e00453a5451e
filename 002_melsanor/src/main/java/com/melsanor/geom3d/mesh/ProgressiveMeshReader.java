package com.melsanor.geom3d.mesh;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

// ===============================================================================

class ProgressiveMeshReader implements ProgressiveReader
{
    /**
     * Reads one record in order: vertex count, 3 floats per vertex, polygon count, 3 ints per
     * polygon, then attributes through the attribute reader. read needs both an owner and an
     * attribute reader.
     */
    OwnerMesh owner = null;

    AttributeReader attributeReader = null;

    // -----------------------------------------------------------------------------

    ProgressiveMeshReader(OwnerMesh mesh) throws IllegalArgumentException
    {
        if (mesh == null)
            throw new IllegalArgumentException("Unable to create JetScream progressive mesh reader: invalid owner mesh");

        owner = mesh;
    }

    // -----------------------------------------------------------------------------

    /// This will reset the reader
    @Override
    public void reset()
    {
        // Clears both fields; only the attribute reader has a setter afterwards.
        owner = null;
        attributeReader = null;
    }

    // -----------------------------------------------------------------------------

    private OwnerMesh getOwner()
    {
        return owner;
    }

    // -----------------------------------------------------------------------------

    AttributeReader getAttributeReader()
    {
        return attributeReader;
    }

    // -----------------------------------------------------------------------------

    @Override
    public void setAttributeReader(AttributeReader reader)
            throws IllegalArgumentException
    {
        if (reader == null)
            throw new IllegalArgumentException("Unable to set polygon attribute reader: invalid object");

        attributeReader = reader;
    }

    // -----------------------------------------------------------------------------

    /// This will read data from the specified converted input stream.
	/**
		 The stream must be positioned where is should be read.
	 @param input -converted input stream where data is to be read from.
	 @return true if the read is done or false otherwise.
	 @throw ReadException
	 */
    @Override
    public boolean read(ConvertedInputStream input) throws ReadException
    {
        // Read vertex count
        int vertexCount = 0;
        try
        {
            vertexCount = input.readInt();
        }
        catch (IOException e) {throw new ReadException("Failed to read polygon number");}
        // The bound keeps 3 * v + i and the allocation size within int range. Example: 800,000,000
        // is rejected, since the limit is 715,827,882.
        if (vertexCount < 0 || vertexCount > Integer.MAX_VALUE / 3)
            throw new ReadException("Invalid vertex number");

        // Read vertices
        try
        {
            int v, i;
            getOwner().allocateVertices(vertexCount);
            for (v = 0; v < vertexCount; v++)
            {
                for (i = 0; i < 3; i++)
                {
                    float flt = input.readFloat();
                    getOwner().getVertexArray()[3 * v + i] = flt;
                }
            }
            // The count is updated only after every vertex has been read, so a failed read does
            // not raise it.
            getOwner().setVertexCount(vertexCount);
            v = i = 0;
        }
        catch (IOException e) {throw new ReadException("Failed to read vertices");}

        // Read polygon count
        int polyCount = 0;
        try
        {
            polyCount = input.readInt();
        }
        catch (IOException e) {throw new ReadException("Failed to read polygon number");}
        if (polyCount < 0 || polyCount > Integer.MAX_VALUE / 3)
            throw new ReadException("Invalid polygon number");

        // Read polygons
        try
        {
            int i, p;
            getOwner().allocatePolygons(polyCount);
            for (p = 0; p < polyCount; p++)
            {
                for (i = 0; i < 3; i++)
                {
                    int val = input.readInt();
                    // Indices are stored as read into the first index array.
                    getOwner().getPolygonArray()[0][3 * p + i] = val;
                }
            }
            getOwner().setPolygonCount(polyCount);
        }
        catch (IOException e) {throw new ReadException("Failed to read polygons");}

        // Read normals (if there are any) and other polygon attributes (always)
        try
        {
            // Attributes cover polygons 0 up to polyCount, after the vertex and polygon counts are
            // set.
            getAttributeReader().readAttributes(input, 0, polyCount);
        }
        catch (IOException e) {throw new ReadException("Failed to read normals and polygon attributes");}

        // Release the normals if any are held
        if (getOwner().getNormals() != null)
        {
            getOwner().releaseNormals();
        }

        // Return TRUE if the polygon attributes are read
        return getAttributeReader().hasAttributes() ? getAttributeReader().isComplete() : true;
    }
}
