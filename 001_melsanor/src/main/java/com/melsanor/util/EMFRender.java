/*
 * Loads the native EMFRender library once through LibraryLoader and passes render requests on to
 * CSI_JNIWrapper.
 */
package com.melsanor.util;

import com.melsanor.core.RenderOptions;

public class EMFRender {
    private static boolean initialized = false;
    
    /**
     * The LibraryLoader setters must run before LibraryLoader.init. A failed load leaves
     * initialized false, so the next call tries again.
     */
    public static boolean init() {
        if (initialized) {
            return true;
        }
        LibraryLoader.setName("EMFRender");
        LibraryLoader.setExtension(".dll");
        LibraryLoader.setPackage("/com/melsanor/util/");
        initialized = LibraryLoader.init();
        return initialized;
    }
    
    public static byte[] render(RenderOptions opts, byte[] emfData) {
        return CSI_JNIWrapper.render(opts, emfData, false);
    }
}
