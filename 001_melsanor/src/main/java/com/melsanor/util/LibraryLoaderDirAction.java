/*
 * Java2SecAction whose run returns the value of LibraryLoader.getTempDir().
 */
package com.melsanor.util;

class LibraryLoaderDirAction extends Java2SecAction {
    public Object run() {
        return LibraryLoader.getTempDir();
    }
}
