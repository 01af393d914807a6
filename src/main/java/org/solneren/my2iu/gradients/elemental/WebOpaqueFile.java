package org.solneren.my2iu.gradients.elemental;

import elemental.events.Event;
import elemental.events.EventListener;
import elemental.html.File;
import elemental.html.FileReader;

import java.io.IOException;

public class WebOpaqueFile extends OpaqueFile
{
	public WebOpaqueFile(File file)
	{
		this.file = file;
		this.type = file.getType();
		this.name = file.getName();
		// Fall back to guessing the mimetype from the file name
		if (this.type == null || "".equals(this.type))
			this.type = Blobs.guessMimeType(name);
	}
	
	String type;
	String name;
	File file;

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getMimeType()
	{
		return type;
	}
	
	public File getFile()
	{
		return file;
	}
	
	@Override
	public void readAsText(WindowFrame windowFrame, Util.Consumer<String> textCallback, Util.Consumer<IOException> errorCallback)
	{
		// The read is asynchronous, so textCallback runs after this method has returned.
		FileReader fileReader = windowFrame.getWindow().newFileReader();
		fileReader.setOnloadend(new EventListener() {
			@Override
			public void handleEvent(Event evt) {
				// The result is a String because the read was started with readAsText, or null
				// when the read failed or was aborted.
				String text = (String)fileReader.getResult();
				if (text == null)
					errorCallback.accept(new IOException("Could not read " + name));
				else
					textCallback.accept(text);
			}
		});
		fileReader.readAsText(file);
	}	

}
