/*
 * Turns text given as a String, UTF-8 bytes or code points into converted text or code points.
 */
package com.lanlarex.mhchina.util.tcsc;

public interface Converter {
	public int[] convertToCodePoints(String source);
	public String convert(String source);
	public String convert(byte[] source);
	public int[] convertToCodePoints(int[] source);
}
