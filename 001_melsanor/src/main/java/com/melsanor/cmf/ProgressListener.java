package com.melsanor.cmf;

/**
 * Told how far the loading of a vector page has come, from 0.0 to 1.0 (done).
 */
public interface ProgressListener {
    /**
     * status runs from 0.0 to 1.0, and 1.0 marks the page as fully loaded.
     */
    void onProgress(double status);
}
