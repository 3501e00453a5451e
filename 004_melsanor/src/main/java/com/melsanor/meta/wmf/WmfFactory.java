/*
 * Serves as the WMF metafile factory: each createMetafile call returns a new WmfFormatHandler.
 */
package com.melsanor.meta.wmf;

import com.melsanor.meta.Metafile;
import com.melsanor.meta.MetafileFactory;

public class WmfFactory implements
    MetafileFactory
{
    public WmfFactory()
    {
    }

    public Metafile createMetafile()
    {
        return new WmfFormatHandler();
    }
}
