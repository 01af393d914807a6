/*
 * Drives the file and help menus of main windows opened by FxTestSupport.openMain, and the error
 * report window the program opens when a save fails or a page handler throws. Dialogs of a main
 * window are answered through its TestFrame fields. Windows the program opens itself are found by
 * title with windowTitled, which skips every window holding a TestFrame, and their native file
 * dialogs are answered by clickAndAnswerFileDialog. Each test closes the windows it opened or
 * found.
 */
package com.seldevel.my2iu.animcompanion;

import static com.seldevel.my2iu.animcompanion.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.seldevel.my2iu.animcompanion.model.AnimationFrame;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.model.AnimationSequence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.web.WebEngine;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileMenuAndErrorReportTest
{
  @TempDir
  Path dir;

  /**
   * One 40x30 sequence with a single empty frame, enough to save and to export.
   */
  static AnimationModel modelWith(String animName)
  {
    AnimationModel model = new AnimationModel();
    AnimationSequence anim = new AnimationSequence();
    anim.setName(animName);
    anim.setWidth(40);
    anim.setHeight(30);
    anim.setNewFrameSet(Arrays.asList(new AnimationFrame()));
    model.animations.add(anim);
    return model;
  }

  /** A showing window with the title that the test didn't open itself. */
  static Stage windowTitled(String title)
  {
    return onFx(() -> {
      // Test windows carry their TestFrame as user data, so skipping those leaves only windows the
      // program created.
      for (Window w : Window.getWindows())
        if (w instanceof Stage && w.isShowing() && title.equals(((Stage)w).getTitle())
            && !(w.getUserData() instanceof TestFrame)) return (Stage)w;
      // null while no such window shows, which waitFor polls on.
      return null;
    });
  }

  /** Waits for the error report window and for its trace to name the exception. */
  static Stage reportWindowNaming(String exception)
  {
    waitFor("error window", () -> windowTitled("Error Reporting") != null);
    Stage report = windowTitled("Error Reporting");
    WebEngine reportEngine = engineOf(report);
    // The window can show before its trace is filled in, so the text is polled rather than read
    // once.
    waitFor("trace", () -> exists(reportEngine, "textarea")
        && js(reportEngine, "document.querySelector('textarea').value").toString().contains(exception));
    return report;
  }

  @Test
  public void saveSaveAsAndOpen() throws Exception
  {
    MainUi main = openMain(modelWith("Hop"));
    TestFrame frame = frameOf(main);
    File file = dir.resolve("hop.animcompanion").toFile();
    // Never saved, so Save asks for a file
    frame.fileToSave = file;
    click(frame.engine, "#fileMenuBarSave");
    // The saved file holds the sequence name in quotes.
    assertTrue(Files.readString(file.toPath()).contains("\"Hop\""));
    // Saved, so Save writes to the same file without asking
    main.model.getAnimation(0).setName("Skip");
    frame.fileToSave = null;
    click(frame.engine, "#fileMenuBarSave");
    assertTrue(Files.readString(file.toPath()).contains("\"Skip\""));

    File other = dir.resolve("other.animcompanion").toFile();
    frame.fileToSave = other;
    click(frame.engine, "#fileMenuBarSaveAs");
    assertTrue(other.exists());
    // Save As makes the new file current, and the heading shows its name without the extension.
    assertEquals("other", js(frame.engine, "document.querySelector('.headingTitle').value"));

    // Open loads the project into a new window; this window holds work, so it stays
    frame.filesToOpen = Arrays.asList(file);
    click(frame.engine, "#fileMenuBarOpen");
    waitFor("opened window", () -> windowTitled("Animation Companion Lite") != null);
    Stage opened = windowTitled("Animation Companion Lite");
    WebEngine openedEngine = engineOf(opened);
    waitFor("opened project", () -> exists(openedEngine, ".animationSequenceButtonTitle")
        && "Skip".equals(js(openedEngine, "document.querySelector('.animationSequenceButtonTitle').textContent")));
    assertEquals("hop", js(openedEngine, "document.querySelector('.headingTitle').value"));
    assertTrue(onFx(() -> frame.stage.isShowing()));
    onFx(() -> { opened.close(); frame.stage.close(); return null; });

    // An empty window closes once the project opens elsewhere
    MainUi empty = openMain(new AnimationModel());
    frameOf(empty).filesToOpen = Arrays.asList(file);
    click(frameOf(empty).engine, "#fileMenuBarOpen");
    assertFalse(onFx(() -> frameOf(empty).stage.isShowing()));
    waitFor("opened window", () -> windowTitled("Animation Companion Lite") != null);
    onFx(() -> { windowTitled("Animation Companion Lite").close(); return null; });
  }

  @Test
  public void failedSaveOpensReportWindow() throws Exception
  {
    MainUi main = openMain(modelWith("Hop"));
    TestFrame frame = frameOf(main);
    // A folder can't be written as a file
    frame.fileToSave = dir.toFile();
    click(frame.engine, "#fileMenuBarSave");
    // The failure surfaces in the report window rather than as an exception in the test.
    Stage report = reportWindowNaming("FileNotFoundException");
    onFx(() -> { report.close(); frame.stage.close(); return null; });
  }

  @Test
  public void helpAndLicense()
  {
    MainUi main = openMain(new AnimationModel());
    TestFrame frame = frameOf(main);
    click(frame.engine, "#helpHelp");
    // launchWebBrowser is stubbed, so the help item only records the page it would open.
    assertEquals(Arrays.asList("http://www.animhelp.example/onlinehelp.html"), frame.browsedUrls);
    click(frame.engine, "#helpLicense");
    assertTrue(js(frame.engine, "document.querySelector('#licenseDialogText').textContent").toString().contains("Apache License"));
    click(frame.engine, "#licenseDialogExit");
    // Exit removes the dialog from the page rather than hiding it.
    assertFalse(exists(frame.engine, "#licenseDialogText"));
    onFx(() -> { frame.stage.close(); return null; });
  }

  @Test
  public void uncaughtErrorOpensOneReportWindow() throws Exception
  {
    MainUi main = openMain(modelWith("Hop"));
    TestFrame frame = frameOf(main);
    click(frame.engine, "#fileMenuBarExportAnimation");
    // A size that doesn't parse makes the export screen's change handler throw
    js(frame.engine, "document.querySelector('#size').value = 'big'");
    js(frame.engine, "document.querySelector('#transparencyDiv input').click()");
    Stage report = reportWindowNaming("NumberFormatException");
    WebEngine reportEngine = engineOf(report);

    // A second error soon after opens no second window
    js(frame.engine, "document.querySelector('#transparencyDiv input').click()");
    // The stream's count is a long, hence 1L.
    assertEquals(1L, onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && "Error Reporting".equals(((Stage)w).getTitle())).count()));

    File trace = dir.resolve("trace.txt").toFile();
    // The report window is the program's own, not a TestFrame, so its save dialogs are native and
    // answered by typing the path.
    clickAndAnswerFileDialog(reportEngine, "#saveError", trace);
    // The file is written after the dialog closes, so the test waits until it has content.
    waitFor("saved trace", () -> trace.length() > 0);
    assertTrue(Files.readString(trace.toPath()).contains("NumberFormatException"));
    File work = dir.resolve("work.animcompanion").toFile();
    clickAndAnswerFileDialog(reportEngine, "#saveWork", work);
    waitFor("saved work", () -> work.length() > 0);
    // Saving the work writes the model of the window that failed, with its sequence Hop.
    assertTrue(Files.readString(work.toPath()).contains("\"Hop\""));

    click(reportEngine, "#return");
    assertFalse(onFx(() -> report.isShowing()));
    onFx(() -> { frame.stage.close(); return null; });
  }
}
