/*
 * Unpacks a native library, bundled as a class resource or supplied by a DataLoader, into a
 * writable temporary directory and loads it. All state is static: callers set the name, package,
 * extension, compression and optional loaders first, then init() finds the directory, extracts the
 * file and loads it, each step run through Java2SecAction.doPrivileged. The directory search tries
 * a saved profile setting, then the system temp or home folders, then asks the user, and it stores
 * the result back into the profile. File names carry the frame's _BUILD string, so each build gets
 * its own copy.
 */
package com.melsanor.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class LibraryLoader
{
  /**
   * Base name of the library; writeLibraryFile, loadNativeLibrary and getLoadedLibraryFile all
   * build file names as name + "_" + build string + extension.
   */
  private static String libraryName = "";
  private static String libraryPackage = "";
  private static String extension = "";
  /**
   * Chosen directory, which setTempDir keeps with a trailing separator; once it is non-empty,
   * findTempDir returns it without searching again.
   */
  protected static String tempDir = "";
  /**
   * When true, the bytes being extracted are read through a GZIPInputStream.
   */
  protected static boolean compressed = true;
  private static DataLoader dataLoader = null;
  private static UserInput tempDirInput = null;
  
  public static void setName(String paramString)
  {
    libraryName = paramString;
  }
  
  public static void setExtension(String paramString)
  {
    if (paramString == null) {
      paramString = "";
    }
    extension = paramString;
  }
  
  public static void setPackage(String paramString)
  {
    libraryPackage = paramString;
    // Class.getResourceAsStream treats a path without a leading slash as relative to this class's
    // package, so the package is forced to an absolute path with a trailing slash: "lib/native"
    // becomes "/lib/native/".
    if (!libraryPackage.startsWith("/"))
    {
      Messages.error("The DLL package has to be fully qualified. Trying /" + libraryPackage);
      libraryPackage = ("/" + libraryPackage);
    }
    if (!libraryPackage.endsWith("/")) {
      libraryPackage += "/";
    }
  }
  
  public static void setCompressed(boolean paramBoolean)
  {
    compressed = paramBoolean;
  }
  
  public static void setDataLoader(DataLoader paramDataLoader)
  {
    dataLoader = paramDataLoader;
  }
  
  public static void setTempDirInput(UserInput paramUserInput)
  {
    tempDirInput = paramUserInput;
  }
  
  /**
   * Appends a separator so later names can be concatenated straight onto the directory, and saves
   * the path under Options/TempDir so the next findTempDir tries it first. A null path clears
   * tempDir and leaves the profile untouched.
   */
  private static void setTempDir(String paramString)
  {
    if (paramString != null)
    {
      if (!paramString.endsWith(File.separator)) {
        paramString = paramString + File.separator;
      }
      Profile localProfile = Resources.getProfile();
      if (localProfile != null) {
        localProfile.addString("Options", "TempDir", paramString);
      }
    }
    tempDir = paramString;
  }
  
  public static String setupTempDir()
  {
    return (String)Java2SecAction.doPrivileged(new LibraryLoaderDirAction());
  }
  
  private static String getSystemProperty(String paramString)
  {
    if (paramString != null) {
      try
      {
        return System.getProperty(paramString);
      }
      catch (Exception localException)
      {
        Messages.debugMsg("Can't read " + paramString + " property...", localException);
      }
    }
    return null;
  }
  
  /**
   * Returns the absolute path of a directory that exists, is writable and accepts a probe file,
   * otherwise null. A missing directory is created first, and any exception during the check
   * counts as failure.
   */
  private static String validateDir(String paramString)
  {
    // On systems that use '/', a path containing backslashes is rejected outright instead of being
    // treated as a file name.
    if ((File.separatorChar == '/') && (paramString.indexOf("\\") >= 0))
    {
      Messages.debugMsg("LibraryLoader.isValidDir: rejecting dir=" + paramString);
      return null;
    }
    File localFile1 = new File(paramString);
    try
    {
      if (!localFile1.exists()) {
        localFile1.mkdirs();
      }
      if ((localFile1.isDirectory()) && (localFile1.canWrite()))
      {
        // Creating and then deleting a real probe file confirms what canWrite reports.
        File localFile2 = new File(localFile1, ".jvuetst");
        new FileOutputStream(localFile2).close();
        try
        {
          localFile2.delete();
        }
        catch (Exception localException2)
        {
          Messages.debugMsg(50, "Cannot delete file " + paramString);
        }
        return localFile1.getAbsolutePath();
      }
    }
    catch (Exception localException1)
    {
      Messages.debugMsg(50, "Failed to validate directory : " + paramString, localException1);
    }
    return null;
  }
  
  /**
   * Searches in this order: the cached value, the profile's Options/TempDir, java.io.tmpdir on
   * Windows (C:\temp replaces an empty value or the bare drive root), user.home, and finally
   * repeated prompts through tempDirInput. The first path that validateDir accepts is stored by
   * setTempDir.
   */
  private static String findTempDir()
  {
    if ((tempDir != null) && (tempDir.length() != 0)) {
      return tempDir;
    }
    String str = null;
    Object localObject;
    Profile localProfile = Resources.getProfile();
    if (localProfile != null)
    {
      localObject = localProfile.getString("Options", "TempDir", "");
      if ((localObject != null) && (((String)localObject).length() > 0)) {
        str = validateDir((String)localObject);
      }
    }
    if ((str == null) && (JavaVendor.isWindows()))
    {
      localObject = getSystemProperty("java.io.tmpdir");
      if ((localObject == null) || (((String)localObject).length() == 0) || (((String)localObject).equalsIgnoreCase("C:\\"))) {
        localObject = "C:" + File.separator + "temp";
      }
      str = validateDir((String)localObject);
    }
    if (str == null)
    {
      localObject = getSystemProperty("user.home");
      if ((localObject != null) && (!((String)localObject).equals("")) && (!((String)localObject).equals("c:\\"))) {
        str = validateDir((String)localObject);
      }
    }
    if ((str == null) && (tempDirInput != null))
    {
      int i = 1;
      // Keeps asking until an answer validates; a null or empty answer ends the prompting and
      // leaves the result null.
      while (str == null)
      {
        localObject = tempDirInput.getUserInput();
        if ((localObject == null) || (((String)localObject).length() == 0)) {
          break;
        }
        str = validateDir((String)localObject);
      }
    }
    setTempDir(str);
    return tempDir;
  }
  
  /**
   * Order matters: the directory must be set before extract builds the file path, and loading is
   * attempted only when extraction returned a path.
   */
  public static boolean init()
  {
    setupTempDir();
    String str = extract();
    if (str == null) {
      return false;
    }
    return load(extension);
  }
  
  private static Class getLoaderClass()
  {
    return new LibraryLoader().getClass();
  }
  
  public static String extract()
  {
    return (String)Java2SecAction.doPrivileged(new LibraryLoaderEntryAction());
  }
  
  /**
   * With tempDir "/tmp/", name "core", build "42" and extension ".so", the target is
   * "/tmp/core_42.so". Extraction is skipped when that file already exists, apart from the
   * empty-build case tested alongside it. Returns the target path, or null when the source or the
   * file cannot be opened or written.
   */
  private static String writeLibraryFile()
  {
    String str1 = Resources.loadFrameString("_BUILD");
    String str2 = str1 == null ? "" : str1.trim();
    String str3 = tempDir + libraryName + "_" + str2 + extension;
    String str4 = str3 + ".tmp";
    File localFile1 = new File(str3);
    if ((!localFile1.exists()) || (str2 == ""))
    {
      InputStream localInputStream = null;
      try
      {
        if (dataLoader == null) {
          localInputStream = getLoaderClass().getResourceAsStream(libraryPackage + libraryName + "_dll.gif");
        } else {
          localInputStream = new ByteArrayInputStream(dataLoader.load());
        }
        // The GZIP wrapper is applied to either source, so bytes from a DataLoader must also be
        // compressed while compressed is true.
        if (compressed) {
          localInputStream = new GZIPInputStream(localInputStream);
        }
      }
      catch (Exception localException2)
      {
        Messages.error("Unable to load " + libraryName + ".dll from resources.", localException2);
        return null;
      }
      FileOutputStream localFileOutputStream = null;
      try
      {
        localFileOutputStream = new FileOutputStream(str4);
      }
      catch (IOException localIOException2)
      {
        Messages.error("Unable to open file " + str4 + " for writing");
        return null;
      }
      try
      {
        // Copies in blocks of 100000 bytes until read returns -1 or 0.
        int i = 100000;
        byte[] arrayOfByte = new byte[i];
        int j = localInputStream.read(arrayOfByte, 0, i);
        do
        {
          localFileOutputStream.write(arrayOfByte, 0, j);
        } while (((j = localInputStream.read(arrayOfByte, 0, i)) != -1) && (j != 0));
        localInputStream.close();
        localFileOutputStream.flush();
        localFileOutputStream.close();
        // Because the data is written under a .tmp name and renamed afterwards, the final name,
        // whose existence skips extraction, appears only once the copy has finished.
        File localFile2 = new File(str4);
        localFile2.renameTo(localFile1);
      }
      catch (IOException localIOException3)
      {
        Messages.error("Unable to write into file " + str4);
        return null;
      }
      // On Unix the extracted file is made executable with chmod; a failure is only logged.
      if ((JavaVendor.isUnix()) && (!setExecutable(str3))) {
        Messages.error("Cannot set executable attribute on " + str3);
      }
    }
    return str3;
  }
  
  public static boolean load()
  {
    return load(extension);
  }
  
  public static boolean load(String paramString)
  {
    return ((Boolean)Java2SecAction.doPrivileged(new LibraryLoaderFlagAction(paramString))).booleanValue();
  }
  
  /**
   * Rebuilds the same name as writeLibraryFile from libraryName and the build string, appends the
   * given extension (null counts as empty) and asks CSI_JNIWrapper to load it from tempDir. Link
   * and security errors are logged and reported as false.
   */
  private static boolean loadNativeLibrary(String paramString)
  {
    if (paramString == null) {
      paramString = "";
    }
    String str1 = libraryName;
    String str2 = Resources.loadFrameString("_BUILD");
    str2 = str2 == null ? "" : str2.trim();
    String str3 = libraryName + "_" + str2;
    try
    {
      CSI_JNIWrapper.loadNativeLibrary(tempDir, str3 + paramString);
      return true;
    }
    catch (UnsatisfiedLinkError localUnsatisfiedLinkError)
    {
      Messages.error("Could not find m_dir=" + tempDir + ", fileName=" + str3 + ", ext = " + paramString, localUnsatisfiedLinkError);
    }
    catch (SecurityException localSecurityException)
    {
      Messages.error("Access to " + libraryName + paramString + " denied", localSecurityException);
    }
    return false;
  }
  
  /**
   * Gives the full path that a library with this base name and extension would have in tempDir,
   * adding a separator only when tempDir lacks one: tempDir "/tmp/", "core", ".so" and build "42"
   * give "/tmp/core_42.so".
   */
  public static String getLoadedLibraryFile(String paramString1, String paramString2)
  {
    String str1 = Resources.loadFrameString("_BUILD");
    str1 = str1 == null ? "" : str1.trim();
    String str2 = System.getProperty("file.separator");
    if (tempDir.endsWith(str2)) {
      str2 = "";
    }
    return tempDir + str2 + paramString1 + "_" + str1 + paramString2;
  }
  
  private static boolean setExecutable(String paramString)
  {
    if (JavaVendor.isUnix()) {
      try
      {
        Messages.debugMsg("Setting executable attribute on " + paramString);
        // the path is passed as a single argument so spaces in it survive
        String[] arrayOfString = { "chmod", "+x", paramString };
        Runtime.getRuntime().exec(arrayOfString);
      }
      catch (IOException localIOException)
      {
        Messages.error("Cannot set executable attribute on " + paramString);
      }
    }
    return true;
  }
  
  /**
   * Picks a name in the temp directory that does not exist yet and marks it for deletion at exit;
   * the file itself is not created. If "report.txt" is taken, it tries "report_1.txt", then
   * "report_2.txt", and so on. Returns null when no temp directory is available.
   */
  public static File createTempFile(String paramString)
    throws IOException
  {
    String str1 = setupTempDir();
    if ((str1 == null) || (str1.equals(""))) {
      return null;
    }
    paramString = Util.getFileName(paramString);
    String str2 = str1 + paramString;
    File localFile = new File(str2);
    if (localFile.exists())
    {
      int i = 0;
      String str3 = getExtension(paramString);
      if (str3 != "") {
        paramString = paramString.substring(0, paramString.length() - str3.length());
      }
      do
      {
        i++;
        str2 = str1 + paramString + "_" + i + str3;
        localFile = new File(str2);
      } while (localFile.exists());
    }
    localFile.deleteOnExit();
    return localFile;
  }
  
  /**
   * Returns the text from the last dot onward, or "" when there is no dot or the only dot is the
   * first character: "a.b.txt" gives ".txt", and ".profile" gives "".
   */
  public static String getExtension(String paramString)
  {
    Object localObject = "";
    int i = paramString.lastIndexOf(".");
    if (i > 0) {
      localObject = paramString.substring(i);
    }
    return (String)localObject;
  }
  
  /**
   * Package-private entry points for the private steps: directory search, extraction and loading.
   */
  static String getTempDir()
  {
    return findTempDir();
  }
  
  static String unpackLibrary()
  {
    return writeLibraryFile();
  }
  
  static boolean loadLibraryFile(String paramString)
  {
    return loadNativeLibrary(paramString);
  }
}
