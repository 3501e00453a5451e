package com.melsanor.vuelink.xml;

import com.melsanor.vuelink.authentication.Authorization;
import com.melsanor.vuelink.authentication.Decrypter;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class is used for handling and processing XML documents that define incoming
 * LCP requests from Server.
 *
 */
public class DMSXmlRequest extends DMSXmlDocument implements DMSXmlDocumentDefs {

    private static final Logger m_logger = LogManager.getLogger(DMSXmlRequest.class);
    /**
     * Request element
     */
    private Element m_requestElement = null;

    /**
     * The Class constructor
     *
     * @param is an <code>InputSource</code> object
     * @param entityResolver an <code>EntityResolver</code> object
     * @throws ParserConfigurationException
     * @throws SAXParseException
     * @throws SAXException
     * @throws IOException
     */
    private DMSXmlRequest(InputSource is, EntityResolver entityResolver) throws ParserConfigurationException, SAXParseException, SAXException, IOException {
        
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setNamespaceAware(true);
        docBuilderFactory.setValidating(false);
        
        try {
            // Turning off external general and parameter entities keeps the parser from loading
            // outside resources named in a request; a parser that lacks the feature only logs a
            // warning, and parsing continues.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException  e) {
            m_logger.warn("DMSXmlRequest: ERROR_PARSING_EXTERNAL_ENTITIES");
        }
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException  e) {
            m_logger.warn("DMSXmlRequest: ERROR_PARSING_EXTERNAL_ENTITIES");
        }
        
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        
        // Clearing the resolver means the entityResolver argument is never used; entity handling
        // falls back to the parser default.
        docBuilder.setEntityResolver(null);
        docBuilder.setErrorHandler(new DMSXmlDocument.DMSXmlErrorHandler());
        
        // Parse errors go to DMSXmlErrorHandler; exceptions from parse leave the constructor and
        // no object is created.
        m_xmlDoc = docBuilder.parse(is);
        
        m_dmsAction = new DMSXmlAction();
        m_dmsXmlElmtsAttrs = new DMSXmlElementsAttributes();
        m_dmsXmlProperties = new DMSXmlProperties();
        m_dmsXmlErrors = new DMSXmlErrors();
        
        try {
            // normalize merges adjacent text nodes, so trimmed text values in getProperties come
            // out whole; any failure here is ignored.
            m_xmlDoc.getDocumentElement().normalize();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Parses the InputSource given.
     *
     * @param xmlInputSource is a <code>InputSource</code> object.
     * @param entityResolver an <code>EntityResolver</code> object
     * @return <CODE>DMSXmlRequest</CODE> object which represented the given
     * XML <CODE>InputSource</CODE>.
     * @throws ParserConfigurationException
     * @throws SAXParseException
     * @throws SAXException
     * @throws IOException
     */
    public static DMSXmlRequest parseXMLInputSource(InputSource xmlInputSource, EntityResolver entityResolver)
            throws ParserConfigurationException, SAXParseException, SAXException, IOException {
        return new DMSXmlRequest(xmlInputSource, entityResolver);
    }
 
    /**
     * Returns main "request" element.
     *
     * @return <CODE>Element</CODE>.
     */
    Element getDMSRequest() {
        
        // The lookup result is cached; a null result is not, so the search repeats on every call
        // while no <Request> exists.
        if (m_requestElement == null) {
            // XML Entity: <Request>
            m_requestElement = m_dmsXmlElmtsAttrs.findElement("Request", getRoot());
        }
        
        return m_requestElement;
    }
    
    /**
     * Checks if given LCP XML package is DMS request.
     *
     * @return <CODE>true</CODE> if given package is DMS request. Otherwise
     * <CODE>false</CODE> value is returned.
     */
    public boolean isDMSRequest() {
        return (getDMSRequest() != null);
    }
    
    /**
     * Gets Original URL - URL of the page from which the action is originating.
     *
     * @return <CODE>String</CODE> object containing URL. <CODE>null</CODE> 
     * if there is no URL.
     */
    public String getOriginalURL() {
        return m_dmsXmlElmtsAttrs.getElementAttribute("OriginalURL",
                "value", getDMSRequest());
    }
    
    /**
     * Gets the CSI document ID represented in a string format.
     *
     * @return <CODE>String</CODE> object containing CSI Document ID.
     * <CODE>null</CODE> if there is no Document Id.
     */
    public String getDocID() {
        return m_dmsXmlElmtsAttrs.getElementAttribute("CSI_DocID",
                "value", getDMSRequest());
    }
    
    /**
     * Gets Client Session ID
     *
     * @return <CODE>String</CODE>
     */
    public String getClbSessionID() {
        return m_dmsXmlElmtsAttrs.getElementAttribute("CSI_ClbSessionID",
                "value", getDMSRequest());
    }
    
    /**
     * Gets Client Session Data
     *
     * @return <CODE>String</CODE>
     */
    public String getClbSessionData() {
        return m_dmsXmlElmtsAttrs.getElementAttribute("CSI_ClbSessionData",
                "value", getDMSRequest());
    }
    
    /**
     * Gets the authorization block. The CSI 's decrypter class is currently used
     * to decrypt the block if it carries a key. Cookie is saved on the
     * <code>Authorization</code> object.
     *
     * @return <CODE>Authorization</CODE>
     */
    public Authorization getAuthorization() {
        
        // XML Entity: <Request>
        Element dmsRequestElement = getDMSRequest();
        if (dmsRequestElement == null) {
            return null;
        }
        // XML Entity: <Authorization>
        Element authorizationElement =
                m_dmsXmlElmtsAttrs.findElement("Authorization", dmsRequestElement);
        
        if (authorizationElement == null) {
            return null;
        }
        String key = m_dmsXmlElmtsAttrs.getElementAttribute(authorizationElement, "KEY");
        
        // Only a non-empty KEY triggers decryption; otherwise the plain element is read as-is.
        if ((key != null) && (key.length() > 0)) {
            String encryptedCDATA = m_dmsXmlElmtsAttrs.getElementCDATA(authorizationElement, false);
            try {
                // With a key but no CDATA, the original element is used without decryption.
                if ((encryptedCDATA != null) && (encryptedCDATA.length() > 0)) {
                    Decrypter.init();
                    byte[] decryptedCDATA = Decrypter.getDecrypter().decript(Base64.decode(encryptedCDATA), Base64.decode(key));
                    String decryptedXML = new String(decryptedCDATA, "UTF-8");
                    // The decrypted text is wrapped in an <Authorization> root so it parses as one
                    // document, then replaces the element read below.
                    String newXML = "<Authorization>" + decryptedXML + "</Authorization>";
                    authorizationElement = DMSXmlAuthorization.
                            parseXMLInputSource(new InputSource(new StringReader(newXML))).
                            getDMSAuthorization();
                }
            } catch (Exception e) {
                m_logger.error("Failed to decrypt authorization content", e);
                // A failed decryption returns an Authorization with null cookie and properties
                // rather than null, so callers can tell it apart from a missing block.
                return new Authorization(null, null);
            }
        } else {
            // Authorization block is not necessary encrypted
            m_logger.warn("Authorization block is not encrypted!");
        }
        
        String cookie = m_dmsXmlElmtsAttrs.
                getElementAttribute("Cookie", "value", authorizationElement);
        
        DMSProperty[] properties = null;
        ArrayList arrProperties =
                m_dmsXmlProperties.getProperties(authorizationElement, m_dmsXmlElmtsAttrs);
        if (!arrProperties.isEmpty()) {
            properties = (DMSProperty[]) arrProperties.toArray(new DMSProperty[] {});
        }
        
        // An empty block with neither a cookie nor properties counts as missing.
        if (cookie == null && properties == null) {
            m_logger.error("Encountered Authorization without cookie and properties");
            return null;
        }
        
        return new Authorization(cookie, properties);
    }
    
    /**
     * Returns DMS action name (DMS command).
     *
     * @return DMS action name (DMS command)
     */
    public String getActionName() {
        return m_dmsAction.getActionName(getDMSRequest());
    }
    
    /**
     * Returns extra arguments of the Request
     *
     * @param extraArguments the <CODE>ArrayList</CODE> Object
     * @return <CODE>true</CODE> if success. Otherwise <CODE>false</CODE>
     * value is returned.
     */
    public boolean getExtraArgs(ArrayList<DMSArgument> extraArguments) {
        return m_dmsAction.getExtraArgs(extraArguments, getDMSRequest(), m_dmsXmlElmtsAttrs);
    }
    
    /**
     * Returns <CODE>DMSProperty[]</CODE> objects from document <CODE>
     * Request </CODE> element represented by this wrapper.
     *
     * @return <CODE>DMSProperty[]</CODE>.
     */
    public DMSProperty[] getDMSArgsProperties() {
        return m_dmsXmlProperties.getDMSArgsProperties(m_dmsXmlElmtsAttrs, getDMSRequest());
    }

    /**
     * Returns <CODE>DMSProperty[]</CODE> objects of <CODE>GetProperty
     * </CODE> or <CODE>SetProperty</CODE> documents.
     *
     * @return <CODE>DMSProperty[]</CODE>.
     */
    public DMSProperty[] getProperties() {
        return m_dmsXmlProperties.getProperties(m_dmsAction, m_dmsXmlElmtsAttrs, getDMSRequest());
    }    
}
