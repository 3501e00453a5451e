package com.melsanor.core;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Vector;

/**
 * The most recently used documents, the latest first. Observers are told of each document
 * added.
 */
public class MRUModel extends Observable
{
	private final Vector m_docs = new Vector();

	/**
	 * Puts the document first, removing an earlier entry of the same document.
	 */
	public synchronized void addDocID(DocID docID)
	{
		String key = DocID.toDocIDString(docID);
		// Runs backwards so removing an entry does not shift the entries still to be checked;
		// entries match by their DocID string, not by identity.
		for (int i = m_docs.size() - 1; i >= 0; i--) {
			if (key.equals(DocID.toDocIDString((DocID) m_docs.elementAt(i))))
				m_docs.removeElementAt(i);
		}
		m_docs.insertElementAt(docID, 0);
		setChanged();
		notifyObservers(docID);
	}

	/** @return the documents (DocID), the latest first */
	public synchronized Enumeration elements()
	{
		// Enumerates a copy, so callers can iterate while another thread adds documents.
		return ((Vector) m_docs.clone()).elements();
	}

	/**
	 * Shortens a name to at most maxLength characters by putting "..." in place of its middle,
	 * keeping the end (the file name) as far as it fits.
	 */
	public static String createShortName(String name, int maxLength)
	{
		if (name == null || name.length() <= maxLength)
			return name;
		if (maxLength <= 3)
			return name.substring(0, Math.max(maxLength, 0));
		int tail = Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/'));
		// The tail length counts the separator. Example: "abcdefgh/file.txt" with maxLength 14
		// gives tail 9, head 2: "ab.../file.txt".
		int tailLength = Math.min(name.length() - tail, maxLength - 3);
		int headLength = maxLength - 3 - tailLength;
		return name.substring(0, headLength) + "..." + name.substring(name.length() - tailLength);
	}
}
