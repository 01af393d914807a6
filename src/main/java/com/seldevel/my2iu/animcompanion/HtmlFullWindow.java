package com.seldevel.my2iu.animcompanion;

/**
 * Subclasses of this class to manage all the UIs on the screen
 */
public interface HtmlFullWindow extends HtmlWindow
{
    // Called to start a new UI
    public void start();
    // Called when the UI will be replaced by another UI
    public void detach();
    // Called when the UI is redrawn
    public void update();
    
    // For display in the headings
    public String getTitle();
    
    // Should the back action button be active, and if so, what window is being used
    public HtmlFullWindow getBackWindow();
}
