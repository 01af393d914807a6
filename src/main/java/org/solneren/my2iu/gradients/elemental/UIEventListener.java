/*
 * Callback receiving an elemental UIEvent, for events that are neither mouse nor touch events.
 */
package org.solneren.my2iu.gradients.elemental;

import elemental.events.UIEvent;

public interface UIEventListener {
	public void handleEvent(UIEvent event);
}
