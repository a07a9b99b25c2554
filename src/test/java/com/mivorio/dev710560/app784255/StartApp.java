/*
 * Launches the app the way the launcher does and prints the home screen's visible texts and
 * WebView URLs; with the entry system property it also taps that entry and prints the screen it
 * opens. bindAudioService runs before any screen is built, so their bind calls get the registered
 * binder. runStartedServices then drains the services the new screen started, idling the main
 * looper before taking each one so that posted work runs first.
 */
package com.mivorio.dev710560.app784255;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/**
 * Starts the app from its launcher under Robolectric and prints the home screen's texts:
 * mvn -B test -Dtest=StartApp; with -Dentry=TITLE it taps that entry and prints what opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {

	/** As Android does: a screen that binds AudioService gets this one's binder. */
	static AudioService bindAudioService() {
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Registers this instance's binder for the AudioService component, so screens that bind it
		// talk to the same service that runStartedServices later sends start commands to.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		return service;
	}

	/** Runs the services the app started, in turn, until none is left; an IntentService's work is done here at once. */
	static void runStartedServices(AudioService audioService) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Loops until the shadow has no started service left; a service run here may start others,
		// which a later pass picks up.
		for (Intent intent; (intent = idleAndNextService(app)) != null; ) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// onHandleIntent is protected, so it is invoked by reflection on a newly created
				// instance, which runs the work on the test thread at once.
				Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
			} else {
				// Any other service gets onCreate and a single start command with start id 1.
				Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
			}
		}
	}

	private static Intent idleAndNextService(Application app) {
		// Idling first runs messages posted by the previous step, which may start further
		// services, before the queue of started services is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void start() throws Exception {
		AudioService audioService = bindAudioService();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		print(home);
		String entry = System.getProperty("entry");
		// Without -Dentry the run ends after printing the home screen.
		if (entry == null || entry.isEmpty()) return;
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (entry.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
		}
		Intent opened = shadowOf(home).getNextStartedActivity();
		// null means the title matched no row, so nothing was started.
		if (opened == null) {
			System.out.println("No entry titled " + entry);
		} else if (opened.getComponent() != null) {
			Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
					.asSubclass(Activity.class), opened).setup().get();
			runStartedServices(audioService);
			print(screen);
		} else {
			System.out.println("Opens " + opened.getAction() + " " + opened.getDataString());
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getTitle());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// isShown skips text in views that are hidden themselves or through an ancestor.
		if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
		if (view instanceof WebView) System.out.println("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
