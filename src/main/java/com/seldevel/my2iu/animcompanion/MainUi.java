/*
 * Builds the main project screen: start() replaces the page body with the main HTML, wires the
 * menu bar, image pool, headings pane and the links that create, load from a template, duplicate,
 * flip and delete animations, and update() rebuilds the animation list with thumbnails and
 * selection checkboxes. The model, undo manager, file manager and selection set are shared by all
 * the handlers. Any handler that opens another screen calls detach() first, so this screen's
 * listeners stop reacting. Callers construct, optionally set the splash HTML, then call start();
 * open() also loads the model's images before start().
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationModelListener;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.DocumentFragment;
import elemental.dom.Element;
import elemental.dom.NodeList;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.EventRemover;
import elemental.events.MouseEvent;
import elemental.html.AnchorElement;
import elemental.html.ImageElement;
import elemental.html.InputElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class MainUi extends GenericHtmlFullWindow
{
  ProjectFileManager fileManager = new ProjectFileManager();
  AnimationModel model;
  
  ImagesForUi imagesUi;
  /**
   * Click listeners of the animation links built by update(); they are removed and refilled on
   * each update and removed again by detach().
   */
  List<EventRemover> animationEventListeners = new ArrayList<>();
  ImagePoolPane imagePoolPane;
  FileMenuBar fileMenuBar;
  Runnable newImageListener;
  HeadingsPane headingsPanel;
  UndoManager undo = new UndoManager();
  AnimationModelListener modelListener;
  /**
   * Animations whose checkbox is ticked; it outlives list rebuilds and is read by the duplicate,
   * flip and delete links.
   */
  Set<AnimationSequence> selectedAnimations = new HashSet<>();
  /**
   * Shown once by start() and then set back to null, so a later start() shows no splash.
   */
  String splashScreenHtmlToShow = null;
  
  public MainUi(WindowFrame win, AnimationModel model)
  {
    super(win);
    this.model = model;
    imagesUi = new ImagesForUi(win);
    
    // Rebuilds the screen whenever imagesUi reports a newly created image; registered in initUi()
    // and unregistered in detach().
    newImageListener = new Runnable() {
      @Override
      public void run() {
        update();
      }
    };
  }
  
  public void setSplashScreenHtml(String splashHtml)
  {
    this.splashScreenHtmlToShow = splashHtml;
  }
  
  public void start()
  {
    // The body is cleared and refilled before initUi() because initUi() looks up its elements by
    // id in this HTML.
    util.clearBody();
    util.appendInnerHtml(doc.getBody(), UiResources.uiHtml.getAnimationListMainUiHtml().getText());
    initUi();
    if (splashScreenHtmlToShow != null)
    {
      showSplashScreen();
      splashScreenHtmlToShow = null;
    }
  }
  
  private void initUi()
  {
    imagesUi.addImageCreationListener(newImageListener);
    fileMenuBar = addChildToDetach(FileMenuBar.createFor(util, this, 
        doc.querySelector("#fixedTopMenuBar"), fileManager, model));
    // Undo is followed by a full update so the list reflects the restored state; the redo action
    // does not call update().
    if (AnimConfig.instance().hasUndos())
      fileMenuBar.enableUndoMenu(new Runnable() {
        @Override
        public void run() {
          undo.undo();
          update();
        }
      }, new Runnable() {
        @Override
        public void run() {
          undo.redo();
        }
      });
    imagePoolPane = 
        addChildToDetach(ImagePoolPane.createFor(util,
            doc.querySelector("#imagePoolDiv"), imagesUi, undo, model,
            new Runnable() {
              @Override
              public void run() {
                AddLayerImageUi.chooseAndLoadImages(util, undo, imagesUi, model);
              }
            }, 
            new Runnable() {
              @Override
              public void run() {
                MainUi.this.update();
              }
            },
            false, true));
    imagePoolPane.setImageReplaceHandler(new Util.Consumer<AnimationImage>() {
      @Override
      public void accept(AnimationImage image) {
        // This screen is detached before the replace screen opens, so its listeners don't react to
        // edits made there.
        detach();
        ReplaceImageUi.open(util, MainUi.this, undo, model, image, imagesUi, fileManager);
      }
    });
    addListener(
        win.addEventListener(Event.FOCUS,
            new EventListener() {
          @Override
          public void handleEvent(Event evt) {
            // On each window focus the model is resynced with the project files, so changes made
            // to those files while the window was in the background are picked up.
            fileManager.resyncModelWithFiles(model, undo, imagesUi);
          }
        }, false));

    // Initialize the new animation link
    addMouseListenerTo(MouseEvent.CLICK, doc.querySelector("a#newAnimation"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent ev) {
        ev.preventDefault();
        AnimationSequence anim = new AnimationSequence();
        int num = 1;
        // Tries Animation1, Animation2, and so on, restarting the scan of all animations after
        // each clash; with Animation1 and Animation2 taken, num ends at 3 and the name is
        // Animation3.
        nameSearching:
        while (true)
        {
          String testname = "Animation" + num;
          for (AnimationSequence a: model.getAnimations())
            if (testname.equals(a.getName()))
            {
              num = num + 1;
              continue nameSearching;
            }
          anim.setName(testname);
          break;
        }
        // Try to automatically determine a good initial size for the 
        // new animations
        if (model.numAnimations() > 0) {
          anim.setWidth(model.getAnimation(0).getWidth());
          anim.setHeight(model.getAnimation(0).getHeight());
        }
        else {
          // With no animations the size is the bounding box of the images' right and bottom edges,
          // e.g. images at x=10 width 100 and x=0 width 300 give width 300; with no images it
          // stays 500 by 500.
          int maxX = 500;
          int maxY = 500;
          boolean first = true;
          for (AnimationImage img: model.getAllImages())
          {
            if (first) 
            {
              // The 500 defaults are dropped at the first image, so the box can be smaller than
              // 500; edges below zero still count as 0.
              maxX = 0;
              maxY = 0;
              first = false;
            }
            maxX = Math.max(maxX, img.width + img.x);
            maxY = Math.max(maxY, img.height + img.y);
          }
          anim.setWidth(maxX);
          anim.setHeight(maxY);
        }
        // A new animation starts with exactly one empty frame.
        anim.setNewFrameSet(Arrays.asList(new AnimationFrame()));
        model.animations.add(anim);
        // The undo history is reset after each change this screen makes to the animation list or
        // transforms.
        undo.reset();
        detach();
        AnimationUi.open(util, MainUi.this, undo, anim, fileManager);
      }
    });
    addMouseListenerTo(MouseEvent.CLICK, doc.querySelector("a#loadTemplate"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent ev) {
        ev.preventDefault();
        detach();
        TemplateChooserUi.open(util, undo, imagesUi, MainUi.this, model);
      }
    });
    // Initialize the duplicate animations link
    addMouseListenerTo(MouseEvent.CLICK, doc.querySelector("a#duplicateAnimation"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent ev) {
        ev.preventDefault();
        // Copies go to the end of the list and are not added to the selection.
        for (AnimationSequence anim: selectedAnimations)
        {
          AnimationSequence newAnim = anim.duplicate();
          model.animations.add(newAnim);
        }
        undo.reset();
        update();
      }
    });
    // Initialize the flip animation horizontally link
    addMouseListenerTo(MouseEvent.CLICK, doc.querySelector("a#flipAnimationHorizontally"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent ev) {
        ev.preventDefault();
        for (AnimationSequence anim: selectedAnimations)
        {
          // Combines a horizontal mirror (scale -1, 1) with a shift by the animation's width; each
          // layer's transform in every frame is replaced by this matrix applied to it, so all
          // frames flip alike.
          CanvasMatrix xform = CanvasMatrix.translateMatrix(anim.getWidth(), 0).applyTo(CanvasMatrix.scaleMatrix(-1, 1));
          for (AnimationFrame frame: anim.getFrames())
          {
            for (AnimationLayer layer: frame.getLayers())
              layer.setAffineTransform(xform.applyTo(layer.getAffineTransform()));
          }
        }
        undo.reset();
        update();
      }
    });
    // Initialize the flip animation vertically link
    addMouseListenerTo(MouseEvent.CLICK, doc.querySelector("a#flipAnimationVertically"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent ev) {
        ev.preventDefault();
        for (AnimationSequence anim: selectedAnimations)
        {
          // Same as the horizontal flip, but mirrors on y and shifts by the animation's height.
          CanvasMatrix xform = CanvasMatrix.translateMatrix(0, anim.getHeight()).applyTo(CanvasMatrix.scaleMatrix(1, -1));
          for (AnimationFrame frame: anim.getFrames())
          {
            for (AnimationLayer layer: frame.getLayers())
              layer.setAffineTransform(xform.applyTo(layer.getAffineTransform()));
          }
        }
        undo.reset();
        update();
      }
    });

    addMouseListenerTo(MouseEvent.CLICK, doc.querySelector("a#deleteAnimation"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent ev) {
        ev.preventDefault();
        model.animations.removeAll(selectedAnimations);
        // The selection is cleared so it holds no animation that is no longer in the model.
        selectedAnimations.clear();
        undo.reset();
        update();
      }
    });

    // Any change to frame sets, frame content or durations rebuilds the whole screen; removed in
    // detach() so a hidden screen stops redrawing.
    modelListener = new AnimationModelListener() {
      @Override
      public void animFrameSetChanged(AnimationSequence anim, boolean isInteractive) {
        update();
      }
      
      @Override
      public void frameContentChanged(AnimationFrame frame, boolean isInteractive) {
        update();
      }
      
      @Override
      public void frameDurationChanged(AnimationFrame frame, boolean isInteractive) {
        update();
      }
    };
    model.addModelListener(modelListener);
    
    headingsPanel = addChildToDetach(HeadingsPane.createFor(util, doc.querySelector("#headingsPanel"), this, null));
    
    // First render, once every pane and handler is in place.
    update();
  }
  
  private void showSplashScreen()
  {
    // The splash HTML is parsed and its first div is taken as the overlay element.
    final Element splash = util.createInnerHtml(splashScreenHtmlToShow).querySelector("div");
    util.addMouseListener(MouseEvent.CLICK, splash.querySelector("#exitSplash"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent event) {
        event.preventDefault();
        // The close control removes the overlay from the page.
        splash.getParentElement().removeChild(splash);
      }
    });
    NodeList links = splash.querySelectorAll(".infoSplash a");
    for (int n = 0; n < links.getLength(); n++)
    {
      final AnchorElement a = (AnchorElement)links.item(n);
      util.addMouseListener(MouseEvent.CLICK, a, new MouseEventListener() {
        @Override
        public void handleEvent(MouseEvent event) {
          event.preventDefault();
          // Links in the info area open in an external browser instead of navigating this page.
          util.launchWebBrowser(a.getHref());
        }
      });
    }
    // Appended last to the body, after the main UI content.
    doc.getBody().appendChild(splash);
  }
  
  @Override
  public void detach() {
    // Besides the base class cleanup, removes the listeners this class registered directly: image
    // creation, animation links and the model listener.
    super.detach();
    imagesUi.removeImageCreationListener(newImageListener);
    util.removeEventListeners(animationEventListeners);
    model.removeModelListener(modelListener);
    modelListener = null;
  }
  
  @Override
  public void update()
  {
    imagePoolPane.update();
    
    // Display animations in the list
    Element animations = doc.querySelector("#animationList");
    // Emptying the list discards the old link elements, so their listeners are removed and the
    // list reset before rebuilding.
    animations.setInnerHTML("");
    for (EventRemover listen: animationEventListeners)
      listen.remove();
    animationEventListeners.clear();
    for (final AnimationSequence anim: model.getAnimations())
    {
      // Construct the links to the animation
      DocumentFragment direct = util.createInnerHtml(UiResources.uiHtml.getAnimationSequenceButtonHtml().getText());
      final AnchorElement animLink = (AnchorElement) direct.querySelector("a");
      animLink.setAttribute("text", anim.getName());
      Element animTitle = direct.querySelector("span.animationSequenceButtonTitle");
      animTitle.setTextContent(anim.getName());
      final InputElement checkbox = (InputElement)direct.querySelector("input");
      // Re-checks boxes of selected animations, so the selection survives each rebuild.
      if (selectedAnimations.contains(anim)) checkbox.setChecked(true);
      util.addEventListener(Event.CLICK, checkbox, new EventListener() {
        @Override
        public void handleEvent(Event evt) {
          // Stops the click from reaching click handlers on ancestor elements, and toggles
          // membership in the set rather than reading the checkbox state.
          evt.stopPropagation();
          if (selectedAnimations.contains(anim))
            selectedAnimations.remove(anim);
          else
            selectedAnimations.add(anim);
        }
      });
      // Add additional information, like thumbnails of the frames
      Element thumbsDiv = direct.querySelector(".animationSequenceThumbnails");
      for (AnimationFrame frame: anim.getFrames())
      {
        DocumentFragment box = util.createInnerHtml(UiResources.uiHtml.getAnimationSequenceFrameThumbnailHtml().getText());
        ImageElement img = (ImageElement)box.querySelector("img");
        // The thumbnail size comes from the template's data-thumbnail-size attribute;
        // Integer.parseInt throws if it is missing or not an integer.
        img.setSrc(imagesUi.createThumbnailImageString(anim, frame, 
            Integer.parseInt(img.getAttribute("data-thumbnail-size"))));
        thumbsDiv.appendChild(box);
      }
      animations.appendChild(direct);
      
      // The link listener is kept so the next update() or detach() can remove it.
      animationEventListeners.add(util.addMouseListener(MouseEvent.CLICK, animLink, new MouseEventListener() {
        @Override
        public void handleEvent(MouseEvent ev) {
          ev.preventDefault();
          detach();
          AnimationUi.open(util, MainUi.this, undo, anim, fileManager);
        }
      }));
    }
    headingsPanel.update();
  }
  
  @Override
  public String getTitle() {
    String suffix = ProjectFileManager.getDefaultFileExtension();
    String name = fileManager.getFileName();
    // Strips the default project extension for the title, so a file named walk plus that extension
    // shows as walk; other names are returned unchanged.
    if (name.endsWith(suffix))
    {
      name = name.substring(0, name.length() - suffix.length());
    }
    return name;
  }
  
  @Override
  public HtmlFullWindow getBackWindow() {
    // The main screen has no window to go back to.
    return null;
  }


  /**
   * Uses the field's default ProjectFileManager and, unlike open(), does not create the model's
   * images first.
   */
  public static void openWithSplash(final WindowFrame winFrame, AnimationModel model, String splashScreenHtml)
  {
    MainUi main = new MainUi(winFrame, model);
    main.setSplashScreenHtml(splashScreenHtml);
    main.start();
  }

  public static MainUi open(final WindowFrame winFrame, ProjectFileManager fileManager,
      AnimationModel model)
  {
    MainUi main = new MainUi(winFrame, model);
    // The file manager is replaced before start(), so the menu bar and handlers built in initUi()
    // get this one.
    main.fileManager = fileManager;
    // Make sure all images are loaded
    main.imagesUi.createImages(model, model.getAllImages());
    main.start();
    return main;
  }
}
