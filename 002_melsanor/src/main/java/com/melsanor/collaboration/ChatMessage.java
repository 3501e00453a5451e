/*
 * Holds one chat line as an author and its text; only this package can create one, and toString
 * prefixes the author's display name and a colon unless the author is null.
 */
package com.melsanor.collaboration;

import com.melsanor.core.User;

public class ChatMessage {

	private User author;
	private String message;
	
	ChatMessage(User user, String m) {
		author = user;
		message = m;
	}
	
	public User getAuthor() {
		return author; 
	}
	
	public String getMessage() {
		return message;
	}
	
	public String toString() {
		if(author == null) {
			return message;
		}
		return new StringBuffer().append(author.getDisplayName()).append(": ").append(message).toString();
	}
}
