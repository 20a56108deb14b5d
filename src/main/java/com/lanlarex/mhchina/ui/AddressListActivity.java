/*
 * Builds the church list once in onCreate by walking the addresses XML resource event by event. It
 * turns each church element's name and address attributes into a two-entry map, both passed
 * through TCSCManager.toPreferred. A SimpleAdapter then shows the maps in the day list row layout.
 */
package com.lanlarex.mhchina.ui;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the churches of res/xml/addresses.xml, each with its name and address.
 */
public class AddressListActivity extends SherlockListActivity {
	@Override
	protected final void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		TCSCManager tcsc = TCSCManager.getInstance(this);
		List<Map<String, String>> churches = new ArrayList<Map<String, String>>();
		XmlResourceParser xml = getResources().getXml(R.xml.addresses);
		try {
			for (int eventType = xml.next();
					eventType != XmlResourceParser.END_DOCUMENT;
					eventType = xml.next()) {
				if (eventType == XmlResourceParser.START_TAG && xml.getName().equals("church")) {
					Map<String, String> church = new HashMap<String, String>(2);
					church.put("name", tcsc.toPreferred(xml.getAttributeValue(null, "name")));
					church.put("address", tcsc.toPreferred(xml.getAttributeValue(null, "address")));
					churches.add(church);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xml.close();
		}

		// The map keys pair with the text ids by position: name goes to text1, address to text2.
		setListAdapter(new SimpleAdapter(this, churches, R.layout.day_list_item,
				new String[] { "name", "address" },
				new int[] { android.R.id.text1, android.R.id.text2 }));

		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);
		setTitle(tcsc.toPreferred("我的聖堂"));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up simply finishes, returning to whatever activity started this one.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
