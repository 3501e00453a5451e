/*
 * A Transform that maps a client point to a world point through the 3D model, writing into the
 * supplied result.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Transform;

class MaxCornerTransform implements Transform {
    private final Vue3DModel model;

    MaxCornerTransform(Vue3DModel model) {
        this.model = model;
    }

    @Override
    public PAN_CtlPoint transform(PAN_CtlPoint value, PAN_CtlPoint result) {
        return this.model.clientToWorldPoint(value, result);
    }
}
