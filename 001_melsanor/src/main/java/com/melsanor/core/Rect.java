package com.melsanor.core;

import java.io.Serializable;

/**
 * Integer left, top, right and bottom values, used for tile ranges and page margins.
 */
public class Rect implements Serializable {
	static final long serialVersionUID = 1394806525262870117L;

	/**
	 * Public and unchecked; nothing here keeps left <= right or top <= bottom.
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public String toString() {
		return "Rect[left=" + left + ",top=" + top + ",right=" + right + ",bottom=" + bottom + "]";
	}
}
