/*
 * Full-window form for changing an animation sequence's canvas width and height. start fills the
 * form from the sequence's current size and wires the buttons. OK runs validateInput, then
 * doResize, then returns to backUi; Cancel and the headings panel only return. doResize either
 * scales every layer of every frame (when "resize contents" is checked) or shifts every layer so
 * the chosen anchor side stays put. In both cases it clears the undo history.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.NodeList;
import elemental.events.MouseEvent;
import elemental.html.InputElement;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.WindowFrame;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class ResizeUi extends GenericHtmlFullWindow
{
    HtmlFullWindow backUi;
    final AnimationModel model;
    final UndoManager undo;
    AnimationSequence anim;
    HeadingsPane headingsPanel;
    
    public ResizeUi(HtmlFullWindow mainUi, WindowFrame win, UndoManager undo, AnimationModel model, AnimationSequence anim)
    {
        super(win);
        this.backUi = mainUi;
        this.anim = anim;
        this.undo = undo;
        this.model = model;
    }

    @Override
    public void start()
    {
        util.clearBody();
        util.appendInnerHtml(doc.getBody(), UiResources.uiHtml.getResizeHtml().getText());
        
        ((InputElement)doc.querySelector("#width")).setValue("" + anim.getWidth());
        ((InputElement)doc.querySelector("#height")).setValue("" + anim.getHeight());
        ((InputElement)doc.querySelector("#c")).setChecked(true);
        ((InputElement)doc.querySelector("#resizeContents input")).setChecked(false);
        // The form starts with #c checked and "resize contents" unchecked, so the anchor inputs
        // start enabled. That matches what updateAnchorEnabled would set, and each click on the
        // box reapplies its rule.
        addMouseListenerTo("click", doc.querySelector("#resizeContents input"), new MouseEventListener() {
            @Override public void handleEvent(MouseEvent evt)
            {
                updateAnchorEnabled();
            }
        });
        
        // Extra buttons
        addMouseListenerTo("click", doc.querySelector("#cancel"), new MouseEventListener() {
            @Override public void handleEvent(MouseEvent evt)
            {
                evt.preventDefault();
                detach();
                backUi.start();
            }
        });
        addMouseListenerTo("click", doc.querySelector("#ok"), new MouseEventListener() {
            @Override public void handleEvent(MouseEvent evt)
            {
                evt.preventDefault();
                // doResize reads its values from the form inputs, so it must run before
                // backUi.start hands the window to another screen.
                validateInput();
                doResize();
                detach();
                backUi.start();
            }
        });

        headingsPanel = HeadingsPane.createFor(util, doc.querySelector("#headingsPanel"), this, new Runnable() {
            @Override public void run()
            {
                detach();
                backUi.start();
            }
        });
        addChildToDetach(headingsPanel);
    }


    /** Enables or disables the anchor options based on the select "resize" mode */
    private void updateAnchorEnabled()
    {
        // Enable or disable the anchor options
        boolean resize = ((InputElement)doc.querySelector("#resizeContents input")).isChecked();
        // Anchors only matter when the canvas is recropped, so every anchor radio is disabled
        // while contents are to be scaled and enabled otherwise.
        NodeList anchorList = doc.querySelectorAll("#resizeAnchor input");
        for (int n = 0; n < anchorList.length(); n++)
            ((InputElement)anchorList.item(n)).setDisabled(resize);
    }

    /** Make sure the information entered by the user is valid */
    private void validateInput()
    {
        // TODO: Add in input validation
    }

    /** Resizes the animation */
    private void doResize()
    {
        // Text that is not a whole number makes parseInt throw NumberFormatException before the
        // sequence is changed at all.
        int newWidth = Integer.parseInt(((InputElement)doc.querySelector("#width")).getValue());
        int newHeight = Integer.parseInt(((InputElement)doc.querySelector("#height")).getValue());

        // Sizes below 1 are clamped, so 0 or -5 both become 1 and a scale factor computed later is
        // never zero or negative.
        if (newWidth < 1) newWidth = 1;
        if (newHeight < 1) newHeight = 1;

        // The old size must be captured before the setters run, because both scaling and
        // recropping work from old and new sizes together.
        int oldWidth = anim.getWidth();
        int oldHeight = anim.getHeight();
        
        anim.setWidth(newWidth);
        anim.setHeight(newHeight);

        boolean resize = ((InputElement)doc.querySelector("#resizeContents input")).isChecked();
        if (resize)
        {
            resizeContent(newWidth, newHeight, oldWidth, oldHeight);
        }
        else
        {
            recropCanvas(newWidth, newHeight, oldWidth, oldHeight);
        }
        // Don't allow undo
        undo.reset();
    }

    /** Resize the images in the animation itself */
    private void resizeContent(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        // Each axis scales on its own. Going from 200x100 to 100x100 gives multipliers 0.5 and
        // 1.0, so layers shrink horizontally only. The same matrix is combined with every layer's
        // transform in every frame through applyTo.
        double widthMultiplier = ((double)newWidth) / oldWidth;
        double heightMultiplier = ((double)newHeight) / oldHeight;
        CanvasMatrix scaleMatrix = CanvasMatrix.scaleMatrix(widthMultiplier, heightMultiplier);
        for (AnimationFrame frame : anim.getFrames())
        {
            for (AnimationLayer layer : frame.getLayers())
            {
                layer.setAffineTransform(scaleMatrix.applyTo(layer.getAffineTransform()));
            }
        }
    }

    /** Shifts the layers around so that the chosen anchor point
     * stays in place when the canvas size changes
     */
    private void recropCanvas(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        // anchorX and anchorY become -1, 0 or 1, which keep the left/top edge, the centre, or the
        // right/bottom edge fixed. A value that matches no case leaves both at 0, which acts as
        // the centre.
        String anchor = ((InputElement)doc.querySelector("input[name='anchor']:checked")).getValue();
        int anchorX = 0;
        int anchorY = 0;
        switch (anchor)
        {
        case "ul": anchorX = -1; anchorY = -1; break;
        case "u": anchorX = 0; anchorY = -1; break;
        case "ur": anchorX = 1; anchorY = -1; break;
        case "cl": anchorX = -1; anchorY = 0;  break;
        case "c": anchorX = 0; anchorY = 0;  break;
        case "cr": anchorX = 1; anchorY = 0; break;
        case "ll": anchorX = -1; anchorY = 1; break;
        case "l": anchorX = 0; anchorY = 1; break;
        case "lr": anchorX = 1; anchorY = 1; break;
        }
        // The shift depends only on the sizes and the anchor, so every layer in every frame moves
        // by the same amount.
        for (AnimationFrame frame : anim.getFrames())
        {
            for (AnimationLayer layer : frame.getLayers())
            {
                // Compute how much to shift things by
                double moveX = 0;
                double moveY = 0;
                // The halving uses integer division before widening to double. Growing from 100 to
                // 160 wide moves layers 30 when centred and 60 for anchorX 1. From 100 to 101
                // centred gives 1/2 = 0. Anchor -1 never moves anything.
                if (anchorX == 0) // Horizontal centering
                    moveX = (newWidth - oldWidth) / 2;
                else if (anchorX > 0)
                    moveX = newWidth - oldWidth;
                
                if (anchorY == 0) // Vertical centering
                    moveY = (newHeight - oldHeight) / 2; 
                else if (anchorY > 0)
                    moveY = newHeight - oldHeight;
                layer.move(moveX, moveY);
            }
        }
    }

    @Override
    public void detach()
    {
        super.detach();
    }
    
    @Override
    public void update()
    {
        headingsPanel.update();
    }

    @Override
    public String getTitle()
    {
        return "Resize";
    }
    
    @Override
    public HtmlFullWindow getBackWindow()
    {
        return backUi;
    }


    public static void open(
            WindowFrame win, HtmlFullWindow mainUi,UndoManager undo, AnimationModel model, AnimationSequence anim)
    {
        new ResizeUi(mainUi, win, undo, model, anim).start();
    }
}
