/*
 * Collects bytes written through the OutputStream interface into a browser Uint8Array that starts
 * at 100 bytes and doubles whenever a write finds it full; getUint8Array exposes only the bytes
 * written so far.
 */
package org.solneren.my2iu.gradients.elemental;

import elemental.html.Uint8Array;
import elemental.util.SettableInt;

import java.io.IOException;
import java.io.OutputStream;

/** Similar to a ByteArrayOutputStream, but directly writes to a dynamically
 * sized Uint8Array buffer. 
 */
public class Uint8ArrayOutputStream extends OutputStream
{
	public Uint8ArrayOutputStream(WindowFrame util)
	{
		super();
		this.util = util;
		length = 100;
		arr = util.getWindow().newUint8Array(length);
		settableArr = (SettableInt)(Object)arr;
	}
	
	int pos = 0;
	int length;
	Uint8Array arr;
	SettableInt settableArr;
	WindowFrame util;
	
	private void makeBigger()
	{
		length *= 2;
		Uint8Array newArr = util.getWindow().newUint8Array(length);
		copyArray(newArr, arr);
		arr = newArr;
		settableArr = (SettableInt)(Object)arr;
	}
	
	public static native void copyArray(Uint8Array to, Uint8Array from) /*-{ 
		to.set(from);
	}-*/;
	
	@Override
	public void write(int b) throws IOException
	{
		// The array is full when pos reaches length, so the 101st write, at pos 100, grows it to
		// 200.
		if (pos >= length)
			makeBigger();
		settableArr.setAt(pos, b);
		pos++;
	}
	
	public Uint8Array getUint8Array()
	{
		// Returns a view over the current buffer rather than a copy.
		return util.getWindow().newUint8Array(arr.getBuffer(), 0, pos);
	}
}
