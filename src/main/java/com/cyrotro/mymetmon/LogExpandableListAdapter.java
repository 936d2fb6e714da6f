/*
 * Adapter for expandable list items keyed by Integer, whose title and content views are both
 * returned as null.
 */
package com.cyrotro.mymetmon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;

public class LogExpandableListAdapter extends ExpandableListItemAdapter<Integer> {

	protected LogExpandableListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getTitleView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
