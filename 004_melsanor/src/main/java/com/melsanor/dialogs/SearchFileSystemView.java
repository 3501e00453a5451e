/*
 * DMS search view whose root holds numbered folders of search results. The root's listing comes
 * from its own contents and is never passed to the superclass; other folders use the
 * DMSFileSystemView listing. createSearchResult adds a folder under the root through
 * applyProperties and then applies the search properties to it, and a counter per sub-view numbers
 * those folders.
 */
package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;

import java.io.File;

class SearchFileSystemView extends DMSFileSystemView {
    /**
     * One counter per sub-view, indexed by getActiveSubView; the constructor therefore needs a
     * non-null subViews array.
     */
    private int[] searchCounts;

    public SearchFileSystemView(RemoteFileData[] subViews, RemoteFileData data, DmsViewListener listener) {
        super(subViews, data, listener);
        searchCounts = new int[subViews.length];
    }

    @Override
    protected String getIconPath() {
        return "/com/melsanor/vueframe/images/N94_search_DMS_file_16x16.png";
    }

    @Override
    protected RemoteFile[] listRemoteFiles(RemoteFile file) {
        // If the root has no contents yet it gets an empty array, so listing it returns zero files
        // instead of null.
        if (file.equals(getRoot())) {
            if (file.listFiles() == null) {
                file.setContents(new RemoteFile[0]);
            }
            RemoteFile[] subFiles = (RemoteFile[]) file.listFiles();
            return subFiles;
        } else {
            return super.listRemoteFiles(file);
        }
    }

    @Override
    public boolean isFileSystem(File f) {
        return (f instanceof RemoteFile) && ((RemoteFile) f).isDMS() &&
                f.getPath().startsWith("DMS:search//");
    }

    private Property createSearchResultFolder() {
        // The active sub-view's counter is incremented before use, so the first folder is "Search
        // Results 1" and the next "Search Results 2". The active data must be one of the
        // sub-views, because getActiveSubView gives -1 otherwise and -1 is not a valid index.
        String name = "Search Results " + ++searchCounts[getActiveSubView()];
        Property[] props = new Property[] {
                new Property("CSI_ItemType", "CSI_Folder"),
                new Property("CSI_DocName", name)
        };
        Property id = new Property("CSI_DocID", name, props);
        return id;
    }

    public RemoteFile createSearchResult(Property[] props) {
        // Null or empty properties create no folder and return null.
        if (props == null || props.length == 0) {
            return null;
        }
        Property id = createSearchResultFolder();
        applyProperties(getRoot(), new Property[] {
                id
        });
        RemoteFile[] files = (RemoteFile[]) getRoot().listFiles();
        // The new folder is taken as the last entry of the root's listing once the folder property
        // has been applied.
        RemoteFile folder = files[files.length-1];
        applyProperties(folder, props);
        return folder;
    }

    @Override
    protected String getViewName() {
        return "Search";
    }

    @Override
    protected String getNotAllowedMessageKey() {
        return "DMS_SEARCH_NOT_ALLOWED";
    }

    @Override
    protected String getAllowSearchKey() {
        return "CSI_AllowSearch";
    }
}
