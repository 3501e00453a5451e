package com.melsanor.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Rendez-Vous communication of the AutoVue Server to manage HTML requests and
 * responses.
 * This servlet maintains a list of queues to exchange JSON messages between HTML clients
 * and each AutoVue client.
 */
public class VueRDVServlet extends HttpServlet {

	/**
	 * Request types are matched after toUpperCase, so they are case-insensitive, and each constant
	 * must be written in upper case.
	 */
	private static final String INIT_SESSION_REQUEST="INIT_SESSION"; // Start a new session
	private static final String SCRIPT_REQUEST="SCRIPT"; // send script command request
	private static final String AVPEEK_REQUEST="AV_PEEK"; // Pickup the current command for AutoVue or staying idle for a reply.
	private static final String AVREPLY_REQUEST="AV_REPLY"; // Forward the reply from the associated AutoVue client
	private static final String AVNOTIFICATION_REQUEST="AV_NOTIFICATION"; // Register event notifications
	private static final String AV_MAIL_BOXES="AutoVue Mailboxes"; // Attribute name associated to the Map of Mail Boxes
	private static final String AV_CLOSING="AutoVue is closing"; // Message sent by the AutoVue client when closing

	private static final String REQUEST_FORMAT_JSON = "application/json";  // Default request mime type
	private static final String REQUEST_FORMAT_URLFORM = "application/x-www-form-urlencoded";
	private static final String REQUEST_FORMAT_TEXT = "text/plain";

	/** 
	 * @see HttpServlet#HttpServlet()
	 */
	public VueRDVServlet() {
		super();
	}
	
    public void init() throws ServletException {
    	log("Initialized");
    }

    /**
	 * Handles the HTTP GET method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP POST method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Request identifier has to be passed within the query
		String requestType = getParameter(request,"RequestType");
		if (requestType != null) {
			switch (requestType.toUpperCase()) {
			case SCRIPT_REQUEST:
				processScriptRequest(request, response);
				return;
			case AVPEEK_REQUEST:
				processAvPeekRequest(request, response);
				return;
			case AVREPLY_REQUEST:
			case AVNOTIFICATION_REQUEST:
				processAvReplyRequest(request, response);
				return;
			case INIT_SESSION_REQUEST:
				processSessionInitRequest(request);
				return;				
			}
		}
		// Unknown request => this servlet is up and running but cannot process the request
		String msg = "Rendez-Vous servlet is up and running but cannot interpret the received request";
		// Reached when RequestType is missing or unknown. The reply is 400 with a plain text body.
		log("ERROR:\n" + msg + ": " + request.getQueryString()+"\n");
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		setMessage(response, msg, REQUEST_FORMAT_TEXT);
	}

	/**
	 * The map is created once per HTTP session; a repeated init keeps the existing mailboxes.
	 * Script, peek and reply requests all find their mailbox through this session attribute, so
	 * both clients must present the same session. No response body is written.
	 */
	private void processSessionInitRequest(HttpServletRequest request ) {
        HttpSession session = request.getSession();
        AvMailBoxes avMailBoxes = (AvMailBoxes) session.getAttribute(AV_MAIL_BOXES);
        if (avMailBoxes == null) {
        	session.setAttribute(AV_MAIL_BOXES, new AvMailBoxes(session.getId()));
        }
	}

	private void processScriptRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int id=0;
		String script_command_id = getParameter(request,"Id");
		if (null != script_command_id) {
			// A missing Id gives 0, which handleCommand treats as an event registration. A
			// non-numeric Id throws NumberFormatException out of the servlet.
			id = Integer.parseInt(script_command_id);
		}
		String ticket = getParameter(request,"Ticket");
		AvMailBoxes avMailBoxes = null;
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            avMailBoxes = (AvMailBoxes) session.getAttribute(AV_MAIL_BOXES);
        }

        if (avMailBoxes == null)
        {
    		String msg = "Cannot process the script request";
    		String reason = ". Failed to retrieve the Rendez-Vous session. Clean the browser cookies and try again";
    		log("ERROR:\n" + msg + " (" + request.getQueryString() + ")" + reason);
    		response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
    		setMessage(response, msg + reason);
        }
        else
		{
			VueMailBox avMailBox = avMailBoxes.get(ticket);
			// A mailbox exists only after AutoVue peeked with this ticket, or again after a
			// release.
			if (avMailBox == null) {
				response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				setMessage(response, "AutoVue is not responding");
			} else {
				String jsonCommand = getMessage(request);

				if (jsonCommand == null) {
					// The client sent an empty body or the server failed to parse it
					String msg = "Receiving an empty Script request: " + request.getQueryString() + ".";
					msg = msg + " Check the log of the HTML Client to see whether it is sending it.";
					msg = msg + " Verify also the setup of the J2EE server deploying this servlet";
					log("ERROR:\n" + msg + "\n");
					response.setStatus(HttpServletResponse.SC_NO_CONTENT);
					setMessage(response, "No script command in the request body");
				} else {
					try {
						VueMailBox.Reply reply = avMailBox.handleCommand(jsonCommand, id);
						// 202 tells the HTML client to poll again with the same Id until the reply
						// is set.
						if (reply == null) {
							// => +avMailBox.sendReply(...)+ will set the response.
							// Keep the thread unlocked and wait a bit until there is a result to return to the HTML client.
							response.setStatus(HttpServletResponse.SC_ACCEPTED);
							setMessage(response, "In progress...");
						} else {
							// Send the response if any
							if (reply.getStatus() == HttpServletResponse.SC_SEE_OTHER) { // Throw exception
								// AutoVue status 303 is turned into an IOException thrown out of
								// the servlet instead of a response.
								throw new IOException(reply.getMessage());
							}
							response.setStatus(reply.getStatus());
							setMessage(response, reply.getMessage());
						}
							
					} catch(TimeoutException e2) {
						// The AutoVue desktop associated to this RDV mailbox died.
						// 1) Close it to release its associated memory.
						// 2) Terminate the connection.
						if (jsonCommand.contains("\"method\":\"getNextEvents\"") || jsonCommand.contains("\"method\":\"closeAutoVue\"")) {
							// Answer with an empty JSON-RPC result
							setMessage(response, "{\"jsonrpc\":\"2.0\",\"id\":0,\"result\":null}");
						} else {
							log("CANCELLED:\n" + "Cannot address the request (" + jsonCommand + ") because AutoVue client (Ticket: " + ticket + ") stopped responding");
							response.setStatus(HttpServletResponse.SC_GONE);
							setMessage(response, "Cannot address the request because AutoVue stopped responding");
						}
						// In both branches the mailbox is released, so this ticket answers 503
						// until AutoVue peeks again. The two listed methods get an empty JSON-RPC
						// result with the default status instead of 410.
						avMailBoxes.release(ticket);
					} catch(IllegalStateException e) {
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						setMessage(response, e.getMessage());
					}
				}
			}
		}
	}

	private void processAvPeekRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ticket = getParameter(request, "Ticket");
		
		AvMailBoxes avMailBoxes = null;
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            avMailBoxes = (AvMailBoxes) session.getAttribute(AV_MAIL_BOXES);
        }
        if (avMailBoxes == null)
        {
    		String msg = "Cannot fetch a script command. ";
        		msg += "Failed to retrieve the Rendez-Vous session. Clean the browser cookies and try again";
    		log("ERROR:\n" + msg);
    		response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
    		setMessage(response, msg);
        } else {
			VueMailBox avMailBox = avMailBoxes.get(ticket);
			if (avMailBox == null) {
				// The first peek with an unknown ticket registers the AutoVue client.
				avMailBox = new VueMailBox(ticket, this);			
				avMailBoxes.put(ticket,avMailBox);
				log("");
				log("START INSTANCE:\nRegistering a new AutoVue client with the ticket: " + ticket);
			}
			String jsonCommand = avMailBox.peekCommand();
			// 202 with no body means there is nothing to run. A command is sent with the default
			// 200.
			if (jsonCommand == null) {
				response.setStatus(HttpServletResponse.SC_ACCEPTED);
			} else {
				setMessage(response, jsonCommand);
			}
		}
	}

	private void processAvReplyRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String ticket = getParameter(request, "Ticket");
		AvMailBoxes avMailBoxes = null;
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            avMailBoxes = (AvMailBoxes) session.getAttribute(AV_MAIL_BOXES);
        }
        if (avMailBoxes == null)
        {
    		String msg = "Cannot send AutoVue reply";
    		String reason = ". Failed to retrieve the Rendez-Vous session";
    		log("ERROR:\n" + msg + " (" + request.getQueryString() +")" + reason);
    		response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
    		setMessage(response, msg + reason);
        } else {
			VueMailBox avMailBox = avMailBoxes.get(ticket);
			if (avMailBox == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				setMessage(response, "Ticket is not valid");
			} else {
				// Notification of events don't have query parameter "Status"
				boolean isNotification = AVNOTIFICATION_REQUEST.equalsIgnoreCase(getParameter(request,"RequestType"));

				String statusParam = getParameter(request, "Status");
				String responseBody = getMessage(request);
				// Closing is signalled by a notification that carries the closing text, or has
				// neither a body nor a Status. The mailbox is then removed and no body is written.
				if (isNotification && (AV_CLOSING.equals(responseBody) || (responseBody == null && statusParam == null))) {
					// The AutoVue client calls server without parameters at exit.
					avMailBoxes.release(ticket);
				} else if (responseBody == null || responseBody.isEmpty()) {
					// The client sent an empty body or the server failed to parse it
					String msg = "AutoVue response carries an empty request body (Internal Error). Check the log of AutoVue Client to see whether it is relaying the script response properly.";
					msg = msg + " Verify also the setup of the J2EE server deploying this servlet";
					log("ERROR:\n" + msg + "\n");
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					setMessage(response, "The server received an invalid script reply: Empty request body");
					// Forward the error to the HTML client avoiding waiting for a time-out.
					avMailBox.sendReply(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg, isNotification);
				} else {
					// In case status is null...
					if (statusParam == null || statusParam.isEmpty()) { statusParam="Missing"; }
					try {
						int status = Integer.parseInt(statusParam);
						// Propagate the reply to the HTML client waiting thread.
						avMailBox.sendReply(status, responseBody, isNotification);
					} catch(NumberFormatException e) {
						int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
						String msg = "The status sent by AutoVue client is not valid: " + statusParam;
						log("INTERNAL ERROR:\n" + msg, e);
						// Forward the error to the HTML client.
						response.sendError(status);
						setMessage(response, msg);
						// Forward the reply with the error status to the HTML client waiting thread asap.
						avMailBox.sendReply(status, responseBody, isNotification);
					}
				}
			}
		}
	}

	/**
	 * The map of mailboxes by ticket, stored in the HTTP session. It logs through the enclosing
	 * servlet.
	 */
	private class AvMailBoxes extends HashMap<String,VueMailBox> {
		private String m_sessionID;
		
		public AvMailBoxes() {
			super();
		}

		public AvMailBoxes(String sessionID) {
			m_sessionID = sessionID;
			log("");
			log("START SESSION (ID : " + m_sessionID + ")");
		}

		boolean release(String ticket) throws ServletException {
			VueMailBox mailBox = remove(ticket);
			if (mailBox == null) { return false; }
			// Logging is skipped when the servlet has no config.
			if (getServletConfig() != null) {
				log("\nEND INSTANCE: Closing the mailbox of AutoVue Client (Ticket: " + ticket + ")\n");
			}
			return true;
		}
	}

	/** @see javax.servlet.http.HttpServlet#getServletInfo()
	 */
	public String getServletInfo() {
		return "Java Servlet in charge of Rendezvous communication between AutoVue and an HTML client";
	}

	/**
	 * Reads the raw query string without URL decoding. The key is case-insensitive and its last
	 * occurrence wins. For example, key "Ticket" in "RequestType=script&Ticket=ab12" gives "ab12".
	 */
	private static String getParameter(HttpServletRequest request, String key) {
		String contextParams = request.getQueryString();
		if (contextParams == null) { return null; }
		int start = contextParams.toUpperCase().lastIndexOf(key.toUpperCase()+"=");
		if (start < 0) { return null; }
		int end = contextParams.indexOf("&",(start+=(key.length()+1)));
		if (end < 0) { return contextParams.substring(start); }
		return (contextParams.substring(start, end));
	}

	/**
	 * The content type is compared exactly. Form requests take the first AutoVueMessage value; any
	 * other type reads only the first body line. An empty body gives null.
	 */
	private String getMessage(HttpServletRequest request) throws IOException
    {
		String message = null;
		String contentType = request.getContentType();
		switch(contentType == null ? "" : contentType) {
		case REQUEST_FORMAT_URLFORM:
			// Form encoded request: the message is passed as a parameter
			Map<String,String[]> paramMap = request.getParameterMap();
			String[] messages = paramMap.get("AutoVueMessage");
			if (messages != null && messages.length != 0) {
				message = messages[0];
			}
			break;
		case REQUEST_FORMAT_JSON:
		default:
			final BufferedReader reader = request.getReader();
			message = reader.readLine();
		}
		return message;
    }

	private void setMessage(HttpServletResponse response, String msg) throws IOException
    {
		setMessage(response, msg, REQUEST_FORMAT_JSON);
    }

	private void setMessage(HttpServletResponse response, String msg, String mimeType) throws IOException
    {
    	response.setContentType(mimeType);
    	response.setCharacterEncoding("UTF-8");
    	// The length is counted in UTF-8 bytes to match the writer; for example, "é" counts 2.
    	response.setContentLength(msg.getBytes("UTF-8").length);
    	PrintWriter writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"), true);
    	writer.print(msg);
    	writer.flush();
    	// Closing the writer also closes the response output stream, so nothing can be written
    	// afterwards.
    	writer.close();
    }
}
