package com.melsanor.core;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Describes a document management system (DMS): the URL of its index, its version and name,
 * the arguments passed to it and the seed URL to start browsing from. Written as a
 * &lt;vuelink&gt; element inside the XML form of a DocID.
 */
public class DMSInfo implements Serializable
{
	static final long serialVersionUID = -2712655917426040346L;

	private static final String TAG = "vuelink";
	private static final String ARG_TAG = "arg";

	private String m_url;
	private String m_version;
	private String m_name;
	private Property[] m_arguments;
	private String m_seedUrl;

	public DMSInfo(String url)
	{
		// No constructor sets the name; only parseDMSInfo fills it.
		this(url, null, null, null);
	}

	public DMSInfo(String url, String version, Property[] arguments, String seedUrl)
	{
		m_url = url;
		m_version = version;
		m_arguments = arguments;
		m_seedUrl = seedUrl;
	}

	public String getUrl() { return m_url; }
	public void setUrl(String url) { m_url = url; }

	public String getVersion() { return m_version; }

	public String getName() { return m_name; }

	public Property[] getArguments() { return m_arguments; }

	public String getSeedUrl() { return m_seedUrl; }

	/**
	 * Reads a &lt;vuelink&gt; element as written by toDmsInfoString.
	 * @return the DMS information, null if the text is no such element
	 */
	public static DMSInfo parseDMSInfo(String text)
	{
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(text.getBytes("UTF-8"))).getDocumentElement();
			// Any other root element, or any parse failure including a null text, gives null.
			if (!TAG.equals(root.getTagName()))
				return null;
			DMSInfo info = new DMSInfo(attribute(root, "url"), attribute(root, "version"), null,
					attribute(root, "seed"));
			info.m_name = attribute(root, "name");
			// Finds arg elements at any depth below the root.
			NodeList args = root.getElementsByTagName(ARG_TAG);
			// With no arg elements the arguments stay null, not an empty array.
			if (args.getLength() > 0) {
				info.m_arguments = new Property[args.getLength()];
				for (int i = 0; i < args.getLength(); i++) {
					Element arg = (Element) args.item(i);
					info.m_arguments[i] = new Property(arg.getAttribute("name"), arg.getTextContent());
				}
			}
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the DMS information as a &lt;vuelink&gt; element.
	 * @param withArguments true to write the arguments too
	 */
	public static String toDmsInfoString(DMSInfo info, boolean withArguments)
	{
		// Values are escaped on the way out, so the text parses back with parseDMSInfo.
		StringBuffer buf = new StringBuffer("<" + TAG);
		appendAttribute(buf, "url", info.m_url);
		appendAttribute(buf, "version", info.m_version);
		appendAttribute(buf, "name", info.m_name);
		appendAttribute(buf, "seed", info.m_seedUrl);
		buf.append('>');
		// Without arguments the element is written empty, so reading it back gives null arguments.
		if (withArguments && info.m_arguments != null) {
			for (int i = 0; i < info.m_arguments.length; i++) {
				Property arg = info.m_arguments[i];
				buf.append('<').append(ARG_TAG);
				appendAttribute(buf, "name", arg.getName());
				buf.append('>').append(escape(arg.getValue())).append("</").append(ARG_TAG).append('>');
			}
		}
		buf.append("</").append(TAG).append('>');
		return buf.toString();
	}

	private static String attribute(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static void appendAttribute(StringBuffer buf, String name, String value)
	{
		// A null value leaves the attribute out, and attribute() reads a missing one back as null.
		if (value != null)
			buf.append(' ').append(name).append("=\"").append(escape(value)).append('"');
	}

	private static String escape(String value)
	{
		if (value == null)
			return "";
		// The ampersand goes first; escaped later, it would escape the other entities again,
		// turning "<" into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String toString()
	{
		return "DMSInfo: " + m_url + (m_name != null ? " (" + m_name + ")" : "");
	}
}
