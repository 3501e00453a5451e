package com.melsanor.vuelink.xml;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds, reads and adds elements and attributes of an LCP XML document. Searches look at the
 * direct children of the given parent only.
 */
public class DMSXmlElementsAttributes {

    private static final Logger m_logger = LogManager.getLogger(DMSXmlElementsAttributes.class);

    public DMSXmlElementsAttributes() {
    }

    /**
     * Returns the first child element of parent with the given tag name.
     *
     * @return <CODE>Element</CODE>, null if parent is null or has no such child.
     */
    public Element findElement(String name, Element parent) {
        if (parent == null) {
            return null;
        }
        // Direct children only; nested elements of the same name are never found.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Tag names are matched exactly, case and any prefix included; name must not be null.
            if ((node instanceof Element) && name.equals(((Element) node).getTagName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Returns all child elements of parent with the given tag name, in document order.
     *
     * @return <CODE>ArrayList</CODE> of <CODE>Element</CODE>, empty if there is none.
     */
    public ArrayList<Element> getChildElementsByTagName(Element parent, String name) {
        // A new list on each call, so changing it does not touch the DOM.
        ArrayList<Element> elements = new ArrayList<Element>();
        if (parent == null) {
            return elements;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ((node instanceof Element) && name.equals(((Element) node).getTagName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * Returns an attribute of an element.
     *
     * @return <CODE>String</CODE>, null if the element is null or lacks the attribute.
     */
    public String getElementAttribute(Element element, String attributeName) {
        // hasAttribute tells a missing attribute (null) from a present but empty one (""), which
        // getAttribute alone returns as "" in both cases.
        if ((element == null) || !element.hasAttribute(attributeName)) {
            return null;
        }
        return element.getAttribute(attributeName);
    }

    /**
     * Returns an attribute of the first child element of parent with the given tag name.
     *
     * @return <CODE>String</CODE>, null if there is no such element or attribute.
     */
    public String getElementAttribute(String elementName, String attributeName, Element parent) {
        // Also null when parent is null, through findElement.
        return getElementAttribute(findElement(elementName, parent), attributeName);
    }

    /**
     * Returns the text of the CDATA sections of an element, joined.
     *
     * @param element the element
     * @param trim whether surrounding whitespace is removed
     * @return <CODE>String</CODE>, null if the element has no CDATA section.
     */
    public String getElementCDATA(Element element, boolean trim) {
        if (element == null) {
            return null;
        }
        StringBuilder sb = null;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Only CDATA sections count; plain text children are ignored, so an element holding
            // just plain text gives null.
            if (node instanceof CDATASection) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                // Sections are joined with nothing in between: "ab" and "cd" give "abcd".
                sb.append(((CDATASection) node).getData());
            }
        }
        if (sb == null) {
            return null;
        }
        // Trimming happens after joining, so only the ends of the whole text are trimmed.
        return trim ? sb.toString().trim() : sb.toString();
    }

    /**
     * Adds a new element with the given tag name as the last child of parent (an element or the
     * document itself).
     *
     * @return the new <CODE>Element</CODE>, null if it could not be added.
     */
    public Element addElement(String name, Node parent, Document document) {
        // createElement throws DOMException for an invalid name, and appendChild does so for a
        // second root of a document; either way null is returned.
        try {
            Element element = document.createElement(name);
            parent.appendChild(element);
            return element;
        } catch (DOMException e) {
            m_logger.error("Can't add <" + name + "> XML element", e);
            return null;
        }
    }

    /**
     * Adds a CDATA section holding data as the last child of parent.
     *
     * @return <CODE>true</CODE> if added.
     */
    public boolean addCDATASection(String data, Element parent, Document document) {
        try {
            // A DOMException arises, for example, when parent belongs to another document than the
            // one given.
            parent.appendChild(document.createCDATASection(data));
            return true;
        } catch (DOMException e) {
            m_logger.error("Can't add CDATA section to <" + parent.getTagName() + ">", e);
            return false;
        }
    }
}
