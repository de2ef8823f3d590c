/*
 * Robolectric tests of the launch screen. Each test launches StartActivity with a MAIN intent and
 * checks which screen it starts next, the start counters it keeps in the app's shared preferences,
 * the licence ping that the CodeServer stub receives, and the first screen's device-type list. A
 * last used remote id read from the same preferences sends the start to the remote screen instead
 * of the device chooser. The chooser's list comes from the server, so a stopped server leaves it
 * empty and shows an error.
 */
package com.cynolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cynolio.model.Globals;
import com.cynolio.stubs.CodeServer;
import com.cynolio2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	/**
	 * Opens the same preferences file the app writes to, so tests can read its counters and seed
	 * values before a launch.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
	}

	@Test
	public void firstStartOpensDeviceChooserStoresSettingsAndReportsRefusedLicence() throws Exception {
		StartActivity start = launch(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(start.isFinishing());
		assertEquals(ChooseDevice.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, prefs().getInt("num_starts", 0));
		String firstStart = prefs().getString("first_start", "0");
		assertNotEquals("0", firstStart);

		// The ping and the settings arrive asynchronously, so the test polls until both are there
		// before reading either.
		waitFor(() -> !CodeServer.requests("/lvl_ping").isEmpty() && !prefs().getString("settings_last_version", "").isEmpty());
		assertEquals("dont_allow", CodeServer.requests("/lvl_ping").get(0).params.get("status"));
		assertEquals("true", prefs().getString("settings_has_reporting", ""));

		// A second start counts again and keeps the first start's time.
		launch(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(2, prefs().getInt("num_starts", 0));
		assertEquals(firstStart, prefs().getString("first_start", "0"));
	}

	@Test
	public void startWithUsedRemoteOpensRemote() throws Exception {
		// A last used remote id stored before the launch is what turns the start toward
		// RemoteActivity rather than ChooseDevice.
		prefs().edit().putString(Globals.FAIRY_PREFF_LASTUSED, "1001").commit();
		StartActivity start = launch(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(RemoteActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstScreenListsDeviceTypesSorted() throws Exception {
		ChooseDevice choose = (ChooseDevice) follow(launch(StartActivity.class, new Intent(Intent.ACTION_MAIN)));
		ListView types = (ListView) choose.findViewById(R.id.listViewType);
		// The adapter is set only once the types have loaded, so null here means the list has not
		// arrived yet.
		waitFor(() -> types.getAdapter() != null);
		ListAdapter a = types.getAdapter();
		// Three types are expected, in alphabetical order.
		assertEquals(3, a.getCount());
		assertEquals("Climate Control", a.getItem(0));
		assertEquals("DVD", a.getItem(1));
		assertEquals("TV", a.getItem(2));
	}

	@Test
	public void firstScreenWithServerDownShowsInternetError() throws Exception {
		CodeServer.stop();
		ChooseDevice choose = (ChooseDevice) follow(launch(StartActivity.class, new Intent(Intent.ACTION_MAIN)));
		waitFor(() -> popupText().contains(choose.getString(R.string.err_internet)));
		// With the server stopped, no adapter is ever set and only the error popup shows.
		assertEquals(null, ((ListView) choose.findViewById(R.id.listViewType)).getAdapter());
	}
}
