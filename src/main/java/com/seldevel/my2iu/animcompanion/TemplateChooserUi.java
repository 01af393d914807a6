/*
 * Full-window list of the configured animation templates, each shown as a button with its name and
 * GIF preview. Clicking a button reads that template's project file, parses it with
 * ProjectFileManager.jsonToModel and merges it into the current model. It then creates UI images
 * for the images the merge added, clears the undo history and returns to mainUi. The headings
 * panel's action returns to mainUi without loading anything.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.DocumentFragment;
import elemental.dom.Element;
import elemental.events.MouseEvent;
import elemental.html.ImageElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.solneren.my2iu.gradients.elemental.JavaOpaqueFile;
import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

public class TemplateChooserUi extends GenericHtmlFullWindow
{
    UndoManager undo;
    AnimationModel model;
    ImagesForUi imagesUi;
    HtmlFullWindow mainUi;
    /**
     * Fetched from the configuration when the screen object is built; initUi makes one button per
     * entry.
     */
    List<TemplateOption> templates = AnimConfig.instance().getTemplateList();
    HeadingsPane headingsPanel;

    public TemplateChooserUi(HtmlFullWindow mainUi, WindowFrame win, UndoManager undo, ImagesForUi imagesUi, AnimationModel model)
    {
        super(win);
        this.mainUi = mainUi;
        this.undo = undo;
        this.imagesUi = imagesUi;
        this.model = model;
    }

    @Override
    public void start()
    {
        util.clearBody();
        util.appendInnerHtml(doc.getBody(), UiResources.uiHtml.getTemplateChooserUiHtml().getText());
        initUi();
    }

    @Override
    public void detach()
    {
        super.detach();
    }

    private void initUi()
    {
        headingsPanel = addChildToDetach(HeadingsPane.createFor(util, doc.querySelector("#headingsPanel"), this, new Runnable() {
            @Override public void run()
            {
                detach();
                mainUi.start();
            }
        }));
        
        Element templatesDiv = doc.querySelector("#templatesDiv");
        for (TemplateOption t : templates)
        {
            // Each button gets its own fragment of template HTML. The queries run on the fragment
            // before appendChild moves its nodes into templatesDiv, so they only find this
            // button's elements.
            DocumentFragment element = util.createInnerHtml(UiResources.uiHtml.getTemplateButtonHtml().getText());
            element.querySelector("div.templateName").setTextContent(t.name);
            ((ImageElement)element.querySelector("img")).setSrc(t.gifPreview);
            addMouseListenerTo("click", element.querySelector("a"), new MouseEventListener() {
                @Override public void handleEvent(MouseEvent evt)
                {
                    evt.preventDefault();
                    // t is the loop variable of an enhanced for, effectively final, so each
                    // listener loads its own template.
                    loadTemplate(t);
                }
            });
            templatesDiv.appendChild(element);
        }
        
        update();
    }

    @Override
    public void update()
    {
    }

    private void loadTemplate(TemplateOption template)
    {
        // Read the animation model
        File animFile = new File(template.animationFile);
        try
        {
            // The whole file is read into memory and decoded as UTF-8. A JavaOpaqueFile for the
            // same file is passed to the parser alongside the text.
            byte[] animJson = Files.readAllBytes(animFile.toPath());
            AnimationModel mergeIn = ProjectFileManager.jsonToModel(util.fromUtf8(animJson), new JavaOpaqueFile(animFile));
            // The template is merged into the existing model rather than replacing it; images are
            // created only for the images it brought in.
            List<AnimationImage> transferredImages = model.mergeInModel(mergeIn);
            imagesUi.createImages(model, transferredImages);
            // Loading a template means that undo should not bring us back to the previous state
            undo.reset();
        }
        catch (IOException e)
        {
            // On a read failure the stack trace is printed and nothing is merged, but the screen
            // still closes and returns to mainUi just as on success.
            e.printStackTrace();
        }

        detach();
        mainUi.start();
    }

    @Override
    public String getTitle()
    {
        return "Load Template";
    }
    
    @Override
    public HtmlFullWindow getBackWindow()
    {
        return mainUi;
    }

    public static void open(
            WindowFrame win, UndoManager undo, ImagesForUi imagesUi, HtmlFullWindow mainUi, AnimationModel model)
    {
        new TemplateChooserUi(mainUi, win, undo, imagesUi, model).start();
    }
    

    static class TemplateOption
    {
        String gifPreview;
        String animationFile;
        String name;
        
        TemplateOption(String name, String baseName)
        {
            this.name = name;
            // The project path starts from the configured UI directory, while the preview path
            // stays relative for use as an img src. For example, baseName "walk" gives the UI dir
            // plus "templates/walk.animcompanion", and "templates/walk.gif".
            this.animationFile = AnimConfig.instance().getUiDir() + "templates/" + baseName + ".animcompanion";
            this.gifPreview = "templates/" + baseName + ".gif";
        }
    }
}
