/*
 * Sends request batches over HTTP(S). Each exec opens a new URLConnection, posts the serialized
 * request array behind a 4-byte length prefix, and reads one serialized object back. connect
 * builds one URL per channel by adding host and channel query parameters to the base URL; until
 * then, or after disconnect, requests go to the base URL. The constructor does not call connect.
 * Cookies from each reply are merged into a CookieManager and sent on later requests, so they
 * carry session state across the separate connections.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.SeekableByteArrayOutputStream;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Base64;
import com.melsanor.util.CookieManager;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class UrlConnection extends ConnectionBase {
	private static final boolean ENABLED = true;
	private URL                  baseUrl      = null;
	private final CookieManager  cookies      = new CookieManager();
	/**
	 * Null until connect succeeds, and again after disconnect or a failed connect.
	 */
	private URL[]                channelUrls  = null;
	/**
	 * Remembers the last connection description logged, so debug level 100 prints only when it
	 * changes.
	 */
	private String               lastConnectionInfo = "";

	UrlConnection(JobGroup jobs, String url) throws java.lang.Exception {
		super();
		this.baseUrl = new URL(url);
		startJob(jobs);
	}
	
	public synchronized void connect(String hostname) throws VueRemoteException {
		try {
			channelUrls = new URL[2];
			for (int i=0;i<channelUrls.length;i++) {
				channelUrls[i] = new URL(baseUrl + "?host=" + hostname + "&channel=" + i);
			}
		} catch (java.lang.Exception MFE) {
			// Clearing the array makes exec fall back to baseUrl rather than use a half-built
			// array.
			channelUrls = null;
			throw new VueRemoteException("Bad URL",MFE);
		}
	}

	public synchronized void disconnect() throws VueRemoteException {
		channelUrls = null;
	}

	/**
	 * Adds cookies from a string that comes from outside a connection to those sent with later
	 * requests.
	 */
	void mergeCookies(String cookieString) { cookies.merge(cookieString); }
	
	protected synchronized ChannelResponse[] exec(ChannelRequest[] reqs) throws VueRemoteException {
		ObjectOutputStream out = null;
		ObjectInputStream  in  = null;
		URL url = null;
	
		Object returnVal = null;
		
		try {
			url = baseUrl;
			if (channelUrls!=null) {
				url = selectUrl(channelUrls,reqs);
			}
			URLConnection conn = url.openConnection();
			if (Messages.getDebugLevel()>=100) {
				String connectionInfo = "" + conn;
				if (!connectionInfo.equals(lastConnectionInfo)) {
					Messages.debugMsg(100,">> URL connection: " + connectionInfo);
					lastConnectionInfo = connectionInfo;
				}
			}
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(true);
			// The lock is on cookies rather than on this, because mergeCookies does not take the
			// connection's lock.
			synchronized(cookies) { cookies.setConnectionCookies(conn);	}
			
			SeekableByteArrayOutputStream mem = new SeekableByteArrayOutputStream();
			// Reserves four zero bytes for the size header, which is filled in once the payload
			// length is known.
			mem.write(Util.bytesFromInt(0));
			out = new ObjectOutputStream(mem);
			out.writeObject(reqs);
			out.flush();
			out.close();
			
			// set the header prefix to the number of bytes afterward
			int size = mem.size()-4;
			mem.seek(0);
			mem.write(Util.bytesFromInt(size));
			mem.seek(size+4);

			boolean base64;
			// The assignment inside the condition sets base64 for the write below. Content-length
			// is set only for raw bytes, because the encoded body has a different length.
			if (base64 = (url.getProtocol().equalsIgnoreCase("https") && JavaVendor.isPlugin() && JavaVendor.getVersion().startsWith("13"))) {
				// https through a 1.3 plug-in: the content is sent base64 encoded
				conn.setRequestProperty("Content-type", "multipart/form-data");
			}
			else {
				conn.setRequestProperty("Content-type", "application/octet-stream");
				conn.setRequestProperty("Content-length",mem.size() + "");
			}
			
			OutputStream conout = conn.getOutputStream();
			OutputStream conbufout = new BufferedOutputStream(conout, BUFFER_SIZE);

			if (base64) {
				Base64.encode(mem.getBytes(),conbufout);
			}
			else {
				mem.writeTo(conbufout);
			}
			try { conbufout.flush(); conbufout.close(); } catch (IOException ioEx) { }
			
			InputStream conin = conn.getInputStream();
			InputStream conbufin = new BufferedInputStream(conin, BUFFER_SIZE);
			in = new ObjectInputStream(conbufin);
			// Merged as soon as the response is open, before the body is read.
			cookies.mergeConnectionCookies(conn);

			// The reply has no length prefix, unlike the request, and is read straight off the
			// stream.
			returnVal = in.readObject();

			try { in.close(); } catch (IOException ioEx) { }
		} catch (java.lang.Exception e) {
			Messages.debugMsg(50, "Exception on url connect", e);
			throw new VueRemoteException("Exception when trying to execute channel requests",e);
		}
		
		// A VueRemoteException sent by the server is rethrown as it is, and any other Throwable is
		// wrapped.
		if (returnVal instanceof VueRemoteException) { throw (VueRemoteException)returnVal; }
		if (returnVal instanceof Throwable) { throw new VueRemoteException("Exception received from server when executing requests: " + reqs,(Exception)returnVal); }
		return (ChannelResponse[])returnVal;
	}

	protected String getUrlString() { return baseUrl.toString(); }
	public int getPort() { return 0; } // not applicable

	// picks the url of the highest channel among the requests
	private URL selectUrl(URL[] urls,ChannelRequest[] reqs) {
		// maxChannel starts at 0, so negative IDs never pick a URL. Requests on channels 0 and 1
		// pick urls[1], and a channel of 5 with two URLs falls back to urls[0].
		int maxChannel = 0;
		for (int x=0;reqs!=null&&x<reqs.length;x++) {
			int channelID = reqs[x].getChannelID();
			if (channelID>maxChannel) maxChannel = channelID;
		}
		if (maxChannel < 0 || maxChannel >= urls.length) {
			return urls[0];
		} else {
			return urls[maxChannel];
		}
	}
}
