package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.ItemKey;
import com.melsanor.geom3d.MeshCacheFactory;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.RefinableMesh;
import com.melsanor.io.MeshData;
import com.melsanor.util.Messages;
import com.melsanor.util.TempFileUtil;

// Refines geometry meshes, using a mesh cache shared through the
// owner's properties under "MESH_CACHE".
class SectionMeshCache
{
    /** client, will act as the root of the entity tree. */
    private EntityTreeRoot owner;
    /** The mesh cache to be used by the client. */
    private ItemKey meshCache;
    /** The mesh cache has been initialized. */
    private boolean cacheInitialized = false;
    /** Whether or not an external custom mesh cache is used. */
    private boolean externalCache = false;

    /**
     * Constructs the mesh cache object with a null mesh cache.
     * Mesh cache will be set on next access.
     */
    public SectionMeshCache(EntityTreeRoot owner)
    {
        this.owner = owner;
    }

    /**
     * Constructs the mesh cache object with a given mesh cache.
     */
    public SectionMeshCache(EntityTreeRoot owner, ItemKey meshCache)
    {
        this.owner = owner;
        // An external cache belongs to the caller, so releaseMeshCache never closes it.
        this.externalCache = true;
        // init the mesh cache right away
        this.meshCache = meshCache;
        this.cacheInitialized = true;
    }
    
    /**
     * Refines the mesh in the geometry.
     * @param geometry the geometry to refine.
     * @param refineLevel the refine level.
     * @param distance the distance passed on with a mesh request
     * @return true if the mesh changed.
     */
    public boolean refineMeshAdaptive(Geometry geometry, int refineLevel, double distance, boolean usePool)
    {
        if (refineLevel > getDetailLevel(geometry)) {
            //use this only to increase the level of geometries
            return refineMeshByDistance(geometry, refineLevel, distance);
        }
        else {
            return refineMeshByLevel(geometry, refineLevel, usePool);
        }
    }
    
    /**
     * Refines the mesh in the geom by distance.
     * @param geom the geometry to refine.
     * @param level the refine level.
     * @param distance the distance passed on with a mesh request
     * @return true if the mesh changed.
     */
    public boolean refineMeshByDistance(Geometry geom, int level, double distance)
    {
        // Starts true so that, with the cache disabled or a non-mesh geometry, the mesh is still
        // requested from the owner.
        boolean needsRequest = true;
        boolean isRefined = false;
        if (owner.getView().getOptions().isMeshCacheEnabled()) {
            RefinableMesh g = getGeometryOf(geom);
            if(g != null)
            {
                // The lock order is the geometry, then the cache; other callers must keep the same
                // order to avoid deadlock.
                synchronized(geom)
                {
                    int oldLevel = g.getLevel();
                    // Now request the mesh.
                    int currentLevel;
                    ItemKey meshCache = getMeshCache();
                    if(meshCache != null)
                    {   // lock on mesh cache
                        synchronized(meshCache)
                        {
                            // this call will retrieve the best mesh
                            MeshData meshData = meshCache.getMeshData(geom, false);
                            currentLevel = g.refine( level, meshData, false );
                            // no need to update the buffer as we are not altering the mesh
                        }
                    }
                    else 
                    { // no mesh cache
                        currentLevel = g.refine( level, null, false );
                    }
                    isRefined = (oldLevel != currentLevel);
                    // A mesh is requested only when the cache returned less than the level asked
                    // for.
                    needsRequest = level > currentLevel;// the requested level is higher than what we got
                }
            }
        }
        // If we failed to get the mesh, then request it from VUE.
        if (needsRequest == true) {
            owner.requestMesh(geom, level, distance);
        }
        return isRefined;
    }

    /**
     * Refines the mesh in the geometry.
     * @param geometry the geometry to refine.
     * @param refineLevel the refine level.
     * @param requestMesh whether the mesh cache is used.
     * @return true if the mesh changed.
     */
    public boolean refineMeshByLevel(Geometry geometry, int refineLevel, boolean requestMesh)
    {
        boolean isRefined;
        RefinableMesh g = getGeometryOf(geometry);
        if(g == null)
            return false;
        
        synchronized(geometry)
        {
            // by level
            int oldLevel = g.getLevel();
            int currentLevel;
            ItemKey meshCache = getMeshCache();
            if(requestMesh && meshCache != null)
            {   // lock on mesh cache
                synchronized(meshCache)
                {
                    // this call will retrieve the best mesh
                    MeshData meshData = meshCache.getMeshData(geometry, true);
                    currentLevel = g.refine( refineLevel, meshData, true );
                    // write the buffer back to the cache
                    meshCache.putMeshData(geometry, meshData);
                }
            }
            else
            { // no mesh cache or call for meshing
                currentLevel = g.refine( refineLevel, null, requestMesh );
            }                
            // Counts as refined when the level dropped, or when the requested level is still below
            // the target.
            isRefined = currentLevel < oldLevel || refineLevel < g.getTargetLevel();
        }
        return isRefined;

    }
    
    /**
     * releases the mesh cache
     */
    public void releaseMeshCache()
    {
        if(meshCache == null)
            return; // already released
        // do not close external cache, let the client handle it;
        // a cache still shared through the owner's properties stays with the owner
        if(!this.externalCache && owner.getProperties().get("MESH_CACHE") != meshCache) // close internal cache
            meshCache.close();
        meshCache = null;
    }
    
    /**
     * @param value the value to filter.
     * @return the mesh of the value.
     */
    private RefinableMesh getGeometryOf(Geometry value)
    {
        RefinableMesh g = null;
        if(value instanceof MeshGeometry) {
            g = ((MeshGeometry)value).getMesh();
        }
        return g;
    }

    /**
     * @param value the value to filter.
     * @return the detail level.
     */
    private int getDetailLevel(Geometry value)
    {
        if(value == null)
            return 0;
        if(value instanceof MeshGeometry) {
            return ((MeshGeometry)value).getMeshLevel();
        }
        return value.getDetailLevel();
    }
    
    /**
     * Initializes and returns the mesh cache.
     * @return the mesh cache.
     */
    public ItemKey getMeshCache()
    {
        if(cacheInitialized == false)
        {
            initMeshCache();
            cacheInitialized = true;
        }
        
        return meshCache;
    }

    /**
     * Initializes the mesh cache.
     */
    private void initMeshCache()
    {
        // the mesh cache is shared through the owner's properties
        meshCache = (ItemKey)owner.getProperties().get("MESH_CACHE");;
        if(meshCache == null)
        {
            try
            {
                String dir = TempFileUtil.setupTempDir();
                // With no temp directory, the cache stays null and refinement goes on without a
                // cache.
                if(dir == null || dir.equals(""))
                {
                    meshCache = null;
                }
                else
                {
                    meshCache = MeshCacheFactory.create(dir);
                }
            }
            catch(Exception e)
            {
                Messages.error("Failed to initialize mesh cache!", e);
            }
            if(meshCache != null)
            {
                owner.getProperties().put("MESH_CACHE", meshCache);
            }
        }

    }
 
}
