package org.solneren.my2iu.gradients.elemental;

import elemental.dom.Element;

/**
 * Some framework UI element that's associated with a DOM element.
 */
public interface ElementWidget {
	/**
	 * Root DOM node that callers insert into or remove from the page.
	 */
	Element getUnderlyingElement();
}
