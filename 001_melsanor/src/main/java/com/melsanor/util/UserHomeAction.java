/*
 * Java2SecAction whose run returns the user.home system property, or null when it is unset.
 */
package com.melsanor.util;

class UserHomeAction extends Java2SecAction {
    private final FileCookieProvider fileProvider;

    UserHomeAction(FileCookieProvider fileProvider) {
        super();
        this.fileProvider = fileProvider;
    }

    public Object run() {
        return System.getProperty("user.home");
    }
}
