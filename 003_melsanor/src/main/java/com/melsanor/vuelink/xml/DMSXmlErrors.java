package com.melsanor.vuelink.xml;

import com.melsanor.vuelink.defs.VuelinkException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes errors into the <CODE>Response</CODE> element of an LCP response, each as
 * <CODE>&lt;Error code="..." ui="true|false"&gt;</CODE> with the message as CDATA.
 */
public class DMSXmlErrors {

    private static final Logger m_logger = LogManager.getLogger(DMSXmlErrors.class);

    public DMSXmlErrors() {
    }

    /**
     * Adds an error to the <CODE>Response</CODE> element found under root.
     *
     * @return <CODE>true</CODE> if added.
     */
    public boolean addError(boolean hasUserInterface, int errorCode, String errorMessage,
            DMSXmlElementsAttributes dmsXmlElementsAttributes, Document document, Element root) {
        Element responseElement = dmsXmlElementsAttributes.findElement("Response", root);
        if (responseElement == null) {
            m_logger.error("Can't add <Error> XML element: <Response> element doesn't exist!");
            return false;
        }
        Element errorElement = dmsXmlElementsAttributes.addElement("Error", responseElement, document);
        if (errorElement == null) {
            return false;
        }
        errorElement.setAttribute("code", Integer.toString(errorCode));
        errorElement.setAttribute("ui", hasUserInterface ? "true" : "false");
        // A null message still counts as added, and the Error element is left empty.
        if (errorMessage != null) {
            // A non-null message goes in as a CDATA section, so characters such as < and & need no
            // escaping there. The result of that step becomes the result of the whole call.
            return dmsXmlElementsAttributes.addCDATASection(errorMessage, errorElement, document);
        }
        return true;
    }

    /**
     * Adds the return code and message of a Vuelink exception as an error.
     *
     * @return <CODE>true</CODE> if added.
     */
    public boolean addError(VuelinkException e,
            DMSXmlElementsAttributes dmsXmlElementsAttributes, Document document, Element root) {
        // Errors taken from an exception are always marked ui="false", and the exception message
        // is used as is.
        return addError(false, e.getErrorCode(), e.getMessage(), dmsXmlElementsAttributes, document, root);
    }
}
