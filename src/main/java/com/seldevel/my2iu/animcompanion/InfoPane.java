/*
 * Shows a side panel for one of three selection states. With no layer selected it shows the
 * sequence's width and height. With exactly one layer selected it shows that layer's transform as
 * editable position, angle, scale and shear fields, and with several selected it hides both panes.
 * Any field edit rebuilds the layer's full transform from all seven fields and applies it as a
 * MoveLayerCommand through the undo manager. Model and selection listeners are registered in the
 * constructor and call update, and detach unregisters them. createFor attaches the panes right
 * after construction, which update depends on.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationModelListener;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.MoveLayerCommand;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.Element;
import elemental.events.MouseEvent;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.WindowFrame;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class InfoPane extends GenericHtmlWindow
{
  // Models and data
  UndoManager undo;
  AnimationModel model;
  // Corresponds to parse data for the main ui
  AnimationSequence anim;
  // The current frame we're looking at on the animation
  AnimationFrame frame;

  LayerSelection layerSelection;
  /**
   * Run when the resize link in the sequence pane is clicked; what it does is left to the caller.
   */
  Runnable triggerResizeUi;
  
  Element parent;
  Element animSequencePane;
  Element layerPane;

  NumberInputField layerXField;
  NumberInputField layerYField;
  NumberInputField angleField;
  NumberInputField scaleXField;
  NumberInputField scaleYField;
  NumberInputField shearXField;
  NumberInputField shearYField;

  /**
   * Set while this pane's own command runs, so update ignores the model notifications that follow.
   * Without it, the fields would be rewritten from the re-decomposed matrix while the user is
   * still editing.
   */
  boolean isEditing = false;
  AnimationModelListener modelListener;
  Runnable layerSelectionListener;
  
  public InfoPane(WindowFrame window, UndoManager undo, AnimationModel model, AnimationSequence anim, AnimationFrame frame, LayerSelection layerSelection, Runnable triggerResizeUi)
  {
    super(window);
    this.undo = undo;
    this.model = model;
    this.anim = anim;
    this.frame = frame;
    this.layerSelection = layerSelection;
    this.triggerResizeUi = triggerResizeUi;

    modelListener = new AnimationModelListener() {
      @Override
      public void frameContentChanged(AnimationFrame f, boolean isInteractive)
      {
        update();
      }
    };
    model.addModelListener(modelListener);
    layerSelectionListener = new Runnable() {
      @Override
      public void run()
      {
        update();
      }
    };
    layerSelection.addListener(layerSelectionListener);
  }

  public void attach(Element parent)
  {
    this.parent = parent;
    // Both panes are added under the same parent, and update toggles their display to show at most
    // one of them.
    animSequencePane = (Element)util.appendInnerHtml(parent, UiResources.uiHtml.getInfoSequenceHtml().getText());
    layerPane = (Element)util.appendInnerHtml(parent, UiResources.uiHtml.getInfoLayerHtml().getText());
    
    addMouseListenerTo("click", animSequencePane.querySelector("#infoResizeAnimSeq"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        triggerResizeUi.run();
      }
    });
    
    Runnable layerChangeListener = new Runnable() {
      @Override
      public void run()
      {
        layerChange();
      }
    };
    // Position uses one decimal, angle and shear use two, and scale uses three; every field shares
    // one change listener.
    layerXField = addChildToDetach(NumberInputField.createForOneDecimal(util, layerPane.querySelector("#infoLayerX"), layerChangeListener));
    layerYField = addChildToDetach(NumberInputField.createForOneDecimal(util, layerPane.querySelector("#infoLayerY"), layerChangeListener));
    angleField = addChildToDetach(NumberInputField.createForTwoDecimal(util, layerPane.querySelector("#infoLayerAngle"), layerChangeListener));
    scaleXField = addChildToDetach(NumberInputField.createForThreeDecimal(util, layerPane.querySelector("#infoLayerScaleX"), layerChangeListener));
    scaleYField = addChildToDetach(NumberInputField.createForThreeDecimal(util, layerPane.querySelector("#infoLayerScaleY"), layerChangeListener));
    shearXField = addChildToDetach(NumberInputField.createForTwoDecimal(util, layerPane.querySelector("#infoLayerShearX"), layerChangeListener));
    shearYField = addChildToDetach(NumberInputField.createForTwoDecimal(util, layerPane.querySelector("#infoLayerShearY"), layerChangeListener));
  }
  
  private void layerChange()
  {
    // Only the first selected layer is edited, matching update, which shows the fields only when
    // exactly one layer is selected.
    AnimationLayer toChange = layerSelection.get().iterator().next();
    MoveLayerCommand move = new MoveLayerCommand();
    move.model = model;
    move.frame = frame;
    int layerIdx = frame.getLayerIndex(toChange);
    if (layerIdx >= 0)
    {
      // Before and after both start as the current matrix, and the after entry is then replaced
      // with the transform rebuilt from the fields.
      move.layersChanged.add(layerIdx);
      move.beforeMatrices.add(toChange.getAffineTransform());
      move.afterMatrices.add(toChange.getAffineTransform());
    }
    // The transform is rebuilt in the same order that update decomposes it: translation, then
    // rotation with the degree field converted to radians (90 becomes π/2), then the scale and
    // shear matrix, and finally the image offset taken back out.
    CanvasMatrix newTransform = CanvasMatrix.translateMatrix(layerXField.getValue(), layerYField.getValue())
        .applyTo(CanvasMatrix.rotateMatrix(angleField.getValue() / 180.0 * Math.PI))
        .applyTo(new CanvasMatrix(
            scaleXField.getValue(),
            shearXField.getValue(),
            shearYField.getValue(),
            scaleYField.getValue(),
            0, 0))
        .applyTo(CanvasMatrix.translateMatrix(-toChange.getImage().x, -toChange.getImage().y));
    move.afterMatrices.set(0, newTransform);
    isEditing = true;
    // doCommand triggers the model listener, which update ignores because isEditing is set.
    undo.doCommand(move, false);
    isEditing = false;
  }
  
  @Override
  public void detach()
  {
    super.detach();
    model.removeModelListener(modelListener);
    layerSelection.removeListener(layerSelectionListener);
  }

  public static InfoPane createFor(WindowFrame frame, UndoManager undo, AnimationModel model, AnimationSequence anim, AnimationFrame currentFrame, LayerSelection layerSelection, Runnable triggerResizeUi, Element parentParent)
  {
    InfoPane pane = new InfoPane(frame, undo, model, anim, currentFrame, layerSelection, triggerResizeUi);
    pane.attach(parentParent);
    return pane;
  }

  public void setFrame(AnimationFrame frame)
  {
    // Changes only the frame that later edits target; nothing is redrawn until the next update.
    this.frame = frame;
  }
  
  public void update()
  {
    // Skipped during this pane's own edits so the values being typed are not overwritten.
    if (isEditing) return;
    if (layerSelection.isEmpty())
    {
      // No layers selected, so we show the frame/animation info
      layerPane.getStyle().setDisplay("none");
      animSequencePane.getStyle().setDisplay("block");
      animSequencePane.querySelector("#infoSequenceWidth").setTextContent(anim.getWidth() + "");
      animSequencePane.querySelector("#infoSequenceHeight").setTextContent(anim.getHeight() + "");
    }
    else if (layerSelection.getNumSelected() > 1)
    {
      // Multiple layers were selected, so for now, we don't handle that
      animSequencePane.getStyle().setDisplay("none");
      layerPane.getStyle().setDisplay("none");
    }
    else
    {
      // A single layer was selected, so show its layer info details
      animSequencePane.getStyle().setDisplay("none");
      layerPane.getStyle().setDisplay("block");
      AnimationLayer selected = layerSelection.get().iterator().next();
      // The displayed values come from decomposing the layer transform with the image offset
      // composed in, the inverse of what layerChange builds.
      CanvasMatrix.PolarDecomposition decomposition = selected.getAffineTransform()
          .applyTo(CanvasMatrix.translateMatrix(selected.getImage().x, selected.getImage().y))
          .polarDecomposition();
      layerXField.updateValue(decomposition.dx);
      layerYField.updateValue(decomposition.dy);
      // The angle is stored in radians and shown in degrees; π/2 displays as 90.
      angleField.updateValue(decomposition.angle / Math.PI * 180.0);
      scaleXField.updateValue(decomposition.s11);
      scaleYField.updateValue(decomposition.s22);
      shearXField.updateValue(decomposition.s12);
      shearYField.updateValue(decomposition.s21);
    }
  }
}
