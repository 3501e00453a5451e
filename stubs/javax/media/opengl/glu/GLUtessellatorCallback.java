// Stand-in for javax.media.opengl.glu.GLUtessellatorCallback of JOGL 1.1 (not served by Maven Central).
package javax.media.opengl.glu;

public interface GLUtessellatorCallback {

    void begin(int type);

    void vertex(Object vertexData);

    void end();

    void error(int errnum);

    void combine(double[] coords, Object[] data, float[] weight, Object[] outData);
}
