package com.melsanor.geom3d.nurbs;

/**
 * Scratch storage reused by the evaluations of a NURBS curve: basis function values and their
 * derivatives, sized on demand for the curve's order.
 */
public class NurbsCache {

    double[] basis = new double[0];
    double[] derivs = new double[0];
    double[] left = new double[0];
    double[] right = new double[0];

    public NurbsCache() {
    }

    void ensure(int order) {
        // The arrays only grow: a higher order reallocates all four, a lower order reuses them.
        if (basis.length < order) {
            basis = new double[order];
            derivs = new double[order];
            left = new double[order];
            right = new double[order];
        }
    }
}
