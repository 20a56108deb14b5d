/*
 * Maps each code point through the TC2SC tables one to one, so the output has as many code points
 * as the input. Strings and UTF-8 bytes are first split into code points by TCSCManager.
 */
package com.lanlarex.mhchina.util.tcsc;

import java.util.Arrays;

public final class ToSimplified implements Converter {

	@Override
	public int[] convertToCodePoints(String source) {
		return convertToCodePoints(TCSCManager.toUTF32(source));
	}

	@Override
	public int[] convertToCodePoints(int[] source) {
		int[] result = new int[source.length];
		for (int i = 0, n = source.length; i < n; i++) {
			result[i] = toSimplified(source[i]);
		}
		return result;
	}

	@Override
	public String convert(String source) {
		final int[] converted = convertToCodePoints(TCSCManager.toUTF32(source));
		return new String(converted, 0, converted.length);
	}

	@Override
	public String convert(byte[] source) {
		final int[] codePoints = TCSCManager.toUTF32(source);
		if (codePoints == null) {
			// Invalid UTF-8 is decoded as NoOp decodes it, with replacement characters.
			return convert(new NoOp().convert(source));
		}
		final int[] converted = convertToCodePoints(codePoints);
		return new String(converted, 0, converted.length);
	}

	/**
	 * Returns src unchanged when it has no entry; binarySearch then gives a negative index, and
	 * FROM must be sorted ascending for the search to work.
	 */
	static int toSimplified(int src) {
		int idx = Arrays.binarySearch(TC2SC.FROM, src);
		if (idx >= 0) {
			return TC2SC.TO[idx];
		} else {
			return src;
		}
	}
}
