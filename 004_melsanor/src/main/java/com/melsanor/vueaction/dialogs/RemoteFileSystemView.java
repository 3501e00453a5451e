package com.melsanor.vueaction.dialogs;

import com.melsanor.core.AvImageIcon;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.VueRemoteException;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.filechooser.CFileSystemView;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.ServerControl;

import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * Provides access to remote files. Used to create a remote file chooser showing the files that
 * exist on the server.
 * 
 */
public class RemoteFileSystemView implements CFileSystemView {
	private ServerControl serverControl; // Used to get remote directories from server
	private RemoteFileData fileData; // Directories and End User preferences
	private boolean isOldJava; // Is running Java 1.4.x or an earlier version
	// Used in getSystemIcon.
	private static Object serverIcon = IconCache.loadIcon("/com/melsanor/vueframe/images/server.gif");

	/**
	 * Construct a new file chooser view with the specified server control and directory and file
	 * data.
	 */
	public RemoteFileSystemView(ServerControl serverControl, RemoteFileData fileData) {
		this.serverControl = serverControl;
		this.fileData = fileData;
		// Version strings are compared as text, so any version sorting before "15" (such as "14"
		// or "1.4.2") counts as old Java and turns on the icon conversion in getSystemIcon.
		isOldJava = JavaVendor.getVersion().compareTo("15") < 0;
	}

	/**
	 * Return the File object that represents the 'root' directory.
	 */
	private RemoteFile getRootFile() {
		// The root is always the first entry of the cached remote files, so the cache must never
		// be empty when the chooser asks for roots or home.
		return fileData.getRemoteFiles()[0];
	}

	/**
	 * Get an array of the known root files.
	 * 
	 * @return a new array 1 element long, containing the root directory
	 */
	public File[] getRoots() {
		return new File[] { getRootFile() };
	}

	/**
	 * @return file.getName()
	 */
	public String getSystemDisplayName(File file) {
		return file.getName();
	}

	/**
	 * Get array of files contained in a specified directory.
	 * 
	 * @param directory must be a File, not a String
	 * @return an array of file objects or null
	 */
	public File[] getFiles(File directory, boolean shown) {
		return listRemoteFiles(directory);
	}

	/**
	 * Get the array of files contained in a specified directory. If the directory hasn't been
	 * loaded from the server yet, get its contents from the server.
	 */
	private RemoteFile[] listRemoteFiles(File file) {
		RemoteFile sourceFile;
		RemoteFile[] files = null;
		if (file instanceof RemoteFile) {
			sourceFile = (RemoteFile) file;
			// A directory that already holds contents is answered from the cache without a server
			// round trip; only a null listing triggers a fetch.
			files = (RemoteFile[]) sourceFile.listFiles();
			if (files != null) {
				return files;
			}
		}
		else {
			// A plain File from the chooser is wrapped by path, so the server lookup always works
			// on a RemoteFile.
			sourceFile = new RemoteFile(file.getPath());
		}

		try {
			RemoteFileData rfdData = new RemoteFileData();
			rfdData.copySettings(fileData);
			// The request carries only this one directory but the shared settings, so the reply
			// describes exactly that directory at index 0.
			rfdData.setRemoteFiles(new RemoteFile[] { sourceFile });

			RemoteFileData rfd = serverControl.getServerFiles(rfdData);
			// Merging keeps the shared cache in step with what the server just returned, so later
			// lookups by path find these entries.
			fileData.merge(rfd);
			
			files = (RemoteFile[]) rfd.getRemoteFiles()[0].listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				// Children get their parent set here so getParentDirectory can walk back up
				// without asking the server.
				files[i].setParentFile(sourceFile);
			}
			sourceFile.setContents(files);
			// The listing is read back from sourceFile rather than returning the server array, so
			// the caller sees what setContents stored.
			files = (RemoteFile[]) sourceFile.listFiles();
		}
		catch (VueRemoteException e) {
			Messages.error("Failed to get server files", e);
			// A server failure yields null, which the chooser treats as an unreadable directory
			// rather than an empty one.
			return null;
		}

		return files;
	}

	/**
	 * Return the parent directory. If file.getPath() <i>=</i> <i>parent</i> (<i>parent</i>,
	 * <i>child</i>) then getParentDirectory(file) <i>=</i> file.getParentFile() If file.getPath()
	 * <i>!=</i> <i>parent</i> (<i>parent</i>, <i>child</i>) then getParentDirectory(file) should
	 * create a new file with file.getPath() <i>=</i> <i>parent</i>
	 */
	public File getParentDirectory(File dir) {
		if (dir == null) {
			return null;
		}

		File parent = (RemoteFile) dir.getParentFile();
		// A parent that is already loaded is returned as is; an unloaded one is rebuilt through
		// createFileObject so it comes back from the cache or the server.
		if (parent == null || ((RemoteFile) parent).isLoaded()) {
			return parent;
		}
		else {
			return createFileObject(parent.getPath());
		}
	}

	/**
	 * @return file.equals(dir.getParentFile())
	 */
	public boolean isParent(File folder, File file) {
		return folder.equals(file.getParentFile());
	}

	/**
	 * @return file.equals(getRootFile())
	 */
	public boolean isRoot(File file) {
		return file.equals(getRootFile());
	}

	/**
	 * @return getRootFile()
	 */
	public File getHomeDirectory() {
		return getRootFile();
	}

	/**
	 * Returns the user's default directory.
	 * 
	 * @return the root directory
	 */
	public File getDefaultDirectory() {
		return getRootFile();
	}

	/**
	 * Create a file object. Provides methods to answer common questions about the object.
	 */
	public File createFileObject(File dir, String filename) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Name matching ignores case, so "Doc.PDF" finds an existing "doc.pdf" entry instead
			// of creating a new object.
			if (filename.equalsIgnoreCase(files[i].getName())) {
				return files[i];
			}
		}
		return createFileObject(dir.getPath() + RemoteFile.getSeparatorChar() + filename);
	}

	/**
	 * Create a file object. Provides methods to answer common questions about the object.
	 */
	public File createFileObject(String filename) {
		// Backslashes become forward slashes so Windows-style input matches the cached server
		// paths.
		filename = filename.replace('\\', '/');
		RemoteFile rf = fileData.getFile(filename);
		if (rf == null) {
			rf = new RemoteFile(filename);
			if (rf.isAbsolute()) {
				try {
					RemoteFileData rfdData = new RemoteFileData();
					rfdData.copySettings(fileData);
					// Only the entry itself is fetched, not its contents, which keeps a lookup of
					// a single path cheap.
					rfdData.setLoadContents(false);
					rfdData.setRemoteFiles(new RemoteFile[] { rf });
					RemoteFileData rfd = serverControl.getServerFiles(rfdData);
					rf = rfd.getRemoteFiles()[0];
				}
				catch (VueRemoteException e) {
					// On failure the local, unresolved RemoteFile is still returned, so callers
					// never get null for an absolute path.
					Messages.error("Failed to get server files", e);
				}
			}
		}
		return rf;
	}

	/**
	 * Get icon for the file or folder.
	 * 
	 * @return an icon from remote server
	 */
	public Object getSystemIcon(File obj) {
		if (obj.equals(getRootFile())) {
			return serverIcon;
		}
		if (obj instanceof RemoteFile) {
			Object obj1 = fileData.getIcon(((RemoteFile) obj).getIconID());
			// If Java is older than 1.5 then need to convert an AvImageIcon into an ImageIcon
			if (isOldJava && obj1 instanceof AvImageIcon) {
				AvImageIcon avImageIcon = (AvImageIcon) obj1;
				obj1 = new ImageIcon(
						avImageIcon.getImageIcon().getImage(),
						avImageIcon.getImageIcon().getDescription()
						);
			}

			return obj1;
			
		}
		else {
			return null;
		}
	}

	/**
	 * Get human-readable description of a file'sVue document type.
	 * 
	 * @return the description, such as "Compressed document"
	 */
	public String getSystemTypeDescription(File file) {
		// If not loaded yet and trying to load attributes
		if (!fileData.isLoadAttributes()) {
			// The flag is set before loading, so attributes are requested only once per view;
			// later calls skip straight to the type lookup.
			fileData.setLoadAttributes(true);
			loadRemoteFile(new RemoteFile(file.getPath()));

			// Copy the attributes that were just loaded into the object
			// file is the file from the file chooser's table model
			// and obj is the same file in the file cache but with attributes
			RemoteFile obj = fileData.getFile(file.getParent());
			if (obj != null) {
				RemoteFile obj2 = (RemoteFile) file.getParentFile();
				if (obj2 != null) {
					obj2.setParentFile((RemoteFile) obj.getParentFile());
					obj2.copyAttributes(obj);
					RemoteFile[] remoteFiles = (RemoteFile[]) obj.listFiles();
					RemoteFile[] cachedFiles = (RemoteFile[]) obj2.listFiles();
					// Attributes are copied by position, which is only done when both listings
					// have the same length, assuming the same order.
					if (remoteFiles != null && cachedFiles != null && remoteFiles.length == cachedFiles.length) {
						for (int i = 0; i < remoteFiles.length; i++) {
							cachedFiles[i].copyAttributes(remoteFiles[i]);
						}
					}
				}
			}
		}

		if (file instanceof RemoteFile) {
			return fileData.getTypeDescription(((RemoteFile) file).getTypeID());
		}
		return null;
	}

	/**
	 * Returns true if the file path starts with "server".
	 */
	public boolean isFileSystem(File file) {
		String f = file != null ? file.getPath() :null;
		// Only paths starting with "server" in any case count as file system entries; a null file
		// gives false.
		return f != null && f.toLowerCase().startsWith("server");
	}

	/**
	 * Creates a new folder with a default folder name.
	 */
	public File createNewFolder(File dir) throws IOException {
		throw new IOException("Not implemented");
	}

	/**
	 * Returns true if the file (directory) is a directory.
	 */
	public Boolean isDirectory(File f) {
		return Boolean.valueOf(f.isDirectory());
	}

	/**
	 * Load the true file object from the server.
	 */
	private void loadRemoteFile(RemoteFile file) {
		try {
			RemoteFileData rfdData = new RemoteFileData();
			rfdData.copySettings(fileData);
			rfdData.setRootLoaded(false);
			rfdData.setRemoteFiles(new RemoteFile[] { file });
			RemoteFileData rfd = serverControl.getServerFiles(rfdData);
			fileData.merge(rfd);
			RemoteFile[] remoteFiles = rfd.getRemoteFiles();
			remoteFiles[0].setupParents();
			fileData.setRemoteFiles(remoteFiles);
		}
		catch (VueRemoteException e) {
			Messages.error("Failed to get server files", e);
		}
	}

	/**
	 * Get the number of views for display.
	 * 
	 * @return 0
	 */
	public int getNumSubViews() {
		return 0;
	}

	/**
	 * Get the name of the view for display.
	 * 
	 * @return null
	 */
	public String getSubViewDisplayName(int index) {
		return null;
	}

	/**
	 * Set the active view.
	 * 
	 * @param index does nothing
	 */
	public void setActiveSubView(int index) {
	}

	/**
	 * Get the index of the currently active view visible for display.
	 * 
	 * @return -1
	 */
	public int getActiveSubView() {
		return -1;
	}

	/**
	 * User activates view as the current view of the file chooser dialog.
	 */
	public void viewActivated() {
	}

	/**
	 * Get an icon suitable for use as the file chooser shortcut bar icon.
	 * 
	 * @return null
	 */
	public Object getFileChooserShortcutIcon() {
		return null;
	}

	/**
	 * Set the icon for the file chooser shortcut bar icon.
	 * 
	 * @param whatever does nothing
	 */
	public void setFileChooserShortcutIcon(Object whatever) {
	}

	/**
	 * Get the table model used by this CFileSystemView.
	 * 
	 * @return null
	 */
	public CTableModel getTableModel() {
		return null;
	}

	/**
	 * @return false
	 */
	public boolean isCustomRenderer() {
		return false;
	}
}
