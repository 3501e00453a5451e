package com.melsanor.jvue2d;

import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;

/**
 * Finds the entities hit by a snap request.
 */
public interface Vue2DSnap
{
    Pan2DHitInfo[] getHits(PAN_Snap snap);
}
