/*
 * Serializable caret position made of a page, a flow and an offset, each a plain int with no range
 * checks; the default position is page 1, flow 0, offset 0.
 */
package com.melsanor.core;

import java.io.Serializable;

public class PAN_CtlCaretPos implements Serializable {

	static final long serialVersionUID = -617618825950441955L;

	private int m_page;
	private int m_flow;
	private int m_offset;

	public PAN_CtlCaretPos() {
		this(1, 0, 0);
	}

	public PAN_CtlCaretPos(int page, int flow, int offset) {
		m_page   = page;
		m_flow   = flow;
		m_offset = offset;
	}

	public int getPage() {
		return m_page;
	}
	public void setPage(int page) {
		m_page = page;
	}
	public int getFlow() {
		return m_flow;
	}
	public void setFlow(int flow) {
		m_flow = flow;
	}
	public int getOffset() {
		return m_offset;
	}
	public void setOffset(int offset) {
		m_offset = offset;
	}

}
