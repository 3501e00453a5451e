/*
 * Gives the drawing object classes a common Serializable base with no state.
 */
package com.melsanor.wmf;

import java.io.Serializable;

class WmfBase implements Serializable {
}
