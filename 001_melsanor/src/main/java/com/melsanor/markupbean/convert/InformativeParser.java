package com.melsanor.markupbean.convert;

import com.melsanor.util.Messages;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uses the markup file itself as the source file.
 */
public class InformativeParser
    extends FileParser {

    private static final String SIGNATURE = "Informative Graphics Markup";

    /**
     * Resolves source files of a markup file.
     *
     * @param sourcePath source markup file path
     * @return a list of the source file
     */
    public String[] resolveFiles(String sourcePath) {
        try (FileInputStream iStream =
                new FileInputStream(sourcePath)) {

            // Read some chars from the file
            byte[] inputBuffer = new byte[1000];
            iStream.read(inputBuffer);

            // Check for a correct signature
            String signatureCheck =
                new String(inputBuffer);

            if (signatureCheck.indexOf(SIGNATURE) >= 0) {
                return new String[] {sourcePath};
            }
        }
        catch (IOException ex) {
            Messages.debugMsg("Markup parsing failed", ex);
        }

        return null;
    }
}
