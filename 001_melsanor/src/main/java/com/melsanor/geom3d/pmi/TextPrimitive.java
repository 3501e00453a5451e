/*
 * Represents a text string as glyph outlines looked up in a glyph table, plus optional box and
 * underline segments, and yields their points in world coordinates. read loads the string, origin,
 * font size, angle, slant, decoration flags, alignment and per-glyph origins, then computes
 * bounds, the tilt matrix, the alignment offset and the placement matrix. tessellate converts each
 * glyph outline to filled contours in place and counts segments and vertices, numbering glyph
 * contours first, then box, then underline. prepareView selects one segment into a shared
 * PointSlice and pointAt maps its points through the glyph, tilt and placement matrices, so
 * segments must be walked in ascending order from 0.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.TessellationSink;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Enumerator;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Vector;

/**
 * Text.
 */

public class TextPrimitive extends Primitive
{
	 /**
	  * One value per position in a 3 by 3 grid; applyAlignment matches single values only.
	  */
	 public static final int ALIGN_BOTTOM_LEFT  = 0x01;
	 public static final int ALIGN_BOTTOM_CENTER= 0x02;
	 public static final int ALIGN_BOTTOM_RIGHT = 0x04;
	 public static final int ALIGN_MIDDLE_LEFT  = 0x08;

	 public static final int ALIGN_MIDDLE_CENTER= 0x10;
     public static final int ALIGN_MIDDLE_RIGHT = 0x20;
     public static final int ALIGN_TOP_LEFT     = 0x40;
     public static final int ALIGN_TOP_CENTER   = 0x80;

	 public static final int ALIGN_TOP_RIGHT    = 0x100;

	/**
	 * Bits of the decoration byte read from the stream.
	 */
	private static final int UNDERLINE_FLAG = 0x01;
	private static final int BOX_FLAG       = 0x02;
	private static final PAN_CtlPoint UNIT_Z_AXIS
	                                  = new PAN_CtlPoint(0.0, 0.0, 1.0);

	/**
	 * Text extent in local units, read from the stream or computed in read; drives the box,
	 * underline and alignment offset.
	 */
	private final PAN_CtlRange bounds = new PAN_CtlRange();

	/**
	 * One origin per glyph, indexed by character position, with z set to 0.
	 */
	private PAN_CtlPolygon glyphOrigins = new PAN_CtlPolygon(8);

	private final PAN_CtlRange glyphBounds = new PAN_CtlRange();

	/**
	 * Reference point for text placement.
	 */
	private final PAN_CtlPoint origin = new PAN_CtlPoint();

	/**
	 * Manifest font height.
	 */
	private double fontHeight = 0.0;

	/**
	 * Manifest font width.
	 */
	private double fontWidth  = 0.0;

	/**
	 * String to display.
	 */
	private StringBuffer text = new StringBuffer();

	/**
	 * Glyph hash table.
	 * @see #getGlyph
	 */
	private IntHashtable glyphTable = null;

	/**
	 * If true, points are transformed by the full placement
	 * matrix; otherwise only its translation is applied.
	 * Default is true.
	 */
	private boolean fullTransform = true;

	/**
	 * Placement rotation matrix.
	 */
	private final HMatrix orientation = new HMatrix();

	private boolean hasOrientation = false;

	/**
	 * Rotation and slant applied to the glyphs.
	 */
	private final HMatrix tiltMatrix = new HMatrix();

	/**
	 * Has tilt.
	 * @see #tiltMatrix
	 */
	private boolean hasTilt = false;

	/**
	 * Placement transform applied to each point in
	 * <code>pointAt</code>. Combines orientation,
	 * the origin point, and alignment.
	 * @see #pointAt
	 */
	private final HMatrix placementMatrix = new HMatrix();

	/**
	 * Has placement.
	 * @see #placementMatrix
	 */
	private boolean hasPlacement = false;

	/**
	 * Scratch matrix used when calculating
	 * tilt and glyph matrices.
	 */
	private final HMatrix scratchMatrix = new HMatrix();


	private byte decorationFlags = 0;

	/**
	 * Totals rebuilt by read and tessellate; segmentCount also bounds the loop in getPoints.
	 */
	private int vertexCount = 0;

	private int segmentCount = 0;

	private int fontIndex = 0;

	/**
	 * Per-segment flags built by tessellate: each glyph's extra indices, then 5 for the box and 5
	 * for the underline; read through getIndex.
	 */
	private int[] outlineIndices = null;

	/**
	 * Top-left gives a zero alignment offset.
	 */
	private int alignment = ALIGN_TOP_LEFT;

	/**
	 * Delta alignment. A vector
	 * set during placement from the bounds and
	 * the alignment value.
	 */
	private final PAN_CtlPoint alignOffset = new PAN_CtlPoint();

	/**
	 * Set only when cached, so an uncached primitive is converted again on every tessellate call.
	 */
	private boolean tessellated = false;

	/**
	 * One slice reused by every prepareView call, so a returned view holds only until the next
	 * call.
	 */
	private final PointSlice view = new PointSlice();

	/**
	 * Segment number of the box, -1 when absent; underlineIndex below works the same way.
	 */
	private int boxIndex = -1;

	/**
	 * Closed rectangle: the fifth point repeats the first.
	 */
	private PAN_CtlPoint[] boxPoints = new PAN_CtlPoint[5];

	private int underlineIndex = -1;

	private PAN_CtlPoint[] underlinePoints = new PAN_CtlPoint[2];

	/**
	 * Cursor state for prepareView: the glyph position, the segment number of that glyph's first
	 * contour, and its outline.
	 */
	private int glyphCursor = 0;

	private int contourBase = 0;

	private CharOutline currentGlyph = null;

	private PAN_CtlPoint spare = new PAN_CtlPoint();

	private static final int KIND_OUTLINE    = 0;
	private static final int KIND_UNDERLINE  = 1;
	private static final int KIND_BOX        = 2;
	/**
	 * Which array the current view reads from; pointAt applies the glyph matrix only to outline
	 * points.
	 */
	private int sourceKind = KIND_OUTLINE;

	public TextPrimitive()
	{
        int i;

        for (i = 0; i < boxPoints.length; i++)
			boxPoints[i] = new PAN_CtlPoint();
		for (i = 0; i < underlinePoints.length; i++)
			underlinePoints[i] = new PAN_CtlPoint();
	}

	public TextPrimitive(TextPrimitive other)
	{
		// The glyph table and outlineIndices are shared with the other object by reference, while
		// points and matrices are copied.
		super(other);
		origin.setPoint(other.origin);
		fontWidth = other.fontWidth;
		fontHeight = other.fontHeight;
		text = new StringBuffer(other.text.toString());
		hasOrientation = other.hasOrientation;
		if (hasOrientation)
			orientation.setMatrix(other.orientation);
		alignOffset.setPoint(other.alignOffset);
		hasTilt = other.hasTilt;
		if (hasTilt)
			tiltMatrix.setMatrix(other.tiltMatrix);
		decorationFlags = other.decorationFlags;
		glyphTable = other.glyphTable;
		vertexCount = other.vertexCount;
		segmentCount = other.segmentCount;
		outlineIndices = other.outlineIndices;
		fontIndex = other.fontIndex;
        int i;

        for (i = 0; i < boxPoints.length; i++)
			boxPoints[i] = new PAN_CtlPoint(other.boxPoints[i]);
		for (i = 0; i < underlinePoints.length; i++)
			underlinePoints[i] = new PAN_CtlPoint(other.underlinePoints[i]);
		boxIndex = other.boxIndex;
		underlineIndex = other.underlineIndex;

		// The origin buffer is grown, emptied and refilled so this object's origins equal the
		// other's.
		int npoints = other.glyphOrigins.npoints;
		glyphOrigins.ensureCapacity(npoints);
		glyphOrigins.npoints = 0;
		glyphOrigins.addPolygon(other.glyphOrigins);

		// The placement matrix is rebuilt from the copied orientation, origin and alignment
		// offset.
		updatePlacement();
	}

	/**
	 * Starts from the orientation or identity, then translates by origin and alignment offset;
	 * hasPlacement is false when the result is identity so pointAt can skip it.
	 */
	private void updatePlacement()
	{
		if (hasOrientation)
			placementMatrix.setMatrix(orientation);
		else
			placementMatrix.loadIdentity();

		placementMatrix.translate(origin, false);
		placementMatrix.translate(alignOffset, false);
		hasPlacement = !placementMatrix.isIdentity();
	}

	public void setGlyphTable(IntHashtable glyphTable)
	{
		this.glyphTable = glyphTable;
	}

	/**
	 * Tessellates the glyphs that comprise this text.
	 * The tessellated geometry is modified in place.
	 */
	public void tessellate(TessellationSink t)
	{
		// we tessellate as we go.

		if (isCached() && tessellated)
			return;

		CharOutline outline;
		// Totals are recounted from scratch on every pass.
		segmentCount = vertexCount = 0;

		// need to count points in tessellated geometry
		// in order to create proper indices.
		Vector builder = new Vector();

		for (int i = 0; i < text.length(); i++)
		{
			outline = getGlyph(text.charAt(i));
			if (outline != null)
			{
				// setFilled(true) marks a converted outline, so later lookups of the same glyph in
				// the table skip the conversion.
				if (!outline.isFilled())
				{
					PAN_CtlPoint[] points = outline.getPoints();
					if (!outline.isKindZero())
					{
						// The offset equals the original point count, so with 10 points, emitted
						// index 12 maps to newPoints[2].
						GlyphTessellator g
							= new GlyphTessellator(t, points.length);
						g.tessellate(outline);
						int[] handledIndices = g.getVertexIndices();
						PAN_CtlPoint[] newPoints = g.getPoints();
						PAN_CtlPoint[] adjustedList
							= new PAN_CtlPoint[handledIndices.length];
						// Points are reordered into emission order, which makes the running totals
						// from getContourSizes valid end positions into the new list.
						for (int j = 0; j < handledIndices.length; j++)
						{
							if (handledIndices[j] < points.length)
								adjustedList[j] = points[handledIndices[j]];
							else if (handledIndices[j] - points.length < newPoints.length)
							{
								int ii = handledIndices[j] - points.length;
								adjustedList[j] = newPoints[ii];
							}
						}
						// update the outline with the new geometry.
						// update contour vector too.
						outline.setPoints(adjustedList);
						outline.setIndices(g.getContourSizes());
						outline.setExtraIndices(g.getEdgeFlags());
						outline.getPoints();
					}
					else
					{
						// Kind-zero outlines keep their points; inclusive end positions [3, 7]
						// become exclusive [4, 8], and each contour gets flag 5. The array from
						// getIndices is changed in place.
						int[] indices = outline.getIndices();
						int[] edgeFlags = new int[indices.length];
						for (int j = 0; j < indices.length; j++)
						{
							indices[j] = indices[j] + 1;
							edgeFlags[j] = 5;
						}
						outline.setIndices(indices);
						outline.setExtraIndices(edgeFlags);
					}
					outline.setFilled(true);
				}
				// Each contour counts as one segment.
				segmentCount += outline.getIndices().length;
				vertexCount += outline.getPoints().length;
				int[] extra = outline.getExtraIndices();
				for (int j = 0; j < extra.length; j++)
					builder.add(new Integer(extra[j]));
			}
			else
			{
				Messages.error("Missing outline for ch = "
                                       + text.charAt(i));
			}
		}
		// The box is numbered right after the last glyph contour, and the underline after the box.
		if ((decorationFlags & BOX_FLAG) != 0)
		{
			builder.add(new Integer(5));
			boxIndex = segmentCount;
			segmentCount++;
			vertexCount += boxPoints.length;
		}
		if ((decorationFlags & UNDERLINE_FLAG) != 0)
		{
			builder.add(new Integer(5));
			underlineIndex = segmentCount;
			segmentCount++;
			vertexCount += underlinePoints.length;
		}

		outlineIndices = new int[builder.size()];
		for (int i = 0; i < builder.size(); i++)
		    outlineIndices[i] = ((Integer)builder.get(i)).intValue();

		tessellated = isCached();
	}

	/**
	 * @param xorient text x-axis in world.
	 * @param yorient text y-axis in world.
	 */
	public void setOrientation(PAN_CtlPoint xorient,
							   PAN_CtlPoint yorient)
	{
		// The third axis comes from the cross product of the two given axes.
		PAN_CtlPoint a = new PAN_CtlPoint(xorient);
		PAN_CtlPoint b = a.cross(yorient, a);
		orientation.setMatrix(xorient, yorient, b);
		// An identity orientation is treated as none.
		hasOrientation = !orientation.isIdentity();
		updatePlacement();
	}

	public Primitive copy()
	{
			return new TextPrimitive(this);
	}

	public int getPointCount()
	{
		return vertexCount;
	}

	public int getSegmentCount()
	{
		return segmentCount;
	}

	/**
	 * Text keeps no index array; per-segment values come from getIndex.
	 */
	public int[] getIndices()
	{
		return null;
	}

	/**
	 * Yields start with a count of end minus start, or an empty run when prepareView returns null;
	 * a slice from 4 to 8 gives four indices.
	 */
	public Enumerator enumeratePoints(int n)
	{
		int start = 0;
		int end = 0;

		PointSlice view = prepareView(n);
		if (view != null)
		{
			start = view.getStart();
			end = view.getEnd();
		}
		return Util.succession(start, end-start);
	}

	/**
	 * Prepares the view onto the points of a segment.
	 * @param n order of segment.
	 */
	public PointSlice prepareView(int n)
	{
		int start = 0;
		int end = 0;
		PAN_CtlPoint[] v = null;
		sourceKind = KIND_OUTLINE;
		view.setTransform(null);

		// Box and underline are matched by segment number before any glyph lookup.
		if (n == boxIndex)
		{
			v = boxPoints;
			start = 0;
			end = boxPoints.length;
			sourceKind = KIND_BOX;
		}
		else if (n == underlineIndex)
		{
			v = underlinePoints;
			start = 0;
			end = underlinePoints.length;
			sourceKind = KIND_UNDERLINE;
		}
		else
		{
			//look through the table, and pick up the current
			//glyph, starting out from 0.
			if (n == 0)
			{
				// Segment 0 resets the cursor; later segments only move it forward, which is why
				// callers must go in ascending order.
				glyphCursor = 0;
				contourBase = 0;
				currentGlyph = null;
			}
			if (currentGlyph == null)
				currentGlyph = getGlyph(text.charAt(glyphCursor));
			PAN_CtlPoint point = null;
			int[] indices = currentGlyph.getIndices();
			// Moves to the next glyph whenever n passes the current glyph's last contour; if the
			// first glyph has 2 contours, n = 2 sets contourBase to 2 and gives offset 0 in the
			// second glyph.
			while (n - contourBase == indices.length)
			{
				contourBase = n;
				glyphCursor++;
				if (glyphCursor >= text.length())
				{
					break;
				}
				currentGlyph = getGlyph(text.charAt(glyphCursor));
				indices = currentGlyph.getIndices();
			}
			// A contour spans from the previous contour's end position up to its own, end
			// exclusive.
			int offset = n - contourBase;
			if (offset != 0)
				start = indices[offset-1];
			else
				start = 0;
			end = indices[offset];
			v = currentGlyph.getPoints();
			// The origin of the glyph at the cursor feeds the glyph matrix.
			point = glyphOrigins.points[glyphCursor];
			view.setTransform(glyphMatrix(point));
		}
		if (v != null)
		{
			// Empty slices yield null.
			if (start < end)
				PointSlice.setSlice(view, v, start, end);
			else
				return null;
		}
		else
			return null;
		return view;
	}

	/**
	 * Translates by the anchor, then scales x by fontWidth and y by fontHeight; the returned
	 * matrix is scratchMatrix itself, so the next call overwrites it.
	 */
	private HMatrix glyphMatrix(PAN_CtlPoint anchor)
	{
		scratchMatrix.loadIdentity();
		if (anchor != null)
			scratchMatrix.translate(anchor, false);
		double scaleHeight = fontHeight;
		double scaleWidth = fontWidth;
		scratchMatrix.scale(scaleWidth, scaleHeight, 1.0, false);
		return scratchMatrix;
	}

	/**
	 * Returns placed point in WCS. Transforms point
	 * in local coordinates by glyph offset matrix,
	 * text tilt matrix, and placement matrix.
	 */
	public PAN_CtlPoint pointAt(int n, PAN_CtlPoint v)
	{
		if (view == null)
			return null;
		v = PointSlice.pointAt(view, n, v);
		if (v != null)
		{
			// Box and underline points are already in text units, so only outline points get the
			// glyph matrix.
			if (sourceKind == KIND_OUTLINE)
			{
				PAN_CtlPoint trans = view.getTransform().transform(v, v);
				v = trans;
			}
			if (hasTilt)
			{
				v = tiltMatrix.transform(v, v);
			}
			if (hasPlacement)
			{
				// When fullTransform is false only the placement's translation is applied.
				if (fullTransform)
					placementMatrix.transform(v, v);
				else
					v.translate(placementMatrix.getTranslation());
			}
		}
		return v;
	}

	/**
	 * Returns placement matrix.
	 */
	public HMatrix getPlacement()
	{
		return (hasPlacement) ? placementMatrix : null;
	}

	/**
	 * Returns tilt matrix.
	 */
	public HMatrix getTilt()
	{
		return (hasTilt) ? tiltMatrix : null;
	}

	/**
	 * Returns all points in all segments.
	 */
	public PAN_CtlPoint[] getPoints()
	{
		// Walks every segment in order, satisfying prepareView's ordering rule; each point is new
		// because pointAt writes into the one it receives.
		Vector results = new Vector();
		for (int i = 0; i < segmentCount; i++)
		{
			Enumerator e = enumeratePoints(i);
			while (e.hasNext())
				results.add(pointAt(e.next(), new PAN_CtlPoint()));
		}
		PAN_CtlPoint[] points = new PAN_CtlPoint[results.size()];
		results.copyInto(points);
		return points;
	}

	/**
	 * Valid only after tessellate has filled outlineIndices.
	 */
	public int getIndex(int n)
	{
		return outlineIndices[n];
	}

	public void accept(PrimitiveVisitor visitor)
	{
		visitor.visit(this);
	}

	public boolean isSpecial()
	{
		return true;
	}

	public boolean read(ConvertedInputStream source)
	throws IOException
	{
		int i;
		if (!super.read(source))
			return false;
		int n = source.readInt();
		if (n < 0)
			throw new IOException("Invalid text length: " + n);
		text.setLength(0);
		char ch;
		for (i = 0; i < n; i++)
		{
			ch = source.readChar();
			text.append(ch);
		}
		source.readPoint(origin);
		fontHeight = source.readDouble();
		double d = source.readDouble();
		// Width is height times the stored ratio: height 2 and ratio 0.5 give 1, and a ratio of
		// zero or less gives width equal to height.
		fontWidth = (d > 0.0) ? fontHeight * d : fontHeight;
		double angle = source.readDouble();
		double tilt = source.readDouble();
		decorationFlags = source.readByte();
		alignment = source.readInt();
		int gn = source.readInt();
		if (gn < 0)
			throw new IOException("Invalid glyph origin count: " + gn);
		// Initial capacity is capped by both gn and the text length, at least 1, then grown to
		// twice the count plus 8 but never past gn; gn 100 with 10 characters gives 10, 28, 64,
		// then 100.
		glyphOrigins.ensureCapacity(Math.min(gn, Math.max(n, 1)));
		glyphOrigins.npoints = 0;
		for (i = 0; i < gn; i++)
		{
			if (glyphOrigins.npoints >= glyphOrigins.points.length)
				glyphOrigins.ensureCapacity(
					(int)Math.min((long)gn, 2L * glyphOrigins.npoints + 8L));
			glyphOrigins.addPoint(source.readDouble(),
								  source.readDouble(), 0.0);
		}

		source.readPoint(bounds.min);
		source.readPoint(bounds.max);

		fontIndex = source.readInt();

		boolean rotates = (angle != 0.0);
		double cosTilt = Math.cos(tilt);
		// No slant when the tilt is zero or its cosine is zero.
		boolean tilts = !(cosTilt == 0.0 || tilt == 0.0);
		hasTilt = (rotates || tilts);
		if (hasTilt)
		{
			tiltMatrix.loadIdentity();
			if (rotates)
				tiltMatrix.setMatrix(UNIT_Z_AXIS, angle);
			if (tilts)
			{
				// sqrt(1 / cos² - 1) is the magnitude of tan(tilt); a 45 degree tilt gives 1 / 0.5
				// = 2, so a shear of 1 placed at row 0, column 1.
				d = 1.0 / (cosTilt * cosTilt);
				d = Math.sqrt(d - 1.0);
				scratchMatrix.loadIdentity();
				scratchMatrix.setElement(0, 1, d);
				tiltMatrix.mult(scratchMatrix, tiltMatrix);
			}
			// Rotation and shear may still combine to identity, so the flag is checked again.
			hasTilt = !tiltMatrix.isIdentity();
		}

		// Counts and decoration indices are cleared; tessellate fills them in.
		vertexCount = 0;
		segmentCount = 0;
		boxIndex = -1;
		underlineIndex = -1;
		glyphCursor = 0;
		CharOutline outline = null;

		if ((glyphTable != null) && (text.length() > 0))
		{
			// calculated bounding box
			boolean bounded = hasValidBounds(bounds);
			// When the stored bounds are invalid or infinite, they start at the first glyph origin
			// and grow by each glyph's bounds translated by its origin and scaled by fontHeight.
			if (!bounded)
				bounds.setRange(glyphOrigins.points[0],
								glyphOrigins.points[0]);
			for (i = 0; i < text.length(); i++)
			{
				outline = getGlyph(text.charAt(i));
				if (outline != null)
				{
					segmentCount += outline.getIndices().length;
					vertexCount += outline.getPoints().length;
					if (!bounded)
					{
						outline.computeBounds(glyphBounds);
						glyphBounds.translate(glyphOrigins.points[i]);
						glyphBounds.scale(fontHeight);
						bounds.add(glyphBounds);
					}
				}
			}
		}
		// Corners in order: min, (max.x, min.y), max, (min.x, max.y), then min again to close.
		boxPoints[0].setPoint(bounds.min);
		boxPoints[1].setPoint(bounds.max.x, bounds.min.y);
		boxPoints[2].setPoint(bounds.max);
		boxPoints[3].setPoint(bounds.min.x, bounds.max.y);
		boxPoints[4].setPoint(bounds.min);
		if ((decorationFlags & UNDERLINE_FLAG) != 0)
		{
			// The underline runs along the bottom edge at min.y.
			underlinePoints[0].setPoint(bounds.min);
			underlinePoints[1].setPoint(bounds.max.x, bounds.min.y);
		}

		// text-specific alignment
		applyAlignment(bounds);

		// Runs after applyAlignment so the new offset goes into the placement.
		updatePlacement();
		return true;
	}

	public double getDepth()
	{
		return -1.0;
	}

	public int getType()
	{
		return 5;
	}

	public PAN_CtlPoint[] getBoxPoints()
	{
		return boxPoints;
	}

	/**
	 * Sets the alignment offset from the size of
	 * the bounds and the alignment value.
	 */
	private void applyAlignment(PAN_CtlRange bounds)
	{
		// With w = 10 and h = 4, bottom-center gives (-5, -4); an unmatched value leaves the
		// previous offset in place.
		double w = bounds.width();
		double h = bounds.height();
		switch (alignment)
		{
		case ALIGN_TOP_LEFT: // 0x40
			alignOffset.setPoint(0.0, 0.0, 0.0);
			break;
		case ALIGN_TOP_CENTER: // 0x80
			alignOffset.setPoint(-w / 2.0, 0.0);
			break;
		case ALIGN_TOP_RIGHT: // 0x100
			alignOffset.setPoint(-w, 0.0);
			break;

		case ALIGN_BOTTOM_LEFT: // 0x01
			alignOffset.setPoint(0.0, -h);
			break;
		case ALIGN_BOTTOM_CENTER: // 0x02
			alignOffset.setPoint(-w / 2.0, -h);
			break;
		case ALIGN_BOTTOM_RIGHT: // 0x04
			alignOffset.setPoint(-w, -h);
			break;

		case ALIGN_MIDDLE_LEFT: // 0x08
			alignOffset.setPoint(0.0, -h / 2.0);
			break;
		case ALIGN_MIDDLE_CENTER: // 0x10
			alignOffset.setPoint(-w / 2.0, -h / 2.0);
			break;
		case ALIGN_MIDDLE_RIGHT: // 0x20
			alignOffset.setPoint(-w, -h / 2.0);
			break;
		}
	}

	public CharOutline getGlyph(char ch)
	{
		// Key built from the character and font index; setGlyphTable must have been called first.
		return (CharOutline)glyphTable.get(CharOutline.makeKey(ch, fontIndex));
	}

	public String getText()
	{
		return text.toString();
	}

	public int getFontIndex()
	{
		return fontIndex;
	}

	/**
	 * Stored font width.
	 * @return aspect ratio * font height.
	 */
	public double getFontWidth()
	{
		return fontWidth;
	}

	public double getFontHeight()
	{
		return fontHeight;
	}

	public void setFullTransform(boolean fullTransform)
	{
		this.fullTransform = fullTransform;
	}

	private boolean hasValidBounds(PAN_CtlRange range)
	{
		// Bounds count only when valid and both width and height are finite.
		return (range.isValidRange()
				&& (!Double.isInfinite(range.getWidth()))
				&& (!Double.isInfinite(range.height())));
	}

	public boolean hasUnderline()
	{
		return ((decorationFlags & UNDERLINE_FLAG) != 0);
	}
};
