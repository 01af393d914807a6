/*
 * Declares a GWT ClientBundle. The implementation GWT generates for it bundles each HTML file
 * named by an @Source annotation into the compiled application. Each method returns that file as a
 * TextResource whose getText() yields the markup as a string. @Source paths resolve relative to
 * this interface's package, so the files sit alongside it on the resource path.
 */
package com.seldevel.my2iu.animcompanion.ui.resources;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;

/**
 * Static raw HTML files
 * 
 */
public interface UiHtml extends ClientBundle {

  /**
   * Each method maps to exactly one file, so adding a method needs a matching file or the GWT
   * compile fails.
   */
  @Source("addAnimationToFrame.html")
  TextResource getAddAnimationToFrameHtml();

  @Source("animation.html")
  TextResource getAnimationUiHtml();

  @Source("animationLayerList.html")
  TextResource getAnimationLayerListHtml();

  @Source("animationlist.html")
  TextResource getAnimationListMainUiHtml();
  
  @Source("animationFrameThumbnail.html")
  TextResource getAnimationFrameThumbnailHtml();
  
  @Source("animationSequenceButton.html")
  TextResource getAnimationSequenceButtonHtml();
  
  @Source("animationSequenceFrameThumbnail.html")
  TextResource getAnimationSequenceFrameThumbnailHtml();
  
  @Source("errorReporting.html")
  TextResource getErrorReportingHtml();
  
  @Source("frameList.html")
  TextResource getFrameListHtml();
  
  @Source("layerButton.html")
  TextResource getLayerButtonHtml();
  
  @Source("nakedLayerButton.html")
  TextResource getNakedLayerButtonHtml();

  @Source("imagePoolPane.html")
  TextResource getImagePoolPaneHtml();
  
  @Source("imagePoolFileGroup.html")
  TextResource getImagePoolFileGroupHtml();
  
  @Source("chooseImageButton.html")
  TextResource getChooseImageButtonHtml();
  
  @Source("exportanimation.html")
  TextResource getExportAnimationHtml();

  @Source("resize.html")
  TextResource getResizeHtml();

  @Source("replaceImageFrame.html")
  TextResource getReplaceImageFrameHtml();

  /**
   * This method and getScrollableCanvas leave off the Html suffix, but they return the same kind
   * of markup resource as their neighbours.
   */
  @Source("filemenubar.html")
  TextResource getFileMenuBar();

  @Source("scrollableCanvas.html")
  TextResource getScrollableCanvas();

  @Source("windowHeading.html")
  TextResource getWindowHeadingHtml();
  
  @Source("infoSequence.html")
  TextResource getInfoSequenceHtml();
  
  @Source("infoLayer.html")
  TextResource getInfoLayerHtml();
  
  /**
   * The lite and online splash markup are separate resources, and callers choose which one to
   * show.
   */
  @Source("liteSplash.html")
  TextResource getLiteSplashHtml();
  
  @Source("onlineSplash.html")
  TextResource getOnlineSplashHtml();
  
  @Source("LICENSE.html")
  TextResource getLicenseHtml();
  
  @Source("licenseDialog.html")
  TextResource getLicenseDialogHtml();
  
  @Source("inbetween.html")
  TextResource getInBetweenUiHtml();

  @Source("templateChooser.html")
  TextResource getTemplateChooserUiHtml();

  @Source("templateButton.html")
  TextResource getTemplateButtonHtml();
}
