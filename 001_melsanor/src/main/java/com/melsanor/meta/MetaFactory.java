package com.melsanor.meta;

import com.melsanor.meta.emf.EmfMetafileFactory;
import com.melsanor.meta.wmf.WmfFactory;

/**
 * Creates the metafile player for a metafile type: 0 WMF, 1 EMF.
 */
public final class MetaFactory {
    public static final int WMF = 0;
    public static final int EMF = 1;

    private MetaFactory() {
    }

    public static Metafile createMetafile(int type) {
        // Any type other than EMF, unknown values included, gets the WMF player.
        MetafileFactory factory = (type == EMF) ? new EmfMetafileFactory() : new WmfFactory();
        return factory.createMetafile();
    }
}
