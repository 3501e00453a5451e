package com.melsanor.jvue3d.strategy;

/**
 * Marker type used by the package-private ListNodeIterator constructor.
 */
class NodeIterationToken {
}
