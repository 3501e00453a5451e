/*
 * Reads triangle index triples, optional polygon ids and point coordinates from a
 * ConvertedInputStream into a Mesh. If a BitArray is supplied, the reader is in bit mode: triples
 * are appended to the array as packed values, and seekPoly and advanceBase move through it by
 * polygon count. Otherwise indices go straight into the mesh through setPoly, and a following
 * point block fills the mesh's point pool.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.IOException;

class PolyStreamReader {

	/**
	 * Non-null selects bit mode; only the two-argument constructor sets it.
	 */
	private BitArray bitStream = null;
	private int startIndex = 0;
	private int polyCount = 0;
	private int streamPos = 0;
	private final int[] tmpIndices = new int[3];
	private final  PAN_CtlPoint tmpPoint = new PAN_CtlPoint();

	Mesh mesh = null;

	PolyStreamReader(Mesh paramMesh) throws IllegalArgumentException {
		setMesh(paramMesh);
	}

	PolyStreamReader(Mesh paramMesh, BitArray paramBitArray)
			throws IllegalArgumentException {
		this(paramMesh);
		this.bitStream = paramBitArray;
	}

	Mesh getMesh() {
		return this.mesh;
	}

	void setMesh(Mesh paramMesh) throws IllegalArgumentException {
		if (paramMesh == null)
			throw new IllegalArgumentException(
					"Unable to set mesh: invalid object");
		this.mesh = paramMesh;
	}

	/**
	 * Moves the bit index to the start of polygon paramInt2, at 3 values times getValueSize() per
	 * polygon; for example, 4 polygons at size 12 give 144. Returns false outside bit mode or when
	 * the index is out of range.
	 */
	boolean seekPoly(int paramInt1, int paramInt2) {
		if (!(isBitMode()))
			return false;
		this.startIndex = paramInt1;
		this.polyCount = paramInt2;

		try {
			// each polygon occupies three packed index values
			this.bitStream.setIndex(3 * paramInt2
					* this.bitStream.getValueSize());
		} catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
			Messages.error("failed to set stream index : nPoly = " + paramInt2);
			return false;
		}

		return true;
	}

	void readPolys(ConvertedInputStream paramConvertedInputStream,
			int paramInt1, int paramInt2) throws IOException {
		Mesh localMesh = getMesh();
		MeshTopology localMeshTopology = localMesh.getTopology();

		if (isBitMode()) {
			BitArray localBitArray = this.bitStream;
			int i = 1;
			// A batch starting at polygon 0 rewinds the position, seeks to polygon 0, zeroes the
			// mesh point count and clears the array, so a sequence of batches must begin at 0.
			if (paramInt1 == 0) {
				int j = (localMesh.getVertexMap() == null) ? localMesh.getVertexCount() : localMesh
						.getVertexMap().size();
				this.streamPos = 0;
				seekPoly(0, 0);
				localMesh.setPointCount(0);
				localBitArray.clear();
			}
			// In bit mode, ids are read only when the topology exists and is non-empty; the other
			// mode reads them whenever a topology exists.
			boolean k = (localMeshTopology != null) && (localMeshTopology.size() > 0);

			for (int n = paramInt1; n - paramInt1 < paramInt2; ++n) {
				if (k)
					localMeshTopology.setPolyId(n,
							paramConvertedInputStream.readInt());
				localBitArray.readValues(paramConvertedInputStream, 3);
			}

			this.streamPos += 3 * paramInt2;
		} else {
			int[] arrayOfInt = this.tmpIndices;

			for (int i = paramInt1; i - paramInt1 < paramInt2; ++i) {
				if (localMeshTopology != null)
					localMeshTopology.setPolyId(i,
							paramConvertedInputStream.readInt());
				for (int j = 0; j < 3; ++j)
					arrayOfInt[j] = paramConvertedInputStream.readInt();
				localMesh.setPoly(i, arrayOfInt);
			}

			// The point block is a count, then x, y and z floats for each new point, appended
			// after the existing points; the pool is allocated only for a first batch that has
			// none.
			int v = paramConvertedInputStream.readInt();
			if (v < 0)
				throw new MeshFormatException("Invalid point count: " + v);
			if ((paramInt1 == 0) && (localMesh.getPointPool() == null)) {
				localMesh.setPointCount(0);
				localMesh.allocatePoints(v);
			}

			// The sum is taken in long, and the capacity as 3L, so a huge count cannot overflow
			// the check; for example, 10 new points after 5 existing need 45 floats.
			long total = (long) v + localMesh.getPointCount();
			float[] poolPoints = localMesh.getPointPool();
			if ((v > 0)
					&& ((poolPoints == null) || (3L * total > poolPoints.length)))
				throw new MeshFormatException("Point count exceeds point pool: "
						+ total);
			v = (int) total;
			for (int l = localMesh.getPointCount(); l < v; ++l)
				for (int m = 0; m < 3; ++m)
					poolPoints[m + 3 * l] = paramConvertedInputStream
							.readFloat();
			this.streamPos = v;
			localMesh.setPointCount(v);
		}
	}

	/**
	 * Adds three points for every mesh polygon beyond the count given to seekPoly: 10 mesh
	 * polygons after seeking to 4 add 18.
	 */
	boolean advanceBase() {
		if (!(isBitMode()))
			return false;
		getMesh().setPointCount(getMesh().getPointCount() + 3 * (getMesh().getPolyCount() - this.polyCount));
		return true;
	}

	boolean isBitMode() {
		return (this.bitStream != null);
	}
}
