/*
 * Settings for the Lite edition: its own name and splash, no undos, only the three base templates,
 * and export limited to PNG, animated GIF and sprite strip.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import java.util.Arrays;
import java.util.List;

public class AnimConfigLite extends AnimConfig
{
    @Override
    public String getApplicationName()
    {
        return "Animation Companion Lite";
    }
    @Override
    public String getSplashDialogHtml()
    {
        return UiResources.uiHtml.getLiteSplashHtml().getText();
    }
    @Override
    protected boolean hasFullTemplates()
    {
        return false;
    }

    @Override
    public List<ExportAnimationOptions.ExportFormat> getExportFormatsSupported()
    {
        // Same formats as the default except JPEG.
        return Arrays.asList(new ExportAnimationOptions.ExportFormat[] { 
                ExportAnimationOptions.ExportFormat.PNG,
                ExportAnimationOptions.ExportFormat.ANIMATED_GIF,
                ExportAnimationOptions.ExportFormat.SPRITESTRIP,
        });
    }

    public AnimConfigLite()
    {
        // Overrides the inherited true default, so hasUndos() reports false.
        hasUndos = false;
    }
}
