/*
 * Runs VueRDVServlet behind the JDK's HttpServer on a free loopback port and adapts each exchange
 * to servlet request and response proxies. A JVueApp viewer with an AvJsonRpc client is aimed at
 * the same URL. The test first opens the session with INIT_SESSION, then posts a JSON-RPC call as
 * the page would, retrying until a 200 reply comes back. All requests get the same map-backed
 * HttpSession proxy, so attributes set by one request are seen by the next.
 */
package com.melsanor.jvue.jsonsrv;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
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

import org.junit.Assume;
import org.junit.Test;

import com.melsanor.jvue.JVueApp;
import com.melsanor.servlet.VueRDVServlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A page posts a script to VueRDVServlet (served over HTTP by the JDK's server, one HTTP session
 * shared by page and viewer); the viewer's AvJsonRpc peeks it, runs it and the reply comes back.
 */
public class AvJsonRpcTest {

	/**
	 * A JSON-RPC 2.0 call with id 1. The expected reply echoes that id with a null result.
	 */
	private static final String COMMAND = "{\"jsonrpc\":\"2.0\",\"method\":\"setHotSpotHandler\",\"params\":[\"LINK\",\"onLink\",\"\",\"x\"],\"id\":1}";

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler h) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
	}

	private static void serve(VueRDVServlet servlet, HttpSession session, HttpExchange exchange) throws java.io.IOException {
		// Made once per exchange so that getReader hands back the same reader on every call,
		// decoding the body as UTF-8.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
		// The request answers method, raw query string, content type, reader, the shared session
		// and protocol. Everything else, such as headers or parameters, is null.
		HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getMethod": return exchange.getRequestMethod();
			case "getQueryString": return exchange.getRequestURI().getRawQuery();
			case "getContentType": return exchange.getRequestHeaders().getFirst("Content-Type");
			case "getReader": return reader;
			case "getSession": return session;
			case "getProtocol": return "HTTP/1.1";
			default: return null;
			}
		});
		// Defaults to 200. setStatus and sendError overwrite it with their first argument.
		final int[] status = { HttpServletResponse.SC_OK };
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final ServletOutputStream out = new ServletOutputStream() {
			@Override public void write(int b) { body.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(WriteListener listener) { }
		};
		HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
			switch (m.getName()) {
			case "setStatus":
			// Both methods take the status code as their first argument, so one line serves both.
			case "sendError": status[0] = (Integer) a[0]; return null;
			case "getOutputStream": return out;
			default: return null;
			}
		});
		try {
			servlet.service(request, response);
		} catch (javax.servlet.ServletException e) {
			// A ServletException becomes HTTP 500. IOException and runtime exceptions are not
			// caught here and leave serve.
			status[0] = 500;
		}
		// For HttpExchange, -1 means no response body, while a length of 0 would mean a chunked
		// body. An empty servlet output therefore sends -1.
		exchange.sendResponseHeaders(status[0], body.size() == 0 ? -1 : body.size());
		// Closing the response body stream ends the exchange.
		try (OutputStream os = exchange.getResponseBody()) {
			body.writeTo(os);
		}
	}

	/** Posts a script request as the page does; returns "status body". */
	private static String script(String base) throws Exception {
		// RequestType=SCRIPT with Ticket T1, the same ticket the viewer is given, and Id 1.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "?RequestType=SCRIPT&Ticket=T1&Id=1").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.getOutputStream().write(COMMAND.getBytes("UTF-8"));
		int code = conn.getResponseCode();
		// HttpURLConnection throws from getInputStream for codes of 400 and above, so those bodies
		// are read from the error stream.
		BufferedReader in = new BufferedReader(new InputStreamReader(code < 400 ? conn.getInputStream() : conn.getErrorStream(), "UTF-8"));
		// Only the first line of the body is kept, giving a string such as "200 {...}".
		return code + " " + in.readLine();
	}

	@Test
	public void scriptPostedToServletIsRunByViewerAndReplyComesBack() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless()); // the viewer is an applet
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// Backed by a map, so attributes stored by INIT_SESSION are found by the viewer's and the
		// script's later requests. Its id is always S1.
		final HttpSession session = proxy(HttpSession.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getId": return "S1";
			case "getAttribute": return attributes.get(a[0]);
			case "setAttribute": attributes.put((String) a[0], a[1]); return null;
			default: return null;
			}
		});
		final ServletContext context = proxy(ServletContext.class, (p, m, a) -> null);
		final VueRDVServlet servlet = new VueRDVServlet();
		// init gets a config with a name, the stub context that answers null to everything, and no
		// init parameters.
		servlet.init(proxy(ServletConfig.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getServletContext": return context;
			case "getServletName": return "rdv";
			case "getInitParameterNames": return Collections.emptyEnumeration();
			default: return null;
			}
		}));
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rdv", exchange -> serve(servlet, session, exchange));
		// A cached thread pool instead of the default executor, so that more than one exchange can
		// be served at the same time while the viewer's and the page's requests overlap.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/rdv";
		AvJsonRpc rpc = null;
		try {
			HttpURLConnection init = (HttpURLConnection) new URL(base + "?RequestType=INIT_SESSION").openConnection();
			// The session is opened before the viewer and the script post use it.
			assertEquals(200, init.getResponseCode());

			JVueApp app = new JVueApp();
			// T1 matches the Ticket parameter of the script post.
			app.setValue("TICKET", "T1");
			app.setValue("NOCOOKIES", "true");
			rpc = new AvJsonRpc(app, base);

			String reply = script(base);
			// Up to 100 retries, 100 ms apart (about 10 seconds), for as long as the reply does
			// not start with 200.
			for (int i = 0; i < 100 && !reply.startsWith("200"); i++) {
				Thread.sleep(100);
				reply = script(base);
			}
			assertEquals("200 {\"jsonrpc\":\"2.0\",\"id\":1,\"result\":null}", reply);
		} finally {
			// onClosing shuts the viewer's client down before the server is stopped. stop(0) does
			// not wait for open exchanges.
			if (rpc != null)
				rpc.onClosing();
			server.stop(0);
		}
	}
}
