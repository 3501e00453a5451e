package com.melsanor.core;

import java.io.Serializable;

/**
 * An entry of the line style table of a document, as the server sends it. The client only
 * caches the table.
 */
public class PAN_CtlLineStyle implements Serializable
{
	/**
	 * Fixed so serialized entries stay readable as the class changes.
	 */
	static final long serialVersionUID = -1745104062087569377L;
}
