/*
 * Declares a way to open an input stream for the document named by a DocID.
 */
package com.melsanor.util;

import com.melsanor.core.DocID;

import java.io.InputStream;

public interface FileLoader {
    InputStream getInputStream( DocID docID );
}
