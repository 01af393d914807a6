package org.solneren.my2iu.gradients.elemental;

/**
 * Turns a number into text with a fixed number of decimals.
 */
public interface DoubleFormatter
{
	String format(double num);
}
