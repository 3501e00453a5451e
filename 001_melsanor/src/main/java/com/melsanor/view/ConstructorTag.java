package com.melsanor.view;

/**
 * This class is not instantiated. It is only used as an additional parameter
 * type for package-private constructors.
 */
class ConstructorTag {
}
