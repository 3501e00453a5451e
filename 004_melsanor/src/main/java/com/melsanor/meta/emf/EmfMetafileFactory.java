/*
 * Hands back a new EmfPlayer as the Metafile on every createMetafile call.
 */
package com.melsanor.meta.emf;

import com.melsanor.meta.Metafile;
import com.melsanor.meta.MetafileFactory;

public class EmfMetafileFactory implements MetafileFactory {
    public Metafile createMetafile() {
        return new EmfPlayer();
    }
}
