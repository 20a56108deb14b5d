/*
 * Settings screen built from R.xml.preferences and stored in the SharedPreferences file named
 * "preferences", the same file ReadingFragment opens. The summaries of the "lang" and "institute"
 * lists show the label of the chosen entry. They are refreshed on every resume, and on each change
 * while the change listener is registered. The listener is registered only between onResume and
 * onPause. Up finishes the activity.
 */
package com.lanlarex.mhchina.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

public class PreferenceActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(TCSCManager.getInstance(this).toPreferred("我的設定"));
		// This must be set before addPreferencesFromResource so the preferences bind to the
		// "preferences" file; ReadingFragment reads the same file by name, so the two names must
		// match.
		this.getPreferenceManager().setSharedPreferencesName("preferences");
		addPreferencesFromResource(R.xml.preferences);

		ActionBar ab = this.getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		// A color hint of 0 is transparent, so the list does not paint a solid fill behind rows
		// while scrolling.
		this.getListView().setCacheColorHint(0);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// Changes made while paused go unheard because the listener is unregistered, so both
		// summaries are recomputed here first.
		updateLangPrefSummary();
		updateInstitutePrefSummary();
		this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected final void onPause() {
		// Unregistering mirrors the registration in onResume, so no callbacks arrive while the
		// screen is not in front.
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keys other than these two are ignored.
		if (key.equals("lang")) {
			updateLangPrefSummary();
		}
		else if (key.equals("institute")) {
			updateInstitutePrefSummary();
		}
	}

	private void updateLangPrefSummary() {
		ListPreference p = (ListPreference)findPreference("lang");
		String value = this.getPreferenceManager()
			.getSharedPreferences()
			.getString("lang", "_system");
		// If the stored value is missing from the list's values, this gives -1 and the old summary
		// stays. Otherwise the summary becomes the entry label at that index, for example the
		// label paired with "_system" when nothing has been saved.
		int index = p.findIndexOfValue(value);
		if (index >= 0) {
			String summary = (String)p.getEntries()[index];
			p.setSummary(summary);
		}
	}

	private void updateInstitutePrefSummary() {
		ListPreference p = (ListPreference)findPreference("institute");
		String value = this.getPreferenceManager()
			.getSharedPreferences()
			.getString("institute", "wcc");
		int index = p.findIndexOfValue(value);
		if (index >= 0) {
			String summary = (String)p.getEntries()[index];
			p.setSummary(summary);
		}
	}
}
