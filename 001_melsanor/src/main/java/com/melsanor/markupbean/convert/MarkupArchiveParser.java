package com.melsanor.markupbean.convert;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Uses linked files in a markup file as source files.
 */
public class MarkupArchiveParser
	extends FileParser {

    /**
     * The magic number indicating that the file is a markup archive.
     */
    private static final int MAGIC_NUMBER = 0x24243e7c;

    /**
     * File is not an archive.
     */
    private static final int TYPE_NONE = 0;

    /**
     * Archive type one.
     */
    private static final int TYPE_ONE = 1;

    /**
     * Archive type two.
     */
    private static final int TYPE_TWO = 2;

    /**
     * Version requires nothing more to resolve files.
     */
    private static final int TYPE_THREE = 3;

    /**
     * Unknown but constant header sections used to
     * detect different archive versions.
     */
    private static final int BLOCK_A_FIRST = 0x27;
    private static final int BLOCK_A_SECOND = 0x44;
    private static final int BLOCK_A_THIRD = 0x03;
    private static final int BLOCK_B_FIRST = 0x27;
    private static final int BLOCK_B_SECOND = 0x4d;
    private static final int BLOCK_B_THIRD = 0x01;

    /**
     * The amount to skip in the header for
     * archive type one.
     */
    private static final int BLOCK_B_SIZE = 0x46;

    /**
     * Amounts of data to skip to reach the next
     * file info based on the archive type.
     */
    private static final int SKIP_LARGE = 0x1c;
    private static final int SKIP_SMALL = 0x02;
    private static final int SKIP_BYTES = 0x08;

    /**
     * Resolves source files of a markup file.
     *
     * @param sourcePath source markup file path
     * @return a list of the source file
     */
    public String[] resolveFiles(String sourcePath) {
        // Open the markup file
        try (ConvertedInputStream iStream =
                new ConvertedInputStream(new BufferedInputStream(
                    new FileInputStream(sourcePath)))) {

            // Read the file archive version
            int version = readHeaderType(iStream);
            if (version == TYPE_NONE) {
                return null;
            }
            else if (version == TYPE_THREE) {
                return new String[] {sourcePath};
            }

            // Get the path to the source file
            final String sourceDirectory =
                new File(sourcePath).getParent();

            // List the parents of the markup file
            Vector parentFileList = new Vector();
            parentFileList.addElement(sourcePath);

            String[] pathsRead = null;

            // Read referenced files
            do {
                // Iterate through file references
                pathsRead = readReferencedFile(
                    iStream,
                    sourceDirectory,
                    version);

                // Pass up to the previous file by
                // adding to the parent file list
                for (int j = 0; ((pathsRead != null)
                    && (j < pathsRead.length)); j++) {
                    parentFileList.addElement(pathsRead[j]);
                }
            }
            while (pathsRead != null);

            iStream.close();

            // Convert the list into an array for
            // return
            String[] sourceArray =
                new String[parentFileList.size()];
            parentFileList.copyInto(sourceArray);

            return sourceArray;
        }
        catch (IOException ex) {
            Messages.debugMsg("Markup parsing failed", ex);
        }

        return null;
    }

    /**
     * Determines if the parameter input stream has an
     * archive version. If so this method skips the rest
     * of the header so the next read will be the file
     * references.
     *
     * @param in input stream to read over
     * @return the archive version as one of the TYPE_ constants
     * @throws IOException problem reading / seeking in the stream
     */
    private int readHeaderType(ConvertedInputStream in)
        throws IOException {

        int version = TYPE_NONE;

        // Read the magic number checking for an archive file
        if (in.readInt() != MAGIC_NUMBER) {
            return version;
        }

        // Read the header bytes in the order A, B, and C
        byte headerByteA = in.readByte();
        byte headerByteB = in.readByte();
        byte headerByteC = in.readByte();

        // Determine the version and store
        if ((headerByteA == BLOCK_A_FIRST)
            && (headerByteB == BLOCK_A_SECOND)
            && (headerByteC == BLOCK_A_THIRD)) {
            version = TYPE_ONE;
        }
        else if ((headerByteA == BLOCK_B_FIRST)
            && (headerByteB == BLOCK_B_SECOND)
            && (headerByteC == BLOCK_B_THIRD)) {
            version = TYPE_TWO;
        }
        else {
            return TYPE_THREE;
        }

        // Skip over a byte we don't understand
        in.skip(1);

        // Skip over the length followed by the bytes
        in.skip(Math.abs(in.readByte()));

        // Skip over the blocks we don't understand either
        in.skip((version == TYPE_TWO)
            ? SKIP_SMALL : BLOCK_B_SIZE);

        return version;
    }

    /**
     * Reads an archived file and converts the path to
     * the markup file into a source file path.
     *
     * @param in markup file to read from positioned at a new file
     * @param sourceDirectory the directory for the source file
     * @param version integer equal to one of the TYPE_ constants
     * @return source file paths or null if there is no file to read
     * @throws IOException problem reading / seeking in the stream
     */
    private String[] readReferencedFile(
            ConvertedInputStream in,
            final String sourceDirectory,
            int version)
        throws IOException {

        // The next referenced file
        String nextFile = null;

        // Read a byte to tell what kind of stuff comes next
        byte separator = in.readByte();

        // Read the first filename length
        int fileNameLen = Math.abs(in.readByte());

        // Quit when there are no more files
        if ((separator == 4) || (fileNameLen == 0)) {
            return null;
        }

        // Skip the first file name
        in.skip(fileNameLen);

        // Skip one byte
        in.skip(1);

        // Read the full name of the next file
        byte[] filePath = new byte[
            Math.abs(in.readByte())];
        in.read(filePath);
        nextFile = new String(filePath);

        // Skip 0x1c or 0x08 bytes
        in.skip((version == TYPE_TWO)
            ? SKIP_BYTES : SKIP_LARGE);

        // Create the next file path and parse
        String[] nextParents =
            resolveFiles((new File(sourceDirectory,
                nextFile)).getPath());

        // An empty array keeps the caller reading
        // further references without adding any
        if (nextParents != null) {
            return nextParents;
        }

        return new String[0];
    }
}
