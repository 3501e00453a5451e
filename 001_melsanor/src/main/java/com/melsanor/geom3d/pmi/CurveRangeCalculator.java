/*
 * Computes bounding ranges over a walk of drawing primitives and records which kinds of span the
 * walk met. The inherited walker sends each primitive to a visit method. Most visit methods record
 * span flags and pass control points, or box corners for text, to addPoint. Points met outside
 * SinglePoint groups go into the start range and points met inside a group go into the end range;
 * each group visit switches phase and restores it afterwards. After the walk, callers read
 * isComplete, the span flags and the unionWith methods.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.MeshGeometry;

import java.util.Enumeration;

public class CurveRangeCalculator extends CurveWalker {
   /**
    * Only ever set to true: by weighted points, polylines, outline-allowing groups, or by
    * isComplete finding an empty end range.
    */
   private boolean complete;
   private final int depth;
   private PAN_CtlRange startRange = null;
   private PAN_CtlRange endRange = null;
   private final boolean includeAll;
   /**
    * Fixed at construction. Outside groups, points accumulate only when no initial range was
    * given, so a supplied start range is never extended.
    */
   private final boolean noStartRange;
   /**
    * Selects both the accumulation rule and which field a newly created range is stored in.
    */
   private boolean inEndPhase;
   private PAN_CtlRange currentRange;
   private boolean hasStartSpan = false;
   private boolean hasMiddleSpan = false;
   private boolean hasEndSpan = false;
   /**
    * Reused target for each transformed text corner, so addPoint receives this same object every
    * time.
    */
   final PAN_CtlPoint scratchPoint = new PAN_CtlPoint();

   protected CurveRangeCalculator(Enumeration primitives, MeshGeometry geometry, boolean flag, int depth, PAN_CtlRange initialRange, boolean includeAll) {
      super(primitives, geometry, flag, null, 4);
      this.complete = false;
      this.depth = depth;
      this.inEndPhase = false;
      this.includeAll = includeAll;
      if (initialRange == null) {
         this.noStartRange = true;
      } else {
         this.startRange = initialRange;
         this.noStartRange = false;
      }

      this.currentRange = this.startRange;
   }

   /**
    * Range gathering works at unit scale and ignores tolerance changes.
    */
   protected double getScale() {
      return 1.0D;
   }

   protected void adjustTolerance(double tolerance) {
   }

   public void visit(LineSegment primitive) {
      this.visitSegment(primitive);
   }

   public void visit(ArcPrimitive primitive) {
      this.visitSegment(primitive);
   }

   public void visit(SplineCurve primitive) {
      this.visitSegment(primitive);
   }

   public void visit(PolylineCurve primitive) {
      this.visitSegment(primitive);
   }

   /**
    * Text contributes its box corners, moved by its placement when it has one, instead of control
    * points.
    */
   public void visit(TextPrimitive primitive) {
      this.updateSpanFlags(primitive);
      this.addTransformedPoints(primitive);
   }

   /**
    * A weighted point, like a polyline below, adds its points and also marks the walk complete.
    */
   public void visit(WeightedPoint primitive) {
      this.visitSegment(primitive);
      this.complete = true;
   }

   public void visit(Polyline primitive) {
      this.visitSegment(primitive);
      this.complete = true;
   }

   public void visit(SinglePoint group) {
      // The state saved here is put back in the finally block, so a nested or failing group leaves
      // the outer phase, range and settings as they were.
      boolean wasInEndPhase = this.inEndPhase;
      PAN_CtlRange savedRange = this.currentRange;
      RenderSettings savedSettings = this.currentSettings();
      // points collected inside a group go to the end range
      this.inEndPhase = true;
      this.currentRange = this.endRange;

      try {
         if (group.getValue() > 0) {
            RenderSettings settings;
            // A group nested inside another group, with no settings of its own, inherits the
            // enclosing settings; otherwise new settings are built at the configured depth.
            if (wasInEndPhase && savedSettings != null && this.findSettings(group) == null) {
               settings = savedSettings;
            } else {
               settings = this.createSettings(group, this.depth, null);
            }

            this.applySettings(settings);
            // An outline-allowing group marks the walk complete; a shaded or outline group also
            // adds its own control point before its contents are walked.
            if (settings.allowsOutline()) {
               this.complete = true;
            }

            if (settings.isShaded() || settings.allowsOutline()) {
               PAN_CtlPoint controlPoint = group.getControlPoint();
               if (controlPoint != null) {
                  this.addPoint(controlPoint);
               }
            }

            this.walkInstance(group);
         }
      } finally {
         this.applySettings(savedSettings);
         this.currentRange = savedRange;
         this.inEndPhase = wasInEndPhase;
      }

   }

   public void visit(ConePrimitive primitive) {
      this.visitSegment(primitive);
   }

   public void visit(TorusPrimitive primitive) {
      this.visitSegment(primitive);
   }

   public void visit(PolygonPrimitive primitive) {
      this.visitSegment(primitive);
   }

   public void visit(ReferencePrimitive primitive) {
      this.visitSegment(primitive);
   }

   /**
    * Point curves contribute neither points nor span flags.
    */
   public void visit(PointCurve primitive) {
   }

   private void visitSegment(Primitive primitive) {
      this.updateSpanFlags(primitive);
      this.addControlPoints(primitive);
   }

   /**
    * Reads up to getPointCount entries but never past the array end, and skips null slots, since a
    * point array may be longer than its count.
    */
   private void addControlPoints(Primitive primitive) {
      int pointCount = primitive.getPointCount();
      if (primitive.getPointCount() > 0) {
         if (this.shouldAccumulate()) {
            PAN_CtlPoint[] points = primitive.getPoints();

            for(int index = 0; index < pointCount && index < points.length; ++index) {
               if (points[index] != null) {
                  this.addPoint(points[index]);
               }
            }
         }

      }
   }

   private void addTransformedPoints(TextPrimitive primitive) {
      if (this.shouldAccumulate()) {
         PAN_CtlPoint[] points = primitive.getBoxPoints();
         HMatrix placement = primitive.getPlacement();
         int index;
         if (placement != null) {
            for(index = 0; index < points.length; ++index) {
               placement.transform(points[index], this.scratchPoint);
               this.addPoint(this.scratchPoint);
            }
         } else {
            for(index = 0; index < points.length; ++index) {
               this.addPoint(points[index]);
            }
         }

      }
   }

   /**
    * The first point of a phase creates the range and stores it as endRange or startRange; later
    * points widen it. Because currentRange is reloaded from endRange on each group entry, sibling
    * groups feed one shared end range.
    */
   private void addPoint(PAN_CtlPoint point) {
      if (this.currentRange == null) {
         this.currentRange = new PAN_CtlRange(point, point);
         if (this.inEndPhase) {
            this.endRange = this.currentRange;
         } else {
            this.startRange = this.currentRange;
         }
      } else {
         this.currentRange.add(point);
      }

   }

   /**
    * Inside a group, points count when includeAll is set or the current settings allow both
    * shading and fill; outside a group, only when no initial range was given.
    */
   private boolean shouldAccumulate() {
      if (this.inEndPhase) {
         if (this.includeAll) {
            return true;
         } else {
            RenderSettings settings = this.currentSettings();
            return settings.allowsShading() && settings.allowsFill();
         }
      } else {
         return this.noStartRange;
      }
   }

   public final boolean isComplete() {
      // An end range that exists but holds nothing also counts as complete.
      if (this.endRange != null && this.endRange.isEmpty()) {
         this.complete = true;
      }

      return this.complete;
   }

   /**
    * Returns null when there is no start range. A null argument yields a new range built from the
    * start range; otherwise the argument is set from the start range and returned.
    */
   public final PAN_CtlRange unionWithStart(PAN_CtlRange range) {
      return this.mergeRanges(this.startRange, range);
   }

   public final PAN_CtlRange unionWithEnd(PAN_CtlRange range) {
      // The start-range result is then widened by the end range. With no end range it is returned
      // as is; with no start range, a new range built from the end range is returned.
      PAN_CtlRange merged = this.mergeRanges(this.startRange, range);
      return this.mergeRangesInto(this.endRange, merged);
   }

   private PAN_CtlRange mergeRanges(PAN_CtlRange source, PAN_CtlRange target) {
      if (source == null) {
         return null;
      } else if (target == null) {
         return new PAN_CtlRange(source);
      } else {
         target.setRange(source);
         return target;
      }
   }

   private PAN_CtlRange mergeRangesInto(PAN_CtlRange source, PAN_CtlRange target) {
      if (source == null) {
         return target;
      } else if (target == null) {
         return new PAN_CtlRange(source);
      } else {
         target.add(source);
         return target;
      }
   }

   public final boolean isStartSpanned() {
      return this.hasStartSpan;
   }

   public final boolean isMiddleSpanned() {
      return this.hasMiddleSpan;
   }

   public final boolean isEndSpanned() {
      return this.hasEndSpan;
   }

   /**
    * Classifies by the current settings: a curved primitive that is neither shaded nor
    * outline-allowed is a start span, any shaded primitive is an end span, and everything else is
    * a middle span. Example: a straight line with outline allowed and no shading sets only
    * hasMiddleSpan.
    */
   private void updateSpanFlags(Primitive primitive) {
      RenderSettings settings = this.currentSettings();
      boolean startSpan = primitive.isCurved() && !settings.isShaded() && !settings.allowsOutline();
      boolean endSpan = settings.isShaded();
      boolean middleSpan = !startSpan && !endSpan;
      if (startSpan) {
         this.hasStartSpan = true;
      }

      if (endSpan) {
         this.hasEndSpan = true;
      }

      if (middleSpan) {
         this.hasMiddleSpan = true;
      }

   }
}
