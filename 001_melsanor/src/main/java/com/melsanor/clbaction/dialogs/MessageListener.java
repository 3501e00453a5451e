package com.melsanor.clbaction.dialogs;

/**
 * Interface for responses to arriving messages.
 *
 */
public interface MessageListener {

  /**
   * User function for any action upon receiving a message.
   */
  public void onMessage(final String message);
}
