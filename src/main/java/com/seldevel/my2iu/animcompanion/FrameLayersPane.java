/*
 * Draws the layer list of one animation frame and turns clicks on it into model commands run
 * through the UndoManager. attach() inserts the pane markup and binds the remove, up, down and
 * optional add buttons. updateLayers() rebuilds the list from the current frame, so setFrame() has
 * to be called before either the buttons or the list are used. Removing, reordering and hiding
 * layers go through undo.doCommand as ChangeLayerSetCommand or HideLayerCommand, while row clicks
 * change the shared LayerSelection. The nested NakedFrameLayersPane draws the same layer images
 * with no controls, listeners or commands.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.ChangeLayerSetCommand;
import com.seldevel.my2iu.animcompanion.model.HideLayerCommand;
import com.seldevel.my2iu.animcompanion.model.UndoManager;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.DocumentFragment;
import elemental.dom.Element;
import elemental.events.EventRemover;
import elemental.events.MouseEvent;
import elemental.html.AnchorElement;
import elemental.html.ImageElement;

import java.util.ArrayList;
import java.util.List;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

/**
 * UI for manipulating the layers of a frame (moving them up/down and hiding/showing them).
 *
 */
public class FrameLayersPane extends GenericHtmlWindow
{
  Element parent;
  /**
   * Shared selection of layers; the buttons act on it and clicks in the list change it.
   */
  LayerSelection layerSelection;
  
  UndoManager undo;
  AnimationModel model;
  AnimationFrame frame;
  ImagesForUi imagesUi;
  
  /**
   * When null, the add button is hidden instead of bound.
   */
  Runnable addImageButtonAction;
  
  /**
   * Listeners for the per-layer rows are registered on util directly, so they are kept here to be
   * removed on every rebuild and on detach.
   */
  List<EventRemover> layerListListeners = new ArrayList<>();
  
  public FrameLayersPane(WindowFrame util, ImagesForUi imagesUi, UndoManager undo, AnimationModel model,
  		LayerSelection layerSelection,
  		Runnable addImageButtonAction)
  {
  	super(util);
  	this.undo = undo;
  	this.model = model;
  	this.addImageButtonAction = addImageButtonAction;
  	this.layerSelection = layerSelection;
  	this.imagesUi = imagesUi;
  }
  
  void setFrame(AnimationFrame frame)
  {
    this.frame = frame;
  }
  
  AnimationFrame getFrame()
  {
    return frame;
  }

  public void attach(Element parent)
  {
    this.parent = parent;
    
    util.insertInnerHtml(parent, UiResources.uiHtml.getAnimationLayerListHtml().getText(), parent.getFirstChild());

    addMouseListenerTo("click", parent.querySelector("#removeLayer"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        // Remove is expressed as a full before and after pair of layer lists, where the after list
        // holds every unselected layer in its old order. With nothing selected the two lists are
        // equal.
        List<AnimationLayer> oldLayers = new ArrayList<>();
        List<AnimationLayer> newLayers = new ArrayList<>();
        for (AnimationLayer layer: frame.getLayers())
        {
        	oldLayers.add(layer);
        	if (!layerSelection.contains(layer))
        		newLayers.add(layer);
        }
        ChangeLayerSetCommand command = new ChangeLayerSetCommand();
        command.model = model;
        command.frame = frame;
        command.oldLayers = oldLayers;
        command.newLayers = newLayers;
        undo.doCommand(command, false);
      }
    });
    addMouseListenerTo("click", parent.querySelector("#downLayer"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        moveLayersLower();
      }
    });
    addMouseListenerTo("click", parent.querySelector("#upLayer"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        moveLayersHigher();
      }
    });
    if (addImageButtonAction != null)
      addMouseListenerTo("click", parent.querySelector("#addLayer"), new MouseEventListener() {
        @Override
        public void handleEvent(MouseEvent evt)
        {
          evt.preventDefault();
          addImageButtonAction.run();
        }
      });
    else
    {
      parent.querySelector("#addLayer").getStyle().setDisplay("none");
    }
  }

  /**
   * Reorders the layers so the selected ones form one block placed just after old index
   * targetIndex. The order is the unselected layers up to targetIndex, then all selected layers in
   * their old order, then the remaining unselected layers. With A B C D E, where C and D are
   * selected and targetIndex is 0, the result is A C D B E. A negative targetIndex puts the block
   * at the bottom, and scattered selections are gathered into one block.
   */
  void moveSelectedLayersTo(int targetIndex)
  {
  	// Create a summary of old layers and what the new reordered
  	// layers might look like
  	List<AnimationLayer> oldLayers = new ArrayList<>();
  	for (AnimationLayer l: frame.getLayers())
  		oldLayers.add(l);
  	List<AnimationLayer> newLayers = new ArrayList<>();
  	
  	// Iterate through the old layer and into the new layer
  	for (int n = 0; n <= Math.min(targetIndex, oldLayers.size() - 1); n++)
  	{
  		AnimationLayer l = oldLayers.get(n);
  		if (!layerSelection.contains(l))
  			newLayers.add(l);
  	}
  	for (int n = 0; n < oldLayers.size(); n++)
  	{
  		AnimationLayer l = oldLayers.get(n);
  		if (layerSelection.contains(l))
  			newLayers.add(l);
  	}
  	for (int n = targetIndex + 1; n < oldLayers.size(); n++)
  	{
  		AnimationLayer l = oldLayers.get(n);
  		if (!layerSelection.contains(l))
  			newLayers.add(l);
  	}
  	
    ChangeLayerSetCommand command = new ChangeLayerSetCommand();
    command.model = model;
    command.frame = frame;
    command.oldLayers = oldLayers;
    command.newLayers = newLayers;
    undo.doCommand(command, false);
  }
  
  /**
   * Moves the selection down one place by targeting two below the lowest selected index. With C at
   * index 2 selected in A B C D, the target is 0 and the result is A C B D. At lowest index 1 the
   * target is -1, and the block becomes the bottom.
   */
  void moveLayersLower()
  {
  	int lowestLayer = Integer.MAX_VALUE;
  	for (int n = 0; n < getFrame().numLayers(); n++)
  	{
  		AnimationLayer l = getFrame().getLayer(n);
  		if (layerSelection.contains(l))
  			lowestLayer = Math.min(lowestLayer, n);
  	}
  	if (lowestLayer == Integer.MAX_VALUE || lowestLayer == 0)
  		// Either nothing is selected or something is at the lowest layer and can't go lower
  		return;
  	// Determine the spot the layers need to move to
  	int target = lowestLayer - 2;
  	moveSelectedLayersTo(target);
  }

  /**
   * Moves the selection up one place by targeting just above the highest selected index. With B at
   * index 1 selected in A B C D, the target is 2 and the result is A C B D.
   */
  void moveLayersHigher()
  {
  	int highestLayer = Integer.MIN_VALUE;
  	for (int n = 0; n < getFrame().numLayers(); n++)
  	{
  		AnimationLayer l = getFrame().getLayer(n);
  		if (layerSelection.contains(l))
  			highestLayer = Math.max(highestLayer, n);
  	}
  	if (highestLayer == Integer.MIN_VALUE || highestLayer == getFrame().numLayers() - 1)
  		// Either nothing is selected or something is at the highest layer and can't go higher
  		return;
  	// Determine the spot the layers need to move to
  	int target = highestLayer + 1;
  	moveSelectedLayersTo(target);
	}

	@Override
	public void detach()
	{
		super.detach();
  	// Row listeners are tracked separately in layerListListeners, so they are removed here as well
  	// as through the parent's detach.
  	util.removeEventListeners(layerListListeners);
	}

	/**
	 * Clears and redraws the list from the top layer down, so the highest layer appears first.
	 * Layers whose image imagesUi lacks are left out of the list but remain in the frame.
	 */
	public void updateLayers()
  {
    Element layerListOuter = parent.querySelector("#layerList");
    layerListOuter.setInnerHTML("");
    // Old row listeners are removed before the rows are rebuilt.
    util.removeEventListeners(layerListListeners);
    for (int n = getFrame().numLayers() - 1; n >= 0; n--)
    {
      // The index and layer are captured for each iteration for use by this row's click handlers.
      final int layerIdx = n;
      final AnimationLayer layer = getFrame().getLayer(n);
      AnimationImage image = layer.getImage();
      if (imagesUi.hasImage(image))
      {
        ImageElement imageEl = imagesUi.getImage(image);
        DocumentFragment layerInsert = util.createInnerHtml(UiResources.uiHtml.getLayerButtonHtml().getText());
        ((ImageElement)layerInsert.querySelector("img")).setSrc(imageEl.getSrc());
        // Close over the anchor in an event listener so we 
        // can reference it and hide/show the layer
        final AnchorElement anchor = (AnchorElement)layerInsert.querySelector("a");
        ((ImageElement)anchor.querySelector("img")).setSrc(layer.isVisible() ? "icons/eye.png" : "icons/noeye.png");
        // Clicking the eye icon toggles visibility through a HideLayerCommand, taking the layer's
        // visibility at click time as the old value.
        layerListListeners.add(util.addMouseListener("click", anchor, new MouseEventListener() {
          @Override
          public void handleEvent(MouseEvent evt)
          {
          	HideLayerCommand hide = new HideLayerCommand();
          	hide.model = model;
          	hide.frame = frame;
          	hide.layerIndex = layerIdx;
          	hide.oldIsVisible = layer.isVisible();
          	hide.isVisible = !hide.oldIsVisible;
              undo.doCommand(hide, false);
          }
        }));
        // Selected layers get a grey row background; the block below is not governed by this if,
        // so every row gets a selection listener.
        if (layerSelection.contains(layer))
        	layerInsert.querySelector("table").getStyle().setBackgroundColor("grey");
        {
        	final MouseEventListener l = new MouseEventListener() {
      			@Override
      			public void handleEvent(MouseEvent evt)
      			{
      				evt.preventDefault();
      		    layerSelection.doChange(new Util.Consumer<List<AnimationLayer>>() {
      					@Override
      		      public void accept(List<AnimationLayer> t)
      		      {
      		        // A plain click replaces the selection with just this layer; with Ctrl or
      		        // Shift held, it toggles this layer in or out of the selection.
      		        if (!(evt.isCtrlKey() || evt.isShiftKey()))
      		        {
      		        	t.clear();
      		        	t.add(layer);
      		        }
      		        else
      		        {
      		        	if (layerSelection.contains(layer))
      		        		t.remove(layer);
      		        	else
      		        		t.add(layer);
      		        }
      		      }
      		    });
      			}
          };
        	layerListListeners.add(util.addMouseListener("click", layerInsert.querySelector("table"), l));
        }
        layerListOuter.appendChild(layerInsert);
      }
    }
  }
  
  /**
   * Constructs the pane and attaches it to parent in one step; setFrame() is still needed before
   * updateLayers() or the buttons are used.
   */
  public static FrameLayersPane createFor(WindowFrame util, Element parent,
  		ImagesForUi imagesUi, UndoManager undo, AnimationModel model,
  		LayerSelection layerSelection,
  		Runnable addImageButtonAction)
  {
  	FrameLayersPane pane = new FrameLayersPane(util, imagesUi, undo, model, layerSelection, addImageButtonAction);
  	pane.attach(parent);
  	return pane;
  }
  
  /**
   * Read-only variant that shows the frame's layer images, top first, with no buttons, selection
   * or commands.
   */
  public static class NakedFrameLayersPane extends GenericHtmlWindow
  {
    Element parent;
    AnimationFrame frame;
    ImagesForUi imagesUi;
    
    public NakedFrameLayersPane(WindowFrame util, ImagesForUi imagesUi)
    {
    	super(util);
    	this.imagesUi = imagesUi;
    }
    
    void setFrame(AnimationFrame frame)
    {
      this.frame = frame;
    }
    
    AnimationFrame getFrame()
    {
      return frame;
    }

    public void attach(Element parent)
    {
      this.parent = parent;
    }

    /**
     * Empties the parent element itself and refills it; as in the full pane, layers without an
     * image in imagesUi are skipped.
     */
    public void updateLayers()
    {
      Element layerListOuter = parent;
      layerListOuter.setInnerHTML("");
      for (int n = getFrame().numLayers() - 1; n >= 0; n--)
      {
        AnimationLayer layer = getFrame().getLayer(n);
        AnimationImage image = layer.getImage();
        if (imagesUi.hasImage(image))
        {
          ImageElement imageEl = imagesUi.getImage(image);
          DocumentFragment layerInsert = util.createInnerHtml(UiResources.uiHtml.getNakedLayerButtonHtml().getText());
          ((ImageElement)layerInsert.querySelector("img")).setSrc(imageEl.getSrc());
          layerListOuter.appendChild(layerInsert);
          
        }
      }
    }
    
    public static NakedFrameLayersPane createFor(WindowFrame wm, Element parent, ImagesForUi imagesUi)
    {
    	NakedFrameLayersPane pane = new NakedFrameLayersPane(wm, imagesUi);
    	pane.attach(parent);
    	return pane;
    }
  }
}
