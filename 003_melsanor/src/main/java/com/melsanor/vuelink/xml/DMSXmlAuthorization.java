/*
 * Parses the content of an Authorization block into a DOM document of its own through a static
 * factory, and exposes its root element. The action, property and error helpers of the base class
 * are never set here and stay null.
 */
package com.melsanor.vuelink.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The decrypted content of an <CODE>Authorization</CODE> block, parsed as its own document
 * whose root is the <CODE>Authorization</CODE> element.
 */
public class DMSXmlAuthorization extends DMSXmlDocument {

    private DMSXmlAuthorization(InputSource is) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace aware and not validating. The two features stop the parser from loading
        // external general and parameter entities, and setFeature throws
        // ParserConfigurationException when the parser cannot honor them.
        docBuilderFactory.setNamespaceAware(true);
        docBuilderFactory.setValidating(false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // Warnings and errors are only logged; a fatal error is rethrown and ends parse with a
        // SAXException.
        docBuilder.setErrorHandler(new DMSXmlDocument.DMSXmlErrorHandler());
        m_xmlDoc = docBuilder.parse(is);
    }

    /**
     * Parses the InputSource given.
     *
     * @return <CODE>DMSXmlAuthorization</CODE>
     */
    public static DMSXmlAuthorization parseXMLInputSource(InputSource xmlInputSource)
            throws ParserConfigurationException, SAXException, IOException {
        return new DMSXmlAuthorization(xmlInputSource);
    }

    /**
     * Returns the <CODE>Authorization</CODE> element.
     *
     * @return <CODE>Element</CODE>
     */
    public Element getDMSAuthorization() {
        return getRoot();
    }
}
