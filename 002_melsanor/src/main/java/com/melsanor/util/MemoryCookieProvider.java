package com.melsanor.util;

import java.io.IOException;

/**
 * The MemoryCookieProvider provides an implementation of the CookieProvider
 * that keeps the cookie string in memory.
 * 
 */
public class MemoryCookieProvider
    implements CookieProvider {
    
    private String cookies;
    
    /**
     * Constructs a MemoryCookieProvider with no cookies.
     */
    public MemoryCookieProvider() {
        cookies = "";
    }

    @Override
    public String getCookie(String name) throws IOException {
        // The whole stored string is parsed on every call. Returns null when the name is absent.
        return new CookieManager(getCookies()).getCookieValue(name);
    }
        
    @Override
    public final String getCookies() throws IOException {
        return cookies;
    }
    
    @Override
    public final void setCookie(String name, String value) throws IOException {
        try {
            // The string is rebuilt, so order may change and attribute names are dropped. On
            // failure the stored string is kept and the error logged.
            CookieManager cookieManager = new CookieManager(getCookies());
            cookieManager.setCookie(name, value);
            cookies = cookieManager.getCookieString();
        } catch (Exception e) {
            Messages.debugMsg(21, "setCookies unexpected error", e);
        }
    }
}
