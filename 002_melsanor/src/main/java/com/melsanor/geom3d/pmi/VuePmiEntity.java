package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeometryCursor;
import com.melsanor.geom3d.GeometryInfo;
import com.melsanor.geom3d.Geometry2;
import com.melsanor.geom3d.PrimitiveFilter;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.geom3d.ViewContext;
import com.melsanor.geom3d.mesh.MeshTable;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntSuccession;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class implements the GeometryCursor and Geometry2 interface to manage annotation elements.<br>
 * @see GeometryCursor
 * @see Geometry2
 */
class VuePmiEntity implements Geometry2, GeometryCursor
{
	/**
	* The 'id' of this object.
	*/
  	private int entityId = 0;
   	/**
   	* Whether the geometry is loaded.
   	*/
	private boolean loaded = false;
	/**
	* The number of primitives read from the geometry data.
	*/
	private int primitiveCount = 0;
	/**
   	* The input stream containing VUE-PMI geometry data.
   	*/
	ConvertedInputStream geometryStream = null;
	/**
   	* The current primitive on which we perform tessellation operations.
   	* @see #a(com.melsanor.geom3d.Tesselator)
   	*/
	private Primitive currentPrimitive = null;
	/**
	* Estimate of the total number of primitives and component primitives in the 
	* VuePmiEntity.
	*/
	private int dataSize = 0;
	/**
   	* The range of this object for the cached view.
   	*/
	private PAN_CtlRange sceneRange = null;
	/**
   	* The range of the selection.<br>
   	* (Note: This value is initially <b>null</b>).
   	*/
  	private PAN_CtlRange selectionRange = null;
  	/**
     * The full range of this object.
     */
    private PAN_CtlRange fullRange = null;
    /**
     * Indicates wheter we should use the full range.
     */
    private boolean useFullRange = true;
	/**
   	* The view number whose dimensions are cached.
   	*/
  	private int cachedViewKey = -1;
  	/**
  	* A cache of primitives that have been read from the file.
  	*/
  	private IntHashtable primitiveCache = null;
  	/**
  	* The origin point read from the data stream.
  	* The point is only valid if the geometry is loaded, {@link #o()}.
  	*/
  	private PAN_CtlPoint originPoint = null;
  	/**
  	* The corner point read from the data stream, if present.
  	* The point is only valid if the geometry is loaded, {@link #o()}.
  	*/
  	private PAN_CtlPoint cornerPoint = null;
    /**
    * The extent point read from the data stream, if present.
    * The point is only valid if the geometry is loaded, {@link #o()}.
    */
    private PAN_CtlPoint extentPoint = null;
    	/**
   	 * Contains the mesh information.
   	 */
  	private MeshTable meshTable = null;
  	/**
  	* A table of outline definitions from which LinkedPrimitive objects can read outlines.
  	*/
  	private IntHashtable outlineTable = null;
  	/**
  	* The position in the geometry stream of the primitive at each index.  Resetting the
  	* geometry stream and skipping this number of bytes positions it at the
  	* beginning of that primitive.
  	*/
  	private long[] primitiveOffsets = null;
  	/**
   	* Whether we should recompute the geometry's natural size.
   	*/
	private boolean needsRecompute = true;
	/**
	* Indicates whether the geometry's bounding box is inside the viewing volume.
	*/
	private boolean insideFlag = false;
	/**
	* Indicates whether the geometry's bounding box is sort of inside the viewing volume.
	*/
	private boolean boundaryFlag = false;
	/**
	* Indicates whether the geometry's bounding box is outside the viewing volume.
	*/
	private boolean outsideFlag = false;
	/**
    * The root index.
    */
	private static final int ROOT_INDEX = 0;
	/**
	* Holds the color of the pmi set.
	*/
	private Color color = null;
	/**
	* The time when this object was last set from the data stream
	*/
	private long timestamp;
	/**
	* Default enumeration when no data to use.
	*/
	private static Enumeration EMPTY_ENUMERATION = new Enumeration()
	{
		public boolean hasMoreElements()
		{
			return false;
		}
		public Object nextElement() throws NoSuchElementException
		{
			throw new NoSuchElementException("Out of enumeration scoop");
		}
	};
    /**
     * The default order of the primitive types to enumerate.
     */
    private static final int[] DEFAULT_ORDER = { 2, 1, 4, 3 };
    /**
     * Indicates whether the orientation is reversed.
     */
    private boolean reversed = false;


	/**
	 * Constructor 
	 */
	public VuePmiEntity(int id, IntHashtable table)
	{
		entityId = id;
		outlineTable = table;
		resetTimestamp();
	}


	/**
	 * Returns the 'id' of this VuePmiEntity
	 */
	public int b()
	{
		return entityId;
	}


  	/** 
  	* Dimension of the geometry.  For PMIPolylines this is 2.
  	*/
  	public int c()
  	{
		return 2;
  	}


	/**
	 * Removes geometry data from VuePmiEntity without disposing of the 'id'.  Resets
	 * the ctlRange objects, the primitive count, and other member variables.
	 */
	public void d()
	{
		loaded = false;
		useFullRange = true;
		sceneRange = null;
		selectionRange = null;
		fullRange = null;
		dataSize = 0;
		primitiveCount = 0;
		originPoint = null;
		currentPrimitive = null;
		cornerPoint = null;
		extentPoint = null;
		primitiveCache = null;
		insideFlag = false;
		boundaryFlag = false;
		outsideFlag = false;
	}


	/** 
	 * Returns another interface to move over the data
	 */
	public GeometryCursor g()
	{
		return this;
	}


	/** 
	 * Returns the GeometryInfo at the current GeometryCursor position
	 */
	public GeometryInfo h()
	{
		return null;
	}


	/** 
	 * Retrieves the Object (normally a Point) of the geometry pointed by the position
	 */
	public Object b(int i)
	{		
		return (meshTable != null)?
			meshTable.a(i):
			null;
	}


	/** 
	 * Retrieves the index of the geometry pointed by the object
	 * Returns 0 if object not found
	 */
	public int a(Object p, int pos)
	{
		if (p == null)
		{
			return 0;
		}
		MeshTable table = meshTable;
		Primitive prims = currentPrimitive;
		// Without a mesh table or a current primitive, 0 is returned, the same value as not found.
		if (table == null || prims == null)
		{
			return 0;
		}
		return table.b(p, prims.o());
	}


	/** 
	 * Analoguous to getPtr(int)
	 * Returns null if object not found
	 */
	public Object b(Object dummy, int pos)
	{
		int i = a(dummy, pos);
		// Index 0 means not found, so it is never looked up in the mesh table.
		return (i == 0)?
			null:
			b(i);
	}


	/** 
	 * Returns the number of IS  (could be 0 in 0-D)
	 */
	public int j()
	{
		return 0;
	}


	/**
 	* Returns true if the natural size of this VuePmiEntity needs to be recomputed.
 	*/
  	public boolean k()
  	{
		return needsRecompute;
  	}


	/**
	 * Returns the size of the geometry before rendering.<br>
	 * The range passed in is filled and returned if it is not null.
	 */
	public PAN_CtlRange a(PAN_CtlRange dims)
	{
		if (o())
		{
			return computeRange(dims, 0, null, false);
		}
		return null;
	}


	/**
	* Returns the origin point read from the data stream.
	*/
	public PAN_CtlPoint r()
	{
		return originPoint;
	}


	/**
	* Returns the corner point read from the data stream.
	*/
	public PAN_CtlPoint s()
	{
		return cornerPoint;
	}


	/**
	* Returns the extent point read from the data stream.
	*/
	public PAN_CtlPoint t()
	{
		return extentPoint;
	}


	/**
	 * Tessellates the current primitive with the given Tesselator.
	 * @see com.melsanor.geom3d.Tesselator
	 */
	public void a(Tesselator tesselate)
	{
		// There is no null check; a primitive must have been enumerated first.
		currentPrimitive.a(tesselate);
	}


	/**
	* The dimension of the sub-geometry in the set pointed by the iterator position.
	* @param subIS the same value you pass to {@link #a(int)}
	*/
	public int c(int subIS)
	{
		return currentPrimitive.b(subIS);
	}


	/**
		* how many primitives do we have?
	*/
	public int getPrimitiveCount()
	{
		return (currentPrimitive == null)?
			0:
			currentPrimitive.c();
	}


	/**
	* The ZERO-dimension IS (a Succession) extracted from the iterator.
    *
    * @return a succession of all points, untranslated.
	*/
	public IntSuccession q()
	{
		return Util.succession(ROOT_INDEX, getPrimitiveCount());
	}


	/**
		* how many objects in overall geometry, including subordinates?
	*/
	public int g_()
	{
		return dataSize;
	}


	/**
	* The dimension of the iterator position.
	*/
	private int getCurrentDimension()
	{
		return (currentPrimitive == null)?
			0:
			currentPrimitive.b();
	}


	/**
	* The 1-dimensional sub-geometry IS (a Succession) extracted from the iterator. 
	*/
	public IntSuccession f()
	{
		return Util.succession(ROOT_INDEX, getCurrentDimension());
	}


	/** 
	* Whether we do support sub IS in 1-D
	*/
	public final boolean m()
	{
		return true;
	}


	/**
	* Copies the origin point of the current primitive
	* into the point supplied, and returns it.  If no point was provided,
	* a new PAN_CtlPoint is created.
	* @param pt the point to fill with the origin point
	* @return the origin point
	*/
	private PAN_CtlPoint fetchOriginPoint(PAN_CtlPoint pt)
	{
		if (pt == null)
		{
			pt = new PAN_CtlPoint();
		}
		return currentPrimitive.a(pt);
	}


	/**
	* Copies the corner point of the current primitive
	* into the point supplied, and returns it.  If no point was provided,
	* a new PAN_CtlPoint is created.
	* @param pt the point to fill with the corner point
	* @return the corner point
	*/
	private PAN_CtlPoint fetchCornerPoint(PAN_CtlPoint pt)
	{
		if (pt == null)
		{
			pt = new PAN_CtlPoint();
		}
		return currentPrimitive.b(pt);
	}


	/**
	* Copies the extent point of the current primitive
	* into the point supplied, and returns it.  If no point was provided,
	* a new PAN_CtlPoint is created.
	* @param pt the point to fill with the extent point
	* @return the extent point
	*/
	private PAN_CtlPoint fetchExtentPoint(PAN_CtlPoint pt)
	{
		if (pt == null)
		{
			pt = new PAN_CtlPoint();
		}
		return currentPrimitive.c(pt);
	}


	/** 
	* Gets the SubIS given an ISIndex from an iterator position
	* Owning object owns the outcoming Succession.
	* @param isValue a IntSuccession extracted earlier
	*/
	public IntSuccession a(int isValue)
	{
		return currentPrimitive.a(isValue);
	}


	/**
	* Copy the coordinates of the sub-geometry IS at index isValue into the point provided.
	* @param isValue a IS value from the Succession returned by a(int)
	* @param pt the point to use to return the coordinates
	* @return the point provided
	* @see #a(int)
	*/
	public PAN_CtlPoint a(int isValue, PAN_CtlPoint pt)
	{
		if (pt == null)
		{
			pt = new PAN_CtlPoint();
		}
		currentPrimitive.a(isValue, pt);
		return pt;
	}


	/**
	 * Unpacks the geometry and fills private member variables.
	 * <p>Also initializes the natural sizes of this object.
	 */
	public boolean a_(ConvertedInputStream inStream)
	{
		selectionRange = null;
		sceneRange = null;
		fullRange = null;
		useFullRange = true;
		primitiveCache = null;
		dataSize = 0;
		needsRecompute = false;
		PrimitiveFactory pf = null;
		try
	 	{
			// Read outlines
			for (int j = 0, jmax = inStream.readInt(); j < jmax; ++j)
			{
	  			int fontCode = inStream.readInt();
				for (int k=0, kmax=inStream.readInt(); k<kmax; ++k)
				{
					char ch = inStream.readChar();
					int chSize = inStream.readInt();
					CharOutline outline = new CharOutline(ch, fontCode);
	  				if (!outline.a(inStream, chSize))
	 					{
						Messages.error("Could not read the outline "
										+	"announced by the server for char '"
										+ ch + "'");
						return false;
	 					}
					// The outline table may be shared with other entities, so the first outline
					// received for a key wins and duplicates are ignored.
					if (outlineTable.a(outline.j()) == null)
	 					{
						outlineTable.a(outline.j(), outline);
	 					}
					else
	 					{
						Messages.debugMsg("VCET sent us an outline "
										  + "we had already received !");
	 					}
				}
			}
			// load geometry
			int primCount = inStream.readInt();
			int toRead = inStream.readInt();
			if (primCount == 0)
	 		{
				Messages.debugMsg("No primitives, blank geometry");
	 		}
			else
	 		{
				Messages.debugMsg("Going to load "
								  + primCount +
								  " primitives of size " + toRead);
	 		}
			// Color
			int winColor = inStream.readInt();
			// -1 means no color was sent, so the previous color is kept.
			if (winColor != -1)
	 		{
				color = new Color(Util.winToJRGB(winColor));
	 		}
			originPoint = inStream.readPoint(originPoint);
			// The corner and extent points are present only when the flag is 1; otherwise they
			// keep their previous values.
			boolean isRect = (inStream.readInt() == 1);
			if (isRect)
			{
				cornerPoint = inStream.readPoint(cornerPoint);
				extentPoint = inStream.readPoint(extentPoint);
			}
			// skip the line type data
			int nLineType = inStream.readInt();
			for (int i = 0; i < nLineType; ++i)
			{
				int lineTypes = inStream.readInt();
				for (int j = 0; j < lineTypes; ++j)
				{
					inStream.readInt();
				}
				inStream.readInt();
				inStream.readPoint();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readByte();
				inStream.readByte();
				inStream.readBoolean();
				inStream.readPoint();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readDouble();
				inStream.readInt();
			}
			// skip the remaining unused data
			inStream.readInt();
			inStream.readInt();
			inStream.readDouble();
			inStream.readInt();
			inStream.readPoint();
			inStream.readByte();
			inStream.readByte();
			int nInLineList = inStream.readInt();
			for (int i = 0; i < nInLineList; ++i)
			{
				inStream.readInt();
			}
			inStream.readInt();
			// The geometry block is copied into memory so the stream can be reset and re-read any
			// number of times. The mesh table is read after it from the original stream, so this
			// read must stay in order.
			byte[] bytes = readBlock(inStream, toRead);
			ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
			geometryStream = new ConvertedInputStream(buffer, inStream.isConverted());
			primitiveCount = 0;
			if (primCount > 0)
			{
				pf = new PrimitiveFactory();
				loadPrimitives(primCount, pf);
			}
	  		// read in Mesh Info
	  		int meshTableSize = inStream.readInt();
	  		if (meshTableSize > 0)
	  		{
	  			meshTable = new MeshTable(meshTableSize);
	  			meshTable.a(inStream);
	  		}
	 	}
		catch (IOException exc)
	 	{
			Messages.error("Error reading in PMI Entity ", exc);
			// On failure, loaded stays false and the fields reset at the top stay cleared.
			// Outlines already added to the shared table are kept.
			return false;
	 	}
		loaded = true;
		// Initialize the bounding box
		if (pf != null)
		{
			PAN_CtlRange range = computeRange(null, 0, pf, false);
			if (useFullRange)
			{
				fullRange = range;
			}
			else
			{
				sceneRange = range;
			}
		}
		resetTimestamp();
		return loaded;
	}


	/**
	 * Reads the given number of bytes from the stream in chunks, so that
	 * memory grows only with the data actually received.
	 */
	private static byte[] readBlock(ConvertedInputStream in, int size) throws IOException
	{
		// A negative size from the stream is rejected here. A size of 0 yields an empty array.
		if (size < 0)
		{
			throw new IOException("Invalid geometry data size: " + size);
		}
		// Memory grows with the bytes actually received rather than with the announced size. For
		// size 20000 the reads are 8192, 8192, then 3616 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[Math.min(size, 8192)];
		int remaining = size;
		while (remaining > 0)
		{
			if (remaining < chunk.length)
			{
				chunk = new byte[remaining];
			}
			// readFully fails on a truncated stream instead of returning short data.
			in.readFully(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}


	/** 
	* Whether the geometry is loaded.
	*/
	public boolean o()
	{
		// Both are required, so an entity whose load failed part-way counts as not loaded.
		return loaded && geometryStream != null;
	}


	/** 
	 * Returns true if the VuePmiEntity has no primitives and thus no geometry.
	 */
	public boolean i()
	{
		// Empty means no counted data objects, which is not the same test as l(), which checks
		// primitiveCount.
		return (g_() == 0);
	}


	/** 
	* Is the object empty?
	*/
	public boolean l()
	{
		return primitiveCount<=0;
	}


	/**
	 * Runs a hit test between the two points over all primitives,
	 * reporting the hits into the list provided.
	 */
	public synchronized boolean a(
	  PAN_CtlPoint p1,
	  PAN_CtlPoint p2,
	  double tolerance,
	  List hits,
	  ViewContext viewContext)
	{
		if (!o())
		{ 
			return false;
		}
		int i = 0;
		int sid = 0;
		PrimitiveFactory factory = viewContext.i();
		Enumeration e = a(factory, null);
		HitTester tester = new HitTester(b(), p1, p2, tolerance, 
										 hits, this, viewContext, e);
		while (e.hasMoreElements())
		{
			Primitive prim = (Primitive) e.nextElement();
			if (prim==null)
			{
				continue;
			}
			tester.a(i++);
			tester.b(sid);
			prim.a(tester);
			if (tester.f())
			{
			}
			sid += 2;
		}
		return true;
	}


	/** 
	* Get the length of the sub-geometry pointed by the iterator.
	* Returns 0 if the sub-geometry is not found.
	*/
	public synchronized double d(int subIS)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim != null)
		{
			return prim.f();
		}
		return 0.0;
	}


	/**
	 * Fills the given point p with the origin point of the primitive at subIS.
	 * If p is null, a new point is created.
	 * The result is NULL if the primitive is not found.
	 */
	public PAN_CtlPoint b(int subIS, PAN_CtlPoint p)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim == null)
		{ 
			return null;
		}
		if (p == null)
		{
			p = new PAN_CtlPoint();
		}
		return prim.a(p);
	}
	
	
	/**
	 * Fills the given point p with the corner point of the primitive at subIS.
	 * If p is null, a new point is created.
	 * The result is NULL if the primitive is not found.
	 */
	public PAN_CtlPoint c(int subIS, PAN_CtlPoint p)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim == null)
		{ 
			return null;
		}
		if (p == null)
		{
			p = new PAN_CtlPoint();
		}
		return prim.b(p);
	}

	
	/** 
	* Get the primitive type of the sub-geometry pointed by the iterator
	*/
	public int j(int subIS)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim != null)
		{
			// map the primitive type to the geometry primitive id
			switch (prim.h())
			{
			  case 1:
                return 2;
			  case 2:
			  	return 3;
			}
		}
		return 0;
	}


	/** 
	 * Get the arc information of the sub-geometry pointed by the iterator
	 * Returns null if that sub-geometry is not an arc
	 */
	public VueArcInfo k(int subIS)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim == null)
		{
			return null;
		}
		else if (prim.h() == 2)
		{
			return ((VueArcInfo) prim);
		}
		return null;
	}


	/**
	* Method to get the center of a sub-geometry arc.  Returns null if the sub-geometry
	* is not found.
	*/
	public PAN_CtlPoint d(int subIS, PAN_CtlPoint p)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim != null)
		{
			if (p == null)
			{
				p = new PAN_CtlPoint();
			}
			return prim.c(p);
		}
		return null;
	}


	/**
	* Method to get the start point of a sub-geometry arc.  Returns null if the sub-geometry
	* is not found.
	*/
	public PAN_CtlPoint e(int subIS, PAN_CtlPoint p)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim != null)
		{
			if (p == null)
			{
				p = new PAN_CtlPoint();
			}
			return prim.d(p);
		}
		return null;
	}


	/**
	* Method to get the end point of a sub-geometry arc.  Returns null if the sub-geometry
	* is not found.
	*/
	public PAN_CtlPoint f(int subIS, PAN_CtlPoint p)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim != null)
		{
			if (p == null)
			{
				p = new PAN_CtlPoint();
			}
			return prim.e(p);
		}
		return null;
	}


	/**
	* Method to get the radius of a sub-geometry arc.  Returns null if the sub-geometry
	* is not found.
	*/
	public PAN_CtlPoint g(int subIS, PAN_CtlPoint p)
	{
		Primitive prim = getPrimitive(subIS, null);
		if (prim != null)
		{
			if (p == null)
			{
				p = new PAN_CtlPoint();
			}
			return prim.f(p);
		}
		return null;
	}


	/** 
	* Get the number of compound sub-geometries in the set pointed by the iterator
	* 0 means that this is a simple sub-geometry (default).
	*/
	public int h(int subIS)
	{
		return 0; // sub-geometries can't be compound.
	}


	/** 
	* Retrieve the internal set of a compound sub-geometry
	* @param subIS a IntSuccession extracted earlier
	* @returns null if non-compound geometry
	*/
	public IntSuccession i(int subIS)
	{
		return null; // sub-geometries can't be compound.
	}


	public int c(int i, int i1)
	{
		return 0;
	}


	public IntSuccession d(int i, int i1)
	{
		return null;
	}


	public int e(int i, int i1)
	{
		return 0;
	}


	/**
	* TRUE if we should ignore children of the given list primitive.
	* Returns false because sub-geometries can't be compound.
	* @param isPointIndex the position indexing the list to look into
	*/
	public boolean l(int isPointIndex)
	{
		return false; // sub-geometries can't be compound.
	}


	/**
	* TRUE if the given list primitive is closed.
	* Returns false because sub-geometries can't be compound.
	* @param isPointIndex the position indexing the list to look into
	*/
	public boolean m(int isPointIndex)
	{
		return false; // sub-geometries can't be compound.
	}


	/**
	* Point index to use for the origin of the list primitive.
	* Returns -1 because sub-geometries can't be compound.
	* @param subIS the position indexing the list to look into
	*/
	public int n(int subIS)
	{
		return -1; // sub-geometries can't be compound.
	}


	/**
	* Returns null for VuePmiEntity.
	* @param isPointIndex the position indexing the list to look into
	* @param child the object to use to return values (if non-null)
	*/
	public PAN_CtlPoint h(int isPointIndex, PAN_CtlPoint child)
  	{
          return null;
  	}


	/**
	* Returns null for VuePmiEntity.
	* @param isPointIndex the position indexing the list to look into
	* @param child the child to find the next smallest child for
	*/
  	public PAN_CtlPoint i(int isPointIndex, PAN_CtlPoint child)
  	{
          return null;
  	}


	/**
	* How many child positions are directly under the one specified in the GeometryCursor?
	* Returns -1 for VuePmiEntity.
	* @param isPointIndex the position
	*/
	public int o(int isPointIndex)
	{
		return -1;
	}


	/**
	 * @returns an enumeration over the primitives in this VuePmiEntity.
	 */
	public Enumeration a(PrimitiveFactory pf,
						 PrimitiveFilter filter)
	{
		if (!o())
		{
			Messages.error("Getting the VuePMI "
						   + "primitive enumeration when geometry isn't loaded");
			return null;
		}
		try
	 	{
			// The enumeration reads sequentially from the beginning, so the stream must be rewound
			// first. A reset failure is only logged, and the enumeration is returned anyway.
			geometryStream.reset();
		}
		catch (IOException exc)
	 	{
			Messages.error("Error enumerating in PMI Entity ", exc);
		}
		return new PrimitiveEnumeration(pf, primitiveCount, filter);
	}


	/**
	* Looks up the object provided in the Mesh Table.
	* @param p the object to locate in the Mesh table
	* @return the object found, if any
	*/
	public Object c(Object p, int ISindex)
	{
		return (meshTable == null)?
			null:
			meshTable.a(p, ISindex);
	}


	/**
	* Calculate the size of the geometry for the view context given.<p>
	* The range passed in is filled and returned if it is not null.
	* @param dims the range to use to return the box
	* @param viewContext the viewContext to calculate the figure for
	* @param selectedRange to calculate for the selection, or the scene
	* @return the range of the geometry
	*/
	public PAN_CtlRange a(PAN_CtlRange dims,
						  ViewContext viewContext,
						  boolean selectedRange)
	{
		if (o())
		{
			return computeRange(dims,
							    viewContext.a(),
							    viewContext.i(),
							    selectedRange);
		}
		return null;
	}


	/**
	* Method to check whether the object is completely inside the viewing volume.
	*/
	public boolean a(ViewContext viewContext)
	{
		refreshRange(viewContext);
		return insideFlag;
	}


	/**
	* Method to check whether the object is sort of inside the viewing volume
	* (includes noticeably inside, and on the boundary).
	*/
	public boolean b(ViewContext viewContext)
	{
		refreshRange(viewContext);
		return boundaryFlag;
	}


	/**
	* Method to check whether the object is completely outside the viewing volume.
	*/
	public boolean c(ViewContext viewContext)
	{
		refreshRange(viewContext);
		return outsideFlag;
	}


	/**
	* Recomputes the range of the geometry if the view has changed.
	* @param viewContext the viewContext to calculate the figure for.
	*/
	private void refreshRange(ViewContext viewContext)
	{
		int viewKey = viewContext.a();
		if (cachedViewKey != viewKey)
		{
			// The result is discarded; this call is made only for the inside, boundary and outside
			// flags it refreshes.
			computeRange(sceneRange,
					   viewKey,
					   viewContext.i(),
					   false);
			cachedViewKey = viewKey;
		}
	}


	/**
	* Method to compute the range of the set of primitives, using the factory given
	* as an argument to build the primitives.  Without a factory, only the
	* cached range is returned.
	* @param dims the range to use to return the bounding box
	* @param viewKey the key of the view for which we're computing the bounding box
	* @param pf the primitive factory to use.
	* @return the range of the geometry
	*/
	private PAN_CtlRange computeRange(PAN_CtlRange dims,
									  int viewKey,
									  PrimitiveFactory pf,
									  boolean selectedRange)
	{
		boolean sizeent = false;
		if (pf != null)
		{
			// The geometry is walked only when the relevant cached range is missing, or the scene
			// range belongs to another view. Without a factory the cached range is always
			// returned, possibly null.
			if (useFullRange)
			{
				sizeent = (fullRange == null);
			}
			else
			{
				sizeent = (selectedRange)?
					   (selectionRange == null):
					   (sceneRange == null || cachedViewKey != viewKey);
			}
		}
		if (sizeent)
		{
			Enumeration e = a(pf, null);
			RangeAccumulator acc =
				new RangeAccumulator(e, this, true,
									 viewKey, fullRange, selectedRange);
			while (e.hasMoreElements())
			{
				Primitive prim = (Primitive) e.nextElement();
				prim.a(acc);
			}
			insideFlag = acc.g();
			boundaryFlag = acc.h();
			outsideFlag = acc.i();
			if (acc.f())
			{
				needsRecompute = true;
			}
			// The full range is always updated; only one of the selection or scene ranges is
			// updated, depending on selectedRange.
			fullRange = acc.a(fullRange);
			if (selectedRange)
			{
				selectionRange = acc.b(selectionRange);
			}
			else
			{
				sceneRange = acc.b(sceneRange);
			}
			// Setting the view key here is what lets refreshRange skip recomputation for the same
			// view.
			cachedViewKey = viewKey;
		}
		if (useFullRange)
		{
			return copyRange(fullRange, dims);
		}
		else
		{
			return (selectedRange)?
					copyRange(selectionRange, dims):
					copyRange(sceneRange, dims);
		}
	}


	/**
	* Method to copy the range provided into the range
	* designated as "range"
	* @param src the PAN_CtlRange to copy into range
	* @param range the range to fill with src's values
	* @return the range argument, or null if none is selected
	*/
	private PAN_CtlRange copyRange(PAN_CtlRange src, PAN_CtlRange range)
	{
		if (src == null)
		{
			return null;
		}
		if (range == null)
		{
			return new PAN_CtlRange(src);
		}
		range.setRange(src);
		return range;
	}


	/**
	 * @param pi a primitive index.
	 * @param pf the primitivefactory to use, or null to use a local one.
	 * @returns the primitive with the specified index, or null.
	 */
	private Primitive getPrimitive(int pi, PrimitiveFactory pf)
	{
		Primitive prim = null;
		if (pf == null)
		{
			// use a local copy
			pf = new PrimitiveFactory();
		}
		// A negative pi is not rejected here; only indexes at or above primitiveCount return null.
		if (o() && primitiveCount > 0 && pi < primitiveCount)
		{
			// Random access: the cached copy is returned when present; otherwise the stream is
			// repositioned from the recorded offset.
			prim = readPrimitive(pi, pf, primitiveOffsets[pi], true, null);
		}
		return prim;
	}


	/**
	 * @param pindex a primitive index
	 * @returns the cached copy of the primitive with the specified index, or null
	 */
	public Primitive findCachedPrimitive(int pindex)
	{
		Primitive toRet = null;
		if (primitiveCache != null)
		{
			toRet = (Primitive) primitiveCache.a(pindex);
		}
		return toRet;
	}


	/**
	 * @param prim a primitive and its index to be positioned in the cache.
	 */
	private void cachePrimitive(Primitive prim, int index)
	{
		if (prim.p())
		{
			if (primitiveCache == null)
			{
				// create: capacity, load factor
				primitiveCache = new IntHashtable(11,
												  0.75f);
			}
			Primitive cachep = prim.a();
			cachep.b(true);
			primitiveCache.a(index, cachep);
		}
	}


	/**
	 * Scans the geometry data for the specified number of primitives and returns the
	 * actual number of primitives available.
	 */
	private int loadPrimitives(int primitivesCount, PrimitiveFactory pf)
	{
		int primCount = 0;
		if (primitivesCount > 0)
		{
			try
	 		{
				geometryStream.reset();
				List offsets = new ArrayList();
				// The recursion may report more primitives than primitivesCount, because the
				// children of lists are counted as well. The returned count becomes
				// primitiveCount.
				primCount = readPrimitiveList(primitivesCount, ROOT_INDEX, pf, offsets);
				primitiveCount = primCount;
				if (primCount > 0)
				{
					primitiveOffsets = new long[primitiveCount];
					Iterator iter = offsets.iterator();
					// One offset is added per primitive read, so the list and primCount should
					// agree. The extra hasNext check stops the copy if there are fewer offsets.
					for(int i = 0; i < primCount && iter.hasNext(); i++)
					{
						Long offset = (Long)iter.next();
						primitiveOffsets[i] = offset.longValue();
					}
				}
	 		}
			catch (IOException exc)
	 		{
				exc.printStackTrace();
	 		}
		}
		return primCount;
	}


	/**
	 * Recursively scans the geometry stream
	 * for the specified number of primitives.
	 * Returns the next available index.
	 */
	private int readPrimitiveList(int pCount, int pIndex, PrimitiveFactory pf, List offsets) 
	{
		for (int numRead = 0; numRead < pCount; ++numRead)
	 	{
			// The offset is taken before the type int is read, so primitiveOffsets[i] points at
			// the type int. getPrimitive relies on this when it resets and skips.
			long offset = geometryStream.getFilePointer();
			Primitive prim = readPrimitive(pIndex, pf, 0L, false, null);
			if (prim != null)
			{
				offsets.add(new Long(offset));
				// Store clone of primitive in cache
				cachePrimitive(prim, pIndex);
				int type = prim.h();			
				dataSize += prim.b();
				++pIndex;
				// a primitive list is followed by its children
				if (type == 7)
				{
					needsRecompute = true;
					int childCount = ((PrimitiveList) prim).l();				
					if (childCount > 0)
					{
						// Nested children turn off the full range, so ranges become per view or
						// per selection. The point enumerations v, u, e(int) and a(int[]) then
						// return the empty enumeration.
						useFullRange = false;
						pIndex = readPrimitiveList(childCount, pIndex, pf, offsets);
					}
				}
	 		}
	 	} // for
		return pIndex;
	}


	/**
	 * @param pindex		the index of the primitive
	 * @param pf			a factory to create primitives
	 * @param offset		the size from the position to the start of
	 *						the data for the given primitive
	 * @param sequential	used to position the stream (random access when
	 * 						true, sequential slurp otherwise).
	 * @param filter		a PrimitiveFilter to guide filtering, or null */
	private Primitive readPrimitive(int pindex,
							 		PrimitiveFactory pf,
							 		long offset,
							 		boolean sequential,
							 		PrimitiveFilter filter)
	{
		Primitive prim = findCachedPrimitive(pindex);
		if (prim == null)
	 	{
			try
	 		{
				// Random access rewinds to the start of the block and skips to the recorded
				// offset; sequential reads rely on the stream already sitting at this primitive's
				// type int.
				if (sequential)
	 			{
					geometryStream.reset();
					geometryStream.skip(offset);
	 			}
				prim = pf.a(geometryStream.readInt());
				if (prim != null)
	 			{
					if (filter != null && !filter.a(prim))
	 				{
						// skip to next primitive (if there is one)
						if (pindex + 1 < primitiveOffsets.length)
						{
							long curOffset = primitiveOffsets[pindex];
							long nextOffset = primitiveOffsets[pindex + 1];
							// Only the 4-byte type int has been consumed, so the body is skipped
							// by the gap between the two recorded offsets minus those 4 bytes. For
							// offsets 100 and 160 this skips 56 bytes. The last primitive has no
							// next offset, so its body is not skipped here.
							geometryStream.skip(nextOffset - curOffset - 4);
						}
						// Integer.MIN_VALUE marks a filtered-out primitive;
						// PrimitiveEnumeration.nextElement tests for it and returns null in its
						// place.
						prim.c(Integer.MIN_VALUE);
	 				}
					else
	 				{
						prim.c(pindex);
						// linked primitives need the outlines and the corner points
						if (prim.h() == 5)
						{
							((LinkedPrimitive) prim).a(outlineTable);
							((LinkedPrimitive) prim).a(cornerPoint, extentPoint);
						}
						// The number of body bytes is measured and stored on the primitive so that
						// a later read of its cached copy can skip the same amount at 1418.
						long start = geometryStream.getFilePointer();
						prim.a(geometryStream);
						long end = geometryStream.getFilePointer();
						prim.a(end - start); 
	 				}
	 			}
	 		}
			catch (IOException ioexc)
	 		{
				Messages.error("Error reading in PMI Entity ", ioexc);
	 		}
	 	}
		// get through the primitive
		else
	 	{
			try
	 		{
				// A cached primitive is not re-parsed, so the stream must still be advanced past
				// it: 4 bytes for the type int read at 1378 plus the body length recorded by
				// prim.a(end - start) when it was first read. Dropping this would desynchronise
				// every later sequential read.
				geometryStream.skip(4 + prim.n());
	 		}
			catch (IOException ioexc)
	 		{
				Messages.error("Error when stream positioning", ioexc);
	 		}
	 	}
		return prim;
	}


	/**
	 * @returns an enumeration which enumerates the points
	 * of all vertices in the geometry. Could include redundant points.
	 */
	public Enumeration v()
	{
		if (o() && primitiveCount != 0 && useFullRange)
		{
			final Enumeration e =
				a(new PrimitiveFactory(), null);
			return new Enumeration()
			{
				private int index = 0;
				private PAN_CtlPoint point = new PAN_CtlPoint();
				private boolean started = false;

				public boolean hasMoreElements()
				{
					return started || e.hasMoreElements();
				}

				public Object nextElement() throws NoSuchElementException
				{
					if (!hasMoreElements())
					{
						throw new NoSuchElementException("Out of enumeration scoop");
					}
					if (!started)
					{
						e.nextElement();
						index = 0;
						started = true;
					}
					// primitives of this type hold an array of points
					if (currentPrimitive.h() == 12)
					{								
						PAN_CtlPoint[] points = currentPrimitive.e();
						point.setPoint(points[index++]);
						started = (index < points.length);
					}
					else if (index++ == 0)
					{
						// use the origin point.
						point = fetchOriginPoint(point);
					}
					else
					{
						point = fetchCornerPoint(point);
						started = false;
					}
					return point;
				}
			};
		}
		else
		{
			return EMPTY_ENUMERATION;
		}
	}


	/**
	 * @returns an enumeration which enumerates the origin and corner
	 * points of the primitives in the geometry.
	 */
	public synchronized Enumeration u()
	{
		if (o() && primitiveCount != 0 && useFullRange)
		{
			final Enumeration e =
				a(new PrimitiveFactory(), null);
			return new Enumeration()
			{
				private PAN_CtlPoint origin = null;
				private PAN_CtlPoint corner = null;
				private boolean pending = false;

				public boolean hasMoreElements()
				{
					return pending || e.hasMoreElements();
				}

				public Object nextElement() throws NoSuchElementException
				{
					if (!hasMoreElements())
					{
						throw new NoSuchElementException("Out of enumeration scoop");
					}
					if (!pending)
					{
						e.nextElement();
						origin = fetchOriginPoint(origin);
						// A primitive whose origin equals the previous corner is reported once
						// instead of twice. pending then makes the call yield the corner directly.
						pending = (corner != null && origin.equals(corner));
						corner = fetchCornerPoint(corner);
					}
					PAN_CtlPoint point =
						(pending && corner != null)?
						corner:
						origin;
					// pending alternates, so each primitive yields its origin and then its corner.
					pending = (!pending && corner != null);
					return point;
				}
			};
		}
		else
		{
			return EMPTY_ENUMERATION;
		}
	}


	/**
	 * @returns an enumerator which enumerates the point
	 * of the specified vertex in the geometry.
	 */
	public synchronized Enumeration e(final int pointIndex)
	{
		if (o() && primitiveCount != 0 && useFullRange)
		{
			Enumeration e = a(new PrimitiveFactory(), null);
			// Point indexes are 1-based and counted across primitives. For a type 12 primitive
			// with 3 points followed by another primitive, indexes 1 to 3 fall in the first and 4
			// and 5 in the second.
			int soff = 1;
			PAN_CtlPoint pt = new PAN_CtlPoint();
			while (e.hasMoreElements())
			{
				e.nextElement();
				if (currentPrimitive.h() == 12)
				{
					PAN_CtlPoint[] points = currentPrimitive.e();
					if (soff <= pointIndex && pointIndex < soff + points.length)
					{
						pt = points[pointIndex - soff];
						break;						
					}
					else
					{
						soff += points.length;
					}
				}
				else
				{
					// Non-type-12 primitives take two indexes, origin then corner. When nothing
					// matches, a blank point is returned.
					if (soff++ == pointIndex)
					{
						// use the origin point.
						pt = fetchOriginPoint(pt);
						break;
					}
					if (soff++ == pointIndex)
					{
						pt = fetchCornerPoint(pt);
						break;
					}
				}
			}
			final PAN_CtlPoint found = pt;
			return new Enumeration()
			{
				boolean returned = false;

				public boolean hasMoreElements()
				{
					return !returned;
				}

				public Object nextElement() 
				{
					returned = true;
					return found;
				}
			};
		}
		else
		{
			return EMPTY_ENUMERATION;
		}
	}


	/**
	* @param types the primitive types to enumerate.  If null, the
	*				default order is used.
	* @returns an enumerator over pairs of consecutive PAN_CtlPoints of the
	* primitives whose type is among the given types.
	*/
	public synchronized Enumeration a(int[] types)
	{
		if (o() && primitiveCount != 0 && useFullRange)
		{
			int[] ptypes = convertTypes(types);
			IntSuccession is = null;
			Enumeration e = a(new PrimitiveFactory(), null);
			if (e.hasMoreElements())
			{
				e.nextElement();
				is = f();			
			}
			if (is != null && is.a())
			{
				final IntSuccession initial = is;
				return new Enumeration()
				{
					private Enumeration source = e;
					private IntSuccession current = initial;
					private int groupIndex = current.b();
					private PAN_CtlPoint[] pair =
					{
						new PAN_CtlPoint(),
						a(groupIndex, (PAN_CtlPoint)null)
					};
	
					public boolean hasMoreElements()
					{
						// Pairs run through the current primitive's succession. The loop then
						// moves to the next primitive that has points and a matching type.
						if (containsType(currentPrimitive.h(), ptypes))
						{
							if (current.a())
							{
								return true;
							}
						}
						while (!current.a()
							   || !containsType(currentPrimitive.h(), ptypes))
						{
							if (!source.hasMoreElements())
							{
								return false;
							}
							source.nextElement();
							current = f();
						}
						groupIndex = current.b();
						pair[1] = a(groupIndex, pair[1]);
						return true;
					}
					public Object nextElement() throws NoSuchElementException
					{
						if (!hasMoreElements())
						{
							throw new NoSuchElementException("Out of enumeration scoop");
						}
						// Each call shifts the previous second point into the first slot and reads
						// the next one. The same array is returned every time, so callers must
						// copy it before advancing.
						pair[0].setPoint(pair[1]);
						groupIndex = current.b();
						pair[1] = a(groupIndex, pair[1]);
						return pair;
					}
				};
			}
			else
			{
				return EMPTY_ENUMERATION;
			}
		}
		else
		{
			return EMPTY_ENUMERATION;
		}
	}


	/**
	* Enumerates pairs of consecutive PAN_CtlPoints of the primitive
	* at the given index, if its type is among the given types.
	* @param isIndex the index of the primitive
	* @param types the primitive types to enumerate, or null for the default order
	* @return an enumeration of point pairs
	*/
	public synchronized Enumeration a(int isIndex, int[] types)
	{
		Primitive prim = getPrimitive(isIndex, null);
		if (prim != null && useFullRange)
		{
			final Primitive primitive = prim;
			final int[] ptypes = convertTypes(types);
			Util.succession(ROOT_INDEX, prim.b());
			return new Enumeration()
			{
				private IntSuccession succession =
					Util.succession(ROOT_INDEX, primitive.b());
				private int cursor =
					(primitive.b() == 0)?
					-1:
					succession.b();
				private PAN_CtlPoint[] points =
				{
					null,
					primitive.a(cursor, null)
				};

				public boolean hasMoreElements()
				{
					if (!succession.a() ||
						!containsType(primitive.h(), ptypes))
					{
						return false;
					}
					return true;
				}
	
				public Object nextElement() throws NoSuchElementException
				{
					if (!hasMoreElements())
					{
						throw new NoSuchElementException("Out of enumeration scoop");
					}
					if (points[0] == null)
					{
						points[0] = new PAN_CtlPoint();
					}
					points[0].setPoint(points[1]);
					cursor = succession.b();
					points[1] = primitive.a(cursor, points[1]);
					return points;
				}
			};
		}
		else
		{
			return EMPTY_ENUMERATION;
		}
	}


	/**
	* Converts geometry primitive types to the primitive types
	* used by Primitive.  The default conversion is to return the default order.
	*/
	private int[] convertTypes(int[] types)
	{
		if (types == null)
		{
			return DEFAULT_ORDER;
		}
		int[] ptypes = new int[types.length];
		for (int i = 0; i < types.length; ++i)
		{
			// Geometry type 2 maps to Primitive type 1 and 3 to 2, the inverse of j(int). Any
			// other type maps to 0.
			switch (types[i])
			{
			  case 2:
				ptypes[i] = 1;
				break;
			  case 3:
				ptypes[i] = 2;
				break;
			  default:
				ptypes[i] = 0;
				break;
			}
		}
		return ptypes;
	}


	/**
	* Returns true if the given integer is in the array passed in.
	*/
	private boolean containsType(int value, int[] array)
	{
		if (array != null)
		{
			for (int i = 0; i < array.length; ++i)
			{
				if (array[i] == value)
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * @return the color of the pmi set, or null if none was given
	 */
	public Color p()
	{
		return color;
	}


	/**
	 * @return the last timestamp when the geometry was data was set from the stream
	 */
	public long n()
	{
		return timestamp;
	}


	/**
	 * Records the current time as the timestamp.
	 */
	private void resetTimestamp()
	{
		timestamp = System.currentTimeMillis();
	}


	/**
	* Marks the geometry as inverted in its orientation.
	*/
	public void a(boolean val)
	{
		// Once set, reversed cannot be cleared by this method.
		reversed = reversed || val;
	}


	/**
	 * Get the weight of primitive pointed by the iterator
	 */
	public synchronized double p(int p)
	{
		return 0;
	}


	/**
	 * Get the local ISIndex of an intersection (edge) for a given index on the layer below.
	 */
	public int g(int upperID, int lowerID)
	{
		return lowerID;
	}


	/**
	 * Get the upper ISIndex of an intersection (vertex) for a given index on the layer below.
	 */
	public int f(int run, int j)
	{
		// With run 2 and j 1 this gives 1 + 1 + 3 = 5; each run spans three indexes.
		return 1 + j + 3*(run - 1);
	}


	/**
	* Inner class to wrap the enumeration of all primitives in a
	* stream.
	*/
	class PrimitiveEnumeration implements Enumeration
	{
		/**
		* The primitive factory used to yield new primitives.
		*/
	  	private PrimitiveFactory factory;
	  	/**
	  	* The filter used to prevent the enumeration from returning certain
	  	* primitives.
	  	*/
		private PrimitiveFilter filter;
	 	/**
	 	* The index of the primitive we are reading.
	 	*/
	  	private int index = 0;
	  	/** The maximum number of primitives we are dealing with */
	  	private final int count;

		/**
		* Create a new primitive enumeration.
		* @param pf the primitive factory to use
		* @param max the total number of primitives we are observing.
		* @param fl a filter we can use to prevent the enumeration
		*			from returning certain primitives.
		*/
		public PrimitiveEnumeration(PrimitiveFactory pf, int max, PrimitiveFilter fl)
		{
			factory = pf;
			count = max;
			filter = fl;
		}

	 	/**
	 	 * Returns whether there are remaining primitives.
	 	 */
	  	public boolean hasMoreElements()
		{
			// A non-positive count makes the enumeration empty.
			return count > 0 && index < count;
		}

	 	/**
	 	 * Returns the next primitive in the enumeration.
	 	 */
	  	public Object nextElement() throws NoSuchElementException
		{
			if (!hasMoreElements())
		 	{
			  	throw new NoSuchElementException("Out of enumeration scoop");
		 	}
		  	Primitive prim = null;
		  	if (index < count)
		 	{
				prim = readPrimitive(index, factory, 0L, false, filter);
				index++;
				if (prim != null)
			 	{
					// A null from a filtered primitive still advances index, so the next call
					// reads the following primitive.
					if (filter != null && prim.r() == Integer.MIN_VALUE)
				 	{
						prim = null;
				 	}
			 	}
				else
			 	{
					Messages.error("Unknown primitive in JVuePMI.PrimitivesEnumeration.nextElement");
			 	}
				if (prim != null)
			 	{
					// currentPrimitive is a shared cursor. Many methods read the most recently
					// enumerated primitive, so interleaving two enumerations changes what each
					// sees.
					currentPrimitive = prim;
			 	}
		 		}
		  	return prim;
		}
	}
}
