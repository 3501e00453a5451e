// Stand-in for com.sun.opengl.util.BufferUtil of JOGL 1.1 (not served by Maven Central).
package com.sun.opengl.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtil {

    public static final int SIZEOF_FLOAT = 4;

    private BufferUtil() {
    }

    public static FloatBuffer newFloatBuffer(int numElements) {
        return ByteBuffer.allocateDirect(numElements * SIZEOF_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
