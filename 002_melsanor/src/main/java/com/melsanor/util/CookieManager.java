package com.melsanor.util;

import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The CookieManager class manages a collection of cookies. Cookies can be added
 * to the collection in various ways including: from an existing cookie string,
 * from a connection, or individually.
 * 
 * @see CookieProvider
 * @see MemoryCookieProvider
 */
public class CookieManager {
    /**
     * Maps cookie name to value. A later put for the same name replaces the earlier value, so the
     * last one merged wins.
     */
    private Hashtable cookies;
    /**
     * When null, every stored cookie is formatted. Otherwise only names in this set are written.
     */
    private Set cookieFilter = null; // default is show all

    /**
     * Basic constructor creates an empty cookie collection.
     */
    public CookieManager() {
        this.cookies = new Hashtable();
    }

    /**
     * Constructs a CookieManager based on an existing cookie string.
     * 
     * @param cookieString The current cookie string.
     */
    public CookieManager(String cookieString) {
        this();
        // Runs after this() so the table already exists. A null string leaves the collection
        // empty.
        merge(cookieString);
    }

    /**
     * Merges a cookie string's values with the current set of cookies, and the
     * cookie string's values override any existing cookies that share the same
     * cookie name key.
     * 
     * @param cookieString Values to merge into the cookie collection.
     */
    public void merge(String cookieString) {
        if (cookieString == null) {
            return;
        } else {
            // Obtain the validated cookie pieces
            StringTokenizer tz = new StringTokenizer(cookieString, CookieProvider.COOKIE_DELIMITER);
            while (tz.hasMoreElements()) {
                String pair = tz.nextToken();
                int equalsLoc = pair.indexOf("=");
                try {
                    // With no '=' in the token, indexOf gives -1 and substring(0, -1) throws. The
                    // catch then stores the whole trimmed token as a name with an empty value.
                    String cookieKey = pair.substring(0, equalsLoc).trim();
                    // Everything after the first '=' is the value, so "a=b=c" stores name "a" with
                    // value "b=c".
                    String cookieValue = pair.substring(equalsLoc + 1).trim();
                    // Skip Set-Cookie attribute names
                    if (isCookieNameValid(cookieKey)) {
                        cookies.put(cookieKey, cookieValue);
                    }
                } catch (Exception e) {
                    // error parsing key and value, so maybe it is just a key.
                    pair = pair.trim();
                    if (isCookieNameValid(pair)) {
                        cookies.put(pair, "");
                    }
                }
            }
        }

    }

    /**
     * 
     * @param cookieName The name of the cookie.
     * @return false if the given cookie name is one of the pre-defined Set-Cookie
     *     attribute names, true otherwise.
     */
    public boolean isCookieNameValid(String cookieName) {
        // Matching ignores case, so "path" and "PATH" are rejected just like "Path".
        return (
            (!cookieName.equalsIgnoreCase("Comment")) &&
            (!cookieName.equalsIgnoreCase("Discard")) &&
            (!cookieName.equalsIgnoreCase("Domain")) &&
            (!cookieName.equalsIgnoreCase("Expires")) &&
            (!cookieName.equalsIgnoreCase("Max-Age")) &&
            (!cookieName.equalsIgnoreCase("Path")) &&
            (!cookieName.equalsIgnoreCase("Secure")) &&
            (!cookieName.equalsIgnoreCase("Version")));
    }
    
    /**
     * Generates a cookie string value which can be used in the Cookie Field
     * of an HTTP header.
     * 
     * @return The cookie string which represents the current cookie collection.
     */
    public String getCookieString() {
        return formatCookies(false);
    }

    /**
     * Generates a cookie string value which can be used in the Cookie Field
     * of an HTTP header. This method obscures the cookie string values so that
     * the cookie string can be printed in a useful format.
     * 
     * @return The cookie string which represents the current cookie collection.
     */
    public String getObscuredCookieString() {
        return formatCookies(true);
    }
    
    private String formatCookies(boolean obscure) {
        // Hashtable enumeration order is not insertion order, so cookie order in the output is
        // unspecified.
        Enumeration keys = cookies.keys();
        StringBuffer cookieString = new StringBuffer();
        boolean firstCookie = true;
        String cookieDelim = "; ";
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Filter names that have no stored cookie are simply never written.
            if (cookieFilter != null && !cookieFilter.contains(key)) {
                continue; // skip cookie not in list
            }
            Object value = cookies.get(key);
            // The "; " separator goes only between entries, so {a=1, b=2} gives "a=1; b=2" with no
            // trailing delimiter.
            if (firstCookie) {
                firstCookie = false;
            } else {
                cookieString.append(cookieDelim);
            }
            // Obscuring keeps each name and replaces every value with ten asterisks, whatever its
            // length.
            cookieString.append(key + "=" + (obscure ? "**********" : value));
        }
        return cookieString.toString();
    }
    
    /**
     * Accepts a cookie string and replaces the cookie field values with
     * asterisks.
     * 
     * @return The obscured cookie string.
     */
    public static String obscureCookieValues(String cookies) {
        // Replaces the text after each '=' up to the next ';'. For example, "a=1; b=2" becomes
        // "a=**********; b=**********". Null input, or input with no '=', is returned unchanged.
        StringBuffer rc=null;
        if (cookies!=null) {
            int eq = cookies.indexOf("=");
            if (eq>=0) {
                rc = new StringBuffer();
                int sc = 0;
                while (eq>=0) {
                    rc.append(cookies.substring(sc, eq+1));
                    rc.append("**********");
                    // Without a further ';' the scan ends, and the rest of the last value is
                    // dropped in favour of the asterisks.
                    sc = cookies.indexOf(";", eq+1);
                    eq = (sc>=0) ? cookies.indexOf("=", sc+1) : -1;
                }
            }
        }
        return (rc==null) ? cookies : rc.toString();
    }

    /**
     * 
     * @return The cookie names as an enumeration.
     */
    public Enumeration getCookies() {
        return cookies.keys();
    }

    /**
     * Clears out all the cookies in the collection.
     */
    public void clear() {
        cookies.clear();
    }
    
    /**
     * Obtains the value of a specific cookie based on its name.
     * 
     * @param cookie The name of the cookie to obtain.
     * @return The value of the given cookie name.
     */
    public String getCookieValue(String cookie) {
        // Returns null when the name is not stored.
        return (String) cookies.get(cookie);
    }

    /**
     * Removes a cookie name and value from the cookie collection.
     * 
     * @param cookieKey The name of the cookie to remove.
     */
    public void removeCookie(String cookieKey) {
        cookies.remove(cookieKey);
    }

    /**
     * Sets a named cookie with a given value.
     * 
     * @param cookieName The name of the cookie.
     * @param cookieValue The value to associate with the cookie's name.
     */
    public void setCookie(String cookieName, String cookieValue) {
        // Null names or values are ignored, because a Hashtable rejects null keys and values.
        if (cookieName != null && cookieValue != null) {
            cookies.put(cookieName, cookieValue);
        }
    }
    
    /**
     * Sets the cookies to filter on.
     * 
     * @param names No filter if null, otherwise filter on the given names.
     */
    public void setCookieFilter(String[] names) {
        if(names == null) {
            cookieFilter = null;
        } else {
            // The names are copied into a new set, so later changes to the array do not change the
            // filter.
            cookieFilter = new HashSet();
            for(int i=0; i<names.length; i++) {
                cookieFilter.add(names[i]);
            }
        }
    }

    /**
     * Sets the cookies on a Connection object. This only takes into account
     * the HTTP cookie field.
     * 
     * @param conn The URL connection which receives the cookie collection.
     */
    public void setConnectionCookies(URLConnection conn) {
        String cookieString = getCookieString();
        // No Cookie header is set when nothing would be written, for example when the collection
        // is empty or the filter excludes every cookie.
        if (cookieString != null && cookieString.length()!=0) {
            // setRequestProperty replaces any Cookie header already on the connection. It must run
            // before the connection is opened.
            conn.setRequestProperty("Cookie", cookieString);
        }
    }

    /**
     * Merges a cookie's values from the given Connection Object into the current
     * Cookie Manager's cookie collection.
     * 
     * @param connection The URL connection containing cookie values.
     */
    public void mergeConnectionCookies(URLConnection connection) {
        int headerIndex = 0;
        while (true) {
            // The loop stops on a null value, not a null key, because index 0 of an HTTP response
            // has a null key and the status line as its value.
            String key = connection.getHeaderFieldKey(headerIndex);
            String value = connection.getHeaderField(headerIndex);
            // The prefix test ignores case and also matches "Set-Cookie2".
            if (key != null && key.toLowerCase().startsWith("set-cookie")) {
                // Attributes such as Path or Expires in the header are dropped by merge. A later
                // header overrides an earlier one for the same cookie name.
                merge(value);
            }

            if (value == null) {
                break;
            } else {
                headerIndex++;
            }
        }
    }
}
