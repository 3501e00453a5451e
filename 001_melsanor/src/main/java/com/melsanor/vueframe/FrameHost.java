package com.melsanor.vueframe;

import com.melsanor.gui.CRootPane;

import java.awt.Container;

/**
 * The container that hosts a client's frame (the applet itself or an embedding control): it is told when
 * the frame is initialized and says where and how the frame may show.
 */
public interface FrameHost {

    void onInitDone();

    CRootPane getCRootPane();

    /**
     * True when the host supports a system tray; single-instance support is asked separately.
     */
    boolean isSupportSystemTray();

    boolean isSupportSingleInstance();

    Container getContainerParent();
}
