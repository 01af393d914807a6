/*
 * Callback receiving mouse events registered through WindowFrame.addMouseListener.
 */
package org.solneren.my2iu.gradients.elemental;

import elemental.events.MouseEvent;

public interface MouseEventListener {
	public void handleEvent(MouseEvent event);
}
