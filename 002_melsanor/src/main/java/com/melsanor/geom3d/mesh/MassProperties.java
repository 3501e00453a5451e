/*
 * Holds the area, volume, centroid and per-entity measures of a wire mesh, filled once by readFrom
 * from a converted input stream. When the mesh has a DataReader, the per-entity records are copied
 * as raw 10-byte blocks (a short type followed by a double value) into that reader and later read
 * back by offset; without a reader they are parsed into parallel lists. The entity getters first
 * try those records, then fall back to values the mesh or its delegate computes. readFrom must run
 * before the area and entity getters, because they throw IllegalStateException while pending is
 * still set.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryException;
import com.melsanor.geom3d.GeometryInfo;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataReader;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;

public class MassProperties implements GeometryInfo
{	
	/**
	 * geometry 
	 */
	private WireMesh geometry;
	
	/**
	 * area 
	 */
	private double area;

	/**
	 * volume 
	 */
	private double volume;
	
	/**
	 * centroid 
	 */
	private PAN_CtlPoint centroid;
	
	/**
	 * offset of the point measures in the data reader 
	 */
	private int pointIndexBase;
	
	/**
	 * offset of the edge measures in the data reader 
	 */
	private int measureIndexBase;
	
	/**
	 * point count 
	 */
	private int pointCount;
	
	/**
	 * edge count 
	 */
	private int edgeCount;
	
	/**
	 * Array of Short 
	 */
	private ArrayList pointTypes;
	
	/**
	 * Array of Double 
	 */
	private ArrayList pointValues;
	
	/**
	 * Array of Short 
	 */
	private ArrayList edgeTypes;
	
	/**
	 * Array of Double 
	 */
	private ArrayList edgeValues;
	
	/**
	 * pending flag 
	 */
	private boolean pending;
	
	/**
	 * The geometry must be a WireMesh, or the cast throws ClassCastException; both base offsets
	 * stay at -1 and pending stays true until readFrom runs.
	 */
	public MassProperties(Geometry geometry)
	{
		area = 0;
		volume = 0;
		centroid = null;
		pointIndexBase = -1;
		measureIndexBase = -1;
		pointCount = 0;
		edgeCount = 0;
		pointTypes = null;
		pointValues = null;
		edgeTypes = null;
		edgeValues = null;
		pending = true;
		this.geometry = (WireMesh) geometry;
	}
	
	@Override
	public double getArea() throws GeometryException, IllegalStateException {
		// Only this getter refuses to answer before readFrom; getVolume and getCentroid return 0
		// or leave the point untouched in that case.
		if (isPending())
		{
			throw new IllegalStateException("Area not yet availble");
		}
		return area ;
	}

	@Override
	public double getVolume() throws GeometryException, IllegalStateException 
	{
		return volume;
	}

	@Override
	public PAN_CtlPoint getCentroid(PAN_CtlPoint point) throws GeometryException, IllegalStateException
	{
		// A null argument gets a fresh point; with no centroid read, the given point comes back
		// unchanged.
		if (point == null)
			point = new PAN_CtlPoint();
		if (centroid != null)
			point.setPoint(centroid);
		return point;
	}

	@Override
	public double[][] getInertiaTensor(double[][] i) throws GeometryException, IllegalStateException
	{
		// The tensor is never computed, so the caller always gets a zero-filled 3x3 array, reusing
		// the one passed in if any.
		if (i == null)
			i = new double[3][3];
		for(int r=0;r<3;r++)
			for(int c=0;c<3;c++)
				i[r][c] = 0.0;
		return i;
	}

	@Override
	public PAN_CtlOrientedRange getBounds( PAN_CtlOrientedRange bounds) 
	throws GeometryException, IllegalStateException
	{
		// The mesh bounds are copied into the given oriented range, or into a new one when bounds
		// is null.
		PAN_CtlRange range = geometry.getBoundsCopy(null);
		if (bounds != null)
			bounds.setRange(range);
		else
			bounds = new PAN_CtlOrientedRange(range);
		return bounds;
	}

	@Override
	public PAN_CtlPoint getPoint(int ptIndex, PAN_CtlPoint pt) 
		throws IllegalStateException 
	{
		return geometry.getDelegate().getCenterPoint(ptIndex, pt);
	}

	int getEdgeType(int edgeIndex)
		throws IllegalStateException 
	{
		// Entity indexes are 1-based, so edge 1 maps to record 0; the record count checked is
		// pointCount, not edgeCount.
		if (isPending())
		{
			throw new IllegalStateException("Area not yet availble");
		}
		if (pointCount > 0) {
			int index = edgeIndex - 1;
				DataReader reader = dataReader();
				if (reader != null) {
					// mesh data is loaded
					return readShortMeasure(reader, measureIndexBase, index);
				} else if (edgeTypes != null && index < edgeTypes.size()) {
					// mesh data read in line with mass prop data
					return ((Short)edgeTypes.get(index)).shortValue();
				}
		}
		return 0;
	}
  
	double getEdgeMeasure(int edgeIndex)
		throws IllegalStateException 
	{
		if (isPending())
		{
			throw new IllegalStateException("Area not yet availble");
		}
		int index = edgeIndex - 1;
		if(geometry.isLocalData())
		{
			// An edge made of three sub-entities with arc info is measured as radius times swept
			// angle; a major axis of length 2 from angle 0 to pi/2 gives pi.
			if (geometry.getDelegate().getSubEntityCount(edgeIndex)==3) //arc
			{
				VueArcInfo arc = geometry.getDelegate().getArcInfo(edgeIndex);
				if (arc != null)
				{
					return arc.getMajorAxis(null).norm() * (arc.getEndAngle()-arc.getStartAngle());
				}
			}
			if (pointCount > 0) {
				DataReader reader = dataReader();
				if (reader != null) {
					// mesh data is loaded
					return readDoubleMeasure(reader, measureIndexBase, index);
				} else if (edgeValues != null && index < edgeValues.size()) {
					// mesh data read in line with mass prop data
					return ((Double)edgeValues.get(index)).doubleValue() ;
				}
			} 
			// With no stored records, the length comes from the delegate; non-local data asks the
			// mesh itself.
			return ((WireMeshDelegate)geometry.getDelegate()).getEdgeLength(edgeIndex);
		}
		else
		{
			return geometry.edgeLength(edgeIndex);
		}
	}

	double getPointMeasure(int ptIndex)
		throws IllegalStateException 
	{
		if (isPending())
		{
			throw new IllegalStateException("Area not yet availble");
		}
		// This works like the edge lookup, but it reads from the point block and falls back to a
		// face area.
		int index = ptIndex - 1;
		if( geometry.isLocalData())
		{
			if (pointCount > 0) {
				DataReader reader = dataReader();
				if (reader != null) {
					// mesh data is loaded
					return readDoubleMeasure(reader, pointIndexBase, index);
				} else if (pointValues != null && index < pointValues.size()) {
					// mesh data read in line with mass prop data
					return ((Double)pointValues.get(index)).doubleValue() ;
				}
			} 
			// mesh data not read - use data read from IRep
			return ((WireMeshDelegate)geometry.getDelegate()).getFaceArea(ptIndex);
		}
		else
		{
			// mesh data not read - use data read from IRep
			return geometry.getFaceArea(ptIndex);
		}
	}

	int getPointType(int ptIndex)
		throws IllegalStateException 
	{
		if (isPending())
		{
			throw new IllegalStateException("Area not yet availble");
		}
		int index = ptIndex - 1;
		if (pointCount > 0) {
				DataReader reader = dataReader();
				if (reader != null) {
					// mesh data is loaded
					return readShortMeasure(reader, pointIndexBase, index);
				} else if (pointTypes != null && index < pointTypes.size()) {
					// mesh data read in line with mass prop data
					return ((Short)pointTypes.get(index)).shortValue();
				}
		} 
		return 0;
	}
	
	@Override
	public double getMeasure(int edgeType, int edgeIndex)
		throws IllegalStateException 
	{
		double measure ;
		// Type 7 routes to the point measures and type 8 to the edge measures; any other type is
		// logged and yields 0.
		switch (edgeType) {
			case 7 : 
				measure = getPointMeasure(edgeIndex);
				break;
			case 8 : 
				measure = getEdgeMeasure(edgeIndex);
				break;
			default : 
				Messages.error("Failed to get entity measure: Bad type");
				return 0; 
		}
		return measure ;  
	}

	private boolean readEdges(ConvertedInputStream istr) throws IOException
	{
		boolean inline = istr.readBoolean() ;
		if (inline) {
			pointTypes.add(Short.valueOf(istr.readShort()));
			pointValues.add(Double.valueOf(istr.readDouble()));
			int nlps = istr.readInt();
			for (int i = 0; i < nlps; i++ )
			{
				int nedges = istr.readInt();
				for (int j = 0; j < nedges; j++ )
				{
					short et = istr.readShort();
					double ev = istr.readDouble();
					edgeTypes.add(Short.valueOf(et));
					edgeValues.add(Double.valueOf(ev));
				}
			}
		} else {
			pointTypes.add(Short.valueOf(istr.readShort()));
			pointValues.add(Double.valueOf(-1));
		}
		return true;
	}

	private DataReader dataReader() {
		return geometry.getDataReader();
	}
	
	/**
	 * Each record is 10 bytes: a short type at its start and a double value 2 bytes in; with base
	 * 100 and index 3, the short is at 130 and the double at 132. Failures are logged and yield
	 * -1.
	 */
	private short readShortMeasure(DataReader reader, int base, int index) {
		short result = -1;
		if (reader != null) {
			synchronized(geometry.getLock())
			{
			try {
				int offset = base + index * 10;
				result = reader.streamAt(offset).readShort();
			} catch (Exception e) {
				Messages.error("Failed to get measurement value");
			} 
			}
		} 
		return result;
	}

	private double readDoubleMeasure(DataReader reader, int base, int index) {
		double result = -1.0;
		if (reader != null) {
			synchronized(geometry.getLock())
			{
			try {
				int offset = base + index * 10 + 2;
				result = reader.streamAt(offset).readDouble(); 
			} catch (Exception e) {
				Messages.error("Failed to get measurement value");
			} 
			}
		} 
		return result;
	}
	
	@Override
	public boolean readFrom(ConvertedInputStream istr)
	{
		try {
		// A false leading flag skips everything, yet pending is still cleared, so the getters then
		// return the zero defaults or fallbacks.
		if (istr.readBoolean()) {
			area = istr.readDouble();
			centroid = istr.readPoint(centroid);
			if (istr.readBoolean()) {
				volume = istr.readDouble();
			}
			WireMesh mesh = this.geometry;
			DataReader reader = mesh.getDataReader();
			if (reader != null) {
				int dataExtra;
				synchronized(mesh.getLock())
				{
				// The lengths in the stream are byte counts, so a 30-byte point block holds 3
				// records; reads and writes happen under the mesh lock so other offset reads
				// cannot see a half-copied block.
				int tessIndx = istr.readInt();
				int offset = tessIndx;
				if (tessIndx > 0) {
					// The point block is appended at the current end of the mesh data, and the
					// edge block follows it directly.
					pointIndexBase = mesh.getDataEnd();
					pointCount = tessIndx / 10;
					reader.write(istr, tessIndx, pointIndexBase);
					measureIndexBase = pointIndexBase + tessIndx;
					tessIndx = istr.readInt();
					edgeCount = tessIndx / 10;
					if (tessIndx > 0) {
						
						offset += tessIndx;
						reader.write(istr, tessIndx, measureIndexBase);
					}
					// The remainder modulo 8 of the total copied length is appended as extra
					// bytes; 30 point bytes plus 20 edge bytes give 50, so 2 bytes are added and
					// offset becomes 52.
					dataExtra = offset % 8;
					if (dataExtra > 0) {
						// pad the copied block by its length modulo 8
						reader.write(null, dataExtra, reader.getEnd());
						offset += dataExtra;
					}
				}
				// When there is no point block, the raw length read (0 or less) is passed on as
				// the extra offset.
				mesh.setExtraOffset(offset);
				}
			} else {
				// mesh data will be read in line with mass prop data
				int dataLen = istr.readInt();
				if (dataLen > 0) {
					pointCount = dataLen / 10;
					pointTypes = new ArrayList();		
					pointValues = new ArrayList();		
					for (int i =0 ; i < pointCount; i++) {
						pointTypes.add(Short.valueOf(istr.readShort()));
						pointValues.add(Double.valueOf(istr.readDouble()));
					}
					dataLen = istr.readInt();
					if (dataLen > 0) {
						edgeCount = dataLen / 10;
						edgeTypes = new ArrayList();		
						edgeValues = new ArrayList();		
						for (int i =0 ; i < edgeCount; i++) {
							edgeTypes.add(Short.valueOf(istr.readShort()));
							edgeValues.add(Double.valueOf(istr.readDouble()));
						}
					}
				}
			}
		}
		} catch (IOException e) {
			Messages.error("Failed to read mass prop.", e);
			// A read failure is only logged and still reports success, and the finally block
			// clears pending even then, so callers cannot tell a partial read from a complete one.
			return true;
		} finally {
			pending = false;
		}
		return true;
	}
	
	@Override
	public boolean isPending() 
	{
		return pending;
	}
}
