/*
 * Creates Metafile and DisplayList instances from two implementation classes that are looked up by
 * name when this class is initialized. Each factory method calls the public one-argument
 * constructor reflectively. Any Throwable is logged through Messages.debugMsg and the method
 * returns null, which also happens when its class was not found, so callers must check for null.
 */
package com.melsanor.cmf;

import com.melsanor.job.JobGroup;
import com.melsanor.util.Messages;

public class MetafileFactory {
    private static Class metafileImpl = null;
    private static Class displayListImpl = null;

    static {
        try {
            metafileImpl = Class.forName("com.melsanor.cmf.model.RecordStore");
            // If the first lookup succeeds and this one fails, metafileImpl stays set, so
            // createMetafile still works while createDisplayList returns null.
            displayListImpl = Class.forName("com.melsanor.cmf.render.DisplayList");
        } catch (Throwable ex) {
            Messages.debugMsg("Could not initialize metafile package");
        }
    }

    public static Metafile createMetafile(JobGroup jobGroup) {
        Metafile retval = null;
        if (metafileImpl != null) {
            Class types[] = { JobGroup.class };
            Object args[] = { jobGroup };
            try {
                retval = (Metafile) metafileImpl.getConstructor(types).newInstance(args);
            } catch (Throwable ex) {
                Messages.debugMsg("Failed to instantiate a Metafile", ex);
            }
        }
        return retval;
    }

    public static DisplayList createDisplayList(Metafile metafile) {
        DisplayList retval = null;
        if (displayListImpl != null) {
            Class types[] = { Metafile.class };
            Object args[] = { metafile };
            try {
                retval = (DisplayList) displayListImpl.getConstructor(types).newInstance(args);
            } catch (Throwable ex) {
                Messages.debugMsg("Failed to instantiate a DisplayList", ex);
            }
        }
        return retval;
    }
}
