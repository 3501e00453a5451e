/*
 * Runs chooseImportFile on its own thread and closes the dialog only when it returns true.
 */
package com.melsanor.mrkaction.dialogs;

class DialogCloserThread extends Thread{

	private final MarkupOpenDialog dialog;


	DialogCloserThread(MarkupOpenDialog d){
		super();
		this.dialog = d;
	}

	public void run(){

		boolean b = dialog.chooseImportFile();

		if(b){
			dialog.close();
		}
	}

}
