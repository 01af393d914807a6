package com.seldevel.my2iu.animcompanion;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * Runs the JavaFX toolkit for the tests and reads the pages of the program's windows.
 */
public class FxTestSupport
{
  static boolean started = false;

  public static synchronized void startFx()
  {
    if (started) return;
    VersionConfiguration.configure();
    Platform.setImplicitExit(false);
    Platform.startup(() -> {});
    started = true;
  }

  public static <T> T onFx(Callable<T> task)
  {
    if (Platform.isFxApplicationThread())
    {
      try
      {
        return task.call();
      }
      catch (Exception e)
      {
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
      return result.get(30, TimeUnit.SECONDS);
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  public static void waitFor(String what, BooleanSupplier condition)
  {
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
    return (Boolean)js(engine, "document.querySelector('" + selector + "') != null");
  }

  public static void click(WebEngine engine, String selector)
  {
    js(engine, "document.querySelector('" + selector + "').click()");
  }
}
