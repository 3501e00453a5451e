package com.melsanor.vueaction;

import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.tree.CTableTreeObject;

/**
 * An object which represents a bookmark in a tree.
 */
class BookmarkTreeObject implements CTableTreeObject
{
	/**
	 * Creates a tree object for the given value.
	 */
	public BookmarkTreeObject(VueActionBookmarks aBookmarks, Object aValue)
	{
		bookmarks = aBookmarks;
		
		value = null;
		setValue(aValue);
	}

	/**
	 * Sets the object which this TreeObject uses.
	 * 
	 * @param aValue
	 *        The object which this TreeObject uses. For a TreeObject which
	 *        represents a view, this should be a PAN_BOOKMARK
	 */
	public void setValue(Object aValue)
	{
		value = aValue;
	}

	/**
	 * Gets the object represented by this tree object.
	 *
	 * @return The object that is used for this TreeObject. For a TreeObject
	 * representing a view, this will be a PAN_BOOKMARK
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Gets the value at the designated column of this TreeObject: an
	 * icon and the represented object.
	 *
	 * @param column
	 *        The column to retrieve .
	 */
	public Object getValueAt(int column)
	{
		// Every column returns the same two-entry array. Index 0 is the icon or null, and index 1
		// is the value itself.
		Object[] retValue = new Object[2];
		retValue[0] = null;
		if (value instanceof PAN_BOOKMARK)
		{
			PAN_BOOKMARK bookmark = (PAN_BOOKMARK) value;
			String target = bookmark.getTarget();
			if (target != null)
			{
				// Page targets get the bookmark icon unless the page starts with 0.
				if (target.toUpperCase().startsWith("PAGE="))
				{
					// substring(5) drops "PAGE=". "PAGE=12" gives "12" and gets the icon.
					// "PAGE=0..." gets none here.
					String pageNumber = target.substring(5);
					if ((pageNumber.length() > 0) && (pageNumber.charAt(0) != '0'))
					{
						retValue[0] = (CIcon) VueActionBookmarks.resourcePartOf(bookmarks, 
							"VIEW_BOOKMARKS", 1);
					}
				}
				// Document targets get the link icon.
				else if (target.toUpperCase().startsWith("DOC="))
				{
					// The prefix test ignores case, as it does for PAGE.
					retValue[0] = (CIcon) VueActionBookmarks.resourcePartOf(bookmarks, 
						"VIEW_BOOKMARKS_LINK", 1);
				}
			}

			// Fall back to the bookmark icon for bookmarks in state 2.
			if ((retValue[0] == null) &&
				(bookmark.getState() == 2))
			{
				// A state 2 bookmark whose target gave no icon still gets the bookmark icon,
				// including PAGE=0 targets.
				retValue[0] = (CIcon) VueActionBookmarks.resourcePartOf(bookmarks, 
					"VIEW_BOOKMARKS", 1);
			}
		}
		// Non-bookmark values still return the array, with a null icon.
		retValue[1] = value;
		return retValue;
	}

	/**
	 * Does nothing; the values are not editable.
	 *
	 * @param aValue
	 * the new value which should be set to the designated column.
	 *
	 * @param column 
	 *  the column whose value is to be set.
	 */
	public void setValueAt(Object aValue, int column)
	{
	}

	/**
	 * Gets a value indicating if the cell at the designated column
	 * of the TreeObject is editable.
	 *
	 * @param column
	 * the column whose characteristics are to be tested
	 */
	public boolean isCellEditable(int column)
	{
		return false;
	}

	/**
	 * Gets the number of table columns spanned by this TreeObject.
	 *
	 * @return int
	 */
	public int getColumnCount()
	{
		return 1;
	}

	/**
	 * Gets a flag indicating if the table row associated with this TreeObject 
	 * should be enabled.
	 */
	public boolean isRowEnabled()
	{
		return true;
	}

	/**
	 * Gets a flag indicating if the table row associated with this TreeObject
	 * should be highlighted.
	 */
	public boolean isRowHighlighted()
	{
		return false;
	}
	
	/** The object which this TreeObject uses. */
	private Object value;
	
	/** The context which the object operates on. */
	private final VueActionBookmarks bookmarks;

	/**
	 * Gets the name of the represented bookmark (or the value's text).
	 */
	public String getName()
	{
		return (value instanceof PAN_BOOKMARK) ? ((PAN_BOOKMARK) value).getName() : String.valueOf(value);
	}
}
