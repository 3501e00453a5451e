/*
 * Contract for an object holding a set of display lists, addressed by overlay number, which are
 * processed on demand under an Interruptable and freed by destroy.
 */
package com.melsanor.vuebean;

import com.melsanor.util.Interruptable;

import java.io.IOException;

/** A display entity contains a number of display lists.
 */

public interface DisplayEntity 
{
	public int getDisplayListCount();
	public void processDisplayList(int overlayNum,Interruptable InterruptState) 
		throws InterruptedException,IOException;
	public DisplayRecord[] getDisplayLists();
	public DisplayRecord getDisplayList(int overlayNum);
	public int getUnprocessedDisplayList();
	public int getEmptyDisplayList();
	public void destroy();
}
