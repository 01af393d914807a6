/*
 * Listener base with empty callbacks, so subclasses override only the events they need;
 * AnimationModel's trigger methods invoke them.
 */
package com.seldevel.my2iu.animcompanion.model;

public class AnimationModelListener
{
    public void frameContentChanged(AnimationFrame frame, boolean isInteractive)
    {
    }

    public void animFrameSetChanged(AnimationSequence anim, boolean isInteractive)
    {
    }
    
    public void frameDurationChanged(AnimationFrame frame, boolean isInteractive)
    {
    }
}
