// Stand-in for the document server: the server input streams that a call hands back as an ObjectID
// (a converted file, a mobile pack). The client reads one through vueconnection.RemoteInputStream,
// whose calls ("length", "available", "read", "readBytes", "readAllAndClose", "skip", "mark",
// "reset", "markSupported", "getLastModified", "close", "finalize") come with the stream's ObjectID
// and no session; "readBytes" answers null at the end, as ServerInputStream expects.
package com.melsanor.jvueserver;

import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class ServerStreams {

    private static class Stream extends ByteArrayInputStream {
        final long lastModified;

        Stream(byte[] data, long lastModified) {
            super(data);
            this.lastModified = lastModified;
        }

        long length() {
            return count;
        }
    }

    private final Map<Long, Stream> streams = new HashMap<Long, Stream>();

    /** The bytes gzipped, as the client reads a converted file or a pack. */
    static byte[] gzipped(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(bytes);
        zip.write(data);
        zip.close();
        return bytes.toByteArray();
    }

    /** Keeps the bytes as the stream of the given object and returns the object. */
    synchronized ObjectID open(ObjectID id, byte[] data, long lastModified) {
        streams.put(id.getID(), new Stream(data, lastModified));
        return id;
    }

    synchronized boolean isStream(ObjectID id) {
        return id != null && streams.containsKey(id.getID());
    }

    /** One call of RemoteInputStream on the stream of the object. */
    synchronized Object call(ObjectID id, String name, Object[] args) throws VueRemoteException {
        Stream in = streams.get(id.getID());
        if (name.equals("finalize") || name.equals("close")) {
            if (name.equals("finalize")) streams.remove(id.getID());
            return null;
        } else if (name.equals("length")) {
            return Long.valueOf(in.length());
        } else if (name.equals("available")) {
            return Integer.valueOf(in.available());
        } else if (name.equals("read")) {
            return Integer.valueOf(in.read());
        } else if (name.equals("readBytes")) {
            int n = Math.min(((Number) args[0]).intValue(), in.available());
            if (n <= 0) return null;
            byte[] bytes = new byte[n];
            in.read(bytes, 0, n);
            return bytes;
        } else if (name.equals("readAllAndClose")) {
            return in.readAllBytes();
        } else if (name.equals("skip")) {
            return Long.valueOf(in.skip(((Number) args[0]).longValue()));
        } else if (name.equals("mark")) {
            in.mark(((Number) args[0]).intValue());
            return null;
        } else if (name.equals("reset")) {
            in.reset();
            return null;
        } else if (name.equals("markSupported")) {
            return Boolean.TRUE;
        } else if (name.equals("getLastModified")) {
            return Long.valueOf(in.lastModified);
        }
        throw new VueRemoteException("A server stream does not answer " + name);
    }
}
