/*
 * Lists every calculator from CalcType.all() as a text row with a leading icon and opens the
 * tapped one through the hosting ToolsActivity.
 */
package com.garsavio.tools;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import model.Indexed;
import widgets.UiHelper;

public final class FilterListFragment extends ListFragment {

	/**
	 * The empty argument bundle makes getArguments() non-null in onViewCreated, and with no "calc"
	 * entry the list starts at position 0.
	 */
	static FilterListFragment newInstance() {
		FilterListFragment fragment = new FilterListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Expects a ToolsActivity host and CalcType items, since both casts fail with a
	 * ClassCastException otherwise.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((ToolsActivity) getActivity()).showCalc((CalcType) l.getAdapter().getItem(position));
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(new CalcItemAdapter(getActivity(), CalcType.all()));
		setSelection(getArguments().getInt("calc", 0));
		UiHelper.hideKeyboard(getActivity());
	}

	private static final class CalcItemAdapter extends BaseAdapter {
		private final Indexed[] items;
		private final int iconPadding;

		private CalcItemAdapter(Context cx, Indexed[] items) {
			this.items = items;
			// 4 dp gap between icon and text, converted to pixels for the screen density.
			iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, cx.getResources().getDisplayMetrics());
		}

		@Override
		public Indexed getItem(int pos) {
			return items[pos];
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			TextView tv = (TextView) v;
			// Reuses a recycled row when one is passed in, otherwise inflates the platform
			// dropdown row layout.
			if (v == null) {
				tv = (TextView) LayoutInflater
						.from(parent.getContext())
						.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}

			tv.setText(items[pos].toString());
			// getCode() is used as the drawable resource id of the left icon.
			tv.setCompoundDrawablesWithIntrinsicBounds(items[pos].getCode(), 0,0,0);
            tv.setCompoundDrawablePadding(iconPadding);
			return tv;
		}
	}
}
