/*
 * Declares a markup request with two event codes, ONENTITYEDIT and ONENTITYCURSOR, plus accessors
 * for a source object, an int event code and a parameter object.
 */
package com.melsanor.markupbean.event;

public class MarkupRequest {

	public static final int ONENTITYEDIT = 1;

	public static final int ONENTITYCURSOR = 2;

	public MarkupRequest(Object source, int event, Object parameter) {
	}

	public MarkupRequest(Object source, int event) {
	}

	public void setSource(Object source) {
	}

	public Object getSource() {
		return null;
	}

	public void setEvent(int event) {
	}

	public int getEvent() {
		return 2;
	}

	public void setParameter(Object parameter) {
	}

	public Object getParameter() {
		return null;
	}
}
