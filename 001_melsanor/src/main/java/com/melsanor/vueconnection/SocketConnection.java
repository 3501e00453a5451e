/*
 * Talks to the server over a plain TCP socket, using length-prefixed Java serialization. connect
 * parses "host[:port]", opens the socket, and wraps its streams in buffered retry streams. exec
 * serializes the whole request array into memory, writes a 4-byte size header and then the bytes,
 * flushes, and blocks until it has read one framed reply of the same form. connect, disconnect and
 * exec are synchronized on the connection, so exchanges on the shared streams cannot interleave.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

class SocketConnection extends ConnectionBase {
	private Socket       socket = null;
	private OutputStream output = null;
	private InputStream  input  = null;
	private static final int DEFAULT_PORT=5099;

	SocketConnection(JobGroup jobs,String hostname) throws VueRemoteException {
		super();
		connect(hostname);
		startJob(jobs);
	}

	public synchronized void connect(String hostname) throws VueRemoteException {
		// "srv:6000" gives name "srv" and port 6000, while "srv" keeps port 5099. An empty
		// hostname or a non-numeric port throws before the try, so it is not wrapped in a
		// VueRemoteException.
		StringTokenizer st = new StringTokenizer(hostname,":");
		String name = st.nextToken();
		int port = DEFAULT_PORT;
		if(st.hasMoreTokens())
			port = Integer.parseInt(st.nextToken());
		try {
			socket = new Socket(name, port);
			// Disables Nagle's algorithm so small request frames are sent at once; a failure is
			// ignored because it only affects latency.
			try { socket.setTcpNoDelay(true); } catch (SocketException e) { }
			OutputStream out = socket.getOutputStream();
			BufferedOutputStream bufo = new BufferedOutputStream(out, BUFFER_SIZE);
			output = new RetryOutputStream(bufo);
			InputStream in = socket.getInputStream();
			BufferedInputStream bufi = new BufferedInputStream(in, BUFFER_SIZE);
			input = new RetryInputStream(bufi);
		} catch (java.lang.Exception e) {
			throw new VueRemoteException("Could not initialize socket on " + name + ":" + port, e);
		}
	}
	public synchronized void disconnect() throws VueRemoteException {
		if (socket!=null) {
			try {
				socket.close();
			} catch (IOException ioe) {
				throw new VueRemoteException("Could not close socket", ioe);
			}
			socket = null;
			output = null;
			input  = null;
		}
	}
	
    /**
     * Loops because a single read may return fewer bytes than asked for; end of stream before len
     * bytes arrive raises an EOFException that says how many came.
     */
    public static final void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            int startRead = in.read(b, off + count, len - count);
            if (startRead < 0) throw new EOFException("Expecting to read " + len + " bytes, got " + count + " instead.");
            count += startRead;
        }
    }

	protected synchronized ChannelResponse[] exec(ChannelRequest[] reqs) throws VueRemoteException {
		Object result = null;
		
		try {
			// using the buffer streams messes up the ObjectOutputStream ... need to coalesce the
			//  object writes to byte-writes
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream outobj = new ObjectOutputStream( baos );
			// The array is written as one object, so the server reads a single ChannelRequest[]
			// per frame.
			outobj.writeObject(reqs);
			outobj.flush();
			
			// write the size header to the output stream first
			output.write(Util.bytesFromInt(baos.size()));
			// the data is written figuring the client knows the number of bytes to read beforehand
			baos.writeTo(output);
			// make sure to flush anything else in a subclass!
			output.flush();

            // readResponse does not use its argument.
            result = readResponse("");
		}
        catch (Exception e) {
            Messages.debugMsg(10,"Exception in exec",e);
            throw new VueRemoteException("Exception when trying to execute requests: " + reqs, e);
        }
        
        // The server may send an exception object instead of responses; a VueRemoteException is
        // rethrown as it is, and any other Throwable is wrapped.
        if (result instanceof VueRemoteException) { throw (VueRemoteException)result; }
        if (result instanceof Throwable) { throw new VueRemoteException("Exception received from server when executing requests: " + reqs,(Exception)result); }
		return (ChannelResponse[])result;
	}
    
    private Object readResponse(String dbg) throws IOException, ClassNotFoundException {
        // read 4 bytes for size header, shift the values to get the size
        int size=0;
        // The header is read most significant byte first: bytes 0, 0, 1, 2 give size (1 << 8) + 2
        // = 258.
        for (int i=0;i<4;i++) {
            int b = input.read();
            if (b<0) throw new IOException("EOF found in header");
            size = (size << 8) + b;
        }
        // A size of zero, or a negative value from a high first byte, returns null, which exec
        // passes on as a null response array.
        if (size>0) {
            byte[] rcvd = new byte[size];
            readFully(input, rcvd, 0, size);
            ByteArrayInputStream bais = new ByteArrayInputStream(rcvd);
            // A new ObjectInputStream is built for each reply, because each frame carries its own
            // serialization stream header, matching the new ObjectOutputStream used for each
            // request.
            ObjectInputStream inobj = new ObjectInputStream( bais );
            Object result = inobj.readObject();
            inobj.close();
            return result;
        }
        return null;
    }
    
	public int getPort() { return DEFAULT_PORT; }

    /**
     * Closes the socket when the object is finalized, ignoring any close error.
     */
    protected void finalize() { try { this.disconnect(); } catch (VueRemoteException e) { } }
}
