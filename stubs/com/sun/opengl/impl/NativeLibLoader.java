// Stand-in for com.sun.opengl.impl.NativeLibLoader of JOGL 1.1 (not served by Maven Central): there
// is no native library to load.
package com.sun.opengl.impl;

public class NativeLibLoader {

    private NativeLibLoader() {
    }

    public static void disableLoading() {
    }
}
