/*
 * Drives the IR learning flow end to end under Robolectric. It covers naming a new learnable
 * remote, capturing buttons from received signals into grid cells, continuing an unfinished
 * recording from the remote list, and the handling of bad or absent signals. Tests share state
 * through the app's SharedPreferences and the per-remote JSON files, and read() parses those files
 * back with ApiConnect.mapper to check what was saved. savedRecording() must run before
 * RecordActivity is launched, because it writes the remote and marks it as last used. Each signal
 * is queued with IrReceiver.receive() before learn() taps LEARN.
 */
package com.cynolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.Globals;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio.record.AddRemoteToLearn;
import com.cynolio.record.RecordActivity;
import com.cynolio.stubs.IrReceiver;
import com.cynolio.stubs.ShadowConsumerIrManager;
import com.cynolio2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

public class RecordTest extends AppTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
	}

	/**
	 * Parses the saved <id>.json file back into a RemoteObj, so assertions check what was
	 * persisted rather than what is on screen.
	 */
	private static RemoteObj read(String id) throws Exception {
		return ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(id + ".json"), RemoteObj.class);
	}

	/**
	 * Formats a string resource with its arguments, so an expected message such as button_learned
	 * with "Power" matches the app's own wording exactly.
	 */
	private static String text(int res, Object... args) {
		return RuntimeEnvironment.getApplication().getString(res, args);
	}

	/** A status-9 remote "Hall" with grid functions at the given x,y pairs, as the last used one. */
	private static void savedRecording(int... cells) {
		RemoteObj remote = new RemoteObj();
		remote.setId("record1");
		remote.setName("Hall");
		remote.setStatus(9);
		// Requires an even number of values, because cells are consumed as x,y pairs; names come
		// from the even index, giving F0, F2 and so on.
		for (int i = 0; i < cells.length; i += 2) {
			RemoteFunction f = new RemoteFunction();
			f.setFunction("F" + i);
			f.setX(cells[i]);
			f.setY(cells[i + 1]);
			remote.getAll_codes().add(f);
		}
		ApplicationContext.writeRemoteOnSdcard(remote);
		// FAIRY_CUSTOMS gets the same "_" plus id form that the first test expects for a new
		// learnable remote, and LASTUSED makes RecordActivity open this remote.
		prefs().edit().putString(Globals.FAIRY_CUSTOMS, "_record1").putString(Globals.FAIRY_PREFF_LASTUSED, "record1").commit();
	}

	/** Names a button and taps LEARN; waits for the popup that ends the learn. */
	private static void learn(Activity record, String name, String expected) throws Exception {
		((EditText) record.findViewById(R.id.edit)).setText(name);
		record.findViewById(R.id.learn).performClick();
		waitFor(() -> popupText().contains(expected));
		// Dismissing the result popup leaves the screen ready for the next learn call.
		popup().findViewById(R.id.ok).performClick();
	}

	@Test
	public void learnRowOnHtcSavesNamedRemoteWithStatus9AndOpensRecording() throws Exception {
		// Only with the manufacturer set to HTC does Settings show the learn row; SettingsTest
		// sees it GONE otherwise.
		ShadowBuild.setManufacturer("HTC");
		Activity settings = launch(Settings.class, new Intent());
		settings.findViewById(R.id.learn_remote).performClick();
		Activity add = follow(settings);
		assertTrue(add instanceof AddRemoteToLearn);

		((EditText) add.findViewById(R.id.edit)).setText("  ");
		add.findViewById(R.id.ok).performClick();
		idle();
		assertTrue(popupText().contains(text(R.string.please_enter_remote_name)));
		assertEquals("", prefs().getString(Globals.FAIRY_PREFF_LASTUSED, ""));

		((EditText) add.findViewById(R.id.edit)).setText("Living room");
		add.findViewById(R.id.ok).performClick();
		// The new remote's id is known only through LASTUSED, which the OK tap sets.
		String id = prefs().getString(Globals.FAIRY_PREFF_LASTUSED, "");
		RemoteObj remote = read(id);
		assertEquals("Living room", remote.getName());
		assertEquals(9, remote.getStatus());
		assertTrue(remote.getAll_codes().isEmpty() && !remote.isIs_tv());
		assertTrue(prefs().getString(Globals.FAIRY_CUSTOMS, "").contains("_" + id));
		// FAIRY_NO_REMOTES counts saved remotes and goes from 0 to 1 here.
		assertEquals(1, prefs().getInt(Globals.FAIRY_NO_REMOTES, 0));

		Activity record = follow(add);
		assertTrue(record instanceof RecordActivity);
		assertTrue(texts(record.getWindow().getDecorView()).contains("Living room"));
	}

	@Test
	public void recordedButtonIsSavedAndFinishingOpensRemoteThatSendsIt() throws Exception {
		savedRecording();
		Activity record = launch(RecordActivity.class, new Intent());

		// This is checked before any signal is queued, so the refusal cannot come from a capture.
		learn(record, " ", text(R.string.please_enter_button_name));

		// 40 kHz: 25 us a cycle
		IrReceiver.receive("40000,9000,4500,550,550");
		learn(record, "Power", text(R.string.button_learned, "Power"));
		RemoteObj remote = read("record1");
		RemoteFunction power = remote.getAll_codes().get(0);
		// Each duration is divided by the 25 us period: 9000/25 = 360, 4500/25 = 180 and 550/25 =
		// 22, while the frequency stays first.
		assertEquals("40000,360,180,22,22", power.getCode1());
		// The first learned button lands at x=1, y=0, leaving 0,0 free; buttonMatrix is indexed
		// [y][x], which is why it is read below as get(0).get(1).
		assertEquals(1, power.getX());
		assertEquals(0, power.getY());
		assertEquals(9, remote.getStatus());
		assertTrue(texts(record.getWindow().getDecorView()).contains("Power"));

		record.findViewById(R.id.finish).performClick();
		// FINISH drops the saved status from 9 to 0.
		assertEquals(0, read("record1").getStatus());
		RemoteActivity shown = (RemoteActivity) follow(record);
		Button button = shown.buttonMatrix.get(0).get(1);
		assertEquals("Power", button.getText().toString());
		button.performClick();
		waitFor(() -> !ShadowConsumerIrManager.transmissions().isEmpty());
		// The carrier is split out of the code string, and the pattern comes back in microseconds:
		// 360 cycles * 25 us = 9000.
		assertEquals(40000, ShadowConsumerIrManager.transmissions().get(0).carrierFrequency);
		assertArrayEquals(new int[] { 9000, 4500, 550, 550 }, ShadowConsumerIrManager.transmissions().get(0).pattern);
	}

	@Test
	public void listRemotesContinuesRecordingIntoNextFreeCells() throws Exception {
		// F0 at 1,0 and F2 at 3,0 leave 2,0 as the only free cell in row 0 apart from 0,0.
		savedRecording(1, 0, 3, 0);
		ListRemotes list = launch(ListRemotes.class, new Intent());
		ListView remotes = (ListView) list.findViewById(R.id.listRemotes);
		// Tapping a status-9 remote asks whether to continue recording instead of opening it.
		remotes.performItemClick(remotes.getChildAt(0), 0, 0);
		idle();
		assertTrue(popupText().contains(text(R.string.continue_rec)));
		popup().findViewById(R.id.ok).performClick();
		Activity record = follow(list);
		assertTrue(record instanceof RecordActivity);

		// the top-left cell stays free, then the gap in row 0, then row 1
		IrReceiver.receive("40000,100,100");
		learn(record, "Mute", text(R.string.button_learned, "Mute"));
		IrReceiver.receive("40000,200,200");
		learn(record, "Input", text(R.string.button_learned, "Input"));
		RemoteObj remote = read("record1");
		// The two learned buttons are appended after the two existing ones, at indexes 2 and 3.
		assertEquals(4, remote.getAll_codes().size());
		RemoteFunction mute = remote.getAll_codes().get(2);
		RemoteFunction input = remote.getAll_codes().get(3);
		assertEquals("Mute 2,0", mute.getFunction() + " " + mute.getX() + "," + mute.getY());
		assertEquals("Input 0,1", input.getFunction() + " " + input.getX() + "," + input.getY());
	}

	@Test
	public void unreadableOrMissingSignalSaysSoAndKeepsNothing() throws Exception {
		savedRecording();
		Activity record = launch(RecordActivity.class, new Intent());

		// A code string that does not parse ends the learn with learn_failed and adds no function.
		IrReceiver.receive("noise");
		learn(record, "Power", text(R.string.learn_failed));
		assertTrue(read("record1").getAll_codes().isEmpty());

		// nothing sent from the original remote: the receiver gives up after 10 s
		((EditText) record.findViewById(R.id.edit)).setText("Power");
		record.findViewById(R.id.learn).performClick();
		// Sleeps the full 10 s in real time before polling for learn_timeout; afterwards the
		// remote still has status 9, so recording can be continued.
		Thread.sleep(10000);
		waitFor(() -> popupText().contains(text(R.string.learn_timeout)));
		assertTrue(read("record1").getAll_codes().isEmpty());
		assertEquals(9, read("record1").getStatus());
	}
}
