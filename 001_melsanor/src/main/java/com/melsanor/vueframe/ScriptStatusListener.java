/*
 * Declares a callback that receives a script status code, its text and any accompanying data.
 */
package com.melsanor.vueframe;

public interface ScriptStatusListener {

	void onScriptStatus(int statusType, String statusText, Object data);
}
