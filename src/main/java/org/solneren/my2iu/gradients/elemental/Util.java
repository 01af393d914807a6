package org.solneren.my2iu.gradients.elemental;

import elemental.dom.Element;
import elemental.events.MouseEvent;

/**
 * Small helpers shared by the UI code.
 */
public class Util
{
	/**
	 * Callback that receives one value.
	 */
	public interface Consumer<T>
	{
		void accept(T t);
	}

	/**
	 * The pointer's x position relative to the left edge of el. It is measured from the viewport,
	 * so it is right even when the event's target is a child of el.
	 */
	public static int getEventXRelativeTo(MouseEvent e, Element el)
	{
		return (int)(e.getClientX() - el.getBoundingClientRect().getLeft());
	}

	/**
	 * The pointer's y position relative to the top edge of el.
	 */
	public static int getEventYRelativeTo(MouseEvent e, Element el)
	{
		return (int)(e.getClientY() - el.getBoundingClientRect().getTop());
	}
}
