package com.melsanor.vuelink.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.ValidationException;

/**
 * Every check reports failure as null or false. A ValidationException from the validator never
 * leaves this class, but other runtime exceptions are not caught.
 */
public class SecurityCheckUtil
{
    // Logger instance
    private static final Logger m_logger = LogManager.getLogger(SecurityCheckUtil.class);

    /**
     * Checks a file name to make sure that it does not contain any illegal path elements or
     * any illegal characters.
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @return
     *              true if it is a valid filename, false if not
     */
    public static boolean isValidFileName(String context, String name)
    {
        return getValidFileName(context, name) != null;
    }

    /**
     * Checks a directory to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @return
     *              true if it is a valid directory path, false if not
     */
    public static boolean isValidDirectoryPath(String context, String name)
    {
        return getValidDirectoryPath(context, name) != null;
    }

    /**
     * Checks a directory to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @param parent
     *              The directory that must be a parent of this directory in order for this
     *              path to be considered valid
     * @return
     *              true if it is a valid directory path, false if not
     */
    public static boolean isValidDirectoryPath(String context, String name, File parent)
    {
        return getValidDirectoryPath(context, name, parent) != null;
    }

    /**
     * Checks a file to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @return
     *              true if it is a valid file path, false if not
     */
    public static boolean isValidFilePath(String context, String name)
    {
        return isValidFilePath(context, name, null);
    }

    /**
     * Checks a file to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @param parent
     *              The directory that must be a parent of this file
     * @return
     *              true if it is a valid file path, false if not
     */
    public static boolean isValidFilePath(String context, String name, File parent)
    {
        return getValidFilePath(context, name, parent) != null;
    }
    
    /**
     * Checks a file name to make sure that it does not contain any illegal path elements or
     * any illegal characters.
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @return
     *              If it is a valid filename, returns the validated filename; 
     *              otherwise returns null.
     */
    public static String getValidFileName(String context, String name)
    {
        String validName = null;
        
        try
        {
            // The allowed extensions are read from the security configuration on each call.
            validName = ESAPI.validator().getValidFileName(context, name,
                                                           ESAPI.securityConfiguration().getAllowedFileExtensions(), false);
        }
        catch (ValidationException e)
        {
            // validName will stay as null
        }
        return validName;
    }
    
    /**
     * Checks a directory to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @return
     *              If it is a valid directory, returns the validated directory path; 
     *              otherwise returns null.
     */
    public static String getValidDirectoryPath(String context, String name)
    {
        return getValidDirectoryPath(context, name, null);
    }
    
    /**
     * Checks a directory to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @param parent
     *              The directory that must be a parent of this directory in order for this
     *              path to be considered valid
     * @return
     *              If it is a valid directory, returns the validated directory path; 
     *              otherwise returns null.
     */
    public static String getValidDirectoryPath(String context, String name, File parent)
    {
        // Null is rejected before preProcess, which would throw on it.
        if (name == null)
            return null;
        
        // A path such as "/C:/..." starts with a "/" on a Windows machine and points
        // outside of the current drive, so we won't allow it
        if (JavaVendor.isWindows() && (name.startsWith(File.separator) || name.startsWith("/") ))
            return null;
            
        // From here on the validator sees merged separators and no trailing separator.
        name = SecurityCheckUtil.preProcess(name);

        if (parent == null)
        {
            // Without a parent, accept the path if it is valid under any of the
            // file system roots
            File[] roots = File.listRoots();
            
            // Roots are tried in listRoots order, and the first root under which the path
            // validates gives the result. On a Unix system the single root is "/".
            for (File r : roots)
            {
                try
                {
                    return ESAPI.validator().getValidDirectoryPath(context, name, r, false);
                }
                catch (ValidationException e)
                {
                }
            }
            return null;
        }
        else
        {
            try
            {
                return ESAPI.validator().getValidDirectoryPath(context, name, parent, false);
            }
            catch (ValidationException e)
            {
                return null;
            }
        }
    }
    
    /**
     * Checks a file to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @return
     *              If it is a valid file path, returns the validated file path; 
     *              otherwise returns null.
     */
    public static String getValidFilePath(String context, String name)
    {
        return getValidFilePath(context, name, null);
    }
    
    /**
     * Checks a file to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @param parent
     *              The directory that must be a parent of the file in order for this
     *              path to be considered valid
     * @return
     *              If it is a valid file path, returns the validated file path; 
     *              otherwise returns null.
     */
    public static String getValidFilePath(String context, String name, File parent)
    {
        if (name == null)
            return null;
        // This is checked before preProcess, which would strip the trailing separator and let a
        // directory path pass as a file.
        if (name.endsWith(File.separator) || name.endsWith("/"))
            return null;
            
        // A path such as "/C:/..." starts with a separator on a Windows machine and points
        // outside of the current drive, so we won't allow it
        if (JavaVendor.isWindows() && (name.startsWith(File.separator) || name.startsWith("/")))
            return null;
        
        // The name is split at its last separator. With no separator, getFilePath gives null, the
        // directory check fails, and the whole path is rejected.
        name = preProcess(name);
        String dirName = getValidDirectoryPath(context, getFilePath(name), parent);
        
        if (dirName == null)
            return null;
        
        String fileName = getValidFileName(context, getFileName(name));
        
        if (fileName == null)
            return null;
        
        // The result is rebuilt from the two validated results rather than from the input, joined
        // with the platform separator.
        return dirName + File.separatorChar + fileName;
    }

    /**
     * Checks a fully qualified path to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @return
     *              If it is a valid path, returns the validated path; 
     *              otherwise returns null.
     */
    public static String getValidPath(String context, String name)
    {
        return getValidPath(context, name, null);
    }
    
    /**
     * Checks a fully qualifed path to make sure that it does not contain any illegal path elements or
     * any illegal characters.  We also check for a hackish mix of foward and backward
     * slashes, since that might appear on Windows machines
     * 
     * @param context
     *              String describing the context of this input; used for the error message
     * @param name
     *              The string to validate
     * @param parent
     *              The directory that must be a parent of the file/directory in order for this
     *              path to be considered valid
     * @return
     *              If it is a valid path, returns the validated path; 
     *              otherwise returns null.
     */
    public static String getValidPath(String context, String name, File parent)
    {
        // A path valid as a directory is returned as one. The file check runs only as a fallback.
        String validPath = getValidDirectoryPath(context, name, parent);
        
        if (validPath != null)
            return validPath;
        else
            return getValidFilePath(context, name, parent);
    }

    /**
     * This method does some path preprocessing just to take off some of the command line
     * hackish hits that come in, then returns the resulting string
     * 
     * @param path
     *          The path string to clean up
     * @return
     *          The pre-processed path string
     */
    private static String preProcess(String path)
    {
        // On Windows, "a\/b//c/" becomes "a\b//c/", then "a\b/c/", then "a\b\c\", and finally
        // "a\b\c". Each replace is one left-to-right pass, so a run of three separators shrinks to
        // two, not one. On Unix the first two replaces do the same as the third.
        String newStr = path.replace(File.separatorChar + "/", File.separatorChar + "");
        newStr = newStr.replace(File.separatorChar + "" + File.separatorChar, File.separatorChar +"");
        newStr = newStr.replace("//", "/");
        newStr = newStr.replace('/', File.separatorChar);

        // Get rid of a trailing separator
        if (newStr.endsWith(File.separator))
            newStr = newStr.substring(0, newStr.length() - 1);
        return newStr;
    }

    /**
     * Get a filename from a full directory and filename, i.e. /usr/local/fle.txt 
     * will return "fle.txt".
     * 
     * @param filepath
     *          The full path
     * @return
     *          Just the filename portion of the path, or null on an error.
     */
    private static String getFileName(String filepath)
    {
        try
        {
            // Without a separator lastIndexOf gives -1, so the whole string is returned. Only a
            // null input reaches the catch.
            return filepath.substring(filepath.lastIndexOf(File.separatorChar) + 1);
        }
        catch (Exception e)
        {
            // just return null
            return null;
        }
    }

    /**
     * Get the directory from a full directory and filename, i.e. /usr/local/fle.txt 
     * will return "/usr/local".
     * 
     * @param filepath
     *          The full path
     * @return
     *          Just the directory portion of the path, or null on an error.
     */
    private static String getFilePath(String filepath)
    {
        try
        {
            // Without a separator the end index is -1, so substring throws and null is returned. A
            // leading separator alone, as in "/a.txt" on Unix, gives an empty directory.
            return filepath.substring(0, filepath.lastIndexOf(File.separatorChar));
        }
        catch (Exception e)
        {
            // just return null
            return null;
        }
    }
}
