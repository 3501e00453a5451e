// Stand-in for javax.media.opengl.glu.GLU of JOGL 1.1 (not served by Maven Central): only the
// constants and calls the project uses; drawing calls do nothing and a tessellator gives no output.
package javax.media.opengl.glu;

import java.nio.Buffer;

/**
 * GLU constants and calls whose drawing does nothing; quadrics and tessellators are empty objects.
 */
public class GLU {

    public static final int GLU_SMOOTH = 100000;
    public static final int GLU_FILL = 100012;
    public static final int GLU_OUTSIDE = 100020;
    public static final int GLU_INSIDE = 100021;
    public static final int GLU_TESS_BEGIN = 100100;
    public static final int GLU_TESS_VERTEX = 100101;
    public static final int GLU_TESS_END = 100102;
    public static final int GLU_TESS_ERROR = 100103;
    public static final int GLU_TESS_COMBINE = 100105;
    public static final int GLU_TESS_WINDING_ODD = 100130;
    public static final int GLU_TESS_WINDING_NONZERO = 100131;
    public static final int GLU_TESS_WINDING_RULE = 100140;

    public GLU() {
    }

    public String gluErrorString(int errorCode) {
        return "GL error " + errorCode;
    }

    public GLUquadric gluNewQuadric() {
        return new GLUquadric() { };
    }

    public void gluDeleteQuadric(GLUquadric quad) {
    }

    public void gluQuadricDrawStyle(GLUquadric quad, int draw) {
    }

    public void gluQuadricNormals(GLUquadric quad, int normal) {
    }

    public void gluQuadricOrientation(GLUquadric quad, int orientation) {
    }

    public void gluCylinder(GLUquadric quad, double base, double top, double height, int slices, int stacks) {
    }

    public void gluDisk(GLUquadric quad, double inner, double outer, int slices, int loops) {
    }

    public void gluSphere(GLUquadric quad, double radius, int slices, int stacks) {
    }

    public void gluOrtho2D(double left, double right, double bottom, double top) {
    }

    public int gluBuild2DMipmaps(int target, int internalFormat, int width, int height, int format, int type,
            Buffer data) {
        return 0;
    }

    /**
     * Always false with objPos untouched, where GLU fills objPos and returns true when the
     * matrices can be inverted.
     */
    public boolean gluUnProject(double winX, double winY, double winZ, double[] model, int modelOffset,
            double[] proj, int projOffset, int[] view, int viewOffset, double[] objPos, int objPosOffset) {
        return false;
    }

    public GLUtessellator gluNewTess() {
        return new GLUtessellator() { };
    }

    public void gluDeleteTess(GLUtessellator tess) {
    }

    /**
     * The callback is dropped, so tessellation never calls begin, vertex or end, unlike GLU.
     */
    public void gluTessCallback(GLUtessellator tess, int which, GLUtessellatorCallback callback) {
    }

    public void gluTessProperty(GLUtessellator tess, int which, double value) {
    }

    public void gluTessNormal(GLUtessellator tess, double x, double y, double z) {
    }

    public void gluTessBeginPolygon(GLUtessellator tess, Object data) {
    }

    public void gluTessBeginContour(GLUtessellator tess) {
    }

    public void gluTessVertex(GLUtessellator tess, double[] coords, int offset, Object data) {
    }

    public void gluTessEndContour(GLUtessellator tess) {
    }

    public void gluTessEndPolygon(GLUtessellator tess) {
    }
}
