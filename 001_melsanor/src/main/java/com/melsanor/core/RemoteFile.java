/*
 * Models a file or folder held on a server, a document store or the web as a java.io.File subclass
 * whose state lives entirely in its own fields, so nothing is read from the local disk. An entry
 * is filled by one of the load methods, either from a local template File or from a Property
 * record, or it is built as a fixed root by a static factory. A tree is formed by calling
 * setContents on each folder and then setupParents, which links each child back to its folder.
 * Type and status are bits in m_flags, which the exists and is* methods test. Path queries parse
 * the stored string with '/' as the separator. Most overrides that would change a file return
 * false and do nothing.
 */
package com.melsanor.core;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class
RemoteFile extends File
{
	/**
	 * The UID is fixed, so serialized trees stay readable after edits that would change the
	 * computed UID, provided the fields stay compatible.
	 */
	static final long serialVersionUID = -1324105979834381120L;
	public static final char SEPARATOR_CHAR = '/';	// Always use '/' as separator, even on windows

	/**
	 * Holds the path exactly as passed in. java.io.File may normalize the string it stores, for
	 * example to the platform separator, while getPath and all parsing here need the '/' form.
	 */
	private String
	m_path;
	/**
	 * Holds a bit set of the FLAG_ constants below. The load methods and the root factories assign
	 * it whole, so any bit set earlier, such as FLAG_HIDDEN or FLAG_WWW, is cleared.
	 */
	private byte
	m_flags;
	/**
	 * Both stay 0 unless load(File, true) or copyAttributes sets them.
	 */
	private long
	m_lastModified;
	private long
	m_length;
	/**
	 * Both IDs stay -1 until their setters run; copyAttributes also copies the type ID.
	 */
	private int
	m_typeID = -1;
	private int
	m_iconID = -1;
	/**
	 * A null value makes list and listFiles return null, while an empty array makes them return
	 * empty results.
	 */
	private RemoteFile
	m_contents[];
	/**
	 * The field is transient, so it is null after deserialization until setParentFile or
	 * setupParents restores it. Until then, getParentFile builds a parent from the path.
	 */
	private transient RemoteFile
	parentFile = null;
	/**
	 * When this is non-empty, it replaces the name taken from the path in getName and
	 * getDisplayName.
	 */
	private String
	m_displayName = null;

	/**
	 * Each flag is a distinct bit, so several combine in one byte. For example, the DMS root holds
	 * 0x08|0x01|0x10|0x20 = 0x39.
	 */
	private static final byte FLAG_DIRECTORY = 0x01;
	private static final byte FLAG_FILE		 = 0x02;
	private static final byte FLAG_HIDDEN	 = 0x04;
	private static final byte FLAG_LOADED	 = 0x08;
	private static final byte FLAG_EXISTS	 = 0x10;
	private static final byte FLAG_DMS		 = 0x20;
	private static final byte FLAG_WWW		 = 0x40;

	/**
	 * No flags are set here, so exists, isFile, isDirectory and isLoaded all return false until a
	 * load call or a factory assigns flags.
	 */
	public
	RemoteFile(String pathname)
	{
		super(pathname);
		m_path = pathname;
	}//end RemoteFile(pathname)

	public
	RemoteFile(String pathname, File template)
	{
		this(pathname, template, false);
	}//end RemoteFile(pathname, file)

	/**
	 * The exists argument only decides whether the template's time and size are copied; the entry
	 * is marked as existing either way.
	 */
	public
	RemoteFile(String pathname, File template, boolean exists)
	{
		super(pathname);
		m_path = pathname;
		load(template, exists);
	}//end RemoteFile(pathname, file, exists)

	public
	RemoteFile(String pathname, Property template)
	{
		super(pathname);
		m_path = pathname;
		load(template);
	}//end RemoteFile(pathname, property)

	// load remote file info from local template file
	public void
	load(File template, boolean exists)
	{
		// FLAG_EXISTS is set even when exists is false.
		m_flags = FLAG_LOADED | FLAG_EXISTS;

		if (template.isDirectory())
			m_flags |= FLAG_DIRECTORY;
		else
			m_flags |= FLAG_FILE;

		// When exists is false, m_lastModified and m_length keep their previous values, which are
		// 0 on a fresh object.
		if (exists)
		{
			m_lastModified = template.lastModified();
			m_length = template.length();
		}
	}//end load(file, exists)

	// load remote file info from remote property
	public void
	load(Property template)
	{
		// Entries built from a Property are always marked DMS, loaded and existing. Their time and
		// size are not taken from the property and stay 0.
		m_flags = FLAG_LOADED | FLAG_EXISTS | FLAG_DMS;

		String type = template.getSinglePropertyValue("CSI_ItemType");
		// Comparing against the literal copes with a null item type, which, like any value other
		// than CSI_Folder, yields a plain file.
		if ("CSI_Folder".equals(type))
			m_flags |= FLAG_DIRECTORY;
		else
			m_flags |= FLAG_FILE;

		// This may be null or empty, in which case getName falls back to the last path segment.
		m_displayName = template.getSinglePropertyValue("CSI_DocName");
	}//end load(property)

	/**
	 * The roots set their flags directly because there is no template to load. None of the root
	 * paths contains '/', so getParent returns null for each, which ends any upward walk.
	 */
	public static RemoteFile
	getServerRoot()
	{
		RemoteFile root = new RemoteFile("server");
		root.m_flags = FLAG_LOADED | FLAG_DIRECTORY | FLAG_EXISTS;
		// getName and getDisplayName return "Server" rather than the path "server".
		root.m_displayName = "Server";
		return root;
	}//end getServerRoot()

	public static RemoteFile
	getDMSRoot()
	{
		// No display name is set, so getName returns the path "DMS".
		RemoteFile root = new RemoteFile("DMS");
		root.m_flags = FLAG_LOADED | FLAG_DIRECTORY | FLAG_EXISTS | FLAG_DMS;
		return root;
	}//end getDMSRoot()

	public static RemoteFile
	getWWWRoot()
	{
		RemoteFile root = new RemoteFile("World Wide Web");
		root.m_flags = FLAG_LOADED | FLAG_DIRECTORY | FLAG_EXISTS | FLAG_WWW;
		// Using an empty array rather than null makes listFiles return an empty array and list
		// return no names.
		root.setContents(new RemoteFile[0]);
		return root;
	}//end getWWWRoot()

	public static char
	getSeparatorChar()
	{
		return SEPARATOR_CHAR;
	}//end getSeparatorChar()

	public void
	setContents(RemoteFile files[])
	{
		m_contents = files;
	}//end setContents(files)

	public void
	setExists(boolean exists)
	{
		// The &= compound assignment narrows the int result of ~FLAG_EXISTS back to byte and
		// clears only that bit.
		if (exists)
			m_flags |= FLAG_EXISTS;
		else
			m_flags &= (~FLAG_EXISTS);
	}//end setExists(exists)

	public String
	getName()
	{
		if (m_displayName != null && m_displayName.length() > 0)
			return m_displayName;
		String name = getPath();
		int lastSlash = name.lastIndexOf(getSeparatorChar());
		if (lastSlash < 0)
			return name;
		return name.substring(lastSlash + 1);
	}//end getName()

	public String
	getParent()
	{
		String parent = getPath();

		int lastSlash = parent.lastIndexOf(getSeparatorChar());
		if (lastSlash < 0)
			return null;

		return parent.substring(0, lastSlash);
	}//end getParent()

	public File
	getParentFile()
	{
		// A parent built from the path is not cached
		RemoteFile parentDir = parentFile;
		// Without a stored parent, a new entry is built on every call and flagged only as a
		// directory. That entry reports exists and isLoaded as false and has no contents.
		if (parentDir == null)
		{
			String parent = getParent();
			if (parent != null)
			{
				parentDir = new RemoteFile(parent);
				parentDir.m_flags = FLAG_DIRECTORY;
			}//end if
		}
		return parentDir;
	}//end getParentFile()

	public String
	getPath()
	{
		return m_path;
	}//end getPath()

	public boolean
	isAbsolute()
	{
		return getPath().startsWith("server://");
	}//end isAbsolute()

	/**
	 * These overrides return the stored path or this object unchanged, with no resolution against
	 * a working directory and no disk access.
	 */
	public java.lang.String
	getAbsolutePath()
	{
		return getPath();
	}//end getAbsolutePath()

	public File
	getAbsoluteFile()
	{
		return this;
	}//end getAbsoluteFile()

	public java.lang.String
	getCanonicalPath() throws IOException
	{
		return getPath();
	}//end getCanonicalPath()

	public File
	getCanonicalFile() throws IOException
	{
		return this;
	}//end getCanonicalFile()

	/**
	 * Readability follows the EXISTS bit, while canWrite always returns false.
	 */
	public boolean
	canRead()
	{
		return exists();
	}//end canRead()

	public boolean
	canWrite()
	{
		return false;
	}//end canWrite()

	public boolean
	exists()
	{
		return ((getFlags() & FLAG_EXISTS) != 0);
	}//end exists()

	private byte
	getFlags()
	{
		return m_flags;
	}//end getFlags()

	public boolean
	isDirectory()
	{
		return ((getFlags() & FLAG_DIRECTORY) != 0);
	}//end isDirectory()

	public boolean
	isFile()
	{
		return ((getFlags() & FLAG_FILE) != 0);
	}//end isFile()

	public boolean
	isHidden()
	{
		return ((getFlags() & FLAG_HIDDEN) != 0);
	}//end isHidden()

	/**
	 * The time and size come only from a template or from copyAttributes, never from disk.
	 */
	public long
	lastModified()
	{
		return m_lastModified;
	}

	public long
	length()
	{
		return m_length;
	}

	/**
	 * These mutating overrides report failure and change no state.
	 */
	public boolean
	createNewFile() throws IOException
	{
		return false;
	}

	public boolean
	delete()
	{
		return false;
	}

	public void
	deleteOnExit()
	{
	}//end deleteOnExit()

	/**
	 * Unlike File.list, each element is a child's full path from getPath rather than its bare
	 * name. The result is null when no contents are set.
	 */
	public String[]
	list()
	{
		if (m_contents == null)
			return null;

		String names[] = new String[m_contents.length];
		for (int i = 0; i < m_contents.length; i++)
			names[i] = m_contents[i].getPath();

		return names;
	}//end list()

	/**
	 * Returns the array given to setContents, or null if none was given.
	 */
	public File[]
	listFiles()
	{
		return m_contents;
	}//end listFiles()

	public File[]
	listFiles(FilenameFilter filter)
	{
		return null;
	}//end listFiles(FilenameFilter)

	public File[]
	listFiles(FileFilter filter)
	{
		// A null filter keeps every child. The result is a new array in the original order, which
		// is empty when nothing passes and null only when no contents are set.
		File content[] = listFiles();
		if (content != null)
		{
			ArrayList filtered = new ArrayList();

			for (int i = 0; i < content.length; i++)
			{
				File file = content[i];
				if (filter == null || filter.accept(file))
					filtered.add(file);
			}

			return (File[]) filtered.toArray(new File[filtered.size()]);
		}
		return null;
	}//end listFiles(FileFilter)

	public boolean
	mkdir()
	{
		return false;
	}

	public boolean
	mkdirs()
	{
		return false;
	}

	public boolean
	renameTo(File dest)
	{
		return false;
	}

	public boolean
	setLastModified(long time)
	{
		return false;
	}

	public boolean
	setReadOnly()
	{
		return true;
	}

	/**
	 * Both hooks use only default serialization. Non-transient fields are written, including
	 * m_contents and so the whole subtree, while parentFile is not, so a restored tree needs
	 * setupParents.
	 */
	private synchronized void
	writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();
	}//end writeObject(s)

	private synchronized void
	readObject(ObjectInputStream s)	throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
	}//end readObject(s)

	public String
	toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("RemoteFile: ");
		sb.append(getPath());
		sb.append(", dir: ");
		sb.append(isDirectory());
		sb.append(", modif: ");
		sb.append(new Date(lastModified()));
		sb.append(", size: ");
		sb.append(length());
		sb.append(", contents: ");
		// Both null contents and an empty array print as 0.
		sb.append(m_contents != null ? m_contents.length : 0);
		return sb.toString();
	}//end toString()

	public String
	dumpContents()
	{
		// Writes one line per child as "[i]=" followed by that child's toString. Returns an empty
		// string when contents are null or empty.
		StringBuffer sb = new StringBuffer();
		if (m_contents != null)
		{
			for (int i = 0; i < m_contents.length; i++)
			{
				sb.append("[");
				sb.append(i);
				sb.append("]=");
				sb.append(m_contents[i]);
				sb.append("\n");
			}//end for
		}//end if
		return sb.toString();
	}//end dumpContents()

	public void
	setParentFile(RemoteFile parent)
	{
		parentFile = parent;
	}//end setParentFile(parent)

	public void
	setDisplayName(String name)
	{
		m_displayName = name;
	}//end setDisplayName(name)

	/**
	 * With no display name set, this delegates to getName, which returns the last path segment.
	 */
	public String
	getDisplayName()
	{
		if (m_displayName != null && m_displayName.length() > 0)
			return m_displayName;
		return getName();
	}//end getDisplayName()

	public int
	getTypeID()
	{
		return m_typeID;
	}//end getTypeID()

	public void
	setTypeID(int typeID)
	{
		m_typeID = typeID;
	}//end setTypeID(typeID)

	public int
	getIconID()
	{
		return m_iconID;
	}//end getIconID()

	public void
	setIconID(int iconID)
	{
		m_iconID = iconID;
	}//end setIconID()

	public boolean
	isLoaded()
	{
		return ((getFlags() & FLAG_LOADED) != 0);
	}//end isLoaded

	public boolean
	isDMS()
	{
		return ((getFlags() & FLAG_DMS) != 0);
	}//end isDMS

	public boolean
	isWWW()
	{
		return ((getFlags() & FLAG_WWW) != 0);
	}//end isWWW()

	public RemoteFile
	getChild(String path)
	{
		// First check for exact match in entire path
		for (int i = 0; m_contents != null && i < m_contents.length; i++)
		{
			if (path.equals(m_contents[i].getPath()))
				return m_contents[i];
		}

		// Look for match in just file/scope name
		int lastSlash = path.lastIndexOf(getSeparatorChar());
		// A path with no '/' skips the name pass, so it must equal a child's path exactly.
		if (lastSlash >= 0)
		{
			String name = path.substring(lastSlash + 1);
			for (int i = 0; m_contents != null && i < m_contents.length; i++)
			{
				if (name.equals(m_contents[i].getName()))
					return m_contents[i];
			}
		}

		return null;
	}//end getChild(path)

	/**
	 * Walks the subtree depth first and sets each child's parentFile to its folder. This is needed
	 * because neither setContents nor deserialization sets parentFile.
	 */
	public void
	setupParents()
	{
		if (m_contents != null)
		{
			for (int i = 0; i < m_contents.length; i++)
			{
				m_contents[i].setParentFile(this);
				m_contents[i].setupParents();
			}
		}
	}//end setupParents()

	/**
	 * Copies only the time, size and type ID; flags, icon ID, display name and contents keep their
	 * current values.
	 */
	public void
	copyAttributes(RemoteFile file)
	{
		m_lastModified = file.lastModified();
		m_length = file.length();
		m_typeID = file.getTypeID();
	}//end copyAttributes(file)

}//end RemoteFile
