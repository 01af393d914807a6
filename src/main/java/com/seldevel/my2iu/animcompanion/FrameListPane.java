/*
 * Builds the frame strip of an animation editor. It injects the frame-list markup into a parent
 * element and wires the new, duplicate, remove and move-left/right buttons to build
 * ChangeFrameSetCommand objects that go through the UndoManager. Drawing of the thumbnails is
 * handed to the nested NakedFrameList. The current frame index is not stored here: it is read and
 * written through a FrameIndexAccessor, so the caller owns the selection, and a model listener
 * clamps it into range after each frame-set change. attach (run by createFor) must come before
 * updateFrames or detach, which use the list and listener it creates.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationModelListener;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.ChangeFrameDurationCommand;
import com.seldevel.my2iu.animcompanion.model.ChangeFrameSetCommand;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.model.UndoableCommand;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.Element;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.EventRemover;
import elemental.events.MouseEvent;
import elemental.html.DivElement;
import elemental.html.InputElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solneren.my2iu.gradients.elemental.DoubleFormatter;
import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

/**
 * Class to manage the on-screen animation frame list
 */
public class FrameListPane  extends GenericHtmlWindow
{
    Element parent;
    UndoManager undo;
    ImagesForUi imagesUi;
    AnimationModel model;
    AnimationModelListener modelListener;
    AnimationSequence anim;
    NakedFrameList nakedList;
    /**
     * Called with a frame's current index when its thumbnail is clicked; passed through unchanged
     * to NakedFrameList.
     */
    Util.Consumer<Integer> changeFrameListener;
    LayerSelection layerSelection;
    /**
     * Shared selection; every handler reads and writes the current frame only through this
     * accessor.
     */
    FrameIndexAccessor frameIndex;
    /**
     * Indices shaded in the thumbnail strip; replaced as a whole by setOnionSkinnedFrames and read
     * on each updateFrames.
     */
    List<Integer> onionSkinnedFrames = new ArrayList<Integer>();
    
    /**
     * Indirection to wherever the current frame index lives, so this pane can move the selection
     * without holding it.
     */
    interface FrameIndexAccessor
    {
        int get();
        void set(int currentFrameIndex);
    }

    public FrameListPane(WindowFrame util, ImagesForUi imagesUi, UndoManager undo, FrameIndexAccessor frameIndex, AnimationModel model, AnimationSequence anim, LayerSelection layerSelection, Util.Consumer<Integer> changeFrameListener)
    {
        super(util);
        this.undo = undo;
        this.model = model;
        this.imagesUi = imagesUi;
        this.anim = anim;
        this.changeFrameListener = changeFrameListener;
        this.layerSelection = layerSelection;
        this.frameIndex = frameIndex;
    }

    public void attach(Element parent)
    {
        this.parent = parent;
        // The buttons below come from this markup, but they are looked up through doc, so each
        // lookup returns the first element with that id anywhere in the page.
        util.appendInnerHtml(parent, UiResources.uiHtml.getFrameListHtml().getText());
        nakedList = NakedFrameList.createFor(util, imagesUi, undo, model, anim, parent.querySelector("#frameList"), changeFrameListener);
        // The inbetween and onion-skin buttons start hidden and are shown only when
        // addInbetweenListener or addOnionSkinListener supplies a handler.
        doc.querySelector("#inbetweenFrame").getStyle().setDisplay("none");
        doc.querySelector("#onionskin").getStyle().setDisplay("none");
        addMouseListenerTo("click", doc.querySelector("#newFrame"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                event.preventDefault();
                
                // Inserts an empty frame right after the current one; e.g. with frame 2 selected,
                // the new frame lands at index 3 and becomes the selection.
                AnimationFrame frame = new AnimationFrame();
                ChangeFrameSetCommand command = ChangeFrameSetCommand.addFrameCommand(
                        model, anim, frameIndex.get() + 1, frame);
                // The selection moves before the command is handed to the undo manager, so code
                // reacting to the change already sees the new frame as current.
                frameIndex.set(frameIndex.get() + 1);
                undo.doCommand(command, false);
            }
        }
        );
        addMouseListenerTo("click", doc.querySelector("#duplicateFrame"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                event.preventDefault();
                
                // Same as a new frame, but copies the current frame, so the index must point at an
                // existing frame here.
                AnimationFrame frame = anim.getFrame(frameIndex.get()).duplicate();
                ChangeFrameSetCommand command = ChangeFrameSetCommand.addFrameCommand(
                        model, anim, frameIndex.get() + 1, frame);
                frameIndex.set(frameIndex.get() + 1);
                undo.doCommand(command, false);
            }
        }
        );
        addMouseListenerTo("click", doc.querySelector("#removeFrame"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                event.preventDefault();
                ChangeFrameSetCommand command = new ChangeFrameSetCommand();
                command.model = model;
                command.anim = anim;
                // Old and new lists are separate copies; the int index makes this
                // List.remove(int), removing by position rather than by object.
                command.oldFrames = anim.getFrameListCopy();
                command.newFrames = anim.getFrameListCopy();
                command.newFrames.remove(frameIndex.get());
                // A sequence is never left empty: removing its only frame replaces it with a blank
                // one.
                if (command.newFrames.isEmpty()) 
                    command.newFrames.add(new AnimationFrame());
                command.significantFrame = frameIndex.get();
                // numFrames still reports the count before the command runs; e.g. removing frame 4
                // of 5 leaves the index at 4 here, and the model listener clamps it to 3 when the
                // frame-set change is reported.
                if (frameIndex.get() >= anim.numFrames()) frameIndex.set(anim.numFrames() - 1);
                undo.doCommand(command, false);
            }
        }
        );
        addMouseListenerTo("click", doc.querySelector("#leftFrame"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                event.preventDefault();
                // Frame 0 cannot move left, and nothing is recorded.
                if (frameIndex.get() <= 0) return;
                ChangeFrameSetCommand command = new ChangeFrameSetCommand();
                command.model = model;
                command.anim = anim;
                command.oldFrames = anim.getFrameListCopy();
                command.newFrames = anim.getFrameListCopy();
                // Removing and reinserting one slot earlier swaps the frame with its left
                // neighbour: [A,B,C] with index 2 becomes [A,C,B], and the selection follows to 1.
                AnimationFrame frame = command.newFrames.remove(frameIndex.get());
                command.newFrames.add(frameIndex.get() - 1, frame);
                command.significantFrame = frameIndex.get() - 1;
                frameIndex.set(frameIndex.get() - 1);
                undo.doCommand(command, false);
            }
        }
        );
        addMouseListenerTo("click", doc.querySelector("#rightFrame"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                event.preventDefault();
                // The last frame cannot move right. Otherwise this mirrors the left move: [A,B,C]
                // with index 0 becomes [B,A,C], with the selection at 1.
                if (frameIndex.get() >= anim.numFrames() - 1) return;
                ChangeFrameSetCommand command = new ChangeFrameSetCommand();
                command.model = model;
                command.anim = anim;
                command.oldFrames = anim.getFrameListCopy();
                command.newFrames = anim.getFrameListCopy();
                AnimationFrame frame = command.newFrames.remove(frameIndex.get());
                command.newFrames.add(frameIndex.get() + 1, frame);
                command.significantFrame = frameIndex.get() + 1;
                frameIndex.set(frameIndex.get() + 1);
                undo.doCommand(command, false);
            }
        }
        );

        // Runs on every frame-set change, including ones from undo, and clamps the shared index to
        // 0..numFrames-1. The lower bound is applied first, so with zero frames the index ends at
        // -1.
        modelListener = new AnimationModelListener()
        {
            @Override
            public void animFrameSetChanged(AnimationSequence anim, boolean isInteractive)
            {
                // Keep selection in frame list
                if (frameIndex.get() < 0) frameIndex.set(0);
                if (frameIndex.get() >= anim.numFrames()) frameIndex.set(anim.numFrames() - 1);
            }
        };
        model.addModelListener(modelListener);
    }
    
    /**
     * Shows the inbetween button and binds action to its click. Each call adds one more click
     * listener, and all of them are removed on detach through the base class.
     */
    public void addInbetweenListener(Runnable action)
    {
        doc.querySelector("#inbetweenFrame").getStyle().setDisplay("inline");
        addMouseListenerTo("click", doc.querySelector("#inbetweenFrame"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                event.preventDefault();
                action.run();
            }
        }
        );
    }
    
    /**
     * Shows the onion-skin button and binds its click in the same way as the inbetween button.
     */
    public void addOnionSkinListener(Runnable onionSkinListener)
    {
        doc.querySelector("#onionskin").getStyle().setDisplay("inline");
        addMouseListenerTo("click", doc.querySelector("#onionskin"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                event.preventDefault();
                onionSkinListener.run();
            }
        }
        );
    }
    
    /**
     * Copies the entries so later changes to the caller's list don't alter the shading; the new
     * set takes effect on the next updateFrames.
     */
    public void setOnionSkinnedFrames(List<Integer> list)
    {
        onionSkinnedFrames.clear();
        onionSkinnedFrames.addAll(list);
    }
    
    /**
     * Repaints the strip from the current index and onion-skin set. None of the buttons above
     * redraw it, so callers must call this after changes.
     */
    public void updateFrames()
    {
        nakedList.updateFrames(frameIndex.get(), onionSkinnedFrames);
    }
    
    /**
     * Removes the button listeners through super, the index-clamping model listener, and then the
     * nested list's own listeners and fields.
     */
    public void detach()
    {
        super.detach();
        model.removeModelListener(modelListener);
        modelListener = null;
        nakedList.detach();
    }
    
    /**
     * Draws one thumbnail, duration field and click target per frame into parent, with no buttons
     * of its own. Its per-frame listeners live in frameListListeners and are replaced on every
     * rebuild, separately from the base class's list.
     */
    static class NakedFrameList extends GenericHtmlWindow
    {
        Element parent;
        UndoManager undo;
        AnimationModel model;
        AnimationModelListener modelListener;
        AnimationSequence anim;
        List<EventRemover> frameListListeners = new ArrayList<EventRemover>();
        Util.Consumer<Integer> changeFrameListener;
        ImagesForUi imagesUi;
        /**
         * Durations are held in seconds but shown in milliseconds through this formatter.
         */
        DoubleFormatter threeDecimals;
        /**
         * Rebuilt along with the thumbnails; lets the model listener find the field that shows a
         * given frame.
         */
        Map<AnimationFrame, InputElement> frameDurationInputs = new HashMap<AnimationFrame, InputElement>();
        
        public NakedFrameList(WindowFrame util, ImagesForUi imagesUi, UndoManager undo, AnimationModel model, AnimationSequence anim, Util.Consumer<Integer> changeFrameListener)
        {
            super(util);
            this.undo = undo;
            this.model = model;
            this.anim = anim;
            this.imagesUi = imagesUi;
            this.changeFrameListener = changeFrameListener;
            threeDecimals = util.createThreeDecimalFormatter();
        }
        
        public void attach(Element parent)
        {
            this.parent = parent;
            // Frame-set changes are ignored here; redrawing is left to updateFrames.
            modelListener = new AnimationModelListener()
            {
                @Override
                public void animFrameSetChanged(AnimationSequence anim, boolean isInteractive)
                {
                }
                
                @Override
                public void frameDurationChanged(AnimationFrame frame, boolean isInteractive)
                {
                    // Update if we update the duration from some other source
                    if (isInteractive) return; // The source will have updated the elements already
                    // Frames with no field, because they are not drawn yet or the map was cleared
                    // by detach, are skipped. The stored seconds are multiplied by 1000 for
                    // display, e.g. 0.25 s is shown as 250.
                    InputElement durationInput = frameDurationInputs.get(frame);
                    if (durationInput != null)
                    {
                        durationInput.setValue(threeDecimals.format(frame.getDuration() * 1000));
                    }
                }
            };
            model.addModelListener(modelListener);
        }
        
        public void detach()
        {
            super.detach();
            util.removeEventListeners(frameListListeners);
            model.removeModelListener(modelListener);
            modelListener = null;
            frameDurationInputs.clear();
        }
        
        /**
         * Turns the field's millisecond text into seconds and records it; isMinor is true for each
         * input event and false on blur. Text that fails to parse, such as an empty field, counts
         * as 0, and negatives are raised to 0; e.g. "250" gives 0.25 s, while "-5" and "abc" both
         * give 0.
         */
        private void readFrameDurationChange(AnimationFrame frame, InputElement durationInput, boolean isMinor)
        {
            double d = 0;
            try
            {
                d = Double.parseDouble(durationInput.getValue()) / 1000.0;
            }
            catch (NumberFormatException e)
            {
            }
            if (d < 0) d = 0;
            
            UndoableCommand lastCommand = undo.peekLastCommand();
            ChangeFrameDurationCommand command = null;
            // If the last command was a frame duration change that also modified
            // the frame we're about to edit, then we just change that last command
            // rather than adding a new one
            if (lastCommand != null && lastCommand instanceof ChangeFrameDurationCommand)
            {
                if (((ChangeFrameDurationCommand)lastCommand).model == model && 
                        ((ChangeFrameDurationCommand)lastCommand).frame == frame)
                {
                    // A reused command keeps its original oldDuration, so one undo returns to the
                    // value from before the whole run of edits.
                    command = (ChangeFrameDurationCommand)lastCommand;
                    command.newDuration = d;
                }
            }
            if (command == null)
            {
                // Ignore changes that don't, in effect, change anything (we'd only do this
                // when triggered from a blur event rather than an input one; otherwise we'd
                // be resetting every possible frame duration every time frames are read from
                // the UI)
                command = new ChangeFrameDurationCommand();
                command.model = model;
                command.frame = frame;
                command.newDuration = d;
                command.oldDuration = frame.getDuration();
                // A blur that leaves the value unchanged records nothing and rewrites the field in
                // formatted form. Minor input events are still recorded even when equal.
                if (command.newDuration == command.oldDuration && !isMinor)
                {
                    if (durationInput != null) durationInput.setValue(threeDecimals.format(frame.getDuration() * 1000));
                    return;
                }
            }
            // Runs either the new command or the reused one, passing isMinor through to the undo
            // manager.
            undo.doCommand(command, isMinor);
        }
        
        /**
         * Rebuilds the strip from scratch: it clears the markup, the old listeners and the field
         * map, then for each frame clones the thumbnail template, shades it, sets its image and
         * duration, and wires fresh listeners.
         */
        public void updateFrames(int frameIndex, List<Integer> onionSkinnedFrames)
        {
            Element frameListHtml = parent;
            frameListHtml.setInnerHTML("");
            util.removeEventListeners(frameListListeners);
            // Scratch container: the template is parsed into it on each pass and its first div is
            // moved into the list, so it can be reused.
            DivElement t = dom.div();
            frameDurationInputs.clear();
            for (int n = 0; n < anim.numFrames(); n++)
            {
                final AnimationFrame frame = anim.getFrame(n);
                t.setInnerHTML(UiResources.uiHtml.getAnimationFrameThumbnailHtml().getText());
                Element frameThumbnail = t.querySelector("div");
                // Shading: current frame grey, current and onion-skinned darkgrey, onion-skinned
                // only lightgrey; other frames keep the template's background.
                if (n == frameIndex)
                {
                    if (!onionSkinnedFrames.contains(n))
                        frameThumbnail.getStyle().setBackgroundColor("grey");
                    else 
                        frameThumbnail.getStyle().setBackgroundColor("darkgrey");
                }
                else if (onionSkinnedFrames.contains(n))
                {
                    frameThumbnail.getStyle().setBackgroundColor("lightgrey");
                }
                // Appended before measuring, because an element outside the document reports a
                // clientWidth of 0, and that width sizes the thumbnail image.
                frameListHtml.appendChild(frameThumbnail);
                int directImageWidth = frameThumbnail.getClientWidth();
                String boundingBoxedImageUrl = imagesUi
                        .createThumbnailImageString(anim, frame, directImageWidth);
                frameThumbnail.querySelector("img").setAttribute("src", boundingBoxedImageUrl);
                final InputElement durationInput = (InputElement)frameThumbnail.querySelector("input");
                durationInput.setValue(threeDecimals.format(frame.getDuration() * 1000));
                frameDurationInputs.put(frame, durationInput);
                // Each keystroke records a minor change and blur records a final one; both
                // listeners capture this frame and its field.
                frameListListeners.add(util.addEventListener("input", durationInput, new EventListener()
                {
                    @Override
                    public void handleEvent(Event evt)
                    {
                        readFrameDurationChange(frame, durationInput, true);
                    }
                }));
                frameListListeners.add(util.addEventListener("blur", durationInput, new EventListener()
                {
                    @Override
                    public void handleEvent(Event evt)
                    {
                        readFrameDurationChange(frame, durationInput, false);
                    }
                }));
                Element fthumb = frameThumbnail.querySelector("div");
                frameListListeners.add(util.addMouseListener("click", fthumb, new MouseEventListener()
                {
                    @Override
                    public void handleEvent(MouseEvent event)
                    {
                        event.preventDefault();
                        // The index is looked up from the frame object at click time, so it
                        // matches the frame's position in the sequence when clicked rather than
                        // when drawn.
                        int n = anim.getFrameIndex(frame);
                        changeFrameListener.accept(n);
                    }
                }
                ));
            }
        }
        
        /**
         * attach only registers the model listener, so updateFrames must still be called before
         * anything is drawn.
         */
        public static NakedFrameList createFor(WindowFrame util, ImagesForUi imagesUi, UndoManager undo, AnimationModel model, AnimationSequence anim, Element parent, Util.Consumer<Integer> changeFrameListener)
        {
            NakedFrameList nakedFrameList = new NakedFrameList(util, imagesUi, undo, model, anim, changeFrameListener);
            nakedFrameList.attach(parent);
            return nakedFrameList;
        }
    }

    /**
     * Binds the frame index to animUi.currentFrameIndex, so the pane and that AnimationUi share
     * one selection, and takes the images and the sequence from animUi.
     */
    public static FrameListPane createFor(WindowFrame util, final AnimationUi animUi, UndoManager undo, AnimationModel model, LayerSelection layerSelection, Element parent, Util.Consumer<Integer> changeFrameListener)
    {
        FrameIndexAccessor frameIndex = new FrameIndexAccessor()
        {
            @Override
            public void set(int currentFrameIndex)
            {
                animUi.currentFrameIndex = currentFrameIndex;
            }
            
            @Override
            public int get()
            {
                return animUi.currentFrameIndex;
            }
        };
        FrameListPane frameList = new FrameListPane(util, animUi.imagesUi, undo, frameIndex, model, animUi.anim, layerSelection, changeFrameListener);
        frameList.attach(parent);
        return frameList;
    }
    

    /**
     * Variant that does not require an AnimationUi
     */
    public static FrameListPane createFor(WindowFrame util, ImagesForUi imagesUi, UndoManager undo, final FrameIndexAccessor frameIndex, AnimationModel model, AnimationSequence anim, LayerSelection layerSelection, Element parent, Util.Consumer<Integer> changeFrameListener)
    {
        FrameListPane frameList = new FrameListPane(util, imagesUi, undo, frameIndex, model, anim, layerSelection, changeFrameListener);
        frameList.attach(parent);
        return frameList;
    }
}
