// Stand-in for the document server: a 3D page passed through from a ".mesh" file, whose display data
// the client decodes itself (model.Vue3DModel, jvue3d.common.GeometryReleaser, geom3d.mesh). The
// file holds one CSI_MESH stream exactly as the client's mesh reader reads it (signature, format,
// version, features, bounding box, ... ; big-endian, or after a byte-order magic 0x5A 0xA5 for
// little-endian / 0xA5 0x5A for big-endian). The file is read with the client's own mesh reader.
// The model tree (fileGet3DTree) is the model with one body that carries the mesh: the model is named
// after the file and both take the mesh's bounding box. fileGet3DModelData sends the mesh stream as
// the body's geometry record. Streams go gzipped, in the mesh file's byte order.
package com.melsanor.jvueserver;

import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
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
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

class MeshDocument extends ServedDocument {

    /** The id of the one body's geometry: the group id of its data requests. */
    private static final int GEOMETRY_ID = 1;
    /** Page hint of a 3D page: the client streams it with Streaming3DLoader. */
    private static final int HINT_3D = 0x400;
    private static final int FLAG_HAS_BBOX = 32;

    private final byte[] mesh;
    private final boolean littleEndian;
    private final PAN_CtlRange bounds;

    MeshDocument(File file) throws IOException {
        super(file);
        byte[] data = Files.readAllBytes(file.toPath());
        boolean magic = data.length >= 2 && (((data[0] & 0xFF) == 0x5A && (data[1] & 0xFF) == 0xA5)
                || ((data[0] & 0xFF) == 0xA5 && (data[1] & 0xFF) == 0x5A));
        littleEndian = magic && (data[0] & 0xFF) == 0x5A;
        mesh = magic ? Arrays.copyOfRange(data, 2, data.length) : data;
        MeshEntity reader = new MeshFactory().createMesh(GEOMETRY_ID);
        if (!reader.readFrom(new ConvertedInputStream(new ByteArrayInputStream(mesh), littleEndian))) {
            throw new VueRemoteException("Not a CSI_MESH stream: " + file.getName());
        }
        bounds = reader.getBoundsOf(null);
        if (bounds == null) {
            throw new VueRemoteException("The mesh of " + file.getName() + " has no bounding box");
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
    }

    /**
     * fileGet3DTree: entity definitions (none), the model with its one body, sheet and mesh logic
     * (none), entity attributes (none).
     */
    byte[] tree(int page) throws IOException {
        checkPage(page);
        Out out = new Out(littleEndian);
        out.ints(0);
        entity(out, 1, 0, 0, getFile().getName());
        out.ints(1);
        entity(out, 4, GEOMETRY_ID, GEOMETRY_ID, null);
        out.ints(0);
        out.bytes(-1, -1);
        out.ints(0);
        return out.gzip();
    }

    /** One entity header: flags, ids, type, layer, bounding box, transforms, colour, name, no modifiers. */
    private void entity(Out out, int type, int id, int geometryId, String name) {
        out.shorts(FLAG_HAS_BBOX).bytes(0);
        out.ints(id, geometryId, 0, type, 0).bytes(0, 0).ints(0);
        out.doubles(bounds.min.x, bounds.min.y, bounds.min.z, bounds.max.x, bounds.max.y, bounds.max.z);
        for (int m = 0; m < 2; m++) {
            out.doubles(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1).ints(0);
        }
        out.ints(-1);
        if (name == null) {
            out.bytes(0);
        } else {
            byte[] text = name.getBytes();
            out.bytes(1).ints(text.length).raw(text).ints(0);
        }
        out.ints(0);
    }

    /**
     * fileGet3DModelData: the whole mesh for each request of the body's geometry; all requests are
     * processed.
     */
    ModelDataResponse modelData(int page, ModelDataRequest[] requests) throws IOException {
        checkPage(page);
        Out out = new Out(littleEndian);
        for (int i = 0; requests != null && i < requests.length; i++) {
            if (requests[i].getGroupID() != GEOMETRY_ID) {
                throw new VueRemoteException("No geometry " + requests[i].getGroupID() + " in " + getFile().getName());
            }
            out.ints(0, GEOMETRY_ID).bytes(1).ints(mesh.length).raw(mesh).ints(-1);
        }
        out.ints(-1);
        return new ModelDataResponse(out.gzip(), requests == null ? 0 : requests.length);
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
