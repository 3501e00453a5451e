package com.melsanor.core;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Files of the server or of a DMS, asked for and returned in one exchange: the files (with their
 * contents), the icons and type descriptions they refer to by ID, and what to load.
 */
public class RemoteFileData implements Serializable
{
	static final long serialVersionUID = -6337934640722718417L;

	private RemoteFile[] m_remoteFiles;
	/**
	 * Keys are Integer IDs, as getIcon and getTypeDescription look them up.
	 */
	private Hashtable m_icons = new Hashtable();
	private Hashtable m_typeDescriptions = new Hashtable();
	private boolean m_loadAttributes;
	/**
	 * Contents load unless a caller turns this off.
	 */
	private boolean m_loadContents = true;
	private boolean m_rootLoaded;

	public RemoteFile[] getRemoteFiles() { return m_remoteFiles; }
	public void setRemoteFiles(RemoteFile[] files) { m_remoteFiles = files; }

	public boolean isLoadAttributes() { return m_loadAttributes; }
	public void setLoadAttributes(boolean load) { m_loadAttributes = load; }

	public boolean isLoadContents() { return m_loadContents; }
	public void setLoadContents(boolean load) { m_loadContents = load; }

	public boolean isRootLoaded() { return m_rootLoaded; }
	public void setRootLoaded(boolean loaded) { m_rootLoaded = loaded; }

	/** @return the icon with the ID, null if none */
	public Object getIcon(int iconID)
	{
		return m_icons.get(new Integer(iconID));
	}

	/** @return the description of the file type with the ID, null if none */
	public String getTypeDescription(int typeID)
	{
		return (String) m_typeDescriptions.get(new Integer(typeID));
	}

	/**
	 * Takes over what to load from the other data.
	 */
	public void copySettings(RemoteFileData data)
	{
		m_loadAttributes = data.m_loadAttributes;
		m_loadContents = data.m_loadContents;
		m_rootLoaded = data.m_rootLoaded;
	}

	/**
	 * Adds the icons and type descriptions of the other data to these.
	 */
	public void merge(RemoteFileData data)
	{
		// Entries of data replace these on equal keys. Files and load settings are not merged;
		// copySettings does the settings.
		m_icons.putAll(data.m_icons);
		m_typeDescriptions.putAll(data.m_typeDescriptions);
	}

	/**
	 * @return the file with the path among the files and their contents, null if none
	 */
	public RemoteFile getFile(String path)
	{
		// Searches depth first through listFiles, so a nested file is found too. The first match
		// in that order wins.
		return find(m_remoteFiles, path);
	}

	private static RemoteFile find(File[] files, String path)
	{
		for (int i = 0; files != null && i < files.length; i++) {
			// Every entry, nested ones included, must be a RemoteFile or the cast throws
			// ClassCastException.
			RemoteFile file = (RemoteFile) files[i];
			if (file == null)
				continue;
			// Exact, case-sensitive match of getPath; a null path matches nothing.
			if (file.getPath().equals(path))
				return file;
			RemoteFile found = find(file.listFiles(), path);
			if (found != null)
				return found;
		}
		return null;
	}
}
