// Stand-in for javax.media.opengl.GLCapabilitiesChooser of JOGL 1.1 (not served by Maven Central):
// only the type, as the constructors of GLCanvas and GLJPanel name it.
package javax.media.opengl;

public interface GLCapabilitiesChooser {
}
