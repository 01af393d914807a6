/*
 * Holds the settings that saveAnimation reads during export, and makeConsistent rewrites them so
 * they agree; for example, JPEG turns transparency off.
 */
package com.seldevel.my2iu.animcompanion;

import java.awt.Color;

public class ExportAnimationOptions
{
  ExportFormat format = ExportFormat.PNG;
  double resizeRatio = 1.0;
  boolean useTransparency = true;
  int alphaCutoff = 0;
  Color backgroundColor = new Color(0, 0, 0);
  boolean trimTransparentBorder = false;
  
  enum ExportFormat {
    PNG("PNG"),
    JPEG("JPEG"),
    ANIMATED_GIF("Animated GIF"),
    SPRITESTRIP("Spritestrip (PNG)");

    String optionName;
    
    ExportFormat(String optionName)
    {
      this.optionName = optionName;
    }
    
    public String getFullName()
    {
      return optionName; 
    }
  }
  
  /**
   * Make sure that the options are consistent with each other
   */
  void makeConsistent()
  {
    // Runs first so that the later checks already see transparency off for JPEG.
    if (format == ExportFormat.JPEG)
      useTransparency = false;
    
    if (useTransparency)
      backgroundColor = new Color(0, 0, 0, 0);
    if (!useTransparency)
      trimTransparentBorder = false;

    // A cutoff of -1 makes saveAnimation skip thresholdAlpha, so only transparent GIFs get their
    // alpha snapped.
    if (format != ExportFormat.ANIMATED_GIF || !useTransparency)
      alphaCutoff = -1;
  }
}
