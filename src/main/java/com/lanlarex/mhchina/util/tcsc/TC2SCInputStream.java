/*
 * Wraps a UTF-8 byte stream and re-encodes it as UTF-8 after mapping each code point through the
 * TC2SC FROM/TO tables. nextchar decodes one code point, nextcharConverted maps it, and
 * nextConvertedUTF8 encodes it into charbuf. read then hands out charbuf bytes by index and
 * refills once charlen bytes are used up, so every read shares that buffer state.
 */
package com.lanlarex.mhchina.util.tcsc;

import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class TC2SCInputStream extends FilterInputStream {

	private static final String TAG = "TC2SCIs";
	private byte[] charbuf = new byte[6];
	private int charlen = 0;
	private int index = 0;

	public TC2SCInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		if (index >= charlen) {
			nextConvertedUTF8();
			// charlen stays 0 when nextchar reports end of input or undecodable bytes, and that
			// ends the stream.
			if (charlen == 0) {
				return -1;
			}
			index = 0;
		}
		return charbuf[index++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int l = 0;
		while (l < len) {
			int c = read();
			if (c == -1) {
				// Returns -1 only if nothing was copied; otherwise it returns the count copied
				// before the end.
				if (l == 0) l = -1;
				break;
			}
			b[off + l++] = (byte) c;
		}
		return l;
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	private void nextConvertedUTF8()
			throws IOException {
		int c = nextcharConverted();
		charlen = 0;
		if (c == 0) return;
		if (c < 128) {
			charlen = 1;
			charbuf[0] = (byte) c;
		} else {
			int h;
			if (c < 2048) {
				charlen = 2;
				h = 0xc0;
			} else if (c < 65536) {
				charlen = 3;
				h = 0xe0;
			} else if (c < 2097152) {
				charlen = 4;
				h = 0xf0;
			} else if (c < 67108864) {
				charlen = 5;
				h = 0xf8;
			} else {
				charlen = 6;
				h = 0xfc;
			}

			// Fills the continuation bytes from the end, six bits each; e.g. 0x4E2D gives 0xE4
			// 0xB8 0xAD.
			for (int i = charlen - 1; i > 0; i--) {
				charbuf[i] = (byte) ((c & 0x3f | 0x80));
				c >>= 6;
			}
			charbuf[0] = (byte) (c | h);
		}
	}

	private int nextcharConverted() throws IOException {
		int c = nextchar();
		// The binary search needs FROM sorted ascending, with TO parallel to it.
		int idx = Arrays.binarySearch(TC2SC.FROM, c);
		if (idx >= 0) c = TC2SC.TO[idx];
		return c;
	}

	private int nextchar() throws IOException {
		byte u8[] = new byte[6];
		u8[0] = (byte) in.read();
		if (u8[0] == -1) return 0;

		int u32;
		int u8len;
		if ((u8[0] & 0xff) < 128) {
			u8len = 1;
			u32 = u8[0] & 0x7f;
		} else if ((u8[0] & 0xe0) == 0xc0) {
			u8len = 2;
			u32 = u8[0] & 0x1f;
		} else if ((u8[0] & 0xf0) == 0xe0) {
			u8len = 3;
			u32 = u8[0] & 0x0f;
		} else if ((u8[0] & 0xf8) == 0xf0) {
			u8len = 4;
			u32 = u8[0] & 0x07;
		} else if ((u8[0] & 0xfc) == 0xf8) {
			u8len = 5;
			u32 = u8[0] & 0x03;
		} else if ((u8[0] & 0xfe) == 0xfc) {
			u8len = 6;
			u32 = u8[0] & 0x01;
		} else {
			Log.d(TAG, "invalid UTF-8!");
			return 0;
		}

		int reads = 1;
		// in.read may return fewer bytes than asked for, so the loop keeps reading until the whole
		// sequence is in.
		while (reads < u8len) {
			int r = in.read(u8, reads, u8len - reads);
			if (r == -1) return 0;
			reads += r;
		}

		for (int i = 1; i < u8len; i++) {
			if ((u8[i] & 0xc0) != 0x80) {
				return 0;
			}
			u32 <<= 6;
			u32 |= (u8[i] & 0x3f);
		}

		return u32;
	}
}
