// Stand-in for javax.media.opengl.GLDrawable of JOGL 1.1 (not served by Maven Central).
package javax.media.opengl;

public interface GLDrawable {

    void setRealized(boolean realized);

    int getWidth();

    int getHeight();

    void swapBuffers() throws GLException;
}
