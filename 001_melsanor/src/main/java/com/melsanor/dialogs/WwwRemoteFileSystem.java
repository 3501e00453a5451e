package com.melsanor.dialogs;

import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;

import java.io.File;

/**
 * View for web files; nothing is ever listed from the server.
 */
public class WwwRemoteFileSystem extends RemoteFileSystemView {

    /**
     * Constructs a <code>WwwRemoteFileSystem</code> object.
     * 
     * @param data
     *            the data that should be viewed
     */
    public WwwRemoteFileSystem(RemoteFileData data) {
        super(data);
    }

    /**
     * Load the children fo the specified file.
     * 
     * @param parent
     *            the parent directory
     */
    protected RemoteFile[] loadChildren(RemoteFile parent) {
        // Always null, because web locations cannot be listed.
        return null;
    }

    /**
     * Returns the child of the given directory whose name matches the given
     * name ignoring case. If there is none, a file for the joined path is
     * returned.
     * 
     * @param parent
     *            The parent directory
     * @param name
     *            The child name
     * @return the matching child or a file for the joined path
     */
    public File createFileObject(File parent, String name) {
        // A null listing skips the search and goes straight to the joined path.
        File[] files = parent.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (name.equalsIgnoreCase(files[i].getName()))
                return files[i];
        }

        return createFileObject(parent.getPath() + RemoteFile.getSeparatorChar() + name);
    }

    /**
     * Return a File object for the given path string.
     * 
     * @param path
     *            a String representing a pathname.
     * @return the file corrisponding to the given path name
     */
    public File createFileObject(String path) {
        RemoteFile file = null;

        path = path.replace('\\', '/');
        file = getData().getFile(path);
        if (file == null) {
            file = new RemoteFile(path);
        }

        return file;
    }

    public boolean isFileSystem(File f) {
        return (f instanceof RemoteFile) && ((RemoteFile) f).isWWW();
    }

}
