/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.melsanor.wmf;

class Placeholder  {
}
