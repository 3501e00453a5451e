/*
 * Connects to a server running in the same JVM, with no network. The first construction calls a
 * static initDirectServer(String) method on the server class by reflection and keeps the
 * ChannelRequestExec it returns in a static field, so every instance shares it. The constructor
 * then starts the dispatcher job, and each batch of channel requests from the base class goes
 * straight to that executor. connect and disconnect do nothing, and the port is 0.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;
import com.melsanor.util.ChannelRequestExec;

import java.lang.reflect.InvocationTargetException;

class DirectConnection extends ConnectionBase {
    /**
     * Static and set at most once, so later instances reuse this executor and ignore the hostname
     * they were given.
     */
    private static ChannelRequestExec executor;

    DirectConnection(JobGroup jobs, String hostname) throws VueRemoteException {
        initDirectConnection(hostname);
        this.startJob(jobs);
    }

    // obtains the in-process executor reflectively, only once
    private static synchronized void initDirectConnection(String hostname) throws VueRemoteException {
        if (executor == null) {
            try {
                // The method is static, so invoke gets a null receiver and the hostname as its
                // only argument; the String class is looked up once and cached in stringClass.
                executor = (ChannelRequestExec)Class.forName("com.melsanor.jvueserver.JVueServer").getMethod("initDirectServer", stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).invoke(null, hostname);
            } catch (InvocationTargetException ex) {
                // Unwraps the reflection wrapper so the reported cause is the failure thrown
                // inside initDirectServer itself.
                throw new VueRemoteException("Failed to establish direct connection", ex.getTargetException());
            } catch (Throwable ex) {
                throw new VueRemoteException("Failed to establish direct connection", ex);
            }
        }
    }

    public synchronized void connect(String hostname) throws VueRemoteException {
    }

    public void disconnect() throws VueRemoteException {
    }

    public int getPort() {
        return 0;
    }

    protected synchronized ChannelResponse[] exec(ChannelRequest[] reqs) throws VueRemoteException {
        final ChannelRequestExec localExec = getExecutor();
        // The executor stays null until initialization has succeeded.
        if (localExec == null) {
            throw new VueRemoteException("Direct connection is down");
        }
        return localExec.exec(reqs);
    }

    private static ChannelRequestExec getExecutor() {
        return executor;
    }

    static Class stringClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the cause,
     * so the lookup can run inside an expression.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
        }
    }
}
