/*
 * Ray-traces the 3D view under the mouse, tracks the first hit entity, highlights it and computes
 * a snap point on it: the hit point, an edge midpoint, an arc centre, or the nearest of an edge's
 * midpoint and endpoints. The tool is inert until setSnapOptions supplies trace options; after
 * that movePoint drives each trace, highlight and marker update, and mouseClicked or snapPoint
 * commits the snapped point into the shared RayTraceOptionsImpl and tells listeners. Highlights
 * come back from the 3D controller through the Faceter callbacks, which draw into the client area,
 * by default in XOR mode, so drawing the same output a second time erases it. Listeners get onSnap
 * when the hovered entity changes and onSelection when a point is committed, either directly or
 * through a popup menu offered for edges with shape code 3 when edge options are enabled.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.HighlightOptionsImpl;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.AbstractVueAction;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Mouse tool that snaps the cursor to entities found by ray tracing and highlights them.
 *
 */
public class SnapTool extends MouseToolBase
    implements Faceter, UnitChangeListener, ActionListener {
    /**
     * Keys that name the popup menu items and select their resource strings; the order matters
     * because actionPerformed maps menuItems[0] to applySnapMode(1) (mid edge) and menuItems[1] to
     * applySnapMode(2) (arc centre).
     */
    private static String[] menuKeys = { "MID_EDGE", "ARC_CENTER" };
    
    /**
     * Snap options are passed to setSnapOptions and written to traceOptions.setSnapOption;
     * SNAP_VERTEX also serves as the snapType that means no marker is drawn.
     */
    public static final int SNAP_NONE = 0; 
    public static final int SNAP_VERTEX = 1; 
    public static final int SNAP_MID_EDGE = 2; 
    public static final int SNAP_ARC_CENTER = 3; 
    public static final int SNAP_ENDPOINTS = 4; 
    public static final int SNAP_AUTO = 5; 
    
    public static final byte MODE_POINT = 0;
    public static final byte MODE_CURVE = 1;
    public static final byte MODE_SURFACE = 2;
    
    /** The color that is <i>always</i> drawn with in reversable mode */
    private static final Color XOR_COLOR = Color.black;
    
    private static final int DEFAULT_COLOR_SET = 3;
    /**
     * Reused buffers for the SNAP_ENDPOINTS case: slot 0 holds the hit point and slot 1 each
     * candidate point in turn.
     */
    private PAN_CtlPoint[] scratchPoints = new PAN_CtlPoint[2];
    
    /**
     * Null means the tool is inactive: movePoint, mouseClicked and snapPoint return at once while
     * it is null.
     */
    private RayTraceOptionsImpl traceOptions = null;
    /**
     * Snap option from setSnapOptions; computeSnapPoint consults it only when the hit entity is an
     * edge.
     */
    private int snapMode= SNAP_NONE;
    /**
     * Non-null only while a highlight is drawn; in reversible mode it is the record needed to draw
     * the same output again and so erase it.
     */
    private HighlightOptionsImpl highlightInfo = null;
    /**
     * Reused on every move so each trace does not allocate a new centre point.
     */
    private PAN_CtlPoint probePoint = null;
    /**
     * World-space snap point for snapEntity, or null when nothing is hit or computeSnapPoint
     * failed.
     */
    private PAN_CtlPoint snappedPoint = null;
    /**
     * Marker shape for snappedPoint, taken from getSnapShape; any value other than SNAP_VERTEX
     * causes a marker to be drawn and later erased.
     */
    private int snapType = SNAP_VERTEX;
    /**
     * Entity under the cursor at the last trace, compared with the next trace's first hit to
     * decide whether to redraw the highlight and fire onSnap.
     */
    private VueEntity snapEntity = null;
    private Vector<SnapListener> snapListeners = null; 
    /**
     * Loaded lazily from the profile by getHighlightColor when still null.
     */
    private Color highlightColor = null;
    
    /**
     * Colour that the Faceter callbacks and the snap marker draw with, set through setColor before
     * the highlight output arrives.
     */
    private Color drawColor = null;
    private boolean drawSnapMarker = false;
    private boolean reversibleMode = true;
    /**
     * Starts at 65535, the same value that getModelUnit treats as needing the profile's default
     * file unit; onUnitChange replaces it.
     */
    private int currentUnit = 65535;
    /**
     * Starts at -1 so the first movePoint whose view state differs applies the pick filter.
     */
    private int lastViewState = -1;
    /**
     * Turned off by every setSnapOptions call, so enableEdgeOptions(true) has to come after the
     * options are set.
     */
    private boolean edgeOptionsEnabled = false;
    private CPopupMenu popupMenu;
    private CMenuItem[] menuItems;/** Menu items */
    /**
     * Created only by the constructor taking showTooltip as true; every use checks it for null.
     */
    private SnapTooltip highlightOverlay = null;
    /**
     * Set only for the duration of draw(Graphics), so painting goes to the caller's graphics and
     * releaseGraphics leaves it undisposed.
     */
    private Graphics overrideGraphics = null;

    /**
     * The popup menu is always built, but traceOptions stays null, so the tool does nothing until
     * setSnapOptions is called.
     */
    public SnapTool(VueFrame vueFrame) {
        super(vueFrame);
        
        probePoint = new PAN_CtlPoint();
        snapListeners = new Vector<SnapListener>();
        
        initPopupMenu();
    }

    /**
     * With showTooltip true, an overlay is created that movePoint shows at each snap and clicks or
     * snapPoint hide.
     */
    public SnapTool(VueFrame vueFrame, boolean showTooltip) {
        this(vueFrame);
        if (showTooltip) {
            initOverlay();
        }
    }

    public SnapTool(AbstractVueAction action) {
        this(action.getFrame());
    }

    /**
     * A null colour here leaves getHighlightColor to load the profile colour later.
     */
    public SnapTool(AbstractVueAction action, Color color) {
        this(action);
        this.highlightColor = color;
    }
    
    /**
     * Applies the trace options straight away, so this tool reacts to mouse moves without another
     * setup call.
     */
    public SnapTool(AbstractVueAction action, RayTraceOptionsImpl traceOptions, boolean drawSnapMarker, int snapOption) {
        this(action);
        setSnapOptions(traceOptions, drawSnapMarker, snapOption);        
    }

    public SnapTool(AbstractVueAction action
                    , RayTraceOptionsImpl traceOptions
                    , boolean drawSnapMarker
                    , int snapOption
                    , Color color) {
        this(action, color);
        setSnapOptions(traceOptions, drawSnapMarker, snapOption);
    }
    
    
    /**
     * Resets the cursor, turns edge options off and erases any current highlight before swapping
     * options; the parameter is cast to RayTraceOptionsImpl, so another implementation fails with
     * a ClassCastException. Passing null disables the tool.
     */
    public void setSnapOptions(RayTraceOptions traceOptions, boolean drawSnapMarker, int snapOption) {
        getVueBean().getClientArea().setCursor(null);
        
        enableEdgeOptions(false);
        clearHighlight(); // Remove previously drawn (i.e. highlighted, painted, etc) items
        
        snapMode = snapOption;
        this.traceOptions = (RayTraceOptionsImpl) traceOptions;
        this.drawSnapMarker = drawSnapMarker;
        if (traceOptions != null) {
            // Applies the pick filter for the current view state now; movePoint reapplies it
            // whenever the view state later differs from lastViewState.
            int state = getVueBean().getViewer().getViewState();
            setPickFilter(this.traceOptions, state);
            // For example a filter of {7, 7} with radius 2.0 leaves keepRadius false through the
            // loop and the radius is set to 0.0, while {7, 1} sets keepRadius true at the second
            // entry and keeps 2.0.
            int[] topologyFilter = traceOptions.getTopologicalFilter();
            // The radius is dropped when every filter entry is of type 7
            boolean keepRadius = topologyFilter == null || traceOptions.getRadius() == 0.0;
            for (int i = 0; !keepRadius && i < topologyFilter.length; i++) {
                keepRadius = topologyFilter[i] != 7;
            }
            if (!keepRadius) {
                this.traceOptions.setRadius(0.0);
            }
        }
    }

    /**
     * Same as the three-argument form with SNAP_NONE, which computeSnapPoint handles like a plain
     * hit point.
     */
    public void setSnapOptions(RayTraceOptions traceOptions, boolean drawSnapMarker) {
        setSnapOptions(traceOptions, drawSnapMarker, SNAP_NONE);
    }

    /**
     * A listener that is already present, as found by indexOf, is not added a second time, so it
     * is notified once per event.
     */
    public void addSnapListener(SnapListener snapListener) {
        if (getSnapListeners().indexOf(snapListener) < 0) {
            getSnapListeners().addElement(snapListener);
        }
    }
    
    public void removeSnapListener(SnapListener snapListener) {
        getSnapListeners().removeElement(snapListener);
    }
    
    public boolean isReversibleMode() {
        return reversibleMode;
    }
    
    public void setReversibleMode(boolean reversibleMode) {
        this.reversibleMode = reversibleMode;
    }

    /**
     * Affects only later highlights; a highlight already drawn keeps drawColor, and setting null
     * makes getHighlightColor reload the profile colour.
     */
    public void setHigthlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
    }
    
    public Color getHighlightColor() {
        // Loaded on first use from the profile's colour configuration at index 6 and cached
        // afterwards.
        if (highlightColor == null) {
            highlightColor = SMColorsConfiguration.getColor(getProfile(), 6);            
        }
        return highlightColor;
    }
    
    /**
     * The file's insertion unit is used unless it is 65535, in which case the profile default from
     * getDefaultFileUnit applies.
     */
    public int getModelUnit() {
        int unit = getVueBean().getFileInfo().getInsertion().units;
        if (unit == 65535) {
            unit = getDefaultFileUnit();
        }
        return unit;
    }

    public int getDefaultFileUnit() {
        // Reads the profile's default file unit, passing 1 as the fallback.
        return getProfile().getInteger("Options", "DEFAULTFILEUNITS",
                1);
    }

    public void setCurrentUnit(int unit) {
        this.currentUnit = unit;
    }

    public int getCurrentUnit() {
        return this.currentUnit;
    }

    /**
     * Tears the tool down: erases the highlight, disables tracing by clearing the options, drops
     * all listeners and disposes the overlay if there is one.
     */
    public void clear() {
        clearHighlight();
        setSnapOptions(null, false);
        clearSnapListeners();
        if (getOverlay() != null) {
            getOverlay().dispose();
        }
    }

    /**
     * Forgets the snap state without drawing anything, so a highlight or marker already on screen
     * stays there.
     */
    public void reset() {
        snapEntity = null;
        snappedPoint = null;
        snapType = SNAP_VERTEX;
        drawColor = null; 
        highlightInfo = null;
    }

    // //////////// Faceter events
    //
    // -------------------------------------------------------------------------
    public boolean addPoints(Enumeration points) {
        // Faceter callback: each non-null point is projected to client coordinates and drawn as
        // two nested squares, 6 and 10 pixels wide, centred on it. It returns false when no
        // graphics are available or drawing throws; null elements are skipped.
        if (points == null) {
            Messages.debugMsg("Faceter failed to output points: Invalid points enumeration");
            return false;
        }
        
        boolean status = true;
        Point p = null;
        // With no graphics, status is false, nothing is drawn, and releaseGraphics(null) does
        // nothing.
        Graphics g = getGraphics();
        status = g != null;
        try {
            if (status) {
                g.setColor(drawColor);
                // XOR mode makes a second identical output restore the pixels, which is how
                // clearHighlight erases a highlight.
                if (isReversibleMode()) {
                    g.setXORMode(XOR_COLOR);
                }
                while (status && points.hasMoreElements()) {
                    PAN_CtlPoint ctlPoint = (PAN_CtlPoint) points.nextElement();
                    if (ctlPoint != null) {
                        // toClientPoint writes the client coordinates back into the control point
                        // it is given and reuses p as its buffer.
                        p = toClientPoint(ctlPoint, p);
                        g.drawRect(p.x - 3, p.y - 3, 6, 6);
                        g.drawRect(p.x - 5, p.y - 5, 10, 10);
                    }
                }
            }
        } catch (Throwable t) {
            status = false;
            Messages.error("Failed to add points", t);
        } finally {
            releaseGraphics(g);
        }
        return status;
    }

    // -------------------------------------------------------------------------
    public boolean addPolyline(Enumeration points) {
        // Faceter callback: consecutive points are joined by 3-pixel-wide segments; the first
        // point only seeds p1, and a null element stops the loop and makes the result false.
        if (points == null) {
            Messages.debugMsg("Faceter failed to output polyline: Invalid points enumeration");
            return false;
        }
        
        Point p1 = null;
        int x1;
        int y1;
        boolean status = true;
        
        Graphics g = getGraphics();
        status = g != null;
        try {
            if (status) {
                g.setColor(drawColor);
                if (isReversibleMode()) {
                    g.setXORMode(XOR_COLOR);
                }
                while (status && points.hasMoreElements()) {
                    PAN_CtlPoint ctlPoint = (PAN_CtlPoint) points.nextElement();
                    status = ctlPoint != null;
                    if (status) {
                        if (p1 == null) {
                            p1 = toClientPoint(ctlPoint, p1);
                        } else {
                            // The previous end is saved first because toClientPoint overwrites p1
                            // with the next point.
                            x1 = p1.x;
                            y1 = p1.y;
                            p1 = toClientPoint(ctlPoint, p1);
                            drawThickLine(g, x1, y1, p1.x, p1.y, 3.0);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            status = false;
            Messages.error("Failed to add polyline", t);
        } finally {
            releaseGraphics(g);
        }
        return status;
    }

    // -------------------------------------------------------------------------
    public boolean addLines(Enumeration lines) {
        // Faceter callback: each element must be a two-point array drawn as one 3-pixel-wide
        // segment; any other shape stops the loop and returns false.
        if (lines == null) {
            Messages.debugMsg("Faceter failed to output lines: Invalid lines enumeration");
            return false;
        }
        
        Point p1 = null, p2 = null;
        boolean status = true;
        Graphics g = getGraphics();
        status = g != null;
        try {
            if (status) {
                g.setColor(drawColor);
                if (isReversibleMode()) {
                    g.setXORMode(XOR_COLOR);
                }
                while (status && lines.hasMoreElements()) {
                    PAN_CtlPoint[] pair = (PAN_CtlPoint[]) lines.nextElement();
                    status = pair != null && pair.length == 2;
                    if (status) {
                        // Two separate buffers are needed because both ends are read after
                        // conversion.
                        p1 = toClientPoint(pair[0], p1);
                        p2 = toClientPoint(pair[1], p2);
                        drawThickLine(g, p1.x, p1.y, p2.x, p2.y, 3.0);
                    }
                }
            }
        } catch (Throwable t) {
            status = false;
            Messages.error("Failed to add lines", t);
        } finally {
            releaseGraphics(g);
        }
        return status;
    }

    // -------------------------------------------------------------------------
    public boolean addTriangles(Enumeration triangles) {
        // Faceter callback: each element must be a 2-by-3 array of points; only the first row is
        // projected and filled as a triangle, while the second row is only checked for being
        // present with length 3.
        if (triangles == null) {
            Messages.debugMsg("Faceter failed to output triangles: Invalid triangles enumeration");
            return false;
        }
        
        Point p = null;
        boolean status = true;
        Graphics g = getGraphics();
        status = g != null;
        // Coordinate arrays are allocated once and overwritten for each triangle.
        int x[] = new int[3];
        int y[] = new int[3];
        try {
            if (status) {
                g.setColor(drawColor);
                if (isReversibleMode()) {
                    g.setXORMode(XOR_COLOR);
                }
                while (status && triangles.hasMoreElements()) {
                    PAN_CtlPoint[][] triangle = (PAN_CtlPoint[][]) triangles.nextElement();
                    status = triangle != null && triangle.length == 2 && triangle[0] != null
                            && triangle[0].length == 3 && triangle[1] != null
                            && triangle[1].length == 3;
                    if (status) {
                        for (int i = 0; i < 3; i++) {
                            p = toClientPoint(triangle[0][i], p);
                            x[i] = p.x;
                            y[i] = p.y;
                        }
                        g.fillPolygon(x, y, 3);
                    }
                }
            }
        } catch (Throwable t) {
            status = false;
            Messages.error("Failed to add traingles", t);
        } finally {
            releaseGraphics(g);
        }
        return status;
    }
    
    // -------------------------------------------------------------------------
    public boolean setColor(Color color) {
        // A null colour falls back to getHighlightColor; the call always reports success.
        drawColor = color == null ? getHighlightColor() : color;
        return true;
    }

    // -------------------------------------------------------------------------
    public boolean isOutputTransformed() {
        // Must always be in client coordinates
        return false;
    }
    
    /**
     * Ignores consumed events and does nothing while inactive. Otherwise it commits the snapped
     * point for a non-vertex hit, erases the highlight and hides the overlay, then either opens
     * the edge popup or notifies listeners of the selection.
     */
    public void mouseClicked(MouseEvent event) {
    	if (event.isConsumed()) {
    		return;
    	}
    	
    	if (traceOptions == null ) {
    		return;
    	}
    	
    	PAN_CtlPoint pt = new PAN_CtlPoint(event.getPoint());

        // Vertex hits keep the traced hit point; other entities have it replaced by the computed
        // snap point, such as the edge midpoint or arc centre.
        if (snapEntity != null && snapEntity.getType() != VueEntity.TYPE_VERTEX) {
            traceOptions.setHitPoint(snapEntity, this.snappedPoint);
        }
        clearHighlight();
        if (getOverlay() != null) {
            getOverlay().hide();
        }
        snapEntity = null;
        this.snappedPoint = null;
        VueEntity[] hitEntities = this.traceOptions.getHitEntities();
        VueEntity hitEntity = hitEntities != null && hitEntities.length > 0 ? hitEntities[0] : null;
        
        // Consuming the event when something was hit keeps a later handler that checks isConsumed
        // from acting on the same click.
        if (hitEntity != null) {
        	event.consume();
        }
        
        // The popup is offered only when edge options are enabled, the first hit is an edge and a
        // popup exists; in every other case the selection is reported at once.
        if (!isEdgeOptionsEnabled() || hitEntity == null || hitEntity.getType() != VueEntity.TYPE_EDGE || getPopupMenu() == null) {
            notifySelection(traceOptions, event);
            return;
        }
        
        VueEdgeInfo edgeInfo = (VueEdgeInfo) hitEntity.getEntityInfo();
        // For an edge with shape code 3 the menu opens 5 pixels up and left of the trace centre,
        // and the selection is reported later through actionPerformed and applySnapMode instead of
        // here.
        if (edgeInfo != null && edgeInfo.getShape() == 3) {
            PAN_CtlPoint center = traceOptions.getCenter(null);
            getPopupMenu().show(getVueBean().getClientArea(), (int) center.x - 5, (int) center.y - 5);
        } else {
            notifySelection(traceOptions, event);
        }
    }

    /**
     * The ctrl flag is false when there is no event, as with snapPoint and applySnapMode; the
     * client area is repainted after all listeners have run.
     */
    private void notifySelection(RayTraceOptionsImpl options, MouseEvent event) {
        boolean ctrlPressed = event != null ? event.isControlDown() : false;
        Enumeration<SnapListener> listeners = getSnapListeners().elements();
        while (listeners.hasMoreElements()) {
            listeners.nextElement().onSelection(options, ctrlPressed);
        };
        getVueBean().getClientArea().repaint();
    }

    public void mouseMoved(MouseEvent event) {
    	// Events already consumed by another handler do not move the probe.
    	if (event.isConsumed()) {
    		return;
    	}
        PAN_CtlPoint point = new PAN_CtlPoint(event.getPoint());
        movePoint(point, true);
    }

    public synchronized void movePoint(int clientX, int clientY, boolean notify) {
        movePoint(new PAN_CtlPoint(clientX, clientY), notify);
    }

    /**
     * Two nulls count as the same entity, so moving over empty space does not trigger repeated
     * highlight updates or onSnap calls.
     */
    private boolean isSameEntity(VueEntity e1, VueEntity e2) {
        return e1 == e2 || (e1 != null && e1.equals(e2));
    }
    
    /**
     * Traces at the given client point and updates the hover state: the old marker is erased, the
     * highlight is redrawn and onSnap fires only when the first hit entity changes, and then the
     * snap point, marker and overlay are refreshed for the new position.
     */
    public synchronized void movePoint(PAN_CtlPoint screenPoint, boolean notify) {
        if (traceOptions == null) {
            return;
        }
        
        this.traceOptions.clearHits(); // Clearing hits information is important before re-raytracing

        // The centre is passed through the reused probePoint, not the caller's point.
        probePoint.setPoint(screenPoint);
        traceOptions.setCenter(probePoint);
        
        // The pick filter is recomputed only when the view state changes, which saves work on
        // ordinary moves.
        int viewState = getVueBean().getViewer().getViewState();
        if (viewState != lastViewState) {
            setPickFilter(traceOptions, viewState);
            lastViewState = viewState;
        }

        // Fills traceOptions with this position's hits, read just below by getFirstHitEntity.
        getVue3DController().getRayTrace().rayTrace(traceOptions);

        VueEntity oldEntity = snapEntity;
        VueEntity newEntity = getFirstHitEntity();

        // Drawing the marker again at the old snappedPoint erases it through XOR before
        // snappedPoint is replaced; skipping this would leave stale markers on screen.
        if (snapType != SNAP_VERTEX) {
            drawSnapMarker();
        }
        // On a change of entity, the old highlight is erased before snapEntity is switched,
        // because createHighlight and drawHighlight work from the new snapEntity.
        if (!isSameEntity(newEntity, oldEntity)) {
            clearHighlight();

            snapEntity = newEntity;
            if (createHighlight()) {
                drawHighlight();                
            }
            
            // Any open edge popup is closed because the entity it was opened for is no longer
            // under the cursor.
            if (notify) {
                if (getPopupMenu() != null) {
                    getPopupMenu().hide();
                }
                
                Enumeration<SnapListener> listeners = getSnapListeners().elements();
                
                while (listeners.hasMoreElements()) {
                    listeners.nextElement().onSnap(traceOptions);
                };
            }
        }

        snapEntity = newEntity;
        // The snap point is recomputed on every move, even for the same entity, because the hit
        // point moves along it.
        snappedPoint = null;
        
        if (snapEntity != null) {
            snappedPoint = computeSnapPoint(snapEntity, snappedPoint);
            snapType = getSnapShape(snapEntity);
            // Draws the marker that the next move erases at the top of this method.
            if (snapType != SNAP_VERTEX) {
                drawSnapMarker();
            }
        }
        if (getOverlay() != null) {
            getOverlay().show(snapEntity, screenPoint, snappedPoint, false);
        }
    }

    /**
     * Traces and commits without notifying listeners.
     */
    public synchronized RayTraceOptions snapPoint(int clientX, int clientY) {
        return snapPoint(clientX, clientY, false);
    }

    /**
     * Traces at a client point, commits the snap point like a click, clears the hover state and,
     * if asked, notifies or opens the edge popup under the same rules as mouseClicked. It returns
     * the tool's own traceOptions object, which later moves change in place.
     */
    public synchronized RayTraceOptions snapPoint(int clientX, int clientY, boolean notify) {
        if (traceOptions == null) {
            return null;
        }
        
        movePoint(clientX, clientY, notify);
        if (snapEntity != null && snapEntity.getType() != VueEntity.TYPE_VERTEX) {
            traceOptions.setHitPoint(snapEntity, this.snappedPoint);
        }
        clearHighlight();
        if (getOverlay() != null) {
            getOverlay().hide();
        }
        snapEntity = null;
        snappedPoint = null;
        if (notify) {
            VueEntity[] hitEntities = this.traceOptions.getHitEntities();
            VueEntity hitEntity = hitEntities != null && hitEntities.length > 0 ? hitEntities[0] : null;
            if (!isEdgeOptionsEnabled() || hitEntity == null || hitEntity.getType() != VueEntity.TYPE_EDGE || getPopupMenu() == null) {
                notifySelection(traceOptions, null);
            } else {
                VueEdgeInfo edgeInfo = (VueEdgeInfo) hitEntity.getEntityInfo();
                if (edgeInfo != null && edgeInfo.getShape() == 3) {
                    PAN_CtlPoint pt = traceOptions.getCenter(null);
                    getPopupMenu().show(getVueBean().getClientArea(), (int) pt.x - 5, (int) pt.y - 5);
                } else {
                    notifySelection(traceOptions, null);
                }
            }
        }
        return traceOptions;
    }

    private Vector<SnapListener> getSnapListeners() {
        return snapListeners;
    }
    
    /**
     * Returns null when there are no hits or the hit array is empty.
     */
    private VueEntity getFirstHitEntity() {
        VueEntity[] hitEntities = this.traceOptions.getHitEntities();
        return hitEntities != null && hitEntities.length != 0 ? hitEntities[0] : null;
    }

    /**
     * Builds the highlight record for snapEntity and returns whether there is one to draw; faces
     * are not highlighted when snap markers are on, so the triangle marker alone shows them.
     * remapTopologicalFilter rewrites the array it is given in place.
     */
    private boolean createHighlight() {
        if (snapEntity == null) {
            snappedPoint = null;
            highlightInfo = null;
            return false;
        }        
        if (snapEntity.getType() == VueEntity.TYPE_FACE && drawSnapMarker) {
            return false;
        }     
        int[] filter = remapTopologicalFilter(traceOptions.getTopologicalFilter());
        highlightInfo = new HighlightOptionsImpl(snapEntity, true, 0, filter, traceOptions.getGeometricFilter()); 
        return true;
    }

    /**
     * Passes this tool as the Faceter, so the output returns through setColor and the add methods
     * above.
     */
    private void drawHighlight() {
        if (highlightInfo != null) {
            getVue3DController().getHighlight().outputHighlight(highlightInfo, this);
        }
    }

    /**
     * In reversible mode the same highlight is drawn a second time so that XOR erases it;
     * otherwise nothing on screen changes and the record is only dropped.
     */
    private void clearHighlight() {
        if (highlightInfo != null && isReversibleMode()) {
            drawHighlight();
       }
        highlightInfo = null;
    }
    
    /**
     * Picks the snap option and returns the world-space snap point for the entity. Non-edges
     * always use the traced hit point and leave the option at -1; edges use snapMode, and
     * SNAP_AUTO becomes SNAP_ARC_CENTER for shape code 3 (SNAP_VERTEX if tangents are computed) or
     * SNAP_MID_EDGE otherwise. Any exception yields null.
     */
    private PAN_CtlPoint computeSnapPoint(VueEntity snapEntity, PAN_CtlPoint result) {
        if (snapEntity == null) {
            return null;
        }
        
        try {
            HMatrix transform = null;
            int option = SNAP_VERTEX;//Default to Endpoint
            
            traceOptions.setSnapOption(-1);//clear so do not copy from previous
            if (snapEntity.getType() == VueEntity.TYPE_EDGE) {
                VueEdgeInfo edgeInfo;
                // The edge geometry is in entity coordinates, so the complete transform carries
                // its midpoint, centre or endpoints into world space; it stays null for non-edges,
                // which only reach the default branch.
                transform = snapEntity.getEntityTransform().getCompleteTransform(null);
                option = snapMode;
                if (option == SNAP_AUTO) {
                    edgeInfo = (VueEdgeInfo) snapEntity.getEntityInfo();
                    if (edgeInfo != null && edgeInfo.getShape() == 3) {
                        option = traceOptions.getComputeTangent() ? SNAP_VERTEX : SNAP_ARC_CENTER;
                    } else {
                        option = SNAP_MID_EDGE;
                    }
                } 
                traceOptions.setSnapOption(option);
            }
            
            switch (option) {
                // For example an arc edge under SNAP_AUTO with tangents off arrives here, and its
                // arc centre is transformed into world space and returned.
                case SNAP_ARC_CENTER:
                    VueEdgeInfo edgeInfo = (VueEdgeInfo) snapEntity.getEntityInfo();
                    VueArcInfo arcInfo = edgeInfo.getArcInfo();
                    result = arcInfo.getCenter(result);
                    result = transform.transform(result, result);
                    break;
                case SNAP_MID_EDGE:
                    edgeInfo = (VueEdgeInfo) snapEntity.getEntityInfo();
                    result = edgeInfo.getMiddlePoint(result);
                    result = transform.transform(result, result);
                    break;
                case SNAP_ENDPOINTS:
                    //Get midpoint the origin of the middle of the arc
                    //get snap point
                    //get start point
                    //transform start point
                    //if deltaX/Y/Z < snapPoint then replace snapPoint with start point
                    //get end point
                    //transform end point
                    //if deltaX/Y/Z < snapPoint then replace snapPoint with end point
                    scratchPoints[0] = traceOptions.getHitPoint(snapEntity, scratchPoints[0]);
                    edgeInfo = (VueEdgeInfo) snapEntity.getEntityInfo();
                    result = edgeInfo.getMiddlePoint(result);
                    result = transform.transform(result, result);
                    result = result.offset(scratchPoints[0]);

                    scratchPoints[1] = edgeInfo.getStartPoint(scratchPoints[1]);
                    scratchPoints[1] = transform.transform(scratchPoints[1], scratchPoints[1]);
                    scratchPoints[1] = scratchPoints[1].offset(scratchPoints[0]);
                    if (scratchPoints[1].norm() < result.norm()) {
                        result.setPoint(scratchPoints[1]);
                    }

                    scratchPoints[1] = edgeInfo.getEndPoint(scratchPoints[1]);
                    scratchPoints[1] = transform.transform(scratchPoints[1], scratchPoints[1]);
                    scratchPoints[1] = scratchPoints[1].offset(scratchPoints[0]);
                    if (scratchPoints[1].norm() < result.norm()) {
                        result.setPoint(scratchPoints[1]);
                    }
                    result = result.translate(scratchPoints[0]);
                    
                    break;
                
                // Covers SNAP_VERTEX, SNAP_NONE and any snap mode not listed above.
                default: // Get the point itself
                    result = traceOptions.getHitPoint(snapEntity, result);
            }
            
        } catch (Exception e) {
            // A null result means no marker is drawn, and a click commits no replacement point.
            result = null;
            Messages.error("Failes to get the snap point", e);
        }
        
        return result;
    }
    
    /**
     * Draws the snap marker at snappedPoint, always in XOR mode whatever reversibleMode says, so a
     * second identical call erases it. It returns true without drawing when markers are off or
     * there is no snapped point.
     */
    private boolean drawSnapMarker() {
        if (!drawSnapMarker || snappedPoint == null) {
            return true;
        }
        
        boolean status = true;
        Graphics g = getGraphics();
        try {
            PAN_CtlPoint point = null;
            final int half = 5;
            
            g.setColor(drawColor);
            g.setXORMode(XOR_COLOR);
            
            // snappedPoint is in world space and is projected to client coordinates before the
            // shape is drawn around it.
            point = getVue3DController().worldToClient(snappedPoint, null);
            switch (snapType) {
                case 8: // Draw a triangle
                    // Triangle with its apex up: with half at 5 the corners are (x-5, y+5), (x+5,
                    // y+5) and (x, y-5).
                    int x1 = (int) point.x - half, y1 = (int) point.y + half;
                    int x2 = (int) point.x + half, y2 = (int) point.y + half;
                    int x3 = (int) point.x, y3 = (int) point.y - half;
                    g.drawLine(x1, y1, x2, y2);
                    g.drawLine(x1, y1, x3, y3);
                    g.drawLine(x2, y2, x3, y3);
                    break;
                case SNAP_MID_EDGE: // Draw an asterisk
                    // Three parallel lines in each diagonal direction form two 3-pixel-wide
                    // strokes crossing at the point.
                    x1 = (int) point.x;
                    y1 = (int) point.y;
                    g.drawLine(x1 - 3, y1 - 4, x1 + 3, y1 + 2);
                    g.drawLine(x1 - 3, y1 - 3, x1 + 3, y1 + 3);
                    g.drawLine(x1 - 3, y1 - 2, x1 + 3, y1 + 4);
                    g.drawLine(x1 - 3, y1 + 2, x1 + 3, y1 - 4);
                    g.drawLine(x1 - 3, y1 + 3, x1 + 3, y1 - 3);
                    g.drawLine(x1 - 3, y1 + 4, x1 + 3, y1 - 2);
                    break;
                case SNAP_ARC_CENTER: // Draw a circle
                    g.drawOval((int) point.x - 4, (int) point.y - 4, 8, 8);
                    break;
                default: // Draw a rectangle
                    g.drawRect((int) point.x - 3, (int) point.y - 3, 6, 6);
                    g.drawRect((int) point.x - 5, (int) point.y - 5, 10, 10);
            }
        } catch (Throwable t) {
            status = false;
            Messages.error("Failed to draw snap point", t);
        } finally {
            releaseGraphics(g);
        }
        return status;
    }
    
    /**
     * Rewrites the given array in place, changing 1 through 4 to 0 and 7 to 8 and leaving other
     * values alone; for example {2, 7, 5} becomes {0, 8, 5}. A null filter is returned as null.
     */
    private int[] remapTopologicalFilter(int[] topologyFilter) {
        if (topologyFilter == null) {
            return topologyFilter;
        }

        for (int i = 0; i < topologyFilter.length; i++) {
            switch (topologyFilter[i]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    topologyFilter[i] = 0;
                    break;
                case 7:
                    topologyFilter[i] = 8;
                    break;
                default:
                    break;
            }
        }
        return topologyFilter;
    }

    /**
     * Overwrites the given world point with its client coordinates, truncates them to int, and
     * reuses p when it is supplied; a null point gives null.
     */
    private Point toClientPoint(PAN_CtlPoint point, Point p) {
        if (point == null) {
            return null;
        }
        PAN_CtlPoint cPoint = getVue3DController().worldToClient(point, point);
        if (p == null) {
            p = new Point((int) cPoint.x, (int) cPoint.y);
        } else {
            p.setLocation((int) cPoint.x, (int) cPoint.y);
        }
        return p;
    }
    
    private void clearSnapListeners() {
        getSnapListeners().removeAllElements();
    }
    
    /**
     * Draws nothing and reports false.
     */
    public boolean outputHighlight(VueEntity entity, HighlightOptions highlight) {
        return false;
    }
    
    /**
     * Creates the tooltip overlay only once, however many times it is called.
     */
    private void initOverlay() {
        if (highlightOverlay == null) {
            highlightOverlay = new SnapTooltip(this, 500, 2000);
        }
    }
    
    private SnapTooltip getOverlay() {
        return highlightOverlay;
    }

    /**
     * Maps the current snapEntity to a marker type: faces give 8 (the triangle), edges give their
     * shape code straight from the edge info (SNAP_MID_EDGE without info), and anything else gives
     * SNAP_VERTEX, which draws no marker. Shape code 3 therefore draws the SNAP_ARC_CENTER circle.
     */
    private int getSnapShape(VueEntity entity) {
        int result = SNAP_VERTEX;
        
        switch (snapEntity != null ? snapEntity.getType() : VueEntity.TYPE_VERTEX) {
            case VueEntity.TYPE_FACE:
                result = 8;
                break;
            case VueEntity.TYPE_EDGE:
                VueEdgeInfo edgeInfo = (VueEdgeInfo) snapEntity.getEntityInfo();
                if (edgeInfo != null) {
                    result = edgeInfo.getShape();
                } else {
                    result = SNAP_MID_EDGE;
                }
                break;
            default:
                result = SNAP_VERTEX;
        }
        return result;
    }

    private Vue3DController getVue3DController() {
        return getVueBean().getController().get3DController();
    }

    private Profile getProfile() {
        return getFrame().getProfile();
    }
    
    private int getDigitsNumber() {
        // Passes 6 as the fallback digit count to the profile lookup.
        return getProfile().getInteger("Options", "DigitsNumber", 6);
    }

    private int getIntegralDigitsNumber() {
        return getProfile().getInteger("Options", "IntegralDigitsNumber", 5);
    }

    private String formatDistance(double distance, int unit) {
        // Uses the integral digit count from the profile, not getDigitsNumber.
        return Util.formatDouble(distance, getIntegralDigitsNumber(), unit, true);
    }

    /**
     * Scales by the ratio of the source unit's factor to the model unit's factor; with factors
     * 25.4 and 1.0 a value of 2 becomes 50.8. If either lookup throws, the factor stays 1.0 and
     * the value comes back unchanged.
     */
    private double convertToModelUnit(double initialValue, int fromUnits) {
    	// set the default
	    double factor = 1.0;
	    // attempt to get the conversion factor between the source and the target
		try {
			factor = Util.getConversionFactor(fromUnits) /
		   			Util.getConversionFactor(getModelUnit());
		} catch(Exception e) {
			Messages.error("Unable to get base file units", e);
		}
		return initialValue * factor;
    }

    public void onUnitChange(UnitChangeEvent e) {
        // Only unit type 1 is taken from the event, matching hasType, which accepts only type 1.
        setCurrentUnit(e.getUnit(1));
    }
    
    public boolean hasType(int unitType) {
        if (unitType == 1) {
            return true;
        }
        return false;
    }
    
    private Graphics getGraphics() {
    	// Returns the caller's graphics during draw(Graphics); otherwise it returns a new
    	// client-area graphics that the caller must hand to releaseGraphics.
    	return overrideGraphics != null ? overrideGraphics : getVueBean().getClientArea().getGraphics();
    }

    private void releaseGraphics(Graphics graphics) {
    	// Disposes only graphics this tool obtained itself, never the override supplied to draw.
    	if (graphics != null && overrideGraphics != graphics) {
    		graphics.dispose();
    	}
    }

    /**
     * Repaint hook: paints the current highlight and marker into the given graphics, then clears
     * the override so later mouse-driven drawing fetches its own graphics again.
     */
    public void draw(Graphics graphics) {
    	overrideGraphics = graphics;
    	drawHighlight();
    	if (snapType != SNAP_VERTEX) {
    		drawSnapMarker();
    	}
    	overrideGraphics = null;
    }

    /**
     * Draws a thick line.
     * 
     * @param g Graphics object used for drawing.
     * @param x1 Starting x point.
     * @param y1 Starting y point.
     * @param x2 Ending x point.
     * @param y2 Ending y point.
     * @param width Width of the line.
     */
    private void drawThickLine(Graphics g, double x1, double y1, double x2,
            double y2, double width) {
        // Widths of 1 or less are drawn as a plain line.
        if (width <= 1.0) {
            g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
        } else {
            // Offsets the segment by half the width on each side along its normal and fills the
            // quadrilateral; from (0,0) to (4,0) with width 3, half is 1.5, wX is 0 and wY is 1.5,
            // and Math.rint gives corners (0,-2), (4,-2), (4,2), (0,2).
            width *= 0.5d;
            double deltaX = x2 - x1;
            double deltaY = y2 - y1;
            double magnitude = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            // Avoid NAN
            if (magnitude == 0.0) {
                g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
                return;
            }

            // Offset the segment on both sides along its normal by half the width
            double wScaleFactor = width / magnitude;
            double wX = -deltaY * wScaleFactor;
            double wY = deltaX * wScaleFactor;
            int x[] = new int[4];
            int y[] = new int[4];
            x[0] = (int) Math.rint(x1 - wX);
            y[0] = (int) Math.rint(y1 - wY);
            x[1] = (int) Math.rint(x2 - wX);
            y[1] = (int) Math.rint(y2 - wY);
            x[2] = (int) Math.rint(x2 + wX);
            y[2] = (int) Math.rint(y2 + wY);
            x[3] = (int) Math.rint(x1 + wX);
            y[3] = (int) Math.rint(y1 + wY);
            g.fillPolygon(x, y, 4);
        }
    }

    protected void initPopupMenu() {
        // Creates one item per menu key, with text from the first resource part and this tool as
        // listener; the items stored in menuItems are matched by identity in actionPerformed.
        popupMenu = GUIFactory.createPopupMenu();
        
        menuItems = new CMenuItem[menuKeys.length];
        for (int i = 0; i < menuKeys.length; i++) {
            CMenuItem menuItem = GUIFactory.createMenuItem();
            menuItem.setName(menuKeys[i]);
            menuItem.setText((String) loadMenuItemResources(menuKeys[i])[0]);
            menuItem.addActionListener(this);
            menuItems[i] = popupMenu.add(menuItem);
        }
    }

    protected CPopupMenu getPopupMenu() {
        return popupMenu;
    }

    public void actionPerformed(ActionEvent e) {
        // Maps the first menu item to mid-edge and the second to arc-centre, then repaints the
        // frame so the change appears.
        Object source = e.getSource();
        if (source == menuItems[0]) {
            applySnapMode(1);
        } else if (source == menuItems[1]) {
            applySnapMode(2);
        }
        getFrame().repaint();
    }

    /**
     * Snaps the current hit entity: 1 to the middle of the edge, 2 to the arc center.
     */
    protected void applySnapMode(int snapMode) {
        // Commits a point on the first hit entity into the trace options and reports the
        // selection; the snap option is written before the point, so listeners can tell which kind
        // of snap was applied.
        RayTraceOptionsImpl traceOptions = this.traceOptions;
        if (traceOptions == null) {
            return;
        }
        VueEntity[] hitEntities = traceOptions.getHitEntities();
        VueEntity entity = hitEntities != null ? hitEntities[0] : null;
        if (entity == null) {
            return;
        }
        
        PAN_CtlPoint point = null;
        
        // Starts from -1 so that the default branch leaves no snap option set.
        traceOptions.setSnapOption(-1);
        
        // Edge midpoints and arc centres are in entity coordinates, so they are transformed into
        // world space before being stored as the hit point.
        HMatrix transform = entity.getEntityTransform().getCompleteTransform(null);
        switch (snapMode) {
            case 2:
                traceOptions.setSnapOption(SnapTool.SNAP_ARC_CENTER);
                VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getEntityInfo();
                point = edgeInfo.getArcInfo().getCenter(null);
                point = transform.transform(point, point);
                break;
            case 1:
                traceOptions.setSnapOption(SnapTool.SNAP_MID_EDGE);
                edgeInfo = (VueEdgeInfo) entity.getEntityInfo();
                point = edgeInfo.getMiddlePoint(null);
                point = transform.transform(point, point);
                break;

            default:
                // Any other mode stores the extra hit data that traceOptions kept for the entity.
                point = traceOptions.getHitExtra(entity, null);
        }
        
        traceOptions.setHitPoint(entity, point);
        notifySelection(traceOptions, null);
    }
    
    /**
     * Splits the dialog resource string into name, icon and description, in that order;
     * initPopupMenu uses only the name.
     */
    protected Object[] loadMenuItemResources(String dialogName) {
        StringBuffer buffer = Resources.loadDialogStringBuffer(dialogName);
        String name = Resources.nextPart(buffer);
        CIcon icon = IconCache.loadIcon(Resources.nextPart(buffer));
        String description = Resources.nextPart(buffer);
        return new Object[] { name, icon, description };
    }

    /**
     * Must be called after setSnapOptions, which always turns edge options off.
     */
    public void enableEdgeOptions(boolean enable) {
        this.edgeOptionsEnabled = enable;
    }

    public boolean isEdgeOptionsEnabled() {
        return edgeOptionsEnabled;
    }

    private String loadDialogString(String key) {
        return loadStringFromBundle(key, key, "VueDialog");
    }

    private String loadLocalizedString(String key, String defaultValue) {
        return loadStringFromBundle(key, defaultValue, "VueDialog");
    }

    private String loadStringFromBundle(String key, String defaultValue, String bundleName) {
        // Returns the default when the bundle has no string for the key; loadDialogString uses the
        // key itself as that default.
        String result = Resources.loadString(key, bundleName);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * An arc counts as elliptical when its major and minor axis lengths differ by more than 1e-9;
     * equal lengths, which describe a circle, and null give false.
     */
    private boolean isEllipticalArc(VueArcInfo arcInfo) {
        if (arcInfo == null) {
            return false;
        }
        double delta = Math.abs(arcInfo.getMajorAxis(null).norm() - arcInfo.getMinorAxis(null).norm());
        return delta > 1.0E-9;
    }

    /**
     * Package-private static accessors expose this tool's private state and helpers to other
     * classes in the package without widening the members' own visibility.
     */
    static String getDialogStringOf(SnapTool tool, String key) {
        return tool.loadDialogString(key);
    }

    /**
     * Returns the raw snap option, so SNAP_AUTO is reported as it is, not as the option chosen for
     * a given edge.
     */
    static int getSnapOptionOf(SnapTool tool) {
        return tool.snapMode;
    }

    static RayTraceOptionsImpl getRayTraceOptionsOf(SnapTool tool) {
        return tool.traceOptions;
    }

    static boolean isEllipticalArcOf(SnapTool tool, VueArcInfo arcInfo) {
        return tool.isEllipticalArc(arcInfo);
    }

    static boolean isSnapMarkerEnabledOf(SnapTool tool) {
        return tool.drawSnapMarker;
    }

    static Vue3DController get3DControllerOf(SnapTool tool) {
        return tool.getVue3DController();
    }

    static double convertUnitsOf(SnapTool tool, double initialValue, int fromUnits) {
        return tool.convertToModelUnit(initialValue, fromUnits);
    }

    static int getDigitsNumberOf(SnapTool tool) {
        return tool.getDigitsNumber();
    }

    static String formatDistanceOf(SnapTool tool, double distance, int unit) {
        return tool.formatDistance(distance, unit);
    }
}
