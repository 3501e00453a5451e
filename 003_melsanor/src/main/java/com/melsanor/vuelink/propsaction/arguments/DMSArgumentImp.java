package com.melsanor.vuelink.propsaction.arguments;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Captures general things you'd pass as arguments to actions. In the case of file content, {@link DMSArgumentImp} has a temporary
 * copy of that file to work with until it can be deleted.
 */
public class DMSArgumentImp implements DMSArgument {
	private static final Logger m_logger = LogManager.getLogger(DMSArgumentImp.class);

	private final String m_name;
	private final String m_type;
	private final int m_size;
	private final Object m_arg;

	public DMSArgumentImp(String name, String type, Object arg) {
		// A size of -1 means no size was given.
		this(name, type, -1, arg);
	}

	public DMSArgumentImp(String name, String type, int size, Object arg) {
		m_name = name;
		m_type = type;
		m_size = size;
		m_arg = arg;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getType() {
		return m_type;
	}

	@Override
	public int getSize() {
		return m_size;
	}

	@Override
	public Object get() {
		return m_arg;
	}

	/**
	 * Called by our user in order to free up any resources (e.g., the only case: a file).
	 */
	public void freeResources() {
		// Only File arguments hold a resource; any other argument type is left untouched.
		if (m_arg instanceof File) {
			File file = (File) m_arg;
			try {
				// The result of delete is ignored, so a failed deletion goes unreported; only a
				// SecurityException is logged.
				if (file.exists())
					file.delete();
			} catch (SecurityException se) {
				m_logger.warn("DMS argument resource was locked and couldn't be freed: " + file, se);
			}
		}
	}
}
