/*
 * Undoable replacement of a frame's whole layer list: command installs newLayers and fires a
 * frame-content event, and undo restores oldLayers.
 */
package com.seldevel.my2iu.animcompanion.model;

import java.util.List;

public class ChangeLayerSetCommand implements UndoableCommand
{
    public AnimationModel model;
    public AnimationFrame frame;
    public List<AnimationLayer> oldLayers;
    public List<AnimationLayer> newLayers;
    
    @Override
    public void updateImage(AnimationImage oldImage, AnimationImage newImage)
    {
        // Both lists are repointed because either one may be reinstalled later by undo or redo.
        for (AnimationLayer layer: oldLayers)
            layer.replaceImage(oldImage, newImage);
        for (AnimationLayer layer: newLayers)
            layer.replaceImage(oldImage, newImage);
    }

    @Override
    public void command(boolean isInteractive)
    {
        frame.setNewLayerSet(newLayers);
        model.triggerFrameContentChange(frame, isInteractive);
    }

    @Override
    public void undo()
    {
        frame.setNewLayerSet(oldLayers);
        // TODO: Send a change frame event
    }

}
