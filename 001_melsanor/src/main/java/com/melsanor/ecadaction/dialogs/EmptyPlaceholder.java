/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.melsanor.ecadaction.dialogs;

class EmptyPlaceholder {
}
