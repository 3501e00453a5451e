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
 * Installs a GL4Java resource file in the users <Installdir>/java/download directory.
 */

public class GL4JavaWrapperInstaller {
    /**
     * Set only after a successful copy, so a failed install is tried again on the next call.
     */
    private static boolean installed = false;
    
    /**
     * Ensure that the specified resource file has been installed in a java/download directory
     * someplace on the class path.
     */
    public static void installGL4JavaLib(String pResource) {
        // Check if we've loaded it already, and if not, then install it
        if (installed)
            return;
            
        try {
            // Property-read privilege is needed for the class path and separator lookups in
            // getInstallDir.
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        } catch (Exception excp) {
            Messages.msg("Can't enable property read privilege", excp);
            return;
        }
        
        // The install directory already ends with a file separator, so the resource name is
        // appended directly.
        String sInstallDir = getInstallDir();
        String sFileSeparator = System.getProperty("file.separator");
        
        /*
         * Check if we have the rights to write to a directory on the java package.
         */
        try {
            // Permission is asked for the target path without the ".jar" suffix that
            // copyClassFile adds.
            if (!NetscapeSecurity.hasUniversalFileWrite()) {
                Target t = Target.findTarget("FileWrite");
                PrivilegeManager.getPrivilegeManager().enablePrivilege(t, null,
                		sInstallDir + pResource);
            }
            
        } catch (Exception excp) {
            // Privilege exception or I/O error
            Messages.error("Failed to get permission to write to " + sInstallDir + pResource,
                           excp);
            return;
        }
        Messages.msg(  "Copying " + pResource + " to " + sInstallDir );
        // The resource is copied to the install directory with ".jar" added to its name.
        installed = copyClassFile(pResource, sInstallDir + pResource);
        
    }
    
    /**
     * getInstallDir returns the class path entry ending with java/download (or the last entry if
     * none does), followed by a file separator.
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
     * Generalized routine to read in resources and save them to disk.
     * 
     * @param pResource Resource name below com/melsanor/util, without the .gif extension
     * 
     * @param pDest Path to where it should go, without the .jar extension
     */
    private static boolean copyClassFile(String pResource, String pDest) {
        InputStream is = null;
        // The written file always gets a ".jar" suffix, while the resource read is the same name
        // with ".gif".
        String dest = pDest + ".jar";
        Messages.debugMsg(100, "copyClassFile(" + pResource + ", " + dest + ")");
        
        try {
            String resourcePath = "/com/melsanor/util/" + pResource + ".gif";
            is = getOwnClass().getResourceAsStream(resourcePath);
            if (is == null) {
                Messages.error("Unable to load " + pResource + " from resources.");
                return false;
            }
        } catch (Exception excp) {
            Messages.error("Unable to load " + pResource + " from resources.", excp);
            return false;
        }
        
        Messages.msg("IS: " + is);
        
        /* assert(E) only works on MSIE */
        if (JavaVendor.isMicrosoft()) {
            try {
                PolicyEngine.assertPermission(PermissionID.FILEIO);
            } catch (Exception excp) {
                // Privilege exception or I/O error
                Messages.error("Failed to get permission to write to " + dest, excp);
                return false;
            }
        }
        
        // On Netscape, write access is requested for the final ".jar" path as well.
        if (JavaVendor.isNetscape()) {
            try {
                if (!NetscapeSecurity.hasUniversalFileWrite()) {
                    Target t = Target.findTarget("FileWrite");
                    PrivilegeManager.getPrivilegeManager().enablePrivilege(t, null, dest);
                }
            } catch (Exception excp) {
                // Privilege exception or I/O error
                Messages.error("Failed to get permission to write to " + dest, excp);
                return false;
            }
        }
        
        FileOutputStream os = null;
        
        try {
            // getParent returns null for a bare file name, and then no directory is created.
            String sFilePath = new File(dest).getParent();
            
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
            
            os = new FileOutputStream(dest);
        } catch (IOException excp) {
            // Privilege exception or I/O error
            excp.printStackTrace();
            Messages.error("Unable to open file " + dest + " for writing");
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
            Messages.error("Unable to write into file " + dest);
            return false;
        }
    }
    
    private static Class getOwnClass() {
        // Resources are looked up relative to this class, so the absolute "/com/melsanor/util/"
        // path is used.
        return (new GL4JavaWrapperInstaller()).getClass();
    }
}
