package com.melsanor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class LaunchService
{
    static Class stringClass;

    public static void openFile(File f) throws IOException
    {
        if (JavaVendor.isWindows())
        {
            String cmd = "rundll32";
            String handler = "url.dll,FileProtocolHandler";
            String p = f.getPath();
            // Passing an argument array keeps a path containing spaces as a single argument.
            Runtime.getRuntime().exec(new String[] {cmd, handler, p});
        }
        else
        {
            String u = "file://"+f.getPath();
            openURL(u);
        }
    }

    public static void openURL(String u)
    {
        try
        {
            if (JavaVendor.isWindows())
            {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + u);
            }
            else if (JavaVendor.isMac())
            {
                 Class fileManagerClass = Class.forName("com.apple.eio.FileManager");
                 // Looks up the static openURL(String) and invokes it with a null target.
                 Method m = fileManagerClass.getDeclaredMethod("openURL", new Class[] {(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)});
                 m.invoke(null,u);
            }
            else
            {
                // Browsers are probed in this order; the first whose which lookup exits with 0 and
                // prints an absolute path is launched with the URL, and the method returns. If
                // none matches, nothing opens and no error is reported.
                String[] browsers = {"firefox", "mozilla", "mozilla-firefox", "netscape", "opera", "epiphany", "konqueror"};
            	String[] cmd = null;
                for (int i = 0; i < browsers.length; i++){
                    cmd = new String[] {"which", browsers[i]};
                    Process child = Runtime.getRuntime().exec(cmd);
       
                    int result = child.waitFor();
                    if (result == 0) {
                        BufferedReader stdInput = new BufferedReader(new InputStreamReader(child.getInputStream()));
                       
                        String path = null;
                        if ((path = stdInput.readLine()) != null && path.startsWith("/")) 
                        {
                            cmd = new String[] {browsers[i], u};
                            Runtime.getRuntime().exec(cmd);
                            return;
                        }
                    } 
                }
            }
        }
        catch (Exception e)
        {
            // Failures on every platform are logged here and not rethrown, so callers get no sign
            // that the URL did not open.
            Messages.error("Failed to open url!", e);
        }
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
