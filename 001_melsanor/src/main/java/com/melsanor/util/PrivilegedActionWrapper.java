/*
 * Adapts a Java2SecAction to java.security.PrivilegedAction by forwarding run to the delegate and
 * returning its result unchanged.
 */
package com.melsanor.util;

import java.security.PrivilegedAction;

class PrivilegedActionWrapper implements PrivilegedAction {
    private final Java2SecAction delegate;

    PrivilegedActionWrapper(Java2SecAction delegate) {
        this.delegate = delegate;
    }

    public Object run() {
        return delegate.run();
    }
}
