package com.melsanor.servlet;

import java.io.Serializable;
import java.util.concurrent.TimeoutException;

import javax.servlet.GenericServlet;

/**
 * Mailbox shared by one AutoVue client (by ticket) and the HTML client. It has two channels that
 * never mix: script commands with their replies, and the listen command with its notifications.
 * The state of each channel is derived from its fields by getState, never stored.
 */
public class VueMailBox implements Serializable {
	private static final int AVCOMMAND_TIMEOUT = 2000; // Maximum duration (limit in milliseconds) to consider an autovue client not responding.
	private static final int AVINIT_TIMEOUT = 40000; // Maximum duration in millisec to wait for processing +peekCommand+ init.

	private enum State { Idle /* No reply pending */, CommandAvailable /* Command waiting for peek().) */, CommandInProcess, ReplyAvailable /* reply waiting for pickup() */ };

	private String m_script_command; // A request from HTML client to the AutoVue client waiting for a peekCommand.
	private String m_listen_command; // AutoVue command to forward when the AutoVue client notifies events.
	private Reply m_reply; // A reply waiting for a pikcup from the AutoVue client.
	private Reply m_notification; // Events to forward to the RHTML client(s)
	
	private long m_avLastCall; // System time when the AutoVue client last called +peekCommand+ or +sendReply+.
	private final String m_ticket; // Ticket for the AutoVue client that is connecting to this banker.
	private final GenericServlet m_logger; // Object to log messages.

	VueMailBox(String ticket, GenericServlet logger) {
		m_ticket = ticket;
		m_logger = logger;
		m_avLastCall = System.currentTimeMillis();
	}
	
	/** Validate the communication between an AutoVue Client (instance of AutoVue running in Kiosk mode)
	 * and Rendez-Vous servlet to predict cancellations.
	 * Pickup a command, offer a command, fetch a reply or park the command.
	 * @param script_command Script command to be sent to the AutoVue client when +peekCommand()+ is acknowledged. Null to eventually pick-up any waiting reply
	 * @param script_command_id Id of the command being sent, 0 for an event notification
	 * @return Reply if query is returned, otherwise postpone the call.
	 * @throws TimeoutException Cannot process the command because the AutoVue client stopped acknowledging.
	 * @throws IllegalStateException Cannot process the command because another command is being processed by the Rendez-Vous servlet.
	 */
	synchronized Reply handleCommand(String script_command, int script_command_id) throws TimeoutException,IllegalStateException {
		// AutoVue must call peekCommand or sendReply at least every 2000 ms. For example, a last
		// call at 10000 and now at 12001 throws.
		if (m_avLastCall < System.currentTimeMillis() - AVCOMMAND_TIMEOUT) {throw new TimeoutException();}
		Reply reply = null;
		if (script_command_id == 0) { // Registering of an event notification
			// A new registration replaces nothing while a notification is pending; in that case
			// null is returned until the notification arrives.
			if (getState(true) == State.Idle) { // No command in progress
				m_listen_command =  script_command;
				m_notification = new Reply(script_command_id);
			} else if (getState(true) == State.ReplyAvailable) { // Fetch the reply
				reply = m_notification;
				m_notification = null;
			}
		} else if (getState(false) == State.Idle) { // No command in progress
			m_logger.log("COMMAND:" + "\nPosting to AutoVue mailbox (Ticket: " + this.m_ticket + ") the command (ID:" + script_command_id + "): " + script_command);
			m_script_command = script_command;
			m_reply = new Reply(script_command_id);
		} else if (script_command_id != m_reply.getId()) {
			throw new IllegalStateException("The Rendez-Vous servlet is already processing the command with ID:" + m_reply.getId());
		} else if (getState(false) == State.ReplyAvailable) {
			// Fetch the reply
			reply = m_reply;
			m_reply = null;
		}
		return reply;
	}
	
	/** Peek in its mailbox to detect whether some command is waiting to be processed.
	 * When a command is detected, the AutoVue client must acknowledge.
	 * @return The command to forward to AutoVue, null if AutoVue has not posted any command.
	 */
	synchronized String peekCommand() {
		// Fail the pending command if AutoVue peeks again without having replied to it
		if (getState(false) == State.CommandInProcess) {
			// The first peek moved the command to CommandInProcess, so AutoVue must reply before
			// it peeks again. Otherwise the command is failed with 500, which the HTML client gets
			// on its next poll.
			m_reply.set(500, "Internal Error: AutoVue didn't respond properly to the command. Check the log output of AutoVue client.");
		}
		int commandId = 0;
		// Listen command always wins
		String command = m_listen_command;
		// A pending script command stays CommandAvailable and goes out on a later peek. commandId
		// stays 0 for a listen command, so nothing is logged.
		m_listen_command = null;

		// Check whether there is some command to return.
		if (command == null && getState(false) == State.CommandAvailable) {
			commandId = m_reply.getId();
			command = m_script_command;
			m_script_command = null;
		}
		// Acknowledge the call from the AutoVue client.
		m_avLastCall = System.currentTimeMillis();

		// Store in a log.
		if (commandId > 0) {
			m_logger.log("PEEK:"  + "\nAutoVue (Ticket: " + this.m_ticket + ") peeked the command (ID:" + commandId + ")");
			// Command 1 gets 40000 ms instead of 2000. For example, a peek at 5000 sets
			// m_avLastCall to 43000, so handleCommand times out after 45000.
			if (commandId == 1) { m_avLastCall += (AVINIT_TIMEOUT-AVCOMMAND_TIMEOUT); } // Leave more time for AutoVue to initialize
		}
		return command;
	}

	/** Pass the JSON response to the HTML client.
	 * => unlock the thread with the HTML client waiting for a reply
	 * @param status HTTP code.
	 * @param jsonResult JSON result to be handled by the HTML client.
	 * @param notification True if it is an event response initiated from the AutoVue client.
	 */
	synchronized void sendReply(int status, String jsonResult, boolean notification) {
		// A reply is accepted only after the command was peeked and before any message was set.
		// Otherwise the unchecked exception reaches the caller.
		if (getState(notification) == State.CommandInProcess) {
			if (notification) {
				m_logger.log("NOTIFICATION:"  + "\nAutoVue (Ticket: " + this.m_ticket + ") sent a notification: " + jsonResult);
				m_notification.set(status, jsonResult);
			} else {
				m_logger.log("REPLY:"  + "\nAutoVue (Ticket: " + this.m_ticket + ") to the command (ID:" + m_reply.getId() + ") with status (" + status + "): " + jsonResult);
				m_reply.set(status, jsonResult);
		}
			m_avLastCall = System.currentTimeMillis();
		} else {
			throw new IllegalStateException("Internal Error: Cannot forward AutoVue Reply because the Rendez-Vous servlet has no command waiting for a response");
		}
	}

	/**
	 * Order matters: a set message wins over the command fields. A reply set with a null message
	 * still counts as CommandInProcess.
	 */
	private State getState(boolean bNotification) { 
		Reply reply = m_reply;
		String command = m_script_command;
		if (bNotification) { reply = m_notification; command = m_listen_command; }
		if (reply == null) { return State.Idle; }
		if (reply.getMessage() != null) { return State.ReplyAvailable; }
		if (command == null) { return State.CommandInProcess; }
		return State.CommandAvailable;
	}

	/**
	 * Completion is marked by a non-null message. The id never changes.
	 */
	static class Reply {
		final int id;
		int status;
		String message;
		Reply(int sid) { this.id = sid; }
		final int getId() { return id; }
		final int getStatus() { return status; }
		synchronized final String getMessage() { return message; }
		synchronized final void set(int status, String message) {
			this.status=status;
			this.message=message;
		}
	}
}
