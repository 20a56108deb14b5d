/*
 * Passes text through unchanged, only decoding UTF-8 bytes to a String or splitting a String into
 * code points.
 */
package com.lanlarex.mhchina.util.tcsc;

import java.io.UnsupportedEncodingException;

public final class NoOp implements Converter {

	@Override
	public int[] convertToCodePoints(String source) {
		return TCSCManager.toUTF32(source);
	}

	@Override
	public String convert(String source) {
		return source;
	}

	/**
	 * Returns the caller's array itself, not a copy.
	 */
	@Override
	public int[] convertToCodePoints(int[] source) {
		return source;
	}

	@Override
	public String convert(byte[] source) {
		// OK, UTF-8 will never fail
		String s = null;
		try {
			s = new String(source, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

}
