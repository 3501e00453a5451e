// Stand-in for javax.media.opengl.glu.GLUquadric of JOGL 1.1 (not served by Maven Central).
package javax.media.opengl.glu;

public interface GLUquadric {
}
