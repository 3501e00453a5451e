// Stand-in for javax.media.opengl.glu.GLUtessellator of JOGL 1.1 (not served by Maven Central).
package javax.media.opengl.glu;

public interface GLUtessellator {
}
