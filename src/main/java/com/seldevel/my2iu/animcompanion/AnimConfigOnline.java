/*
 * Settings for the browser edition: its own name and splash, an empty UI folder prefix, no undos,
 * the three base templates, and animated GIF as the only export.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import java.util.Arrays;
import java.util.List;

public class AnimConfigOnline extends AnimConfig
{
    @Override
    public String getApplicationName()
    {
        return "Animation Companion Online";
    }
    
    @Override
    public String getUiDir()
    {
        // An empty prefix means UI files are resolved with no folder in front.
        return "";
    }
    
    @Override
    public String getSplashDialogHtml()
    {
        return UiResources.uiHtml.getOnlineSplashHtml().getText();
    }
    @Override
    protected boolean hasFullTemplates()
    {
        return false;
    }
    @Override
    public List<ExportAnimationOptions.ExportFormat> getExportFormatsSupported()
    {
        // Animated GIF is the only export format for this edition.
        return Arrays.asList(new ExportAnimationOptions.ExportFormat[] { 
                ExportAnimationOptions.ExportFormat.ANIMATED_GIF,
        });
    }
    
    @Override
    public boolean isInWebBrowser()
    {
        return true;
    }

    public AnimConfigOnline()
    {
        // Undos are disabled, as in the Lite edition.
        hasUndos = false;
    }
}
