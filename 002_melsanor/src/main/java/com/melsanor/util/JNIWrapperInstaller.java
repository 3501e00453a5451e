package com.melsanor.util;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

/**
 * This class copies a JNI wrapper resource (e.g. package path and file) from the server resources into the
 * java/download directory on the user's machine, keeping the package path below that directory.
 */

public class JNIWrapperInstaller {
    /**
     * Set only after a successful copy; installJNIWrapperClass never reads it, so every call
     * copies again.
     */
    private static boolean installed = false;

    /**
     * Copy the resource file found under the specified package path into the matching sub-directory of the
     * download directory on the user's machine.
     * 
     * @param pPackagePath resource path of the package on the server.
     * 
     * @param pFile name of the resource file to copy.
     */
    public static synchronized void installJNIWrapperClass(String pPackagePath, String pFile) {
        // Synchronized, so concurrent installs do not write the same file at once.
        Messages.msg("install jni wrapper " + pPackagePath + pFile);
        try {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        } catch (Exception excp) {
            Messages.msg("Can't enable property read privilege", excp);
            return;
        }

        String sInstallDir = getInstallDir();
        String sFileSeparator = System.getProperty("file.separator");
        // Slashes in the package path become the platform separator. For example, on Windows
        // "a/b/" becomes "a\b\" under the install directory.
        String sClasspathDir = sInstallDir + pPackagePath.replace('/', sFileSeparator.charAt(0));
        Messages.msg("classPathDir=" + sClasspathDir);

        /*
         * We may now need additional permission for files on the client side. Add a filewrite permission for the
         * specified file.
         */
        try {
            if (!NetscapeSecurity.hasUniversalFileWrite()) {
                Target t = Target.findTarget("FileWrite");
                PrivilegeManager.getPrivilegeManager().enablePrivilege(t, null, sClasspathDir + pFile);
            }

        } catch (Exception excp) {
            // Privilege exception or I/O error
            Messages.error("Failed to get permission to write to " + sClasspathDir + pFile, excp);
            return;
        }

        Messages.msg("Copying " + pFile + " to " + sClasspathDir);
        // The destination keeps the package path below the install directory, and the file name is
        // used unchanged.
        installed = copyClassFile(pPackagePath, pFile, sClasspathDir + pFile);
    }

    /**
     * getInstallDir returns the class path entry ending with java/download (or the last entry if none does),
     * followed by a file separator.
     * 
     * @return location of the installation directory as a string.
     */
    private static String getInstallDir() {
        String sRetVal = "";
        String sClassPath = System.getProperty("java.class.path");
        String sPathSeparator = System.getProperty("path.separator");
        String sFileSeparator = System.getProperty("file.separator");
        String sDLPath = "java" + sFileSeparator + "download";
        // Class path entries are scanned in order, and the first one ending in java/download wins;
        // if none does, the last entry is used. With an empty class path the result is just a
        // separator.
        StringTokenizer st = new StringTokenizer(sClassPath, sPathSeparator);

        while (st.hasMoreElements()) {
            sRetVal = st.nextToken();
            if (sRetVal.endsWith(sDLPath)) {
                break;
            }

        }

        sRetVal += sFileSeparator;
        return sRetVal;
    }

    /**
     * Generalized routine to read in resource files and save them to disk, paying constant attention to permission
     * levels.
     * 
     * @param packagePath resource path of the package
     * @param pFile name of the resource file.
     * @param sClasspathDir Path to where it should go
     * @return true if the copy was successful and false otherwise.
     */
    private static boolean copyClassFile(String packagePath, String pFile, String sClasspathDir) {
        InputStream is = null;
        Messages.debugMsg(100, "copyClassFile(" + packagePath + pFile + ", " + sClasspathDir + ")");

        try {
            is = getOwnClass().getResourceAsStream(packagePath + pFile);
        } catch (Exception excp) {
            Messages.error("Unable to load " + pFile + " from resources.", excp);
            return false;
        }

        if (is == null) {
            Messages.error("Unable to load " + pFile + " from resources.");
            return false;
        }

        // assert(E) only works on MSIE
        if (JavaVendor.isMicrosoft()) {
            try {
                PolicyEngine.assertPermission(PermissionID.FILEIO);
            } catch (Exception excp) {
                // Privilege exception or I/O error
                Messages.error("Failed to get permission to write to " + sClasspathDir, excp);
                return false;
            }
        }

        if (JavaVendor.isNetscape()) {
            try {
                if (!NetscapeSecurity.hasUniversalFileWrite()) {
                    Target t = Target.findTarget("FileWrite");
                    PrivilegeManager.getPrivilegeManager().enablePrivilege(t, null, sClasspathDir);
                }
            } catch (Exception excp) {
                // Privilege exception or I/O error
                Messages.error("Failed to get permission to write to " + sClasspathDir, excp);
                return false;
            }
        }

        FileOutputStream os = null;

        try {
            // getParent returns null for a bare file name, and then no directory is created.
            String sFilePath = new File(sClasspathDir).getParent();

            if (sFilePath != null) {
                if (JavaVendor.isNetscape()) {
                    PrivilegeManager.enablePrivilege("UniversalFileRead");
                }

                File pFilePath = new File(sFilePath);

                if (!pFilePath.exists()) {
                    // we need to create the directory
                    // path this directory is referenced
                    // from the netscape security manager thread
                    // In order to create the path exists() and then create the path
                    // we may need the UniversalFIleWrite permission

                    if (JavaVendor.isNetscape() && !NetscapeSecurity.hasUniversalFileWrite()) {
                        PrivilegeManager.enablePrivilege("UniversalFileWrite");
                    }

                    // mkdirs creates all missing parent directories; its result is not checked,
                    // and a failure only shows when the file is opened.
                    pFilePath.mkdirs();
                }

            }

            os = new FileOutputStream(sClasspathDir);
        } catch (IOException excp) {
            // Privilege exception or I/O error
            excp.printStackTrace();
            Messages.error("Unable to open file " + sClasspathDir + " for writing");
            return false;
        }

        try {
            int bufsize = 100000;
            byte buf[] = new byte[bufsize];
            // The first read happens before the loop, so the first write uses its count directly.
            int bytesCopied = is.read(buf, 0, bufsize);

            do {
                os.write(buf, 0, bytesCopied);
                bytesCopied = is.read(buf, 0, bufsize);
            } while (bytesCopied != -1 && bytesCopied != 0);

            is.close();
            os.flush();
            os.close();

            return true;
        } catch (IOException excp) {
            // Privilege exception or I/O error
            Messages.error("Unable to write into file " + sClasspathDir);
            return false;
        }
    }

    private static Class getOwnClass() {
        return (new JNIWrapperInstaller()).getClass();
    }
}
