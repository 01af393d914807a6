/*
 * Builds a clickable toolbar entry: an anchor with href "#" wrapping a div with an optional icon
 * image followed by a text label. The click listener reads the action and the preventDefault flag
 * when the click happens, so setAction and setPreventDefaultOnClick change the behaviour of a
 * button already on screen. The static factories choose between icon and text-only buttons, with
 * or without an action. The other methods toggle a selected class, show or hide the button, or
 * detach it.
 */
package org.solneren.my2iu.gradients.elemental;

import elemental.dom.Document;
import elemental.dom.Element;
import elemental.dom.Text;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.html.AnchorElement;
import elemental.html.DivElement;
import elemental.html.ImageElement;

/**
 * A button in a floating toolbar
 */
public class ToolbarButton implements ElementWidget {
	Document doc;
	AnchorElement anchor;
	DivElement buttonDiv;
	Runnable action;
	/**
	 * True by default, so that following "#" does not change the page's hash.
	 */
	boolean preventDefault = true;
	Element el;

	private ToolbarButton(WindowFrame wf, String label, String url, Runnable action)
	{
		this.doc = wf.getDocument();
		this.action = action;
		
		this.buttonDiv = doc.createDivElement();
		this.buttonDiv.setClassName("floatingToolbarButton");
		
		Text labelNode = doc.createTextNode(label);
		DivElement labelDiv = doc.createDivElement();
		labelDiv.setClassName("floatingToolbarLabel");
		labelDiv.appendChild(labelNode);
		// A null url gives a text-only button. Otherwise the icon's div comes before the label's
		// div.
		if (url != null)
		{
			ImageElement image = wf.createImage();
			image.setSrc(url);
			image.setAlt(label);
			image.setClassName("floatingToolbarIcon");
			DivElement imageDiv = doc.createDivElement();
			imageDiv.appendChild(image);
			buttonDiv.appendChild(imageDiv);
		}
		buttonDiv.appendChild(labelDiv);
		
		AnchorElement buttonA = wf.createAnchor();
		buttonA.setClassName("floatingToolbar");
		buttonA.appendChild(buttonDiv);
		// An href makes the anchor focusable and clickable like a normal link.
		buttonA.setHref("#");

		// Listen for events on the button
		wf.addEventListener("click", buttonA, new EventListener() {
			@Override
			public void handleEvent(Event event) {
					// With no action set, a click only suppresses navigation, or does nothing if
					// that is turned off.
					if (ToolbarButton.this.action != null)
						ToolbarButton.this.action.run();
					if (preventDefault)
						event.preventDefault();
			}
		});
		
		this.anchor = buttonA;
		this.el = buttonA;
	}
	
	private ToolbarButton(WindowFrame wf, String label, Runnable action)
	{
		this(wf, label, null, action);
	}
	
	/**
	 * Constructs a toolbar button with an icon and a label
	 */
	public static ToolbarButton createIconButton(WindowFrame wf, String label, String url, Runnable action)
	{
		return new ToolbarButton(wf, label, url, action);
	}
	
	public static ToolbarButton createIconButton(WindowFrame wf, String label, String url)
	{
		return new ToolbarButton(wf, label, url, null);
	}
	
	public static ToolbarButton createTextButton(WindowFrame wf, String label, Runnable action)
	{
		return new ToolbarButton(wf, label, action);
	}
	
	public static ToolbarButton createTextButton(WindowFrame wf, String label)
	{
		return new ToolbarButton(wf, label, null);
	}
	
	public void toggleButtonState(boolean state)
	{
		// The selected class goes on the inner div, not on the anchor.
		if (state)
			buttonDiv.getClassList().add("floatingToolbarButtonSelected");
		else
			buttonDiv.getClassList().remove("floatingToolbarButtonSelected");
	}
	
	@Override
	public Element getUnderlyingElement() {
		return el;
	}
	
	public void setVisible(boolean visible)
	{
		// Clearing the inline display brings back the stylesheet's value.
		if (visible)
			el.getStyle().clearDisplay();
		else
			el.getStyle().setDisplay("none");
	}
	
	public AnchorElement getAnchor() { return anchor; }
	
	public void setAction(Runnable action)
	{
		this.action = action;
	}


	public void setPreventDefaultOnClick(boolean prevent) {
		this.preventDefault = prevent;
	}
	
	public void close()
	{
		if (el == null) return;
		// A button that is not attached is left as it is.
		if (el.getParentNode() != null)
			el.getParentNode().removeChild(el);
	}
}
