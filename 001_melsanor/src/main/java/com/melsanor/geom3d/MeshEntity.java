package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.TileCache;
import com.melsanor.util.Enumerator;

import java.util.Enumeration;
import java.util.Map;

/**
 * A classification for a planar polygonal entity.
 * 	<br>All types of face set elements are support
 *<ul><li>TYPE_A elements have no auxiliary or edge flagged data
 *<li>TYPE_B elements have auxiliary data
 *<li>TYPE_C elements have edge flagged data
 *<li>Edge flagged data indicates that a nullary segment should be generated,
 *   which requires auxiliary data for the face
 *<li>Only single-sized face elements are supported.</ul>
 *
 * @see TopologyCounts
 * @see MeshGeometry
 */
public interface MeshEntity extends GeomEntity
{
    /**
     * Type A = no auxiliary data. All colorings are by face color,
     * return color, or basecolor-per-face default.
     */
    public static final byte TYPE_A = 1;

    /**
     * Type B = Auxiliary data. All colorings are by face color,
     * return color, or basecolor-per-face default except for
     * explicit-vertex and nullary segments.
     */
    public static final byte TYPE_B = 2;

    /**
     * Type C = Edge flagged data. All colorings except explicitly colored vertices
     * and nullary segments are handled by basecolor-per-face. Colorings for
     * explicitly colored vertices and nullary segments are defaulted.
     */
    public static final byte TYPE_C = 4;

    /**
     * @return the number of vertices in this entity.
     */
    int getVertexCount();

    /**
     * Finds the index of a vertex.
     *
     * @param attr
     *        the attribute set.
     * @return the index of the vertex.
     */
    int getPolygonCountFor(TileCache attr);

    /**
     * Gets a vertex of the Mesh.
     *
     * @param vertex
     *        the vertex.
     * @param pt
     *        the data to be written into.
     * @return the corresponding point.
     */
    PAN_CtlPoint getVertexPoint(int vertex, PAN_CtlPoint pt);

    /**
     * Gets an enumeration of all the vertices in the face.
     *
     * @return an Enumeration object.
     * The item data returned from each item is a PAN_CtlPoint object.
     */
    Enumerator getVertexEnumerator();

    /**
     * Gets an enumeration of all the vertices in the face.
     *
     * @param vx
     *        the vertex at which to enumerate, of -1 for all vertices.
     * @return an Enumeration object.
     * The item data returned from each item is a PAN_CtlPoint object.
     */
    Enumerator getFaceEnumerator(int vx);

    /**
     * Gets the vertices and their corresponding normals for the face.
     * @param vx
     *        the vertex.
     * @param pnt
     *        the points.
     * @param nrm
     *        the normals.
     */
    void getFacePoints(int vx, PAN_CtlPoint[] pnt, PAN_CtlPoint[] nrm);

    /**
     * Gets a neighbor-vertex enumeration for a point in the face.
     * @param pt
     *        a point somewhere in the face.
     * @return an Enumeration object.
     * The item data returned from each item is an int index.
     */
    Enumeration getAdjacentEnumeration(PAN_CtlPoint pt);

    /**
     * Gets the size of a specific polygon.
     * @param poly
     *      index of the polygon.
     * @return the size of the specified polygon.
     */
    int getFaceSize(int poly);

    /** 
     * @return the topology counts. 
     */
    TopologyCounts getCounts();

    /**
     * Intersects this entity with a series of planes.
     * All curves built as a result of the slicing operation
     * use this entity as their evaluator.
     * @param pln
     *        the planes.
     * @return the resulting MeshSlicer.
     */
    MeshSlicer getPlaneRange(PAN_CtlPlane pln);

    /**
     * Determines whether a specific entity flag is set for this mesh.
     * @param v
     *        the flag to test.
     * @return true if and only if the flag is defined.
     */
    boolean hasType(byte v);
    
    /**
     * Gets a strip processor for a color map.
     * @param colorMap the color map.
     * @return the strip processor.
     */
    StripProcessor getAttributeMap(Map colorMap);
}
