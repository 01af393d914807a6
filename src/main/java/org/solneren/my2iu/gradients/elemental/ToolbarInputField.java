/*
 * Wraps a plain input element for toolbars. Its mousedown and keydown listeners stop propagation.
 * Clicks in the field therefore never reach ancestor handlers such as FloatingToolbar's mousedown,
 * which would start a drag and prevent the default mousedown handling. Keystrokes likewise never
 * reach ancestor keydown listeners.
 */
package org.solneren.my2iu.gradients.elemental;

import elemental.client.Browser;
import elemental.dom.Element;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.MouseEvent;
import elemental.html.InputElement;

public class ToolbarInputField implements ElementWidget {
	InputElement el;
	
	public ToolbarInputField(WindowFrame wf)
	{
		el = Browser.getDocument().createInputElement();
		
		wf.addMouseListener("mousedown", el, new MouseEventListener() {
			@Override
			public void handleEvent(MouseEvent event) {
				event.stopPropagation();
			}
		});
		wf.addEventListener("keydown", el, new EventListener() {
			@Override
			public void handleEvent(Event event) {
				event.stopPropagation();
			}
		});
	}

	public String getValue() {
		return el.getValue();
	}

	public void setValue(String v) {
		el.setValue(v);
	}
	
	public void setSize(int w)
	{
		el.setSize(w);
	}
	
	public InputElement getInputElement()
	{
		return el;
	}
	
	@Override
	public Element getUnderlyingElement() {
		return el;
	}
}
