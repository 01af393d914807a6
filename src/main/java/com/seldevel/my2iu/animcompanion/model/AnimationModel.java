package com.seldevel.my2iu.animcompanion.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the bulk element of an animation, made up of all the various
 * images, layers, animations, etc.
 */
public class AnimationModel
{
    public List<AnimationSequence> animations = new ArrayList<>();
    public List<AnimationImageSource> imageSources = new ArrayList<>();

    List<AnimationModelListener> listeners = new ArrayList<>();
    
    public int numImageSources()
    {
        return imageSources.size();
    }
    
    public List<AnimationImageSource> getImageSources()
    {
        return Collections.unmodifiableList(imageSources);
    }
    
    /**
     * Builds a fresh snapshot in source order, so later changes to the sources don't appear in it.
     */
    public List<AnimationImage> getAllImages()
    {
        List<AnimationImage> images = new ArrayList<>();
        for (AnimationImageSource imageSrc: imageSources)
        {
            images.addAll(imageSrc.getImages());
        }
        return Collections.unmodifiableList(images);
    }

    public int numAnimations()
    {
        return animations.size();
    }

    public AnimationSequence getAnimation(int i)
    {
        return animations.get(i);
    }
    
    public Iterable<AnimationSequence> getAnimations()
    {
        return Collections.unmodifiableList(animations);
    }
    
    public boolean isEmpty()
    {
        return numAnimations() == 0 && numImageSources() == 0;
    }

    /**
     * Layers showing any of the images are removed from every frame, then the images are dropped
     * from their sources. Layers are collected first because removing while iterating frame.layers
     * would throw ConcurrentModificationException.
     */
    public void deleteImages(Collection<AnimationImage> images)
    {
        for (AnimationSequence anim: animations)
        {
            for (AnimationFrame frame: anim.getFrames())
            {
                List<AnimationLayer> layersToDelete = new ArrayList<>();
                for (AnimationLayer layer: frame.layers)
                {
                    if (images.contains(layer.getImage())) layersToDelete.add(layer);
                }
                frame.layers.removeAll(layersToDelete);
            }
        }
        for (AnimationImage img : images)
        {
            img.source.removeImage(img);
        }
    }

    public void deleteImageSource(AnimationImageSource source)
    {
        // The copy is required: deleteImages removes from this source's list, which backs the view
        // returned by getImages and would otherwise change mid-iteration.
        List<AnimationImage> images = new ArrayList<>(source.getImages());
        deleteImages(images);
        imageSources.remove(source);
    }
    
    /**
     * Moves each file-linked image into a non-file source named after the file's base name,
     * reusing one with that name or creating it. Images already in non-file sources are skipped.
     * Layers keep pointing at the same image objects.
     */
    public void unlinkImages(Collection<AnimationImage> images)
    {
        for (AnimationImage img : images)
        {
            if (!img.source.isFromFile()) continue;
            // Go find a source for the image based on its name
            String newName = new File(img.source.getFileName()).getName();
            img.source.removeImage(img);
            AnimationImageSource newSrc = null;
            for (AnimationImageSource src : getImageSources())
            {
                // Only non-file sources match, so a file-linked source carrying the same name is
                // never chosen.
                if (newName.equals(src.getFileName()) && !src.isFromFile())
                {
                    newSrc = src;
                    break;
                }
            }
            if (newSrc == null)
            {
                // TODO: Consider the case of linking over an existing filename
                newSrc = new AnimationImageSource(newName, false);
                imageSources.add(newSrc);
            }
            // Move the image over to its new source
            img.isUnsynced = true;
            img.source = newSrc;
            newSrc.addImage(img);
        }
    }
    
    /**
     * Takes the animation sequences and image sources from the other model and merges
     * it into this model. Returns the list of duplicated images that were added.
     */
    public List<AnimationImage> mergeInModel(AnimationModel otherModel)
    {
        // Sequences are duplicated while still pointing at otherModel's images; the loop below
        // redirects them to the duplicated images.
        List<AnimationImage> mergedImages = new ArrayList<>();
        // Add all the animations
        for (AnimationSequence anim : otherModel.getAnimations())
        {
            animations.add(anim.duplicate());
        }
        
        // Add all the images (along with pointing the animations at the duplicated images)
        for (AnimationImageSource src : otherModel.getImageSources())
        {
            // Uses one map per source. Each original image is replaced by its copy across every
            // animation in this model.
            Map<AnimationImage, AnimationImage> imgMap = new HashMap<>();
            AnimationImageSource dupSrc = src.duplicate(imgMap);
            imageSources.add(dupSrc);
            for (Map.Entry<AnimationImage, AnimationImage> m : imgMap.entrySet())
            {
                replaceImageInAnimations(m.getKey(), m.getValue());
                mergedImages.add(m.getValue());
            }
        }
        return mergedImages;
    }
    
    /**Replaces old image with new image everywhere in the model. Note
     * that you probably also want to update the image cache. 
     */
    public void replaceImage(AnimationImageSource imgSrc, AnimationImage oldImage, AnimationImage newImage)
    {
        // oldImage must be in imgSrc's list; otherwise indexOf gives -1 and set throws
        // IndexOutOfBoundsException. newImage.source is not changed here.
        imgSrc.images.set(imgSrc.images.indexOf(oldImage), newImage);
        replaceImageInAnimations(oldImage, newImage);
    }
    
    public void replaceImageInAnimations(AnimationImage oldImage, AnimationImage newImage)
    {
        for (AnimationSequence anim: animations)
        {
            anim.replaceImage(oldImage, newImage);
        }
    }
    

    public void addModelListener(AnimationModelListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeModelListener(AnimationModelListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Listeners run in registration order. Adding or removing a listener inside a callback would
     * throw ConcurrentModificationException.
     */
    public void triggerFrameContentChange(AnimationFrame frame, boolean isInteractive)
    {
        for (AnimationModelListener listener: listeners)
        {
            listener.frameContentChanged(frame, isInteractive);
        }
    }

    public void triggerAnimationFrameSetChange(AnimationSequence anim, boolean isInteractive)
    {
        for (AnimationModelListener listener: listeners)
        {
            listener.animFrameSetChanged(anim, isInteractive);
        }
    }

    public void triggerFrameDurationChange(AnimationFrame frame, boolean isInteractive)
    {
        for (AnimationModelListener listener: listeners)
        {
            listener.frameDurationChanged(frame, isInteractive);
        }
    }
}
