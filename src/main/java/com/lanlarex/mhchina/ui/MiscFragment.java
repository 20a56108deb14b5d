/*
 * Shows a fixed list of five miscellaneous entries and reports which one the user taps. The list
 * layout is inflated in onCreateView and bound to an IconAdapter in onActivityCreated. Each row's
 * label passes through TCSCManager.toPreferred before display. A tap looks up the row's Item enum
 * through the adapter and hands it to the hosting activity. That activity must implement
 * OpenHandler.
 */
package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

public class MiscFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "Misc";

	public enum Item {
		ADDRESS,
		RADIO,
		UPDATES,
		SETTINGS,
		ABOUT
	}

	/**
	 * The host activity has to implement this, because onItemClick casts getActivity() to it; any
	 * other host fails with a ClassCastException on the first tap.
	 */
	public interface OpenHandler {
		public void openMiscItem(Item item);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.misc_fragment, container, false);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() returns the layout from onCreateView, which has already run by
		// onActivityCreated, so the ListView is found here.
		ListView v = (ListView)this.getView().findViewById(R.id.list);
		v.setAdapter(new IconAdapter(this.getActivity()));
		v.setOnItemClickListener(this);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		OpenHandler a = (OpenHandler)this.getActivity();
		// getItemAtPosition returns IconAdapter.getItem, so the value passed on is the Item enum
		// at the tapped position.
		a.openMiscItem((Item)parent.getItemAtPosition(pos));
	}

	public static final class IconAdapter extends BaseAdapter {
		/**
		 * Parallel to ICON_ITEM by index: the label at i is shown on the row whose tap opens
		 * ICON_ITEM[i]. getCount uses ICON_ITEM's length and getView indexes this array, so both
		 * must keep the same length and order.
		 */
		private final static String[] ICON_TEXT = {
			"我的聖堂",
			"網上電台",
			"敬請留意",
			"我的設定",
			"我的《我靈讚頌主》"
		};
		private final static Item[] ICON_ITEM = {
			Item.ADDRESS,
			Item.RADIO,
			Item.UPDATES,
			Item.SETTINGS,
			Item.ABOUT
		};

		private final TCSCManager tcsc;
		private final Context mContext;

		public IconAdapter(Context context) {
			mContext = context;
			tcsc = TCSCManager.getInstance(context);
		}

		@Override
		public int getCount() {
			return ICON_ITEM.length;
		}

		@Override
		public Object getItem(int position) {
			return ICON_ITEM[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their inflated view, and only the label text is rebound below.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.misc_list_item, parent, false);
			}

			TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
			tv.setText(tcsc.toPreferred(ICON_TEXT[position]));
			return convertView;
		}
	}
}
