/*
 * Holds measurements of a mesh that readEvaluator loads from a stream: area, volume, center of
 * gravity, inertia tensor, oriented box, and per-face and per-edge values. Whole-mesh getters
 * throw IllegalStateException while pending is true, then check a bit in flags. Per-entity getters
 * answer from the owner when the owner is not dirty. Otherwise they use the stored arrays, or fall
 * back to the owner's topology for edges in groups 0 and 2. readEvaluator must run before the
 * getters, because the one-argument constructor starts pending.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * MeshMeasure
 * Measurements of a mesh
 */
class MeshMeasure implements Evaluator
{
	/*****************************************************************************
	 * Public Properties
	 */
	public MeshMeasure(MeshBase owner)
	{
		// Starts pending, so every getter throws until readEvaluator has run.
		this(owner, true);
	}

	public MeshMeasure(MeshBase owner, boolean dirty)
	{
		pending = dirty;
		setOwner(owner);
	}

	public final double getMinParameter() throws GeomException, IllegalStateException
	{
		if (isDegenerate())
			throw new IllegalStateException("Area not yet availble");
		
		// A missing FLAG_AREA throws GeomException unless FLAG_INVALID is set, in which case 0.0
		// is returned. The other whole-mesh getters follow the same pattern.
		if ((FLAG_AREA & flags) == 0)
		{
			if ((flags & FLAG_INVALID) == 0)
				throw new GeomException("Invalid center of gravity");
			
			return 0.0;
		}
		
		return area;
	}
	
	public final double getMaxParameter() throws GeomException, IllegalStateException
	{
		if (isDegenerate())
			throw new IllegalStateException("Volume not yet availble");
	
		if ((FLAG_VOLUME & flags) == 0)
		{
			if ((flags & FLAG_INVALID) == 0)
				throw new GeomException("Invalid center of gravity");
			
			return 0.0;
		}
		
		return volume;
	}
	
	/**
	 * Returns the center of gravity of the mesh.
	 */
	public final PAN_CtlPoint evaluatePoint(PAN_CtlPoint result) throws GeomException, IllegalStateException
	{
		if (isDegenerate())
			throw new IllegalStateException("Center of gravity not yet availble");
	
		if ((FLAG_CENTER & flags) == 0)
		{
			if ((flags & FLAG_INVALID) == 0)
				throw new GeomException("Invalid center of gravity");
			
			return null;
		}
		
		// A non-null result is filled through setPoint. Otherwise a new point is built from the
		// stored one.
		if (centerOfGravity == null)
			result = null;
		else if (result == null)
			result = new PAN_CtlPoint(centerOfGravity);
		else
			result.setPoint(centerOfGravity);
			
		return result;
	}
	
	/**
	 * Returns the oriented bounding box
	 */
	public PAN_CtlOrientedRange evaluateRange(PAN_CtlOrientedRange result) throws GeomException, IllegalStateException
	{
		if (isDegenerate())
			throw new IllegalStateException("Oriented Bounding box not yet availble");
	
		if ((FLAG_BOX & flags) == 0)
		{
			if ((flags & FLAG_INVALID) == 0)
				throw new GeomException("Invalid Oriented Bounding Box");
				
			// In the invalid case a cleared range is returned, not null.
			if (result == null)
				result = new PAN_CtlOrientedRange();
			else
				result.clear();
				
			return result;
		}
		
		if (orientedBox == null)
			result = null;
		else if (result == null)
			result = new PAN_CtlOrientedRange(orientedBox);
		else
			result.setRange(orientedBox);
			
		return result;
	}
	
	public final PAN_CtlPoint getFirstPoint(int entity, PAN_CtlPoint result)
		throws IllegalStateException
	{
		// This check comes before the pending check, so a clean owner answers even before
		// readEvaluator has run.
		if (!getOwner().isDirty())
			return getOwner().fetchNormal(entity, result);
		
		// Groups 0 and 2 always go to the topology. Other groups use edgeMiddles when it exists.
		int group = getOwner().getTopology2().getGroup(entity);
		
		if (isDegenerate())
			throw new IllegalStateException("Edge tangent not yet available");
		
		if (edgeMiddles != null && (group != 2) 
			&& (group != 0))
		{
			try
			{
				// Entities are 1-based: entity 1 reads edgeMiddles[0].
				entity--;

				if (result == null)
					result = new PAN_CtlPoint(edgeMiddles[entity]);
				else
					result.setPoint(edgeMiddles[entity]);
			}
			catch (Exception e)
			{
				Messages.error("Failed to get edge middle", e);
				result = null;
			}

			return result;
		}
		
		return getOwner().getTopology2().fetchNormal(entity, result);
	}

	public final PAN_CtlPoint getSecondPoint(int entity, PAN_CtlPoint result)
		throws IllegalStateException
	{
		if (!getOwner().isDirty())
			return getOwner().fetchTangent(entity, result);
		
		int group = getOwner().getTopology2().getGroup(entity);
		
		if (isDegenerate())
			throw new IllegalStateException("Edge tangent not yet available");
		
		if (edgeTangents != null && (group != 2) 
			&& (group != 0))
		{
			try
			{
				entity--;

				// Each edge owns three slots: start at 3*i, middle at 3*i+1, end at 3*i+2. Entity
				// 4 gives i=3 and uses slots 9, 10 and 11.
				if (result == null)
					result = new PAN_CtlPoint(edgeTangents[3*entity]);
				else
					result.setPoint(edgeTangents[3*entity]);
			}
			catch (Exception e)
			{
				Messages.error("Failed to get edge start tangent", e);
				result = null;
			}
			
			return result;
		}
		
		return getOwner().getTopology2().fetchTangent(entity, result);
	}
	
	public final PAN_CtlPoint getThirdPoint(int entity, PAN_CtlPoint result)
		throws IllegalStateException
	{
		if (!getOwner().isDirty())
			return getOwner().fetchCentroid(entity, result);
		
		int group = getOwner().getTopology2().getGroup(entity);
		
		if (isDegenerate())
			throw new IllegalStateException("Edge tangent not yet available");
		
		if (edgeTangents != null && (group != 2) 
			&& (group != 0))
		{
			try
			{
				entity--;

				// This is the middle tangent slot of the same triple.
				if (result == null)
					result = new PAN_CtlPoint(edgeTangents[3*entity+1]);
				else
					result.setPoint(edgeTangents[3*entity+1]);
			}
			catch (Exception e)
			{
				Messages.error("Failed to get edge middle tangent", e);
				result = null;
			}
			
			return result;
		}
		
		return getOwner().getTopology2().fetchCentroid(entity, result);
	}
	
	public final PAN_CtlPoint getFourthPoint(int entity, PAN_CtlPoint result)
		throws IllegalStateException
	{
		if (!getOwner().isDirty())
			return getOwner().fetchBinormal(entity, result);
		
		int group = getOwner().getTopology2().getGroup(entity);
		
		if (isDegenerate())
			throw new IllegalStateException("Edge tangent not yet available");
		
		if (edgeTangents != null && (group != 2) 
			&& (group != 0))
		{
			try
			{
				entity--;

				// This is the end tangent slot of the same triple.
				if (result == null)
					result = new PAN_CtlPoint(edgeTangents[3*entity+2]);
				else
					result.setPoint(edgeTangents[3*entity+2]);
			}
			catch (Exception e)
			{
				Messages.error("Failed to get edge end tangent", e);
				result = null;
			}
			
			return result;
		}
		
		return getOwner().getTopology2().fetchBinormal(entity, result);
	}
	
	/**
	 * Returns the inertia tensor of the mesh.
	 */
	public final double[][] evaluateMatrix(double[][] result) throws GeomException, IllegalStateException
	{
		if (isDegenerate())
			throw new IllegalStateException("Inertia tensor not yet available");

		if ((FLAG_TENSOR & flags) == 0)
		{
			if ((flags & FLAG_INVALID) == 0)
				throw new GeomException("Invalid tensor");
			
			return (double[][]) null;
		}
		
		if (inertiaTensor == null)
			return (double[][]) null;
		
		if (result == null)
			result = new double[3][3];
		
		// Unpacks the packed order xx, xy, xz, yy, yz, zz. The diagonal comes from indices 0, 3
		// and 5, and each off-diagonal is written to both mirrored cells.
		try { 
			result[0][0] = inertiaTensor[0];
			result[1][1] = inertiaTensor[3];
			result[2][2] = inertiaTensor[5];

			result[0][1] = result[1][0] = inertiaTensor[1];
			result[0][2] = result[2][0] = inertiaTensor[2];
			result[2][1] = result[1][2] = inertiaTensor[4];
		}
		catch (ArrayIndexOutOfBoundsException e) {
			Messages.error("Failed to get inertia tensor: provided return array size is not consistent", e);
		}
		
		return result;
	}
	
	public final double evaluateAt(int type, int entity) throws IllegalStateException
	{
		switch (type)
		{
			// Types 7 and 8 are the only ones handled. Any other type logs an error and gives 0.0.
			case 7: // face area
				return getFaceArea(entity);
			case 8: // edge length
				return getEdgeLength(entity);
		}
		
		Messages.error("Failed to get entity measure: Bad type");
		return 0.0;
	}
	
	public boolean readEvaluator(ConvertedInputStream input)
	{
		try {	
			// The stream layout is: an int, a byte, and when that byte is 1, area, volume, center
			// xyz, six tensor doubles, a short of flags, the rotate center, one point, and three
			// scale vectors.
			input.readInt(); // Unused
			byte eval = input.readByte();
		
			// The flags short read here replaces any earlier flags. Any byte other than 1 instead
			// adds FLAG_INVALID, which turns the getters' GeomException into default returns.
			if (eval == 1)
			{
				area = input.readDouble();
				volume = input.readDouble();
				centerOfGravity = new PAN_CtlPoint(input.readDouble(), input.readDouble(), input.readDouble());
				inertiaTensor = new double[6];
			
				for (int i = 0; i < 6; ++i)
					inertiaTensor[i] = input.readDouble();
					
				flags = input.readShort();
				
				PAN_CtlPoint tmp = new PAN_CtlPoint();
				PAN_CtlPoint scaleVectors[] =
				new PAN_CtlPoint[] { new PAN_CtlPoint(), new PAN_CtlPoint(), new PAN_CtlPoint() };
				PAN_CtlPoint rotateCenter = new PAN_CtlPoint();
				
				rotateCenter.x = input.readDouble();
				rotateCenter.y = input.readDouble();				
				rotateCenter.z = input.readDouble();
				tmp.x = input.readDouble();
				tmp.y = input.readDouble();
				tmp.z = input.readDouble();
				
				for (int i = 0; i < 3; ++i)
				{
					scaleVectors[i].x = input.readDouble();
					scaleVectors[i].y = input.readDouble();
					scaleVectors[i].z = input.readDouble();
				}
	
				orientedBox = new PAN_CtlOrientedRange(tmp, scaleVectors[0], scaleVectors[1], scaleVectors[2],
					rotateCenter);
				
				// FLAG_BOX is added only for a non-cleared range, because the stored flags short
				// is read before the box.
				if (!orientedBox.isCleared())
					flags |= FLAG_BOX;
			}
			else
				flags |= FLAG_INVALID;
	
			// A second byte gates the per-face and per-edge section. Any value other than 1 skips
			// it entirely.
			eval = input.readByte();
			
			if (eval == 1)
			{
				// Negative sizes are rejected. edgeSize is capped at Integer.MAX_VALUE / 3 so that
				// edgeSize * 3 stays in int range: 800,000,000 * 3 would overflow.
				int faceSize = input.readInt();
				int edgeSize = input.readInt();
		
				// Check that the sizes can be allocated
				if (faceSize < 0 || edgeSize < 0 || edgeSize > Integer.MAX_VALUE / 3)
				{
					Messages.error("Failed to restore mesh measurement: Invalid size");
					return false;
				}
		
				// Check if too many entities
				if (    (faceAreas != null && faceAreas.length != faceSize)
					|| (edgeLengths != null && edgeLengths.length != edgeSize)
					|| (edgeMiddles != null && edgeMiddles.length != edgeSize)
					|| (edgeTangents != null && edgeTangents.length != edgeSize * 3)
					)
				{
					Messages.error("Failed to restore mesh measurment: Inconsistent size");
					return false;
				}
				
				// Existing arrays are reused only when their lengths matched the check above.
				// Arrays that are still null are allocated here.
				if (faceAreas == null)	faceAreas = new double[faceSize];
				if (edgeLengths == null)	edgeLengths = new double[edgeSize];
				if (edgeMiddles == null)	edgeMiddles = new PAN_CtlPoint[edgeSize];
				if (edgeTangents == null)	edgeTangents = new PAN_CtlPoint[edgeSize * 3];
					
				// Face areas are stored as floats and widened to double.
				for (int i = 0; i < faceSize; ++i)
					faceAreas[i] = input.readFloat();

				for (int i = 0; i < edgeSize; ++i)
				{
					// A byte of 1 means the edge has data. The boolean then decides whether a
					// length and a middle follow, while the three tangents always follow. Edges
					// with another byte keep their slots unchanged.
					if (input.readByte() == 1)
					{
						if (input.readBoolean())
						{
							edgeLengths[i] = input.readFloat();
							
							edgeMiddles[i] = new PAN_CtlPoint();
							edgeMiddles[i].x = input.readFloat();
							edgeMiddles[i].y = input.readFloat();
							edgeMiddles[i].z = input.readFloat();
						}
						
						edgeTangents[i*3] = new PAN_CtlPoint();
						edgeTangents[i*3+1] = new PAN_CtlPoint();
						edgeTangents[i*3+2] = new PAN_CtlPoint();
											
						edgeTangents[i*3].x = input.readFloat();
						edgeTangents[i*3].y = input.readFloat();
						edgeTangents[i*3].z = input.readFloat();
						
						edgeTangents[i*3+1].x = input.readFloat();
						edgeTangents[i*3+1].y = input.readFloat();
						edgeTangents[i*3+1].z = input.readFloat();
						
						edgeTangents[i*3+2].x = input.readFloat();
						edgeTangents[i*3+2].y = input.readFloat();
						edgeTangents[i*3+2].z = input.readFloat();
					}
				}
			}
			
			return true;
		}
		catch (IOException e) {
			Messages.error("Failed to restore mesh measurement", e);
		}
		finally {
			// pending is cleared on every exit, including the false returns and IOException.
			// Getters then stop throwing and see whatever fields were read before the failure.
			pending = false;
		}
		
		return false;
	}

	/*****************************************************************************
	 * Extended Properties
	 */
	public final boolean isDegenerate() { return pending; }
	
	/*****************************************************************************
	 * Internal Properties
	 */
	final MeshBase getOwner() 				{ return owner; }
	private void setOwner(MeshBase owner) 	{ this.owner = owner; }
	/**
	 * The current owner is detached before the new one is set, so getOwner must not be null here.
	 * The result is what the new owner's setMeasurement returns.
	 */
	boolean attach(MeshBase owner) {
		if (owner == null)
			return false;
		getOwner().setMeasurement(null);
		setOwner(owner);
		return owner.setMeasurement(this);
	}
	
	/*****************************************************************************
	 * Internal Methods
	 */
	void clear()
	{
		// pending, flags, area and volume are left as they are.
		centerOfGravity = null;
		inertiaTensor = null;
		faceAreas = null;
		edgeLengths = null;
		edgeMiddles = null;
		edgeTangents = null;
		owner = null;
		orientedBox = null;
	}
	synchronized void lock() {}
	
	/**
	 * The arrays and points are shared with the source, not cloned; the pending state and flags
	 * are copied.
	 */
	MeshMeasure copy(MeshBase owner) throws OutOfMemoryError
	{
		// The new owner is not told about this copy. attach does that.
		MeshMeasure result = new MeshMeasure(owner, pending);
		result.flags = flags;
		
		result.area = area;
		result.volume = volume;
		result.centerOfGravity = centerOfGravity;
		result.inertiaTensor = inertiaTensor;
		result.faceAreas = faceAreas;
		result.edgeLengths = edgeLengths;
		result.edgeMiddles = edgeMiddles;
		result.edgeTangents = edgeTangents;
		result.orientedBox = orientedBox;
		
		return result;
	}
	
	boolean matches(MeshMeasure measurement, boolean exactMatch) {
		return true;
	}
	
	public boolean equals(Object o) {
		// Two measures are equal when their owners are equal.
		return (o instanceof MeshMeasure)
			? getOwner().equals(((MeshMeasure) o).getOwner())
			: false;
	}
	
	/*****************************************************************************
	 * Private Methods
	 */
	private final int getFaceCount() { return (faceAreas == null) ? 0 : faceAreas.length; }
	private final int getEdgeCount() { return (edgeLengths == null) ? 0 : edgeLengths.length; }
	
	private double getFaceArea(int face) throws IllegalStateException
	{
		// A clean owner answers first. Only a dirty owner reaches the pending check and the stored
		// array.
		if (!getOwner().isDirty())
			return getOwner().getFaceArea(face);
			
		if (isDegenerate())
			throw new IllegalStateException("Edge length is not yet available");
			
		// With no stored areas, the topology computes the area on demand.
		if (faceAreas == null)
			return getOwner().getTopology2().computeFaceArea(face);

		double result = 0.0;
		
		try {
			// The face ID is 1-based. An out-of-range ID is logged and gives 0.0.
			result = faceAreas[--face];
		}
		catch (Exception e) {
			Messages.error("Failed to get face area", e);
		}
		
		return result;
	}

	private double getEdgeLength(int edge) throws IllegalStateException
	{
		if (!getOwner().isDirty())
			return getOwner().getEdgeLength(edge);
		
		int group = getOwner().getTopology2().getGroup(edge);
		
		if (isDegenerate())
			throw new IllegalStateException("Edge length is not yet available");
			
		// The topology answers when no lengths are stored or when the edge is in group 0 or 2.
		if (edgeLengths == null || group == 2 || group == 0)
			return getOwner().getTopology2().getEdgeLength(edge);

		double result = 0.0;
		
		try {
			// The edge ID is 1-based. A failure is logged and leaves the result at 0.0.
			result = edgeLengths[--edge];
		}
		catch (Exception e) {
			Messages.error("Failed to get edge length", e);
		}
		
		return result;
	}
	
	// Data fields
	private double	area = 0.0;
	private double	volume = 0.0;
	
	private PAN_CtlPoint	centerOfGravity = null;
	private PAN_CtlOrientedRange	orientedBox = null;
	
	private double[] inertiaTensor = null;		// 6 values of the symmetric tensor: xx, xy, xz, yy, yz, zz
	private double[] faceAreas = null;			// Value for each face
	private double[] edgeLengths = null;		// Value for each edge
	
	private PAN_CtlPoint[] edgeMiddles = null;		// Middle point of each edge
	private PAN_CtlPoint[] edgeTangents = null;		// Start, middle and end tangent of each edge
	
	// Map back to owner
	private MeshBase owner = null;
	/**
	 * Stays true until readEvaluator finishes, whether it succeeds or fails.
	 */
	private boolean pending = true;
	/**
	 * A bit set of the FLAG_ constants below. Bits 1 to 128 mark available values, and 4096 marks
	 * the measures as invalid.
	 */
	private short flags = 0;
	
	private static final short FLAG_VOLUME = 1;
	private static final short FLAG_UNUSED_2 = 2;
	private static final short FLAG_AREA = 4;
	private static final short FLAG_CENTER = 8;
	private static final short FLAG_UNUSED_16 = 16;
	private static final short FLAG_UNUSED_32 = 32;
	private static final short FLAG_TENSOR = 64;
	private static final short FLAG_BOX = 128;
	
	/**
	 * Set when the first evaluator byte in the stream is not 1.
	 */
	private static final short FLAG_INVALID = (short) 4096;
}
