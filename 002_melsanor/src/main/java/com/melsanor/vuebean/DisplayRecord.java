package com.melsanor.vuebean;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

/**
 * Every display record contains a instruction to draw a part of the page. 
 */
public interface DisplayRecord 
{
	/**
     * Renders the record at the given output location.
     * @param g AWT native graphics
     * @param options information on where to output to
     * @param pageInfo information about the page
     * @param displayEntity complete set of records
     * @param state information from previous render call
     * @return state information from last render call
	 * @throws InterruptedException
	 */
    public Object play(Graphics g, RenderOptions options,
					   Page pageInfo, DisplayEntity displayEntity, Object state)
		throws InterruptedException;

}
