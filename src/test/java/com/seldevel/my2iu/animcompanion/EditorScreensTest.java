/*
 * Drives the editor's add-layer, in-between and resize screens through the web page of an editor
 * built by an AnimationUiTest helper, and checks the animation model after each click. It also
 * calls InBetweenUi.generateInbetweenFrame directly on hand-built frames. UI tests call open()
 * first, which opens the editor and copies its WebEngine into engine for the FxTestSupport
 * helpers. close() runs after every test but shuts the editor only when its ui is set, so the two
 * model-only tests open no window. The expected counts and offsets build on the layers, images and
 * 100x100 size the editor starts with.
 */
package com.seldevel.my2iu.animcompanion;

import static com.seldevel.my2iu.animcompanion.FxTestSupport.*;
import static com.seldevel.my2iu.animcompanion.ProjectFileManagerTest.layer;
import static org.junit.jupiter.api.Assertions.*;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationImage;
import com.seldevel.my2iu.animcompanion.model.AnimationLayer;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

/**
 * The screens the editor opens: add layer, in-between and resize.
 */
public class EditorScreensTest
{
  @TempDir
  Path dir;
  /**
   * Used for its setup rather than run as a test: openEditor builds the window, and its anim, ui,
   * red and blue fields are read back as the model under test.
   */
  AnimationUiTest editor = new AnimationUiTest();
  WebEngine engine;

  void open()
  {
    editor.openEditor();
    engine = editor.engine;
  }

  @AfterEach
  void close()
  {
    if (editor.ui != null) editor.close();
  }

  @Test
  public void addLayerScreenAddsImagesToFrames() throws Exception
  {
    open();
    click(engine, "#addLayer");
    assertEquals("Add to Animation", js(engine, "document.querySelector('.headingTitle').value"));
    // The editor starts with two layers on frame 0 and two frames, so each later count is this
    // plus what a click added.
    assertEquals(2, count(engine, "#layersDiv .layerButton"));
    assertEquals(2, count(engine, "#framesDiv .frameThumbnail"));
    AnimationImage redImage = editor.red.getImage();

    // Opening and cancelling an image's options doesn't pick it
    click(engine, "a.chooseImageButtonLinkIndicator", 0);
    click(engine, "a.chooseImageButtonCancel", 0);
    assertEquals(2, editor.anim.getFrame(0).numLayers());

    // Clicking the image itself adds it as the new top layer of the current frame, at index 2
    // after the two existing ones.
    click(engine, "div.chooseImageButton", 0);
    assertEquals(3, editor.anim.getFrame(0).numLayers());
    assertSame(redImage, editor.anim.getFrame(0).getLayer(2).getImage());
    assertEquals(3, count(engine, "#layersDiv .layerButton"));

    // Switch to the second frame and add the image there too
    click(engine, "#framesDiv .frameThumbnail div", 1);
    click(engine, "div.chooseImageButton", 1);
    // Frame 1 held a single layer, so the blue image lands at index 1.
    assertEquals(2, editor.anim.getFrame(1).numLayers());
    assertSame(editor.blue.getImage(), editor.anim.getFrame(1).getLayer(1).getImage());
    // #newFrame still works from this screen and adds a third frame.
    click(engine, "#newFrame");
    assertEquals(3, editor.anim.numFrames());

    // The pool's own actions work here too
    frameOf(editor.ui.mainUi).filesToOpen = Arrays.asList(writeImage(dir.resolve("green.png").toFile(), "png", 2, 2, 0xff00ff00));
    click(engine, "#addImage");
    // The new image loads asynchronously, so the test waits for the third pool button instead of
    // counting at once.
    waitFor("new image", () -> count(engine, "div.chooseImageButton") == 3);
    // Button 1 is the blue image added above; deleting it from the pool drops its layers from
    // every frame, frame 1 going from 2 to 1 and frame 0 from 3 to 2.
    click(engine, "a.chooseImageButtonDelete", 1);
    assertEquals(1, editor.anim.getFrame(1).numLayers());
    assertEquals(2, editor.anim.getFrame(0).numLayers());
    // Replace opens its own screen, recognised by #removeAfterReplace, and its #done leads back to
    // the add screen rather than to the main one.
    click(engine, "a.chooseImageButtonReplace", 0);
    assertTrue(exists(engine, "#removeAfterReplace"));
    click(engine, "#done");
    assertEquals("Add to Animation", js(engine, "document.querySelector('.headingTitle').value"));

    // A second #done, and likewise the heading's back link, leave the add screen for the main
    // canvas.
    click(engine, "#done");
    assertTrue(exists(engine, "#mainCanvasDiv"));
    click(engine, "#addLayer");
    click(engine, "td.headingBack a");
    assertTrue(exists(engine, "#mainCanvasDiv"));
  }

  @Test
  public void inBetweenInsertsTheBlendedFrame()
  {
    open();
    AnimationFrame first = editor.anim.getFrame(0);
    // The second frame shows the red square moved right by 40 and turned a quarter
    AnimationLayer turned = AnimationUiTest.layer(editor.red.getImage(), 0, 0);
    turned.setAffineTransform(CanvasMatrix.translateMatrix(50, 10).applyTo(CanvasMatrix.rotateMatrix(Math.PI / 2)));
    editor.anim.getFrame(1).setNewLayerSet(Arrays.asList(turned));
    click(engine, "#inbetweenFrame");
    // The screen shows two frame pickers: the first on frame 0 with its two layers, the second on
    // frame 1 with its single turned layer.
    assertEquals(2, count(engine, "#framesDiv1 .frameThumbnail"));
    assertEquals(2, count(engine, "#layersDiv1 img"));
    assertEquals(1, count(engine, "#layersDiv2 img"));

    // Pick the frames again and drag the slider to a quarter of the way
    click(engine, "#framesDiv2 .frameThumbnail div", 0);
    // Choosing thumbnail 0 in the second picker shows frame 0's two layers there; thumbnail 1 then
    // restores the original pair.
    assertEquals(2, count(engine, "#layersDiv2 img"));
    click(engine, "#framesDiv2 .frameThumbnail div", 1);
    int track = ((Number)js(engine, "document.querySelector('#inbetweenSliderTrack').clientWidth")).intValue();
    int handle = ((Number)js(engine, "document.querySelector('#inbetweenSliderHandle').clientWidth")).intValue();
    String slider = "#inbetweenSliderHandle";
    // The drag starts on the handle and ends on the track at handle / 2 + (track - handle) / 4,
    // putting the handle's centre, and so its left edge, a quarter of the way along its travel of
    // track - handle pixels; with a 200 track and a 20 handle that is x 55 and a left of 45.
    editor.mouse("mousedown", slider, 0, 5, "");
    editor.mouse("mousemove", "#inbetweenSliderTrack", handle / 2 + (track - handle) / 4.0, 5, "");
    editor.mouse("mouseup", "#inbetweenSliderTrack", handle / 2 + (track - handle) / 4.0, 5, "");
    // Only the integer prefix of style.left is compared, so a fractional or px-suffixed value
    // still matches.
    assertTrue(js(engine, "document.querySelector('#inbetweenSliderHandle').style.left").toString().startsWith(((track - handle) / 4) + ""));

    click(engine, "#done");
    assertTrue(exists(engine, "#mainCanvasDiv"));
    // Done inserts the blend between the two picked frames: frame 0 keeps its identity, the new
    // frame sits at index 1 and becomes current, and the turned frame moves to index 2.
    assertEquals(3, editor.anim.numFrames());
    assertSame(first, editor.anim.getFrame(0));
    assertEquals(1, editor.ui.currentFrameIndex);
    AnimationFrame blended = editor.anim.getFrame(1);
    assertEquals(1, blended.numLayers());
    CanvasMatrix.PolarDecomposition d = blended.getLayer(0).getAffineTransform().polarDecomposition();
    // The asserted numbers fit frame 0's layer sitting unturned at x 10: a 0.25 blend towards x 50
    // and a quarter turn gives dx 10 + 40 * 0.25 = 20 and an angle of pi/2 * 0.25 = pi/8, with
    // tolerances for an inexact blend.
    assertEquals(Math.PI / 8, d.angle, 0.02);
    assertEquals(20, d.dx, 0.5);

    // Leaving the in-between screen by its back link adds no frame.
    click(engine, "#inbetweenFrame");
    click(engine, "td.headingBack a");
    assertEquals(3, editor.anim.numFrames());
  }

  @Test
  public void resizeScalesOrShiftsTheLayers()
  {
    open();
    click(engine, "#infoResizeAnimSeq");
    assertEquals("100", js(engine, "document.querySelector('#width').value"));
    assertEquals("100", js(engine, "document.querySelector('#height').value"));
    assertTrue((Boolean)js(engine, "document.querySelector('#c').checked"));
    // Checking resize-contents disables the anchor choice, as the layers are then scaled rather
    // than shifted.
    click(engine, "#resizeContents input");
    assertTrue((Boolean)js(engine, "document.querySelector('#resizeAnchor input').disabled"));
    js(engine, "document.querySelector('#width').value = '200'; document.querySelector('#height').value = '50'");
    // Width 100 to 200 and height 100 to 50 scale each layer by 2 in x and 0.5 in y, offsets
    // included, giving m13 20 and m23 5.
    click(engine, "#ok");
    assertTrue(exists(engine, "#mainCanvasDiv"));
    assertEquals("200", js(engine, "document.querySelector('#infoSequenceWidth').textContent"));
    CanvasMatrix m = editor.red.getAffineTransform();
    assertEquals(2, m.getM11());
    assertEquals(0.5, m.getM22());
    assertEquals(20, m.getM13());
    assertEquals(5, m.getM23());

    // Cancel changes nothing
    click(engine, "#infoResizeAnimSeq");
    js(engine, "document.querySelector('#width').value = '10'");
    click(engine, "#cancel");
    assertEquals(200, editor.anim.getWidth());

    // Shrinking about the top right keeps that corner where it was
    click(engine, "#infoResizeAnimSeq");
    // On reopening the anchors are enabled again, so this resize shifts the layers instead of
    // scaling them.
    assertFalse((Boolean)js(engine, "document.querySelector('#resizeAnchor input').disabled"));
    js(engine, "document.querySelector('#width').value = '160'; document.querySelector('#height').value = '0';"
        + "document.querySelector('#resizeAnchor input[value=ur]').checked = true");
    click(engine, "#ok");
    // A height of 0 is raised to 1. With the right edge fixed, the 40 pixels cut from the width
    // come off the left, so m13 goes from 20 to -20; the top is fixed, so m23 stays 5 although the
    // height drops from 50 to 1.
    assertEquals(160, editor.anim.getWidth());
    assertEquals(1, editor.anim.getHeight());
    assertEquals(-20, editor.red.getAffineTransform().getM13());
    assertEquals(5, editor.red.getAffineTransform().getM23());

    // Growing about the bottom middle: half the new width each side, all the new height above
    click(engine, "#infoResizeAnimSeq");
    js(engine, "document.querySelector('#width').value = '171'; document.querySelector('#height').value = '11';"
        + "document.querySelector('#resizeAnchor input[value=l]').checked = true");
    click(engine, "#ok");
    // Width 160 to 171 adds 11, of which 5 go on the left, so m13 moves from -20 to -15, a whole
    // number rather than -14.5; height 1 to 11 adds all 10 above, so m23 goes from 5 to 15.
    assertEquals(-15, editor.red.getAffineTransform().getM13());
    assertEquals(15, editor.red.getAffineTransform().getM23());
  }

  @Test
  public void inBetweenPairsLayersByImageOnceEach()
  {
    // These tests never call open(), and close() acts only once the editor's ui has been set, so
    // no window is involved.
    AnimationImage a = AnimationUiTest.image(0xffff0000, 0xffff0000);
    AnimationImage b = AnimationUiTest.image(0xff00ff00, 0xff00ff00);
    AnimationImage c = AnimationUiTest.image(0xff0000ff, 0xff0000ff);
    AnimationFrame left = new AnimationFrame();
    // Left holds image a twice, b once and c, which has no partner on the right; right holds b, a
    // and an image found on neither side.
    left.setNewLayerSet(Arrays.asList(layer(a, CanvasMatrix.translateMatrix(0, 0)), layer(a, CanvasMatrix.translateMatrix(5, 5)),
        layer(b, CanvasMatrix.translateMatrix(10, 0)), layer(c, new CanvasMatrix())));
    AnimationFrame right = new AnimationFrame();
    right.setNewLayerSet(Arrays.asList(layer(b, CanvasMatrix.translateMatrix(30, 0)), layer(a, CanvasMatrix.translateMatrix(20, 40)),
        layer(AnimationUiTest.image(0, 0), new CanvasMatrix())));
    // Each image is paired once, the first a on the left with the only a on the right, so the
    // second a, c and right's extra image are dropped and the result keeps left's order, a then b;
    // at 0.25, a moves from 0,0 towards 20,40 to 5,10 and b from x 10 towards 30 to 15.
    AnimationFrame mid = InBetweenUi.generateInbetweenFrame(left, right, 0.25);
    assertEquals(2, mid.numLayers());
    assertSame(a, mid.getLayer(0).getImage());
    assertEquals(5, mid.getLayer(0).getAffineTransform().getM13(), 1e-9);
    assertEquals(10, mid.getLayer(0).getAffineTransform().getM23(), 1e-9);
    assertSame(b, mid.getLayer(1).getImage());
    assertEquals(15, mid.getLayer(1).getAffineTransform().getM13(), 1e-9);
  }

  @Test
  public void inBetweenTurnsTheShorterWayRound()
  {
    AnimationImage a = AnimationUiTest.image(0xffff0000, 0xffff0000);
    AnimationFrame left = new AnimationFrame();
    left.setNewLayerSet(Arrays.asList(layer(a, CanvasMatrix.rotateMatrix(Math.toRadians(170)))));
    AnimationFrame right = new AnimationFrame();
    right.setNewLayerSet(Arrays.asList(layer(a, CanvasMatrix.rotateMatrix(Math.toRadians(-170)))));
    // 170 to -170 degrees is 20 degrees across 180 the short way, so halfway lands on 180, which
    // may come back as pi or -pi.
    double halfway = InBetweenUi.generateInbetweenFrame(left, right, 0.5).getLayer(0).getAffineTransform().polarDecomposition().angle;
    assertEquals(Math.PI, Math.abs(halfway), 1e-9);
    // Going from -170 towards 170, a quarter of the 20-degree span further round gives -175 rather
    // than a value on the long way through 0.
    double back = InBetweenUi.generateInbetweenFrame(right, left, 0.25).getLayer(0).getAffineTransform().polarDecomposition().angle;
    assertEquals(Math.toRadians(-175), back, 1e-9);
  }
}
