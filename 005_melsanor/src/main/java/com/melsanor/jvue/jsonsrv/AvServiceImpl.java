package com.melsanor.jvue.jsonsrv;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.HMatrix;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.job.Job;
import com.melsanor.jvue.JVueApp;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The implementation class for AV service.
 * Contains all JSON-RPC API defined in AV service.
 */
public class AvServiceImpl implements AvService {
	
	/**
	 * eventQueueCapacity is used to control the script callback event queue size.
	 */
	private static final int eventQueueCapacity = 100;
	
	/**
	 * eventWindowMs is the time after a poll started during which a new event
	 * does not release the waiting poll right away.
	 */
	private static final int eventWindowMs = 500;
	
	/**
	 * nextEventsTimeoutSeconds is the longest time getNextEvents waits for a first event.
	 */
	private static final int nextEventsTimeoutSeconds = 30;
	
	/**
	 * fireDelayMs is a delay of 500 ms for firing events.
	 */
	private static final int fireDelayMs = 500;
	
	/**
	 * vueApp is the variable containing instance of AutoVue client object.
	 */
	private JVueApp vueApp;
	/**
	 * eventLatch is the barrier a pending getNextEvents call waits on
	 */
	private CountDownLatch     eventLatch;
	
	/**
	 * eventQueue is the buffer to hold the pending script callback events
	 */
	private final ArrayBlockingQueue eventQueue = new ArrayBlockingQueue(eventQueueCapacity);
	
	private long               lastPollTime;
	/**
	 * penCount is used to denote the number of print pens.
	 */
	private static final int penCount          = 256; // Max number of print pens
	/**
	 * noPenValue is used as default value for print penSettings
	 */
	private static final int noPenValue        = -1;  // Used to indicate the default value for penSettingGroup
	/**
	 * defaultPenValue is used as default value for print penSettings
	 */
	private static final String defaultPenValue = "Default";
	
	
	// ************ JSON-RPC API Implementation ************
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsanor.jvue.jsonsrv.AvService#init(java.lang.Object)
	 */
	@Override
	public void init(Object iniFile) {
		// The client initializes asynchronously, so this call returns before init is done. The
		// loop below polls isInitDone.
		getApp().init((LinkedHashMap)iniFile);
		long maxTimeout = 30000L; // 30 seconds
		long testInterval = 100L;
		long printInterval = 0L;
		try {
			// Polls every 100 ms for at most 30 seconds, which is 300 checks.
			while (!vueApp.isInitDone() && (maxTimeout > 0L)) {
				Thread.sleep(testInterval);
				maxTimeout -= testInterval;
				printInterval += testInterval;
				// Logs once per 1000 ms of waiting, that is, every tenth check.
				if (printInterval >= 1000L) {
					Messages.debugMsg("Waiting for init API to complete...");
					printInterval = 0L;
				}
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait early. The check below still throws if init has not
			// finished.
			Messages.debugMsg("Interrupted while waiting for init to complete");
		}
		// Reached on timeout or interrupt. Callers get an exception rather than a half-initialized
		// client.
		if (!vueApp.isInitDone()) throw new IllegalStateException("Internal Error: AutoVue Application initialization was not completed properly");
	}

	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#setPage(int, java.lang.String)
	 */
	@Override
	public void setPage(int pageNum, String frameID) {
		outputDebugCallInfo("setPage", pageNum);
		getApp().setPage(pageNum,frameID);
	}	
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#setFile(java.lang.String, java.lang.String)
	 */
	@Override
	public void setFile(String filePath, String frameID) {
		outputDebugCallInfo("setFile", filePath);
		getApp().setFile(filePath, frameID);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#openMarkup(java.lang.String, java.lang.String)
	 */
	@Override
	public void openMarkup(String markupPath, String frameID){
		outputDebugCallInfo("openMarkup", markupPath);
		getApp().openMarkup(markupPath,frameID); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#saveModifiedMarkups(boolean, java.lang.String)
	 */
	@Override
	public void saveModifiedMarkups(boolean filePerViewableItem, String frameID){
		outputDebugCallInfo("saveModifiedMarkups", filePerViewableItem);
		getApp().saveModifiedMarkups(filePerViewableItem,frameID); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#checkModifiedMarkups(java.lang.String)
	 */
	@Override
	public boolean checkModifiedMarkups(String frameID){
		outputDebugCallInfo("checkModifiedMarkups", "");
		return getApp().checkModifiedMarkups(frameID); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#saveActiveMarkup(java.lang.String, java.lang.String)
	 */
	@Override
	public void saveActiveMarkup(String destinationDir, String frameID){
		outputDebugCallInfo("saveActiveMarkup", destinationDir);
		getApp().saveActiveMarkup(destinationDir,frameID); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#setCompareFile(java.lang.String, java.lang.String)
	 */
	@Override
	public void setCompareFile(String filePath, String frameID){
		outputDebugCallInfo("setCompareFile", filePath); 
		getApp().setCompareFile(filePath,frameID); 
	}

	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#printFile(java.lang.Object, boolean, java.lang.String)
	 */
	@Override
	public void printFile(Object printOptions, boolean compareFile, String frameID){
		outputDebugCallInfo("printFile", new Object[] {printOptions, compareFile });
		getApp().printFile(buildPrintProperties((LinkedHashMap<String,Object>) printOptions), compareFile,frameID); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#batchPrint(java.lang.Object, java.lang.Object, boolean, boolean, java.lang.String)
	 */
	@Override
	public void batchPrint(Object fileList, Object printOptions, boolean startJobManager, boolean waitJobDone, String frameID){
		outputDebugCallInfo("batchPrint",  new Object[] {fileList, printOptions, startJobManager, waitJobDone});
		getApp().batchPrint(buildStringVector((ArrayList<String>) fileList), buildPrintProperties((LinkedHashMap<String,Object>) printOptions), startJobManager, waitJobDone,frameID);
	}
	
	public Boolean isPrinting(){
		outputDebugCallInfo("isPrinting", "");
		return getApp().isPrinting();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#convertFile(java.lang.Object, java.lang.String)
	 */
	@Override
	public void convertFile(Object convertOptions, String frameID){
		outputDebugCallInfo("convertFile", convertOptions);
		getApp().convertFile(buildConvertOptions((LinkedHashMap<String,Object>) convertOptions),frameID);
	}


	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#crossProbe(java.lang.String, java.lang.String)
	 */
	@Override
	public void crossProbe(String crossProbeInfo, String frameID){
		outputDebugCallInfo("crossProbe", crossProbeInfo);
		getApp().crossProbe(crossProbeInfo,frameID);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#import3DFile(java.lang.String, java.lang.Object, java.lang.String)
	 */
	@Override
	public void import3DFile(String filePath, Object transform, String frameID) {
		outputDebugCallInfo("import3DFile", new Object[] {filePath, transform});
		getApp().import3DFile(filePath, buildTransform((ArrayList<ArrayList<Double>>) transform),frameID);
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#addOverlay(java.lang.String, java.lang.String)
	 */
	@Override
	public void addOverlay(String overlayFilePath, String frameID){
		outputDebugCallInfo("addOverlay", overlayFilePath);
		getApp().addOverlay(overlayFilePath,frameID);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#invokeAction(java.lang.String, java.lang.String)
	 */
	@Override
	public void invokeAction(String actionID, String frameID) {
		outputDebugCallInfo("invokeAction", actionID);
		getApp().invokeAction(actionID,frameID);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#setGUI(java.lang.String, java.lang.String)
	 */
	@Override
	public void setGUI(String guiSettings, String frameID) {
		outputDebugCallInfo("setGUI", guiSettings);
		getApp().setGUI(guiSettings,frameID);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#closeDocument(java.lang.String)
	 */
	@Override
	public void closeDocument(String frameID) {
		outputDebugCallInfo("closeDocument",""); 
		getApp().closeDocument(frameID); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#closeAutoVue()
	 */
	@Override
	public void closeAutoVue() {
		outputDebugCallInfo("closeAutoVue", "");
		getApp().close(); 
	}
	
	public void setStatusListener(String statusListener, String contextInfo) {
		outputDebugCallInfo("setStatusListener", statusListener);
		getApp().setStatusListener(statusListener, contextInfo);
	}

	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#setEventListener(java.lang.String, int)
	 */
	@Override
	public void setEventListener(String eventListener, int eventType) {
		outputDebugCallInfo("setEventListener", new Object[] {eventListener, eventType});
		getApp().setEventListener(eventListener, eventType);
	}

	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#setHotSpotHandler(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void setHotSpotHandler(String hotSpotType, String handlerFilePath, String frameID, String assocInfo) {
		outputDebugCallInfo("setHotSpotHandler", new Object[] {hotSpotType, handlerFilePath, frameID});
		getApp().setHotSpotHandler(hotSpotType, handlerFilePath, frameID, assocInfo);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#performHotSpot(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void performHotSpot(String hotSpotType, String argument, String frameID, String hotSpotName, String hotSpotValue) {
		outputDebugCallInfo("performHotSpot", new Object[] {hotSpotType, argument, frameID, hotSpotName});
		getApp().performHotSpot(hotSpotType, argument, frameID, hotSpotName, hotSpotValue);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#getInfo(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void getInfo(String argument, String frameID, String callBackFunction) {
		outputDebugCallInfo("getInfo", new Object[] {argument, frameID});
		getApp().getInfo(argument, frameID, callBackFunction);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#collaborationInit(java.lang.String, java.lang.String)
	 */
	@Override
	public void collaborationInit(String sessionID, String frameID) {
		outputDebugCallInfo("collaborationInit",sessionID); 
		getApp().collaborationInit(sessionID, frameID); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#collaborationJoin(java.lang.String, java.lang.String)
	 */
	@Override
	public void collaborationJoin(String sessionID, String frameID) {
		outputDebugCallInfo("collaborationJoin",sessionID); 
		getApp().collaborationJoin(sessionID, frameID); 
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.jvue.jsonsrv.AvService#getNextEvents()
	 */
	@Override
	public synchronized Object getNextEvents() throws InterruptedException {
		
		// EventLatch != null means another poll is already waiting for events. Return null.
		if (eventLatch != null) return null;

		// Marks the start of this poll. notifyCallback measures the event window from this time.
		lastPollTime = System.currentTimeMillis();
		// Blocks only when nothing is queued. If events are already pending, they are returned
		// immediately without waiting.
		if (eventQueue.isEmpty()) {// Wait the timeout period for a first event to happen
			eventLatch = new CountDownLatch(1);
			// Suspend the processing thread to wait for callbacks from other thread
			eventLatch.await(nextEventsTimeoutSeconds, TimeUnit.SECONDS);
			// Cleared after the wait, whether it ended by countDown or by the 30 second timeout,
			// so the next poll can install its own latch.
			eventLatch = null;
		}
		Vector<LinkedHashMap> v = new Vector<LinkedHashMap>();
		// Returns every queued event at once. After a timeout with no events, the result is an
		// empty Vector.
		eventQueue.drainTo(v);		
		return v;
	}

	public void waitForLastMethod(String frameID) {
		outputDebugCallInfo("waitForLastMethod", "");
		getApp().waitForLastMethod(frameID); 
	}

	/**
	 * Method used to assign jVueApp object to this server
	 * @param vueApp the jvueApp instance.
	 */
	void setJVue(JVueApp vueApp) {
		this.vueApp = vueApp;
	}
	
	/**
	 * Queues a script callback event so that it is returned by the next getNextEvents call.
	 * A waiting getNextEvents call is released once the event window after its start
	 * has passed; otherwise a job releases it when that window ends.
	 *  
	 * @param callback
	 *            the JS callback function data
	 * @param args
	 *            the callback function args, which is stored inside the callback argument
	 * @param frameID
	 *            The ID of the frame that generated this callback.
	 */
	void notifyCallback(String callback, Object[] args, String frameID) {
		LinkedHashMap<String,Object> data = new LinkedHashMap<String,Object>();
		data.put("callback", callback);
		data.put("args", args);
		data.put("frameID", frameID);
		// Captured before the offer so it reflects whether this event is the first one since the
		// last drain.
		boolean wasEmpty = eventQueue.isEmpty();
		Messages.debugMsg("The frame with ID:" + frameID + " invoking the script callback " + callback + " with the arguments: " + args);
		try {// Try to put data into the queue. Make sure data is not lost
			// Waits up to one second for room in the queue, which holds eventQueueCapacity (100)
			// events. If the queue stays full, the event at the head of the queue is dropped so
			// the newest one can still be queued.
			if (!eventQueue.offer(data, 1000L, TimeUnit.MILLISECONDS)) {
				Messages.error("Script callbacks queue is full (review scripting code). Dropping the least recent call: "
								+ serializeEvent((LinkedHashMap<String,Object>)eventQueue.poll()));
				if (!eventQueue.offer(data))
					Messages.error("failed to call the scripting callback (Internal Error): " + serializeEvent(data));
			}
		} catch (InterruptedException e) {
			// An interrupted offer loses this event and schedules no release for it.
			Messages.error("failed to call the scripting callback (Intetnal Error): " + serializeEvent(data), e);
			return;
		}
		// Releases the waiting poll right away only if more than eventWindowMs has passed since it
		// started. For example, with a poll started at t=1000 and an event at t=1600, the poll is
		// released now. With an event at t=1200, the release is left to the job below, so events
		// arriving close together are returned in one batch.
		if (eventLatch != null && System.currentTimeMillis() > lastPollTime + eventWindowMs) { // A poll is waiting and its event window has passed.
			eventLatch.countDown();
		} else if (wasEmpty) { // First event in the queue: release the poll when its event window ends.
			getApp().getActiveVueBean().getRootJobGroup().add( new Job("Fire Event to custom script") {
				@Override
				public void doWork() {
					try {
						if (eventLatch != null) { // Make sure the wait is happened after put the element in queue.
							// Waits out the rest of the poll's window on the same latch. For
							// example, lastPollTime=1000 and now=1200 gives a 300 ms wait. If the
							// window is already over, the timeout is zero or negative and await
							// returns at once. If another path counts the latch down first, the
							// wait also ends early.
							eventLatch.await(lastPollTime + eventWindowMs
									         - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
						}
					} catch (InterruptedException e) {
						Messages.debugMsg("\"Fire Event to custom script\" interupted.", e);
					}
					// The latch is checked again because the poll may have timed out and reset it
					// to null while this job was waiting.
					if (eventLatch != null)
						eventLatch.countDown();
				}
			});
		}
	}
	
	// ************ JSON-RPC API related utilities ************
	/**
	 * 
	 * @return the AutoVue client object
	 * @throws IllegalStateException
	 *             Exception for the illegal state of client.
	 */
	private JVueApp getApp() throws IllegalStateException {
		// Every API call goes through here, so any call made before setJVue fails with
		// IllegalStateException instead of a NullPointerException deep inside the client.
		if (vueApp == null )throw new IllegalStateException("Internal Error: AutoVue Application not intialized properly");
		return vueApp;
	}
	
	/**
	 * The method to convert parameters for printFile and Batch Print from JSON request format to 
	 * AutoVue java API format objects
	 * @param printMap  The data from JSON request for print
	 *            
	 * @return A new instance of print properties
	 */
	private PrintProperties buildPrintProperties(LinkedHashMap<String,Object> printMap) {
		
		PrintProperties printOptions = new PrintProperties();
		// Uses vueApp directly rather than getApp(), so it relies on setJVue having been called.
		printOptions.setProfile(vueApp.getActiveVueBean().getProfile());
		
		// Set before the null check, so even a request without print options gets contents 0.
		printOptions.getOptions().setContents(0);
		
		// A missing options map yields these default properties instead of an error.
		if (printMap == null) return printOptions;
		
		// Any bad value, such as a wrong type, an unparsable number or a null entry, is logged and
		// ends parsing. Settings applied before the failing one are kept, and the partly filled
		// properties are still returned.
		try {
		
		if (printMap.containsKey("printer")) {
			printOptions.getOptions().setPrinter((String)printMap.get("printer"));
		}
		if (printMap.containsKey("forceToBlack")) {
			printOptions.getOptions().setForceToBlack(toBoolean("forceToBlack", printMap.get("forceToBlack")));
		}
		LinkedHashMap<String,Object> pagesMap = (LinkedHashMap<String,Object>)printMap.get("pages");
		if (pagesMap != null) {
			if (pagesMap.containsKey("choice")) {
				printOptions.getOptions().setPages(toInt("pages.choice", pagesMap.get("choice")));
			}
			if (pagesMap.containsKey("from")) {
				printOptions.getOptions().setFromPage(toInt("pages.from", pagesMap.get("from")));
			}
			if (pagesMap.containsKey("to")) {
				printOptions.getOptions().setToPage(toInt("pages.to", pagesMap.get("to")));
			}
		}
		LinkedHashMap<String,Object> scaleMap = (LinkedHashMap<String,Object>)printMap.get("scale");
		if (scaleMap != null) {
			if (scaleMap.containsKey("value")) {
				String string = (String)scaleMap.get("value");
				// "FIT" selects scaling mode 0. Any other string selects a percentage (mode 2) or
				// a factor (mode 1).
				if (string.equals("FIT")) {
					printOptions.getOptions().setScaling(0);
				} else {
					// A percentage needs a trailing '%' and more than two characters. For example,
					// "50%" sets scale 50 with mode 2. "5%" is only two characters, so it falls to
					// the factor branch, fails to parse, and ends parsing.
					if ((string.length() > 2) && (string.charAt(string.length() - 1) == '%')) { // Percentage value
						printOptions.getOptions().setScale(toDouble("scale.percentage", string.substring(0, string.length() - 1)));
						printOptions.getOptions().setScaling(2);
					} else { // Scale factor
						// A plain number such as "0.5" is taken as the scale factor.
						printOptions.getOptions().setFactor2(toDouble("scale.factor", string));
						printOptions.getOptions().setScaling(1);
					}
				}
			}
			if (scaleMap.containsKey("units")) {
				printOptions.getOptions().setUnits(toInt("scale.units", scaleMap.get("units")));
			}
		}
		LinkedHashMap<String,Object> paperMap = (LinkedHashMap<String,Object>)printMap.get("paper");
		if (paperMap != null) {
			if (paperMap.containsKey("choice")) {
				printOptions.getOptions().setPaperSize(toInt("paper.choice", paperMap.get("choice")));
			}
			if (paperMap.containsKey("orientation")) {
				printOptions.getOptions().setOrientation(toInt("paper.orientation", paperMap.get("orientation")));
			}
		}
		LinkedHashMap<String,Object> marginsMap = (LinkedHashMap<String,Object>)printMap.get("margins");
		if (marginsMap != null) {
			if (marginsMap.containsKey("top")) {
				printOptions.getMargins().setTop(toDouble("margins.top", marginsMap.get("top")));
			}
			if (marginsMap.containsKey("bottom")) {
				printOptions.getMargins().setBottom(toDouble("margins.bottom", marginsMap.get("bottom")));
			}
			if (marginsMap.containsKey("left")) {
				printOptions.getMargins().setLeft(toDouble("margins.left", marginsMap.get("left")));
			}
			if (marginsMap.containsKey("right")) {
				printOptions.getMargins().setRight(toDouble("margins.right", marginsMap.get("right")));
			}
			if (marginsMap.containsKey("units")) {
				printOptions.getMargins().setUnits(toInt("margins.units", marginsMap.get("units")));
			}
		}
		LinkedHashMap<String,Object> headersMap = (LinkedHashMap<String,Object>)printMap.get("headers");
		if (headersMap != null) {
			if (headersMap.containsKey("lh")) {
				printOptions.getHeaders().setTopLeftText((String)headersMap.get("lh"));
			}
			if (headersMap.containsKey("ch")) {
				printOptions.getHeaders().setTopCenterText((String)headersMap.get("ch"));
			}
			if (headersMap.containsKey("rh")) {
				printOptions.getHeaders().setTopRightText((String)headersMap.get("rh"));
			}
			if (headersMap.containsKey("lf")) {
				printOptions.getHeaders().setBottomLeftText((String)headersMap.get("lf"));
			}
			if (headersMap.containsKey("cf")) {
				printOptions.getHeaders().setBottomCenterText((String)headersMap.get("cf"));
			}
			if (headersMap.containsKey("rf")) {
				printOptions.getHeaders().setBottomRightText((String)headersMap.get("rf"));
			}
		}
		LinkedHashMap<String,Object> penSettingGroup = (LinkedHashMap<String,Object>)printMap.get("pen_settings");
		if (penSettingGroup != null) {
			if (penSettingGroup.containsKey("selected")) {
				printOptions.getPenSettings().setSelectedPen((String)penSettingGroup.get("selected"));
			}
			if (penSettingGroup.containsKey("pens")) {
				// Build the pens from the request
				LinkedHashMap<String,Object> pensMap = (LinkedHashMap<String,Object>)penSettingGroup.get("pens");
				for (Iterator iter = pensMap.keySet().iterator();iter.hasNext();) {
					String penName = (String)iter.next();
					LinkedHashMap<String,Object> pens = (LinkedHashMap<String,Object>)pensMap.get(penName);
					double[] selectedPen = null; // Filled only for the selected pen
					// Only the pen group whose name matches "selected" also gets its numeric
					// values copied into the pen array. The selected name is set from the request
					// before this loop runs.
					if (penName.equals(printOptions.getPenSettings().getSelectedPen())) {
						selectedPen = new double[penCount];
					}
					// Every group is stored as a text list of all 256 pens, whether or not it is
					// selected.
					String penValues = buildPenSettings(pens,selectedPen);
					printOptions.getPenSettings().putPen(penName, penValues);
					if (selectedPen != null) printOptions.getPenSettings().setPen(selectedPen);
				}
			}
		}
		} catch (Exception e) {
			Messages.error("Error while parsing Print Options", e);
		}
		return printOptions;
	}

	/**
	 * The method to parse parameters for printFile and Batch Print from JSON request format to 
	 * AutoVue java API format objects.
	 * 
	 * @param penMap Map containing data from JSON for print pens
	 *            
	 * @param penValues double array for the values of print pens
	 *            
	 * @return A new instance of string for print pens
	 */
	private String buildPenSettings(LinkedHashMap<String,Object> penMap, double[] penValues) {
		// Builds "0=Default,1=0.25,..." with one entry per pen index from 0 to 255. Indices
		// missing from the request get "Default".
		String s = "";
		// The pens are indexed within 0-255
		for(int i=0;i<penCount;i++) {
			String penNumber = Integer.toString(i);
			String penValue = defaultPenValue;
			double seldPen = noPenValue;
			if (penMap.containsKey(penNumber)) {
				// A null pen value makes toString throw, which ends print option parsing in the
				// caller.
				String string = penMap.get(penNumber).toString();
				boolean valueSet = true;
				try {
					seldPen = Double.parseDouble(string);
				} catch (NumberFormatException e) {
					// An unparsable thickness is stored as "Default" in the text and as noPenValue
					// (-1) in the array, the same as a missing pen.
					valueSet = false;
					Messages.error("Failed to intepret print pen thickness value " + string + ". Ignoring it");
				}
				if (valueSet) {
					penValue = string;
				} else {
					penValue = defaultPenValue;
				}
			}
			s += penNumber + '=' + penValue;
			if (i < 256) s += ',';
			// The array is filled only for the selected pen. For any other pen group the caller
			// passes null.
			if (penValues != null) penValues[i] = seldPen;
		}
		return s;
	}

	/**
	 * The method to convert parameters for convertFile from JSON request format to 
	 * AutoVue java API format objects
	 * @param convertMap  The data from JSON request for convertion
	 *            
	 * @return A new instance of ConvertOptions for convertion
	 */
	private ConvertOptions buildConvertOptions(LinkedHashMap<String,Object> convertMap) {
		
		ConvertOptions cvtOptions = null;
		try {
			// A null convertMap throws here, and the exception is caught below, so the method
			// returns null.
			LinkedHashMap<String,Object> formatMap = (LinkedHashMap<String,Object>)convertMap.get("file");
			if (!convertMap.containsKey("file")) throw new IllegalArgumentException("Missing \"file\" Information");
			String fileFormat = (String)formatMap.get("format");
			if (fileFormat == null) throw new IllegalArgumentException("Missing Conversion Format");
	
			// The format prefix alone chooses the options class. Any other prefix is rejected.
			if (fileFormat.startsWith("PCVC_")) {
				cvtOptions = new VectorConvertOptions();
			} else if (fileFormat.startsWith("PCRS_")) {
				cvtOptions = new RasterConvertOptions();
			} else throw new IllegalArgumentException("Conversion Format not valid");
			
			cvtOptions.setFormat(fileFormat);
			// The cast requires both option classes to be ConvertOptions2D.
			buildConvertOptions2D((ConvertOptions2D)cvtOptions,convertMap);
			if (formatMap.containsKey("subFormat")) {
				cvtOptions.setSubFormatID(toInt("file.subFormat", formatMap.get("subFormat")));
			}
			if (formatMap.containsKey("filePath")) {
				cvtOptions.setFileName((String)formatMap.get("filePath"));
			}
		} catch (Exception e) {
			Messages.error("Error while parsing Conversion Options", e);
		}
		// Returns null when parsing fails before an options object is created. Otherwise it
		// returns the options filled up to the failing value.
		return cvtOptions;
	}

	/**
	 * The method to convert parameters for convertFile from JSON request format to 
	 * AutoVue java API format objects
	 * @param convertOptions2D  The ConvertOptions2D object to fill in
	 * @param convertMap The data from JSON request for convert
	 */
	private void buildConvertOptions2D(ConvertOptions2D convertOptions2D, LinkedHashMap<String,Object> convertMap)
		throws Exception {
		LinkedHashMap<String,Object> pagesMap = (LinkedHashMap<String,Object>)convertMap.get("pages");
		if (pagesMap != null) {
			if (pagesMap.containsKey("choice")) {
				convertOptions2D.setPages(toInt("pages.choice", pagesMap.get("choice")));
			}
			if (pagesMap.containsKey("from")) {
				convertOptions2D.setFromPage(toInt("pages.from", pagesMap.get("from")));
			}
			if (pagesMap.containsKey("to")) {
				convertOptions2D.setToPage(toInt("pages.to", pagesMap.get("to")));
			}
		}
		LinkedHashMap<String,Object> outputMap = (LinkedHashMap<String,Object>)convertMap.get("output");
		if (outputMap != null) {
			if (outputMap.containsKey("colorDepth")) {
				convertOptions2D.setColorDepth(toInt("output.colorDepth", outputMap.get("colorDepth")));
			}
			if (outputMap.containsKey("fgColor")) {
				convertOptions2D.setForeground(toInt("output.fgColor", outputMap.get("fgColor")));
			}
			if (outputMap.containsKey("stepsPerInch")) {
				convertOptions2D.setStepsPerInch(toInt("output.stepsPerInch", outputMap.get("stepsPerInch")));
			}
		}
		// The input range always comes from the active document's page size, not from the request.
		convertOptions2D.setInputRange(vueApp.getActiveVueBean().getPageSizeEx());
	}

	/**
	 * The method to convert string vector parameter from JSON request format to 
	 * AutoVue java API String format object
	 * @param fileListJson  The file list string in JSON format
	 *            
	 * @return A new instance of Vector containing string entries
	 */
	private Vector buildStringVector(ArrayList<String> fileListJson){
		// A null file list throws NullPointerException. Unlike the option builders, nothing here
		// catches it.
		Vector<String> vector = new Vector<String>(fileListJson.size());
		for(int j=0; j<fileListJson.size(); j++) {
			vector.add(fileListJson.get(j));
		}
		return vector;
	}
	
	/**
	 * The method to convert transform matrix parameter from JSON request format to 
	 * AutoVue java API matrix format object
	 * @param matrixJson  The matrix parameter in JSON format
	 *            
	 * @return A new instance of HMatrix containing the 4x4 transform
	 */
	private HMatrix buildTransform(ArrayList<ArrayList<Double>> matrixJson){
		// A missing transform is passed on as null rather than as an identity matrix.
		if (matrixJson == null) return null;
		
		HMatrix m = new HMatrix();
		try {
		// Expects at least four rows of at least four values. Extra values are ignored. A short or
		// bad matrix is logged, and the partly set matrix is still returned.
		for(int row=0;row<4;row++) {
			for(int col=0;col<4;col++) {
				m.setElement(row, col, toDouble("transform.[" + row + "][" + col + "]", matrixJson.get(row).get(col)));
			}
		}
		} catch (Exception e) {
			Messages.error("Unvalid transformation matrix", e);
		}
		return m;
	}
	


	/**
	 * The method to convert the given value to double
	 * @param name  The argument name used in error message when the given value can not be converted
	 * @param value The json number value
	 *            
	 * @return A double value converted from the given value
	 *
	 */
	private double toDouble(String name, Object value) throws NumberFormatException {
		// JSON numbers that already arrive as Double are returned without parsing. Any other
		// value, including Integer, is parsed from its string form.
		if (value instanceof Double) {
			return (Double)value;
		}
		double n;
		try {
			n = Double.parseDouble(value.toString());
		} catch (java.lang.NumberFormatException e) {
			throw new NumberFormatException("Failed to interpret the value of " + name + ": " + value);
		} catch (java.lang.NullPointerException e) {
			// A null value is reported with the argument name so the log shows which option was
			// missing.
			throw new NullPointerException("Invalid " + name + " value");
		}
		return n;
	}
	
	/**
	 * The method to convert the given value to integer
	 * @param name  The argument name used in error message when the given value can not be converted
	 * @param value The json number value
	 *            
	 * @return An integer value converted from the given value
	 *
	 */
	private int toInt(String name, Object value) throws NumberFormatException {
		if (value instanceof Integer) {
			return (Integer)value;
		}
		return (int)toDouble(name, value);
	}

	/**
	 * The method to convert the given value to boolean
	 * @param name  The argument name used in error message when the given value can not be converted
	 * @param value The json number value
	 *            
	 * @return A boolean value converted from the given value
	 *
	 */
	private boolean toBoolean(String name, Object value) throws NumberFormatException {
		if (value instanceof Boolean) {
			return (Boolean)value;
		}
		boolean n;
		try {
			// Any string other than "true" in any letter case gives false. For example, "yes" and
			// "1" are both false.
			n = value.toString().equalsIgnoreCase("True");
		} catch (java.lang.NumberFormatException e) {
			throw new NumberFormatException("Failed to interpret the value of " + name + ": " + value);
		} catch (java.lang.NullPointerException e) {
			throw new NullPointerException("Invalid " + name + " value");
		}
		return n;
	}

// **************************************************
// ********* Debugging Methods **********************
// **************************************************
	
	/**
	 * The method to get textual message for the event issued by Javascript callback
	 * @param eventData the callback event data
	 * 
	 * @return String data with frameID containing the callback event
	 *
	 */
	private String serializeEvent(LinkedHashMap<String,Object> eventData){
		// Used only to build error messages about dropped or failed callbacks.
		String s = (String)eventData.get("callback") + '(';
		Object[] args = (Object[])eventData.get("args");
		if ((args != null) && (args.length > 0)) {
			s += args[0];
			for (int i = 1; i < args.length; i++) {
				s += ", " + args[i];
			}
		}
		String frameID = (String)eventData.get("frameID");

		// A null frameID is reported as the main frame.
		return s + ") issued from " + (frameID == null ? "main frame" : ("frame " + frameID));
	}

	/**
	 * The method to print out the debug information for caller
	 * @param method  The name of the method issued by the caller.
	 * @param args The arguments for the method.
	 *
	 */
	private void outputDebugCallInfo(String method, Object args){
		String argText = "";
		if (args instanceof Object[]) {
			Object[] argArray = (Object[])args;
			// An empty argument array returns early, so such calls are not logged at all.
			if (argArray.length == 0) return; // Empty argument array: nothing is logged
			argText = toString(argArray[0]);
			for (int i = 1; i < argArray.length; i++)
				argText += "," + toString(argArray[i]);
		} else if (args != null) {
			argText += toString(args);
		}
		Messages.debugMsg("JSON-RPC Call (Call: " + method + "(" + argText + "), Thread ID: " + Thread.currentThread().getId() + ")");
	}

	/**
	 * Returns the string form of the given object, or "null"
	 * @param o The object to be stringified
	 *
	 */
	private String toString(Object o){
		// Lets null arguments be logged as "null" instead of throwing.
		if (o == null) return "null";
		return o.toString();
	}

}
