/*
 * Declares a single browse call that yields a DocID.
 */
package com.melsanor.util;

import com.melsanor.core.DocID;

public interface FileBrowser {
  DocID browse();
}
