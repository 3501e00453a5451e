/*
 * Package-private contract for reading leader data from a converted input stream, with the format
 * version passed in by the caller.
 */
package com.melsanor.markupbean;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

interface LeaderReader
{
    public void readLeader(ConvertedInputStream stream, int version) throws IOException;
}
