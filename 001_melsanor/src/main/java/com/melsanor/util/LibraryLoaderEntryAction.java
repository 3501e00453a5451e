/*
 * Java2SecAction whose run returns the result of LibraryLoader.unpackLibrary().
 */
package com.melsanor.util;

class LibraryLoaderEntryAction extends Java2SecAction {
    public Object run() {
        return LibraryLoader.unpackLibrary();
    }
}
