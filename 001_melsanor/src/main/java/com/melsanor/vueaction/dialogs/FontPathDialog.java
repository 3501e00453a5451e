/*
 * Reuses the path-list page for font directories: it reads and writes the configuration's user
 * font paths instead of cross-reference paths, and it supplies its own title and name strings.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;

public class FontPathDialog extends PathListDialog
{
	public FontPathDialog(VueBasicDialog parent)
	{
		super(parent);
	}

	protected String getUserPaths(Configuration config)
	{
		return config.getUserFontPaths();
	}

	protected void setUserPaths(Configuration config, String paths)
	{
		config.setUserFontPaths(paths);
	}

	public String getTitle()
	{
		return getString("GENERAL-FONTPATHS");
	}

	public String getName()
	{
		return getString("FONT_PATHS");
	}
}
