/*
 * Supplies a library's bytes by reading an InputStream into an array. On IOException it logs the
 * failure with the library name through Messages and returns null.
 */
package com.melsanor.util;

import java.io.IOException;
import java.io.InputStream;

//-------------------------------- StreamDataLoader ---------------------------------

class StreamDataLoader implements DataLoader
    {
    private final InputStream inputStream;

    private final String libraryName;

    StreamDataLoader(InputStream inputStream, String libraryName)
        {
        this.inputStream = inputStream;
        this.libraryName = libraryName;
        }

    public byte[] load()
        {
        try
            {
            // The array is sized from available(), so the result holds only the bytes the stream
            // reports as readable without blocking, and an empty stream gives a zero-length array.
            int length = this.inputStream.available();
            byte[] buffer = new byte[length];
            int offset = 0;

            while (offset < length)
                {
                // read may return fewer bytes than were asked for, so the loop keeps requesting
                // the remainder until offset reaches length.
                offset += this.inputStream.read(buffer, offset, (length - offset));
                }
            return buffer;
            }
        catch (IOException e)
            {
            Messages.error("Failed to extract library: " + this.libraryName, e);
            return null;
            }
        }
    }
