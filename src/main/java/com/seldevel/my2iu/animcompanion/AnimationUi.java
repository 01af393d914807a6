/*
 * Runs the editing screen for one animation sequence. It replaces the page body with an HTML
 * template, then builds the menu bar, frame list, layers, info and headings panes and the
 * scrollable main canvas against it. These share three pieces of state by reference: the current
 * frame index, the layer selection and the sorted list of onion-skinned frames. Model,
 * layer-selection and image-creation listeners funnel back into update() or narrower redraws.
 * Before another screen opens, detach() unregisters the listeners this class added to shared
 * objects and stops the preview canvas, which loops through frames with chained timeouts.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationModelListener;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.Element;
import elemental.dom.TimeoutHandler;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.MouseEvent;
import elemental.html.CanvasElement;
import elemental.html.CanvasRenderingContext2D;
import elemental.html.DivElement;
import elemental.html.ImageElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;
import org.solneren.my2iu.gradients.geom.RectBoundaryCalculator;
import org.solneren.my2iu.gradients.geom.RectDouble;

/**
 * Created and shown through open(); start() must run before update() or any pane callback, since
 * those fields are only filled in by initUi().
 */
public class AnimationUi extends GenericHtmlFullWindow
{
  ProjectFileManager fileManager;
  AnimationModel model;
  ImagesForUi imagesUi;
  FileMenuBar fileMenuBar;
  FrameLayersPane frameLayersPane;
  FrameListPane frameListPane;
  InfoPane infoPane;
  List<LowerPaneTab> tabList;
  /**
   * Picks which right-hand pane updateRightExpander() shows; the two expander buttons only flip
   * this flag and then relayout.
   */
  boolean isInfoPaneExpanded = true;

  MainUi mainUi;
  AnimationSequence anim; 
  /**
   * Index into anim of the frame being edited; getFrame() reads through it, so it must be clamped
   * whenever the frame count can shrink.
   */
  int currentFrameIndex = 0;
  /**
   * Kept sorted ascending with no duplicates by the onion-skin toggle; the same list object is
   * handed to the frame list pane and the canvas, so they see each change.
   */
  List<Integer> onionSkinnedFrames = new ArrayList<Integer>();
  LayerSelection layerSelection = new LayerSelection();
  /**
   * Held in a field so detach() can remove the exact instance that was registered.
   */
  Runnable layerSelectionListener;
  
  /**
   * Id of the pending preview timeout, or null when the preview is stopped; a non-null value stops
   * startPreviewAnimation() from starting a second chain.
   */
  Integer previewAnimationTimer;
  /**
   * May point past the last frame after frames are deleted; drawPreviewCanvas() then draws nothing
   * until nextPreviewFrame() wraps it to 0.
   */
  int previewAnimationFrame = 0;

  AnimationCanvas scrollableCanvas;
  
  Runnable imageCreationListener;
  
  HeadingsPane headingsPanel;
  
  AnimationModelListener modelListener;
  UndoManager undo;
  
  public AnimationUi(MainUi mainUi, WindowFrame frame, UndoManager undo, AnimationSequence anim, ProjectFileManager fileManager)
  {
    super(frame);
    this.mainUi = mainUi;
    this.anim = anim;
    this.fileManager = fileManager;
    this.imagesUi = mainUi.imagesUi;
    this.model = mainUi.model;
    this.undo = undo;
    // Built once here, not in initUi(), so that detach() removes the same object that initUi()
    // added.
    this.imageCreationListener = new Runnable()
    {
      @Override
      public void run()
      {
        update();
      }
    };
  }
  
  AnimationFrame getFrame()
  {
    return anim.getFrame(currentFrameIndex);
  }
  
  /**
   * Does not clamp; start() clamps through correctFrameIndex() before the index is used.
   */
  public void setFrameIndex(int currentFrameIndex)
  {
    this.currentFrameIndex = currentFrameIndex;
  }
  
  /**
   * Clamps into range, e.g. 5 with 3 frames becomes 2; the upper check runs last, so with 0 frames
   * the result is -1.
   */
  private void correctFrameIndex()
  {
    if (currentFrameIndex < 0) currentFrameIndex = 0;
    if (currentFrameIndex >= anim.numFrames()) currentFrameIndex = anim.numFrames() - 1;
  }
  
  @Override
  public void start()
  {
    // Clamping must come first because makeConsistent() and getFrame() both read the index.
    correctFrameIndex();
    layerSelection.makeConsistent(getFrame());
    // The body is replaced before initUi() because every pane and listener there looks up elements
    // of this template by id.
    util.clearBody();
    util.appendInnerHtml(doc.getBody(), UiResources.uiHtml.getAnimationUiHtml().getText());
    initUi();
  }

  @Override
  public void detach()
  {
    super.detach();
    imagesUi.removeImageCreationListener(imageCreationListener);
    model.removeModelListener(modelListener);
    modelListener = null;
    layerSelection.removeListener(layerSelectionListener);
    layerSelectionListener = null;
    // Cancels any pending preview timeout so it cannot draw into a screen that has been taken
    // down.
    stopPreviewAnimation();
  }

  private void initUi()
  {
    imagesUi.addImageCreationListener(imageCreationListener);

    // Set up the menu at the top of the window
    fileMenuBar = addChildToDetach(FileMenuBar.createFor(util, this, 
        doc.querySelector("#topPanel"),
        fileManager, model));

    // Runs before the canvas exists, which is why updateRightExpander() and update() null-check
    // the panes and canvas.
    initFramesList();
    initInfoExpander();
    
    // Set up the frame layers pane
    frameLayersPane = addChildToDetach(FrameLayersPane.createFor(util, 
        doc.querySelector("#layersDiv"), 
        imagesUi, undo, model, layerSelection, new Runnable()
        {
          @Override
          public void run()
          {
            // This screen detaches before the layer-image screen opens, so its listeners stop
            // reacting while the other screen changes the model.
            detach();
            AddLayerImageUi.open(util, undo, 
                imagesUi, AnimationUi.this, layerSelection, model, anim, getFrame(), fileManager);
          }
        }));
    
    // The returned registration is passed to addListener(), which keeps it alongside the other
    // listeners of this screen.
    addListener(win.addEventListener("focus", new EventListener()
    {
      @Override
      public void handleEvent(Event evt)
      {
        // The main window has come into focus again. Check if any files
        // have been changed/updated while we were away.
        ProjectFileManager.resyncModelWithFiles(model, undo, imagesUi);
      }
    }, false));
    
    // Handle the zoom
    addMouseListenerTo("click", 
        doc.querySelector("#zoomIn"),
        new MouseEventListener()
    {
      @Override
      public void handleEvent(MouseEvent event)
      {
        event.preventDefault();
        // Each step multiplies or divides by 1.2, so one zoom in followed by one zoom out returns
        // to the starting level, e.g. 1.0 to 1.2 and back to 1.0.
        scrollableCanvas.setZoomLevel(scrollableCanvas.getZoomLevel() * 1.2);
        scrollableCanvas.drawMainCanvas();
      }
    });
    addMouseListenerTo("click", 
        doc.querySelector("#zoomOut"),
        new MouseEventListener()
    {
      @Override
      public void handleEvent(MouseEvent event)
      {
        event.preventDefault();
        scrollableCanvas.setZoomLevel(scrollableCanvas.getZoomLevel() / 1.2);
        scrollableCanvas.drawMainCanvas();
      }
    });
    addMouseListenerTo("click", 
        doc.querySelector("#zoom100"),
        new MouseEventListener()
    {
      @Override
      public void handleEvent(MouseEvent event)
      {
        event.preventDefault();
        scrollableCanvas.setZoomLevel(1.0);
        scrollableCanvas.drawMainCanvas();
      }
    });
    addMouseListenerTo("click", 
        doc.querySelector("#zoomFit"),
        new MouseEventListener()
    {
      @Override
      public void handleEvent(MouseEvent event)
      {
        event.preventDefault();
        // Same fit level used as the initial zoom in initUi().
        double zoomLevel = getZoomFitZoomLevel();
        scrollableCanvas.setZoomLevel(zoomLevel);
        scrollableCanvas.drawMainCanvas();
      }
    });
    
    // Handle the preview animation
    addMouseListenerTo("click", 
        doc.querySelector("#previewPlay"),
        new MouseEventListener()
    {
      @Override
      public void handleEvent(MouseEvent event)
      {
        event.preventDefault();
        // Does nothing if a preview timeout is already pending.
        startPreviewAnimation();
      }
    });
    addMouseListenerTo("click", 
        doc.querySelector("#previewStop"),
        new MouseEventListener()
    {
      @Override
      public void handleEvent(MouseEvent event)
      {
        event.preventDefault();
        stopPreviewAnimation();
      }
    });

    // Create the ui that shows the headings for the animation 
    this.headingsPanel = addChildToDetach(HeadingsPane.createFor(util, doc.querySelector("#headingsPanel"),
        this, new Runnable()
        {
          @Override
          public void run()
          {
            detach();
            mainUi.start();
          }
        }));
    headingsPanel.setEditableTitle(new Util.Consumer<String>()
    {
      @Override
      public void accept(String newName)
      {
        anim.setName(newName);
        undo.reset();
      }
    });
    
    if (AnimConfig.instance().hasUndos())
      fileMenuBar.enableUndoMenu(new Runnable()
        {
          @Override
          public void run()
          {
            undo.undo();
            // An undo can remove frames, so the index is clamped before update() calls getFrame().
            correctFrameIndex();
            update();
          }
        }, 
        new Runnable()
        {
          @Override
          public void run()
          {
            undo.redo();
            update();
          }
        });
    
    // Connect up model listeners
    modelListener = new AnimationModelListener()
    {
      @Override
      public void frameContentChanged(AnimationFrame frame, boolean isInteractive)
      {
        // Some frame has changed
        if (frame == getFrame())
        {
          // We do a resync on the layer/image selection stuff because
          // we might have undone or redone something and layer selection
          // may need to be corrected.
          layerSelection.makeConsistent(getFrame());
          updateSelectionUi();
        }
        
        // An interactive change (a drag) only affects the main canvas, so it needs no redraw for
        // another frame, since only the current frame is on the main canvas.
        if (isInteractive && frame == getFrame())
          scrollableCanvas.drawMainCanvas();
        else if (!isInteractive)
          update();
      }
      @Override
      public void animFrameSetChanged(AnimationSequence canim, boolean isInteractive)
      {
        // Frames have been reordered or added/deleted. Depending on
        // the type of change we've probably lost all selections
        layerSelection.clearSilently();
        // update() also calls updateLayers(), so the cleared selection is reflected in the layers
        // pane.
        update();
      }
    };
    // The listener is stored in a field so detach() can remove it and null it out.
    model.addModelListener(modelListener);

    layerSelectionListener = new Runnable()
    {
      @Override
      public void run()
      {
        updateLayers();
      }
    };
    // Any selection change refreshes only the layers pane, not the whole screen.
    layerSelection.addListener(layerSelectionListener);
    
    // Set up the main view of the animation editing
    scrollableCanvas = addChildToDetach(AnimationCanvas.createFor(util,
        (DivElement)doc.querySelector("#mainCanvasDiv"),
        this, anim, layerSelection));
    // Limit how much we can scroll around
    scrollableCanvas.setScrollableBounds(-1, -1, anim.getWidth() + 1, anim.getHeight() + 1);
    // Zoom so that the entire frame (and an area around it) can be seen
    scrollableCanvas.setZoomLevel(getZoomFitZoomLevel());
    // Any scroll or zoom of the viewport redraws only the main canvas.
    scrollableCanvas.addViewportChangeListener(new Runnable()
    {
      @Override
      public void run()
      {
        scrollableCanvas.drawMainCanvas();
      }
    });
    // Passes the shared list object, so later toggles need only a redraw.
    scrollableCanvas.setOnionSkinnedFrames(onionSkinnedFrames);
    
    // Set up the preview canvas so that it has the correct size
    CanvasElement previewCanvas = (CanvasElement)doc.querySelector("#previewCanvas");
    // The preview canvas matches the animation size in pixels, so frames are drawn unscaled at
    // their own coordinates.
    previewCanvas.setWidth(anim.getWidth());
    previewCanvas.setHeight(anim.getHeight());

    // First full draw; every pane and the canvas exist by this point.
    update();
  }
  
  private void initFramesList()
  {
    frameListPane = addChildToDetach(FrameListPane.createFor(util, this, undo, model, layerSelection, 
        doc.querySelector("#framesTabContents"),
        new Util.Consumer<Integer>()
    {
      @Override
      public void accept(Integer index)
      {
        // Clicking the frame already shown does nothing; otherwise the selection is cleared
        // because it refers to layers of the old frame.
        if (index == currentFrameIndex) return;
        currentFrameIndex = index;
        layerSelection.clearSilently();
        update();
      }
    }));
    frameListPane.addInbetweenListener(new Runnable()
    {
      @Override
      public void run()
      {
        detach();
        InBetweenUi.open(util, undo, 
            imagesUi, AnimationUi.this, layerSelection, model, anim, getFrame(), fileManager);
      }
    });
    frameListPane.addOnionSkinListener(new Runnable()
    {
      @Override
      public void run()
      {
        // Toggles the current frame, e.g. [1, 4] with frame 2 gives [1, 2, 4], and with frame 4
        // gives [1].
        if (!onionSkinnedFrames.contains(currentFrameIndex))
        {
          onionSkinnedFrames.add(currentFrameIndex);
          Collections.sort(onionSkinnedFrames);
        }
        else
          onionSkinnedFrames.remove((Integer)currentFrameIndex);
        // Both panes are told again even though they hold the same list, and then update()
        // redraws.
        frameListPane.setOnionSkinnedFrames(onionSkinnedFrames);
        scrollableCanvas.setOnionSkinnedFrames(onionSkinnedFrames);
        update();
      }
    });
    frameListPane.setOnionSkinnedFrames(onionSkinnedFrames);
  }
  
  private void initTabs()
  {
    
  }
  
  /**
   * Activates only the tab that is the same object as useTab and deactivates the rest; passing
   * null deactivates all.
   */
  private void switchTab(LowerPaneTab useTab)
  {
    for (LowerPaneTab tab: tabList)
      tab.setActive(useTab == tab);
  }
  
  /**
   * Runs before the canvas exists, so both updateRightExpander() calls here lay out the panes
   * without triggering a canvas resize.
   */
  private void initInfoExpander()
  {
    updateRightExpander();
    addMouseListenerTo("click", 
        doc.querySelector("#shrinkRightPane"), 
        new MouseEventListener()
        {
          @Override
          public void handleEvent(MouseEvent event)
          {
            event.preventDefault();
            isInfoPaneExpanded = false;
            updateRightExpander();
          }
        });
    addMouseListenerTo("click", 
        doc.querySelector("#expandRightPane"), 
        new MouseEventListener()
        {
          @Override
          public void handleEvent(MouseEvent event)
          {
            event.preventDefault();
            isInfoPaneExpanded = true;
            updateRightExpander();
          }
        });
    
    infoPane = addChildToDetach(InfoPane.createFor(util, undo, model, anim, getFrame(), layerSelection, new Runnable()
    {
      @Override
      public void run()
      {
        detach();
        ResizeUi.open(util, AnimationUi.this, undo, model, anim);
      }
    }, doc.querySelector("#infoContents")));
    
    updateRightExpander();
  }
  private void updateRightExpander()
  {
    Element expanded = doc.querySelector("#expandedRightPane");
    Element shrunk = doc.querySelector("#shrunkRightPane");
    Element rightZoomToolbar = doc.querySelector("#rightZoomToolbar");
    // Width taken as clientWidth plus clientLeft (the left border), e.g. 30 + 1 gives 31 px.
    int toolbarWidth = rightZoomToolbar.getClientWidth() + rightZoomToolbar.getClientLeft();
    Element mainCanvasDiv = doc.querySelector("#mainCanvasDiv");
    // The zoom toolbar sits right next to the visible pane and the canvas ends left of the
    // toolbar, e.g. pane 251 px and toolbar 31 px give right offsets of 251 px and 282 px.
    if (isInfoPaneExpanded)
    {
      expanded.getStyle().setDisplay("block");
      shrunk.getStyle().setDisplay("none");
      rightZoomToolbar.getStyle().setRight(expanded.getClientWidth() + expanded.getClientLeft(), "px");
      int paneWidth = expanded.getClientWidth() + expanded.getClientLeft();
      rightZoomToolbar.getStyle().setRight(paneWidth, "px");
      mainCanvasDiv.getStyle().setRight(paneWidth + toolbarWidth, "px");
      // Null while initInfoExpander() runs, before initUi() creates the canvas.
      if (scrollableCanvas != null)
        scrollableCanvas.triggerResize();
    }
    else
    {
      expanded.getStyle().setDisplay("none");
      shrunk.getStyle().setDisplay("block");
      int paneWidth = shrunk.getClientWidth() + shrunk.getClientLeft();
      rightZoomToolbar.getStyle().setRight(paneWidth, "px");
      mainCanvasDiv.getStyle().setRight(paneWidth + toolbarWidth, "px");
      if (scrollableCanvas != null)
        scrollableCanvas.triggerResize();
    }

  }
  /**
   * Leaves a 40 px margin inside the canvas div and takes the tighter axis, e.g. 840x640 for a
   * 400x200 animation gives min(2.0, 3.0) = 2.0.
   */
  private double getZoomFitZoomLevel()
  {
    DivElement canvasDiv = (DivElement)doc.querySelector("#mainCanvasDiv");
    return Math.min((canvasDiv.getClientWidth() - 40) / (double)anim.getWidth(), 
        (canvasDiv.getClientHeight() - 40) / (double)anim.getHeight());
  }

  /**
   * Paints layers in list order, so later layers cover earlier ones; hidden layers and images not
   * yet loaded are skipped. save/restore in finally keeps one layer's transform from leaking into
   * the next, even if drawing throws.
   */
  static void drawAnimationOnCanvas(CanvasRenderingContext2D context, AnimationFrame frame, ImagesForUi images)
  {
    for (AnimationLayer layer: frame.getLayers())
    {
      if (!layer.isVisible()) continue;
      ImageElement img = images.getImage(layer.getImage());
      if (img == null || !img.isComplete()) continue;
      context.save();
      try
      {
        // Canvas transform takes a, b, c, d, e, f column by column, so the entries go in as M11,
        // M21, M12, M22, then the translation M13, M23.
        context.transform(
            (float)layer.getAffineTransform().getM11(),
            (float)layer.getAffineTransform().getM21(),
            (float)layer.getAffineTransform().getM12(),
            (float)layer.getAffineTransform().getM22(),
            (float)layer.getAffineTransform().getM13(),
            (float)layer.getAffineTransform().getM23()
            
            );
        // The image is placed at its own offset before the layer transform applies, matching the
        // corners used by getWorldBoundsOfLayers().
        int objWorldX = layer.getImage().x;
        int objWorldY = layer.getImage().y;
        context.drawImage(img, objWorldX, objWorldY);
      }
      finally
      {
        context.restore();
      }
    }
  }
  
  /**
   * Clears first, so an out-of-range preview index leaves a blank canvas rather than a stale
   * frame.
   */
  private void drawPreviewCanvas()
  {
    CanvasElement canvas = (CanvasElement)doc.querySelector("#previewCanvas");
    CanvasRenderingContext2D context = (CanvasRenderingContext2D)canvas.getContext("2d");
    context.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
    if (previewAnimationFrame < anim.numFrames())
    {
      AnimationFrame frame = anim.getFrame(previewAnimationFrame);
      drawAnimationOnCanvas(context, frame, imagesUi);
    }
  }

  public void updateLayers()
  {
    frameLayersPane.setFrame(getFrame());
    frameLayersPane.updateLayers();
  }
  
  /**
   * Refreshes every part of the screen. It relies on scrollableCanvas and headingsPanel existing,
   * while the frame list and info panes are null-checked.
   */
  @Override
  public void update()
  {
    updateLayers();
    
    // Calculate some info about the frame and how big it is
    calculateFrameBounds();
    updateSelectionUi();
    scrollableCanvas.drawMainCanvas();

    if (frameListPane != null) frameListPane.updateFrames();

    if (infoPane != null)
    {
      infoPane.setFrame(getFrame());
      infoPane.update();
    }

    drawPreviewCanvas();
    headingsPanel.update();
  }

  /**
   * The delay is the current preview frame's duration in seconds times 1000, e.g. 0.25 gives 250
   * ms, and it falls back to 100 ms when the index is past the end.
   */
  private void startPreviewAnimation()
  {
    // Use the duration of the current preview frame in order to decide
    // how long to wait
    int timeBeforeNext = 100;
    if (previewAnimationFrame < anim.numFrames())
    {
      AnimationFrame frame = anim.getFrame(previewAnimationFrame);
      timeBeforeNext = (int)(frame.getDuration() * 1000.0);
    }
    if (previewAnimationTimer != null) return;
    previewAnimationTimer = win.setTimeout(new TimeoutHandler()
    {
      @Override
      public void onTimeoutHandler()
      {
        // The error is reported against the model and then rethrown, so it still reaches the
        // timer's caller.
        try {
          nextPreviewFrame();
        } catch (Throwable e) {
          AnimCompanion.showErrorReport(e, model);
          throw e;
        }
      }
    }, timeBeforeNext);
  }
  
  /**
   * Advances and wraps, e.g. with 3 frames the sequence is 0, 1, 2, 0. Each timeout schedules the
   * next one through startPreviewAnimation().
   */
  private void nextPreviewFrame()
  {
    previewAnimationFrame++;
    if (previewAnimationFrame >= anim.numFrames())
      previewAnimationFrame = 0;
    drawPreviewCanvas();
    // Must be cleared before rescheduling, or startPreviewAnimation() would see a pending timer
    // and return, ending the loop.
    previewAnimationTimer = null;
    startPreviewAnimation();
  }
  
  private void stopPreviewAnimation()
  {
    if (previewAnimationTimer == null) return;
    win.clearTimeout(previewAnimationTimer);
    previewAnimationTimer = null;
  }

  public static void open(WindowFrame frame, MainUi mainUi, UndoManager undo, AnimationSequence anim, ProjectFileManager fileManager)
  {
    AnimationUi ui = new AnimationUi(mainUi, frame, undo, anim, fileManager);
    ui.start();
  }
  
  /**
   * Maps all four corners of each layer's image rectangle through its transform. The box around
   * the mapped corners covers a rotated or sheared image, because an affine map sends the
   * rectangle to a parallelogram whose extremes are its corners. Hidden layers are included too.
   */
  void getWorldBoundsOfLayers(RectBoundaryCalculator calc, Iterable<AnimationLayer> layers) {
    for (AnimationLayer layer : layers)
    {
      calc.includePoint(
          layer.getAffineTransform().applyToX(layer.getImage().x, layer.getImage().y),
          layer.getAffineTransform().applyToY(layer.getImage().x, layer.getImage().y));
      calc.includePoint(
          layer.getAffineTransform().applyToX(layer.getImage().x + layer.getImage().width, layer.getImage().y),
          layer.getAffineTransform().applyToY(layer.getImage().x + layer.getImage().width, layer.getImage().y));
      calc.includePoint(
          layer.getAffineTransform().applyToX(layer.getImage().x + layer.getImage().width, layer.getImage().y + layer.getImage().height),
          layer.getAffineTransform().applyToY(layer.getImage().x + layer.getImage().width, layer.getImage().y + layer.getImage().height));
      calc.includePoint(
          layer.getAffineTransform().applyToX(layer.getImage().x, layer.getImage().y + layer.getImage().height),
          layer.getAffineTransform().applyToY(layer.getImage().x, layer.getImage().y + layer.getImage().height));
    }
  }

  /**
   * Scroll limits therefore always cover the animation area plus every layer of the current frame,
   * even ones placed off the animation area.
   */
  void calculateFrameBounds()
  {
    // Go through each image (including scrolled off screen ones) and
    // figure out the overall width, height and offset
    RectBoundaryCalculator rect = new RectBoundaryCalculator();
    // Seeds the box with the animation area and a one-unit border, so a frame with no layers still
    // gets those bounds.
    rect.includePoint(-1, -1);
    rect.includePoint(anim.getWidth() + 1, anim.getHeight() + 1);
    
    // Add in the images in the frame to adjust the bounds
    getWorldBoundsOfLayers(rect, getFrame().getLayers());
    
    RectDouble bounds = rect.getRect();
    // Widens the box by margins from viewToWorldW(20) and viewToWorldH(20), computed on each
    // update() from the canvas's current state.
    scrollableCanvas.setScrollableBounds(
        (int)bounds.getX() - scrollableCanvas.viewToWorldW(20),
        (int)bounds.getY() - scrollableCanvas.viewToWorldH(20),
        (int)Math.ceil(bounds.getX() + bounds.getWidth()) + 2 * scrollableCanvas.viewToWorldW(20),
        (int)Math.ceil(bounds.getY() + bounds.getHeight()) + 2 * scrollableCanvas.viewToWorldH(20));
  }
  
  /** Sets up and highlights selection borders on the image */
  public void updateSelectionUi()
  {
    scrollableCanvas.updateSelectionUi();
  }

  /**
   * A tab header paired with a contents element; it starts inactive, with the active class removed
   * and the contents hidden.
   */
  static class LowerPaneTab
  {
    Element tab;
    Element tabContents;
    boolean isActive = false;
    Runnable activate;
    Runnable deactivate;
    
    LowerPaneTab(Element tab, Element tabContents, Runnable activate, Runnable deactivate)
    {
      this.tab = tab;
      this.tabContents = tabContents;
      this.activate = activate;
      this.deactivate = deactivate;
      tab.getClassList().remove("activeTab");
      tabContents.getStyle().setDisplay("none");
    }
    
    /**
     * Only a real change of state runs activate or deactivate, so repeated calls with the same
     * value do nothing.
     */
    void setActive(boolean newActive)
    {
      boolean oldActive = isActive;
      isActive = newActive;
      if (newActive == oldActive) return;
      if (isActive)
      {
        tab.getClassList().add("activeTab");
        tabContents.getStyle().setDisplay("block");
        activate.run();
      }
      else
      {
        tab.getClassList().remove("activeTab");
        tabContents.getStyle().setDisplay("none");
        deactivate.run();
        // The contents are emptied after deactivate runs, so activate must rebuild them each time
        // the tab is shown again.
        tabContents.setInnerHTML("");
      }
    }
  }

  @Override
  public String getTitle()
  {
    return anim.getName();
  }

  /**
   * The same MainUi that the headings pane's back action restarts.
   */
  @Override
  public HtmlFullWindow getBackWindow()
  {
    return mainUi;
  }
}
