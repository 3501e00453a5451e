package com.melsanor.core;

import java.io.File;
import java.io.Serializable;

/**
 * Options of a file conversion done by the server: output file, format and sub-format, whether
 * to overwrite, whether the output is a rendition, and the 3D view to convert.
 */
public class ConvertOptions implements Serializable
{
	static final long serialVersionUID = -4962711329860593172L;

	private String fileName;
	private String format;
	private int subFormatID;
	private boolean overwrite;
	private boolean rendition;
	private TreeModifier treeModifier;
	/**
	 * Transient, so serialization skips it: once the options are read back on the other side it is
	 * always null.
	 */
	private transient Cancelable cancelable;

	/**
	 * @return the output file name (or, before a name is chosen, the output directory)
	 */
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }

	/**
	 * @return the directory of the output file, null if no file name is set
	 */
	public String getOutputDir()
	{
		if (fileName == null)
			return null;
		// isDirectory asks the file system, so a path that does not exist yet counts as a file
		// name.
		File file = new File(fileName);
		// For a bare name such as "out.pdf" getParent gives null, so the output directory is then
		// null too.
		return file.isDirectory() ? fileName : file.getParent();
	}

	public String getFormat() { return format; }
	public void setFormat(String format) { this.format = format; }

	public int getSubFormatID() { return subFormatID; }
	public void setSubFormatID(int subFormatID) { this.subFormatID = subFormatID; }

	public boolean isOverwrite() { return overwrite; }
	public void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }

	public boolean isRendition() { return rendition; }
	public void setRendition(boolean rendition) { this.rendition = rendition; }

	public TreeModifier getTreeModifier() { return treeModifier; }
	public void setTreeModifier(TreeModifier treeModifier) { this.treeModifier = treeModifier; }

	/**
	 * The cancelable stays on the client; it is not sent to the server.
	 */
	public Cancelable getCancelable() { return cancelable; }
	public void setCancelable(Cancelable cancelable) { this.cancelable = cancelable; }
}
