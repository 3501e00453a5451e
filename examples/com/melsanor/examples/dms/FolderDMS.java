package com.melsanor.examples.dms;

import com.melsanor.vuelink.context.DMSContext;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.property.Property;
import com.melsanor.vuelink.propsaction.ActionGetProperties;
import com.melsanor.vuelink.propsaction.DMSGetPropAction;
import com.melsanor.vuelink.propsaction.DMSProperty;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.query.DMSQueryImp;
import com.melsanor.vuelink.session.DMSSession;
import com.melsanor.vuelink.xml.DMSXmlRequest;
import com.melsanor.vuelink.xml.DMSXmlResponse;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * Example of a DMS integration written with vuelink: its documents are the files of one folder.
 * A GetProperties request is parsed (DMSXmlRequest), run by ActionGetProperties with this
 * integration's DMSGetPropAction for each property (name, size, date), and answered as a
 * DMSXmlResponse; a document the folder lacks is answered with a VuelinkException as the error.
 *
 * Usage: FolderDMS &lt;folder&gt; &lt;document&gt;...
 */
public class FolderDMS implements DMSContext {

	/** The error code this integration gives a document that is not in its folder. */
	static final int ERROR_NO_DOCUMENT = 1;

	/**
	 * Every document ID is resolved against this folder.
	 */
	private final File folder;
	/** Configuration: the GetProperties handler of each property, as ActionGetProperties looks them up */
	private final Map<String, String> initParameters = new HashMap<String, String>();

	FolderDMS(File folder) {
		this.folder = folder;
		// The key "dms.getprops." plus the property name maps to the handler class for that
		// property.
		initParameters.put("dms.getprops." + Property.CSI_DocName, Name.class.getName());
		initParameters.put("dms.getprops." + Property.CSI_DocSize, Size.class.getName());
		initParameters.put("dms.getprops." + Property.CSI_DocDateLastModified, Date.class.getName());
	}

	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	public String getPackageName() {
		return FolderDMS.class.getPackage().getName();
	}

	/** Answers one LCP request with the XML response. */
	String answer(String requestXml, DMSSession session) throws Exception {
		DMSXmlRequest request = DMSXmlRequest.parseXMLInputSource(new InputSource(new StringReader(requestXml)), null);
		ArrayList<DMSArgument> arguments = new ArrayList<DMSArgument>();
		// Fills the given list with the request's extra arguments.
		request.getExtraArgs(arguments);
		DMSQuery query = new DMSQueryImp(request.getActionName(), request.getOriginalURL(), request.getDocID(),
				request.getClbSessionID(), request.getClbSessionData(), request.getAuthorization(),
				request.getProperties(), request.getDMSArgsProperties());
		DMSXmlResponse response = DMSXmlResponse.createDMSResponse();
		try {
			// execute returns Object, which is cast to DMSProperty[] on the next line.
			Object properties = new ActionGetProperties().execute(this, session, query, arguments.toArray(new DMSArgument[0]));
			response.addProperties((DMSProperty[]) properties, query.getActionName());
		} catch (VuelinkException e) {
			response.addError(e);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The output is indented only so the printed response is readable.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(response.getXMLDoc()), new StreamResult(out));
		return out.toString();
	}

	/** A GetProperties request for the name, size and date of a document. */
	static String getPropertiesRequest(String docID) {
		return "<CSIDATA><Request><CSI_DocID value=\"" + docID + "\"/><GetProperties>"
				+ "<Property name=\"" + Property.CSI_DocName + "\"/>"
				+ "<Property name=\"" + Property.CSI_DocSize + "\"/>"
				+ "<Property name=\"" + Property.CSI_DocDateLastModified + "\"/>"
				+ "</GetProperties></Request></CSIDATA>";
	}

	public static void main(String[] args) throws Exception {
		// Needs the folder as the first argument. With no document arguments, nothing is
		// requested.
		FolderDMS dms = new FolderDMS(new File(args[0]));
		// One session serves every request of the run.
		DMSSession session = new MemorySession();
		for (int i = 1; i < args.length; i++) {
			String request = getPropertiesRequest(args[i]);
			System.out.println("Request:  " + request);
			System.out.println("Response: " + dms.answer(request, session));
		}
	}

	/** A property of the file the query's document ID names in the folder. */
	public abstract static class FileProperty implements DMSGetPropAction<DMSContext> {
		public DMSProperty execute(DMSContext context, DMSSession session, DMSQuery query, DMSArgument[] arguments,
				Property property) throws VuelinkException {
			// The context must be a FolderDMS. The ID is a path relative to the folder.
			File file = new File(((FolderDMS) context).folder, query.getDocID());
			// A missing file and a directory both fail with ERROR_NO_DOCUMENT.
			if (!file.isFile())
				throw new VuelinkException(ERROR_NO_DOCUMENT, "No document " + query.getDocID() + " in the folder");
			// The answer carries the requested property's name together with the file's value.
			return new DMSProperty(property.getName(), value(file));
		}

		abstract String value(File file);
	}

	public static class Name extends FileProperty {
		/**
		 * The last path element: ID "a/b.txt" gives "b.txt".
		 */
		String value(File file) { return file.getName(); }
	}

	public static class Size extends FileProperty {
		/**
		 * The length in bytes as a decimal string, e.g. "1024".
		 */
		String value(File file) { return String.valueOf(file.length()); }
	}

	/** The time of the last change, in milliseconds since 1970, as the stand-in document server gives it. */
	public static class Date extends FileProperty {
		/**
		 * File.lastModified gives 0 when the file cannot be read, which shows as "0".
		 */
		String value(File file) { return String.valueOf(file.lastModified()); }
	}

	/** The session of the host (a servlet's HTTP session in a server); here kept in memory. */
	static class MemorySession implements DMSSession {
		private final Map<String, Object> attributes = new HashMap<String, Object>();

		/**
		 * Every session has the same ID.
		 */
		public String getID()								{ return "example"; }
		public Object getAttribute(String name)				{ return attributes.get(name); }
		public void setAttribute(String name, Object obj)	{ attributes.put(name, obj); }
		public void removeAttribute(String name)			{ attributes.remove(name); }
		/**
		 * There is no servlet request outside a server.
		 */
		public HttpServletRequest getServletRequest()		{ return null; }
		/**
		 * Only clears the attributes. The session stays usable.
		 */
		public void invalidateSession()						{ attributes.clear(); }
		/**
		 * Never reports a new session.
		 */
		public boolean isNewSession()						{ return false; }
	}
}
