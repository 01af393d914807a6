/*
 * Inserts the heading template at the top of a parent element and fills it from an HtmlFullWindow.
 * The title field shows the window's title, the breadcrumb area lists its chain of back windows,
 * and a back link runs a callback only when a back window exists. update can be called again to
 * refresh the title and breadcrumbs, and setEditableTitle turns the read-only title into an input
 * that reports changes. Listeners go through the base class, so detach removes them.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.Element;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.MouseEvent;
import elemental.html.InputElement;

import org.solneren.my2iu.gradients.elemental.DomCreator;
import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

/**
 * Class to manage the headings/breadcrumb area at the top of most
 * screens
 */
public class HeadingsPane extends GenericHtmlWindow
{
    Element parent;
    Element headingsElement;
    HtmlFullWindow fullWindow;
    Runnable backActionCallback;
    
    public HeadingsPane(WindowFrame util, Element domParent, HtmlFullWindow win, Runnable backActionCallback)
    {
        super(util);
        this.dom = new DomCreator(doc);
        fullWindow = win;
        this.backActionCallback = backActionCallback;
    }
    
    /**
     * Recurses to the oldest back window first so crumbs read from root to leaf, each followed by
     * " > "; e.g. the chain Home then Edit gives "Home > Edit > ".
     */
    private void appendBreadcrumb(Element parent, HtmlFullWindow win)
    {
        if (win == null) return;
        appendBreadcrumb(parent, win.getBackWindow());
        parent.appendChild(dom.text(win.getTitle()));
        parent.appendChild(dom.text(" > "));
    }
    
    public void attach(Element parent)
    {
        this.parent = parent;
        if (parent == null)
            throw new NullPointerException("Adding headings pane to null");
        // Inserted before the parent's first child so the headings sit above any existing content.
        headingsElement = (Element) util.insertInnerHtml(
                parent,
                UiResources.uiHtml.getWindowHeadingHtml().getText(), 
                parent.getFirstChild());

        // Add a listener to handle a back button if appropriate
        if (fullWindow == null || fullWindow.getBackWindow() == null)
        {
            // With no back window, the back cell is removed from the table rather than hidden.
            Element backCell = headingsElement.querySelector("td.headingBack");
            backCell.getParentElement().removeChild(backCell);
        }
        else
        {
            addMouseListenerTo("click", headingsElement.querySelector("td.headingBack a"), new MouseEventListener()
            {
                @Override
                public void handleEvent(MouseEvent event)
                {
                    event.preventDefault();
                    if (backActionCallback != null)
                        backActionCallback.run();
                    
                }
            }
            );
        }
        headingsElement.querySelector(".headingBreadcrumbs").setInnerHTML("");
        update();
    }
    
    public void detach()
    {
        super.detach();
    }
    
    public void update()
    {
        if (fullWindow != null)
            ((InputElement)headingsElement.querySelector(".headingTitle"))
               .setValue(fullWindow.getTitle());
        Element breadcrumbs = headingsElement.querySelector(".headingBreadcrumbs");
        breadcrumbs.setInnerHTML("");
        // Starts from the back window, so the current window's own title appears only in the title
        // field, not among the crumbs.
        appendBreadcrumb(breadcrumbs, fullWindow != null ? fullWindow.getBackWindow() : null);
    }
    
    /**
     * Allows the title to be edited (without this, the title field is just
     * a read-only heading at the top of the page)
     */
    public void setEditableTitle(final Util.Consumer<String> titleChangeListener)
    {
        final InputElement titleElement = (InputElement)headingsElement.querySelector(".headingTitle");
        titleElement.setReadOnly(false);
        titleElement.getStyle().setBackgroundColor("transparent");
        titleElement.getStyle().setProperty("border", "1px solid lightgrey");
        titleElement.getStyle().setProperty("border-radius", "2px");
        // Reports the new text on the change event, which fires when the edit is committed, not on
        // every keystroke.
        addListener(util.addEventListener("change", titleElement, new EventListener()
        {
            @Override
            public void handleEvent(Event evt)
            {
                titleChangeListener.accept(titleElement.getValue());
            }
        }));
    }
    
    public static HeadingsPane createFor(WindowFrame util, Element parent, HtmlFullWindow win, Runnable backActionCallback)
    {
        HeadingsPane headingsPane = new HeadingsPane(util, parent, win, backActionCallback);
        headingsPane.attach(parent);
        return headingsPane;
    }
}
