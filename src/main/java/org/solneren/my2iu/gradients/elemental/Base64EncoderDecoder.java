package org.solneren.my2iu.gradients.elemental;

import java.util.Base64;

/**
 * Base64 for data URIs.
 */
public class Base64EncoderDecoder
{
	/**
	 * Gives "data:MIME;base64,..." for the bytes.
	 */
	public static String encodeDataURIBase64(String mime, byte[] data)
	{
		return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decodeBase64(String base64)
	{
		return Base64.getMimeDecoder().decode(base64);
	}
}
