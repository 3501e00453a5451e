// Stand-in for javax.media.opengl.Threading of JOGL 1.1 (not served by Maven Central): there is no
// separate OpenGL thread here, so work posted to it runs at once on the caller's thread.
package javax.media.opengl;

public class Threading {

    private Threading() {
    }

    /**
     * Always false; JOGL defaults to true.
     */
    public static boolean isSingleThreaded() {
        return false;
    }

    public static boolean isOpenGLThread() throws GLException {
        return true;
    }

    public static void invokeOnOpenGLThread(Runnable r) throws GLException {
        r.run();
    }
}
