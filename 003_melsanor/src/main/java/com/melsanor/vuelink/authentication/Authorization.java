/*
 * Holds a cookie, an array of named authorization entries and optional DMS arguments, and finds
 * credentials among the entries by name, ignoring case. The user name and ticket lookups return
 * the value of the first matching entry. The password lookup skips entries with an empty value and
 * decrypts through the shared Decrypter when a non-empty "PK" child is present. Every lookup
 * returns null when no entries are set or none matches.
 */
package com.melsanor.vuelink.authentication;

import com.melsanor.vuelink.io.Base64;
import com.melsanor.vuelink.property.Property;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p> Holder for authentication parameters: an optional cookie, the authorization entries and
 * optional DMS arguments. </p>
 *
 * <p> Entries are looked up by name, ignoring case: "username", "password" (optionally encrypted,
 * with a "PK" child holding the client public key) and "Ticket". </p>
 */
public class Authorization implements Serializable {
	
	static final long serialVersionUID = -3155408776547072577L;
	
	private static final Logger m_logger = LogManager.getLogger(Authorization.class);
	protected String m_cookie;
	protected Property[] m_authorization = null;
	protected Property[] m_dmsArguments = null;
	/**
	 * Leaves both entry arrays null, so the entry count is zero and every credential lookup
	 * returns null.
	 */
	public Authorization() {
		m_cookie = null;
	}

	public Authorization(final Property[] authorization) {
		this();
		m_authorization = authorization;
	}

	public Authorization(final String cookie, final Property[] authorization, final Property[] dmsArguments) {
		m_cookie = cookie;
		m_authorization = authorization;
		m_dmsArguments = dmsArguments;		
	}	
	
	public Authorization(final String cookie, final Property[] authorization ) {
		this(authorization);
		m_cookie = cookie;
	}

	public Authorization(String cookie) {
		m_cookie = cookie;
		m_authorization = null;
	}	
		

	public String getCookie() {
		return m_cookie;
	}

	public Property[] getEntries() {
		return m_authorization;
	}

	/**
	 * A negative or out-of-range index returns null rather than throwing.
	 */
	public Property getEntry(int i) {
		if ((m_authorization == null) || (i < 0) || (i >= m_authorization.length))
			return null;
		return m_authorization[i];
	}

	public int getEntryCount() {
		if (m_authorization == null)
			return 0;
		return m_authorization.length;
	}
	
	public void setDMSArguments( final Property[] dmsArguments) {
		m_dmsArguments = dmsArguments;  
	}
	
	public Property[] getDMSArguments() {
		return m_dmsArguments;
	}

	/**
	 * Appends only the entry names, one per line, so entry values such as the password never
	 * appear in the output.
	 */
	public String toString() {
		String out = "[Authorization : Cookie =" + m_cookie + "]";
		if (m_authorization != null){
			for(int i =0; i < m_authorization.length; i++) {
				out += "\n"+m_authorization[i].getName();
			}
		}

			return out;
	}

	/**
	 * @return user name
	 */
	public String getUserName() {
		if (m_authorization == null)
			return null;

		for (Property entry : m_authorization) {
			if (entry.getName().equalsIgnoreCase("username")) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * @return user password, decrypted if a "PK" child entry is present
	 */
	public String getPassword() {
		if (m_authorization == null)
			return null;

		for (Property entry : m_authorization) {
			if (entry.getName().equalsIgnoreCase("password")) {
				String value = entry.getValue();
				// A null or empty value moves on to the next "password" entry instead of
				// returning.
				if ((value != null) && (value.length() > 0)) {
					Property[] children = entry.getChildren();
					if ((children != null) && (children.length > 0)) {
						for (Property child : children) {
							if (child.getName().equalsIgnoreCase("PK")) {
								String pKey = child.getValue();
								if ((pKey != null) && (pKey.length() > 0)) {
									try {
										// Creates the shared Decrypter only if none exists yet;
										// its private key is combined with the client key in
										// pkPart to derive the DES key, so the value must have
										// been encrypted against this instance's public key.
										Decrypter.init();
										byte[] sourcePart = Base64.decode(value);
										byte[] pkPart = Base64.decode(pKey);
										Decrypter decrypter = Decrypter.getDecrypter();
										byte[] decrypted = decrypter.decript(
												sourcePart, pkPart);
										value = new String(decrypted, "UTF-8");
									} catch (Exception e) {
										m_logger.error("Failed to decrypt password: " + e);
										return null;
									}
								}
							}
						}
					}
					// Without a non-empty "PK" child, the stored value is returned unchanged.
					return value;
				}
			}
		}
		return null;
	}

	public String getPublicKey() {
		return null;
	}
	public String getTicket() {
		if (m_authorization == null)
			return null;
		for (Property entry : m_authorization) {
			if (entry.getName().equalsIgnoreCase("Ticket")) {
				return entry.getValue();
			}
		}
		return null;
	}	

}
