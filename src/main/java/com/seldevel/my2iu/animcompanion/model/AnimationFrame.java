/*
 * Holds one animation frame as an ordered list of layers plus a display duration that starts at
 * 0.100. Layers are read by index or through a read-only view. Layer-set commands replace the
 * whole list at once through setNewLayerSet. Image swaps rewrite the layers in place. Duplicating
 * makes new layer objects that still refer to the same images.
 */
package com.seldevel.my2iu.animcompanion.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnimationFrame
{
    /**
     * Package-private so that AnimationModel.deleteImages can remove layers from this list
     * directly.
     */
    List<AnimationLayer> layers = new ArrayList<>();
    
    /** Duration for which to show this frame in the animation */
    private double duration = 0.100;
    
    public AnimationLayer getLayer(int i)
    {
        return layers.get(i);
    }

    public int numLayers()
    {
        return layers.size();
    }

    public int getLayerIndex(AnimationLayer layer)
    {
        return layers.indexOf(layer);
    }
    
    public boolean containsLayer(AnimationLayer layer)
    {
        return layers.contains(layer);
    }
    
    public Iterable<AnimationLayer> getLayers()
    {
        return Collections.unmodifiableCollection(layers);
    }

    /**
     * Copies the contents of the given list rather than keeping it, so a command can hold on to
     * its own lists. The argument must not be this frame's own list, because clear would empty it
     * before the copy.
     */
    public void setNewLayerSet(List<AnimationLayer> newLayers)
    {
        layers.clear();
        layers.addAll(newLayers);
    }
    
    public void replaceImage(AnimationImage oldImage, AnimationImage newImage)
    {
        for (AnimationLayer layer: layers)  
            layer.replaceImage(oldImage, newImage);
    }

    public AnimationFrame duplicate()
    {
        AnimationFrame anim = new AnimationFrame();
        for (AnimationLayer layer: layers)
            anim.layers.add(layer.duplicate());
        anim.setDuration(duration);
        return anim;
    }
    
    /**
     * Lets index-based commands skip stale indexes. For example, with 3 layers the indexes 0 to 2
     * pass, while -1 and 3 fail.
     */
    public boolean isLayerIndexOk(int i)
    {
        return i >= 0 && i < layers.size();
    }

    public double getDuration()
    {
        return duration;
    }

    public void setDuration(double duration)
    {
        this.duration = duration;
    }
}
