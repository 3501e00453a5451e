package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;

import java.awt.Point;

/**
 * A snap query: the client point of the last mouse move, waiting for the snap job to look for
 * geometry near it.
 */
public class SnapQuery {

    /** The snapper that made the query. */
    private final GeometrySnapper snapper;

    /** The point in client coordinates of the VUE bean. */
    private final Point clientPoint;

    public SnapQuery(GeometrySnapper snapper, Point clientPoint) {
        this.snapper = snapper;
        this.clientPoint = clientPoint;
    }

    /**
     * @return the queried point in client coordinates
     */
    public Point getClientPoint() {
        return clientPoint;
    }

    /**
     * @return the queried point in world coordinates
     */
    public PAN_CtlPoint getOrigin() {
        // Converted through the snapper on each call, not fixed when the query was made.
        return snapper.toWorldPoint(clientPoint);
    }
}
