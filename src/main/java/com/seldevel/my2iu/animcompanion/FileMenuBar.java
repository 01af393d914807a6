/*
 * Builds the menu bar inside a given element and routes its clicks to project file actions,
 * export, help and a license dialog. createFor() constructs the bar and calls attach(), which
 * inserts the menu markup and registers the click handlers. enableUndoMenu() may be called later
 * to reveal the undo and redo entries and bind them to caller-supplied actions. A project chosen
 * through Open is always shown in a new window. The export entry swaps the main window for the
 * export dialog, which restarts fullWindow when it closes.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.dom.Element;
import elemental.events.MouseEvent;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.Util;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

/**
 * The title bar at the top of the main window for now
 *
 */
public class FileMenuBar extends GenericHtmlWindow
{
	/**
	 * Main window content: refreshed after Save As, and detached when the export dialog takes over
	 * or when this window closes after an open.
	 */
	HtmlFullWindow fullWindow;
	ProjectFileManager fileManager;
	AnimationModel model;
	
	public FileMenuBar(WindowFrame util, HtmlFullWindow fullWindow, ProjectFileManager fileManager, AnimationModel model)
	{
		super(util);
		this.fullWindow = fullWindow;
		this.fileManager = fileManager;
		this.model = model;
	}
	
	public void attach(Element fileMenuBarDiv)
	{
		// The menu markup goes in front of the element's existing children.
		util.insertInnerHtml(fileMenuBarDiv, UiResources.uiHtml.getFileMenuBar().getText(), fileMenuBarDiv.getFirstChild());
		
		// The undo menu stays hidden until enableUndoMenu() is called.
		doc.querySelector(".undoSpan").getStyle().setDisplay("none");
		// Inside a web browser the plain Save entry is hidden, leaving Save As.
		if (AnimConfig.instance().isInWebBrowser())
		  doc.querySelector("#fileMenuBarSave").getStyle().setDisplay("none");
		
		addMouseListenerTo("click", doc.querySelector("#fileMenuBarOpen"), new MouseEventListener() {
			@Override
	    public void handleEvent(MouseEvent evt)
	    {
		    evt.preventDefault();
		    // open() reports its result through the callback; a null result means no project was
		    // opened, and the handler then does nothing.
		    fileManager.open(util, new Util.Consumer<ProjectFileManager.OpenedProject>() {
					@Override
	        public void accept(ProjectFileManager.OpenedProject opened)
	        {
						if (opened == null) return;
						// TODO: Check if project is open somewhere else
						util.createNewWindow(new Util.Consumer<WindowFrame> () {
							@Override
							public void accept(WindowFrame frame)
							{
								// The new frame is configured and its MainUi opened before the
								// resync, because the resync is given that UI's images.
								AnimCompanion.configureNewWindow(frame, opened.model);
								MainUi ui = MainUi.open(frame, opened.fileManager, opened.model);
								ProjectFileManager.resyncModelWithFiles(opened.model, null, ui.imagesUi);
							}
						}, AnimConfig.instance().getApplicationName());
						// Close this window if this were  empty, new window
						if (model.isEmpty())
						{
							// Only when the current model is empty does the new project replace
							// this window; otherwise both windows stay open.
							fullWindow.detach();
							util.close();
						}
	        }
				});
	    }
		});
    addMouseListenerTo("click", doc.querySelector("#fileMenuBarSave"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        fileManager.save(model, util);
      }
    });
    addMouseListenerTo("click", doc.querySelector("#fileMenuBarSaveAs"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        fileManager.saveAs(model, util);
        fullWindow.update();
      }
    });
    addMouseListenerTo("click", doc.querySelector("#fileMenuBarExportAnimation"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        // The main window is detached first; the export dialog receives it as its back window and
        // restarts it when closed.
        fullWindow.detach();
        ExportAnimationUi.open(util, fileManager, fullWindow, model);
      }
    });
    addMouseListenerTo("click", doc.querySelector("#helpHelp"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
      	evt.preventDefault();
      	util.launchWebBrowser("http://www.animhelp.example/onlinehelp.html");
      }
    });
    addMouseListenerTo("click", doc.querySelector("#helpLicense"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
      	evt.preventDefault();
      	showLicenseDialog();
      }
    });
	}
	
	/**
	 * Shows the hidden undo span and binds Undo and Redo to the given runnables. Each call adds
	 * another pair of click listeners, so after two calls one click runs the action twice.
	 */
	public void enableUndoMenu(final Runnable undo, final Runnable redo)
	{
		doc.querySelector(".undoSpan").getStyle().setDisplay("inline");
		addMouseListenerTo("click", doc.querySelector("#editUndo"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        undo.run();
      }
    });
    addMouseListenerTo("click", doc.querySelector("#editRedo"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        redo.run();
      }
    });
	}

  @Override
  public void detach()
  {
  	super.detach();
  }
  
  private void showLicenseDialog()
  {
  	// The dialog is built from its own markup, filled with the license text and appended to the
  	// body. Its exit listener is registered on util directly rather than through this menu bar,
  	// and it removes the dialog element from its parent.
  	final Element dialog = util.createInnerHtml(UiResources.uiHtml.getLicenseDialogHtml().getText()).querySelector("div");
  	dialog.querySelector("#licenseDialogText").setInnerHTML(UiResources.uiHtml.getLicenseHtml().getText());
  	util.addMouseListener("click", dialog.querySelector("#licenseDialogExit"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        dialog.getParentElement().removeChild(dialog);
      }
    });
  	doc.getBody().appendChild(dialog);
  }
  
  public static FileMenuBar createFor(WindowFrame util, HtmlFullWindow fullWindow, Element fileMenuBarDiv, ProjectFileManager fileManager, AnimationModel model)
  { 
  	FileMenuBar menuBar = new FileMenuBar(util, fullWindow, fileManager, model);
  	menuBar.attach(fileMenuBarDiv);
  	return menuBar;
  }
}
