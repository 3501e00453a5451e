/*
 * Decodes compressed binary model streams into a VueModel2: its entity tree, the mesh data of that
 * tree's geometries, and its entity definition tables. Each stream is opened through openStream,
 * which skips an 8-byte header and layers zlib inflation, buffering and a ConvertedInputStream.
 * readTree builds entities depth-first in readEntity and attaches geometries through a
 * caller-supplied map that holds "CURRENT" and "OLD" geometry maps keyed by group id, plus a
 * "GID_REF" reference-count table. A later readMeshes call fills the mesh data of those
 * geometries, matching each block to an entity group by id. Default entity names come from static
 * per-type counters shared by every read, which readTree resets at its start while holding the
 * class lock.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.AttributeMapReader;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.strategy.TreeListener;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads entity trees, meshes and entity definition tables from
 * compressed model streams.
 */
public class MeshStreamReader {

    public static final int FLAG_1 = 0x00000001;

    public static final int FLAG_2 = 0x00000002;

    public static final int FLAG_4 = 0x00000004;

    public static final int FLAG_8 = 0x00000008;

    public static final int FLAG_16 = 0x00000010;

    public static final int FLAG_32 = 0x00000020;

    /**
     * Bit of the 16-bit entity header flags that makes resolveGeometry create a core mesh body for
     * a type 4 entity, instead of a plain body.
     */
    public static final int FLAG_4096 = 0x00001000;

    private static final boolean CHECK_GEOMETRY_IDS = true;

    private static final boolean CHECK_STREAM_END = true;

    private static final int NO_PASS = 0;

    private static final int NO_VALUE = -1;

    /**
     * Default-name counters indexed by entity type, with slot 0 shared by every type that has no
     * case of its own in defaultName. Being static, they are shared by all reads and are cleared
     * only by resetPageCounters.
     */
    private static final int[] pageCounters = new int[ 10 ];

    /**
     * Number of mesh blocks read in readMeshes between two progress reports to the model's tree
     * listener.
     */
    private static final int PROGRESS_INTERVAL = 100;

    /**
     * Number of entities read in readEntity between two progress reports, counted through the
     * shared EntityCounter.
     */
    private static final int ENTITY_PROGRESS_INTERVAL = 1000;

    /**
     * Upper bound on initial buffer and collection capacities taken from stream length prefixes. A
     * large or corrupt count therefore does not allocate its whole size before any data has
     * arrived.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    
    /**
     * Skips the 8-byte stream header, then inflates the rest with a 1 KB inflater buffer and a 64
     * KB read buffer. The outermost ConvertedInputStream is what every reader in this class uses,
     * and closing it is left to the caller.
     */
    private static final ConvertedInputStream openStream (InputStream is) 
                                                            throws IOException {
        // skip header information
        is.skip(8);
        InflaterInputStream iis = new InflaterInputStream(is, new Inflater(), 1024);
        BufferedInputStream bis = new BufferedInputStream(iis, 64 * 1024);
        ConvertedInputStream cis = new ConvertedInputStream(bis, true, true);
        return cis;
    }

    /**
     * Reads mesh blocks laid out as [int 0][int groupId][byte type][int size][payload][int -1],
     * repeated until the leading int is not 0. Entities of each block's group are appended to
     * entities when that vector is not null. Any mismatch or framing error adds the current
     * geometry to corrupted and throws. The result is true only when every block's readMesh call
     * reported completion.
     */
    public static final boolean readMeshes (VueModel model, Vector entities, 
                                            InputStream is, Vector corrupted) 
                                                throws IOException,
                                                       InterruptedException {
        int sz;
        long offset;
        int n = 0;
        int m = 0;
        Geometry geo = null;
        // The stream is closed in the finally block whether reading succeeds or throws.
        ConvertedInputStream cis = openStream(is);
        try {
            int count = 0;
            int groupId;

            // until stream end
            while ((groupId = cis.readInt()) == 0) {
                // read group indirect block
                groupId = cis.readInt();

                int type = cis.readByte();

                sz = cis.readInt();

                // Position just after the size field, so offset + sz is where this block's payload
                // must end.
                offset = cis.getFilePointer();

                try {
                    n++;
                    // get the geometry
                    VueEntity[] entitiesByGroup =  ((VueModel2)model).getEntitiesByGroup(groupId);

                    // All entities of a group share one geometry, so the first entity's geometry
                    // is taken as the target for this block.
                    if (entitiesByGroup != null && entitiesByGroup.length > 0) {
                        geo = entitiesByGroup[0].getGeometry();
                    
                        if (entities != null) {
                            for (int x = 0; x < entitiesByGroup.length; x++) {
                                entities.addElement(entitiesByGroup[x]);
                            }
                        }
                    }

                    // The geometry must carry the same id as the block; otherwise the block is
                    // rejected below and the stream cannot be read further.
                    if ((geo != null) && (geo.getId() == groupId)) {
                        boolean done = false;
                        // The readMesh calls run while holding the geometry's monitor, so any
                        // other code synchronizing on the same geometry waits until the block is
                        // fully read.
                        synchronized (geo) {
                            // Type 1 and 8 blocks are read by the geometry itself, type 2 by its
                            // topology, and type 4 by its mesh. Any other type aborts the read.
                            switch (type) {
                                case 1:
                                case 8:
                                    done = geo.readMesh(cis);
                                    break;
                                case 2:
                                    done = geo.getTopology().readMesh(cis);
                                    break;
                                case 4:
                                    done = geo.getMesh().readMesh(cis);
                                    break;
                                default:
                                    throw new IOException("Unknown mesh data type " +
                                                          type);
                            }
                        }
                        if (done) {
                            m++;
                        }
                    }
                    else {
                        throw new IOException(
                                    "Gemometry and stream have different group IDs " +
                                    "or no geometry found. id = 0x" +
                                    Integer.toHexString(groupId) + ", geo = " +
                                    geo);
                    }
                }
                catch (IOException ioe) {
                    // Every IOException in the block, including the group mismatch above, marks
                    // the geometry as corrupted and is replaced by a generic message.
                    if (geo != null) {
                        corrupted.addElement(geo);
                    }
                    throw new IOException("Error while reading mesh stream!");
                }
                if (MeshStreamReader.CHECK_STREAM_END) {
                    // Compares the read position with the declared end. Example: offset 100, sz
                    // 40, position 130 gives -10, so the 10 unread payload bytes are skipped.
                    // Position 145 gives 5, meaning readMesh consumed bytes past the block, and
                    // the read fails.
                    long size = cis.getFilePointer() - (offset + sz);
                    if (size < 0) {
                        cis.skip(-size);
                    }
                    else if (size > 0) {
                        if (geo != null) {
                            corrupted.addElement(geo);
                        }
                        throw new IOException(
                                    "Mesh stream formats on server and client differ!!");
                    }
                }

                // data in block post head (must be -1)
                int flag = cis.readInt();

                // Each block must be closed by a -1 trailer. Any other value means the framing is
                // lost.
                if (flag != -1) {
                    if (geo != null) {
                        corrupted.addElement(geo);
                    }
                    throw new IOException("Corrupted stream.");
                }
                //report entities
                count++;
                // Reports progress every PROGRESS_INTERVAL blocks. Any remainder is reported once
                // after the loop.
                if (count >= PROGRESS_INTERVAL) {
                    MeshStreamReader.reportProgress(model);
                    count = 0;
                }
            }
            // The loop exits on the first nonzero leading int. Only -1 is accepted as the end
            // marker, and a stream that marked any geometry corrupted also fails.
            if (groupId != -1 || corrupted.size() > 0) {
                throw new IOException("Corrupted stream");
            }
            //report entities
            if (count > 0) {
                MeshStreamReader.reportProgress(model);
            }
        }
        finally {
            cis.close();
        }
        // n counts the blocks attempted and m the blocks whose readMesh returned true.
        return (n == m);
    }

    /**
     * reads a tree of entities from a stream.
     */
    public static final synchronized Geometry[] readTree (VueModel2 model, 
                                                          VueEntity parent,
                                                          int type, 
                                                          byte[] entitiesTree, 
                                                          int modelType,
                                                          Map env) 
                                                      throws IOException,
                                                             InterruptedException {
        // The tree stream starts with three ints, passed to readEntity as the component, entity
        // and UID offsets. The root is read with updateEntities false, so only its descendants
        // have these offsets added.
        ConvertedInputStream cis =
            MeshStreamReader.openStream(new ByteArrayInputStream(entitiesTree));
        IntHashtable entityUIDs = new IntHashtable();
        IntHashtable colorMap = new IntHashtable();
        // Resetting here makes default names such as "Part 0" restart for every tree read. Because
        // this method is synchronized on the class, two tree reads do not interleave their
        // counters.
        MeshStreamReader.resetPageCounters();
        int c1, c2, c3;
        try {
            c1 = cis.readInt();
            c2 = cis.readInt();
            c3 = cis.readInt();
            // One counter object is passed through the whole recursion, so progress is reported
            // per 1000 entities across the tree and not per subtree.
            EntityCounter counter = new EntityCounter();
            // The model itself is passed as the parent, so a type 1 root record updates the model
            // in place rather than creating a new entity.
            VueEntity root =
                MeshStreamReader.readEntity(model, model, cis, env, modelType, entityUIDs,
                                            colorMap, c1, c2, c3,
                                            false, counter);
            // The root is attached only when a different parent entity was given; a null parent or
            // the root itself leaves the tree unattached.
            if (parent != null && parent != root) {
                ((VueEntity2)parent).addChild(root);
            }
            model.onTreeRead();
            //read page sheet and mesh logic
            MeshStreamReader.readSheetLogic(model, cis);
        }
        catch (IOException ioe) {
            Messages.error("Unable to build tree. Inconsistence in tree stream...",
                           ioe);
            throw ioe;
        }
        catch (OutOfMemoryError e) {
            // The model is told about the memory failure before the error is rethrown to the
            // caller.
            MeshStreamReader.handleOutOfMemory(model, e);
            throw e;
        }
        finally {
            cis.close();
        }
        // Returns every geometry stored under "CURRENT" in env. That includes geometries taken or
        // created during this read and any left there by earlier calls that used the same map.
        Map geometriesMap = (Map)env.get("CURRENT");
        Geometry[] res = new Geometry[geometriesMap.size()];
        Iterator values = geometriesMap.values().iterator();
        int i = 0;
        while (values.hasNext()) {
            res[i++] = (Geometry)values.next();
        }
        model.onTreeLoaded();
        return res;
    }

    /**
     * Logs and notifies the tree listener only when one is set. The model's own out-of-memory
     * handling runs in either case.
     */
    private static void handleOutOfMemory (VueModel model, OutOfMemoryError e) {
        VueModel2 model2 = (VueModel2)model;
        TreeListener listener = model2.getTreeListener();
        if (listener != null) {
            Messages.error("Out of memory for reading model data: ", e);
            listener.notifyOutOfMemory();
        }
        model2.handleOutOfMemory();
    }

    /**
     * Progress goes to the model's tree listener. Without a listener the call does nothing.
     */
    private static void reportProgress (VueModel model) {
        TreeListener listener = ((VueModel2)model).getTreeListener();
        if (listener != null) {
            listener.advanceProgress();
        }
    }

    /**
     * Reads one entity record in a fixed field order, then its children depth-first, and finally
     * binds its geometry. Every optional field depends on a flag bit read earlier in the same
     * record, so the order of reads below must match the stream exactly.
     */
    private static VueEntity readEntity (VueModel model, VueEntity parent, 
                                    ConvertedInputStream ois,
                                    Map env, 
                                    int modelType,
                                    IntHashtable entityUIDs, 
                                    IntHashtable colorMap,
                                    int componentOffset, 
                                    int entityOffset, 
                                    int uidOffset,
                                    boolean updateEntities, 
                                    EntityCounter counter) 
                                                 throws IOException,
                                                        InterruptedException  {
        // increase loop counter
        counter.count++;
        //report progress every 1000 entities
        if (counter.count >=  MeshStreamReader.ENTITY_PROGRESS_INTERVAL) {
            MeshStreamReader.reportProgress(model);
            counter.count = 0;
        }
        // The header flags are read as an unsigned 16-bit value. Bit 0x01 marks density, 0x02
        // transparency, 0x04 render mode, 0x08 hidden by default, 0x10 core mesh body, 0x20
        // bounding box, and 0x1000 render above model.
        int flags = ois.readShort() & 0xFFFF;
        boolean suppressed = ois.readBoolean();
        int sourceIndex = ois.readInt();
        int groupId = ois.readInt();
        int index = ois.readInt();
        int type = ois.readInt();
        int subType = ois.readInt();
        byte stream_flags = ois.readByte();
        byte stream_subType = ois.readByte();
        // for bodies the subtype is taken from stream_subType
        if (type == 4) {
            // The stream_subType byte replaces the subtype read just above for type 4; both
            // values are always consumed so the stream position does not depend on the type.
            subType = stream_subType;
        }
        boolean selective = ois.readBoolean();
        // NO_VALUE (-1) marks an entity without a source UID.
        int originalUID = ois.readInt();
        // shift ids by the given offsets
        if (updateEntities) {
            // Example: with componentOffset 1000, sourceIndex 5 becomes 1005 and groupId 12
            // becomes 1012. An originalUID of -1 is left unshifted so it still means "none".
            sourceIndex += componentOffset;
            groupId += componentOffset;
            index += entityOffset;
            if (originalUID != NO_VALUE) {
                originalUID += uidOffset;
            }
        }
        VueEntity2 entity;
        // an entity of type zero is created as a page entity
        if (type == 0) {
            entity = new VueEntity2(sourceIndex, 1, parent);
        }
        else {
            if (type == 1) {
                // A type 1 record describes the parent itself, which is then updated with the
                // fields read here instead of a new entity being created.
                entity = (VueEntity2)parent;
            }
            else {
                entity = new VueEntity2(sourceIndex, type, parent);
            }
        }
        entity.setSubType(subType);
        entity.setFlags(stream_flags);
        entity.setSelectable(selective);
        entity.setGroupId(groupId);
        entity.setChildIndex(index);
        // inconsistence in stream
        if ((entity instanceof VueModel) != (type == 1)) {
            throw new IOException(
                        "Inconsistence in entity header stream!");
        }

        if ((flags & 0x20) > 0) {
            // Example of a rejected box: an infinite coordinate gives an infinite radius, so the
            // box is dropped and the entity's bounding box is reset instead.
            PAN_CtlRange box = MeshStreamReader.readBox(ois);
            double r = box.getRadius();
            if (!Double.isNaN(r) && !Double.isInfinite (r) ) {
                ((EntityInfo)entity.getEntityInfo()).setInitialBox(box);
            }
            else {
                Messages.error("!!!!!!!!! Unusable BBOX streamed from " +
                                            "server NaN or Infinite " + entity);
                entity.resetBoundingBox();
            }
        }
        // The transform is always present, after the optional box and before the color int.
        entity.setTransform(MeshStreamReader.readTransform(ois, entity));
        EntityAttributesImpl ea = new EntityAttributesImpl(entity);
        Map attribs = new HashMap(4);
        ea.setSourceId(originalUID == NO_VALUE ? null : Util.getInteger(originalUID));
        ea.setColor(MeshStreamReader.toColor(ois.readInt(), colorMap));
        // Flag 0x08 hides the entity by default. A modelType of 1 forces every entity visible and
        // 2 forces every entity hidden, overriding the flag.
        boolean visibilityDefault = ((flags & 0x0008) == 0);

        switch (modelType) {
            case 1:
                visibilityDefault = true;
                break;
            case 2:
                visibilityDefault = false;
                break;
            default:
                break;
        }
        // Only the hidden state is stored as an attribute; a visible entity gets no visibility
        // entry.
        if (!visibilityDefault) {
            MeshStreamReader.putIfNotNull(attribs, 
                                          VueEntityAttributes.ATTRIB_VISIBILITY,
                                          Boolean.FALSE);
        }
        if ((flags & 0x0001) > 0) {
            double density = ois.readDouble();
            MeshStreamReader.putIfNotNull(attribs, 
                                          VueEntityAttributes.ATTRIB_DENSITY_VALUE,
                                          Util.getDouble(density));
            // Both unit ints are narrowed to short, keeping only their low 16 bits. For example,
            // 65537 becomes 1.
            short n = (short)ois.readInt();
            short d = (short)ois.readInt();
            MeshStreamReader.putIfNotNull(attribs, 
                                          VueEntityAttributes.ATTRIB_DENSITY_UNITS,
                                          Util.getUnits(n, d));
        }
        if ((flags & 0x0002) > 0) {
            double t = ois.readDouble();
            MeshStreamReader.putIfNotNull(attribs, 
                                          VueEntityAttributes.ATTRIB_TRANSPARENCY,
                                          Util.getDouble(t));
        }
        boolean rMode = false;
        if ((flags & 0x0004) > 0) {
            // Only the low 16 bits of the render mode are stored, so a value of 0x10003 is kept as
            // 3.
            int renderMode = ois.readInt();
            MeshStreamReader.putIfNotNull(attribs, 
                                          VueEntityAttributes.ATTRIB_RENDERMODE,
                                          Util.getInteger(renderMode & 0xFFFF));
        }
        if ((flags & 0x1000) > 0) {
            MeshStreamReader.putIfNotNull(attribs, 
                                          VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL,
                                          Boolean.TRUE);
        }
        // The material and missing-xref strings are always present. A length of 0 yields null, so
        // an empty xref adds no attribute.
        String mat = MeshStreamReader.readCharString(ois);
        String xref = MeshStreamReader.readCharString(ois);
        if (xref != null) {
            MeshStreamReader.putIfNotNull(attribs, 
                                          VueEntityAttributes.ATTRIB_MISSING_XREF,
                                          xref);
        }
        // Two status bytes follow. A geomState of 1 only logs an error, and reading continues.
        byte errors = ois.readByte();
        byte geomState = ois.readByte();
        if (geomState == 1) {
            Messages.error("!!!!!!!!! Unusable restore material ");
        }
        String entityName = null;
        // An optional block holding the name and description, announced by a boolean.
        if (ois.readBoolean()) {
            String name = MeshStreamReader.readCharString(ois);
            String description = MeshStreamReader.readCharString(ois);
            entityName = name;
            MeshStreamReader.putIfNotNull(attribs, 
                                          VueEntityAttributes.ATTRIB_DESCRIPTION,
                                          description);
        }
        // Entities without a streamed name get a numbered default from defaultName, for example
        // "Body 0" and then "Body 1" for the next unnamed body.
        if (entityName == null) {
            entityName = MeshStreamReader.defaultName(entity.getType());
        }
        ea.setName(entityName);
        ea.setAttributes(attribs);
        if (rMode) {
            ea.hideAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
        }
        entity.setEntityAttributes(ea);
        // Modifiers are read only for a positive size. The same size later decides whether the
        // geometry is marked primary.
        int modifierSize = ois.readInt();
        if (modifierSize > 0) {
            AttributeModifierMap modifiers = new AttributeModifierMap();
            modifiers.readModifiers(ois, modifierSize);
            entity.setModifiers(modifiers);
        }
        // read following entities
        // if page then this will be one or zero
        if (type == 0) {
            // A page record must be followed by exactly the int 1. The next record is then read
            // under the same parent, with offsets applied, and returned in place of the page
            // entity.
            int value = ois.readInt();
            switch (value) {
                case 1:
                    return MeshStreamReader.readEntity(model, parent,
                                                       ois, env, 
                                                       modelType,
                                                       entityUIDs, 
                                                       colorMap,
                                                       componentOffset,
                                                       entityOffset,
                                                       uidOffset, 
                                                       true, 
                                                       counter);
                case 0:
                    throw new IOException(
                                "Server don't send any page!");
                default:
                    throw new IOException(
                                "Server send more than current page! " +
                                value);
            }
        }
        else {
            // Children are read depth-first in stream order. A count of zero or less gives the
            // entity no child array.
            int numChildren = ois.readInt();
            if (numChildren > 0) {
                // The capacity is capped at READ_CHUNK_SIZE so a large child count does not
                // preallocate memory before the children are read.
                Vector children = new Vector(Math.min(numChildren, READ_CHUNK_SIZE));
                for (int i = 0; i < numChildren; i++) {
                    children.addElement(readEntity(model, entity, 
                                          ois, env, 
                                          modelType, entityUIDs,
                                          colorMap, 
                                          componentOffset,
                                          entityOffset, 
                                          uidOffset, true,
                                          counter));
                }
                VueEntity[] child = new VueEntity[children.size()];
                children.copyInto(child);
                entity.setChildren(child);
            }
        }
        // The geometry is resolved only after the whole subtree has been read, so the children's
        // geometries are taken or created before the parent's.
        Geometry geometry = MeshStreamReader.resolveGeometry(entity, groupId, 
                                                             env, entityUIDs,
                                                             flags, 
                                                             suppressed);

        // Only entities that end up with a geometry are registered with the model.
        if (geometry != null) {
            entity.setGeometry(geometry);
            // primary only if the entity has no modifiers
            geometry.setPrimary(modifierSize <= 0);
            ((VueModel2)model).registerEntity(entity);
        }
        return entity;
    }

    /**
     * Looks the group id up in the "CURRENT" map, creating that map when it is missing. Otherwise
     * it moves a match from "OLD" into "CURRENT", and each hit adds one reference. Example: gid 7
     * found only in OLD is moved to CURRENT with count 1, and a second entity with gid 7 finds it
     * in CURRENT and raises the count to 2.
     */
    private static Geometry takeGeometry(Map geometryManageMap, Integer gid) {
        Geometry geometry = null;
        Map involvedGeometries = (Map)geometryManageMap.get("CURRENT");
        if (involvedGeometries == null) {
            involvedGeometries = new HashMap();
            geometryManageMap.put("CURRENT", involvedGeometries);
        }
        else {
            geometry = (Geometry)involvedGeometries.get(gid);
        }
        if (geometry == null) {
            Map previousGeometries = (Map)geometryManageMap.get("OLD");
            if (previousGeometries != null) {
                geometry = (Geometry)previousGeometries.remove(gid);
                if (geometry != null) {
                    involvedGeometries.put(gid, geometry);
                }
            }
        }
        if (geometry != null) {
            retainGeometryRef(geometryManageMap, gid.intValue());
        }
        return geometry;
    }

    /**
     * Increments the reference count for gid in "GID_REF", creating the table and starting from 0
     * when the table or the entry is missing.
     */
    private static void retainGeometryRef (Map geometryManageMap, int gid) {
        IntHashtable refsTable = (IntHashtable)geometryManageMap.get("GID_REF");
        if (refsTable == null) {
            refsTable = new IntHashtable();
            geometryManageMap.put("GID_REF", refsTable);
        }
        Integer ref = (Integer)refsTable.get(gid);
        int ref_value = 0;
        if (ref != null) {
            ref_value = ref.intValue();
        }
        refsTable.put(gid, new Integer(++ref_value));
    }

    /**
     * Decrements the reference count and returns the remaining value, dropping the entry when it
     * reaches 0. Example: count 2 is stored back as 1 and returns 1, count 1 returns 0 and removes
     * the entry, and an unknown gid returns 0.
     */
    private static int releaseGeometryRef (Map geometryManageMap, int gid) {
        IntHashtable refsTable = (IntHashtable)geometryManageMap.get("GID_REF");
        int ref_value = 0;
        if (refsTable != null) {
            Integer ref = (Integer)refsTable.remove(gid);
            if (ref != null) {
                ref_value = ref.intValue();
                if (--ref_value > 0) {
                    refsTable.put(gid, new Integer(ref_value));
                }
            }
        }
        return ref_value;
    }

    /**
     * Drops one reference to the geometry. When none remain, or it was never counted, it is
     * removed from "CURRENT" and disposed.
     */
    public static void releaseGeometry (Map geometryManageMap, 
                                        Geometry geometry) {
        int gid = geometry.getId();
        int ref_value = releaseGeometryRef(geometryManageMap, gid);

        if (ref_value <= 0) {
            Map involvedGeometries = (Map)geometryManageMap.get("CURRENT");
            if (involvedGeometries != null) {
                involvedGeometries.remove(new Integer(gid));
            }
            geometry.dispose();
        }
    }

    /**
     * Public variant with no UID table and no header flags, so no core mesh body can be chosen,
     * and with spool creation enabled.
     */
    public static Geometry resolveGeometry (VueEntity2 entity, int groupId,
                                            Map geometryManager) {
        return MeshStreamReader.resolveGeometry(entity, groupId, geometryManager,
                                                null, 0, true);
    }

    /**
     * Reuses a geometry that takeGeometry finds. Otherwise it creates one by entity type: type 4
     * bodies and type 5 or 6 spools, with no geometry for other types. A newly created geometry is
     * stored in "CURRENT", which takeGeometry has already created, and starts with one reference.
     */
    private static Geometry resolveGeometry (VueEntity2 entity, int groupId, 
                                             Map geometryManager, 
                                             IntHashtable entityUIDs,
                                             int flags, boolean createSpool) {
        Geometry geometry = null;
        Integer gId = new Integer(groupId);
        geometry = MeshStreamReader.takeGeometry(geometryManager, gId);
        if (geometry == null) {
            // create the geometry if the entity type carries one
            switch (entity.getType()) {
                case 4:
                    // A body needs a nonzero group id. Without one an error is logged and no
                    // geometry is created.
                    if (groupId == 0) {
                        Messages.error(
                                    "Unable to create a body without attached graphical data");
                        break;
                    }
                    // Sheet metal takes precedence over the core mesh flag, which in turn takes
                    // precedence over a plain body.
                    if (entity.getSMType() == 2) {
                        geometry = GeometryFactory.createSheetMetalBody(groupId);
                        break;
                    }
                    if ((flags & MeshStreamReader.FLAG_16) > 0) {
                        geometry = GeometryFactory.createCoreMeshBody(groupId);
                        break;
                    }
                    geometry = GeometryFactory.createBody(groupId);
                    break;
                case 5:
                case 6:
                    if (createSpool) {
                        geometry = GeometryFactory.createSpool(groupId, 
                                                               entityUIDs);
                    }
                    break;
            }
            if (geometry != null) {
                Map involvedGeometries = (Map)geometryManager.get("CURRENT");
                involvedGeometries.put(gId, geometry);
                MeshStreamReader.retainGeometryRef(geometryManager, gId.intValue());
            }
        }
        return geometry;
    }

    /**
     * Six doubles in order: the minimum x, y, z corner, then the maximum x, y, z corner.
     */
    private static PAN_CtlRange readBox (ConvertedInputStream ois) 
                                                        throws IOException,
                                                               InterruptedException {
        double minX = ois.readDouble();
        double minY = ois.readDouble();
        double minZ = ois.readDouble();
        double maxX = ois.readDouble();
        double maxY = ois.readDouble();
        double maxZ = ois.readDouble();
        PAN_CtlRange box = new PAN_CtlRange(minX, minY, minZ, maxX, maxY, maxZ);
        return box;
    }

    /**
     * Reads two 4x4 matrices of 16 doubles each. Each is followed by an int that is read and
     * discarded, keeping the stream aligned for the fields after the transform.
     */
    private static final VueEntityTransform readTransform (
                ConvertedInputStream ois, 
                VueEntity2 entity) 
                    throws IOException,
                           InterruptedException {
        double[] m = new double[16];
        int i;
        for (i = 0; i < 16; i++) {
            m[i] = ois.readDouble();
        }
        ois.readInt();
        HMatrix tMatrix = new HMatrix(m);
        for (i = 0; i < 16; i++) {
            m[i] = ois.readDouble();
        }
        ois.readInt();
        HMatrix txMatrix = new HMatrix(m);
        return new EntityTransformImpl(entity, tMatrix, txMatrix);
    }

    /**
     * A length-prefixed byte string. A length of 0 yields null, and the bytes are decoded with the
     * platform default charset.
     */
    private static String readBytesString (ConvertedInputStream ois) 
                                                        throws IOException,
                                                               InterruptedException {
        int n = ois.readInt();
        if (n == 0) {
            return null;
        }
        byte[] b = MeshStreamReader.readBytes(ois, n);
        return new String(b);
    }

    /**
     * Reads n bytes in chunks of at most READ_CHUNK_SIZE, so memory grows only as data arrives.
     * Example: n = 20000 reads 8192, 8192 and then 3616 bytes, shrinking the buffer for the last
     * chunk.
     */
    private static byte[] readBytes (ConvertedInputStream ois, int n)
                                                        throws IOException,
                                                               InterruptedException {
        if (n < 0) {
            throw new IOException("Invalid string length " + n);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(n, READ_CHUNK_SIZE));
        byte[] buf = new byte[Math.min(n, READ_CHUNK_SIZE)];
        int remaining = n;
        while (remaining > 0) {
            int k = Math.min(remaining, buf.length);
            if (k < buf.length) {
                buf = new byte[k];
            }
            ois.readFully(buf);
            out.write(buf, 0, k);
            remaining -= k;
        }
        return out.toByteArray();
    }

    /**
     * A length-prefixed string whose length counts chars, each read with readChar. A length of 0
     * yields null and a negative length fails.
     */
    private static String readCharString (ConvertedInputStream ois) 
                                                        throws IOException,
                                                               InterruptedException {
        int n = ois.readInt();
        if (n == 0) {
            return null;
        }
        if (n < 0) {
            throw new IOException("Invalid string length " + n);
        }
        StringBuffer c = new StringBuffer(Math.min(n, READ_CHUNK_SIZE));
        for (int i = 0; i < n; i++) {
            c.append(ois.readChar());
        }
        return c.toString();
    }

    /**
     * Skips the put when the map, key or value is null, so optional attributes that were not
     * streamed leave no entry.
     */
    private static void putIfNotNull (Map attribs, Object key, Object value) {
        if (attribs != null && key != null && value != null) {
            attribs.put(key, value);
        }
    }

    /**
     * Negative codes are reserved: -3 is white, -4 is black, and -1 or -2 give no color. Any other
     * value is resolved by Util.getRGBColor together with the color map shared across the tree
     * read.
     */
    private static Color toColor (int v, IntHashtable colorMap) {
        switch (v) {
            case -1:
                return null;
            case -2:
                return null;
            case -3:
                return Color.white;
            case -4:
                return Color.black;
            default:
                return Util.getRGBColor(v, colorMap);
        }
    }

    /**
     * Numbers names per entity type using pageCounters[type]. Types without a case share slot 0
     * and are named "Entity N".
     */
    private static String defaultName (int type) {
        String name = null;
        try {
            switch (type) {
                case 1:
                    name = new String("Page " +
                                               pageCounters[type]++);
                    break;
                case 2:
                    name = new String("Assembly " +
                                               pageCounters[type]++);
                    break;
                case 3:
                    name = new String(
                                "Part " + pageCounters[type]++);
                    break;
                case 4:
                    name = new String("Body " +
                                               pageCounters[type]++);
                    break;
                case 7:
                    name = new String("Face " +
                                               pageCounters[type]++);
                    break;
                case 8:
                    name = new String("Edge " +
                                               pageCounters[type]++);
                    break;
                case 9:
                    name = new String("Vertex " +
                                               pageCounters[type]++);
                    break;
                default:
                    name = new String(
                                "Entity " + pageCounters[0]++);
                    break;
            }
        }
        catch (Exception ex) {
            name = new String("Entity " + pageCounters[0]++);
        }
        return name;
    }

    /**
     * Definition data uses the same 8-byte header and deflate framing as tree data. Errors while
     * reading the table are logged by loadDefinitionTable rather than thrown.
     */
    public static final void loadDefinitions (VueModel2 model, 
                                              byte[] defData, 
                                              int passId) 
                                                 throws IOException, 
                                                        InterruptedException {
        ConvertedInputStream cis = MeshStreamReader.openStream(new ByteArrayInputStream(defData));
        //read table
        loadDefinitionTable(model, cis, passId);
    }

    /**
     * Merges each definition read into the model's existing definition of the same type, tagged
     * with passId. Types the model does not have yet are marked with passId and added. An
     * IOException is only logged, so any definitions processed before it stay applied.
     */
    private static void loadDefinitionTable (VueModel2 model, ConvertedInputStream cis, int passId) {
        try {
            //read definitions from stream
            DefinitionFileReader reader = new DefinitionFileReader();
            reader.readDefinitions(cis);
            EntityDefinitionImpl[] definitions = reader.getDefinitions(); 
            //update model defs
            for (int i = 0; i < definitions.length; i++) {
                EntityDefinitionImpl modelEntDef =
                    (EntityDefinitionImpl)model.getEntityDefinition(definitions[i].getType());
                if (modelEntDef != null) {
                    //update model's definition object
                    modelEntDef.merge(definitions[i], passId);
                }
                else {
                    definitions[i].markAttributes(passId);
                    model.addEntityDefinition(definitions[i]);
                }
            }
        }
        catch (IOException e) {
            Messages.error("Unexpected error while loading entity definition table", e);
        }
    }

    /**
     * Format: a definition count, then for each definition a byte-string name, a type byte and its
     * attributes. Pass ids run from 1 in stream order. Each definition is added to the model
     * before its attributes are read, and any exception is only logged.
     */
    public static void readDefinitionTable (VueModel2 model, ConvertedInputStream cis) { 
        try {
            int numIds = cis.readInt();
            for (int i = 0; i < numIds; i++) {
                EntityDefinitionImpl def = null;
                String name = MeshStreamReader.readBytesString(cis);
                byte type = cis.readByte(); 
                def = 
                    new EntityDefinitionImpl(name, type);
                def.setPassId(i+1);
                model.addEntityDefinition(def);
                int numAtributes = cis.readInt();
                for (int j = 0; j < numAtributes; j++) {
                    // The long name reads a raw byte array, so a zero length gives an empty string
                    // here, whereas readBytesString returns null for the same length.
                    int lNameLenght = cis.readInt(); 
                    byte[] nameArray = MeshStreamReader.readBytes(cis, lNameLenght);
                    String longName = new String(nameArray);
                    short localId = cis.readShort(); 
                    byte categoryId = cis.readByte();
                    short valueType = cis.readShort();
                    String buName = MeshStreamReader.readBytesString(cis);
                    EntityAttribute defAtt = new EntityAttribute(longName, buName, categoryId, valueType);
                    // The suffix string is present in the stream only for attributes that report a
                    // suffix, so that check controls how many bytes are consumed here.
                    if (defAtt.hasSuffix()) {
                        defAtt.setSuffix(MeshStreamReader.readBytesString (cis));
                    }
                    def.addDefinitionAttribute(localId, categoryId, defAtt);
                }
            }
        }
        catch (Exception e) {
            Messages.error("Unexpected error while loading entity definition table", e);
        }
    }

    /**
     * Two bytes after the tree: sheet logic, then mesh logic, both stored as model attributes. A
     * read error is logged and not rethrown.
     */
    private static void readSheetLogic (VueModel2 model, ConvertedInputStream cis) {
        try {
            EntityAttributesImpl modelEntAttrs = (EntityAttributesImpl)model.getEntityAttributes();
            int sLogic = cis.readByte();
            modelEntAttrs.putAttribute(VueModelAttributes.ATTRIB_SHEET_LOGIC,
                                       new Integer(sLogic));
            int mLogic = cis.readByte();
            modelEntAttrs.putAttribute(VueModelAttributes.ATTRIB_MESH_LOGIC,
                                       new Integer(mLogic));
        }
        catch (IOException e) {
            Messages.error("Failed to get page mesh sheet logic...", e);
        }
    }

    /**
     * Reads a count, then for each entry an entity index and an attribute map. A non-null map has
     * its entries copied into that entity's attributes, which are then applied.
     */
    private static void readEntityAttributes (VueModel2 model, ConvertedInputStream ois)
                                                throws IOException {
        int numAttributes = ois.readInt();
        for (int i = 0; i < numAttributes; i++) {
            int entityIndex = ois.readInt();
            Map attributes = AttributeMapReader.readMap(ois);
            if (attributes != null) {
                EntityAttributesImpl attrs = 
                    (EntityAttributesImpl)model.getEntity(entityIndex).getEntityAttributes();
                Iterator it = attributes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    attrs.putAttribute(e.getKey(), e.getValue());
                }
                attrs.applyAttributes();
            }
        }
    }


    /**
     * Zeroes every counter slot, so default numbering restarts at 0 for each type.
     */
    static void resetPageCounters () {
        int i = 0;
        while (i < pageCounters.length) {
            pageCounters[i++] = 0;
        }
    }


    /**
     * Mutable holder that lets all recursive readEntity calls share a single entity count for
     * progress reporting.
     */
    public static class EntityCounter {
        public int count = 0;
    }

}
