// Stand-in for javax.media.opengl.GL of JOGL 1.1 (not served by Maven Central): only the constants and
// calls the project uses; every call does nothing, since no drawing is needed in this build.
package javax.media.opengl;

/**
 * Holds the OpenGL constants and calls the program uses, each call a default method, so an empty
 * anonymous class is a whole GL that draws nothing, reads nothing back and keeps no state; in
 * JOGL's GL the calls are abstract and reach the driver.
 */
public interface GL {

    int GL_ALPHA_TEST = 0xBC0;
    int GL_ALWAYS = 0x207;
    int GL_AMBIENT = 0x1200;
    int GL_BACK = 0x405;
    int GL_BLEND = 0xBE2;
    int GL_CCW = 0x901;
    int GL_CLIP_PLANE0 = 0x3000;
    int GL_CLIP_PLANE1 = 0x3001;
    int GL_COLOR_BUFFER_BIT = 0x4000;
    int GL_COLOR_LOGIC_OP = 0xBF2;
    int GL_COLOR_MATERIAL = 0xB57;
    int GL_COMPILE = 0x1300;
    int GL_CULL_FACE = 0xB44;
    int GL_CURRENT_BIT = 0x1;
    int GL_CW = 0x900;
    int GL_DEPTH_BUFFER_BIT = 0x100;
    int GL_DEPTH_COMPONENT = 0x1902;
    int GL_DEPTH_TEST = 0xB71;
    int GL_DIFFUSE = 0x1201;
    int GL_DITHER = 0xBD0;
    int GL_ENABLE_BIT = 0x2000;
    int GL_EQUAL = 0x202;
    int GL_FILL = 0x1B02;
    int GL_FLAT = 0x1D00;
    int GL_FLOAT = 0x1406;
    int GL_FRONT = 0x404;
    int GL_FRONT_AND_BACK = 0x408;
    int GL_KEEP = 0x1E00;
    int GL_LEQUAL = 0x203;
    int GL_LESS = 0x201;
    int GL_LIGHT0 = 0x4000;
    int GL_LIGHT7 = 0x4007;
    int GL_LIGHTING = 0xB50;
    int GL_LIGHTING_BIT = 0x40;
    int GL_LIGHT_MODEL_AMBIENT = 0xB53;
    int GL_LIGHT_MODEL_TWO_SIDE = 0xB52;
    int GL_LINE = 0x1B01;
    int GL_LINEAR = 0x2601;
    int GL_LINEAR_MIPMAP_NEAREST = 0x2701;
    int GL_LINES = 0x1;
    int GL_LINE_BIT = 0x4;
    int GL_LINE_LOOP = 0x2;
    int GL_LINE_STIPPLE = 0xB24;
    int GL_LINE_STRIP = 0x3;
    int GL_MODELVIEW = 0x1700;
    int GL_MODELVIEW_MATRIX = 0xBA6;
    int GL_MODULATE = 0x2100;
    int GL_NORMALIZE = 0xBA1;
    int GL_NOTEQUAL = 0x205;
    int GL_ONE_MINUS_SRC_ALPHA = 0x303;
    int GL_PACK_ALIGNMENT = 0xD05;
    int GL_POINTS = 0x0;
    int GL_POINT_BIT = 0x2;
    int GL_POLYGON = 0x9;
    int GL_POLYGON_BIT = 0x8;
    int GL_POLYGON_OFFSET_FILL = 0x8037;
    int GL_POLYGON_STIPPLE_BIT = 0x10;
    int GL_POSITION = 0x1203;
    int GL_PROJECTION = 0x1701;
    int GL_PROJECTION_MATRIX = 0xBA7;
    int GL_QUADS = 0x7;
    int GL_REPEAT = 0x2901;
    int GL_REPLACE = 0x1E01;
    int GL_RGB = 0x1907;
    int GL_RGB8 = 0x8051;
    int GL_RGBA = 0x1908;
    int GL_SCISSOR_TEST = 0xC11;
    int GL_SHININESS = 0x1601;
    int GL_SMOOTH = 0x1D01;
    int GL_SPECULAR = 0x1202;
    int GL_SRC_ALPHA = 0x302;
    int GL_STENCIL_BUFFER_BIT = 0x400;
    int GL_STENCIL_INDEX = 0x1901;
    int GL_STENCIL_TEST = 0xB90;
    int GL_TEXTURE_2D = 0xDE1;
    int GL_TEXTURE_BIT = 0x40000;
    int GL_TEXTURE_ENV = 0x2300;
    int GL_TEXTURE_ENV_MODE = 0x2200;
    int GL_TEXTURE_GEN_S = 0xC60;
    int GL_TEXTURE_GEN_T = 0xC61;
    int GL_TEXTURE_MAG_FILTER = 0x2800;
    int GL_TEXTURE_MIN_FILTER = 0x2801;
    int GL_TEXTURE_WRAP_S = 0x2802;
    int GL_TEXTURE_WRAP_T = 0x2803;
    int GL_TRIANGLES = 0x4;
    int GL_TRIANGLE_FAN = 0x6;
    int GL_TRIANGLE_STRIP = 0x5;
    int GL_TRUE = 0x1;
    int GL_FALSE = 0x0;
    int GL_UNPACK_ALIGNMENT = 0xCF5;
    int GL_UNSIGNED_BYTE = 0x1401;
    int GL_VERTEX_ARRAY = 0x8074;
    int GL_VIEWPORT = 0xBA2;
    int GL_VIEWPORT_BIT = 0x800;

    default void glBegin(int mode) { }
    default void glBindTexture(int target, int texture) { }
    default void glBitmap(int width, int height, float xorig, float yorig, float xmove, float ymove, byte[] bitmap, int offset) { }
    default void glBitmap(int width, int height, float xorig, float yorig, float xmove, float ymove, java.nio.ByteBuffer bitmap) { }
    default void glBlendFunc(int sfactor, int dfactor) { }
    default void glCallList(int list) { }
    default void glClear(int mask) { }
    default void glClearColor(float red, float green, float blue, float alpha) { }
    default void glClearDepth(double depth) { }
    default void glClearStencil(int s) { }
    default void glClipPlane(int plane, double[] equation, int offset) { }
    default void glClipPlane(int plane, java.nio.DoubleBuffer equation) { }
    default void glColor3f(float red, float green, float blue) { }
    default void glColor4f(float red, float green, float blue, float alpha) { }
    default void glColor4fv(float[] v, int offset) { }
    default void glColor4fv(java.nio.FloatBuffer v) { }
    default void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) { }
    default void glCullFace(int mode) { }
    default void glDeleteLists(int list, int range) { }
    default void glDeleteTextures(int n, int[] textures, int offset) { }
    default void glDeleteTextures(int n, java.nio.IntBuffer textures) { }
    default void glDepthFunc(int func) { }
    default void glDepthMask(boolean flag) { }
    default void glDisable(int cap) { }
    default void glDisableClientState(int array) { }
    default void glDrawArrays(int mode, int first, int count) { }
    default void glDrawPixels(int width, int height, int format, int type, java.nio.Buffer pixels) { }
    default void glEnable(int cap) { }
    default void glEnableClientState(int array) { }
    default void glEnd() { }
    default void glEndList() { }
    default void glFrontFace(int mode) { }
    default void glFrustum(double left, double right, double bottom, double top, double zNear, double zFar) { }
    /**
     * Gives 1 on every call, so all display lists share one name, whereas OpenGL hands out a fresh
     * block of range names, or 0 on failure.
     */
    default int glGenLists(int range) { return 1; }
    /**
     * Writes no names into textures, so its slots keep what they held, where OpenGL fills in n
     * unused texture names.
     */
    default void glGenTextures(int n, int[] textures, int offset) { }
    default void glGenTextures(int n, java.nio.IntBuffer textures) { }
    /**
     * Like the other glGet calls, fills nothing and leaves params as they were; OpenGL writes the
     * queried state into them.
     */
    default void glGetDoublev(int pname, double[] params, int offset) { }
    default void glGetDoublev(int pname, java.nio.DoubleBuffer params) { }
    default void glGetFloatv(int pname, float[] params, int offset) { }
    default void glGetFloatv(int pname, java.nio.FloatBuffer params) { }
    default void glGetIntegerv(int pname, int[] params, int offset) { }
    default void glGetIntegerv(int pname, java.nio.IntBuffer params) { }
    /**
     * Reports false whatever was enabled, unlike OpenGL, which returns the state of cap.
     */
    default boolean glIsEnabled(int cap) { return false; }
    /**
     * False even for a list just built, where OpenGL tells whether the name is a display list.
     */
    default boolean glIsList(int list) { return false; }
    default boolean glIsTexture(int texture) { return false; }
    default void glLightModelf(int pname, float param) { }
    default void glLightModelfv(int pname, float[] params, int offset) { }
    default void glLightModelfv(int pname, java.nio.FloatBuffer params) { }
    default void glLightfv(int light, int pname, float[] params, int offset) { }
    default void glLightfv(int light, int pname, java.nio.FloatBuffer params) { }
    default void glLineStipple(int factor, short pattern) { }
    default void glLineWidth(float width) { }
    default void glLoadIdentity() { }
    default void glLoadMatrixd(double[] m, int offset) { }
    default void glMaterialfv(int face, int pname, float[] params, int offset) { }
    default void glMaterialfv(int face, int pname, java.nio.FloatBuffer params) { }
    default void glMatrixMode(int mode) { }
    default void glMultMatrixd(double[] m, int offset) { }
    default void glMultMatrixd(java.nio.DoubleBuffer m) { }
    default void glNewList(int list, int mode) { }
    default void glNormal3d(double nx, double ny, double nz) { }
    default void glNormal3f(float nx, float ny, float nz) { }
    default void glOrtho(double left, double right, double bottom, double top, double zNear, double zFar) { }
    default void glPixelStorei(int pname, int param) { }
    default void glPointSize(float size) { }
    default void glPolygonMode(int face, int mode) { }
    default void glPolygonOffset(float factor, float units) { }
    default void glPopAttrib() { }
    default void glPopMatrix() { }
    default void glPushAttrib(int mask) { }
    default void glPushMatrix() { }
    default void glRasterPos2i(int x, int y) { }
    default void glReadPixels(int x, int y, int width, int height, int format, int type, java.nio.Buffer pixels) { }
    default void glRotated(double angle, double x, double y, double z) { }
    default void glScaled(double x, double y, double z) { }
    default void glShadeModel(int mode) { }
    default void glStencilFunc(int func, int ref, int mask) { }
    default void glStencilMask(int mask) { }
    default void glStencilOp(int fail, int zfail, int zpass) { }
    default void glTexCoord2f(float s, float t) { }
    default void glTexEnvf(int target, int pname, float param) { }
    default void glTexGeni(int coord, int pname, int param) { }
    default void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, java.nio.Buffer pixels) { }
    default void glTexParameteri(int target, int pname, int param) { }
    default void glTranslated(double x, double y, double z) { }
    default void glVertex2d(double x, double y) { }
    default void glVertex3d(double x, double y, double z) { }
    default void glVertex3f(float x, float y, float z) { }
    default void glVertexPointer(int size, int type, int stride, java.nio.Buffer pointer) { }
    default void glViewport(int x, int y, int width, int height) { }
}
