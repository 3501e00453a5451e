package com.melsanor.vuelink.xml;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base of the LCP XML documents: the DOM document and the helpers that read and write its parts.
 */
public abstract class DMSXmlDocument {

    private static final Logger m_logger = LogManager.getLogger(DMSXmlDocument.class);

    /**
     * Set by subclasses; it stays null until a document is parsed or built.
     */
    protected Document m_xmlDoc = null;
    protected DMSXmlAction m_dmsAction = null;
    protected DMSXmlElementsAttributes m_dmsXmlElmtsAttrs = null;
    protected DMSXmlProperties m_dmsXmlProperties = null;
    protected DMSXmlErrors m_dmsXmlErrors = null;

    /**
     * Returns the DOM document.
     *
     * @return <CODE>Document</CODE>
     */
    public Document getXMLDoc() {
        return m_xmlDoc;
    }

    /**
     * Returns the top level element of the document, null while it has none.
     *
     * @return <CODE>Element</CODE>
     */
    public Element getRoot() {
        // Throws NullPointerException while m_xmlDoc is null.
        return m_xmlDoc.getDocumentElement();
    }

    /**
     * Logs parser warnings and errors; a fatal error stops the parsing.
     */
    static class DMSXmlErrorHandler implements ErrorHandler {

        @Override
        public void warning(SAXParseException e) {
            // Warnings do not stop the parsing.
            m_logger.warn("XML parsing warning at line " + e.getLineNumber() + ": " + e.getMessage());
        }

        @Override
        public void error(SAXParseException e) {
            // Recoverable errors are only logged and the parsing goes on.
            m_logger.error("XML parsing error at line " + e.getLineNumber() + ": " + e.getMessage());
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            m_logger.error("XML parsing fatal error at line " + e.getLineNumber() + ": " + e.getMessage());
            // Rethrowing makes DocumentBuilder.parse fail with this same exception.
            throw e;
        }
    }
}
