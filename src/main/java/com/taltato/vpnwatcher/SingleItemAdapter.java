/*
 * Shows a plain list of text items, using the same first, middle, last or single row backgrounds
 * as the server list. Each Item pairs the shown text with a tag that the adapter never displays.
 */
package com.taltato.vpnwatcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SingleItemAdapter extends BaseAdapter {

	/**
	 * The caller's list is held by reference, not copied, so the rows follow whatever that list
	 * holds.
	 */
	private List<Item> items;
	private Context context;

	public SingleItemAdapter(Context context, List<Item> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.single_item, null);
		}

		// A single item gets the single background; otherwise the background depends on whether
		// the row is first, last or in between.
		if (items.size() == 1) {
			convertView.findViewById(R.id.item_root).setBackgroundResource(R.drawable.item_single);
		}
		else {
			if (position == 0) {
				convertView.findViewById(R.id.item_root).setBackgroundResource(R.drawable.item_first);
			}
			else if (position == items.size() - 1) {
				convertView.findViewById(R.id.item_root).setBackgroundResource(R.drawable.item_last);
			}
			else {
				convertView.findViewById(R.id.item_root).setBackgroundResource(R.drawable.item);
			}
		}

		((TextView) convertView.findViewById(R.id.item_title)).setText(items.get(position).text);

		return convertView;
	}

	public static class Item {
		public String text;
		/**
		 * The tag is only stored for callers to read back from getItem; it is never rendered.
		 */
		public String tag;

		public Item(String text, String tag) {
			this.text = text;
			this.tag = tag;
		}

	}
}
