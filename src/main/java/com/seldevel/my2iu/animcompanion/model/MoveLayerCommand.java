package com.seldevel.my2iu.animcompanion.model;

import java.util.ArrayList;
import java.util.List;

import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class MoveLayerCommand implements UndoableCommand
{
    public AnimationModel model;
    public AnimationFrame frame;
    
    // Parellel arrays describing a drag of multiple layers
    // Indexes of layers that are moved.
    public List<Integer> layersChanged = new ArrayList<>();
    // The matrices showing how the layers were before the move
    public List<CanvasMatrix> beforeMatrices = new ArrayList<>();
    // The matrices showing how the layers are after the move
    public List<CanvasMatrix> afterMatrices = new ArrayList<>();
    

    /**
     * Holds only indexes and matrices, no images, so nothing needs updating.
     */
    @Override
    public void updateImage(AnimationImage oldImage, AnimationImage newImage)
    {
    }

    @Override
    public void command(boolean isInteractive)
    {
        // Layers are looked up by index when run, and indexes no longer in range are skipped.
        // During a drag the same object is re-run, and UndoManager keeps one entry for it.
        for (int i = 0; i < layersChanged.size(); i++)
        {
            int layerIndex = layersChanged.get(i);
            if (frame.isLayerIndexOk(layerIndex))
                frame.getLayer(layerIndex).setAffineTransform(afterMatrices.get(i));
        }
        model.triggerFrameContentChange(frame, isInteractive);
    }

    @Override
    public void undo()
    {
        for (int i = 0; i < layersChanged.size(); i++)
        {
            int layerIndex = layersChanged.get(i);
            if (frame.isLayerIndexOk(layerIndex))
                frame.getLayer(layerIndex).setAffineTransform(beforeMatrices.get(i));
        }
    }

}
