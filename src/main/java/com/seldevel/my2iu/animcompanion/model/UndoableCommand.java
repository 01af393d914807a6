package com.seldevel.my2iu.animcompanion.model;

/**
 * command may run repeatedly on one object, both during a drag and on redo, so each call must give
 * the same result when repeated.
 */
public interface UndoableCommand
{
    /** When an image changes, all the undo actions need to be updated to point to the new
    * image as well. */
    public void updateImage(AnimationImage oldImage, AnimationImage newImage);
    
    /** The command is being done in the forward direction. */
    public void command(boolean isInteractive);
    
    /** The command is being undone in the backward direction. */
    public void undo();
}
