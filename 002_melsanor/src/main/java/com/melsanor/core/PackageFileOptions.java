package com.melsanor.core;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains the options for creating a package file. Use the setter methods
 * to specify the options.
 */
public class PackageFileOptions implements Serializable {
    /**
     * @serial Version Identifier
     */
    static final long serialVersionUID = -1935899343284862605L;

    /**
     * @serial
     */
    private boolean m_baseIncluded = false; // whether base file should be packaged


    /**
     * @serial
     */
    private boolean m_metafileIncluded = true; // whether markup meta file should be packaged

    /**
     * @serial
     */
    private PAN_RESOURCEINFO[] m_resources = null; // ResourceInfo array to be packaged

    /**
     * @serial
     */
    private Property[] m_markups = null; // selected markup elements to be packaged


    /**
     * @serial
     */
    private String m_fileName = null; // file name for package file

    /**
     * @serial
     */
    private byte[] m_pwd = null; // password for package file

    /**
     * @serial
     */
    private Date m_expiryDate = null; // expiry date for package file

    /**
     * @serial
     */
    private String m_mailToAddr = null; // mail to address

    /**
     * Default constructor.
     */
    public PackageFileOptions() {
    }

    /**
     * Set whether the base file should be packaged
     *
     * @param flag true if the base file should be packaged, and false otherwise
     */
    public void setBaseFileIncluded(boolean flag) {
        // Only a stored flag; the defaults leave the base file out and the markup metafile in.
        m_baseIncluded = flag;
    }

    /**
     * Get whether base file should be packaged.
     *
     * @return boolean value corresponding to whether base file should be packaged
     */
    public boolean isBaseFileIncluded() {
        return m_baseIncluded;
    }

    /**
     * Set whether markup meta file should be packaged.
     *
     * @param flag true if meta file should be packaged, and false otherwise
     */
    public void setMetafileIncluded(boolean flag) {
        m_metafileIncluded = flag;
    }

    /**
     * Get whether markup meta file should be packaged.
     *
     * @return boolean value corresponding to whether markup meta file should be packaged
     */
    public boolean isMetafileIncluded() {
        return m_metafileIncluded;
    }

    /**
     * Sets which resources should be packaged. Can specify null if no resources should be packaged.
     *
     * @param resources PAN_RESOURCEINFO array which contains the data of resources to be packaged
     */
    public void setResources(PAN_RESOURCEINFO[] resources) {
        // The array reference is stored as given and returned as is by getResources, so later
        // changes to the caller's array show through here.
        m_resources = resources;
    }

    /**
     * Get PAN_RESOURCEINFO array specifying which resources should be packaged.
     *
     * @return PAN_RESOURCEINFO array specifying which resources should be packaged
     */
    public PAN_RESOURCEINFO[] getResources() {
        return m_resources;
    }

    /**
     * Sets the markup elements to be packaged. Can specify null if no markup elements should be packaged.
     *
     * @param markups Property array each Property in this array represents a markup element to be packaged
     */
    public void setMarkups(Property[] markups) {
        // Stored by reference like the resources; null means no markup elements are selected.
        m_markups = markups;
    }

    /**
     * Get an array of Property object which represents markup elements that should be packaged.
     *
     * @return array of Property object which represents markup elements that should be packaged
     */
    public Property[] getMarkups() {
        return m_markups;
    }


    /**
     * Sets the name for the package file.
     *
     * @param fileName file name for package file
     */
    public void setFileName(String fileName) {
        // Null, the default, means no file name has been set.
        m_fileName = fileName;
    }

    /**
     * Get name for package file.
     *
     * @return String which specifies name for package file
     */
    public String getFileName() {
        return m_fileName;
    }


    /**
     * Set password for the package file.
     * Pass null if no password should be set.
     *
     * @param pwd byte array which represents password
     */
    public void setPassword(byte[] pwd) {
        // The byte array is kept by reference, so clearing it in the caller after this call also
        // clears the stored password.
        m_pwd = pwd;
    }

    /**
     * Get byte array which represents the password for the package file.
     *
     * @return byte array which represents password
     */
    public byte[] getPassword() {
        return m_pwd;
    }

    /**
     * Sets the expiry date of the package file.
     *
     * @param expDate Date object specifying expiry date of package file
     */
    public void setExpiryDate(Date expDate) {
        // Null, the default, means no expiry date is set; the Date is kept by reference.
        m_expiryDate = expDate;
    }

    /**
     * Get expiry date of the package file.
     *
     * @return expiry date of the package file
     */
    public Date getExpiryDate() {
        return m_expiryDate;
    }

    /**
     * Sets the email address to which the package file should be sent.
     *
     * @param mailToAddr String which represents email address to which the package file should be sent
     */
    public void setMailToAddress(String mailToAddr) {
        // Null, the default, means no address has been set.
        m_mailToAddr = mailToAddr;
    }

    /**
     * Get email address to which the package file will be sent.
     *
     * @return String which represents email address to which the package file will be sent
     */
    public String getMailToAddress() {
        return m_mailToAddr;
    }
}
