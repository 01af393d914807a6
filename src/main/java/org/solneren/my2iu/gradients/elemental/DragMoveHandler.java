/*
 * Moves an element by dragging it with the mouse. The constructor records the pointer's page
 * position and the element's offset position. It then registers mousemove, mouseup and mouseout
 * listeners on the document element, so the drag keeps following the pointer after it leaves the
 * element. Each event moves the element by the pointer's change since the start, optionally
 * clamped to the positioned parent's client area. A mouseup, or a mouseout onto the HTML element,
 * applies a final move and calls close, which removes all three listeners.
 */
package org.solneren.my2iu.gradients.elemental;

import elemental.dom.Document;
import elemental.dom.Element;
import elemental.dom.Node;
import elemental.events.EventRemover;
import elemental.events.MouseEvent;

public class DragMoveHandler{
	boolean isDragged = false;
	EventRemover mouseUp;
	EventRemover mouseMove;
	EventRemover mouseOut;
	// Mouse position where the drag started
	int mouseXStart, mouseYStart;
	// Starting position of the window
	int frameXStart, frameYStart;
	
	// Whether to keep the window within the parent's bounds
	boolean restrictToScreen;
	
	// Cached values
	Element div;
	Element positionedParent;
	
	DragMoveHandler(WindowFrame wf, Element div, int mouseXStart, int mouseYStart, boolean restrictToScreen) {
		this.div = div;
		Document doc = this.div.getOwnerDocument();
		this.positionedParent = wf.getPositionedParent(this.div);
		final Element htmlEl = doc.getDocumentElement();
		this.mouseXStart = mouseXStart;
		this.mouseYStart = mouseYStart; 
		// Offsets are relative to the offset parent, so adding the pointer delta to them gives the
		// new left/top directly.
		frameXStart = this.div.getOffsetLeft();
		frameYStart = this.div.getOffsetTop();
		
		this.restrictToScreen = restrictToScreen;
		
		this.mouseMove = wf.addMouseListener("mousemove", htmlEl, new MouseEventListener() {
			@Override
			public void handleEvent(MouseEvent e) {
				DragMoveHandler.this.moveFrame(e);
			}
		}, true);
		this.mouseUp = wf.addMouseListener("mouseup", htmlEl, new MouseEventListener() {
			@Override
			public void handleEvent(MouseEvent e) {
				DragMoveHandler.this.moveFrame(e);
				DragMoveHandler.this.close();
			}
		}, true);
		
		this.mouseOut = wf.addMouseListener("mouseout", htmlEl, new MouseEventListener() {
			@Override
			public void handleEvent(MouseEvent e) {
				// Mouseout fires on every boundary crossing inside the page. The drag ends here
				// only when the pointer moves out onto the HTML element itself.
				if (e.getRelatedTarget() != null && ((Node) e.getRelatedTarget()).getNodeName().equals("HTML"))
				{
					DragMoveHandler.this.moveFrame(e);
					DragMoveHandler.this.close();
				}
			}
		}, true);
	}
	
	public boolean isClosed()
	{
		// The mouseUp remover serves as the closed flag because close clears all three removers
		// together.
		return this.mouseUp == null;
	}

	public void close()
	{
		// Each remover is cleared after removal, so a second call to close does nothing.
		if (this.mouseUp != null) this.mouseUp.remove();
		this.mouseUp = null;
		if (this.mouseMove != null) this.mouseMove.remove();
		this.mouseMove = null;
		if (this.mouseOut != null) this.mouseOut.remove();
		this.mouseOut = null;
	}
	
	void moveFrame(MouseEvent e)
	{
		// The delta is measured from the drag start, not from the previous event, so the moves do
		// not add up errors.
		int dx = e.getPageX() - mouseXStart;
		int dy = e.getPageY() - mouseYStart;
		if (restrictToScreen)
		{
			// Left and top are clamped first, then right and bottom, so an element larger than the
			// parent ends up right/bottom aligned with a negative left/top. For example, with
			// parent width 800, div width 200, frameXStart 500 and dx 200, dx becomes 100 and left
			// becomes 600.
			if (frameXStart + dx < 0)
				dx = -frameXStart;
			if (frameYStart + dy < 0)
				dy = -frameYStart;
			if (frameXStart + dx + div.getOffsetWidth() > positionedParent.getClientWidth())
				dx = positionedParent.getClientWidth() - frameXStart - div.getOffsetWidth();
			if (frameYStart + dy + div.getOffsetHeight() > positionedParent.getClientHeight())
				dy = positionedParent.getClientHeight() - frameYStart - div.getOffsetHeight();
		}
		div.getStyle().setLeft(frameXStart + dx, "px");
		div.getStyle().setTop(frameYStart + dy, "px");
	}
}
