package com.melsanor.core;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * Options of a mobile pack (package file) made by the server: output file, rendition, markups,
 * resources, passwords, expiry date and stream encryption.
 */
public class MobilePackOptions implements Serializable
{
	/**
	 * Changing this value makes options serialized under the old value fail to deserialize.
	 */
	static final long serialVersionUID = -8719590244376213716L;

	private String fileName;
	private boolean mailToRequired;
	private boolean streamingFileIncluded;
	private ConvertOptions convertOptions;
	private Property[] markups;
	private PAN_RESOURCEINFO[] resources;
	private byte[] password;
	/**
	 * Keyed by the markup string; setting a markup again replaces its digest. Hashtable rejects a
	 * null markup or digest.
	 */
	private Hashtable markupPasswords = new Hashtable();
	private Date expiryDate;
	private String transformation;
	/**
	 * Being transient, it is null after deserialization, so the receiving side must not rely on
	 * it.
	 */
	private transient Cancelable cancelable;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }

	public boolean isMailToRequired() { return mailToRequired; }
	public void setMailToRequired(boolean required) { this.mailToRequired = required; }

	public boolean isStreamingFileIncluded() { return streamingFileIncluded; }
	public void setStreamingFileIncluded(boolean included) { this.streamingFileIncluded = included; }

	/** @return the options of the rendition put into the pack */
	public ConvertOptions getConvertOptions() { return convertOptions; }
	public void setConvertOptions(ConvertOptions options) { this.convertOptions = options; }

	public void setMarkups(Property[] markups) { this.markups = markups; }

	public void setResources(PAN_RESOURCEINFO[] resources) { this.resources = resources; }

	/** @param password the digest of the pack password */
	public void setPassword(byte[] password) { this.password = password; }

	/** Sets the password digest of one markup. */
	public void setMarkupPassword(String markup, byte[] password)
	{
		markupPasswords.put(markup, password);
	}

	public Date getExpiryDate() { return expiryDate; }
	public void setExpiryDate(Date date) { this.expiryDate = date; }

	/** @return the name of the encryption of the file streams */
	public String getTransformation() { return transformation; }
	/**
	 * The name is stored as given; nothing here checks it.
	 */
	public void setTransformation(String transformation) { this.transformation = transformation; }

	/** The cancelable stays on the client; it is not sent to the server. */
	public Cancelable getCancelable() { return cancelable; }
	public void setCancelable(Cancelable cancelable) { this.cancelable = cancelable; }
}
