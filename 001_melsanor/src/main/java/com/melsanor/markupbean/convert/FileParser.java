package com.melsanor.markupbean.convert;

/**
 * Used to create file parsers for different markup
 * file creation systems.
 */
public abstract class FileParser {

    /**
     * Resolves source files of a markup file.
     *
     * @param sourcePath source markup file path
     * @return a list of the source file
     */
    public abstract String[] resolveFiles(String sourcePath);
}
