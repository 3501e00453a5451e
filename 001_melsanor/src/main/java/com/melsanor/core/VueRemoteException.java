package com.melsanor.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

/**
 * Represents a Remote Vue Exception (an "IOException").
 * <p>
 * The class supports the ability to include the stack trace of the
 * original cause of the exception.
 */
 
public class VueRemoteException extends IOException implements Externalizable 
{
	static final long serialVersionUID = 8985245043182229306L;	// Class version ID.
    
    /**
    * error message
    */
    private String message = null;
    
    /**
    * nested detail (Throwable)
    */
    private Throwable detail = null;
    
    /**
    * stack trace generated from nested detail
    */
    private String detailStackTrace = null;
    
    // no arguments constructor calls 1-arg constructor, for Externalizable
    public VueRemoteException() {
    	// Externalizable needs a public no-argument constructor; the fields are filled afterwards
    	// by readExternal.
    	this(null);		// need a constructor with no arguments in order to satisfy the implementation used in readExternal
    }

    public VueRemoteException(String message) {
    	this(message, null);
    }
    
    /** 
    * constructor with detail, creates detail stacktrace string, if applicable.
    */
    public VueRemoteException(String string, Throwable t) {
 		message = string;
 		detail = t;
 
 		if (detail != null) {
 			detailStackTrace = formatStackTrace(detail);
 		}
	}
	
	/**
	* Returns a formatted stack trace of the nested detail.
	*/
	private String formatStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		detail.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}
	
	/**
	* the nested throwable
	*/
	public Throwable getDetail() { return detail; }
	
	/**
	* append detail (if any) to exception message.
	*/ 
	public String getMessage() {
		// With a null message and a detail, the text starts with "null".
		String msg = message;
		if (detail != null) {
			msg = msg + "; nested exception is: \n\t" + detail.toString();
		}	
		return msg;
	}
		
	/**
	 * Returns the stack trace generated from the nested cause of the exception.
	 *
	 * @return stack trace generated from the nested detail exception or
	 *         null if there is not nested detail.
	 */
	public String getDetailStackTrace() {
		return detailStackTrace;
	}
	
	/**
	* returns true if the detail exception is a VueRemoteException that has its own detail.
	*/ 
	private boolean hasNestedDetail(Throwable t) {
		boolean back = false;
		if (t instanceof VueRemoteException) {
		  back = (((VueRemoteException) t).detail != null);
		}
		return back;
	}
	
	/**
	* overrides method from Externalizable; supports passing of VueRemoteException.  Unless the detail has a nested
	* detail of its own, it is written as its class name, its message and its stack trace, in order that
	* we can create an instance of that type on the remote end.
	*/
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(message);
		if (detail != null && !hasNestedDetail(detail)) {
			out.writeObject(detail.getClass().getName());
			out.writeObject(detail.getMessage());
			out.writeObject(detailStackTrace);		
		} else {
			out.writeObject(detail);		// detail can be null
		}	
	}
	
	/**
	 * If the detail was written as a class name and message, recreate it here. 
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		message = (String) in.readObject();
		Object obj = in.readObject();
		// In this form the stack-trace string is not sent, so getDetailStackTrace returns null
		// after reading.
		if (obj instanceof Throwable || obj == null) {
		 	detail = (Throwable) obj;
		} else {	// the detail was written as strings; recreate it.
			String className = (String) obj;
			String detailMessage = (String) in.readObject();
			String stackTrace = (String) in.readObject();
			try {					
			 	// The class must be a Throwable with a public String constructor. Otherwise the
			 	// detail falls back to a plain Exception with the same message and no stack-trace
			 	// string.
			 	Class cls = Class.forName(className);
			 	if (Throwable.class.isAssignableFrom(cls)) {	// only throwables may be constructed from the stream
				    Constructor ctor = cls.getConstructor(new Class[]{String.class});
				    detail = (Throwable) ctor.newInstance(new Object[]{detailMessage});
				    detailStackTrace = stackTrace;
			 	}
			} catch(Throwable t) {
				// Failures are printed and swallowed so reading continues.
				t.printStackTrace();	// should not occur in normal operation, but just in case
			}
			if (detail == null) {	// if could not create detail exception, at least create an exception with the same detail message
				detail = new Exception(detailMessage);
			}
		}
	}

}
