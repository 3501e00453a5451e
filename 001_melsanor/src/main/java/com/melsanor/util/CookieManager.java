/*
 * Keeps an in-memory table of HTTP cookie names and values. It fills the table by parsing
 * semicolon-separated cookie strings or a connection's Set-Cookie response headers, and turns it
 * back into one Cookie request header. Every parsed pair passes through isCookieNameValid, so
 * attribute words such as Path or Expires are dropped rather than stored as cookies.
 * setConnectionCookies applies the table to a URLConnection before a request, and
 * mergeConnectionCookies folds in what the response sets.
 */
package com.melsanor.util;

import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class CookieManager {
    public static final String COOKIE_DELIMITER=";";
    /**
     * Raw Hashtable: it rejects null keys and values, and its key enumeration order is unrelated
     * to insertion order.
     */
    private Hashtable cookies = new Hashtable();
    
    public CookieManager() {
    }
    
    public CookieManager(String cookiesString) {
        this();
        merge(cookiesString);
    }
    
    public void merge(String cookieString) {
        if(cookieString == null) {
            return;
        } 
        // Only ';' separates pairs, so a value containing ';' is split into two tokens.
        StringTokenizer tok = new StringTokenizer(cookieString,COOKIE_DELIMITER);
        while(tok.hasMoreElements()){
            String token = tok.nextToken();
            // When the token has no '=', pos is -1 and substring(0,-1) throws, which sends the
            // token to the catch block below.
            int pos = token.indexOf("=");
            // Example: "a=1; Secure; b" stores a->"1", drops Secure as an attribute, and stores
            // b->"" through the catch path.
            try {
                String cookieName = token.substring(0,pos).trim();
                String cookieValue = token.substring(pos+1).trim();
                if(isCookieNameValid(cookieName)) {
                    cookies.put(cookieName,cookieValue);
                }
            }catch(Exception e) {
                token = token.trim();
                if(isCookieNameValid(token)) {
                    cookies.put(token,"");
                }
            }
        }
    }
    
    /**
     * The match ignores case, so "path", "PATH" and "Path" are all rejected; any other name,
     * including an empty one, passes.
     */
    public boolean isCookieNameValid(String cookieName) {
        boolean isValid = !cookieName.equalsIgnoreCase("Comment")
            && !cookieName.equalsIgnoreCase("Discard")
            && !cookieName.equalsIgnoreCase("Domain")
            && !cookieName.equalsIgnoreCase("Expires")
            && !cookieName.equalsIgnoreCase("Max-Age")
            && !cookieName.equalsIgnoreCase("Path")
            && !cookieName.equalsIgnoreCase("Secure")
            && !cookieName.equalsIgnoreCase("Version");
        return isValid;
    }
    
    /**
     * Pairs come out in Hashtable enumeration order joined by "; ", e.g. {a=1, b=2} gives "a=1;
     * b=2" or "b=2; a=1"; an empty table gives "".
     */
    public String getCookieString() {
        Enumeration enumeration = cookies.keys();
        StringBuffer cookieString = new StringBuffer();
        boolean isFirst = true;
        String cookieDelim = COOKIE_DELIMITER + " ";
        while(enumeration.hasMoreElements()){
            Object key = enumeration.nextElement();
            Object cookie = cookies.get(key);
            if(isFirst){
                isFirst = false;
            }
            else {
                cookieString.append(cookieDelim);
            }
            cookieString.append(key + "=" + cookie);
        }
        return cookieString.toString();
    }
    
    public Enumeration getCookies() {
       return cookies.keys();
    }
    
    public void clear() {
       cookies.clear();
    }
    
    /**
     * Returns null for a name that was never stored or has been removed.
     */
    public String getCookieValue(String cookieName) {
        return (String)cookies.get(cookieName);
    }
    
    public void removeCookie(String cookieName) {
        cookies.remove(cookieName);
    }
    
    /**
     * A null name or value is silently ignored, which keeps Hashtable.put from throwing.
     */
    public void setCookie(String cookieName, String cookieValue) {
        if(cookieName != null && cookieValue != null) {
            cookies.put(cookieName,cookieValue);
        }
    }
    
    /**
     * No Cookie header is set when the table is empty; the property has to be set before the
     * connection is opened.
     */
    public void setConnectionCookies(URLConnection urlConnection) {
        String cookieString = getCookieString();
        if(cookieString == null || cookieString.length()==0) {
            return;
        }
        urlConnection.setRequestProperty("Cookie",cookieString);
    }
    
    public void mergeConnectionCookies(URLConnection urlConnection) {
        // Walks the response headers by index until getHeaderField returns null, i.e. past the
        // last header. A null key, as at index 0 for an HTTP status line, is skipped. Any key
        // starting with "set-cookie" in any case is merged, so each Set-Cookie value adds its
        // name=value and its attribute words are filtered out by merge.
        for (int i = 0; ; i++) {           
            String headerName = urlConnection.getHeaderFieldKey(i);
            String headerValue = urlConnection.getHeaderField(i);
            if (headerName != null && headerName.toLowerCase().startsWith("set-cookie")) {
                merge(headerValue);
            }
            if (headerValue == null) {
                break;
            }
        }
    }
}
