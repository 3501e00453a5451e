package com.melsanor.vuelink.xml;

import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.propsaction.arguments.DMSArgumentImp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the action of an LCP request. The action is the child element of <CODE>Request</CODE>
 * that is none of the request's fixed elements; its tag name is the action name, for example
 * <CODE>&lt;GetProperties&gt;</CODE>.
 */
public class DMSXmlAction {

    /** Child elements of <CODE>Request</CODE> that are not the action. */
    private static final List<String> REQUEST_ELEMENTS = Arrays.asList(
            "OriginalURL", "CSI_DocID", "CSI_ClbSessionID", "CSI_ClbSessionData", "Authorization", "Properties");

    /** Child elements of the action element that are not extra arguments. */
    private static final List<String> ACTION_ELEMENTS = Arrays.asList("Property", "CSI_Notifications");

    public DMSXmlAction() {
    }

    /**
     * Returns the action element of the request.
     *
     * @param dmsRequestElement the <CODE>Request</CODE> element
     * @return <CODE>Element</CODE>, null if there is none.
     */
    public Element getDMSAction(Element dmsRequestElement) {
        if (dmsRequestElement == null) {
            return null;
        }
        // The first element child not listed in REQUEST_ELEMENTS is the action; text, comments and
        // any later unknown elements are ignored. Names are compared with getNodeName, so a
        // namespace prefix stays part of the name.
        for (Node node = dmsRequestElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ((node instanceof Element) && !REQUEST_ELEMENTS.contains(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Returns the action name, the tag name of the action element.
     *
     * @return <CODE>String</CODE>, null if the request has no action.
     */
    public String getActionName(Element dmsRequestElement) {
        Element actionElement = getDMSAction(dmsRequestElement);
        // This is the raw node name, prefix included when the document uses one.
        return (actionElement == null) ? null : actionElement.getNodeName();
    }

    /**
     * Adds the extra arguments of the action to extraArguments: each child element of the action
     * element other than <CODE>Property</CODE> and <CODE>CSI_Notifications</CODE> is one argument,
     * named by its tag, typed by its "type" attribute, and valued by its "value" attribute or else
     * its CDATA.
     *
     * @return <CODE>true</CODE> if the request has an action.
     */
    public boolean getExtraArgs(ArrayList<DMSArgument> extraArguments, Element dmsRequestElement,
            DMSXmlElementsAttributes dmsXmlElementsAttributes) {
        Element actionElement = getDMSAction(dmsRequestElement);
        // On false, extraArguments is left untouched.
        if (actionElement == null) {
            return false;
        }
        // Arguments are appended in document order; extraArguments is not cleared first.
        for (Node node = actionElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ((node instanceof Element) && !ACTION_ELEMENTS.contains(node.getNodeName())) {
                Element argElement = (Element) node;
                // An empty value="" attribute gives "" rather than null, so the CDATA is not
                // consulted.
                String value = dmsXmlElementsAttributes.getElementAttribute(argElement, "value");
                if (value == null) {
                    // The CDATA is not trimmed, so its surrounding whitespace stays in the value.
                    value = dmsXmlElementsAttributes.getElementCDATA(argElement, false);
                }
                // With neither a value attribute nor CDATA, the value is null and its length -1; a
                // missing type attribute gives a null type.
                extraArguments.add(new DMSArgumentImp(argElement.getTagName(),
                        dmsXmlElementsAttributes.getElementAttribute(argElement, "type"),
                        (value == null) ? -1 : value.length(), value));
            }
        }
        return true;
    }
}
