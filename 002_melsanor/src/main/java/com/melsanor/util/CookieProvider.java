package com.melsanor.util;

import java.io.IOException;

/**
 * Cookies are a way of keeping data between multiple http invocations with a
 * user agent.
 * 
 * The "Set-Cookie" entry from the HTTP Header is responsible for containing
 * the Cookies.
 */
public interface CookieProvider {
    /**
     * HTTP connections require a cookie delimiter ';' to separate cookie values.
     */
    public final static String COOKIE_DELIMITER = ";";

    /**
     * @return The cookies from the current cookie collection.
     * @throws IOException If cookie accessing fails.
     */
    public String getCookies() throws IOException;

    /**
     * Obtains a cookie value given its name.
     * 
     * @param name The cookie to find in the cookie collection.
     * @return The value associated with the parameter name.
     * @throws IOException If cookie accessing fails.
     */
    public String getCookie(String name) throws IOException;
    
    /**
     * Sets the named cookie with the given value.
     * 
     * @param name The named cookie.
     * @param value The value to associated with the cookie's name.
     * @throws IOException If cookie accessing fails.
     */
    public void setCookie(String name, String value) throws IOException;

}
