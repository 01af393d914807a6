/*
 * Implements WindowFrame for a JavaFX desktop window showing a WebView. fillJavaFxApplicationStage
 * puts a WebView in a stage and loads ui/index.html from the working directory. When a load
 * succeeds, it wraps the page's JavaScript window through GwtFxBridge and passes a new
 * FxWindowFrame, tied to that stage and engine, to the callback. The other methods map WindowFrame
 * services onto Java: String.format for the number formatters, java.nio for reading files,
 * FileChooser dialogs owned by the stage, ImageIO for PNG data URIs and the AWT Desktop for
 * opening a browser.
 */
package org.solneren.my2iu.gradients.elemental;

import com.google.gwt.core.shared.GwtIncompatible;
import com.seldevel.my2iu.animcompanion.ui.resources.UiHtml;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.html.Window;
import elemental.javafx.util.GwtFxBridge;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileSystemView;

/**
 * The GWT compiler skips this class, so it only exists in the JavaFX build.
 */
@GwtIncompatible
public class FxWindowFrame extends WindowFrame {
	public FxWindowFrame(Stage stage, WebEngine engine, Window w) {
		super(w);
		this.stage = stage;
		this.engine = engine;
	}
	
	@Override
	public String fromUtf8(byte[] data) {
		// Invalid UTF-8 sequences are decoded as replacement characters rather than throwing an
		// exception.
		return new String(data, StandardCharsets.UTF_8);
	}

	Stage stage;
	WebEngine engine;
	
	private DoubleFormatter wrapFormatAsDoubleFormatter(final String fmt)
	{
		return new DoubleFormatter() {
			@Override
			public String format(double num) {
				// String.format uses the default locale, so the decimal separator may be a comma.
				// For example, "%.2f" turns 3.14159 into "3.14" in an English locale.
				return String.format(fmt, num);
			}
		};
	}

	@Override
	public DoubleFormatter createNoDecimalFormatter() {
		return wrapFormatAsDoubleFormatter("%.0f");
	}

	@Override
	public DoubleFormatter createOneDecimalFormatter() {
		return wrapFormatAsDoubleFormatter("%.1f");
	}

	@Override
	public DoubleFormatter createTwoDecimalFormatter() {
		return wrapFormatAsDoubleFormatter("%.2f");
	}

	@Override
	public DoubleFormatter createThreeDecimalFormatter() {
		return wrapFormatAsDoubleFormatter("%.3f");
	}
	@Override
	public void close() {
		stage.close();
	}

	@Override
	public void setWindowIcon(String iconUrl) {
		// Icons are appended, so repeated calls leave several icons on the stage.
		stage.getIcons().add(new Image(iconUrl));
	}

	@Override
	public void setWindowTitle(String title) {
		stage.setTitle(title);
	} 
	
	@Override
	public void getTextContents(String filename, Util.Consumer<String> success, Runnable failure)
	{
		try {
			// The whole file is read at once. A relative name resolves against the process working
			// directory, and any IOException leads to the failure callback with no details.
			byte[] text = Files.readAllBytes(Paths.get(filename));
			success.accept(fromUtf8(text));
		} catch (IOException e) {
			failure.run();
		}
	}

	@Override
	public void openFileDialog(FilesChosenCallback callback, FileExtension... extensions) {
		// A cancelled dialog returns null, and the callback is then not called.
		File file = openFileDialog(extensions);
		if (file == null)
			return;
		List<OpaqueFile> files = Arrays.<OpaqueFile>asList(new JavaOpaqueFile(file));
		callback.handleFiles(files);
	}
	
	@Override
	public void openMultipleFilesDialog(FilesChosenCallback callback, FileExtension... extensions) {
		List<File> file = openMultipleFilesDialog(extensions);
		if (file == null)
			return;
		List<OpaqueFile> files = new ArrayList<OpaqueFile>();
		for (File f: file)
			files.add(new JavaOpaqueFile(f));
		callback.handleFiles(files);
	}

	
	public File openFileDialog(FileExtension... extensions) 
	{
		FileChooser fileChooser = new FileChooser();
		// Each dialog starts in the platform's default user directory and offers one filter per
		// FileExtension, in the order given.
		fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
		for (FileExtension ext: extensions)
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.description, ext.extensions));
		// The call blocks until the dialog closes, with the stage as its owner.
		return fileChooser.showOpenDialog(stage);
	}

	/* Allows choosing multiple files */
	public List<File> openMultipleFilesDialog(WindowFrame.FileExtension... extensions) 
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
		for (FileExtension ext: extensions)
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.description, ext.extensions));
		return fileChooser.showOpenMultipleDialog(stage);
	}

	@Override
	public File saveFileDialog(FileExtension... extensions) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
		for (FileExtension ext: extensions)
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.description, ext.extensions));
		return fileChooser.showSaveDialog(stage);
	}
	
	@GwtIncompatible
	@Override
	public String imageUrlFromRawDataJava(int[] rawData, int width, int height)
	{
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// rawData must hold width*height packed ARGB ints in row order, with a scan width of
		// width. For example, a 2x1 image reads rawData[0] and rawData[1].
		bufferedImage.setRGB(0, 0, width, height, rawData, 0, width);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			ImageIO.write(bufferedImage, "png", os);
		} catch (IOException e) {
			// If writing fails, the data URI is still built from whatever bytes were written.
			e.printStackTrace();  // Shouldn't happen
		}
		return Base64EncoderDecoder.encodeDataURIBase64("image/png", os.toByteArray());
	}


	@Override
	public void createNewWindow(final Util.Consumer<WindowFrame> onWindowCreation, String title) {
		Stage newStage = new Stage();
		if (title != null)
			newStage.setTitle(title);
		fillJavaFxApplicationStage(newStage, onWindowCreation);
	}

	public static void fillJavaFxApplicationStage(Stage newStage, final Util.Consumer<WindowFrame> onWindowCreation) {
		BorderPane root = new BorderPane();
		WebView webView = new WebView();
		final WebEngine engine = webView.getEngine();
		root.setCenter(webView);
		newStage.setScene(new Scene(root));
		// The stage is shown before the page loads. The callback only receives the frame later,
		// from the load listener.
		newStage.show();
		
		// This static field is assigned again for every window created through this method.
		UiResources.uiHtml = ClientBundleResourceLoader.create(UiHtml.class);
		engine.setOnAlert(new EventHandler<WebEvent<String>>() {
			@Override
			public void handle(WebEvent<String> event) {
				// JavaScript alert() messages go to standard error instead of a dialog.
				System.err.println(event.getData());
			}
		});
		
        // Check when the load is done
		engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> prop, Worker.State oldState, Worker.State newState) {
                // Only the SUCCEEDED state creates a frame, so failed or cancelled loads never
                // reach the callback. The listener stays registered, so each later successful load
                // in this engine calls back again with a new frame.
                if (newState == Worker.State.SUCCEEDED) {
                    Window w = (Window)GwtFxBridge.wrapJs(engine.executeScript("window"));
                    FxWindowFrame fxWindowFrame = new FxWindowFrame(newStage, engine, w);
                    onWindowCreation.accept(fxWindowFrame);
                }
            }
        });
        try {
			// The path is relative to the working directory and is turned into a file: URL.
			engine.load(new File("ui/index.html").toURI().toURL().toExternalForm());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Misconfiguration error. Cannot find empty web page", e);
		}
	}

	public static void createNewJavaFxWindow(Util.Consumer<WindowFrame> onWindowCreation) {
		Stage newStage = new Stage();
		fillJavaFxApplicationStage(newStage, onWindowCreation);
	}

	@Override
	public void launchWebBrowser(String url) {
		// When Desktop is unsupported nothing happens. A malformed URL makes URI.create throw
		// IllegalArgumentException.
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(URI.create(url));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
