// Stand-in for javax.media.opengl.glu.GLUtessellatorCallbackAdapter of JOGL 1.1 (not served by Maven
// Central): empty callbacks.
package javax.media.opengl.glu;

public class GLUtessellatorCallbackAdapter implements GLUtessellatorCallback {

    public void begin(int type) {
    }

    public void vertex(Object vertexData) {
    }

    public void end() {
    }

    public void error(int errnum) {
    }

    public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
    }
}
