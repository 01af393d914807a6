/*
 * Drives the main window's animation list through its WebView page and checks both the page and
 * the AnimationModel behind it, using FxTestSupport's helpers to open the window, click selectors,
 * run JavaScript and count nodes. Each test opens its own window and stores it in main and engine,
 * which backToMain and the after-each close then use. The tests cover how new animations are named
 * and sized, and how the list shows animations and applies flip, duplicate and delete to the
 * ticked rows.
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

import java.util.Arrays;

import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.solneren.my2iu.gradients.geom.CanvasMatrix;

public class MainUiAnimationListTest
{
  /**
   * Set by each test from openMain; close needs it to find the stage, so every test has to assign
   * it.
   */
  MainUi main;
  WebEngine engine;

  @AfterEach
  void close()
  {
    // Closes the stage of the window this test opened, through onFx, once each test ends so
    // windows don't pile up across tests.
    onFx(() -> { frameOf(main).stage.close(); return null; });
  }

  /**
   * Builds an image at (x, y) whose width * height pixels are all 0xffff0000; only the position
   * and size matter to these tests.
   */
  static AnimationImage image(int x, int y, int width, int height)
  {
    AnimationImage img = new AnimationImage();
    img.x = x;
    img.y = y;
    img.width = width;
    img.height = height;
    img.data = new int[width * height];
    Arrays.fill(img.data, 0xffff0000);
    return img;
  }

  /**
   * Creating or opening an animation switches to the editor, so steps that act on the list first
   * go back and check that #animationList is showing again.
   */
  void backToMain()
  {
    click(engine, "td.headingBack a");
    assertTrue(exists(engine, "#animationList"));
  }

  @Test
  public void newAnimationNamesSizesAndOpens()
  {
    main = openMain(new AnimationModel());
    engine = frameOf(main).engine;
    // On an empty model the new animation gets the name Animation1, a 500 by 500 size, one frame
    // without layers, and the editor opens on it.
    click(engine, "a#newAnimation");
    AnimationSequence first = main.model.getAnimation(0);
    assertEquals("Animation1", first.getName());
    assertEquals(500, first.getWidth());
    assertEquals(500, first.getHeight());
    assertEquals(1, first.numFrames());
    assertEquals(0, first.getFrame(0).numLayers());
    assertTrue(exists(engine, "#mainCanvasDiv"));
    assertEquals("Animation1", js(engine, "document.querySelector('.headingTitle').value"));

    backToMain();
    // Changing the existing animation to width 120 before adding another shows that the new one
    // copies that width instead of the 500 default.
    first.setWidth(120);
    click(engine, "a#newAnimation");
    assertEquals("Animation2", main.model.getAnimation(1).getName());
    assertEquals(120, main.model.getAnimation(1).getWidth());

    // The lowest free number is reused
    backToMain();
    // Ticks the first row (Animation1) so delete removes it; Animation2 then sits at index 0 and
    // the new Animation1 is appended at index 1.
    click(engine, ".animationSequenceButton input", 0);
    click(engine, "a#deleteAnimation");
    click(engine, "a#newAnimation");
    assertEquals("Animation1", main.model.getAnimation(1).getName());
  }

  @Test
  public void newAnimationTakesTheImagesExtent()
  {
    AnimationModel model = new AnimationModel();
    AnimationImageSource src = new AnimationImageSource("a.png", false);
    // Right edges are 20 + 100 = 120 and 0 + 50 = 50, bottom edges 5 + 30 = 35 and 0 + 60 = 60.
    src.addImage(image(20, 5, 100, 30));
    src.addImage(image(0, 0, 50, 60));
    model.imageSources.add(src);
    main = openMain(model);
    engine = frameOf(main).engine;
    click(engine, "a#newAnimation");
    // The new animation spans the largest right edge, 120, and the largest bottom edge, 60, rather
    // than any one image's own size.
    assertEquals(120, model.getAnimation(0).getWidth());
    assertEquals(60, model.getAnimation(0).getHeight());
  }

  @Test
  public void listShowsAnimationsAndActsOnTickedOnes()
  {
    AnimationModel model = new AnimationModel();
    AnimationImageSource src = new AnimationImageSource("a.png", false);
    AnimationImage img = image(0, 0, 10, 10);
    src.addImage(img);
    model.imageSources.add(src);
    for (String name : new String[] { "Run", "Jump" })
    {
      AnimationSequence anim = new AnimationSequence();
      anim.setName(name);
      anim.setWidth(100);
      anim.setHeight(50);
      // One frame fewer than the name's length: "Run" gets 2 frames and "Jump" 3, which is where
      // the counts of 2 and 5 thumbnails below come from.
      AnimationFrame[] frames = new AnimationFrame[name.length() - 1];
      for (int n = 0; n < frames.length; n++)
      {
        AnimationLayer layer = new AnimationLayer();
        layer.setImage(img);
        // Every layer starts shifted by (30, 10) so the new offsets after the flips can be
        // checked.
        layer.setAffineTransform(CanvasMatrix.translateMatrix(30, 10));
        frames[n] = new AnimationFrame();
        frames[n].setNewLayerSet(Arrays.asList(layer));
      }
      anim.setNewFrameSet(Arrays.asList(frames));
      model.animations.add(anim);
    }
    main = openMain(model);
    engine = frameOf(main).engine;
    assertEquals("Run", js(engine, "document.querySelectorAll('.animationSequenceButtonTitle')[0].textContent"));
    assertEquals("Jump", js(engine, "document.querySelectorAll('.animationSequenceButtonTitle')[1].textContent"));
    assertEquals(2, count(engine, ".animationSequenceButton:first-child .animationSequenceThumbnails img"));
    assertEquals(5, count(engine, ".animationSequenceThumbnails img"));
    AnimationSequence run = model.getAnimation(0);

    // Ticks only Run; the flips below act on ticked animations only, which the unchanged 30 for
    // Jump confirms.
    click(engine, ".animationSequenceButton input", 0);
    click(engine, "a#flipAnimationHorizontally");
    // Flipping across the 100 wide animation negates m11 and moves the x offset from 30 to 100 -
    // 30 = 70.
    assertEquals(-1, run.getFrame(0).getLayer(0).getAffineTransform().getM11());
    assertEquals(70, run.getFrame(0).getLayer(0).getAffineTransform().getM13());
    click(engine, "a#flipAnimationVertically");
    // Flipping across the 50 high animation makes m22 -1 and moves the y offset from 10 to 50 - 10
    // = 40, checked on frame 1 to show every frame is flipped.
    assertEquals(-1, run.getFrame(1).getLayer(0).getAffineTransform().getM22());
    assertEquals(40, run.getFrame(1).getLayer(0).getAffineTransform().getM23());
    assertEquals(30, model.getAnimation(1).getFrame(0).getLayer(0).getAffineTransform().getM13());

    // The copy is appended at index 2 with the same name, and the first row's tick survives the
    // list being rebuilt.
    click(engine, "a#duplicateAnimation");
    assertEquals(3, model.numAnimations());
    assertEquals("Run", model.getAnimation(2).getName());
    assertEquals(3, count(engine, ".animationSequenceButton"));
    assertTrue((Boolean)js(engine, "document.querySelectorAll('.animationSequenceButton input')[0].checked"));

    // The tick is still on the first row, so the original Run is deleted and its copy stays.
    click(engine, "a#deleteAnimation");
    assertEquals(2, model.numAnimations());
    assertFalse(model.animations.contains(run));

    // Clicking an animation opens it
    click(engine, ".animationSequenceButton a", 0);
    assertTrue(exists(engine, "#mainCanvasDiv"));
    // After the delete Jump is first, so opening row 0 shows Jump in the editor's title.
    assertEquals("Jump", js(engine, "document.querySelector('.headingTitle').value"));
  }
}
