/*
 * Stores cookies in a file of Java-serialized String pairs, by default jvcookie.txt in the user's
 * home directory, and keeps the working copy in a CookieManager. The file is read lazily, once, on
 * the first getCookie, getCookies or setCookie call. Every setCookie then rewrites the whole file
 * from memory. Names starting with "user.dms", in any case, are never written and are refused when
 * read.
 */
package com.melsanor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

public class FileCookieProvider implements CookieProvider {
    
    private final static String USER_HOME_PROPERTY = "user.home";
    private final static String COOKIE_FILE_NAME = "jvcookie.txt";
    
    private final String cookieFilePath;
    private final CookieManager cookieManager = new CookieManager();
    /**
     * Set to true before the read is attempted, so a missing or unreadable file is not retried and
     * the provider simply starts with no cookies.
     */
    private boolean cookiesLoaded = false;
    
    public FileCookieProvider() {
        this(null);
    }
    
    public FileCookieProvider(String cookieFilePath) {
        this.cookieFilePath = cookieFilePath;
    }
    
    /**
     * With no explicit path, the home directory is looked up inside Java2SecAction.doPrivileged.
     */
    private final java.io.File getCookieFile() {
        File file;
        if(cookieFilePath == null){
            String   userHome = (String) Java2SecAction.doPrivileged(new UserHomeAction(this));
            file = new File(  userHome + File.separator + COOKIE_FILE_NAME);
        }
        else {
            file = new File(cookieFilePath); 
        }
        return file;
    }
    
    /**
     * Retrieves cookie with a specified name
     * @param cookieName the name of a cookie to retrieve
     * @return a cookie value or null if a cookie is not found
     * @throws IOException
     */
    public final String getCookie(String cookieName) throws IOException {
        updateCookies();
        return cookieManager.getCookieValue(cookieName);
    }
    
    /**
     * Retrieves all cookies
     * @return all cookies in a string format acceptable in HTTP communications
     * @throws IOException
     */
    public final String getCookies()  throws IOException {
        updateCookies();
        return cookieManager.getCookieString();
    }
    
    public final void updateCookies()  throws IOException {
        if(cookiesLoaded) {
            return;
        }
        // Marking the cookies as loaded first means a failure below still counts as loaded.
        cookiesLoaded = true;
        try{
            File cookieFile = getCookieFile();
            ObjectInputStream ois = new ObjectInputStream( new FileInputStream(  cookieFile ));
            boolean done = false;
            // The file holds name/value pairs ended by two nulls. A file without that marker ends
            // in an exception that the catch below logs, and the pairs read before it are kept.
            while( !done ){
                String cookieName = (String)ois.readObject();
                String cookieValue = (String)ois.readObject();
                if(cookieName == null && cookieValue == null){
                    done = true;
                }else if (cookieName != null && cookieValue != null){
                    String fileCookieName = cookieName.trim();
                    String fileCookieValue = cookieValue.trim();
                    // Names are trimmed before this check, so " User.DMS..." is refused as well.
                    if(fileCookieName.toLowerCase().startsWith("user.dms")) {
                        Messages.error("Trying to read security token from persistent storage");
                    }
                    else if(fileCookieName.length() > 0) {    
                        cookieManager.setCookie(fileCookieName,fileCookieValue);
                    }
                    else {
                        Messages.debugMsg(30,"Empty cookie name");
                    }
                }else {
                    Messages.debugMsg(25,"Invalid cookie name or value");
                }
            }
            ois.close();
        } catch(Exception e)  {
            Messages.debugMsg(21,"getCookies: unexpected error",e);
        }
    }
    
    /**
     * Loading first means existing file cookies survive the rewrite. A null name or value is
     * ignored by CookieManager, but the file is still rewritten.
     */
    public final void setCookie(String cookieName, String cookieValue) throws IOException {
        updateCookies();
        cookieManager.setCookie(cookieName,cookieValue);
        saveCookies();
    }
    
    /**
     * Opening the FileOutputStream truncates the file, which is then refilled from memory. Any
     * failure is only logged, so callers of setCookie never see a save error.
     */
    private final void saveCookies() {
        try{
            File cookieFile = getCookieFile();
            ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( cookieFile ));
            Enumeration cookies = cookieManager.getCookies();
            while( cookies.hasMoreElements() ){
                String cookieName = (String) cookies.nextElement();
                if(cookieName.trim().toLowerCase().startsWith("user.dms")) {
                    //security tokens are not written to persistent storage
                    continue;
                }
                String cookieValue = cookieManager.getCookieValue(cookieName);
                oos.writeObject(cookieName);
                oos.writeObject(cookieValue);
            }
            oos.writeObject(null); // add marker to indicate the end
            oos.writeObject(null);
            oos.flush();
            oos.close();
        } catch(Exception e)  {
            Messages.debugMsg(21,"setCookies unexpected error",e);
        }
    }
}
