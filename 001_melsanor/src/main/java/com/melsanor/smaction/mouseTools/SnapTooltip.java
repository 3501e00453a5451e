/*
 * Shows a hover tooltip for a snap tool that describes the entity under the mouse. show() is
 * called on every hover and records the entity and two points. It then either displays at once or
 * restarts a one-shot show timer, whose ShowTooltipListener calls showTooltip. showTooltip places
 * a lazily created message window next to the hover point and fills it with text built from the
 * entity type, its shape and the snap tool's options. Coordinates in the text are converted into
 * the active coordinate system and display unit. Each display restarts a one-shot hide timer,
 * whose HideTooltipListener calls hide(); dispose() stops both timers and releases the window.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SMessageWindow;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Point;

class SnapTooltip {
  /** The snap tool this tooltip belongs to */
  private final SnapTool snapTool;

  /**
   * One-shot timer (showDelay) restarted by show(); when it fires, the tooltip is displayed.
   */
  CTimer showTimer;
  /**
   * One-shot timer (hideDelay) restarted each time a tip is displayed or hovered again while
   * visible; when it fires, hide() runs.
   */
  CTimer hideTimer;
  /**
   * Created on the first showTooltip and reused after that; stays null if creation fails, in which
   * case no tip is ever displayed.
   */
  SMessageWindow tooltipWindow;
  /**
   * Compared by identity in show() to tell a new entity from the same one; hide() does not clear
   * it, so hovering the same entity after a hide takes the same-entity branch.
   */
  VueEntity hoveredEntity;

  /**
   * Position in client-area pixels; the window is placed 5 pixels right of and below it.
   */
  PAN_CtlPoint hoverPoint;

  /**
   * Point whose coordinates appear in the tip text; it can differ from the hover position.
   */
  PAN_CtlPoint tipPoint;

  /**
   * Constructs a tool tip for this snap tool.
   */
  public SnapTooltip(SnapTool posTool, int showDelay, int hideDelay) {
      this.snapTool = posTool;
      showTimer = null;
      hideTimer = null;
      tooltipWindow = null;
      hoveredEntity = null;
      hoverPoint = null;
      tipPoint = null;
      // create show timer
      showTimer = GUIFactory.createTimer(showDelay, new ShowTooltipListener(this));
      // Without this the timers would fire repeatedly; restart() re-arms the single shot.
      showTimer.setRepeats(false);
      // create hide timer
      hideTimer = GUIFactory.createTimer(hideDelay, new HideTooltipListener(this));
      hideTimer.setRepeats(false);
  }

  /**
   * Call this method each time the mouse is hovered over a new point.
   */
  public void show(VueEntity hoveredEntity, PAN_CtlPoint hoverPoint, PAN_CtlPoint tipPoint, boolean show) {
      // A missing entity or hover point hides the tip but keeps the previous entity stored.
      if ((hoveredEntity == null) || (hoverPoint == null)) {
          hide();
      } else if (this.hoveredEntity != hoveredEntity) {
          // hovering over a new entity
          this.hoveredEntity = hoveredEntity;
          this.hoverPoint = hoverPoint;
          this.tipPoint = tipPoint;
          // hide possibly displayed window
          hide();
          // Passing true skips the show delay for a new entity.
          if (show) {
              // show tooltip now.
              showTooltip();
          } else {
              // Restarting pushes the display to showDelay ms after the latest hover.
              showTimer.restart();
          }
      } else {
          // hovering over the same entity, simply set the hover point
          if (tooltipWindow != null && tooltipWindow.isVisible()) {
              // While the tip is visible, the window stays put (hoverPoint is not updated) and
              // only its hide deadline is extended.
              hideTimer.restart();
          } else {
              // Not visible yet: move the future position and wait the full show delay again.
              this.hoverPoint = hoverPoint;
              showTimer.restart();
          }
          this.tipPoint = tipPoint;
      }
  }

  /**
   * Hides possibly displayed tooltip and stops any pending actions.
   */
  public void hide() {
      // Both timers are stopped so that a pending show cannot reopen the tip just hidden.
      showTimer.stop();
      hideTimer.stop();
      if (tooltipWindow != null && tooltipWindow.isVisible()) {
          tooltipWindow.setVisible(false);
      }
  }

  /**
   * Hides any tip for a given entity.
   */
  public void hideForEntity(VueEntity entity) {
      // Identity comparison: only the exact entity that is currently hovered drops the tip.
      if (hoveredEntity == entity)
          hide();
  }

  /**
   * Shows a delayed tooltip.
   */
  static void showDelayed(SnapTooltip tip) {
      // Static entry point used by ShowTooltipListener when the show timer fires.
      tip.showTooltip();
  }

  /**
   * Indeed shows the tool tip.
   */
  private void showTooltip() {
      // The window is anchored to the client area of the snap tool frame's active bean.
      Component area = snapTool.getFrame().getActiveBean().getClientArea();
      // An existing window is hidden before its text and position change.
      if (tooltipWindow != null) {
          // clear up previous tip
          tooltipWindow.setVisible(false);
      } else {
          try {
              tooltipWindow = new SMessageWindow(area);
          } catch (Throwable e1) {
              // A failure is logged at debug level 20 and leaves the window null, so this call
              // shows nothing.
              Messages.debugMsg(20, "Unable to create tool tip", e1);
          }
      }
      if (tooltipWindow != null) {
          // set the window's position in screen coordinates
          Point p = area.getLocationOnScreen();
          // Offset example: client area at screen (100,200) and hover point (40,50) put the window
          // at (145,255).
          final int opt = 5;
          // add location of the client area, the offset and show the tip
          p.x = (int) (p.x + (this.hoverPoint.x + opt));
          p.y = (int) (p.y + (this.hoverPoint.y + opt));
          // build the tip text
          String tipString = describeEntity(hoveredEntity, tipPoint);
          // Entities that are not a face, edge or vertex yield null, so no tip appears and no hide
          // timer starts.
          if (tipString != null) {
              tooltipWindow.setText(tipString);
              tooltipWindow.setLocation(p);
              tooltipWindow.setVisible(true);
              hideTimer.restart();
          }
      }
  }

  /**
   * Produces a string describing the picked entity.
   */
  private String describeEntity(VueEntity entity, PAN_CtlPoint tipPoint) {
      // Dispatch on entity type; a null entity or any other type returns null.
      if (entity != null) {
          int type = entity.getType();
          switch(type) {
              case VueEntity.TYPE_FACE:
                  return describeFace(entity, tipPoint);
              case VueEntity.TYPE_EDGE:
                  return describeEdge(entity, tipPoint);
              case VueEntity.TYPE_VERTEX:
                  return describeVertex(entity, tipPoint);
          }
      }
      return null;
  }

  /**
   * Describes the edge entity.
   */
  private String describeEdge(VueEntity entity, PAN_CtlPoint tipPoint) {
      // The plain edge label is the fallback, returned as is when the edge has no info.
      String description = SnapTool.getDialogStringOf(snapTool, "EDGE");
      VueEdgeInfo edge = (VueEdgeInfo) entity.getEntityInfo();
      if (edge == null) {
          return description;
      }
      int shape = edge.getShape();

      // Snap option 5 gets detailed text; for every other option only the shape label is appended.
      switch(SnapTool.getSnapOptionOf(snapTool)) {
          case 5:
              switch (shape) {
                  case 3:
                      // With tangent computation on, an arc (shape 3) is labeled elliptic or
                      // circular in parentheses after the edge label.
                      if (SnapTool.getRayTraceOptionsOf(snapTool).getComputeTangent()) {
                          description += "(" + SnapTool.getDialogStringOf(snapTool, (SnapTool.isEllipticalArcOf(snapTool, edge.getArcInfo()) ? "ELIIPTIC_ARC" : "CIRCULAR_ARC")) + ")";
                      } else {
                        // Without tangents, the tip shows the arc centre at tipPoint; with edge
                        // options enabled, the edge midpoint is shown above it.
                        if (!this.snapTool.isEdgeOptionsEnabled()) {
                          description = SnapTool.getDialogStringOf(snapTool, "ARC_CENTER") + formatPoint(tipPoint);
                        } else {
                          // here middle point is taken from entity info
                          PAN_CtlPoint edgeMxMidPoint = ((VueEdgeInfo) entity.getEntityInfo()).getMiddlePoint(null);
                          // The midpoint from the edge info is transformed in place by the
                          // entity's complete transform before it is formatted.
                          edgeMxMidPoint = entity.getEntityTransform().getCompleteTransform(null).transform(edgeMxMidPoint, edgeMxMidPoint);
                          description = SnapTool.getDialogStringOf(snapTool, "MID_EDGE") + formatPoint(edgeMxMidPoint) + "\n" + SnapTool.getDialogStringOf(snapTool, "ARC_CENTER") + formatPoint(tipPoint);
                        }
                      }
                      break;
                  case 2:
                      if (SnapTool.getRayTraceOptionsOf(snapTool).getComputeTangent()) {
                          description += "(" + SnapTool.getDialogStringOf(snapTool, "LINE") + ")";
                      } else {
                          // A line edge (shape 2) without tangents shows the mid-edge label with
                          // tipPoint's coordinates.
                          description = SnapTool.getDialogStringOf(snapTool, "MID_EDGE") + formatPoint(tipPoint);
                      }
                      break;
                  default:
                      break;
              }
              break;
          default:
              switch (shape) {
                  case 3:
                      description += "(" + SnapTool.getDialogStringOf(snapTool, (SnapTool.isEllipticalArcOf(snapTool, edge.getArcInfo()) ? "ELIIPTIC_ARC" : "CIRCULAR_ARC")) + ")";
                      break;
                  case 2:
                      description += "(" + SnapTool.getDialogStringOf(snapTool, "LINE") + ")";
                      break;
                  default:
                      break;
              }
      }
      return description;
  }

  /**
   * Describes the face entity.
   */
  private String describeFace(VueEntity entity, PAN_CtlPoint p) {
      // With the snap marker on, the text is the point-on-face label plus coordinates; otherwise
      // the face label gets its surface kind.
      String description = SnapTool.getDialogStringOf(snapTool, "FACE");
      if (SnapTool.isSnapMarkerEnabledOf(snapTool)) {
          description = SnapTool.getDialogStringOf(snapTool, "POINT_ON_FACE") + formatPoint(p);
      } else {
          VueFaceInfo face = (VueFaceInfo) entity.getEntityInfo();
          if (face == null) {
              return description;
          }
          int shape = face.getShape();
          // Shape codes 4 to 8 map to sphere, cylinder, cone, torus and plane labels; other codes
          // keep the bare face label.
          switch (shape) {
              case 8:
                  description += "(" + SnapTool.getDialogStringOf(snapTool, "SHAPE_PLANE") + ")";
                  break;
              case 6:
                  description += "(" + SnapTool.getDialogStringOf(snapTool, "SHAPE_CONE") + ")";
                  break;
              case 5:
                  description += "(" + SnapTool.getDialogStringOf(snapTool, "SHAPE_CYLINDER") + ")";
                  break;
              case 4:
                  description += "(" + SnapTool.getDialogStringOf(snapTool, "SHAPE_SPHERE") + ")";
                  break;
              case 7:
                  description += "(" + SnapTool.getDialogStringOf(snapTool, "SHAPE_TORUS") + ")";
                  break;
              default:
                  break;
          }
      }
      return description;
  }

  /**
   * Describes the vertex entity.
   */
  private String describeVertex(VueEntity entity, PAN_CtlPoint p) {
      // Vertex label followed by the formatted coordinates of p.
      return SnapTool.getDialogStringOf(snapTool, "VERTEX") + formatPoint(p);
  }

  /**
   * Returns a string representation of the coordinates.
   */
  private String formatPoint(PAN_CtlPoint p) {
      // A null point formats as an empty string, so labels still concatenate.
      if (p == null) {
          return "";
      }
      // If a coordinate system is active, p is re-expressed in it; otherwise the raw coordinates
      // are used.
      CoordinateSystem system = SnapTool.get3DControllerOf(this.snapTool).getCoordinateSystem().getActiveSystem();
      if (system != null) {
          p = CoordinateSystem.getCoordinate(p, null, null, system);
      }
      double x = p.getX();
      double y = p.getY();
      double z = p.getZ();
      int unit = snapTool.getCurrentUnit();
      // A current unit of 65535 is replaced by the default file unit before conversion.
      if (unit == 65535) {
          unit = snapTool.getDefaultFileUnit();
      }
      double x_displayed = SnapTool.convertUnitsOf(snapTool, x, unit);
      double y_displayed = SnapTool.convertUnitsOf(snapTool, y, unit);
      double z_displayed = SnapTool.convertUnitsOf(snapTool, z, unit);
      // After unit conversion, magnitudes below 0.0001 are snapped to zero; for example -3e-7 is
      // displayed as 0.0.
      if (Math.abs(x_displayed) < 0.0001) {
          x_displayed = 0.0;
      }
      if (Math.abs(y_displayed) < 0.0001) {
          y_displayed = 0.0;
      }
      if (Math.abs(z_displayed) < 0.0001) {
          z_displayed = 0.0;
      }
      // All three coordinates use the same digit count and are joined as "(x, y, z)".
      int digitsNumber = SnapTool.getDigitsNumberOf(snapTool);
      return "(" + SnapTool.formatDistanceOf(snapTool, x_displayed, digitsNumber) + ", " + SnapTool.formatDistanceOf(snapTool, y_displayed, digitsNumber) + ", " + SnapTool.formatDistanceOf(snapTool, z_displayed, digitsNumber) + ")";
  }

  /**
   * Disposes all used gui elements. DOES NOT DISPOSE SNAP TOOL!
   */
  public void dispose() {
      // Timers are stopped before the window is disposed so a late callback cannot show it again;
      // the field keeps its reference.
      showTimer.stop();
      hideTimer.stop();
      if (tooltipWindow != null) {
          tooltipWindow.setVisible(false);
          tooltipWindow.dispose();
      }
  }
}
