package com.melsanor.util;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.VueRemoteException;

/**
 * Executes a batch of channel requests in this process and returns one response per request.
 * The direct connection gets it from the server class (JVueServer.initDirectServer).
 */
public interface ChannelRequestExec {

    public ChannelResponse[] exec(ChannelRequest[] requests) throws VueRemoteException;
}
