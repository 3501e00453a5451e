/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.melsanor.graphics2d.base;

class Placeholder {
}
