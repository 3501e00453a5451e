/*
 * Thread that passes its stored owner, selection, entity and update flag to
 * MeasureMouseTool.runSelection, so the selection work runs off the thread that creates it.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;

class EntityUpdateThread extends Thread{

	private final RayTraceOptionsImpl selection;
	private final VueEntity entity;
	private final boolean updateFlag;
	private final MeasureMouseTool owner;


	EntityUpdateThread(MeasureMouseTool owner,
		RayTraceOptionsImpl selection, VueEntity entity, boolean updateFlag){

		super();

		this.owner = owner;
		this.selection = selection;
		this.entity = entity;
		this.updateFlag = updateFlag;
	}

	public void run(){

		MeasureMouseTool.runSelection(owner, selection, entity, updateFlag);
	}

}
