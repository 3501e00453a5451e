// Stand-in for the document server (not in the tree, not rebuilt): the in-process server that
// vueconnection.DirectConnection loads by name for a JVUESERVER of direct://<folder>. It answers
// each ChannelRequest with one ChannelResponse: sessions and their profile, the documents of
// <folder> (raster images read with javax.imageio; vector pages passed through from ".cmf" files,
// ECAD designs from ".ecad" files and 3D models from ".mesh" files, whose display data the client
// decodes), markup files beside
// them, and the collaboration calls as a relay between the sessions of this process.
// Raster documents convert to the image formats of javax.imageio (Converter), documents pack into
// mobile packs (MobilePacks); both come back as server streams (ServerStreams). Uploads go
// to its cache (UploadCache), server browsing and Browse list the folder (ServerFiles), and its
// runtime profile gives its own name, version and build. A call it does not answer gets a VueRemoteException.
// The native GL libraries asked for by a 3D page are an archive that names none (the GL is a Java stand-in).
// The licence stays refused: sessionRevise returns no feature tables.
package com.melsanor.jvueserver;

import com.melsanor.core.BandListData;
import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DocID;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.ChannelRequestExec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

/**
 * Each request of exec is answered by call, which returns any exception as a VueRemoteException
 * result and records its error key both for the session in args[0] and under 0. invoke drops any
 * text after ';' in the method name. It then routes calls in this order: server streams, calls
 * that need no session, upload streams, a session check, session calls, and finally calls on the
 * open document named by args[1]. Object, session and document IDs all come from the one counter
 * nextId, under this instance's lock. batchExec stops and throws at the first failed result.
 */
public class JVueServer implements ChannelRequestExec {

    private static final String DEFAULT_GUI = "/com/melsanor/vueframe/resources/JVue.gui";
    /** The stand-in's own name and version, given in its runtime profile. */
    private static final String NAME = "Document server stand-in";
    private static final String VERSION = "1.0";

    private final String host;
    private final File folder;
    private long nextId = 1;

    private final Map<Long, SessionID> sessions = new HashMap<Long, SessionID>();
    private final Map<Long, String> lastErrors = new HashMap<Long, String>();
    private final Map<String, String> profile = new LinkedHashMap<String, String>();
    private final Map<Long, ServedDocument> documents = new HashMap<Long, ServedDocument>();
    private final Map<Long, ObjectID> objects = new HashMap<Long, ObjectID>();
    private final CollaborationRelay collaboration = new CollaborationRelay();
    private final ServerStreams streams = new ServerStreams();
    private final MobilePacks packs = new MobilePacks();
    private final UploadCache uploads = new UploadCache();
    private final ServerFiles serverFiles;

    /**
     * Entry point that DirectConnection calls by reflection.
     *
     * @param folder the document folder (the part of direct://folder after the scheme)
     */
    public static ChannelRequestExec initDirectServer(String folder) throws IOException {
        File dir = new File(folder == null ? "" : folder).getCanonicalFile();
        if (!dir.isDirectory()) {
            throw new VueRemoteException("Not a document folder: " + folder);
        }
        return new JVueServer(folder, dir);
    }

    JVueServer(String host, File folder) {
        this.host = host;
        this.folder = folder;
        this.serverFiles = new ServerFiles(folder);
        runtimeProfile();
    }

    public ChannelResponse[] exec(ChannelRequest[] requests) throws VueRemoteException {
        ChannelResponse[] responses = new ChannelResponse[requests.length];
        for (int i = 0; i < requests.length; i++) {
            ChannelRequest request = requests[i];
            ChannelResponse response = new ChannelResponse(request.getChannelID(), request.getRequestID());
            response.setResult(call(request.getObjectID(), request.getMethod(), request.getParameters()));
            responses[i] = response;
        }
        return responses;
    }

    /**
     * Runs one call; an error comes back as a VueRemoteException result.
     */
    private Object call(ObjectID object, String method, Object[] args) {
        try {
            return invoke(object, method, args);
        } catch (VueRemoteException ex) {
            recordError(args, ex);
            return ex;
        } catch (Exception ex) {
            VueRemoteException vre = new VueRemoteException("Server error in " + method, ex);
            recordError(args, vre);
            return vre;
        }
    }

    private Object invoke(ObjectID object, String method, Object[] args) throws Exception {
        int semicolon = method.indexOf(';');
        String name = semicolon >= 0 ? method.substring(0, semicolon) : method;

        if (streams.isStream(object) && !name.equals("batchExec")) {
            return streams.call(object, name, args);
        } else if (name.equals("init")) {
            return newObject();
        } else if (name.equals("finalize")) {
            synchronized (this) {
                if (object != null) objects.remove(object.getID());
            }
            return null;
        } else if (name.equals("batchExec")) {
            return batchExec(object, args);
        } else if (name.equals("getHost")) {
            return host;
        } else if (name.equals("serverGetState")) {
            return Boolean.TRUE;
        } else if (name.equals("sessionOpen")) {
            return sessionOpen((SessionID) arg(args, 0));
        } else if (name.equals("sessionGetState")) {
            return Boolean.valueOf(isOpen((SessionID) arg(args, 0)));
        } else if (name.equals("sessionGetLastError")) {
            return lastError((SessionID) arg(args, 0));
        }

        if (uploads.isStream(object)) {
            return uploads.streamCall(object, name, args);
        }

        SessionID session = checkSession(name, (SessionID) arg(args, 0));
        if (name.equals("sessionClose")) {
            sessionClose(session, (com.melsanor.core.UserID) arg(args, 1), (WIN_INIENTRY[]) arg(args, 2), (DocID[]) arg(args, 3));
            return null;
        } else if (name.equals("sessionRevise")) {
            // No feature tables: the stand-in makes no key, so the licensed features stay off.
            return null;
        } else if (name.equals("sessionReadProfile")) {
            return readProfile((WIN_INIENTRY[]) arg(args, 1));
        } else if (name.equals("sessionWriteProfile")) {
            writeProfile((WIN_INIENTRY[]) arg(args, 1));
            return null;
        } else if (name.equals("sessionGetUI")) {
            return sessionGetUI((String) arg(args, 1));
        } else if (name.equals("setAuthorization")) {
            // Local files need no authorization; nothing to keep.
            return null;
        } else if (name.equals("getAuthorization")) {
            // No server cookies for local files.
            return null;
        } else if (name.equals("getPartialResults") || name.equals("cancelCurrentTask")) {
            // Every call is answered at once, so no task is ever pending.
            return null;
        } else if (name.equals("sessionGetFileCacheInfo")) {
            return uploads.cacheInfo((PAN_CtlFileInfo) arg(args, 1));
        } else if (name.equals("sessionGetServerOutputStream")) {
            return uploads.open(newObject(), (PAN_CtlFileInfo) arg(args, 1));
        } else if (name.equals("sessionGetServerFiles")) {
            return serverFiles.list((RemoteFileData) arg(args, 1));
        } else if (name.startsWith("clb")) {
            return collaboration.call(name, session, args);
        } else if (name.equals("fileCreate")) {
            return fileCreate((DocID) arg(args, 1));
        } else if (name.equals("fileOpen")) {
            return fileOpen((DocID) arg(args, 1));
        } else if (name.equals("fileExists")) {
            return Boolean.valueOf(resolve((DocID) arg(args, 1)).isFile());
        } else if (name.equals("fileGetOpenGLLibrary")) {
            return openGLLibraries();
        }
        return documentCall(name, document((DocID) arg(args, 1)), args);
    }

    /**
     * The calls on an open document; args[0] is the session and args[1] the document.
     */
    private Object documentCall(String name, ServedDocument doc, Object[] args) throws Exception {
        if (name.equals("documentInfo")) {
            return doc.documentInfo();
        } else if (name.equals("fileInfo")) {
            return doc.fileInfo(doc.getPage());
        } else if (name.equals("pageInfo")) {
            return doc.pageInfo(intArg(args, 2));
        } else if (name.equals("fileRender")) {
            return doc.render((RenderOptions) arg(args, 2));
        } else if (name.equals("fileClose")) {
            synchronized (this) {
                documents.remove(doc.getDocID().getDocID());
            }
            return null;
        } else if (name.equals("fileClone")) {
            return register(doc.getDocID(), doc.getFile()).getDocID();
        } else if (doc instanceof EcadDocument && EcadDocument.answers(name)) {
            return ((EcadDocument) doc).call(name, args);
        } else if (name.equals("fileGetMetafileBandListData") && doc instanceof CmfDocument) {
            return ((CmfDocument) doc).bandLists((BandListData[]) arg(args, 2), intArg(args, 3));
        } else if (name.equals("fileGet3DTree") && doc instanceof MeshDocument) {
            return ((MeshDocument) doc).tree(intArg(args, 2));
        } else if (name.equals("fileGet3DModelData") && doc instanceof MeshDocument) {
            return ((MeshDocument) doc).modelData(intArg(args, 2), (ModelDataRequest[]) arg(args, 3));
        } else if (name.equals("fileGet3DEntityAttributes") && doc instanceof MeshDocument) {
            return ((MeshDocument) doc).entityAttributes((int[]) arg(args, 2));
        } else if (name.equals("fileGet3DMinimumDistance") && doc instanceof MeshDocument) {
            return ((MeshDocument) doc).minimumDistance(intArg(args, 2), (PAN_CtlEntityHeader[]) arg(args, 3),
                    (PAN_CtlEntityHeader[]) arg(args, 4));
        } else if (name.equals("fileGet3DCollisions") && doc instanceof MeshDocument) {
            return ((MeshDocument) doc).collisions(intArg(args, 2), (PAN_CtlEntityHeader[]) arg(args, 3),
                    (PAN_CtlEntityHeader[]) arg(args, 4), ((Number) arg(args, 5)).doubleValue());
        } else if (name.equals("fileGetBlock")) {
            // Block 0 is the drawing itself; the files of the stand-in hold no other blocks.
            return Integer.valueOf(0);
        } else if (name.equals("fileGetState")) {
            return Boolean.TRUE;
        } else if (name.equals("fileGetNumDisplayLists")) {
            return Integer.valueOf(1);
        } else if (name.equals("fileSetPage")) {
            doc.setPage(intArg(args, 2));
            return null;
        } else if (name.equals("fileSetRotate") || name.equals("fileSetFlip") || name.equals("fileSetTileMode")
                || name.equals("fileSetBaseFont")) {
            doc.setState(name.substring(7), arg(args, 2));
            return null;
        } else if (name.equals("fileGetImageEx")) {
            Object value = doc.getState("ImageEx" + arg(args, 2));
            return value != null ? value : Long.valueOf(0);
        } else if (name.equals("fileSetImageEx")) {
            doc.setState("ImageEx" + arg(args, 2), arg(args, 3));
            return null;
        } else if (name.equals("fileEnableModes") || name.equals("fileEnableOptions")) {
            doc.enable(name.substring(10), intArg(args, 2), arg(args, 3));
            return null;
        } else if (name.equals("fileGetViewportsState") && doc instanceof CmfDocument) {
            return ((CmfDocument) doc).viewports();
        } else if (name.equals("fileGetLayersState") && doc instanceof CmfDocument) {
            return ((CmfDocument) doc).layers();
        } else if (name.equals("fileSetLayersState") && doc instanceof CmfDocument) {
            ((CmfDocument) doc).setLayers((com.melsanor.core.PAN_LAYER[]) arg(args, 2));
            return null;
        } else if (name.equals("fileSetViewportsState") && doc instanceof CmfDocument) {
            ((CmfDocument) doc).setViewports((com.melsanor.core.PAN_VIEWPORT[]) arg(args, 2));
            return null;
        } else if (name.equals("fileGetStrings") && doc instanceof CmfDocument) {
            return ((CmfDocument) doc).strings();
        } else if (name.equals("fileSearch") && doc instanceof CmfDocument) {
            return ((CmfDocument) doc).search((com.melsanor.core.PAN_CtlSearchInfo) arg(args, 2));
        } else if (name.equals("fileGetResourceInfoState")) {
            return doc.resources();
        } else if (name.equals("fileSetProperty")) {
            doc.setProperty((Property) arg(args, 2));
            return null;
        } else if (name.equals("fileGetViewportsState") || name.equals("fileGetLayersState")
                || name.equals("fileGetXRefsState") || name.equals("fileGetBlocksNames")
                || name.equals("fileGetViewsNames") || name.equals("fileGetLinks")
                || name.equals("fileGetBookmarks")
                || name.equals("fileGetSpreadSheetDimensions") || name.equals("fileGetLineStyleTable")
                || name.equals("fileGet3DConfiguration")) {
            // Only vector pages hold layers; the files of the stand-in hold no views, blocks,
            // links, bookmarks, sheets or 3D configuration.
            return null;
        } else if (name.equals("fileGetConvertFormats")) {
            return Converter.formats(doc);
        } else if (name.equals("fileConvert")) {
            return streams.open(newObject(), ServerStreams.gzipped(Converter.convert(doc, (ConvertOptions) arg(args, 2))), System.currentTimeMillis());
        } else if (name.equals("fileCreatePackageFile")) {
            return streams.open(newObject(), ServerStreams.gzipped(packs.create(folder, doc)), System.currentTimeMillis());
        } else if (name.equals("fileGetPackageFile")) {
            return streams.open(newObject(), ServerStreams.gzipped(Files.readAllBytes(packs.pack(doc).toPath())), packs.pack(doc).lastModified());
        } else if (name.equals("fileSyncPackageFile")) {
            packs.sync(folder, doc);
            return null;
        } else if (name.equals("fileGetMarkupPolicy")) {
            return packs.policy(doc);
        } else if (name.equals("fileGetProperty")) {
            Object asked = arg(args, 2);
            return doc.property(asked instanceof Property ? ((Property) asked).getName() : (String) asked);
        } else if (name.equals("fileGetProperties")) {
            return doc.properties(arg(args, 2));
        } else if (name.equals("fileMarkupGetList")) {
            return doc.markups().list(Boolean.TRUE.equals(arg(args, 2)));
        } else if (name.equals("fileMarkupExists")) {
            return Boolean.valueOf(doc.markups().exists((Property) arg(args, 2)));
        } else if (name.equals("fileMarkupOpen")) {
            return doc.markups().open((Property) arg(args, 2));
        } else if (name.equals("fileMarkupSave")) {
            Property saved = doc.markups().save((Property) arg(args, 2), (byte[]) arg(args, 3));
            packs.markupSaved(doc);
            return saved;
        }
        throw new VueRemoteException("The stand-in document server does not answer " + name);
    }

    private Object[] batchExec(ObjectID object, Object[] args) throws VueRemoteException {
        Object[] results = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < results.length; i++) {
            RemoteMethod method = (RemoteMethod) args[i];
            Object result = call(object, method.getName(), method.getArguments());
            // One failed call fails the batch, so the client sees the error.
            if (result instanceof VueRemoteException) {
                throw (VueRemoteException) result;
            }
            results[i] = result;
        }
        return results;
    }

    // ---- sessions and profile

    /**
     * The archive of native GL libraries for the client's platform, in the layout that
     * util.OpenGLLibraryLoader reads (one manifest section per library). The GL of this build is a
     * Java stand-in that needs no native library, so the manifest names none.
     */
    private static byte[] openGLLibraries() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JarOutputStream(bytes, manifest).close();
        return bytes.toByteArray();
    }

    /**
     * The entries a server's configuration gives the client: the stand-in's own name, version
     * and build (its class files and their dates) in RUNTIME, and server browsing switched on.
     */
    private void runtimeProfile() {
        String build = "";
        StringBuffer files = new StringBuffer();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        try {
            URL self = JVueServer.class.getResource("JVueServer.class");
            build = format.format(new Date(self.openConnection().getLastModified()));
            File dir = "file".equals(self.getProtocol()) ? new File(self.toURI()).getParentFile() : null;
            File[] classes = dir == null ? new File[0] : dir.listFiles();
            java.util.Arrays.sort(classes);
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].getName().endsWith(".class") && classes[i].getName().indexOf('$') < 0) {
                    files.append(classes[i].getName()).append('\n').append(VERSION).append('\n')
                            .append(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(classes[i].lastModified()))).append('\n');
                }
            }
        } catch (Exception ex) {
            // No build date: the rows stay empty.
        }
        writeProfile(new WIN_INIENTRY[] {
                new WIN_INIENTRY("RUNTIME", "JVUEVERSION", VERSION),
                new WIN_INIENTRY("RUNTIME", "BUILDINFO", NAME + ": " + build),
                new WIN_INIENTRY("RUNTIME", "DLLFILEVERSIONINFO", files.toString()),
                new WIN_INIENTRY("OPTIONS", "SERVERBROWSEENABLE", "1")});
    }

    private synchronized ObjectID newObject() {
        ObjectID id = new ObjectID(nextId++);
        objects.put(id.getID(), id);
        return id;
    }

    private synchronized SessionID sessionOpen(SessionID requested) {
        if (requested != null && sessions.containsKey(requested.getSessionID())) {
            return sessions.get(requested.getSessionID());
        }
        SessionID session = new SessionID(nextId++);
        sessions.put(session.getSessionID(), session);
        return session;
    }

    private synchronized boolean isOpen(SessionID session) {
        return session != null && sessions.containsKey(session.getSessionID());
    }

    private SessionID checkSession(String method, SessionID session) throws VueRemoteException {
        if (!isOpen(session)) {
            throw new VueRemoteException("No open session for " + method);
        }
        return session;
    }

    private synchronized void sessionClose(SessionID session, com.melsanor.core.UserID user,
                                           WIN_INIENTRY[] modified, DocID[] openDocs) {
        writeProfile(modified);
        for (int i = 0; openDocs != null && i < openDocs.length; i++) {
            if (openDocs[i] != null) documents.remove(openDocs[i].getDocID());
        }
        if (user != null) collaboration.unregister(user);
        sessions.remove(session.getSessionID());
        lastErrors.remove(session.getSessionID());
    }

    private void recordError(Object[] args, VueRemoteException ex) {
        Object first = arg(args, 0);
        long id = first instanceof SessionID ? ((SessionID) first).getSessionID() : 0L;
        // The client reads the last error as one of its error keys, and shows that key's text.
        String key = ex.getCause() instanceof java.io.FileNotFoundException ? "FILE_NOTFOUND" : "FILE_ERROR";
        synchronized (this) {
            lastErrors.put(id, key);
            lastErrors.put(0L, key);
        }
    }

    private synchronized String lastError(SessionID session) {
        return lastErrors.get(session == null ? 0L : session.getSessionID());
    }

    /**
     * Returns the stored values of the given entries, one per entry in the same order, or every
     * stored entry when none are given.
     */
    private synchronized WIN_INIENTRY[] readProfile(WIN_INIENTRY[] entries) {
        if (entries == null) {
            WIN_INIENTRY[] all = new WIN_INIENTRY[profile.size()];
            int i = 0;
            for (Map.Entry<String, String> e : profile.entrySet()) {
                String[] key = e.getKey().split("\n", 2);
                all[i++] = new WIN_INIENTRY(key[0], key[1], e.getValue());
            }
            return all;
        }
        WIN_INIENTRY[] result = new WIN_INIENTRY[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String section = entries[i].getSection();
            String key = entries[i].getKey();
            result[i] = new WIN_INIENTRY(section, key, profile.get(section + "\n" + key));
        }
        return result;
    }

    private synchronized void writeProfile(WIN_INIENTRY[] entries) {
        for (int i = 0; entries != null && i < entries.length; i++) {
            WIN_INIENTRY e = entries[i];
            if (e == null || e.getSection() == null || e.getKey() == null) continue;
            if (e.getValue() == null) {
                profile.remove(e.getSection() + "\n" + e.getKey());
            } else {
                profile.put(e.getSection() + "\n" + e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The GUI definition, gzipped as the client expects: the named resource of the class path,
     * or the default frame GUI when no name is given.
     */
    private byte[] sessionGetUI(String guiFileName) throws IOException {
        String path = DEFAULT_GUI;
        if (guiFileName != null && guiFileName.trim().length() > 0) {
            path = guiFileName.startsWith("/") ? guiFileName : "/" + guiFileName;
        }
        InputStream in = JVueServer.class.getResourceAsStream(path);
        if (in == null) {
            throw new VueRemoteException("GUI definition not found: " + path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            GZIPOutputStream zip = new GZIPOutputStream(bytes);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                zip.write(buf, 0, n);
            }
            zip.close();
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    // ---- documents

    /**
     * Gives the document a server ID; the file is read by fileOpen.
     */
    private synchronized DocID fileCreate(DocID docID) throws VueRemoteException {
        if (docID == null) {
            throw new VueRemoteException("No document to create");
        }
        DocID created = new DocID(docID);
        created.setDocID(nextId++);
        return created;
    }

    private DocID fileOpen(DocID docID) throws IOException {
        if (docID == null) {
            throw new VueRemoteException("No document to open");
        }
        ServedDocument doc = register(docID, packs.unpack(resolve(docID)));
        doc.getDocID().setPackageFile(packs.isPackage(doc));
        return doc.getDocID();
    }

    private ServedDocument register(DocID docID, File file) throws IOException {
        String name = file.getName().toLowerCase();
        ServedDocument doc = name.endsWith(".ecad") ? new EcadDocument(file) : name.endsWith(".cmf") ? new CmfDocument(file)
                : name.endsWith(".mesh") ? new MeshDocument(file) : new RasterDocument(file);
        DocID opened = new DocID(docID);
        synchronized (this) {
            if (opened.isNullDocID() || documents.containsKey(opened.getDocID())) {
                opened.setDocID(nextId++);
            }
            doc.setDocID(opened);
            documents.put(opened.getDocID(), doc);
        }
        return doc;
    }

    /**
     * The file of a document: its name taken in the document folder; a path outside the folder
     * is refused.
     */
    private File resolve(DocID docID) throws IOException {
        String name = docID == null ? null : docID.getRemoteName();
        if (name == null || name.trim().length() == 0) {
            throw new VueRemoteException("No file name given");
        }
        if (name.startsWith(UploadCache.UPLOAD_PREFIX)) {
            File copy = uploads.file(name);
            if (!copy.isFile()) {
                throw new VueRemoteException("File not uploaded: " + name, new java.io.FileNotFoundException(name));
            }
            return copy;
        } else if (name.startsWith(ServerFiles.SERVER_PREFIX)) {
            name = name.substring(ServerFiles.SERVER_PREFIX.length());
        }
        File file;
        if (name.startsWith("file:")) {
            try {
                file = new File(new URI(name));
            } catch (Exception ex) {
                throw new VueRemoteException("Bad file URL: " + name, ex);
            }
        } else {
            file = new File(name);
            if (!file.isAbsolute()) file = new File(folder, name);
        }
        file = file.getCanonicalFile();
        if (!file.getPath().startsWith(folder.getPath() + File.separator)) {
            throw new VueRemoteException("File is not in the document folder " + folder + ": " + name);
        }
        if (!file.isFile()) {
            throw new VueRemoteException("File not found: " + name, new java.io.FileNotFoundException(name));
        }
        return file;
    }

    private synchronized ServedDocument document(DocID docID) throws VueRemoteException {
        ServedDocument doc = docID == null ? null : documents.get(docID.getDocID());
        if (doc == null) {
            throw new VueRemoteException("Document is not open: " + docID);
        }
        return doc;
    }

    // ---- arguments

    private static Object arg(Object[] args, int i) {
        return args != null && i < args.length ? args[i] : null;
    }

    private static int intArg(Object[] args, int i) throws VueRemoteException {
        Object value = arg(args, i);
        if (!(value instanceof Number)) {
            throw new VueRemoteException("Missing number argument " + i);
        }
        return ((Number) value).intValue();
    }
}
