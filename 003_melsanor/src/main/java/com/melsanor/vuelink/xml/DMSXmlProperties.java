/*
 * Converts between DOM elements and DMSProperty trees in both directions, keeping no state of its
 * own beyond a shared logger. On the read side, getProperties walks the <Property> elements under
 * a parent and calls itself on each one, so nested <Property> elements become child DMSProperty
 * objects; the two public readers pick the starting element and turn the list into an array, or
 * null when it is empty. On the write side, the public addProperties and the package addProperty
 * locate <Response> under the document root, then hand off to private overloads that write GUI
 * element tags or <Property> elements, recursing into children. Every write method reports failure
 * by returning false.
 */
package com.melsanor.vuelink.xml;

import com.melsanor.vuelink.defs.DMSDefs;
import com.melsanor.core.DocID;
import com.melsanor.vuelink.io.Base64Encoder;
import com.melsanor.vuelink.property.GUIElementCombo;
import com.melsanor.vuelink.property.GUIElementEdit;
import com.melsanor.vuelink.property.GUIElementList;
import com.melsanor.vuelink.property.GUIElementStatic;
import com.melsanor.vuelink.property.Property;
import com.melsanor.vuelink.propsaction.DMSProperty;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class is used to handle and process XML Document with DMS Controller
 * arguments and properties.
 *
 */
public class DMSXmlProperties implements DMSXmlDocumentDefs, DMSDefs {

    private static final Logger m_logger = LogManager.getLogger(DMSXmlProperties.class);

    /**
     * The class constructor.
     */
    public DMSXmlProperties() {
    
    }
    
    /**
     * Returns <CODE>Properties</CODE> of the specified parent element.
     *
     * @param parent is a <code>Element</code> which is used to find DMS
     * properties.
     * @param dmsXmlElementsAttributes is a
     * <code>DMSXmlElementsAttributes</code> object which is used for
     * <code> Element</code> search.
     * @return <CODE>ArrayList</CODE> of <CODE>DMSProperty</CODE> objects.
     */
    ArrayList<DMSProperty> getProperties(Element parent, DMSXmlElementsAttributes dmsXmlElementsAttributes) {
    
        // Reused across loop iterations; each pass reassigns it from the list of <Property>
        // children.
        Element propertyElement = null;
        // XML Entity: <Property>
        ArrayList elements = dmsXmlElementsAttributes.
                getChildElementsByTagName(parent, "Property");
        
        // Sizes the result for the worst case; elements without a name, or with an empty value
        // attribute, add nothing, so the list can end up shorter than len.
        int len = elements.size();        
        ArrayList<DMSProperty> dmsProperties = new ArrayList<>(len);       
        String[] tempArray = null;
        DMSProperty[] children = null;
        for (int i = 0; i < len; i++) {
            propertyElement = (Element) elements.get(i);
            String name = propertyElement.getAttribute("name");
            // A missing attribute reads back as an empty string from DOM getAttribute, so an
            // absent or empty name both land here; the element is skipped together with any
            // <Property> elements nested inside it.
            if (name.length() <= 0) {
                m_logger.warn("Encountered <Property> XML element without \"name\" attribute: " + propertyElement);
            } else {
                tempArray = null;
                // A value attribute takes priority: when it is present, <Value> children and text
                // content are not read at all, though nested <Property> elements are still
                // collected below.
                if (propertyElement.hasAttribute("value")) {
                    String value = propertyElement.getAttribute("value");
                    if ((value != null) && (value.length() > 0)) {
                        tempArray = new String[] { value };
                    } else {
                        // The continue drops the whole property, nested children included, rather
                        // than adding it with no values.
                        m_logger.warn("Encountered <Property> XML element with empty \"value\" attribute: " + propertyElement);
                        continue;
                    }
                } else {
                    // Values come from <Value> child elements or from text nodes
                    NodeList children2 = propertyElement.getChildNodes();
                    // Collects values in document order from mixed content, e.g. <Property
                    // name="a"><Value value="x"/> y </Property> yields ["x", "y"]; nested
                    // <Property> elements match neither branch and are handled by the recursion
                    // instead.
                    int len3 = children2.getLength();
                    ArrayList tmpList = new ArrayList(len3);
                    for (int k = 0; k < len3; k++) {
                        Node childNode = children2.item(k);
                        // XML Entity: <Value>
                        String value = null;
                        if (childNode instanceof Element) {
                            Element childElement = (Element) childNode;
                            if (childElement.getTagName().equals("Value")) {
                                // Attribute: "value"
                                value = dmsXmlElementsAttributes.
                                        getElementAttribute(childElement, "value");
                            }
                        } else if (childNode instanceof Text) {
                            // CDATA sections are also Text nodes in DOM, so their content is
                            // picked up here too; trimming turns whitespace-only formatting text
                            // into an empty string, which the next check discards.
                            value = ((Text) childNode).getData().trim();
                        }
                        if ((value != null) && (value.length() > 0)) {
                            tmpList.add(value);
                        }
                    }
                    // When nothing was collected, tempArray stays null, so the property is built
                    // with null values rather than an empty array.
                    if (!tmpList.isEmpty()) {
                        tempArray = (String[])tmpList.toArray(new String[] {});
                    }
                }
                
                // Reset per property so a previous sibling's children are never carried over.
                children = null;
                // Recursion on the current element reads its nested <Property> elements; the
                // recursion depth follows the nesting depth of the XML.
                ArrayList nestedProperties = getProperties(propertyElement, dmsXmlElementsAttributes);
                if (!nestedProperties.isEmpty()) {
                    // An empty nested list maps to null children, matching the null used for no
                    // values.
                    children = (DMSProperty[]) nestedProperties.toArray(new DMSProperty[] {});
                }
                dmsProperties.add(new DMSProperty(name, tempArray, children));
            }
        }
        // Never null; an element with no usable <Property> children yields an empty list.
        return dmsProperties;
    }
    
    /**
     * Adds <CODE>DMSProperty</CODE> to the <CODE>Response</CODE> element of the
     * XML Document.
     *
     * @param property a <Property> object
     * @param dmsXmlElementsAttributes a <DMSXmlElementsAttributes> object
     * @param document a <Document> object
     * @param parent a <Element> object
     * @return <CODE>boolean</CODE>
     */
    boolean addProperty(DMSProperty property,
            DMSXmlElementsAttributes dmsXmlElementsAttributes, Document document, Element parent) {
        
        // Callers pass the document root as parent, so this finds the single <Response> container
        // that DMSXmlResponse creates when it is built.
        Element responseElement = dmsXmlElementsAttributes.
                findElement("Response", parent);
        if (responseElement == null) {
            m_logger.error("Can't add <Property> XML element: <Response> element doesn't exist!");
            return false;
        }
        // The root is passed along unchanged as the last argument; it is only threaded through the
        // recursive calls.
        return addProperty(property, responseElement,
                dmsXmlElementsAttributes, document, parent);
    }
    
    /**
     * Adds an array of <CODE>DMSProperty</CODE> objects to the
     * <CODE>Response</CODE> element of the XML Document.
     *
     * @param properties <Property>
     * @param parent_Name a <String> object
     * @param dmsXmlElementsAttributes a <DMSXmlElementsAttributes> object
     * @param document a <Document> object
     * @param parent a <Element> object
     * @return <CODE>boolean</CODE>
     */
    public boolean addProperties(DMSProperty[] properties,
            String parent_Name, DMSXmlElementsAttributes dmsXmlElementsAttributes,
            Document document, Element parent) {
        
        // Fails early when there is no <Response>, before anything is added to the document.
        Element parentElement = dmsXmlElementsAttributes.
                findElement("Response", parent);
        if (parentElement == null) {
            m_logger.error("Can't add <Property> XML elements: <Response> element doesn't exist!");
            return false;
        }
        
        // Adds a wrapper element named after the action (parent_Name) under <Response>; every
        // property in the array is written inside it, not directly under <Response>.
        Element element = dmsXmlElementsAttributes.
                addElement(parent_Name, parentElement, document);
        if (element == null) {
            return false;
        }
        
        // Overload resolution selects the private Property[]/Element version, because the second
        // argument here is an Element, not a String.
        return addProperties(properties, element, dmsXmlElementsAttributes, document, parent);
    }
    
    /**
     * Adds an array of <CODE>DMSProperty</CODE> objects to the
     * <CODE>Response</CODE> element of the XML Document.
     *
     * @param properties a <Property>
     * @param responseElement a <Element>
     * @param dmsXmlElementsAttributes a <DMSXmlElementsAttributes> object
     * @param document a <Document> object
     * @param parent a <Element> object
     * @return <CODE>boolean</CODE>
     */
    private boolean addProperties(Property[] properties, Element responseElement,
            DMSXmlElementsAttributes dmsXmlElementsAttributes, Document document, Element parent) {
              
        // A null array is treated like an empty one and returns true; null entries are skipped.
        // The loop stops at the first property that fails, and elements written for earlier
        // properties are not removed here.
        for (int i = 0; ((properties != null) && (i < properties.length)); i++) {
            if (properties[i] != null) {
                if (!addProperty(properties[i], responseElement,
                        dmsXmlElementsAttributes, document, parent)) {
                    return false;
                }
            }
        } 
        return true;
    }
    
    /**
     * Adds <CODE>DMSProperty</CODE> to the <CODE>Response</CODE> element of the
     * XML Document.
     *
     * @param property the property to add
     * @param parent any of the response elements (Set Properties, Notifications,
     * Get Thingee, etc .. )
     * @param dmsXmlElementsAttributes a <DMSXmlElementsAttributes> object
     * @param document a <Document> object
     * @param dmsXmlRoot a <Element> object
     * @return <CODE>boolean</CODE>
     */    
    private boolean addProperty(Property property, Element parent,
            DMSXmlElementsAttributes dmsXmlElementsAttributes, Document document, Element dmsXmlRoot) {
        
        // GUI element types are tested first; anything that is none of them falls through to the
        // generic <Property> branch at the end.
        if (property instanceof GUIElementEdit) {
            GUIElementEdit guiElement = (GUIElementEdit) property;
            Element editElement =
                    dmsXmlElementsAttributes.addElement("EDIT", parent, document);
            // Attributes: "id", "name", "hidden"
            editElement.setAttribute("id", guiElement.getID());
            // The hidden attribute is always written, as either "true" or "false".
            editElement.setAttribute("name", guiElement.getLabel());
            if (guiElement.isHidden()) {
                editElement.setAttribute("hidden", "true");
            } else {
                editElement.setAttribute("hidden", "false");
            }
            
        } else if (property instanceof GUIElementCombo ) {
            GUIElementCombo guiElement = (GUIElementCombo)property;
            Element comboElement = dmsXmlElementsAttributes.addElement("COMBO", parent, document);
            // Attributes: "id", "name", "default", "<Value>"
            comboElement.setAttribute("id", guiElement.getID());
            comboElement.setAttribute("name", guiElement.getLabel());
            comboElement.setAttribute("default", guiElement.getDefaultValue());
            // Each entry becomes a <Value value="..."/> child of <COMBO>, in array order.
            String[] values = guiElement.getValues();
            for (int i = 0; i < values.length; i++) {
                Element valueElement = dmsXmlElementsAttributes.addElement("Value", comboElement, document);
                valueElement.setAttribute("value", values[i]);
            }
            
        } else if (property instanceof GUIElementList) {
            GUIElementList guiElement = (GUIElementList)property;
            Element listElement = dmsXmlElementsAttributes.addElement("LIST", parent, document);
            // Attributes: "id", "name", "default", "<Value>"
            listElement.setAttribute("id", guiElement.getID());
            listElement.setAttribute("name", guiElement.getLabel());
            listElement.setAttribute("default", guiElement.getDefaultValue());
            String[] values = guiElement.getValues();
            // A list with no values still returns success, leaving an empty <LIST> element with
            // only id, name and default.
            if (values == null) {
                return true;
            }
            for (int i = 0; i < values.length; i++) {
                Element valueElement = dmsXmlElementsAttributes.addElement("Value", listElement, document);
                valueElement.setAttribute("value", values[i]);
            }
            
        } else if (property instanceof GUIElementStatic) {
            GUIElementStatic guiElement = (GUIElementStatic)property;
            // A static element carries only its label, written as the value attribute; no id or
            // name is written.
            Element element = dmsXmlElementsAttributes.addElement("STATIC", parent, document);
            // Attribute: "value"
            element.setAttribute("value", guiElement.getLabel());
            
        } else {
            // XML Entity: <Property>
            Element propertyContainer = dmsXmlElementsAttributes.addElement("Property", parent, document);
            // Only this branch checks the result of addElement; a null container fails the whole
            // add.
            if (propertyContainer == null) {
                return false;
            }
            
            // Attribute: "name"
            propertyContainer.setAttribute("name", property.getName());
            
            Object[] values = null;
            // DMSProperty values are read as objects so that DocID and CData instances can be told
            // apart below; other Property types supply their values through getValues.
            if (property instanceof DMSProperty) {
                values = ((DMSProperty)property).getObjectValues();
            } else {                
                values = property.getValues();
            }
            if (values != null) {
                if (values.length > 0) {
                    // A single value goes into one place: a CDATA section or the value attribute.
                    // Two or more values are written as <Value> children instead.
                    if (values.length == 1) {
                        Object singleValue = values[0];
                        // The name is matched case-insensitively and the value is written as
                        // CDATA. The immediate return means the multi and constrained attributes
                        // and any children are not written for this property.
                        if (property.getName().equalsIgnoreCase("CSI_IntelliStamp_Definition")) {
                            if (!dmsXmlElementsAttributes.addCDATASection((String)singleValue, propertyContainer, document)) {
                                return false;
                            }
                            return true;
                        } else {
                            // A DocID is written with Java object serialization through
                            // Base64Encoder into the StringWriter, and the resulting text is
                            // stored as CDATA.
                            if (singleValue instanceof DocID) {
                                StringWriter sw = new StringWriter();
                                try {
                                    DocID docId = (DocID)singleValue;
                                    ObjectOutputStream ostream =
                                    new ObjectOutputStream(new Base64Encoder(sw));
                                    ostream.writeObject(docId);
                                    // Closing flushes the object stream through the encoder, so
                                    // the buffer is complete before it is read below.
                                    ostream.close();
                                } catch (IOException e) {
                                    m_logger.error("Error serializing DocID", e);
                                    return false;
                                }                            
                                // Serialized DocID is stored as Base64 CDATA
                                if (!dmsXmlElementsAttributes.addCDATASection(
                                        new String(sw.getBuffer()), propertyContainer, document)) {
                                    return false;
                                }
                            } else if (singleValue instanceof CData) {
                                // A CData holding null data adds no content, but the named
                                // <Property> element remains and processing continues.
                                String cData = ((CData)singleValue).getData();
                                if (cData != null) {
                                    if (!dmsXmlElementsAttributes.addCDATASection(cData, propertyContainer, document)) {
                                        return false;
                                    }
                                }
                            } else if (singleValue != null) {
                                String value = singleValue.toString();
                                // CSI_DocID and PK, matched case-insensitively, are stored as
                                // CDATA; any other name gets a plain value attribute, e.g. name
                                // "Title" with value 5 gives value="5".
                                if (property.getName().equalsIgnoreCase("CSI_DocID")) {
                                    if (!dmsXmlElementsAttributes.addCDATASection(value, propertyContainer, document)) {
                                        return false;
                                    }                                
                                } else if (property.getName().equalsIgnoreCase("PK")) {
                                    if (!dmsXmlElementsAttributes.addCDATASection(value, propertyContainer, document)) {
                                        return false;
                                    }
                                } else {
                                    propertyContainer.setAttribute("value", value);
                                }
                            } else {
                                // A single null value leaves a <Property> element with only its
                                // name and logs a warning instead of failing.
                                m_logger.warn(property.getName() + " is null");
                            }
                        }
                    } else {
                        // Each entry becomes its own <Value> child. A null entry still gets an
                        // empty <Value> element with no value attribute, so positions stay aligned
                        // with the array.
                        for (int i = 0; i < values.length; i++) {
                            Object singleValue = values[i];
                            if ((singleValue instanceof DocID) ||
                                (singleValue instanceof CData)) {
                                // The <Property> element and any <Value> children added before
                                // this point stay in the document when false is returned.
                                m_logger.error("Can't have a DocID or CData in a multivalued Property");
                                return false;
                            }
                            // XML Entity: <Value>
                            Element valueElement = dmsXmlElementsAttributes.addElement("Value", propertyContainer, document);
                            if (valueElement == null) {
                                return false;
                            }
                            // Attribute: "value"
                            if (singleValue != null) {
                                valueElement.setAttribute("value", values[i].toString());
                            }
                        }
                    }
                }
            }
            
            // Example: a property flagged as single-valued but holding 2 values still gets
            // multi="true". When neither condition holds, no multi attribute is written at all,
            // rather than "false".
            if (!((DMSProperty)property).isSingleValueAttribute() ||
                ((values != null) && (values.length > 1))) {
                // Attribute: "multi"
                propertyContainer.setAttribute("multi", "true");
            }
            // Only written when true; an absent attribute means not constrained.
            if (property.isConstrained()) {
                propertyContainer.setAttribute("constrained", "true");
            }
            
            // Children are written inside this <Property> through the array overload, which gives
            // the same nesting that getProperties reads back.
            Property[] children = property.getChildren();
            if (children != null) {
                if (!addProperties(children, propertyContainer,
                        dmsXmlElementsAttributes, document, dmsXmlRoot)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Returns <CODE>DMSProperty[]</CODE> object which represents DMS properties
     * used for LCP XML document <CODE>Action</CODE> request element.
     *
     * @param dmsXmlElementsAttributes is a
     * <code>DMSXmlElementsAttributes</code> object which is used for
     * <code> Element</code> search.
     * @param dmsdRequestElement is a parent <code>Element</code> for a
     * <code>Action</code> requested.
     * @return <CODE>DMSProperty[]</CODE>.
     */
    @SuppressWarnings("unchecked")
    public DMSProperty[] getDMSArgsProperties(
            DMSXmlElementsAttributes dmsXmlElementsAttributes, Element dmsdRequestElement) {
        
        // Both a null request and a missing <Properties> element give null instead of an empty
        // array.
        if (dmsdRequestElement == null) {
            return null;
        }
        
        // XML Entity: <Properties>
        Element propertiesContainer = dmsXmlElementsAttributes.
                findElement("Properties", dmsdRequestElement);
        if (propertiesContainer == null) {
            return null;
        }
        
        // Stays null when the container has no usable <Property> children.
        DMSProperty[] properties = null;
        ArrayList<DMSProperty> arrProps = getProperties(propertiesContainer, dmsXmlElementsAttributes);
        if (!arrProps.isEmpty()) {
            properties = arrProps.toArray(new DMSProperty[] {});
        }
        
        return properties;
    }
    
    /**
     * Returns array of <CODE>DMSProperty</CODE> objects of <CODE>GetProperty
     * </CODE> or <CODE>SetProperty</CODE> actions.
     *
     * @param dmsAction the DMSXmlAction Object
     * @param dmsXmlElementsAttributes the DMSXmlElementsAttributes Object
     * @param dmsdRequestElement the Element Object
     * @return <CODE>DMSProperty[]</CODE> array or null.
     */
    public DMSProperty[] getProperties(DMSXmlAction dmsAction,
            DMSXmlElementsAttributes dmsXmlElementsAttributes, Element dmsdRequestElement) {
               
        // Finds the action element inside the request; the element's tag name is then used to
        // decide what to read.
        Element actionElement = dmsAction.getDMSAction(dmsdRequestElement);
        if (actionElement == null) {
            m_logger.error("Failed to fetch DMS action XML element from document");
            return null;
        }
        
        DMSProperty[] properties = null;
        String actionName = actionElement.getNodeName();
        
        // Only GetProperties and SetProperties actions are read; any other action name returns
        // null.
        if ("GetProperties".equals(actionName) || "SetProperties".equals(actionName)) {
            
            // When the action has no direct <Property> children, the reader falls back to the
            // properties of the first <CSI_Notifications> child; any further notification elements
            // are ignored.
            ArrayList arrProps = getProperties(actionElement, dmsXmlElementsAttributes);
            if (arrProps.isEmpty()) {
                // Fall back to the properties of the first <CSI_Notifications> element
                ArrayList elements = dmsXmlElementsAttributes.
                        getChildElementsByTagName(actionElement, "CSI_Notifications");
                if ((elements != null) && (!elements.isEmpty())) {
                    arrProps = getProperties((Element) elements.get(0), dmsXmlElementsAttributes);
                }
            }
            
            if (!arrProps.isEmpty()) {
                // Stays null when neither the action element nor the fallback yielded a property.
                properties = (DMSProperty[]) arrProps.toArray(new DMSProperty[] {});
            }
        }        
        
        return properties;
    }
}
