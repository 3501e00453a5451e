/*
 * Models a tube of radius tubeRadius swept by sweepAngle radians around a ring of radius
 * ringRadius, optionally closed by flat end caps. Points are produced in local units where the
 * ring radius is 1 and the sweep turns from +x toward -y; the matrix from buildMatrix places and
 * scales them. Side triangles are numbered first (16 tube steps by segmentsPerSweep() sweep steps,
 * two per quad), then 16 per cap. Vertex v is corner (v-1)%3 of triangle (v-1)/3+1, which
 * computePoints turns into positions and normals. Scoop, slot and arc queries walk these numbers,
 * and the measure methods use closed-form formulas.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeometryView;
import com.melsanor.geom3d.MeshException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class TorusSector extends MeshElementBase implements GeometryView {

	/**
	 * When true, countVertices adds 32 cap triangles and getSurfaceArea adds two cap disks; only
	 * readFrom sets it.
	 */
	private boolean closed = false;

	private static final int SWEEP_STEPS = 16;

	private static final int TUBE_STEPS = 16;

	/**
	 * In radians; isFullCircle treats 2π within 1e-7 as a full ring.
	 */
	private double sweepAngle;

	private double ringRadius;

	private double tubeRadius;

	/**
	 * Defaults: origin at zero, +x and +z as the two directions, tube radius 0.5 and ring radius
	 * 1, with the other constructor supplying a sweep of π and no caps.
	 */
	public TorusSector(int paramInt) {
		this(paramInt, new PAN_CtlPoint(), new PAN_CtlPoint(1.0D, 0.0D, 0.0D),
				new PAN_CtlPoint(0.0D, 0.0D, 1.0D), 0.5D, 1.0D);
	}

	public TorusSector(int paramInt, PAN_CtlPoint paramPAN_CtlPoint1,
			PAN_CtlPoint paramPAN_CtlPoint2, PAN_CtlPoint paramPAN_CtlPoint3,
			double paramDouble1, double paramDouble2) {
		super(paramInt);

		// Radii are set before buildMatrix, which scales by ringRadius, and sweepAngle before
		// getPointCache, which encodes it.
		this.tubeRadius = paramDouble1;
		this.ringRadius = paramDouble2;
		this.transform = buildMatrix(paramPAN_CtlPoint1, paramPAN_CtlPoint2,
				paramPAN_CtlPoint3);
		this.sweepAngle = 3.141592653589793D;
		setElementType(getPointCache());
	}

	// Packs the radius ratio and the sweep angle in degrees into a type code.
	private int getPointCache() {
		// Example: tube 0.5, ring 1 and sweep π give 268435456 + (180 << 18) + 0.5·262144 =
		// 315752448.
		double d = this.tubeRadius / this.ringRadius;
		int i = 0;

		if (d > 1.0D) {
			d = 1.0D / d;
			i = 134217728;
		}

		// Degrees up to 360 shifted left by 18 stay below 2^27, so they never reach the inversion
		// flag bit.
		i += 268435456
				+ (((int) (this.sweepAngle * 180.0D / 3.141592653589793D)) << 18);
		return i + (int) (d * 262144.0D);
	}

	public PAN_CtlRange computeBounds(PAN_CtlRange paramPAN_CtlRange) {
		return computeRange(paramPAN_CtlRange, true);
	}

	@Override
	PAN_CtlRange computeRange(PAN_CtlRange paramPAN_CtlRange, boolean paramBoolean) {
		// A passed range is reset to the origin, so the local origin is always inside the box.
		if (paramPAN_CtlRange == null) {
			paramPAN_CtlRange = new PAN_CtlRange();
		} else {
			paramPAN_CtlRange.min.setPoint(0.0D, 0.0D, 0.0D);
			paramPAN_CtlRange.max.setPoint(0.0D, 0.0D, 0.0D);
		}

		// Extents are in ring-radius units: d1 is the tube radius and d2 the outer radius.
		double d1 = this.tubeRadius / this.ringRadius;
		double d2 = 1.0D + d1;
		paramPAN_CtlRange.add(0.0D, 0.0D, d1);
		paramPAN_CtlRange.add(0.0D, 0.0D, -d1);

		paramPAN_CtlRange.add(d2, 0.0D, 0.0D);

		// Each quarter turn swept adds the outer extreme on that axis; y goes negative because
		// angles turn toward -y.
		if (this.sweepAngle >= 1.5707963267948966D) {
			paramPAN_CtlRange.add(0.0D, -d2, 0.0D);

			if (this.sweepAngle >= 3.141592653589793D) {
				paramPAN_CtlRange.add(-d2, 0.0D, 0.0D);

				if (this.sweepAngle >= 4.71238898038469D) {
					paramPAN_CtlRange.add(0.0D, d2, 0.0D);
				}
			}
		}

		// Below three quarter turns, the outer coordinates at the sweep end are added; for sweep
		// π, ratio 0.5, the box is x in [-1.5, 1.5], y in [-1.5, 0] and z in [-0.5, 0.5].
		if (this.sweepAngle < 4.71238898038469D) {
			paramPAN_CtlRange.add(d2 * Math.cos(this.sweepAngle), 0.0D, 0.0D);
			paramPAN_CtlRange.add(0.0D, -d2 * Math.sin(this.sweepAngle), 0.0D);
		}

		// When requested, the local box is mapped to world coordinates through the placement
		// matrix.
		if (paramBoolean) {
			Vue3DUtil.transform(this.transform, paramPAN_CtlRange, null,
					paramPAN_CtlRange);
		}

		return paramPAN_CtlRange;
	}

	/**
	 * countVertices returns triangles, so this is three vertices per triangle.
	 */
	public int getVertexCount() {
		return (countVertices() * 3);
	}

	public IndexSuccession getVertexIndices() {
		return Util.succession(1, getVertexCount());
	}

	/**
	 * Enumerates vertex indices along a loop; it yields limit + 1 values, the last either closing
	 * the loop at start or landing on the far end.
	 */
	public IndexSuccession scoopIndices(int scoop) {
		final int stepSize;
		final int start;
		final int limit;
		final boolean wrap;

		// Scoops 1 and 2 step one sweep segment (32 triangles, 96 vertices) at a time from tube
		// step 0 or 8, the outer or inner equator; they wrap only when sweepAngle equals 2π
		// exactly.
		if (scoop < 3) {
			stepSize = 96;
			start = (scoop - 1) * 16 * 3 + 1;
			limit = segmentsPerSweep();
			wrap = this.sweepAngle == 6.283185307179586D;
		} else {
			// Scoops 3 and 4 step one tube step (6 vertices) around the tube at the start or the
			// end angle, and always close.
			stepSize = 6;
			start = scoop == 3 ? 1 : (segmentsPerSweep() - 1) * 16 * 6 + 2;
			limit = 16;
			wrap = true;
		}

		IndexSuccession scoopEnumer = new IndexSuccession() {
			int pos = 0;

			public boolean hasNext() {
				return this.pos <= limit;
			}

			public int next() throws NoSuchElementException {
				if (!(hasNext())) {
					throw new NoSuchElementException("Out of enumerator scoop");
				}
				// Without wrap, the last value is corner 1 of the last segment's first triangle,
				// which lies at the end angle of the sweep.
				if (this.pos == limit) {
					if (wrap) {
						this.pos += 1;
						return start;
					}
					return start + 1 + this.pos++ * stepSize - stepSize;
				}

				return start + this.pos++ * stepSize;
			}
		};

		return scoopEnumer;
	}

	public PAN_CtlPoint getPoint(int paramInt,
			PAN_CtlPoint paramPAN_CtlPoint) {
		// Example: vertex 5 is corner 1 of triangle 2; all three corners are computed and one is
		// copied.
		int i = (paramInt - 1) / 3 + 1;
		PAN_CtlPoint[] arrayOfPAN_CtlPoint = new PAN_CtlPoint[3];
		computePoints(i, arrayOfPAN_CtlPoint, null);

		if (paramPAN_CtlPoint == null) {
			paramPAN_CtlPoint = new PAN_CtlPoint();
		}

		paramPAN_CtlPoint.setPoint(arrayOfPAN_CtlPoint[((paramInt - 1) % 3)]);
		return paramPAN_CtlPoint;
	}

	public int countVertices() {
		// Triangle count: with 64 sweep segments and no caps, 2048 triangles, so getVertexCount
		// gives 6144.
		return (16 * segmentsPerSweep() * 2 + (isClosed() ? 32 : 0));
	}

	public int countItems() {
		return countVertices();
	}

	public IndexSuccession getFaceIndices() {
		return Util.succession(1, countVertices());
	}

	public IndexSuccession getIndexRange(int paramInt) {
		// Range 1 is the side triangles; 2 and 3 are the 16 triangles of each cap, whether or not
		// caps are on. Any other value gives null.
		int i = 16 * segmentsPerSweep() * 2;
		int j = 16;

		switch (paramInt) {
		case 1:
			return Util.succession(1, i);
		case 2:
			return Util.succession(1 + i, j);
		case 3:
			return Util.succession(1 + (i + j), j);
		}

		return null;
	}

	private PAN_CtlPoint computeRingPoint(int paramInt1, int paramInt2,
			PAN_CtlPoint paramPAN_CtlPoint) {
		if (paramPAN_CtlPoint == null) {
			paramPAN_CtlPoint = new PAN_CtlPoint();
		}

		// Local point at sweep step paramInt1 and tube step paramInt2, each tube step being π/8.
		double d1 = this.sweepAngle / segmentsPerSweep();
		double d2 = 0.39269908169872414D;
		double d3 = Math.cos(d1 * paramInt1);
		double d4 = Math.sin(d1 * paramInt1);
		double d5 = Math.cos(d2 * paramInt2);
		double d6 = Math.sin(d2 * paramInt2);
		double d7 = 1.0D + this.tubeRadius / this.ringRadius * d5;
		paramPAN_CtlPoint.setPoint(d3 * d7, -d4 * d7, this.tubeRadius / this.ringRadius * d6);
		return paramPAN_CtlPoint;
	}

	// Triangles of the two end caps, which follow the side triangles.
	private void computeRingPoints(int paramInt,
			PAN_CtlPoint[] paramArrayOfPAN_CtlPoint1,
			PAN_CtlPoint[] paramArrayOfPAN_CtlPoint2) {
		// Converts to a cap-local number; 1 to 16 fan the start cap and 17 to 32 the end cap.
		int i = segmentsPerSweep();
		paramInt = paramInt - 16 * i * 2;

		if (paramInt <= 16) {
			if (paramArrayOfPAN_CtlPoint1 != null) {
				// The start cap fans from the ring centre at angle 0 to tube steps n-1 and n; step
				// 16 lands on step 0.
				paramArrayOfPAN_CtlPoint1[0].setPoint(1.0D, 0.0D, 0.0D);
				computeRingPoint(0, paramInt - 1, paramArrayOfPAN_CtlPoint1[1]);
				computeRingPoint(0, paramInt, paramArrayOfPAN_CtlPoint1[2]);
			}

			if (paramArrayOfPAN_CtlPoint2 != null) {
				// Start-cap normals are a fixed (0, 1, 0) for all three corners.
				paramArrayOfPAN_CtlPoint2[0].setPoint(0.0D, 1.0D, 0.0D);
				paramArrayOfPAN_CtlPoint2[1].setPoint(0.0D, 1.0D, 0.0D);
				paramArrayOfPAN_CtlPoint2[2].setPoint(0.0D, 1.0D, 0.0D);
			}
		} else {
			paramInt -= 16;

			if (paramArrayOfPAN_CtlPoint1 != null) {
				// The end cap fans from the ring centre at the sweep end to tube points on the
				// last sweep step.
				paramArrayOfPAN_CtlPoint1[0].setPoint(Math.cos(this.sweepAngle),
						-Math.sin(this.sweepAngle), 0.0D);
				computeRingPoint(i, paramInt - 1, paramArrayOfPAN_CtlPoint1[1]);
				computeRingPoint(i, paramInt, paramArrayOfPAN_CtlPoint1[2]);
			}

			if (paramArrayOfPAN_CtlPoint2 != null) {
				PAN_CtlPoint localPAN_CtlPoint1 = paramArrayOfPAN_CtlPoint2[0];
				PAN_CtlPoint localPAN_CtlPoint2 = paramArrayOfPAN_CtlPoint2[1];
				PAN_CtlPoint localPAN_CtlPoint3 = paramArrayOfPAN_CtlPoint2[2];

				// Positions are reused or recomputed, turned into one normal by offset and cross,
				// then copied to all three slots.
				if (paramArrayOfPAN_CtlPoint1 != null) {
					localPAN_CtlPoint1.setPoint(paramArrayOfPAN_CtlPoint1[0]);
					localPAN_CtlPoint2.setPoint(paramArrayOfPAN_CtlPoint1[1]);
					localPAN_CtlPoint3.setPoint(paramArrayOfPAN_CtlPoint1[2]);
				} else {
					localPAN_CtlPoint1.setPoint(Math.cos(this.sweepAngle),
							-Math.sin(this.sweepAngle), 0.0D);
					computeRingPoint(i, paramInt - 1, localPAN_CtlPoint2);
					computeRingPoint(i, paramInt, localPAN_CtlPoint3);
				}

				localPAN_CtlPoint3.offset(localPAN_CtlPoint2);
				localPAN_CtlPoint2.offset(localPAN_CtlPoint1);
				localPAN_CtlPoint3.cross(localPAN_CtlPoint2,
						localPAN_CtlPoint1);
				localPAN_CtlPoint2.setPoint(localPAN_CtlPoint1);
				localPAN_CtlPoint3.setPoint(localPAN_CtlPoint1);
			}
		}
	}

	public void computePoints(int edgeIndex,
			PAN_CtlPoint[] paramArrayOfPAN_CtlPoint1,
			PAN_CtlPoint[] paramArrayOfPAN_CtlPoint2) {
		// Null entries in either array are filled, so callers may pass arrays of nulls; each array
		// needs length 3.
		for (int i = 0; (paramArrayOfPAN_CtlPoint2 != null) && (i < 3); ++i) {
			if (paramArrayOfPAN_CtlPoint2[i] == null) {
				paramArrayOfPAN_CtlPoint2[i] = new PAN_CtlPoint();
			}
		}

		for (int i = 0; (paramArrayOfPAN_CtlPoint1 != null) && (i < 3); ++i) {
			if (paramArrayOfPAN_CtlPoint1[i] == null) {
				paramArrayOfPAN_CtlPoint1[i] = new PAN_CtlPoint();
			}
		}

		int i = segmentsPerSweep();

		// Numbers past the side triangles are cap triangles.
		if (edgeIndex > 16 * i * 2) {
			computeRingPoints(edgeIndex, paramArrayOfPAN_CtlPoint1,
					paramArrayOfPAN_CtlPoint2);
			return;
		}

		double d1 = this.tubeRadius / this.ringRadius;

		double d2 = this.sweepAngle / i;

		double d3 = 0.39269908169872414D;
		// Zero-based triangle t gives quad t/2, sweep step k = quad/16 and tube step l = quad%16;
		// for example, triangle 35 gives t = 34, k = 1, l = 1, even.
		int j = --edgeIndex / 2;
		int k = j / 16;
		int l = j % 16;
		double d4 = k * d2;
		double d5 = Math.cos(d4);
		double d6 = Math.sin(d4);
		d4 += d2;
		double d7 = Math.cos(d4);
		double d8 = Math.sin(d4);
		d4 = l * d3;
		double d9 = Math.cos(d4);
		double d10 = Math.sin(d4);
		// Distance from the axis in ring units; normals are the same direction without the tube
		// ratio.
		double d11 = 1.0D + d1 * d9;

		// each quad of the tube surface is split into two triangles
		if (edgeIndex % 2 == 0) {
			// Even t: corners at (k,l), (k+1,l) and (k+1,l+1).
			if (paramArrayOfPAN_CtlPoint2 != null) {
				paramArrayOfPAN_CtlPoint2[0].setPoint(d5 * d9, -d6 * d9, d10);
			}

			if (paramArrayOfPAN_CtlPoint1 != null) {
				paramArrayOfPAN_CtlPoint1[0].setPoint(d5 * d11, -d6 * d11, d1
						* d10);
			}

			if (paramArrayOfPAN_CtlPoint2 != null) {
				paramArrayOfPAN_CtlPoint2[1].setPoint(d7 * d9, -d8 * d9, d10);
			}

			if (paramArrayOfPAN_CtlPoint1 != null) {
				paramArrayOfPAN_CtlPoint1[1].setPoint(d7 * d11, -d8 * d11, d1
						* d10);
			}

			d4 += d3;

			double d12 = Math.cos(d4);
			double d13 = Math.sin(d4);
			double d14 = 1.0D + d1 * d12;

			if (paramArrayOfPAN_CtlPoint2 != null) {
				paramArrayOfPAN_CtlPoint2[2].setPoint(d7 * d12, -d8 * d12, d13);
			}

			if (paramArrayOfPAN_CtlPoint1 != null)
				paramArrayOfPAN_CtlPoint1[2].setPoint(d7 * d14, -d8 * d14, d1
						* d13);
		} else {
			// Odd t: corner 2 at (k,l), corner 0 at (k+1,l+1) and corner 1 at (k,l+1), completing
			// the quad.
			if (paramArrayOfPAN_CtlPoint2 != null) {
				paramArrayOfPAN_CtlPoint2[2].setPoint(d5 * d9, -d6 * d9, d10);
			}

			if (paramArrayOfPAN_CtlPoint1 != null) {
				paramArrayOfPAN_CtlPoint1[2].setPoint(d5 * d11, -d6 * d11, d1
						* d10);
			}

			d4 += d3;

			double d12 = Math.cos(d4);
			double d13 = Math.sin(d4);
			double d14 = 1.0D + d1 * d12;

			if (paramArrayOfPAN_CtlPoint2 != null) {
				paramArrayOfPAN_CtlPoint2[0].setPoint(d7 * d12, -d8 * d12, d13);
			}

			if (paramArrayOfPAN_CtlPoint1 != null) {
				paramArrayOfPAN_CtlPoint1[0].setPoint(d7 * d14, -d8 * d14, d1
						* d13);
			}

			if (paramArrayOfPAN_CtlPoint2 != null) {
				paramArrayOfPAN_CtlPoint2[1].setPoint(d5 * d12, -d6 * d12, d13);
			}

			if (paramArrayOfPAN_CtlPoint1 != null)
				paramArrayOfPAN_CtlPoint1[1].setPoint(d5 * d14, -d6 * d14, d1
						* d13);
		}
	}

	public Enumeration enumerateAt(PAN_CtlPoint paramPAN_CtlPoint) {
		return null;
	}

	public int getFaceFlags(int paramInt) {
		return 0;
	}

	public GeometryView asGeometryView() {
		return this;
	}

	private boolean isClosed() {
		return this.closed;
	}

	private boolean isFullCircle() {
		return (Math.abs(this.sweepAngle - 6.283185307179586D) < 1.0E-007D);
	}

	public int getSlotCount(int paramInt) {
		switch (paramInt) {
		case 7:
			// Type 7 has 1 slot, or 3 with caps; type 8 has 4, or 3 for a full ring.
			return (isClosed() ? 3 : 1);

		case 8:
			return (isFullCircle() ? 3 : 4);

		case 9:
			return 1;
		}

		return 0;
	}

	public IndexSuccession getSlotIndices(int paramInt) {
		return Util.succession(1, getSlotCount(paramInt));
	}

	public int getSlotKind(int paramInt1, int paramInt2) {
		return (paramInt1 == 7 ? 3 : paramInt1 == 8 ? 2 : 0);
	}

	public IndexSuccession getSlotSubIndices(int paramInt1, int paramInt2) {
		return null;
	}

	public int getSlotSubCount(int paramInt1, int paramInt2) {
		return 0;
	}

	public int getFaceVertexCount(int paramInt) {
		return 3;
	}

	public PAN_CtlPoint getSlotPoint(int paramInt,
			PAN_CtlPoint paramPAN_CtlPoint) {
		int i = 0;
		int j = 0;

		// Picks the vertex halfway along the matching scoop: with 64 segments, slot 1 gives 1 +
		// 32·96 = 3073, and slot 3 gives 1 + 8·6 = 49.
		if (paramInt < 3) {
			i = 96;
			j = (paramInt - 1) * 16 * 3 + 1;
			paramInt = segmentsPerSweep();
		} else {
			i = 6;
			j = paramInt == 3 ? 1
					: (segmentsPerSweep() - 1) * 16 * 6 + 2;
			paramInt = 16;
		}

		paramInt /= 2;

		paramInt = j + paramInt * i;

		return getPoint(paramInt, paramPAN_CtlPoint);
	}

	public PAN_CtlPoint getSlotDirection(int paramInt,
			PAN_CtlPoint paramPAN_CtlPoint) {
		return null;
	}

	public PAN_CtlPoint getSlotStartPoint(int paramInt,
			PAN_CtlPoint paramPAN_CtlPoint) {
		return null;
	}

	public PAN_CtlPoint getSlotEndPoint(int paramInt,
			PAN_CtlPoint paramPAN_CtlPoint) {
		return null;
	}

	public VueArcInfo getArcInfo(int paramInt) {
		PAN_CtlPoint localPAN_CtlPoint1 = getTranslation((PAN_CtlPoint) null);
		PAN_CtlPoint localPAN_CtlPoint2 = getColumnPoint(null, 2);
		PAN_CtlPoint localPAN_CtlPoint3 = getColumnPoint(null, 0);
		PAN_CtlPoint localPAN_CtlPoint4 = new PAN_CtlPoint();
		double d2;
		double d1;
		// Arcs 1 and 2 use radius ringRadius ± tubeRadius and span 0 to sweepAngle.
		if (paramInt < 3) {
			d1 = this.ringRadius
					+ (paramInt == 1 ? this.tubeRadius : -this.tubeRadius);

			localPAN_CtlPoint3.scale(d1);
			localPAN_CtlPoint2.cross(localPAN_CtlPoint3, localPAN_CtlPoint4)
					.normalize().scale(d1);
			d2 = this.sweepAngle;
		} else {
			// Arcs 3 and 4 are full tube circles of tubeRadius; arc 4 replaces the first axis with
			// the direction to the end-angle vertex.
			if (paramInt == 4) {
				getPoint((segmentsPerSweep() - 1) * 16 * 6 + 2,
						localPAN_CtlPoint3).offset(localPAN_CtlPoint1)
						.normalize();
			}

			localPAN_CtlPoint1.add(localPAN_CtlPoint3, this.ringRadius);
			localPAN_CtlPoint3.scale(this.tubeRadius);

			localPAN_CtlPoint4.setPoint(localPAN_CtlPoint2);
			localPAN_CtlPoint4.normalize().scale(this.tubeRadius);
			d2 = 6.283185307179586D;
		}
		return new ArcSegment(paramInt, localPAN_CtlPoint1, localPAN_CtlPoint3,
				localPAN_CtlPoint4, 0.0D, d2, 1.0D);
	}

	public boolean isSlotHidden(int paramInt) {
		return false;
	}

	public boolean isSlotDegenerate(int paramInt) {
		return false;
	}

	public int getSlotFlags(int paramInt) {
		return 0;
	}

	public PAN_CtlPoint getSlotCenter(int paramInt,
			PAN_CtlPoint paramPAN_CtlPoint) {
		PAN_CtlPoint localPAN_CtlPoint = getTranslation(paramPAN_CtlPoint);
		PAN_CtlPoint tempPoint = getColumnPoint(null, 0);

		switch (paramInt) {
		// Case 2 offsets the origin by ringRadius along the first column; case 3 does so along the
		// direction to the end-angle vertex; other slots return the origin.
		case 2:
			localPAN_CtlPoint.add(tempPoint, this.ringRadius);
			break;
		case 3:
			getPoint((segmentsPerSweep() - 1) * 16 * 6 + 2,
					tempPoint).offset(localPAN_CtlPoint).normalize();

			localPAN_CtlPoint.add(tempPoint, this.ringRadius);
		}

		return localPAN_CtlPoint;
	}

	public PAN_CtlPoint getSlotAxis(int paramInt,
			PAN_CtlPoint paramPAN_CtlPoint) {
		switch (paramInt) {
		case 2:
			// Slot 2 uses the reversed column-2 axis; all others use it as is.
			return getColumnPoint(paramPAN_CtlPoint, 2).scale(-1.0D);
		}

		return getColumnPoint(paramPAN_CtlPoint, 2);
	}

	@Override
	public int getSegmentCount(int paramInt) {
		// Returns 1 for side triangles, 2 for the first 16 cap triangles and 3 beyond.
		int j = 16 * segmentsPerSweep() * 2;

		if (paramInt <= j) {
			return 1;
		}

		if (paramInt <= j + 16) {
			return 2;
		}

		return 3;
	}

	@Override
	public boolean readFrom(ConvertedInputStream paramConvertedInputStream) {
		try {
			paramConvertedInputStream.readByte();

			setColor(paramConvertedInputStream.readInt());

			long l = paramConvertedInputStream.readInt();

			PAN_CtlPoint localPAN_CtlPoint1 = paramConvertedInputStream.readPoint(null);

			PAN_CtlPoint localPAN_CtlPoint2 = paramConvertedInputStream.readPoint(null);

			PAN_CtlPoint localPAN_CtlPoint3 = paramConvertedInputStream.readPoint(null);

			// Ring radius is read before tube radius, the reverse of the constructor's argument
			// order.
			this.ringRadius = paramConvertedInputStream.readDouble();
			this.tubeRadius = paramConvertedInputStream.readDouble();
			this.sweepAngle = paramConvertedInputStream.readDouble();
			this.closed = paramConvertedInputStream.readBoolean();

			// Both rebuilds follow the reads, since they depend on the radii and sweep.
			setElementType(getPointCache());
			// The stream stores the two directions in the opposite order from buildMatrix's
			// parameters.
			this.transform = buildMatrix(localPAN_CtlPoint1, localPAN_CtlPoint3,
					localPAN_CtlPoint2);
		} catch (IOException localIOException) {
			// Read errors are printed and reported as false; the fields read before the failure
			// are kept.
			localIOException.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	private HMatrix buildMatrix(PAN_CtlPoint paramPAN_CtlPoint1,
			PAN_CtlPoint paramPAN_CtlPoint2, PAN_CtlPoint paramPAN_CtlPoint3) {
		// Axes are the two directions and their cross product, then the matrix is translated to
		// the origin and scaled by ringRadius, so local units become world units.
		PAN_CtlPoint localPAN_CtlPoint1 = paramPAN_CtlPoint2.cross(
				paramPAN_CtlPoint3, null);

		HMatrix localHMatrix = new HMatrix(paramPAN_CtlPoint2,
				localPAN_CtlPoint1, paramPAN_CtlPoint3);

		localHMatrix.translate(paramPAN_CtlPoint1, true);
		localHMatrix.scale(this.ringRadius, false);

		return localHMatrix;
	}

	public double getSurfaceArea() throws MeshException, IllegalStateException {
		// Tube circumference times centreline arc length: for radii 1 and 0.5 and sweep π, this is
		// π².
		double d = 6.283185307179586D * this.tubeRadius
				* (this.sweepAngle * this.ringRadius);

		if ((isClosed()) && (!(isFullCircle()))) {
			d += 3.141592653589793D * this.tubeRadius * this.tubeRadius * 2.0D;
		}

		return d;
	}

	public double getVolume() throws MeshException, IllegalStateException {
		// Tube cross-section times centreline arc length: π·0.25·π ≈ 2.47 for the default shape.
		return (3.141592653589793D * this.tubeRadius * this.tubeRadius * 
                        (this.sweepAngle * this.ringRadius));
	}

	public PAN_CtlPoint getCentroid(PAN_CtlPoint paramPAN_CtlPoint) throws MeshException, IllegalStateException{
		// A full ring returns its centre; otherwise the mid-sweep direction is scaled by 1 −
		// sweep/2π, so π gives (0, −0.5) locally.
		if (isFullCircle())
			return getTranslation((PAN_CtlPoint) null);

		paramPAN_CtlPoint = new PAN_CtlPoint();
		paramPAN_CtlPoint.x = Math.cos(this.sweepAngle / 2.0D);
		paramPAN_CtlPoint.y = Math.sin(this.sweepAngle / 2.0D);
		paramPAN_CtlPoint = paramPAN_CtlPoint.scale(1.0D - this.sweepAngle
				/ 6.283185307179586D);
		paramPAN_CtlPoint.y *= -1.0D;

		transformPoint(paramPAN_CtlPoint, paramPAN_CtlPoint);

		return paramPAN_CtlPoint;
	}

	public double[][] computeInertia(double[][] paramArrayOfDouble)
			throws MeshException, IllegalStateException{
		if (paramArrayOfDouble == null) {
			paramArrayOfDouble = new double[3][3];
		}

		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				paramArrayOfDouble[i][j] = 0.0D;
			}
		}

		double d1 = this.ringRadius;
		double d2 = this.tubeRadius;
		// Per-unit-mass moments of a full solid torus about its centre; radii 1 and 0.5 give
		// 0.65625 and 1.1875.
		double d3 = d2 * d2 * 5.0D / 8.0D + d1 * d1 / 2.0D;

		paramArrayOfDouble[0][0] = d3;
		paramArrayOfDouble[1][1] = d3;
		paramArrayOfDouble[2][2] = (d2 * d2 * 3.0D / 4.0D + d1 * d1);

		accumulateNormal(paramArrayOfDouble);

		return paramArrayOfDouble;
	}

	public PAN_CtlPoint getPointAt(int scalar,
			PAN_CtlPoint paramPAN_CtlPoint) throws IllegalStateException {
		return getSlotPoint(scalar, paramPAN_CtlPoint);
	}

	public double getMeasure(int paramInt1, int paramInt2) throws IllegalStateException{
		switch (paramInt1) {
		case 8:
			double d1 = this.tubeRadius;

			// Type 8 is length: sub 1 is the outer rim, sub 2 the inner rim, and any other sub is
			// the tube circumference.
			switch (paramInt2) {
			case 1:
				d1 = this.ringRadius + this.tubeRadius;
				break;
			case 2:
				d1 = this.ringRadius - this.tubeRadius;
			}

			return ((paramInt2 == 1 || paramInt2 == 2 ? this.sweepAngle : 6.283185307179586D) * d1);

		case 7:
			double d2 = 0.0D;

			// Type 7 is area: sub 1 is the side and subs 2 and 3 are cap disks; anything else
			// gives 0.
			switch (paramInt2) {
			case 1:
				d2 = 6.283185307179586D * this.tubeRadius
						* (this.sweepAngle * this.ringRadius);
				break;
			case 2:
			case 3:
				d2 = 3.141592653589793D * this.tubeRadius * this.tubeRadius;
			}

			return d2;
		}

		return 0.0D;
	}

	private int segmentsPerSweep() {
		// Computes (sweep/2)·π, truncates it and multiplies by 16: sweep π gives 4.93, so 64;
		// small sweeps fall to 1.
		return Math.max(1, 16 * (int) (this.sweepAngle / 2.0D * 3.141592653589793D));
	}
}
