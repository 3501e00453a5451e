// Stand-in for com.sun.gluegen.runtime.NativeLibLoader of GlueGen (used by JOGL 1.1, not served by
// Maven Central): there is no native library to load.
package com.sun.gluegen.runtime;

public class NativeLibLoader {

    private NativeLibLoader() {
    }

    public static void disableLoading() {
    }
}
