/*
 * Holds a fixed set of preallocated, mutable working objects: points, point arrays, index holders,
 * lists, a range and small arrays. Each instance starts with all of them allocated except buff.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

import java.util.ArrayList;

class ScratchBuffers {

	/**
	 * Every slot of these three arrays starts null and is filled only by the constructor.
	 */
	public PAN_CtlPoint[] pointsA = new PAN_CtlPoint[3];
	public PAN_CtlPoint[] pointsB = new PAN_CtlPoint[3];
	public PAN_CtlPoint[] pointsC = new PAN_CtlPoint[3];
	public double[] params = new double[2];

	public CellIndex indexA = new CellIndex();
	public CellIndex indexB = new CellIndex();

	public PAN_CtlPoint tmpPoint = new PAN_CtlPoint();

	public ArrayList hits = new ArrayList();
	public PAN_CtlRange bounds = new PAN_CtlRange();
	public ArrayList pointList = new ArrayList();

	public PAN_CtlPoint pointP = new PAN_CtlPoint();
	public PAN_CtlPoint pointQA = new PAN_CtlPoint();
	public PAN_CtlPoint pointQB = new PAN_CtlPoint();
	public PAN_CtlPoint pointQC = new PAN_CtlPoint();

	public int[] buffA = new int[1];
	public int[] buffB = new int[1];

	public PAN_CtlPoint pointR = new PAN_CtlPoint();
	public PAN_CtlPoint pointS = new PAN_CtlPoint();
	public PAN_CtlPoint pointT = new PAN_CtlPoint();

	/**
	 * Unlike the other fields, buff starts null and must be assigned before use.
	 */
	public byte[] buff = null;
	ArrayList list = new ArrayList();
	ArrayList tmpList = new ArrayList();

	ScratchBuffers() {
		// The bound is taken from pointsA alone, so pointsB and pointsC must be at least as long
		// or this loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pointsA.length; i++) {
			pointsA[i] = new PAN_CtlPoint();
			pointsB[i] = new PAN_CtlPoint();
			pointsC[i] = new PAN_CtlPoint();
		}  // end of for ()
	}  // end ScratchBuffers()
}  // end ScratchBuffers
