package com.seldevel.my2iu.animcompanion;

import org.solneren.my2iu.gradients.elemental.WindowFrame;

/**
 * Superclass for items that take over the entire screen
 */
public abstract class GenericHtmlFullWindow extends GenericHtmlWindow implements HtmlFullWindow
{
    /**
     * Only forwards util; subclasses supply the HtmlFullWindow methods.
     */
    public GenericHtmlFullWindow(WindowFrame util)
    {
        super(util);
    }

}
