package com.melsanor.vuelink.xml;

import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.propsaction.DMSProperty;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Class is used for handling and processing XML documents that define outgoing
 * LCP responses to Server.
 *
 */
public class DMSXmlResponse extends DMSXmlDocument implements DMSXmlDocumentDefs {

    private static final Logger m_logger = LogManager.getLogger(DMSXmlResponse.class);
    /**
     * The <CODE>Response</CODE> Element
     */
    private Element m_responseElement = null;
    
    /**
     * Class Constructor.
     *
     * @throws ParserConfigurationException
     */
    private DMSXmlResponse() throws ParserConfigurationException {
        
        // This builder only creates a blank document and parses no input.
        m_xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        
        m_dmsAction = new DMSXmlAction();
        m_dmsXmlElmtsAttrs = new DMSXmlElementsAttributes();
        m_dmsXmlProperties = new DMSXmlProperties();
        m_dmsXmlErrors = new DMSXmlErrors();
        
        // Create main top level container
        m_dmsXmlElmtsAttrs.addElement("CSIDATA", m_xmlDoc, m_xmlDoc);
    }
    
    /**
     * Creates new <CODE>DMSXmlResponse</CODE> object.
     *
     * @return <CODE>DMSXmlResponse</CODE> object. <CODE>null</CODE> object is
     * returned if error occurs.
     */
    public static DMSXmlResponse createDMSResponse() {
        
        DMSXmlResponse dmsXmlResponse = null;
        try {
            dmsXmlResponse = new DMSXmlResponse();
        } catch (ParserConfigurationException e) {
            m_logger.error("Failed to create new DMS XML document", e);
            return null;
        }
        
        // A half-built document without <Response> is never handed out; callers get null.
        if (!dmsXmlResponse.createResponse()) {
            return null;
        }
        
        return dmsXmlResponse;
    }
    
    /**
     * Creates main XML document element for LCP response.
     */
    private boolean createResponse() {
        
        // XML Entity: <CSIDATA>
        Element responseElement = getRoot();
        if (responseElement == null) {
            return false;
        }
        // XML Entity: <Response>
        responseElement = m_dmsXmlElmtsAttrs.addElement("Response",
                responseElement, m_xmlDoc);
        if (responseElement == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns main "response" element.
     *
     * @return <CODE>Element</CODE>.
     */
    private Element getDMSResponse() {
        
        // The lookup is cached on first success; later calls reuse that element.
        if (m_responseElement == null) {
            // XML Entity: <Response>
            m_responseElement = m_dmsXmlElmtsAttrs.findElement("Response", getRoot());
        }
        
        return m_responseElement;
    }
    
    /**
     * Returns the first <CODE>DMSProperty</CODE> object from document
     * <CODE>Response</CODE> element represented by this wrapper.
     *
     * @return <CODE>DMSProperty</CODE> response property.
     */
    public DMSProperty getResponseProperties() {
        
        // XML Entity: <Response>
        Element dmsResponseElement = getDMSResponse();
        if (dmsResponseElement == null) {
            return null;
        }
        
        Element propertiesContainer = m_dmsXmlElmtsAttrs.
                findElement("GetProperties", dmsResponseElement);
        if (propertiesContainer == null) {
            return null;
        }
        
        DMSProperty properties = null;
        ArrayList arrProperties = m_dmsXmlProperties.
                getProperties(propertiesContainer, m_dmsXmlElmtsAttrs);
        if (!arrProperties.isEmpty()) {
            // Only the first top-level property is returned; any others are discarded.
            properties = ((DMSProperty[]) arrProperties.
                    toArray(new DMSProperty[] {}))[0];
        }
        
        return properties;
    }
    
    /**
     * Adds an error to the document represented by this wrapper.
     *
     * @param hasUserInterface is a <code>boolean</code> user interface flag
     * of the error.
     * @param errorCode is a <code>int</code> value of the error code.
     * @param errorMessage is a <code>String</code> value. Message explains 
     * error.
     * @return <CODE>boolean</CODE>.
     */
    public boolean addError(boolean hasUserInterface, int errorCode, String errorMessage) {
        
        return m_dmsXmlErrors.
                addError(hasUserInterface, errorCode, errorMessage,
                m_dmsXmlElmtsAttrs, getXMLDoc(), getRoot());
    }
    
    /**
     * Adds Vuelink exception to the <CODE>Response</CODE> element of the XML Document.
     *
     * @param e is an exception whose message is used as error description.
     * @return <CODE>boolean</CODE>
     */
    public boolean addError(VuelinkException e) {
        return m_dmsXmlErrors.addError(e, m_dmsXmlElmtsAttrs, getXMLDoc(), getRoot());
    }
    
    /**
     * Adds <CODE>DMSProperty</CODE> objects to the document <CODE>Response
     * </CODE> element represented by this wrapper.
     *
     * @param properties is an array of <CODE>DMSProperty</CODE>
     * @param actionName name of the action
     * @return <CODE>boolean</CODE>
     */
    public boolean addProperties(DMSProperty[] properties, String actionName) {
        return m_dmsXmlProperties.
                addProperties(properties, actionName,
                m_dmsXmlElmtsAttrs, getXMLDoc(), getRoot());
    }
    
    /**
     * Adds <CODE>DMSProperty</CODE> to the <CODE>Response</CODE> element
     * of the XML Document.
     *
     * @param property <CODE>DMSProperty</CODE> object.
     * @return <CODE>boolean</CODE>
     */
    public boolean addProperty(DMSProperty property) {
        return m_dmsXmlProperties.
                addProperty(property, m_dmsXmlElmtsAttrs, getXMLDoc(), getRoot());
    }
}
