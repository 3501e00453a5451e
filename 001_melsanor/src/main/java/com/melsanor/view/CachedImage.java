package com.melsanor.view;

import com.melsanor.job.Job;

import java.awt.Image;

/**
 * Pairs a kept image with the job that last used it, so the image is only reused after that job
 * ends.
 */
class CachedImage {
    /** The renderer that keeps this image. */
    private final TileRenderer2 owner;
    
    private Image image;
    private Job job;
    
    /** Constructor. */
    CachedImage(TileRenderer2 owner, Image image, Job job) {
    	this.owner = owner;
    	this.image = image;
    	this.job = job;
    }
    
    /** Returns true if the image is available for reuse. */
    private boolean isJobDone() {
    	// A null job means the image was preallocated and is free at once.
    	return job == null || job.isCompleted();
    }
    
    /** Returns the image held by this cache object. */
    private Image getImage() {
    	return image;
    }
    
    /** Returns true if the given cached image is available for reuse. */
    static boolean isJobDone(CachedImage cachedImage) {
    	return cachedImage.isJobDone();
    }
    
    /** Returns the image held by the given cache object. */
    static Image getImage(CachedImage cachedImage) {
    	return cachedImage.getImage();
    }
}
