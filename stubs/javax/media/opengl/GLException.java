// Stand-in for javax.media.opengl.GLException of JOGL 1.1 (not served by Maven Central).
package javax.media.opengl;

public class GLException extends RuntimeException {

    public GLException() {
    }

    public GLException(String message) {
        super(message);
    }

    public GLException(Throwable cause) {
        super(cause);
    }
}
