/*
 * Starts the JavaFX desktop app and handles its error reports. Each new window gets one model and
 * a shared window setup: the context menu is blocked, an error listener is installed, and the icon
 * and title are set. Errors are routed to showErrorReport, which rate-limits them per model and
 * opens a separate report window. That window shows the stack trace and offers saving the trace,
 * saving the work, or closing. A single-thread background executor is shut down when the app
 * stops.
 */
package com.seldevel.my2iu.animcompanion;

import com.google.gwt.core.shared.GwtIncompatible;
import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.Document;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.MouseEvent;
import elemental.html.TextAreaElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.stage.Stage;

import org.solneren.my2iu.gradients.elemental.FxWindowFrame;
import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

public class AnimCompanion extends Application
{
    /**
     * Per-model time of the last report. After a third report it holds Long.MAX_VALUE, which
     * blocks all later ones.
     */
    private static Map<AnimationModel, Long> lastTriggeredErrorReport = new HashMap<>();
    private static Map<AnimationModel, Integer> numErrorReports = new HashMap<>();
    private static final long REPORT_INTERVAL = 30*1000; // Number of milliseconds between successive error reports
    /**
     * One worker thread, so submitted background tasks run one at a time in submission order.
     */
    @GwtIncompatible public static ExecutorService backgroundExecutor = Executors.newFixedThreadPool(1);
    
    @GwtIncompatible
    public static void main(String[] args) 
    {
        // Configuration runs before launch, so start can rely on it.
        VersionConfiguration.configure();
        launch(args);
    }
    @GwtIncompatible
    public void start(Stage primaryStage) throws Exception
    {
        FxWindowFrame.fillJavaFxApplicationStage(primaryStage, new Util.Consumer<WindowFrame>() {
            @Override
            public void accept(WindowFrame frame)
            {
                AnimationModel model = new AnimationModel();
                // Window setup comes before the main UI opens, so errors raised while it opens are
                // already reported.
                configureNewWindow(frame, model);
                // Show the main UI
                MainUi.openWithSplash(frame, model, AnimConfig.instance().getSplashDialogHtml());
            }
        });
    }
    @GwtIncompatible public static void configureNewWindow(WindowFrame frame, final AnimationModel model)
    {
        frame.getDocument().addEventListener("contextmenu", new EventListener() {
            @Override public void handleEvent(Event evt)
            {
                // Don't allow default right-click menus to show up
                evt.preventDefault();
            }}, false);
        frame.setErrorListener(new Util.Consumer<Throwable>() {
            @Override
            public void accept(Throwable exception)
            {
                AnimCompanion.showErrorReport(exception, model);
            }
        });
        // The icon path is relative to the working directory.
        frame.setWindowIcon("file:ui/icondrop256.png");
        frame.setWindowTitle(AnimConfig.instance().getApplicationName());
    }
    public static void showErrorReport(Throwable exception, final AnimationModel model)
    {
        // Error-report windows are set up with a null model, so an error inside one returns here
        // and never opens another report window.
        if (model == null) return;
        if (lastTriggeredErrorReport.containsKey(model))
        {
            long last = lastTriggeredErrorReport.get(model);
            // Reports for the same model closer than REPORT_INTERVAL (30 s) apart are dropped.
            if (System.currentTimeMillis() - last < REPORT_INTERVAL) return;
        }
        int errorReport = 0;
        if (numErrorReports.containsKey(model))
            errorReport = numErrorReports.get(model);
        errorReport++;
        numErrorReports.put(model, errorReport);
        // Reports 1 and 2 store the current time. Report 3 stores Long.MAX_VALUE, so now minus it
        // is negative and every later check returns early. That gives at most three report windows
        // per model.
        lastTriggeredErrorReport.put(model, errorReport < 3 ? System.currentTimeMillis() : Long.MAX_VALUE);
        
        FxWindowFrame.createNewJavaFxWindow(new Util.Consumer<WindowFrame>() {
            @Override
            public void accept(WindowFrame frame)
            {
                configureNewWindow(frame, null);
                frame.setWindowTitle("Error Reporting");
                createErrorReportWindow(frame, model, exception);
            }
        });
    }
    
    private static void createErrorReportWindow(final WindowFrame frame, final AnimationModel model, Throwable exception)
    {
        StringWriter sw = new StringWriter();
        // The trace is captured into a string for display and saving, and also printed to the
        // console.
        if (exception != null)
            exception.printStackTrace(new PrintWriter(sw));
        final String errorTrace = sw.toString();
        if (exception != null)
            exception.printStackTrace();
        
        Document doc = frame.getDocument();
        frame.clearBody();
        frame.appendInnerHtml(doc.getBody(), 
                UiResources.uiHtml.getErrorReportingHtml().getText());
        ((TextAreaElement)doc.querySelector("textarea")).setValue(errorTrace);

        frame.addMouseListener("click", doc.querySelector("#saveError"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                File file = frame.saveFileDialog(new WindowFrame.FileExtension("Text File (*.txt)", "*.txt")); 
                // A null result means the save dialog was cancelled.
                if (file == null) return;
                // Written as UTF-8. Both streams close even if the write fails.
                try (FileOutputStream stream = new FileOutputStream(file);
                        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8))
                {
                    writer.write(errorTrace);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
        frame.addMouseListener("click", doc.querySelector("#saveWork"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                // Saves through a fresh ProjectFileManager, letting the user keep the work from
                // the failing model.
                new ProjectFileManager().saveAs(model, frame);
            }
        });
        frame.addMouseListener("click", doc.querySelector("#return"), new MouseEventListener()
        {
            @Override
            public void handleEvent(MouseEvent event)
            {
                frame.close();
            }
        });
    }
    @Override
    @GwtIncompatible public void stop() throws Exception
    {
        super.stop();
        // Shuts down the background executor.
        backgroundExecutor.shutdown();
    }
}
