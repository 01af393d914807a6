/*
 * Drives the animation editor inside a JavaFX WebView with synthetic DOM events and checks both
 * the page and the model it edits. openEditor builds a fixed model: a 100x100 sequence whose first
 * frame stacks a red square under a half-transparent blue one, and whose second frame holds one
 * red square at (60, 60) lasting 0.2. It opens the main window, waits for the image pool, then
 * swaps in an AnimationUi. Every test calls it, and close reads its ui to shut the stage
 * afterwards. mouse fires one event at a point inside an element's box, drag and canvasClick first
 * map world points through the canvas view, and selection and layers copy state into lists so they
 * can be compared.
 */
package com.seldevel.my2iu.animcompanion;

import static com.seldevel.my2iu.animcompanion.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationImageSource;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;
import com.seldevel.my2iu.animcompanion.model.ChangeFrameDurationCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class AnimationUiTest
{
  /**
   * The editor under test, set by openEditor; close reaches the stage through its mainUi.
   */
  AnimationUi ui;
  /**
   * The engine of the main window's frame; the editor draws into the same page, so every query
   * after openEditor goes through it.
   */
  WebEngine engine;
  AnimationSequence anim;
  /** Red 20x20 square at (10, 10) */
  AnimationLayer red;
  /** 20x20 at (20, 10) above it: its left half is transparent, its right half blue */
  AnimationLayer blue;

  /**
   * Index n is column n % 20 of its row, so columns 0 to 9 take argbLeft and 10 to 19 take
   * argbRight; for example n = 25 is column 5 and gets argbLeft.
   */
  static AnimationImage image(int argbLeft, int argbRight)
  {
    AnimationImage img = new AnimationImage();
    img.width = 20;
    img.height = 20;
    img.data = new int[400];
    for (int n = 0; n < 400; n++)
      img.data[n] = n % 20 < 10 ? argbLeft : argbRight;
    return img;
  }

  /**
   * The layer's transform is a pure translation, so the hit tests below find image pixel (0, 0) at
   * world (x, y).
   */
  static AnimationLayer layer(AnimationImage img, double x, double y)
  {
    AnimationLayer layer = new AnimationLayer();
    layer.setImage(img);
    layer.setAffineTransform(CanvasMatrix.translateMatrix(x, y));
    return layer;
  }

  /** Opens the editor on a 100x100 animation of two frames, as a click in the main window does. */
  void openEditor()
  {
    // Both images go into one source, which is why the wait below looks for exactly two image
    // buttons in the pool.
    AnimationModel model = new AnimationModel();
    AnimationImageSource src = new AnimationImageSource("art.png", false);
    AnimationImage redImage = image(0xffff0000, 0xffff0000);
    // An argb of 0 gives blue zero alpha on columns 0 to 9, which the click-through and hit tests
    // depend on.
    AnimationImage blueImage = image(0, 0xff0000ff);
    src.addImage(redImage);
    src.addImage(blueImage);
    model.imageSources.add(src);
    anim = new AnimationSequence();
    anim.setName("Walk");
    anim.setWidth(100);
    anim.setHeight(100);
    red = layer(redImage, 10, 10);
    blue = layer(blueImage, 20, 10);
    AnimationFrame first = new AnimationFrame();
    // Red is listed before blue, and the layers pane shows blue first as the top layer, so the
    // list runs bottom to top.
    first.setNewLayerSet(new ArrayList<>(Arrays.asList(red, blue)));
    AnimationFrame second = new AnimationFrame();
    second.setNewLayerSet(Arrays.asList(layer(redImage, 60, 60)));
    // Only the second frame gets a duration; the first keeps its default, which the duration test
    // reads back as 0.1 in oldDuration.
    second.setDuration(0.2);
    anim.setNewFrameSet(Arrays.asList(first, second));
    model.animations.add(anim);
    MainUi main = openMain(model);
    engine = frameOf(main).engine;
    // The images are made in the background; once the pool shows them, no redraw is pending
    waitFor("images", () -> count(engine, ".chooseImageButton") == 2);
    // The editor is built on the FX thread after the main UI detaches, and it reuses main's util,
    // undo stack and file manager, so its commands land on the stack that ui.undo inspects.
    ui = onFx(() -> {
      main.detach();
      AnimationUi editor = new AnimationUi(main, main.util, main.undo, anim, main.fileManager);
      editor.start();
      return editor;
    });
  }

  @AfterEach
  void close()
  {
    // The editor's link back to the main UI leads to the frame that owns the stage.
    onFx(() -> { frameOf(ui.mainUi).stage.close(); return null; });
  }

  void mouse(String type, String selector, double x, double y, String modifiers)
  {
    // The point is offset from the element's bounding box, so mouse("mousedown", sel, 5, 7,
    // "shiftKey") sends clientX r.left + 5 and clientY r.top + 7 with shiftKey true; an empty
    // modifiers string adds no key flag.
    js(engine, "var e = document.querySelector('" + selector + "'); var r = e.getBoundingClientRect();"
        + "e.dispatchEvent(new MouseEvent('" + type + "', { bubbles: true, cancelable: true, button: 0, clientX: r.left + " + x
        + ", clientY: r.top + " + y + (modifiers.isEmpty() ? "" : ", " + modifiers + ": true") + " }))");
  }

  /** Presses, moves and releases the mouse on the main canvas, in world coordinates. */
  void drag(double x1, double y1, double x2, double y2, String modifiers)
  {
    // Each world point goes through worldToViewX/Y first, so the same world spot is hit at any
    // zoom; the move and the release share the end point.
    AnimationCanvas c = ui.scrollableCanvas;
    mouse("mousedown", "#mainCanvasDiv canvas", c.worldToViewX(x1), c.worldToViewY(y1), modifiers);
    mouse("mousemove", "#mainCanvasDiv canvas", c.worldToViewX(x2), c.worldToViewY(y2), modifiers);
    mouse("mouseup", "#mainCanvasDiv canvas", c.worldToViewX(x2), c.worldToViewY(y2), modifiers);
  }

  /**
   * A zero-length drag, so the press, move and release all land on the same view pixel.
   */
  void canvasClick(double x, double y, String modifiers)
  {
    drag(x, y, x, y, modifiers);
  }

  /**
   * Copies the selection in its iteration order, so assertEquals checks both the members and their
   * order.
   */
  List<AnimationLayer> selection()
  {
    List<AnimationLayer> list = new ArrayList<>();
    ui.layerSelection.get().forEach(list::add);
    return list;
  }

  /**
   * Layer order of one frame as the model stores it, bottom first.
   */
  List<AnimationLayer> layers(int frame)
  {
    List<AnimationLayer> list = new ArrayList<>();
    anim.getFrame(frame).getLayers().forEach(list::add);
    return list;
  }

  /**
   * The value is set before the input event is dispatched, so the handlers read the new text.
   */
  void setInput(String selector, String value)
  {
    js(engine, "var i = document.querySelector('" + selector + "'); i.value = '" + value + "'; i.dispatchEvent(new Event('input'))");
  }

  /**
   * Setting the title and firing change renames the model at once, and the back link shows the new
   * name in the main window's list.
   */
  @Test
  public void headingsBackAndRename()
  {
    openEditor();
    js(engine, "var t = document.querySelector('.headingTitle'); t.value = 'Run'; t.dispatchEvent(new Event('change'))");
    assertEquals("Run", anim.getName());
    click(engine, "td.headingBack a");
    assertTrue(exists(engine, "#animationList"));
    assertEquals("Run", js(engine, "document.querySelector('.animationSequenceButtonTitle').textContent"));
  }

  @Test
  public void frameListEditsFrames()
  {
    openEditor();
    AnimationFrame first = anim.getFrame(0);
    AnimationFrame second = anim.getFrame(1);
    // Index 1 picks the second thumbnail; selecting it makes frame 1 current and greys its
    // thumbnail.
    click(engine, ".frameThumbnail div", 1);
    assertEquals(1, ui.currentFrameIndex);
    assertEquals("grey", js(engine, "document.querySelectorAll('.frameThumbnail')[1].style.backgroundColor"));
    // Moving frame 1 left swaps the two frames, and the current index follows it to 0; moving
    // right swaps them back.
    click(engine, "#leftFrame");
    assertEquals(Arrays.asList(second, first), anim.getFrameListCopy());
    assertEquals(0, ui.currentFrameIndex);
    click(engine, "#rightFrame");
    assertEquals(Arrays.asList(first, second), anim.getFrameListCopy());
    // Duplicating copies the current frame, here the 0.2 one, and puts the copy at index 2 as the
    // new current frame.
    click(engine, "#duplicateFrame");
    assertEquals(3, anim.numFrames());
    assertEquals(2, ui.currentFrameIndex);
    assertEquals(0.2, anim.getFrame(2).getDuration());
    // A new frame starts with no layers and adds a fourth thumbnail.
    click(engine, "#newFrame");
    assertEquals(0, anim.getFrame(3).numLayers());
    assertEquals(4, count(engine, ".frameThumbnail"));
    // Three removals leave only the first frame; a fourth removal on a one-frame sequence keeps
    // one frame but replaces it with a fresh empty one.
    click(engine, "#removeFrame");
    click(engine, "#removeFrame");
    click(engine, "#removeFrame");
    assertEquals(Arrays.asList(first), anim.getFrameListCopy());
    click(engine, "#removeFrame");
    assertEquals(1, anim.numFrames());
    assertNotSame(first, anim.getFrame(0));
    assertEquals(0, anim.getFrame(0).numLayers());
  }

  @Test
  public void durationFieldAndOnionSkin()
  {
    openEditor();
    // The field is in milliseconds, so 250 becomes 0.25 in the frame.
    setInput(".frameThumbnail input", "250");
    assertEquals(0.25, anim.getFrame(0).getDuration());
    ChangeFrameDurationCommand change = (ChangeFrameDurationCommand)ui.undo.peekLastCommand();
    // An unparsable value such as 25x sets the duration to 0 but pushes no new command, so the
    // command from 250 is still last and still holds the old 0.1.
    setInput(".frameThumbnail input", "25x");
    assertEquals(0, anim.getFrame(0).getDuration());
    assertSame(change, ui.undo.peekLastCommand());
    assertEquals(0.1, change.oldDuration);

    // WebView hands back canvas pixels late, so the draws on the main canvas are logged with
    // the alpha they are made with
    js(engine, "window.drawAlphas = []; var m = document.querySelector('#mainCanvasDiv canvas').getContext('2d'); var draw = m.drawImage;"
        + "m.drawImage = function() { window.drawAlphas.push(this.globalAlpha); return draw.apply(this, arguments); }");
    // Reads and clears the log in one script, so each check sees only the draws made since the
    // previous check.
    String alphas = "var a = window.drawAlphas.join(); window.drawAlphas = []; a";
    // Zoom to fit forces a redraw; without onion skin, red and blue in frame 0 are both drawn at
    // alpha 1.
    click(engine, "#zoomFit");
    assertEquals("1,1", js(engine, alphas));
    // Marking the current frame records index 0, darkens its thumbnail, and its own two layers now
    // draw at 0.5.
    click(engine, "#onionskin");
    assertEquals(Arrays.asList(0), ui.onionSkinnedFrames);
    assertEquals("darkgrey", js(engine, "document.querySelectorAll('.frameThumbnail')[0].style.backgroundColor"));
    assertEquals("0.5,0.5", js(engine, alphas));
    // Marked frames other than the current one are drawn half transparent over it
    click(engine, ".frameThumbnail div", 1);
    // The log shows frame 1's single layer at 1 first, then frame 0's red and blue at 0.5 each.
    assertEquals("1,0.5,0.5", js(engine, alphas));
  }

  @Test
  public void layersPaneSelectsOrdersHidesAndAdds()
  {
    openEditor();
    // Top layer first
    assertEquals(onFx(() -> ui.imagesUi.getImage(blue.getImage()).getSrc()), js(engine, "document.querySelectorAll('.layerButton img')[0].src"));
    // Buttons run top down, so index 1 is red; a plain click selects it alone and greys its
    // button.
    click(engine, "table.layerButton", 1);
    assertEquals(Arrays.asList(red), selection());
    assertEquals("grey", js(engine, "document.querySelectorAll('table.layerButton')[1].style.backgroundColor"));
    // Ctrl-click on blue adds it, giving red then blue.
    js(engine, "document.querySelectorAll('table.layerButton')[0].dispatchEvent(new MouseEvent('click', { bubbles: true, ctrlKey: true }))");
    assertEquals(Arrays.asList(red, blue), selection());
    // Shift-click on red leaves only blue selected.
    js(engine, "document.querySelectorAll('table.layerButton')[1].dispatchEvent(new MouseEvent('click', { bubbles: true, shiftKey: true }))");
    assertEquals(Arrays.asList(blue), selection());

    // Lowering blue puts it under red; a second lower at the bottom changes nothing, and raising
    // restores the order.
    click(engine, "#downLayer");
    assertEquals(Arrays.asList(blue, red), layers(0));
    click(engine, "#downLayer");
    assertEquals(Arrays.asList(blue, red), layers(0));
    click(engine, "#upLayer");
    assertEquals(Arrays.asList(red, blue), layers(0));

    // The eye at index 1 belongs to red; clicking it hides red and swaps in the noeye icon.
    click(engine, "a.layerEye", 1);
    assertFalse(red.isVisible());
    assertTrue(js(engine, "document.querySelectorAll('a.layerEye img')[1].src").toString().endsWith("icons/noeye.png"));

    // Remove deletes the selection, blue, and leaves red.
    click(engine, "#removeLayer");
    assertEquals(Arrays.asList(red), layers(0));

    // Adding a layer opens a view that holds the image pool beside the frames.
    click(engine, "#addLayer");
    assertTrue(exists(engine, "#imagePoolDiv"));
    assertTrue(exists(engine, "#framesDiv"));
  }

  @Test
  public void canvasSelectsMovesResizesAndRotates()
  {
    openEditor();
    // World (15, 15) lies inside red only.
    canvasClick(15, 15, "");
    assertEquals(Arrays.asList(red), selection());
    // Blue is transparent at (25, 15), so the click falls through to red
    canvasClick(35, 15, "");
    // At (35, 15) blue is opaque, so blue wins over red.
    assertEquals(Arrays.asList(blue), selection());
    canvasClick(25, 15, "shiftKey");
    assertEquals(Arrays.asList(blue, red), selection());
    // (90, 90) hits no layer in frame 0, so the selection empties.
    canvasClick(90, 90, "");
    assertTrue(selection().isEmpty());

    canvasClick(15, 15, "");
    double zoom = ui.scrollableCanvas.getZoomLevel();
    AnimationCanvas c = ui.scrollableCanvas;
    // A drag within the slop is a click; past it the selection moves
    mouse("mousedown", "#mainCanvasDiv canvas", c.worldToViewX(15), c.worldToViewY(15), "");
    mouse("mousemove", "#mainCanvasDiv canvas", c.worldToViewX(15) + 8, c.worldToViewY(15), "");
    assertEquals(10, red.getAffineTransform().getM13());
    mouse("mousemove", "#mainCanvasDiv canvas", c.worldToViewX(15) + 40, c.worldToViewY(15), "");
    mouse("mouseup", "#mainCanvasDiv canvas", c.worldToViewX(15) + 40, c.worldToViewY(15), "");
    // A drag of 40 view pixels is 40 / zoom world units; at zoom 4 red's x goes from 10 to 20,
    // within 1 for truncation, and y stays 10.
    assertEquals(10 + (int)(40 / zoom), red.getAffineTransform().getM13(), 1);
    assertEquals(10, red.getAffineTransform().getM23());
    // Each case resets red, then clicks empty space before reselecting it, because a click on an
    // already selected layer switches to rotate handles.
    red.setAffineTransform(CanvasMatrix.translateMatrix(10, 10));
    canvasClick(90, 90, "");
    canvasClick(15, 15, "");

    // Dragging the bottom right corner scales both ways alike about the top left corner
    int right = c.worldToViewX(30) + AnimationCanvas.HANDLE_SIZE / 2;
    // right and bottom both sit half a handle outside the (30, 30) corner, which is where the
    // bottom right handle is hit.
    int bottom = c.worldToViewY(30) + AnimationCanvas.HANDLE_SIZE / 2;
    mouse("mousedown", "#mainCanvasDiv canvas", right, bottom, "");
    // No move is sent, so the release point alone sets the scale; 120 right and 200 down still
    // give equal x and y scales.
    mouse("mouseup", "#mainCanvasDiv canvas", right + 120, bottom + 200, "");
    CanvasMatrix m = red.getAffineTransform();
    assertTrue(m.getM11() > 1.5);
    assertEquals(m.getM11(), m.getM22(), 1e-9);
    // The anchor stays at world (10, 10), within half a unit.
    assertEquals(10, m.applyToX(0, 0), 0.5);
    assertEquals(10, m.applyToY(0, 0), 0.5);
    red.setAffineTransform(CanvasMatrix.translateMatrix(10, 10));
    canvasClick(90, 90, "");
    canvasClick(15, 15, "");

    // The right edge handle scales only x
    int middle = (c.worldToViewY(10) + c.worldToViewY(30)) / 2;
    // Half way down the right edge picks the edge handle rather than a corner.
    mouse("mousedown", "#mainCanvasDiv canvas", right, middle, "");
    mouse("mouseup", "#mainCanvasDiv canvas", right + 120, middle + 30, "");
    assertTrue(red.getAffineTransform().getM11() > 1.5);
    // m22 stays exactly 1 even though the release also moved 30 pixels down.
    assertEquals(1, red.getAffineTransform().getM22());
    red.setAffineTransform(CanvasMatrix.translateMatrix(10, 10));
    canvasClick(90, 90, "");
    canvasClick(15, 15, "");

    // A click on the selection switches to rotate handles, which turn it round its centre
    canvasClick(15, 15, "");
    assertFalse(ui.layerSelection.isResizingHandles());
    // The rotate handle is grabbed half a handle outside the top left corner, and red's centre is
    // world (20, 20).
    int left = c.worldToViewX(10) - AnimationCanvas.HANDLE_SIZE / 2;
    int top = c.worldToViewY(10) - AnimationCanvas.HANDLE_SIZE / 2;
    int centreX = c.worldToViewX(20);
    int centreY = c.worldToViewY(20);
    mouse("mousedown", "#mainCanvasDiv canvas", left, top, "");
    // A quarter turn: the top left corner goes to the top right
    mouse("mouseup", "#mainCanvasDiv canvas", centreX + (centreX - left), top, "");
    m = red.getAffineTransform();
    // Image point (10, 10), the square's centre, still maps to world (20, 20), so the quarter turn
    // was made about the centre.
    assertEquals(Math.PI / 2, m.polarDecomposition().angle, 0.05);
    assertEquals(20, m.applyToX(10, 10), 0.5);
    assertEquals(20, m.applyToY(10, 10), 0.5);

    // The rotation centre can be dragged
    mouse("mousedown", "#mainCanvasDiv canvas", centreX, centreY, "");
    mouse("mouseup", "#mainCanvasDiv canvas", centreX + 30, centreY, "");
    // Moving the centre 30 view pixels right shifts rotateCenterX by 30 / zoom world units from
    // 20, and y stays at 20.
    assertEquals(20 + (int)(30 / zoom), c.rotateCenterX, 1);
    assertEquals(20, c.rotateCenterY, 1);
  }

  @Test
  public void quickRotateHandleTurnsTheSelection()
  {
    openEditor();
    canvasClick(15, 15, "");
    AnimationCanvas c = ui.scrollableCanvas;
    int x = c.worldToViewX(20);
    // The quick rotate handle is centred on x = 20 below the box: half a handle past the bottom
    // edge, one more handle size, plus a 2 pixel gap.
    int y = c.worldToViewY(30) + AnimationCanvas.HANDLE_SIZE / 2 + AnimationCanvas.HANDLE_SIZE + 2;
    mouse("mousedown", "#mainCanvasDiv canvas", x, y, "");
    // The release at world (40, 20) is to the right of the centre (20, 20), so the selection turns
    // by about minus a quarter turn.
    mouse("mouseup", "#mainCanvasDiv canvas", c.worldToViewX(40), c.worldToViewY(20), "");
    // View to world coordinates truncate, so the angle is close to a quarter turn
    assertEquals(-Math.PI / 2, red.getAffineTransform().polarDecomposition().angle, 0.15);
  }

  @Test
  public void zoomAndPreview() throws Exception
  {
    openEditor();
    AnimationCanvas c = ui.scrollableCanvas;
    // The fit zoom leaves 40 pixels of margin in total; for a 540 by 440 div it is min(500 / 100,
    // 400 / 100) = 4.
    double fit = c.getZoomLevel();
    int width = ((Number)js(engine, "document.querySelector('#mainCanvasDiv').clientWidth")).intValue();
    int height = ((Number)js(engine, "document.querySelector('#mainCanvasDiv').clientHeight")).intValue();
    assertTrue(width > 300 && height > 300);
    assertEquals(Math.min((width - 40) / 100.0, (height - 40) / 100.0), fit, 1e-9);
    // Each step multiplies or divides by 1.2, so one in and two out end at fit / 1.2, and 100% is
    // exactly 1.
    click(engine, "#zoomIn");
    assertEquals(fit * 1.2, c.getZoomLevel(), 1e-9);
    click(engine, "#zoomOut");
    click(engine, "#zoomOut");
    assertEquals(fit / 1.2, c.getZoomLevel(), 1e-9);
    click(engine, "#zoom100");
    assertEquals(1.0, c.getZoomLevel());
    click(engine, "#zoomFit");
    assertEquals(fit, c.getZoomLevel(), 1e-9);

    // Play steps previewAnimationFrame on a timer; the 150 ms bound leaves slack below the frame's
    // length for polling delays.
    click(engine, "#previewPlay");
    waitFor("second frame", () -> ui.previewAnimationFrame == 1);
    long shownAt = System.currentTimeMillis();
    waitFor("first frame again", () -> ui.previewAnimationFrame == 0);
    // The second frame lasts 200 ms
    assertTrue(System.currentTimeMillis() - shownAt >= 150);
    // Stop clears the timer, and the frame index has not moved 400 ms later.
    click(engine, "#previewStop");
    assertNull(ui.previewAnimationTimer);
    int stoppedAt = ui.previewAnimationFrame;
    Thread.sleep(400);
    assertEquals(stoppedAt, ui.previewAnimationFrame);
  }

  @Test
  public void infoPaneShowsAndEditsTheSelection()
  {
    openEditor();
    // With nothing selected, the info pane shows the sequence size.
    assertEquals("100", js(engine, "document.querySelector('#infoSequenceWidth').textContent"));
    assertEquals("100", js(engine, "document.querySelector('#infoSequenceHeight').textContent"));
    // Selecting red hides the sequence section and fills the layer fields: x with one decimal,
    // scales with three.
    canvasClick(15, 15, "");
    assertEquals("none", js(engine, "document.querySelector('.infoSequence').style.display"));
    assertEquals("10.0", js(engine, "document.querySelector('#infoLayerX input').value"));
    assertEquals("1.000", js(engine, "document.querySelector('#infoLayerScaleY input').value"));
    // Each input event commits: x 42 sets the translation, and angle 90 degrees gives a quarter
    // turn.
    setInput("#infoLayerX input", "42");
    assertEquals(42, red.getAffineTransform().getM13(), 1e-9);
    setInput("#infoLayerAngle input", "90");
    assertEquals(Math.PI / 2, red.getAffineTransform().polarDecomposition().angle, 1e-9);
    CanvasMatrix before = red.getAffineTransform();
    // A non-number gives the field a red border and leaves the very same matrix object on the
    // layer.
    setInput("#infoLayerY input", "abc");
    assertEquals("red", js(engine, "document.querySelector('#infoLayerY input').style.borderColor"));
    assertSame(before, red.getAffineTransform());

    // Shrinking swaps in the narrow pane and lets the canvas div reach further right; the right
    // offsets are parsed from their px strings to compare.
    click(engine, "#shrinkRightPane");
    assertEquals("none", js(engine, "document.querySelector('#expandedRightPane').style.display"));
    assertEquals("block", js(engine, "document.querySelector('#shrunkRightPane').style.display"));
    int shrunkRight = Integer.parseInt(js(engine, "document.querySelector('#mainCanvasDiv').style.right").toString().replace("px", ""));
    click(engine, "#expandRightPane");
    assertEquals("block", js(engine, "document.querySelector('#expandedRightPane').style.display"));
    int expandedRight = Integer.parseInt(js(engine, "document.querySelector('#mainCanvasDiv').style.right").toString().replace("px", ""));
    assertTrue(expandedRight > shrunkRight);

    // With nothing selected, the sequence resize button opens a view containing #resizeAnchor.
    canvasClick(90, 90, "");
    click(engine, "#infoResizeAnimSeq");
    assertTrue(exists(engine, "#resizeAnchor"));
  }

  @Test
  public void layerReorderingAtTheEnds()
  {
    openEditor();
    // Four layers bottom to top; c and d reuse red's image at the origin, and a and c are
    // selected, a at the bottom.
    AnimationLayer a = red, b = blue, c = layer(red.getImage(), 0, 0), d = layer(red.getImage(), 0, 0);
    anim.getFrame(0).setNewLayerSet(Arrays.asList(a, b, c, d));
    // The pane is refreshed and the selection set on the FX thread before its move methods are
    // called directly.
    FrameLayersPane pane = onFx(() -> {
      ui.updateLayers();
      ui.layerSelection.doChange(t -> { t.clear(); t.addAll(Arrays.asList(a, c)); });
      return ui.frameLayersPane;
    });
    // The bottom layer is selected, so nothing goes lower
    onFx(() -> { pane.moveLayersLower(); return null; });
    // Because a is already at the bottom, the whole stack is left as it was.
    assertEquals(Arrays.asList(a, b, c, d), layers(0));
    // Up gathers the selection into one block above the next layer
    onFx(() -> { pane.moveLayersHigher(); return null; });
    // From a, b, c, d, raising gathers a and c above d, the next unselected layer above c, giving
    // b, d, a, c; c is then on top, so a second raise changes nothing.
    assertEquals(Arrays.asList(b, d, a, c), layers(0));
    onFx(() -> { pane.moveLayersHigher(); return null; });
    assertEquals(Arrays.asList(b, d, a, c), layers(0));
    onFx(() -> { pane.moveLayersLower(); return null; });
    // Lowering drops the block a, c below d, the layer under it, giving b, a, c, d; lowering again
    // puts it below b.
    assertEquals(Arrays.asList(b, a, c, d), layers(0));
    onFx(() -> { pane.moveLayersLower(); return null; });
    assertEquals(Arrays.asList(a, c, b, d), layers(0));
  }

  @Test
  public void hitTestingSkipsTransparentHiddenAndOutsidePixels()
  {
    openEditor();
    AnimationCanvas c = ui.scrollableCanvas;
    // Hit tests take world points: red covers 10 to 29 on each axis, so (10, 10) hits and (30, 10)
    // and (9, 15) miss.
    assertTrue(c.isHitLayer(red, 10, 10));
    assertFalse(c.isHitLayer(red, 30, 10));
    assertFalse(c.isHitLayer(red, 9, 15));
    // Blue's world x 20 to 29 is its transparent half, so (25, 15) misses while (39, 29), its last
    // opaque pixel, hits.
    assertFalse(c.isHitLayer(blue, 25, 15));
    assertTrue(c.isHitLayer(blue, 39, 29));
    // Scaled by 2 about its corner, the red square covers (10..50, 10..50)
    red.setAffineTransform(CanvasMatrix.translateMatrix(10, 10).applyTo(CanvasMatrix.scaleMatrix(2, 2)));
    // (49, 49) is the last pixel of the scaled square, and (50, 30) is one past its right edge.
    assertTrue(c.isHitLayer(red, 49, 49));
    assertFalse(c.isHitLayer(red, 50, 30));
    // Hidden, red is not hit even inside its opaque area.
    red.setVisible(false);
    assertFalse(c.isHitLayer(red, 15, 15));
  }

  @Test
  public void resizeHandleAnchorsAndScaleClamp()
  {
    // Corners anchor the opposite corner, edges only their own axis
    ResizingHandle topLeft = new ResizingHandle(true, false, true, false, 10);
    // With x from 10 to 30 and y from 5 to 25, the top left handle anchors at (30, 25) and the
    // bottom right at (10, 5).
    assertEquals(30.0, topLeft.getResizingAnchorX(10, 30, 5, 25));
    assertEquals(25.0, topLeft.getResizingAnchorY(10, 30, 5, 25));
    ResizingHandle bottomRight = new ResizingHandle(false, true, false, true, 10);
    assertEquals(10.0, bottomRight.getResizingAnchorX(10, 30, 5, 25));
    assertEquals(5.0, bottomRight.getResizingAnchorY(10, 30, 5, 25));
    // The right edge anchors x at the left side, 10, and has no y anchor, so y is not scaled.
    ResizingHandle rightEdge = new ResizingHandle(false, true, true, true, 10);
    assertEquals(10.0, rightEdge.getResizingAnchorX(10, 30, 5, 25));
    assertNull(rightEdge.getResizingAnchorY(10, 30, 5, 25));

    // Dragging a corner onto its anchor clamps the scale instead of reaching zero
    openEditor();
    // The release falls one pixel inside red's top left corner, almost onto the anchor, so both
    // scales stop at MIN_SCALE.
    canvasClick(15, 15, "");
    AnimationCanvas c = ui.scrollableCanvas;
    int right = c.worldToViewX(30) + AnimationCanvas.HANDLE_SIZE / 2;
    int bottom = c.worldToViewY(30) + AnimationCanvas.HANDLE_SIZE / 2;
    mouse("mousedown", "#mainCanvasDiv canvas", right, bottom, "");
    mouse("mouseup", "#mainCanvasDiv canvas", c.worldToViewX(10) + 1, c.worldToViewY(10) + 1, "");
    assertEquals(AnimationCanvas.MIN_SCALE, red.getAffineTransform().getM11());
    assertEquals(AnimationCanvas.MIN_SCALE, red.getAffineTransform().getM22());
  }

  @Test
  public void transformFieldsRoundTrip()
  {
    openEditor();
    // Translation, a 30 degree rotation and a 2 by 0.5 scale, so every info field except shear has
    // a non-trivial value.
    CanvasMatrix original = CanvasMatrix.translateMatrix(12.5, -3)
        .applyTo(CanvasMatrix.rotateMatrix(Math.toRadians(30)))
        .applyTo(CanvasMatrix.scaleMatrix(2, 0.5));
    red.setAffineTransform(original);
    // Selecting red through its layer button fills the fields from the matrix: x and y with one
    // decimal, angle in degrees with two, scales with three, and zero shear.
    click(engine, "table.layerButton", 1);
    assertEquals(Arrays.asList(red), selection());
    assertEquals("-3.0", js(engine, "document.querySelector('#infoLayerY input').value"));
    assertEquals("12.5", js(engine, "document.querySelector('#infoLayerX input').value"));
    assertEquals("30.00", js(engine, "document.querySelector('#infoLayerAngle input').value"));
    assertEquals("2.000", js(engine, "document.querySelector('#infoLayerScaleX input').value"));
    assertEquals("0.500", js(engine, "document.querySelector('#infoLayerScaleY input').value"));
    assertEquals("0.00", js(engine, "document.querySelector('#infoLayerShearX input').value"));
    // Committing the shown values rebuilds the same matrix
    setInput("#infoLayerX input", "12.5");
    CanvasMatrix rebuilt = red.getAffineTransform();
    // A new matrix is built from the fields, yet its six entries match the original within 1e-9.
    assertNotSame(original, rebuilt);
    double[] a = { original.getM11(), original.getM21(), original.getM12(), original.getM22(), original.getM13(), original.getM23() };
    double[] b = { rebuilt.getM11(), rebuilt.getM21(), rebuilt.getM12(), rebuilt.getM22(), rebuilt.getM13(), rebuilt.getM23() };
    assertArrayEquals(a, b, 1e-9);
  }
}
