/*
 * Keeps three reusable buffers sized to a width-by-height grid: vertices, normals and flags. The
 * allocate method decides whether they can be reused.
 */
package com.melsanor.jvue3d.gl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A recyclable collection of vertex-related buffers to be examined or
 * used during rendering tasks.
 *
 *
 */
class VertexBuffers
{
    int width;
    int height;

    FloatBuffer vertices;
    FloatBuffer normals;
    ByteBuffer flags;

    private final SceneRenderer owner;
   
    VertexBuffers(SceneRenderer owner)
    {
        this.owner = owner;

        width = -1;
        height = -1;
        vertices = null;
        normals = null;
        flags = null;
    }
    
    void allocate(int width, int height)
    {
        // When the size is unchanged, the existing buffers are rewound rather than reallocated.
        // The constructor's dimensions of -1 make the first real call allocate.
        if (this.width == width && this.height == height)
        {
            vertices.rewind();
            normals.rewind();
            flags.rewind();
        }
        else
        {
            this.width = width;
            this.height = height;

            // Each buffer holds one element per grid cell. For example, 4 by 3 gives 12 floats in
            // each float buffer and 12 bytes of flags. The flags buffer is direct, while the float
            // buffers are heap buffers.
            int capacity = this.width * this.height;

            vertices = FloatBuffer.allocate(capacity);
            normals  = FloatBuffer.allocate(capacity);
            flags    = ByteBuffer.allocateDirect(capacity);
        }
    }
}
