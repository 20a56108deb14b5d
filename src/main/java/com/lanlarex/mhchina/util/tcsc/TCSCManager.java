/*
 * Picks a converter from the "lang" preference and applies it to strings, UTF-8 bytes and string
 * resources through toPreferred. The converter is either noOp, which leaves text as is, or
 * toSimplified. One shared instance registers itself as a preference listener and swaps mConverter
 * whenever "lang" changes. Its static helpers decode Strings or UTF-8 bytes into code point arrays
 * for the converters.
 */
package com.lanlarex.mhchina.util.tcsc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public final class TCSCManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "TCSCManager";
	/**
	 * The static reference also keeps the listener reachable, since SharedPreferences holds
	 * registered listeners only weakly.
	 */
	private static TCSCManager instance = null;
	private final Context mContext;
	@SuppressWarnings("FieldCanBeLocal")
	private final Converter noOp = new NoOp();
	@SuppressWarnings("FieldCanBeLocal")
	private final Converter toSimplified = new ToSimplified();
	private Converter mConverter = toSimplified;

	private TCSCManager(Context context) {
		// Keeps the application context, so the singleton holds no activity.
		mContext = context.getApplicationContext();
		final SharedPreferences prefs = mContext.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		updateTCSCFromPrefs(prefs);
	}

	public static synchronized TCSCManager getInstance(Context context) {
		if (instance == null) {
			instance = new TCSCManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("lang".equals(key)) {
			updateTCSCFromPrefs(prefs);
		}
	}

	private void updateTCSCFromPrefs(SharedPreferences prefs) {
		// A missing "lang" counts as "zh-Hant". Any value other than the two named ones follows
		// the device country, so CN or SG gives toSimplified.
		String lang = prefs.getString("lang", "zh-Hant");
		// update converter
		if ("zh-Hant".equals(lang)) {
			mConverter = noOp;
		} else if ("zh-Hans".equals(lang)) {
			mConverter = toSimplified;
		} else {
			String country = Locale.getDefault().getCountry();
			if ("CN".equals(country) || "SG".equals(country)) {
				mConverter = toSimplified;
			} else {
				mConverter = noOp;
			}
		}
	}

	public String toPreferred(String source) {
		return mConverter.convert(source);
	}

	public String toPreferred(byte[] source) {
		return mConverter.convert(source);
	}

	public String toPreferred(int resId) {
		String s = mContext.getString(resId);
		return mConverter.convert(s);
	}

	// splits the string into its code points
	static int[] toUTF32(String source) {
		int srclen = source.length();
		int[] u32 = new int[source.codePointCount(0, srclen)];

		int dstidx = 0;
		for (int srcidx = 0; srcidx < srclen; ) {
			final int u32c = source.codePointAt(srcidx);
			u32[dstidx++] = u32c;
			// Code points at or above 0x10000 span two chars; e.g. U+1F600 advances srcidx by 2.
			srcidx += (u32c < 0x10000 ? 1 : 2);
		}

		return u32;
	}

	static int[] toUTF32(byte[] src) {
		int numchar = 0;
		// First pass only counts lead bytes so the output array can be sized exactly; returns
		// null on a bad lead byte or a cut-off last character.
		for (int i = 0, n = src.length; i < n; ) {
			int b = src[i] & 0xff;
			if (b < 0x80) i += 1;
			else if ((b & 0xe0) == 0xc0) i += 2;
			else if ((b & 0xf0) == 0xe0) i += 3;
			else if ((b & 0xf8) == 0xf0) i += 4;
			else if ((b & 0xfc) == 0xf8) i += 5;
			else if ((b & 0xfe) == 0xfc) i += 6;
			else return null; // invalid UTF-8
			if (i > n) return null; // last character cut off

			numchar++;
		}
		int[] buf = new int[numchar];
		int idx = 0;
		// The second pass decodes each character into buf, stepping by the byte length that each
		// call returns.
		for (int i = 0, n = src.length; i < n; ) {
			int l = toUTF32(src, i, buf, idx);
			if (l > 0) {
				i += l;
				idx++;
			} else {
				break;
			}
		}
		return buf;
	}

	/**
	 * Decodes one character at srcoff into dst[dstoff] and returns its byte length, or 0 on a bad
	 * lead or continuation byte, leaving dst untouched. Callers must ensure all of its bytes lie
	 * within src. E.g. E4 B8 AD: the lead gives 4, then 4<<6|0x38 = 0x138, then 0x138<<6|0x2D =
	 * 0x4E2D, and it returns 3.
	 */
	static int toUTF32(byte[] src, int srcoff, int[] dst, int dstoff) {
		int u8len;
		int u32;
		final int byte1 = src[srcoff] & 0xff;
		if (byte1 < 0x80) {
			u8len = 1;
			u32 = byte1 & 0x7f;
		} else if ((byte1 & 0xe0) == 0xc0) {
			u8len = 2;
			u32 = byte1 & 0x1f;
		} else if ((byte1 & 0xf0) == 0xe0) {
			u8len = 3;
			u32 = byte1 & 0xf;
		} else if ((byte1 & 0xf8) == 0xf0) {
			u8len = 4;
			u32 = byte1 & 7;
		} else if ((byte1 & 0xfc) == 0xf8) {
			u8len = 5;
			u32 = byte1 & 3;
		} else if ((byte1 & 0xfe) == 0xfc) {
			u8len = 6;
			u32 = byte1 & 1;
		} else {
			Log.d("TCSCManager", "invalid UTF-8!");
			return 0;
		}
		for (int i = 1; i < u8len; i++) {
			final int b = src[srcoff + i] & 0xff;
			if ((b & 0xc0) != 0x80) {
				u8len = 0;
				break;
			}
			u32 <<= 6;
			u32 |= (b & 0x3f);
		}
		if (u8len > 0) {
			dst[dstoff] = u32;
		}

		return u8len;
	}

	/**
	 * Returns the UTF-8 length of a code point under the same scheme of up to six bytes; e.g.
	 * 0x4E2D is below 0x10000, so it takes 3.
	 */
	static int byteCount(int codePoint) {
		int bytecount = 1;
		if (codePoint >= 0x80) {
			if (codePoint < 0x800) {
				bytecount = 2;
			} else if (codePoint < 0x10000) {
				bytecount = 3;
			} else if (codePoint < 0x200000) {
				bytecount = 4;
			} else if (codePoint < 0x4000000) {
				bytecount = 5;
			} else if (codePoint < 0x11000000) {
				bytecount = 6;
			}
		}
		return bytecount;
	}
}
