// Stand-in for javax.media.opengl.GLCapabilities of JOGL 1.1 (not served by Maven Central).
package javax.media.opengl;

public class GLCapabilities implements Cloneable {

    private int stencilBits = 0;

    public GLCapabilities() {
    }

    public int getStencilBits() {
        return stencilBits;
    }

    public void setStencilBits(int stencilBits) {
        this.stencilBits = stencilBits;
    }
}
