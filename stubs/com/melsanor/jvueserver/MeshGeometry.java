// Stand-in for the document server: what the server computes from the triangles of a served mesh
// body (MeshDocument): its area, volume, centre of gravity and inertia tensor, and the two closest
// points of two bodies (zero apart where they touch or their surfaces cross).
package com.melsanor.jvueserver;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.MeshEntity;

final class MeshGeometry {

    private MeshGeometry() {
    }

    /** The triangles of a mesh as the client's reader holds them, nine coordinates each. */
    static double[][] triangles(MeshEntity mesh) {
        // The reader counts its triangles as "vertex count"; faces are numbered from 1.
        double[][] triangles = new double[mesh.getVertexCount()][];
        PAN_CtlPoint[] p = new PAN_CtlPoint[3];
        for (int f = 1; f <= triangles.length; f++) {
            mesh.getFacePoints(f, p, null);
            triangles[f - 1] = new double[] {p[0].x, p[0].y, p[0].z, p[1].x, p[1].y, p[1].z, p[2].x, p[2].y, p[2].z};
        }
        return triangles;
    }

    /**
     * Area, volume, centre of gravity (3) and the inertia tensor about the origin (xx, xy, xz, yy, yz, zz)
     * of a closed, outward-facing triangle mesh of unit density: the sum of the signed tetrahedra
     * that each triangle makes with the origin.
     */
    static double[] massProperties(double[][] triangles) {
        double area = 0, volume = 0;
        double[] first = new double[3];
        double[][] second = new double[3][3];
        for (double[] t : triangles) {
            double[] a = vertex(t, 0), b = vertex(t, 1), c = vertex(t, 2);
            area += Math.sqrt(dot(cross(sub(b, a), sub(c, a)), cross(sub(b, a), sub(c, a)))) / 2;
            double v = dot(a, cross(b, c)) / 6;
            volume += v;
            for (int i = 0; i < 3; i++) {
                double si = a[i] + b[i] + c[i];
                first[i] += v * si / 4;
                for (int j = 0; j < 3; j++) {
                    double sj = a[j] + b[j] + c[j];
                    second[i][j] += v / 20 * (a[i] * a[j] + b[i] * b[j] + c[i] * c[j] + si * sj);
                }
            }
        }
        double[] g = new double[3];
        for (int i = 0; i < 3; i++) g[i] = volume == 0 ? 0 : first[i] / volume;
        // about the origin, products as the integrals of x y: the client moves it to the centre of gravity
        double[][] m = second;
        return new double[] {area, volume, g[0], g[1], g[2],
            m[1][1] + m[2][2], m[0][1], m[0][2], m[0][0] + m[2][2], m[1][2], m[0][0] + m[1][1]};
    }

    /**
     * The two closest points of two triangle sets: {distance, x1, y1, z1, x2, y2, z2}; the
     * distance is zero where the sets touch or cross.
     */
    static double[] closestPoints(double[][] first, double[][] second) {
        double[] best = {Double.POSITIVE_INFINITY, 0, 0, 0, 0, 0, 0};
        double[] p = new double[3], q = new double[3];
        for (double[] s : first) {
            for (double[] t : second) {
                if (boxGap(s, t) >= best[0]) continue;
                double d = closest(s, t, p, q);
                if (d < best[0]) {
                    best = new double[] {d, p[0], p[1], p[2], q[0], q[1], q[2]};
                    if (d == 0) return best;
                }
            }
        }
        return best;
    }

    /** The closest points p of s and q of t, and their distance. */
    private static double closest(double[] s, double[] t, double[] p, double[] q) {
        for (int e = 0; e < 3; e++) {
            if (segmentHits(vertex(s, e), vertex(s, (e + 1) % 3), t, p)
                    || segmentHits(vertex(t, e), vertex(t, (e + 1) % 3), s, p)) {
                System.arraycopy(p, 0, q, 0, 3);
                return 0;
            }
        }
        double best = Double.POSITIVE_INFINITY;
        double[] c1 = new double[3], c2 = new double[3];
        for (int k = 0; k < 3; k++) {
            double[] v = vertex(s, k);
            closestOnTriangle(v, t, c2);
            best = keep(best, v, c2, p, q);
            v = vertex(t, k);
            closestOnTriangle(v, s, c1);
            best = keep(best, c1, v, p, q);
            for (int l = 0; l < 3; l++) {
                closestOnSegments(vertex(s, k), vertex(s, (k + 1) % 3), vertex(t, l), vertex(t, (l + 1) % 3), c1, c2);
                best = keep(best, c1, c2, p, q);
            }
        }
        return best;
    }

    private static double keep(double best, double[] a, double[] b, double[] p, double[] q) {
        double[] d = sub(a, b);
        double dist = Math.sqrt(dot(d, d));
        if (dist < best) {
            System.arraycopy(a, 0, p, 0, 3);
            System.arraycopy(b, 0, q, 0, 3);
            return dist;
        }
        return best;
    }

    /** Whether the segment from a to b crosses triangle t; the crossing goes into hit. */
    private static boolean segmentHits(double[] a, double[] b, double[] t, double[] hit) {
        double[] dir = sub(b, a), t0 = vertex(t, 0);
        double[] e1 = sub(vertex(t, 1), t0), e2 = sub(vertex(t, 2), t0);
        double[] h = cross(dir, e2);
        double det = dot(e1, h);
        if (Math.abs(det) < 1e-12) return false; // parallel: a touch is found by the distances
        double[] s = sub(a, t0);
        double u = dot(s, h) / det;
        if (u < 0 || u > 1) return false;
        double[] q = cross(s, e1);
        double w = dot(dir, q) / det;
        if (w < 0 || u + w > 1) return false;
        double r = dot(e2, q) / det;
        if (r < 0 || r > 1) return false;
        for (int i = 0; i < 3; i++) hit[i] = a[i] + r * dir[i];
        return true;
    }

    /** The point of triangle t closest to p, by the Voronoi regions of its corners and edges. */
    private static void closestOnTriangle(double[] p, double[] t, double[] out) {
        double[] a = vertex(t, 0), b = vertex(t, 1), c = vertex(t, 2);
        double[] ab = sub(b, a), ac = sub(c, a), ap = sub(p, a);
        double d1 = dot(ab, ap), d2 = dot(ac, ap);
        if (d1 <= 0 && d2 <= 0) { set(out, a, ab, 0, ac, 0); return; }
        double[] bp = sub(p, b);
        double d3 = dot(ab, bp), d4 = dot(ac, bp);
        if (d3 >= 0 && d4 <= d3) { set(out, a, ab, 1, ac, 0); return; }
        double vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) { set(out, a, ab, d1 / (d1 - d3), ac, 0); return; }
        double[] cp = sub(p, c);
        double d5 = dot(ab, cp), d6 = dot(ac, cp);
        if (d6 >= 0 && d5 <= d6) { set(out, a, ab, 0, ac, 1); return; }
        double vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) { set(out, a, ab, 0, ac, d2 / (d2 - d6)); return; }
        double va = d3 * d6 - d5 * d4;
        if (va <= 0 && d4 - d3 >= 0 && d5 - d6 >= 0) {
            double w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            set(out, a, ab, 1 - w, ac, w);
            return;
        }
        double sum = va + vb + vc;
        set(out, a, ab, vb / sum, ac, vc / sum);
    }

    /** The closest points c1 of segment p1-q1 and c2 of segment p2-q2. */
    private static void closestOnSegments(double[] p1, double[] q1, double[] p2, double[] q2, double[] c1, double[] c2) {
        double[] d1 = sub(q1, p1), d2 = sub(q2, p2), r = sub(p1, p2);
        double a = dot(d1, d1), e = dot(d2, d2), f = dot(d2, r);
        double s, t;
        if (a <= 1e-24 && e <= 1e-24) {
            s = t = 0;
        } else if (a <= 1e-24) {
            s = 0;
            t = clamp(f / e);
        } else {
            double c = dot(d1, r);
            if (e <= 1e-24) {
                t = 0;
                s = clamp(-c / a);
            } else {
                double b = dot(d1, d2), denom = a * e - b * b;
                s = denom != 0 ? clamp((b * f - c * e) / denom) : 0;
                t = (b * s + f) / e;
                if (t < 0) {
                    t = 0;
                    s = clamp(-c / a);
                } else if (t > 1) {
                    t = 1;
                    s = clamp((b - c) / a);
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            c1[i] = p1[i] + d1[i] * s;
            c2[i] = p2[i] + d2[i] * t;
        }
    }

    /** The gap between the bounding boxes of two triangles: no closer than this. */
    private static double boxGap(double[] s, double[] t) {
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            double gap = Math.max(Math.min(Math.min(t[i], t[i + 3]), t[i + 6]) - Math.max(Math.max(s[i], s[i + 3]), s[i + 6]),
                    Math.min(Math.min(s[i], s[i + 3]), s[i + 6]) - Math.max(Math.max(t[i], t[i + 3]), t[i + 6]));
            if (gap > 0) sum += gap * gap;
        }
        return Math.sqrt(sum);
    }

    private static void set(double[] out, double[] a, double[] u, double su, double[] w, double sw) {
        for (int i = 0; i < 3; i++) out[i] = a[i] + su * u[i] + sw * w[i];
    }

    private static double clamp(double x) {
        return x < 0 ? 0 : x > 1 ? 1 : x;
    }

    private static double[] vertex(double[] t, int k) {
        return new double[] {t[3 * k], t[3 * k + 1], t[3 * k + 2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
