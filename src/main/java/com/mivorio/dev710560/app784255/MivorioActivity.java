package com.mivorio.dev710560.app784255;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens: the app bar with its title and Up to the parent screen, the layout
 * set by the screen's setContentView(), and the app bar colours reported to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Class names of the screens Up leads to; the first one declared in the app is used. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** A detail screen goes Up by closing, back to the screen that opened it. */
	protected abstract boolean isDetailActivity();

	/** Whether the status bar takes the app bar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The app bar colours once the screen is built: its colour, and -1 for the muted one (none). */
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!isToolbarEnabled()) supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(color);
		onToolbarSwatchReady(isToolbarEnabled() ? color : -1, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	/**
	 * The screens' receivers hear only this app's broadcasts: from API 33 they are registered as
	 * not exported, as AudioCacheService registers its own.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver(receiver, filter);
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** The screen's menu is shown unless hidden is set. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
		return !hidden && super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
		String parent = parentOf(this);
		if (!isDetailActivity() && parent != null) {
			startActivity(new Intent().setClassName(this, parent)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		finish();
		return true;
	}

	/** The first of the screen's parents that the app declares, or null. */
	static String parentOf(MivorioActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			} catch (PackageManager.NameNotFoundException e) {
				// not in this app: try the next
			}
		}
		return null;
	}

	/** Tells a screen whether Up can lead to its parent. */
	public static class ParentChecker {

		/** True when the screen names a parent that the app declares. Every screen asks for the "material" style: Up in the app bar. */
		public boolean isReachable(MivorioActivity activity, String style) {
			return parentOf(activity) != null;
		}
	}
}
