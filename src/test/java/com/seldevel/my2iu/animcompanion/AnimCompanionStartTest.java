/*
 * Starts the application on a new Stage on the JavaFX thread, waits for its page to show the
 * splash's exit control, then checks the window title, the main controls, the hidden undo span and
 * the title text. Clicking the exit control then removes the splash but keeps the animation list.
 */
package com.seldevel.my2iu.animcompanion;

import static com.seldevel.my2iu.animcompanion.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

public class AnimCompanionStartTest
{
  @Test
  public void startOpensMainWindowWithSplash()
  {
    startFx();
    Stage stage = onFx(() -> {
      Stage s = new Stage();
      new AnimCompanion().start(s);
      return s;
    });
    WebEngine engine = onFx(() -> engineOf(stage));
    waitFor("main window", () -> exists(engine, "#exitSplash"));
    assertEquals("Animation Companion Lite", onFx(() -> stage.getTitle()));
    for (String selector : new String[] { "#animationList", "#imagePoolList", "#addImage", "#fileMenuBarOpen", "#fileMenuBarExportAnimation", ".headingTitle" })
      assertTrue(exists(engine, selector), selector);
    // The lite edition has no undo
    assertEquals("none", js(engine, "document.querySelector('.undoSpan').style.display"));
    assertTrue(js(engine, "document.body.textContent").toString().contains("Animation Companion Lite"));

    // The splash exit control goes away while the animation list stays, so the main window is
    // usable afterwards.
    click(engine, "#exitSplash");
    assertFalse(exists(engine, "#exitSplash"));
    assertTrue(exists(engine, "#animationList"));
    // Closing also goes through onFx, because JavaFX stages must be touched on the FX thread.
    onFx(() -> { stage.close(); return null; });
  }
}
