/*
 * Holds a named animation with a width, a height and an ordered list of frames. Frame-set commands
 * take a copy of the list with getFrameListCopy, edit that copy, and install it with
 * setNewFrameSet. Image replacement is passed down to every frame. Duplicating copies the name,
 * the size and each frame.
 */
package com.seldevel.my2iu.animcompanion.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnimationSequence
{
    private String name;
    
    private int width;
    private int height;
    
    private List<AnimationFrame> frames = new ArrayList<>();

    public AnimationFrame getFrame(int i)
    {
        return frames.get(i);
    }
    
    public int numFrames()
    {
        return frames.size();
    }
    
    public int getFrameIndex(AnimationFrame frame)
    {
        return frames.indexOf(frame);
    }
    
    /**
     * Copies the contents in, so a command's list stays separate from the live list and can be
     * installed again on undo or redo.
     */
    public void setNewFrameSet(List<AnimationFrame> newFrames)
    {
        frames.clear();
        frames.addAll(newFrames);
    }
    
    /**
     * Returns a fresh list, so callers can insert or remove frames without touching the sequence
     * until they call setNewFrameSet.
     */
    public List<AnimationFrame> getFrameListCopy()
    {
        return new ArrayList<>(frames);
    }
    
    public Iterable<AnimationFrame> getFrames()
    {
        return Collections.unmodifiableCollection(frames);
    }
    
    public void replaceImage(AnimationImage oldImage, AnimationImage newImage)
    {
        for (AnimationFrame frame: frames)
        {
            frame.replaceImage(oldImage, newImage);
        }
    }

    /**
     * Each frame is duplicated, so the new layer objects can be moved independently of the
     * originals while still sharing their images.
     */
    public AnimationSequence duplicate()
    {
        AnimationSequence copy = new AnimationSequence();
        copy.setName(name);
        copy.setWidth(width);
        copy.setHeight(height);
        for (AnimationFrame frame: getFrames())
        {
            copy.frames.add(frame.duplicate());
        }
        return copy;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }
    
    
}
