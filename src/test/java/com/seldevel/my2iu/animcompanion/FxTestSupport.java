/*
 * Shared helpers for the UI tests: startFx brings up the JavaFX toolkit once, onFx runs work on
 * the FX thread and waitFor polls conditions there, and js with its wrappers exists, click and
 * count queries the page in a WebEngine. openWindow builds a stage with a WebView on ui/index.html
 * and wraps it in a TestFrame, whose file dialogs and browser launches return or record values the
 * test set in advance; openMain then configures it and opens MainUi on a model. Further helpers
 * write image and layered PSD fixtures, and answer native dialogs of program-made windows through
 * xdotool from a shell.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.ui.resources.UiHtml;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.html.Window;
import elemental.javafx.util.GwtFxBridge;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.solneren.my2iu.gradients.elemental.ClientBundleResourceLoader;
import org.solneren.my2iu.gradients.elemental.FxWindowFrame;

/**
 * Runs the JavaFX toolkit for the tests and reads the pages of the program's windows.
 */
public class FxTestSupport
{
  /**
   * Set once startFx has run; Platform.startup throws if called a second time, so later calls
   * return early.
   */
  static boolean started = false;

  public static synchronized void startFx()
  {
    if (started) return;
    VersionConfiguration.configure();
    // Keeps the toolkit alive after a test closes its last window, so later tests can open new
    // ones.
    Platform.setImplicitExit(false);
    Platform.startup(() -> {});
    started = true;
  }

  public static <T> T onFx(Callable<T> task)
  {
    // On the FX thread the task runs directly; queueing it with runLater and waiting here would
    // never finish.
    if (Platform.isFxApplicationThread())
    {
      try
      {
        return task.call();
      }
      catch (Exception e)
      {
        // Checked exceptions from the task become assertion failures.
        throw new AssertionError(e);
      }
    }
    CompletableFuture<T> result = new CompletableFuture<>();
    Platform.runLater(() -> {
      try
      {
        result.complete(task.call());
      }
      catch (Throwable t)
      {
        result.completeExceptionally(t);
      }
    });
    try
    {
      // Waits at most 30 seconds; a timeout, an interruption or a task failure becomes an
      // AssertionError wrapping the cause.
      return result.get(30, TimeUnit.SECONDS);
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  public static void waitFor(String what, BooleanSupplier condition)
  {
    // Each check runs on the FX thread so the condition can read the page, repeating every 50 ms
    // for up to 30 seconds.
    long end = System.currentTimeMillis() + 30000;
    while (!onFx(() -> condition.getAsBoolean()))
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  public static WebEngine engineOf(Stage stage)
  {
    // Assumes the layout openWindow builds: a BorderPane root with the WebView in its centre.
    return ((WebView)((BorderPane)stage.getScene().getRoot()).getCenter()).getEngine();
  }

  /** Runs a script in the page and returns its result, "undefined" as null. */
  public static Object js(WebEngine engine, String script)
  {
    return onFx(() -> {
      Object result = engine.executeScript(script);
      return "undefined".equals(result) ? null : result;
    });
  }

  public static boolean exists(WebEngine engine, String selector)
  {
    // The selector is pasted inside single quotes, so it must not contain one; the same holds for
    // every helper here that takes a selector.
    return (Boolean)js(engine, "document.querySelector('" + selector + "') != null");
  }

  public static void click(WebEngine engine, String selector)
  {
    // With no match the script throws, and onFx turns that into an AssertionError.
    js(engine, "document.querySelector('" + selector + "').click()");
  }

  /**
   * A program window whose native dialogs the test answers for the user: the files picked in the
   * next open dialog, the file named in the next save dialog, and the pages sent to the browser.
   */
  public static class TestFrame extends FxWindowFrame
  {
    /**
     * These methods read the list without removing entries, so it answers every later open dialog
     * until the test replaces it.
     */
    public List<File> filesToOpen = new ArrayList<>();
    /**
     * Returned by every save dialog; leaving it null makes the dialog answer null.
     */
    public File fileToSave;
    /**
     * Every URL passed to launchWebBrowser, in call order.
     */
    public List<String> browsedUrls = new ArrayList<>();
    public final Stage stage;
    public final WebEngine engine;

    TestFrame(Stage stage, WebEngine engine)
    {
      // Wraps the page's window object for the base class, so the page must already be loaded.
      super(stage, engine, (Window)GwtFxBridge.wrapJs(engine.executeScript("window")));
      this.stage = stage;
      // The user data marks this stage as test-made, which windowTitled relies on to skip it.
      stage.setUserData(this);
      this.engine = engine;
    }

    @Override
    public File openFileDialog(FileExtension... extensions)
    {
      // Only the first file is used; an empty list answers null.
      return filesToOpen.isEmpty() ? null : filesToOpen.get(0);
    }

    @Override
    public List<File> openMultipleFilesDialog(FileExtension... extensions)
    {
      // A copy, so the program can change the result without touching the test's list.
      return filesToOpen.isEmpty() ? null : new ArrayList<>(filesToOpen);
    }

    @Override
    public File saveFileDialog(FileExtension... extensions)
    {
      return fileToSave;
    }

    @Override
    public void launchWebBrowser(String url)
    {
      browsedUrls.add(url);
    }
  }

  /** Opens a window as FxWindowFrame.fillJavaFxApplicationStage does, with a TestFrame in it. */
  public static TestFrame openWindow()
  {
    startFx();
    Stage stage = onFx(() -> {
      Stage s = new Stage();
      BorderPane root = new BorderPane();
      WebView webView = new WebView();
      root.setCenter(webView);
      s.setScene(new Scene(root, 1100, 800));
      s.show();
      UiResources.uiHtml = ClientBundleResourceLoader.create(UiHtml.class);
      // The page path is relative to the working directory, so the tests must run from the folder
      // holding ui/index.html.
      webView.getEngine().load(new File("ui/index.html").toURI().toURL().toExternalForm());
      return s;
    });
    WebEngine engine = onFx(() -> engineOf(stage));
    // TestFrame runs a script on the page in its constructor, so it is built only after loading
    // has succeeded.
    waitFor("page load", () -> engine.getLoadWorker().getState() == Worker.State.SUCCEEDED);
    return onFx(() -> new TestFrame(stage, engine));
  }

  /** Opens the main window on the model, as a window created for an opened project is. */
  public static MainUi openMain(AnimationModel model)
  {
    TestFrame frame = openWindow();
    return onFx(() -> {
      // Both steps run on the FX thread: the window setup first, then MainUi.open on the same
      // model.
      AnimCompanion.configureNewWindow(frame, model);
      return MainUi.open(frame, new ProjectFileManager(), model);
    });
  }

  public static TestFrame frameOf(GenericHtmlWindow window)
  {
    // Valid only for windows whose util is a TestFrame, as every window from openWindow is; any
    // other fails the cast.
    return (TestFrame)window.util;
  }

  public static int count(WebEngine engine, String selector)
  {
    return ((Number)js(engine, "document.querySelectorAll('" + selector + "').length")).intValue();
  }

  public static void click(WebEngine engine, String selector, int index)
  {
    js(engine, "document.querySelectorAll('" + selector + "')[" + index + "].click()");
  }

  public static File writeImage(File file, String format, int width, int height, int argb) throws IOException
  {
    // Only PNG gets an alpha channel; other formats are written from an RGB image, dropping the
    // colour's alpha.
    BufferedImage img = new BufferedImage(width, height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        img.setRGB(x, y, argb);
    ImageIO.write(img, format, file);
    return file;
  }

  /**
   * Writes a PSD of 4x4 pixels whose layers, bottom to top, are: the group "Body" holding the
   * red layer "Arm", then the blue layer "Head".
   */
  public static File writeLayeredPsd(File file) throws IOException
  {
    return writeLayeredPsd(file, 0x18);
  }

  /** The same PSD, with the group's layer flags set to groupFlags. */
  public static File writeLayeredPsd(File file, int groupFlags) throws IOException
  {
    // Records go in array order: the one named </Layer group> first, then Arm, the Body group
    // record and Head; the two null colour entries mark the records without pixels.
    String[] names = { "</Layer group>", "Arm", "Body", "Head" };
    int[] sectionTypes = { 3, 0, 1, 0 };
    int[][] colors = { null, { 255, 0, 0 }, null, { 0, 0, 255 } };
    java.io.ByteArrayOutputStream layerBytes = new java.io.ByteArrayOutputStream();
    DataOutputStream layers = new DataOutputStream(layerBytes);
    layers.writeShort(names.length);
    for (int n = 0; n < names.length; n++)
    {
      boolean hasPixels = colors[n] != null;
      layers.writeInt(0);
      layers.writeInt(0);
      // Pixel layers get a 4x4 bounds rectangle, the others an empty one.
      layers.writeInt(hasPixels ? 4 : 0);
      layers.writeInt(hasPixels ? 4 : 0);
      layers.writeShort(4);
      // Four channels, -1 to 2, each with its data length: a 2-byte field plus 16 bytes of 4x4
      // pixels, or just the 2 for a record without pixels.
      for (int channel = -1; channel < 3; channel++)
      {
        layers.writeShort(channel);
        layers.writeInt(hasPixels ? 2 + 16 : 2);
      }
      layers.writeBytes("8BIMnorm");
      layers.writeByte(255);
      layers.writeByte(0);
      // Only the Body record takes groupFlags; pixel layers get 0 and the divider the fixed 0x18,
      // so the overload varies the group alone.
      layers.writeByte(hasPixels ? 0 : sectionTypes[n] == 1 ? groupFlags : 0x18);
      layers.writeByte(0);
      // The name is a length byte plus its characters, padded to a multiple of 4: Arm takes 3 + 1
      // = 4 bytes, </Layer group> 14 + 1 = 15 rounded up to 16.
      int namePadded = (names[n].length() + 1 + 3) / 4 * 4;
      // The extra data length counts the two zero ints below, the padded name and, for records
      // without pixels, the 16-byte lsct block of signature, key, length and value.
      layers.writeInt(8 + namePadded + (hasPixels ? 0 : 16));
      layers.writeInt(0);
      layers.writeInt(0);
      layers.writeByte(names[n].length());
      layers.writeBytes(names[n]);
      for (int pad = names[n].length() + 1; pad < namePadded; pad++)
        layers.writeByte(0);
      if (!hasPixels)
      {
        layers.writeBytes("8BIMlsct");
        layers.writeInt(4);
        layers.writeInt(sectionTypes[n]);
      }
    }
    // Channel data follows all records in the same order: each channel starts with a zero short,
    // and pixel layers add 16 bytes of one value, 255 for channel -1 and the colour component for
    // 0 to 2.
    for (int n = 0; n < names.length; n++)
    {
      for (int channel = -1; channel < 3; channel++)
      {
        layers.writeShort(0);
        if (colors[n] == null) continue;
        byte[] plane = new byte[16];
        Arrays.fill(plane, (byte)(channel < 0 ? 255 : colors[n][channel]));
        layers.write(plane);
      }
    }
    // The layer block is padded to an even length before its size is written.
    if (layerBytes.size() % 2 != 0) layers.writeByte(0);

    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
    {
      out.writeBytes("8BPS");
      out.writeShort(1);
      out.write(new byte[6]);
      // Header: 3 channels, a 4 by 4 size, 8 bits per channel and colour mode 3.
      out.writeShort(3);
      out.writeInt(4);
      out.writeInt(4);
      out.writeShort(8);
      out.writeShort(3);
      out.writeInt(0);
      out.writeInt(0);
      // The section length counts the layer length int, the layer bytes and the zero int written
      // after them.
      out.writeInt(4 + layerBytes.size() + 4);
      out.writeInt(layerBytes.size());
      out.write(layerBytes.toByteArray());
      out.writeInt(0);
      // The merged image: a zero short followed by 3 channels of 16 zero bytes.
      out.writeShort(0);
      out.write(new byte[3 * 16]);
    }
    return file;
  }

  static String shell(String command) throws Exception
  {
    // stderr joins stdout, and all output is read before waitFor so the process never stalls on a
    // full pipe.
    Process p = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out.trim();
  }

  /**
   * Clicks the element of a window that the program made itself, which opens a native file
   * dialog, and answers the dialog as a user would: types the path into it and presses Return.
   */
  public static void clickAndAnswerFileDialog(WebEngine engine, String selector, File answer) throws Exception
  {
    // Lists the ids of visible X windows sorted, the order comm needs to compare two lists.
    String visible = "xdotool search --onlyvisible --name '' 2>/dev/null | sort";
    String before = shell(visible);
    // Queued with runLater instead of onFx, so this thread goes on to find and answer the dialog
    // rather than waiting on the click.
    Platform.runLater(() -> engine.executeScript("document.querySelector('" + selector + "').click()"));
    long end = System.currentTimeMillis() + 20000;
    String dialog = "";
    while (dialog.isEmpty() && System.currentTimeMillis() < end)
    {
      Thread.sleep(200);
      // Every 200 ms for up to 20 seconds: keeps the ids present now but not before, drops windows
      // whose xwininfo height is 1, and takes the last one left.
      dialog = shell("comm -13 <(echo '" + before + "') <(" + visible + ") | while read w; do "
          + "xwininfo -id $w | grep -q 'Height: 1$' || echo $w; done | tail -1");
    }
    if (dialog.isEmpty()) throw new AssertionError("No file dialog appeared");
    // Focuses the dialog, types the absolute path and presses Return, pausing briefly so the
    // dialog can take focus and input.
    shell("xdotool windowfocus --sync " + dialog + "; sleep 0.3; xdotool type --delay 20 '" + answer.getAbsolutePath()
        + "'; sleep 0.3; xdotool key Return");
  }
}
