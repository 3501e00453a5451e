// Stand-in for javax.media.opengl.GLAutoDrawable of JOGL 1.1 (not served by Maven Central).
package javax.media.opengl;

public interface GLAutoDrawable extends GLDrawable {

    GLContext getContext();

    GL getGL();

    void setGL(GL gl);

    void addGLEventListener(GLEventListener listener);

    void removeGLEventListener(GLEventListener listener);

    void display();

    void repaint();
}
