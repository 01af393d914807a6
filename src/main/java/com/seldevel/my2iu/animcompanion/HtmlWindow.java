package com.seldevel.my2iu.animcompanion;

/**
 * Common contract so panes and full windows can all be detached the same way.
 */
public interface HtmlWindow
{
    /**
     * When the window is going to be hidden
     */
    void detach();
}
