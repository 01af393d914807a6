package com.seldevel.my2iu.animcompanion.model;

import org.solneren.my2iu.gradients.geom.CanvasMatrix;

/**
 * The layers are all draw in Z order. Although they may all potentially
 * contain images.
 */
public class AnimationLayer
{
    private AnimationImage image;
    // The transform matrix to go from the image source to how the image
    // should show up on the canvas.
    private CanvasMatrix affineTransform = new CanvasMatrix();
    private boolean isVisible = true;
    
    /**
     * Combines a translation by (movedx, movedy) with the current transform and stores the result.
     */
    public void move(double movedx, double movedy)
    {
        setAffineTransform(CanvasMatrix.translateMatrix(movedx, movedy).applyTo(getAffineTransform()));
    }
    
    /**
     * Compares by identity, not equals.
     */
    public void replaceImage(AnimationImage oldImage, AnimationImage newImage)
    {
        if (getImage() == oldImage)
            setImage(newImage);
    }

    /**
     * Shallow copy: the copy shares both the image and the transform matrix object with this
     * layer.
     */
    public AnimationLayer duplicate()
    {
        AnimationLayer copy = new AnimationLayer();
        copy.setImage(image);
        copy.setVisible(isVisible());
        copy.setAffineTransform(affineTransform);
        return copy;
    }

    public CanvasMatrix getAffineTransform()
    {
        return affineTransform;
    }

    public void setAffineTransform(CanvasMatrix affineTransform)
    {
        this.affineTransform = affineTransform;
    }

    public boolean isVisible()
    {
        return isVisible;
    }

    public void setVisible(boolean isVisible)
    {
        this.isVisible = isVisible;
    }

    public AnimationImage getImage()
    {
        return image;
    }

    public void setImage(AnimationImage image)
    {
        this.image = image;
    }
}
