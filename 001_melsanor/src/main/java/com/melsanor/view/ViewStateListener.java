package com.melsanor.view;

/**
 * Told by a <code>TileListenerView</code> each time it has drawn a frame of the 3D view; it is called
 * while the OpenGL context of that frame is current, so it may draw on top of the scene.
 */
public interface ViewStateListener {

    /**
     * Runs inside TileListenerView.display while the view's lock is held.
     */
    void render();
}
