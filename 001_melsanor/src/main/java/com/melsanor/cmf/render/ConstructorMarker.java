/*
 * Empty marker type; passing null for it selects package-visible renderer constructors.
 */
package com.melsanor.cmf.render;

class ConstructorMarker {
}
