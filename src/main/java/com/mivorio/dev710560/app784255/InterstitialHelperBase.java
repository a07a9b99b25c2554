/*
 * Base for interstitial ad helpers: show stores an action and runs it before showing, right after,
 * when hidden or when destroyed, as the subclass's getState says. Each run is followed by
 * AdHelper.refresh. A shared static receiver listens for audio service state changes, and when
 * playback pauses while awaitingCurrentItem is set, stores the item from that broadcast in
 * currentItem. registerReceiver and unregisterReceiver share one receiver, so they should be
 * called in pairs with the same context.
 */
package com.mivorio.dev710560.app784255;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {

	/**
	 * Null means not registered, so repeated registerReceiver calls register only once.
	 */
	private static AudioServiceReceiver receiver;
	static Context appContext;
	static boolean pendingResume;
	private Runnable pendingAction;
	static boolean awaitingCurrentItem;
	static AudioItem currentItem;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
					// Enum.valueOf throws on a missing or unknown state name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						case Paused:
							// Only the first pause broadcast after the flag is set captures the
							// item.
							if (awaitingCurrentItem) {
								currentItem = intent.getParcelableExtra("com.mivorio.dev710560.app784255.extra.CURRENT_ITEM");
								awaitingCurrentItem = false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	static void registerReceiver(Context context) {
		if (receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			// From API 33 only this app's broadcasts reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver,filter);
			}
		}
	}

	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			receiver = null;
		}
	}
	
	boolean enabled = true;
	
	protected abstract boolean isAvailable();
	protected abstract void load();
	protected abstract boolean canShowFor(Activity a);
	protected abstract boolean canShow(Activity a);
	protected abstract PendingActionMode getState();
	
	protected void onClosed() {
		
	}

	protected final void onHidden() {
		if (getState() == PendingActionMode.ON_HIDDEN || getState() == PendingActionMode.ON_HIDDEN_OR_DESTROYED)
			runPendingAction();
		AdHelper.refresh();
	}
	
	protected final void onDestroyed() {
		if (getState() == PendingActionMode.ON_HIDDEN_OR_DESTROYED)
			runPendingAction();
		AdHelper.refresh();
	}
	
	/**
	 * Cleared after running, so the action runs once even when both onHidden and onDestroyed fire.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Returns whether an ad was shown; a previous action that never ran is dropped. If canShowFor
	 * returns false, the action runs at once whatever the mode, and in BEFORE_SHOW mode it has
	 * already run, so the second call only refreshes.
	 */
	public final boolean show(Activity a, Runnable onAdAction) {
		pendingAction = onAdAction;
		if (getState() == PendingActionMode.BEFORE_SHOW) {
			runPendingAction();
			AdHelper.refresh();
		}
		boolean shown = canShowFor(a);
		// run the action right away if nothing was shown or it is meant to run after showing
		if (!shown || getState() == PendingActionMode.AFTER_SHOW) {
			runPendingAction();
			AdHelper.refresh();
		}
		return shown;
	}
}
