package com.melsanor.vueaction;

import com.melsanor.util.Profile;

/**
 * The files kept for working offline. The frame has no offline mode and no offline installation,
 * so the offline profile holds no entries.
 */
public class OfflineFileManager {

    /**
     * A new Profile on every call, so nothing set on one is seen by the next.
     */
    public static Profile getOfflineProfile() {
        return new Profile();
    }
}
