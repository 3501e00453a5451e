package com.melsanor.vuebean;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.OverlayState;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.model.Document;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

/** Class to manage display and use of an overlay */
public class Overlay extends ImportedFile {

	// Miscellaneous constants
	private static final double EPSILON = 1e-6;
	
	// Vuebean that this overlay is connected with.
	private VueBean vueBean;
	
	// The state of this overlay.
	private OverlayState overlayState = new OverlayState();
	
	// Mapping between overlay and fixed coordinates.
	private Transform2D transform = null;
	
	// Currently assigned overlay ID.
	private long overlayId = -1;

	/**
	 * Is the overlay visible?
	 */
	private boolean visible = true;

	/**
	 * Sets the visibility.
	 */
	public void setVisible(boolean value) {
		visible = value;
	}

	/**
	 * @return true if overlay is visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Constructor.
	 * @param bean VueBean associated with this overlay.
	 * @param doc associated document
	 */
	Overlay(VueBean bean, Document doc) {
		this(bean, doc, null);
	}
	
	/**
	 * Constructor.
	 * @param bean VueBean associated with this overlay.
	 * @param doc associated document
	 * @param state State to associate with this overlay
	 */
	Overlay(VueBean bean, Document doc, OverlayState state) {
		super(-1, doc);
		this.vueBean = bean;
		if (state == null) {
			initPosition();
			if (isInsertionApplicable()) {
				//
				// Keep a transform built from the overlay's own insertion
				// scale and offset so that base coordinates can be mapped
				// back into the overlay's coordinate system.
				//
				DocumentInsertionInfo ovrInst =
					getDocument().getContent().getDrawing().getInsertion();
				//
				// Only set if top scaling is not a 1:1 ratio
				//
				if ((Math.abs(ovrInst.scale.x) > 1.1920928955078125e-07 &&
					Math.abs(Math.abs(ovrInst.scale.x) - 1) > 1.1920928955078125e-07) ||
					(Math.abs(ovrInst.scale.y) > 1.1920928955078125e-07 &&
					Math.abs(Math.abs(ovrInst.scale.y) - 1) > 1.1920928955078125e-07))
				{
					// The matrix maps base coordinates back into overlay coordinates and is
					// applied only in baseToOverlay, after the state's own base-to-overlay
					// mapping; a scale of exactly 0 or of magnitude 1 on both axes leaves it null.
					transform = new Transform2D(
						ovrInst.scale.x, 0, 0, ovrInst.scale.y,
						ovrInst.offset.x, ovrInst.offset.y);
				}
			}
		} else
			overlayState.copyFrom(state);
	}
	
	/**
	 * Constructor. Makes a copy of another overlay.
	 * @param other Overlay to copy.
	 */
	protected Overlay(Overlay other) {
		super(other);
		this.vueBean = other.getVueBean();
		// Copies the other overlay's state rather than sharing it, so later position
		// changes affect only this overlay.
		this.overlayState.copyFrom(other.getOverlayState());
		this.visible = other.isVisible();
	}
	
	/**
	 * Creates a server side clone of this overlay.
	 * @param bean VueBean that the clone will be associated with.
	 * @return Server side clone of this overlay.
	 */
	@Override
	public ImportedFile createServerClone(VueBean bean) {
		Overlay clone = new Overlay(bean, getDocument().serverClone(bean), getOverlayState());
		clone.transform = transform;
		clone.visible = visible;
		try {
			// A failure to select the first page is logged and the clone is still returned.
			clone.getDocument().setPage(1);
		} catch (Throwable t) {
			Messages.error("Unable to set page on cloned overlay", t);
		}
		return clone;
	}
	
	@Override
	public ImportedFile createClientClone(VueBean bean, boolean prefsTrue) {
		boolean preferredServer = prefsTrue;
		
		Overlay clone = new Overlay(bean, getDocument().clientClone(bean, preferredServer), getOverlayState());
		clone.transform = transform;
		clone.visible = visible;
		
		try {
			clone.getDocument().setPage(1);
		} catch (Throwable t) {
			Messages.error("Unable to set page on cloned overlay", t);
		}
		return clone;
	}
	
	/**
	 * @return State object associated with this overlay. 
	 */
	private final OverlayState getOverlayState() {
		return overlayState;
	}
	
	/**
	 * Retrieves the overlay info for this overlay.
	 * @return Overlay info.
	 */
	public final OverlayInfo getOverlayInfo() {
		// Create an overlay info object representing the overlay including
		// any transformations applied to it.
		OverlayInfo info = new OverlayInfo(getDocument().getSource().getName(),
			getXOffset(), getYOffset(), getXScale(), getYScale());
		//
		// Assign the overlay ID.
		//
		info.id = overlayId;
		//
		// Retain visible state.
		//
		info.visible = visible;
		return info;
	}
	
	/**
	 * @return x-offset value of overlay relative to its base document.
	 */
	public double getXOffset() {
		return getOverlayState().getOverlayToBase().getOffset().x;
	}
	
	/**
	 * @return y-offset value of overlay relative to its base document.
	 */
	public double getYOffset() {
		return getOverlayState().getOverlayToBase().getOffset().y;
	}
	
	/**
	 * @return overlay's extent scaling in world x-units.
	 */
	public double getXScale() {
		return getOverlayState().getOverlayToBase().getM11();
	}
	
	/**
	 * @return overlay's extent scaling in world y-units.
	 */
	public double getYScale() {
		return getOverlayState().getOverlayToBase().getM22();
	}
	
	/**
	 * Sets the overlay's x origin.
	 * @param value New overlay x origin in world x-units.
	 */
	public void setXOffset(double value) {
		setOffset(value, getYOffset());
	}
	
	/**
	 * Sets the overlay's y origin.
	 * @param value New overlay y origin in world y-units.
	 */
	public void setYOffset(double value) {
		setOffset(getXOffset(), value);
	}
	/**
	 * Sets the overlay's scale "in world units" relative to the rest of the world.
	 * @param value New scale factor for x-extents (1.0 for no change, 2.0 to double image size).
	 */
	public void setXScale(double value) {
		setScale(value, getYScale());
	}
	
	/**
	 * Sets the overlay's scale "in world units" relative to the rest of the world.
	 * @param value New scale factor for y-extents (1.0 for no change, 2.0 to double image size).
	 */
	public void setYScale(double value) {
		setScale(getXScale(), value);
	}
	
	/**
	 * Sets the overlay's origin in world units.
	 * @param xOffset New overlay x origin in world x-units.
	 * @param yOffset New overlay y origin in world y-units.
	 */
	public void setOffset(double xOffset, double yOffset) {
		PAN_CtlRange worldBnds = getOverlayState().getWorldBounds();
		PAN_CtlRange overlayBnds = getOverlayState().getOverlayBounds();
		PAN_CtlPoint scale = getScalePoint();
		// offset = new bounds - scaled orig bounds
		worldBnds.translate((xOffset + overlayBnds.min.x * scale.x) - worldBnds.min.x,
			(yOffset + overlayBnds.min.y * scale.y) - worldBnds.min.y);
		getOverlayState().setWorldBounds(worldBnds);
	}
	
	/**
	 * Sets the overlay's scale "in world units" relative to the rest of the world.
	 * @param xScale New scale factor for x-extents (1.0 for no change, 2.0 to double image size).
	 * @param yScale New scale factor for y-extents (1.0 for no change, 2.0 to double image size).
	 */
	public void setScale(double xScale, double yScale) {
		PAN_CtlRange overlayBnds = getOverlayState().getOverlayBounds();
		PAN_CtlRange worldBnds = getOverlayState().getWorldBounds();
		PAN_CtlPoint offset = getOffsetPoint();
		// scale = new * orig
		worldBnds.max.x = worldBnds.min.x + xScale * overlayBnds.width();
		worldBnds.max.y = worldBnds.min.y + yScale * overlayBnds.height();
		// offset = new bounds - scaled orig bounds
		worldBnds.translate((offset.x + overlayBnds.min.x * xScale) - worldBnds.min.x,
			(offset.y + overlayBnds.min.y * yScale) - worldBnds.min.y);
		getOverlayState().setWorldBounds(worldBnds);
	}
	
	/**
	 * @return overlay scale as a PAN_CtlPoint.
	 */
	private PAN_CtlPoint getScalePoint() {
		return new PAN_CtlPoint(getXScale(), getYScale());
	}
	
	/**
	 * @return overlay offset as a PAN_CtlPoint.
	 */
	private PAN_CtlPoint getOffsetPoint() {
		return getOverlayState().getOverlayToBase().getOffset();
	}
	
	/**
	 * Sets the overlay's scale "in world units" relative to the rest of the world.
	 * @param value New scale factor (1.0 for no change, 2.0 to double image size).
	 */
	public void setScale(double value) {
		double sx = value;
		double sy = value;
		
		// Keeps an existing mirror on each axis, so a uniform scale never flips the overlay.
		if(getXScale() < 0) sx = -value;
		if(getYScale() < 0) sy = -value;
		setScale(sx, sy);
		// This overload alone notifies the bean; the two-argument form only changes the state.
		vueBean.updateOverlay(this);
	}
	
	/**
	 * @return <a>VueBean</a> object associated with this overlay.
	 */
	VueBean getVueBean() {
		return vueBean;
	}
	
	/**
	 * Initializes the overlay's position relative to its base 
	 * document's coordinates. If the insertion point can be
	 * applied, it determines the position.
	 * 
	 * Otherwise the overlay is either scaled by the ratio of the
	 * base and overlay units, or fitted to the base document's
	 * page size, depending on the "MatchExtents" profile option.
	 */
	protected void initPosition() {
		PAN_CtlRange r = getPageSize();
		getOverlayState().setPageBounds(r);
		getOverlayState().setOverlayBounds(r);
		
		if (applyInsertionPoint())
			return;
		
		// This flag is used to determine whether or not the overlay should make its scale and offset
		// adjustments based on the base sheet or not.
		boolean matchExtent = vueBean.getProfile().getBoolean("Overlay Options", "MatchExtents", true);
		
		if (!matchExtent) {
			DocumentInsertionInfo dibase = vueBean.getBaseDocument().getContent().getDrawing().getInsertion();
			DocumentInsertionInfo doverlay = getDocument().getContent().getDrawing().getInsertion();
			// Ratio of base to overlay unit factors, so an overlay drawn in smaller units is
			// scaled down into base units.
			double factor = Util.getConversionFactor(dibase.units)/Util.getConversionFactor(doverlay.units);
			r.scale(new PAN_CtlPoint(factor, factor));
			setBounds(r);
		} else {
			// If the overlay was imported backwards then attempt to flip the base sheet so they match.
			PAN_CtlRange pageSize = getVueBean().getPageSize();
			if (r.width() > 0 && r.height() < 0) {
				// Picks the sign so the ratio stays consistent with the base page's y direction; a
				// page 10 wide by -5 high against a base whose height is negative gives 10 / -5 =
				// -2.
				double selfRatio = pageSize.height() < 0 ? r.width()/r.height() : -r.width()/r.height();
				double updateRatio = pageSize.height() != 0 ? pageSize.width()/pageSize.height() : 1;
				// When the base is proportionally wider than the overlay, its width is shrunk to
				// match the overlay's aspect ratio; otherwise its height is adjusted instead,
				// keeping max.y fixed.
				if (Math.abs(updateRatio/selfRatio) > 1)
					pageSize.max.x = pageSize.min.x + selfRatio * pageSize.height();
				else
					pageSize.min.y = pageSize.max.y - pageSize.width()/selfRatio;
			}
			setBounds(pageSize);
		}
	}
	
	/**
	 * Returns whether or not to apply insertion point corrections, based on
	 * the profile setting, the insertion information and the file types.
	 * @return <code>true</code> when an insertion point applies to the overlay.
	 */
	private boolean isInsertionApplicable() {
		
		boolean disable = getVueBean().getProfile().getBoolean(
			"Overlay Options", "DisableInsertPt", false);

		// Get the base and overlay insertion points.
		DocumentInsertionInfo dibase =
			getVueBean().getBaseDocument().getContent().getDrawing().getInsertion();
		DocumentInsertionInfo doverlay =
			getDocument().getContent().getDrawing().getInsertion();

		// Same checks as applyInsertionPoint plus the file-type test, so both agree on when
		// insertion data is used.
		if (disable || dibase.scale.x == 0 || doverlay.scale.x == 0 ||
			getVueBean().getFileType() != 1 ||
			getDocument().getFormat().getType() != 2)
		{
			return false;
		}
		return true;
	}

	/**
	 * Convenience method to apply the insertion point of the overlay drawing
	 * to its offset and scale.  The scale and offset properties of the
	 * overlay must not be adjusted before calling this method because this
	 * method will be making those adjustments through the base class API.
	 * @return true if the insertion point of the overlay drawing was applied
	 */
	private boolean applyInsertionPoint() {
		
		boolean disable = getVueBean().getProfile().getBoolean(
			"Overlay Options", "DisableInsertPt", false);

		// Get the base and overlay insertion points.
		DocumentInsertionInfo dibase =
			getVueBean().getBaseDocument().getContent().getDrawing().getInsertion();
		DocumentInsertionInfo doverlay =
			getDocument().getContent().getDrawing().getInsertion();

		if (disable || dibase.scale.x == 0 || doverlay.scale.x == 0)
			return false;

		// Average of the two axis scales; a non-positive or near-zero average falls back to 1 so
		// later division stays finite.
		double bscale = 0.5 * (dibase.scale.x + dibase.scale.y);
		double oscale = 1.0;
		PAN_CtlPoint boffset = dibase.offset;
		PAN_CtlPoint ooffset = new PAN_CtlPoint(0, 0);

		if (bscale <= EPSILON)
		{
			bscale = 1.0;
		}

		if (oscale <= EPSILON)
		{
			oscale = 1.0;
		}

		if (getVueBean().getFileType() == 1 &&
			getDocument().getFormat().getType() == 2)
		{
			// Compute the overlay offset in world coordinates from the
			// base insertion offset and scale.
			PAN_CtlPoint offset = new PAN_CtlPoint(0, 0);
			// With oscale fixed at 1 and ooffset at zero, ratio equals bscale and the offset is
			// just the negated base offset times bscale, e.g. offset 10 at scale 2 gives -20.
			double ratio = bscale / oscale;
			offset.x = -(boffset.x * bscale +
				ooffset.x * ratio);
			offset.y = -(boffset.y * bscale +
				ooffset.y * ratio);

			// Invert the Y axis because PDC and world have a mirror
			// relationship.
			PAN_CtlRange basecoord = getVueBean().getFileInfo().getCoordinates();
			// At 90 or 270 degrees the base's x extent is used as the height, since the page is
			// turned.
			if (getVueBean().getRotate() == 90 || getVueBean().getRotate() == 270)
				offset.y = basecoord.max.x - offset.y;
			else
				offset.y = basecoord.max.y - offset.y;
			// Account for the overlay's dpi z factor.
			if (doverlay.dpi.z != 0.0 && doverlay.dpi.z != 1.0)
				ratio /= doverlay.dpi.z;

			// Apply to the overlay.
			setOffset(offset.x, offset.y);
			// Must follow setOffset: setScale reads the current offset back from the state and
			// keeps it fixed while resizing.
			setScale(ratio);

			return true;
		}

		return false;
	}
	
	/**
	 * Sets the position of the overlay.
	 * @param value A PAC Control Range representing the location of 
	 * the overlay image in world units.
	 */
	public void setBounds(PAN_CtlRange value) {
		getOverlayState().setWorldBounds(value);
		// Reapplies the smaller absolute scale to both axes, keeping the aspect ratio uniform
		// after the new bounds are stored.
		setScale(Math.min(Math.abs(getXScale()),
			Math.abs(getYScale())));
		vueBean.updateOverlay(this);
	}

	/**
	 * return size-related info for overlay's base document.
	 * @return A PAC Control Range representing the location of 
	 * the overlay image in world units.
	 */
	public PAN_CtlRange getPageSize() {
		PAN_CtlRange pageSize = getDocument().getPageExtents(1);
	
		if (isInsertionApplicable()) {
			//
			// Get the overlay insertion point.
			//
			DocumentInsertionInfo doverlay =
				getDocument().getContent().getDrawing().getInsertion();
			//
			// Reverse the overlay insertion point effects.
			//
			if (Math.abs(doverlay.scale.x) > 1.1920928955078125e-07 &&
				Math.abs(Math.abs(doverlay.scale.x) - 1) > 1.1920928955078125e-07)
			{
				double invscale = doverlay.scale.x;

				pageSize.min.x =
					(pageSize.min.x - doverlay.offset.x) / invscale;
				pageSize.max.x =
					(pageSize.max.x - doverlay.offset.x) / invscale;
			}
			if (Math.abs(doverlay.scale.y) > 1.1920928955078125e-07 &&
				Math.abs(Math.abs(doverlay.scale.y) - 1) > 1.1920928955078125e-07)
			{
				double invscale = doverlay.scale.y;

				pageSize.min.y =
					(pageSize.min.y - doverlay.offset.y) / invscale;
				pageSize.max.y =
					(pageSize.max.y - doverlay.offset.y) / invscale;
			}
		}
		return pageSize;
	}
	
	/**
	 * Returns the current bounds (size and location) of the overlay.
	 * @return Current bounds (size and location) of the overlay.
	 */
	public PAN_CtlRange getBounds() {
		return getOverlayState().getWorldBounds();
	}
	
	/**
	 * Assigns the supplied overlay ID to this overlay.
	 * @param id Overlay ID to associate with this overlay.
	 */
	@Override
	public void setID(long id) {
		overlayId = id;
	}
	
	/**
	 * Returns the overlay ID associated with this overlay.
	 * @return Overlay ID associated with this overlay.
	 */
	@Override
	public long getID() {
		return overlayId;
	}
	
	/**
	 * Processes overlay warping by scaling and offsetting the
	 * overlay based on a reference range and a target range. This
	 * method is not general enough to support three point warping. 
	 * 
	 * @param reference Reference range in client units.
	 * @param target Target range in client units.
	 */
	public void processWarp(PAN_CtlRange reference, PAN_CtlRange target) {
		
		// Convert the reference and target extent ranges to world coordinates.
		vueBean.clientToWorld(reference.min);
		vueBean.clientToWorld(reference.max);
		vueBean.clientToWorld(target.min);
		vueBean.clientToWorld(target.max);

		// Find the scale ratios for warping.
		double r1, r2;
		r1 = ((reference.min.x - target.min.x) *
			(reference.min.x - target.min.x)) +
			((reference.min.y - target.min.y) *
			(reference.min.y - target.min.y));
		// Distances under EPSILON count as 1, so identical reference and target points give a
		// ratio of 1 rather than dividing by zero.
		r1 = r1 < EPSILON ? 1.0 : Math.sqrt(r1);
		r2 = ((reference.max.x - target.max.x) *
			(reference.max.x - target.max.x)) +
			((reference.max.y - target.max.y) *
			(reference.max.y - target.max.y));
		r2 = r2 < EPSILON ? 1.0 : Math.sqrt(r2);
		r1 /= r2;

		// We only support 2-point for now.
		double rx1 = reference.max.x - reference.min.x;
		double ry1 = reference.max.y - reference.min.y;

		// Adjust the overlay bounds by the warp offset and scale.
		PAN_CtlRange offset = overlayState.getOverlayBounds();
		// Works on the copy returned by getOverlayBounds and stores it back, so the state changes
		// only through setOverlayBounds.
		offset.translate(-rx1, -ry1);
		offset.scale(r1);
		overlayState.setOverlayBounds(offset);
		//
		// Force update of overlay tracking rectangle.
		//
		vueBean.updateOverlay(this);
	}
	
	/**
	 * Converts the specified point from overlay to base coords. 
	 * @param pt The overlay coordinate of the point, replaced
	 * by the base coordinate.
	 */
	public void overlayToBase(PAN_CtlPoint pt) {
		getOverlayState().getOverlayToBase().transform(pt, pt);
	}

	/**
	 * Converts the specified range from overlay to base coords.
	 * @param rng The overlay coordinate of the range, replaced
	 * by coordinates relative to the base.
	 */
	public void overlayToBase(PAN_CtlRange rng) {
		overlayToBase(rng.min);
		overlayToBase(rng.max);
	}

	/**
	 * Converts the specified point from base to overlay coords.
	 * @param pt Coordinate relative to the base sheet, replaced
	 * by the overlay coordinate.
	 */
	public void baseToOverlay(PAN_CtlPoint pt) {
		// Both overlayToBase and this method change the supplied point in place.
		pt = getOverlayState().getBaseToOverlay().transform(pt, pt);
		if (transform != null)
			transform.transform(pt, pt);
	}

	/**
	 * Converts the specified range from base to overlay coords.
	 * @param rng Range relative to the base sheet, replaced
	 * by the overlay coordinates.
	 */
	public void baseToOverlay(PAN_CtlRange rng) {
		baseToOverlay(rng.min);
		baseToOverlay(rng.max);
	}
}
