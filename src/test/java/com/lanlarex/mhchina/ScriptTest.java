/*
 * Checks traditional-to-simplified conversion: tab titles under the simplified setting, following
 * the default locale under the system setting, and converting byte arrays and a UTF-8 stream. Each
 * test calls TestUtil.preferences so TCSCManager reads its setting again.
 */
package com.lanlarex.mhchina;

import static org.junit.Assert.assertEquals;

import com.actionbarsherlock.app.ActionBar;
import com.lanlarex.mhchina.ui.MainActivity;
import com.lanlarex.mhchina.util.tcsc.TC2SCInputStream;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
	@Test
	public void simplifiedSettingConvertsShownText() {
		TestUtil.preferences("lang", "zh-Hans");
		ActionBar ab = Robolectric.buildActivity(MainActivity.class).setup().get().getSupportActionBar();
		// Tabs 1 and 2 must come out in simplified script, as TCSCManager converts the shown text.
		assertEquals("参考", ab.getTabAt(1).getText());
		assertEquals("圣经", ab.getTabAt(2).getText());
		// Bytes that are not UTF-8 throughout, a cut-off last character or a stray byte, still convert.
		TCSCManager tcsc = TCSCManager.getInstance(RuntimeEnvironment.getApplication());
		// Each broken part gives a single U+FFFD, and the intact character next to it is still
		// converted.
		assertEquals("圣\uFFFD", tcsc.toPreferred(new byte[] { (byte) 0xe8, (byte) 0x81, (byte) 0x96, (byte) 0xe7, (byte) 0xb6 }));
		assertEquals("\uFFFD圣", tcsc.toPreferred(new byte[] { (byte) 0xa3, (byte) 0xe8, (byte) 0x81, (byte) 0x96 }));
	}

	@Test
	public void systemSettingFollowsTheDeviceRegion() {
		// The default locale is JVM-wide, so it is put back in finally, or later tests would run
		// under the last locale set here.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			TestUtil.preferences("lang", "_system");
			assertEquals("圣经", TCSCManager.getInstance(RuntimeEnvironment.getApplication()).toPreferred("聖經"));
			Locale.setDefault(Locale.TRADITIONAL_CHINESE);
			// Calling preferences again drops the singleton, so the manager built next reads the
			// new default locale.
			TestUtil.preferences("lang", "_system");
			assertEquals("聖經", TCSCManager.getInstance(RuntimeEnvironment.getApplication()).toPreferred("聖經"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Reads in chunks through read(byte[], int, int), or byte by byte, until -1. */
	private static String readConverted(byte[] utf8, boolean chunks) throws IOException {
		// The 5-byte buffer is smaller than some runs of characters, so chunked reads split
		// multi-byte characters across calls.
		TC2SCInputStream in = new TC2SCInputStream(new ByteArrayInputStream(utf8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[5];
		int n;
		while ((n = chunks ? in.read(buffer, 0, buffer.length) : in.read()) != -1) {
			if (chunks) {
				out.write(buffer, 0, n);
			} else {
				out.write(n);
			}
		}
		// The output is decoded as UTF-8, so a stream that splits a character wrongly shows up as
		// a mismatch.
		return out.toString("UTF-8");
	}

	@Test
	public void inputStreamConvertsEachCharacterAndStopsAtInvalidUTF8() throws IOException {
		// ASCII, two- and three-byte characters and a four-byte one (U+2005E, simplified U+2003E).
		assertEquals("Hi é 圣经 \uD840\uDC3E!", readConverted("Hi é 聖經 \uD840\uDC5E!".getBytes("UTF-8"), true));

		byte[] invalid = { (byte) 0xe8, (byte) 0x81, (byte) 0x96, (byte) 0xff, 'a' };
		// The stream ends at the invalid byte, so the ASCII 'a' after it never comes out.
		assertEquals("圣", readConverted(invalid, false));
		byte[] cut = { 'a', (byte) 0xe8, (byte) 0x81 };
		// A character cut off at end of input is dropped, and the earlier 'a' is kept.
		assertEquals("a", readConverted(cut, false));
	}
}
