/*
 * Static helpers for DMS code: rebuilding a DocID from a Base64 serialized string behind a
 * class-name filter, reading parameters out of URL text, searching property arrays and
 * authorization entries, parsing strings, reading a file, and building a redirect property. The
 * methods share no state except the logger, so they can be called in any order.
 */
package com.melsanor.vuelink.util;

import com.melsanor.vuelink.authentication.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.vuelink.io.Base64Decoder;
import com.melsanor.vuelink.property.Property;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.query.DMSQuery;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility/Helper Class for all DMS Classes.
 */

public class DMSUtil {
	private static final Logger m_logger;

	static {
		m_logger = LogManager.getLogger("com.melsanor.vuelink.DMSUtil");
	}

	public static DocID getDocID(String doc_key) {
		if (doc_key == null) {
			return null;
		}
		DocID doc_id = null;
		try {
			// Each class name in the stream is checked before it is resolved. A rejected name
			// throws InvalidClassException, which is caught below as an IOException, logged, and
			// leaves the result null.
			ObjectInputStream ois = new ObjectInputStream(new Base64Decoder(new StringReader(doc_key))) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isDocIDClassAllowed(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in doc ID");
					}
					return super.resolveClass(desc);
				}
			};
			doc_id = (DocID) ois.readObject();
			ois.close();
		} catch (ClassNotFoundException e) {
			m_logger.error("Can't find class for doc ID", e);
		} catch (IOException e) {
			m_logger.error("IO error while deserializing doc ID", e);
		}
		return doc_id;
	}

	/**
	 * Array prefixes are stripped first. "[[Lcom.melsanor.core.DocID;" becomes
	 * "com.melsanor.core.DocID" and passes. "[B" becomes "B", a one-letter primitive code, and
	 * passes. Names outside com.melsanor. and java. are refused.
	 */
	private static boolean isDocIDClassAllowed(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("com.melsanor.") || n.startsWith("java.");
	}

	public static String getUrlValue(String url, String key) {
		String ret_value = "";
		if (url == null || key == null)
			return ret_value;

		if (!key.endsWith("="))
			key = key + "=";

		// Finds the first occurrence anywhere in the text, so getUrlValue("x?aID=7&wID=3", "aID")
		// gives "7". A missing key gives "", not null.
		int i = url.indexOf(key);
		if (i != -1) {
			ret_value = url.substring(i + key.length());
			int j = ret_value.indexOf("&");
			if (j != -1) {
				ret_value = ret_value.substring(0, j);
			}
		}
		return ret_value;
	}

	public static String getAssetID(String url) {
		return getUrlValue(url, "aID");
	}

	public static String getWorkflowID(String url) {
		return getUrlValue(url, "wID");
	}

	public static boolean isEditMode(String url) {
		// True only when the value is "1"; a missing EditMode yields "" and so false.
		return "1".equalsIgnoreCase(getUrlValue(url, "EditMode"));
	}

	/**
	 * Return a property from a property Array.
	 */
	public static Property getPropertyByName(Property[] availableProperties, String propName) {
		if (availableProperties == null) {
			return null;
		}

		int countTok = availableProperties.length;
		Property prop = null;

		// Each element and its name must be non-null. Names match exactly and the first match
		// wins; null is returned when nothing matches.
		for (int i = 0; i < countTok; i++) {
			if (availableProperties[i].getName().equals(propName)) {
				prop = availableProperties[i];
				break;
			}
		}

		return prop;
	}

	/**
	 * Return the value of the first non-empty occurrence of a given entry from an Authorization object.
	 */
	public static String getValue(Authorization auth, String entry) {
		if (auth == null) {
			return null;
		}

		Property[] users = auth.getEntries();
		if (users == null) {
			return null;
		}

		String value = null;

		// Names match ignoring case. The loop stops at the first non-empty value; otherwise the
		// value of the last match is returned, which may be "" or null.
		for (int i = 0; i < users.length; i++) {
			if (users[i].getName().equalsIgnoreCase(entry)) {
				// repeated entries will be overwritten
				value = users[i].getValue();
			}
			if (value != null && value.length() > 0) {
				break;
			}
		}

		return value;
	}

	/**
	 * Return true if the String is null or blank (length of 0) or equals "null".
	 **/
	public static boolean isNullOrBlank(String in) {
		boolean ret = false;
		// "null" in any case, such as "NULL", also counts as blank.
		if (in == null || in.length() < 1 || "null".equalsIgnoreCase(in)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * return the integer representation of String "in". return 0 if it is blank or null.
	 *
	 **/
	public static int integerRep(String in) {
		int ret = 0;
		try {
			if (isNullOrBlank(in)) {
				return 0;
			}
			// Input such as "12a" is logged and gives 0, the same as blank input.
			ret = Integer.parseInt(in);
		} catch (Exception e) {
			m_logger.warn("Can't find the integer value of " + in + " .(considered 0)");
		}

		return ret;
	}

	/**
	 * does the String "list" contains "name"
	 */
	public static boolean findInList(String list, String delim, String name) {
		if (list == null || list.length() == 0) {
			return false;
		}
		m_logger.debug("looking for " + name + " inside " + list + " DELIM=" + delim);
		StringTokenizer tok = new StringTokenizer(list, delim);
		String tmp = "";
		while (tok.hasMoreTokens()) {
			tmp = tok.nextToken();
			// Tokens are trimmed and compared ignoring case, so findInList("a, B ,c", ",", "b")
			// returns true.
			if (tmp != null && tmp.length() > 0 && tmp.trim().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the content of a file.
	 */
	public static String getFileContent(String fileName) {
		// The name is passed to SecurityCheckUtil.getValidFilePath. A null result, or a path that
		// is not an existing readable regular file, returns null before anything is opened.
		String validPath = SecurityCheckUtil.getValidFilePath("DMSUtil_getFileContent", fileName);

		if (validPath == null) {
			m_logger.error("getFileContent(): Invalid file path \"" + fileName + "\"");
			return null;
		} else {
			File tmp = new File(validPath);
			if (!(tmp.exists() && tmp.canRead() && tmp.isFile())) {
				m_logger.error(fileName + " does not exist or not readable.");
				return null;
			}
		}

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis		 = new FileInputStream(validPath);//$NON-NLS-1$
			bis		 = new BufferedInputStream(fis);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[512];//$NON-NLS-1$
			int read = 0;
			while ((read = bis.read(buff)) > 0) {
				baos.write(buff, 0, read);
			}
			m_logger.debug(fileName + " is read");
			// Bytes are decoded with the platform default charset. On an IOException the error is
			// logged and null is returned.
			return baos.toString();
		} catch (IOException e) {
			m_logger.error("Failed to get content of file: " + fileName);//$NON-NLS-1$
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Create a Property object for given property values.
	 */
	public static Properties getProperties(String values) throws MalformedURLException, IOException {
		if (values == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(values, ";\n\r");//$NON-NLS-1$
		Properties props = new Properties();
		while (st.hasMoreTokens()) {
			// Each token is loaded as its own properties text, so "a=1;b=2" yields keys a and b. A
			// repeated key keeps its last value.
			props.load(new ByteArrayInputStream(st.nextToken().getBytes()));
		}
		return props;
	}

	public static String toGMT(String date) {
		try {
			// Parses with the Date(String) constructor. Input that cannot be parsed is returned
			// unchanged.
			return new Date(date).toGMTString();
		} catch (Exception e) {
			m_logger.error("Failed to convert to GMT, returning the input string as is. " + e);//$NON-NLS-1$
			return date;
		}
	}

	public static DMSProperty constructRedirectURL(DMSQuery q, String server, String ticket) {

		DMSProperty redirectArgs[] = new DMSProperty[5];
		redirectArgs[0] = new DMSProperty("Type", "URL");
		redirectArgs[1] = new DMSProperty("Ticket", ticket);
		redirectArgs[2] = new DMSProperty("Server", server);

		redirectArgs[3] = new DMSProperty("OriginalURL", q.getOriginalURL());
		String id = q.getDocID();
		// A null or empty doc ID is replaced by the literal "docID". The result is a "Redirect"
		// property whose value is the five sub-properties in this fixed order.
		if (id == null || id.length() == 0)
			id = "docID";
		redirectArgs[4] = new DMSProperty("CSI_DocID", id);
		return new DMSProperty("Redirect", redirectArgs);
	}

}
