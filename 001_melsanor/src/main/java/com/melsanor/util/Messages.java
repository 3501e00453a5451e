package com.melsanor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** A utility class that implements a central debug and message mechanism.
 *  This class allows a number of different modes which control whether
 *  and how debug and error messages are presented.  The modes are set
 *  by {@link #setVerbosity}.
 *
 * <p>Errors are printed if ENABLE is set.<p>
 *
 * debugMsg messages are printed if ENABLE and DEBUG are set and the
 * message level lies within the current debug level range.<p>
 *
 * msg is informational messages, like the arg parsing messages.  They are
 * printed if ENABLE is set, and not in "error only" mode.<p>
 *
 * Note: Passing in gobs of text and calling StringBuffer.append() is
 * fairly expensive, regardless of whether the message is printed.  For
 * greater efficiency, bracket your messages with something like:<p>
 * <code>if (Messages.isInfoEnabled()){
 *    Messages.msg("Expensive string text: " + someObject);
 * }</code><p>
 *
 * The verbosity is given as a binary string of modes or as one of
 * these aliases:
 * <UL>
 * <LI>FALSE,OFF - no enabled modes
 * <LI>TRUE,ERROR,INFO - ENABLE|STACK; ERROR also selects "error only" mode
 * <LI>DEBUG - ENABLE|DEBUG|STACK with debug level 100
 * <LI>ALL - ENABLE|DEBUG|TRACE|TIME|LINE|STACK|THREAD|ABSOLUTETIME with debug level 100
 * </UL>
 * The modes may be followed by a # and either a debug level or a class trace.
 * A class trace is a package path separated by "." in which "*" matches any part,
 * for example "com.melsanor.util.*".  If the modes in front of a trace are not
 * a binary string, TRACE is enabled and messages whose caller does not match
 * the trace are skipped.
 */
public class Messages {
    public final static int
        ENABLE = 0x01,
        DEBUG = 0x02,
        TRACE = 0x04,
        TIME = 0x08,
        LINE = 0x10,
        STACK = 0x20,
        STRICTDEBUGLEVEL = 0x40,
        THREAD = 0x80,
        ABSOLUTETIME = 0x200,
        GRAPHICALDEBUG = 0x400,
        NONE = 0;

    // skips messages whose caller could not be determined
    private final static int skipIfNoCaller = 0x100;

    private static long lastTimeMillis=0;

    private static String modeTable[][] = {
            {"true",   "100001"},
            {"false",  "0"},
            {"off",    "0"},
            {"error",  "100001"},
            {"info",   "100001"},
            {"debug",  "100011#100"},
            {"all",    "1010111111#100"},
            };

    private static final Hashtable modeLookup = new Hashtable(modeTable.length+1, 1.0f);

    static {
        lastTimeMillis = System.currentTimeMillis();
        int ii = 0;
        while ( ii < modeTable.length ) {
            modeLookup.put(modeTable[ii][0], modeTable[ii][1]);
            ii++;
        } // end of while ( ii < modeTable.length )
    }

    private static int verbosity = NONE,
                       debugLevel = 0,
                       minDebugLevel;
    private static boolean errorOnly = false;
    private static String  prompt = "JVue: ";
    private static String  classTrace = null;
    private static VueLogger outLogger = new PrintWriterLogger(System.out);
    private static VueLogger errLogger = new PrintWriterLogger(System.err);

    /**
     * Sets the modes from a binary string or an alias, optionally
     * followed by a # and a debug level or a class trace.
     * See the class description for details.
     */
    public final static synchronized void setVerbosity(String newVerbosity) {
        if ( newVerbosity == null ) {
            return;
        }
        // Only the exact alias "error" turns on error-only mode; "ERROR" matches too because the
        // test ignores case, but a binary string never sets it.
        errorOnly = (newVerbosity.equalsIgnoreCase("error")?true:false);
        int newMode = NONE,
            newDebugLevel = debugLevel;
        // Aliases are looked up in lower case, so "Debug" and "DEBUG" both expand to "100011#100".
        String abbrev = (String)modeLookup.get(newVerbosity.toLowerCase());
        if ( abbrev != null ) {
            newVerbosity = abbrev;
        }
        // The last '#' splits modes from the suffix, so in "all" "1010111111#100" the modes are
        // 1010111111 and the level is 100.
        int atpos = newVerbosity.lastIndexOf("#");
        if ( atpos != -1 ) {
            String levelOrTrace = newVerbosity.substring(atpos+1);
            try {
                newDebugLevel = Integer.parseInt(levelOrTrace);
            } catch ( NumberFormatException nfe ) {
                // A suffix that is not a number is taken as a class trace; the debug level then
                // becomes unbounded and ENABLE, DEBUG, TRACE plus skipIfNoCaller is preset for when
                // the modes are not binary.
                newDebugLevel = Integer.MAX_VALUE;
                newMode = ENABLE + DEBUG + TRACE + skipIfNoCaller;
                setClassTrace(levelOrTrace);
            }
            newVerbosity = newVerbosity.substring(0,atpos);
        }
        try {
            // A binary mode string replaces the mode preset by a trace, so "1#com.*" gives only
            // ENABLE with the trace stored, and without TRACE the trace is never checked.
            newMode = Integer.parseInt(newVerbosity, 2);
        } catch ( NumberFormatException nfe ) {
            // Not a binary string; keep the mode chosen above
        }
        // The mode must be set before the level, because setDebugLevel reads STRICTDEBUGLEVEL from
        // the current verbosity to choose the minimum level.
        setVerbosity(newMode);
        setDebugLevel(newDebugLevel);
    }

    public final static synchronized void setVerbosity(int v) {
        Messages.verbosity=v;
    }

    /**
     * The test for individual modes on the verbosity. Returns true
     * if the mode checked is currently enabled. False otherwise.
     */
    public static boolean isModeEnabled(int verbosityBit) {
        // Every bit of the mask must be set, so isModeEnabled(ENABLE | DEBUG) is false when only
        // one of the two is on.
        return ((verbosity&verbosityBit)==verbosityBit);
    }

    /**
     * The prefix for debugMsg, msg and error messages (default is "JVue: ").
     *
     * @param newPrompt the new prompt; should probably end in a space.
     */
    public final static void setPrompt(String newPrompt) {
        Messages.prompt = newPrompt;
    }

    /**
     * Returns the current debug level integer.
     */
    public final static int getDebugLevel() {
        return debugLevel;
    }

    public static synchronized void setDebugLevel(int newDebugLevel) {
        // A negative level is ignored, which leaves both the level and the minimum as they were.
        if ( newDebugLevel < 0 ) {
            return;
        }
        debugLevel = newDebugLevel;
        // With STRICTDEBUGLEVEL only messages at exactly the debug level pass; otherwise every
        // level from 0 up to it passes.
        if ( isModeEnabled(STRICTDEBUGLEVEL) ) {
            minDebugLevel = debugLevel;
        } else {
            minDebugLevel = 0;
        }
    }

    /**
     * Returns true if ENABLE is set and not in "error only" mode.
     */
    public final static boolean isInfoEnabled() {
        return isModeEnabled(ENABLE)&&!errorOnly;
    }

    /**
     * Returns true if graphical debug on the canvas should be shown
     */
    public final static boolean isGraphicalDebugEnabled() {
        return isModeEnabled(GRAPHICALDEBUG);
    }

    /**
     * Debugging message creation. Debug messages are printed only
     * if ENABLE and DEBUG are set and the level lies between the
     * minimum debug level and the debug level.
     *
     * @param debugMesg the debug message to print.
     */
    public final static void debugMsg() {
        debugMsg(1, "", null);
    }
    public final static void debugMsg(String debugMesg) {
        debugMsg(1, debugMesg, null);
    }
    public final static void debugMsg(String debugMesg, Throwable t) {
        debugMsg(1, debugMesg, t);
    }
    public final static void debugMsg(int level, String debugMesg) {
        debugMsg(level, debugMesg, null);
    }
    public final static void debugMsg(int level, String debugMesg, Throwable t) {
        if ( isModeEnabled(ENABLE | DEBUG) ) {
            // With a debug level of 100, levels 0 to 100 print; a level of 101 or a negative level
            // is dropped.
            if ( level > debugLevel || level < minDebugLevel ) {
                return;
            }
        } else {
            return;
        }
        String tmp = withCallerInfo(debugMesg);
        // Null means the caller was not found or did not match the class trace while
        // skipIfNoCaller is set.
        if ( tmp == null ) {
            return;  // silent that wasn't from our caller
        }
        debugMesg = new StringBuffer().append(prompt).append(tmp).toString();
        if ( isModeEnabled(TIME) ) {
            if ( isModeEnabled(ABSOLUTETIME) ) {
            	// ABSOLUTETIME prints the clock reading itself and leaves the baseline alone, so
            	// the next relative time still measures from the last relative message.
            	debugMesg = new StringBuffer().append("(").append(System.currentTimeMillis()).append(")").append(debugMesg).toString();
            } else {
                long newTime = System.currentTimeMillis();
                // The elapsed time is counted since the last timed debug or info message, or since
                // class load for the first one.
                debugMesg = new StringBuffer().append("(").append(newTime-lastTimeMillis).append(") ").append(debugMesg).toString();
                lastTimeMillis = newTime;
            }
        }
        if ( t != null && isModeEnabled(STACK) ) {
            logOutWithThrowable(debugMesg, t);
        } else {
            logOut(debugMesg);
        }
    }

    /**
     * Informational message, printed if {@link #isInfoEnabled} returns true.
     *
     * @param infoMesg the informational message to print.
     */
    public final static void msg() {
        msg("", null);
    }
    public final static void msg(String infoMesg) {
        msg(infoMesg, null);
    }
    public final static void msg(String infoMesg, Throwable t) {
        if ( !isInfoEnabled() ) {
            return;
        }
        String tmp = withCallerInfo(infoMesg);
        if ( tmp == null ) {
            return;  // silent that wasn't from our caller
        }
        infoMesg = new StringBuffer().append(prompt).append(tmp).toString();
        if ( isModeEnabled(TIME) ) {
            long newTime = System.currentTimeMillis();
            // Info messages always show relative time and share the same baseline as debug
            // messages.
            infoMesg = new StringBuffer().append("(").append(newTime-lastTimeMillis).append(") ").append(infoMesg).toString();
            lastTimeMillis = newTime;
        }
        if ( t != null && isModeEnabled(STACK) ) {
            logOutWithThrowable(infoMesg, t);
        } else {
            logOut(infoMesg);
        }
    }

    /**
     * Prints an error message if ENABLE is set.
     *
     * @param errorMesg the error message to print.
     */
    public final static void error(String errorMesg) {
        error(errorMesg, null);
    }
    public final static void error(String errorMesg, Throwable t) {
        if ( !isModeEnabled(ENABLE) ) {
            return;
        }
        String tmp = withCallerInfo(errorMesg);    
        if ( tmp == null ) {
            return;  // silent that wasn't from our caller
        }
        // Error text is not prefixed here; errorText adds the prompt and "Error: " when it logs.
        if ( t != null && isModeEnabled(STACK) ) {
            logErrWithThrowable(tmp, t);
        } else {
            logErr(tmp);
        }
    }

    /**
     * Prints an error message if ENABLE is set and throws an Exception
     * carrying the message.
     *
     * @param errorMesg the fatal error message to print.
     */
    public final static void fatalError(String errorMesg) throws Exception {
        fatalError(errorMesg, null);
    }
    public final static void fatalError(String errorMesg, Exception ex) throws Exception {
        if ( isModeEnabled(ENABLE) ) {
            String tmp = withCallerInfo(errorMesg);
            if ( tmp == null ) {
                // When the caller is filtered out nothing is logged, but the exception is still
                // raised.
                throw new Exception(errorMesg);  // silent that wasn't from our caller
            }
            // The exception is passed even when it is null, and the STACK mode is not checked
            // here.
            logErrWithThrowable(tmp, ex);
        }
        // The exception is thrown whether or not ENABLE is set, so fatal errors always reach the
        // caller.
        throw new Exception(errorMesg);
    }

    // adds the caller location if TRACE is enabled; if the caller
    // cannot be found and skipIfNoCaller is set then null is returned.
    // The thread name is also appended if THREAD is enabled.
    // The caller is made of <class>.<method name>:<line number>
    private final static String withCallerInfo(String mesg) {
        if ( isModeEnabled(TRACE) ) {
            String callerId = null,
                msgPrefix = "";
            // An empty message logs just "At" followed by the full class and line of the caller.
            if ( mesg == null || mesg.equals("") ) {
                callerId = callerLocation(true, true);    // called from error / msg / debugMesg
                mesg = null;                   // set mesg to pass test
            } else {
                callerId = callerLocation(isModeEnabled(LINE), false);
            }
            if ( isModeEnabled(skipIfNoCaller) && callerId == null ) {
                return null;
            }
            // For example "loaded" becomes "loaded [Viewer.open:42]" when LINE is set.
            mesg = new StringBuffer().append((mesg==null?"At":mesg)).append((callerId==null?"":new StringBuffer().append(" [").append(callerId).append("]").toString())).toString();
        }
        if ( isModeEnabled(THREAD) ) {
            mesg = new StringBuffer().append((mesg==null?"":mesg)).append(" [").append(Thread.currentThread().getName()).append("]").toString();
        }
        return mesg;
    }

    /** sets a classname or package string that has
     *  partial lists of classs.
     */
    public final static void setClassTrace(String newClassTrace) {
        // An empty trace clears the filter, the same as passing null.
        if ( newClassTrace != null && newClassTrace.equals("") ) {
            newClassTrace = null;
        }
        classTrace = newClassTrace;
    }

    private final static String callerLocation(boolean includeLine, boolean includeClass) {
        String exCaller = null;
        try {
            // We cause an exception to get a stack dump
            throw new Exception();
        } catch ( Exception ex ) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(bos);
                ex.printStackTrace(pw);
                pw.flush();
                pw.close();
                bos.flush();
                bos.close();
                exCaller = findCallerFrame(bos.toString());
            } catch ( IOException iox ) {}
        }
        return formatFrame(exCaller, includeLine, includeClass);
    }

    private final static String formatFrame(String caller, boolean includeLine, boolean includeClass) {
        if ( caller == null || caller.equals("") ) {
            return null;
        }
        // if the caller has the "at" "filter it off"
        int atpos = caller.indexOf("at ");
        if ( atpos != -1 ) {
            caller = caller.substring(atpos+3);
        }
        int parans = caller.indexOf("(");           // "function(line)"
        String clazz = (parans==-1?caller:caller.substring(0, parans)),
               lineStr = (parans==-1?"":caller.substring(parans+1, caller.length()-1)),
               line = "";
        parans = lineStr.indexOf(":");           // ":line"
        if ( parans == -1 ) {
            // Native or unknown source frames have no ":line", so the line is left out.
            includeLine = false;
        } else {
            line = lineStr.substring(parans+1);
            if (line.equals("")) {
                includeLine = false;
            }
        }
        parans = clazz.lastIndexOf(".");
        // firstDot marks the dot before the class name, so "a.b.C.m" splits into the package
        // "a.b." and "C.m".
        int firstDot = (parans==-1?-1:clazz.lastIndexOf(".", parans-1));
        String clazzPkg = (firstDot==-1?clazz:clazz.substring(0, firstDot+1));
        clazz = (firstDot==-1?clazz:clazz.substring(firstDot+1));
        return new StringBuffer().append((includeClass?clazzPkg:"")).append(clazz).append((includeLine?new StringBuffer().append(":").append(line).toString():"")).toString();
    }

    private final static String findCallerFrame(String dump) {
        StringTokenizer lines = new StringTokenizer(dump, "\n");
        int clazzPos;
        String curLine,
               fullPath,
               clazz = "";
        String onlyCaller = null;
        // The first line is the exception header, not a frame, and is skipped.
        curLine = lines.nextToken();
        curLine = "";
        while (lines.hasMoreTokens()) {
            curLine = lines.nextToken().trim();
            fullPath = formatFrame(curLine, false, true);
            clazzPos = fullPath.lastIndexOf(".");
            clazz = (clazzPos==-1?fullPath:fullPath.substring(0, clazzPos));
            // Frames from the JDK and from this class are skipped, so the first remaining frame is
            // taken as the caller.
            if ( clazz.startsWith("java") ) {   // users dont need to see
                continue;
            } else if ( clazz.equals("com.melsanor.util.Messages") ) {
                continue;  // assume caller is the next caller
            } else if ( classTrace == null ) {   // nothing is set do nothing else
                onlyCaller = curLine;
                break;
            } else if ( matchesClassPattern(clazz, classTrace) ) {
                onlyCaller = curLine;
                break;
            }
            // Only the first frame outside the JDK and this class is checked; if it does not
            // match, no caller is returned.
            break;    // a trace is set and unfortunately we did not match
        }
        return onlyCaller;
    }

    private final static boolean matchesClassPattern(String clazz, String traceList) {
        boolean couldBe = false;
        // This method does not do any matching if there more tokens in the trace list
        // than the classname.
        StringTokenizer clazzTokens = new StringTokenizer(clazz, "./"),
                        traceTokens = new StringTokenizer(traceList, "./");
        String clazzToken = null,
               traceToken = null;
        // A trace with more parts than the class name never matches; a shorter trace matches as a
        // prefix, for example "com.*" matches "com.melsanor.util.Pool".
        if ( traceTokens.countTokens() > clazzTokens.countTokens() ) {
            return couldBe;
        }
        while ( traceTokens.hasMoreTokens() ) {
            clazzToken = clazzTokens.nextToken();
            traceToken = traceTokens.nextToken();
            if ( traceToken.equals("*") ) {
                couldBe = true;
            } else if ( traceToken.equals(clazzToken) ) {
                couldBe = true;
            } else {
                couldBe = false;
                break;
            }
        } // if no more tokens to check, break it off and return what it says
        return couldBe;
    }

    public static void setOutLogger(VueLogger outLogger) {
        // Null is ignored, so a logger is always set.
        if (outLogger != null) Messages.outLogger = outLogger;
    }
    public static void setErrLogger(VueLogger errLogger) {
        if (errLogger != null) Messages.errLogger = errLogger;
    }

    private final static void logOut(String text) {
        outLogger.log(text);
    }

    private final static void logOutWithThrowable(String text, Throwable t) {
        outLogger.log(text, t);
    }
	
    private final static String errorText(String errorMesg) {
        return new StringBuffer().append(prompt).append("Error: ").append(errorMesg).toString();
    }
    private final static void logErr(String text) {
        errLogger.log(errorText(text));
    }
	
    private final static void logErrWithThrowable(String text, Throwable t) {
        errLogger.log(errorText(text), t);
    }

} // CLASS Messages
