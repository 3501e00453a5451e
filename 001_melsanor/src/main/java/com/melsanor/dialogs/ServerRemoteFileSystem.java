/*
 * Lets a remote file chooser browse files on a server reached through ServerControl. Every fetch
 * builds a RemoteFileData request that copies the shared data's settings and sends it with
 * getServerFiles, and each response is merged back into the shared data. The first child load
 * fetches the root and marks it loaded; later loads ask only for the given parent. Attributes are
 * loaded once, on the first type-description request, before each call returns the type text for
 * the file's type id.
 */
package com.melsanor.dialogs;

import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.ServerControl;

import java.io.File;

class ServerRemoteFileSystem extends RemoteFileSystemView {

    /**
     * Connection used for every server request in this view.
     */
    private ServerControl serverControl;

    /**
     * Constructs a <code>ServerRemoteFileSystem</code> object.
     *
     * @param	data	the data that should be viewed
     */
    public ServerRemoteFileSystem(RemoteFileData data, ServerControl serverControl) {
        super(data);
        this.serverControl = serverControl;
    }
	
    /**
     * Load the children fo the specified file.
     *
     * @param    parent   the parent directory
     */
    protected RemoteFile[] loadChildren(RemoteFile parent) {
        RemoteFile[] files=null;

        try {
            RemoteFileData request = new RemoteFileData();
            request.copySettings(getData());
            // Until the root is loaded the request carries only the copied settings, so the first
            // call fetches the root; after that it names the parent directory.
            if (request.isRootLoaded()) {
                request.setRemoteFiles(new RemoteFile[] { parent });
            }
            RemoteFileData response = serverControl.getServerFiles(request);
            getData().merge(response);
            // The parent's contents are taken from the children of the first file in the response,
            // then parent links are set up on them.
            parent.setContents((RemoteFile[])response.getRemoteFiles()[0].listFiles());
            parent.setupParents();
            if (!getData().isRootLoaded()) {
                getData().setRootLoaded(true);
            }
            files = (RemoteFile[])parent.listFiles();
        }
        catch (VueRemoteException ex) {
            Messages.error("Failed to get server files", ex); //$NON-NLS-1$
        }

        return files;
    }

    /**
     * Return a File object for the given path string.
     *
     * @param    path    a String representing a pathname.
     */
    public File createFileObject(String path) {
        RemoteFile file=null;
        
        path = path.replace('\\', '/');
        file = getData().getFile(path);
        // A path missing from the cache is queried on the server only when it is absolute;
        // relative paths stay as a local RemoteFile.
        if (file==null) {
            file = new RemoteFile(path);
            if (file.isAbsolute()) {
                try {
                    RemoteFileData request = new RemoteFileData();
                    request.copySettings(getData());
                    // Contents are not requested, so the server returns just the file entry, which
                    // replaces the local object.
                    request.setLoadContents(false);
                    request.setRemoteFiles(new RemoteFile[] { file });
                    RemoteFileData response = serverControl.getServerFiles(request);
                    file = response.getRemoteFiles()[0];
                }
                catch (VueRemoteException ex) {
                    Messages.error("Failed to get server files", ex); //$NON-NLS-1$
                }
            }
        }

        return file;
    }

    public String getSystemTypeDescription(File file) {
        // The attribute load runs once, guarded by the shared flag set before the load.
        if (!getData().isLoadAttributes()) {
            getData().setLoadAttributes(true);
            loadAttributes(new RemoteFile(file.getPath()));

            RemoteFile parentFile = getData().getFile(file.getParent());
            if (parentFile!=null) {
                RemoteFile tmpFile = (RemoteFile)file.getParentFile();
                if (tmpFile!=null) {
                    tmpFile.setParentFile((RemoteFile)parentFile.getParentFile());
                    tmpFile.copyAttributes(parentFile);
                    RemoteFile[] l1 = (RemoteFile[])parentFile.listFiles();
                    RemoteFile[] l2 = (RemoteFile[])tmpFile.listFiles();
                    // Attributes are copied index by index only when both child lists exist and
                    // have the same length.
                    if (l1!=null && l2!=null && l1.length==l2.length) {
                        for (int i=0; i<l1.length; i++) {
                            l2[i].copyAttributes(l1[i]);
                        }
                    }
                }
            }
        }

        if (file instanceof RemoteFile) {
            return getData().getTypeDescription(((RemoteFile)file).getTypeID());
        }
        return null;
    }

    public boolean isFileSystem(File f) {
        String path = (f!=null) ? f.getPath() : null;
        // Matches paths that begin with "server" ignoring case, so "Server/docs" is true and a
        // null file is false.
        return (path!=null && path.toLowerCase().startsWith("server")); //$NON-NLS-1$
    }

    protected void loadAttributes(RemoteFile file) {
        try {
            RemoteFileData request = new RemoteFileData();
            request.copySettings(getData());
            // The request is sent with the root flag cleared so it names only the given file.
            request.setRootLoaded(false);
            RemoteFile[] oldFiles = new RemoteFile[] { file };
            request.setRemoteFiles(oldFiles);
            RemoteFileData response = serverControl.getServerFiles(request);
            getData().merge(response);
            RemoteFile[] newFiles = response.getRemoteFiles(); 
            newFiles[0].setupParents();
            // The shared data's file list is replaced by the response's files after their parent
            // links are set up.
            getData().setRemoteFiles(newFiles);
        }
        catch (VueRemoteException ex) {
            Messages.error("Failed to get server files", ex); //$NON-NLS-1$
        }
    }

  
}
