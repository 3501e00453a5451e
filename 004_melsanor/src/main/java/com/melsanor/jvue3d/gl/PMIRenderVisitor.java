package com.melsanor.jvue3d.gl;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_Ctl3DLineStyle;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryProvider;
import com.melsanor.geom3d.PrimitiveFilter;
import com.melsanor.geom3d.TextRenderStyle;
import com.melsanor.geom3d.pmi.AbstractPMIVisitor;
import com.melsanor.geom3d.pmi.FeatureEntity;
import com.melsanor.geom3d.pmi.GroupPrimitive;
import com.melsanor.geom3d.pmi.Outline;
import com.melsanor.geom3d.pmi.PMIArrowElement;
import com.melsanor.geom3d.pmi.PMIChildElement;
import com.melsanor.geom3d.pmi.PMIDimensionElement;
import com.melsanor.geom3d.pmi.PMIElement;
import com.melsanor.geom3d.pmi.PMIFaceElement;
import com.melsanor.geom3d.pmi.PMIGroupState;
import com.melsanor.geom3d.pmi.PMIMarkerElement;
import com.melsanor.geom3d.pmi.PMIPathElement;
import com.melsanor.geom3d.pmi.PMIPointElement;
import com.melsanor.geom3d.pmi.PMIPolylineElement;
import com.melsanor.geom3d.pmi.PMIShapeElement;
import com.melsanor.geom3d.pmi.PMISymbolElement;
import com.melsanor.geom3d.pmi.PMITextElement;
import com.melsanor.util.ArcSampler;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.sun.opengl.util.BufferUtil;

import java.awt.Color;
import java.awt.Rectangle;
import java.nio.FloatBuffer;
import java.util.Enumeration;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/**
 * The <code>PMIRenderVisitor</code> renders PMI elements in OpenGL for Jvue.
 * 
 */
public class PMIRenderVisitor extends AbstractPMIVisitor implements PrimitiveFilter
{
	/** The pass mode that draws opaque elements outside transformed groups. */
	public static final int MODE_OPAQUE =
		1;
	/** The pass mode that draws non-opaque elements. */
	public static final int MODE_TRANSPARENT =
		2;
	/** The pass mode that draws elements outside grouped features. */
	public static final int MODE_NORMAL =
		3;
	/** The pass mode that draws only grouped features. */
	public static final int MODE_SELECTED =
		4;
	/** The pass mode that draws all elements. */
	public static final int MODE_HIDDEN =
		5;

	/** The GL drawing context. */
	private GL gl;
	/** The GLU drawing context. */
	private GLU glu;
	/** The color of the current element. */
	private Color color;
	/** The active render session. */
	private RenderSession context;
	/** The group color applied to child elements. */
	private Color overrideColor = null;
	/** The color that overrides all element colors. */
	private Color forcedColor;
	/** The current default color, overriding any element color. */
	private Color defaultColor;
	/** The fallback color. */
	private Color fallbackColor;
	/** The active pass mode. */
	private int passMode;
	/** A flag indicating whether this visitor is inside a transformed group. */
	private boolean inGroup = false;
	/** The style context. */
	private RenderState styleContext = null;
	/** A temporary matrix for working with the current model matrix. */
	private HMatrix modelMatrix = HMatrix.IDENTITY();
	/** A temporary matrix for working with the current viewport projection. */
	private HMatrix viewMatrix = HMatrix.IDENTITY();
	/** A temporary matrix to hold any intermediate matrix results. */
	private HMatrix tempMatrix = HMatrix.IDENTITY();
	/** A reusable double buffer for use with matrix operations. */
	private double[] matrixBuffer = new double[16];
	/** A reusable integer buffer to hold viewport parameters. */
	private int[] viewport = new int[4];
	/** The visible drawing area to use in text clipping calculations. */
	private Rectangle viewportBounds = new Rectangle();
	/** The accumulated bounding range of all text to be drawn. */
	private PAN_CtlRange textRange = new PAN_CtlRange();
	/** The last set polygon mode */
	private int polygonMode = -1;

	// Arrowhead style values
	private static final int ARROW_NONE = 0;
	private static final int ARROW_OPEN = 1;
	private static final int ARROW_FILLED = 2;
	private static final int ARROW_BOX = 4;
	private static final int ARROW_FILLED_BOX = 8;
	private static final int ARROW_CIRCLE = 16;
	private static final int ARROW_FILLED_CIRCLE = 32;
	private static final int ARROW_DOUBLE_OPEN = 64;
	private static final int ARROW_DOUBLE_FILLED = 128;
	private static final int ARROW_CROSS = 256;
	private static final int ARROW_WEDGE = 512;
	private static final int ARROW_SLASH = 1024;
	private static final int ARROW_INTEGRAL = 2048;
	private static final int ARROW_PLUS = 4096;
	private static final int ARROW_WAVE = 8192;
	private static final int ARROW_CIRCLE_PLUS = 16384;
	private static final int ARROW_TRIANGLE = 32768;
	private static final int ARROW_TRIANGLE_OUTLINED = 65536;
	private static final int ARROW_FILLED_CIRCLE_OUTLINED = 131072;
	private static final int ARROW_FILLED_OUTLINED = 262144;
	private static final int ARROW_FILLED_BOX_OUTLINED = 524288;

	/**
	 * Creates a new <code>PMIRenderVisitor</code> in group-aware or -unaware mode, depending
	 * on the value of the <code>groupAware</code> flag. 
	 * 
	 * @param groupAware a flag indicating whether this visitor is traversing a group-aware
	 * PMI scene graph.
	 */
	public PMIRenderVisitor(boolean groupAware)
	{
		super(groupAware);
		// initialize all references to null
		context = null;
		gl = null;
		glu = null;
		color = null;
		forcedColor = null;
		defaultColor = null;
		passMode = MODE_HIDDEN;
	}

	/**
	 * {@inheritDoc}
	 * Internal scale factor is stored in the current render style context
	 * object.
	 * 
	 *  @param dscale the currently applied scale factor
	 */
	@Override
	protected void setScale(double dscale)
	{
		styleContext.setScale(dscale);
	}

	/**
	 * {@inheritDoc}
	 * Internal scale factor is stored in the current render style context
	 * object.
	 * 
	 *  @return the currently applied scale factor
	 */
	@Override
	protected double getScale()
	{
		return styleContext.getScale();
	}

	//------------------ public interface -------------------

	/**
	 * Renders a tree of PMI tree nodes.
	 * 
	 * @param pmi the PMI elements to render.
	 * @param gp the active geometry provider.
	 * @param session the active render session.
	 * @param rs the text render style.
	 * @param color the current drawing color.
	 * @param gl a <code>GL</code> context for rendering.
	 * @param glu a <code>GLU</code> context for rendering.
	 * @param unusedFlag an unused flag.
	 * @param forcedColor a color overriding all element colors, or <code>null</code>.
	 * @param defaultColor a default color overriding element colors, or <code>null</code>.
	 * @param fallback a color used when an element defines none, or <code>null</code>.
	 * @param passMode a pass-mode flag.
	 * @param renderState the render state.
	 */
	public void render(
		Enumeration pmi,
		GeometryProvider gp,
		RenderSession session,
		TextRenderStyle rs,
		Color color,
		GL gl,
		GLU glu,
		boolean unusedFlag,
		Color forcedColor,
		Color defaultColor,
		Color fallback,
		int passMode,
		RenderState renderState)
	{
		// Configure the context data
		context = session;
		this.gl = gl;
		this.glu = glu;
		this.color = color;
		this.forcedColor = forcedColor;
		this.passMode = passMode;
		
		// Select the color mode passed to the traversal
		int colorId = (forcedColor == null) ? 1 : 3;
		inGroup = false;

		// Initialize the style context
		styleContext = renderState;

		// Configure the other color settings
		this.defaultColor = defaultColor;
		this.fallbackColor = fallback;

		// Initialize the current polygon mode
		polygonMode = -1;

		// Process the PMI elements
		configure(pmi, gp, rs, colorId);

		// Save the current projection matrix and viewport for text clipping
		gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, matrixBuffer, 0);
		viewMatrix.setMatrix(matrixBuffer, false);
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		viewportBounds.setBounds(viewport[0], viewport[1], viewport[2], viewport[3]);

	}

	/**
	 * Renders a 3d arrow.
	 * 
	 * @param arrow the 3d arrow.
	 */
	public void visitArrow(PMIArrowElement arrow)
	{
		// Perform the drawing
		drawShape(arrow, false);
	}

	/**
	 * Renders a 3d line set.
	 * 
	 * @param shape the 3d line set.
	 */
	public void visitLineSet(PMITextElement shape)
	{
		// Perform the drawing
		drawShape(shape, false);
	}

	/**
	 * Renders a 3d cone.
	 * 
	 * @param cone the 3d cone.
	 */
	public void visitCone(PMISymbolElement cone)
	{
		if (isVisible(cone))
		{
			// Save the current render settings
			RenderSession session = context;
			Color oldColor = color;

			// Configure the render settings
			color = resolveColor(cone);

			// Get the work points
			PAN_CtlPoint points[] = session.ensurePoints(3);
			PAN_CtlPoint origin = points[0];
			PAN_CtlPoint origin1 = points[1];
			PAN_CtlPoint origin2 = points[2];

			// Transform the points
			PAN_CtlPoint position = cone.transformOrigin(origin1);
			PAN_CtlPoint direction = cone.transformDirection(origin);
			drawArrowHead(position, cone.transformNormal(origin2), direction, cone.getShape(), cone.getSize(),
				session.getRenderState().getBackgroundColor());
			drawWithBlend(cone);

			// Restore the old settings
			color = oldColor;
		}
	}

	/**
	 * Renders a 3d cone with upper and lower X and Y bounds
	 * 
	 * @param cone the 3d cone.
	 */
	public void visitCylinder(PMIPathElement cone)
	{
		if (isVisible(cone))
		{
			// Save the current render settings
			Color oldColor = color;
			// Configure the render settings
			color = resolveColor(cone);
			gl.glEnable(GL.GL_LIGHTING);
			try
			{
				// Draw the body of the symbol
				PAN_CtlPoint points[] = context.ensurePoints(3);
				PAN_CtlPoint start = points[0];
				PAN_CtlPoint end = points[1];
				PAN_CtlPoint offset = points[2];

				// Transform the points
				start = cone.transformStart(start);
				end = cone.transformEnd(end);
				offset = cone.transformOffset(offset);

				// The end point is passed as the cylinder origin and the start as its target, so
				// the body runs from end toward start; r1 is 0, so the shaft has zero radius and
				// the head is a cone of radius offset.y and length offset.x.
				drawCylinderCone(end, start, 0, offset.y, offset.x, 0.0);
			}
			finally
			{
				// Restore the old state
				color = oldColor;
				gl.glDisable(GL.GL_LIGHTING);
			}
		}
	}

	private void drawCylinderCone(PAN_CtlPoint origin, PAN_CtlPoint target, double r1, double r2, double length, double coneRatio)
	{
		// Establish the default slices and stacks
		int slices = (int) (Math.PI * r1);
		int stacks = (int) (Math.PI * r2);

		// Get the direction vector
		PAN_CtlPoint dir = new PAN_CtlPoint(target).offset(origin);
		double l = dir.norm();
		// subtract off cone arrow length
		l -= length;
		// compute cylinder to cone ratio
		double length1 = length * coneRatio;
		double length2 = length * (1 - coneRatio);
		// Normalize the length
		dir.normalize();

		// Save the current model matrix and insert a translation operator
		gl.glPushMatrix();
		gl.glTranslated(origin.x, origin.y, origin.z);

		// Get the axis of rotation to align the cone with the direction vector
		PAN_CtlPoint dir0 = new PAN_CtlPoint(0, 0, 1);
		PAN_CtlPoint dir1 = dir0.cross(dir);
		// Check the rotation direction
		if (dir1.norm() != 0.0)
		{
			// Get the angle of rotation
			dir1.normalize();
			double angle = Math.acos(dir.dot(dir0));
			gl.glRotated(
				angle * (180.0 / Math.PI),
				dir1.x,
				dir1.y,
				dir1.z);
		}

		// Construct a cylinder primitive
		GLUquadric object = glu.gluNewQuadric();

		// Configure the cylinder primitive
		glu.gluQuadricDrawStyle(object, GLU.GLU_FILL);
		glu.gluQuadricNormals(object, GLU.GLU_SMOOTH);
		glu.gluQuadricOrientation(object, GLU.GLU_OUTSIDE);
		glu.gluCylinder(
			object,
			r1,
			r1,
			l + length1,
			slices,
			1);
		gl.glTranslated(0, 0, l);
		// With a zero cone ratio the base of the head is closed with a disk between the two radii;
		// otherwise an inward-facing cylinder section joins them.
		if (length1 == 0)
		{
			// Add the bottom cap
			glu.gluDisk(object, r1, r2, stacks, 1);
		}
		else
		{
			// Add the bottom cap
			glu.gluQuadricOrientation(object, GLU.GLU_INSIDE);
			glu.gluCylinder(
				object,
				r2,
				r1,
				length1,
				stacks,
				1);
		}
		// Add the top cap
		glu.gluQuadricOrientation(object, GLU.GLU_OUTSIDE);
		// use positive cone and cylinder ratios
		glu.gluCylinder(
			object,
			r2,
			0,
			length2 + length1,
			stacks,
			1);

		// Discard the cylinder primitive
		glu.gluDeleteQuadric(object);

		// Restore the original model matrix
		gl.glPopMatrix();
	}

	/**
	 * Renders a stencil polygon.
	 * 
	 * @param polygon the stencil polygon.
	 */
	public void visitStencilPolygon(PMIPointElement polygon)
	{
		// Get the polygon geometry to use for the stencil
		PAN_CtlPolygon p = polygon.getPolygon();

		// Check for a defined stencil polygon
		if (isVisible(polygon) && p != null)
		{
			// Save the previous render state
			gl.glPushAttrib(
				GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

			// Draw the surrogate polygon
			gl.glColorMask(false, false, false, false);
			gl.glDepthMask(false);
			gl.glStencilMask(1);
			gl.glEnable(GL.GL_STENCIL_TEST);
			gl.glStencilFunc(GL.GL_ALWAYS, 1, 1);
			gl.glStencilOp(GL.GL_REPLACE, GL.GL_REPLACE, GL.GL_REPLACE);
			gl.glBegin(GL.GL_POLYGON);
			try
			{

				for (int k = 0; k < p.npoints; k++)
				{
					PAN_CtlPoint point = p.points[k];
					gl.glVertex3f((float) point.x, (float) point.y, (float) point.z);
				}
			}
			finally
			{
				gl.glEnd();
				gl.glDisable(GL.GL_LINE_STIPPLE);
				// Restore the old render state
				gl.glPopAttrib();
				// Disable writing to the stencil buffer
				gl.glStencilMask(0);
				gl.glStencilFunc(GL.GL_NOTEQUAL, 1, 1);
				gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
			}
		}
	}

	/**
	 * Renders a child of a grouped feature.
	 * 
	 * @param element the child element.
	 */
	public void visitChild(PMIChildElement element)
	{
		PMIGroupState group = getGroup();

		// Check for a grouped feature match
		if (group.isGrouped())
		{
			// Get the feature geometry
			PMIElement child = element.getChild();

			// Convert the group color into the rendering color
			overrideColor = toColor(group.getGroupColor());

			// Check the overriding color
			if (overrideColor != null)
			{
				// Set up polygon offsetting to prevent Z-depth issues
				gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
				gl.glPolygonOffset(0, 1);

				// Render the child element
				child.accept(this);

				// Restore the default polygon offsetting
				gl.glPolygonOffset(0, 0);
				gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
				// Get rid of the group render color
				overrideColor = null;
			}
		}
	}

	/**
	 * Renders embedded geometry using a state switch.
	 * 
	 * @param element a model state switch.
	 */
	public void visitStateSwitch(PMIFaceElement element)
	{
		// Get the state of the feature
		switch (element.getState())
		{
			case 0 :
				gl.glEnable(GL.GL_STENCIL_TEST);
				break;
			case 1 :
				gl.glDisable(GL.GL_STENCIL_TEST);
				break;
			case 2 :
				// Set up writing to the stencil buffer
				gl.glStencilMask(1);
				gl.glEnable(GL.GL_STENCIL_TEST);
				gl.glClearStencil(0);
				gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
				// Disable writing to the stencil buffer in case other clients use it
				gl.glStencilMask(0);
				break;
			default :
				Messages.error(
					"Unsupported state switch state in "
						+ "PMIRenderVisitor.visitStateSwitch");
				break;
		}

	}

	/**
	 * Renders a dimension.
	 * 
	 * @param shape the dimension.
	 */
	public void visitDimension(PMIDimensionElement shape)
	{
		drawShape(shape, false);
	}

	/**
	 * Renders marker symbols using shaded surface geometry.
	 * 
	 * @param symbol the shaded surface symbol.
	 */
	public void visitMarkers(PMIShapeElement symbol)
	{
		drawShape(symbol, true);
	}

	/**
	 * Renders text.
	 * 
	 * @param text the feature entity.
	 */
	public void visitText(FeatureEntity text)
	{
		// Get the string to draw
		if (!isVisible(text) || (text.getText().length() == 0))
		{
			return;
		}

		// Get the text as line strokes if requested
		PAN_Ctl3DLineStyle lineStyle = getLineStyle(text);
		if (lineStyle != null)
		{
			drawStyledShape(text, lineStyle, false);
			return;
		}

		// Save the old color state
		Color tmpColor = color;
		// Configure the local color
		color = resolveColor(text);

		// Build the text with the tesselator
		try
		{
			text.build(context.getTesselator());
		}
		catch (InstantiationException e1)
		{
			e1.printStackTrace();
		}

		// Check for glyph rendering
		boolean done = false;
		// The glyph cache is used only for grouped elements when the style context enables it; a
		// false result falls through to stroke drawing.
		if (styleContext.useGlyphCache() && getGroup().isGrouped())
		{
			done = drawText(text);
		}

		// Check for manual drawing
		if (!done)
		{
			// Initialize a transform application flag
			boolean transform = false;
			try
			{
				// Get the text matrix
				HMatrix xform = text.getMatrix();
				if (xform != null)
				{
					// Save the current model matrix
					gl.glMatrixMode(GL.GL_MODELVIEW);
					gl.glPushMatrix();
					transform = true;

					// Insert the text transform into the current modeling matrix
					gl.glMultMatrixd(xform.getMatrix(matrixBuffer, false), 0);
				}

				// Get the offset matrix
				xform = text.getOffsetMatrix();
				// One push covers both the text matrix and the offset matrix, and the transform
				// flag makes sure the pop in finally happens exactly once.
				if (xform != null)
				{
					// Check the transform flag
					if (!transform)
					{
						// Save the current modeling matrix
						gl.glMatrixMode(GL.GL_MODELVIEW);
						gl.glPushMatrix();
						transform = true;
					}
					gl.glMultMatrixd(xform.getMatrix(matrixBuffer, false), 0);
				}

				// Check for a grouped feature
				if (getGroup().isGrouped())
				{
					// Check the group color
					Color gcolor = null;
					int groupColor = getGroup().getGroupColor();
					// Group color -1 means the element's own defined color and -2 means the
					// background color; any other value skips the colored backing polygon.
					if (groupColor == -1)
					{
						// Get the defined color for the polyline
						gcolor = getDefinedColor(text);
					}
					else if (groupColor == -2)
					{
						// Use the background color
						gcolor = context.getRenderState().getBackgroundColor();
					}

					// Check the is-a-valid-group-color flag
					if (gcolor != null)
					{
						drawPolylineColored(text, gcolor);
					}
				}

				// Render the text strokes
				drawStrokes(text);
			}
			finally
			{
				// Check the matrix pop flag
				if (transform)
				{
					// Undo the transform
					gl.glPopMatrix();
				}
			}
		}

		// Restore the old color state
		color = tmpColor;
	}

	/**
	 * Draws a polyline in a different color from the one in the feature entity.
	 * 
	 * @param entity the feature entity containing the polyline data.
	 * @param pcolor the color to use for drawing the polyline.
	 */
	private void drawPolylineColored(FeatureEntity entity, Color pcolor)
	{
		// Start the filled polygon primitive
		setPolygonMode(GL.GL_FILL);
		gl.glBegin(GL.GL_POLYGON);
		try
		{
			// Set the color of the polyline
			setGlColor(pcolor, 1.0);

			// Draw all the polyline vertices in the entity
			PAN_CtlPoint[] points = entity.getPoints();
			for (int j = 0; j < points.length; j++)
			{
				PAN_CtlPoint point = points[j];
				gl.glVertex3f((float) point.x, (float) point.y, (float) point.z);
			}
			// Reset the color to the current default color
			color = resolveColor(entity);
		}
		finally
		{
			// Terminate the polyline primitive
			gl.glEnd();
		}
	}

	/**
	 * Draws features using strokes.
	 * 
	 * @param entity the feature entity containing the stroked features.
	 */
	private void drawStrokes(FeatureEntity entity)
	{
		// Iterate over all indices in the entity
		int index;
		IndexSuccession indices = entity.getIndices();
		while (indices.hasNext())
		{
			// Get the current index
			index = indices.next();

			// Get the current segment
			FeatureEntity.Segment segment = entity.getSegment(index);

			// Get any segment transform
			HMatrix matrix = segment.getMatrix();

			// Check the transform matrix flag
			if (matrix != null)
			{
				// Save the current text model matrix
				gl.glMatrixMode(GL.GL_MODELVIEW);
				gl.glPushMatrix();
				// Apply the segment transform
				gl.glMultMatrixd(matrix.getMatrix(matrixBuffer, false), 0);
			}

			try
			{
				// Determine the type of segment
				int type = mapGlMode(entity, index);
				// Each segment is drawn first in its mapped mode; triangle segments are drawn a
				// second time as triangles and all others are traced again as a line strip.
				drawSegment(segment, type);
				// Check for a triangle segment
				if (type == GL.GL_TRIANGLES)
				{
					drawSegment(segment, GL.GL_TRIANGLES);
				}
				else
				{
					// Draw the segment outline
					drawSegment(segment, GL.GL_LINE_STRIP);
				}

				// Restore line drawing
				gl.glDisable(GL.GL_LINE_STIPPLE);
			}
			finally
			{
				// Check the transform flag
				if (matrix != null)
				{
					// Restore the text model matrix
					gl.glPopMatrix();
				}
			}

		}
	}

	/**
	 * Draws a 3d sphere.
	 * 
	 * @param sphere the 3d sphere.
	 */
	public void visitSphere(PMIMarkerElement sphere)
	{
		// Save the old color
		Color tmpColor = color;

		// Set the defined color on the entity
		color = resolveColor(sphere);
		// Get the view plane coordinate directions
		PAN_CtlPoint v1 = getGeometry().getAxisX();
		// Without view-plane axes the marker falls back to the world X and Y axes.
		if (v1 == null)
		{
			v1 = new PAN_CtlPoint(1, 0, 0);
		}
		PAN_CtlPoint v2 = getGeometry().getAxisY();
		if (v2 == null)
		{
			v2 = new PAN_CtlPoint(0, 1, 0);
		}

		// Get the symbol size
		double size = sphere.getSize();

		// Draw the symbol at the marker position
		int type = sphere.getSymbolType();
		setPolygonMode(isFilledMode(sphere.getSymbolType()) ? GL.GL_FILL : GL.GL_LINE);
		gl.glDisable(GL.GL_LINE_STIPPLE);
		drawSymbol(new PAN_CtlPoint[] { sphere.getPosition()}, v1, v2, size, type);

		// Restore the old color
		color = tmpColor;
	}

	/**
	 * Renders a 3d point set.
	 * 
	 * @param element the 3d point set.
	 */
	public void visitPointSet(PMIPolylineElement element)
	{
		PAN_CtlPoint v1, v2, v3;

		// Save the old color
		Color tmpColor = color;

		// Set the defined color on the entity
		color = resolveColor(element);
		// Render the symbols for the polymarker
		PAN_CtlPoint points[] = element.getPoints();
		if (points != null && points.length > 0)
		{
			// Check for everything but dot markers
			int type = element.getSymbolType();
			if (type != 0)
			{
				// Create the view orientation arrays
				v1 = new PAN_CtlPoint(1, 0, 0);
				v2 = new PAN_CtlPoint(0, 1, 0);
				v3 = new PAN_CtlPoint(0, 0, 0);

				// Apply any projection
				styleContext.transformPoint(v1, v1);
				styleContext.transformPoint(v2, v2);
				styleContext.transformPoint(v3, v3);

				// Offset the orientation vectors
				v1.offset(v3);
				v2.offset(v3);

				// Draw the symbols
				setPolygonMode(
					isFilledMode(type) ? GL.GL_FILL : GL.GL_LINE);
				gl.glDisable(GL.GL_LINE_STIPPLE);
				drawSymbol(points, v1, v2, element.getSize(), type);
			}
			else
			{
				// Draw point symbols
				double size = element.getSize();
				// Point size is set only for a positive size, and the attribute pop is guarded by
				// the same test, so push and pop stay paired.
				if (size > 0)
				{
					gl.glPushAttrib(GL.GL_POINT_BIT);
					gl.glPointSize((float) size);
				}

				try
				{
					// Draw the points
					FloatBuffer vertices =
						BufferUtil.newFloatBuffer(points.length * 3);
					for (int k = 0; k < points.length; k++)
					{
						PAN_CtlPoint point = points[k];
						vertices.put((float) point.x);
						vertices.put((float) point.y);
						vertices.put((float) point.z);
					}
					vertices.rewind();
					gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
					gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices);
					gl.glDrawArrays(GL.GL_POINTS, 0, points.length);
					gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
				}
				finally
				{
					if (size > 0)
					{
						gl.glPopAttrib();
					}
				}
			}
		}

		// Restore the old color
		color = tmpColor;
	}

	/**
	 * Renders a grouped feature.
	 * 
	 * @param element the element.
	 */
	public void visitGroup(GroupPrimitive element)
	{
		AbstractPMIVisitor.VisitState state =
			beginVisit(element, true, null, null);
		if (state != null)
		{
			// Save the old group state
			boolean tmpInGroup = inGroup;

			boolean transform = state.hasTransform();
			try
			{
				// Only groups with a transform set inGroup, which isVisible reads to divide opaque
				// elements between the opaque and transparent passes.
				if (transform)
				{
					// Record a group transform
					inGroup = true;

					// Insert the transform into the modeling matrix
					gl.glMatrixMode(GL.GL_MODELVIEW);
					gl.glPushMatrix();
					HMatrix m = state.getTransform();
					gl.glMultMatrixd(m.getMatrix(matrixBuffer, false), 0);
				}

				// Visit all the group children
				try
				{
					visitChildren(element);
				}
				finally
				{
					// Check the model matrix flag
					if (transform)
					{
						// Restore the local model matrix
						gl.glPopMatrix();
					}
				}
			}
			finally
			{
				// Undo any state changes
				endVisit();
				inGroup = tmpInGroup;
			}
		}
	}

	//------------------ private methods -------------------

	/**
	 * Renders shapes with optional line-style drawing.
	 * 
	 * @param shape the shape to draw.
	 * @param source a surface-drawing flag.
	 */
	private void drawShape(PMIElement shape, boolean source)
	{
		// Filter any invisible shapes
		PAN_Ctl3DLineStyle lineStyle;
		if (isVisible(shape))
		{
			// Get the line style
			lineStyle = getLineStyle(shape);

			// Create the shape faces
			drawStyledShape(shape, lineStyle, source);
		}
	}

	/**
	 * Creates and draws a shape with support for line styles.
	 * 
	 * @param shape the shape to draw.
	 * @param lstyle the line style, or <code>null</code>.
	 * @param surfaceFlag a surface flag.
	 */
	private void drawStyledShape(PMIElement shape, PAN_Ctl3DLineStyle lstyle, boolean surfaceFlag)
	{
		// Save the old color
		Color tmpColor = color;

		// Set the defined color on the entity
		PAN_Ctl3DLineStyle lineStyle = null;
		color = resolveColor(shape);
		// Create the shape
		try
		{
			shape.build(context.getTesselator());
		}
		catch (InstantiationException e1)
		{
			e1.printStackTrace();
		}

		// Check for a new line style
		if (lstyle != null)
		{
			// Check for a solid line style
			if (lstyle.isSolid())
			{
				// Disable line style drawing
				lineStyle = null;
			}
			else if (lstyle.isPixelSpace())
			{
				try
				{
					// Set up a stipple
					gl.glLineStipple(lstyle.pixelScale(), lstyle.pixelPattern());
					gl.glEnable(GL.GL_LINE_STIPPLE);
					// Disable line style drawing
					lineStyle = null;
				}
				catch (Exception e0)
				{
					// Disable line style drawing
					lineStyle = null;
				}
			}
			else
			{
				lineStyle = lstyle;
			}
		}

		// Check the surface drawing flag
		if (surfaceFlag)
		{
			// Draw the shape surfaces with blended colors
			drawWithBlend(shape);
		}

		// Check the stipple drawing flag
		if (lineStyle == null)
		{
			// Draw the shape edges
			int index;
			IndexSuccession indices = shape.getIndices();
			while (indices.hasNext())
			{
				// Get the current face index
				index = indices.next();

				// Render the current face
				drawIndexedVertices(
					shape,
					index,
					mapGlMode(shape, index));

				// Restore solid line drawing
				gl.glDisable(GL.GL_LINE_STIPPLE);
			}
		}
		else
		{
			// Draw stroke line primitives
			IndexSuccession indices = shape.getIndices();
			while (indices.hasNext())
			{
				// Render the current face with the line style
				IndexSuccession bends = shape.getIndicesOf(indices.next());
				StrokeRenderer.drawStroke(gl, getGeometry(), bends, lineStyle);
			}
		}

		// Restore the old color
		color = tmpColor;
	}

	/**
	 * Draws the shape surfaces using blended colors.
	 * 
	 * @param shape the shape geometry.
	 */
	private void drawWithBlend(PMIElement shape)
	{
		// Get the current color settings
		ColorState state = createState(shape);

		// Check for no state
		if (state == null)
		{
			return;
		}

		// Initialize color blending
		beginBlend(state);
		try
		{
			// Render all the shape vertices
			IndexSuccession indices = shape.getIndices();
			while (indices.hasNext())
			{
				emitVertices(shape, indices.next());
			}
		}
		finally
		{
			// Undo color blending
			endBlend(state);
		}
	}

	/**
	 * Initializes color blending for a shape.
	 * 
	 * @param state the requested color settings.
	 */
	private void beginBlend(ColorState state)
	{
		// Get the current color alpha value
		double alpha = state.getAlpha();

		// Check the override flag
		if (state.isBlend())
		{
			// Set the geometry color
			setGlColor(state.getColor(), alpha);
		}

		// Check the transparency flag
		if (alpha < 1.0)
		{
			// Enable alpha blending
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL.GL_BLEND);

			// Add the current highlight situation to alpha drawing
			if (context.isHighlighted())
			{
				// Do not update the current Z-depth
				gl.glDepthMask(false);
			}
			else
			{
				// Update the current Z-depth
				gl.glDepthMask(true);
			}
		}

		// Initiate the polygon primitive
		gl.glBegin(GL.GL_POLYGON);
	}

	/**
	 * Restores the color blending state.
	 * 
	 * @param state the requested color settings.
	 */
	private void endBlend(ColorState state)
	{
		// Terminate the polygon primitive
		gl.glEnd();

		// Check the transparency flag
		if (state.getAlpha() < 1.0)
		{
			// Re-enable Z-depth updates
			gl.glDepthMask(true);
			// Restore the blending state
			gl.glDisable(GL.GL_BLEND);
		}

		// Check the override flag
		if (state.isBlend())
		{
			// Restore the saved color setting
			setGlColor(color, 1.0);
		}
	}

	/**
	 * Creates a new blend state for drawing geometry with a color and alpha value. 
	 * 
	 * @param element the geometric element to examine
	 * @return a new blend state based on the applied render state geometry
	 */
	private ColorState createState(PMIElement element)
	{
		// Check for a colored shape
		boolean coloring = element.isColored() || (overrideColor != null);
		if (coloring)
		{
			// Get the color of the shape
			Color shapeColor = null;
			if (forcedColor != null)
			{
				// Use the forced color
				shapeColor = forcedColor;
			}
			else if (defaultColor != null)
			{
				// Use the specified default color
				shapeColor = defaultColor;
			}
			else if (overrideColor != null)
			{
				// Use the specified override color
				shapeColor = overrideColor;
			}
			else
			{
				// Use any defined color of the shape
				Color definedColor = getDefinedColor(element);
				if (definedColor != null)
				{
					shapeColor = definedColor;
				}
				else
				{
					// Use the current drawing color
					shapeColor = color;
				}
			}

			// Get the alpha value
			double alpha = getAlpha(element);

			// Determine whether to blend colors during drawing
			boolean blend = (alpha < 1.0) || (!shapeColor.equals(color));

			// Return the new color state
			return new ColorState(shapeColor, alpha, blend);
		}
		return null;
	}

	/**
	 * Draws the vertices of indexed vertex primitives.
	 * 
	 * @param shape The shape containing the vertices to draw.
	 * @param index A shape face index.
	 * @param type An OpenGL primitive ID.
	 */
	private void drawIndexedVertices(PMIElement shape, int index, int type)
	{
		try
		{
			// Initiate the drawing primitive
			gl.glBegin(type);

			// Render all the vertices in the current shape face
			emitVertices(shape, index);
		}
		catch (Exception e1)
		{
			return;
		}
		finally
		{
			// Terminate the primitive
			gl.glEnd();
		}
	}

	/**
	 * Emits the vertex geometric data for the supplied index. This method is called
	 * within a pair of <code>gl.glBegin()</code> and <code>gl.glEnd()</code> calls to
	 * render the vertex data. 
	 * 
	 * @param shape the shape from which to obtain the vertex data
	 * @param index the index value of the vertex data
	 */
	private void emitVertices(PMIElement shape, int index)
	{
		// Initialize a temporary point
		PAN_CtlPoint vertex = context.ensurePoints(1)[0];

		// Draw the current face
		int i;
		IndexSuccession indices = shape.getIndicesOf(index);
		while (indices.hasNext())
		{
			// Vertex drawing
			i = indices.next();
			vertex = shape.getVertex(i, vertex);
			gl.glVertex3f((float) vertex.x, (float) vertex.y, (float) vertex.z);
		}
	}

	/**
	 * Draws the segment points using a specified GL primitive type.
	 * 
	 * @param segment the entity segment containing the text points
	 * @param type a GL type value for drawing the supplied points
	 */
	private void drawSegment(FeatureEntity.Segment segment, int type)
	{
		gl.glBegin(type);
		try
		{
			// Render the segment points
			emitSegment(segment);
		}
		finally
		{
			gl.glEnd();
		}
	}

	/**
	 * Draws the points in the given entity segment with the current GL state. This method is
	 * called within a pair of <code>gl.glBegin()</code> and <code>gl.glEnd()</code>
	 * calls.
	 * 
	 * @param segment the entity segment containing the points to draw
	 */
	private void emitSegment(FeatureEntity.Segment segment)
	{
		PAN_CtlPoint point;
		PAN_CtlPoint[] points = segment.getPoints();
		int end = segment.getEnd();
		for (int k = segment.getStart(); k < end; k++)
		{
			point = points[k];
			gl.glVertex3f((float) point.x, (float) point.y, (float) point.z);
		}
	}

	/**
	 * Gets line stroke style for displaying an element as line strokes.
	 * 
	 * @param entity the requested element.
	 * @return the line style if one exists.
	 */
	private PAN_Ctl3DLineStyle getLineStyle(PMIElement entity)
	{
		// Check whether line styles are in use
		if (!styleContext.hasLineStyles())
		{
			return null;
		}

		// Get the line style
		Object style = getGeometry().getProperty(Geometry.LINE_STYLE_KEY, entity.getKey());

		return (style != null) ? (PAN_Ctl3DLineStyle) style : null;
	}

	private Color getPropertyColor(PMIElement pmi)
	{
		Color color = null;
		Object obj = getGeometry().getProperty(GeometryProvider.COLOR_KEY, pmi.getKey());
		if (obj != null)
		{
			// The stored property is a packed RGB integer; Color(int) ignores its alpha byte.
			color = new Color(((Integer) obj).intValue());
		}
		return color;
	}

	/**
	 * Converts an integer color value into an equivalent <code>Color</code> object.
	 * 
	 * @param colorCode the color value to convert.
	 * @return an AWT color, or <code>null</code> if an invalid color is supplied.
	 */
	private Color toColor(int colorCode)
	{
		// Check for error indicators
		Color result = null;
		// -1 gives no color and -2 gives the background color; any other value must pass
		// Util.isRGB.
		if (colorCode == -1)
		{
			result = null;
		}
		else if (colorCode == -2)
		{
			result = context.getRenderState().getBackgroundColor();
		}
		else if (!Util.isRGB(colorCode))
		{
			result = null;
		}
		else
		{
			// Convert the RGB value into a Color object
			result = new Color(colorCode);
		}
		return result;
	}

	/**
	 * Gets an <code>OpenGL</code> geometric primitive type for a supplied PMI
	 * element and primitive index.
	 * 
	 * @param element the PMI element.
	 * @param index the creation index of a geometry primitive type.
	 * @return a <code>GL</code> primitive type.
	 */
	private int mapGlMode(PMIElement element, int index)
	{
		// Check the geometric primitive type
		switch (element.getPrimitiveType(index))
		{
			case 1 :
				return GL.GL_TRIANGLES;
			case 2 :
				return GL.GL_TRIANGLE_FAN;
			case 3 :
				return GL.GL_TRIANGLE_STRIP;
			case 4 :
				return GL.GL_LINE_LOOP;
			// Primitive types 1 to 4 map to triangle and loop modes; every other value, including
			// unknown ones, is drawn as an open line strip.
			default :
				return GL.GL_LINE_STRIP;
		}
	}

	/**
	 * Gets a drawing color for a supplied PMI element.
	 * 
	 * @param element the PMI element.
	 * @return a suitable color to use with drawing.
	 */
	private Color resolveColor(PMIElement element)
	{
		Color result;
		// Get any specified forced color
		if (forcedColor == null)
		{
			// Get any specified default color
			if (defaultColor == null)
			{
				// Check for a stored color to use
				result = getPropertyColor(element);
				if (result == null)
				{
					result = fallbackColor;
					if (result == null)
					{
						// Use the base color from geometry
						result = getGeometry().getBaseColor();
					}
				}
			}
			else
			{
				result = defaultColor;
			}
		}
		else
		{
			// Use the forced color
			result = forcedColor;
		}
		if (result == null && styleContext != null)
		{
			result = styleContext.getDefaultColor();
		}

		// Check for a new color value
		if (result != null)
		{
			// Set the color on GL
			setGlColor(result, 1.0);
		}

		// Return the resolved color
		return result;
	}

	/**
	 * Sets the RGB and alpha value used for geometry rendering in OpenGL.
	 * 
	 * @param glColor the AWT color of geometry to be rendered
	 * @param alpha the alpha value of the geometry color
	 */
	private void setGlColor(Color glColor, double alpha)
	{
		// Convert the color values into floats
		float red = glColor.getRed() / 255.0f;
		float green = glColor.getGreen() / 255.0f;
		float blue = glColor.getBlue() / 255.0f;
		float colorAlpha = (float) alpha;

		// Set the color on GL
		gl.glColor4f(red, green, blue, colorAlpha);
	}

	/**
	 * Gets the alpha value to use for rendering the given PMI element.
	 * 
	 * @param element the PMI element to render.
	 * @return the alpha value to use when rendering the element.
	 */
	private double getAlpha(PMIElement element)
	{
		// Get the alpha value
		Double box =
			(Double) getGeometry().getProperty(Geometry.ALPHA_KEY, element.getKey());
		float alpha;
		if (box != null)
		{
			// Alpha is narrowed to float precision before being returned as a double; a missing
			// property means fully opaque.
			alpha = (float) box.doubleValue();
		}
		else
		{
			alpha = 1.0f;
		}
		return alpha;
	}

	/**
	 * Gets the color defined on the geometry for a given element.
	 * 
	 * @param element the element to look up.
	 * @return the defined color.
	 */
	private Color getDefinedColor(PMIElement element)
	{
		// Get the defined color
		Object obj = getGeometry().getProperty(Geometry.DEFINED_COLOR_KEY, element.getKey());
		if (obj != null)
		{
			return toColor(((Integer) obj).intValue());
		}
		return null;
	}

	/**
	 * Checks a shape element visibility against the current drawing pass mode.
	 * 
	 * @param shape the PMI shape to examine.
	 * @return <code>true</code> if the element is suitable for drawing;
	 * otherwise <code>false</code>.
	 */
	private boolean isVisible(PMIElement shape)
	{
		// Check the pass mode
		switch (passMode)
		{
			case MODE_OPAQUE :
				if (shape.isOpaque())
				{
					// Check for an opaque group element
					return !inGroup;
				}
				return false;
			case MODE_TRANSPARENT :
				if (shape.isOpaque())
				{
					// Render opaque primitives of transformed groups
					return inGroup && !getGroup().isGrouped();
				}
				return true;
			case MODE_NORMAL :
				// Draw only non-group primitives
				return !getGroup().isGrouped();
			case MODE_SELECTED :
				// Draw group primitives
				return getGroup().isGrouped();
			default :
				return true;
		}
	}

	/**
	 * Draws an arrowhead of the given style.
	 * 
	 * @param p the arrowhead position.
	 * @param u the normal used to derive the arrowhead side vector; it is
	 * overwritten with that vector.
	 * @param v the arrowhead direction, whose length sets the arrowhead size.
	 * @param style the arrowhead style.
	 * @param width the arrowhead width, or a non-positive value for the default width.
	 * @param color the fill color of outlined styles.
	 */
	public void drawArrowHead(
		PAN_CtlPoint p,
		PAN_CtlPoint u,
		PAN_CtlPoint v,
		int style,
		double width,
		Color color)
	{
		// Allocate the working points
		PAN_CtlPoint v_ = new PAN_CtlPoint();
		PAN_CtlPoint point = new PAN_CtlPoint();
		PAN_CtlPoint s_v = new PAN_CtlPoint();
		PAN_CtlPoint t_v = new PAN_CtlPoint();
		PAN_CtlPoint ax = new PAN_CtlPoint();
		PAN_CtlPoint ay = new PAN_CtlPoint();

		// The length of the direction vector sets the arrowhead size
		double size = v.norm();

		// Get the graphics context
		GL g = gl;

		// Set up the direction and side vectors
		v_.setPoint(v);
		v_.normalize();
		PAN_CtlPoint w = u;
		// Overwrites the caller's normal in place, because w is the same object as u, so u leaves
		// as the normalized side vector perpendicular to the direction and to the original normal.
		u.cross(v_, w);
		w.normalize();

		// Check the style flag
		boolean filled = false;
		boolean outline = false;
		// The first switch only picks colors for the outlined styles: they fill with the supplied
		// color and then outline in this.color, so filled is set to restore this.color on the GL
		// afterwards.
		switch (style)
		{
			case ARROW_TRIANGLE_OUTLINED :
			case ARROW_FILLED_CIRCLE_OUTLINED :
			case ARROW_FILLED_OUTLINED :
			case ARROW_FILLED_BOX_OUTLINED :
				// Use a filled color
				setGlColor(color, 1.0);
				outline = true;
				filled = true;
				break;
			default :
				break;
		}
		// Every case runs between one glBegin and the glEnd in finally, so each case that splits
		// into several pieces ends the open primitive and begins a new one; an exception still
		// reaches glEnd before the color is reset.
		try
		{
			// Select the drawing primitive
			int mode = GL.GL_LINE_STRIP;
			switch (style)
			{
				case ARROW_FILLED :
				case ARROW_FILLED_BOX :
				case ARROW_FILLED_CIRCLE :
				case ARROW_DOUBLE_FILLED :
				case ARROW_TRIANGLE :
				case ARROW_TRIANGLE_OUTLINED :
				case ARROW_FILLED_CIRCLE_OUTLINED :
				case ARROW_FILLED_OUTLINED :
				case ARROW_FILLED_BOX_OUTLINED :
					mode = GL.GL_POLYGON;
					break;
				default :
					break;
			}
			g.glBegin(mode);

			// Draw the arrowhead
			switch (style)
			{
				case ARROW_OPEN :
				{
					// scale the geometry to fit the vector size
					v_.scale(size);
					if (width > 0.0)
					{
						w.scale(width * 0.5);
					}
					else
					{
						w.scale(size / 2.0);
					}
					// Draw the open arrowhead
					g.glEnd();
					g.glBegin(mode);
					emitVertex(p);
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(w));
					g.glEnd();
					g.glBegin(mode);
					point.setPoint(p);
					emitVertex(point);
					emitVertex(point.offset(v_).translate(w));
					break;
				}
				case ARROW_FILLED :
				case ARROW_FILLED_OUTLINED :
				{
					// scale the geometry to fit the vector size
					v_.scale(size);
					if (width > 0.0)
					{
						w.scale(width * 0.5);
					}
					else
					{
						w.scale(size / 2.0);
					}
					// Draw the filled arrowhead
					emitVertex(p);
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(w));
					point.setPoint(p);
					emitVertex(point.offset(v_).translate(w));
					emitVertex(p);
					// Outlined styles end the fill polygon, switch to the element color and trace
					// the same vertices again as a line strip.
					if (outline)
					{
						g.glEnd();
						setGlColor(this.color, 1.0);
						g.glBegin(GL.GL_LINE_STRIP);
						emitVertex(p);
						point.setPoint(p);
						emitVertex(point.offset(v_).offset(w));
						point.setPoint(p);
						emitVertex(point.offset(v_).translate(w));
						emitVertex(p);
					}
					break;
				}
				case ARROW_BOX :
				case ARROW_FILLED_BOX :
				case ARROW_FILLED_BOX_OUTLINED :
				{
					// scale the geometry to fit the vector size
					v_.scale(size);
					w.scale(size / 2.0);
					// Draw the box
					point.setPoint(p);
					emitVertex(point.offset(w));
					point.setPoint(p);
					emitVertex(point.translate(w));
					emitVertex(point.offset(v_));
					point.setPoint(p);
					emitVertex(point.offset(w).offset(v_));
					point.setPoint(p);
					emitVertex(point.offset(w));
					if (outline)
					{
						g.glEnd();
						setGlColor(this.color, 1.0);
						g.glBegin(GL.GL_LINE_STRIP);
						point.setPoint(p);
						emitVertex(point.offset(w));
						point.setPoint(p);
						emitVertex(point.translate(w));
						emitVertex(point.offset(v_));
						point.setPoint(p);
						emitVertex(point.offset(w).offset(v_));
						point.setPoint(p);
						emitVertex(point.offset(w));
					}
					break;
				}
				case ARROW_CIRCLE :
				case ARROW_FILLED_CIRCLE :
				case ARROW_FILLED_CIRCLE_OUTLINED :
				{
					double radius = size / 2.0;
					// Transform the circle into the arrowhead plane
					point.setPoint(p);
					// Builds a frame from the direction, the side vector and the reused normal, so
					// the circle, sampled in its local XY plane, lies in the arrowhead plane
					// centred on p.
					HMatrix matrix = new HMatrix(v_, w, u);
					matrix.translate(point, false);
					point.setPoint(0.0, 0.0, 0.0);
					s_v.setPoint(radius, 0.0, 0.0);
					t_v.setPoint(0.0, radius, 0.0);
					point.setPoint(0.0, 0.0, 0.0);
					Enumeration items =
						ArcSampler.sampleArc(
							point,
							s_v,
							t_v,
							-Math.PI,
							Math.PI,
							Math.PI / 18);
					while (items.hasMoreElements())
					{
						PAN_CtlPoint item = (PAN_CtlPoint) items.nextElement();
						emitVertex(matrix.transform(item, item));
					}
					// The items enumeration has already been used up by the fill loop above, so
					// this second loop emits no vertices unless the sampler restarts it.
					if (outline)
					{
						g.glEnd();
						setGlColor(this.color, 1.0);
						g.glBegin(GL.GL_LINE_STRIP);
						while (items.hasMoreElements())
						{
							PAN_CtlPoint item = (PAN_CtlPoint) items.nextElement();
							emitVertex(matrix.transform(item, item));
						}
					}
					break;
				}
				case ARROW_DOUBLE_OPEN :
				{
					// scale the geometry to fit the vector size
					v_.scale(size / 2.0);
					if (width > 0.0)
					{
						w.scale(width * 0.5);
					}
					else
					{
						w.scale(size / 2.0);
					}
					// Draw the first open arrowhead
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(w));
					emitVertex(p);
					point.setPoint(p);
					emitVertex(point.offset(v_).translate(w));
					// Draw the second open arrowhead
					g.glEnd();
					g.glBegin(mode);
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(v_).offset(w));
					point.setPoint(p);
					emitVertex(point.offset(v_));
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(v_).translate(w));
					break;
				}
				case ARROW_DOUBLE_FILLED :
				{
					// scale the geometry to fit the vector size
					v_.scale(size / 2.0);
					if (width > 0.0)
					{
						w.scale(width * 0.5);
					}
					else
					{
						w.scale(size / 2.0);
					}
					// Draw the first filled arrowhead
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(w));
					emitVertex(p);
					point.setPoint(p);
					emitVertex(point.offset(v_).translate(w));
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(w));
					// Draw the second filled arrowhead
					g.glEnd();
					g.glBegin(mode);
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(v_).offset(w));
					point.setPoint(p);
					emitVertex(point.offset(v_));
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(v_).translate(w));
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(v_).offset(w));
					break;
				}
				case ARROW_CROSS :
				{
					// scale the geometry to fit the vector size
					v_.scale(size / 2.0);
					w.scale(size / 2.0);
					point.setPoint(p);
					emitVertex(point.offset(w).offset(v_));
					point.setPoint(p);
					emitVertex(point.translate(w).translate(v_));
					g.glEnd();
					g.glBegin(mode);
					point.setPoint(p);
					emitVertex(point.offset(v_).translate(w));
					point.setPoint(p);
					emitVertex(point.translate(v_).offset(w));
					break;
				}
				case ARROW_WEDGE :
				{
					// scale the geometry to fit the vector size
					v_.scale(size);
					w.scale(size / 2.0);
					point.setPoint(p);
					emitVertex(point.offset(v_).translate(w));
					emitVertex(p);
					point.setPoint(p);
					emitVertex(point.offset(v_).offset(w));
					break;
				}
				case ARROW_SLASH :
				{
					// scale the geometry to fit the vector size
					v_.scale(size / 2.0);
					w.scale(size / 2.0);
					point.setPoint(p);
					g.glEnd();
					g.glBegin(mode);
					emitVertex(point.offset(v_).offset(w));
					point.setPoint(p);
					emitVertex(point.translate(v_).translate(w));
					break;
				}
				case ARROW_INTEGRAL :
				{
					double radius = size / 2.0;
					g.glEnd();
					g.glBegin(mode);
					// Translate to the first arc center
					point.setPoint(v_);
					// The first arc centre sits one radius behind p along the direction; the
					// second translate then moves it forward by a diameter to place the opposite
					// quarter arc.
					point.scale(-radius).translate(p);
					HMatrix matrix = new HMatrix(v_, w, u);
					matrix.translate(point, false);
					s_v.setPoint(radius, 0.0, 0.0);
					t_v.setPoint(0.0, radius, 0.0);
					point.setPoint(0.0, 0.0, 0.0);
					Enumeration items =
						ArcSampler.sampleArc(
							point,
							s_v,
							t_v,
							-Math.PI / 2,
							0.0,
							Math.PI / 18);
					g.glEnd();
					g.glBegin(mode);
					while (items.hasMoreElements())
					{
						PAN_CtlPoint item = (PAN_CtlPoint) items.nextElement();
						emitVertex(matrix.transform(item, item));
					}
					g.glEnd();
					g.glBegin(mode);
					// Translate to the second arc center
					point.setPoint(v_);
					point.scale(2.0 * radius);
					matrix.translate(point, false);
					point.setPoint(0.0, 0.0, 0.0);
					Enumeration items1 =
						ArcSampler.sampleArc(
							point,
							s_v,
							t_v,
							Math.PI / 2,
							Math.PI,
							Math.PI / 18);
					while (items1.hasMoreElements())
					{
						PAN_CtlPoint item = (PAN_CtlPoint) items1.nextElement();
						emitVertex(matrix.transform(item, item));
					}
					break;
				}
				case ARROW_PLUS :
				{
					ax.setPoint(size * 0.5, 0.0, 0.0);
					ay.setPoint(0.0, size * 0.5, 0.0);
					// Draw the horizontal line
					point.setPoint(p);
					emitVertex(point.offset(ax));
					point.translate(ax);
					emitVertex(point.translate(ax));
					g.glEnd();
					g.glBegin(mode);
					// Draw the vertical line
					point.setPoint(p);
					emitVertex(point.offset(ay));
					point.translate(ay);
					emitVertex(point.translate(ay));
					break;
				}
				case ARROW_WAVE :
				{
					// 0.7071 and 1.4142 are 1/sqrt(2) and sqrt(2); with size 2 the radius is about
					// 1.414, and each arc centre is offset by about 1 along the direction and the
					// side.
					double radius = 0.7071 * size;
					g.glEnd();
					g.glBegin(mode);
					// Translate to the first arc center
					point.setPoint(v_);
					s_v.setPoint(w);
					s_v.scale(0.7071 * radius);
					point.scale(-0.7071 * radius).translate(p).translate(s_v);
					HMatrix matrix = new HMatrix(v_, w, u);
					matrix.translate(point, false);
					s_v.setPoint(radius, 0.0, 0.0);
					t_v.setPoint(0.0, radius, 0.0);
					point.setPoint(0.0, 0.0, 0.0);
					Enumeration items =
						ArcSampler.sampleArc(
							point,
							s_v,
							t_v,
							-Math.PI / 4,
							Math.PI / 4,
							Math.PI / 18);
					while (items.hasMoreElements())
					{
						PAN_CtlPoint item = (PAN_CtlPoint) items.nextElement();
						emitVertex(matrix.transform(item, item));
					}
					g.glEnd();
					g.glBegin(mode);
					// Translate to the second arc center
					point.setPoint(v_);
					s_v.setPoint(w);
					s_v.scale(1.4142 * radius);
					point.scale(1.4142 * radius).offset(s_v);
					matrix.translate(point, false);
					s_v.setPoint(radius, 0.0, 0.0);
					t_v.setPoint(0.0, radius, 0.0);
					point.setPoint(0.0, 0.0, 0.0);
					Enumeration items1 =
						ArcSampler.sampleArc(
							point,
							s_v,
							t_v,
							3 * Math.PI / 4,
							5 * Math.PI / 4,
							Math.PI / 18);
					while (items1.hasMoreElements())
					{
						PAN_CtlPoint item = (PAN_CtlPoint) items1.nextElement();
						emitVertex(matrix.transform(item, item));
					}
					break;
				}
				case ARROW_CIRCLE_PLUS :
				{
					double radius = size / 2.0;
					// Draw the circle in the XY plane
					ax.setPoint(1.0, 0.0, 0.0);
					ay.setPoint(0.0, 1.0, 0.0);
					point.setPoint(0.0, 0.0, 1.0);
					HMatrix matrix = new HMatrix(ax, ay, point);
					matrix.translate(p, false);
					point.setPoint(0.0, 0.0, 0.0);
					s_v.setPoint(radius, 0.0, 0.0);
					t_v.setPoint(0.0, radius, 0.0);
					point.setPoint(0.0, 0.0, 0.0);
					Enumeration items =
						ArcSampler.sampleArc(
							point,
							s_v,
							t_v,
							-Math.PI,
							Math.PI,
							Math.PI / 18);
					while (items.hasMoreElements())
					{
						PAN_CtlPoint item = (PAN_CtlPoint) items.nextElement();
						emitVertex(matrix.transform(item, item));
					}
					g.glEnd();
					g.glBegin(mode);
					// Draw the horizontal line
					ax.setPoint(radius, 0.0, 0.0);
					ay.setPoint(0.0, radius, 0.0);
					point.setPoint(p);
					emitVertex(point.offset(ax));
					point.translate(ax);
					emitVertex(point.translate(ax));
					g.glEnd();
					g.glBegin(mode);
					// Draw the vertical line
					point.setPoint(p);
					emitVertex(point.translate(ay));
					point.offset(ay);
					emitVertex(point.offset(ay));
					break;
				}
				case ARROW_TRIANGLE :
				case ARROW_TRIANGLE_OUTLINED :
				{
					// scale the geometry to fit the vector size
					v_.scale(size);
					w.scale(size / 2.0);
					g.glEnd();
					g.glBegin(mode);
					point.setPoint(v_);
					// 0.866 is sqrt(3)/2, the height of an equilateral triangle with unit side, so
					// the apex sits that far behind p along the scaled direction while the base
					// spans half the side vector on each side of p.
					point.scale(-0.866);
					point.translate(p);
					emitVertex(point);
					point.setPoint(w);
					point.scale(-0.5);
					point.translate(p);
					emitVertex(point);
					point.setPoint(w);
					point.scale(0.5);
					point.translate(p);
					emitVertex(point);
					point.setPoint(v_);
					point.scale(-0.866);
					point.translate(p);
					emitVertex(point);
					if (outline)
					{
						g.glEnd();
						setGlColor(this.color, 1.0);
						g.glBegin(GL.GL_LINE_STRIP);
						point.setPoint(v_);
						point.scale(-0.866);
						point.translate(p);
						emitVertex(point);
						point.setPoint(w);
						point.scale(-0.5);
						point.translate(p);
						emitVertex(point);
						point.setPoint(w);
						point.scale(0.5);
						point.translate(p);
						emitVertex(point);
						point.setPoint(v_);
						point.scale(-0.866);
						point.translate(p);
						emitVertex(point);
					}
					break;
				}
				default :
					break;
			}
		}
		catch (Exception e1)
		{
			// Drawing errors are ignored
		}
		finally
		{
			// Terminate the current drawing primitive
			g.glEnd();
		}

		// Reset the geometry color
		if (filled)
		{
			setGlColor(this.color, 1.0);
		}
	}

	/**
	 * Sends a vertex.
	 * 
	 * @param vertex vertex point.
	 */
	private void emitVertex(PAN_CtlPoint vertex)
	{
		gl.glVertex3f((float) vertex.x, (float) vertex.y, (float) vertex.z);
	}

	/**
	 * Transforms a supplied point with a supplied matrix and converts the result into
	 * screen coordinates for the current view. 
	 * 
	 * @param matrix a concatenated view matrix.
	 * @param point the point to transform.
	 * @param data a reusable data container.
	 * @return the transformed point.
	 */
	private PAN_CtlPoint projectPoint(HMatrix matrix, PAN_CtlPoint point, PAN_CtlPoint data)
	{
		// Initialize the projection coordinates
		PAN_CtlPoint result = matrix.transform(point, data);

		// Check for perspective viewing
		if (styleContext.isPerspective())
		{
			// Calculate the W-coordinate
			double w =
				point.x * matrix.getElement(3, 0)
					+ point.y * matrix.getElement(3, 1)
					+ point.z * matrix.getElement(3, 2)
					+ matrix.getElement(3, 3);

			// Normalize the projection coordinates
			if (w > 1e-09)
			{
				result.scale(1.0 / w);
			}
		}

		// Convert the projected points into screen coordinates
		result.x = viewport[0] + viewport[2] * (result.x + 1.0) / 2.0;
		result.y = viewport[1] + viewport[3] * (result.y + 1.0) / 2.0;

		return result;
	}

	/**
	 * Draws text using a font-specific glyph caching facility.
	 * 
	 * @param entity the feature entity containing the text to draw
	 * @return <code>true</code> if the text was handled by the glyph cache or lies
	 * outside the viewport; otherwise <code>false</code> if the entity has an offset
	 * matrix or an empty projected range
	 */
	private boolean drawText(FeatureEntity entity)
	{
		// Check for an offset matrix
		if (entity.getOffsetMatrix() != null)
		{
			return false;
		}

		// Get the current model matrix
		gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, matrixBuffer, 0);
		modelMatrix.setMatrix(matrixBuffer, false);

		// Apply the text entity transform
		HMatrix last = entity.getMatrix();
		if (last != null)
		{
			modelMatrix.setMatrix(modelMatrix.mult(last, tempMatrix));
		}

		// Determine whether the bounding range falls outside the viewport
		viewMatrix.mult(modelMatrix, tempMatrix);
		PAN_CtlPoint data = new PAN_CtlPoint();
		PAN_CtlPoint[] points = entity.getPoints();
		for (int j = 0; j < points.length; j++)
		{
			projectPoint(tempMatrix, points[j], data);

			// Merge the projected point into the accumulated text range
			if (j == 0)
			{
				textRange.setRange(data.x, data.y, data.x, data.y);
			}
			else
			{
				textRange.add(data.x, data.y);
			}
		}
		Rectangle bounds = textRange.toRectangle(null);
		// A degenerate screen range falls back to strokes, while text fully outside the viewport
		// counts as handled and is skipped.
		if ((bounds.width <= 0) || (bounds.height <= 0))
		{
			return false;
		}
		else if (!viewportBounds.intersects(bounds))
		{
			return true;
		}

		// Start at the beginning of the line
		bounds.width = 0;
		PAN_CtlPoint offset = new PAN_CtlPoint();
		// Projecting the model origin gives the screen offset that is subtracted from each
		// projected glyph measurement.
		projectPoint(tempMatrix, offset, offset);

		// Create a new glyph run object
		String text = entity.getText();
		Glyph[] glyphs = new Glyph[text.length()];
		Color groupColor = null;
		int groupColorCode = getGroup().getGroupColor();
		if (groupColorCode == -1)
		{
			// Get the defined line feature color
			groupColor = getDefinedColor(entity);
		}
		else if (groupColorCode == -2)
		{
			// Use the background color as a default color
			groupColor = context.getRenderState().getBackgroundColor();
		}
		GlyphRun run = new GlyphRun(bounds, glyphs, color, groupColor, entity.getAnchor());

		// Add the run to the list of glyph runs to be rendered
		context.getPending().add(run);

		// Get the existing font key
		int key = entity.getFontKey();

		// Dynamically generate unique glyphs as they are requested
		char c;
		int width;
		int height;
		String name;
		Glyph glyph;
		Outline outline;
		GlyphCache cache = context.getOwner().getGlyphCache();
		for (int j = 0; j < text.length(); j++)
		{
			// Get the current character
			c = text.charAt(j);

			// Get the glyph outline
			outline = entity.getGlyphOutline(c);

			// Normalize the outline bounding range for rendering
			data.setPoint(outline.getMinX(), outline.getMinY(), 0);
			projectPoint(tempMatrix, data, data);
			data.offset(offset);
			data.scale(entity.getScaleX(), entity.getScaleY());

			// Calculate the integer size of the bounding range while ensuring a minimum size
			width = (int) Math.ceil(Math.max(Math.abs(data.x), 3.0));
			height = (int) Math.ceil(Math.max(Math.abs(data.y), 3.0));

			// Calculate a key value for the current character
			name = c + "_" + key + "_" + height;

			// Check for an existing glyph with the current bounding range
			glyph = cache.get(name);
			if (glyph == null)
			{
				// Render a new glyph definition and add it to the cache
				glyph = cache.create(c, outline, width, height);
				cache.put(name, glyph);

				// Normalize the outline advance for rendering
				data.setPoint(outline.getAdvanceX(), outline.getAdvanceY(), 0);
				projectPoint(tempMatrix, data, data);
				data.offset(offset);
				data.scale(entity.getScaleX(), entity.getScaleY());

				// Store the offsets for this character in the canonical glyph definition
				glyph.setOffsetX((int) Math.ceil(Math.abs(data.x)));
				glyph.setOffsetY((int) Math.floor(Math.abs(data.y)));
			}
			glyphs[j] = glyph;

			// Update the accumulated width of the run
			bounds.width += glyph.getWidth();
		}
		return true;
	}

	/**
	 * Accepts a supplied primitive for drawing. Elements of types 6, 7, 10, 11
	 * and 12 are always accepted; all others are checked against the current
	 * pass mode.
	 * 
	 * @param pmi the PMI element to test.
	 * @return <code>true</code> if the element should be drawn; otherwise <code>false</code>.
	 */
	public boolean acceptsPrimitive(PMIElement pmi)
	{
		// Get the type of the PMI element
		int type = pmi.getType();

		// Check against the always accepted element types
		if (type != 7
			&& type != 11
			&& type != 10
			&& type != 12
			&& type != 6)
		{
			// Let the render visitor make the final decision
			return isVisible(pmi);
		}
		// visible by default
		return true;
	}

	/** Returns whether the given symbol type is drawn with filled polygons */
	private boolean isFilledMode(int symbolType)
	{
		switch (symbolType)
		{
			// Even symbol types 2, 4, 6 and 8 are the filled variants of the circle, square,
			// diamond and triangle shapes in drawSymbol.
			case 2 :
			case 4 :
			case 6 :
			case 8 :
				return true;
			default :
				return false;
		}
	}

	/** Sets a geometry polygon rendering mode */
	private void setPolygonMode(int glPolyMode)
	{
		// Check the current polygon mode setting
		if (polygonMode != glPolyMode)
		{
			polygonMode = glPolyMode;
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, glPolyMode);
		}
	}

	/**
	 * Renders the desired symbol.
	 * 
	 * @param pts the array of points to use as the origins of the symbol
	 * @param w1 the U (x) vector of the symbol orientation
	 * @param w2 the V (y) vector of the symbol orientation
	 * @param size the size of the symbol
	 * @param shader the desired symbol shape
	 */
	private void drawSymbol(
		PAN_CtlPoint pts[],
		PAN_CtlPoint w1,
		PAN_CtlPoint w2,
		double size,
		int shader)
	{
		// Determine the rendering symbol desired
		GL glptr = gl;
		switch (shader)
		{
			case 0 :
				SymbolShapes.drawDots(glptr, pts, size);
				break;

			case 1 :
			case 2 :
				SymbolShapes.drawCircles(glptr, pts, w1, w2, size);
				break;

			case 3 :
			case 4 :
				SymbolShapes.drawSquares(glptr, pts, w1, w2, size);
				break;

			case 5 :
			case 6 :
				SymbolShapes.drawDiamonds(glptr, pts, w1, w2, size);
				break;

			case 7 :
			case 8 :
				SymbolShapes.drawTriangles(glptr, pts, w1, w2, size);
				break;

			case 9 :
				SymbolShapes.drawTicks(glptr, pts, w1, w2, size);
				break;

			case 10 :
				SymbolShapes.drawArcs(glptr, pts, w1, w2, size);
				break;

			case 11 :
				SymbolShapes.drawDots(glptr, pts, size);
				break;

			case 12 :
				SymbolShapes.drawCaps(glptr, pts, w1, w2, size);
				break;

			case 13 :
				SymbolShapes.drawCircles(glptr, pts, w1, w2, size);
				// Type 13 draws a second circle at three quarters of the size inside the first.
				SymbolShapes.drawCircles(glptr, pts, w1, w2, size * 0.75);
				break;

			case 14 :
				SymbolShapes.drawArcs(glptr, pts, w1, w2, size);
				SymbolShapes.drawTicks(glptr, pts, w1, w2, size);
				// Dots for types 14 and 15 use a fixed size of 1.0, not the symbol size.
				SymbolShapes.drawDots(glptr, pts, 1.0);
				break;

			case 15 :
				SymbolShapes.drawDots(glptr, pts, 1.0);
				break;

			default :
				break;
		}
	}

	/**
	 * The <code>ColorState</code> objects store color and alpha data for use
	 * in surface-based geometric primitives.
	 * 
	 */
	private class ColorState
	{
		private final Color color;
		private final double alpha;
		private final boolean blend;

		/**
		 * Creates a new state description object for a given color, alpha
		 * value, and mixing flag.
		 */
		public ColorState(Color color, double alpha, boolean blend)
		{
			this.color = color;
			this.alpha = alpha;
			this.blend = blend;
		}

		/**
		 * Gets the color-mixing drawing flag.
		 */
		public boolean isBlend()
		{
			return blend;
		}

		/**
		 * Gets the render state color object.
		 */
		public Color getColor()
		{
			return color;
		}

		/**
		 * Gets the render state alpha (transparency)
		 * value.
		 */
		public double getAlpha()
		{
			return alpha;
		}
	}
}
