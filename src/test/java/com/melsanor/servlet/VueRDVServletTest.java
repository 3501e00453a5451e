/*
 * Runs VueRDVServlet in process against servlet API objects built as dynamic proxies, so each
 * request and response is a small lambda over a few method names. One HashMap backs the single
 * HttpSession every call shares, which lets the page's requests and the viewer's requests meet in
 * the same session state. The call helper builds a POST for a query string and optional JSON body,
 * runs service and returns the status and body written. The relay test depends on order: the
 * session is opened, the viewer peeks before the page posts a script, and the page polls again
 * with the same Id after the viewer replies.
 */
package com.melsanor.servlet;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives VueRDVServlet through INIT_SESSION, SCRIPT, AV_PEEK and AV_REPLY, with the page and the
 * viewer sharing one HTTP session. The servlet API objects are java.lang.reflect.Proxy doubles.
 */
public class VueRDVServletTest {

	/**
	 * A JSON-RPC 2.0 request with id 1, sent by the page and expected back verbatim from the
	 * viewer's peek.
	 */
	private static final String COMMAND = "{\"jsonrpc\":\"2.0\",\"method\":\"setFile\",\"params\":[\"a.pdf\",\"\"],\"id\":1}";
	/**
	 * The viewer's reply, carrying the same id 1 as COMMAND so the page's second poll can receive
	 * it.
	 */
	private static final String RESULT = "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":null}";

	private VueRDVServlet servlet;
	/**
	 * Lives for one test; setUp runs before each test, so sessions never carry over between tests.
	 */
	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	private HttpSession session;

	/** Status and body of one response. */
	private static class Result {
		/**
		 * Starts at 200, so a response that never calls setStatus or sendError reads as OK.
		 */
		int status = HttpServletResponse.SC_OK;
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		String text() throws Exception { return body.toString("UTF-8"); }
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
		// Proxies only the one interface; the handler decides every method's return value.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
	}

	@Before
	public void setUp() throws Exception {
		// Every method returns null, which is enough for log and other void calls.
		final ServletContext context = proxy(ServletContext.class, (p, m, a) -> null); // log() does nothing
		// Init parameter names come back as an empty enumeration, so the servlet initialises with
		// no configuration.
		ServletConfig config = proxy(ServletConfig.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getServletContext": return context;
			case "getServletName": return "rdv";
			case "getInitParameterNames": return Collections.emptyEnumeration();
			default: return null;
			}
		});
		// getAttribute and setAttribute go to sessionAttributes, so what one call stores the next
		// call sees.
		session = proxy(HttpSession.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getId": return "S1";
			case "getAttribute": return sessionAttributes.get(a[0]);
			case "setAttribute": sessionAttributes.put((String) a[0], a[1]); return null;
			case "isNew": return false;
			default: return null;
			}
		});
		servlet = new VueRDVServlet();
		servlet.init(config);
	}

	private Result call(final String query, final String body) throws Exception {
		// A new request per call; only the query string and body differ between page and viewer
		// calls.
		HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getMethod": return "POST";
			case "getQueryString": return query;
			case "getContentType": return body == null ? null : "application/json";
			// Returns a fresh reader on each call; a missing body reads as empty, with no content
			// type.
			case "getReader": return new BufferedReader(new StringReader(body == null ? "" : body));
			case "getSession": return session;
			case "getParameterMap": return Collections.emptyMap();
			case "getProtocol": return "HTTP/1.1";
			default: return null;
			}
		});
		final Result result = new Result();
		// Collects every byte written into the Result, so the body can be compared as UTF-8 text.
		final ServletOutputStream out = new ServletOutputStream() {
			@Override public void write(int b) { result.body.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(WriteListener listener) { }
		};
		HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
			switch (m.getName()) {
			case "setStatus":
			// setStatus falls through to sendError's branch, so both record their first argument
			// as the status.
			case "sendError": result.status = (Integer) a[0]; return null;
			case "getOutputStream": return out;
			default: return null;
			}
		});
		servlet.service(request, response);
		return result;
	}

	@Test
	public void relaysScriptToViewerAndReplyToPage() throws Exception {
		// The page opens the Rendez-Vous session.
		assertEquals(HttpServletResponse.SC_OK, call("RequestType=INIT_SESSION", null).status);

		// The viewer's first peek registers its mailbox; nothing to run yet.
		Result peek = call("Ticket=T1&RequestType=AV_PEEK", null);
		// 202 with an empty body means the viewer's mailbox is registered but has no command yet.
		assertEquals(HttpServletResponse.SC_ACCEPTED, peek.status);
		assertEquals("", peek.text());

		// The page posts a script command; the reply is not there yet.
		Result script = call("RequestType=SCRIPT&Ticket=T1&Id=1", COMMAND);
		assertEquals(HttpServletResponse.SC_ACCEPTED, script.status);
		// The page gets 202 and "In progress..." until the viewer has replied.
		assertEquals("In progress...", script.text());

		// The viewer peeks and gets the command.
		peek = call("Ticket=T1&RequestType=AV_PEEK", null);
		assertEquals(HttpServletResponse.SC_OK, peek.status);
		// The command the page posted is handed to the viewer unchanged.
		assertEquals(COMMAND, peek.text());

		// The viewer sends its reply.
		assertEquals(HttpServletResponse.SC_OK, call("Ticket=T1&RequestType=AV_REPLY&Status=200", RESULT).status);

		// The page polls again with the same Id and gets the reply.
		script = call("RequestType=SCRIPT&Ticket=T1&Id=1", COMMAND);
		// Same Id 1 as the first post, so the stored reply is returned with 200.
		assertEquals(HttpServletResponse.SC_OK, script.status);
		assertEquals(RESULT, script.text());
	}

	@Test
	public void scriptForUnknownTicketIsUnavailable() throws Exception {
		call("RequestType=INIT_SESSION", null);
		// Ticket NONE never peeked, so no viewer mailbox exists for it and the servlet answers
		// 503.
		assertEquals(HttpServletResponse.SC_SERVICE_UNAVAILABLE, call("RequestType=SCRIPT&Ticket=NONE&Id=1", COMMAND).status);
	}
}
