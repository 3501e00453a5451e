/*
 * Groups the mesh's faces into triangle strips so that each face is emitted once. reset sizes one
 * visited flag per face, decides whether matching material indices may join faces, and builds
 * adjacency when the mesh lacks it; reset must run before process, since it allocates the flags.
 * Each process call takes the lowest unvisited face as a seed and keeps up to two compatible
 * edges. It grows a strip through one edge and, if that strip is long enough, grows a second strip
 * the other way and joins the two. Faces are compatible when they are unvisited, in the same face
 * group, and either share a material index or have normals whose dot product exceeds 0.9. The
 * visited flags, visitedCount, scanCursor and the spare strip buffer are shared across calls.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.StripProcessor;
import com.melsanor.geom3d.TriangleStrip;

import java.util.Map;

class SurfaceWalker implements StripProcessor {

    /**
     * Face and edge ids start at 1, so 0 marks "no face" or "no edge" throughout.
     */
    public static final int NONE                       = 0;

    /**
     * Two faces whose normals' dot product is at or below this value are not joined by the normal
     * test.
     */
    private static final double DOT_THRESHOLD          = 0.9;
    private static final boolean USE_FALLBACK          = false;
    private static final boolean CHECK_WINDING         = true;
    private static final boolean CHECK_NORMALS         = true;
    /**
     * Caps the initial capacity of newly created strips; with 2500 faces left, a strip is created
     * for 1000.
     */
    private static final int MAX_BATCH_SIZE            = 1000;

    private JVueMesh mesh                              = null;
    private Map attributes                             = null;
    /**
     * One flag per face, indexed by face id minus one.
     */
    private boolean[] visited                          = null;
    /**
     * Array index where findNextUnvisited resumes; release moves it back so a freed face is found
     * again.
     */
    private int scanCursor                             = 0;
    private int lastVisited                            = 0;
    private int lastFace                               = 0;
    private int faceCount                              = 0;
    private int visitedCount                           = 0;
    /**
     * Receives up to two edge ids from collectNeighbors for the current seed.
     */
    private int[] neighborIds                          = {0, 0, 0};
    /**
     * Scratch points passed to computePolygonNormal and replaced by its return value.
     */
    private PAN_CtlPoint pointA                        = new PAN_CtlPoint();
    private PAN_CtlPoint pointB                        = new PAN_CtlPoint();
    /**
     * Buffer for the second, opposite strip; after a join it takes the first strip's buffer, so
     * the two buffers swap roles between calls.
     */
    private TriangleStrip spareBatch                   = null;
    /**
     * When true, faces with equal material indices join without the normal test.
     */
    private boolean useNormals                         = true;

    public SurfaceWalker(JVueMesh mesh) {
        this.mesh = mesh;
    }

    public void reset(Map attributes) {
        int i = 0;
        MeshTopology topology = null;

        this.attributes = attributes;

        // The count from getVertexCount serves as the number of faces, with ids 1 to faceCount.
        faceCount = mesh.getVertexCount();
        visitedCount = 0;

        if (mesh.isDirty()) {
            topology = mesh.getTopology2();
            // Material matching is enabled only for a dirty mesh whose topology exists, reports
            // not valid, and has at least one edge.
            useNormals = (topology != null) && !topology.isValid()
                         && (topology.getEdgeCount() > 0);
        } else {
            useNormals = false;
        }

        // The flag array is reallocated only when the face count changes; otherwise it is cleared
        // in place.
        if ((visited == null) || (visited.length != faceCount)) {
            visited = new boolean[faceCount];
        }
        for (i = 0; i < faceCount; i++) {
            visited[i] = false;
        }

        // findCompatibleNeighbor reads adjacency through getAbsPolyFlag, so the table is built
        // here when the mesh has none.
        if (!mesh.hasPolyFlags()) {
            mesh.buildAdjacency();
        }
    }

    /**
     * Callers keep calling process while this is true, that is, while some face is still
     * unvisited.
     */
    public boolean isEnabled() { return visitedCount < faceCount; }

    public TriangleStrip process(TriangleStrip strip, boolean reverse) {
        int seed = 0;
        TriangleStrip candidate1 = null;

        // A new strip is sized to the faces still left, capped at MAX_BATCH_SIZE.
        strip = strip == null
                    ? new TriangleStrip(Math.min(faceCount - visitedCount,
                                                 MAX_BATCH_SIZE))
                    : strip;

        seed = findNextUnvisited();
        // Every face is visited, so an empty strip signals the end.
        if (seed == NONE) {
            strip.clear();

            return strip;
        } else {
            int neighborCount = collectNeighbors(seed, neighborIds);

            // With zero or one usable edge a single strip is grown; when none was found,
            // collectNeighbors left corner edge 0 in slot 0.
            if (neighborCount < 2) {
                return fillStrip(seed, neighborIds[0], strip, reverse);
            }

            candidate1 = fillStrip(seed, neighborIds[1], strip, reverse);
            // The first strip may have consumed every remaining face, leaving nothing for a second
            // direction.
            if (!isEnabled()) { return candidate1; }

            // A strip under four entries is discarded: fillStrip resets the same buffer and
            // regrows from the seed through the other edge.
            if (candidate1.getCount() < 4) {
                return fillStrip(seed, neighborIds[0], candidate1, reverse);
            }

            if (spareBatch == null) {
                spareBatch = new TriangleStrip(Math.min(faceCount
                                                        - visitedCount,
                                                        MAX_BATCH_SIZE));
            }

            // Grow a second strip from the seed in the opposite direction
            TriangleStrip candidate0 = spareBatch;
            // fillStrip marked the seed visited; freeing it lets the opposite strip start from the
            // same face.
            release(seed);

            candidate0 = fillStrip(seed, neighborIds[0], candidate0, !reverse);

            // An even count is cut to odd by dropping the last entry, and the face id popLast
            // returns is freed for a later seed.
            if ((candidate0.getCount() & 1) == 0) {
                release(candidate0.popLast());
            }
            // A short opposite strip is dropped and only the first strip is returned.
            if (candidate0.getCount() < 4) { return candidate1; }

            // Reversed, the opposite strip ends at the seed and then continues into the first
            // strip.
            candidate0.reverse();
            candidate0.append(candidate1);
            spareBatch = candidate1;
            return candidate0;
        }
    }

    public boolean getUseNormals() { return useNormals; }

    /**
     * Fills strip with the seed face and then follows shared edges face by face until no
     * compatible neighbour remains. Each step appends the vertex of the current face that lies on
     * neither edge vertex, marks the face visited, and replaces one edge vertex with it. It then
     * finds the next edge and its face. The result is the same strip object after reset.
     */
    private TriangleStrip fillStrip(int seed, int neighbor,
                                    TriangleStrip strip, boolean clockwise) {
        int faceId = seed;
        int nextFaceId = 0;
        int vertexOpposite = 0;
        int vertexA = 0;
        int vertexB = 0;
        int vertexAIndex = -1;
        int vertexBIndex = -1;
        int normalA = 0;
        int normalB = 0;
        int pFaceId = 0;
        boolean even = true;
        // The two vertex ids of the starting edge, read through getEntityCount with slots 0 and 1.
        int edgeV0 = mesh.getEntityCount(neighbor, 0);
        int edgeV1 = mesh.getEntityCount(neighbor, 1);
        int polygonVIndex;

        // B starts at the corner matching edgeV0 and A at the corner off the edge. With clockwise
        // set, the first appended vertex is edgeV1, which replaces A, so the strip leaves the seed
        // across the given edge.
        for (polygonVIndex = 0; polygonVIndex < 3; polygonVIndex++) {
            int polygonVertexId = mesh.getPolygonVertexIndex(faceId,
                                      polygonVIndex);

            if (polygonVertexId == edgeV0) {
                vertexBIndex = polygonVIndex;
            } else if (polygonVertexId == edgeV1) {

            } else {
                vertexAIndex = polygonVIndex;
            }
        }

        // Counter-clockwise swaps the two start vertices, flipping winding and which edge the
        // first step crosses.
        if (!clockwise) {
            int aux = vertexAIndex;
            vertexAIndex = vertexBIndex;
            vertexBIndex = aux;
        }

        vertexA = mesh.getPolygonVertexIndex(faceId, vertexAIndex);
        normalA = mesh.getPolygonNormalIndex(faceId, vertexAIndex);
        vertexB = mesh.getPolygonVertexIndex(faceId, vertexBIndex);
        normalB = mesh.getPolygonNormalIndex(faceId, vertexBIndex);

        strip.reset(clockwise, vertexA, normalA, vertexB, normalB,
                    getFaceGroup(faceId));

        // findCompatibleNeighbor returns NONE when the walk cannot continue, which ends the loop.
        while (faceId != 0) {
            for (polygonVIndex = 0; polygonVIndex < 3; polygonVIndex++) {
                vertexOpposite = mesh.getPolygonVertexIndex(faceId,
                        polygonVIndex);

                if ((vertexOpposite != vertexA)
                    && !(vertexOpposite == vertexB)) {
                    strip.addTriangle(faceId, vertexOpposite,
                            mesh.getPolygonNormalIndex(faceId,
                                                       polygonVIndex));
                    break;
                }
            }

            // The face is marked before the next search so findCompatibleNeighbor cannot return it
            // again.
            markVisited(faceId);

            // The new vertex alternately replaces the first and second edge vertex
            int replacedVertex;
            // Even steps replace A and odd steps replace B, which keeps the strip alternating
            // sides.
            if (even) {
                replacedVertex = vertexA;
                vertexA = vertexOpposite;
            } else {
                replacedVertex = vertexB;
                vertexB = vertexOpposite;
            }
            even = !even;
            // This yields an edge id from getCornerIndex, not a face id; findCompatibleNeighbor
            // maps it to the face across it.
            nextFaceId = findFaceWithEdge(faceId, vertexA, vertexB);
            pFaceId = faceId;
            faceId = findCompatibleNeighbor(faceId, nextFaceId);

            // No neighbour across that edge: try the other edge of the
            // previous face and patch the last strip vertex accordingly
            if (faceId == NONE && strip.getCount() > 3) {
                // The replacement is undone so the other edge of the previous face can be tried,
                // only once the strip has more than three entries.
                if (!even) {
                    vertexB = replacedVertex;
                } else {
                    vertexA = replacedVertex;
                }
                nextFaceId = findFaceWithEdge(pFaceId, vertexA, vertexB);
                faceId = findCompatibleNeighbor(pFaceId, nextFaceId);
                if (faceId != NONE) {
                    // When that edge leads on, the last entry is popped, replacedVertex is
                    // inserted, and the last vertex is appended again, so the strip order matches
                    // the edge just used.
                    int lastVertex = strip.getVertexB(strip.getCount() - 1);
                    int lastNormal = strip.getVertexC(strip.getCount() - 1);
                    strip.popLast();
                    strip.addTriangle(faceId, replacedVertex,
                                      strip.getVertexC(strip.getCount() - 2));
                    strip.addTriangle(faceId, lastVertex, lastNormal);
                }
            }
        }

        return strip;
    }

    /**
     * Only a visited face changes the count, so releasing twice cannot drive visitedCount below
     * the true value.
     */
    private void release(int faceId) {
        if (isVisited(faceId)) {
            visited[faceId - 1] = false;
            visitedCount--;

            if ((faceId - 1) <= scanCursor) { scanCursor = faceId - 1; }
        }
    }

    private void releaseAll(TriangleStrip strip) {
        int faceIndex = 0;

        for (faceIndex = 0; faceIndex < strip.getCount() - 2; faceIndex++) {
            release(strip.getVertexA(faceIndex));
        }
    }

    /**
     * The guard keeps visitedCount from counting a face twice.
     */
    private void markVisited(int faceId) {
        if (!isVisited(faceId)) {
            visited[faceId - 1] = true;
            visitedCount++;
        }
    }

    private boolean isVisited(int faceId) { return visited[faceId - 1]; }

    /**
     * Scans from scanCursor for the first clear flag and returns its 1-based id, or NONE. With the
     * cursor at 3 and visited[3] clear, it returns 4 and moves the cursor to 4.
     */
    private int findNextUnvisited() {
        int faceIndex = NONE;

        for (int i = scanCursor; (faceIndex == NONE)
                                 && (i < visited.length); i++) {
            if (!visited[i]) {
                faceIndex = i + 1;
                scanCursor = i + 1;
            }
        }

        return faceIndex;
    }

    /**
     * Checks the seed's three corner edges in order and keeps the first two whose far face is
     * compatible, returning how many were kept.
     */
    private int collectNeighbors(int seed, int[] neighborIds) {
        int edge = 0;
        int neighbor = NONE;
        int count = 0;

        for (int i = 0; (count < 2) && (i < 3); i++) {
            edge = mesh.getCornerIndex(seed, i);
            neighbor = findCompatibleNeighbor(seed, edge);
            if (neighbor != NONE) {
                neighborIds[count] = edge;
                count++;
            }
        }

        // With no usable edge, corner edge 0 is still stored so fillStrip has a starting edge.
        if (count == 0) {
            neighborIds[0] = mesh.getCornerIndex(seed, 0);
        }

        return count;
    }

    /**
     * Returns the first corner edge of referenceFace whose two entity values sum to v0 + v1, or
     * NONE.
     */
    private int findFaceWithEdge(int referenceFace, int v0, int v1) {
        int neighbor = NONE;

        for (int cornerIndex = 0; cornerIndex < 3; cornerIndex++) {
            neighbor = mesh.getCornerIndex(referenceFace, cornerIndex);

            if ((mesh.getEntityCount(neighbor, 0)
                 + mesh.getEntityCount(neighbor, 1)) == (v0 + v1)) {
                break;
            } else {
                neighbor = NONE;
            }
        }

        return neighbor;
    }

    /**
     * Reads the adjacency table prepared in reset; edge ids are 1-based, hence the minus one.
     */
    private int getAdjacentFace(int edge) { return mesh.getAbsPolyFlag(edge
            - 1); }

    /**
     * Returns the id of the face across edge if that face exists, is unvisited and in the same
     * group, and either shares a material index when useNormals is set or passes the normal dot
     * test. Otherwise it returns NONE.
     */
    private int findCompatibleNeighbor(int referenceFace, int edge) {
        int faceId = NONE;

        faceId = getAdjacentFace(edge);
        if (faceId != NONE) {
            int realFaceId = mesh.getPolygonOfCorner(faceId);

            if (realFaceId == NONE) { return NONE; }

            if (isVisited(realFaceId)) { return NONE; }

            int polyGroup = getFaceGroup(referenceFace);

            if (polyGroup != getFaceGroup(realFaceId)) { return NONE; }

            if (useNormals
                && (mesh.getTopology2().getMaterialIndex(referenceFace - 1)
                    == mesh.getTopology2().getMaterialIndex(realFaceId - 1))) {
                return realFaceId;
            }

            pointA = mesh.computePolygonNormal(mesh.getPolygonOfCorner(edge),
                                               pointA);
            pointB = mesh.computePolygonNormal(mesh.getPolygonOfCorner(faceId),
                                               pointB);
            double dot = pointA.dot(pointB);

            // Degenerate normals can give NaN, and NaN compares false, so it is rejected
            // explicitly.
            if ((!Double.isNaN(dot)) && (dot > DOT_THRESHOLD)) {
                return realFaceId;
            } else {
                return NONE;
            }

        } else {
            return NONE;
        }
    }

    /**
     * Looks up a face's group. The material map under attribute key 2 takes precedence, keyed by
     * the face's material stride. Next comes the type map under key 1, keyed by face size. Then
     * the mesh attribute for a non-zero face size is used. Otherwise the group is 0. Faces join
     * only when their groups are equal.
     */
    private int getFaceGroup(int faceId) {
        Map types = null;
        Map materials = null;
        Object result = 0;
        MeshTopology topology = null;
        int materialIndex;

        if (attributes != null) {
            types = (Map) attributes.get(new Integer(1));
            materials = (Map) attributes.get(new Integer(2));
        }

        if (materials != null) {
            topology = mesh.getTopology2();
            materialIndex = topology.getMaterialIndex(faceId - 1);
            result = materials.get(
                    new Integer(topology.getStride(7, materialIndex)));
            if (result != null) { return ((Integer) result).intValue(); }
        }

        int faceSize = mesh.getFaceSize(faceId);

        if (types != null) {
            result = types.get(new Integer(faceSize));
            if (result != null) { return ((Integer) result).intValue(); }
        }

        // A face size of 0 skips the mesh attribute lookup and falls through to group 0.
        result = (faceSize != 0)
                 ? (Integer) mesh.getAttribute(faceSize)
                 : null;

        return (result != null) ? ((Integer) result).intValue() : 0;
    }
}
