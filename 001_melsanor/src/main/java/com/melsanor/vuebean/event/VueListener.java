package com.melsanor.vuebean.event;

import java.util.EventListener;

/**
 * Common type of the listeners of vue bean events.
 */
public interface VueListener extends EventListener {
}
