/*
 * Shares one UiHtml bundle through a static field, null until assigned.
 */
package com.seldevel.my2iu.animcompanion.ui.resources;

public class UiResources
{
  public static UiHtml uiHtml; 
}
