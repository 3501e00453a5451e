/*
 * Adapts one RemoteFileData, or several that can be switched between as sub-views, to the
 * CFileSystemView interface used by the file chooser. The root is the first remote file of the
 * active data, and the home and default directories both return it. Files are resolved through the
 * data's registry or the parent folder's listing so existing RemoteFile instances are reused, and
 * a new RemoteFile is made only when no match exists. Subclasses supply how a folder's contents
 * are fetched, the root icon path and which files count as file-system files.
 */
package com.melsanor.dialogs;

import com.melsanor.core.AvImageIcon;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.filechooser.CFileSystemView;

import java.io.File;
import java.io.IOException;

/**
 * Basic file system view over {@link RemoteFileData}.
 */
abstract class RemoteFileSystemView implements CFileSystemView {

    private RemoteFileData data;
    /**
     * Null when built with the single-data constructor; in that case the sub-view methods report
     * no sub-views.
     */
    private RemoteFileData[] subViews;
    private CFileChooser fileChooser;

    /**
     * Only stored and returned here; the setter casts, so it accepts only CIcon instances.
     */
    private CIcon shortcutIcon = null;

    public RemoteFileSystemView(RemoteFileData data) {
        this.data = data;
        subViews = null;
    }

    public RemoteFileSystemView(RemoteFileData[] subViews, RemoteFileData data) {
        this.subViews = subViews;
        this.data = data;
    }

    protected RemoteFileData getData() {
        return data;
    }

    public void setFileChooser(CFileChooser fileChooser) {
        this.fileChooser = fileChooser;
    }

    protected CFileChooser getFileChooser() {
        return fileChooser;
    }

    /**
     * Recomputed on each call, so switching the active sub-view changes the root.
     */
    protected RemoteFile getRoot() {
        return data.getRemoteFiles()[0];
    }

    public File[] getRoots() {
        File[] roots = new File[1];
        roots[0] = getRoot();
        return roots;
    }

    public String getSystemDisplayName(File f) {
        return f.getName();
    }

    /**
     * A RemoteFile that already has a listing returns it directly; otherwise the subclass fetches
     * the contents. A plain File is first converted to a RemoteFile by path, and useFileHiding is
     * not consulted.
     */
    public File[] getFiles(File f, boolean useFileHiding) {
        RemoteFile remoteFile;
        if (f instanceof RemoteFile) {
            File[] files = f.listFiles();
            if (files != null) {
                return files;
            }
            remoteFile = (RemoteFile) f;
        } else {
            remoteFile = new RemoteFile(f.getPath());
        }
        return listRemoteFiles(remoteFile);
    }

    protected abstract RemoteFile[] listRemoteFiles(RemoteFile remoteFile);

    public File getParentDirectory(File dir) {
        if (dir == null) {
            return null;
        }
        File parent = dir.getParentFile();
        // A parent that is not a loaded RemoteFile is looked up again by path, so the caller gets
        // the instance registered in the data when one exists.
        if (parent != null && (!(parent instanceof RemoteFile) || !((RemoteFile) parent).isLoaded())) {
            return createFileObject(parent.getPath());
        }
        return parent;
    }

    public boolean isParent(File folder, File file) {
        return folder.equals(file.getParentFile());
    }

    public boolean isRoot(File f) {
        return f.equals(getRoot());
    }

    public File getHomeDirectory() {
        return getRoot();
    }

    public File getDefaultDirectory() {
        return getRoot();
    }

    /**
     * Resolves a child by name, preferring existing objects: the chooser's selected file, then a
     * case-insensitive match in dir's listing, then a registry lookup or new object by the joined
     * path. setFileChooser must have been called before this runs with a non-null dir.
     */
    public File createFileObject(File dir, String filename) {
        // Drops one trailing slash, so "docs/" and "docs" resolve alike.
        if (filename.endsWith("\\") || filename.endsWith("/")) {
            filename = filename.substring(0, filename.length() - 1);
        }

        String dirname = "";
        if (dir != null) {
            dirname = dir.getPath() + RemoteFile.getSeparatorChar();
            // dirname is fixed before this step, so the joined path keeps the original text, while
            // the lookups below use the ancestor two getParentFile steps above dir, or dir itself
            // if either step is null.
            if (dir.getPath().endsWith("..")) {
                File p = dir.getParentFile();
                if (p != null) {
                    p = p.getParentFile();
                    if (p != null) {
                        dir = p;
                    }
                }
            }
            // A ".." entry stands for dir's parent: it takes that parent's listing as its contents
            // and that parent's own parent as its parent.
            if (filename.equals("..")) {
                File p = dir.getParentFile();
                if (p != null) {
                    RemoteFile file = new RemoteFile(dirname + filename, p, true);
                    file.setParentFile((RemoteFile) p.getParentFile());
                    file.setContents((RemoteFile[])p.listFiles());
                    return file;
                }
            }
            // When the typed name matches the selected file, case ignored, that same object is
            // returned rather than an equal copy.
            File ff = getFileChooser().getSelectedFile();
            if (ff != null && dir.equals(ff.getParentFile()) &&
                filename.equalsIgnoreCase(ff.getName())) {
                return ff;
            }
            File[] contents = dir.listFiles();
            for (int i=0; contents != null && i < contents.length; i++) {
                if (filename.equalsIgnoreCase(contents[i].getName())) {
                    return contents[i];
                }
            }
        }
        return createFileObject(dirname + filename);
    }

    public File createFileObject(String path) {
        // Backslashes become forward slashes before the registry lookup, so "a\b" and "a/b" find
        // the same entry.
        path = path.replace('\\', '/');
        RemoteFile rf = data.getFile(path);
        if (rf == null) {
            rf = new RemoteFile(path);
            if (rf.isAbsolute()) {
            }
        }
        return rf;
    }

    protected abstract String getIconPath();

    public Object getSystemIcon(File f) {
        if (f.equals(getRoot())) {
            return IconCache.loadIcon(getIconPath());
        }
        if (f instanceof RemoteFile) {
            // Icons are looked up by the file's icon ID. An AvImageIcon is unwrapped to its image
            // icon, other results are returned as they are, and a non-remote file gets null.
            Object icon = data.getIcon(((RemoteFile) f).getIconID());
            if (icon instanceof AvImageIcon) {
                return ((AvImageIcon) icon).getImageIcon();
            }
            return icon;
        }
        return null;
    }

    public String getSystemTypeDescription(File f) {
        // Runs once per data object, because the flag is set first. The prepareAttributes hook
        // then runs on a fresh RemoteFile for f's path, and attributes are copied from the data's
        // record of f's parent onto f's parent object.
        if (!data.isLoadAttributes()) {
            data.setLoadAttributes(true);
            prepareAttributes(new RemoteFile(f.getPath()));
            RemoteFile rf = data.getFile(f.getParent());
            if (rf != null) {
                RemoteFile parent = (RemoteFile) f.getParentFile();
                if (parent != null) {
                    parent.setParentFile((RemoteFile)rf.getParentFile());
                    parent.copyAttributes(rf);
                    RemoteFile[] rfKids = (RemoteFile[]) rf.listFiles();
                    RemoteFile[] children = (RemoteFile[]) parent.listFiles();
                    // Child attributes are copied pairwise by index only when both listings exist
                    // and have the same length: 5 and 5 copies all five, 5 and 4 copies none.
                    if (rfKids != null && children != null && rfKids.length == children.length) {
                        for(int i = 0; i < rfKids.length; i++) {
                            children[i].copyAttributes(rfKids[i]);
                        }
                    }
                }
            }
        }
        if (f instanceof RemoteFile) {
            return data.getTypeDescription(((RemoteFile) f).getTypeID());
        }
        return null;
    }

    public abstract boolean isFileSystem(File f);

    public File createNewFolder(File dir) throws IOException {
        throw new IOException("Invalid operation");
    }

    public Boolean isDirectoryFile(File file) {
        return file.isDirectory();
    }

    protected void prepareAttributes(RemoteFile file) {
    }

    public int getNumSubViews() {
        int i = 0;
        if (subViews != null) {
            i = subViews.length;
        }
        return i;
    }

    /**
     * No sub-views or an out-of-range index gives null; otherwise the name is the display name of
     * that sub-view's first remote file.
     */
    public String getSubViewDisplayName(int index) {
        String s = null;
        if (subViews != null) {
            if (index >= 0 && index < subViews.length) {
                s = subViews[index].getRemoteFiles()[0].getDisplayName();
            }
        }
        return s;
    }

    /**
     * An out-of-range index is ignored and the current data stays active.
     */
    public void setActiveSubView(int index) {
        if (subViews != null) {
            if (index >= 0 && index < subViews.length) {
                data = subViews[index];
            }
        }
    }

    public int getActiveSubView() {
        int result = -1;
        if (subViews != null) {
            for (int i = 0; i < subViews.length; i++) {
                // Compared by identity, so data that is equal to a sub-view but is not the same
                // object gives -1.
                if (data == subViews[i]) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public void viewActivated() {
        // Calls getFiles on the root and discards the result, so the root's contents are requested
        // when the view becomes active.
        getFiles(getRoot(), false);
    }

    public Object getFileChooserShortcutIcon() {
        return shortcutIcon;
    }

    public void setFileChooserShortcutIcon(Object icon) {
        shortcutIcon = (CIcon) icon;
    }

    public CTableModel getTableModel() {
        return null;
    }

    public boolean isCustomRenderer() {
        return false;
    }
}
