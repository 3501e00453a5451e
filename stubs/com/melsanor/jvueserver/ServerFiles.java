// Stand-in for the document server: the server's files as the client browses them. File › Open
// from Server lists them through sessionGetServerFiles (RemoteFileData/RemoteFile, the served
// folder as the one folder of the server, named server://@0/<absolute path> as the client names
// server files), and Browse reads the served folder's documents through the document properties
// GUI (the columns) and CSI_ListItems (one CSI_DocID item per document, its URL relative to the
// served folder). One folder per process: the folder of the stand-in in use.
package com.melsanor.jvueserver;

import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.VueRemoteException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

class ServerFiles {

    /** How the client names the files of the server's first root. */
    static final String SERVER_PREFIX = "server://@0/";

    private static File served;

    private final File folder;

    ServerFiles(File folder) {
        this.folder = folder;
        served = folder;
    }

    /** The server name of a file of the folder. */
    static String serverName(File file) {
        return SERVER_PREFIX + file.getPath().replace(File.separatorChar, RemoteFile.SEPARATOR_CHAR);
    }

    /**
     * sessionGetServerFiles: with no files asked for, the server root holding the served folder;
     * else each file asked for, with the contents of a folder when the request loads contents.
     */
    RemoteFileData list(RemoteFileData request) throws IOException {
        RemoteFileData answer = new RemoteFileData();
        answer.copySettings(request);
        RemoteFile[] asked = request.getRemoteFiles();
        if (asked == null || asked.length == 0 || RemoteFile.getServerRoot().getPath().equals(asked[0].getPath())) {
            RemoteFile root = RemoteFile.getServerRoot();
            RemoteFile top = new RemoteFile(serverName(folder), folder, true);
            top.setDisplayName(folder.getName());
            root.setContents(new RemoteFile[] {top});
            answer.setRemoteFiles(new RemoteFile[] {root});
            return answer;
        }
        RemoteFile[] files = new RemoteFile[asked.length];
        for (int i = 0; i < asked.length; i++) {
            File file = local(asked[i].getPath());
            files[i] = new RemoteFile(asked[i].getPath(), file, true);
            if (file.equals(folder)) files[i].setDisplayName(folder.getName());
            if (file.isDirectory() && request.isLoadContents()) files[i].setContents(contents(file));
        }
        answer.setRemoteFiles(files);
        return answer;
    }

    /** The folders and files of a folder, by name; hidden ones are left out. */
    private static RemoteFile[] contents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return new RemoteFile[0];
        Arrays.sort(children);
        List<RemoteFile> found = new ArrayList<RemoteFile>();
        for (int i = 0; i < children.length; i++) {
            if (!children[i].isHidden()) found.add(new RemoteFile(serverName(children[i]), children[i], true));
        }
        return found.toArray(new RemoteFile[found.size()]);
    }

    /** The file of a server name; a file outside the served folder is refused. */
    private File local(String name) throws IOException {
        if (!name.startsWith(SERVER_PREFIX)) {
            throw new VueRemoteException("Not a server file: " + name);
        }
        File file = new File(name.substring(SERVER_PREFIX.length())).getCanonicalFile();
        if (!file.equals(folder) && !file.getPath().startsWith(folder.getPath() + File.separator)) {
            throw new VueRemoteException("File is not in the document folder " + folder + ": " + name);
        }
        if (!file.exists()) {
            throw new VueRemoteException("File not found: " + name, new java.io.FileNotFoundException(name));
        }
        return file;
    }

    /**
     * The document properties of Browse: GUI, the columns of the list (property name and width
     * in characters), and CSI_ListItems, the documents of the served folder; null for any other
     * name.
     */
    static Property browse(String name) {
        if ("GUI".equals(name)) {
            return new Property("GUI", "Browse", new Property[] {new Property("Display", new Property[] {
                    new Property(Property.CSI_DocName, "30"), new Property(Property.CSI_DocSize, "10"),
                    new Property(Property.CSI_DocDateLastModified, "20")})});
        } else if (!"CSI_ListItems".equals(name) || served == null) {
            return null;
        }
        List<String> suffixes = new ArrayList<String>(Arrays.asList(ImageIO.getReaderFileSuffixes()));
        suffixes.add("cmf");
        suffixes.add("mesh");
        File[] files = served.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        List<Property> items = new ArrayList<Property>();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            if (!files[i].isFile() || files[i].isHidden() || !suffixes.contains(suffix)) continue;
            items.add(new Property("CSI_DocID", fileName, new Property[] {
                    new Property(Property.CSI_DocName, fileName),
                    new Property(Property.CSI_DocSize, String.valueOf(files[i].length())),
                    new Property(Property.CSI_DocDateLastModified, format.format(new Date(files[i].lastModified()))),
                    new Property(Property.CSI_ItemType, Property.CSI_Document)}));
        }
        return new Property("CSI_ListItems", items.toArray(new Property[items.size()]));
    }
}
