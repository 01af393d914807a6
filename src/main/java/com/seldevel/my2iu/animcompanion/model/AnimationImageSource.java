/*
 * Groups the images that came from one origin under a file name, with a flag that says whether
 * that name is still a linked file. Adding an image sets its back-pointer to this source.
 * Duplicating copies each image and records old-to-new pairs, so the caller can repoint its
 * layers. relinkImages and unlinkImages switch the file link on and off.
 */
package com.seldevel.my2iu.animcompanion.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of a set of images that came from a particular source. This image
 * source may also be linked to a file.
 */
public class AnimationImageSource
{
    String fileName;
    boolean isFromFile;
    /**
     * This list owns the images; AnimationModel.replaceImage edits it directly.
     */
    List<AnimationImage> images = new ArrayList<>();
    
    public AnimationImageSource(String fileName, boolean isFromFile)
    {
        this.fileName = fileName;
        this.isFromFile = isFromFile;
    }
    
    /**
     * This only adds the image and sets its back-pointer. A caller moving an image from another
     * source must first remove it there, as AnimationModel.unlinkImages does.
     */
    public void addImage(AnimationImage image)
    {
        images.add(image);
        image.source = this;
    }

    public void addAllImages(Iterable<AnimationImage> newImages)
    {
        for (AnimationImage img : newImages)
        {
            images.add(img);
            img.source = this;
        }
    }

    public void removeImage(AnimationImage image)
    {
        images.remove(image);
    }

    public List<AnimationImage> getImages()
    {
        return Collections.unmodifiableList(images);
    }

    public boolean isFromFile()
    {
        return isFromFile;
    }

    public String getFileName()
    {
        return fileName;
    }

    /**
     * Fills map with each original image paired with its copy, which mergeInModel then uses to
     * repoint the duplicated layers.
     */
    public AnimationImageSource duplicate(Map<AnimationImage, AnimationImage> map)
    {
        AnimationImageSource duplicated = new AnimationImageSource(fileName, isFromFile);
        for(AnimationImage img : images)
        {
            AnimationImage newImg = img.duplicate();
            map.put(img, newImg);
            duplicated.addImage(newImg);
        }
        return duplicated;
    }
    
    public void relinkImages(String newFileName)
    {
        this.fileName = newFileName;
        isFromFile = true;
    }

    /**
     * Does nothing if the source is already unlinked. Otherwise it strips the directory, so
     * "dir/walk.png" becomes "walk.png", and marks every image as unsynced.
     */
    public void unlinkImages()
    {
        if (!isFromFile) return;
        // Keep only the name without the path
        fileName = new File(fileName).getName();
        isFromFile = false;
        for (AnimationImage img : images)
            img.isUnsynced = true;
    }
}
