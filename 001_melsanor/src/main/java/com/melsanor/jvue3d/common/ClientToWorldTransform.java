/*
 * Adapts a ray-trace object to the Transform interface, turning each client point into a world
 * point through that ray trace's owner model.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Transform;

class ClientToWorldTransform implements Transform {
	private final RayTraceImpl owner;
	ClientToWorldTransform(RayTraceImpl owner) {
		this.owner = owner;
	}

	public PAN_CtlPoint transform(final PAN_CtlPoint src, final PAN_CtlPoint dest) {
		return RayTraceImpl.getOwner(owner).clientToWorld(src, dest);
	}
}
