package org.solneren.my2iu.gradients.elemental;

import java.io.IOException;

/**
 * File handle that hides the underlying platform-specific file object.
 */
public abstract class OpaqueFile {
	public abstract String getName();
	public abstract String getMimeType();
	/**
	 * Results arrive through the callbacks rather than as a return value.
	 */
	public abstract void readAsText(WindowFrame windowFrame, Util.Consumer<String> success, Util.Consumer<IOException> failure);
}
