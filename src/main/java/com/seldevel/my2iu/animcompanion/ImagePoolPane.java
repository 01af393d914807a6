/*
 * Renders the image pool: one group per AnimationImageSource in the model, each holding a button
 * for every image that already has a UI element in ImagesForUi. attach must run first, because it
 * inserts the pane's HTML and stores the parent that update queries. update rebuilds the whole
 * list, dropping the previous click listeners held in imageListListeners before adding new ones,
 * and detach drops them too. Group and per-image actions change the model, reset the undo history
 * and run fullUpdateAction, while image clicks and replace requests go to the handlers set by the
 * two setters.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationImageSource;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.DocumentFragment;
import elemental.dom.Element;
import elemental.events.EventRemover;
import elemental.events.MouseEvent;
import elemental.html.ImageElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solneren.my2iu.gradients.elemental.JavaOpaqueFile;
import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.OpaqueFile;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

public class ImagePoolPane extends GenericHtmlWindow
{
    Element parent;
    ImagesForUi imagesUi;
    AnimationModel model;
    UndoManager undo;
    boolean showActionIcon;
    boolean showEditingUi;
    Util.Consumer<AnimationImage> imageClickHandler;
    Util.Consumer<AnimationImage> imageReplaceHandler;
    Runnable loadFromFileAction;
    Runnable fullUpdateAction;
    /**
     * Removers for every listener added by update, so the next update or detach can take them all
     * off before the elements they point at are discarded.
     */
    List<EventRemover> imageListListeners = new ArrayList<>();
    
    public ImagePoolPane(WindowFrame util, ImagesForUi imagesUi, UndoManager undo,
            AnimationModel model,
            Runnable loadFromFileAction,
            Runnable fullUpdateAction,
            boolean showActionIcon, boolean showEditingUi)
    {
        super(util);
        this.undo = undo;
        this.model = model;
        this.imagesUi = imagesUi;
        this.showActionIcon = showActionIcon;
        this.loadFromFileAction = loadFromFileAction;
        this.fullUpdateAction = fullUpdateAction;
        this.showEditingUi = showEditingUi;
    }

    public void setImageClickHandler(Util.Consumer<AnimationImage> imageClickHandler)
    {
        this.imageClickHandler = imageClickHandler;
    }

    public void setImageReplaceHandler(Util.Consumer<AnimationImage> imageReplaceHandler)
    {
        this.imageReplaceHandler = imageReplaceHandler;
    }
    
    /**
     * Inserts the pane HTML before the parent's existing first child and wires the add-image link
     * to loadFromFileAction; with editing off the link is hidden, but its listener stays
     * registered.
     */
    public void attach(Element parent)
    {
        this.parent = parent;
        util.insertInnerHtml(parent, UiResources.uiHtml.getImagePoolPaneHtml().getText(), parent.getFirstChild());
        addMouseListenerTo("click", parent.querySelector("#addImage"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent evt)
            {
                evt.preventDefault();
                loadFromFileAction.run();
            }
        });
        if (!showEditingUi)
        {
            parent.querySelector("#addImage").getStyle().setDisplay("none");
        }
    }
    
    @Override
    public void detach()
    {
        super.detach();
        // The list listeners are kept apart from those added through addMouseListenerTo, so they
        // are removed here as well.
        util.removeEventListeners(imageListListeners);
    }
    
    public void update()
    {
        Element imagePoolDiv = parent.querySelector("#imagePoolList");
        // Old listeners are removed before the innerHTML is cleared, so none are left pointing at
        // discarded elements.
        util.removeEventListeners(imageListListeners);
        imagePoolDiv.setInnerHTML("");
        for (AnimationImageSource source : model.getImageSources())
        {
            DocumentFragment fragment = util.createInnerHtml(UiResources.uiHtml.getImagePoolFileGroupHtml().getText());
            fragment.querySelector(".imagePoolGroupFileName").setTextContent(new File(source.getFileName()).getName());
            Element imagesDiv = fragment.querySelector(".imagePoolGroupImages");
            // anyLinked ends true only for a file source with at least one image not marked
            // isUnsynced; for example, images [unsynced, synced] from a file show the linked
            // symbol, while all unsynced show the doubled unlinked symbol.
            boolean anyLinked = false;
            for (AnimationImage img : source.getImages())
            {
                if (source.isFromFile() && !img.isUnsynced)
                    anyLinked = true;
            }
            // Sources not from a file show a dash and have no group unlink link.
            if (!source.isFromFile())
            {
                fragment.querySelector(".imagePoolGroupLinked").setTextContent("-");
                fragment.querySelector(".imagePoolGroupUnlink").getStyle().setDisplay("none");
            }
            else
            {
                imageListListeners.add(util.addMouseListener("click", fragment.querySelector("a.imagePoolGroupUnlink"), new MouseEventListener()
                {
                    @Override
                    public void handleEvent(MouseEvent evt)
                    {
                        evt.preventDefault();
                        source.unlinkImages();
                        // Unlinking changes the model outside the undo history, so the history is
                        // reset before the full redraw; the delete and relink handlers follow the
                        // same order.
                        undo.reset();
                        fullUpdateAction.run();
                    }
                }));
                if (anyLinked)
                    fragment.querySelector(".imagePoolGroupLinked").setTextContent("\u26ad");
                else
                    fragment.querySelector(".imagePoolGroupLinked").setTextContent("\u26ac\u26ac");
            }
            // Only the options block is hidden; the delete and relink listeners below are still
            // attached to its links.
            if (!showEditingUi)
            {
                fragment.querySelector(".imagePoolGroupOptions").getStyle().setDisplay("none");
            }
            imageListListeners.add(util.addMouseListener("click", fragment.querySelector("a.imagePoolGroupDelete"), new MouseEventListener()
            {
                @Override
                public void handleEvent(MouseEvent evt)
                {
                    evt.preventDefault();
                    model.deleteImageSource(source);
                    undo.reset();
                    fullUpdateAction.run();
                }
            }));
            imageListListeners.add(util.addMouseListener("click", fragment.querySelector("a.imagePoolGroupRelink"), new MouseEventListener()
            {
                @Override
                public void handleEvent(MouseEvent evt)
                {
                    evt.preventDefault();
                    // ImagePoolPane.this.util names the pane's WindowFrame from inside the
                    // anonymous listener; the dialog offers the same extensions as
                    // AddLayerImageUi.
                    ImagePoolPane.this.util.openFileDialog(new WindowFrame.FilesChosenCallback()
                    {
                        @Override
                        public void handleFiles(List<OpaqueFile> files)
                        {
                            try
                            {
                                // Only the first chosen file is used, cast to JavaOpaqueFile; the
                                // source is pointed at its canonical path, and then the model is
                                // resynced with the files through ProjectFileManager.
                                File f = ((JavaOpaqueFile)files.get(0)).getFile();
                                source.relinkImages(f.getCanonicalPath());
                                undo.reset();
                                ProjectFileManager.resyncModelWithFiles(model, undo, imagesUi);
                                fullUpdateAction.run();
                            }
                            catch (IOException e)
                            {
                                // An IOException skips the remaining steps of this handler,
                                // including the redraw.
                                e.printStackTrace();
                            }
                        }
                    }, AddLayerImageUi.getImageFileExtensions());
                }
            }));
            // Appending moves the fragment's nodes into the list and leaves the fragment empty, so
            // the image buttons below are added through imagesDiv, which was found before the move
            // and now lives in the document.
            imagePoolDiv.appendChild(fragment);
            for (final AnimationImage img : source.getImages())
            {
                // Images whose UI element ImagesForUi has not created yet are left out of this
                // pass.
                if (!imagesUi.hasImage(img)) continue;
                ImageElement imgElement = imagesUi.getImage(img);
                DocumentFragment imgFragment = util.createInnerHtml(UiResources.uiHtml.getChooseImageButtonHtml().getText());
                // buttonParent is captured now because, after the append at the end of the loop,
                // imgFragment no longer contains the button and the option handlers could not find
                // it through the fragment.
                final Element buttonParent = imgFragment.querySelector("div");
                ((ImageElement)imgFragment.querySelector("img")).setSrc(imgElement.getSrc());
                if (showActionIcon)
                    imgFragment.querySelector(".chooseImageButtonIcon").setTextContent("\u25c0");
                imgFragment.querySelector(".chooseImageButtonText").setTextContent(img.layerString);
                // For each image, linked means a file source and not isUnsynced; everything else
                // shows the unlinked symbol.
                if (!source.isFromFile() || img.isUnsynced)
                    imgFragment.querySelector("div.chooseImageButtonLinkIndicator").setTextContent("\u26ac\u26ac");
                else
                    imgFragment.querySelector("div.chooseImageButtonLinkIndicator").setTextContent("\u26ad");
                // File images can be unlinked but not deleted one by one, and other images can be
                // deleted but not unlinked.
                if (!source.isFromFile())
                    imgFragment.querySelector("div.chooseImageButtonUnlink").getStyle().setDisplay("none");
                else
                    imgFragment.querySelector("div.chooseImageButtonDelete").getStyle().setDisplay("none");
                imageListListeners.add(util.addMouseListener("click", buttonParent, new MouseEventListener()
                {
                    @Override
                    public void handleEvent(MouseEvent evt)
                    {
                        evt.preventDefault();
                        // With no click handler set, the click is just swallowed.
                        if (imageClickHandler != null) imageClickHandler.accept(img);
                    }
                }));
                if (showEditingUi)
                {
                    imageListListeners.add(util.addMouseListener("click", imgFragment.querySelector("a.chooseImageButtonLinkIndicator"), new MouseEventListener()
                    {
                        @Override
                        public void handleEvent(MouseEvent evt)
                        {
                            evt.preventDefault();
                            // Opening the options is not a click on the image itself
                            evt.stopPropagation();
                            // The options block and the label share the button's space, so showing
                            // one hides the other; cancel swaps them back.
                            buttonParent.querySelector(".chooseImageButtonOptions").getStyle().setDisplay("block");
                            buttonParent.querySelector(".chooseImageButtonText").getStyle().setDisplay("none");
                        }
                    }));
                    imageListListeners.add(util.addMouseListener("click", imgFragment.querySelector("a.chooseImageButtonCancel"), new MouseEventListener()
                    {
                        @Override
                        public void handleEvent(MouseEvent evt)
                        {
                            evt.preventDefault();
                            // Stopping propagation keeps cancel from also counting as a click on
                            // the image button.
                            evt.stopPropagation();
                            buttonParent.querySelector(".chooseImageButtonOptions").getStyle().setDisplay("none");
                            buttonParent.querySelector(".chooseImageButtonText").getStyle().setDisplay("block");
                        }
                    }));
                    imageListListeners.add(util.addMouseListener("click", imgFragment.querySelector("a.chooseImageButtonUnlink"), new MouseEventListener()
                    {
                        @Override
                        public void handleEvent(MouseEvent evt)
                        {
                            evt.preventDefault();
                            // Unlink and delete act on a one-element list holding just this image.
                            model.unlinkImages(Arrays.asList(new AnimationImage[] { img }));
                            undo.reset();
                            fullUpdateAction.run();
                        }
                    }));
                    imageListListeners.add(util.addMouseListener("click", imgFragment.querySelector("a.chooseImageButtonDelete"), new MouseEventListener()
                    {
                        @Override
                        public void handleEvent(MouseEvent evt)
                        {
                            evt.preventDefault();
                            model.deleteImages(Arrays.asList(new AnimationImage[] { img }));
                            undo.reset();
                            fullUpdateAction.run();
                        }
                    }));
                    imageListListeners.add(util.addMouseListener("click", imgFragment.querySelector("a.chooseImageButtonReplace"), new MouseEventListener()
                    {
                        @Override
                        public void handleEvent(MouseEvent evt)
                        {
                            evt.preventDefault();
                            // Replacement is left entirely to the handler; the model and undo
                            // history are not touched here.
                            if (imageReplaceHandler != null) imageReplaceHandler.accept(img);
                        }
                    }));
                }
                imagesDiv.appendChild(imgFragment);
            }
        }
    }
    
    public static ImagePoolPane createFor(WindowFrame util, 
            Element parent, ImagesForUi imagesUi, UndoManager undo,            
            AnimationModel model,
            Runnable loadFromFileAction,
            Runnable fullUpdateAction,
            boolean showActionIcon, boolean showEditingUi)
    {
        // Builds and attaches in one step; update is not called, so the list stays empty until the
        // caller runs it.
        ImagePoolPane pane = new ImagePoolPane(util, imagesUi, undo, model, loadFromFileAction, fullUpdateAction, showActionIcon, showEditingUi);
        pane.attach(parent);
        return pane;
    }
}
