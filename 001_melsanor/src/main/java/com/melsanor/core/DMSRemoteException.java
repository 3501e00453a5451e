package com.melsanor.core;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A failure of a document management system (DMS) reported by the server. It may carry the GUI
 * elements of the login the DMS asks for, and the DMS document it is about.
 */
public class DMSRemoteException extends VueRemoteException
{
	static final long serialVersionUID = -1187364539920366917L;	// Class version ID.

	private GUIElement[] m_guiElements;
	private DocID m_dmsDocID;

	/**
	 * Needed for Externalizable reading; the fields are filled by readExternal.
	 */
	public DMSRemoteException() {}

	public DMSRemoteException(String message, GUIElement[] guiElements, DocID dmsDocID)
	{
		super(message);
		m_guiElements = guiElements;
		m_dmsDocID = dmsDocID;
	}

	/** @return the fields of the login the DMS asks for, null if none */
	public GUIElement[] getGuiElements() { return m_guiElements; }

	/** @return the DMS document the failure is about, null if not known */
	public DocID getDMSDocID() { return m_dmsDocID; }

	/**
	 * Looks for a DMSRemoteException in the exception and its chain of details and causes.
	 * @return the first one found, null if none
	 */
	public static DMSRemoteException getInnerDMSRemoteException(Throwable t)
	{
		while (t != null) {
			if (t instanceof DMSRemoteException)
				return (DMSRemoteException) t;
			// A VueRemoteException is followed through its detail, any other throwable through its
			// cause.
			Throwable next = (t instanceof VueRemoteException) ? ((VueRemoteException) t).getDetail() : t.getCause();
			// A throwable that names itself as its next link ends the walk.
			if (next == t)
				break;
			t = next;
		}
		return null;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The fields follow the parent's, and readExternal reads them in the same order.
		super.writeExternal(out);
		out.writeObject(m_guiElements);
		out.writeObject(m_dmsDocID);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The casts hold for a stream written by writeExternal; a field written as null comes back
		// null.
		m_guiElements = (GUIElement[]) in.readObject();
		m_dmsDocID = (DocID) in.readObject();
	}
}
