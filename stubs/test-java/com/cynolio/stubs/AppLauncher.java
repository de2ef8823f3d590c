// Stand-in for the phone's launcher: starts the app as a launcher does, under Robolectric (the Android
// host here). The code-database server stand-in runs on 127.0.0.1 (port of Globals.SERVER), StartActivity is
// launched, the screen it forwards to is opened, and what that screen shows (its texts, its lists, any popup)
// is printed. Run it with the README's start command.
package com.cynolio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cynolio.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		CodeServer.start(java.net.URI.create(com.cynolio.model.Globals.SERVER).getPort());
		try {
			android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID, "launcher-device");
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity start = Robolectric.buildActivity(StartActivity.class, main).setup().get();
			// Under Robolectric, startActivity only records the intent and does not open the
			// screen as a phone does, so the screen is built here by hand.
			Intent next = shadowOf(start).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity shown = Robolectric.buildActivity(screen, next).setup().get();
			// Idling runs the main-thread tasks that are due, which a phone's looper does on its
			// own; the sleeps, about 5 s in all, let background threads answer.
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			System.out.println("== " + screen.getSimpleName());
			print(shown.getWindow().getDecorView(), "  ");
			Dialog popup = ShadowDialog.getLatestDialog();
			if (popup != null && popup.isShowing()) {
				System.out.println("== popup");
				print(popup.getWindow().getDecorView(), "  ");
			}
			for (CodeServer.Request r : CodeServer.requests()) {
				System.out.println("server got " + r);
			}
		} finally {
			CodeServer.stop();
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				System.out.println(indent + "- " + list.getAdapter().getItem(i));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
