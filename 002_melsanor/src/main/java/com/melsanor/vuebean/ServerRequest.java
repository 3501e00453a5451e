/*
 * Accessors for an entity and its geometry, plus a resolution and priority that callers may read
 * and change.
 */
package com.melsanor.vuebean;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvuemesh.EntityGeometry;

public interface ServerRequest
{
	VueEntity getEntity(); 
	EntityGeometry getEntityGeometry();
	double getResolution();
	double getPriority();
	void setResolution(double resolution);
	void setPriority(double priority);
}
