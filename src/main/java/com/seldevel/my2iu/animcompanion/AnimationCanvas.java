/*
 * Provides the interactive canvas where the layers of the current animation frame are drawn,
 * selected, moved, scaled and rotated with the mouse. Mouse events from attach feed
 * handleMouseDown, handleMouseMove and handleMouseUp, which share the mouseDown* fields and either
 * drag a handle, drag the rotation center, or move the whole selection. Each move or drag starts
 * with startMove, which snapshots the selected layers' transforms; every drag step then rebuilds
 * the after-matrices of one MoveLayerCommand from those snapshots and hands it to the undo
 * manager. drawMainCanvas paints the frame, onion-skinned frames and the handles, while
 * updateSelectionUi rebuilds the selection bounds and handle lists whenever the LayerSelection
 * listener fires. Coordinates are converted between view pixels and world units through the scroll
 * offset, zoomLevel and the boundsMin values.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.MoveLayerCommand;
import com.seldevel.my2iu.animcompanion.model.UndoManager;

import elemental.dom.Element;
import elemental.events.MouseEvent;
import elemental.html.CanvasElement;
import elemental.html.CanvasRenderingContext2D;
import elemental.html.DivElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;
import org.solneren.my2iu.gradients.geom.RectBoundaryCalculator;
import org.solneren.my2iu.gradients.geom.RectDouble;

public class AnimationCanvas extends ScrollableCanvas
{
  AnimationUi animUi;
  AnimationSequence anim;
  LayerSelection layerSelection;
  private AnimationFrame getFrame() { return animUi.getFrame(); }
  private UndoManager getUndo() { return animUi.undo; }
  /**
   * Command being built during the current drag; created by startMove and set back to null once it
   * is pushed to the undo manager on mouse up.
   */
  MoveLayerCommand pendingMove;
  double zoomLevel = 1.0;
  /**
   * World-space bounds of all selected layers, recomputed by updateSelectionUi; null whenever the
   * selection is empty.
   */
  RectDouble selectionWorldBounds;
  List<Handle> resizingHandles;
  List<Handle> rotateHandles;
  Handle rotationCenterHandle;
  Runnable layerSelectionListener;
  
  /**
   * World-space point that rotation handles turn around; moved by dragging its handle, shifted
   * along with layer moves, and reset to the selection's middle when the selection changes.
   */
  double rotateCenterX = 0, rotateCenterY= 0;
  
  enum HandleType
  {
    RESIZE,
    QUICK_ROTATE,
    ROTATE,
    ROTATE_CENTER
  }
  
  /**
   * Each constant holds a CSS cursor value; the image cursors name a hotspot and a standard cursor
   * to fall back on.
   */
  enum HandleCursor
  {
    NORMAL("default"),
    ROTATE("url(icons/smallrotate.png) 9 9, crosshair"),
    MOVE("move"),
    RESIZE_NS("url(icons/updown.png) 3 9, ns-resize"),
    RESIZE_EW("url(icons/leftright.png) 9 3, ew-resize"),
    RESIZE_NESW("url(icons/uprighttodownleft.png) 8 8, nesw-resize"),
    RESIZE_NWSE("url(icons/uplefttodownright.png) 8 8, nwse-resize"),
    ROTATE_CENTER("url(icons/grab.png) 9 9, grab");
    
    
    String cssString;
    HandleCursor(String cssString)
    {
      this.cssString = cssString;
    }
  }
  
  static class Handle extends ResizingHandle
  {
    HandleCursor cursor;
    HandleType type;
    /**
     * Picks the hover cursor from the handle's edge flags; for RESIZE the checks run in order, so
     * a handle with both x flags gets RESIZE_NS even if it also has a y flag, and one with one x
     * and one y flag gets a diagonal cursor.
     */
    public Handle(boolean useX1, boolean useX2, boolean useY1, boolean useY2, int handleSize, HandleType type) {
      super(useX1, useX2, useY1, useY2, handleSize);
      this.type = type;
      cursor = HandleCursor.NORMAL;
      switch (type)
      {
      case RESIZE:
        // Set up the appropriate resizing cursor
        if (useX1 && useX2)
          cursor = HandleCursor.RESIZE_NS;
        else if (useY1 && useY2)
          cursor = HandleCursor.RESIZE_EW;
        else if (useX1 && useY1)
          cursor = HandleCursor.RESIZE_NWSE;
        else if (useX2 && useY2)
          cursor = HandleCursor.RESIZE_NWSE;
        else if (useX1 && useY2)
          cursor = HandleCursor.RESIZE_NESW;
        else if (useX2 && useY1)
          cursor = HandleCursor.RESIZE_NESW;
        break;
      case QUICK_ROTATE:
        cursor = HandleCursor.ROTATE;
        break;
      case ROTATE:
        cursor = HandleCursor.ROTATE;
        break;
      case ROTATE_CENTER:
        cursor = HandleCursor.ROTATE_CENTER;
        break;
      }
    }
  }
  
  /**
   * Resize-mode handle that starts a rotation instead of a resize; it has the same flags as a
   * RESIZE handle with both x flags and the second y flag, but its center is pushed further down.
   */
  static class QuickRotateHandle extends Handle
  {
    public QuickRotateHandle(int size)
    {
      super(true, true, false, true, size, HandleType.QUICK_ROTATE);
    }
    
    static final int HANDLE_SPACER = 2;
    @Override
    double getHandleCenterY(double ay, double by)
    {
      // With handleSize 10 the center ends up 10 + 2 = 12 pixels further down than the plain
      // handle position, so the two handles do not overlap.
      return super.getHandleCenterY(ay, by) + handleSize + HANDLE_SPACER;
    }
  }
  
  List<Integer> onionSkinnedFrames = new ArrayList<Integer>();
  
  CanvasElement onionCanvas;
  
  public AnimationCanvas(WindowFrame util, AnimationUi animUi, AnimationSequence anim, LayerSelection layerSelection)
  {
    super(util);
    this.animUi = animUi;
    this.anim = anim;
    this.layerSelection = layerSelection;
  }
  
  @Override
  public void attach(DivElement parentElement)
  {
    super.attach(parentElement);
    // All listeners and hit tests use coordinates relative to this element, so handle positions
    // and worldToView results share one origin.
    final Element scrollableCanvasTarget = getEventTarget();
    setCursor(HandleCursor.NORMAL);
    
    addMouseListenerTo("mousedown", scrollableCanvasTarget, new MouseEventListener() {
      @Override public void handleEvent(MouseEvent event) {
        int x = Util.getEventXRelativeTo(event, scrollableCanvasTarget);
        int y = Util.getEventYRelativeTo(event, scrollableCanvasTarget);
        // Only the primary button (which == 1) starts or ends a press; the default browser action
        // is suppressed for every button.
        if (event.getWhich() == 1) {
          handleMouseDown(x, y, event.isShiftKey());
        }
        event.preventDefault();
      }
    });
    addMouseListenerTo("mouseup", scrollableCanvasTarget, new MouseEventListener() {
      @Override public void handleEvent(MouseEvent event) {
        int x = Util.getEventXRelativeTo(event, scrollableCanvasTarget);
        int y = Util.getEventYRelativeTo(event, scrollableCanvasTarget);
        if (event.getWhich() == 1) {
          handleMouseUp(x, y);
        }
        event.preventDefault();
      }
    });
    addMouseListenerTo("mousemove", scrollableCanvasTarget, new MouseEventListener() {
      @Override public void handleEvent(MouseEvent event) {
        int x = Util.getEventXRelativeTo(event, scrollableCanvasTarget);
        int y = Util.getEventYRelativeTo(event, scrollableCanvasTarget);
        handleMouseMove(x, y);
        event.preventDefault();
      }
    });
    
    // On each selection change the bounds and handle lists are rebuilt before the rotation center
    // is read from them and before redrawing; for bounds x = 10, width = 40 the center x becomes
    // 30.
    layerSelectionListener = new Runnable() {
      @Override
      public void run()
      {
        updateSelectionUi();
        if (selectionWorldBounds != null)
        {
          // Reset the rotation center to the middle of the new selection
          rotateCenterX = selectionWorldBounds.getX() + selectionWorldBounds.getWidth() / 2;
          rotateCenterY = selectionWorldBounds.getY() + selectionWorldBounds.getHeight() / 2;
        }
        drawMainCanvas();
      }
    };
    layerSelection.addListener(layerSelectionListener);
  }

  /**
   * Writes the style only when the cursor value changes, since this runs on every mouse move while
   * no button is held.
   */
  private void setCursor(HandleCursor cursor)
  {
    String curCursor = getEventTarget().getStyle().getCursor();
    if (curCursor == null || !curCursor.equals(cursor.cssString))
      getEventTarget().getStyle().setCursor(cursor.cssString);
  }
  
  /**
   * Returns true only when a visible layer has a pixel with non-zero alpha under the world point.
   */
  boolean isHitLayer(AnimationLayer layer, int worldX, int worldY)
  {
    if (!layer.isVisible()) return false;
    // Transform the world coordinates into the coordinate space of 
    // the layer
    CanvasMatrix inverseTransform = layer.getAffineTransform().inverse();
    int layerX = (int)(inverseTransform.applyToX(worldX, worldY) - layer.getImage().x);
    int layerY = (int)(inverseTransform.applyToY(worldX, worldY) - layer.getImage().y);
    // See if it actually hit any non-transparent pixels of the layer's image
    if (layerX < 0) return false;
    if (layerY < 0) return false;
    if (layerX >= layer.getImage().width) return false;
    if (layerY >= layer.getImage().height) return false;
    // The pixel array is row-major, so pixel (x, y) sits at y * width + x; the top byte of the
    // packed value is the alpha tested here.
    if (((layer.getImage().data[layerY * layer.getImage().width + layerX] >> 24) & 0xff) > 0) return true;
    return false;
  }
  
  int mouseDownWorldX;
  int mouseDownWorldY;
  int mouseDownViewX;
  int mouseDownViewY;
  /**
   * isMouseDown guards mouse up and mouse move against a press that did not start on this canvas;
   * isMouseMoving turns true only after the slop distance is passed.
   */
  boolean isMouseDown = false;
  boolean isMouseMoving = false;
  RectDouble mouseDownResizingBounds;
  Handle mouseDownHandle;
  
  double mouseDownRotateAngle;
  double mouseDownRotateCenterX;
  double mouseDownRotateCenterY;
  /**
   * True while the rotation center itself is being dragged; that drag changes no layer, so it
   * never builds or pushes a command.
   */
  boolean mouseDownRotateCenter;
  
  /**
   * Set on mouse down when a selected layer is clicked; if the mouse comes up without moving, the
   * handle mode flips between resize and rotate.
   */
  boolean canChangeHandles;
  
  /**
   * Returns the handle under a view point, or null; it reads selectionWorldBounds, so it depends
   * on updateSelectionUi having run for a non-empty selection.
   */
  Handle checkHandleHit(int x, int y)
  {
    if (layerSelection.isEmpty()) return null;
    // The box handed to the handles is the selection rectangle in view pixels widened by half a
    // handle (5 pixels for HANDLE_SIZE 10) on every side.
    int left = worldToViewX(selectionWorldBounds.getX()) - HANDLE_SIZE / 2;
    int top = worldToViewY(selectionWorldBounds.getY()) - HANDLE_SIZE / 2;
    int right = worldToViewX(selectionWorldBounds.getX() + selectionWorldBounds.getWidth()) + HANDLE_SIZE / 2;
    int bottom = worldToViewY(selectionWorldBounds.getY() + selectionWorldBounds.getHeight()) + HANDLE_SIZE / 2;
    List<Handle> handles = layerSelection.isResizingHandles() ? resizingHandles : rotateHandles; 
    for (Handle h: handles)
    {
      if (h.isHit(x, y, left, right, top, bottom)) return h;
    }
    // The rotation center is only offered in rotate mode, and it is tested after the rotate
    // handles, so a rotate handle covering the same spot wins.
    if (!layerSelection.isResizingHandles() && mouseDownHandle == null)
    {
      // Only check for rotate center hit if we haven't already started a move
      if (rotationCenterHandle != null)
      {
        // Check for hit on rotate center too
        if (rotationCenterHandle.isHandleSquareHit(x, y, 
            worldToViewX(rotateCenterX), 
            worldToViewY(rotateCenterY)))
          return rotationCenterHandle;
      }
    }
    return null;
  }

  public static final int MOUSE_SLOP_FOR_MOVEMENT = 8;
  /**
   * Transform of each selected layer as it was when the drag began; every drag step is computed
   * from these, not from the previous step, so repeated moves do not compound.
   */
  Map<AnimationLayer, CanvasMatrix> beforeMoveAffine 
    = new HashMap<AnimationLayer, CanvasMatrix>();
  /**
   * Smallest scale a resize can produce; it keeps the transform from collapsing to zero and so
   * stays invertible for isHitLayer.
   */
  public static final double MIN_SCALE = 0.0001;

  /**
   * Records where the press happened in view and world units and snapshots the rotation center,
   * then decides between dragging a handle, dragging the rotation center, toggling a layer with
   * shift, or pressing on or replacing the selection.
   */
  void handleMouseDown(int x, int y, boolean shiftKey)
  {
    isMouseDown = true;
    isMouseMoving = false;
    mouseDownViewX = x;
    mouseDownViewY = y;
    int worldX = viewToWorldX(x);
    int worldY = viewToWorldY(y);
    mouseDownWorldX = worldX;
    mouseDownWorldY = worldY;
    mouseDownRotateCenterX = rotateCenterX;
    mouseDownRotateCenterY = rotateCenterY;
    mouseDownHandle = null;
    mouseDownRotateCenter = false;
    canChangeHandles = false;
    
    // See if we hit any handles
    Handle h = checkHandleHit(mouseDownViewX, mouseDownViewY);
    if (h != null)
    {
      // The selection bounds are frozen here so resize anchors stay put even as the layers grow or
      // shrink during the drag.
      if (h.type == HandleType.RESIZE)
      {
        startMove();
        mouseDownHandle = h;
        mouseDownResizingBounds = selectionWorldBounds;        
      }
      else if (h.type == HandleType.ROTATE || h.type == HandleType.QUICK_ROTATE)
      {
        startMove();
        mouseDownHandle = h;
        // Angle from the rotation center to the press point; later drags rotate by the difference
        // from this angle.
        mouseDownRotateAngle = Math.atan2(mouseDownWorldY - rotateCenterY, mouseDownWorldX - rotateCenterX);
      }
      else if (h.type == HandleType.ROTATE_CENTER)
      {
        mouseDownRotateCenter = true;
      }
    }

    // If we clicked on a handle, we won't need to worry about selection changes 
    if (mouseDownHandle != null || mouseDownRotateCenter) return;
    
    if (shiftKey)
    {
      // Toggle the selection of the topmost layer under the mouse
      // (we're trying to select one layer at a time
      // rather than having a "marquee select" that selects
      // all layers within a rectangle)
      for (int n = getFrame().numLayers() - 1; n >= 0; n--)
      {
        final AnimationLayer layer = getFrame().getLayer(n);
        if (isHitLayer(layer, worldX, worldY))
        {
          layerSelection.doChange(new Util.Consumer<List<AnimationLayer>>() {
            @Override public void accept(List<AnimationLayer> t)
            {
              if (layerSelection.contains(layer))
                t.remove(layer);
              else
                t.add(layer);
            }
          });
          return;
        }
      }
      return;
    }
    
    // If any selected layer was pressed, just pass that
    // through to the dragging code; if no selected layer
    // was hit, find a layer to select instead
    boolean selectionHit = false;
    // Each selected layer is tested, so a press on any of them keeps the whole selection for a
    // possible drag.
    for (AnimationLayer layer: layerSelection.get())
    {
      if (isHitLayer(layer, worldX, worldY))
        selectionHit = true;
    }
    
    // Clicking on the selection without dragging switches
    // between the resize and rotate handles on mouse up
    if (selectionHit)
    {
      canChangeHandles = true;
    }
    
    if (!selectionHit)
    {
      // A press on empty space clears the selection, and a press on an unselected layer replaces
      // the selection with the topmost layer hit.
      layerSelection.doChange(new Util.Consumer<List<AnimationLayer>>() {
        @Override public void accept(List<AnimationLayer> t)
        {
          t.clear();
          for (int n = getFrame().numLayers() - 1; n >= 0; n--)
          {
            final AnimationLayer layer = getFrame().getLayer(n);
            if (isHitLayer(layer, worldX, worldY))
            {
              t.add(layer);
              break;
            }

          }
        }
      });
    }
  }

  /**
   * The before and after lists both start as the current transform, so a command pushed before any
   * drag step leaves the layers as they were.
   */
  private void startMove()
  {
    // Set up data to track our changes to the affine transforms
    pendingMove = new MoveLayerCommand();
    pendingMove.model = animUi.model;
    AnimationFrame frame = getFrame();
    pendingMove.frame = frame;
    for (AnimationLayer layer: layerSelection.get())
    {
      int n = frame.getLayerIndex(layer);
      // Only layers found in the current frame go into the command, though every selected layer
      // gets an entry in beforeMoveAffine.
      if (n >= 0)
      {
        pendingMove.layersChanged.add(n);
        pendingMove.beforeMatrices.add(layer.getAffineTransform());
        pendingMove.afterMatrices.add(layer.getAffineTransform());
      }
      beforeMoveAffine.put(layer, layer.getAffineTransform());
    }
  }

  /**
   * Ends whichever gesture mouse down started; the last position is applied once more before the
   * command is pushed, and the snapshot map and command are dropped so the next drag starts clean.
   */
  void handleMouseUp(int x, int y)
  {
    if (!isMouseDown) return;
    isMouseDown = false;
    if (mouseDownRotateCenter)
    {
      doDragRotationCenterHandle(x, y);
      mouseDownRotateCenter = false;
    }
    else if (mouseDownHandle != null)
    {
      doDragHandle(x, y);
      mouseDownHandle = null;
      // Push our pending move into the undo manager for later undoing
      getUndo().doCommand(pendingMove, false);
      beforeMoveAffine.clear();
      pendingMove = null;
    }
    else if (isMouseMoving && !layerSelection.isEmpty())
    {
      doMoveLayer(x, y);
      // Push our pending move into the undo manager
      getUndo().doCommand(pendingMove, false);
      beforeMoveAffine.clear();
      pendingMove = null;
    }
    else if (!isMouseMoving)
    {
      // Switching handle modes is delayed until the mouse goes up
      if (canChangeHandles)
        layerSelection.toggleResizingHandles();
    }
  }

  /**
   * With the button up it only updates the hover cursor; with it down it continues the gesture
   * chosen at mouse down and re-sends the updated command after each step.
   */
  void handleMouseMove(int x, int y)
  {
    if (!isMouseDown)
    {
      Handle h = checkHandleHit(x, y);
      if (h != null)
        setCursor(h.cursor);
      else
        setCursor(HandleCursor.NORMAL);
      return;
    }
    
    if (mouseDownRotateCenter)
    {
      doDragRotationCenterHandle(x, y);
    }
    else if (mouseDownHandle != null)
    {
      doDragHandle(x, y);
      getUndo().doCommand(pendingMove, true);
    }
    else 
    {
      // A plain press becomes a move only after passing 8 view pixels on either axis; a press at
      // (100, 100) moved to (105, 109) passes because 9 > 8.
      if (!isMouseMoving && (Math.abs(x - mouseDownViewX) > MOUSE_SLOP_FOR_MOVEMENT
          || Math.abs(y - mouseDownViewY) > MOUSE_SLOP_FOR_MOVEMENT))
      {
        isMouseMoving = true;
        startMove();
      }
    }
    
    // isMouseMoving can only be true in the plain-press path, so handle and rotation-center drags
    // do not also move the layers here.
    if (isMouseMoving && !layerSelection.isEmpty())
    {
      doMoveLayer(x, y);
      getUndo().doCommand(pendingMove, true);
    }
  }

  /**
   * Rebuilds a scale or rotate matrix from the press point to the current point and composes it
   * with each layer's starting transform into the pending command.
   */
  private void doDragHandle(int x, int y)
  {
    if (mouseDownHandle == null) return;
    int worldX = viewToWorldX(x);
    int worldY = viewToWorldY(y);
    if (mouseDownHandle.type == HandleType.RESIZE)
    {
      // Apply a scaling transformation to the selected objects, anchoring
      // on the non-dragged handle
      Double anchorX = 
          mouseDownHandle.getResizingAnchorX(mouseDownResizingBounds.getX(),
              mouseDownResizingBounds.getX() + mouseDownResizingBounds.getWidth(),
              mouseDownResizingBounds.getY(),
              mouseDownResizingBounds.getY() + mouseDownResizingBounds.getHeight());
      Double anchorY = 
          mouseDownHandle.getResizingAnchorY(mouseDownResizingBounds.getX(),
              mouseDownResizingBounds.getX() + mouseDownResizingBounds.getWidth(),
              mouseDownResizingBounds.getY(),
              mouseDownResizingBounds.getY() + mouseDownResizingBounds.getHeight());
      double scaleX = 1, scaleY = 1;
      if (anchorX != null)
      {
        // Scale is the current distance to the anchor over the distance at the press; with anchor
        // x = 100, press at 200 and pointer at 250 it is (250 - 100) / (200 - 100) = 1.5.
        scaleX = (worldX - anchorX) / 
            (mouseDownWorldX - anchorX);
      }
      if (anchorY != null)
      {
        scaleY = (worldY - anchorY) / 
            (mouseDownWorldY - anchorY);
      }
      
      // Scale both the x and y by the same factor if we're dragging
      // a corner
      if (anchorX != null && anchorY != null)
      {
        // A corner handle applies the smaller of the two factors to both axes, keeping the
        // selection's aspect ratio.
        scaleY = scaleX = Math.min(scaleX, scaleY);
      }
      
      // Clamp scales so that we don't send them to zero and beyond
      if (Math.abs(scaleX) < MIN_SCALE) scaleX = MIN_SCALE;
      if (Math.abs(scaleY) < MIN_SCALE) scaleY = MIN_SCALE;
      
      // The anchor is moved to the origin, scaled, and moved back, so the anchored edge or corner
      // stays where it was.
      CanvasMatrix matrix = new CanvasMatrix();
      if (anchorX != null)
        matrix = CanvasMatrix.translateMatrix(-anchorX, 0).applyTo(matrix);
      if (anchorY != null)
        matrix = CanvasMatrix.translateMatrix(0, -anchorY).applyTo(matrix);
      matrix = CanvasMatrix.scaleMatrix(scaleX, scaleY).applyTo(matrix);
      if (anchorY != null)
        matrix = CanvasMatrix.translateMatrix(0, anchorY).applyTo(matrix);
      if (anchorX != null)
        matrix = CanvasMatrix.translateMatrix(anchorX, 0).applyTo(matrix);
      for (AnimationLayer layer: layerSelection.get())
      {
        CanvasMatrix layerMatrix = matrix.applyTo(beforeMoveAffine.get(layer));
        // Update all the matching objects in the layer pending change structure
        for (int n = 0; n < pendingMove.layersChanged.size(); n++)
        {
          if (pendingMove.frame.getLayer(pendingMove.layersChanged.get(n)) == layer)
          {
            pendingMove.afterMatrices.set(n, layerMatrix);
          }
        }
      }
    }
    else if (mouseDownHandle.type == HandleType.ROTATE
        || mouseDownHandle.type == HandleType.QUICK_ROTATE)
    {
      // rotate likewise, around the current rotation center
      double dragTheta = Math.atan2(worldY - rotateCenterY, worldX - rotateCenterX); 
      
      double theta = dragTheta - mouseDownRotateAngle;
      CanvasMatrix matrix = new CanvasMatrix();
      matrix = CanvasMatrix.translateMatrix(-rotateCenterX, -rotateCenterY).applyTo(matrix);
      matrix = CanvasMatrix.rotateMatrix(theta).applyTo(matrix);
      matrix = CanvasMatrix.translateMatrix(rotateCenterX, rotateCenterY).applyTo(matrix);
      for (AnimationLayer layer: layerSelection.get())
      {
        CanvasMatrix layerMatrix = matrix.applyTo(beforeMoveAffine.get(layer));
        // Update all the matching objects in the layer pending change structure
        for (int n = 0; n < pendingMove.layersChanged.size(); n++)
        {
          if (pendingMove.frame.getLayer(pendingMove.layersChanged.get(n)) == layer)
          {
            pendingMove.afterMatrices.set(n, layerMatrix);
          }
        }
      }
    }
  }

  /**
   * Moves the rotation center by the pointer's world offset from the press point and redraws; no
   * layer or command is touched.
   */
  private void doDragRotationCenterHandle(int x, int y)
  {
    double worldX = viewToWorldX(x);
    double worldY = viewToWorldY(y);
    double changeX = worldX - mouseDownWorldX;
    double changeY = worldY - mouseDownWorldY;
    rotateCenterX = mouseDownRotateCenterX + changeX;
    rotateCenterY = mouseDownRotateCenterY + changeY;
    drawMainCanvas();
  }

  /**
   * Translates every selected layer from its starting transform by the whole-unit world offset
   * since the press; the rotation center moves by the same offset so it stays on the selection.
   */
  private void doMoveLayer(int x, int y)
  {
    int worldX = viewToWorldX(x);
    int worldY = viewToWorldY(y);
    int changeX = worldX - mouseDownWorldX;
    int changeY = worldY - mouseDownWorldY;
    
    rotateCenterX = mouseDownRotateCenterX + changeX;
    rotateCenterY = mouseDownRotateCenterY + changeY;
    
    for (AnimationLayer layer: layerSelection.get())
    {
      CanvasMatrix matrix = CanvasMatrix.translateMatrix(changeX, changeY)
          .applyTo(beforeMoveAffine.get(layer));
      // Update all the matching objects in the layer pending change structure
      for (int n = 0; n < pendingMove.layersChanged.size(); n++)
      {
        if (pendingMove.frame.getLayer(pendingMove.layersChanged.get(n)) == layer)
        {
          pendingMove.afterMatrices.set(n, matrix);
        }
      }
    }
  }
  
  @Override
  public void detach()
  {
    super.detach();
    // Dropping the listener stops a detached canvas from reacting to later selection changes.
    layerSelection.removeListener(layerSelectionListener);
  }
  
  /**
   * view = (world - boundsMin) * zoom - scroll; with boundsMinX = -20, zoom 2 and scrollLeft 10,
   * world x 5 maps to (25 * 2) - 10 = 40.
   */
  public int worldToViewX(double worldX)
  {
    return (int)(((worldX - boundsMinX) * zoomLevel) - getScrollLeft());
  }
  public int worldToViewY(double worldY)
  {
    return (int)(((worldY - boundsMinY) * zoomLevel) - getScrollTop());
  }
  /**
   * Inverse of worldToViewX, truncated to an int; with the same numbers view x 40 maps back to (40
   * + 10) / 2 - 20 = 5.
   */
  public int viewToWorldX(double viewX)
  {
    return (int)(((viewX + getScrollLeft()) / zoomLevel) + boundsMinX);
  }
  public int viewToWorldY(double viewY)
  {
    return (int)(((viewY + getScrollTop()) / zoomLevel) + boundsMinY);
  }
  /**
   * Converts a length rather than a position, so neither scroll nor bounds offset applies.
   */
  public int viewToWorldW(double viewW)
  {
    return (int)(viewW / zoomLevel);
  }
  public int viewToWorldH(double viewH)
  {
    return (int)(viewH / zoomLevel);
  }
  
  public double getZoomLevel()
  {
    return zoomLevel;
  }

  public void setZoomLevel(double zoomLevel)
  {
    this.zoomLevel = zoomLevel;
    resetRealSize();
  }

  /**
   * The canvas size is the world bounds times zoom, rounded up; bounds 0 to 5 at zoom 1.5 give
   * ceil(7.5) = 8 pixels.
   */
  private void resetRealSize()
  {
    // Update the size of our canvas to match the zoom level
    setSize((int)Math.ceil((boundsMaxX - boundsMinX) * zoomLevel),
        (int)Math.ceil((boundsMaxY - boundsMinY) * zoomLevel));
  }
  
  public void setScrollableBounds(int minX, int minY, int maxX, int maxY)
  {
    boundsMinX = minX;
    boundsMinY = minY;
    boundsMaxX = maxX;
    boundsMaxY = maxY;
    resetRealSize();
  }

  /**
   * World-space extent the canvas can scroll over; setScrollableBounds replaces these and resizes
   * the canvas.
   */
  int boundsMinX = 0;
  int boundsMinY = 0;
  int boundsMaxX = 5;
  int boundsMaxY = 5;
  
  public static final int HANDLE_SIZE = 10;
  
  public static final int EXTRA_CANVAS_MARGIN = 20;

  /**
   * Copies the given indices into the existing list, so later changes to the caller's list do not
   * reach this canvas.
   */
  public void setOnionSkinnedFrames(List<Integer> frames)
  {
    onionSkinnedFrames.clear();
    onionSkinnedFrames.addAll(frames);
  }
  /**
   * Applies the same mapping as worldToViewX and worldToViewY to a 2D context: the last translate
   * acts first on drawn points, then the zoom, then the scroll offset.
   */
  public void transformCanvasContext(CanvasRenderingContext2D ctx)
  {
    ctx.translate(-getScrollLeft(), -getScrollTop());
    ctx.scale((float)getZoomLevel(), (float)getZoomLevel());
    ctx.translate(-boundsMinX, -boundsMinY);
  }
  
  /**
   * Draws one frame into a single reused offscreen canvas sized to match the main canvas, with the
   * world-to-view transform applied.
   */
  private CanvasElement makeOnionSkinCanvas(AnimationFrame animFrame)
  {
    if (onionCanvas == null)
      onionCanvas = util.getDocument().createCanvasElement();
    onionCanvas.setWidth(canvas.getWidth());
    onionCanvas.setHeight(canvas.getHeight());
    CanvasRenderingContext2D ctx = (CanvasRenderingContext2D)onionCanvas.getContext("2d"); 
    ctx.save();
    try
    {
      transformCanvasContext(ctx);
      AnimationUi.drawAnimationOnCanvas(ctx, animFrame, animUi.imagesUi);
    }
    finally
    {
      ctx.restore();
    }
    return onionCanvas;
  }

  
  
  void drawMainCanvas()
  {
    CanvasRenderingContext2D ctx = getCanvasContext();
    ctx.clearRect(0, 0, getCanvasWidth(), getCanvasHeight());
    // Outlines the animation's area one world unit outside each edge, in view pixels.
    ctx.strokeRect(worldToViewX(-1), worldToViewY(-1), 
        worldToViewX(animUi.anim.getWidth() + 1) - worldToViewX(-1), 
        worldToViewY(animUi.anim.getHeight() + 1) - worldToViewY(-1));

    ctx.save();
    try
    {
      transformCanvasContext(ctx);
      ctx.save();
      try
      {
        // When the current frame is also in the onion-skin list it is drawn at half opacity like
        // the others.
        if (onionSkinnedFrames.contains(animUi.currentFrameIndex))
          ctx.setGlobalAlpha(0.5f);
        AnimationUi.drawAnimationOnCanvas(ctx, getFrame(), animUi.imagesUi);
      }
      finally
      {
        ctx.restore();
      }
      ctx.save();
      try
      {
        ctx.setGlobalAlpha(0.5f);
        // Other onion-skinned frames are drawn at half opacity over the current frame; the current
        // index and indices past the last frame are skipped.
        for (int n: onionSkinnedFrames)
        {
          if (n == animUi.currentFrameIndex) continue;
          if (n >= anim.numFrames()) continue;
          AnimationUi.drawAnimationOnCanvas(ctx, anim.getFrame(n), animUi.imagesUi);
        }
      }
      finally
      {
        ctx.restore();
      }
    }
    finally
    {
      ctx.restore();
    }
    
   
    // Handles are hidden while a handle is being dragged; the selection box is widened by half a
    // handle, as in checkHandleHit.
    if (!layerSelection.isEmpty())
    {
      if (mouseDownHandle == null)
      {
        int left = worldToViewX(selectionWorldBounds.getX()) - HANDLE_SIZE / 2;
        int top = worldToViewY(selectionWorldBounds.getY()) - HANDLE_SIZE / 2;
        int right = worldToViewX(selectionWorldBounds.getX() + selectionWorldBounds.getWidth()) + HANDLE_SIZE / 2;
        int bottom = worldToViewY(selectionWorldBounds.getY() + selectionWorldBounds.getHeight()) + HANDLE_SIZE / 2;
        ResizingHandle.HandleDrawer drawer = new ResizingHandle.HandleDrawer() {
          @Override public void draw(ResizingHandle handle, double x, double y)
          {
            if (((Handle)handle).type == HandleType.RESIZE)
              drawRectHandle(ctx, (int)(x - HANDLE_SIZE / 2), (int)(y - HANDLE_SIZE / 2), 
                  HANDLE_SIZE, HANDLE_SIZE);
            else if (((Handle)handle).type == HandleType.ROTATE)
              drawRotateHandle(ctx, (int)(x - HANDLE_SIZE / 2), (int)(y - HANDLE_SIZE / 2), 
                  HANDLE_SIZE, HANDLE_SIZE);
            else if (((Handle)handle).type == HandleType.QUICK_ROTATE)
              drawRotateHandle(ctx, (int)(x - HANDLE_SIZE / 2), (int)(y - HANDLE_SIZE / 2), 
                  HANDLE_SIZE, HANDLE_SIZE);
          }
        };
        if (layerSelection.isResizingHandles())
        {
          for (ResizingHandle handle: resizingHandles)
            handle.drawHandle(left, right, top, bottom, drawer);
        }
        else
        {
          // In rotate mode the center marker is drawn before the rotate handles, so the handles
          // paint over it where they overlap.
          drawRotateCenterHandle(ctx, 
              worldToViewX(rotateCenterX), worldToViewY(rotateCenterY), 
              HANDLE_SIZE, HANDLE_SIZE);
          for (ResizingHandle handle: rotateHandles)
            handle.drawHandle(left, right, top, bottom, drawer);
        }
      }
    }
  }
  
  /**
   * Draws a HANDLE_SIZE square filled black and outlined in white at the given view position.
   */
  private void drawRectHandle(CanvasRenderingContext2D ctx, int x, int y, int w, int h)
  {
    ctx.save();
    try
    {
      ctx.setFillStyle("black");
      ctx.setLineWidth(1);
      ctx.setStrokeStyle("white");
      ctx.beginPath();
      ctx.rect(x, y, HANDLE_SIZE, HANDLE_SIZE);
      ctx.fill();
      ctx.stroke();
    }
    finally
    {
      ctx.restore();
    }
  }

  /**
   * Draws a circle filled black and outlined in white, centered in the given box with a radius of
   * half its width.
   */
  private void drawRotateHandle(CanvasRenderingContext2D ctx, int x, int y, int w, int h)
  {
    ctx.save();
    try
    {
      ctx.setFillStyle("black");
      ctx.setLineWidth(1);
      ctx.setStrokeStyle("white");
      ctx.beginPath();
      ctx.arc(x + w / 2, y + h / 2, w / 2, 0, (float)Math.PI * 2, false);
      ctx.fill();
      ctx.stroke();
    }
    finally
    {
      ctx.restore();
    }
  }
  
  /**
   * A 3-pixel white ring under a 1-pixel black ring keeps the marker visible on light and dark
   * pixels; two tiny crossing strokes mark the exact center.
   */
  private void drawRotateCenterHandle(CanvasRenderingContext2D ctx, float x, float y, int w, int h)
  {
    ctx.save();
    try
    {
      ctx.beginPath();
      ctx.arc(x, y, w / 2, 0, (float)Math.PI * 2, false); 
      ctx.setLineWidth(3);
      ctx.setStrokeStyle("white");
      ctx.stroke();
      ctx.setLineWidth(1);
      ctx.setStrokeStyle("black");
      ctx.stroke();
      ctx.beginPath();
      ctx.moveTo(x - 1, y);
      ctx.lineTo(x + 1, y);
      ctx.setStrokeStyle("black");
      ctx.stroke();
      ctx.beginPath();
      ctx.moveTo(x, y - 1);
      ctx.lineTo(x, y + 1);
      ctx.setStrokeStyle("white");
      ctx.stroke();
    }
    finally
    {
      ctx.restore();
    }
  }
  
  /**
   * Recomputes the selection's world bounds and builds new handle lists; resize mode gets eight
   * RESIZE handles plus one quick-rotate handle, rotate mode gets four ROTATE handles, and one
   * ROTATE_CENTER handle is made for the center.
   */
  void updateSelectionUi()
  {
    if (!layerSelection.isEmpty())
    {
      RectBoundaryCalculator b = new RectBoundaryCalculator();
      animUi.getWorldBoundsOfLayers(b, layerSelection.get());
      selectionWorldBounds = b.getRect();
      resizingHandles = new ArrayList<Handle>();
      rotateHandles = new ArrayList<Handle>();
      resizingHandles.add(new Handle(true, false, true, false, HANDLE_SIZE, HandleType.RESIZE));
      resizingHandles.add(new Handle(false, true, true, false, HANDLE_SIZE, HandleType.RESIZE));
      resizingHandles.add(new Handle(false, true, false, true, HANDLE_SIZE, HandleType.RESIZE));
      resizingHandles.add(new Handle(true, false, false, true, HANDLE_SIZE, HandleType.RESIZE));
      resizingHandles.add(new Handle(true, true, true, false, HANDLE_SIZE, HandleType.RESIZE));
      resizingHandles.add(new Handle(true, true, false, true, HANDLE_SIZE, HandleType.RESIZE));
      resizingHandles.add(new Handle(false, true, true, true, HANDLE_SIZE, HandleType.RESIZE));
      resizingHandles.add(new Handle(true, false, true, true, HANDLE_SIZE, HandleType.RESIZE));
      resizingHandles.add(new QuickRotateHandle(HANDLE_SIZE));
      rotateHandles.add(new Handle(true, false, true, false, HANDLE_SIZE, HandleType.ROTATE));
      rotateHandles.add(new Handle(false, true, true, false, HANDLE_SIZE, HandleType.ROTATE));
      rotateHandles.add(new Handle(false, true, false, true, HANDLE_SIZE, HandleType.ROTATE));
      rotateHandles.add(new Handle(true, false, false, true, HANDLE_SIZE, HandleType.ROTATE));
      rotationCenterHandle = new Handle(true, true, true, true, HANDLE_SIZE, HandleType.ROTATE_CENTER);
    }
    else
    {
      // Only the bounds are cleared; the old handle lists stay, and checkHandleHit and
      // drawMainCanvas test for an empty selection before using them.
      selectionWorldBounds = null;
    }
  }
  /**
   * Builds the canvas and attaches it to the target, which installs the mouse and selection
   * listeners.
   */
  public static AnimationCanvas createFor(WindowFrame utilForWindow, 
      DivElement target, AnimationUi animUi, AnimationSequence anim, 
      LayerSelection selection)
  {
    AnimationCanvas canvas = new AnimationCanvas(utilForWindow, animUi, anim, selection);
    canvas.attach(target);
    return canvas;
  }
}
