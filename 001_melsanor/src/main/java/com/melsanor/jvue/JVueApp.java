package com.melsanor.jvue;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.HMatrix;
import com.melsanor.jvue.jsonsrv.AvJsonRpc;
import com.melsanor.markupbean.Markup;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueStateListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.ScriptManager;
import com.melsanor.vueframe.VueFrame;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The stand-alone client. When the RDVSERVLET parameter names a "Rendez-Vous" servlet, the script
 * commands arrive over JSON-RPC (AvJsonRpc): the client then waits for the script's init call to
 * open its frame, and each call names the frame it works on by its ID (the frame's component
 * name; null or "" is the main frame). Script callbacks go back through the JSON-RPC server.
 */
public class JVueApp extends JVue {

	/** The JSON-RPC scripting server, or null when no "Rendez-Vous" servlet is given */
	private AvJsonRpc m_jsonRpc = null;
	/** Script callback told of the script command status, and the context passed along */
	private String m_statusCallback = null;
	/**
	 * Passed as the last argument of each status callback.
	 */
	private String m_statusContext = null;
	/** Hot spot handlers by hot spot type: {handler, associated info} */
	private final Hashtable m_hotSpotHandlers = new Hashtable();
	static final long serialVersionUID = 1L;

	public JVueApp() {
		super(true, false, true);
	}

	public String getValue(String key) {
		return lookupParameter(key);
	}

	public void init() {
		String servlet = getValue(IJVue.PARAM_RDVSERVLET);
		// With no servlet, or with the server already running, the frame opens at once.
		if (servlet == null || m_jsonRpc != null) {
			super.init();
			return;
		}
		try {
			// the frame opens on the script's init call
			m_jsonRpc = new AvJsonRpc(this, servlet);
		} catch (Exception e) {
			// When the server cannot start, the client opens its frame as if no servlet were
			// given.
			Messages.error("Unable to start the JSON-RPC scripting server", e);
			super.init();
		}
	}

	/**
	 * Takes the parameters of the script's init call, then opens the frame (asynchronously).
	 */
	public void init(LinkedHashMap iniFile) {
		if (iniFile != null) {
			for (Iterator it = iniFile.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				// Each key and value goes through String.valueOf, so a null key becomes "null"
				// while a null value stays null; all are set before the frame opens.
				setValue(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
			}
		}
		super.init();
	}

	public boolean isInitDone() {
		// Initialization counts as done once the main frame exists.
		return getVueFrame() != null;
	}

	public void close() {
		terminate();
	}

	/**
	 * Ends the client: tells the "Rendez-Vous" servlet, closes the frames and exits.
	 */
	public void terminate() {
		destroy(true);
	}

	public void destroy(boolean onDispose) {
		// The servlet is told before the frames close; the field is cleared, so a second destroy
		// does not tell it again and later script calls only log an error.
		if (m_jsonRpc != null) {
			m_jsonRpc.onClosing();
			m_jsonRpc = null;
		}
		super.destroy(onDispose);
	}

	private VueFrame frameOf(String frameID) {
		VueFrame main = getVueFrame();
		// Every frame call fails until the main frame is open.
		if (main == null)
			throw new IllegalStateException("The client is not initialized");
		// Null or "" means the main frame; any other ID is searched depth first from the main
		// frame, the main frame included.
		VueFrame frame = (frameID == null || frameID.length() == 0) ? main : findFrame(main, frameID);
		if (frame == null)
			throw new IllegalArgumentException("No frame with ID " + frameID);
		return frame;
	}

	private static VueFrame findFrame(VueFrame frame, String frameID) {
		if (frameID.equals(frame.getName()))
			return frame;
		VueFrame[] children = frame.getChildFrames();
		// A frame whose child list is null counts as having no children.
		for (int i = 0; children != null && i < children.length; i++) {
			VueFrame found = findFrame(children[i], frameID);
			if (found != null)
				return found;
		}
		return null;
	}

	private ScriptManager scriptManager(String frameID) {
		return frameOf(frameID).getScriptManager();
	}

	public void setPage(int page, String frameID)					{ scriptManager(frameID).setPage(page); }
	public void setFile(String aDocument, String frameID)			{ scriptManager(frameID).setFile(aDocument); }
	public void openMarkup(String aDocument, String frameID)		{ scriptManager(frameID).openMarkup(aDocument); }
	public void setCompareFile(String aDocument, String frameID)	{ scriptManager(frameID).setCompareFile(aDocument); }
	public void convertFile(ConvertOptions options, String frameID)	{ scriptManager(frameID).convertFile(options); }
	public void crossProbe(String value, String frameID)			{ scriptManager(frameID).crossProbe(value); }
	public void addOverlay(String aDocument, String frameID)		{ scriptManager(frameID).addOverlay(aDocument); }
	public void setGUI(String gui, String frameID)					{ scriptManager(frameID).setGUI(gui); }
	public void closeDocument(String frameID)						{ scriptManager(frameID).closeDocument(); }
	public void collaborationInit(String option, String frameID)	{ scriptManager(frameID).collaborationInit(option); }
	public void collaborationJoin(String option, String frameID)	{ scriptManager(frameID).collaborationJoin(option); }
	public void waitForLastMethod(String frameID)					{ scriptManager(frameID).waitForLastMethod(); }

	public void import3DFile(String aComponent, HMatrix aTransform, String frameID) {
		scriptManager(frameID).import3DFile(aComponent, aTransform);
	}

	/**
	 * The frame saves each modified markup into its own markup file.
	 */
	public void saveModifiedMarkups(boolean filePerViewableItem, String frameID) {
		scriptManager(frameID).saveModifiedMarkups();
	}

	/**
	 * @return true if a markup of the frame's active document is modified and can be saved
	 */
	public boolean checkModifiedMarkups(String frameID) {
		VueBean bean = frameOf(frameID).getActiveBean();
		// With no active document or no markup bean there is nothing to save.
		Markup[] markups = (bean == null || bean.getMarkupBean() == null) ? null : bean.getMarkupBean().getMarkups();
		for (int i = 0; markups != null && i < markups.length; i++) {
			// Modified markups that are read-only do not count.
			if (markups[i] != null && markups[i].isModified() && !markups[i].isReadOnly())
				return true;
		}
		return false;
	}

	/**
	 * Writes the active markup into the given folder under the markup's name.
	 */
	public void saveActiveMarkup(String destinationDir, String frameID) {
		writeActiveMarkup(frameOf(frameID), destinationDir, null);
	}

	/**
	 * The compare view prints through its active document like any other view.
	 */
	public void printFile(PrintProperties properties, boolean compareFile, String frameID) {
		scriptManager(frameID).printFile(properties, false);
	}

	/**
	 * @param waitJobDone  true to return only when the batch print has finished
	 */
	public void batchPrint(Vector fileList, PrintProperties properties, boolean startJobManager, boolean waitJobDone, String frameID) {
		ScriptManager manager = scriptManager(frameID);
		manager.batchPrint(fileList, properties, false, false);
		// The wait comes only after the batch has been started.
		if (waitJobDone)
			manager.waitForLastMethod();
	}

	public Boolean isPrinting() {
		return Boolean.valueOf(scriptManager(null).isPrinting());
	}

	/**
	 * Runs the menu action of the frame's GUI loaded under the given class name (its first choice).
	 */
	public void invokeAction(String actionID, String frameID) {
		runAction(frameOf(frameID), actionID, 0);
	}

	public void setStatusListener(String statusListener, String contextInfo) {
		m_statusCallback = statusListener;
		m_statusContext = contextInfo;
		setStatusListener(statusListener);
	}

	public void onScriptStatus(int percent, String message, Object document) {
		// With no server the status goes the inherited way; with a server it is dropped unless a
		// callback is set.
		if (m_jsonRpc == null) {
			super.onScriptStatus(percent, message, document);
		} else if (m_statusCallback != null) {
			// Sent as {percent, message, document, context}; a null document is sent as "null".
			m_jsonRpc.notifyCallback(m_statusCallback,
					new Object[] {new Integer(percent), message, String.valueOf(document), m_statusContext}, null);
		}
	}

	/**
	 * Forwards the main frame's events of the given kind (VueEvent.FILEEVENT, VIEWEVENT, MARKUPEVENT
	 * or STATEEVENT) to the script callback, as {event name, parameter}.
	 */
	public void setEventListener(String eventListener, int eventType) {
		// A new forwarder is made on each call, so setting a listener twice calls the script twice
		// for each event; only the main frame is listened to.
		ScriptEventForwarder forwarder = new ScriptEventForwarder(eventListener);
		VueFrame frame = frameOf(null);
		switch (eventType) {
		case VueEvent.FILEEVENT:	frame.getVueBroadcaster().addFileListener(forwarder); break;
		case VueEvent.VIEWEVENT:	frame.getVueBroadcaster().addViewListener(forwarder); break;
		case VueEvent.MARKUPEVENT:	frame.getVueBroadcaster().addMarkupListener(forwarder); break;
		case VueEvent.STATEEVENT:	frame.getVueBroadcaster().addStateListener(forwarder); break;
		// An unknown type registers nothing.
		default: throw new IllegalArgumentException("Unknown event type " + eventType);
		}
	}

	public void setHotSpotHandler(String hotSpotType, String handlerFilePath, String frameID, String assocInfo) {
		// A null path removes the type's handler; otherwise it replaces any earlier one.
		if (handlerFilePath == null)
			m_hotSpotHandlers.remove(hotSpotType);
		else
			m_hotSpotHandlers.put(hotSpotType, new String[] {handlerFilePath, assocInfo});
	}

	/**
	 * Calls the handler set for the hot spot type with {type, argument, name, value, associated info}.
	 */
	public void performHotSpot(String hotSpotType, String argument, String frameID, String hotSpotName, String hotSpotValue) {
		String[] handler = (String[])m_hotSpotHandlers.get(hotSpotType);
		// A type with no handler set throws rather than being ignored.
		if (handler == null)
			throw new IllegalArgumentException("No handler for hot spot type " + hotSpotType);
		notifyScript(handler[0], new Object[] {hotSpotType, argument, hotSpotName, hotSpotValue, handler[1]}, frameID);
	}

	/**
	 * Answers through the callback with {argument, value}: FILENAME and PAGE of the frame's active
	 * document, else the value of the parameter of that name.
	 */
	public void getInfo(String argument, String frameID, String callBackFunction) {
		VueBean bean = frameOf(frameID).getActiveBean();
		Object value;
		// FILENAME and PAGE are matched without regard to case; with no active document their
		// value is null.
		if ("FILENAME".equalsIgnoreCase(argument))
			value = (bean == null) ? null : bean.getFile();
		else if ("PAGE".equalsIgnoreCase(argument))
			value = (bean == null) ? null : new Integer(bean.getPage());
		else
			value = getValue(argument);
		notifyScript(callBackFunction, new Object[] {argument, value}, frameID);
	}

	private void notifyScript(String callback, Object[] args, String frameID) {
		// With no server the call is only logged; nothing is thrown.
		if (m_jsonRpc == null)
			Messages.error("No scripting server to call " + callback);
		else
			m_jsonRpc.notifyCallback(callback, args, frameID);
	}

	/**
	 * Sends the vue events it hears to a script callback.
	 */
	private final class ScriptEventForwarder implements VueFileListener, VueViewListener, VueMarkupListener, VueStateListener {
		private final String callback;

		ScriptEventForwarder(String callback) {
			this.callback = callback;
		}

		private void forward(VueEvent event) {
			// The parameter goes through String.valueOf, so a null one is sent as "null".
			notifyScript(callback, new Object[] {event.getEventName(), String.valueOf(event.getParameter())}, null);
		}

		public void onFileEvent(VueEvent event)		{ forward(event); }
		public void onViewEvent(VueEvent event)		{ forward(event); }
		public void onMarkupEvent(VueEvent event)	{ forward(event); }
		public void onStateEvent(VueEvent event)	{ forward(event); }
	}
}
