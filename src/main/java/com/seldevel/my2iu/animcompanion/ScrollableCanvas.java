/*
 * Keeps a canvas the size of a scrolling div's visible area while the content behind it can be
 * larger. attach inserts a sizing div and the canvas into the parent. setSize stretches the sizing
 * div to the full content size so the parent scrolls. On every scroll the canvas is moved to the
 * scroll offset so it stays over the visible part. Viewport listeners run after each scroll and
 * window resize so they can redraw from getScrollLeft/Top and the canvas size. attach, or
 * createFor, must run first, because it creates every element the other methods use.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.Element;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.html.CanvasElement;
import elemental.html.CanvasRenderingContext2D;
import elemental.html.DivElement;

import java.util.ArrayList;
import java.util.List;

import org.solneren.my2iu.gradients.elemental.WindowFrame;

public class ScrollableCanvas extends GenericHtmlWindow
{
    DivElement scrollableParent;
    DivElement sizingDiv;
    CanvasElement canvas;
    List<Runnable> viewportChangeListeners = new ArrayList<>();
    int canvasWidth;
    int canvasHeight;
    
    int fullWidth;
    int fullHeight;
    int scrollLeft;
    int scrollTop;
    
    public ScrollableCanvas(WindowFrame win)
    {
        super(win);
    }

    public void attach(DivElement parentDiv)
    {
        this.scrollableParent = parentDiv;
        this.sizingDiv = (DivElement)util.insertInnerHtml(parentDiv, UiResources.uiHtml.getScrollableCanvas().getText(), null);
        canvas = (CanvasElement)sizingDiv.querySelector("canvas");
        
        // Set the default size to be the same as the parent div
        canvasWidth = parentDiv.getClientWidth();
        canvasHeight = parentDiv.getClientHeight();
        // The CSS size and the bitmap size are given the same numbers, so one canvas pixel maps to
        // one CSS pixel.
        canvas.getStyle().setWidth(canvasWidth, "px");
        canvas.getStyle().setHeight(canvasHeight, "px");
        canvas.setWidth(canvasWidth);
        canvas.setHeight(canvasHeight);

        addListener(util.addEventListener("scroll", parentDiv, new EventListener() {
            @Override public void handleEvent(Event evt)
            {
                // Keep the canvas over the visible part of the scrolled area
                scrollLeft = parentDiv.getScrollLeft();
                scrollTop = parentDiv.getScrollTop();
                
                // Offsetting the canvas by exactly the scroll amount cancels the scroll, so the
                // canvas appears fixed while the sizing div moves beneath it.
                canvas.getStyle().setLeft(scrollLeft, "px");
                canvas.getStyle().setTop(scrollTop, "px");
                fireViewportChange();

                evt.preventDefault();
            }
        }));
        addListener(win.addEventListener("resize", new EventListener()
        {
            @Override
            public void handleEvent(Event evt)
            {
                triggerResize();
            }
        }, false));
    }
    
    public void triggerResize()
    {
        // Reset the size to be the same as the parent div (better to do
        // this just in case resizing messes up the scrolling)
        canvasWidth = scrollableParent.getClientWidth();
        // The canvas is resized to the parent's current visible area, not to the content size.
        canvasHeight = scrollableParent.getClientHeight();
        canvas.getStyle().setWidth(canvasWidth, "px");
        canvas.getStyle().setHeight(canvasHeight, "px");
        canvas.setWidth(canvasWidth);
        // Assigning an HTML canvas width or height clears its bitmap, which is why the listeners
        // are fired at the end to redraw. setSize then reapplies the last full size against the
        // new parent size.
        canvas.setHeight(canvasHeight);
        
        // Update the scrolling 
        setSize(fullWidth, fullHeight);
        
        // Redraw the canvas
        fireViewportChange();
    }

    private void fireViewportChange()
    {
        for (Runnable l : viewportChangeListeners)
            l.run();
    }

    public void addViewportChangeListener(Runnable l)
    {
        viewportChangeListeners.add(l);
    }
    
    @Override
    public void detach()
    {
        super.detach();
    }

    public void setSize(int width, int height)
    {
        fullWidth = width;
        fullHeight = height;
        // Big enough for the scrolling to work, and at least as large as the parent div
        sizingDiv.getStyle().setWidth(Math.max(width, scrollableParent.getClientWidth()), "px");
        // Taking the max with the parent's size keeps the sizing div covering the visible area
        // even for small content: content 300 wide in a 500-wide parent gives 500, so there is no
        // horizontal scrolling.
        sizingDiv.getStyle().setHeight(Math.max(height, scrollableParent.getClientHeight()), "px");
        // Reposition the canvas during scrolling
        scrollLeft = scrollableParent.getScrollLeft();
        // The offsets are reread because resizing the sizing div can change the parent's scroll
        // position; unlike scrolling, this does not fire the viewport listeners.
        scrollTop = scrollableParent.getScrollTop();
        canvas.getStyle().setLeft(scrollLeft, "px");
        canvas.getStyle().setTop(scrollTop, "px");
    }

    public int getScrollLeft() { return scrollLeft; }
    public int getScrollTop() { return scrollTop; }
    public int getCanvasWidth() { return canvasWidth; }
    public int getCanvasHeight() { return canvasHeight; }

    public CanvasRenderingContext2D getCanvasContext()
    {
        return (CanvasRenderingContext2D)canvas.getContext("2d");
    }

    public static ScrollableCanvas createFor(WindowFrame win, DivElement parentDiv)
    {
        ScrollableCanvas canvas = new ScrollableCanvas(win);
        canvas.attach(parentDiv);
        return canvas;
    }
    
    public Element getEventTarget()
    {
        return canvas;
    }
}
