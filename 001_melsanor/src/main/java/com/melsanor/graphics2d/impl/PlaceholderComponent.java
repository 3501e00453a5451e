/*
 * An empty AWT Component for APIs that need a component instance.
 */
package com.melsanor.graphics2d.impl;

import java.awt.Component;

class PlaceholderComponent extends Component {
};
