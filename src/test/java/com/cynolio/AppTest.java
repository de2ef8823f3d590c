/*
 * Gives every test a fixed ANDROID_ID, an empty transmission list and a fresh CodeServer on the
 * port in Globals.SERVER, stopped again after the test. The static helpers run on the test thread:
 * waitFor and idle drain the main looper, launch and follow create screens, and popup, texts and
 * popupText read what is shown.
 */
package com.cynolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynolio.stubs.CodeServer;
import com.cynolio.stubs.ShadowConsumerIrManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: the code-database server stand-in on 127.0.0.1 (at Globals.SERVER), a device id, and ways to
 * wait for the app's threads and read what a screen or popup shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() throws Exception {
		android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "test-device");
		// Clearing here makes transmission counts start at zero in every test.
		ShadowConsumerIrManager.transmissions().clear();
		CodeServer.start(java.net.URI.create(com.cynolio.model.Globals.SERVER).getPort());
	}

	@After
	public void stopServer() {
		CodeServer.stop();
	}

	/** Runs the main looper until the condition holds (the app's threads post back to it), at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of idle, check and a 50 ms sleep give the 10 s limit. The sleep lets
		// background threads run between rounds.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in time");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume to visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the activity that the given one started last, as Android would. */
	public static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so a second call opens the
		// activity started after that one, and it fails when nothing was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return launch(screen, next);
	}

	/** The popup on top, or null. */
	public static Dialog popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog counts as no popup, so callers get null rather than a stale
		// dialog.
		return d != null && d.isShowing() ? d : null;
	}

	/** All visible texts under a view, one line each. */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		// Views that are not visible add nothing, and neither do their children.
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView) {
				b.append(((TextView) v).getText()).append('\n');
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					b.append(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return b.toString();
	}

	public static String popupText() {
		Dialog d = popup();
		// Reads the whole window, so the message and button texts are all included; with no popup
		// the result is empty.
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}
}
