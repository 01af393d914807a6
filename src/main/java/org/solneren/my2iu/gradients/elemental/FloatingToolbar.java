/*
 * Creates an absolutely positioned div placed at (0, 100) in a given parent and appends child
 * widgets' elements to it. While dragging is enabled, a primary-button mousedown on the div
 * creates a DragMoveHandler with clamping on, after closing any drag that is still running. That
 * handler moves the div until the button is released. The placement methods work from the
 * positioned parent's client size: set coordinates, centring, and putting another toolbar beside
 * this one, vertically centred on an element and kept inside the parent.
 */
package org.solneren.my2iu.gradients.elemental;

import elemental.client.Browser;
import elemental.dom.Document;
import elemental.dom.Element;
import elemental.dom.Node;
import elemental.events.EventRemover;
import elemental.events.MouseEvent;
import elemental.html.DivElement;

/**
 * Self-contained "window" that can be moved around by dragging on it.
 * <p>
 * This will absolutely position itself in its parent.
 */
public class FloatingToolbar implements ElementWidget, CompoundWidget
{
	Document doc;
	Element parent;
	DivElement outerDiv;
	DivElement contentDiv;
	boolean isButtonDown = false;
	int startDragX;
	int startDragY;
	DragMoveHandler dragger;
	EventRemover mouseDown;
	WindowFrame util;

	public FloatingToolbar(WindowFrame wf, Element parent)
	{
		this.doc = Browser.getDocument();
		this.parent = parent;
		this.util = wf;
		
		// Build the outer div 
		this.outerDiv = doc.createDivElement();
		this.outerDiv.setClassName("floatingToolbar");
		this.outerDiv.getStyle().setLeft(0.0, "px");
		this.outerDiv.getStyle().setTop(100.0, "px");
		// Absolute positioning makes the left/top styles take effect. It also makes
		// offsetLeft/offsetTop, which DragMoveHandler reads, match those styles.
		this.outerDiv.getStyle().setPosition("absolute");
		
		// Content goes directly into the outer div
		this.contentDiv = outerDiv;
		
		// Allow dragging the window around
		setIsDraggable(true);
		
		parent.appendChild(this.outerDiv);
	}
	
	public void setIsDraggable(boolean isDraggable)
	{
		// The null check stops a second mousedown listener from being added. Disabling removes the
		// listener and clears the field, so enabling again re-registers it.
		if (isDraggable && mouseDown == null)
		{
			this.mouseDown = util.addMouseListener("mousedown", outerDiv, new MouseEventListener() {
				@Override
				public void handleEvent(MouseEvent e) {
					if (e.getButton() == 0)
					{
						// Primary button
						FloatingToolbar.this.startDragX = Util.getEventXRelativeTo(e, FloatingToolbar.this.outerDiv);
						FloatingToolbar.this.startDragY = Util.getEventYRelativeTo(e, FloatingToolbar.this.outerDiv);
						FloatingToolbar.this.isButtonDown = true;
						
						// Closing an unfinished drag first keeps two handlers from moving the same
						// div at once.
						if (FloatingToolbar.this.dragger != null && !FloatingToolbar.this.dragger.isClosed())
							FloatingToolbar.this.dragger.close();
						FloatingToolbar.this.dragger = new DragMoveHandler(util, FloatingToolbar.this.outerDiv, e.getPageX(), e.getPageY(), true);			
					}
					// Default mousedown handling, such as starting a text selection, is suppressed
					// for every button, not only the primary one.
					e.preventDefault();
				}	
			});
		}
		else if (!isDraggable && mouseDown != null)
		{
			mouseDown.remove();
			mouseDown = null;
		}
	}
	
	@Override
	public void add(ElementWidget child)
	{
		addElement(child.getUnderlyingElement());
	}

	/**
	 * Add an element to the list of things that are in this toolbar.
	 */
	public void addElement(Element em)
	{
		addNode(em);
	}
	@Override
	public void addNode(Node n)
	{
		contentDiv.appendChild(n);
	}
	
	public void positionSubToolbarRelativeTo(FloatingToolbar subToolbar, ElementWidget w)
	{
		positionSubToolbarRelativeTo(subToolbar, w.getUnderlyingElement());
	}
	
	public void positionSubToolbarRelativeTo(FloatingToolbar subToolbar, Element em)
	{
		int subToolbarWidth = subToolbar.outerDiv.getOffsetWidth();
		int subToolbarHeight = subToolbar.outerDiv.getOffsetHeight();
		
		Element parent = util.getPositionedParent(outerDiv);
		int parentWidth = parent.getClientWidth();
		int parentHeight = parent.getClientHeight();
		
		subToolbar.outerDiv.getStyle().clearLeft();
		// Compares the free space right of this toolbar with the free space left of it and puts
		// the sub-toolbar on the larger side, 1px away. For example, with parent width 1000, left
		// 100 and width 200, the right side has 700 free versus 100, so the sub-toolbar's left
		// becomes 301.
		if (parentWidth - (outerDiv.getOffsetLeft() + outerDiv.getOffsetWidth()) > outerDiv.getOffsetLeft())
			subToolbar.outerDiv.getStyle().setLeft(outerDiv.getOffsetLeft() + outerDiv.getOffsetWidth() + 1, "px");
		else
			subToolbar.outerDiv.getStyle().setLeft(outerDiv.getOffsetLeft() - subToolbarWidth - 1, "px");
		
		// Get a middle height (allow a specification for the vertical center)
		Element emtPos = em;
		// With a null element the sub-toolbar is centred on this toolbar's own vertical middle.
		if (emtPos == null) emtPos = outerDiv;
		int middleHeight = emtPos.getOffsetHeight() / 2;
		// The element's midpoint is converted to a page Y, then the parent's page top is
		// subtracted to get a Y relative to the parent. For example, a midpoint at page 340 with
		// the parent's top at page 40 gives 300.
		int middleHeightInParentPage = util.pointInElementToPageY(middleHeight, emtPos);
		int middleHeightInParent = middleHeightInParentPage - util.pointInElementToPageY(0, parent);
		
		subToolbar.outerDiv.getStyle().clearTop();
		subToolbar.outerDiv.getStyle().setTop(middleHeightInParent - subToolbarHeight / 2, "px");
		// The bottom clamp runs before the top clamp, so a sub-toolbar taller than the parent ends
		// at top 0.
		if (subToolbar.outerDiv.getOffsetTop() + subToolbarHeight > parentHeight)
		{
			subToolbar.outerDiv.getStyle().setTop(parentHeight - subToolbarHeight, "px");
		}
		if (subToolbar.outerDiv.getOffsetTop() < 0)
		{
			subToolbar.outerDiv.getStyle().setTop(0, "px");
		}
	}

	@Override
	public Element getUnderlyingElement() {
		return outerDiv;
	}
	
	public void setAllowPadding(boolean allowPadding)
	{
		// True removes the inline padding so the stylesheet value applies. False sets padding and
		// border width to zero inline.
		if (allowPadding)
			outerDiv.getStyle().clearPadding();
		else
		{
			outerDiv.getStyle().setPadding("0px");
			outerDiv.getStyle().setBorderWidth(0, "px");
		}
	}
	
	public void setPosition(int x, int y)
	{
		outerDiv.getStyle().setLeft(x, "px");
		outerDiv.getStyle().setTop(y, "px");
	}
	
	public void centerInParent()
	{
		Element parent = util.getPositionedParent(outerDiv);
		int parentWidth = parent.getClientWidth();
		int parentHeight = parent.getClientHeight();
		int x = parentWidth / 2;
		int y = parentHeight / 2;
		// For example, a parent of 800x600 and a div of 200x100 give (300, 250). A div larger than
		// the parent is pinned to 0 on that axis.
		x = x - outerDiv.getOffsetWidth() / 2;
		y = y - outerDiv.getOffsetHeight() / 2;
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		outerDiv.getStyle().setLeft(x, "px");
		outerDiv.getStyle().setTop(y, "px");
	}
	
	public void close()
	{
		// The div must still have a parent node when this is called.
		outerDiv.getParentNode().removeChild(outerDiv);
	}

}
