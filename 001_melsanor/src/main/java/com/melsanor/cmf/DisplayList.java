/*
 * Contract for a display list addressed by a long position, a size and entry offsets, offering
 * drawing, visibility checks, hit testing, control ranges, layer lookup, measurement, extent,
 * enumeration and nearest-point search. Those operations take a RenderState holding the current
 * rendering parameters. All of them except prepare may throw IOException or InterruptedException,
 * so callers must handle both.
 */
package com.melsanor.cmf;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.graphics2d.CGraphics2D;

import java.io.IOException;
import java.util.Enumeration;

public interface DisplayList {

	void prepare( RenderState renderState );

	long getPosition();

	long getSize();

	void setPosition( long l );

	long getEntryOffset(long l);

	boolean isVisible( RenderState renderState )
			throws IOException, InterruptedException;
	
	int draw( CGraphics2D cgraphics2d, RenderState renderState )
	throws IOException, InterruptedException;

	Pan2DHitInfo[] hitTest( PAN_Snap pansnap, RenderState renderState ) throws IOException, InterruptedException;

	Pan2DHitInfo[] hitTest( PAN_Snap pansnap, RenderState renderState, boolean flag ) throws IOException, InterruptedException;

	PAN_CtlRange[] getControlRanges( int[] indices, RenderState renderState ) throws IOException, InterruptedException;

	int getLayerAt( int i, RenderState renderState ) throws IOException, InterruptedException;

	double measure( int[] indices, RenderState renderState ) throws IOException, InterruptedException;

	PAN_CtlRange getRange( RenderState renderState ) throws IOException, InterruptedException;

	Enumeration enumerate( RenderState renderState, int i ) throws IOException, InterruptedException;

	Vec2DMinimumDistance findNearest( RenderState renderState, DistanceOptions distanceoptions, int i, int j ) throws IOException, InterruptedException;
}
