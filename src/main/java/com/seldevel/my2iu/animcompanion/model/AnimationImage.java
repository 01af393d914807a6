package com.seldevel.my2iu.animcompanion.model;

import java.util.Arrays;

public class AnimationImage
{
    // Name of the layer, if any, that this image came from
    public String layerString = "";
    public int layerIndex;
    // Source that this image belongs to
    public AnimationImageSource source;
    // If true, then the image came from a file, but that file isn't
    // loaded anymore, so this image is just being kept as
    // a fallback for rendering, but we won't be able to modify this
    // image at all.
    public transient boolean isUnsynced = false;
    
    public int x, y, width, height;
    public int[] data;
    
    /**
     * True if the placement, the layer origin or any pixel differs. source and isUnsynced are not
     * compared.
     */
    public boolean isChangedFrom(AnimationImage other)
    {
        if (height != other.height) return true;
        if (layerIndex != other.layerIndex) return true;
        if (!layerString.equals(other.layerString)) return true;
        if (width != other.width) return true;
        if (x != other.x) return true;
        if (y != other.y) return true;
        if (!Arrays.equals(data, other.data)) return true;
        return false;
    }
    
    /**
     * The pixels are copied deeply, so data must not be null. The copy shares the source but is
     * not added to that source's image list.
     */
    public AnimationImage duplicate()
    {
        AnimationImage copy = new AnimationImage();
        copy.x = x;
        copy.y = y;
        copy.width = width;
        copy.height = height;
        copy.data = new int[data.length];
        System.arraycopy(data, 0, copy.data, 0, data.length);
        copy.source = source;
        copy.layerString = layerString;
        copy.layerIndex = layerIndex;
        copy.isUnsynced = isUnsynced;
        return copy;
    }
}
