/*
 * Shows a full-window form for choosing how an animation is exported, keeps an
 * ExportAnimationOptions object in step with that form, and hands the options to the
 * ProjectFileManager. start() builds the page and fills the format list, then wires change
 * handlers that re-read the form through fillOptions() and show or hide the format-specific
 * controls. OK re-reads the form, reconciles the options and exports. OK, Cancel and the headings
 * pane's back action all detach this window and restart backUi. The options object is shared state
 * that reflects the form only after fillOptions() has run.
 */
package com.seldevel.my2iu.animcompanion;

import com.seldevel.my2iu.animcompanion.model.AnimationModel;
import com.seldevel.my2iu.animcompanion.ui.resources.UiResources;

import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.MouseEvent;
import elemental.html.InputElement;
import elemental.html.OptionElement;
import elemental.html.SelectElement;

import java.awt.Color;

import org.solneren.my2iu.gradients.elemental.MouseEventListener;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

/**
 * Dialog for exporting the animation
 */
public class ExportAnimationUi extends GenericHtmlFullWindow
{
	/**
	 * Window restarted when this dialog closes; also returned by getBackWindow().
	 */
	HtmlFullWindow backUi;
	ProjectFileManager fileManager;
	AnimationModel model;
	
	HeadingsPane headingsPanel;
	
	/**
	 * Rewritten from the form by fillOptions() on every control change and again just before
	 * export.
	 */
	ExportAnimationOptions options = new ExportAnimationOptions();

	public ExportAnimationUi(HtmlFullWindow backUi, WindowFrame util, ProjectFileManager fileManager, AnimationModel model)
	{
		super(util);
		this.backUi = backUi;
		this.util = util;
		this.model = model;
		this.fileManager = fileManager;
		this.doc = util.getDocument();
	}
	
  @Override
  public void start()
  {
  	util.clearBody();
  	util.appendInnerHtml(doc.getBody(), UiResources.uiHtml.getExportAnimationHtml().getText());
  	((InputElement)doc.querySelector("#size")).setValue("100");
  	// Must run before updateControlVisibility(), because fillOptions() maps the selected option
  	// value back through ExportFormat.valueOf and so needs the options present.
  	configureFormatSelectOptions();
  	updateControlVisibility();
  	
		addListener(util.addEventListener("change", doc.querySelector("#transparencyDiv input"), new EventListener() {
			@Override
      public void handleEvent(Event evt)
      {
				updateControlVisibility();
      }
		}));
		addListener(util.addEventListener("change", doc.querySelector("select#format"), new EventListener() {
			@Override
			public void handleEvent(Event evt)
			{
				updateControlVisibility();
			}
		}));
  	addMouseListenerTo("click", doc.querySelector("#cancel"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        detach();
        backUi.start();
      }
    });
    addMouseListenerTo("click", doc.querySelector("#ok"), new MouseEventListener() {
      @Override
      public void handleEvent(MouseEvent evt)
      {
        evt.preventDefault();
        // doExport() reads the form itself, so the export uses the values on screen at the moment
        // OK is clicked.
        validateInput();
        doExport();
        detach();
        backUi.start();
      }
    });
		// The headings pane's runnable closes the dialog the same way Cancel does.
		headingsPanel = addChildToDetach(HeadingsPane.createFor(util, doc.querySelector("#headingsPanel"), this, new Runnable() {
			@Override
			public void run()
			{
				detach();
				backUi.start();
			}
		}));
  }

  private void configureFormatSelectOptions()
	{
  	SelectElement selEl = (SelectElement)doc.querySelector("select#format");
  	for (ExportAnimationOptions.ExportFormat fmt: AnimConfig.instance().getExportFormatsSupported())
  	{
  		OptionElement o = doc.createOptionElement();
  		o.setText(fmt.getFullName());
  		// The option value is the enum constant's name, so valueOf in fillOptions() maps it back
  		// exactly; the visible text is the full name.
  		o.setValue(fmt.name());
  		selEl.appendChild(o);
  	}
  }

	/**
	 * Refreshes options from the form first, then shows only the controls that apply to the chosen
	 * format. ANIMATED_GIF with transparency checked shows alpha cutoff and trim and hides the
	 * background colour. PNG and SPRITESTRIP never show alpha cutoff. JPEG hides the transparency
	 * toggle and always shows the background colour. A format with no case here leaves the
	 * controls as they were.
	 */
	void updateControlVisibility()
	{
		fillOptions();
		switch (options.format)
		{
		case ANIMATED_GIF:
			doc.querySelector("#transparencyDiv").getStyle().setDisplay("block");
			if (options.useTransparency)
			{
				doc.querySelector("#alphaCutoffDiv").getStyle().setDisplay("block");
				doc.querySelector("#alphaTrimDiv").getStyle().setDisplay("block");
				
				doc.querySelector("#backgroundColorDiv").getStyle().setDisplay("none");
			}
			else
			{
				doc.querySelector("#alphaCutoffDiv").getStyle().setDisplay("none");
				doc.querySelector("#alphaTrimDiv").getStyle().setDisplay("none");
				
				doc.querySelector("#backgroundColorDiv").getStyle().setDisplay("block");
			}
			break;
		case PNG:
			doc.querySelector("#transparencyDiv").getStyle().setDisplay("block");
			doc.querySelector("#alphaCutoffDiv").getStyle().setDisplay("none");
			
			if (options.useTransparency)
			{
				doc.querySelector("#backgroundColorDiv").getStyle().setDisplay("none");
				doc.querySelector("#alphaTrimDiv").getStyle().setDisplay("block");
			}
			else
			{
				doc.querySelector("#backgroundColorDiv").getStyle().setDisplay("block");
				doc.querySelector("#alphaTrimDiv").getStyle().setDisplay("none");
			}
			break;
		case SPRITESTRIP:
			doc.querySelector("#transparencyDiv").getStyle().setDisplay("block");
			doc.querySelector("#alphaCutoffDiv").getStyle().setDisplay("none");
			
			if (options.useTransparency)
			{
				doc.querySelector("#backgroundColorDiv").getStyle().setDisplay("none");
				doc.querySelector("#alphaTrimDiv").getStyle().setDisplay("block");
			}
			else
			{
				doc.querySelector("#backgroundColorDiv").getStyle().setDisplay("block");
				doc.querySelector("#alphaTrimDiv").getStyle().setDisplay("none");
			}
			break;

		case JPEG:
			doc.querySelector("#transparencyDiv").getStyle().setDisplay("none");
			doc.querySelector("#alphaCutoffDiv").getStyle().setDisplay("none");
			doc.querySelector("#backgroundColorDiv").getStyle().setDisplay("block");
			doc.querySelector("#alphaTrimDiv").getStyle().setDisplay("none");
			break;
		}
	}

	
	private void validateInput() 
	{
	}
	
	void fillOptions()
	{
		// Size is a percentage: an entry of 50 gives a resizeRatio of 0.5. A non-numeric entry
		// here or in the later integer fields throws NumberFormatException, leaving the options
		// only partly rewritten.
		double size = Double.parseDouble(((InputElement)doc.querySelector("#size")).getValue());
		options.resizeRatio = size / 100;
		String exportFormatValue = ((SelectElement)doc.querySelector("select#format")).getValue();
		options.format = ExportAnimationOptions.ExportFormat.valueOf(exportFormatValue);
		options.useTransparency = ((InputElement)doc.querySelector("#transparencyDiv input")).isChecked();
		options.alphaCutoff = Integer.parseInt(((InputElement)doc.querySelector("#alphaCutoffDiv input")).getValue());
		options.trimTransparentBorder = ((InputElement)doc.querySelector("#alphaTrimDiv input")).isChecked();
		// The colour field is read as hexadecimal RGB, so ff8000 parses to 0xFF8000 and yields an
		// opaque colour with red 255, green 128 and blue 0.
		options.backgroundColor = new Color(Integer.parseInt(
				((InputElement)doc.querySelector("#backgroundColorDiv input")).getValue(), 16));
	}
	

	private void doExport()
	{
		// Reads the form again rather than relying on the last change event, then lets the options
		// reconcile their fields before the file manager gets them.
		fillOptions();
		options.makeConsistent();
		fileManager.exportAnimation(model, util, options);
	}
	
	@Override
	public void detach()
	{
		super.detach();
	}

	@Override
	public void update()
	{
		headingsPanel.update();
	}
  
  @Override
  public String getTitle()
  {
  	return "Export Animation";
  }

	@Override
	public HtmlFullWindow getBackWindow()
	{
		return backUi;
	}
	
	public static void open(WindowFrame util, ProjectFileManager fileManager, HtmlFullWindow backUi, AnimationModel model)
	{
		new ExportAnimationUi(backUi, util, fileManager, model).start();
	}
}
