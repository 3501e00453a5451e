/*
 * Calls JavaScript through the netscape.javascript.JSObject class by reflection, so nothing here
 * depends on that class at compile time. Every jsInvoke overload ends in the Class[] form, which
 * finds a public JSObject method by exact parameter types and invokes it on the given object;
 * jsGetWindow uses that path to call getWindow with the held applet.
 */
package com.melsanor.util;

import java.applet.Applet;
import java.lang.reflect.Method;

/**
 * Low(er) level java script wrapper class. See also JSCookieProvider class to see
 * how to implement wrapper specific functions.
 */
public class JSWrapper
{
	private final Applet applet;
    private static final String jsObjectClassName = "netscape.javascript.JSObject";
    private Class jsObjectClass = null;
	
	public JSWrapper(Applet applet)
	{
		super();
		this.applet = applet;
	}
	
    private final Applet getApplet() { return applet; }
    
    private Class getJSObjectClass() throws Exception
    {
    	// Only a successful lookup is cached; a failed one is retried on the next call.
    	if(jsObjectClass == null)
    	{
    		try
    		{
    			jsObjectClass = Class.forName(jsObjectClassName);
    		}
    		catch(Throwable t)
    		{
    			throw new Exception("JAVA Script class not found");			
    		}
    	}
    	return jsObjectClass;
    }

    public final Object jsInvoke(String name, Object objRef, Object arg) throws Exception
    {
    	return jsInvoke(name, objRef, new Object[] { arg });
    }

    public final Object jsInvoke(String name, Class argTypes, Object objRef, Object arg) throws Exception
    {
    	return jsInvoke(name, new Class[] { argTypes }, objRef, new Object[] { arg });
    }
    
    public final Object jsInvoke(String name, Object jsObj, Object[] args) throws Exception
    {
		Class[] argTypes = null;
    	if(args != null)
    	{
    		argTypes = new Class[args.length];
			for(int i = 0; i < args.length; i++)
			{
				// Types come from each argument's runtime class, so a null argument throws
				// NullPointerException and a subclass instance may not match the declared
				// parameter type.
				argTypes[i] = args[i].getClass();
			}
    	}
		return jsInvoke(name, argTypes, jsObj, args);
    }

    public final Object jsInvoke(String name, Class[] argTypes, Object jsObj, Object[] args) throws Exception
    {
		Method method = getJSObjectClass().getMethod(name, argTypes);
		return method.invoke(jsObj, args);
    }

	static Class appletClass;
	
    public final Object jsGetWindow() throws Exception
    {
    	// Passes Applet explicitly, not the applet's runtime subclass, so getMethod finds
    	// getWindow(Applet); the null target works because getWindow is static.
    	return jsInvoke("getWindow", (appletClass == null ? (appletClass = classForName("java.applet.Applet")) : appletClass), null, applet);
    }
    
    static Class classForName(String name)
    {
    	try
    	{
    		return Class.forName(name); 
    	}
    	catch (ClassNotFoundException ex)
    	{
    		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    	}
    }
}
