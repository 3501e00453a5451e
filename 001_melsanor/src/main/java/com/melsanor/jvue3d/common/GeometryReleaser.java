/*
 * Decodes gzip-compressed streams into a scene. buildEntityTree reads entity definitions, a
 * recursive entity tree, sheet logic and per-entity attributes, attaching geometry objects to
 * nodes; loadMeshData then fills those geometries with mesh records. Geometries are shared through
 * the conData map: "CURRENT" maps ids to geometries in use, "OLD" holds geometries from a previous
 * build that may be reused, and "GID_REF" counts references per id. takeGeometry and
 * createGeometry raise a count, and releaseGeometry lowers it and clears the geometry at zero.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.AttributeReader;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.GeomFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Class to load VueEntity trees and mesh data from compressed streams.
 * It also has utility methods which allow geometry to be shared by reference counting.
 */
public class GeometryReleaser {

    /**
     * Bits of the 16-bit entity header flags tested by readEntity and createGeometry. Density,
     * transparency, render mode and bounding box each add an optional block to the header when
     * set.
     */
    public static final int FLAG_HAS_DENSITY = 1;
    public static final int FLAG_HAS_TRANSPARENCY = 2;
    public static final int FLAG_HAS_RENDER_MODE = 4;
    public static final int FLAG_HIDDEN = 8;
    public static final int FLAG_ALT_BODY = 16;
    public static final int FLAG_HAS_BBOX = 32;           //The entity has a bounding box
    public static final int FLAG_HAS_PMI_ABOVE_MODEL = 0x1000;           //PMI is rendered above the model

    private static final boolean FLAG_STRICT_CHECKS = true;
    private static final boolean FLAG_VERBOSE = true;
    private static final int DEFAULT_FLAGS = 0;
    private static final int END_MARKER = -1;
    /**
     * Per-type counters for generated names, indexed by entity type, with index 0 shared by types
     * without a label of their own. They are static, so buildEntityTree is synchronized and resets
     * them first.
     */
    private static final int[] entityNameCounters = new int[10];

    /**
     * Wraps the bytes as gzip input behind a 64 KiB buffer; both loaders in this class open their
     * data through here.
     */
    private final static ConvertedInputStream openCompressedStream(byte[] data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        GZIPInputStream gis = new GZIPInputStream(bis);
        BufferedInputStream bis2 = new BufferedInputStream(gis, 64 * 1024);
        return new ConvertedInputStream(bis2, true, true);
    }

    /**
     * Reads mesh data into the geometries already attached to the model's entities.
     */
    public final static boolean loadMeshData(VueModel viewModel,
            Vector vec, byte[] data, Vector releaseVector) throws IOException, InterruptedException {

        // Each record is int 0, int geometry id, byte data type, int payload length, the payload,
        // then int END_MARKER; the loop runs while the leading int is 0.
        ConvertedInputStream cis = openCompressedStream(data);
        int count = 0, loaded = 0;
        GeomEntity geo = null;
        try {
            VueEntity[] entities;
            int marker;
            while ((marker = cis.readInt()) == 0) {
                int id = cis.readInt();
                byte type = cis.readByte();
                int length = cis.readInt();
                long beforePos = cis.getFilePointer();

                try {
                    ++count;
                    // Every entity sharing this geometry id is added to vec, and the first one's
                    // geometry receives the data.
                    entities = ((AbstractVueModel)viewModel).getEntitiesForGeometry(id);
                    if (entities != null && entities.length > 0) {
                        geo = entities[0].getGeometry();
                        if (vec != null) {
                            //Bodies will be added to this vector
                            for (int i = 0; i < entities.length; i++) {
                                vec.addElement(entities[i]);
                            }
                        }
                    }
                    // getFlags() carries the geometry id here, as in releaseGeometry; a record
                    // whose id has no matching geometry fails the whole load.
                    if (geo != null && geo.getFlags() == id) {

                        boolean wasRead = false;
                        synchronized(geo) {
                            // Types 1 and 8 are read by the entity itself, 2 by its geometry and 4
                            // by its topology evaluator; holding the lock keeps other users of geo
                            // waiting while it is filled.
                            switch (type) {
                                case 1:
                                case 8:
                                    wasRead = geo.readFrom(cis);
                                    break;
                                case 2:
                                    wasRead = geo.getGeometry().readFrom(cis);
                                    break;
                                case 4:
                                    wasRead = geo.getTopology().readEvaluator(cis);
                                    break;
                                default:
                                    throw new IOException("Unknown mesh data type " + type);
                            }
                        }
                        if (wasRead) {
                            ++loaded;
                        }
                    } else {
                        throw new IOException(
                            "Gemometry and stream have different group IDs or no geometry found. id = 0x"
                            + Integer.toHexString(id) + ", geo = " + geo);
                    }

                } catch (IOException e) {

                    // A failed read queues the geometry for release and is rethrown as a generic
                    // IOException without the original cause.
                    if (geo != null) {
                        releaseVector.addElement(geo);
                    }
                    throw new IOException("Error while reading mesh stream!");
                }
                long afterPos = cis.getFilePointer();
                // Compares the bytes consumed with the declared length. With beforePos 100, length
                // 40 and afterPos 130, diff is -10, so the 10 unread bytes are skipped; consuming
                // more than the length throws.
                long diff = afterPos - (beforePos + length);
                if (diff < 0) {
                    cis.skip(-diff);
                } else if (diff > 0) {
                    if (geo != null) {
                        releaseVector.addElement(geo);
                    }
                    throw new IOException("Mesh stream formats on server and client differ!!");
                }

                // Each record must be closed by an end marker
                if (cis.readInt() != END_MARKER) {
                    if (geo != null) {
                        releaseVector.addElement(geo);
                    }
                    throw new IOException("Corrupted stream.");
                }
            }
            // The loop has to stop on END_MARKER. Every failure above throws at once, so a
            // non-empty releaseVector here means the caller passed one that already had elements.
            if (marker != END_MARKER || releaseVector.size() > 0) {
                throw new IOException("Corrupted stream");
            }
        } finally {
            cis.close();
        }

        // True only when every record's reader reported success.
        return count == loaded;
    }

    /**
     * Build or rebuild the sub entity tree
     */
    public final static synchronized GeomEntity[] buildEntityTree(AbstractVueModel parent,
            VueEntity parentEntity, byte[] data, int vdm, Map conData) throws IOException, InterruptedException {

        ConvertedInputStream cis = openCompressedStream(data);

        IntHashtable idTable = new IntHashtable();

        Map currentMap;
        // Generated names restart at 0 for each build, so the first unnamed face becomes "Face 0".
        resetNameCounters();
        try {
            // The stream sections must come in this order: definitions, entity tree, sheet logic,
            // entity attributes.
            parent.clearEntityDefinitions();

            readEntityDefinitions(parent, cis);

            VueEntity newEntity = readEntity(parent, parent, cis, conData, vdm, idTable);

            // A type 1 root returns the model passed in as parentNode, so the result is attached
            // only when it differs from parentEntity.
            if (parentEntity != null && parentEntity != newEntity) {
                ((SceneEntity)parentEntity).addChild(newEntity);
            }

            // The index is rebuilt before readEntityAttributes because that method resolves
            // entities through getEntity by index.
            parent.rebuildEntityIndex();

            readSheetLogic(parent, cis);

            readEntityAttributes(parent, cis);

        } catch(IOException ioe) {
            Messages.error("Unable to build tree. Inconsistence in tree stream...", ioe);
            throw ioe;
        } finally {
            cis.close();
        }

        // Collect the geometries in use by the tree
        currentMap = (Map)conData.get("CURRENT");
        GeomEntity[] geo = new GeomEntity[currentMap.size()];
        Iterator iter = currentMap.values().iterator();
        int idx = 0;

        while (iter.hasNext()) {
            geo[idx++] = (GeomEntity)iter.next();
        }
        return geo;
    }

    /**
     * Reads one entity header and its optional blocks in stream order, builds or reuses a
     * SceneEntity, then recurses into the children before resolving the node's own geometry.
     */
    private static VueEntity readEntity(VueModel parent,
            VueEntity parentNode, ConvertedInputStream cis, Map conData, int vdm, IntHashtable idTable) throws IOException, InterruptedException {

        EntityBoundingBoxTransform axisTrans;
        SceneEntity node;
        PAN_CtlRange boundingBox;

        int pageCode;
        // Masking to 16 bits stops a set top bit from sign-extending, e.g. short -32768 becomes
        // 0x8000.
        int flags = ((int)cis.readShort()) & 0x0000ffff;
        boolean hasLayerTable = cis.readBoolean();
        int otherId = cis.readInt();
        int internalId = cis.readInt();

        // unused id
        cis.readInt();
        int type = cis.readInt();
        int strictType = cis.readInt();
        byte smType = cis.readByte();
        byte subType = cis.readByte();
        // For type 4 the sub type byte replaces the streamed strict type.
        if (type == 4) {
            strictType = subType;
        }
        String name, description;

        int layer = cis.readInt();
        // Type 0 builds a node of type 1, type 1 reuses parentNode itself, and any other type
        // builds a node of that type.
        if (type == 0) {
            node = new SceneEntity(otherId, 1, parentNode);
        } else if (type == 1) {
            node = (SceneEntity)parentNode;
        } else
        {
            node = new SceneEntity(otherId, type, parentNode);
        }

        node.setSubType(strictType);
        node.setSMType(smType);

        boolean isConsistent = node instanceof VueModel;
        // Only type 1 nodes may be VueModel instances, so a type 1 header is valid only while
        // parentNode is the model, and no other type may yield one.
        if(isConsistent != (type == 1)) {
            throw new IOException("Inconsistence in entity header stream!");
        } 

        // A box whose radius is NaN or infinite is not stored; the node is invalidated upward
        // instead.
        if ((flags & FLAG_HAS_BBOX) > 0) {
            boundingBox = readBoundingBox(cis);
            double radius = boundingBox.getRadius();
            if (!Double.isNaN(radius) && !Double.isInfinite(radius) ) {
                axisTrans = (EntityBoundingBoxTransform)node.getEntityInfo();
                axisTrans.setBoundingBox(boundingBox);
            } else {
                Messages.error("!!!!!!!!! Unusable BBOX streamed from server NaN or Infinite " + node);
                node.invalidateUp();
            }
        }

        // The transform pair is read for every node, right after the optional box.
        node.setEntityTransform(readTransform(cis, node));

        Map map = new HashMap(11);

        putIfNonNull(map, VueEntityAttributes.ATTRIB_LAYERINDEX, new Integer(layer));

        // Has a color set?
        putIfNonNull(map, VueEntityAttributes.ATTRIB_COLOR, colorFromInt(cis.readInt()));

        //Using default display mode?
        boolean display = (flags & FLAG_HIDDEN) == 0;
        // vdm 2 hides every node and vdm 1 shows every node; any other value keeps the FLAG_HIDDEN
        // state.
        switch(vdm) {
            case 2:
                display = false;
                break;
            case 1:
                display = true;
                break;
            default:
                //leave visibility as is (already set)
                break;
        }
        putIfNonNull(map, VueEntityAttributes.ATTRIB_VISIBILITY, display ? Boolean.TRUE : Boolean.FALSE);

        // Density is a double followed by two ints, each narrowed to a short for the units pair.
        if ((flags & FLAG_HAS_DENSITY) > 0) {
            double density = cis.readDouble();
            short[] units = new short[2];
            units[0] = (short)cis.readInt();
            units[1] = (short)cis.readInt();

            putIfNonNull(map, VueEntityAttributes.ATTRIB_DENSITY_VALUE, new Double(density));
            putIfNonNull(map, VueEntityAttributes.ATTRIB_DENSITY_UNITS, units);
        }

        if ((flags & FLAG_HAS_TRANSPARENCY) > 0) {
            double transparency = cis.readDouble();
            putIfNonNull(map, VueEntityAttributes.ATTRIB_TRANSPARENCY, new Double(transparency));
        }

        boolean removeExistingRenderMode = false;

        if ((flags & FLAG_HAS_RENDER_MODE) > 0) {
            int renderMode = cis.readInt();
            // Only the low 16 bits are kept, e.g. 0x00030002 stores 2.
            putIfNonNull(map, VueEntityAttributes.ATTRIB_RENDERMODE, new Integer(renderMode & 0x0000FFFF));
        }
        if ((flags & FLAG_HAS_PMI_ABOVE_MODEL) > 0) {
            putIfNonNull(map, VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL, Boolean.TRUE);
        }

        boolean hasAttribs = cis.readBoolean();
        name = null;
        if (hasAttribs) {
            name = readString(cis);
            description = readString(cis);
            putIfNonNull(map, VueEntityAttributes.ATTRIB_DESCRIPTION, description);
        }
        // Nodes without attributes, or whose name length is 0, get a generated name from the
        // node's own type, so a type 0 header is named as type 1.
        if (name == null) {
            name = nextEntityName(node.getType());
        }
        putIfNonNull(map, VueEntityAttributes.ATTRIB_NAME, name);
        // The geometry id attribute is set only for type 4 or for nodes with a layer table.
        if (type == 4 || hasLayerTable) {
            putIfNonNull(map, VueEntityAttributes.ATTRIB_GEOMETRY_ID, new Integer(internalId));
        }

        EntityAttributes attributes = new EntityAttributes(node, map);
        if(removeExistingRenderMode) {
            attributes.clearUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
        }
        node.setEntityAttributes(attributes);

        // A count of 0 or less means no modifier table is read or set.
        int len = cis.readInt();
        AttributeModifierTable attribTable;
        if (len > 0) {
            attribTable = new AttributeModifierTable();
            attribTable.readModifiers(cis, len);
            node.setAttributeModifiers(attribTable);
        }

        // A type 0 header must be followed by page code 1. The result is the entity read next
        // under the same parent, not the node built here.
        if (type == 0) {

            pageCode = cis.readInt();
            switch (pageCode) {
                case 1:
                    return readEntity(parent, parentNode, cis, conData, vdm, idTable);

                case 0:
                    throw new IOException("Server don't send any page!");

                default:
                    throw new IOException("Server send more than current page! " + pageCode);
            }
        } else {
            int childrenCount = cis.readInt();
            if (childrenCount > 0) {
                Vector children = new Vector();
                for (int i = 0; i < childrenCount; i++) {
                    children.addElement(readEntity(parent, node, cis, conData, vdm, idTable));
                }
                VueEntity[] kids = new VueEntity[children.size()];
                children.copyInto(kids);
                node.setChildren(kids);
            }
            // Geometry is resolved after the children are read, so each child registers its
            // geometry with the model before its parent does.
            GeomEntity geometry = createGeometry(node, internalId, conData, idTable, flags, hasLayerTable);
            if(geometry != null) {
                node.setGeometry(geometry);

                ((AbstractVueModel)parent).registerGeometryEntity(node);
            }
        }
        return node;
    }
    

    /**
     * Finds a geometry by id in "CURRENT", or else moves it from "OLD" into "CURRENT", creating
     * "CURRENT" on first use. A hit raises the reference count by one; a miss returns null without
     * counting.
     */
    private static GeomEntity takeGeometry(Map conData, Integer geoId) {
        GeomEntity geometry = null;
        Map currentMap = (Map)conData.get("CURRENT");
        if(currentMap == null) {
            currentMap = new HashMap();
            conData.put("CURRENT", currentMap);
        } else {
            geometry = (GeomEntity)currentMap.get(geoId);
        }
        if (geometry == null) {
            //Install old geometry
            Map oldMap = (Map)conData.get("OLD");
            if (oldMap != null) {
                geometry = (GeomEntity)oldMap.remove(geoId);
                if(geometry != null) {
                    currentMap.put(geoId, geometry);
                }
            }
        }
        if(geometry != null) {
            incrementGeometryRef(conData, geoId.intValue());
        }
        return geometry;
    }

    /**
     * Counts are stored as Integers per id in "GID_REF", created on first use; an id seen for the
     * first time starts at 1.
     */
    private static void incrementGeometryRef(Map conData, int geoId) {
        IntHashtable geoRefTable = (IntHashtable)conData.get("GID_REF");
        if(geoRefTable == null) {
            geoRefTable = new IntHashtable();
            conData.put("GID_REF", geoRefTable);
        }
        Integer tmp = (Integer)geoRefTable.get(geoId);
        int refCount = tmp != null ? tmp.intValue() : 0;
        geoRefTable.put(geoId, new Integer(++refCount));
    }

    /**
     * Returns the count after lowering it and drops the entry when it reaches zero. An id with no
     * entry returns 0, which releaseGeometry treats as the last release.
     */
    private static int decrementGeometryRef(Map conData, int geoId) {
        IntHashtable geoRefTable = (IntHashtable)conData.get("GID_REF");
        int refCount = 0;
        if(geoRefTable != null) {
            Integer t = (Integer)geoRefTable.remove(geoId);
            if(t != null) {
                refCount = t.intValue();
                --refCount;
                if(refCount > 0) {
                    geoRefTable.put(geoId, new Integer(refCount));
                }
            }
        }
        return refCount;
    }
    
    /**
     * Example: two bodies sharing id 7 raise its count to 2. The first release leaves 1 and keeps
     * the geometry; the second reaches 0, removes it from "CURRENT" and clears it.
     */
    public static void releaseGeometry(Map conData, GeomEntity geometry) {
        int geoId = geometry.getFlags();
        int refCount = decrementGeometryRef(conData, geoId);
        if(refCount <= 0) {
            Map currentMap = (Map)conData.get("CURRENT");
            if(currentMap != null) {
                currentMap.remove(new Integer(geoId));
            }
            geometry.clear();
        }
    }

    /**
     * Returns the geometry for the specified node, reusing a registered one
     * with the same id or creating a new one. Returns null if the node
     * can't carry geometry.
     * @param node The node whose geometry is desired
     * @param conData A map to manage geometry and bodies
     * @return A geometry compatible with node
     */
    public static GeomEntity createGeometry(SceneEntity node, int geoId, Map conData) {
        // Passes no id table and no flags, so bodies always get mesh entities, and assumes a layer
        // table, so type 5 and 6 nodes get PMI entities.
        return createGeometry(node, geoId, conData, null, DEFAULT_FLAGS, true);
    }

    /**
     * Builds a geometry only when takeGeometry finds none, choosing its kind from the node type:
     * type 4 gives a curve entity when FLAG_ALT_BODY is set and a mesh entity otherwise, types 5
     * and 6 give a PMI entity only with a layer table, and others give none. A type 4 node with id
     * 0, or a positive id on another type, logs an error and yields null.
     */
    private static GeomEntity createGeometry(SceneEntity node, int geoId,
            Map conData, IntHashtable idTable, int flags, boolean hasLayerTable) {

        Integer geoIdKey = new Integer(geoId);
        GeomEntity geometry = takeGeometry(conData, geoIdKey);

        if(geometry == null) {
            switch(node.getType()) {
                case 4:
                    if (geoId == 0) {
                       Messages.error("Unable to create a body without attached graphical data");
                    } else if((flags & FLAG_ALT_BODY) > 0) {
                        geometry = GeomFactory.getCurveEntity(geoId);
                    } else {
                        geometry = GeomFactory.getMeshEntity(geoId);
                    }
                    break;
                case 5:
                case 6:
                    if(hasLayerTable) {
                        geometry = GeomFactory.getPmiEntity(geoId, idTable);
                    }
                    break;
                default:
                    if(geoId > 0) {
                        Messages.error("Unable to attach graphical data to an entity which is not a body");
                    }
                    break;
            }
            // takeGeometry has already created "CURRENT", so the lookup below finds a map, and the
            // new geometry starts with a count of 1.
            if(geometry != null) {
                ((Map)conData.get("CURRENT")).put(geoIdKey, geometry);
                incrementGeometryRef(conData, geoIdKey.intValue());
            }
            
        }
        return geometry;
    }

    /**
     * Six doubles: the minimum corner, then the maximum corner, each in x, y, z order.
     */
    private static PAN_CtlRange readBoundingBox(ConvertedInputStream cis)
            throws IOException, InterruptedException {
        double minX = cis.readDouble();
        double minY = cis.readDouble();
        double minZ = cis.readDouble();
        double maxX = cis.readDouble();
        double maxY = cis.readDouble();
        double maxZ = cis.readDouble();

        return new PAN_CtlRange(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Reads the transform and then its inverse, each as 16 doubles followed by an int that is read
     * and discarded.
     */
    private final static VueEntityTransform readTransform(ConvertedInputStream cis, SceneEntity owner)
            throws IOException, InterruptedException {

        double[] matrix = new double[16];

        HMatrix newMatrix;
        HMatrix inverseMatrix;
        VueEntityTransform entityTransform;
        for (int i = 0; i < 16; i++) {
            matrix[i] = cis.readDouble();
        }
        cis.readInt();
        newMatrix = new HMatrix(matrix);
        for (int i = 0; i < 16; i++) {
            matrix[i] = cis.readDouble();
        }
        cis.readInt();

        inverseMatrix = new HMatrix(matrix);
        entityTransform = new EntityTransform(owner, newMatrix, inverseMatrix);
        return entityTransform;
    }

    /**
     * A length of 0 gives null rather than an empty string; the bytes are decoded with the
     * platform default charset.
     */
    private static String readString(ConvertedInputStream cis)
            throws IOException, InterruptedException {

        int len = cis.readInt();
        if (len == 0) {
            return null;
        }
        byte[] b = readBytes(cis, len);

        return new String(b);
    }

    /**
     * Reads in chunks of at most 64 KiB, so the full-size array is built only after all bytes have
     * arrived. For example, len 150000 reads 65536, 65536 and then 18928 bytes; a negative length
     * throws.
     */
    private static byte[] readBytes(ConvertedInputStream cis, int len)
            throws IOException, InterruptedException {
        if (len < 0) {
            throw new IOException("Invalid byte length " + len);
        }
        byte[] chunk = new byte[Math.min(len, 64 * 1024)];
        if (len <= chunk.length) {
            cis.readFully(chunk);
            return chunk;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            cis.readFully(chunk);
            bos.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return bos.toByteArray();
    }

    /**
     * Skipping null values keeps a key out of the attribute map when the stream gave no value for
     * it.
     */
    private static void putIfNonNull(Map map, Object key, Object value) {
        if (map != null && key != null && value != null) {
            map.put(key, value);
        }
    }

    /**
     * -1 and -2 give null, so readEntity stores no colour attribute, while -4 and -3 give black
     * and white. Other values are matched on their low 24 bits, e.g. 0x010000FF matches 0x0000FF
     * and gives Color.red; unmatched values pass the full int to Util.winToJRGB.
     */
    private static Color colorFromInt(int intColor) {

        Color newColor = null;
        switch (intColor) {
            case -2:
            case -1:
                newColor = null;
                break;
            case -4:
                newColor = Color.black;
                break;
            case -3:
                newColor = Color.white;
                break;
            default:
                // Windows color values (0x00BBGGRR)
                switch (intColor & 0x00FFFFFF) {
                    case 0xFF00FF:
                        newColor = Color.magenta;
                        break;
                    case 0x0000FF:
                        newColor = Color.red;
                        break;
                    case 0x00FFFF:
                        newColor = Color.yellow;
                        break;
                    case 0xFFFF00:
                        newColor = Color.cyan;
                        break;
                    case 0x00FF00:
                        newColor = Color.green;
                        break;
                    case 0x00C8FF:
                        newColor = Color.orange;
                        break;
                    case 0xFF0000:
                        newColor = Color.blue;
                        break;
                    case 0xAFAFFF:
                        newColor = Color.pink;
                        break;
                    case 0x808080:
                        newColor = Color.gray;
                        break;
                    case 0x404040:
                        newColor = Color.darkGray;
                        break;
                    case 0xC0C0C0:
                        newColor = Color.lightGray;
                        break;
                    case 0xFFFFFF:
                        newColor = Color.white;
                        break;
                    case 0x000000:
                        newColor = Color.black;
                        break;
                    default:
                        newColor = new Color(Util.winToJRGB(intColor));
                        break;
                }
        }

        return newColor;
    }

    /**
     * Types 1 to 4 and 7 to 9 each count separately under their own label; every other type uses
     * counter 0 with "Entity". For example, two unnamed bodies become "Body 0" and "Body 1".
     */
    private static String nextEntityName(int type) {
        String name = null;

        try {
            switch (type) {
                case 7:
                    name = new String("Face " + entityNameCounters[type]++);
                    break;
                case 9:
                    name = new String("Vertex " + entityNameCounters[type]++);
                    break;
                case 8:
                    name = new String("Edge " + entityNameCounters[type]++);
                    break;
                case 2:
                    name = new String("Assembly " + entityNameCounters[type]++);
                    break;
                case 3:
                    name = new String("Part " + entityNameCounters[type]++);
                    break;
                case 4:
                    name = new String("Body " + entityNameCounters[type]++);
                    break;
                case 1:
                    name = new String("Page " + entityNameCounters[type]++);
                    break;
                default:
                    name = new String("Entity " + entityNameCounters[0]++);
                    break;
            }
        } catch (Exception e) {
            name = new String("Entity " + entityNameCounters[0]++);
        }

        return name;
    }

    /**
     * Each definition is a name, a type byte and a counted list of attributes, with ordinals
     * starting at 1. Exceptions are logged and not rethrown, so the tree is then read from
     * wherever this stopped.
     */
    public static void readEntityDefinitions(AbstractVueModel parent, ConvertedInputStream cis) {
        try {
            int definitionCount = cis.readInt();
            for (int i = 0; i < definitionCount; i++) {
                String entityName = readString(cis);
                byte abstractType = cis.readByte();
                EntityDefinition entityDefinition = new EntityDefinition(entityName, abstractType);
                entityDefinition.setOrdinal(i + 1);
                parent.registerEntityDefinition(entityDefinition);

                int attrCount = cis.readInt();
                for (int j = 0; j < attrCount; j++) {

                    // The attribute name goes through readBytes, so a zero length gives an empty
                    // string, unlike the label read by readString.
                    byte[] b = readBytes(cis, cis.readInt());
                    String name = new String(b);
                    short id = cis.readShort();
                    byte renderingType = cis.readByte();
                    short preference = cis.readShort();
                    String label = readString(cis); //attribute name (user label)

                    EntityDefinitionAttribute defAtt = new EntityDefinitionAttribute(name, label, renderingType, preference);
                    // The suffix string appears in the stream only when the attribute reports a
                    // suffix, so this check keeps the reader aligned.
                    if(defAtt.hasSuffix()) {
                        String suffix = readString(cis);
                        defAtt.setSuffix(suffix);
                    }
                    entityDefinition.defineAttribute(id, renderingType, defAtt);
                }
            }
        } catch (Exception e) {
            Messages.error("Unexpected error while loading entity definition table", e);
        }
    }

    /**
     * Stores two bytes, sign-extended into Integers, as model attributes; an IOException is logged
     * and not rethrown.
     */
    private static void readSheetLogic(AbstractVueModel parent, ConvertedInputStream cis) {
        try {
            EntityAttributes attr = (EntityAttributes)parent.getEntityAttributes();
            attr.setPartAttribute(VueModelAttributes.ATTRIB_SHEET_LOGIC, new Integer(cis.readByte()));
            attr.setPartAttribute(VueModelAttributes.ATTRIB_MESH_LOGIC, new Integer(cis.readByte()));

        } catch (IOException e) {
            Messages.error("Failed to get page mesh sheet logic...", e);
        }
    }

    /**
     * Each entry is an entity index followed by a short map. A null map leaves the entity
     * untouched; otherwise every pair is set as a part attribute and the attributes are then
     * frozen.
     */
    private static void readEntityAttributes(AbstractVueModel parent, ConvertedInputStream cis) throws IOException {
        int entityCount = cis.readInt();
        VueEntity entity;
        for (int i = 0; i < entityCount; i++) {
            int entityIndex = cis.readInt();
            Map map = AttributeReader.readShortMap(cis);

            if (map != null) {
                entity = parent.getEntity(entityIndex);
                EntityAttributes entAttr = (EntityAttributes)entity.getEntityAttributes();
                for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry)it.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();

                    entAttr.setPartAttribute(key, value);
                }
                entAttr.freeze();
            }
        }
    }
    /**
     * Zeroes every name counter; called at the start of each buildEntityTree.
     */
    static void resetNameCounters() {
        int i= 0;
        while(i < entityNameCounters.length) {
            entityNameCounters[i++] = 0;
        }
    }

}
