package com.melsanor.rmi;

import com.melsanor.core.ObjectID;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's remote method invoker, bound in the RMI registry as "RMIInvoker".
 */
public interface VueInvoker extends Remote {

    /**
     * Runs a server method.
     *
     * @param methodName name of the server method
     * @param args its arguments
     * @param context the remote object it runs on, or null
     * @return the method's result
     */
    public Object exec(String methodName, Object[] args, ObjectID context) throws RemoteException;
}
