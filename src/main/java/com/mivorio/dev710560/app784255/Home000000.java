/*
 * Builds the home list in setContentView, which the base class's onCreate calls, and keeps the
 * entries array so that onItemClick can map a tapped row back to its entry. Titles are filled in
 * the same order as entries, so a row's position indexes both arrays. A tap either hands off to
 * Market243179 or starts an activity of this package.
 */
package com.mivorio.dev710560.app784255;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, which starts the app: lists the entries of R.array.Home000000_entries by their
 * titles (the string NAME_activity_title) and opens the one tapped.
 */
public class Home000000 extends MivorioActivity implements AdapterView.OnItemClickListener {

	private String[] entries;

	@Override
	protected void setContentView() {
		entries = getResources().getStringArray(R.array.Home000000_entries);
		String[] titles = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			// Each entry needs a string resource named after it; for example, the entry Foo looks
			// up Foo_activity_title.
			titles[i] = getString(getResources().getIdentifier(entries[i] + "_activity_title", "string", getPackageName()));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if ("Market243179".equals(entries[position])) {
			new Market243179().runIntent(this);
		} else {
			// The entry is taken as a class name in this package, so Foo opens PACKAGE.Foo, which
			// must be a declared activity.
			startActivity(new Intent().setClassName(this, getPackageName() + "." + entries[position]));
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// With no parents, parentOf finds none, and the Up arrow stays hidden because
		// isParentReachable is false.
		return new String[0];
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
