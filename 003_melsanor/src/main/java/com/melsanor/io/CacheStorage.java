package com.melsanor.io;

import java.io.IOException;

/**
 * The store of cached entity data (see IOStore) under the names its callers use.
 */
public class CacheStorage extends IOStore {

    /**
     * @param directory where the file is made, or null for the system's temporary directory
     * @param prefix start of the file name
     */
    public CacheStorage(String directory, String prefix) {
        super(directory, prefix);
    }

    /**
     * @return the program's temporary directory
     */
    public static String getTempDirectory() {
        return getDefaultRoot();
    }

    /**
     * Same as save.
     */
    public void store(Cacheable object) throws IOException {
        // Each store appends again; storing an object twice leaves both copies in the file, and
        // only the newest offset is kept.
        save(object);
    }
}
