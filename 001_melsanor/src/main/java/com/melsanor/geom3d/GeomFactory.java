package com.melsanor.geom3d;

import com.melsanor.geom3d.mesh.MeshFactory;
import com.melsanor.geom3d.pmi.GeometryFactory;
import com.melsanor.util.IntHashtable;

/**
 * Factory for creating various kinds of objects in the Geom3D environment.
 */
public class GeomFactory
{

    /** The factory object used to create MeshEntities. */
    private static MeshFactory meshFactory = new MeshFactory();

    /** The factory object used to create primitives. */
    private static GeometryFactory pmiFactory = new GeometryFactory();

    /**
     * Creates a new instance of a MeshEntity using factory methods.
     * 
     * @param mode the mode.
     * @return MeshEntity
     */
    public static MeshEntity getMeshEntity(int mode)
    {
        // All factory methods share the static factories, so every caller uses the same
        // MeshFactory and GeometryFactory instances.
        return meshFactory.createMesh(mode);
    }

    /**
     * Gets a new MeshSlicer from this factory.
     * 
     * @param mode the mode.
     * @return new MeshSlicer
     */
    public static MeshSlicer getCurveEntity(int mode)
    {
        // Slicer shells are created by the mesh factory, not by a separate curve factory.
        return meshFactory.createShell(mode);
    }

    /**
     * Creates a new instance of a MeshGeometry using factory methods.
     * 
     * @param mode the mode.
     * @param ht hash table.
     * @return MeshGeometry
     */
    public static MeshGeometry getPmiEntity(int mode, IntHashtable ht)
    {
        // The table is passed through to the primitive factory unchanged.
        return pmiFactory.createPrimitive(mode, ht);
    }

    /**
     * Helper method to get attribute handler for a specific attribute.
     * 
     * @param attrName attribute name.
     * @return AttributeHandler
     */
    public static AttributeHandler getAttributeHandler(String attrName)
    {
        // A handler is created by the mesh factory for the given attribute name; whether repeated
        // calls return the same handler depends on that factory.
        return meshFactory.createCache(attrName);
    }

}
