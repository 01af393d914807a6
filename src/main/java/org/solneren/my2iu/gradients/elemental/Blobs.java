package org.solneren.my2iu.gradients.elemental;

/**
 * Helpers for file data.
 */
public class Blobs
{
	/**
	 * Guesses the MIME type from the file name's extension. Unknown extensions give
	 * "application/octet-stream".
	 */
	public static String guessMimeType(String name)
	{
		String lower = name.toLowerCase();
		if (lower.endsWith(".png")) return "image/png";
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
		if (lower.endsWith(".gif")) return "image/gif";
		if (lower.endsWith(".psd")) return "image/vnd.adobe.photoshop";
		if (lower.endsWith(".txt")) return "text/plain";
		if (lower.endsWith(".animcompanion")) return "application/json";
		return "application/octet-stream";
	}
}
