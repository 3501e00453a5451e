/*
 * Carries chat text from a sender, together with an optional array of target IDs that is passed on
 * to RemoteEvent; the shorter constructor passes null for that array.
 */
package com.melsanor.core;

public class
RemoteMessageEvent extends RemoteEvent
{
    static final long serialVersionUID = 7533054510615297619L;

	public static final int ONCHATMESSAGE = 101;

	private String m_message;

	public
	RemoteMessageEvent(int event, long sourceID, String message)
	{
		this(event, sourceID, null, message);
	}//end RemoteMessageEvent(event, sourceID, message)

	public
	RemoteMessageEvent(int event, long sourceID, long destIDs[], String message)
	{
		super(event, sourceID, destIDs);
		m_message = message;
	}//end RemoteMessageEvent(event, sourceID, destIDs, message)

	public String getMessage()
	{
		return m_message;
	}//end getMessage()

	public String
	toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("RemoteMessageEvent");
		sb.append(" ");
		// StringBuffer appends a null message as the text "null".
		sb.append(getMessage());
		sb.append(" from user ID ");
		sb.append(getSourceID());
		return sb.toString();
	}//end toString()

}//end class RemoteMessageEvent
