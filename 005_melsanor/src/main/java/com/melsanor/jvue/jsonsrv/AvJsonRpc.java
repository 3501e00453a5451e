package com.melsanor.jvue.jsonsrv;

import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue.JVueApp;
import com.melsanor.util.CookieManager;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.jsonrpc4j.JsonRpcServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

/**
 * This class handles the JSON-RPC scripting communications with the "Rendez-Vous" servlet.
 * The script commands arrive by periodically sending "peeking" requests to the "Rendez-Vous" servlet.
 *
 */
public class AvJsonRpc {
	
	/** The "peeking" command to be sent to the "Rendez-Vous" servlet */
	private static final String PEEK_REQUEST_TYPE = "RequestType=AV_PEEK";
	/** The type of the command used to send a JSON command reply to the "Rendez-Vous" servlet */
	private static final String REPLY_REQUEST_TYPE = "RequestType=AV_REPLY";
	/** The type of the command used to send a JSON notification to the "Rendez-Vous" servlet */
	private static final String NOTIFICATION_REQUEST_TYPE = "RequestType=AV_NOTIFICATION";
	
	private static final String CLOSING_MESSAGE = "AutoVue is closing";
	
	//
	// Parameters' Name/Value pair specific to the communications with the "Rendez-Vous" servlet
	//
	
	/** MIME Type of "RDVFORMAT" to indicate a single JSON value as the content */
	private static final String JSON_CONTENT_TYPE = "application/json";
	/** MIME Type of "RDVFORMAT" to indicate form-based content */
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	
	/** Pause in milliseconds before peeking again when no script command is pending */
	private static final int TIMEOUT_MS = 1000;
	
	/** The MIME type of the content sent to the "Rendez-Vous" servlet, taken from the "RDVFORMAT" parameter */
	private String responseFormat;
	
	/** The JSON-RPC Server. */
	private final JsonRpcServer rpcServer;
	/** The object that implements the AutoVue JavaScript API */
	private final AvServiceImpl service;
	/** The ticket passed to the "Rendez-Vous" servlet. */
	private final String ticket;
	/** The URL of the "Rendez-Vous" servlet, including the ticket */
	private final String servletUrl;
	/** The cookies used to communicate with the "Rendez-Vous" servlet */
	private final CookieManager cookies;
	/** The scripting command "peeking" thread */
	private final CommandPeeker peeker;
	/** The AutoVue top-level */
	private final JVueApp app;
	
	/**
	 * Constructor.
	 * 
	 * @param app  the AutoVue application.
	 * @param rendezVousServletUrl  the URL of the "Rendez-Vous" servlet
	 * @throws Exception  any error preventing a successul initialization of the JSON-RPC server.
	 */
	public AvJsonRpc(JVueApp app, String rendezVousServletUrl) throws Exception {
		
		// Only the URL syntax is checked here; no connection is made.
		new URL(rendezVousServletUrl).toURI(); // syntax verification only
		
		this.app = app;
		this.responseFormat = app.getValue("RDVFORMAT");
		if (responseFormat == null)
			responseFormat = JSON_CONTENT_TYPE; // reasonable default
		this.ticket = app.getValue("TICKET");
		
		// Every request URL is built by appending name/value pairs to this prefix, which ends in
		// '&'.
		this.servletUrl = rendezVousServletUrl + "?Ticket=" + ticket + "&";
		
		this.cookies = new CookieManager();
		this.cookies.merge((app.getCookies()));
		
		this.service = new AvServiceImpl();
		// The service is given its application after the server is built and before the peeker
		// starts, so no command reaches an unlinked service.
		this.rpcServer = new JsonRpcServer(new ObjectMapper(), service, AvService.class);
		this.service.setJVue(app); // link the service back to its AutoVue instance
		
		peeker = new CommandPeeker();
		peeker.start();
	}
	
	/**
	 * Processes a single JavaScript command.
	 * The JSON-RPC server is called to process the command and to formulate the response, the reply is sent to the "Rendez-Vous" servlet.
	 * 
	 * @param scriptCommand  the JSON-RPC formatted command, ready to be passed over to the RPC server
	 * @return  true if the command was processed successfully; otherwise, false.
	 */
	private boolean processCommand(String scriptCommand) {
		
		if (scriptCommand == null) {
			Messages.error("Internal Error: Script command lost somehow");
			return false;
		}
		
		int sc = 200;
		
		// getNextEvents commands are answered as notifications, all other commands as replies
		final String replyType;
		// The test is a plain text match on compact JSON; a space after the colon would send the
		// reply as an ordinary reply instead.
		if (scriptCommand.contains("\"method\":\"getNextEvents\""))
			replyType = NOTIFICATION_REQUEST_TYPE;
		else
			replyType = REPLY_REQUEST_TYPE;
		
		String replyMessage;
		
		if (REPLY_REQUEST_TYPE.equals(replyType))
			Messages.debugMsg("Relaying Script Command: " + scriptCommand);
		
		// Invokes the RPC server to process the command
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(scriptCommand.getBytes("UTF-8"));
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int rc = rpcServer.handleRequest(input, output);
			// Here rc 0 means success; each JSON-RPC error code is mapped to an HTTP-like status
			// passed as the Status parameter, and unknown codes keep 200.
			if (rc != 0) {
				// JSON-RPC error codes: parse error, invalid params, internal error and server errors
				if (rc == -32700 || rc == -32602 || rc == -32603 || (rc <= -32000 && rc >= -32099)) {
					sc = 500; // internal server's error
				} else if (rc == -32600) {
					sc = 400; // invalid request
				} else if (rc == -32601) {
					sc = 404; // JSONRPC method not found
				}
			}
			replyMessage = output.toString("UTF-8");
			
		} catch (IOException ex) {
			String errMsg =  "JSON-RPC failed to process the script command ('" + scriptCommand + "')";
			Messages.error(errMsg, ex);
			// Failure to process the command is reported with status 303 and the error text as the
			// reply body.
			sc = 303;
			replyMessage = errMsg + ". " + ex.getMessage();
		}
		
		// Sends the reply to the "Rendez-Vous" servlet
		try {
			
			if (REPLY_REQUEST_TYPE.equals(replyType))
				Messages.debugMsg("Relaying Script Response:  " + replyMessage); 

			final String url = servletUrl + replyType + "&Status=" + Integer.toString(sc);
			final HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			cookies.setConnectionCookies(conn);
			setMessage(conn, replyMessage);
			
			// Reading the response code is what sends the request; a status other than 200 is
			// logged but the method still returns true.
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK ) {
				String msg;
				String errmsg = getMessage(conn, responseCode);
				if (errmsg == null)
					msg = "";
				else
					msg = " (" + errmsg + ")";
				Messages.error("Failed to return the reply to the scripting command ("+ scriptCommand + ")." +
							   " Request to the \"Rendez-Vous\" servlet returned with error code " + responseCode + msg );
			}
			cookies.mergeConnectionCookies(conn);
			conn.disconnect();
			return true;
		} catch (Exception e) {
			Messages.error("Failed to send a reply (" + replyMessage + ") to thescripting caller." +
						   " The command was: " + scriptCommand, e);
		}
		return false;
	}
	
	/**
	 * Notifies a JavaScript callback of an event through the AutoVue JavaScript API service.
	 * 
	 * @param eventName  the name of the visualization event being notified
	 * @param arguments  the arguments to pass over to the JavaScript callback
	 * @param callbackFunctionName  the name of the JavaScript callback
	 */
	public void notifyCallback(String eventName, Object[] arguments, String callbackFunctionName) {
		if (service == null)
			Messages.error("Failed to notify JavaScript Callback: JSON-RPC Service for AutoVue not initialized properly");
		else
			service.notifyCallback(eventName, arguments, callbackFunctionName);
	}

	/**
	 * Notifies the "Rendez-Vous" servlet that the AutoVue client is closing by sending the string "AutoVue is closing" as the content.
	 * Also interrupts the Script "peeker" thread.
	 */
	public void onClosing() {
		
		if (peeker != null)
			peeker.interrupt();
		
		try {
			Messages.msg("Notifying the \"Rendez-Vous\" servket that this AutoVue client is closing");
			final URL url = new URL(servletUrl + NOTIFICATION_REQUEST_TYPE);
			final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			cookies.setConnectionCookies(conn);
			setMessage(conn, CLOSING_MESSAGE);
			// The response code is read only so the request is actually sent; its value is
			// ignored.
			conn.getResponseCode();
			cookies.mergeConnectionCookies(conn);
			conn.disconnect();
		} catch (Exception e) {
			Messages.error("Failed to notify the 'Rendez-Vous" + "\" servlet that AutoVue is closing", e);
		}
	}
	
	/**
	 * Retrieves the first line of the message returned in the HttpURLConnection.
	 * If the status is below 400, then getInputStream(). Otherwise, getErrorStream().
	 * 
	 * @param conn  the Http connection to retrive the message out of
	 * @param sc  the HTTP status received from the connection
	 * @return  the message, if any; otherwise, null.
	 * @throws IOException  failed to get the error or the input stream (depending on whether the return code is an error one).
	 */
	private String getMessage(final HttpURLConnection conn, int sc) throws IOException {
		// Status codes below 400 are read from the input stream and the rest from the error
		// stream, which can be null. Only the first line is returned.
		final InputStream input = sc < 400? conn.getInputStream() : conn.getErrorStream();
		if (input != null) {
    		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
    		return reader.readLine();
		}
		return null;
	}
	
	/**
	 * Sets the content to be sent as a POST's content; without content, a GET is used.
	 * 
	 * @param conn  the HTTP connection to send the content over
	 * @param message  the content to be sent
	 * @throws IOException  failed to set up the connection for output.
	 */
	private void setMessage(final HttpURLConnection conn, String message) throws IOException {
		final byte[] msg;
		if (message == null || message.isEmpty())
			msg = null;
		else {
			// A null response format would throw here, but the constructor always sets a default.
			switch (responseFormat) {
			case FORM_CONTENT_TYPE:
				// Form-encoded as a single parameter
				String param = "AutoVueMessage=" + URLEncoder.encode(message, "UTF-8");
				msg = param.getBytes("UTF-8");
				break;
			case JSON_CONTENT_TYPE:
			default:
				msg = message.getBytes("UTF-8");
			}
		}
		
		// Null or empty content gives a length of 0, which selects GET.
		int len = msg == null? 0  : msg.length;
		
		if (len > 0) {
		// There is a content, will send a POST with the content.
			conn.setRequestMethod("POST");
	    	conn.setDoOutput(true);
	    	conn.setRequestProperty("Content-Length", Integer.toString(len));
	    	conn.setRequestProperty("Content-Type", responseFormat);
	    	// The output stream must be written after all request properties are set and before
	    	// the response is read.
	    	conn.getOutputStream().write(msg);
		} else {
			// No content, using GET
			conn.setRequestMethod("GET");
		}
	}
	
	/**
	 * Thread used to "peek" at the "Rendez-Vous" servlet to get JavaScript commands. 
	 */
	private class CommandPeeker extends Thread {
		
		/** The thread used to process the getNextEvents commands */
		private ScriptNotifier  notifier;
		
		/** Set to true when the thread is about to be destroyed */
		private boolean stopped = false;
		
		CommandPeeker() {
			super("JSON-RPC Command Peeker");
		}
		
		/**
		 * The Runnable part of the thread.
		 * In short, sends the "peek" command to the "Rendez-Vous" servlet and processes the command when it arrives.
		 * getNextEvents commands are handed over to the notifier thread.
		 */
		public void run() {
			
			// The notifier starts on the peeker thread, so it exists before the first
			// getNextEvents command is handed to it.
			if (notifier == null) {
				notifier = new ScriptNotifier();
				notifier.start();
			}
			
			while (!this.stopped) {
				try {
					final URL url = new URL(servletUrl + PEEK_REQUEST_TYPE);
					final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					// Redirects are not followed so that 3xx statuses reach the switch, where they
					// mean the session timed out.
					conn.setInstanceFollowRedirects(false);
					conn.setUseCaches(false);
					
					cookies.setConnectionCookies(conn);
					setMessage(conn, null);

					int responseCode = conn.getResponseCode();
					
					// 200 (ok): There is a script command
		    		// 202 (accepted): no script commands pending
		    		// 300 to 307: the session has timed out, the application is closed
					switch (responseCode) {
						case HttpURLConnection.HTTP_OK:
							String scriptCommand = null;
							try {
								scriptCommand = getMessage(conn, responseCode);
								if (scriptCommand == null)
									continue;
								
								// A getNextEvents script command is processed by the notifier thread
								if (scriptCommand.contains("\"method\":\"getNextEvents\"")) {
									// The notifier holds only one pending command; a new one
									// replaces any command not yet taken.
									synchronized (notifier) {
										notifier.setCommand(scriptCommand);
										// If the notifier is busy rather than waiting, it finds
										// the command pending before it waits again.
										notifier.notify();
									}
								} else {
									processCommand(scriptCommand);
								}
							} catch (SocketTimeoutException ex) {
								Messages.error("Problem on the \"Rendez-Vous\" servlet. The servlet request timed out", ex);
							} finally {
								cookies.mergeConnectionCookies(conn);
								conn.disconnect();
							}
							break;
							
						case HttpURLConnection.HTTP_ACCEPTED:
							try {
								// An interrupt during the pause is only logged; the loop ends
								// through the stopped flag that interrupt() sets.
								sleep(TIMEOUT_MS);
							} catch (InterruptedException e) {
								Messages.debugMsg("Interrupted while pausing before fetching script commands again", e);
							}
							break;
							
						default:
							// Statuses from 300 to 307 mean the session timed out and the
							// application closes; any other status is logged and peeking goes on.
							if (responseCode < 300 || responseCode > 307) {
								String errorMessage = "";
								String msg = getMessage(conn, responseCode);
								if (msg != null)
									errorMessage = " (" + msg + ')';
								Messages.error("Failed to peek a script command. The request to the \"Rendez-Vous\" servlet returned with error code " + responseCode + errorMessage);
							} else {
								GUIFactory.createOptionPane().showMessageDialog(app.getVueFrame(),
										"AutoVue requests declined. Session timed out. Closing application...",
										Resources.loadFrameString("ERROR_ERROR"),
										JOptionPane.ERROR_MESSAGE);
								app.close();
								return;
							}
					}
					
				} catch (Exception e) {
					Messages.error("Failed to get a script command from the Rendez-Vous servlet", e);
				}
			}
		}

		/**
		 * Will interrupt this thread and the script notifier thread, in case it is running.
		 */
		public synchronized void interrupt() {
			Messages.msg("Interrupting the threads peeking the script commands");
			// Set before interrupting so both loops see stopped once they wake.
			stopped = true;
			super.interrupt();
			if (notifier != null)
				notifier.interrupt();
		}
		
		/**
		 * Notifying thread.
		 * Waits for incoming getNextEvents commands (one at a time though, not a queue) and processes them
		 * apart from the peeking thread.
		 */
		private class ScriptNotifier extends Thread {
			
			/** The next command to process */
			private String pendingCommand = null;
			
			ScriptNotifier() {
				super("Script Notifier");
			}

			/**
			 * Marks the next command to process.
			 * 
			 * @param command  the next command.
			 */
			void setCommand(String command) {
				this.pendingCommand = command;
			}
			
			/**
			 * The runnable part of the thread, waits for the next command and processes it, which sends
			 * the reply using the AV_NOTIFICATION HTTP request
			 */
			public void run() {					
				while (!stopped) {
					synchronized (this) {
						try {
							// A command set before this wait begins is processed without
							// waiting for another notify.
							while (pendingCommand == null)
								wait();
							if (pendingCommand != null) {
								processCommand(pendingCommand);
								pendingCommand = null;
							}
						} catch (InterruptedException e) {
							Messages.msg("Script notifier interrupted");
							return;
						}
					}
				}
			}
		}
	}   // Command Peeker
}
