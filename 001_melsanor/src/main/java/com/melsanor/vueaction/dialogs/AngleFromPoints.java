package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;

/**
 * The angle defined by three points: the angle at the second point (the vertex) between the rays
 * to the first and the third point, in radians from 0 to PI.
 */
class AngleFromPoints {

   /**
    * Needs at least three points, and index 1 is the vertex. Fewer points make getAngle throw
    * ArrayIndexOutOfBoundsException.
    */
   private final PAN_CtlPoint[] points;

   AngleFromPoints(PAN_CtlPoint[] points) {
      this.points = points;
   }

   /**
    * @return the angle in radians; 0 when a ray has no length
    */
   double getAngle() {
      double ax = points[0].x - points[1].x;
      double ay = points[0].y - points[1].y;
      double bx = points[2].x - points[1].x;
      double by = points[2].y - points[1].y;
      if (((ax == 0.0d) && (ay == 0.0d)) || ((bx == 0.0d) && (by == 0.0d)))
         return 0.0d;
      // The cross product gives the sine part and the dot product the cosine part. atan2 returns
      // -PI..PI, and abs folds the result into 0..PI. Example: (1,0), (0,0), (0,1) gives atan2(1,
      // 0) = PI/2.
      return Math.abs(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
   }
}
