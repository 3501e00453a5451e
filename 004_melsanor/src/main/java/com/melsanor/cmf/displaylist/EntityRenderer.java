package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.OverlayList;
import com.melsanor.cmf.model.StateRecord;
import com.melsanor.cmf.model.StateStyle;
import com.melsanor.cmf.model.StyleRef;
import com.melsanor.cmf.model.TileDef;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ReadContext;
import com.melsanor.cmf.util.PathFactory;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.Path;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.CancelToken;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;

/**
 * Renders model entities through shared drawing state.
 *
 */
class EntityRenderer {

	private final ModelAccessor context;

	private Transform2D scratchTransform;
	private PAN_CtlPoint scratchPoint;
	private PAN_CtlRange scratchRange;
	private PAN_Rectangle scratchRect;
	private PAN_Rectangle scratchRect2;

	/**
	 * Construct an entity renderer for a document model.
	 */
	EntityRenderer(DocumentModel model) {
		this(new ModelAccessor(model));
	}

	/**
	 * Construct an entity renderer with an existing model accessor.
	 */
	EntityRenderer(ModelAccessor context) {
		this.context = context;
		this.scratchTransform = new Transform2D();
		this.scratchPoint = new PAN_CtlPoint();
		this.scratchRange = new PAN_CtlRange();
		this.scratchRect = new PAN_Rectangle();
		this.scratchRect2 = new PAN_Rectangle();
	}

	/**
	 * Return the model accessor used by this renderer.
	 */
	public ModelAccessor getContext() {
		return context;
	}

	/**
	 * Flushes state held by the model accessor.
	 */
	final void flush() {
		getContext().flushState();
	}

	/**
	 * Draws the current block, or the given entities, of a display context into a
	 * CGraphics2D. Returns -1 when a list of entities is drawn.
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	int drawEntity(CGraphics2D graphics, DisplayContext item) throws IOException, InterruptedException {
		synchronized (item.getLock()) {
			// If the current display context has no entities to display,
			// render the current block, otherwise render only the given entities.
			Vec2DShowEntity[] entity = item.getEntities();
			if (entity == null) {
				int blockIndex = item.getBlockIndex();
				RecordCursor cursor = getContext().cursorForBlock(blockIndex);
				DrawState state = new DrawState(graphics, item, getContext());
				if (blockIndex == 0) {
					drawOverlays(graphics, item, (byte) -1);
				}
				int result = drawRecords(graphics, item, cursor, state);
				drawOverlays(graphics, item, (byte) 1);
				return result;
			}

			ModelAccessor contextModel = getContext();
			DrawState state = new DrawState(graphics, item, getContext());
			Transform2D initialTransform = graphics.getTransform();
			PAN_Shape initialClip = graphics.getClip();

			for (int i = 0; i<entity.length; i++) {
				Vec2DShowEntity info = entity[i];
				RecordCursor cursor = contextModel.cursorForEntity(info.getHandle());

				if (cursor != null) {
					state.clear();
					state.setEntity(info);
					drawRecords(graphics, item, cursor, state);
				}
				graphics.setTransform(initialTransform);
				graphics.setClip(initialClip);
			}
			return -1;
		}
	}

	/**
	 * Draw overlays
	 *
	 * @param graphics
	 * @param item
	 * @throws InterruptedException
	 */
	private void drawOverlays(CGraphics2D graphics, DisplayContext item, byte zOrder) throws InterruptedException {

		OverlayList overlays = item.getOverlays();
		if (overlays == null) {
			return;
		}

		PAN_Overlay[] items = overlays.getItems();
		if (items == null) {
			return;
		}

		ModelAccessor contextModel = getContext();
		PAN_Shape initialClip = graphics.getClip();
		Transform2D initialTransform = new Transform2D(graphics.getTransform());

		for (int i = 0; i<items.length; i++) {
			if (items[i].getZOrder() == zOrder && items[i].getParentID() == item.getParentId()) {
				// Set state and clip.
				int stateID = items[i].getStateID();
				PAN_Shape clip = null;
				if (stateID != -1) {
					StateRecord overlayState = contextModel.stateAt(stateID);

					// Draw only if its layer is enabled.
					short layerIndex = overlayState.getClipIndex();
					if (layerIndex >= 0 && !item.isLayerEnabled((byte) 0, layerIndex)) {
						continue;
					}
					clip = contextModel.clipFor(overlayState, item.getViewRect());
				}
				if (clip != null) {
					graphics.setClip(clip);
				}

				// Draw overlay.
				try {
					overlays.drawOverlay(items[i], graphics.getGraphics());
				}
				finally {
					graphics.setTransform(initialTransform);
					graphics.setClip(initialClip);
				}
			}
		}
	}

	/**
	 * Draws the records of a cursor into a CGraphics2D, using a display context to
	 * provide view and transform information. Returns the result of the cursor.
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	int drawRecords(CGraphics2D graphics, DisplayContext item, RecordCursor cursor, DrawState state) throws IOException, InterruptedException {
		ModelAccessor contextModel = getContext();

		// Initialize.
		Transform2D initialTransform = graphics.getTransform();
		PAN_Shape initialClip = graphics.getClip();
		CComposite initialComposite = graphics.getComposite();
		PAN_Rectangle clipBounds = graphics.getClipBounds();

		PAN_Rectangle viewRect = item.getViewRect();
		ImageObserver observer = item.getObserver();
		Object lock = item.getLock();
		boolean skipClip = item.isSkipClip();
		CancelToken cancelToken = item.getCancelToken();
		Path path = item.getPath();

		long last = System.currentTimeMillis();

		// Significant transforms.
		Transform2D absoluteTransform = new Transform2D(initialTransform);
		PAN_Shape absoluteClip = null;
		boolean smooth = graphics.isAntiAliasing();

		// General purpose structures used below.
		BufferedImage image = (item.getImage() instanceof BufferedImage) ? (BufferedImage)item.getImage() : null;
		int imageWidth = (image != null) ? image.getWidth() : 0;
		int imageHeight = (image != null) ? image.getHeight() : 0;

		state.setClipBounds(initialClip != null ? initialClip.getBounds() : null);
		state.setComposite(initialComposite);

		Transform2D scratchTransform = this.scratchTransform;
		PAN_CtlPoint scratchPoint = this.scratchPoint;
		PAN_CtlPolygon scratchPolygon = new PAN_CtlPolygon();
		PAN_Rectangle scratchRect3 = new PAN_Rectangle();
		PAN_Rectangle scratchRect4 = this.scratchRect;
		PAN_CtlRange scratchRange = this.scratchRange;

		Transform2D scratchTransform2 = new Transform2D();

		StateRecord state2 = new StateRecord();

		StateRecord baseState = null;

		ContextRecord absState = null;
		Transform2D contextTransform = null;

		LinkedGeometry tileMask = null;

		StateStyle absStyle = null;

		ImageRenderer blendImage = null;

		BufferedImage mask = null;

		// Initialize layer-outlined output.
		boolean useLayerBuffer = false;
		PAN_LAYER targetLayer = null;
		CompositeState layerCompositeState = null;
		CComposite layerComposite = null;
		CGeneralPath fillPath = null;

		// Initialize optimized tracking flags.
		int prevStyleIndex = -1; // base state
		int prevClipIndex = -1; // record layer clip
		short prevClip2Index = -1; // model layer clip
		int prevRID = -1; // record context
		int prevPListIndex = -1;
		int absStateContextIndex = -1;
		int prevModContextIndex = -1;
		int prevCompositeIndex = -1;
		int prevMaximumPolygons = -1;

		int prevBlendMode = 0;
		int prevOpacity = 0;
		int prevImageIndex = -1;

		// Draw specified range of records.
		while (cursor.hasNext() && state.isRunning()) {
			// Check for cancellation.
			cancelToken.checkState();

			contextModel.advanceFrame();

			RecordProxy proxy = cursor.next();
			int level = cursor.getLevel();

			// Level culling runs only when a level exists, clipping is active and the level is
			// deeper than the last tested one, so each deeper level is tested once as the cursor
			// descends.
			boolean cull = (level >= 0) && (clipBounds != null) && !skipClip &&
				(prevMaximumPolygons < 0 || level > prevMaximumPolygons);
			if (cull) {
				prevMaximumPolygons = level;
				// Skipping whole subtrees is done only without an outline path; in outline mode
				// the test is repeated after a layer change, further below.
				if (path == null && isCulled(level, state, clipBounds)) {
					cursor.skip();
					continue;
				}
			}

			ReadContext params = contextModel.readContextFor(proxy);
			MetaRecord record = contextModel.metaFor(proxy, params);

			// If the record context changed, reset the transform.
			boolean contextChange = false;
			// The transform is rebuilt only when the record kind changes. The context transform is
			// applied before the initial transform, and absoluteTransform keeps that result so
			// later steps can restore it after temporarily switching to initialTransform.
			if (prevRID != proxy.getRecordKind()) {
				absState = contextModel.contextAt(proxy.getRecordKind());
				// If record needs to be transformed:
				if (absState != null) {
					contextTransform = absState.getTransform();
					// The tile geometry is looked up again only when the context index differs,
					// which avoids repeated geometry lookups for consecutive records.
					if (absStateContextIndex != absState.getIndex()) {
						tileMask = contextModel.geometryAt(absState.getIndex());
						absStateContextIndex = absState.getIndex();
					}
					scratchTransform.setTransform(contextTransform);
					scratchTransform.applyTransform(initialTransform);
					graphics.setTransform(scratchTransform);
					absoluteTransform.setTransform(scratchTransform);
				}
				// If record does not need to be transformed:
				else {
					contextTransform = null;
					tileMask = null;
					absStateContextIndex = -1;
					graphics.setTransform(initialTransform);
					absoluteTransform.setTransform(initialTransform);
				}
				prevRID = proxy.getRecordKind();
				contextChange = true;
				state.setTransform(contextTransform);
			}

			boolean styleChange = false;
			if (prevStyleIndex != params.getStyleId()) {
				baseState = contextModel.stateFor(params);
				prevStyleIndex = params.getStyleId();
				styleChange = true;
			}

			boolean layerChange = false;
			// state2 is rebuilt from baseState only when the context or style changed. Otherwise
			// it keeps the resolved state from the previous record, and prevClip2Index detects
			// layer switches.
			if (contextChange || styleChange) {
				state2.copyFrom(baseState);
				if (absState != null) {
					state2 = contextModel.resolveState(state2, absState);
				}
				if (prevClip2Index != state2.getClipIndex()) {
					prevClip2Index = state2.getClipIndex();
					layerChange = true;
				}
			}

			// If layer-outlined output is enabled and the layer changed, fill the
			// previous layer and set up the new one.
			if (path != null && item.isOutlined() && layerChange) {
				// ... fill any layer that is still active, and get the new layer.
				if (useLayerBuffer) {
					layerCompositeState.setMode((byte) 1);
					graphics.setColor(state.resolveColor(targetLayer.getColor(), item.getBlendMode(), false, false));
					graphics.setTransform(initialTransform);
					graphics.fill(fillPath);
					graphics.setTransform(absoluteTransform);
					prevCompositeIndex = -2;
					graphics.setComposite(initialComposite);
				}

				targetLayer = item.findLayer((int) state2.getLayerId(), (int) state2.getClipIndex());
				// The layer buffer is used only for full-block drawing and only for layers whose
				// polarity is false.
				useLayerBuffer = (item.getEntities() == null && targetLayer != null && !targetLayer.getPolarity());

				if (useLayerBuffer) {
					// Initialize global layer mask on demand.
					if (fillPath == null) {
						// The fill path is built once per call and reused for every layer that is
						// filled.
						fillPath = PathFactory.createPath(fillPath,
														  path.getFillMode(),
														  path.getTags(),
														  path.getTagCount(),
														  path.getPoints());
					}

					layerCompositeState = new CompositeState();
					layerCompositeState.setMode((byte) 0);
					layerComposite = Graphics2DFactory.createComposite(layerCompositeState);
					graphics.setComposite(layerComposite);
				}
				// Cull this record if it is fully invisible.
				if (cull && isCulled(level, state, clipBounds)) {
					cursor.skip();
					continue;
				}
			}

			// In pass-through mode, skip records carrying flag 0x40.
			if (item.isPassthrough() && (state2.getFlags() & 0x40) != 0) {
				continue;
			}

			if (prevModContextIndex != state2.getBlendIndex()) {
				absStyle = contextModel.styleFor(state2);
				state.setStyle(absStyle);
				prevModContextIndex = state2.getBlendIndex();
			}

			if (prevCompositeIndex != state2.getMaskIndex()) {
				state.setComposite(contextModel.compositeFor(state2));
				prevCompositeIndex = state2.getMaskIndex();
			}

			// Expand record bounds by half the stroke width.
			PAN_Rectangle recordBounds = record.getBounds(scratchRect3);
			// Stroke width is given in model units, or in view units when it scales with the view;
			// dividing by the graphics scale converts it back. For example width 4 at scale 2
			// gives a margin of 1.
			if (absStyle != null && recordBounds != null) {
				double strokeMargin = 0.5*absStyle.getStrokeWidth();
				if (absStyle.isScaleWithView()) {
					strokeMargin /= graphics.getScale();
				}
				recordBounds.expand(strokeMargin);
			}

			if (recordBounds != null && clipBounds != null && !skipClip) {
				if (isOutsideClip(clipBounds, recordBounds, scratchRect4, scratchPolygon, scratchRange, contextTransform, tileMask)) {
					continue;
				}
			}

			// Set state in shared draw state context and renderer.
			state.setState(state2);
			state.setContextState(absState);

			// Set clip when the clip index changes.
			if (prevClipIndex != state2.getShapeIndex()) {
				// The clip is given in initial device space, so the transform is reset first and
				// then restored to absoluteTransform afterwards.
				boolean transform = !absoluteTransform.equals(initialTransform);
				if (transform) {
					graphics.setTransform(initialTransform);
				}

				prevClipIndex = state2.getShapeIndex();
				if (prevClipIndex < 0) {
					graphics.setClip(initialClip);
					absoluteClip = null;
				}
				else {
					PAN_Shape clip = contextModel.clipFor(state2, viewRect);

					if (clip == null) {
						graphics.setClip(initialClip);
					}
					else {
						if (transform) { graphics.setClip(clip, contextTransform); }
						else { graphics.setClip(clip, prevClipIndex); }
						// Intersecting with initialClip keeps a record clip from reaching outside
						// the caller's clip.
						graphics.clip(initialClip);
					}
					absoluteClip = graphics.getClip();
				}
				if (transform) {
					graphics.setTransform(absoluteTransform);
				}
			}

			// Update blend mode, image and opacity when they change.
			if (state2.getMode() != prevBlendMode || state2.getImageIndex() != prevImageIndex
					|| (0xFF&state2.getOpacity()) != prevOpacity) {

				// In pass-through mode without a target image, no blend image is loaded.
				boolean passthrough = item.isPassthrough() && image == null;

				if (prevImageIndex != state2.getImageIndex()) {
					if (passthrough || state2.getImageIndex() == -1) {
						blendImage = null;
					}
					else {
						blendImage = state.imageFor(state2.getImageIndex(), item, graphics.getFullTransform(scratchTransform2));
					}
				}

				prevBlendMode = state2.getMode();
				prevImageIndex = state2.getImageIndex();
				prevOpacity = 0xFF&state2.getOpacity();

				BlendCompositeContext blendContext = state.getBlendContext(false);

				// If blending is enabled, and either the state calls for a blend
				// operation or the context is already layered...
				if (item.isBlendEnabled() &&
						(prevBlendMode != 0 ||
						prevImageIndex != -1 ||
						(prevOpacity > 0 && prevOpacity < 255) ||
						(blendContext != null && blendContext.isLayered()))) {

					// ...ensure that a blend context has been installed in the current state.
					BlendCompositeContext blendContext2 = state.getBlendContext(true);

					graphics.setComposite(state.getComposite());

					// Add a new stage to the blend context.
					blendContext2.addBaseStage(state2.getMode(), state2.getOpacity(), blendImage);
				}
				else {
					// Even when blending is not needed, an existing blend context still receives
					// the stage, which keeps its stage sequence in step with the records.
					if (blendContext != null) {
						blendContext.addBaseStage(state2.getMode(), state2.getOpacity(), blendImage);
					}
					graphics.setComposite(useLayerBuffer ? layerComposite : initialComposite);
				}
			}

			// Set color state for record.
			state.beginLayer(true, (state2.getFlags() & 0x30) != 0);
			Color adjustedColor = state.getColor();
			if (adjustedColor == null) {
				adjustedColor = state.getDefaultColor();
			}

			// Draw records smaller than one pixel as single points.
			double scale = absoluteTransform.getScaleDouble();
			// With anti-aliasing turned off, a point-like record smaller than one pixel on both
			// axes is drawn as one pixel. For example a 0.3 by 0.3 box at scale 2 is 0.6 by 0.6
			// pixels, so it qualifies.
			boolean isClippedPoint = !smooth
				&& (record.isPointLike()) &&
				(recordBounds != null) &&
				(recordBounds.getWidth()*scale < 1.0) &&
				(recordBounds.getHeight()*scale < 1.0);
			if (tileMask == null && isClippedPoint && adjustedColor != null) {
				// The negated comparisons also treat NaN widths and heights as empty.
				if (isSkippedState(params.getTypeCode()) && (!(recordBounds.getWidth() > 0.0) || !(recordBounds.getHeight() > 0.0))) {
					continue;
				}
				double x = recordBounds.getX();
				double y = recordBounds.getY();

				// Write the pixel directly into the image when not layer-outlined.
				if (image != null && !useLayerBuffer) {
					scratchPoint.setPoint(x, y);
					graphics.getFullTransform(scratchTransform2).transform(scratchPoint, scratchPoint);

					// Rounding picks the nearest pixel. Coordinates outside the image are dropped,
					// and a pixel that already has this colour is not written again.
					int x2 = (int)Math.rint(scratchPoint.x);
					int y2 = (int)Math.rint(scratchPoint.y);
					int rgb = adjustedColor.getRGB();

					if (x2 >= 0 && x2 < imageWidth &&
							y2 >= 0 && y2 < imageHeight &&
							image.getRGB(x2, y2) != rgb &&
							(absoluteClip == null || absoluteClip.contains(x, y))) {

						image.setRGB(x2, y2, rgb);
					}
					continue;
				}
				// Otherwise, draw a single point.
				graphics.setColor(adjustedColor);
				graphics.drawPoint(x, y);
				continue;
			}

			if (prevPListIndex != state2.getStyleIndex()) {
				StyleRef styleRef = contextModel.styleRefFor(state2);
				state.setStyleRef(styleRef, contextModel.styleDataFor(styleRef));
				prevPListIndex = state2.getStyleIndex();
			}

			BlendCompositeContext blendContext = state.getBlendContext(false);
			if (blendContext != null) {
				// A raster mask is rendered only into a layered blend on an image, and only when
				// flag bit 2 is clear. In every other case any old mask is cleared so it cannot
				// carry over to the next record.
				if (item.isRenderImage() &&
						image != null &&
						blendContext.isLayered() &&
						record.hasRaster() &&
						(state2.getFlags()&2) == 0) {

					mask = renderToImage(imageWidth, imageHeight, graphics, graphics.getFullTransform(scratchTransform2), item, record, state, mask);
					blendContext.setMask(mask.getRaster());
				}
				else {
					blendContext.setMask(null);
				}
			}

			// Draw the record.
			state.setKey(packKey(proxy));
			if (tileMask == null) {
				record.draw(state);
			}
			else {
				// Tile drawing needs the record bounds in context space, so the bounds are
				// transformed in place and recordBounds is changed from this point on.
				recordBounds.to2DPolygon(scratchPolygon);
				contextTransform.transform(scratchPolygon, scratchPolygon);
				scratchPolygon.getBounds(recordBounds);
				drawTiled(tileMask, state, record, recordBounds, contextTransform, 0.0, 0.0, isClippedPoint, graphics, initialTransform, clipBounds, absoluteClip, image, skipClip);
			}

			// Report progress to the observer.
			if (observer != null && (blendContext == null || !blendContext.isLayered()) && !useLayerBuffer) {
				last = state.reportProgress(last, observer, clipBounds, lock);
			}
		}

		// Fill the last active layer.
		if (useLayerBuffer) {
			layerCompositeState.setMode((byte) 1);
			graphics.setColor(state.resolveColor(targetLayer.getColor(), item.getBlendMode(), false, false));
			graphics.setTransform(initialTransform);
			graphics.fill(fillPath);
			graphics.setTransform(absoluteTransform);
			prevCompositeIndex = -2;
			graphics.setComposite(initialComposite);
		}

		// Release the cursor if canceled.
		if (!state.isRunning()) {
			cursor.release();
		}

		// Restore initial transform and clip.
		graphics.setTransform(initialTransform);
		graphics.setClip(initialClip);
		return cursor.getResult();
	}

	/*
	 * Returns true if the bounds stored for the given level lie fully outside the clip bounds.
	 */
	private boolean isCulled(int level, DrawState state, PAN_Rectangle clipBounds) throws IOException {
		PAN_Rectangle bounds = getContext().boundsFor(level, state.getLayer());
		if (bounds == null) {
			return false;
		}
		else if (!bounds.contains(clipBounds) && !clipBounds.intersects(bounds)) {
			return true;
		}
		else {
			return false;
		}
	}

	/*
	 * Renders a record in black into a gray image, used as a blend mask.
	 */
	private BufferedImage renderToImage(int width, int height, CGraphics2D graphics, Transform2D transform, DisplayContext item, MetaRecord record, DrawState state, BufferedImage image)
			throws IOException, InterruptedException {
		// The mask image is reused across records. Its size is fixed at first creation, so every
		// caller has to pass the same image size.
		if (image == null) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}
		CGraphics2D metaContext = Graphics2DFactory.createGraphics2D(image.getGraphics());

		// Clear image.
		metaContext.setColor(Color.BLACK);
		metaContext.fillRect(0.0, 0.0, width, height);
		metaContext.setTransform(transform);
		metaContext.setClip(graphics.getClip());
		metaContext.setAntiAliasing(true);

		// Render in black, filled.
		Color foreground = item.getForeground();
		boolean filled = item.isFilled();
		// Foreground and filled are set on the shared item while drawing and restored in the
		// finally block, even when drawing fails.
		item.setForeground(Color.BLACK);
		item.setFilled(true);

		DrawState metaState = state.forGraphics(metaContext);

		try {
			record.draw(metaState);
		}
		finally {
			metaContext.dispose();
			item.setForeground(foreground);
			item.setFilled(filled);
		}
		return image;
	}

	/*
	 * Computes the translated bounds of a tile group and, for nested tiles, the span
	 *  of the nested geometry.
	 */
	private void computeTileBounds(TileDef tile, LinkedGeometry next, PAN_Rectangle bounds, double x, double y, PAN_Rectangle bounds2, PAN_Rectangle bounds3) {
		PAN_CtlRange scratchRange = this.scratchRange;

		// Get next tile reference. If one exists, treat nested geometry as a single tile.
		scratchRange.setRange(bounds);
		if (next != null) {
			// With a nested tile, the span of the whole nested group stands in for the record
			// bounds, and nestedBounds receives that span.
			scratchRange = next.getRange(scratchRange);
			bounds3.setRectangle(scratchRange.min.x, scratchRange.min.y, scratchRange.width(), scratchRange.height());
		}

		// Project geometry bounds into current tile then translate.
		PAN_CtlRange projected = tile.project(scratchRange);
		bounds2.setRectangle(projected.min.x, projected.min.y, projected.width(), projected.height());
		bounds2.translate(x, y);
	}

	/*
	 * Computes the range of rows or columns of a tile grid that overlap a clip interval.
	 *  The first index is stored in result.x, the end index in result.y.
	 */
	private void computeTileRange(double x, double stepA, int stepCount, double min, double max, double min2, double max2, PAN_CtlPoint result) {
		double stepTest = Math.abs(stepA);
		double min3;
		double max3;
		int result0 = 0;
		int result1 = 0;

		// With a positive step the grid runs from x+min up to the last tile's far edge. With a
		// negative step it runs from the last tile, at (stepCount-1) steps back, to x+max.
		if (stepA > 0) {
			min3 = x+min;
			max3 = x+stepCount*stepA+max;
		}
		else {
			min3 = x+(stepCount-1)*stepA+min;
			max3 = x+max;
		}

		if (min2 < max3 && max2 > min3) {
			double tileExtent = max-min;
			if (min2 > min3) {
				// Start index is the number of whole steps from the grid start to the clip start.
				// For example min3 = 0, step 10 and min2 = 35 give 3.
				result0 = (int)Math.floor((min2-min3)/stepTest);
				// When one tile's extent is wider than a step, earlier tiles can still reach into
				// the clip, so the start is pulled back by the number of steps the extent covers,
				// never below 0.
				if (tileExtent > stepTest) {
					int overlap = (int)Math.ceil(tileExtent/stepTest);
					result0 = result0 > overlap ? result0-overlap : 0;
				}
				else if (result0 < stepCount && min3+result0*stepTest+tileExtent < min2) {
					result0++;
				}
			}
			else {
				result0 = 0;
			}

			if (max2 < max3) {
				// End index is exclusive and capped at stepCount. For example a clip ending at 47
				// with step 10 from 0 gives ceil(4.7) = 5.
				result1 = (int)Math.min(stepCount, Math.ceil((max2-min3)/stepTest));
			}
			else {
				result1 = stepCount;
			}
		}

		// For a negative step, tile 0 sits at the far end, so the [result0, result1) interval is
		// mirrored to stepCount-result1 .. stepCount-result0. Both results stay 0 when the
		// intervals do not overlap, giving an empty range.
		if (stepA < 0) {
			result.x = stepCount-result1;
			result.y = stepCount-result0;
		}
		else {
			result.x = result0;
			result.y = result1;
		}
	}

	/*
	 * Renders a record at every position of a linked tile tree.
	 */
	private void drawTiled(LinkedGeometry tile, DrawState state, MetaRecord record, PAN_Rectangle bounds, Transform2D absolute, double x, double y, boolean isClippedPoint, CGraphics2D graphics, Transform2D initialTransform, PAN_Rectangle clipBounds, PAN_Shape absoluteClip, BufferedImage image, boolean skipClip)
			throws IOException, InterruptedException {

		TileDef model = tile.getModel();
		LinkedGeometry next = tile.getNext();

		// Axis-aligned grids use the grid path.
		PAN_CtlPoint stepA = model.getStepA();
		PAN_CtlPoint stepB = model.getStepB();
		// The grid path is used only when stepA is purely vertical and stepB purely horizontal;
		// any other layout draws every point.
		if (stepA.x == 0.0 && stepB.y == 0.0) {
			drawRepeatedTiles(tile, state, record, bounds, absolute, x, y, isClippedPoint, graphics, initialTransform, clipBounds, absoluteClip, image, skipClip);
		}
		else {
			// Cache loop variables.
			int tileCount = model.getPointCount();
			PAN_CtlPoint newTileOrigin;

			Color adjustedColor = state.getColor();
			if (adjustedColor == null) {
				adjustedColor = state.getDefaultColor();
			}

			// Draw each copy.
			for (int i = 0; i<tileCount; i++) {
				newTileOrigin = model.getPoint(i);
				// This translates the point returned by the model in place.
				newTileOrigin.translate(x, y);

				if (next != null) {
					// Recursively translate and draw sub-tiles.
					drawTiled(next, state, record, bounds, absolute, newTileOrigin.x, newTileOrigin.y, isClippedPoint, graphics, initialTransform, clipBounds, absoluteClip, image, skipClip);
				}
				else {
					// Translate and draw final tile.
					drawTilePoint(state, record, bounds, absolute, newTileOrigin.x, newTileOrigin.y, isClippedPoint, adjustedColor, graphics, initialTransform, absoluteClip, image);
				}
			}
		}
	}

	/*
	 * Draws an axis-aligned tile grid, filling tiles whose step is smaller than a pixel.
	 */
	private void drawRepeatedTiles(LinkedGeometry tile, DrawState state, MetaRecord record, PAN_Rectangle bounds, Transform2D transform, double dx, double dy, boolean isClippedPoint, CGraphics2D g2D, Transform2D initialTransform, PAN_Rectangle clipBounds, PAN_Shape absoluteClip, BufferedImage image, boolean skipClip)
			throws IOException, InterruptedException {

		// Get next tile reference. If one exists, treat nested geometry as a single tile.
		TileDef model = tile.getModel();
		LinkedGeometry next = tile.getNext();

		// Compute bounding box for tile group.
		PAN_Rectangle tileBounds = scratchRect;
		PAN_Rectangle nestedBounds= scratchRect2;
		computeTileBounds(model, next, bounds, dx, dy, tileBounds, nestedBounds);
		// Returns early when the whole tile group lies outside the clip. With no clip every tile
		// is drawn, as when clipping is skipped.
		skipClip = skipClip || (clipBounds == null);
		if (!skipClip && !clipBounds.intersects(tileBounds)) {
			return;
		}

		// Step lengths along each axis.
		double spanX = model.getStepB().x;
		double spanY = model.getStepA().y;

		// Step lengths are converted to device pixels with the initial scale. A step of 0 falls
		// back to the group's full extent on that axis.
		double width = Math.abs((spanX != 0.0 ? spanX : tileBounds.getWidth())*initialTransform.getScaleX());
		double height = Math.abs((spanY != 0.0 ? spanY : tileBounds.getHeight())*initialTransform.getScaleY());
		double minSegment = 1.0;

		Color adjustedColor = state.getColor();
		if (adjustedColor == null) {
			adjustedColor = state.getDefaultColor();
		}

		// Smaller than a pixel: fill the whole tile group.
		if (width < minSegment && height < minSegment) {
			g2D.setTransform(initialTransform);
			g2D.setColor(adjustedColor);
			g2D.fill(tileBounds);
		}
		// Narrower than a pixel: draw a series of horizontal strips.
		else if (width < minSegment) {
			PAN_Rectangle subrect = (next != null) ? nestedBounds : bounds;

			PAN_CtlPoint range = scratchPoint;
			if (skipClip) {
				scratchPoint.setPoint(0.0, model.getRowCount());
			}
			else {
				computeTileRange(dy, spanY, model.getRowCount(),
							subrect.getY(), subrect.getY()+subrect.getHeight(),
							clipBounds.getY(), clipBounds.getY()+clipBounds.getHeight(),
							range);
			}
			int rowmin = (int)range.x;
			int rowmax = (int)range.y;
			// An empty visible range means nothing to draw.
			if (rowmin >= rowmax) {
				return;
			}
			else {
				// Draw a column of strips from top to bottom.
				g2D.setTransform(initialTransform);
				g2D.setColor(adjustedColor);

				// Initialize corner.
				PAN_CtlPoint corner = scratchPoint;
				corner.x = dx+subrect.getX();
				corner.y = dy+rowmin*spanY+subrect.getY();
				// With a negative column step, columns extend leftward, so the strip starts at the
				// last column.
				if (spanX < 0.0) {
					corner.x += spanX * (model.getColumnCount()-1);
				}

				// Compute constant size.
				width = tileBounds.getWidth();
				height = subrect.getHeight();

				// Fill each strip.
				PAN_Rectangle scratchRect = this.scratchRect;
				for (int i = rowmin; i<rowmax; i++) {
					scratchRect.setRectangle(corner.x, corner.y, width, height);
					g2D.fill(scratchRect);
					corner.y += spanY;
				}
			}
		}
		// Shorter than a pixel: draw a series of vertical strips.
		else if (height < minSegment) {
			PAN_Rectangle subrect = (next != null) ? nestedBounds : bounds;

			PAN_CtlPoint range = scratchPoint;
			if (skipClip) {
				scratchPoint.setPoint(0.0, model.getColumnCount());
			}
			else {
				computeTileRange(dx, spanX, model.getColumnCount(),
							subrect.getX(), subrect.getX()+subrect.getWidth(),
							clipBounds.getX(), clipBounds.getX()+clipBounds.getWidth(),
							range);
			}
			int colmin= (int)range.x;
			int colmax = (int)range.y;
			if (colmin >= colmax) {
				return;
			}
			else {
				// Draw a row of strips from left to right.
				g2D.setTransform(initialTransform);
				g2D.setColor(adjustedColor);

				// Initialize corner.
				PAN_CtlPoint corner = scratchPoint;
				corner.y = dy+subrect.getY();
				corner.x = dx+colmin*spanX+subrect.getX();
				if (spanY < 0.0) {
					corner.y += spanY * (model.getRowCount()-1);
				}

				// Compute constant size.
				width = subrect.getWidth();
				height = tileBounds.getHeight();

				// Fill each strip.
				PAN_Rectangle scratchRect = this.scratchRect;
				for (int i = colmin; i<colmax; i++) {
					scratchRect.setRectangle(corner.x, corner.y, width, height);
					g2D.fill(scratchRect);
					corner.x += spanX;
				}
			}
		}
		// Non-degenerate: cache loop variables.
		else {
			// Set default values in case of full range.
			PAN_Rectangle subrect = (next != null) ? nestedBounds : bounds;
			int rowmin = 0;
			int rowmax = model.getRowCount();
			int colmin = 0;
			int colmax = model.getColumnCount();

			if (!skipClip) {
				// Determine range of visible columns and rows.
				PAN_CtlPoint range = scratchPoint;

				computeTileRange(dy, spanY, model.getRowCount(),
							subrect.getY(), subrect.getY()+subrect.getHeight(),
							clipBounds.getY(), clipBounds.getY()+clipBounds.getHeight(),
							range);
				rowmin = (int)range.x;
				rowmax = (int)range.y;

				computeTileRange(dx, spanX, model.getColumnCount(),
							subrect.getX(), subrect.getX()+subrect.getWidth(),
							clipBounds.getX(), clipBounds.getX()+clipBounds.getWidth(),
							range);
				colmin= (int)range.x;
				colmax = (int)range.y;
			}

			// Draw visible rows and columns.
			double displaceX = dx;
			double displaceY = dy;
			PAN_CtlPoint stepA = model.getStepA();
			// Rows advance along stepA and columns along stepB, starting from the first visible
			// row and column.
			displaceX += rowmin*stepA.x;
			displaceY += rowmin*stepA.y;

			PAN_CtlPoint stepB = model.getStepB();
			for (int i = rowmin; i<rowmax; i++) {
				double tileX = displaceX+colmin*stepB.x;
				double tileY = displaceY+colmin*stepB.y;
				for (int j = colmin; j<colmax; j++) {
					if (next != null) {
						drawTiled(next, state, record, bounds, transform, tileX, tileY, isClippedPoint, g2D, initialTransform, clipBounds, absoluteClip, image, skipClip);
					}
					else {
						drawTilePoint(state, record, bounds, transform, tileX, tileY, isClippedPoint, adjustedColor, g2D, initialTransform, absoluteClip, image);
					}
					tileX += stepB.x;
					tileY += stepB.y;
				}
				displaceX += stepA.x;
				displaceY += stepA.y;
			}
		}
	}

	/*
	 * Draws one copy of a record at the given tile offset.
	 */
	private void drawTilePoint(DrawState state, MetaRecord record, PAN_Rectangle bounds, Transform2D transform, double tileX, double tileY, boolean isClippedPoint, Color adjustedColor, CGraphics2D graphics, Transform2D initialTransform, PAN_Shape absoluteClip, BufferedImage image)
			throws IOException, InterruptedException {

		if (isClippedPoint && adjustedColor != null) {
			// Draw the record as a single point.
			double x = bounds.getX()+tileX;
			double y = bounds.getY()+tileY;

			if (image != null) {
				scratchPoint.setPoint(x, y);
				// Clip containment is tested in model coordinates before the transform to device
				// space.
				if (absoluteClip != null && !absoluteClip.contains(scratchPoint.x, scratchPoint.y)) {
					return;
				}
				initialTransform.transform(scratchPoint, scratchPoint);
				int x2 = (int)Math.rint(scratchPoint.x);
				int y2 = (int)Math.rint(scratchPoint.y);
				int rgb = adjustedColor.getRGB();

				if (x2 >= 0 && x2 < image.getWidth() &&
						y2 >= 0 && y2 < image.getHeight() &&
						image.getRGB(x2, y2) != rgb) {
					image.setRGB(x2, y2, rgb);
				}
			}
			else {
				graphics.setTransform(initialTransform);
				graphics.setColor(adjustedColor);
				graphics.drawPoint(x, y);
			}
		}
		else {
			Transform2D scratchTransform = this.scratchTransform;
			scratchTransform.setTransform(transform);
			// Each copy is drawn as: tile offset, then context transform, then initial transform.
			scratchTransform.translate(tileX, tileY);
			scratchTransform.applyTransform(initialTransform);
			graphics.setTransform(scratchTransform);
			record.draw(state);
		}
	}

	private boolean isOutsideClip(PAN_Rectangle clipBounds, PAN_Rectangle recordBounds, PAN_Rectangle scratchBounds, PAN_CtlPolygon scratchPolygon, PAN_CtlRange scratchRange, Transform2D contextTransform, LinkedGeometry tileMask) {
		if (contextTransform != null) {
			if (tileMask != null) {
				recordBounds.to2DPolygon(scratchPolygon);
				contextTransform.transform(scratchPolygon, scratchPolygon);
				scratchPolygon.getBounds(scratchBounds);

				// Test only the visibility of the tile array as a whole.
				scratchRange.setRange(scratchBounds);
				tileMask.getRange(scratchRange);
				scratchBounds.setRectangle(scratchRange.min.x, scratchRange.min.y, scratchRange.width(), scratchRange.height());
			}
			else {
				recordBounds.to2DPolygon(scratchPolygon);
				contextTransform.transform(scratchPolygon, scratchPolygon);
				scratchPolygon.getBounds(scratchBounds);
			}
			// Records under a context transform are tested through their transformed bounding box;
			// with tiling, the test covers the whole tile array's span.
			return !scratchBounds.contains(clipBounds) && !clipBounds.intersects(scratchBounds);
		}
		else {
			return recordBounds != null && !recordBounds.contains(clipBounds) && !clipBounds.intersects(recordBounds);
		}
	}

	/*
	 * Draws a region outline in the specified color.
	 */
	private void drawOutline(CGraphics2D g2D, Transform2D transform, PAN_Shape shape, Color color) {
		Color initialColor = g2D.getColor();
		CStroke initialStroke = g2D.getStroke();
		Transform2D initialTransform = g2D.getTransform();

		g2D.setStroke(Graphics2DFactory.createBasicStroke(1.0f));
		g2D.setTransform(transform);
		g2D.setColor(color);
		g2D.draw(shape);

		g2D.setColor(initialColor);
		g2D.setTransform(initialTransform);
		g2D.setStroke(initialStroke);
	}

	private void drawDebugBounds(CGraphics2D g2D) {
		Color initialColor = g2D.getColor();

		// Draw clip boundary outlines.
		g2D.setColor(Color.green);
		((Graphics2D)g2D.getGraphics()).draw(((Graphics2D)g2D.getGraphics()).getClip());
		g2D.setColor(new Color(1.0f, 0.0f, 0.0f, 0.01f));
		((Graphics2D)g2D.getGraphics()).fill(((Graphics2D)g2D.getGraphics()).getClip());
		g2D.setColor(initialColor);
	}

	/*
	 * Returns true for type codes whose records are skipped when their bounds are empty.
	 */
	private boolean isSkippedState(int typeCode) {
		return typeCode == 32 || typeCode == 262144;
	}

	/**
	 * Returns a unique key for a proxy.
	 */
	private static long packKey(RecordProxy proxy) {
		// Packs page, slot and offset into one long, 16 bits each for slot and offset with page
		// above them; for example page 1, slot 2, offset 3 gives 0x100020003. Slot or offset
		// values wider than 16 bits overlap the field above, so keys are distinct only while both
		// fit.
		return ((((((long)proxy.getPage()) << 16) | (proxy.getSlot())) << 16) | (proxy.getRecordOffset()));
	}
} // EntityRenderer
