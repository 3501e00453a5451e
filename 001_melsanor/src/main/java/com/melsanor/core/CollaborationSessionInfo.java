package com.melsanor.core;

import java.io.Serializable;
import java.util.Vector;

/**
 * A collaboration session: its ID and title, the document, the host and controller, the users,
 * the files loaded, the layer colors of the users and the check point of the session events.
 */
public class CollaborationSessionInfo implements Serializable
{
	static final long serialVersionUID = 2071906466227330893L;

	private CollaborationSessionID m_sessionID;
	private String m_title;
	private DocID m_docID;
	private User m_host;
	private User m_controller;
	private Vector m_users = new Vector();
	private Vector m_files = new Vector();
	private boolean m_private;
	private Object m_colorData;
	private boolean[] m_colorByUsers;
	/**
	 * No limit unless setMaxUsers is called.
	 */
	private int m_maxUsers = Integer.MAX_VALUE;
	private long m_startTime;
	private CheckPoint m_checkPoint;

	/**
	 * @param host the host, who is also the first controller
	 * @param colorData the layer colors (int[], Windows RGB) given to the users in turn
	 */
	public CollaborationSessionInfo(CollaborationSessionID sessionID, String title, DocID docID,
			User host, User[] users, boolean isPrivate, Object colorData)
	{
		m_sessionID = sessionID;
		m_title = title;
		m_docID = docID;
		m_host = host;
		m_controller = host;
		// A null users array leaves the list empty.
		for (int i = 0; users != null && i < users.length; i++)
			m_users.addElement(users[i]);
		m_private = isPrivate;
		m_colorData = colorData;
		m_startTime = System.currentTimeMillis();
		// The session's document is the first loaded file.
		if (docID != null)
			m_files.addElement(docID);
	}

	public CollaborationSessionInfo(CollaborationSessionInfo info)
	{
		m_sessionID = info.m_sessionID;
		m_title = info.m_title;
		m_docID = info.m_docID;
		m_host = info.m_host;
		m_controller = info.m_controller;
		// Users and files get new vectors and the check point a new CheckPoint, but the color
		// arrays are shared with the source.
		m_users = new Vector(info.m_users);
		m_files = new Vector(info.m_files);
		m_private = info.m_private;
		m_colorData = info.m_colorData;
		m_colorByUsers = info.m_colorByUsers;
		m_maxUsers = info.m_maxUsers;
		m_startTime = info.m_startTime;
		m_checkPoint = (info.m_checkPoint != null) ? new CheckPoint(info.m_checkPoint) : null;
	}

	public CollaborationSessionID getSessionID() { return m_sessionID; }
	public String getTitle() { return m_title; }

	public DocID getDocID() { return m_docID; }
	public void setDocID(DocID docID) { m_docID = docID; }

	public User getHost() { return m_host; }
	public void setHost(User host) { m_host = host; }

	public User getController() { return m_controller; }
	public void setController(User controller) { m_controller = controller; }

	/**
	 * A snapshot; later additions do not change the returned array.
	 */
	public synchronized User[] getUsers()
	{
		User[] users = new User[m_users.size()];
		m_users.copyInto(users);
		return users;
	}

	/** @return the user with the given ID, null if not in the session */
	public synchronized User getUser(UserID id)
	{
		for (int i = 0; i < m_users.size(); i++) {
			User user = (User) m_users.elementAt(i);
			if (user.getID().equals(id))
				return user;
		}
		return null;
	}

	/**
	 * @param replace true to replace a user with the same ID, false to add without checking
	 */
	public synchronized void addUser(User user, boolean replace)
	{
		if (replace) {
			// The match uses User.equals.
			int index = m_users.indexOf(user);
			if (index >= 0) {
				m_users.setElementAt(user, index);
				return;
			}
		}
		m_users.addElement(user);
	}

	public synchronized void addFile(DocID docID)
	{
		// Null is ignored, and so is a file whose remote name is already loaded.
		if (docID != null && !isFileLoaded(docID))
			m_files.addElement(docID);
	}

	/**
	 * @return true if a file with the same remote name is loaded in the session
	 */
	public synchronized boolean isFileLoaded(DocID docID)
	{
		for (int i = 0; i < m_files.size(); i++) {
			String name = ((DocID) m_files.elementAt(i)).getRemoteName();
			// docID must not be null. Loaded files without a remote name never match, and neither
			// does a docID whose own name is null.
			if (name != null && name.equals(docID.getRemoteName()))
				return true;
		}
		return false;
	}

	/** @return the layer colors given to the users in turn */
	public int[] getColorData() { return (int[]) m_colorData; }

	public void setColorByUsers(boolean[] colorByUsers) { m_colorByUsers = colorByUsers; }

	public int getMaxUsers() { return m_maxUsers; }
	public void setMaxUsers(int maxUsers) { m_maxUsers = maxUsers; }

	/** @return the time the session started, in milliseconds */
	public long getStartTime() { return m_startTime; }

	public CheckPoint getCheckPoint() { return m_checkPoint; }
	public void setCheckPoint(CheckPoint checkPoint) { m_checkPoint = checkPoint; }
}
