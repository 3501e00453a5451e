package com.melsanor.vuebean;

import com.melsanor.core.PAN_LINK;
import com.melsanor.util.Messages;

import java.io.StringReader;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses out the hotspot XML information to obtain name-value pairs. This
 * object also provides static name strings to be used to query the name-value
 * pairs for the following properties: PROPERTY_ID PROPERTY_NAME PROPERTY_URI To
 * query properties other than these, use their name in upper case. The object
 * is instantiated with a string of XML and then properties are queried with an
 * argument of the name to be queried. a String object is returned (which may be
 * empty).
 */
public class HotSpot
    extends DefaultHandler
{
    /**
     * The ID of the hotspot
     */
    public static final String PROPERTY_ID = "ID";
    /**
     * The Name of the hotspot
     */
    public static final String PROPERTY_NAME = "NAME";
    /**
     * The URI of the hotspot
     */
    public static final String PROPERTY_URI = "URI";

    // XML Element Name
    private static final String PROPERTY_TAG = "PROPERTY";

    // Hotspot properties
    private static final String NAME_ATTR = "NAME";
    private static final String VALUE_ATTR = "VALUE";

    // The properties of the hotspot (if any, can be 0)
    private Hashtable properties = new Hashtable();

    /**
     * Instantiate with a set of XML hotspot properties.
     * 
     * @param hsString
     *            The hotspot XML properties
     */
    public HotSpot(String hsString)
    {
        parse(hsString);
    }

    /**
     * Instantiate with a link.
     * 
     * @param l
     *            Link whose target holds the hotspot XML.
     */
    public HotSpot(PAN_LINK l)
    {
        String target = l.getTarget();
        String hotspot_eq = "HOTSPOT=";
        if (target.indexOf(hotspot_eq) != -1)
        {
            // The prefix is assumed to start the target. The substring skips its length from index
            // 0 even if indexOf found it later, so a target with text before "HOTSPOT=" is parsed
            // from the wrong offset.
            parse(target.substring(hotspot_eq.length()));
        }
        else
        {
            // The object is left with no properties, so every getProperty call returns "".
            Messages.debugMsg("PAN_LINK does not contain HotSpot target");
        }
    }

    private void parse(String hsString)
    {
        try
        {
            StringReader reader = new StringReader(hsString);
            XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler(this);
            // Never resolve external entities
            xr.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // Every external entity or DTD reference resolves to empty input, so parsing
                    // never reads files or network resources named in the XML.
                    return new InputSource(new StringReader(""));
                }
            });
            xr.parse(new InputSource(reader));
        }
        catch (Exception e)
        {
            // Any parse failure is only logged. Properties put before the error stay, so a
            // truncated string can yield a partial set and lookups of the rest return "".
            Messages.debugMsg("Error parsing hotspot XML", e);
        }
    }

    /**
     * Looks up a single property.
     * 
     * @param pName
     *            The type of property we want (ex: HotSpot.PROPERTY_NAME)
     * @return a string representing the property found. If no property exists,
     *         an empty string is returned.
     */
    public String getProperty(String pName)
    {
        String retVal = (String) properties.get(pName);
        // Missing keys give "" rather than null, so callers can compare the result without a null
        // check. The lookup itself is case-sensitive.
        return (retVal == null) ? "" : retVal;
    }

    /**
     * Callback used when this object is used as an xml parser handler.
     */
    public void startElement(String lName, String rName, String qName,
        Attributes atts) throws SAXException
    {
        // Whenever we see a property, then add to the hashtable
        if (qName != null)
        {
            // Matching ignores case on the qualified name, so <property> and <Property> both
            // count, but a prefixed name such as x:PROPERTY does not.
            if (qName.equalsIgnoreCase(PROPERTY_TAG))
            {
                if (atts != null)
                {
                    String name = atts.getValue(NAME_ATTR);
                    String value = atts.getValue(VALUE_ATTR);
                    if (name != null && value != null) // only add real name/value pairs
                    {
                        // Store property names as upper case
                        properties.put(name.toUpperCase(), value);
                    }
                }
            }
        }
    }
}
