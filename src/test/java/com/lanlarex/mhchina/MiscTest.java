/*
 * Opens the screens reached from the last tab and from its rows, and checks what each one shows or
 * starts. The radio part taps station rows, feeds the started service intents into one
 * RadioService by hand, and idles the main looper so the service's reports reach the list before
 * the next tap; the tap's next intent shows whether the list thinks a stream is playing. The
 * notices, settings and about checks each build their activity alone.
 */
package com.lanlarex.mhchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlarex.mhchina.service.RadioService;
import com.lanlarex.mhchina.ui.AddressListActivity;
import com.lanlarex.mhchina.ui.BaseWebViewFragment;
import com.lanlarex.mhchina.ui.MainActivity;
import com.lanlarex.mhchina.ui.MiscAboutActivity;
import com.lanlarex.mhchina.ui.MiscUpdatesActivity;
import com.lanlarex.mhchina.ui.PreferenceActivity;
import com.lanlarex.mhchina.ui.StationListActivity;
import com.lanlarex.mhchina.ui.VideoPlayerActivity;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
	/**
	 * Started services are read from the application's shadow, because the list starts
	 * RadioService through the context and Robolectric records it there.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void myChurchListsTheAddresses() {
		TestUtil.preferences("lang", "zh-Hant");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Navigation item 3 is the misc tab; its list is reached through the fragment tagged
		// "Misc".
		main.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment misc = main.getSupportFragmentManager().findFragmentByTag("Misc");
		ListView items = (ListView) misc.getView().findViewById(R.id.list);
		shadowOf(items).performItemClick(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AddressListActivity.class.getName(), intent.getComponent().getClassName());

		AddressListActivity a = Robolectric.buildActivity(AddressListActivity.class, intent).setup().get();
		assertEquals("我的聖堂", a.getTitle().toString());
		ListView list = a.getListView();
		// Three churches are expected; only the first row's name and address are checked.
		assertEquals(3, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("聖母無原罪主教座堂", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("香港堅道十六號", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	/**
	 * Clicks a row and returns the service intent it started, or null if the tap started none.
	 */
	private Intent tap(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void webRadioPlaysAndStopsAudioAndOpensVideo() {
		TestUtil.preferences("lang", "zh-Hant");
		String vatican = "http://radio.vatican.example/chinese.mp3";
		String music = "http://radio.hymnal-portal.example/music.mp3";
		// The first stream gets a 60000 ms duration and no preparation delay; the second throws
		// IOException when set as data source, so it never plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(vatican), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(music), new IOException("unreachable"));

		ActivityController<StationListActivity> controller = Robolectric.buildActivity(StationListActivity.class).setup();
		StationListActivity a = controller.get();
		StationListActivity.StationListFragment f =
			(StationListActivity.StationListFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The adapter fills on another thread, so the wait idles the main looper until three
		// stations are listed.
		TestUtil.waitFor(() -> f.getListAdapter().getCount() == 3);
		ListView list = f.getListView();

		// A stream that cannot play reports stopped, so the next tap plays it again.
		Intent play = tap(list, 1);
		assertEquals("com.lanlarex.mhchina.action.URL", play.getAction());
		assertEquals(Uri.parse(music), play.getData());
		// The service is started once with start id 1; later intents go straight to onStartCommand
		// of the same instance with rising ids, so its state carries over.
		RadioService radio = Robolectric.buildService(RadioService.class, play).create().startCommand(0, 1).get();
		// Idling delivers the failure report, which PlatformShadows posts to the receiver's
		// handler on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// Because the failed stream reported stopped, the same row asks to play again, not to
		// stop.
		assertEquals("com.lanlarex.mhchina.action.URL", tap(list, 1).getAction());

		play = tap(list, 0);
		assertEquals(Uri.parse(vatican), play.getData());
		radio.onStartCommand(play, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the first stream plays, its row flips to STOP, and after the stop is handled it
		// flips back to URL.
		Intent stop = tap(list, 0);
		assertEquals("com.lanlarex.mhchina.action.STOP", stop.getAction());
		radio.onStartCommand(stop, 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.lanlarex.mhchina.action.URL", tap(list, 0).getAction());

		// Row 2 both sends STOP for any audio and starts VideoPlayerActivity with the stream
		// address as extra.
		assertEquals("com.lanlarex.mhchina.action.STOP", tap(list, 2).getAction());
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://video.hymnal-portal.example/mass.m3u8", video.getStringExtra(VideoPlayerActivity.EXTRA_URL));

		// A report that arrives after the list is gone is dropped.
		play = tap(list, 0);
		// The list activity is torn down before the service handles the play intent; the test
		// passes if the late report is dropped without an exception.
		controller.pause().stop().destroy();
		radio.onStartCommand(play, 0, 4);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noticesPageSendsItsLinksToTheBrowser() {
		MiscUpdatesActivity a = Robolectric.buildActivity(MiscUpdatesActivity.class).setup().get();
		WebView web = ((BaseWebViewFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content)).getWebView();
		// The activity loads the support page itself; any other link tapped in it is refused by
		// the web view client and handed to an ACTION_VIEW intent.
		assertEquals("http://www.hymnal-portal.example/support/index.html", shadowOf(web).getLastLoadedUrl());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.hymnal-portal.example/news.html"));
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.hymnal-portal.example/news.html"), browser.getData());
	}

	@Test
	public void settingsEditLanguageAndCalendarWithSummaries() {
		// Only the calendar setting is stored, so the language summary shows the follow-system
		// entry.
		TestUtil.preferences("institute", "sdb");
		PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		ListPreference lang = (ListPreference) a.findPreference("lang");
		ListPreference institute = (ListPreference) a.findPreference("institute");
		assertEquals("跟隨系統", lang.getSummary().toString());
		assertEquals("慈幼會日曆", institute.getSummary().toString());

		// Setting the value must also refresh the summary and switch TCSCManager to simplified
		// output, without a new call to TestUtil.preferences.
		lang.setValue("zh-Hans");
		assertEquals("簡體", lang.getSummary().toString());
		assertEquals("圣经", TCSCManager.getInstance(a).toPreferred("聖經"));
	}

	@Test
	public void aboutShowsTheAboutPage() {
		TestUtil.preferences("lang", "zh-Hant");
		MiscAboutActivity a = Robolectric.buildActivity(MiscAboutActivity.class).setup().get();
		// The about page is loaded into the activity's content fragment and must contain the app's
		// name.
		ReferenceTest.waitForPage(a.getSupportFragmentManager().findFragmentById(android.R.id.content), "天主教中文祈禱程式");
		assertEquals("我的《我靈讚頌主》", a.getTitle().toString());
	}
}
