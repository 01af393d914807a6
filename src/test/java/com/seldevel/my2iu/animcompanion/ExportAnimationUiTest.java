/*
 * Checks the export screen of the main window: which option groups show for each format and
 * transparency setting, and that OK writes files in every format while Cancel and Back write none.
 * openExport opens a main window on a two-frame moving-square model, makes the stubbed save dialog
 * answer dir/out and opens the screen from the file menu. close() shuts that window after each
 * test.
 */
package com.seldevel.my2iu.animcompanion;

import static com.seldevel.my2iu.animcompanion.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExportAnimationUiTest
{
  @TempDir
  Path dir;
  MainUi main;
  WebEngine engine;

  void openExport()
  {
    main = openMain(ExportAnimationManagerTest.movingSquare(0.1, 0.2));
    engine = frameOf(main).engine;
    frameOf(main).fileToSave = dir.resolve("out").toFile();
    click(engine, "#fileMenuBarExportAnimation");
  }

  @AfterEach
  void close()
  {
    onFx(() -> { frameOf(main).stage.close(); return null; });
  }

  String display(String id)
  {
    // Reads the inline style, so it sees only what the page's script set on the element itself.
    return (String)js(engine, "document.querySelector('" + id + "').style.display");
  }

  void choose(String format)
  {
    // Setting value from script fires no change event, so one is dispatched for the page's
    // handlers to react to.
    js(engine, "var s = document.querySelector('select#format'); s.value = '" + format + "'; s.dispatchEvent(new Event('change'))");
  }

  @Test
  public void controlsFollowFormatAndTransparency()
  {
    openExport();
    assertEquals(Arrays.asList("PNG", "ANIMATED_GIF", "SPRITESTRIP"), Arrays.asList(((String)js(engine,
        "Array.prototype.map.call(document.querySelectorAll('select#format option'), function(o) { return o.value; }).join()")).split(",")));
    // By default, PNG with transparency on shows the trim option and hides the alpha cutoff and
    // background colour; turning transparency off swaps trim for background colour.
    assertEquals("block", display("#transparencyDiv"));
    assertEquals("none", display("#alphaCutoffDiv"));
    assertEquals("block", display("#alphaTrimDiv"));
    assertEquals("none", display("#backgroundColorDiv"));
    click(engine, "#transparencyDiv input");
    assertEquals("none", display("#alphaTrimDiv"));
    assertEquals("block", display("#backgroundColorDiv"));
    choose("ANIMATED_GIF");
    assertEquals("none", display("#alphaCutoffDiv"));
    // The alpha cutoff appears only for an animated GIF with transparency on.
    click(engine, "#transparencyDiv input");
    assertEquals("block", display("#alphaCutoffDiv"));
    assertEquals("block", display("#alphaTrimDiv"));
    assertEquals("none", display("#backgroundColorDiv"));
  }

  @Test
  public void okWritesEveryFormatAndCancelWritesNothing() throws Exception
  {
    openExport();
    click(engine, "#cancel");
    assertTrue(exists(engine, "#animationList"));
    click(engine, "#fileMenuBarExportAnimation");
    click(engine, "td.headingBack a");
    assertTrue(exists(engine, "#animationList"));
    assertEquals(0, dir.toFile().list().length);

    String prefix = dir.resolve("out").toFile().getCanonicalPath() + "-walk";
    click(engine, "#fileMenuBarExportAnimation");
    js(engine, "document.querySelector('#size').value = '50'");
    click(engine, "#ok");
    assertTrue(exists(engine, "#animationList"));
    // A size of 50 halves the 20-pixel-wide frames to 10.
    assertEquals(10, javax.imageio.ImageIO.read(new File(prefix + "000.png")).getWidth());
    assertTrue(new File(prefix + "001.png").exists());

    click(engine, "#fileMenuBarExportAnimation");
    choose("ANIMATED_GIF");
    click(engine, "#ok");
    assertTrue(new File(prefix + ".gif").exists());

    click(engine, "#fileMenuBarExportAnimation");
    choose("SPRITESTRIP");
    click(engine, "#ok");
    // The sprite strip puts the two 20-pixel frames side by side, 40 wide, in one PNG with no
    // frame number in its name.
    assertEquals(40, javax.imageio.ImageIO.read(new File(prefix + ".png")).getWidth());
  }
}
