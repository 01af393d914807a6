/*
 * Opens the template chooser on an empty model and checks that it lists three templates with
 * preview images, that Back leaves the model empty, and that choosing the first template adds its
 * one animation and one image source to the model and shows them in the pool and the list. There
 * is no after-each here, so the window is closed at the end of the test.
 */
package com.seldevel.my2iu.animcompanion;

import static com.seldevel.my2iu.animcompanion.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seldevel.my2iu.animcompanion.model.AnimationModel;

import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.Test;

public class TemplateChooserUiTest
{
  @Test
  public void loadTemplateMergesItIntoTheModel()
  {
    MainUi main = openMain(new AnimationModel());
    WebEngine engine = frameOf(main).engine;
    click(engine, "a#loadTemplate");
    assertEquals(3, count(engine, ".templateName"));
    assertEquals("Running (side)", js(engine, "document.querySelectorAll('.templateName')[0].textContent"));
    assertEquals("Girl", js(engine, "document.querySelectorAll('.templateName')[2].textContent"));
    assertTrue(js(engine, "document.querySelectorAll('#templatesDiv img')[1].src").toString().endsWith("ui/templates/runningBack.gif"));

    // Back changes nothing
    click(engine, "td.headingBack a");
    assertTrue(exists(engine, "#animationList"));
    assertTrue(main.model.isEmpty());

    click(engine, "a#loadTemplate");
    click(engine, "#templatesDiv a", 0);
    assertTrue(exists(engine, "#animationList"));
    assertEquals(1, main.model.numAnimations());
    assertEquals(1, main.model.numImageSources());
    assertEquals("Running (side)", main.model.getAnimation(0).getName());
    int frames = main.model.getAnimation(0).numFrames();
    assertTrue(frames > 1);
    // Frame 0's second layer holds the very object that is the source's fourth image.
    assertSame(main.model.getImageSources().get(0).getImages().get(3), main.model.getAnimation(0).getFrame(0).getLayer(1).getImage());
    waitFor("template images", () -> count(engine, ".chooseImageButton") == 4);
    // The list shows one thumbnail per frame of the template.
    assertEquals(frames, count(engine, ".animationSequenceThumbnails img"));
    onFx(() -> { frameOf(main).stage.close(); return null; });
  }
}
