// Stand-in for javax.media.opengl.GLJPanel of JOGL 1.1 (not served by Maven Central): a plain Swing JPanel
// whose painting makes its context current and calls the listeners' init (once), reshape (on a size
// change) and display, as the real one does; the GL draws nothing.
package javax.media.opengl;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/**
 * A Swing panel whose paintComponent runs display, which makes its context current and calls the
 * listeners; nothing is drawn into the panel.
 */
public class GLJPanel extends javax.swing.JPanel implements GLAutoDrawable {

    private final GLContext context;
    private final List<GLEventListener> listeners = new ArrayList<GLEventListener>();
    private boolean initialized;
    private int lastWidth = -1;
    private int lastHeight = -1;

    public GLJPanel() {
        this(null, null, null);
    }

    /**
     * The arguments are ignored; JOGL uses them to choose the pixel format and to share lists and
     * textures with shareWith.
     */
    public GLJPanel(GLCapabilities capabilities, GLCapabilitiesChooser chooser, GLContext shareWith) {
        super();
        context = new GLContext(this);
    }

    public GLContext getContext() {
        return context;
    }

    public GL getGL() {
        return context.getGL();
    }

    public void setGL(GL gl) {
        context.setGL(gl);
    }

    public void addGLEventListener(GLEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeGLEventListener(GLEventListener listener) {
        listeners.remove(listener);
    }

    public void setRealized(boolean realized) {
        if (!realized) {
            initialized = false;
        }
    }

    public void swapBuffers() throws GLException {
    }

    public void display() {
        GLContext previous = GLContext.getCurrent();
        context.makeCurrent();
        try {
            List<GLEventListener> copy = new ArrayList<GLEventListener>(listeners);
            if (!initialized) {
                initialized = true;
                for (GLEventListener l : copy) {
                    l.init(this);
                }
            }
            if (getWidth() != lastWidth || getHeight() != lastHeight) {
                lastWidth = getWidth();
                lastHeight = getHeight();
                for (GLEventListener l : copy) {
                    l.reshape(this, 0, 0, lastWidth, lastHeight);
                }
            }
            for (GLEventListener l : copy) {
                l.display(this);
            }
        } finally {
            context.release();
            if (previous != null) {
                previous.makeCurrent();
            }
        }
    }

    protected void paintComponent(Graphics g) {
        display();
    }
}
