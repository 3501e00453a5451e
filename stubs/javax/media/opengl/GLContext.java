// Stand-in for javax.media.opengl.GLContext of JOGL 1.1 (not served by Maven Central): a context of
// a drawable that is made current per thread; its GL does nothing.
package javax.media.opengl;

/**
 * Tracks the current context per thread and hands out a GL that does nothing.
 */
public class GLContext {

    public static final int CONTEXT_NOT_CURRENT = 0;
    public static final int CONTEXT_CURRENT = 1;
    public static final int CONTEXT_CURRENT_NEW = 2;

    private static final ThreadLocal<GLContext> current = new ThreadLocal<GLContext>();

    private final GLDrawable drawable;
    private GL gl = new GL() { };
    private boolean synchronizedFlag;
    private boolean created;

    public GLContext(GLDrawable drawable) {
        this.drawable = drawable;
    }

    public static GLContext getCurrent() {
        return current.get();
    }

    /**
     * Always succeeds; JOGL's returns CONTEXT_NOT_CURRENT when the drawable is not realized.
     */
    public int makeCurrent() throws GLException {
        current.set(this);
        if (!created) {
            created = true;
            return CONTEXT_CURRENT_NEW;
        }
        return CONTEXT_CURRENT;
    }

    public void release() throws GLException {
        if (current.get() == this) {
            current.remove();
        }
    }

    public void destroy() {
        release();
        created = false;
    }

    public GLDrawable getGLDrawable() {
        return drawable;
    }

    public GL getGL() {
        return gl;
    }

    public void setGL(GL gl) {
        this.gl = gl;
    }

    public boolean isSynchronized() {
        return synchronizedFlag;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.synchronizedFlag = isSynchronized;
    }
}
