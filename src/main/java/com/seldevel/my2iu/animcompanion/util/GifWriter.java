package com.seldevel.my2iu.animcompanion.util;

/**
 * The body is empty, so only the default constructor exists.
 */
public class GifWriter
{
}
