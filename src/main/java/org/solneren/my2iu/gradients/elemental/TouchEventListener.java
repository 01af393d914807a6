/*
 * Callback receiving an elemental TouchEvent, the touch counterpart of MouseEventListener.
 */
package org.solneren.my2iu.gradients.elemental;

import elemental.events.TouchEvent;

public interface TouchEventListener {
	public void handleEvent(TouchEvent event);
}
