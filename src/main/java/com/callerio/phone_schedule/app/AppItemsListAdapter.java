/*
 * Shows AppItems as rows, each with a label, an optional icon and a radio button, and marks at
 * most one row as checked. The owner sets or clears that row with setChecked. getView reads
 * mCheckedPosition each time it binds a row, so recycled rows always show the current choice.
 */
package com.callerio.phone_schedule.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.callerio.phone_schedule.R;

import java.util.List;

public class AppItemsListAdapter extends ArrayAdapter<AppItem> {
	/**
	 * Value of mCheckedPosition when no row is checked.
	 */
	public static final int UNCHECK = -1;

	private LayoutInflater mInflater;
	private int resID;
	private int textLabelID;
	private int iconID;
	private int radioID;

	private int mCheckedPosition = UNCHECK;

	public AppItemsListAdapter(final Context context, final List<AppItem> items) {
		this(context, R.layout.item_app, items);
	}

	private AppItemsListAdapter(final Context context, final int resource, final List<AppItem> items) {
		// The row layout must contain views with the ids text1, icon and radioButton, because
		// getView looks all three up.
		this(context, resource, R.id.text1, R.id.icon, items);
	}

	private AppItemsListAdapter(final Context context, final int resource, final int textViewResourceId, final int drawableResourceID, final List<AppItem> objects) {
		super(context, resource, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		resID = resource;
		textLabelID = textViewResourceId;
		iconID = drawableResourceID;
		radioID = R.id.radioButton;
	}

	/**
	 * UNCHECK is accepted however many items there are. Any other position must lie in [0,
	 * getCount()), or IndexOutOfBoundsException is thrown.
	 */
	public void setChecked(int position){
		if(position==UNCHECK){
			mCheckedPosition = UNCHECK;
			return;
		}
		if(position<0 || position>=getCount()){
			throw new IndexOutOfBoundsException();
		}
		mCheckedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view;
		TextView text;
		ImageView icon;
		RadioButton radio;
		if (convertView == null) {
			view = mInflater.inflate(resID, null);
		} else {
			view = convertView;
		}

		text = ((TextView) view.findViewById(textLabelID));
		radio = ((RadioButton) view.findViewById(radioID));

		// Both branches are needed because views are reused: without the false branch, a recycled
		// row would keep a stale check mark.
		if(position == mCheckedPosition){
			radio.setChecked(true);
		} else {
			radio.setChecked(false);
		}

		icon = ((ImageView) view.findViewById(iconID));
		AppItem item = getItem(position);
		text.setText(item.label);
		Drawable drawable = item.icon;
		// Unavailable apps have no icon, so the view is hidden. Visibility is set on both paths
		// because a recycled row may have been hidden before.
		if (drawable == null) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(item.icon);
		}

		return view;
	}
}
