package com.melsanor.dialogs;

import com.melsanor.core.RemoteFile;
import com.melsanor.core.RemoteFileData;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.filechooser.CFileSystemView;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of the FileChooserFilter specifically for remote file systems.
 */
abstract class RemoteFileSystemView
   implements CFileSystemView
{
   /** Data representing the remote file. */
   private RemoteFileData data;
   
   /** Icon shown for the remote root. */
   private static Object serverIcon = IconCache.loadIcon("/com/melsanor/vueframe/images/server.gif");

   /**
    * Constructor.
    * @param data the representation of the file
    */
   public RemoteFileSystemView(RemoteFileData data)
   {
      this.data = data;
   }

   /**
    * Returns the representation of the file.
    * 
    * @return the RemoteFileData that represents this file
    */
   protected RemoteFileData getData()
   {
      return data;
   }

   /**
    * Returns the root of the remote file.
    * 
    * @return the root directory of the remote file
    */
   protected RemoteFile getRemoteRoot()
   {
      // The first file in the data is taken as the root, so the data must hold at least one file.
      return data.getRemoteFiles()[0];
   }

   /** {@inheritDoc} */
   public File[] getRoots()
   {
      return new File[] {getRemoteRoot()};
   }

   /** {@inheritDoc} */
   public String getSystemDisplayName(File f)
   {
      return f.getName();

   }

   /** {@inheritDoc} */
   public File[] getFiles(File parent, boolean includeHidden)
   {
      // Load the remote directory
      RemoteFile remoteDir;
      if(parent instanceof RemoteFile)
      {
         File[] contents = parent.listFiles();
         // Loaded contents are used as they are; the server is asked only when a remote file has
         // none.
         if(contents != null)
         {
            return contents;
         }
         remoteDir = (RemoteFile) parent;
      }
      else
      {
         remoteDir = new RemoteFile(parent.getPath());
      }

      return loadChildren(remoteDir);
   }

   /**
    * Loads a list of children from the server.
    * @param remoteDir the directory whose children to load
    * @return the children of the remote directory
    */
   protected abstract RemoteFile[] loadChildren(RemoteFile remoteDir);

   /** {@inheritDoc} */
   public File getParentDirectory(File dir)
   {
      if(dir == null)
      {
         return null;
      }
      // Assumes every parent is a RemoteFile; any other kind fails the cast.
      RemoteFile parent = (RemoteFile) dir.getParentFile();
      if((parent != null) && !parent.isLoaded())
      {
         // A parent that is not loaded is swapped for the copy held in the data, if there is one.
         return createFileObject(parent.getPath());
      }

      return parent;
   }

   /** {@inheritDoc} */
   public boolean isParent(File child, File dir)
   {
      return child.equals(dir.getParentFile());
   }

   /** {@inheritDoc} */
   public boolean isRoot(File f)
   {
      return f.equals(getRemoteRoot());
   }

   /** {@inheritDoc} */
   public File getHomeDirectory()
   {
      return getRemoteRoot();
   }

   /** {@inheritDoc} */
   public File getDefaultDirectory()
   {
      return getRemoteRoot();
   }

   /** {@inheritDoc} */
   public File createFileObject(File currentDir, String childName)
   {
      // cleanup the child name before locating it
      if(childName.endsWith("\\") || childName.endsWith("/"))
      {
         // Only one trailing separator is removed; "a//" becomes "a/".
         childName = childName.substring(0, childName.length() - 1);
      }

      // determine the full path of the child file
      String childPath = "";
      if(currentDir != null)
      {
         // childPath is built from the directory before any ".." adjustment, so it keeps the
         // original path.
         childPath = currentDir.getPath() + RemoteFile.getSeparatorChar();

         // a directory ending in ".." stands for the parent of its parent
         if(currentDir.getPath().endsWith(".."))
         {
            File parent = currentDir.getParentFile();
            if(parent != null)
            {
               File grandparent = parent.getParentFile();
               if(grandparent != null)
               {
                  currentDir = grandparent;
               }
            }
         }

         // do some special things for ".."
         if(childName.equals(".."))
         {
            File parent = currentDir.getParentFile();
            if(parent != null)
            {
               // we are not at root level, go up one level with a new file
               // that carries the parent's contents
               RemoteFile rf = new RemoteFile(childPath + childName, parent,
                  true);
               rf.setParentFile((RemoteFile) parent.getParentFile());
               RemoteFile[] contents = (RemoteFile[]) parent.listFiles();
               rf.setContents(contents);
               return rf;
            }
         }

         // search children for the named child
         File[] children = currentDir.listFiles();
         for(int i = 0; (children != null) && (i < children.length); i++)
         {
            // Names are compared ignoring case.
            if(childName.equalsIgnoreCase(children[i].getName()))
            {
               return children[i];
            }
         }
      }

      String filePath = childPath + childName;
      return createFileObject(filePath);
   }

   /**
    * Returns the file from the data or creates a new RemoteFile.
    * @param path path of the file
    * @return If the RemoteFileData already has a representation of this file,
    *    it returns that object. Otherwise, it creates a new RemoteFile
    */
   public File createFileObject(String path)
   {
      // Paths are normalized to forward slashes before the lookup, so "a\\b" and "a/b" give the
      // same file.
      String filePath = path.replace('\\', '/');
      RemoteFile remoteFile = data.getFile(filePath);
      if(remoteFile == null)
      {
         remoteFile = new RemoteFile(filePath);
         if(remoteFile.isAbsolute())
         {
         }
      }

      return remoteFile;
   }

   /** {@inheritDoc} */
   public abstract boolean isFileSystem(File file);

   /** {@inheritDoc} */
   public Object getSystemIcon(File f)
   {
      if(f.equals(getRemoteRoot()))
      {
         return serverIcon;
      }
      if(f instanceof RemoteFile)
      {
         return data.getIcon(((RemoteFile) f).getIconID());
      }

      return null;
   }

   /** {@inheritDoc} */
   public String getSystemTypeDescription(File f)
   {
      // Attributes are loaded only once for the whole data; the flag is set before loading so a
      // repeated call does not load them again.
      if(!data.isLoadAttributes())
      {
         data.setLoadAttributes(true);
         loadAttributes(new RemoteFile(f.getPath()));

         // copy the loaded attributes of the parent and its children onto
         // the file's own parent and siblings
         RemoteFile loadedParent = data.getFile(f.getParent());
         if(loadedParent != null)
         {
            RemoteFile ownParent = (RemoteFile) f.getParentFile();
            if(ownParent != null)
            {
               ownParent.setParentFile((RemoteFile) loadedParent.getParentFile());
               ownParent.copyAttributes(loadedParent);

               // Update all the siblings now
               RemoteFile[] loadedChildren = (RemoteFile[]) loadedParent.listFiles();
               RemoteFile[] ownSiblings = (RemoteFile[]) ownParent.listFiles();
               // Attributes are copied by position, only when both child lists have the same
               // length.
               if((loadedChildren != null) && (ownSiblings != null)
                  && (loadedChildren.length == ownSiblings.length))
               {
                  for(int i = 0; i < loadedChildren.length; i++)
                  {
                     ownSiblings[i].copyAttributes(loadedChildren[i]);
                  }
               }
            }
         }
      }

      if(f instanceof RemoteFile)
      {
         return data.getTypeDescription(((RemoteFile) f).getTypeID());
      }

      return null;
   }

   /**
    * Loads the attributes (other than children) for the given file.
    * 
    * @param dir the RemoteFile object whose attributes are to be loaded
    */
   protected void loadAttributes(RemoteFile dir)
   {
      // default does nothing - subclasses can decide
   }

   /** {@inheritDoc} */
   public File createNewFolder(File dir)
      throws IOException
   {
      throw new IOException("Invalid operation");
   }

   /** {@inheritDoc} */
   public Boolean isDirectory(File f)
   {
      return f.isDirectory();
   }

   public int getNumSubViews()
   {
      return 0;
   }

   public String getSubViewDisplayName(int index)
   {
      return null;
   }

   public void setActiveSubView(int index)
   {
   }

   public int getActiveSubView()
   {
      // -1: this view has no sub views
      return -1;
   }

   public void viewActivated()
   {
      getFiles(getRemoteRoot(), false);
   }
}
