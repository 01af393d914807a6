/*
 * Undoable change of one frame's duration: command sets newDuration and notifies the listeners,
 * and undo restores oldDuration. It holds no image, so updateImage has nothing to do.
 */
package com.seldevel.my2iu.animcompanion.model;

public class ChangeFrameDurationCommand implements UndoableCommand
{
    public AnimationModel model;
    public AnimationFrame frame;
    public double newDuration;
    public double oldDuration;
    
    @Override
    public void updateImage(AnimationImage oldImage, AnimationImage newImage)
    {
    }

    @Override
    public void command(boolean isInteractive)
    {
        frame.setDuration(newDuration);
        model.triggerFrameDurationChange(frame, isInteractive);
    }

    @Override
    public void undo()
    {
        frame.setDuration(oldDuration);
    }

}
