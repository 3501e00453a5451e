package com.melsanor.markupbean.convert;

import com.melsanor.util.Messages;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Resolves session files from within a binary encoded versions of a
 * markup file.
 */
public class TeamcenterParser
    extends FileParser {

    private static final String SIGNATURE = "Source: EDS Teamcenter Visualization";

    /**
     * The markups decoded path.
     */
    private String markupPath;

    /**
     * Constructor creates a new session file parser from
     * encoded markup files which share their markup paths.
     */
    public TeamcenterParser(String markupPath) {
        this.markupPath = markupPath;
    }

    /**
     * Gets a list of the annotated files which make up the
     * session which included the markup file.
     *
     * @param sourcePath source markup file path
     * @return a list annotated files in the session
     */
    public String[] resolveFiles(String sourcePath) {
        try {
            if (hasSignature(sourcePath)) {
                return new String[] {sourcePath};
            }

            // Find session files for the markup
            return collectSessionFiles(sourcePath);
        }
        catch (IOException ex) {
            Messages.debugMsg("Markup parsing failed", ex);
        }

        return null;
    }

    /**
     * Determines if a file has a registered signature in the
     * first 1024 bytes.
     */
    private boolean hasSignature(String sourcePath)
        throws IOException {

        FileInputStream iStream =
            new FileInputStream(sourcePath);

        // Read the first 1k to check for a signature
        byte[] inputBuffer = new byte[1024];
        iStream.read(inputBuffer);
        iStream.close();

        // Check for a correct signature
        String signatureCheck =
            new String(inputBuffer);
        return (signatureCheck.indexOf(SIGNATURE) >= 0);
    }

    /**
     * Reads a binary markup file for the list of markup included
     * in the session and checks each for markup file signatures.
     *
     * @param path markup file path
     * @return an array of session files in the markup
     * @throws IOException problem reading the file
     */
    private String[] collectSessionFiles(String path)
        throws IOException {

        // Setup to read the encoded markup file
        FileInputStream markupStream =
            new FileInputStream(path);

        // Store the file name and file directory
        String fileName = markupPath.substring(
            markupPath.lastIndexOf('\\') + 1, markupPath.length());
        String fileDirectory = path.substring(0,
            path.lastIndexOf('\\') + 1);

        // Read the start of the file and check the header
        byte[] prefaceBytes = new byte[20];
        markupStream.read(prefaceBytes);
        String fileHeader = new String(prefaceBytes, 0, 4);
        if (!fileHeader.equals("")) {
            markupStream.close();
            return null;
        }
        else if ((prefaceBytes[4] != 0x02)
            || (prefaceBytes[5] != 0x00)) {
            markupStream.close();
            return null;
        }

        // Read the file after the header
        byte[] byteBuffer = new byte[10240];
        markupStream.read(byteBuffer);
        markupStream.close();

        // Convert the bytes read
        String markupFileString = new String(byteBuffer);

        // Start and end blocks used to find the file names
        final String START_BLOCK = new String(
                new char[] {});
        final String END_BLOCK = new String(
                new char[] {});

        // Files in the session return
        Vector sessionFiles = new Vector();

        // True inside session files
        boolean afterTargetMarkup = false;

        // Track the file list position
        int pathStart = -1;
        pathStart = markupFileString.indexOf(
            START_BLOCK, pathStart);

        while (pathStart >= 0) {

            int pathEnd = markupFileString.indexOf(
                END_BLOCK, pathStart);

            // Path starts 4 chars in on the left and
            // before the trailing control characters
            String onlyPath = markupFileString.substring(
                pathStart + START_BLOCK.length() + 4, pathEnd);

            // Trim unnecessary control characters
            String currFileName = "";
            int pathLeft = Math.max(
                onlyPath.lastIndexOf('\\') + 1, 0);
            for (int k = pathLeft; k < onlyPath.length(); k++) {
                char currChar = onlyPath.charAt(k);
                if (currChar != '\0') {
                    currFileName += currChar;
                }
            }

            // Session files follow the target markup
            if (currFileName.equals(fileName)) {
                afterTargetMarkup = true;
            }

            // Collect files after the source markup
            else if (afterTargetMarkup) {

                // Prefix with file directory
                String currFilePath =
                    fileDirectory + currFileName;

                // Filter out duplicates
                if (!sessionFiles.contains(currFilePath)) {

                    // Ensure the file type
                    try {
                        if (hasSignature(currFilePath)) {
                            sessionFiles
                                .addElement(currFilePath);
                        }
                        else {

                            // Encountered a non-markup
                            // file ending the session
                            afterTargetMarkup = false;
                        }
                    }
                    catch (IOException err) {
                        Messages.error("Couldn't find "
                            + "session "
                            + "file " + err);
                    }
                }
            }

            // Continue searching to the right
            pathStart = markupFileString.indexOf(
                START_BLOCK, pathEnd);
        }

        // Convert the list to an array
        String[] result = new String[sessionFiles.size()];

        sessionFiles.copyInto(result);

        return result;
    }
}
