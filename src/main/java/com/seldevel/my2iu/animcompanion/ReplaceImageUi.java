/*
 * Full-window screen where the user picks an image from the image pool to take the place of one
 * given image across the animations. start renders the HTML template, and initUi wires the pool
 * pane, the buttons and the headings. update redraws the old-image preview and both panes. Picking
 * an image replaces the old one in the model, may remove it from its source, clears undo and
 * returns to the previous window. Every exit path calls detach before previous.start, so the
 * listeners registered here are torn down before the other window starts.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.MouseEvent;
import elemental.html.ImageElement;
import elemental.html.InputElement;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

public class ReplaceImageUi extends GenericHtmlFullWindow
{
    ProjectFileManager fileManager;
    UndoManager undo;
    AnimationModel model;
    ImagesForUi imagesUi;
    ImagePoolPane imagePoolPane;
    HtmlFullWindow previous;
    AnimationImage imageToReplace;
    /**
     * Kept as a field so that detach can pass removeImageCreationListener the very instance that
     * initUi registered.
     */
    Runnable imageCreationListener;
    HeadingsPane headingsPanel;
    
    public ReplaceImageUi(HtmlFullWindow previous, WindowFrame win, UndoManager undo, AnimationModel model, AnimationImage imageToReplace, ImagesForUi imagesUi, ProjectFileManager fileManager)
    {
        super(win);
        this.model = model;
        this.imageToReplace = imageToReplace;
        this.previous = previous;
        this.fileManager = fileManager;
        this.imagesUi = imagesUi;
        this.undo = undo;
        this.imageCreationListener = new Runnable() {
            @Override public void run() { update(); }
        };
    }

    @Override
    public void start()
    {
        util.clearBody();
        util.appendInnerHtml(doc.getBody(), UiResources.uiHtml.getReplaceImageFrameHtml().getText());
        initUi();
    }

    @Override
    public void detach()
    {
        super.detach();
        // The headings panel is not passed through addChildToDetach in this class, unlike the pool
        // pane, so it is detached by hand here.
        imagesUi.removeImageCreationListener(imageCreationListener);
        headingsPanel.detach();
    }

    private void initUi()
    {
        // Create the image pool
        imagesUi.addImageCreationListener(imageCreationListener);
        // The first Runnable opens the chooser that loads new images into the model, and the
        // second only refreshes this screen. addChildToDetach hands back the pane it is given, so
        // the pane is stored and registered in one step.
        imagePoolPane = addChildToDetach(ImagePoolPane.createFor(util, doc.querySelector("#imagePoolDiv"), imagesUi, undo, model, new Runnable() {
            @Override public void run()
            {
                AddLayerImageUi.chooseAndLoadImages(util, undo, imagesUi, model);
            }
        }, new Runnable() {
            @Override public void run() { update(); }
        }, false, false));
        imagePoolPane.setImageClickHandler(new Util.Consumer<AnimationImage>() {
            @Override public void accept(AnimationImage imageToUse)
            {
                // The checkbox is read at click time, not when the screen opened. Both branches
                // first replace the image in the animations; only the checked branch then removes
                // the old image from the source that holds it.
                if ((((InputElement)doc.querySelector("input#removeAfterReplace")).isChecked()))
                {
                    model.replaceImageInAnimations(imageToReplace, imageToUse);
                    imageToReplace.source.removeImage(imageToReplace);
                }
                else
                {
                    model.replaceImageInAnimations(imageToReplace, imageToUse);
                }
                undo.reset(); // Make sure to clear any prior restore point
                // detach runs before previous.start, so this screen's listeners, including the
                // focus and image-creation ones, are gone before the other window takes over.
                detach();
                previous.start();
            }
        });
        imagePoolPane.setImageReplaceHandler(new Util.Consumer<AnimationImage>() {
            @Override public void accept(AnimationImage imageToUse)
            {
                update();
            }
        });
        addListener(win.addEventListener("focus", new EventListener() {
            @Override public void handleEvent(Event evt)
            {
                // Whenever the window gains focus, the model and the UI images are resynced with
                // the files through ProjectFileManager, with null as the second argument.
                ProjectFileManager.resyncModelWithFiles(model, null, imagesUi);
            }
        }, false));
        
        // Extra buttons
        addMouseListenerTo("click", doc.querySelector("#done"), new MouseEventListener() {
            @Override public void handleEvent(MouseEvent evt)
            {
                evt.preventDefault();
                detach();
                previous.start();
            }
        });
        
        headingsPanel = HeadingsPane.createFor(util, doc.querySelector("#headingsPanel"), this, new Runnable() {
            @Override public void run()
            {
                detach();
                previous.start();
            }
        });
        update();
    }
    
    /**
     * update uses imagePoolPane and headingsPanel, which initUi creates, so it only works after
     * start has run.
     */
    @Override
    public void update()
    {
        // Show the old image
        ImageElement oldImage = imagesUi.getImage(imageToReplace);
        // Kind of a hack, but since both images have a similar structure, we can just copy the src of
        // the image from the image pool directly so I don't need to replicate all of the image loading,
        // resizing, error correcting stuff 
        ((ImageElement)doc.querySelector("#oldImage img")).setSrc(oldImage.getSrc());
        // The caption under the preview is the image's layerString.
        doc.querySelector("#oldImageName").setTextContent(imageToReplace.layerString);

        imagePoolPane.update();
        headingsPanel.update();
    }

    @Override
    public String getTitle()
    {
        return "Replace Image";
    }
    
    @Override
    public HtmlFullWindow getBackWindow()
    {
        return previous;
    }

    public static void open(
            WindowFrame win, HtmlFullWindow mainUi,UndoManager undo, AnimationModel model, AnimationImage imageToReplace,
            ImagesForUi imagesUi, ProjectFileManager fileManager)
    {
        // Builds the screen with mainUi as the window to return to and starts it at once.
        new ReplaceImageUi(mainUi, win, undo, model, imageToReplace, imagesUi, fileManager).start();
    }
}
