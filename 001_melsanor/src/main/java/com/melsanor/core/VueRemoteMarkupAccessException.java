package com.melsanor.core;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Remote exception concerning access to a markup document; carries the
 * markup document ID.
 */
 
public class VueRemoteMarkupAccessException extends VueRemoteException {

    private DocID m_markupDocID;
	
	static final long serialVersionUID = -2018397839280627115L;	// Class version ID.

    /**
     * Needed for Externalizable reading; the document ID is filled by readExternal.
     */
    public VueRemoteMarkupAccessException() {}

    public VueRemoteMarkupAccessException(DocID docID, String str) {
 		super(str);
 		m_markupDocID = docID;
	}
	
	public DocID getMarkupDocID() { return m_markupDocID; }
	
	/**
	* overrides method from Externalizable; supports passing of VueRemoteException
	*/
	public void writeExternal(ObjectOutput out) throws IOException {
		// The document ID follows the parent's fields, and readExternal reads it in the same
		// position, so both methods must change together.
		super.writeExternal(out);
		out.writeObject(m_markupDocID);	
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		m_markupDocID = (DocID) in.readObject();
	}
}
