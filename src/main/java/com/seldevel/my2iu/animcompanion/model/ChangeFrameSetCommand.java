/*
 * Undoable replacement of a sequence's whole frame list: command installs newFrames and fires a
 * frame-set event, and undo installs oldFrames.
 */
package com.seldevel.my2iu.animcompanion.model;

import java.util.List;

public class ChangeFrameSetCommand implements UndoableCommand
{
    public AnimationModel model;
    public AnimationSequence anim;
    public List<AnimationFrame> oldFrames;
    public List<AnimationFrame> newFrames;
    /**
     * addFrameCommand stores the insertion index here.
     */
    public int significantFrame;
    
    @Override
    public void updateImage(AnimationImage oldImage, AnimationImage newImage)
    {
        // Both lists are updated because either one may be installed again later by undo or redo,
        // and it must then show the new image.
        for (AnimationFrame frame: oldFrames)
            frame.replaceImage(oldImage, newImage);
        for (AnimationFrame frame: newFrames)
            frame.replaceImage(oldImage, newImage);
    }

    @Override
    public void command(boolean isInteractive)
    {
        anim.setNewFrameSet(newFrames);
        model.triggerAnimationFrameSetChange(anim, isInteractive);
    }

    @Override
    public void undo()
    {
        anim.setNewFrameSet(oldFrames);
        // TODO: Send a change animation event
    }
    
    /**
     * Returns a change frame set command for an add frame command.
     */
    public static ChangeFrameSetCommand addFrameCommand(AnimationModel model, AnimationSequence anim, int significantFrame, AnimationFrame newFrame)
    {
        // Takes two separate copies so the old list stays unchanged when the new list gets the
        // insert. For example, with frames [A,B] and significantFrame 1, newFrames becomes
        // [A,X,B]. Any index outside 0 to numFrames makes List.add throw.
        ChangeFrameSetCommand command = new ChangeFrameSetCommand();
        command.model = model;
        command.anim = anim;
        command.oldFrames = anim.getFrameListCopy();
        command.newFrames = anim.getFrameListCopy();
        command.newFrames.add(significantFrame, newFrame);
        command.significantFrame = significantFrame;
        return command;
    }
}
