/*
 * Covers the settings screen and the backup and restore screen. It checks each row's target, the
 * HTC-only learn row, toggles that persist in SharedPreferences, and round trips of the remote
 * folder through the server's /backup endpoint. saveRemote() writes a minimal remote and marks it
 * last used, so RemoteActivity can open. backupScreen() adds a Google account first, because
 * requests are asserted to carry a token built from its name. press() taps a button and waits for
 * the message as either a toast or popup text, and tests that replace the server stop CodeServer
 * and listen on Globals.SERVER's port themselves.
 */
package com.cynolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.Globals;
import com.cynolio.model.RemoteObj;
import com.cynolio.stubs.CodeServer;
import com.cynolio2.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/**
	 * Backup requests are asserted to carry "token-" plus this name.
	 */
	private static final String ACCOUNT = "user@example.com";

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
	}

	private File folder() {
		// The app's private folder of remote JSON files, whose listing the restore tests compare.
		return RuntimeEnvironment.getApplication().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
	}

	/** A saved remote, opened as the app opens it, then its settings button. */
	private Settings openSettings() throws Exception {
		saveRemote();
		RemoteActivity r = launch(RemoteActivity.class, new Intent());
		r.findViewById(R.id.settings).performClick();
		return (Settings) follow(r);
	}

	private void saveRemote() {
		RemoteObj remote = new RemoteObj();
		remote.setId("1001");
		remote.setName("Living room");
		ApplicationContext.writeRemoteOnSdcard(remote);
		// FAIRY_NO_REMOTES is set to 1 to match the single file written.
		prefs().edit().putString(Globals.FAIRY_PREFF_LASTUSED, "1001").putInt(Globals.FAIRY_NO_REMOTES, 1).commit();
	}

	private String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Implicit intents such as the one from contact_us have no component, so their action is
		// compared instead.
		return i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		Settings s = openSettings();
		s.findViewById(R.id.list_remotes).performClick();
		assertEquals(ListRemotes.class.getName(), next(s));
		s.findViewById(R.id.add_remote).performClick();
		assertEquals(ChooseDevice.class.getName(), next(s));
		s.findViewById(R.id.automated_tasks).performClick();
		assertEquals(ListTasks.class.getName(), next(s));
		s.findViewById(R.id.backup_restore).performClick();
		assertEquals(BackupRestore.class.getName(), next(s));
		s.findViewById(R.id.contact_us).performClick();
		assertEquals(Intent.ACTION_VIEW, next(s));
		s.findViewById(R.id.share).performClick();
		Intent share = shadowOf(s).getNextStartedActivity();
		// Without HTC, the share text still begins with share_htc, and the learn row is hidden.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(s.getString(R.string.share_htc)));
		assertEquals(View.GONE, s.findViewById(R.id.learn_remote).getVisibility());

		s.findViewById(R.id.help).performClick();
		Activity help = follow(s);
		assertTrue(texts(help.getWindow().getDecorView()).contains(s.getString(R.string.help_text)));

		s.findViewById(R.id.add_smart_remote).performClick();
		idle();
		assertTrue(popupText().contains(s.getString(R.string.enter_new_remote_name)));
	}

	@Test
	public void learnRowOnHtcAndSmartRemoteRefusedWithoutRemotes() throws Exception {
		// On HTC the learn row shows and the air gestures row is hidden; no remote is saved here,
		// so the smart remote row refuses with settings_noRemotes.
		ShadowBuild.setManufacturer("HTC");
		Settings s = launch(Settings.class, new Intent());
		assertEquals(View.GONE, s.findViewById(R.id.use_air_gestures).getVisibility());
		s.findViewById(R.id.learn_remote).performClick();
		assertEquals(com.cynolio.record.AddRemoteToLearn.class.getName(), next(s));
		s.findViewById(R.id.add_smart_remote).performClick();
		idle();
		assertTrue(popupText().contains(s.getString(R.string.settings_noRemotes)));
	}

	private int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void togglesFlipShowAndPersist() throws Exception {
		// The floating remote's settings button opens the app forwarded to Settings.
		saveRemote();
		Activity start = launch(StartActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("forward_to_settings", true));
		// With forward_to_settings, StartActivity reaches Settings through one more activity,
		// hence the two follows.
		Settings s = (Settings) follow(follow(start));
		// The defaults are floating remote off, mute on calls on and air gestures on.
		assertEquals(R.drawable.check_off, icon(s, R.id.floatingRemoteCheck));
		assertEquals(R.drawable.check_on, icon(s, R.id.muteCallsCheck));
		assertEquals(R.drawable.check_on, icon(s, R.id.airGesturesCheck));
		// Services started at launch are cleared, so getNextStartedService returns only the one
		// the tap starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		// The first tap turns the floating remote on and starts it; the next one stops it.
		s.findViewById(R.id.floating_remote).performClick();
		assertEquals("true", prefs().getString("floating_remote", ""));
		assertEquals(R.drawable.check_on, icon(s, R.id.floatingRemoteCheck));
		assertEquals(com.cynolio.chatheads.ChatHeadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		s.findViewById(R.id.mute_when_calling).performClick();
		// Both taps turn their option off; turning air gestures off also shows a tip.
		s.findViewById(R.id.use_air_gestures).performClick();
		idle();
		assertTrue(popupText().contains(s.getString(R.string.tips_disabling_air_gestures)));

		// A fresh Settings reads the flipped values back from preferences.
		Settings again = launch(Settings.class, new Intent());
		assertEquals(R.drawable.check_on, icon(again, R.id.floatingRemoteCheck));
		assertEquals(R.drawable.check_off, icon(again, R.id.muteCallsCheck));
		assertEquals(R.drawable.check_off, icon(again, R.id.airGesturesCheck));
		again.findViewById(R.id.floating_remote).performClick();
		assertEquals("false", prefs().getString("floating_remote", ""));
		assertEquals(com.cynolio.chatheads.ChatHeadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	private BackupRestore backupScreen() throws Exception {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		return launch(BackupRestore.class, new Intent());
	}

	private void press(BackupRestore b, int button, int message) throws Exception {
		b.findViewById(button).performClick();
		String text = b.getString(message);
		// The message may arrive as either a toast or a popup, so both are polled.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()) || popupText().contains(text));
	}

	@Test
	public void backupThenRestoreReplacesFolder() throws Exception {
		Settings s = openSettings();
		// A second file besides 1001.json, so the backup must send every file in the folder.
		HttpConnectionUtils.writeFile("macros.json", "[]\n");
		shadowOf(AccountManager.get(s)).addAccount(new Account(ACCOUNT, "com.google"));
		s.findViewById(R.id.backup_restore).performClick();
		BackupRestore b = (BackupRestore) follow(s);
		press(b, R.id.backup, R.string.backup_succesful);
		CodeServer.Request sent = CodeServer.requests("/backup").get(0);
		assertEquals("token-" + ACCOUNT, sent.params.get("token"));
		// remotes is one JSON object that maps each file name to its contents, two entries here.
		JSONObject remotes = new JSONObject(sent.params.get("remotes"));
		assertEquals(2, remotes.length());
		assertEquals("[]\n", remotes.getString("macros.json"));
		assertEquals(HttpConnectionUtils.readFile("1001.json"), remotes.getString("1001.json"));

		// Before the restore, macros.json is removed and extra.json is added; the restore must
		// bring back exactly the backed-up set, so extra.json disappears.
		new File(folder(), "macros.json").delete();
		HttpConnectionUtils.writeFile("extra.json", "{}\n");
		press(b, R.id.restore, R.string.restore_succesful);
		String[] names = folder().list();
		Arrays.sort(names);
		assertEquals("[1001.json, macros.json]", Arrays.toString(names));
		assertEquals("[]\n", HttpConnectionUtils.readFile("macros.json"));
	}

	private void storeBackup(String remotes) throws Exception {
		// Posts straight to Globals.BACKUP under the same token, which seeds what a later restore
		// fetches.
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("token", "token-" + ACCOUNT);
		p.put("remotes", remotes);
		HttpConnectionUtils.doPost(p, Globals.BACKUP);
	}

	@Test
	public void restoreSkipsEmptyAndUnsafeNames() throws Exception {
		// Names that are empty, climb out with "..", contain a slash or are just "." are skipped.
		// Only ok.json is written, and the earlier old.json is gone.
		storeBackup("{\"\":\"x\",\"../outside.json\":\"x\",\"a/b.json\":\"x\",\".\":\"x\",\"ok.json\":\"{}\"}");
		HttpConnectionUtils.writeFile("old.json", "{}");
		BackupRestore b = backupScreen();
		press(b, R.id.restore, R.string.restore_succesful);
		assertEquals("[ok.json]", Arrays.toString(folder().list()));
		// outside.json would land beside the folder if "../" were followed.
		assertFalse(new File(folder().getParentFile(), "outside.json").exists());
	}

	@Test
	public void backupRefusedShowsError() throws Exception {
		CodeServer.stop();
		// With CodeServer stopped, this server binds the same port and answers every request with
		// result error.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Globals.SERVER).getPort()), 0);
		refusing.createContext("/", e -> {
			byte[] body = "{\"result\":\"error\",\"reason\":\"full\"}".getBytes();
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		refusing.start();
		try {
			BackupRestore b = backupScreen();
			press(b, R.id.backup, R.string.backup_err);
			// No server at all: the same error
			refusing.stop(0);
			// The earlier error popup is dismissed so that the next wait sees a new one.
			popup().dismiss();
			press(b, R.id.backup, R.string.backup_err);
			assertFalse(ShadowToast.showedToast(b.getString(R.string.backup_succesful)));
			// A failed backup records no last_backup.
			assertEquals("", prefs().getString("last_backup", ""));
		} finally {
			// Stopping in finally ensures an early failure does not leave the port bound.
			refusing.stop(0);
		}
	}

	@Test
	public void restoreErrorsKeepFolder() throws Exception {
		HttpConnectionUtils.writeFile("old.json", "{}");
		BackupRestore b = backupScreen();
		String parseErr = b.getString(R.string.err_parse);
		// No backup for this account: the server answers an error.
		press(b, R.id.restore, R.string.err_parse);
		// An empty backup, or one whose file is empty, replaces nothing.
		for (String empty : new String[] { "{}", "{\"a.json\":\" \"}" }) {
			// Each case stores its backup first, then restores it.
			storeBackup(empty);
			popup().dismiss();
			press(b, R.id.restore, R.string.err_parse);
			assertTrue(popupText().contains(parseErr));
		}
		// No server at all: the same error
		CodeServer.stop();
		popup().dismiss();
		press(b, R.id.restore, R.string.err_parse);
		// None of these failures changes the folder.
		assertEquals("[old.json]", Arrays.toString(folder().list()));
		assertFalse(ShadowToast.showedToast(b.getString(R.string.restore_succesful)));
	}
}
