/*
 * Runs a full-window editor that builds an in-between frame from two frames of the sequence and
 * inserts it after the frame it was opened on. The two frame list panes choose the left and right
 * frame indices, and a slider sets the mixing weight. Each change calls update, which refreshes
 * both layer panes and both frame lists, then re-renders the preview canvas from a freshly
 * generated frame. Clicking done generates the frame once more, adds it through the undo manager
 * and restarts the main window. The back action returns to the main window without changing the
 * model.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.ChangeFrameSetCommand;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.MouseEvent;
import elemental.html.CanvasElement;
import elemental.html.CanvasRenderingContext2D;
import elemental.html.DivElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class InBetweenUi extends GenericHtmlFullWindow
{
  // Models and data
  UndoManager undo;
  AnimationModel model;
  ImagesForUi imagesUi;
  // Corresponds to parse data for the main ui
  AnimationSequence anim;
  // The current frame we're looking at on the animation
  AnimationFrame frame;  
  ProjectFileManager fileManager;

  FrameLayersPane.NakedFrameLayersPane leftFrameLayersPane;
  FrameLayersPane.NakedFrameLayersPane rightFrameLayersPane;
  FrameListPane.NakedFrameList leftFrameListPane;
  FrameListPane.NakedFrameList rightFrameListPane;
  /**
   * Indices into anim for the two source frames; the frame list callbacks overwrite them and then
   * call update.
   */
  int leftFrame = 0;
  int rightFrame = 0;
  /**
   * Index of the frame the window was opened on; the finished frame is inserted at insertionFrame
   * + 1.
   */
  int insertionFrame;

  DivElement mixingSliderHandle;
  DivElement mixingSliderTrack;
  boolean isMouseDownInSlider = false;
  /**
   * Interpolation weight kept in 0..1 by moveMixingSlider: 0 reproduces the left frame's layer
   * transforms and 1 the right frame's.
   */
  double mixing = 0.5;
  
  HtmlFullWindow mainUi;
  HeadingsPane headingsPanel;

  /**
   * Kept in a field so that the same instance registered in initUi can be removed again in detach.
   */
  Runnable imageCreationListener;

  public InBetweenUi(HtmlFullWindow mainUi, WindowFrame window, ImagesForUi imagesUi, UndoManager undo, LayerSelection selection, AnimationModel model, AnimationSequence anim, AnimationFrame frame, ProjectFileManager fileManager)
  {
    super(window);
    this.mainUi = mainUi;
    this.undo = undo;
    this.anim = anim;
    this.frame = frame;
    this.fileManager = fileManager;
    this.imagesUi = imagesUi;
    this.model = model;
    this.insertionFrame = anim.getFrameIndex(frame);
    // The right frame starts one past the current frame and wraps to the first frame; with 5
    // frames opened on index 4, rightFrame becomes 5 and is reset to 0.
    leftFrame = insertionFrame;
    rightFrame = leftFrame + 1;
    if (rightFrame >= anim.numFrames())
      rightFrame = 0;
    imageCreationListener = new Runnable() {
      @Override
      public void run()
      {
        update();
      }
    };
  }
  
  AnimationFrame getFrame()
  {
    return frame;
  }

  @Override
  public void start()
  {
    util.clearBody();
    // The page markup must be in the body before initUi, since initUi looks up its elements by id.
    util.appendInnerHtml(doc.getBody(), UiResources.uiHtml.getInBetweenUiHtml().getText());
    initUi();
  }

  @Override
  public void detach()
  {
    super.detach();
    imagesUi.removeImageCreationListener(imageCreationListener);
  }
  
  private void initUi()
  {
    // New images trigger update so the panes and preview pick them up; detach removes this
    // listener.
    imagesUi.addImageCreationListener(imageCreationListener);
    leftFrameLayersPane = addChildToDetach(FrameLayersPane.NakedFrameLayersPane.createFor(util, doc.querySelector("#layersDiv1"), imagesUi));
    rightFrameLayersPane = addChildToDetach(FrameLayersPane.NakedFrameLayersPane.createFor(util, doc.querySelector("#layersDiv2"), imagesUi));
    // Each frame list reports the clicked index through its consumer; the left list drives
    // leftFrame and the right list drives rightFrame.
    leftFrameListPane = addChildToDetach(FrameListPane.NakedFrameList.createFor(util, imagesUi, undo, model, anim, doc.querySelector("#framesDiv1"), new Util.Consumer<Integer>() {
      @Override
      public void accept(Integer t)
      {
        leftFrame = t;
        update();
      }
    }));
    rightFrameListPane = addChildToDetach(FrameListPane.NakedFrameList.createFor(util, imagesUi, undo, model, anim, doc.querySelector("#framesDiv2"), new Util.Consumer<Integer>() {
      @Override
      public void accept(Integer t)
      {
        rightFrame = t;
        update();
      }
    }));
    
    mixingSliderHandle = (DivElement)doc.querySelector("#inbetweenSliderHandle");
    mixingSliderTrack = (DivElement)doc.querySelector("#inbetweenSliderTrack");
    // Pressing on the track starts a drag and jumps the handle to the press point at once.
    // preventDefault keeps the browser's default mouse handling from interfering with the drag.
    addMouseListenerTo("mousedown", mixingSliderTrack, new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        isMouseDownInSlider = true;
        int x = Util.getEventXRelativeTo(evt, mixingSliderTrack);
        moveMixingSlider(x);
        evt.preventDefault();
      }
    });
    addMouseListenerTo("mouseup", mixingSliderTrack, new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        isMouseDownInSlider = false;
        int x = Util.getEventXRelativeTo(evt, mixingSliderTrack);
        moveMixingSlider(x);
        evt.preventDefault();
      }
    });
    // Moves count only while a drag is active, so hovering over the track does nothing.
    addMouseListenerTo("mousemove", mixingSliderTrack, new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        if (!isMouseDownInSlider) return;
        int x = Util.getEventXRelativeTo(evt, mixingSliderTrack);
        moveMixingSlider(x);
        evt.preventDefault();
      }
    });
    addListener(win.addEventListener("mouseup", new EventListener() {
      @Override
      public void handleEvent(Event evt)
      {
        // A release anywhere ends the drag, including one off the track.
        isMouseDownInSlider = false;
      }
    }, false));
    // On regaining window focus the model is resynced with the project files, which can bring in
    // changed images.
    addListener(win.addEventListener("focus", new EventListener() {
      @Override
      public void handleEvent(Event evt)
      {
        ProjectFileManager.resyncModelWithFiles(model, undo, imagesUi);
      }
    }, false));
    
    addMouseListenerTo("click", doc.querySelector("#done"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        // Detaching first unregisters the listeners before the main window takes over the page.
        // The frame is generated afterwards from the current mixing, left and right values, which
        // detach leaves unchanged.
        detach();
        AnimationFrame frame = createInBetweenFrame();
        ChangeFrameSetCommand cmd = ChangeFrameSetCommand.addFrameCommand(model, anim, insertionFrame + 1, frame);
        // Going through the undo manager lets the insertion be undone like any other frame change.
        undo.doCommand(cmd, false);
        if (mainUi instanceof AnimationUi)
          ((AnimationUi)mainUi).currentFrameIndex = insertionFrame + 1;
        mainUi.start();
      }
    });
    // The runnable passed here detaches this window and restarts the main window, leaving the
    // model unchanged.
    headingsPanel = addChildToDetach(HeadingsPane.createFor(util, doc.querySelector("#headingsPanel"), this, new Runnable() {
      @Override
      public void run()
      {
        detach();
        mainUi.start();
      }
    }));
      
    CanvasElement canvas = (CanvasElement)doc.querySelector("#inBetweenCanvas");
    // The preview canvas uses the sequence's pixel size, so the generated frame is drawn at its
    // real scale.
    canvas.setWidth(anim.getWidth());
    canvas.setHeight(anim.getHeight());
    
    update();
  }
  
  private void updateMixPreview()
  {
    // Position the sliders where they should go
    int handleWidth = mixingSliderHandle.getClientWidth();
    int trackWidth = mixingSliderTrack.getClientWidth();
    // The handle's left offset spans the track width less the handle width (rounded down to even).
    // A 200px track with a 20px handle at mixing 0.5 gives 0.5 * 180 = 90px.
    mixingSliderHandle.getStyle().setLeft(mixing * (trackWidth - 2 * (handleWidth / 2)), "px");

    // Update the inbetween canvas
    AnimationFrame f = createInBetweenFrame();
    CanvasElement canvas = (CanvasElement)doc.querySelector("#inBetweenCanvas");
    CanvasRenderingContext2D ctx = (CanvasRenderingContext2D)canvas.getContext("2d");
    // The whole canvas is cleared on each redraw so that nothing from the previous mix stays
    // visible.
    ctx.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
    AnimationUi.drawAnimationOnCanvas(ctx, f, imagesUi);
  }
  
  @Override
  public void update()
  {
    // Update the frame ui
    leftFrameLayersPane.setFrame(anim.getFrame(leftFrame));
    leftFrameLayersPane.updateLayers();
    rightFrameLayersPane.setFrame(anim.getFrame(rightFrame));
    rightFrameLayersPane.updateLayers();

    leftFrameListPane.updateFrames(leftFrame, Collections.<Integer>emptyList());
    rightFrameListPane.updateFrames(rightFrame, Collections.<Integer>emptyList());

    // Update the headings panel
    headingsPanel.update();
    
    // Update the preview as well
    updateMixPreview();
  }
  
  private AnimationFrame createInBetweenFrame()
  {
    AnimationFrame left = anim.getFrame(leftFrame);
    AnimationFrame right = anim.getFrame(rightFrame);
    return generateInbetweenFrame(left, right, mixing);
  }
  
  /**
   * Pairs layers by image and interpolates their transforms. It reads only its arguments and
   * returns a new frame.
   */
  protected static AnimationFrame generateInbetweenFrame(AnimationFrame left, AnimationFrame right, double mixing)
  {
    AnimationFrame f = new AnimationFrame();
    // Go through all layers in left frame and attempt to interpolate them
    // with a not yet used layer of the right frame that points to the
    // same image. Layers without such a match are left out.
    List<AnimationLayer> layers = new ArrayList<>();
    // Right layers already paired are recorded here so that each right layer is used at most once.
    // Two left layers with the same image therefore pair in order with two matching right layers.
    Set<AnimationLayer> processedRightLayers = new HashSet<>();
    for (AnimationLayer leftLayer : left.getLayers())
    {
      // The first unused right layer whose image is the very same object is taken. The output
      // keeps the left frame's layer order, and visibility comes from the left layer.
      for (AnimationLayer rightLayer : right.getLayers())
      {
        // Skip any layer that's already been remapped
        if (processedRightLayers.contains(rightLayer)) continue;
        // If both layers point to the same image, interpolate them
        if (leftLayer.getImage() == rightLayer.getImage())
        {
          // Create a new layer to merge the two
          AnimationImage image = leftLayer.getImage();
          AnimationLayer newLayer = new AnimationLayer();
          newLayer.setImage(image);
          newLayer.setVisible(leftLayer.isVisible());
          // Get the polar decomposition of the transform
          CanvasMatrix.PolarDecomposition adecomp = leftLayer.getAffineTransform()
              .applyTo(CanvasMatrix.translateMatrix(image.x, image.y))
              .polarDecomposition();
          CanvasMatrix.PolarDecomposition bdecomp = rightLayer.getAffineTransform()
              .applyTo(CanvasMatrix.translateMatrix(image.x, image.y))
              .polarDecomposition();
          // Both transforms are decomposed after composing a translation by the image offset, and
          // the rebuilt matrix composes the opposite translation. The result therefore has the
          // same form as the layers' own transforms.
          CanvasMatrix.PolarDecomposition cdecomp = new CanvasMatrix.PolarDecomposition();
          // Regenerate the final matrix by interpolating between the
          // decompositions
          cdecomp.dx = adecomp.dx * (1 - mixing) + bdecomp.dx * mixing;
          cdecomp.dy = adecomp.dy * (1 - mixing) + bdecomp.dy * mixing;
          double aangle = adecomp.angle;
          double bangle = bdecomp.angle;
          double dangle = bangle - aangle;
          // The angle difference is wrapped into -π..π so that the rotation takes the shorter way
          // round. From 170° to -170° the raw difference of -340° becomes +20°, so a mixing of 0.5
          // gives 180° and not 0°.
          if (dangle > Math.PI) dangle -= 2 * Math.PI;
          if (dangle < -Math.PI) dangle += 2 * Math.PI;
          cdecomp.angle = aangle + dangle * mixing;
          // The stretch components and the translation are blended linearly with the same weight
          // as the angle.
          cdecomp.s11 = adecomp.s11 * (1 - mixing) + bdecomp.s11 * mixing;
          cdecomp.s12 = adecomp.s12 * (1 - mixing) + bdecomp.s12 * mixing;
          cdecomp.s21 = adecomp.s21 * (1 - mixing) + bdecomp.s21 * mixing;
          cdecomp.s22 = adecomp.s22 * (1 - mixing) + bdecomp.s22 * mixing;
          CanvasMatrix cnew = CanvasMatrix.translateMatrix(cdecomp.dx, cdecomp.dy)
              .applyTo(CanvasMatrix.rotateMatrix(cdecomp.angle))
              .applyTo(new CanvasMatrix(cdecomp.s11, cdecomp.s21, cdecomp.s12, cdecomp.s22, 0, 0))
              .applyTo(CanvasMatrix.translateMatrix(-image.x, -image.y));
          newLayer.setAffineTransform(cnew);
          // Save the layer in the frame
          layers.add(newLayer);
          processedRightLayers.add(rightLayer);
          // The break stops the search once a left layer has been paired, so that left layer
          // produces at most one output layer.
          break;
        }
      }
    }
    // If no images match, the resulting frame has no layers.
    f.setNewLayerSet(layers);
    return f;
  }

  private void moveMixingSlider(int x)
  {
    int handleWidth = mixingSliderHandle.getClientWidth();
    int trackWidth = mixingSliderTrack.getClientWidth();
    // The usable travel is the track width minus twice half the handle width, with integer
    // halving. With a 200px track and a 20px handle, x = 100 gives (100 - 10) / 180 = 0.5.
    mixing = (x - handleWidth / 2) / (double)(trackWidth - 2 * (handleWidth / 2));
    // Presses near the ends of the track give values outside 0..1, so they are clamped to the end
    // values.
    if (mixing < 0) mixing = 0;
    if (mixing > 1) mixing = 1;
    updateMixPreview();
  }

  @Override
  public String getTitle()
  {
    return "In-Between";
  }

  @Override
  public HtmlFullWindow getBackWindow()
  {
    // The main window is the target of the back navigation.
    return mainUi;
  }
  
  public static void open(WindowFrame frame, UndoManager undo, ImagesForUi imagesUi, HtmlFullWindow backWindow, LayerSelection selection, AnimationModel model, AnimationSequence sequence, AnimationFrame currentFrame, ProjectFileManager fileManager)
  {
    // Passes backWindow in as mainUi, the window that done and back both restart.
    new InBetweenUi(
        backWindow, frame, 
        imagesUi, undo, selection, model, sequence, currentFrame, fileManager)
        .start();
  }
}
