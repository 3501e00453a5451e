/*
 * Lets a remote file chooser browse a document management tree. Each directory listing is fetched
 * as a "CSI_ListItems" property through the injected PropertyLoader, and the returned child
 * properties become RemoteFile entries hung under the parent. Paths are looked up first in the
 * shared RemoteFileData cache. The first type-description request triggers a one-time attribute
 * load and then copies the cached parent's attributes onto the file's own parent objects.
 */
package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.util.Messages;

import java.io.File;

class DmsRemoteFileSystem extends RemoteFileSystemView {

    /**
     * Source of the listing properties used by loadChildren.
     */
    private PropertyLoader propertyLoader;

    /**
     * Constructs a <code>DmsRemoteFileSystem</code> object.
     *
     * @param	data	the data that should be viewed
     */
    public DmsRemoteFileSystem(RemoteFileData data, PropertyLoader propertyLoader) {
        super(data);
        this.propertyLoader = propertyLoader;
    }

	
    /**
     * Each child property becomes a RemoteFile named by the property's value and linked back to
     * the parent. The parent always gets an array, empty when the listing or its children are
     * null, so three child properties give three entries and none gives zero.
     */
    static RemoteFile buildChildFiles(RemoteFile parent, Property listItem) {
        RemoteFile [] files = null;
        Property [] children;

        if (listItem != null) {
            children = listItem.getChildren();
            if (children != null) {
                files = new RemoteFile[children.length];
                for (int i=0; i<children.length; i++) {
                    RemoteFile child = new RemoteFile(children[i]
                                                      .getValue(), children[i]);
                    child.setParentFile(parent);
                    files[i] = child;
                }
            }
        }
        if (files==null) {
            files = new RemoteFile[0];
        }
                
        parent.setContents(files);

        return parent;
    }
	
    protected RemoteFile[] loadChildren(RemoteFile parent) {
        RemoteFile[] files=null;

        try {
            String id;
            // The root path "DMS" is sent with a null id; any other directory sends its own path
            // as the id.
            if (parent.getPath().equals("DMS"))  { //$NON-NLS-1$
                id = null;
            }
            else {
                id = parent.getPath();
            }

            Property req = new Property("CSI_ListItems", id, null); //$NON-NLS-1$
            Property prop = propertyLoader.loadProperty(req);
            buildChildFiles(parent,prop);
            files = (RemoteFile[])parent.listFiles();
        }
        catch (Exception ex) {
            // On any exception the error is reported and null is returned in place of the child
            // list.
            Messages.error("Failed to get DMS files", ex); //$NON-NLS-1$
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
        
        // Backslashes become forward slashes so both separator styles hit the same cache entry.
        path = path.replace('\\', '/');
        file = getData().getFile(path);
        if (file==null) {
            // Paths not in the cache get a new RemoteFile that is not added to the cache.
            file = new RemoteFile(path);
        }

        return file;
    }

    public String getSystemTypeDescription(File file) {
        // The flag is set before loading, so attributes are loaded only on the first call after
        // the flag is cleared.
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
                    // Children are paired by index only when both lists exist and have equal
                    // length; with 4 and 4 entries each child i copies from cached child i, with 4
                    // and 3 none is copied.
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
        // Only RemoteFile instances that report isDMS belong to this view.
        return (f instanceof RemoteFile) && ((RemoteFile)f).isDMS();
    }

  
}
