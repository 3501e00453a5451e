package com.melsanor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * filesystem search utility.
 */
public class FileSearch {

    /**
     * "**" in the search path stands for any number of directory levels.
     */
    private static final String WILDCARD_ALL = "**";
    private static final String fileSeparator =  "" + File.separatorChar;

    private String searchPath = null;
    private String fileNamePattern = null;
    private String fileNameRegex = null;
    private String contentPrefix = null;
    private int visitedFiles = 0;
    private int visitedDirs = 0;
    private int wildCardMatchedFiles = 0;
    private int matchedFiles = 0;
    private String lastMatchedFile = "";

    private boolean interrupted = false;

    /**
     * By default the search stops after the first match unless setMaxResults raises the limit.
     */
    private int maxResults = 1;
    /**
     * The default limit is Integer.MAX_VALUE ms, about 24.8 days.
     */
    private long maxTimeMillis = Integer.MAX_VALUE;
    /**
     * The time limit counts from construction or reset(), not from the call to search.
     */
    private long startTime = System.currentTimeMillis();

    public FileSearch() {
    }

    /**
     * performs file search
     * @param fileNamePattern matches filename with wildcard
     * @param searchPath contains a seach path with one or more '**' wildcard sequendes. If
     * searchPath equals to the file path without wildcards it will return one file directly
     * @param fileNameRegex must match filename, can by null or empty
     * @param contentPrefix must file content prefix, can be null or empty
     * @param result provide a list for returning found files, can be null.
     * @return ArrayList with file objects for files that matched all conditions
     */
    public ArrayList search(String fileNamePattern, String searchPath, String fileNameRegex,
     String contentPrefix, ArrayList result)  {
        // A null path returns the caller's list untouched, which may itself be null.
        if(searchPath == null) {
            return result;
        }
        this.searchPath = searchPath;
        this.fileNamePattern = fileNamePattern;
        if(this.fileNamePattern != null) {
            this.fileNamePattern = fileNamePattern.trim().toLowerCase();
            if(this.fileNamePattern.equals("") || this.fileNamePattern.equals("*")) {
                //not need to do find with wildcards
                this.fileNamePattern = null;
            }
        }
        this.fileNameRegex = fileNameRegex;
        if(this.fileNameRegex != null) {
            // Lowercased because filenames are lowercased before they are matched.
            this.fileNameRegex = this.fileNameRegex.toLowerCase();
            if(this.fileNameRegex.equals("")) {
                this.fileNameRegex = null;
            }
        }
        this.contentPrefix = contentPrefix;
        // A blank prefix turns off the content check. A non-blank prefix is used untrimmed.
        if(this.contentPrefix != null && this.contentPrefix.trim().equals("")) {
            this.contentPrefix = null;
        }
        this.searchPath = normalizePath(this.searchPath);
        String baseDir = this.searchPath;
        // With wildcards, the base is the deepest existing directory before the first wildcard
        // component. Null means that directory does not exist.
        if(hasWildCards(this.searchPath) == true) {
            baseDir = getBaseDirectory(this.searchPath);
        }
        if(baseDir == null) {
            // no existing base directory was found
            return result;
        }
        if(baseDir.length() == 2 && baseDir.indexOf(":") == 1) {
            //make it from "c:" to "c:\"
            baseDir = baseDir + File.separatorChar;
        }
        String subDirPrefix = null;
        // Keeps the path up to and including the first "*" of "**", e.g. "c:\a\**\b" gives
        // "c:\a\*".
        int pos = this.searchPath.indexOf(WILDCARD_ALL);
        if(pos != -1) {
            subDirPrefix = this.searchPath.substring(0, pos+1);
        }

        // True when the pattern matches the base directory itself, so files directly inside it are
        // candidates.
        boolean isBaseDirectoryMatch = WildCardFileFilter.matches(
         this.searchPath.toLowerCase(), baseDir.toLowerCase());

        if(result == null) {
            result = new ArrayList(100);
        }
        // Direct lookup of a single file. The regex and content prefix are not applied here, and
        // maxResults is not checked.
        if(isBaseDirectoryMatch && subDirPrefix == null && this.fileNamePattern != null
          && hasWildCards(this.fileNamePattern) == false) {
            // if it is an absolute file path
            String absFilePath = joinPath(baseDir, fileNamePattern);
            File absFile = new File(absFilePath);
            if(absFile.isFile()) {
                //make sure we return a canonical file if it is possible
                try {
                    // A canonical file is preferred. On IOException the plain file is added
                    // instead.
                    result.add(absFile.getCanonicalFile());
                }catch(IOException e) {
                    Messages.error("Failed to get canonical file!", e);
                    result.add(absFile);
                }
            }
            return result;
        }else {
            //search for files in the base directory
            searchDirectory(
             new File(baseDir), this.searchPath, subDirPrefix, isBaseDirectoryMatch, result);
        }
        return result;
    }

    /**
     * Searches all files and directories and subdirectories
     * @param file
     * @param pathPattern
     * @param subDirPrefix is not null and ** must be used it is an absolute path string to the
     * **, if ** is not in the path subDirPrefix is null
     * @param isBaseDirectoryMatch true if file can contain files matching fileNamePattern
     * @param result ArrayList for result
     */
    private void searchDirectory(File file, String pathPattern, String subDirPrefix,
     boolean isBaseDirectoryMatch, ArrayList result) {

        // listFiles returns null for an unreadable directory, and the loop then does nothing. The
        // limits are checked before each entry, so a search can stop partway through a directory.
        File[] dirEntries = file.listFiles();
        for(int i=0; canContinue(result.size()) && dirEntries != null && i < dirEntries.length; i++) {
            File dirEntry = dirEntries[i];
            if(dirEntry.isDirectory()) {
                visitedDirs++;
                String dirPath = dirEntry.getPath().toLowerCase();
                StringTokenizer patternTokens = new StringTokenizer(pathPattern, fileSeparator);
                StringTokenizer dirTokens = new StringTokenizer(dirPath, fileSeparator);
                // Reference comparison. It is true only after a matched prefix was replaced by the
                // WILDCARD_ALL constant itself.
                boolean match = (subDirPrefix == WILDCARD_ALL);
                if(!match) {
                    if(subDirPrefix != null) {
                        //if user have a leading 'root' like c:\TfsWorkspaces
                        //and defined pattern like **\TfsWorkspaces\**
                        match = WildCardFileFilter.matches(subDirPrefix, dirPath);
                        if(match) {
                            // This change persists for later siblings in this loop and for all
                            // their subdirectories.
                            subDirPrefix = WILDCARD_ALL;
                        }
                    }
                    if(!match) {
                        // Otherwise descend while the directory has no more components than the
                        // pattern, e.g. a 4-component pattern allows directories up to 4 deep.
                        match = (dirTokens.countTokens()<=patternTokens.countTokens());
                    }
                }

                boolean isSubDirectoryMatch = false;
                // directory, recurse;  check if it matches *and* if the length matches if *'s aren't used
                if(WildCardFileFilter.matches(pathPattern.toLowerCase(), dirPath)) {
                    // if ** not used then make sure the tokens in the search match the tokens in the path
                    if(pathPattern.indexOf(WILDCARD_ALL) != -1
                      || patternTokens.countTokens() == dirTokens.countTokens()) {
                        if(!match) {
                            subDirPrefix = null;
                        }
                        isSubDirectoryMatch = true;
                    }
                }

                // we test the directory in all the cases because the directory could contain the same
                // file we are searching form (e.g. /home/user/user/test.xml when search for */test/*.xml)
                if(match || isSubDirectoryMatch) {
                    searchDirectory(dirEntry, pathPattern, subDirPrefix, isSubDirectoryMatch, result);
                }

            }else {
                visitedFiles++;
                // Filters run in order: wildcard name, then regex, then first-line prefix. The
                // counters record how many files pass each stage.
                if(isBaseDirectoryMatch) {
                    String filename = dirEntry.getName().toLowerCase();
                    if(fileNamePattern == null || WildCardFileFilter.matches(fileNamePattern, filename)) {
                        wildCardMatchedFiles++;
                        // Pattern.matches needs the whole filename to match. An invalid regex
                        // throws out of search.
                        if(fileNameRegex == null || Pattern.matches(fileNameRegex, filename)) {
                            if(contentPrefix == null || firstLineStartsWith(dirEntry, contentPrefix)) {
                                matchedFiles++;
                                lastMatchedFile = dirEntry.getPath();
                                try {
                                    result.add(dirEntry.getCanonicalFile());
                                }catch(IOException e) {
                                    Messages.error("Failed to get canonical file!", e);
                                    result.add(dirEntry);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * interrupts search
     */
    public void interrupt() {
        // Checked before each directory entry. It stays set until reset().
        interrupted = true;
    }

    /**
     * sets up maximum count of the result
     * @param max int maximum count
     */
    public void setMaxResults(int max) {
        maxResults = max;
    }

    /**
     * sets up maximum search time
     * @param max long maximum time in seconds
     */
    public void setMaxTime(long max) {
        // Seconds to milliseconds, e.g. 30 becomes 30000.
        maxTimeMillis = max * 1000L;
    }

    public String getLastMatchedFile() {
        return lastMatchedFile;
    }

    public int getNumVisitedFiles() {
        return visitedFiles;
    }

    public int getNumVisitedDirs() {
        return visitedDirs;
    }

    public int getNumWCMatchedFiles() {
        return wildCardMatchedFiles;
    }

    public int getNumMatchedFiles() {
        return matchedFiles;
    }

    /**
     * Clears only the interrupt flag and restarts the clock. Counters and lastMatchedFile keep
     * their values.
     */
    public void reset() {
        interrupted = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * Example: "c:\a\b*\x" strips to "c:\a\b*", which has a wildcard, so it recurses and returns
     * "c:\a" if that is a directory. Returns null when the parent does not exist. Returns "" when
     * the only separator is at index 0.
     */
    private String getBaseDirectory(String path) {
        if(path.length() == 0) {
            return "";
        }
        int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if(new File(path).isDirectory()) {
            // path is a directory return the full path
            pos = path.length();
        }else if(pos > 0) {
            String parentPath = path.substring(0, pos);
            if(hasWildCards(parentPath)) {
                return getBaseDirectory(parentPath);
            }else if(new File(parentPath).isDirectory()) {
                return parentPath;
            }
            return null;
        }
        if(pos == -1) {
            // path use native schema (e.g. c:)
            pos = path.length();
        }
        return path.substring(0,pos);
    }

    /**
     * Converts both separator kinds to the native one, trims spaces and tabs, and drops trailing
     * separators, e.g. " /tmp/x/ " becomes "/tmp/x". A bare "/" becomes "". Path must not be null.
     */
    static String normalizePath(String path) {
        String result = null;
        path = path.trim();
        if(File.separatorChar == '/') {
            result = path.replace('\\', File.separatorChar);
        }else {
            result = path.replace('/', File.separatorChar);
        }
        int start = 0;
        for(; start<result.length(); start++) {
            char c = result.charAt(start);
            if(c!=' ' && c!='\t')break;
        }
        result = result.substring(start);
        int end = 0;
        for(end=result.length()-1; end>=0; end--) {
            char c = result.charAt(end);
            if(c!=' ' && c!='\t')break;
        }
         result = result.substring(0, end+1);
        while(result.endsWith(fileSeparator)){
            result = result.substring(0, result.length()-1);
        }
        return result.trim();
    }

    /**
     * Adds a separator unless the base already ends in '/' or '\'. An empty base gets none, so
     * joinPath("", "x") gives "x". Null parts count as "".
     */
    static String joinPath(String basePath, String filename) {
        if(basePath== null) {
            basePath = "";
        }
        if(basePath.lastIndexOf('/') != basePath.length()-1
         && basePath.lastIndexOf('\\') != basePath.length()-1) {
            basePath = basePath + File.separator;
        }
        if(filename == null) {
            filename = "";
        }
        return basePath + filename;
    }

    /**
     * Stops when interrupted, when results reach maxResults, or when the time runs out. A
     * maxResults of 0 or less stops at once.
     */
    boolean canContinue(int currentResult) {
        long currentMillis = System.currentTimeMillis() - startTime;
        return !interrupted && maxResults > currentResult && maxTimeMillis > currentMillis;
    }

    /**
     * Both '*' and '?' count as wildcards. Null gives false.
     */
    private boolean hasWildCards(String searchPath)  {
        return searchPath != null && (
          searchPath.indexOf('*') != -1 || searchPath.indexOf('?') != -1);
    }

    /**
     * Reads the first line in the platform default charset. An empty file or any I/O error counts
     * as no match.
     */
    private boolean firstLineStartsWith(File file, String prefix) {
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(file));
            String line = input.readLine();
            return line != null && line.startsWith(prefix);
        }catch(IOException e) {
            // we have some problems, we should skip it
        }finally {
            if(input != null){
                try {
                    input.close();
                }catch(IOException ignored) {
                }
            }
        }
        return false;
    }
}
