package com.melsanor.jvue.jsonsrv;

import com.melsanor.jvue.IJVue;
import com.melsanor.jvue.JVueApp;
import com.melsanor.util.CookieManager;
import com.melsanor.util.Messages;
import com.googlecode.jsonrpc4j.JsonRpcBasicServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class AvJsonRpc {
	/**
	 * Each of these query fragments is appended to baseUrl, after the Ticket argument and "&", to
	 * name the request kind for the servlet.
	 */
	private static final String PEEK_REQUEST = "RequestType=AV_PEEK";
	private static final String REPLY_REQUEST = "RequestType=AV_REPLY";
	private static final String NOTIFICATION_REQUEST = "RequestType=AV_NOTIFICATION";
	private static final String CLOSING_MESSAGE = "AutoVue is closing";
	
	private static final String JSON_CONTENT_TYPE = "application/json";
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	
	/**
	 * This is the pause between peeks when the servlet answers with anything other than 200. After
	 * a served request, the next peek follows at once.
	 */
	private static final int POLL_INTERVAL_MS = 250;
	
	private String contentType;
	private final JsonRpcBasicServer rpcServer;
	private final AvServiceImpl service;
	private final String ticket;
	private final String baseUrl;
	private final CookieManager cookies;
	private final CommandPeeker peeker;
	
	/**
	 * The peeker thread starts inside the constructor. Every field it reads (baseUrl, cookies,
	 * rpcServer, service) must therefore be assigned before line 274.
	 */
	AvJsonRpc(JVueApp app, String serviceUrl) throws Exception {
		// Fails early if the servlet URL is malformed
		(new URL(serviceUrl)).toURI();

		// Only the exact strings in JSON_CONTENT_TYPE and FORM_CONTENT_TYPE are recognised by
		// setMessage. Any other value is still sent as the Content-Type header, but the body is
		// written as raw JSON.
		contentType = app.getValue(IJVue.PARAM_RDVFORMAT);
		if (contentType == null) {
			contentType = JSON_CONTENT_TYPE;
		}
		ticket = app.getValue(IJVue.PARAM_TICKET);
		// A missing TICKET yields the literal text "null" in the URL. The trailing "&" lets a
		// RequestType fragment be appended directly.
		baseUrl = serviceUrl + "?Ticket=" + ticket + "&"; 
		cookies = new CookieManager();
		// Cookies from the host seed the jar. Each servlet exchange then both sends the jar and
		// merges the cookies that come back.
		cookies.merge(app.getCookies());
		
		service = new AvServiceImpl();
		rpcServer = new JsonRpcBasicServer(service, AvService.class);
		service.setJVue(app);
		
		peeker = new CommandPeeker();
		peeker.start();
	}
	
	/**
	 * Processes a AutoVue scripting command and sends the reply back to the client that requested
	 * the scripting operation to be performed
	 * 
	 * @param scriptCommand - scripting command from the client
	 * 
	 * @return true if the script operation was processed successfully. Returns false if there was 
	 * 			an error.
	 */
	private boolean processCommand(String scriptCommand) {
		// A null command still returns false without contacting the servlet, so the caller
		// receives no reply.
		if (scriptCommand == null) {
			Messages.error("Internal Error: Script command lost somehow");
			return false;
		}
		
		int status = 200;	// Return status 200 is the default code for a successful operation
		// getNextEvents calls are answered as notifications, while everything else is answered as
		// a reply. The same substring test in CommandPeeker decides which thread runs the command.
		String requestType = (scriptCommand.contains("\"method\":\"getNextEvents\"")) ?
								NOTIFICATION_REQUEST : REPLY_REQUEST;
		String replyToClient = null;
		
		if (REPLY_REQUEST.equals(requestType)) {
			Messages.debugMsg("Relaying Script Command: " + scriptCommand);
		}
		
		try {
			// Execute the JSON command using the JSON-RPC library
			ByteArrayInputStream inStream;
			inStream = new ByteArrayInputStream(scriptCommand.getBytes("UTF-8"));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int rpcStatus = rpcServer.handle(inStream, outStream);

			// Determine the correct status code to return to the "Rendezvous" Servlet
			if (rpcStatus != 0) {
				// Common rpcStatus values:
				//		-32603 [INTERNAL_ERROR]: Internal JSON-RPC error, something went wrong
				//		-32602 [INVALID_PARAMS]: Invalid parameters passed to server
				//		-32600 [INVALID_REQUEST]: Invalid JSON-RPC request
				//		-32601 [METHOD_NOT_FOUND] : Method was not found on server
				//		-32700 [PARSE_ERROR] : Couldn't parse JSON-RPC request
				if (rpcStatus == -32700 || rpcStatus == -32602 || rpcStatus == -32603 ||
						(rpcStatus <= -32000 && rpcStatus >= -32099)) {
					status = 500;
				} else if (rpcStatus == -32600) {
					status = 400;
				} else if (rpcStatus == -32601) {
					status = 404;
				}
			}
			
			replyToClient = outStream.toString("UTF-8");
		} catch (java.io.IOException e) {
			String message = "JSON-RPC failed to process the script command ('"
							 + scriptCommand + "')";
			Messages.error(message, e);
			// A processing failure is still reported back with 303 and an error text, so the
			// caller is not left waiting.
			status = 303;
			replyToClient = message + ". " + e.getMessage();
		}
		
		// Send the script result back to the Rendez-Vous Servlet
		try {
			if (REPLY_REQUEST.equals(requestType)) {
				Messages.debugMsg("Relaying Script Response:  " + replyToClient);
			}
			
			// Connect to the Rendez-Vous Servlet
			String url = baseUrl + requestType + "&Status=" + Integer.toString(status);
			HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
			cookies.setConnectionCookies(connection);
			connection.setRequestMethod("POST");
			
			// Send the client's reply back to the Rendez-Vous Servlet
			setMessage(connection, replyToClient);
			
			// Check the return code to verify that the status was received
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String responseMessage = connection.getResponseMessage();
				String extra = (responseMessage == null) ? "" : (" (" + responseMessage + ")");
				Messages.error("Failed to return the reply to the scripting command ("
							   + scriptCommand + "). Request to the \"Rendez-Vous\" servlet"
							   + " returned with error code " + responseCode + extra);
			}
			
			// Cookies returned by the servlet are kept even when the status was not 200.
			cookies.mergeConnectionCookies(connection);
			connection.disconnect();
		} catch (Exception e) {
			Messages.error("Failed to send a reply (" + replyToClient 
						   + ") to thescripting caller. The command was: " + scriptCommand, e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Used for the AutoVue job session to send a notification to the JavaScript Notification
	 * callback function specified by the user
	 * 
	 * @param info - user code
	 * @param notifications - event notification
	 * @param path - path to the AutoVue JavaScript
	 */
	public void notifyCallback(String info, Object[] notifications, String path) {
		if (service == null) {
			Messages.error("Failed to notify JavaScript Callback: JSON-RPC Service for "
							+ "AutoVue not initialized properly");
			return;
		}
		
		// Pass the JavaScript Notification off to the JSON-RPC Service to be sent to the
		// JavaScript
		service.notifyCallback(info, notifications, path);
	}
	
	public void onClosing() {
		// Stop peeking for any more commands
		if (peeker != null) {
			// This sets the stop flag first, then interrupts both threads, and only then sends the
			// closing notice.
			peeker.interrupt();
		}
		
		// Notify the "Rendezvous" servlet that AutoVue is closing
		try {
			Messages.msg("Notifying the \"Rendez-Vous\" servket that this AutoVue client is closing");
			HttpURLConnection connection = (HttpURLConnection) (new URL(baseUrl
									 + NOTIFICATION_REQUEST)).openConnection();
			cookies.setConnectionCookies(connection);
			connection.setRequestMethod("POST");
			
			// Send the message to the Rendez-Vous Servlet
			setMessage(connection, CLOSING_MESSAGE);
			
			// Don't care whether the message was sent to the Rendez-Vous Servlet successfully
			connection.getResponseCode();
			cookies.mergeConnectionCookies(connection);
			connection.disconnect();
		} catch (Exception e) {
			// Failed to send the message to the Rendez-Vous Servlet, but nothing
			// that can be done about it at this point, so just log the problem
			Messages.error("Failed to notify the 'Rendez-Vous\" servlet that AutoVue is closing", e);
		}
	}
	
	/**
	 * Sets a message for the "Rendez-Vous" servlet. The format of the message can be either JSON
	 * or form-urlencoded
	 * 
	 * @param connection - connection to the "Rendez-Vous" servlet set up and waiting
	 * @param message - message to be sent to the servlet
	 */
	private void setMessage(HttpURLConnection connection, String message) throws java.io.IOException {
		// Set the message to be sent to the Rendez-Vous servlet set correctly the JSON or
		// the Form Url Encoding depending on the settings being used
		connection.setDoOutput(true);
		// The header always carries the configured content type. The switch below only changes how
		// the body is encoded.
		connection.setRequestProperty("Content-Type", contentType);
		
		switch(contentType) {
		case FORM_CONTENT_TYPE:
			// For form encoding, the whole message travels as one AutoVueMessage field.
			String messageStr = "AutoVueMessage=" + URLEncoder.encode(message, "UTF-8");
			connection.getOutputStream().write(messageStr.getBytes("UTF-8"));
			break;
		case JSON_CONTENT_TYPE:
		default:
			connection.getOutputStream().write(message.getBytes("UTF-8"));
		}
	}
	
	/**
	 * Thread that constantly asks the "Rendezvous" for commands that it has received from the
	 * scripting client. When it receives a command, it will deal with the command.
	 *
	 */
	private class CommandPeeker extends Thread {
		private ScriptNotifier notifier;
		/**
		 * This flag is written by interrupt(), which can run on another thread, and read by both
		 * loops. It is not volatile.
		 */
		private boolean stopped = false;
		
		CommandPeeker() {
			super("JSON-RPC Command Peeker");
		}
		
		public void run() {
			int responseCode;
			
			// The notifier thread is created on the peeker's own thread, so interrupt() finds null
			// if it runs before this line.
			if (notifier == null) {
				notifier = new ScriptNotifier();
				notifier.start();
			}
			
			while (!stopped) {
				// Constantly ask the Rendezvous servlet if a request has been made by the
				// scripting client
				try {
					HttpURLConnection connection = (HttpURLConnection) (new URL(baseUrl
																		+ PEEK_REQUEST)).openConnection();
					cookies.setConnectionCookies(connection);
					connection.setRequestMethod("POST");
					responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						// There is a scripting request waiting, deal with the request
						try {
							// The "\A" delimiter makes next() return the whole response body as
							// one token. An empty body is skipped with no pause.
							Scanner scanner = new Scanner(connection.getInputStream()).useDelimiter("\\A");
							if (!scanner.hasNext()) continue;
	
							String scriptCommand = scanner.next();
							if (!scriptCommand.contains("\"method\":\"getNextEvents\"")) {
								processCommand(scriptCommand);								
							} else {
								// getNextEvents runs on the notifier thread, so a long-polled
								// event request does not block further peeks. If a second command
								// arrives before the first is taken, it replaces the first one.
								synchronized (notifier) {
									notifier.setCommand(scriptCommand);
									notifier.notify();
								}
							}
						} catch (java.net.SocketTimeoutException e) {
							Messages.error("Problem on the \"Rendez-Vous\" servlet. "
										   + "The servlet request timed out", e);
						} finally {
							cookies.mergeConnectionCookies(connection);
							connection.disconnect();
						}
						// Peek again right away after a request was served
						continue;
					} else if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
						// 202 (Accepted) means the "Rendezvous" servlet has no request waiting;
						// any other status is reported as an error
						String responseMessage = connection.getResponseMessage();
						String extra = (responseMessage == null)?"":(" (" + responseMessage + ")");
						Messages.error("Failed to peek a script command. The request to"
									   + " the \"Rendez-Vous\" servlet returned with error code "
									   + responseCode + extra);
					}
					
					try {
						// An interrupt during sleep is only logged. The loop then ends through the
						// stopped flag.
						sleep(POLL_INTERVAL_MS);
					} catch (InterruptedException e) {
						Messages.debugMsg("Interrupted while pausing before fetching script"
								+ " commands again", e);
					}
				} catch (Exception e) {
					// Connection errors are logged and the loop retries immediately, with no
					// pause.
					Messages.error("Failed to get a script command from the Rendez-Vous servlet", e);
				}
			} // while (!stopped) 
		} // public void run()
		
		public synchronized void interrupt() {
			Messages.msg("Inerrupting the threads peeking the script commands");
			stopped = true;
			super.interrupt();
			if (notifier != null) {
				notifier.interrupt();
			}
		}
		
		private class ScriptNotifier extends Thread {
			private String command = null;
			
			ScriptNotifier() {
				super("Script Notifier");
			}
			
			void setCommand(String command) {
				this.command = command;
			}
			
			public void run() {
				while (!stopped) {
					synchronized (this) {
						try {
							// The thread only wakes through notify or an interrupt. An interrupt
							// breaks the loop, which ends the notifier.
							while (command == null)
								wait();
							if (command != null) {
								processCommand(command);
								command = null;
							}
						} catch (InterruptedException e) {
							Messages.msg("Script notifier interrupted");
							break;
						}
					}
				}
			}
		}
	}
}
