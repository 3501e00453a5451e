package com.melsanor.util;

import com.melsanor.core.PAN_RESOURCEINFO;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Searches for the resource described by a PAN_RESOURCEINFO
 * along its search paths.
 */
public class ResourceSearch
{
    /**
     * a path separator.
     *
     */
    private static final String PATH_SEPARATOR = ";";

    /**
     * an empty files array.
     *
     */
    private static final File[] EMPTY_FILES = new File[0];

    /**
     * Direct key word.
     *
     */
    private static final String DIRECT_KEYWORD = "Direct";

    /**
     * Base File key word.
     *
     */
    private static final String BASE_FILE_KEYWORD = "BaseFile";

    /**
     * Module key word.
     * 
     */
    private static final String MODULE_KEYWORD = "Module";

    /**
     * Substitute key word.
     * 
     */
    private static final String SUBSTITUTE_KEYWORD = "Substitute";

    /** 
     * search function - search the resource 
     * described in PAN_RESOURCEINFO.
     *
     * @param rinfo PAN_RESOURCEINFO block describing the resource
     * @param basefile the base file to use for path expansion
     * @param profile the profile optional for finding paths in the
     *          options section of profile
     * @param linkProtocolName name of the protocol for linking
     * @param callback file search callback
     * 
     * @return Files found, or null if none were found
     */
    public static File[] search(PAN_RESOURCEINFO rinfo, String basefile,
                                Profile profile, String linkProtocolName,
                                FileSearch callback)
    {
        //---- sanity checks
        if (rinfo == null)
        {
            return null;
        }

        // the search info describes where to look for the file
        String s = rinfo.getSearchPaths();
        String resname = rinfo.getName();

        if (s == null || resname == null)
        {
            return null;
        }

        // strip the protocol name
        if (resname.startsWith(linkProtocolName))
        {
            // A null linkProtocolName throws here.
            resname = resname.substring(linkProtocolName.length());
        }

        final String filePrefix = "file://";
        final int filePrefixLen = filePrefix.length();

        if (resname.length() >= filePrefixLen
            && resname.substring(0, filePrefixLen).equalsIgnoreCase(filePrefix))
        {
            resname = resname.substring(filePrefixLen);
        }
        
        // get the target filename
        String filename = Util.getFileName(resname);

        if (filename == null || filename.trim().length() == 0)
        {
            return null;
        }

        // regex, if present, can be used to further refine the search
        String regex = rinfo.getRegExPattern();
        String magic = rinfo.getMagicString();

        // keep track of what we found
        ArrayList result = new ArrayList();
        
        // the search info is delimited by ;
        StringTokenizer st = new StringTokenizer(s, PATH_SEPARATOR);

        // scan each of the path entries
        while (st.hasMoreTokens() && callback.canContinue(result.size()))
        {
            // The search stops at the first path entry that yields any result, so entry order sets
            // priority.
            if (result.size() > 0)
            {
                break;
            }

            String path = st.nextToken().trim();

            // skip blank entries
            if (path.length() == 0)
            {
                continue;
            }

            if (path.charAt(0) == '$')
            {
                //---- this is a special directive ($(dir))

                // special directive
                int obrack = path.indexOf('(');
                int cbrack = path.indexOf(')');

                // Malformed directives without a proper "(...)" pair are skipped rather than
                // failing the search.
                if (obrack == -1
                 || cbrack == -1
                 || obrack > cbrack                 
                )
                {
                    continue;
                }

                String specialkey = path.substring(obrack+1, cbrack).trim();
                String arg = path.substring(cbrack+1).trim();

                if (arg.length() > 0)
                {
                    char firstChar = arg.charAt(0);

                    // One leading slash or backslash is dropped so the argument joins as a
                    // relative path.
                    if (firstChar == '\\' || firstChar == '/')
                    {
                        // strip the leading slash
                        arg = arg.substring(1).trim();
                    }
                }

                if (specialkey.equalsIgnoreCase(BASE_FILE_KEYWORD))
                {
                    // base file arg becomes path

                    // normalize it
                    String exparg = FileSearch.normalizePath(arg);

                    if (exparg != null)
                    {
                        arg = FileSearch.joinPath(basefile, exparg);
                    }
                    else
                    {
                        // no path to append
                        arg = basefile;
                    }

                    // $(BaseFile) searches for the bare filename relative to the base file's
                    // location.
                    callback.search(filename, arg, regex, magic, result);
                }
                else if (specialkey.equalsIgnoreCase(MODULE_KEYWORD))
                {
                    // module paths are not searched here
                }
                else if (specialkey.equalsIgnoreCase(DIRECT_KEYWORD))
                {
                    // argument is for a directory file
                    // use the linked file
                    callback.search(resname, arg,
                                    regex, magic, result);
                }
                else if (specialkey.equalsIgnoreCase(SUBSTITUTE_KEYWORD))
                {
                    // get the remote substituting path
                    callback.search(arg,
                                    arg,
                                    null,
                                    magic,
                                    result);
                }
                else if (profile != null && specialkey != null)
                {
                    // a path should be defined in section Options
                    searchOptionEntries(filename, profile, specialkey, arg, 
                                        regex, magic, callback, result);
                }
            }
            else
            {
                // plain path

                // strip the link protocol name
                int linkProtocolLen = linkProtocolName.length();

                if (path.length() >= linkProtocolLen
                  && path.substring(0, linkProtocolLen)
                    .equalsIgnoreCase(linkProtocolName))
                {
                    path = path.substring(linkProtocolLen);
                }

                callback.search(filename,
                                FileSearch.normalizePath(path),
                                regex,
                                magic,
                                result);
            }
        }

        File[] files;

        // convert the list to array

        if (result.size() > 0)
        {
            files = new File[result.size()];
            result.toArray(files);
        }
        else
        {
            // Returns null, not an empty array, when nothing was found; EMPTY_FILES is not used.
            files = null;
        }

        return files;
    }
    
    /**
     * This method searches the paths stored under the Options section
     * of the profile
     * 
     * @param filename file name to search
     * @param profile profile object
     * @param paramName name of the parameter
     * @param key the key
     * @param regex regex of the identifier
     * @param magic magic string of the option entry
     * @param callback file search object
     * @param files file result
     */
    private static void searchOptionEntries(String filename, 
                                            Profile profile,
                                            String paramName, 
                                            String key,
                                            String regex,
                                            String magic,
                                            FileSearch callback,
                                            ArrayList files)
    {
        String name = null;
        String value = null;
        
        // process the parameter
        int equalSign = paramName.indexOf('=');
        
        // The parameter must look like "Files=NAME" or "Paths=NAME" with a non-empty name;
        // otherwise nothing is searched.
        if (equalSign > 0)
        {
            name = paramName.substring(0, equalSign);
            
            if (name != null)
            {
                name = name.trim();
            }
            
            value = paramName.substring(
                        equalSign+1, paramName.length());
                        
            if (value != null)
            {
                value = value.trim();
            }
        }
        
        if (name == null || value == null)
        {
            // error
            return;
        }
                
        // "Files" entries skip the plain profile lookup,
        // "Paths" entries use all three lookups
        boolean hasFile;
        
        // hasFile only gates the third, plain profile lookup; the session and user lookups run for
        // both kinds.
        if (name.equalsIgnoreCase("Files"))
        {
            hasFile = false;
        }
        else if (name.equalsIgnoreCase("Paths"))
        {
            hasFile = true;
        }
        else
        {
            return;
        }

        // missing entries come back as empty strings,
        // so no error need be raised

        int sz = files.size();

        // search in session registry first
        String str = profile.getString(
                         "Options",
                         "SESSION" + value,                                
                         "");

        // Session entries are stored under "SESSION" plus the value and take precedence over user
        // and plain entries.
        if (str != null && !str.trim().equals(""))
        {
            searchPathList(filename,
                           str,
                           key,
                           regex,
                           magic,
                           callback,
                           files);
        }

        // Later lookups run only if earlier ones added nothing, compared against the size before
        // this method.
        if (sz == files.size())
        {
            // nothing yet
            // search in user registry next
            str = profile.getString("Options",
                                    "USER" + value,
                                    "");

            if (str != null && !str.trim().equals(""))
            {
                searchPathList(filename,
                               str,
                               key,
                               regex,
                               magic, 
                               callback,
                               files);
            }
        }

        if (sz == files.size())
        {
            // yet nothing
            // search in profile

            str = profile.getString("Options",
                                    value,
                                    "");

            if (str != null && !str.trim().equals("")
                && hasFile)
            {
                searchPathList(filename,
                               str,
                               key,
                               regex,
                               magic, 
                               callback,
                               files);
            }
        }
    }

    /** 
     * search each of the entries in the specified path
     *
     * @param filename the file to search for
     * @param paths semicolon delimited paths to search in
     * @param key a key for the path
     * @param regex regular expression
     * @param magic magic string
     * @param callback callback to use for the search
     * @param result ArrayList of results
     */
    private static void searchPathList(String filename,
                                       String paths,
                                       String key,
                                       String regex,
                                       String magic,
                                       FileSearch callback,
                                       ArrayList result)
    {
        StringTokenizer st = new StringTokenizer(paths, PATH_SEPARATOR);

        // scan each of the path entries
        while (st.hasMoreTokens() && callback.canContinue(result.size()))
        {
            // normalize the path
            String path = FileSearch.normalizePath(st.nextToken());
            
            if (key != null)
            {
                // key is the directive's trailing argument and is appended as a subpath of each
                // listed directory.
                path = FileSearch.joinPath(path, key);
            }

            callback.search(filename, path, regex, magic, result);
        }
    }

}
