/*
 * Writes two documents in the client's own formats into a temporary folder, serves that folder to
 * one shared VueBean, and checks that the client decodes them. The vector page is built
 * little-endian with the nested Bytes writer and opened through the bean; its bands are loaded on
 * the test thread before extents are read. The mesh is built big-endian with DataOutputStream and
 * opened through its own DocumentControl on the bean's server control; its gzip-compressed tree
 * and model data are read back field by field. A third, cut-short page checks that opening fails
 * with a remote error naming the file.
 */
package com.melsanor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsanor.core.DocID;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.mesh.MeshFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.vuebean.ServedBean;
import com.melsanor.vuebean.VueBean;

import java.awt.Panel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the documents whose display data the stand-in document server passes through from files
 * already in the client's format: a ".cmf" vector page (palette head, then two bands in the layout
 * of cmf.VectorPageLoadTest) through a VueBean, whose EnhancedCmfPage loads and decodes the bands;
 * a ".mesh" CSI_MESH stream (the tetrahedron of geom3d.mesh.MeshSectionPickTest) through
 * DocumentControl, whose model tree and model data the client's readers take.
 */
public class PassThroughDocumentTest {

    /**
     * Sets bit 24 above entity number 77, giving 16777293; the entity-extents test expects this id
     * to resolve to the records the page marks with 77.
     */
    private static final int ENTITY = (1 << 24) | 77;

    /**
     * A class rule keeps one folder for every test, so the files written in connect stay on disk
     * until all tests have run.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static and shared by all tests, so each test opens its document on the same connection.
     */
    private static VueBean bean;

    @BeforeClass
    public static void connect() throws Exception {
        // All three files are written before the bean connects to the folder, so each test finds
        // its document already there.
        Files.write(new File(folder.getRoot(), "page.cmf").toPath(), cmfPage());
        Files.write(new File(folder.getRoot(), "tetra.mesh").toPath(), tetrahedron());
        // Starts with the same two marker bytes as the good page but stops after seven more bytes.
        Files.write(new File(folder.getRoot(), "bad.cmf").toPath(), new byte[] {0x5A, (byte) 0xA5, 0, 0, 0, 0, 1, 2, 3});

        bean = new VueBean("AUTO");
        // The folder's path is what the bean's server serves, so DocIDs below name files relative
        // to it.
        ServedBean.connect(bean, new Panel(), folder.getRoot().getPath());
    }

    @AfterClass
    public static void close() throws Exception {
        // Ends the connection that connect opened, once after the last test.
        ServedBean.close(bean);
    }

    /** Little-endian writer. */
    private static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of each int, so 0xA5 is written as
         * one byte.
         */
        Bytes raw(int... values) {
            for (int v : values) out.write(v);
            return this;
        }

        Bytes ints(int... values) {
            // Each int takes four bytes, low byte first: ints(1) writes 01 00 00 00.
            ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
            for (int v : values) b.putInt(v);
            out.write(b.array(), 0, b.capacity());
            return this;
        }

        Bytes doubles(double... values) {
            ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
            for (double v : values) b.putDouble(v);
            out.write(b.array(), 0, b.capacity());
            return this;
        }

        /**
         * Writes nine bytes: a zero int, the size int and one flag byte; each caller's size equals
         * the bytes it writes after the header, e.g. 1 + 4 * 8 = 33 for a flag byte and four
         * doubles.
         */
        Bytes header(int size, int flags) {
            return ints(0, size).raw(flags);
        }
    }

    /**
     * Palette head (two entries), band 0 (record state 0; a line, entity 77 with a line, a
     * triangle) and band 1 (one line (200,300)-(250,310) drawn with record state 0).
     */
    private static byte[] cmfPage() {
        Bytes b = new Bytes();
        // A count of 2 followed by exactly two colour ints.
        b.raw(0x5A, 0xA5).ints(2, 0xFFFFFF, 0x0000FF);
        // band 0
        b.raw(0x5A, 0xA5);
        b.ints(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        b.ints(0x0000FF, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0);
        // The record count must match the five header calls that follow, or the bands after it
        // would be read from the wrong offset.
        b.ints(5);
        b.header(33, 0x20).raw(0x03).doubles(10, 20, 110, 70);
        b.header(8, 28).ints(1, 77);
        // The 0, 0, 5, 5 written here are the only values that give x 0, and the max of 5 the
        // entity-extents test expects.
        b.header(17, 0).raw(0x00).ints(0, 0, 5, 5);
        b.header(8, 29).ints(1, 77);
        // Size 77 is 4 for the point count, 9 * 8 for three x,y,z points and 1 trailing byte.
        b.header(77, 1).ints(3).doubles(50, -10, 0, 120, 40, 0, 60, 90, 0).raw(1);
        // Every band ends with these two zero ints, as band 1 does too.
        b.ints(0, 0);
        // band 1
        b.raw(0x5A, 0xA5);
        b.ints(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Band 1 holds one record, so its count is 1.
        b.ints(1);
        b.header(33, 0x20).raw(0x03).doubles(200, 300, 250, 310);
        b.ints(0, 0);
        return b.out.toByteArray();
    }

    /** The tetrahedron (0,0,0) (1,0,0) (0,1,0) (0,0,1) as a CSI_MESH stream (big-endian). */
    private static byte[] tetrahedron() throws IOException {
        // sqrt(1/3) makes (s,s,s) a unit normal: 3 * (1/3) = 1.
        float s = (float) Math.sqrt(1.0 / 3.0);
        float[][] vertices = { {0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1} };
        int[][] triangles = { {0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3} };
        float[][] normals = { {0, 0, -1}, {0, -1, 0}, {-1, 0, 0}, {s, s, s} };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes big-endian, unlike the page's little-endian Bytes writer.
        out.writeBytes("CSI_MESH");
        out.writeByte(2);
        out.writeInt(10);
        out.writeInt(0);
        // Six floats spanning (0,0,0) to (1,1,1), the extent of the four vertices.
        for (float f : new float[] {0, 0, 0, 1, 1, 1}) out.writeFloat(f);
        out.writeInt(4);
        out.writeInt(4);
        out.writeInt(4);
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(4);
        for (float[] v : vertices) for (float c : v) out.writeFloat(c);
        out.writeInt(4);
        for (int[] t : triangles) for (int i : t) out.writeInt(i);
        // Writes three ints per triangle, each equal to that triangle's index 0 to 3.
        for (int p = 0; p < 4; p++) for (int i = 0; i < 3; i++) out.writeInt(p);
        out.writeInt(4);
        for (float[] n : normals) for (float c : n) out.writeFloat(c);
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    public void vectorPageBandsAreDecodedByTheClient() throws Exception {
        // setFile returns true only once the document opened, so later calls can rely on a current
        // page.
        assertTrue(bean.setFile(new DocID("page.cmf")));
        PAN_CtlFileInfo info = bean.getFileInfo();
        assertEquals("Vector", info.getTypeString());
        PAN_CtlRange size = info.getPageSize();
        assertEquals(250.0, size.width(), 0.0);
        // Only the height's magnitude is checked, so the test holds whatever sign the page range
        // gives y.
        assertEquals(320.0, Math.abs(size.height()), 0.0);

        Page page = bean.getDocument().getCurrentPage();
        assertTrue(page.getModel() instanceof EnhancedCmfPage);
        EnhancedCmfPage model = (EnhancedCmfPage) page.getModel();
        assertTrue(model.hasEnhancedCmf());
        // load the bands the way a page load does, on this thread
        page.scheduleLoad(false);

        // The maximum spans both bands: min x 0 from the 0,0,5,5 record, min y -10 from triangle
        // vertex (50,-10), max x 250 and max y 310 from band 1's line (200,300)-(250,310).
        PAN_CtlRange range = model.computeMaxExtents();
        assertNotNull(range);
        assertEquals(0, range.min.x, 0);
        assertEquals(-10, range.min.y, 0);
        assertEquals(250, range.max.x, 0);
        assertEquals(310, range.max.y, 0);
        // One extent comes back per id asked for; the entity's 0,0,5,5 record gives its max of
        // 5,5.
        PAN_CtlRange[] extents = model.computeEntityExtents(new int[] {ENTITY});
        assertEquals(5, extents[0].max.x, 0);
        assertEquals(5, extents[0].max.y, 0);
    }

    @Test
    public void brokenBandStreamGivesRemoteError() throws Exception {
        try {
            // Opening through DocumentControl directly, not setFile, lets the remote exception
            // reach the test instead of being reported as false.
            new DocumentControl(bean.getServerControl(), new DocID("bad.cmf"), null, null, null, false, null);
            fail("opened a broken band stream");
        } catch (VueRemoteException expected) {
            // The message must name the file, checked by substring so any surrounding text may
            // change.
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("bad.cmf") >= 0);
        }
    }

    private static ConvertedInputStream gunzip(byte[] data) throws IOException {
        // Each blob the document returns is gzip-compressed; the reader wraps the decompressed
        // bytes for readInt, readShort and the like.
        return new ConvertedInputStream(new GZIPInputStream(new ByteArrayInputStream(data)), true, true);
    }

    @Test
    public void meshTreeAndDataAreReadByTheClientReaders() throws Exception {
        // A separate DocumentControl on the bean's server control, closed in finally, so the
        // bean's own document stays untouched.
        DocumentControl doc = new DocumentControl(bean.getServerControl(), new DocID("tetra.mesh"), null, null, null, false, null);
        try {
            assertEquals(2, doc.documentInfo().getType());
            assertTrue((doc.pageInfo(1, null).getHints() & 0x400) != 0);

            // tree: the entity definitions (PART and BODY, a name each), then the model (type 1)
            ConvertedInputStream tree = gunzip(doc.fileGet3DTree(1, 0));
            assertEquals(2, tree.readInt());
            for (int d = 0; d < 2; d++) {
                // Each definition is walked by length prefix: skip the name length plus 1, expect
                // a 1, skip a length plus 5, then skip one more length-prefixed field.
                tree.skip(tree.readInt() + 1);
                assertEquals(1, tree.readInt());
                tree.skip(tree.readInt() + 5);
                tree.skip(tree.readInt());
            }
            // After both definitions the first model field must read 32 as a short.
            assertEquals(32, tree.readShort());
            tree.readBoolean();
            tree.readInt();
            tree.readInt();
            tree.readInt();
            assertEquals(1, tree.readInt());

            ModelDataResponse response = doc.fileGet3DModelData(1,
                    new ModelDataRequest[] {new ModelDataRequest((byte) 1, 1, 4, 0)}, true, true, (byte) 12);
            assertEquals(1, response.getNumProcessedRequests());
            ConvertedInputStream data = gunzip(response.getModelData());
            assertEquals(0, data.readInt());
            assertEquals(1, data.readInt());
            // Three header fields come before the mesh; the fourth int is read only to move past
            // it.
            assertEquals(1, data.readByte());
            data.readInt();
            MeshEntity mesh = new MeshFactory().createMesh(1);
            // The mesh reads itself from the same stream, leaving it right after its last byte.
            assertTrue(mesh.readFrom(data));
            assertEquals(4, mesh.getVertexCount());
            // Two -1 ints follow the mesh, then read() must return -1, proving nothing else was
            // sent.
            assertEquals(-1, data.readInt());
            assertEquals(-1, data.readInt());
            assertFalse(data.read() >= 0);
        } finally {
            // Closing in finally releases the document even when an assertion above fails.
            doc.fileClose();
        }
    }
}
