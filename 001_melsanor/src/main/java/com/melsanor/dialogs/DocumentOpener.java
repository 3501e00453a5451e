/*
 * Lets the user pick a document from three remote roots (a server tree, a DMS folder tree and a
 * web root) and converts the selection into a DocID. The roots are built once, on the first
 * chooseDocument call, and are cached in fileRoots. Each root builder reads the profile option
 * LASTOPENSERVERPATH and, if its own prefix matches, sets currentDirectory so the chooser reopens
 * where the user left off. chooseDocument writes that option back after a selection. DMS locations
 * are stored as a ";!;"-joined list of folder paths, which createDMSRoot replays one listing at a
 * time.
 */
package com.melsanor.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.core.VueRemoteException;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DocumentOpener
{

    private VueFrame frame;

    /**
     * Null until initRoots runs; after that, it is reused for every chooser the object opens.
     */
    private RemoteFileSystemView[] fileRoots = null;

    /**
     * Shared between the root builders, which set it from the saved path, and chooseDocument,
     * which sets it to the parent of each selected file.
     */
    private File currentDirectory = null;

    public DocumentOpener(VueFrame vueFrame)
    {
        frame = vueFrame;
    }

    private VueFrame getFrame()
    {
        return frame;
    }

    private VueBean getVueBean()
    {
        return frame.getActiveBean();
    }

    private RemoteFileSystemView[] getFileRoots()
    {
        return fileRoots;
    }

    private void setCurrentDirectory(File f)
    {
        currentDirectory = f;
    }

    private File getCurrentDirectory()
    {
        return currentDirectory;
    }

    private void initRoots()
    {
        // Roots are built only once, so a changed LASTOPENSERVERPATH affects only the first
        // chooser opened by this object.
        if (fileRoots != null)
            return;

        String lastPath = getVueBean().getProfile().getString("Options", "LASTOPENSERVERPATH", null);

        List rootsList = new ArrayList();

        ServerRemoteFileSystem serverRoot = createServerRoot(lastPath);
        if (serverRoot != null)
            rootsList.add(serverRoot);

        DmsRemoteFileSystem dmsRoot = createDMSRoot(lastPath);
        if (dmsRoot != null)
            rootsList.add(dmsRoot);

        WwwRemoteFileSystem wwwRoot = createWWWRoot(lastPath);
        if (wwwRoot != null)
            rootsList.add(wwwRoot);

        fileRoots = (RemoteFileSystemView[]) rootsList.toArray(new RemoteFileSystemView[rootsList.size()]);

        // When no root claimed the saved path, it is treated as a plain local directory path.
        if (getCurrentDirectory() == null && lastPath != null)
        {
            setCurrentDirectory(new File(lastPath));
        }
    }

    private ServerRemoteFileSystem createServerRoot(String lastPath)
    {
        // Get initial time
        long startTime = System.currentTimeMillis();

        // Create remote file items
        RemoteFile[] files;

        RemoteFileData remoteFileData = new RemoteFileData();

        // A saved server path is fetched from the server control so the chooser can open inside
        // it; otherwise only the bare server root is offered.
        if (lastPath != null && lastPath.startsWith("server://"))
        {
            files = new RemoteFile[1];
            files[0] = new RemoteFile(lastPath);
            remoteFileData.setRemoteFiles(files);

            try
            {
                remoteFileData = getFrame().getServerControl().getServerFiles(remoteFileData);
            }
            catch (VueRemoteException e)
            {
                // On failure, the error is reported and the unfetched request data is still used
                // to build the root.
                Messages.error("Failed to get server files", e);
            }

            setCurrentDirectory(remoteFileData.getFile(lastPath));

            // Links the fetched file to its ancestors, presumably so the chooser can navigate
            // upward from the restored directory.
            remoteFileData.getRemoteFiles()[0].setupParents();
        }
        else
        {
            files = new RemoteFile[1];
            files[0] = RemoteFile.getServerRoot();

            remoteFileData.setRemoteFiles(files);
        }

        return new ServerRemoteFileSystem(remoteFileData, getFrame().getServerControl());
    }

    private DmsRemoteFileSystem createDMSRoot(String lastPath)
    {
        long startTime = System.currentTimeMillis();
        // Get the file root
        RemoteFile fileRoot = RemoteFile.getDMSRoot();

        if (lastPath != null && lastPath.startsWith("DMS:"))
        {
            String path = lastPath.substring("DMS:".length());

            // StringTokenizer treats each of the characters ';' and '!' as a separator. For
            // example, "A;!;B" gives the tokens "A" and "B", matching how chooseDocument joins the
            // paths.
            StringTokenizer queryStringTokenizer = new StringTokenizer(path, ";!;");

            int numFolders = queryStringTokenizer.countTokens();

            if (numFolders > 0)
            {
                // One more than the number of folders, for the root listing
                Property[] queryProperties = new Property[numFolders + 1];

                // The first query, which has a null value, lists the DMS root itself. Each later
                // query lists one saved folder, so two folders need three requests.
                queryProperties[0] = new Property("CSI_ListItems", (String) null, null);

                int pos = 1;
                while (pos <= numFolders && queryStringTokenizer.hasMoreTokens())
                {
                    String query = queryStringTokenizer.nextToken();
                    queryProperties[pos++] = new Property("CSI_ListItems", query, null);
                }

                Property[] results = new Property[queryProperties.length];

                if (results != null)
                {
                    RemoteFile currentDir = fileRoot;
                    // Each level's listing is attached to the current folder, then the walk steps
                    // into the child whose path equals the next query; if none matches, the walk
                    // stops at the last folder found.
                    for (int i = 0; i < results.length; i++)
                    {
                        // Each listing goes through the active bean's controller and becomes the
                        // children of currentDir before the next level is searched.
                        results[i] = getVueBean().getController().getProperty(queryProperties[i]);

                        // Add the resulting folder list to the parent
                        // folder
                        DmsRemoteFileSystem.buildChildFiles(currentDir, results[i]);

                        if (i < results.length - 1)
                        {
                            // Not at the last level of results yet, so
                            // look among the children for the next folder
                            File[] children = currentDir.listFiles();
                            boolean found = false;

                            for (int j = 0; children != null && j < children.length; j++)
                            {
                                File child = children[j];

                                // If the path matches the value of the
                                // property, we traverse into it
                                if (child.getPath().equals(queryProperties[i + 1].getValue()))
                                {
                                    currentDir = (RemoteFile) child;
                                    found = true;
                                    break;
                                }
                            }

                            if (!found)
                                break;
                        }
                    }
                    // Ends at the deepest folder that could be matched; if the first saved folder
                    // is missing, this is the DMS root.
                    setCurrentDirectory(currentDir);
                }
            }
        }

        ControllerPropertyLoader loader = new ControllerPropertyLoader(this);

        RemoteFileData remoteFileData = new RemoteFileData();

        RemoteFile[] files = new RemoteFile[1];
        files[0] = fileRoot;

        // Set the remoteFileData's "isRootLoaded" flag to avoid loading
        // the root
        remoteFileData.setRemoteFiles(files);
        // Marks the root as already loaded, so the file system does not list it again. Later
        // folders are loaded on demand through the loader, which asks the controller of whichever
        // bean is active at that time.
        remoteFileData.setRootLoaded(true);

        return new DmsRemoteFileSystem(remoteFileData, loader);
    }

    private WwwRemoteFileSystem createWWWRoot(String lastPath)
    {
        long startTime = System.currentTimeMillis();

        // Get the file root
        RemoteFile fileRoot = RemoteFile.getWWWRoot();

        // Create and add the web file root
        RemoteFileData remoteFileData = new RemoteFileData();

        RemoteFile[] files = new RemoteFile[1];
        files[0] = fileRoot;

        // Set a flag to avoid reloading the root
        remoteFileData.setRemoteFiles(files);
        remoteFileData.setRootLoaded(true);

        WwwRemoteFileSystem wwwRemoteFileSystem = new WwwRemoteFileSystem(remoteFileData);

        // The web root has no saved subfolders, so any saved web path reopens at the root itself.
        if (lastPath != null && lastPath.startsWith("World Wide Web/"))
        {
            setCurrentDirectory(fileRoot);
        }

        return wwwRemoteFileSystem;
    }

    public DocID chooseDocument()
    {
        initRoots();
        CFileChooser fileChooser = GUIFactory.createFileChooser(getCurrentDirectory(), getFileRoots());
        String title = Resources.loadFrameString("FILE_OPEN_SERVER_TITLE");

        int returnValue = fileChooser.showOpenDialog(getFrame().getOwnerFrame(), title);

        // Only a return value of 0 produces a DocID; any other value returns null and leaves the
        // profile untouched.
        if (returnValue == 0)
        {
            File selectedFile = fileChooser.getSelectedFile();
            File currentDirectory = fileChooser.getCurrentDirectory();
            String newestPath = (currentDirectory == null ? null : currentDirectory.getPath());

            // Saves the parent of the selected file as the next starting point; for DMS files,
            // this value is replaced below by the DMS form.
            if (newestPath != null)
            {
                setCurrentDirectory(selectedFile.getParentFile());
                getVueBean().getProfile().addString("Options", "LASTOPENSERVERPATH", selectedFile.getParent());
            }

            String filePath;
            DocID docID = null;

            filePath = selectedFile.getPath();

            if (selectedFile instanceof RemoteFile)
            {
                if (filePath.startsWith("World Wide Web/"))
                {
                    // For a web file, the root prefix is stripped so the remaining path is passed
                    // to DocID as is.
                    filePath = filePath.substring("World Wide Web/".length());
                }
                else if (!filePath.startsWith("server://"))
                {

                    String originalUrl = getVueBean().getDocID().getOriginalUrl();
                    String dms = getVueBean().getDMS();

                    // For a DMS file, the DocID carries the active document's original URL and
                    // DMS, plus the item's path and display name.
                    docID = new DocID(originalUrl, dms, filePath);
                    docID.setDocName(((RemoteFile) selectedFile).getDisplayName());

                    RemoteFile parentFile = (RemoteFile) selectedFile.getParentFile();
                    String lastLocation = "";
                    String newestLocationDisplay = "";

                    // Walks up to the DMS root, building the list leaf-last. For example, a file
                    // in root/A/B gives "A", then "A;!;B", which is saved as "DMS:A;!;B" for
                    // createDMSRoot to replay.
                    while (parentFile != null && !parentFile.getPath().equals(RemoteFile.getDMSRoot().getPath()))
                    {
                        if (lastLocation.length() == 0)
                        {
                            lastLocation = parentFile.getPath();
                            newestLocationDisplay = parentFile.getDisplayName();

                        }
                        else
                        {
                            lastLocation = parentFile.getPath() + ";!;" + lastLocation;
                            newestLocationDisplay = parentFile.getDisplayName() + ";!;" + newestLocationDisplay;
                        }
                        parentFile = (RemoteFile) parentFile.getParentFile();
                    }

                    getVueBean().getProfile().addString("Options", "LASTOPENSERVERPATH", "DMS:" + lastLocation);
                }
            }
            else if (docID == null)
            {
                filePath = "upload://" + filePath;
            }
            if (docID == null)
                docID = new DocID(filePath);

            return docID;
        }

        return null;
    }

    /**
     * Gives ControllerPropertyLoader access to the private bean getter.
     */
    static VueBean beanOf(DocumentOpener opener)
    {
        // Lets the package-level property loader reach the current active bean without exposing
        // the getter publicly.
        return opener.getVueBean();
    }
}
