package org.solneren.my2iu.gradients.elemental;

import com.google.gwt.core.shared.GwtIncompatible;

import elemental.dom.Document;
import elemental.dom.DocumentFragment;
import elemental.dom.Element;
import elemental.dom.Node;
import elemental.dom.NodeList;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.events.EventRemover;
import elemental.events.MouseEvent;
import elemental.events.Touch;
import elemental.events.TouchEvent;
import elemental.events.TouchList;
import elemental.events.UIEvent;
import elemental.html.AnchorElement;
import elemental.html.CanvasElement;
import elemental.html.CanvasRenderingContext2D;
import elemental.html.DivElement;
import elemental.html.ImageData;
import elemental.html.ImageElement;
import elemental.html.Uint8ClampedArray;
import elemental.html.Window;
import elemental.util.SettableInt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;

/** Utility class that wraps a browser window and its document with
 * helpers for DOM, image and event handling.
 */
public abstract class WindowFrame
{
	Window win;
	Document doc;
	DivElement divForInnerHtml;
	public WindowFrame(Window win)
	{
		this.win = win;
		this.doc = win.getDocument();
		this.divForInnerHtml = doc.createDivElement();
	}
	
	public abstract String fromUtf8(byte[] utf8Bytes);
	
	public abstract DoubleFormatter createNoDecimalFormatter();
	public abstract DoubleFormatter createOneDecimalFormatter();
	public abstract DoubleFormatter createTwoDecimalFormatter();
	public abstract DoubleFormatter createThreeDecimalFormatter();
	
	public Window getWindow()
	{
		return win;
	}
	
	public Document getDocument()
	{
		return doc;
	}
	
	public AnchorElement createAnchor()
	{
		return (AnchorElement)doc.createElement("a");
	}
	
	public void clearBody()
	{
		doc.getBody().setInnerHTML("");
	}

	/** Similar to setInnerHTML, except that it inserts the html without first
	 * clearing.
	 * @param elt
	 * @param html
	 * @param insertBeforeNode If not null, then the HTML will be inserted before that node. If null, then the new HTML will be appended at the end. 
	 * @return the first element inserted, or the first node if no element was inserted
	 */
	public Node insertInnerHtml(Element elt, String html, Node insertBeforeNode)
	{
		// Parse the HTML in a scratch div, then move its children over one by one, from last to first
		DivElement div = doc.createDivElement();
		div.setInnerHTML(html);
		NodeList children = div.getChildNodes();
		Node firstChild = null; // In case the element we insert has no... elements in it
		Node firstElement = null;
		// Moving a child out of the scratch div shrinks the live NodeList. Walking backwards keeps
		// indices 0..n-1 valid.
		for (int n = children.getLength() - 1; n >= 0; n--)
		{
			firstChild = children.item(n);
			if (children.item(n).getNodeType() == Node.ELEMENT_NODE)
				firstElement = children.item(n);
			elt.insertBefore(children.item(n), insertBeforeNode);
			// Each earlier child is inserted before the one just placed, which keeps the original
			// order.
			insertBeforeNode = firstChild;
		}
		// After the loop, firstElement is the earliest element and firstChild is the earliest
		// node. Empty html returns null.
		return firstElement != null ? firstElement : firstChild;
	}
	
	/** Same as appendChild except that it appends an entire HTML fragment. Returns
	 * the first element inserted, or the first node if no element was inserted.
	 */
	public Node appendInnerHtml(Element elt, String html)
	{
		return insertInnerHtml(elt, html, null);
	}

	public DocumentFragment createInnerHtml(String html)
	{
		DivElement div = doc.createDivElement();
		div.setInnerHTML(html);
		DocumentFragment docFrag = doc.createDocumentFragment();
		// appendChild moves the node out of div, so the loop stops once div is empty.
		while (div.getFirstChild() != null)
			docFrag.appendChild(div.getFirstChild());
		return docFrag;
	}
	
	
	public ImageElement createImage()
	{
		return (ImageElement)doc.createElement("img");
	}
	
	public DivElement wrapInDiv(Node... nodes)
	{
		DivElement div = doc.createDivElement();
		for (Node node: nodes)
			div.appendChild(node);
		return div;
	}
	
	public AnchorElement wrapInAnchor(String url, Node... nodes)
	{
		AnchorElement anchor = createAnchor();
		anchor.setHref(url);
		for (Node node: nodes)
			anchor.appendChild(node);
		return anchor;
	}


	public void close()
	{
		// No-op by default
	}


	/** Sets the icon for the window */
	public void setWindowIcon(String iconPath)
	{
		// No-op by default
	}


	public void setWindowTitle(String title)
	{
		// No-op by default
	}


	/** Fetches text contents of a URL */
	@GwtIncompatible
	public void getTextContents(String url, Util.Consumer<String> textCallback, Runnable errorCallback)
	{
		// No-op by default
	}


    /** A file type description and its extensions, used by the file dialogs */
	public static class FileExtension
	{
		public FileExtension(String description, String... extensions)
		{
			this.description = description;
			this.extensions = extensions;
		}
		public  String description;
		public String[] extensions;
	}
	
	public interface FilesChosenCallback
	{
		void handleFiles(List<OpaqueFile> files);
	}

	/** Opens a dialog to ask for a single file */
	public abstract void openFileDialog(FilesChosenCallback callback, FileExtension... potentialFilePatterns);

	/** Opens a dialog to ask for multiple files */
	public abstract void openMultipleFilesDialog(FilesChosenCallback callback, FileExtension... potentialFilePatterns);
	

	/** Opens a dialog to save a file */
	@GwtIncompatible
	public File saveFileDialog(FileExtension... potentialFilePatterns)
	{
		return null;
	}

	/** Converts raw ARGB pixel data into an image URL. */
	public abstract String imageUrlFromRawDataJava(int[] rgba, int width, int height);

	/** Creates an image from a URL. If loadListener is not null, it will be
	 * run once the image has loaded.
	 */
	public ImageElement imageFromDataUrl(String dataUrl, final Runnable loadListener)
	{
		final ImageElement el = createImage();
		if (loadListener != null)
			el.setOnload(new EventListener() {
				@Override
				public void handleEvent(Event evt) {
					// The handler is cleared so loadListener runs only once, even if the image
					// fires onload again.
					el.setOnload(null);
					loadListener.run();
				}
			});
		el.setSrc(dataUrl);
		return el;
	}
	
	/** Converts raw ARGB pixel data into an Image. If loadListener is not null, it will be
	 * run once the image has loaded and is ready to be rendered.
	 */
	public ImageElement imageFromRawData(int[] rgba, int width, int height, final Runnable loadListener)
	{
		return imageFromDataUrl(imageUrlFromRawDataJava(rgba, width, height), loadListener);
	}

	/** Converts raw ARGB pixel data into an ImageData object that can be painted onto a canvas context */
	public ImageData imageDataFromRawData(int[] rgba, int width, int height)
	{
		// The scratch canvas is never attached. It only provides a context to allocate ImageData
		// of width x height.
		ImageData imageData = ((CanvasRenderingContext2D)getDocument().createCanvasElement().
				getContext("2d")).createImageData(width, height);
		SettableInt carr = (SettableInt)imageData.getData();
		// rgba.length is expected to equal width * height, because each int fills 4 bytes. For
		// example, 0x80FF0000 becomes R=255, G=0, B=0, A=128 at n*4 .. n*4+3.
		for (int n = 0; n < rgba.length; n++)
		{
			// The & 0xff mask removes the sign bits that >> copies in when alpha is 128 or more.
			int a = (rgba[n] >> 24) & 0xff;
			int r = (rgba[n] >> 16) & 0xff;
			int g = (rgba[n] >> 8) & 0xff;
			int b = (rgba[n] >> 0) & 0xff;
			carr.setAt(n * 4 + 0, r);
			carr.setAt(n * 4 + 1, g);
			carr.setAt(n * 4 + 2, b);
			carr.setAt(n * 4 + 3, a);
		}
		return imageData;
	}
	
	/** Extracts the image data into ARGB ints from a canvas ImageData object.
	 * (ugh, this is slow, and I don't know what a better way to do it is) */
	public int[] extractImageData(ImageData imageData)
	{
		int[] imageArrayData = new int[imageData.getWidth() * imageData.getHeight()];
		Uint8ClampedArray carr = imageData.getData();
		for (int n = 0; n < imageArrayData.length; n++)
		{
			int r = carr.intAt(n * 4 + 0);
			int g = carr.intAt(n * 4 + 1);
			int b = carr.intAt(n * 4 + 2);
			int a = carr.intAt(n * 4 + 3);
			// When alpha is 128 or more, the int comes out negative. This is the same ARGB packing
			// that imageDataFromRawData reads.
			imageArrayData[n] = a << 24
					| r << 16
					| g << 8
					| b << 0;
		}
		return imageArrayData;
	}

	/** Extracts the image data into ARGB ints from an image element by drawing
	 * it onto a temporary canvas.
	 */
	public int[] extractImageData(ImageElement img)
	{
		Document doc = getDocument();
		CanvasElement canvas = doc.createCanvasElement();
		// The canvas is sized to the image so getImageData covers exactly the image's pixels.
		canvas.setWidth(img.getWidth());
		canvas.setHeight(img.getHeight());
		// The canvas is attached to the body only for the duration of the read. The finally block
		// removes it even if drawing or reading throws.
		doc.getBody().appendChild(canvas);
		try
		{
			CanvasRenderingContext2D ctx = (CanvasRenderingContext2D) canvas.getContext("2d");
			ctx.drawImage(img, 0, 0);
	
			ImageData data = ctx.getImageData(0, 0, img.getWidth(), img.getHeight());
			return extractImageData(data);
		}
		finally
		{
			doc.getBody().removeChild(canvas);
		}
	}

	/** Finds the touch with the given identifier in the list, or null if there is none. */
	public Touch findTouchWithId(TouchList touches, int identifier)
	{
		for (int n = 0; n < touches.getLength(); n++)
		{
			// If several touches match, the first one is returned.
			if (touches.item(n).getIdentifier() == identifier)
				return touches.item(n);
		}
		return null;
	}

    
    private boolean isPositionedElement(Element el)
    {
    		String position = el.getStyle().getPosition();
    		// Any inline position value other than "static" positions the element. An empty value
    		// is treated as not positioned.
    		return "fixed".equals(position) || "relative".equals(position)
    				|| "absolute".equals(position) || "sticky".equals(position);
    }
    
    /** Find the parent of the given element that is positioned (for determining relative positioned sub-elements)
     */
    public Element getPositionedParent(Element el)
    {
    		// The search starts at the parent, so el itself is never returned. If no ancestor is
    		// positioned, it stops at the topmost element.
    		el = el.getParentElement();
    		while (!isPositionedElement(el) && el.getParentElement() != null)
    			el = el.getParentElement();
    		return el;
    }

    /** Translates a coordinate within an element into a page coordinate by
     * adding up the offsets of the element and its offset parents.
     */
    public int pointInElementToPageX(int x, Element from)
    {
        int totalOffsetX = 0;
        int totalOffsetY = 0;
        // The walk sums offsets up the offsetParent chain. The last element, which has no
        // offsetParent, adds nothing.
        while (from.getOffsetParent() != null)
        {
        		totalOffsetX += from.getOffsetLeft();
        		totalOffsetY += from.getOffsetTop();
        		from = from.getOffsetParent();
        }
        return x + totalOffsetX;
    }
    public int pointInElementToPageY(int y, Element from)
    {
        int totalOffsetX = 0;
        int totalOffsetY = 0;
        // This is the same walk as the X version, but only the Y total is used.
        while (from.getOffsetParent() != null)
        {
        		totalOffsetX += from.getOffsetLeft();
        		totalOffsetY += from.getOffsetTop();
        		from = from.getOffsetParent();
        }
        return y + totalOffsetY;
    }


	/** Wraps the listener so that errors are passed to the error handler
	 * before being rethrown
	 */
	public EventRemover addMouseListener(String type, Node target, final MouseEventListener listener, boolean capture)
	{
		return target.addEventListener(type, new EventListener() {
			
			@Override
			public void handleEvent(Event evt)
			{
				try
				{
					listener.handleEvent((MouseEvent)evt);
				}
				catch (Throwable t)
				{
					// errorHandler is optional. It is notified first, and then the error is
					// rethrown so the browser's normal error handling still sees it.
					if (errorHandler != null) errorHandler.accept(t);
					throw t;
				}
			}
		}, capture);
	}
	public EventRemover addMouseListener(String type, Node target, final MouseEventListener listener)
	{
		return addMouseListener(type, target, listener, false);
	}

	/** Wraps the listener so that errors are passed to the error handler
	 * before being rethrown
	 */
	public EventRemover addUIEventListener(String type, Element target, final UIEventListener listener, boolean capture)
	{
		return target.addEventListener(type, new EventListener() {
			
			@Override
			public void handleEvent(Event evt)
			{
				try
				{
					listener.handleEvent((UIEvent)evt);
				}
				catch (Throwable t)
				{
					if (errorHandler != null) errorHandler.accept(t);
					throw t;
				}
			}
		}, capture);
	}
	public EventRemover addUIEventListener(String type, Element target, final UIEventListener listener)
	{
		return addUIEventListener(type, target, listener, false);
	}

	/** Wraps the listener so that errors are passed to the error handler
	 * before being rethrown
	 */
	public EventRemover addTouchListener(String type, Node target, final TouchEventListener listener, boolean capture)
	{
		return target.addEventListener(type, new EventListener() {
			
			@Override
			public void handleEvent(Event evt)
			{
				try
				{
					listener.handleEvent((TouchEvent)evt);
				}
				catch (Throwable t)
				{
					if (errorHandler != null) errorHandler.accept(t);
					throw t;
				}
			}
		}, capture);
	}
	public EventRemover addTouchListener(String type, Node target, final TouchEventListener listener)
	{
		return addTouchListener(type, target, listener, false);
	}


	/** Wraps the listener so that errors are passed to the error handler
	 * before being rethrown
	 * @param capture If events should be captured first (before they are sent to other listeners) 
	 */
	public EventRemover addEventListener(String type, Element target, final EventListener listener, boolean capture)
	{
		return target.addEventListener(type, new EventListener() {
			
			@Override
			public void handleEvent(Event evt)
			{
				try
				{
					listener.handleEvent(evt);
				}
				catch (Throwable t)
				{
					if (errorHandler != null) errorHandler.accept(t);
					throw t;
				}
			}
		}, capture);
	}

	public EventRemover addEventListener(String type, Element target, final EventListener listener)
	{
		return addEventListener(type, target, listener, false);
	}

	/** Calls remove on several event listeners and clears the collection */
	public void removeEventListeners(Collection<EventRemover> list)
	{
		for (EventRemover remover: list)
			remover.remove();
		// Clearing after removal stops the same removers from being called again on a later pass.
		list.clear();
	}
	
	/**
	 * When this is null, listener errors are rethrown without being reported.
	 */
	Util.Consumer<Throwable> errorHandler;
	public void setErrorListener(Util.Consumer<Throwable> listener)
	{
		this.errorHandler = listener;
	}

	/** Creates a new window with the given URL */
	@GwtIncompatible
	public void createNewWindow(Util.Consumer<WindowFrame> afterCreated, String urlToLoad)
	{
		return;
	}
	/** For debugging, saves the current HTML state to disk */
	@GwtIncompatible
	public void debugExportDocumentInnerHtml()
	{
		String html = getDocument().getDocumentElement().getInnerHTML();
		try
		{
			// The file is written to the working directory, and an existing debug.html is
			// overwritten.
			Files.write(Paths.get("debug.html"), html.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public abstract void launchWebBrowser(String url);
}
