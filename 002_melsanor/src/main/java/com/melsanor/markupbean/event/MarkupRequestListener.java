/*
 * Callback that handles a MarkupRequest and returns a result object of any type.
 */
package com.melsanor.markupbean.event;

public interface MarkupRequestListener {

	public abstract Object onMarkupRequest(MarkupRequest markuprequest);
}
