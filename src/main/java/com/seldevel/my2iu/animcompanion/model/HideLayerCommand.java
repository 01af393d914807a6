/*
 * Undoable visibility change for one layer, which is kept by index rather than by reference:
 * command sets isVisible, and undo restores oldIsVisible.
 */
package com.seldevel.my2iu.animcompanion.model;

public class HideLayerCommand implements UndoableCommand
{
    public AnimationModel model;
    public AnimationFrame frame;
    public int layerIndex;
    public boolean isVisible;
    public boolean oldIsVisible;
    
    @Override
    public void updateImage(AnimationImage oldImage, AnimationImage newImage)
    {
        // Every step checks the index first, so an index that is out of range for the frame's
        // current layers is skipped instead of throwing.
        if (frame.isLayerIndexOk(layerIndex))
            frame.getLayer(layerIndex).replaceImage(oldImage, newImage);
    }

    @Override
    public void command(boolean isInteractive)
    {
        if (frame.isLayerIndexOk(layerIndex))
            frame.getLayer(layerIndex).setVisible(this.isVisible);
        // Not dragging interactively if we're hiding something
        model.triggerFrameContentChange(frame, false);
    }

    @Override
    public void undo()
    {
        if (frame.isLayerIndexOk(layerIndex))
            frame.getLayer(layerIndex).setVisible(oldIsVisible);
        // TODO: Send a change frame event
    }
}
