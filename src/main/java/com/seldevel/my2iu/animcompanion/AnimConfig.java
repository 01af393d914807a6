/*
 * Holds the default desktop edition settings that the rest of the app reads through the static
 * instance: undo support, the UI folder, splash HTML, app name, export formats and animation
 * templates. The subclasses override these settings per edition.
 */
package com.seldevel.my2iu.animcompanion;

import java.util.Arrays;
import java.util.List;

public class AnimConfig
{
    /**
     * Protected so subclass constructors can switch undos off.
     */
    protected boolean hasUndos = true;
    public boolean hasUndos()
    {
        return hasUndos;
    }
    
    public String getUiDir()
    {
        // Relative folder holding UI files.
        return "ui/";
    }
    
    public boolean isInWebBrowser()
    {
        return false;
    }
    
    public String getSplashDialogHtml()
    {
        // Null means this edition has no splash HTML.
        return null;
    }
    
    public String getApplicationName()
    {
        return "Animation Companion";
    }
    
    protected boolean hasFullTemplates()
    {
        return true;
    }
    
    /**
     * Lists four export formats, one of which is JPEG.
     */
    public List<ExportAnimationOptions.ExportFormat> getExportFormatsSupported()
    {
        return Arrays.asList(new ExportAnimationOptions.ExportFormat[] { 
                ExportAnimationOptions.ExportFormat.PNG,
                ExportAnimationOptions.ExportFormat.ANIMATED_GIF,
                ExportAnimationOptions.ExportFormat.SPRITESTRIP,
                ExportAnimationOptions.ExportFormat.JPEG,
        });
    }
    
    public java.util.List<TemplateChooserUi.TemplateOption> getTemplateList()
    {
        java.util.List<TemplateChooserUi.TemplateOption> templates = new java.util.ArrayList<>();
        templates.addAll(Arrays.asList(new TemplateChooserUi.TemplateOption[] {
                new TemplateChooserUi.TemplateOption("Running (side)", "runningSide"),
                new TemplateChooserUi.TemplateOption("Running (back)", "runningBack"),
                new TemplateChooserUi.TemplateOption("Girl", "walkingGirl"),
        }));
        
        // With full templates the list has six options, otherwise only the first three.
        if (hasFullTemplates())
        {
            templates.addAll(Arrays.asList(new TemplateChooserUi.TemplateOption[] {
                    new TemplateChooserUi.TemplateOption("Walking (side)", "extra/walkingSide"),
                    new TemplateChooserUi.TemplateOption("Walking (front)", "extra/walkingFront"),
                    new TemplateChooserUi.TemplateOption("Horse Galloping (side)", "extra/horseGallopSide"),
            }));
        }
        return templates;
    }
    
    protected static AnimConfig instance;
    /**
     * Returns null until the field is assigned.
     */
    public static AnimConfig instance()
    {
        return instance;
    }
}
