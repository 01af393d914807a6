package com.seldevel.my2iu.animcompanion;

import elemental.dom.Document;
import elemental.dom.Node;
import elemental.events.EventRemover;
import elemental.html.Window;

import java.util.ArrayList;
import java.util.List;

import org.solneren.my2iu.gradients.elemental.DomCreator;
import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

/**
 * Base class for HtmlWindows that keeps track of event listeners and child
 * windows to clean up when the window is detached
 */
public class GenericHtmlWindow implements HtmlWindow
{
    protected Window win;
    protected Document doc;
    protected DomCreator dom;
    protected WindowFrame util;

    /**
     * Caches the window, document and a DomCreator taken from util for subclasses.
     */
    public GenericHtmlWindow(WindowFrame util)
    {
        this.win = util.getWindow();
        this.doc = win.getDocument();
        this.dom = new DomCreator(doc);
        this.util = util;
    }

    @Override
    public void detach()
    {
        util.removeEventListeners(mainEventListeners);
        for (HtmlWindow win : childrenToDetach)
            win.detach();
        childrenToDetach.clear();
    }
    
    private List<EventRemover> mainEventListeners = new ArrayList<EventRemover>();
    private List<HtmlWindow> childrenToDetach = new ArrayList<HtmlWindow>();

    /**
     * Adds a new HtmlWindow which will be detached when this window is detached
     */
    public <U extends HtmlWindow> U addChildToDetach(U child)
    {
        childrenToDetach.add(child);
        return child;
    }
    
    public void removeChildToDetach(HtmlWindow child)
    {
        childrenToDetach.remove(child);
    }
    
    /**
     * Add a mouse listener where the mouse listener will automatically be
     * removed when this window is detached
     */
    public void addMouseListenerTo(String name, Node node, MouseEventListener listener)
    {
        addListener(util.addMouseListener(name, node, listener));
    }
    
    /**
     * Listeners passed here are removed when this window is detached.
     */
    protected void addListener(EventRemover remover)
    {
        mainEventListeners.add(remover);
    }

    protected void removeListener(EventRemover remover)
    {
        mainEventListeners.remove(remover);
    }
}
