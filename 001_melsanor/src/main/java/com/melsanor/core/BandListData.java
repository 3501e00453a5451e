package com.melsanor.core;

import java.io.Serializable;

// helper class to organize the buffering of the bands.
//
public class BandListData implements Serializable
{
	/**
	 * special value for the end index.
	 */
	public static final int UNKNOWN_END_INDEX=-1;
    // for serialization support
    static final long serialVersionUID = -3284602453373187579L;   
	/**
	 * Band indexes run from start to end inclusive, and slot i of m_data holds band start+i.
	 */
	private int m_bandListIndex;
	private int m_startBandIndex;
	private int m_endBandIndex;
	private byte m_data[][]=null;

	/**
	 * 
	 * @param bandListIndex
	 * @param startBandIndex
	 * @param endBandIndex use <code>UNKNOWN_END_INDEX</code> when the end is unknown yet.
	 */
	public BandListData(int bandListIndex, 
			int startBandIndex,int endBandIndex) 
	{
		m_bandListIndex = bandListIndex;
		m_startBandIndex = startBandIndex;
		m_endBandIndex = endBandIndex;
		// With start 3 and end 7 this allocates 5 empty slots.
		if (m_endBandIndex!=UNKNOWN_END_INDEX)
			// only the references are allocated here
			m_data=new byte[m_endBandIndex - m_startBandIndex + 1][];
	}


	public int getBandListIndex() {
		return m_bandListIndex;
	}
	
	public int getStartBandIndex() {
		return m_startBandIndex;
	}
	/**
	 * @return UNKNOWN_END_INDEX if the end index is not yet known
	 */
	public int getEndBandIndex() {
		return m_endBandIndex;
	}

	public int getNextRequestBandIndex() {
		int next=-1;
		int i=m_startBandIndex;
		// Returns the first band still without data, or -1 when all are filled or the end is
		// UNKNOWN_END_INDEX (-1 stops the loop at once).
		while (i<=m_endBandIndex) {
			if (getBandData(i)==null) {
				next=i;
				break;
			}
			i++;
		}
		return next;
	}
	/**
	 * Set the end band index late.
	 * @param endBandIndex
	 */
	public void setEndBandIndex(int endBandIndex) {
		m_endBandIndex = endBandIndex;
		if (m_endBandIndex!=UNKNOWN_END_INDEX)
			// only the references are allocated here
			m_data=new byte[m_endBandIndex - m_startBandIndex + 1][];
	}

	public byte[] getBandData(int bandIndex) {
		byte data[]=null;
		if (m_data!=null && isBandIndexInRange(bandIndex))
			data=m_data[bandIndex-m_startBandIndex];
		return data;
	}
	
	public void setBandData(int bandIndex, byte data[]) {
		// Bands outside the range, or set while the end is unknown, are dropped without notice.
		if (isBandIndexInRange(bandIndex)) 
			m_data[bandIndex-m_startBandIndex]=data;
	}
	
	private boolean isBandIndexInRange(int bandIndex) {
		return m_endBandIndex!=UNKNOWN_END_INDEX && 
				bandIndex>=m_startBandIndex && bandIndex<=m_endBandIndex;
	}

	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append("BandListData: ");
		buf.append(getBandListIndex());
		buf.append(", start: ");
		buf.append(getStartBandIndex());
		buf.append(", end: ");
		buf.append(getEndBandIndex());
		buf.append(", data: ");
		for (int i=0; m_data!=null && i<m_data.length; ++i) {
			byte data[]=m_data[i];
			if (data!=null)
				buf.append("\n["+i+"]="+data.length);
		}
		return buf.toString();
	}
}
