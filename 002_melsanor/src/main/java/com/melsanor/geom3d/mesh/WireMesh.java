/*
 * Holds a triangle mesh whose coordinates, normals, wire-index and triangle-index tables and
 * per-face records are read from a ConvertedInputStream. They go either into Java arrays or, when
 * a data source is attached and local data is in use, into packed little-endian bytes copied
 * through a DataReader and read back on demand. Each face record has a bit-flag header that
 * selects which blocks of triangle groups follow; the triangle-table entries those blocks point at
 * are coordinate or normal array offsets, which become 1-based ids through offset / 3 + 1. Global
 * triangle ids run 1-based across faces, so each per-triangle query first skips whole faces by
 * their triangle counts and then walks the chosen face's blocks in a fixed flag order.
 * Seek-and-read sequences on the reader are wrapped in getLock because the reader's position is
 * shared, and the spatial grid, ray tracer and sectioner are built lazily and released by dispose.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryCursor;
import com.melsanor.geom3d.GeometryInfo;
import com.melsanor.geom3d.GeometryOwner;
import com.melsanor.geom3d.Intersection;
import com.melsanor.geom3d.MeshInfo;
import com.melsanor.geom3d.Section;
import com.melsanor.geom3d.ViewContext;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataReader;
import com.melsanor.io.DataSource;
import com.melsanor.io.DataStream;
import com.melsanor.io.StreamUtil;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IntSuccession;
import com.melsanor.util.Messages;
import com.melsanor.util.SectionOptions;
import com.melsanor.util.Util;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class WireMesh
    implements Geometry, GeometryCursor
{
	public static final int BIT_1 = 1; 		// 1 << 0
	public static final int BIT_2 = 2; 		// 1 << 1
	public static final int BIT_4 = 4; 		// 1 << 2
	public static final int BIT_8 = 8; 		// 1 << 3
	public static final int BIT_16 = 16; 	// 1 << 4
	public static final int BIT_32 = 32; 	// 1 << 5
	public static final int BIT_64 = 64; 	// 1 << 6
	public static final int BIT_128 = 128; 	// 1 << 7
	public static final int BIT_256 = 256; 		// 1 << 8
	public static final int BIT_512 = 512; 		// 1 << 9
	public static final int BIT_1024 = 1024; 	// 1 << 10
	public static final int BIT_2048 = 2048; 	// 1 << 11
	public static final int BIT_4096 = 4096; 	// 1 << 12
	public static final int BIT_8192 = 8192; 	// 1 << 13
	public static final int BIT_16384 = 16384; 	// 1 << 14
	public static final int BIT_32768 = 32768; 	// 1 << 15
	
	/**
	 * These split a 0x40 or 0x80 group entry: MASK_30 takes the corner count and BIT_30 the extra
	 * marker bit. Example: (1 << 30) | 5 gives a count of 5 with the marker set.
	 */
	public static final int BIT_30 = 1 << 30;
	public static final int MASK_30 = (1 << 30) - 1;
	
	private static final byte[] magicBytes = {
		67, 83, 73, 95, 77, 69, 83, 72
	};
	
	public static final boolean FLAG_DISABLED = false; 
	protected static final int TYPE_NONE = 0;
	
	/**
	 * Entity type codes used by getEntityCount, entityVertices and getEntityVertexCount.
	 */
	protected static final int TYPE_VERTEX = 9;
	protected static final int TYPE_EDGE = 8;
	protected static final int TYPE_FACE = 7;
	protected static final int TYPE_POLYGON = 10;
	
	private static final double ZERO_VALUE = 0.0;
	private static final double TOLERANCE = 1e-3;
	 
	private static final int CODE_0 = 0;
	private static final int CODE_1 = 1;
	private static final int CODE_2 = 2;
	private static final int CODE_3 = 3;
	private static final int CODE_4 = 4;
	private static final int CODE_5 = 5;
	private static final int CODE_6 = 6;
	private static final int CODE_7 = 7;
	private static final int CODE_8 = 8;
	private static final int CODE_9 = 9;
	private static final int CODE_SEVEN = 7;
	
	/**
	 * Keeps the low 14 bits of a wire size table entry as that wire's vertex count. Example: 16387
	 * (16384 + 3) yields 3.
	 */
	private static final int MASK_14 = (1 << 14) - 1;
	private static final int BIT_14 = 1 << 14;
	private static final int BIT_15 = 1 << 15;

	// Face records start with a header of this many ints:
	// flags, color, texture index count, triangulated start, triangulated size,
	// wire start, wire count, offset of the wire size table, polygon count.
	private static final int COUNT_FACE_NODES = 9;

    /**
     * Scratch points created by init and overwritten as temporaries by getEdgeMidpoint,
     * getEdgeDirection and getPolygonArea, so they hold no lasting state.
     */
    protected PAN_CtlPoint controlPoints[];
    private int meshId;
    /**
     * Number of x, y, z triples, set to size / 3 by both read paths; vertex ids run from 1 to this
     * value.
     */
    private int vertexCount;
    private int vertexCapacity;
    /**
     * In-memory coordinates as consecutive x, y, z doubles, so vertex id n starts at index 3 * (n
     * - 1); stays null when the data reader path is used.
     */
    private double coords[];
    /**
     * Number of normal triples; setNormalCount keeps it within the normals array size.
     */
    private int normalCount;
    private int normalCapacity;
    private double normals[];
    /**
     * In-memory wire and triangle tables. Each entry is an offset into a coordinate or normal
     * array, turned into a 1-based id by entry / 3 + 1; while these are null, getWireIndex and
     * getTriangulatedIndex read the same entries from the data reader.
     */
    private int wireIndices[];
    private int triangleIndices[];
    public int faceCount;
    /**
     * In-memory face records indexed from 0: a nine-int header whose last slot holds the face's
     * triangle count, then the code section, then the wire size table. A slot stays null for a
     * face the stream marked absent.
     */
    public int faces[][];
    /**
     * Total triangle count over all faces; getPolygonCount returns it, and read sets
     * totalWireVertices and cachedTotal to the same sum.
     */
    private int pointCount;
    private int totalWireVertices;
    private int cachedTotal;
    /**
     * Axis-aligned range of all vertices, replaced by read and copied out by getBoundsCopy.
     */
    private PAN_CtlRange bounds;
    /**
     * True unless the stream version is 237. It decides whether getDelegate returns a
     * MeshDelegate, whether a data reader may be created, and how edges are counted.
     */
    private boolean useLocalData;
    /**
     * Created by getDelegate on its first request and reused afterwards.
     */
    private GeometryCursor delegate;
    private int flags;
    private long timestamp;
    private MeshSectioner sectionCache;
    private MeshRayTracer rayTracer;
    private CellGrid spatialIndex;
    private MassProperties topology;
    private DataSource dataSource;
    private DataReader dataReader;
    /**
     * Byte position of the coordinate block in the data reader; -1 until readMeshData or
     * setExtraOffset places it.
     */
    private int dataOffset;
    /**
     * Byte positions of the normal, wire-index and triangle-index blocks; readMeshData computes
     * each as the previous block's start plus that block's byte length.
     */
    private int normalOffset;
    private int wireOffset;
    private int triangleOffset;
    /**
     * Per-face byte position and byte length of each stored face record; a position of -1 with
     * length 0 marks an absent face.
     */
    private int faceOffsets[];
    private int faceSizes[];
    /**
     * Per-face triangle counts and wire counts decoded once by readMeshData so the common queries
     * avoid seeking; null in the in-memory path.
     */
    private int faceVertexCounts[];
    private int faceWireCounts[];
    /**
     * Cached end of the last face record, where -1 means getDataEnd has not computed it yet.
     */
    private int cachedDataEnd;
    private int extraOffset;

    public WireMesh(int meshId)
    {
        this(meshId, null);
    }

    /**
     * Starts empty with every offset at -1 and no arrays. With a null data source getDataReader
     * never creates a reader, so read fills the Java arrays.
     */
    public WireMesh(int meshId, DataSource datasource)
    {
        bounds = new PAN_CtlRange(PAN_CtlRange.HUNDRED);
        useLocalData = true;
        delegate = null;
        flags = 0;
        sectionCache = null;
        rayTracer = null;
        spatialIndex = null;
        topology = null;
        dataReader = null;
        dataOffset = -1;
        normalOffset = -1;
        wireOffset = -1;
        triangleOffset = -1;
        faceOffsets = null;
        faceSizes = null;
        faceVertexCounts = null;
        faceWireCounts = null;
        cachedDataEnd = -1;
        extraOffset = 0;
        // The eight slots are filled by init, which runs at the end of the constructor.
        controlPoints = new PAN_CtlPoint[8];
        this.meshId = meshId;
        vertexCount = 0;
        vertexCapacity = 0;
        coords = null;
        normalCount = 0;
        normalCapacity = 0;
        normals = null;
        wireIndices = null;
        triangleIndices = null;
        faceCount = 0;
        faces = (int[][])null;
        pointCount = 0;
        totalWireVertices = 0;
        cachedTotal = -1;
        dataSource = datasource;
        init();
    }

    private void init()
    {
        for(int i = 0; i < controlPoints.length; i++)
            controlPoints[i] = new PAN_CtlPoint();
            
        // MassProperties receives this mesh and is the object getTopology returns.
        topology = new MassProperties(this);
    }

    @Override
    public int getMeshId()
    {
        return meshId;
    }

    @Override
    public synchronized int getFaceCount()
    {
        return faceCount;
    }

    @Override
    public synchronized int getVertexCount()
    {
        return vertexCount;
    }

    @Override
    public synchronized IntSuccession vertices()
    {
        // Vertex ids are 1-based, so the succession covers 1 through the vertex count and is empty
        // when that count is zero.
        return Util.succession(1, getVertexCount());
    }
    
    // first and last vertex ids of every open wire
    ArrayList collectEdgeVertices() {
    	ArrayList res = new ArrayList();
    	for (int i = 0; i < getFaceCount(); i++) {
    		int e = getWireCount(i);
    		for (int j = 0; j < e; j++) {
    			// The arguments are the face index, that face's wire count and the wire's position
    			// within the face.
    			int[] verts = getWireVertices(i, e, j);
    			if (verts != null) {
        			int first = verts[0];
        			int last = verts[verts.length - 1];
        			// A wire whose first and last ids match loops back on itself and has no free
        			// ends, so it adds nothing; every other wire adds its two end ids in order,
        			// making the list a run of pairs.
        			if (first == last)
        				continue;
        			res.add(Integer.valueOf(first));
        			res.add(Integer.valueOf(last));
    			}
    		}
    	}
    	return res;    	
    }

    /**
     * The end ids are collected once, when the enumeration is created, so it reflects the mesh at
     * that moment and yields them pair by pair in face and wire order.
     */
    public synchronized IntSuccession edgeEnumeration() {
    	IntSuccession ie = new IntSuccession() {
    		private int index = 0;
    		private ArrayList edges = collectEdgeVertices();
			
			@Override
			public boolean hasMore() {
				return (index < edges.size());
			}

			@Override
			public int next() throws NoSuchElementException {
				if (hasMore()) {
					return ((Integer) edges.get(index++)).intValue();
				} else {
					throw new NoSuchElementException("Out of enumerator scoop");
				}
			}
    	};
    	return ie;	
    }
    
    /**
     * Treats vertex ids as triangle corners, with each 1-based triangle owning three consecutive
     * ids. Example: triangle 2, local corner 1 gives 1 + 1 + 3 = 5.
     */
    @Override
    public int vertexIndex(int faceIndex, int localIndex)
    {
        return 1 + localIndex + 3 * (faceIndex - 1);
    }

    /**
     * Inverse of vertexIndex for the triangle part: ids 4, 5 and 6 all map to triangle 2.
     */
    final int faceIndexOf(int vertexIndex)
    {
        return ((vertexIndex - 1) / 3) + 1;
    }

    /**
     * Maps an edge id, numbered like vertexIndex ids, to the vertex id of one end: localIndex 0 is
     * the start and 1 the end, taken modulo 3 so the last side wraps. Example: edge 6 with
     * localIndex 1 gives triangle 2, corner (6 + 1 - 1) % 3 = 0, so edge 6 runs from corner 2 back
     * to corner 0.
     */
    public final int wireVertexIndex(int vertexIndex, int localIndex)
    {
        return getPolygonVertexIndex(faceIndexOf(vertexIndex), (vertexIndex + localIndex - 1) % 3);
    }
    
    /**
     * Resolves a 1-based global wire id by walking the faces and summing their wire counts.
     * Example: with 2 wires in face 0 and 3 in face 1, id 4 becomes index 3, which lands in face 1
     * as its wire 1. Returns null past the last wire.
     */
    private synchronized int[] getWireVertexIds(int i)
    {
        i--; // ids are 1 based
        int j = 0;
        for(int k = 0; k < getFaceCount(); k++)
        {
            int l = getWireCount(k);
            if(j <= i && i < j + l)
                return getWireVertices(k, l, i - j);
            j += l;
        }

        return null;
    }
    
    /**
     * Euclidean distance between the two ends given by wireVertexIndex; any failure is logged and
     * reported as 0.0.
     */
    double edgeLength(int edgeIndex) {
    	try {
    		PAN_CtlPoint origin = readVertex(wireVertexIndex(edgeIndex, 0), null);
    		PAN_CtlPoint end = readVertex(wireVertexIndex(edgeIndex, 1), null);
    		return origin.offset(end).norm();
    	}
    	catch (Exception e) {
    		Messages.error("Failed to compute edge length", e);
    		return 0.0;
    	}
    }

    @Override
    public synchronized IntSuccession edgeVertexEnumeration(final int i)
    {
        final int[] ids;
        // With local data the delegate supplies the ids; otherwise the edge is the triangle side
        // resolved by wireVertexIndex.
        if(usesLocalData())
        {
            MeshDelegate meshdelegate = (MeshDelegate)getDelegate();
            ids = meshdelegate.getEdgeVertexIds(i);
        } else
        {
            ids = new int[] {
                wireVertexIndex(i, 0), wireVertexIndex(i, 1)
            };
        }
        // A null id array gives a length of 0, so the enumeration starts with hasMore false.
        final int length = ids == null ? 0 : ids.length;
        return new IntSuccession() {
            // Starts at the first id that is not larger than the vertex count.
            private int position = skip(0);

            @Override
            public boolean hasMore()
            {
                return position < length;
            }

            @Override
            public int next()
                throws NoSuchElementException
            {
                if(hasMore())
                {
                    int i = position++;
                    // Moves past out-of-range ids before returning, so hasMore is already correct
                    // for the next call.
                    position = skip(position);
                    return ids[i];
                } else
                {
                    throw new NoSuchElementException("Out of enumerator scoop");
                }
            }
            
            // skips ids beyond the vertex count
            private int skip(int start)
            {
                int j = start;
                // Only ids above getVertexCount are skipped; ids of zero or less are kept.
                for(; j < length && ids[j] > getVertexCount(); j++)
                    ;

                return j;
            }
        };
    }

    /**
     * Fills pap with the coordinates of the 1-based vertex index. The stream path seeks to
     * dataOffset plus 24 bytes per vertex and reads three doubles, and the array path indexes
     * coords. Errors are logged and the point is still returned.
     */
    @Override
    public final PAN_CtlPoint readVertex(int index, PAN_CtlPoint pap)
    {
        try {
	        // A null pap gets a new point. A reused one is reset to the origin first, so it
	        // carries no stale coordinates when index is not positive or a read throws.
	        if(pap == null)
	            pap = new PAN_CtlPoint();
	        else
	            pap.setPoint(0.0, 0.0, 0.0);
	        if(index > 0)
	        {
	            int offset = (index - 1) * 3;
	            DataReader a = getDataReader();
	            if(a != null)
	            {
	                // The seek and the three reads must not interleave with another thread moving
	                // the same reader position.
	                synchronized(getLock())
	                {
		        		// Example: index 2 gives an offset of 3 doubles, so the read starts 24
		        		// bytes past dataOffset.
		        		a.seek(dataOffset + offset * 8);
		        		pap.setPoint(a.readDouble(),
				             a.readDouble(),
				             a.readDouble());
	                }
	            } else
	            {
	                pap.setPoint(coords[offset], coords[offset + 1], coords[offset + 2]);
	            }
	        }
        }
        catch (Exception e) {
        	Messages.error("Failed to get vertex " + index, e);
        }

        return pap;
    }

    @Override
    public synchronized GeometryCursor getDelegate()
    {
        // With local data a MeshDelegate is built once and kept; otherwise the mesh acts as its
        // own cursor.
        if(useLocalData)
        {
            if(delegate == null)
                delegate = new MeshDelegate(this);
            return delegate;
        } else
        {
            return this;
        }
    }

    @Override
    public synchronized GeometryInfo getTopology()
    {
        return topology;
    }

    @Override
    public Object getAttribute(Object obj, int i)
    {
        return null;
    }

    @Override
    public Object getUserData(int index)
    {
        return null;
    }

    /**
     * Byte 24 of a stored face record is its seventh header int, the wire count.
     */
    private int readFaceWireCount(DataReader dataReader, int facePos) throws IOException {
        dataReader.seek(facePos + 24);
        return dataReader.readInt();
    }

    /**
     * Recomputes a stored face's triangle count from its header flags and code section, using the
     * same block order as read. Blocks 0x02, 0x20 and 0x200 store a triangle count. Blocks 0x04
     * and 0x08 store a group count and then group sizes, and a group of n corners yields n - 2
     * triangles; 0x40 and 0x80 do the same with the size in the low 30 bits. Example: flags 0x06
     * with 2 single triangles and groups of 5 and 4 give 2 + 3 + 2 = 7.
     */
    private int readFacePolygonCount(DataReader dataReader, int facePos) throws IOException {
        dataReader.seek(facePos);
        // Only the low 16 bits carry block flags.
        int flags = 0xffff & dataReader.readInt();
        Util.winToJARGB(dataReader.readInt());
        // Skips the texture count, triangulated start and size, wire start and wire count, so the
        // reader stands on the code section.
        dataReader.readInt();
        dataReader.readInt();
        dataReader.readInt();
        dataReader.readInt();
        dataReader.readInt();
        int vertexCount = 0;
        if ((flags & 0x02) != 0) {
        	vertexCount += dataReader.readInt();
        }
        if ((flags & 0x04) != 0) {
        	int wi = dataReader.readInt();
        	for (int w = 0; w < wi; w++) {
        		vertexCount += dataReader.readInt() - 2;
        	}
        }
        if ((flags & 0x08) != 0) {
        	int wi = dataReader.readInt();
        	for (int w = 0; w < wi; w++) {
        		vertexCount += dataReader.readInt() - 2;
        	}
        }
        if ((flags & 0x20) != 0) {
        	vertexCount += dataReader.readInt();
        }
        if ((flags & 0x40) != 0) {
        	int wi = dataReader.readInt();
        	for (int w = 0; w < wi; w++) {
        		int val = dataReader.readInt();
        		int wcnt = val & MASK_30;
        		boolean flag = ((val & BIT_30) != 0);
        		// Bit 30 marks the group's storage layout and does not change its triangle count.
        		vertexCount += wcnt - 2;
        	}
        }
        if ((flags & 0x80) != 0) {
        	int wi = dataReader.readInt();
        	for (int w = 0; w < wi; w++) {
        		int val = dataReader.readInt();
        		int wcnt = val & MASK_30;
        		boolean flag = ((val & BIT_30) != 0);
        		vertexCount += wcnt - 2;
        	}
        }
        if ((flags & 0x200) != 0) {
        	vertexCount += dataReader.readInt();
        }
        return vertexCount;
    }

    /**
     * Rejects negative sizes and sizes above max. Callers pass limits such as Integer.MAX_VALUE /
     * 8 so that the later byte-length multiplication cannot overflow an int.
     */
    private static int checkSize(int size, int max) throws IOException {
        if (size < 0 || size > max)
            throw new IOException("Invalid mesh size: " + size);
        return size;
    }

    /**
     * Bounds-checks reads of the code section, so a malformed record raises IOException, which
     * read catches before resetting the mesh.
     */
    private static int faceEntry(int[] face, int index) throws IOException {
        if (index < 0 || index >= face.length)
            throw new IOException("Invalid face record index: " + index);
        return face[index];
    }

    // copies the mesh arrays from the stream into the data reader and records their positions
    private boolean readMeshData(ConvertedInputStream is, DataReader dataReader) throws IOException {
        // At most Integer.MAX_VALUE / 8 doubles, so size * 8 bytes fits in an int.
        int size = checkSize(is.readInt(), Integer.MAX_VALUE / 8);
        vertexCount = size / 3;
        vertexCapacity = vertexCount;
        PAN_CtlRange bounds = new PAN_CtlRange();
        // Keeps a position chosen earlier by setExtraOffset; otherwise the data starts at byte 0.
        if (dataOffset == -1) {
            dataOffset = 0;
        }
        // The bytes are copied first and then read back to compute the bounds, so the stream is
        // consumed only once.
        dataReader.copyFrom(is, size * 8, dataOffset);
        dataReader.seek(dataOffset);
        for (int j = 0; j < size / 3; j++) {
            double d = dataReader.readDouble();
            double d1 = dataReader.readDouble();
            double d2 = dataReader.readDouble();
            // The first vertex seeds both corners of the range, and each later one extends it.
            if (j == 0) {
                bounds.min.setPoint(d, d1, d2);
                bounds.max.setPoint(d, d1, d2);
            } else {
                bounds.add(d, d1, d2);
            }
        }
        this.bounds.setRange(bounds);
        int normalSize = checkSize(is.readInt(), Integer.MAX_VALUE / 8);
        normalCount = normalSize / 3;
        normalCapacity = normalCount;
        // Blocks are packed back to back: coordinates, normals, wire indices, triangle indices,
        // then face records. Example: 6 coordinate doubles at byte 0 put the normals at byte 48.
        normalOffset = dataOffset + size * 8;
        dataReader.copyFrom(is, normalSize * 8, normalOffset);
        // The index tables hold 4-byte ints, hence the limit of Integer.MAX_VALUE / 4.
        int wireSize = checkSize(is.readInt(), Integer.MAX_VALUE / 4);
        wireOffset = normalOffset + normalSize * 8;
        dataReader.copyFrom(is, wireSize * 4, wireOffset);
        int triangleSize = checkSize(is.readInt(), Integer.MAX_VALUE / 4);
        triangleOffset = wireOffset + wireSize * 4;
        dataReader.copyFrom(is, triangleSize * 4, triangleOffset);
        int wireCount = 0;
        int faceMax = checkSize(is.readInt(), Integer.MAX_VALUE);
        faceCount = faceMax;
        faceSizes = new int[faceMax];
        faceOffsets = new int[faceMax];
        int pos = triangleOffset + triangleSize * 4;
        for (int k = 0; k < faceMax; k++) {
            // Here the leading int of a face is its byte length, and the record is copied
            // verbatim; a non-positive length marks an absent face.
            int len = is.readInt();
            if (len > 0) {
                faceOffsets[k] = pos;
                dataReader.copyFrom(is, len, faceOffsets[k]);
                pos += len;
                faceSizes[k] = len;
            } else {
                faceSizes[k] = 0;
                faceOffsets[k] = -1;
            }
        }
        faceWireCounts = new int[faceMax];
        faceVertexCounts = new int[faceMax];
        // A second pass decodes wire and triangle counts once all records are in place, caching
        // them so later queries need no header seeks.
        for (int k = 0; k < faceMax; k++) {
            int facePos = faceOffsets[k];
            if (facePos >= 0) {
                faceWireCounts[k] = readFaceWireCount(dataReader, facePos);
                faceVertexCounts[k] = readFacePolygonCount(dataReader, facePos);
                wireCount += faceVertexCounts[k];
            } else {
                faceWireCounts[k] = 0;
                faceVertexCounts[k] = 0;
            }
        }
        // The triangle total is stored in three fields that the rest of the class reads under
        // different names.
        totalWireVertices = wireCount;
        pointCount = wireCount;
        cachedTotal = wireCount;
        return true;
    }

    @Override
    public synchronized boolean read(ConvertedInputStream is) {
        if(is == null)
        {
            Messages.error("Null input stream on client ");
            return false;
        }
        // The timestamp is updated before reading, so it changes even when the read fails.
        touch();
        try {
	        short version = is.readShort();
	        GeometryCursor delegate = getDelegate();
	        // Delegate data, when flagged, comes before the mesh data and is consumed by the
	        // delegate.
	        boolean hasDelegateData = is.readBoolean();
	        if(hasDelegateData)
	            delegate.read(is);
	        if(version == 237)
		        useLocalData = false;
	        else { 
			    DataReader dataReader = getDataReader();
			    if(dataReader != null) {
			    	// The whole copy runs under the data source lock because it moves the shared
			    	// reader position.
			    	synchronized (getLock()) {
			    		return readMeshData(is, dataReader);
			    	}
			    }
	        }
	        // In-memory path: each count is followed by its values, and the coordinate count is in
	        // doubles, not vertices.
	        int size = checkSize(is.readInt(), Integer.MAX_VALUE);
	        vertexCount = size / 3;
	        vertexCapacity = vertexCount;
	        PAN_CtlRange bounds = new PAN_CtlRange();
	        coords = new double[size];
	        int i = 0;
	        double d = 0, d1 = 0, d2 = 0;
	        for(int j = 0; j < size / 3; j++)
	        {
	            coords[i++] = d = is.readDouble();
	            coords[i++] = d1 = is.readDouble();
	            coords[i++] = d2 = is.readDouble();
	            if(j == 0)
	            {
	                bounds.min.setPoint(d, d1, d2);
	                bounds.max.setPoint(d, d1, d2);
	            } else
	            {
	                bounds.add(d, d1, d2);
	            }
	        }
	
	        this.bounds.setRange(bounds);
	        size = checkSize(is.readInt(), Integer.MAX_VALUE);
	        normalCount = size / 3;
	        normalCapacity = normalCount;
	        normals = new double[size];
	        // Normals, wire indices and triangle indices are each read in full into arrays sized
	        // from their counts.
	        StreamUtil.read(is, normals, 0, size);
	        size = checkSize(is.readInt(), Integer.MAX_VALUE);
	        wireIndices = new int[size];
	        StreamUtil.read(is, wireIndices, 0, size);
	        size = checkSize(is.readInt(), Integer.MAX_VALUE);
	        triangleIndices = new int[size];
	        StreamUtil.read(is, triangleIndices, 0, size);
	        int wireCount = 0;
	        // Face records follow, each starting with an int whose positive value marks the record
	        // as present.
	        int faceMax = checkSize(is.readInt(), Integer.MAX_VALUE);
	        faceCount = faceMax;
	        faces = new int[faceMax][];
	        boolean valid = true;
	        for(int k = 0; valid && k < faceMax; k++)
	        {
	            if(is.readInt() > 0)
	            {
	                // Header ints arrive in the order flags, color, texture count, triangulated
	                // start, triangulated size, wire start, wire count; the color passes through
	                // Util.winToJARGB.
	                int flags = 0xffff & is.readInt();
	                int color = Util.winToJARGB(is.readInt());
	                int textureCount = is.readInt();
	                int triangleStart = is.readInt();
	                // Both sizes are bounded so that their sum plus COUNT_FACE_NODES stays a valid
	                // array length.
	                int triangulatedSize = checkSize(is.readInt(), Integer.MAX_VALUE - COUNT_FACE_NODES);
	                int wireStart = is.readInt();
	                int wireSize = checkSize(is.readInt(), Integer.MAX_VALUE - COUNT_FACE_NODES - triangulatedSize);
	                // Layout: nine header ints, then triangulatedSize code ints, then wireSize
	                // ints of the wire size table.
	                int face[] = new int[COUNT_FACE_NODES + triangulatedSize + wireSize];
	                // The body is read into slots 9 onward, and the header slots are filled
	                // afterwards from the locals.
	                for (int n = COUNT_FACE_NODES; n < face.length; n++) {
	                	face[n] = is.readInt();
	                }
	                face[2] = textureCount;
	                face[0] = flags;
	                face[4] = triangulatedSize;
	                face[3] = triangleStart;
	                face[1] = color;
	                face[5] = wireStart;
	                face[6] = wireSize;
	                // Slot 7 indexes the wire size table. Example: a triangulatedSize of 4 puts
	                // the table at index 13.
	                face[7] = COUNT_FACE_NODES + triangulatedSize;
	                int vertexCount = 0;
	                // Walks the code section in the same flag order as readFacePolygonCount; every
	                // later walker depends on this order.
	                int cix = COUNT_FACE_NODES; // code index
	                int wi = 0; // number of sizes
	                if ((flags & 0x02) != 0) {
	                	vertexCount += faceEntry(face, cix++);
	                }
	                if ((flags & 0x04) != 0) {
	                	wi = faceEntry(face, cix++);
	                	while (wi-- > 0) { 
		                	vertexCount += faceEntry(face, cix++) - 2;
	                	}
	                }
	                if ((flags & 0x08) != 0) {
	                	wi = faceEntry(face, cix++);
	                	while (wi-- > 0) { 
	                		vertexCount += faceEntry(face, cix++) - 2;
	                	}
	                }
	                if ((flags & 0x20) != 0) {
	                	vertexCount += faceEntry(face, cix++);
	                }
	                if ((flags & 0x40) != 0) {
	                	wi = faceEntry(face, cix++);
	                	while (wi-- > 0) { 
	                		int val = faceEntry(face, cix++); 
	                		int wcnt = val & MASK_30; 
	                		boolean flag = ((val & BIT_30) != 0);
		                	vertexCount += wcnt - 2;
		                }
	                }
	                if ((flags & 0x80) != 0) {
	                	wi = faceEntry(face, cix++);
	                	while (wi-- > 0) { 
	                		int val = faceEntry(face, cix++); 
	                		int wcnt = val & MASK_30; 
	                		boolean flag = ((val & BIT_30) != 0);
		                	vertexCount += wcnt - 2;
	                	}
	                }
	                if ((flags & 0x200) != 0) {
	                	vertexCount += faceEntry(face, cix++);
	                }
	                
	                if(valid)
	                {
	                	// Slot 8 caches the face's triangle count, read by getFacePolygonCount and
	                	// getFirstPolygonId.
	                	face[8] = vertexCount;
	                    faces[k] = face;
	                    wireCount += vertexCount;
	                } else
	                {
	                    faces[k] = null;
	                    faceCount = k + 1;
	                }
	            }
	        }
	
	        totalWireVertices = wireCount;
	        pointCount = wireCount;
	        cachedTotal = wireCount;
	        return true;
        }
        catch (IOException e) {
        	Messages.error("Failed to read mesh", e);
        	// Resetting after a failed read leaves no partial counts behind.
        	reset();
        }
        catch (OutOfMemoryError e) {
        	Messages.error("Failed to read mesh", e);
        	reset();
        }
        return false;
    }

    @Override
    public synchronized boolean isEmpty() {
        // Empty means no vertices, regardless of faces.
        return getUsedVertexCount() == 0;
    }

    @Override
    public synchronized int getFlags() {
        return flags;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public int getType()
    {
        return TYPE_FACE;
    }

    /**
     * Releases the lazily built helpers before clearing the mesh data, so the next use rebuilds
     * them.
     */
    @Override
    public void dispose()
    {
        if(spatialIndex != null)
        {
            spatialIndex.release();
            spatialIndex = null;
        }
        if(sectionCache != null)
        {
            sectionCache.release();
            sectionCache = null;
        }
        if(rayTracer != null)
        {
            rayTracer.release();
            rayTracer = null;
        }
        reset();
    }

    @Override
    public synchronized IntSuccession entityIds(int n) {
        // Ids run from 1 through getEntityCount(n).
        return Util.succession(1, getEntityCount(n));
    }

    @Override
    public synchronized int getEntityVertexCount(int faceIndex, int sequenceIndex) {
        // Here the first argument is an entity type: triangles have three vertices, edges two and
        // other types none.
        return faceIndex == TYPE_FACE ? 3 : faceIndex == TYPE_EDGE ? 2 : 0;
    }

    @Override
    public synchronized int getNativeId(int faceIndex, int sequenceIndex) {
        Messages.debugMsg("Error: VueGeometry entities don't have native IDs.");
        return 0;
    }

    /**
     * Triangles give three consecutive corner ids from vertexIndex, and TYPE_POLYGON is answered
     * the same way. Edges yield their two ends through wireVertexIndex, and other types give null.
     */
    @Override
    public synchronized IntSuccession entityVertices(int faceIndex, final int sequenceIndex) {
        if(faceIndex == TYPE_FACE)
            return Util.succession(vertexIndex(sequenceIndex, 0), 3);
        if(faceIndex == TYPE_POLYGON)
            return entityVertices(TYPE_FACE, sequenceIndex);
        if(faceIndex == TYPE_EDGE)
        {
            return new IntSuccession() {
                private int count = 0;

                @Override
                public boolean hasMore()
                {
                    return count < 2;
                }

                @Override
                public int next()
                    throws NoSuchElementException
                {
                    if(hasMore())
                        return wireVertexIndex(sequenceIndex, count++);
                    else
                        throw new NoSuchElementException("Out of enumerator scoop");
                }
            };
        } else
        {
            return null;
        }
    }

    @Override
    public synchronized int getEdgeVertexCount(int i) {
        return 2;
    }

    @Override
    public synchronized PAN_CtlPoint getEdgeMidpoint(int i, PAN_CtlPoint pap) {
        // Local data defers to the delegate. Otherwise the end point is read into scratch slot 0,
        // added to the start and halved.
        if(usesLocalData())
            return ((MeshDelegate)getDelegate()).getEdgeMidpoint(i, pap);
        else
            return readVertex(wireVertexIndex(i, 0), pap).translate(readVertex(wireVertexIndex(i, 1), controlPoints[0])).scale(0.5D);
    }

    @Override
    public synchronized PAN_CtlPoint getEdgeDirection(int i, PAN_CtlPoint pap) {
        // Normalized offset between the end and start points of the edge; both tangent queries
        // below return this same value.
        return readVertex(wireVertexIndex(i, 1), pap).offset(readVertex(wireVertexIndex(i, 0), controlPoints[0])).normalize();
    }

    @Override
    public synchronized PAN_CtlPoint getEdgeStartTangent(int i, PAN_CtlPoint pap) {
        return getEdgeDirection(i, pap);
    }

    @Override
    public synchronized PAN_CtlPoint getEdgeEndTangent(int i, PAN_CtlPoint pap) {
        return getEdgeDirection(i, pap);
    }

    @Override
    public synchronized VueArcInfo getArcInfo(int i) {
        if(usesLocalData())
            return ((MeshDelegate)getDelegate()).getArcInfo(i);
        else
            return null;
    }

    @Override
    public synchronized boolean isEdgeClosed(int i) {
        return false;
    }

    @Override
    public synchronized boolean isEdgeHidden(int i) {
        return false;
    }

    /**
     * Counts triangles, not faces: it is the total summed during read.
     */
    @Override
    public final int getPolygonCount() {
        return pointCount;
    }

    @Override
    public final int getNormalCount() {
        return normalCount;
    }

    /**
     * Sums getWireCount over all faces.
     */
    public final int getTotalWireCount() {
        int i = 0;
        for(int j = 0; j < getFaceCount(); j++)
            i += getWireCount(j);

        return i;
    }

    /**
     * num is a 0-based face index. Uses the per-face cache from readMeshData when present, then a
     * header read at byte 24, then slot 6 of the in-memory record; an absent face gives 0.
     */
    public final int getWireCount(int num) {
    	if(faceWireCounts != null) {
    		return faceWireCounts[num];
    	}
        DataReader reader = getDataReader();
        if(reader != null) {
        	int facePos = faceOffsets[num];
            if(facePos >= 0) {
	        	synchronized (getLock()) {
			        try {
				    	reader.seek(facePos + 24);
				    	return reader.readInt();
				    } catch(IOException e) {
				    	Messages.error("Failed to get num wires ", e);
				    	return 0;
				    }
	        	}
            }
        } else {
        	int[] face = getFaceData(num);
        	if (face != null)
        		return face[6];
        }
        return 0;
    }
    
    /**
     * Reads entry wireIndex of the face's wire size table and keeps its low 14 bits; a wire index
     * at or beyond the face's wire count gives 0.
     */
    final synchronized int getWireVertexCount(int faceIndex, int wireIndex)
    {
        DataReader dataReader = getDataReader();
        if(dataReader != null)
        {
        	synchronized (getLock()) {
	        	if (wireIndex < getWireCount(faceIndex)) {
			        try {
				    	// Each table entry is 4 bytes, counted from getFaceDataOffset.
				    	dataReader.seek(getFaceDataOffset(faceIndex) + (wireIndex * 4));
				    	return dataReader.readInt() & MASK_14;
				    } catch(IOException e) {
				    	Messages.error("Failed to get wire num vertices", e);
				    	return 0;
				    }    			
	        	}
	        	else return 0;
	        }
        } else
        {
        	int face[] = getFaceData(faceIndex);
        	if (face != null) {
        		if (wireIndex < face[6]) {
        			// face[7] is the table's start inside the in-memory record.
        			return face[face[7] + wireIndex] & MASK_14;
        		}
        		else {
        			Messages.error("Invalid wire index: " + wireIndex + "for face :" + faceIndex);
        		}
        	}
        }
        return 0;
    }

    /**
     * Returns 2 for a two-vertex wire, 9 for a longer one, and TYPE_NONE otherwise.
     */
    public final int getWireType(int faceIndex, int wireIndex)
    {
        int n = getWireVertexCount(faceIndex, wireIndex);
        if(n == 2)
            return 2;
        if(n > 2)
            return 9;
        else
            return TYPE_NONE;
    }

	/**
	 * getWireVertices passes the face's wire count as the third argument and the wire's position
	 * as the fourth, so the check accepts positions below the count. The wire's first wire-table
	 * entry is the header's wire start (byte 20) plus the sizes of all earlier wires. Example: a
	 * start of 10 with earlier sizes 3 and 4 puts wire 2 at 17. Each entry becomes a 1-based
	 * vertex id through / 3 + 1.
	 */
	final int[] findWireVertex(int faceIndex, int wireNo, int wireCount, DataReader dataReader) {
		int facePos = faceOffsets[faceIndex];
        if(facePos < 0)
            return null;
        if(wireCount < wireNo)
        {
	        try {
	        	int tablePos = getFaceDataOffset(faceIndex);
		    	dataReader.seek(tablePos + (wireCount * 4));
		    	int nbrVert = dataReader.readInt() & MASK_14;
		    	dataReader.seek(facePos + 20);
		    	int vertPos = dataReader.readInt();
		    	for (int i = 0; i < wireCount; i++) {
		    		dataReader.seek(tablePos + (i * 4));
		    		vertPos += dataReader.readInt() & MASK_14;
		    	}
		    	int[] vertices = new int[nbrVert];
		    	for (int i = 0; i < nbrVert; i++) {
		    		vertices[i] = (getWireIndex(vertPos + i) / 3) + 1;
		    	}
			    return vertices;
		    } catch(IOException e) {
		    	Messages.error("Failed to get wire vertex ids", e);
		    	return null;
		    }
        }
        Messages.error("Invalid wire index: " + wireCount + "for face :" + faceIndex);
		return null;
	}
    
    /**
     * In-memory twin of findWireVertex with the arguments face index, wire count and wire
     * position. The same start-plus-earlier-sizes rule locates the wire, and a bad position or a
     * missing face is logged and gives null.
     */
    final int[] getWireVertices(int i, int j, int k)
    {
        DataReader dataReader = getDataReader();
        if(dataReader != null)
        {
        	synchronized (getLock()) {
        		return findWireVertex(i, j, k, dataReader);
        	}
        } else {
        	int face[] = getFaceData(i);
        	if (face != null) {
        		if (k < j) {
        			int n = face[face[7] + k] & MASK_14;
        			int wstart = face[5];
        			for (int w = 0; w < k; w++) {
        				wstart += face[face[7] + w] & MASK_14;
        			}
        			int[] verts = new int[n];
        			for (int v = 0; v < n; v++) {
        				verts[v] = (getWireIndex(wstart + v) / 3) + 1;
        			}
        			return verts;
        		}
        		else {
        			Messages.error("Invalid wire index: " + k + "for face :" + i);
        		}
        	} else {
        		Messages.error("Failed to get the wire count for face index: " + i);
        	}
        }
        return null;
    }
    
    @Override
    public final IntSuccession polygonIds() {
        return Util.succession(1, getPolygonCount());
    }

    // far selects the vertex entry of a corner, otherwise its normal entry
    private int findTriangleIndex(int tindex, int wireVertex, boolean far, DataReader dataReader) throws IOException {
        int padding = 0;
        for(int fIndex = 0; fIndex < faceCount; fIndex++) {
            int found = getFacePolygonCount(fIndex + 1);
            if(padding + found < tindex) {
            	padding += found;
            	continue;
            }
            // Example: faces with 4 and 6 triangles and a tindex of 7 skip the first face, leaving
            // padding 4 and vertex 3.
            int vertex = tindex - padding;
            dataReader.seek(faceOffsets[fIndex]);
            int fFlags = dataReader.readInt(); // flags
            dataReader.readInt(); // color
            // The texture count sets the per-corner stride of the 0x200 block.
            int fProps = dataReader.readInt(); // texture index count
            int pos = dataReader.readInt(); // triangulated start
            dataReader.readInt();
            dataReader.readInt();
            dataReader.readInt();
            // Separate triangles: six entries each, a normal and a vertex entry per corner.
            // Example: triangle 2, corner 1 with far reads pos + 6 + 3.
            if((fFlags & 0x02) != 0) {
            	int pCount = dataReader.readInt();
            	for (int j = 0; j < pCount; j++) {
            		if (j < vertex - 1) {
            			pos += 6;
            		}
            		else {
            			if(far) {
            				return getTriangulatedIndex(pos + wireVertex * 2 + 1) / 3 + 1;
            			}
            			return getTriangulatedIndex(pos + wireVertex * 2) / 3 + 1;
            		}
            	}
            	// None of this block's triangles matched, so its count is removed before the next
            	// block.
            	vertex -= pCount;
            }
            // Groups of n corners stored as n normal/vertex pairs (2n entries), yielding n - 2
            // triangles. Triangle v of a group uses the group's first pair plus pairs v and v + 1.
            // Example: v 2, corner 2 with far reads pos + 2 + 4 + 1 = pos + 7, the vertex of pair
            // 3.
            if((fFlags & 0x04) != 0) {
            	int sCount = dataReader.readInt();
            	for (int j = 0; j < sCount; j++) {
            		int svcount = dataReader.readInt();
            		int evcount = svcount - 2;
            		if (evcount < vertex) {
            			pos += (2 * svcount);
            			vertex -= evcount;
            		}
            		else {
            			if (wireVertex > 0) {
            				pos += (2 * (vertex - 1));
            			}
            			return 1 + getTriangulatedIndex(pos + 2 * wireVertex + (far ? 1 : 0)) / 3;
            		}
            	}
            }
            // Same storage as 0x04, but triangle v uses three consecutive pairs starting at pair v
            // - 1.
            if((fFlags & 0x08) != 0) {
            	int sCount = dataReader.readInt();
            	for (int j = 0; j < sCount; j++) {
            		int svcount = dataReader.readInt();
            		int evcount = svcount - 2;
            		if (evcount < vertex) {
            			pos += svcount * 2;
            			vertex -= evcount;
            		}
            		else {
            			int start = pos + (vertex - 1) * 2;
            			if(far) {
            				return getTriangulatedIndex(start + wireVertex * 2 + 1) / 3 + 1;
            			}
            			return getTriangulatedIndex(start + wireVertex * 2) / 3 + 1;
            		}
            	}
            }
            // Four entries per triangle: one normal shared by the corners, then three vertex
            // entries; without far, the normal entry is returned for any corner.
            if((fFlags & 0x20) != 0) {
            	int cCount = dataReader.readInt();
            	for (int j = 0; j < cCount; j++) {
            		if (j < vertex - 1) {
            			pos += 4;
            		}
            		else {
            			if(!far) {
            				return getTriangulatedIndex(pos) / 3 + 1;
            			}
            			return getTriangulatedIndex(pos + wireVertex + 1) / 3 + 1;
            		}
            	}
            	vertex -= cCount;
            }
            // A group entry holds the corner count in its low 30 bits. With bit 30 set, the group
            // stores one normal followed by its vertex entries (count + 1 entries); otherwise it
            // stores normal/vertex pairs as in 0x04.
            if((fFlags & 0x40) != 0) {
            	int cCount = dataReader.readInt();
            	for (int j = 0; j < cCount; j++) {
            		int value = dataReader.readInt();
            		int svCount = value & MASK_30;
            		boolean closed = ((value & BIT_30) != 0);
            		int evcount = svCount - 2;
            		if (evcount < vertex) {
            			pos += closed ? svCount + 1 : 2 * svCount;
            			vertex -= evcount;
            		}
            		else {
            			if (closed && !far) {
            				return 1 + getTriangulatedIndex(pos) / 3;
            			}
            			if (wireVertex > 0) {
            				pos += closed ? vertex - 2 : 2 * (vertex - 1);
            			}
            			return 1 + getTriangulatedIndex(pos + wireVertex * (closed ? 1 : 2) + (far ? 1 : 0)) / 3;
            		}
            	}
            }
            // Same group encoding as 0x40, but with consecutive-corner triangles. A bit-30 group
            // has the normal at its first entry and vertex v - 1 + corner after it; a pair group
            // uses the pair at v - 1 + corner. Example: a bit-30 group, v 2, corner 1 with far
            // reads pos + 3.
            if((fFlags & 0x80) != 0) {
            	int cCount = dataReader.readInt();
            	for (int j = 0; j < cCount; j++) {
            		int value = dataReader.readInt();
            		int svCount = value & MASK_30;
            		boolean closed = ((value & BIT_30) != 0);
            		int evcount = svCount - 2;
            		if (evcount < vertex) {
            			if (closed) {
            				pos += svCount + 1;
            			} else {
            				pos += svCount * 2;
            			}
            			vertex -= evcount;
            		}
            		else {
            			if (closed) {
            				if (far) {
            					pos += vertex - 1 + wireVertex + 1;
            				}
            			} else {
            				pos += (vertex - 1 + wireVertex) * 2;
            				if (far) {
            					pos++;
            				}
            			}
            			return getTriangulatedIndex(pos) / 3 + 1;
            		}
            	}
            }
            // Each corner stores a normal, fProps texture entries and a vertex (2 + fProps
            // entries), so a triangle spans 6 + 3 * fProps. Example: with fProps 2, corner 1 with
            // far reads pos + 2 * 4 - 1 = pos + 7, the last entry of the second corner.
            if((fFlags & 0x200) != 0) {
            	int cCount = dataReader.readInt();
            	for (int j = 0; j < cCount; j++) {
            		if (j < vertex - 1) {
            			pos += 6 + fProps * 3;
            		}
            		else {
            			if(far) {
            				return getTriangulatedIndex(pos + (wireVertex + 1) * (2 + fProps) - 1) / 3 + 1;
            			}
            			return getTriangulatedIndex(pos + wireVertex * (2 + fProps)) / 3 + 1;
            		}
            	}
            	vertex -= cCount;
            }
        }
        // 0 means tindex lies beyond every face.
        return 0;
    }

    /**
     * Stream meshes run findTriangleIndex under the lock. In-memory meshes repeat the same walk
     * over the face array, whose code section starts at COUNT_FACE_NODES rather than after a
     * seven-int header. An IOException is logged and gives 0.
     */
    private int findTriangleIndexCached(int tIndex, int wireIndex, boolean far) {
        DataReader aDataReader = getDataReader();
        if(aDataReader != null) {
        	try {
        		synchronized (getLock()) {
        			return findTriangleIndex(tIndex, wireIndex, far, aDataReader);
        		}
        	} catch(IOException e) {
        		Messages.error("Failed to get wire vertex ids", e);
        		return 0;
        	}
        }
        int padding = 0;
        for(int i = 0; i < faceCount; i++) {
            int product = getFacePolygonCount(i + 1);
            if(padding + product < tIndex) {
            	padding += product;
            	continue;
            }
            int[] face = getFaceData(i);
            // An absent face contributes no triangles and is skipped.
            if (face == null) {
            	continue;
            }
            int vertex = tIndex - padding;
            int fFlags = face[0];
            int triangulatedSize = face[4];
            int pos = face[3];
            int cin = COUNT_FACE_NODES;
            if((fFlags & 0x02) != 0) {
            	int pCount = face[cin++];
            	for (int j = 0; j < pCount; j++) {
            		if (j < vertex - 1) {
            			pos += 6;
            		}
            		else {
            			if(far) {
            				return getTriangulatedIndex(pos + wireIndex * 2 + 1) / 3 + 1;
            			}
            			return getTriangulatedIndex(pos + wireIndex * 2) / 3 + 1;
            		}
            	}
            	vertex -= pCount;
            }
            if((fFlags & 0x04) != 0) {
            	int sCount = face[cin++];
            	for (int j = 0; j < sCount; j++) {
            		int size = face[cin++];
            		int counter = size - 2;
            		if (counter < vertex) {
            			pos += 2 * size;
            			vertex -= counter;
            		}
            		else {
            			if (wireIndex > 0) {
            				pos += 2 * (vertex - 1);
            			}
            			return 1 + getTriangulatedIndex(pos + 2 * wireIndex + (far ? 1 : 0)) / 3;
            		}
            	}
            }
            if((fFlags & 0x08) != 0) {
            	int sCount = face[cin++];
            	for (int j = 0; j < sCount; j++) {
            		int size = face[cin++];
            		int counter = size - 2;
            		if (counter < vertex) {
            			pos += size * 2;
            			vertex -= counter;
            		}
            		else {
            			int start = pos + (vertex - 1) * 2;
            			if(far) {
            				return getTriangulatedIndex(start + wireIndex * 2 + 1) / 3 + 1;
            			}
            			return getTriangulatedIndex(start + wireIndex * 2) / 3 + 1;
            		}
            	}
            }
            if((fFlags & 0x20) != 0) {
            	int pCount = face[cin++];
            	for (int j = 0; j < pCount; j++) {
            		if (j < vertex - 1) {
            			pos += 4;
            		}
            		else {
            			if(!far) {
            				return getTriangulatedIndex(pos) / 3 + 1;
            			}
            			return getTriangulatedIndex(pos + wireIndex + 1) / 3 + 1;
            		}
            	}
            	vertex -= pCount;
            }
            if((fFlags & 0x40) != 0) {
            	int pCount = face[cin++];
            	for (int j = 0; j < pCount; j++) {
            		int value = face[cin++];
            		int svcount = value & MASK_30;
            		boolean closed = ((value & BIT_30) != 0);
            		int counter = svcount - 2;
            		if (counter < vertex) {
            			pos += closed ? svcount + 1 : 2 * svcount;
            			vertex -= counter;
            		}
            		else {
            			if (closed && !far) {
            				return 1 + getTriangulatedIndex(pos) / 3;
            			}
            			if (wireIndex > 0) {
            				pos += closed ? vertex - 2 : 2 * (vertex - 1);
            			}
            			return 1 + getTriangulatedIndex(pos + wireIndex * (closed ? 1 : 2) + (far ? 1 : 0)) / 3;
            		}
            	}
            }
            if((fFlags & 0x80) != 0) {
            	int pCount = face[cin++];
            	for (int j = 0; j < pCount; j++) {
            		int value = face[cin++];
            		int svcount = value & MASK_30;
            		boolean closed = ((value & BIT_30) != 0);
            		int counter = svcount - 2;
            		if (counter < vertex) {
            			if (closed) {
            				pos += svcount + 1;
            			} else {
            				pos += svcount * 2;
            			}
            			vertex -= counter;
            		}
            		else {
            			if (closed) {
            				if (far) {
            					pos += vertex - 1 + wireIndex + 1;
            				}
            			} else {
            				pos += (vertex - 1 + wireIndex) * 2;
            				if (far) {
            					pos++;
            				}
            			}
            			return getTriangulatedIndex(pos) / 3 + 1;
            		}
            	}
            }
            if((fFlags & 0x200) != 0) {
            	int vCount = face[2];
            	int cCount = face[cin++];
            	for (int j = 0; j < cCount; j++) {
            		if (j < vertex - 1) {
            			pos += 6 + vCount * 3;
            		}
            		else {
            			if(far) {
            				return getTriangulatedIndex(pos + (wireIndex + 1) * (2 + vCount) - 1) / 3 + 1;
            			}
            			return getTriangulatedIndex(pos + wireIndex * (2 + vCount)) / 3 + 1;
            		}
            	}
            	vertex -= cCount;
            }
        }
        return 0;
    }
    
    @Override
    public final int getPolygonVertexIndex(int tindex, int windex)
    {
    	// Corner windex of triangle tindex as a 1-based vertex id.
    	return findTriangleIndexCached(tindex, windex, true);
    }

    public final int getPolygonNormalIndex(int tindex, int windex)
    {
    	// Same lookup, returning the corner's 1-based normal id.
    	return findTriangleIndexCached(tindex, windex, false);
    }

    // first polygon id of a face; ids are 1 based
    int getFirstPolygonId(int num) {
        // Example: triangle counts 4 and 6 give face 2 a first id of 5. Stream meshes sum the
        // cached counts, and in-memory ones read slot 8 of each record.
        int idx = 1;
    	if(faceVertexCounts != null) {
            for(int i = 0; i < num - 1; i++)
                idx += faceVertexCounts[i];
    	}
    	else {
            for(int i = 0; i < num - 1; i++) {
            	int[] face = getFaceData(i);
            	if (face != null) {
            		idx += face[8];
            	}
            }
    	}
        return idx;
    }

    /**
     * i is 1-based, and absent faces count as zero triangles.
     */
    public final int getFacePolygonCount(int i) {
    	if (faceVertexCounts != null)
    		return faceVertexCounts[i - 1];
    	int[] face = getFaceData(i - 1);
    	return (face == null ? 0 : face[8]);
    }

    @Override
    public final IntSuccession facePolygons(int num)
    {
        // Without local data, a face maps to the single id given by its own number.
        if(!usesLocalData())
            return Util.succession(num, 1);
        final int total = getFacePolygonCount(num);
        // With local data, the ids run from the face's first triangle id for as many ids as the
        // face has triangles.
        final int index = total > 0 ? getFirstPolygonId(num) : 0;
        return new IntSuccession() {
            private int position = 0;

            @Override
            public boolean hasMore()
            {
                return position < total;
            }

            @Override
            public int next()
                throws NoSuchElementException
            {
                if(hasMore())
                    return index + position++;
                else
                    throw new NoSuchElementException("Out of enumerator scope");
            }
        };
    }

    @Override
    public final Enumeration findVertices(PAN_CtlPoint pap) {
        // Always empty: no vertex lookup by position is offered.
        return new Enumeration() {

            @Override
            public boolean hasMoreElements()
            {
                return false;
            }

            @Override
            public Object nextElement()
            {
                return null;
            }
        };
    }

    /**
     * Like readVertex but for 1-based normal ids, read from normalOffset or the normals array; a
     * reused pap is not reset first.
     */
    @Override
    public final PAN_CtlPoint readNormal(int num, PAN_CtlPoint pap)
    {
        try {
	        if(pap == null)
	            pap = new PAN_CtlPoint();
	        int offset = (num - 1) * 3;
	        DataReader a = getDataReader();
	        if(a != null)
	        {
	            synchronized(getLock()) {
		        	a.seek(normalOffset + offset * 8);
		        	pap.setPoint(a.readDouble(),
			             a.readDouble(),
			             a.readDouble());
	            }
	        } else
	        {
	            pap.setPoint(normals[offset], normals[offset + 1], normals[offset + 2]);
	        }
        }
        catch (Exception e) {
        	Messages.error("Failed to get normal " + num, e);
        }

        return pap;
    }

    /**
     * Stored headers are read at byte 8 for the texture count, 0 for flags, 4 for color, 16 for
     * triangulated size and 12 for triangulated start. Absent faces and read errors give 0, while
     * in-memory records use slots 2, 0, 1, 4 and 3.
     */
    public final int getFaceTextureIndexCount(int num) {
    	DataReader aDataReader = getDataReader();
        if(aDataReader != null) {
        	int facePos = faceOffsets[num];
            if(facePos >= 0) {
            	synchronized (getLock()) {
			        try {
				    	aDataReader.seek(facePos + 8);	    	
				    	return aDataReader.readInt();
				    } catch(IOException e) {
				    	Messages.error("Failed to get face texture coord indexes size", e);
				    	return 0;
				    }
            	}
            }
            return 0;
        }
        return faces[num][2];
    }

    public final int getFaceFlags(int num)
    {
        DataReader aDataReader = getDataReader();
        if(aDataReader != null)
        {
        	int facePos = faceOffsets[num];
            if(facePos >= 0) {
            	synchronized (getLock()) {
			        try {
				    	aDataReader.seek(facePos);	    	
				    	return aDataReader.readInt();
				    } catch(IOException e) {
				    	Messages.error("Failed to get face flags", e);
				    	return 0;
				    }
            	}
            }
            return 0;
        }
        return faces[num][0];
    }

    @Override
    public final int getFaceColor(int num)
    {
        DataReader aDataReader = getDataReader();
        if(aDataReader != null)
        {
        	int facePos = faceOffsets[num];
            if(facePos >= 0) {
	        	try {
	        		synchronized (getLock()) {
				    	aDataReader.seek(facePos + 4);	
				    	return Util.winToJARGB(aDataReader.readInt());
	        		}
			    } catch(IOException e) {
			    	Messages.error("Failed to get face color", e);
			    	return 0;
			    }
            }
            return 0;
        }
        return faces[num][1];
    }

    public final int getFaceTriangulatedSize(int num) {
        DataReader aDataReader = getDataReader();
        if(aDataReader != null) {
        	int facePos = faceOffsets[num];
            if(facePos >= 0) {
            	synchronized (getLock()) {
			        try {
				    	aDataReader.seek(facePos + 16);	    	
				    	return aDataReader.readInt();
				    } catch(IOException e) {
				    	Messages.error("Failed to get face triangulated size", e);
				    	return 0;
				    }
            	}
            }
            return 0;
        }
        return faces[num][4];
    }

    public final int getFaceTriangulatedStart(int num)
    {
        DataReader aDataReader = getDataReader();
        if(aDataReader != null) {
        	int facePos = faceOffsets[num];
            if(facePos >= 0) {
            	synchronized (getLock()) {
			        try {
				    	aDataReader.seek(facePos + 12);	    	
				    	return aDataReader.readInt();
				    } catch(IOException e) {
				    	Messages.error("Failed to get face start triangulated", e);
				    	return 0;
				    }
            	}
            }
            return 0;
        }
        return faces[num][3];
    }

    /**
     * Returns the header length in ints, 7 for stored records and 9 (COUNT_FACE_NODES) for
     * in-memory ones, expressed through type constants with those values.
     */
    public final int getFaceHeaderSize(int num)
    {
    	return getDataReader() != null ? TYPE_FACE : TYPE_VERTEX;
    }

    /**
     * Stream meshes return a fresh array in the stored seven-int header layout, so slot numbers
     * differ from the in-memory records returned straight from faces. Out-of-range or absent faces
     * give null.
     */
    @Override
    public final int[] getFaceData(int faceIndex)
    {
        DataReader reader = getDataReader();
        if(reader != null) {
        	synchronized (getLock()) {
        		int data[] = null;
	            try {
	                int bufPos = faceOffsets[faceIndex];
	                if (bufPos >= 0) {
		                reader.seek(bufPos);
		                int dataLen = faceSizes[faceIndex];
		                if(dataLen > 0) {
		                    // faceSizes holds bytes, so the record has dataLen / 4 ints.
		                    data = new int[dataLen / 4];
		                    for(int i = 0; i < dataLen / 4; i++)
		                        data[i] = reader.readInt();
		                }
	                }
	            } catch(IOException e) {
                   Messages.error("Failed to get face data", e);
	            }
	            return data;
            }            
        }
        if(faces != null && faceIndex < faces.length && faceIndex >= 0)
            return faces[faceIndex];
        return null;
    }

    /**
     * Returns the array entry when loaded, otherwise the 4-byte int at wireOffset + num * 4 read
     * under the lock; read errors give -1.
     */
    public final int getWireIndex(int num)
    {
        if(wireIndices != null)
            return wireIndices[num];
        try
        {
            DataReader reader = getDataReader();
            synchronized (getLock()) {
	            reader.seek(wireOffset + num * 4);
	            return reader.readInt();
            }
        }
        catch(IOException e)
        {
            Messages.error("Failed to get wire index", e);
            return -1;
        }
    }

    /**
     * Returns the array entry when loaded, otherwise the int at triangleOffset + num * 4 read
     * under the lock; read errors give -1.
     */
    @Override
    public final int getTriangulatedIndex(int num)
    {
        if(triangleIndices != null)
            return triangleIndices[num];
        try
        {
            DataReader reader = getDataReader();
            synchronized (getLock()) {
	            reader.seek(triangleOffset + num * 4);
	            int index = reader.readInt();
	            if(index < 0)
	            {
	                reader.seek(triangleOffset + num * 4);
	                index = reader.readInt();
	            }
	            return index;
            }
        }
        catch(IOException e)
        {
        	Messages.error("Failed to get triangulated index", e);
        	return -1;
        }
    }

    /**
     * Stream twin of the in-memory walk in getPolygon. It locates the triangle as
     * findTriangleIndex does and fills up to three corners, skipping either array when it is null.
     * Entries are read in normal-then-vertex order per corner, so pos advances by two per corner
     * in pair blocks.
     */
    public final void readPolygon(int polygon, PAN_CtlPoint avtx[], PAN_CtlPoint anrm[], DataReader dataReader) throws IOException {
        PAN_CtlPoint vtx = new PAN_CtlPoint();
        PAN_CtlPoint nrm = new PAN_CtlPoint(); 
    	int padding = 0;
        for(int i = 0; i < faceCount; i++) {
            int product = getFacePolygonCount(i + 1);
            if(padding + product < polygon) {
            	padding += product;
            	continue;
            }
            int vertex = polygon - padding;
            dataReader.seek(faceOffsets[i]);
            int fFlags = dataReader.readInt(); // flags
            dataReader.readInt(); // color
            int fProps = dataReader.readInt(); // texture index count
            int pos = dataReader.readInt(); // triangulated start
            dataReader.readInt();
            dataReader.readInt();
            dataReader.readInt();
            if((fFlags & 0x02) != 0) {
            	int pCount = dataReader.readInt();
            	for (int j = 0; j < pCount; j++) {
            		if (j < vertex - 1) {
            			pos += 6;
            		}
            		else {
            			// The corners are read as (normal, vertex) pairs from the triangle's six
            			// entries.
            			for (int xx = 0; xx < 3; xx++) {
            				int tri = getTriangulatedIndex(pos++) / 3;
            				if(anrm != null)
            				{
            					readNormal(tri + 1, vtx);
            					anrm[xx].setPoint(vtx);
            				}
            				tri = getTriangulatedIndex(pos++) / 3;
            				if (avtx != null) 
            				{
            					readVertex(tri + 1, vtx);
            					avtx[xx].setPoint(vtx);
            				}
            			}
            			return;
            		}
            	}
            	vertex -= pCount;
            }
            if((fFlags & 0x04) != 0) {
            	int sCount = dataReader.readInt();
            	for (int j = 0; j < sCount; j++) {
            		int vcount = dataReader.readInt();
            		int counter = vcount - 2;
            		if (counter < vertex) {
            			pos += (2 * vcount); 
            			vertex -= counter;
            		}
            		else {
            			int tri = getTriangulatedIndex(pos++) / 3;
            			if(anrm != null)
            			{
            				readNormal(1 + tri, nrm);
            				anrm[0].setPoint(nrm);
            			}
            			tri = getTriangulatedIndex(pos++) / 3;
            			if (avtx != null) 
            			{
            				readVertex(1 + tri, vtx);
            				avtx[0].setPoint(vtx);
            			}
            			// Corners 1 and 2 come from pairs v and v + 1 of the group, and corner 0
            			// from its first pair.
            			int at = pos + (2 * (vertex - 1));
            			for (int xx = 1; xx < 3; xx++) {
            				tri = getTriangulatedIndex(at++) / 3;
            				if(anrm != null)
            				{
            					readNormal(1 + tri, nrm);
            					anrm[xx].setPoint(nrm);
            				}
            				tri = getTriangulatedIndex(at++) / 3;
            				if (avtx != null) 
            				{
            					readVertex(1 + tri, vtx);
            					avtx[xx].setPoint(vtx);
            				}
            			}
            			return;
            		}
            	}
            }
            if((fFlags & 0x08) != 0) {
            	int sCount = dataReader.readInt();
            	for (int j = 0; j < sCount; j++) {
            		int vcount = dataReader.readInt();
            		int counter = vcount - 2;
            		if (counter < vertex) {
            			pos += vcount * 2; 
            			vertex -= counter;
            		}
            		else {
            			// Three consecutive pairs, starting at pair v - 1.
            			int at = pos + (vertex - 1) * 2;
            			for (int xx = 0; xx < 3; xx++) {
            				int tri = getTriangulatedIndex(at++) / 3;
            				if(anrm != null)
            				{
            					readNormal(tri + 1, vtx);
            					anrm[xx].setPoint(vtx);
            				}
            				tri = getTriangulatedIndex(at++) / 3;
            				if (avtx != null) 
            				{
            					readVertex(tri + 1, vtx);
            					avtx[xx].setPoint(vtx);
            				}
            			}
            			return;
            		}
            	}
            }
            if((fFlags & 0x20) != 0) {
            	int cCount = dataReader.readInt();
            	for (int j = 0; j < cCount; j++) {
            		if (j < vertex - 1) {
            			pos += 4;
            		}
            		else {
            			// one normal is shared by the three corners
            			int tri = getTriangulatedIndex(pos++) / 3;
            			if(anrm != null)
            			{
            				readNormal(tri + 1, nrm);
            			}
            			for (int xx = 0; xx < 3; xx++) {
            				if(anrm != null)
            				{
            					anrm[xx].setPoint(nrm);
            				}
            				tri = getTriangulatedIndex(pos++) / 3;
            				if (avtx != null) 
            				{
            					readVertex(tri + 1, vtx);
            					avtx[xx].setPoint(vtx);
            				}
            			}
            			return;
            		}
            	}
            	vertex -= cCount;
            }
            if((fFlags & 0x40) != 0) {
            	int cCount = dataReader.readInt();
            	for (int j = 0; j < cCount; j++) {
            		int value = dataReader.readInt();
            		int vCount0 = value & MASK_30;
            		boolean closed = ((value & BIT_30) != 0);
            		int counter = vCount0 - 2;
            		if (counter < vertex) {
            			pos += closed ? vCount0 + 1 : 2 * vCount0;
            			vertex -= counter;
            		}
            		else {
            			// Corner 0 comes from the group's first two entries; for a bit-30 group
            			// these are the shared normal and the first vertex.
            			int tri = getTriangulatedIndex(pos++) / 3;
            			if(anrm != null)
            			{
            				readNormal(1 + tri, nrm);
            				anrm[0].setPoint(nrm);
            			}
            			tri = getTriangulatedIndex(pos++) / 3;
            			if (avtx != null) 
            			{
            				readVertex(1 + tri, vtx);
            				avtx[0].setPoint(vtx);
            			}
            			int at = pos + (vertex - 1) * (closed ? 1 : 2);
            			for (int xx = 1; xx < 3; xx++) {
            				// A bit-30 group has no per-corner normal, so the normal read for
            				// corner 0 is reused.
            				if (!closed) {
            					readNormal(1 + getTriangulatedIndex(at++) / 3, nrm);
            				}
            				if(anrm != null)
            				{
            					anrm[xx].setPoint(nrm);
            				}
            				tri = getTriangulatedIndex(at++) / 3;
            				if (avtx != null) 
            				{
            					readVertex(1 + tri, vtx);
            					avtx[xx].setPoint(vtx);
            				}
            			}
            			return;
            		}
            	}
            }
            if((fFlags & 0x80) != 0) {
            	int cCount = dataReader.readInt();
            	for (int j = 0; j < cCount; j++) {
            		int value = dataReader.readInt();
            		int vCount0 = value & MASK_30;
            		boolean closed = ((value & BIT_30) != 0);
            		int counter = vCount0 - 2;
            		if (counter < vertex) {
            			if (closed) {
            				pos += vCount0 + 1;
            			} else {
            				pos += vCount0 * 2;
            			}
            			vertex -= counter;
            		}
            		else {
            			// Bit-30 group: the first entry is the shared normal, the vertices follow,
            			// and triangle v reads three of them starting at vertex v - 1.
            			if (closed) {
            				readNormal(getTriangulatedIndex(pos++) / 3 + 1, nrm);
            				int at = pos + (vertex - 1);
            				for (int xx = 0; xx < 3; xx++) {
            					if(anrm != null)
            					{
            						anrm[xx].setPoint(nrm);
            					}
            					int tri = getTriangulatedIndex(at++) / 3;
            					if (avtx != null) 
            					{
            						readVertex(tri + 1, vtx);
            						avtx[xx].setPoint(vtx);
            					}
            				}
            			} else {
            				int at = pos + (vertex - 1) * 2;
            				for (int xx = 0; xx < 3; xx++) {
            					int tri = getTriangulatedIndex(at++) / 3;
            					if(anrm != null)
            					{
            						readNormal(tri + 1, nrm);
            						anrm[xx].setPoint(nrm);
            					}
            					tri = getTriangulatedIndex(at++) / 3;
            					if (avtx != null) 
            					{
            						readVertex(tri + 1, vtx);
            						avtx[xx].setPoint(vtx);
            					}
            				}
            			}
            			return;
            		}
            	}
            }
            if((fFlags & 0x200) != 0) {
            	int cCount = dataReader.readInt();
            	for (int j = 0; j < cCount; j++) {
            		if (j < vertex - 1) {
            			// Each triangle spans three corners of 2 + fProps entries.
            			pos += 6 + (3 * fProps);
            		}
            		else {
            			for (int xx = 0; xx < 3; xx++) {
            				int tri = getTriangulatedIndex(pos++) / 3;
            				if(anrm != null)
            				{
            					readNormal(tri + 1, vtx);
            					anrm[xx].setPoint(vtx);
            				}
            				pos += fProps; // skip the texture indexes of this corner
            				tri = getTriangulatedIndex(pos++) / 3;
            				if (avtx != null) 
            				{
            					readVertex(tri + 1, vtx);
            					avtx[xx].setPoint(vtx);
            				}
            			}
            			return;
            		}
            	}
            	vertex -= cCount;
            }
            // Returns without filling the arrays when none of the face's blocks covers the
            // triangle.
            return;
        }
    }
    
    /**
     * Fills missing corner slots first so both paths can call setPoint. It then reads the 1-based
     * triangle num through readPolygon for stream meshes, or walks the in-memory face records with
     * the same block rules.
     */
    @Override
    public final synchronized void getPolygon(int num, PAN_CtlPoint adfvtx[], PAN_CtlPoint adfnrm[])
    {
        for(int i = 0; i < 3; i++)
        {
        	if(adfvtx != null && adfvtx[i] == null)
                adfvtx[i] = new PAN_CtlPoint();
        	if(adfnrm != null && adfnrm[i] == null)
                adfnrm[i] = new PAN_CtlPoint();
        }
        DataReader reader = getDataReader();
        if(reader != null) {
        	try {
        		synchronized (getLock()) {
        			readPolygon(num, adfvtx, adfnrm, reader);
        		}
        	}
        	catch (IOException ioe) {
        		Messages.error("Failed to get polygon", ioe);
        	}
        	return;
        }
        PAN_CtlPoint vtx = new PAN_CtlPoint();
        PAN_CtlPoint nrm = new PAN_CtlPoint();
        int padd = 0;
        for(int i = 0; i < faceCount; i++) {
        	int[] face = getFaceData(i);
        	if (face != null) {
	            int vCount = face[8];
	            // The face holding num is the first whose running total reaches it, and lIndex is
	            // then the triangle's number inside that face. Example: counts 4 and 6 with num 5
	            // give face index 1 and lIndex 1.
	            if(padd + vCount >= num)
	            {
	                int lIndex = num - padd;
	                int fFlags = face[0];
	                int triangulatedSize = face[4];
	            	int tCount = face[3];
	            	int cin = COUNT_FACE_NODES;
	            	if((fFlags & 0x02) != 0) {
	            		int pCount = face[cin++];
	            		for (int j = 0; j < pCount; j++) {
	            			if (j < lIndex - 1) {
	            		    	tCount += 6;
	            			}
	            			else {
	            				for (int xx = 0; xx < 3; xx++) {
	            					int tri = getTriangulatedIndex(tCount++) / 3;
	            					if(adfnrm != null)
	            					{
	            						readNormal(tri + 1, vtx);
	            						adfnrm[xx].setPoint(vtx);
	            					}
	            					tri = getTriangulatedIndex(tCount++) / 3;
	            					if (adfvtx != null) 
	            					{
	            						readVertex(tri + 1, vtx);
	            						adfvtx[xx].setPoint(vtx);
	            					}
	            				}
				                return;
	            			}
	            		}
	            		lIndex -= pCount;
	            	}
	            	if((fFlags & 0x04) != 0) {
	                	int sCount = face[cin++];
	        			for (int j = 0; j < sCount; j++) {
	        				int size = face[cin++];
	        				int counter = size - 2;
	            			if (counter < lIndex) {
	        				    tCount += 2 * size;
	        				    lIndex -= counter;
	            			}
		                	else {
		                    	int tri = getTriangulatedIndex(tCount++) / 3;
		                        if(adfnrm != null)
		                        {
		                            readNormal(1 + tri, nrm);
		                            adfnrm[0].setPoint(nrm);
		                        }
		                    	tri = getTriangulatedIndex(tCount++) / 3;
		                        if (adfvtx != null) 
		                        {
		                        	readVertex(1 + tri, vtx);
	                                adfvtx[0].setPoint(vtx);
		                        }
		                        // Corner 0 was the group's first pair; corners 1 and 2 are pairs
		                        // lIndex and lIndex + 1.
		                        int at = tCount + 2 * (lIndex - 1);
        						for (int xx = 1; xx < 3; xx++) {
				                	tri = getTriangulatedIndex(at++) / 3;
				                    if(adfnrm != null)
				                    {
				                        readNormal(1 + tri, nrm);
				                        adfnrm[xx].setPoint(nrm);
				                    }
				                	tri = getTriangulatedIndex(at++) / 3;
				                    if (adfvtx != null) 
				                    {
				                    	readVertex(1 + tri, vtx);
				                        adfvtx[xx].setPoint(vtx);
				                    }
        						}
				                return;
	            			}
	        			}
	            	} 
	            	if((fFlags & 0x08) != 0) {
	                	int sCount = face[cin++];
	        			for (int j = 0; j < sCount; j++) {
	        				int size = face[cin++];
	        				int counter = size - 2;
	            			if (counter < lIndex) {
	        					tCount += size * 2;
	        				    lIndex -= counter;
	            			}
		                	else {
		                		int at = tCount + (lIndex - 1) * 2;
		        				for (int xx = 0; xx < 3; xx++) {
		        					int tri = getTriangulatedIndex(at++) / 3;
				                    if(adfnrm != null)
				                    {
				                        readNormal(tri + 1, vtx);
				                        adfnrm[xx].setPoint(vtx);
				                    }
				                	tri = getTriangulatedIndex(at++) / 3;
				                    if (adfvtx != null) 
				                    {
				                    	readVertex(tri + 1, vtx);
				                        adfvtx[xx].setPoint(vtx);
				                    }
				        		}
				                return;
	            			}
	        			}
	            	}
	            	if((fFlags & 0x20) != 0) {
	                	int cCount = face[cin++];
	            		for (int j = 0; j < cCount; j++) {
	            			if (j < lIndex - 1) {
	            		    	tCount += 4;
	            			}
	            			else {
	            				// one normal is shared by the three corners
	            				int tri = getTriangulatedIndex(tCount++) / 3;
			                    if(adfnrm != null)
			                    {
			                        readNormal(tri + 1, nrm);
			                    }
		        				for (int xx = 0; xx < 3; xx++) {
		        	                if(adfnrm != null)
		        	                {
	                    				adfnrm[xx].setPoint(nrm);
		        	                }
		        	                tri = getTriangulatedIndex(tCount++) / 3;
				                    if (adfvtx != null) 
				                    {
				                    	readVertex(tri + 1, vtx);
				                        adfvtx[xx].setPoint(vtx);
				                    }
		        				}
				                return;
	            			}
	            		}
	            		lIndex -= cCount;
	            	}
	            	if((fFlags & 0x40) != 0) {
	                	int cCount = face[cin++];
	            		for (int j = 0; j < cCount; j++) {
	            			int value = face[cin++];
	        				int product = value & MASK_30;
	                		boolean flag = ((value & BIT_30) != 0);
	        				int counter = product - 2;
	            			if (counter < lIndex)
	            			{
	            				tCount += flag ? product + 1 : 2 * product;
	            				lIndex -= counter;
	            			} else {
	            				int tri = getTriangulatedIndex(tCount++) / 3;
	            				if(adfnrm != null)
	            				{
	            					readNormal(1 + tri, nrm);
	            					adfnrm[0].setPoint(nrm);
	            				}
	            				tri = getTriangulatedIndex(tCount++) / 3;
	            				if (adfvtx != null) 
	            				{
	            					readVertex(1 + tri, vtx);
	            					adfvtx[0].setPoint(vtx);
	            				}
	            				int at = tCount + (lIndex - 1) * (flag ? 1 : 2);
	            				for (int xx = 1; xx < 3; xx++) {
	            					if (!flag) {
	            						readNormal(getTriangulatedIndex(at++) / 3 + 1, nrm);
	            					}
	            					if(adfnrm != null)
	            					{
	            						adfnrm[xx].setPoint(nrm);
	            					}
	            					tri = getTriangulatedIndex(at++) / 3;
	            					if (adfvtx != null) 
	            					{
	            						readVertex(1 + tri, vtx);
	            						adfvtx[xx].setPoint(vtx);
	            					}
	            				}
				                return;
	            			}
	            		}
	            	}
	            	if((fFlags & 0x80) != 0) {
	            		int pCount = face[cin++];
	            		for (int j = 0; j < pCount; j++) {
	            			int value = face[cin++];
	        				int product = value & MASK_30;
	                		boolean flag = ((value & BIT_30) != 0);
	        				int counter = product - 2;
	            			if (counter < lIndex)
	            			{
	            				if (flag) {
	            					tCount += product + 1;
	            				} else {
	            					tCount += product * 2;
	            				}
	            				lIndex -= counter;
	            			} else {
	            				// Bit-30 group: the shared normal comes first, then three vertices
	            				// starting lIndex - 1 entries after it.
	            				if (flag) {
	            					readNormal(getTriangulatedIndex(tCount++) / 3 + 1, nrm);
	            					int at = tCount + (lIndex - 1);
	            					for (int xx = 0; xx < 3; xx++) {
	            						if(adfnrm != null)
	            						{
	            							adfnrm[xx].setPoint(nrm);
	            						}
	            						int tri = getTriangulatedIndex(at++) / 3;
	            						if (adfvtx != null) 
	            						{
	            							readVertex(tri + 1, vtx);
	            							adfvtx[xx].setPoint(vtx);
	            						}
	            					}
	            				} else {
	            					int at = tCount + (lIndex - 1) * 2;
	            					for (int xx = 0; xx < 3; xx++) {
	            						int tri = getTriangulatedIndex(at++) / 3;
	            						if(adfnrm != null)
	            						{
	            							readNormal(tri + 1, nrm);
	            							adfnrm[xx].setPoint(nrm);
	            						}
	            						tri = getTriangulatedIndex(at++) / 3;
	            						if (adfvtx != null) 
	            						{
	            							readVertex(tri + 1, vtx);
	            							adfvtx[xx].setPoint(vtx);
	            						}
	            					}
	            				}
				                return;
	            			}
	        			}
	            	}
	            	if((fFlags & 0x200) != 0) {
	            		int textureCount = face[2];
	            		int cCount = face[cin++];
	        			for (int j = 0; j < cCount; j++) {
	            			if (j < lIndex - 1)
	            			{
	            				// Each triangle spans 6 + 3 * textureCount entries: every corner
	            				// is a normal, its texture entries and a vertex.
	            				tCount += 6 + (3 * textureCount);
	            			} else {
	        					for (int aVertex = 0; aVertex < 3; aVertex++) {
	        						int triangle = getTriangulatedIndex(tCount++) / 3;
	                            	if(adfnrm != null)
	                            	{
	        					    	readNormal(triangle + 1, vtx); 
                                        adfnrm[aVertex].setPoint(vtx);
	                            	}
	                            	tCount += textureCount; // skip the texture indexes of this corner
	                    			triangle = getTriangulatedIndex(tCount++) / 3;	                    	
                            	    if(adfvtx != null)
                            	    {
	        					    	readVertex(triangle + 1, vtx); 
                            	    	adfvtx[aVertex].setPoint(vtx);
                            	    }
	        				    }
	        				    return;
	            			}
	        			}
	        			lIndex -= cCount;
	            	}
	            	return;
	            }
	            padd += vCount;
        	}
        }
    }
    
    public final PAN_CtlPoint getVertexByWire(int faceIndex, int wireIndex, PAN_CtlPoint pap)
    {
        // faceIndex here is a 1-based triangle id, and wireIndex a corner from 0 to 2.
        return readVertex(getPolygonVertexIndex(faceIndex, wireIndex), pap);
    }

    public final PAN_CtlPoint getNormalByWire(int faceIndex, int wireIndex, PAN_CtlPoint pap)
    {
        return readNormal(getPolygonNormalIndex(faceIndex, wireIndex), pap);
    }

    @Override
    public final int getPolygonMaterial(int faceIndex)
    {
        return 0;
    }

    public final Integer getUserTag(int i)
    {
        return null;
    }

    @Override
    public GeometryOwner getOwner()
    {
        return null;
    }

    /**
     * Built once, but handed the current spatial index on every call.
     */
    MeshSectioner getSectioner()
    {
        if(sectionCache == null)
            sectionCache = new MeshSectioner(this);
        sectionCache.setSpatialIndex(getSpatialIndex());
        return sectionCache;
    }

    /**
     * Creates the tracer if absent and reports whether initializing it against the spatial index
     * succeeded.
     */
    boolean initRayTracer() {
        if(getRayTracer() == null) {
        	rayTracer = new MeshRayTracer(this);
        }
        return rayTracer.initialize(getSpatialIndex());
    }

    CellGrid getSpatialIndex() {
    	if (spatialIndex == null) {
        	spatialIndex = new CellGrid(this);
    	}
    	return spatialIndex;
    }

    /**
     * Creates the tracer on first use and re-initializes it with the spatial index on each call,
     * so it never returns null.
     */
    MeshRayTracer getRayTracer() {
    	if (rayTracer == null) {
        	rayTracer = new MeshRayTracer(this);
    	}
    	rayTracer.initialize(getSpatialIndex());
    	
    	return rayTracer;
    }

    @Override
    public boolean intersect(PAN_CtlPoint point, PAN_CtlPoint point1, double d, List ils, ViewContext viewcontext) {
    	MeshRayTracer tracer = getRayTracer();
    	if(tracer == null && !initRayTracer()) {
    		Messages.error("Failed to initialize mesh ray tracing: Mesh " + getMeshId());
    		return false;
    	}
    	// Traversal buffers and ray parameters are cached on the view context, so repeated queries
    	// with the same context reuse them.
    	TraversalBuffers traversalbuffers = (TraversalBuffers)viewcontext.getTraversalBuffers();
    	if(traversalbuffers == null)
    	{
    		traversalbuffers = new TraversalBuffers();
    		viewcontext.setTraversalBuffers(traversalbuffers);
    	}
    	RayParams rayparams = (RayParams)viewcontext.getRayParams();
    	if(rayparams == null)
    	{
    		rayparams = new RayParams();
    		viewcontext.setRayParams(rayparams);
    	}
    	rayparams.set(point, point1, d, viewcontext == null ? false : viewcontext.isBackfaceCulling());
    	// Remembers where this call's hits begin, so earlier entries in ils are not filtered.
    	int i = ils.size();
    	if(!tracer.intersect(rayparams, new ArrayList(), ils, traversalbuffers))
    		return false;
    	if(usesLocalData())
    	{
    		GeometryCursor gd = getDelegate();
    		// Drops the hits the delegate rejects; the index advances only when a hit is kept,
    		// because a removal shifts the list.
    		while(i < ils.size()) 
    		{
    			if(((MeshDelegate)gd).isValidIntersection((Intersection)ils.get(i)))
    				i++;
    			else
    				ils.remove(i);
    		}
    	}
    	return true;
    }

    /**
     * Returns null when the sectioner cannot initialize. A produced section receives a copy of the
     * mesh bounds and, for local data, a refreshed contour.
     */
    @Override
    public final Section section(PAN_CtlPlane plane, SectionOptions sectionoptions) {
        if(!getSectioner().isInitialized())
        {
            Messages.debugMsg("Failed to Initialize mesh sectionning");
            return null;
        }
        Section section = getSectioner().section(plane, sectionoptions);
        if(section != null) {
            ((SectionMesh)section).setBounds(getBoundsCopy(null));
            if(section.usesLocalData())
                ((SectionMesh)section).getContour().update();
        }
        return section;
    }

    public boolean isTriangulated()
    {
        return true;
    }

    @Override
    public boolean isLevelSupported(byte byte0)
    {
        return true;
    }
    
    @Override
    public void setLevel(byte byte0)
    {
    }
    
    @Override
    public final int getRenderPolygonCount()
    {
        return getPolygonCount();
    }

    public final int getTriangleCount()
    {
        return getPolygonCount();
    }

    @Override
    public final int getStreamPolygonCount(DataStream datastream)
    {
        return getPolygonCount();
    }

    public int loadLevel(int i, boolean flag)
    {
        return loadLevelFrom(i, null, flag);
    }
    
    /**
     * Reads nothing and reports the current triangle count.
     */
    public synchronized int loadLevelFrom(int i, DataStream datastream, boolean flag)
    {
        return getPolygonCount();
    }

    public boolean isValidRange(int i, int j, int k)
    {
        return true;
    }

    protected void onChanged()
    {
    }

    public final int getVertexMultiplicity(int i)
    {
        return 1;
    }

    public final int getLevelCount()
    {
        return 1;
    }

    @Override
    public int getEntityCount(int i)
    {
        // Maps type codes to counts: vertices, triangles, normals for TYPE_POLYGON, and edges;
        // unknown codes give -1.
        return i == TYPE_VERTEX ? getVertexCount() : i == TYPE_FACE ? getPolygonCount() : i == TYPE_POLYGON ? getNormalCount() : i == TYPE_EDGE ? getEdgeCount() : -1;
    }

    @Override
    public int indexOfAttribute(Object obj, int i)
    {
        return 0;
    }

    @Override
    public synchronized int getEdgeType(int i)
    {
        return TYPE_EDGE;
    }

    /**
     * Averages the three corners read through getVertexByWire and returns the point that held the
     * first corner.
     */
    @Override
    public synchronized PAN_CtlPoint getPolygonCenter(int i, PAN_CtlPoint pap)
    {
        PAN_CtlPoint vertex1 = getVertexByWire(i, 0, null);
        PAN_CtlPoint vertex2 = getVertexByWire(i, 1, null);
        PAN_CtlPoint vertex3 = getVertexByWire(i, 2, null);
        if(vertex1 == null || vertex2 == null || vertex3 == null)
        {
            return new PAN_CtlPoint();
        } else
        {
            vertex1.x += vertex2.x + vertex3.x;
            vertex1.y += vertex2.y + vertex3.y;
            vertex1.z += vertex2.z + vertex3.z;
            vertex1.x /= 3D;
            vertex1.y /= 3D;
            vertex1.z /= 3D;
            return vertex1;
        }
    }

    @Override
    public synchronized PAN_CtlPoint getPolygonNormal(int i, PAN_CtlPoint pap)
    {
        // The normal of corner 1 stands for the whole triangle.
        return getNormalByWire(i, 1, pap);
    }

    @Override
    public synchronized int getFaceOfPolygon(int i)
    {
        // i is a 0-based triangle index and the result a 1-based face, with 0 meaning past the
        // end. Example: counts 4 and 6 with i 4 skip face 1 (4 < 5) and return 2.
        int j = 0;
        for(int k = 0; k < faceCount; k++)
        {
            int val = getFacePolygonCount(k + 1);
            if(j + val >= i + 1)
                return k + 1;
            j += val;
        }

        return 0;
    }

    int getVertexLimit(int i, boolean flag)
    {
        return getVertexCount();
    }

    final int getNormalMultiplicity(int i)
    {
        return 1;
    }

    int getUsedVertexCount()
    {
        return getVertexCount();
    }

    void reserveVertices(int i)
    {
    }

    final void reservePolygons(int i)
    {
    }

    /**
     * Replaces the normals array with room for i normals and keeps the existing values; the copy
     * throws if i is smaller than the number the current array holds. Example: an i of 5 gives 15
     * doubles.
     */
    final void growNormals(int i)
    {
        double ad[] = new double[3 * i];
        if(getNormals() != null && getNormals().length > 0)
            System.arraycopy(getNormals(), 0, ad, 0, getNormals().length);
        setNormals(ad);
    }

    void reserveWires(int j)
    {
    }

    void reserveFaces(int i)
    {
    }

    final int getNormalCapacity()
    {
        return normalCapacity;
    }

    final void setNormalCapacity(int i)
    {
        normalCapacity = i;
    }

    final int getNormalArraySize()
    {
        double ad[] = getNormals();
        return ad == null ? 0 : (int)(ad.length / 3);
    }

    /**
     * Discards existing normals; i must lie between 0 and getNormalCapacity.
     */
    final void allocateNormals(int i)
    {
        if(i < 0 || i > getNormalCapacity())
            throw new ArrayIndexOutOfBoundsException(i);
        setNormals(new double[3 * i]);
    }

    final int getUsedNormalCount()
    {
        return normalCount;
    }

    final void setNormalCount(int i)
    {
        // The count may not exceed the number of triples the array holds.
        if(i < 0 || i > getNormalArraySize())
        {
            throw new ArrayIndexOutOfBoundsException(i);
        } else
        {
            normalCount = i;
            return;
        }
    }

    /**
     * Local data counts wires; otherwise each triangle contributes three edges.
     */
    final int getEdgeCount()
    {
        return ((usesLocalData()) ? getTotalWireCount() : 3 * getPolygonCount());
    }

    /**
     * Appends after the used normals and returns the new count, which is the added normal's
     * 1-based id. Example: with 2 used, it writes slots 6 to 8 and returns 3. Throws when the
     * array is null or full.
     */
    final int addNormal(PAN_CtlPoint pap)
    {
        int i = getUsedNormalCount();
        if(pap == null)
            throw new IllegalArgumentException("Invalid normal");
        double ad[] = getNormals();
        if(ad == null)
        {
            throw new ArrayIndexOutOfBoundsException(i + 1);
        } else
        {
            int j = 3 * i;
            ad[j++] = pap.coord(0);
            ad[j++] = pap.coord(1);
            ad[j++] = pap.coord(2);
            setNormalCount(++i);
            return i;
        }
    }

    final double[] getNormals()
    {
        return normals;
    }

    private final void setNormals(double ad[])
    {
        normals = ad;
    }

    final boolean computeBounds(int faceIndex, PAN_CtlRange bounds)
    {
        return computeBoundsWith(faceIndex, bounds, null, null);
    }

    /**
     * Fetches the triangle's corners through getPolygon and sets r to the range spanning them; a
     * null r gives false.
     */
    public boolean computeBoundsWith(int faceIndex, PAN_CtlRange r, PAN_CtlPoint avec[], PAN_CtlPoint avec1[])
    {
        if(r == null)
            return false;
        if(avec == null)
            avec = new PAN_CtlPoint[3];
        if(avec1 == null)
            avec1 = new PAN_CtlPoint[3];
        getPolygon(faceIndex, avec, avec1);
        r.setRange(avec[0], avec[0]);
        r.add(avec[1]);
        r.add(avec[2]);
        return true;
    }

    /**
     * Half the length of the cross product of two edge vectors, computed in scratch slots 0 to 2.
     * Example: corners (0,0,0), (2,0,0) and (0,2,0) give 4 / 2 = 2.
     */
    public final double getPolygonArea(int i)
    {
        PAN_CtlPoint pap = readVertex(getPolygonVertexIndex(i, 0), controlPoints[0]);
        return readVertex(getPolygonVertexIndex(i, 1), controlPoints[1]).offset(pap).cross(readVertex(getPolygonVertexIndex(i, 2), controlPoints[2]).offset(pap)).norm() / 2D;
    }

    protected ProgressiveReader createReader(ConvertedInputStream convertedinputstream)
        throws ReadException
    {
        return null;
    }

    protected void readExtra(ConvertedInputStream convertedinputstream)
        throws ReadException
    {
    }

    /**
     * Zeroes the counts and drops the coordinate, normal, triangle-index and face arrays.
     */
    protected void reset()
    {
        vertexCount = 0;
        vertexCapacity = 0;
        coords = null;
        normalCount = 0;
        normalCapacity = 0;
        normals = null;
        faceCount = 0;
        triangleIndices = null;
        faces = (int[][])null;
        totalWireVertices = 0;
        pointCount = 0;
        cachedTotal = 0;
    }

    @Override
    public MeshInfo createInfo(Map map)
    {
        return null;
    }

    public int getTotalWireVertices()
    {
        return totalWireVertices;
    }

    @Override
    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Records the change time returned by getTimestamp; read calls it before parsing.
     */
    protected void touch()
    {
        timestamp = System.currentTimeMillis();
    }

    @Override
    public final boolean usesLocalData()
    {
        return useLocalData;
    }

    final void setLocked(boolean flag)
    {
    }

    @Override
    public boolean isUnallocated()
    {
        // Unallocated means a vertex capacity of zero, which reset and an empty read both produce.
        return getVertexCapacity() == 0;
    }

    final void touchVertex(int i)
        throws ArrayIndexOutOfBoundsException
    {
        // Accepts 0 through the vertex count inclusive and updates the timestamp; anything else
        // throws.
        if(i < 0 || i > getAllocatedVertexCount())
        {
            throw new ArrayIndexOutOfBoundsException(i);
        } else
        {
            touch();
            return;
        }
    }

    @Override
    public final PAN_CtlRange getBoundsCopy(PAN_CtlRange bounds)
    {
        // Fills the given range, or a new one, with the mesh bounds; returns null only if no
        // bounds are set.
        if(this.bounds == null)
            return null;
        if(bounds == null)
        {
            bounds = new PAN_CtlRange(this.bounds);
        } else
        {
            bounds.setRange(this.bounds);
        }
        return bounds;
    }

    final void setBounds(PAN_CtlRange bounds)
    {
        this.bounds = bounds;
    }

    @Override
    public void setDirty(boolean flag)
    {
    }

    protected ProgressiveReader getReader()
    {
        return null;
    }

    final int getVertexCapacity()
    {
        return vertexCapacity;
    }

    final void setVertexCapacity(int i)
    {
        vertexCapacity = i;
    }

    final int getAllocatedVertexCount()
    {
        return vertexCount;
    }

    final void checkVertexCapacity(int i)
        throws ArrayIndexOutOfBoundsException
    {
        if(i < 0 || i > getVertexCapacity())
            throw new ArrayIndexOutOfBoundsException(i);
        else
            return;
    }

    /**
     * Equal meshes share vertex count, face count and bounds. Stream meshes then compare stored
     * coordinates double by double, face byte sizes and face colors; in-memory ones compare their
     * coordinate arrays and face records. Any exception is logged and treated as unequal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if(!(obj instanceof WireMesh))
            return false;
        WireMesh that = (WireMesh)obj;
        try
        {
            if(vertexCount != that.vertexCount)
                return false;
            if(faceCount != that.faceCount)
                return false;
            if(!bounds.equals(that.bounds))
                return false;
            DataReader thisDataReader = getDataReader();
            DataReader thatDataReader = that.getDataReader();
            if(thisDataReader != null && thatDataReader != null)
            {
                thisDataReader.seek(dataOffset);
                thatDataReader.seek(that.dataOffset);
                for(int i = 0; i < vertexCount; i++)
                    if(thisDataReader.readDouble() != thatDataReader.readDouble())
                        return false;

                if(!Arrays.equals(faceSizes, that.faceSizes))
                    return false;
                for(int i = 0; i < faceCount; i++)
                    if(getFaceColor(i) != that.getFaceColor(i))
                        return false;

                return true;
            }
            if(!Arrays.equals(coords, that.coords))
                return false;
            for(int i = 0; i < faceCount; i++)
                if(!Arrays.equals(faces[i], that.faces[i]))
                    return false;

            return true;
        }
        catch(Exception exception)
        {
            Messages.error("Failed to compare mesh ", exception);
            return false;
        }
    }

    boolean isOnBoundary(int vertexIndex)
    {
        if(!usesLocalData())
            return true;
        // vertexIndex is 0-based and wire ids are 1-based, hence the + 1. A vertex is on the
        // boundary when it starts or ends any wire, and without local data every vertex counts.
        int vertexId = vertexIndex + 1;
        for(int f = 0; f < getFaceCount(); f++)
        {
            int wireCount = getWireCount(f);
            for(int w = 0; w < wireCount; w++)
            {
                int ids[] = getWireVertices(f, wireCount, w);
                if(ids != null && (ids[0] == vertexId || ids[ids.length - 1] == vertexId))
                    return true;
            }
        }

        return false;
    }

	@Override
	public synchronized double getEdgeParameter(int arg1) {
		return 0.0;
	}

	@Override
	public int mapIndex(int n, int flag) {
		return flag;
	}

    public int getCellCount()
    {
        return getSpatialIndex().count();
    }

    public int[] getCellIndices(int i)
    {
        return getSpatialIndex().indicesOf(i);
    }

    public PAN_CtlRange getCellBounds(int i, PAN_CtlRange pr)
    {
        return getSpatialIndex().boundsOf(i, pr);
    }

    public double[] getTransformedBounds(PAN_CtlRange r, HMatrix hm)
    {
        return getSpatialIndex().transformedBounds(r, hm);
    }

    public double getMeshDistance(WireMesh wire, HMatrix hm, double d, double d1, Collection collection)
    {
        return getSpatialIndex().intersectMesh(wire, hm, d, d1, collection);
    }

    public Object getLock()
    {
        // Uses the data source's lock object when there is a source, otherwise the mesh itself.
        DataSource datasource = dataSource;
        return datasource != null ? datasource.lock() : this;
    }

    DataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * Created lazily, and only when a data source exists and local data is in use; it reads stored
     * values as little-endian.
     */
    DataReader getDataReader()
    {
        DataSource datasource = getDataSource();
        if(dataReader == null && datasource != null && usesLocalData())
        {
            dataReader = new DataReader(datasource, "Mesh Data", 1024);
            dataReader.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        }
        return dataReader;
    }

    // position of the wire size table of a face
    private int getFaceDataOffset(int faceIndex) throws IOException
    {
        if(getDataReader() != null) {
        	if(faceOffsets[faceIndex] >= 0) {
            	synchronized (getLock()) {
		        	int triangulatedSize = getFaceTriangulatedSize(faceIndex);
		            // The wire size table follows the seven header ints and the triangulated code
		            // section. Example: a triangulated size of 4 puts it 44 bytes into the record.
		            return faceOffsets[faceIndex] + ((7 + triangulatedSize) * 4);
            	}
            }
            // -1 stands for an absent face or a mesh without a reader.
            return -1;
        }
        return -1;
    }

    /**
     * End of the last face record, cached after the first call; 0 when no data has been placed.
     */
    int getDataEnd()
    {
        if(cachedDataEnd == -1)
            if(dataOffset == -1)
                cachedDataEnd = 0;
            else
                cachedDataEnd = faceOffsets[faceOffsets.length - 1] + faceSizes[faceSizes.length - 1];
        return cachedDataEnd;
    }

    /**
     * Records the offset and, if the mesh data has not been placed yet, places it at the cached
     * data end plus that offset.
     */
    void setExtraOffset(int i)
    {
        extraOffset = i;
        if(dataOffset == -1)
            dataOffset = cachedDataEnd + i;
    }

    /**
     * Immutable key ordered by weight1, then weight2, then key1, then key2.
     */
    public static final class SortKey
        implements Comparable
    {

        public final int getKey1()
        {
            return key1;
        }

        public final int getKey2()
        {
            return key2;
        }

        public final double getWeight1()
        {
            return weight1;
        }

        public final double getWeight2()
        {
            return weight2;
        }

        /**
         * Example: with equal weights and keys (3, 1) against (3, 4), the comparison falls to key2
         * as 1 - 4 = -3, so the first key sorts earlier.
         */
        public final int compareKeys(SortKey sortkey)
        {
            double d = getWeight1() - sortkey.getWeight1();
            if(d != 0.0D)
                return d < 0.0D ? -1 : 1;
            d = getWeight2() - sortkey.getWeight2();
            if(d != 0.0D)
                return d < 0.0D ? -1 : 1;
            int i = key1 - sortkey.key1;
            if(i != 0)
                return i;
            else
                return key2 - sortkey.key2;
        }

        @Override
        public int compareTo(Object obj)
        {
            // Casts the argument, so comparing with anything other than a SortKey throws
            // ClassCastException.
            return compareKeys((SortKey)obj);
        }

        final int key1;
        final int key2;
        final double weight1;
        final double weight2;

        SortKey(int i, int j, double d, double d1)
        {
            key1 = i;
            key2 = j;
            weight1 = d;
            weight2 = d1;
        }
    }

    static final WireMesh.SortKey newSortKey(int i, int j, double d, double d1)
    {
        return new WireMesh.SortKey(i, j, d, d1);
    }
}
