/*
 * Declares a query-answering callback plus shared answer strings for unknown, true and false.
 */
package com.melsanor.util;

public interface InputHandler
{
public final static String UNKNOWN_INPUT = "";

public final static String TRUE = "true";

public final static String FALSE = "false";

public String getInput(String query);

}
