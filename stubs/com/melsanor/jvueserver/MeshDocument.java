// Stand-in for the document server: a 3D page passed through from a ".mesh" file, whose display data
// the client decodes itself (model.Vue3DModel, jvue3d.common.GeometryReleaser, geom3d.mesh). The
// file holds one or more CSI_MESH streams one after another, one per body, each exactly as the
// client's mesh reader reads it (signature, format, version, features, bounding box, ... ;
// big-endian, or after one byte-order magic 0x5A 0xA5 for little-endian / 0xA5 0x5A for
// big-endian at the start of the file). The file is read with the client's own mesh reader.
// The model tree (fileGet3DTree) is the model, named after the file, with one part per stream
// holding its body (body n has entity and geometry id n, its part entity id count + n; both are
// named "<file name without extension> n"), each with its mesh's bounding box; the entity
// definitions PART and BODY have the name as attribute.
// fileGet3DModelData sends a body's stream as its geometry record, and its measures (area,
// volume, centre of gravity, inertia tensor, box) computed from its triangles for the property
// requests. fileGet3DEntityAttributes gives each body's name, fileGet3DMinimumDistance the two
// closest points of two sets of parts or bodies, fileGet3DCollisions the pairs that touch or
// cross (no farther apart than the tolerance), all computed from the bodies' triangles as the file holds
// them (the client's view transforms, e.g. explode, are not applied). CSI_MESH holds no units,
// so the page's units are 65535 (none: the client takes its default file units). Streams go
// gzipped, in the mesh file's byte order.
package com.melsanor.jvueserver;

import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.mesh.MeshFactory;
import com.melsanor.io.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

class MeshDocument extends ServedDocument {

    /** Page hint of a 3D page: the client streams it with Streaming3DLoader. */
    private static final int HINT_3D = 0x400;
    private static final int FLAG_HAS_BBOX = 32;
    /** Units code of a file that gives none. */
    private static final int NO_UNITS = 65535;

    /** The stream of each body; body n (entity and geometry id n) is at n - 1. */
    private final List<byte[]> streams = new ArrayList<byte[]>();
    private final List<MeshEntity> meshes = new ArrayList<MeshEntity>();
    private final boolean littleEndian;
    private final PAN_CtlRange bounds = new PAN_CtlRange();

    MeshDocument(File file) throws IOException {
        super(file);
        byte[] data = Files.readAllBytes(file.toPath());
        boolean magic = data.length >= 2 && (((data[0] & 0xFF) == 0x5A && (data[1] & 0xFF) == 0xA5)
                || ((data[0] & 0xFF) == 0xA5 && (data[1] & 0xFF) == 0x5A));
        littleEndian = magic && (data[0] & 0xFF) == 0x5A;
        int start = magic ? 2 : 0;
        ConvertedInputStream in = new ConvertedInputStream(
                new ByteArrayInputStream(data, start, data.length - start), littleEndian);
        for (long at = 0; start + at < data.length; at = in.getFilePointer()) {
            MeshEntity reader = new MeshFactory().createMesh(meshes.size() + 1);
            if (!reader.readFrom(in)) {
                throw new VueRemoteException("Not a CSI_MESH stream: " + file.getName());
            }
            PAN_CtlRange box = reader.getBoundsOf(null);
            if (box == null) {
                throw new VueRemoteException("A mesh of " + file.getName() + " has no bounding box");
            }
            bounds.add(box.min.x, box.min.y, box.min.z).add(box.max.x, box.max.y, box.max.z);
            meshes.add(reader);
            streams.add(Arrays.copyOfRange(data, start + (int) at, start + (int) in.getFilePointer()));
        }
        if (meshes.isEmpty()) {
            throw new VueRemoteException("Not a CSI_MESH stream: " + file.getName());
        }
    }

    int pageCount() {
        return 1;
    }

    void describePage(PAN_CtlFileInfo info, int page) {
        info.setDescription("CSI_MESH 3D model");
        info.setType(2);
        info.setHints(HINT_3D);
        info.setPageSize(new PAN_CtlRange(bounds));
        info.setDefaultExtents(new PAN_CtlRange(bounds));
        info.setTightExtents(new PAN_CtlRange(bounds));
        info.setCoordinates(new PAN_CtlRange(bounds));
        info.setDimensions(new PAN_CtlDimensions(bounds.width(), bounds.height()));
        info.setColorDepth((short) 24);
        info.setNumDisplayLists(1);
        info.getInsertion().units = NO_UNITS;
    }

    /**
     * fileGet3DTree: the entity definitions of a part and a body (their name), the model with one
     * part per stream holding its body, sheet and mesh logic (none), entity attributes (none:
     * fetched one by one).
     */
    byte[] tree(int page) throws IOException {
        checkPage(page);
        Out out = new Out(littleEndian);
        out.ints(2);
        for (String type : new String[] {"PART", "BODY"}) {
            // the name attribute: public, displayable, searchable, in the bill of materials
            out.string(type).bytes(type.equals("PART") ? 3 : 4).ints(1);
            out.string("NAME").shorts(1).bytes(12).shorts(0x0F).string("Name");
        }
        entity(out, 1, 0, 0, bounds, getFile().getName());
        out.ints(meshes.size());
        for (int id = 1; id <= meshes.size(); id++) {
            PAN_CtlRange box = mesh(id).getBoundsOf(null);
            entity(out, 3, meshes.size() + id, 0, box, name(id));
            out.ints(1);
            entity(out, 4, id, id, box, name(id));
            out.ints(0);
        }
        out.bytes(-1, -1);
        out.ints(0);
        return out.gzip();
    }

    /** The name of body n and of its part: the file name without extension, then n. */
    private String name(int id) {
        String name = getFile().getName();
        return name.substring(0, name.lastIndexOf('.')) + " " + (id > meshes.size() ? id - meshes.size() : id);
    }

    private MeshEntity mesh(int id) throws VueRemoteException {
        if (id < 1 || id > meshes.size()) {
            throw new VueRemoteException("No body " + id + " in " + getFile().getName());
        }
        return meshes.get(id - 1);
    }

    /** One entity header: flags, ids, type, layer, bounding box, transforms, colour, name, no modifiers. */
    private void entity(Out out, int type, int id, int geometryId, PAN_CtlRange box, String name) {
        out.shorts(FLAG_HAS_BBOX).bytes(0);
        out.ints(id, geometryId, 0, type, 0).bytes(0, 0).ints(0);
        out.doubles(box.min.x, box.min.y, box.min.z, box.max.x, box.max.y, box.max.z);
        for (int m = 0; m < 2; m++) {
            out.doubles(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1).ints(0);
        }
        out.ints(-1);
        out.bytes(1).string(name).ints(0);
        out.ints(0);
    }

    /**
     * fileGet3DModelData: for each request (the group's flags, and its geometry's id as dimension)
     * the body's whole stream for geometry (flags 1, 8) and point (2) requests, and its measures
     * for property (4) requests; all requests are processed.
     */
    ModelDataResponse modelData(int page, ModelDataRequest[] requests) throws IOException {
        checkPage(page);
        Out out = new Out(littleEndian);
        for (int i = 0; requests != null && i < requests.length; i++) {
            int id = requests[i].getDimension();
            int flags = requests[i].getGroupID();
            MeshEntity mesh = mesh(id);
            byte[] stream = streams.get(id - 1);
            if ((flags & 9) != 0) {
                out.ints(0, id).bytes(1).ints(stream.length).raw(stream).ints(-1);
            }
            if ((flags & 2) != 0) {
                out.ints(0, id).bytes(2).ints(stream.length).raw(stream).ints(-1);
            }
            if ((flags & 4) != 0) {
                byte[] measures = measures(mesh);
                out.ints(0, id).bytes(4).ints(measures.length).raw(measures).ints(-1);
            }
        }
        out.ints(-1);
        return new ModelDataResponse(out.gzip(), requests == null ? 0 : requests.length);
    }

    /**
     * A body's measures as the client's mesh measure reads them: area, volume, centre of
     * gravity, inertia tensor, their flags, the box (half sizes, centre, axes); no face or edge
     * tables.
     */
    private byte[] measures(MeshEntity mesh) {
        double[] m = MeshGeometry.massProperties(MeshGeometry.triangles(mesh));
        PAN_CtlRange box = mesh.getBoundsOf(null);
        Out out = new Out(littleEndian);
        out.ints(0).bytes(1).doubles(m).shorts(1 | 4 | 8 | 64);
        out.doubles(box.width() / 2, Math.abs(box.height()) / 2, (box.max.z - box.min.z) / 2);
        out.doubles((box.min.x + box.max.x) / 2, (box.min.y + box.max.y) / 2, (box.min.z + box.max.z) / 2);
        out.doubles(1, 0, 0, 0, 1, 0, 0, 0, 1).bytes(0);
        byte[] bytes = out.bytes.toByteArray();
        return Arrays.copyOfRange(bytes, 2, bytes.length);
    }

    /**
     * fileGet3DEntityAttributes: for each asked entity its id and the attributes the file gives
     * it: a part's or body's name; none for the model.
     */
    byte[] entityAttributes(int[] ids) throws IOException {
        Out out = new Out(littleEndian);
        out.ints(ids == null ? 0 : ids.length);
        for (int i = 0; ids != null && i < ids.length; i++) {
            out.ints(ids[i]);
            if (ids[i] >= 1 && ids[i] <= 2 * meshes.size()) {
                out.shorts(1).string("NAME").bytes(12).string(name(ids[i]));
            } else {
                out.shorts(0);
            }
        }
        return out.bytes.toByteArray();
    }

    /**
     * fileGet3DMinimumDistance: the two closest points of the bodies of the first set and those
     * of the second; null when a set holds no body.
     */
    PAN_CtlMinimumDistance minimumDistance(int page, PAN_CtlEntityHeader[] first, PAN_CtlEntityHeader[] second)
            throws VueRemoteException {
        checkPage(page);
        PAN_CtlMinimumDistance best = null;
        for (int a : entities(first)) {
            for (int b : entities(second)) {
                PAN_CtlMinimumDistance d = distance(a, b);
                if (d != null && (best == null || d.getDistance() < best.getDistance())) best = d;
            }
        }
        return best;
    }

    /**
     * fileGet3DCollisions: each pair of a part or body of the first set and one of the second
     * (every pair of the first set when the second is empty) that are no farther apart than the
     * tolerance, with the points where they meet.
     */
    Vec3DCollision[] collisions(int page, PAN_CtlEntityHeader[] first, PAN_CtlEntityHeader[] second,
                                double tolerance) throws VueRemoteException {
        checkPage(page);
        boolean within = second == null || second.length == 0;
        int[] set1 = entities(first), set2 = within ? set1 : entities(second);
        List<Vec3DCollision> found = new ArrayList<Vec3DCollision>();
        for (int i = 0; i < set1.length; i++) {
            for (int j = within ? i + 1 : 0; j < set2.length; j++) {
                PAN_CtlMinimumDistance d = distance(set1[i], set2[j]);
                if (d != null && d.getDistance() <= Math.max(tolerance, 0) + 1e-9) {
                    found.add(new Vec3DCollision(d, null, null, null));
                }
            }
        }
        return found.toArray(new Vec3DCollision[found.size()]);
    }

    /** The closest points of the bodies of two entities (part or body); null for one body. */
    private PAN_CtlMinimumDistance distance(int a, int b) throws VueRemoteException {
        int bodyA = a > meshes.size() ? a - meshes.size() : a, bodyB = b > meshes.size() ? b - meshes.size() : b;
        if (bodyA == bodyB) return null;
        double[] d = MeshGeometry.closestPoints(MeshGeometry.triangles(mesh(bodyA)), MeshGeometry.triangles(mesh(bodyB)));
        return new PAN_CtlMinimumDistance(d[0], new PAN_CtlEntityHeader(a, -1, a == bodyA ? 4 : 3),
                new PAN_CtlPoint(d[1], d[2], d[3]), new PAN_CtlEntityHeader(b, -1, b == bodyB ? 4 : 3),
                new PAN_CtlPoint(d[4], d[5], d[6]));
    }

    /** The parts and bodies that the headers name; the model stands for all its parts. */
    private int[] entities(PAN_CtlEntityHeader[] headers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; headers != null && i < headers.length; i++) {
            int id = headers[i].getID();
            for (int e = 1; e <= 2 * meshes.size(); e++) {
                if ((id == e || (id == 0 && e > meshes.size())) && !ids.contains(e)) ids.add(e);
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
        return result;
    }

    /** Writes a stream that the client opens with its byte-order magic. */
    private static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final ByteOrder order;

        Out(boolean littleEndian) {
            order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            if (littleEndian) {
                bytes(0x5A, 0xA5);
            } else {
                bytes(0xA5, 0x5A);
            }
        }

        private Out put(ByteBuffer b) {
            bytes.write(b.array(), 0, b.capacity());
            return this;
        }

        Out bytes(int... values) {
            for (int v : values) bytes.write(v);
            return this;
        }

        Out string(String text) {
            byte[] data = text.getBytes();
            return ints(data.length).raw(data);
        }

        Out raw(byte[] data) {
            bytes.write(data, 0, data.length);
            return this;
        }

        Out shorts(int... values) {
            ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(order);
            for (int v : values) b.putShort((short) v);
            return put(b);
        }

        Out ints(int... values) {
            ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(order);
            for (int v : values) b.putInt(v);
            return put(b);
        }

        Out doubles(double... values) {
            ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(order);
            for (double v : values) b.putDouble(v);
            return put(b);
        }

        byte[] gzip() throws IOException {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(zipped);
            bytes.writeTo(zip);
            zip.close();
            return zipped.toByteArray();
        }
    }
}
