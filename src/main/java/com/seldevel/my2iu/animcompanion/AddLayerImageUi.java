/*
 * Provides the screen for adding images from the image pool as new layers of one frame of an
 * animation sequence. start loads the page HTML, and initUi then builds the layers, frame-list,
 * image-pool and headings panes and wires listeners on the image UI, the model and the layer
 * selection. Every listener ends in update, which redraws all panes for the frame at
 * currentFrameIndex. That index is the shared state the frame list writes through an accessor.
 * detach must run before leaving the screen so these listeners stop redrawing it.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationImageSource;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationModelListener;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.ChangeLayerSetCommand;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.MouseEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solneren.my2iu.gradients.elemental.JavaOpaqueFile;
import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.OpaqueFile;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

public class AddLayerImageUi extends GenericHtmlFullWindow
{
    ProjectFileManager fileManager;
    UndoManager undo;
    AnimationModel model;
    ImagesForUi imagesUi;
    FrameListPane framesListPane;
    FrameLayersPane frameLayersPane;
    ImagePoolPane imagePoolPane;
    HtmlFullWindow mainUi;
    LayerSelection layerSelection;
    AnimationSequence anim;
    /**
     * Position of the edited frame within anim. Panes resolve it through getFrame, so a change
     * made by the frame list takes effect on the next update.
     */
    int currentFrameIndex;
    
    Runnable layerSelectionListener;
    Runnable imageCreationListener;
    AnimationModelListener modelListener;
    HeadingsPane headingsPanel;
    
    public AddLayerImageUi(HtmlFullWindow mainUi, WindowFrame frame, ImagesForUi imagesUi, UndoManager undo, LayerSelection layerSelection, AnimationModel model, AnimationSequence anim, AnimationFrame animFrame, ProjectFileManager fileManager)
    {
        super(frame);
        this.mainUi = mainUi;
        this.undo = undo;
        this.anim = anim;
        // The frame passed in is turned into an index here, and later code works only with the
        // index.
        this.currentFrameIndex = anim.getFrameIndex(animFrame);
        this.fileManager = fileManager;
        this.imagesUi = imagesUi;
        this.layerSelection = layerSelection;
        this.model = model;
        // Built once in the constructor so that initUi and detach use the same instance, which
        // listener removal needs.
        imageCreationListener = new Runnable() {
            @Override
            public void run()
            {
                AddLayerImageUi.this.update();
            }
        };
    }

    
    /**
     * Resolves the frame on every call rather than caching it, so it always follows
     * currentFrameIndex.
     */
    AnimationFrame getFrame()
    {
        return anim.getFrame(currentFrameIndex);
    }

    @Override
    public void start()
    {
        // The page HTML must be in the body before initUi, which looks up elements such as
        // #layersDiv and #done.
        util.clearBody();
        util.appendInnerHtml(doc.getBody(), 
                UiResources.uiHtml.getAddAnimationToFrameHtml().getText());
        initUi();
    }
    
    @Override
    public void detach()
    {
        // Removes the three external listeners so model or selection changes no longer redraw this
        // closed screen.
        super.detach();
        imagesUi.removeImageCreationListener(imageCreationListener);
        model.removeModelListener(modelListener);
        modelListener = null;
        layerSelection.removeListener(layerSelectionListener);
        layerSelectionListener = null;
    }
    
    /**
     * The first filter limits the open dialog to image types, and the second lets any file be
     * chosen.
     */
    static WindowFrame.FileExtension [] getImageFileExtensions()
    {
        return new WindowFrame.FileExtension[] {
                new WindowFrame.FileExtension("Image Files (*.png,*.jpg,*.jpeg,*.gif,*.psd)", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.psd"),
                new WindowFrame.FileExtension("All Files (*.*)", "*.*")
        };
    }
    
    static void chooseAndLoadImages(
            WindowFrame frame, UndoManager undo, ImagesForUi imagesUi, AnimationModel model)
    {
        frame.openMultipleFilesDialog(new WindowFrame.FilesChosenCallback() {
            @Override public void handleFiles(List<OpaqueFile> files)
            {
                // A null list means the dialog was cancelled, and nothing changes.
                if (files == null) return;
                try
                {
                    List<AnimationImageSource> sources = new ArrayList<>();
                    List<AnimationImage> images = new ArrayList<>();
                    for (OpaqueFile file : files)
                    {
                        // Each chosen file is cast to JavaOpaqueFile to reach its File. One file
                        // may give several images, for example a layered file yielding three
                        // images adds three entries to images.
                        AnimationImageSource source = new ImageLoader().loadImages(((JavaOpaqueFile)file).getFile());
                        sources.add(source);
                        images.addAll(source.getImages());
                    }
                    // Sources reach the model only after every file has loaded, so an IOException
                    // on any file leaves the model unchanged and is reported to the user.
                    model.imageSources.addAll(sources);
                    imagesUi.createImages(model, images);
                    // After a successful import the undo manager is reset.
                    undo.reset();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    AnimCompanion.showErrorReport(e, model);
                }
            }
        }, getImageFileExtensions());
    }

    private void initUi()
    {
        imagesUi.addImageCreationListener(imageCreationListener);
        // Set up the components
        frameLayersPane = addChildToDetach(FrameLayersPane.createFor(util, doc.querySelector("#layersDiv"), imagesUi, undo, model, layerSelection, null));
        // Lets FrameListPane read and write currentFrameIndex without owning it.
        final FrameListPane.FrameIndexAccessor frameIndex = new FrameListPane.FrameIndexAccessor() {
            @Override
            public void set(int index)
            {
                currentFrameIndex = index;
            }
            
            @Override
            public int get()
            {
                return currentFrameIndex;
            }
        };
        framesListPane = FrameListPane.createFor(util, imagesUi, undo, frameIndex, model, anim, layerSelection, doc.querySelector("#framesDiv"), new Util.Consumer<Integer>()
        {
            @Override
            public void accept(Integer value)
            {
                // The boxed value is unboxed for comparison, so clicking the frame already shown
                // does nothing. Otherwise the old frame's layer selection is cleared without
                // notifying listeners, and the screen is redrawn.
                if (value == frameIndex.get()) return;
                frameIndex.set(value);
                layerSelection.clearSilently();
                update();
            }
        });
        // The first runnable is the import action and the second redraws the screen after pool
        // changes.
        imagePoolPane = addChildToDetach(ImagePoolPane.createFor(util, doc.querySelector("#imagePoolDiv"), imagesUi, undo, model, new Runnable() {            
            @Override
            public void run()
            {
                chooseAndLoadImages(util, undo, imagesUi, model);
            }
        }, new Runnable() {
            @Override
            public void run()
            {
                update();
            }
        }, true, true));
        // Clicking a pool image appends a new layer holding that image as an undoable
        // ChangeLayerSetCommand. For a frame with layers [A, B], oldLayers is [A, B] and newLayers
        // is [A, B, L].
        imagePoolPane.setImageClickHandler(new Util.Consumer<AnimationImage>() {
            @Override
            public void accept(AnimationImage image)
            {
                AnimationLayer layer = new AnimationLayer();
                layer.setImage(image);

                // Create an undoable command
                List<AnimationLayer> oldLayerList = new ArrayList<>();
                List<AnimationLayer> newLayerList = new ArrayList<>();
                // Copies the current layers into a separate list, so the command's before-state
                // and after-state are distinct lists.
                for (AnimationLayer oldLayer : getFrame().getLayers())
                    oldLayerList.add(oldLayer);
                newLayerList.addAll(oldLayerList);
                newLayerList.add(layer);
                ChangeLayerSetCommand cmd = new ChangeLayerSetCommand();
                cmd.model = model;
                cmd.frame = getFrame();
                cmd.oldLayers = oldLayerList;
                cmd.newLayers = newLayerList;
                undo.doCommand(cmd, false);
            }
        });
        // Detaches this screen before opening the replace screen and passes this as the screen to
        // return to.
        imagePoolPane.setImageReplaceHandler(new Util.Consumer<AnimationImage>() {
            @Override
            public void accept(AnimationImage image)
            {
                detach();
                ReplaceImageUi.open(util, AddLayerImageUi.this, undo, model, image, imagesUi, fileManager);
            }
        });

        // Each time the window gains focus, the model is resynced with the project files.
        addListener(win.addEventListener("focus", new EventListener() {
            @Override
            public void handleEvent(Event evt)
            {
                ProjectFileManager.resyncModelWithFiles(model, undo, imagesUi);
            }
        }, false));
        
        addMouseListenerTo("click", doc.querySelector("#done"), new MouseEventListener() {
            @Override
            public void handleEvent(MouseEvent event)
            {
                event.preventDefault();
                // detach runs before mainUi.start so this screen's listeners are gone before the
                // main UI takes over.
                detach();
                mainUi.start();
            }
        });
        
        // The headings pane's back action leaves the same way as the done button.
        headingsPanel = addChildToDetach(HeadingsPane.createFor(util,
                doc.querySelector("#headingsPanel"), this, new Runnable() {
                    @Override
                    public void run()
                    {
                        detach();
                        mainUi.start();
                    }
                }));

        
        modelListener = new AnimationModelListener() {

            @Override
            public void frameContentChanged(AnimationFrame frame, boolean isInteractive)
            {
                // Only non-interactive changes repair the selection and redraw. Interactive ones
                // (drags in progress) are ignored here.
                if (!isInteractive) 
                {
                    layerSelection.makeConsistent(getFrame());
                    update();
                }
            }

            @Override
            public void animFrameSetChanged(AnimationSequence anim,
                    boolean isInteractive)
            {
                // Any change to the sequence's frame set drops the selection before the redraw.
                layerSelection.clearSilently();
                update();
            }
            
        };
        model.addModelListener(modelListener);
        layerSelectionListener = new Runnable() {
            @Override
            public void run()
            {
                // Repairs the selection against the current frame before redrawing, as the model
                // listener does.
                layerSelection.makeConsistent(getFrame());
                update();
            }
        };
        layerSelection.addListener(layerSelectionListener);

        // Initial draw once all panes and listeners exist.
        update();
    }
    

    @Override
    public void update()
    {
        // Points the layers pane at the current frame before it rebuilds, so a frame switch shows
        // the new frame's layers.
        frameLayersPane.setFrame(getFrame());
        frameLayersPane.updateLayers();
        framesListPane.updateFrames();
        imagePoolPane.update();
        headingsPanel.update();
    }
    
    @Override
    public String getTitle()
    {
        return "Add to Animation";
    }
    
    @Override
    public HtmlFullWindow getBackWindow()
    {
        return mainUi;
    }
    
    /**
     * Builds the screen and starts it at once.
     */
    public static void open(WindowFrame frame, UndoManager undo, ImagesForUi imagesUi, HtmlFullWindow mainUi, LayerSelection layerSelection, AnimationModel model, AnimationSequence anim, AnimationFrame animFrame, ProjectFileManager fileManager)
    {
        new AddLayerImageUi(mainUi, frame, imagesUi, undo, layerSelection, model, anim, animFrame, fileManager).start();
    }
}
