/*
 * Checks the splash timer: nothing starts at 1900 ms, MainActivity starts by 2100 ms and the
 * splash finishes, and the main screen shows four tabs with traditional titles. A second splash,
 * paused before its timer, starts nothing while paused and starts MainActivity once after it
 * resumes.
 */
package com.lanlarex.mhchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.app.ActionBar;
import com.lanlarex.mhchina.ui.MainActivity;
import com.lanlarex.mhchina.ui.Splash;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensMainActivityWithFourTabsAfterTwoSeconds() {
		TestUtil.preferences("lang", "zh-Hant");
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// 1900 ms is just short of the 2 s timer, so peek must still see no started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity());

		// Another 200 ms makes 2100 ms in all, past the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		ActionBar ab = Robolectric.buildActivity(MainActivity.class, next).setup().get().getSupportActionBar();
		assertEquals(4, ab.getTabCount());
		String[] titles = { "每日", "參考", "聖經", "其他" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ab.getTabAt(i).getText());
		}

		// A splash left before its 2 s opens nothing; resumed again, it opens the main activity once.
		ActivityController<Splash> again = Robolectric.buildActivity(Splash.class).setup().pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(null, shadowOf(again.get()).peekNextStartedActivity());
		again.resume();
		// 4100 ms after resuming covers the timer with room to spare and would show a second start
		// if one were queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		assertEquals(MainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
		// After the one start is taken, peek must find no further activity start.
		assertEquals(null, shadowOf(again.get()).peekNextStartedActivity());
	}
}
