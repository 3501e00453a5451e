package com.melsanor.geom3d.nurbs;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A rational B-spline curve given by its control points, knot vector and optional weights; the
 * degree is the number of knots less the number of control points less one.
 */
public class NurbsCurve {

    /** Number of samples per knot span used to integrate the arc length. */
    private static final int LENGTH_SAMPLES = 16;

    private final PAN_CtlPoint[] points;
    private final double[] knots;
    private final double[] weights;
    private final int degree;

    /**
     * @param points control points
     * @param knots knot vector, non-decreasing, of length points + degree + 1
     * @param weights one weight per control point, or null for a non-rational curve
     * @exception IllegalArgumentException if the data do not describe a curve
     */
    public NurbsCurve(PAN_CtlPoint[] points, double[] knots, double[] weights) throws IllegalArgumentException {
        if (points == null || knots == null || points.length == 0)
            throw new IllegalArgumentException("no control points or knots");
        // At least one knot more than points keeps the degree from going negative; 4 points with 8
        // knots give degree 3.
        if (knots.length <= points.length)
            throw new IllegalArgumentException("too few knots: " + knots.length + " for " + points.length + " points");
        if (weights != null && weights.length != points.length)
            throw new IllegalArgumentException("weight count differs from point count");
        for (int i = 1; i < knots.length; i++) {
            if (knots[i] < knots[i - 1])
                throw new IllegalArgumentException("knots decrease at " + i);
        }
        this.points = points;
        this.knots = knots;
        this.weights = weights;
        this.degree = knots.length - points.length - 1;
        // The range runs from knots[degree] to knots[points.length]. Repeated knots can make these
        // equal, and that case is rejected.
        if (getStartParam() >= getEndParam())
            throw new IllegalArgumentException("empty parameter range");
    }

    public int getDegree() {
        return degree;
    }

    public double getStartParam() {
        return knots[degree];
    }

    public double getEndParam() {
        return knots[points.length];
    }

    /**
     * Evaluates the curve at u: the point goes to position and the unit tangent to tangent (either
     * may be null).
     */
    public PAN_CtlPoint evaluate(double u, PAN_CtlPoint position, PAN_CtlPoint tangent, NurbsCache cache) {
        if (cache == null)
            cache = new NurbsCache();
        double[] d = evaluateRaw(u, cache);
        if (position != null)
            position.setPoint(d[0], d[1], d[2]);
        if (tangent != null) {
            tangent.setPoint(d[3], d[4], d[5]);
            // A zero derivative leaves a zero tangent, rather than dividing by a zero norm.
            if (tangent.norm() > 0.0)
                tangent.normalize();
        }
        // Returns position, which is null when no position was asked for.
        return position;
    }

    /**
     * Returns the arc length of the curve over its whole parameter range.
     */
    public double computeLength(NurbsCache cache) {
        return lengthBetween(getStartParam(), getEndParam(), cache);
    }

    /**
     * Finds the point at half the given arc length from the start of the curve; writes it into
     * point and returns its parameter.
     */
    public double paramOf(PAN_CtlPoint point, NurbsCache cache, double length) {
        if (cache == null)
            cache = new NurbsCache();
        // Passing computeLength's result gives the midpoint by arc length.
        double target = length / 2.0;
        double lo = getStartParam();
        double hi = getEndParam();
        // Bisection stops after 60 halvings, or once the bracket is within 1e-12 of the range
        // end's size (at least 1). Each step integrates again from the start.
        for (int i = 0; i < 60 && hi - lo > 1e-12 * Math.max(1.0, Math.abs(hi)); i++) {
            double mid = (lo + hi) / 2.0;
            // Arc length never decreases with u, so this comparison keeps the target between lo
            // and hi.
            if (lengthBetween(getStartParam(), mid, cache) < target)
                lo = mid;
            else
                hi = mid;
        }
        double u = (lo + hi) / 2.0;
        evaluate(u, point, null, cache);
        return u;
    }

    /** Arc length between two parameters by Simpson's rule over each knot span. */
    double lengthBetween(double u0, double u1, NurbsCache cache) {
        if (cache == null)
            cache = new NurbsCache();
        double total = 0.0;
        // Each knot span is clipped to [u0, u1], and empty spans are skipped, so repeated knots
        // add nothing.
        for (int s = degree; s < points.length; s++) {
            double a = Math.max(u0, knots[s]);
            double b = Math.min(u1, knots[s + 1]);
            if (b <= a)
                continue;
            // Simpson's rule needs an even number of intervals; with 16, the weights run 1, 4, 2,
            // 4, ..., 4, 1.
            double h = (b - a) / LENGTH_SAMPLES;
            double sum = speed(a, cache) + speed(b, cache);
            for (int i = 1; i < LENGTH_SAMPLES; i++)
                sum += speed(a + i * h, cache) * ((i % 2 == 1) ? 4.0 : 2.0);
            total += sum * h / 3.0;
        }
        return total;
    }

    private double speed(double u, NurbsCache cache) {
        double[] d = evaluateRaw(u, cache);
        return Math.sqrt(d[3] * d[3] + d[4] * d[4] + d[5] * d[5]);
    }

    /** Returns {x, y, z, dx/du, dy/du, dz/du} at u (clamped to the parameter range). */
    double[] evaluateRaw(double u, NurbsCache cache) {
        int order = degree + 1;
        // The cache arrays must hold at least degree + 1 values.
        cache.ensure(order);
        // Values outside the range are clamped, so they give the end points.
        u = Math.max(getStartParam(), Math.min(getEndParam(), u));
        int span = findSpan(u);
        double[] n = cache.basis;
        double[] dn = cache.derivs;
        basisFunctions(span, u, n, dn, cache);
        // a and da hold the weighted sums in homogeneous form; index 3 is the sum of the weights.
        double[] a = new double[4];
        double[] da = new double[4];
        for (int j = 0; j < order; j++) {
            int k = span - degree + j;
            PAN_CtlPoint p = points[k];
            double w = (weights == null) ? 1.0 : weights[k];
            a[0] += n[j] * w * p.x; a[1] += n[j] * w * p.y; a[2] += n[j] * w * p.z; a[3] += n[j] * w;
            da[0] += dn[j] * w * p.x; da[1] += dn[j] * w * p.y; da[2] += dn[j] * w * p.z; da[3] += dn[j] * w;
        }
        double[] r = new double[6];
        for (int c = 0; c < 3; c++) {
            r[c] = a[c] / a[3];
            // Quotient rule: C' = (A' - C * W') / W, where W is the weight sum.
            r[c + 3] = (da[c] - r[c] * da[3]) / a[3];
        }
        return r;
    }

    private int findSpan(double u) {
        int n = points.length - 1;
        // At the end of the range, zero-length spans are stepped back over, so the last non-empty
        // span is used.
        if (u >= knots[n + 1]) {
            int s = n;
            while (s > degree && knots[s] >= knots[s + 1])
                s--;
            return s;
        }
        // Binary search that keeps knots[low] <= u < knots[high], from degree up to n + 1.
        int low = degree, high = n + 1;
        int mid = (low + high) / 2;
        while (u < knots[mid] || u >= knots[mid + 1]) {
            if (u < knots[mid])
                high = mid;
            else
                low = mid;
            mid = (low + high) / 2;
        }
        return mid;
    }

    /** Basis function values and first derivatives of the order + 1 functions non-zero at u. */
    private void basisFunctions(int span, double u, double[] n, double[] dn, NurbsCache cache) {
        int p = degree;
        double[] left = cache.left;
        double[] right = cache.right;
        // values of the degree p - 1 functions, kept for the derivative
        double[] lower = new double[p + 1];
        // Triangular recurrence, built in place in n up to degree p.
        n[0] = 1.0;
        for (int j = 1; j <= p; j++) {
            // Before the last round, n holds the p values of degree p - 1, which the derivative
            // needs.
            if (j == p)
                System.arraycopy(n, 0, lower, 0, p);
            left[j] = u - knots[span + 1 - j];
            right[j] = knots[span + j] - u;
            double saved = 0.0;
            for (int r = 0; r < j; r++) {
                double denom = right[r + 1] + left[j - r];
                // Zero-length spans from repeated knots give 0 instead of a division by zero.
                double temp = (denom == 0.0) ? 0.0 : n[r] / denom;
                n[r] = saved + right[r + 1] * temp;
                saved = left[j - r] * temp;
            }
            n[j] = saved;
        }
        // Degree 0 basis functions are constant on a span, so their derivative is 0.
        if (p == 0) {
            dn[0] = 0.0;
            return;
        }
        // N' = p * N(i, p-1) / (k[i+p] - k[i]) - p * N(i+1, p-1) / (k[i+p+1] - k[i+1]). Here
        // lower[j-1] is N(i, p-1) and lower[j] is N(i+1, p-1), and a zero denominator drops its
        // term.
        for (int j = 0; j <= p; j++) {
            int i = span - p + j;
            double d = 0.0;
            if (j > 0) {
                double den = knots[i + p] - knots[i];
                if (den != 0.0)
                    d += p * lower[j - 1] / den;
            }
            if (j < p) {
                double den = knots[i + p + 1] - knots[i + 1];
                if (den != 0.0)
                    d -= p * lower[j] / den;
            }
            dn[j] = d;
        }
    }
}
