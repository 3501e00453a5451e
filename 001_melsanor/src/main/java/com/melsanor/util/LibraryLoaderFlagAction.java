/*
 * Java2SecAction that calls LibraryLoader.loadLibraryFile for the stored name and boxes the
 * boolean outcome, because run must return an Object.
 */
package com.melsanor.util;

class LibraryLoaderFlagAction extends Java2SecAction {
    private final String libraryName;

    LibraryLoaderFlagAction(String libraryName) {
        super();
        this.libraryName = libraryName;
    }

    public Object run() {
        return new Boolean(LibraryLoader.loadLibraryFile(libraryName));
    }
}
