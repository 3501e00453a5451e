// Stand-in for the document server: its cache of uploaded files. The client names a local file
// upload://<user><path>, asks sessionGetFileCacheInfo whether the server holds a copy (the same
// size and date), and when it does not, writes the file as gzip members to the remote output
// stream that sessionGetServerOutputStream gives (write, flush, close on the stream's object).
// The copy is kept, unpacked, in a folder of this process under the system's temporary folder,
// under the file's own name, and a document named upload://... is read from it.
package com.melsanor.jvueserver;

import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.VueRemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

class UploadCache {

    static final String UPLOAD_PREFIX = "upload://";

    private File cache;
    private final Map<Long, Upload> streams = new HashMap<Long, Upload>();

    /** One upload under way: its file info, and the packed bytes received so far. */
    private static final class Upload {
        final PAN_CtlFileInfo info;
        final File packed;
        final OutputStream out;

        Upload(PAN_CtlFileInfo info, File packed) throws IOException {
            this.info = info;
            this.packed = packed;
            this.out = new FileOutputStream(packed);
        }
    }

    /** The cached copy of an upload name: a folder per name, the file under its own name. */
    synchronized File file(String uploadName) throws IOException {
        if (cache == null) {
            cache = Files.createTempDirectory("jvueserver-uploads").toFile();
            cache.deleteOnExit();
        }
        String base = uploadName.substring(Math.max(uploadName.lastIndexOf('/'), uploadName.lastIndexOf('\\')) + 1);
        File dir = new File(cache, Integer.toHexString(uploadName.hashCode()));
        return new File(dir, base.length() > 0 ? base : "upload");
    }

    /**
     * sessionGetFileCacheInfo: the info of the cached copy when it has the size and date of the
     * file described, else null (the client then uploads it).
     */
    PAN_CtlFileInfo cacheInfo(PAN_CtlFileInfo asked) throws IOException {
        File copy = file(asked.getFileName());
        if (!copy.isFile() || copy.length() != asked.getFileSize() || copy.lastModified() != asked.getDate()) {
            return null;
        }
        PAN_CtlFileInfo info = new PAN_CtlFileInfo();
        info.setFileName(asked.getFileName());
        info.setDocName(copy.getName());
        info.setDate(copy.lastModified());
        info.setFileSize((int) Math.min(Integer.MAX_VALUE, copy.length()));
        return info;
    }

    /** sessionGetServerOutputStream: the stream the upload of the described file is written to. */
    synchronized ObjectID open(ObjectID stream, PAN_CtlFileInfo info) throws IOException {
        File copy = file(info.getFileName());
        copy.getParentFile().mkdirs();
        // Removed at exit after the copy in it (files registered later are removed first).
        copy.getParentFile().deleteOnExit();
        streams.put(stream.getID(), new Upload(info, new File(copy.getPath() + ".gz")));
        return stream;
    }

    synchronized boolean isStream(ObjectID object) {
        return object != null && streams.containsKey(object.getID());
    }

    /**
     * The calls on an upload stream: write (bytes, or bytes with offset and length, or one
     * byte), flush, and close, which unpacks the received members into the cached copy and
     * gives it the file's date.
     */
    Object streamCall(ObjectID object, String name, Object[] args) throws IOException {
        Upload upload;
        synchronized (this) {
            upload = streams.get(object.getID());
            if (name.equals("close")) streams.remove(object.getID());
        }
        if (name.equals("write") && args.length == 3) {
            upload.out.write((byte[]) args[0], ((Number) args[1]).intValue(), ((Number) args[2]).intValue());
        } else if (name.equals("write") && args[0] instanceof byte[]) {
            upload.out.write((byte[]) args[0]);
        } else if (name.equals("write")) {
            upload.out.write(((Number) args[0]).intValue());
        } else if (name.equals("flush")) {
            upload.out.flush();
        } else if (name.equals("close")) {
            upload.out.close();
            File copy = file(upload.info.getFileName());
            // An empty file arrives as no member at all.
            InputStream in = upload.packed.length() == 0 ? new java.io.ByteArrayInputStream(new byte[0])
                    : new GZIPInputStream(new FileInputStream(upload.packed));
            try {
                Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
                upload.packed.delete();
            }
            copy.setLastModified(upload.info.getDate());
            copy.deleteOnExit();
        } else {
            throw new VueRemoteException("The stand-in's upload stream does not answer " + name);
        }
        return null;
    }
}
