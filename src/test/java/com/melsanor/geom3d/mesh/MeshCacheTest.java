package com.melsanor.geom3d.mesh;

import static org.junit.Assert.*;

import com.melsanor.geom3d.AttributeHandler;
import com.melsanor.geom3d.MeshEntity;

import org.junit.Test;

/**
 * The mesh cache manager made with no cache directory keeps no file cache.
 */
public class MeshCacheTest {

    @Test
    public void cacheWithoutDirectoryOpensNothingAndForgetsMeshes() {
        AttributeHandler cache = new MeshFactory().createCache(null);
        MeshEntity mesh = new MeshFactory().createMesh(1);
        assertNull(cache.openAttribute(mesh, true));
        assertFalse(cache.hasAttribute(mesh));
        cache.removeAttribute(mesh);
    }
}
