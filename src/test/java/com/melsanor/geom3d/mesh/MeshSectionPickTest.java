/*
 * Writes small meshes byte by byte in the layouts the mesh readers take, reads them into meshes
 * from MeshFactory and checks the counts, plane sections and ray picks that come out. A unit
 * tetrahedron serves the sections and picks because its cross sections and face hits have exact
 * answers. A progressive stream with one vertex split checks that a mesh with more faces than
 * vertices loads. The last tests build an EdgeLoop, a MeshArc and a ResHistory directly and check
 * one result each.
 */
package com.melsanor.geom3d.mesh;

import static org.junit.Assert.*;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.MeshSlicer;
import com.melsanor.geom3d.RayHit;
import com.melsanor.io.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Reads a tetrahedron (0,0,0) (1,0,0) (0,1,0) (0,0,1) written in the progressive mesh layout
 * (format 2, version 10, no normal compression, no topology), then sections and picks it.
 */
public class MeshSectionPickTest {

    /**
     * Corners of the unit tetrahedron; triangle i below has normal i.
     */
    private static final float[][] VERTICES = { {0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1} };
    /**
     * Corners are ordered so each face's normal points outward: face 0, (0,0,0) (0,1,0) (1,0,0),
     * has edge vectors (0,1,0) and (1,0,0), whose cross product is (0,0,-1), matching NORMALS[0].
     */
    private static final int[][] TRIANGLES = { {0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3} };
    /**
     * 1/sqrt(3), about 0.577, makes (S,S,S) the unit normal of the slanted face x + y + z = 1.
     */
    private static final float S = (float) Math.sqrt(1.0 / 3.0);
    private static final float[][] NORMALS = { {0, 0, -1}, {0, -1, 0}, {-1, 0, 0}, {S, S, S} };

    /**
     * Every value is written big-endian by DataOutputStream in the order the reader expects, so a
     * change in the order or number of fields shifts all that follow.
     */
    private static byte[] tetrahedronStream() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("CSI_MESH");          // signature
        out.writeByte(2);                    // format: ProgressiveMeshReader
        out.writeInt(10);                    // version
        out.writeInt(0);                     // features
        for (float f : new float[] {0, 0, 0, 1, 1, 1}) {
            out.writeFloat(f);               // bounding box
        }
        out.writeInt(VERTICES.length);       // vertex capacity
        out.writeInt(TRIANGLES.length);      // polygon capacity
        out.writeInt(NORMALS.length);        // normal capacity
        out.writeByte(0);                    // normals not compressed
        out.writeInt(0);                     // no attributes
        out.writeByte(0);                    // no topology
        out.writeInt(0);
        // Vertices, then triangles, are each written as a count followed by their components.
        out.writeInt(VERTICES.length);
        for (float[] v : VERTICES) {
            for (float c : v) {
                out.writeFloat(c);
            }
        }
        out.writeInt(TRIANGLES.length);
        for (int[] t : TRIANGLES) {
            for (int i : t) {
                out.writeInt(i);
            }
        }
        // Normals are listed one per face in face order, so each corner's normal index is its face
        // index.
        for (int p = 0; p < TRIANGLES.length; p++) {
            for (int i = 0; i < 3; i++) {
                out.writeInt(p);             // each corner uses its face normal
            }
        }
        out.writeInt(NORMALS.length);
        for (float[] n : NORMALS) {
            for (float c : n) {
                out.writeFloat(c);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * The tetrahedron in the progressive layout (format 1, uncompressed), then one vertex split:
     * vertex 4 at (0.4, 0.4, 0.4) splits from vertex 3, face 3 takes it in place of vertex 3 and two
     * faces are added, 5 vertices and 6 faces in all.
     */
    private static byte[] progressiveStream() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("CSI_MESH");
        out.writeByte(1);                    // format: ProgressiveMeshReader2
        out.writeInt(10);
        out.writeInt(0);
        for (float f : new float[] {0, 0, 0, 1, 1, 1}) {
            out.writeFloat(f);
        }
        // The totals describe the mesh after the split, while the base data below still holds 4
        // vertices, 4 triangles and 4 normals.
        for (int i : new int[] {5, 6, 4}) {
            out.writeInt(i);                 // vertex, polygon and normal totals
        }
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        for (int i : new int[] {0, 4, 0, 5, 0, 3}) {
            out.writeInt(i);                 // loaded counts and totals less one
        }
        out.writeByte('I');
        out.writeInt(4);                     // compression header: none
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(VERTICES.length);
        for (float[] v : VERTICES) {
            for (float c : v) {
                out.writeFloat(c);
            }
        }
        out.writeInt(0);
        out.writeByte('M');
        out.writeInt(TRIANGLES.length);
        for (int[] t : TRIANGLES) {
            for (int i : t) {
                out.writeInt(i);
            }
        }
        out.writeByte(0);
        for (int p = 0; p < TRIANGLES.length; p++) {
            for (int i = 0; i < 3; i++) {
                out.writeInt(p);
            }
        }
        out.writeInt(NORMALS.length);
        for (float[] n : NORMALS) {
            for (float c : n) {
                out.writeFloat(c);
            }
        }
        // The split's new vertex, (0.4, 0.4, 0.4), is written as three floats before its index
        // list.
        out.writeByte(8);                    // vertex split
        for (int i = 0; i < 3; i++) {
            out.writeFloat(0.4f);
        }
        for (int i : new int[] {3, 1, 3, 2, 2, 3, 4, 3, 1, 4, 3, 3, 3, 3, 3, 3, 0}) {
            out.writeInt(i);                 // neighbour, changed face, new faces, their normals
        }
        out.writeByte('F');
        out.flush();
        return bytes.toByteArray();
    }

    private static MeshEntity readTetrahedron() throws IOException {
        MeshEntity mesh = new MeshFactory().createMesh(0);
        assertTrue(mesh.readFrom(new ConvertedInputStream(new ByteArrayInputStream(tetrahedronStream()), false)));
        // getVertexCount is expected to equal the triangle count, 4 here; the progressive test
        // tells the two apart, expecting 6 from getVertexCount and 5 from getCount.
        assertEquals(TRIANGLES.length, mesh.getVertexCount());
        return mesh;
    }

    @Test
    public void progressiveSplitWithMoreFacesThanVerticesReads() throws IOException {
        MeshEntity mesh = new MeshFactory().createMesh(0);
        assertTrue(mesh.readFrom(new ConvertedInputStream(new ByteArrayInputStream(progressiveStream()), false)));
        // After the split, getCount is expected to give the 5 vertices, getVertexCount the 6
        // faces, and the face count from getCounts to stay 0.
        assertEquals(5, mesh.getCount());
        assertEquals(6, mesh.getVertexCount());
        assertEquals(0, mesh.getCounts().getFaceCount());
    }

    @Test
    public void sectionAtHalfHeightIsTriangle() throws IOException {
        MeshEntity mesh = readTetrahedron();
        // The plane through (0, 0, 0.5) with normal (0, 0, 1) cuts the three edges from the apex
        // (0,0,1) at their midpoints, (0,0,0.5), (0.5,0,0.5) and (0,0.5,0.5).
        MeshSlicer section = mesh.getPlaneRange(
            new PAN_CtlPlane(new PAN_CtlPoint(0, 0, 0.5), new PAN_CtlPoint(0, 0, 1)));
        assertNotNull(section);
        assertEquals(3, section.getSliceCount());
        PAN_CtlPoint a = new PAN_CtlPoint();
        PAN_CtlPoint b = new PAN_CtlPoint();
        double length = 0;
        // Slices are numbered from 1, not 0.
        for (int i = 1; i <= 3; i++) {
            section.fillSlice(i, a, b);
            assertEquals(0.5, a.z, 1e-6);
            assertEquals(0.5, b.z, 1e-6);
            assertTrue(a.x >= -1e-6 && a.y >= -1e-6 && a.x + a.y <= 0.5 + 1e-6);
            // The sides are 0.5, 0.5 and sqrt(0.5), about 0.707, so the lengths add up to about
            // 1.707.
            length += a.offset(b).norm();
        }
        // triangle (0,0) (0.5,0) (0,0.5) in the plane z = 0.5
        assertEquals(1.0 + Math.sqrt(0.5), length, 1e-6);
    }

    @Test
    public void rayPicksSlantedFaceThenBottom() throws IOException {
        MeshEntity mesh = readTetrahedron();
        List hits = new ArrayList();
        // Straight down from (0.2, 0.2, 2), the ray meets the slanted face at z = 1 - 0.2 - 0.2 =
        // 0.6, parameter 2 - 0.6 = 1.4, and the bottom at z = 0, parameter 2; with a unit
        // direction the parameter is the distance travelled.
        assertTrue(mesh.intersect(new PAN_CtlPoint(0.2, 0.2, 2), new PAN_CtlPoint(0, 0, -1), 1e-6, hits, null));
        assertEquals(2, hits.size());
        RayHit first = (RayHit) hits.get(0);
        RayHit second = (RayHit) hits.get(1);
        // The order of the hits is not relied on, so the two are sorted by parameter first.
        if (first.getParameter() > second.getParameter()) {
            RayHit swap = first;
            first = second;
            second = swap;
        }
        assertEquals(1.4, first.getParameter(), 1e-6);
        assertEquals(0.6, first.getIntersectionPoint().z, 1e-6);
        assertEquals(0.2, first.getIntersectionPoint().x, 1e-6);
        assertEquals(2.0, second.getParameter(), 1e-6);
        assertEquals(0.0, second.getIntersectionPoint().z, 1e-6);
    }

    @Test
    public void slantedRayPassingBesideSectionEdgeIsNoHit() throws IOException {
        MeshSlicer section = readTetrahedron().getPlaneRange(
            new PAN_CtlPlane(new PAN_CtlPoint(0, 0, 0.5), new PAN_CtlPoint(0, 0, 1)));
        // at 30 degrees to the edge y = 0, passing 0.02 beside it
        List hits = new ArrayList();
        // The direction (sqrt(0.75), 0, 0.5) has length 1 and rises 30 degrees from the x axis;
        // the ray keeps y = 0.02, so its distance to the edge y = 0, z = 0.5 is sqrt(0.02^2 +
        // (0.5t)^2), never under 0.02, twice the 0.01 tolerance.
        section.intersect(new PAN_CtlPoint(0.25, 0.02, 0.5),
            new PAN_CtlPoint(Math.sqrt(0.75), 0, 0.5), 0.01, hits, null);
        assertEquals(0, hits.size());
    }

    @Test
    public void rayFromInsideHitsOnlyFaceAhead() throws IOException {
        List hits = new ArrayList();
        // The start (0.2, 0.2, 0.1) is inside, since 0.2 + 0.2 + 0.1 = 0.5 < 1; going up, the ray
        // meets the slanted face at z = 0.6, parameter 0.5, and the bottom face behind the start
        // is not reported.
        readTetrahedron().intersect(new PAN_CtlPoint(0.2, 0.2, 0.1), new PAN_CtlPoint(0, 0, 1), 1e-6, hits, null);
        assertEquals(1, hits.size());
        assertEquals(0.5, ((RayHit) hits.get(0)).getParameter(), 1e-6);
    }

    @Test
    public void sectionLoopStartsWithItsDefaultAttribute() {
        // The test expects the last argument, 5, to fill the first two attribute entries, and the
        // loop to give a count of 1 for index 1.
        EdgeLoop loop = new EdgeLoop(null, 1, false, 0L, 2, false, 0L, 5);
        assertEquals(5, EdgeLoop.getAttributeArray(loop)[0]);
        assertEquals(5, EdgeLoop.getAttributeArray(loop)[1]);
        assertEquals(1, EdgeLoop.getCount(loop, 1));
    }

    @Test
    public void ellipticArcPointUsesMinorRadius() {
        // Radius 2 with ratio 0.5 gives a minor radius of 1, so the point at 90 degrees, along the
        // minor axis, is expected at (0, 1) rather than (0, 2).
        MeshArc arc = new MeshArc(new MeshTopology(null), 1);
        arc.setCenter(new PAN_CtlPoint(0, 0, 0));
        arc.normal = new PAN_CtlPoint(0, 0, 1);
        arc.setMajorAxis(new PAN_CtlPoint(2, 0, 0));
        arc.setMinorAxis(new PAN_CtlPoint(0, 1, 0));
        arc.setRadius(2);
        arc.setRatio(0.5);
        arc.setAngle(0, 0);
        PAN_CtlPoint p = arc.pointAtAngle(null, Math.PI / 2);
        assertEquals(0.0, p.x, 1e-9);
        assertEquals(1.0, p.y, 1e-9);
    }

    /**
     * Builds a SplitRecord whose second part has the given count and an index array of that
     * length, so each record's getElementCount tells it apart from the others.
     */
    private static SplitRecord split(int kills) {
        SplitRecord record = new SplitRecord(null);
        record.setSecond(kills, new int[kills]);
        return record;
    }

    @Test
    public void splitHistoryKeepsRecordsWhenGrown() {
        // The history is grown once by one slot and once by two after a record is already in it;
        // either way the earlier record must still report 2 and the new one 3.
        ResHistory history = new ResHistory(null);
        history.reserve(1);
        history.addElement(split(2));
        history.reserve(2);
        history.addElement(split(3));
        assertEquals(2, history.getElementCount(0));
        assertEquals(3, history.getElementCount(1));

        history = new ResHistory(null);
        history.reserve(1);
        history.addElement(split(2));
        history.reserve(3);
        history.addElement(split(3));
        assertEquals(2, history.getElementCount(0));
        assertEquals(3, history.getElementCount(1));
    }
}
