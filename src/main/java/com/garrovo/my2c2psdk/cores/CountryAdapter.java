/*
 * Feeds CountryActivity's country list into an adapter view, one row per Country showing its name
 * and flag. Rows are recycled, so each getView call clears the highlight before deciding it again.
 * While drawing, the adapter writes the index of the row whose code matches the activity's
 * selectedCountryCode into activity.pos, which CountrySelectionRunnable later uses to move the
 * selection to that row.
 */
package com.garrovo.my2c2psdk.cores;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.common.CommonUtils;
import com.garrovo.my2c2psdk.common.Country;

import java.util.ArrayList;

public final class CountryAdapter extends BaseAdapter {
	private Context context;
	private CountryActivity activity;
	private ArrayList<Country> countries;

	private LayoutInflater inflater;

	public CountryAdapter(CountryActivity activity, Context context, ArrayList countries) {
		super();
		this.activity = activity;
		this.countries = countries;
		this.context = context;
	}

	@Override
	public final int getCount() {
		// A null list yields zero rows instead of failing.
		return this.countries != null ? this.countries.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflater is only fetched when no recycled row is offered, and a new row is
			// inflated without a parent.
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = this.inflater.inflate(R.layout.row_my2c2p_country, null);
		}
		LinearLayout rowRoot = convertView.findViewById(R.id.ll_row);

		// Reset first, because a recycled row may still carry the grey highlight of the previously
		// selected country.
		rowRoot.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

		TextView nameText = convertView.findViewById(R.id.tv_country);
		Country country = this.countries.get(index);
		nameText.setText(country.getName());

		Drawable drawable = CommonUtils.getDrawable(activity, country.getCode());

		if (drawable != null) {
			ImageView flagImage = convertView.findViewById(R.id.iv_flag);
			flagImage.setImageDrawable(drawable);
		}

		// activity.pos is only updated when the selected row is actually drawn, so it keeps its
		// old value until that happens.
		if (this.activity.selectedCountryCode.equals(country.getCode())) {
			this.activity.pos = index;
			rowRoot.setBackgroundColor(activity.getResources().getColor(R.color.my2c2psdk_grey));
		}

		return convertView;
	}
}
