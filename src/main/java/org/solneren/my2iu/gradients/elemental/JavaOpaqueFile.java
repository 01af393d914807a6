/*
 * Adapts a java.io.File to OpaqueFile. The name comes from the file, and the MIME type is guessed
 * by Blobs from that name. readAsText reads all bytes and decodes them through the given frame's
 * fromUtf8.
 */
package org.solneren.my2iu.gradients.elemental;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class JavaOpaqueFile extends OpaqueFile {
	String type;
	String name;
	File file;
	
	public JavaOpaqueFile(File file)
	{
		this.file = file;
		this.name = this.file.getName();
		// No type is assigned before this point, so the type is always guessed from the file name.
		if (type == null || "".equals(type))
			type = Blobs.guessMimeType(name);
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getMimeType() {
		return type;
	}
	
	public File getFile()
	{
		return file;
	}

	@Override
	public void readAsText(WindowFrame wf, Util.Consumer<String> success,
			Util.Consumer<IOException> failure) {
		try {
			success.accept(wf.fromUtf8(Files.readAllBytes(file.toPath())));
		} catch (IOException e) {
			failure.accept(e);
		}
	}
}
