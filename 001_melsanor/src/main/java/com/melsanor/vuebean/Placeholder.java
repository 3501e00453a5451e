package com.melsanor.vuebean;

/**
 * Empty type with no members; MouseToolDispatcher takes one only to reach its package-visible
 * constructor.
 */
class Placeholder
{
}

// end of file.
