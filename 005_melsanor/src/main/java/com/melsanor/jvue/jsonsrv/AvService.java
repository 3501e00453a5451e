/*
 * Declares the operations the JSON-RPC server exposes to scripts. Most of them take a frameID
 * argument. init, isPrinting, closeAutoVue, the two listener setters and getNextEvents take none.
 */
package com.melsanor.jvue.jsonsrv;

/**
 * The JavaScript API of the client served over JSON-RPC: the JSON-RPC server dispatches a
 * script command only to the methods declared here. frameID names the frame the call works on.
 */
public interface AvService {

	/**
	 * The ini file, and later the print and convert options, file lists and transforms, are typed
	 * Object, so this interface fixes no shape for those values.
	 */
	public void init(Object iniFile);

	public void setPage(int pageNum, String frameID);

	public void setFile(String filePath, String frameID);

	public void openMarkup(String markupPath, String frameID);

	public void saveModifiedMarkups(boolean filePerViewableItem, String frameID);

	public boolean checkModifiedMarkups(String frameID);

	public void saveActiveMarkup(String destinationDir, String frameID);

	public void setCompareFile(String filePath, String frameID);

	public void printFile(Object printOptions, boolean compareFile, String frameID);

	public void batchPrint(Object fileList, Object printOptions, boolean startJobManager, boolean waitJobDone, String frameID);

	public Boolean isPrinting();

	public void convertFile(Object convertOptions, String frameID);

	public void crossProbe(String crossProbeInfo, String frameID);

	public void import3DFile(String filePath, Object transform, String frameID);

	public void addOverlay(String overlayFilePath, String frameID);

	public void invokeAction(String actionID, String frameID);

	public void setGUI(String guiSettings, String frameID);

	public void closeDocument(String frameID);

	public void closeAutoVue();

	/**
	 * Listeners are given by name as strings and are not tied to a frame, unlike most calls here.
	 */
	public void setStatusListener(String statusListener, String contextInfo);

	public void setEventListener(String eventListener, int eventType);

	public void setHotSpotHandler(String hotSpotType, String handlerFilePath, String frameID, String assocInfo);

	public void performHotSpot(String hotSpotType, String argument, String frameID, String hotSpotName, String hotSpotValue);

	/**
	 * Returns nothing itself; instead it takes the name of a script callback function along with
	 * the argument and frame.
	 */
	public void getInfo(String argument, String frameID, String callBackFunction);

	public void collaborationInit(String sessionID, String frameID);

	public void collaborationJoin(String sessionID, String frameID);

	/** Waits for script callback events and returns those queued. */
	public Object getNextEvents() throws InterruptedException;

	public void waitForLastMethod(String frameID);
}
