package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.MeshPointSource;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.util.Messages;

/**
 * Face data is read from the parent's geometry and keyed by the owner's ID.
 */
class FaceInfo extends EntityBoundingBoxTransform
implements VueFaceInfo {

	FaceInfo(SceneEntity ow) {
            super(ow);
	}

    /**
     * Returns the shape of this face, or 0 when no topology is available.
     */
    public int getShape() {
        int shape = 0;
        if (getTopology() != null)
            shape = getTopology().countLinks( getOwner().getID() );
        return shape;
    }

    /**
     * Returns the center of this face.
     *
     * @see com.melsanor.core.PAN_CtlPoint
     */
    public PAN_CtlPoint getCenter(PAN_CtlPoint pt) {
        return (getTopology() == null ? null : getTopology().fetchOffset(getOwner().getID(), pt));
    }

    /**
     * Returns the direction of this face.
     *
     * @see com.melsanor.core.PAN_CtlPoint
     */
    public PAN_CtlPoint getDirection(PAN_CtlPoint pt) {
        return (getTopology() == null ? null : getTopology().fetchDirection(getOwner().getID(), pt));
    }

    /**
     * Any exception, such as a missing parent, a non-SceneEntity parent or missing geometry, is
     * logged and becomes null. Callers therefore only test for null.
     */
    private MeshPointSource getTopology() {
        try {
            return ((SceneEntity)getOwner().getParent()). getGeometry().getGeometry();
        } catch (Exception ex) {
            Messages.error("Failed to get entity topology");
        }
        return null;
    }

}
