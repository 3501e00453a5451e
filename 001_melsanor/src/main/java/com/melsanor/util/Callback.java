package com.melsanor.util;

import java.security.PrivilegedAction;

/**
 * A piece of work run with the program's own privileges, e.g. when it is started from a script
 * of the hosting web page.
 */
public abstract class Callback {

    /**
     * The work.
     *
     * @return its result
     */
    public abstract Object run();

    /**
     * Runs the callback with the program's privileges.
     *
     * @return the callback's result
     */
    public static Object execute(final Callback callback) {
        return Java2Sec.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // The parameter is final so the anonymous action can read it.
                return callback.run();
            }
        });
    }
}
