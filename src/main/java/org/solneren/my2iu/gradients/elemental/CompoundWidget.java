package org.solneren.my2iu.gradients.elemental;

import elemental.dom.Node;

/**
 * A widget that holds other widgets and nodes.
 */
public interface CompoundWidget
{
	void add(ElementWidget child);
	void addNode(Node n);
}
