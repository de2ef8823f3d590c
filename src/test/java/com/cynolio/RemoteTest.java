/*
 * Exercises the main remote screen and its edit mode. It covers sending IR on tap, while held and
 * through macros, switching and renaming remotes, the tutorial and review prompts, filling unset
 * slots from other remotes, rearranging the grid, and managing remotes from ListRemotes. save()
 * fetches a remote's JSON from Globals.CODES into the app folder, and open() launches
 * StartActivity and takes the RemoteActivity it starts. grid() turns the saved layout into a
 * compact string that most edit assertions compare against, so each edit is checked in the file
 * and not just on screen. Chooser results are handed back by hand, to the list screen first and
 * then to the remote screen.
 */
package com.cynolio;

import static org.junit.Assert.*;
import static com.cynolio.stubs.ShadowConsumerIrManager.transmissions;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.hardware.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.cynolio.controller.*;
import com.cynolio.model.*;
import com.cynolio2.R;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class RemoteTest extends AppTest {

	/**
	 * This is the row text of the remote that choose() and smartRemoteFillsFromOthers pick as the
	 * source of functions.
	 */
	static final String TV = "Samsung UE40 SERIES";

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
	}

	/** Saves a remote from the server stand-in as "Add a device" does. */
	static void save(String id) throws Exception {
		HttpConnectionUtils.writeFile(id + ".json", HttpConnectionUtils.readFromUrl(Globals.CODES + "?id=" + id));
		// Setting shown_tutorial keeps the tutorial from interrupting open(); tutorialTipAndReview
		// removes it to see the tip. Each call also increments FAIRY_NO_REMOTES and makes this id
		// the last used one, so the last save() decides what open() shows.
		prefs().edit().putString(Globals.FAIRY_PREFF_LASTUSED, id).putString("shown_tutorial", "true")
				.putInt(Globals.FAIRY_NO_REMOTES, prefs().getInt(Globals.FAIRY_NO_REMOTES, 0) + 1).commit();
	}

	static String last() {
		return prefs().getString(Globals.FAIRY_PREFF_LASTUSED, "");
	}

	static RemoteObj read(String id) throws Exception {
		return ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(id + ".json"), RemoteObj.class);
	}

	/**
	 * Each function prints as its name, "@", then its x and y digits with no separator, followed
	 * by a bar and the tray size. For example, Input at 0,0 with one removed button gives
	 * "Input@00 |1".
	 */
	static String grid(String id) throws Exception {
		String s = "";
		for (RemoteFunction f : read(id).getAll_codes())
			s += f.getFunction() + "@" + f.getX() + f.getY() + " ";
		return s + "|" + read(id).getRemoved_buttons().size();
	}

	static RemoteActivity open() throws Exception {
		return (RemoteActivity) follow(launch(StartActivity.class, new Intent(Intent.ACTION_MAIN)));
	}

	static void pick(Activity a, String text) {
		ListView l = (ListView) a.findViewById(R.id.listRemotes);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			// Function-list rows hold RemoteFunction objects and are matched by function name;
			// remote-list rows are compared directly with the text.
			if (text.equals(o instanceof RemoteFunction ? ((RemoteFunction) o).getFunction() : o)) {
				l.performItemClick(null, i, 0);
				return;
			}
		}
		// If no row matches, the test fails with the sought text as its message.
		fail(text);
	}

	static void back(Activity from, Activity to) {
		// Robolectric delivers no activity result by itself, so this replays from's result code
		// and data into to, keyed by from's own intent.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void choose(Activity r, String fct) throws Exception {
		// The order matters: the function list's choice must reach the remote list before the
		// remote list's result reaches r.
		Activity list = follow(r);
		pick(list, TV);
		Activity fcts = follow(list);
		pick(fcts, fct);
		back(fcts, list);
		back(list, r);
	}

	static void click(int id) {
		// Idling first lets a popup posted by the previous action exist before popup() is read;
		// idling afterwards lets the tap's effects settle.
		idle();
		popup().findViewById(id).performClick();
		idle();
	}

	static void type(Dialog d, String text) {
		((EditText) d.findViewById(R.id.edit)).setText(text);
		d.findViewById(R.id.ok).performClick();
		idle();
	}

	/** A blank name is refused (an error shows), then name is typed. */
	static void rename(String name) {
		Dialog d = popup();
		// type() taps the dialog's own OK with a blank name; the following click(R.id.ok) taps OK
		// on the newest popup, which is the error, and d must still be open after that.
		type(d, " ");
		click(R.id.ok);
		assertTrue(d.isShowing());
		type(d, name);
	}

	static void touch(View v, int action, long ms) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
		// Advances the main looper by ms, so a DOWN held for 800 ms passes the platform's
		// long-press timeout, and a 200 ms hold gives repeats time to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void longPress(View v) {
		touch(v, ACTION_DOWN, 800);
		touch(v, ACTION_UP, 0);
	}

	@Test
	public void buttonsSendRepeatWhileHeldAndRunMacros() throws Exception {
		save("1001");
		RemoteObj o = read("1001");
		RemoteFunction m = new RemoteFunction(), pause = new RemoteFunction();
		m.setFunction("M");
		m.setMacro(true);
		m.setY(2);
		pause.setDelay(true);
		pause.setDelayLength(300);
		// The macro runs code 0, then a 300 ms pause, then code 1, reusing the remote's own two
		// function objects.
		m.setFunctionsMacro(new ArrayList<>(List.of(o.getAll_codes().get(0), pause, o.getAll_codes().get(1))));
		o.getAll_codes().add(m);
		ApplicationContext.writeRemoteOnSdcard(o);
		RemoteActivity r = open();
		assertEquals(2, r.viewPager.getAdapter().getCount());
		r.volUp.performClick();
		r.allButtons.get("Guide").performClick();
		r.numberSlider.performClick();
		r.numberButtons.get(0).performClick();
		r.redButton.performClick();
		r.allButtons.get("M").performClick();
		// All these taps together must produce exactly six transmissions; the list is then cleared
		// so the counts below start from zero.
		waitFor(() -> transmissions().size() == 6);
		transmissions().clear();
		for (View v : new View[] { r.chUp, r.commandPower }) {
			// While held for 200 ms a button must send at least three times. After release, 600 ms
			// is allowed for sending to stop, and no further transmission may appear in the next
			// 300 ms.
			touch(v, ACTION_DOWN, 200);
			waitFor(() -> transmissions().size() >= 3);
			touch(v, ACTION_UP, 0);
			Thread.sleep(600);
			int n = transmissions().size();
			Thread.sleep(300);
			assertEquals(n, transmissions().size());
		}
		// Held, the macro sends both code steps in order, past its delay step
		transmissions().clear();
		touch(r.allButtons.get("M"), ACTION_DOWN, 200);
		waitFor(() -> transmissions().size() >= 2);
		touch(r.allButtons.get("M"), ACTION_UP, 0);
		assertFalse(Arrays.equals(transmissions().get(0).pattern, transmissions().get(1).pattern));
	}

	@Test
	public void arrowsAndSpinnerSwitchAndNameRenames() throws Exception {
		save("3001");
		save("2001");
		save("1001");
		prefs().edit().putString("remote_visible_2001", "false").commit();
		RemoteActivity r = open();
		// Three steps right then three left expect i+1, i+2, i+3, then i+2, i+1, i, all mod 3. The
		// walk ends where it started, and the arrows cycle over three entries even though
		// remote_visible_2001 is false.
		int i = r.currRemoteIndex;
		String names = "";
		for (int k = 1; k <= 6; k++) {
			(k <= 3 ? r.selectRight : r.selectLeft).performClick();
			assertEquals((i + (k <= 3 ? k : 6 - k)) % 3, r.currRemoteIndex);
			names += r.remoteNameView.getText();
			// Every switch also records the shown remote as the last used one.
			assertEquals(r.remote.getId(), last());
		}
		assertTrue(names.contains("Sony DVP-SR SERIES"));
		// The spinner holds two entries, one fewer than the arrows cycle through.
		assertEquals(2, r.selectRemoteSpinner.getCount());
		// p picks the spinner entry that is not the current remote's name, so the selection has to
		// switch remotes.
		int p = r.remote.getName().equals(r.selectRemoteSpinner.getItemAtPosition(0)) ? 1 : 0;
		r.selectRemoteSpinner.setSelection(p);
		assertEquals(r.selectRemoteSpinner.getItemAtPosition(p), r.remoteNameView.getText().toString());
		r.remoteNameView.performLongClick();
		rename("Bedroom");
		assertEquals("Bedroom", read(r.currentRemoteId).getName());
	}

	@Test
	public void tutorialTipAndReview() throws Exception {
		save("1001");
		// With num_starts 2 and no shown_tutorial, the edit tip shows; five Next taps run the
		// tutorial to its end, which sets shown_tutorial.
		prefs().edit().remove("shown_tutorial").putInt("num_starts", 2).commit();
		RemoteActivity r = open();
		assertTrue(popupText().contains(r.getString(R.string.tips_edit_remote)));
		for (int i = 0; i < 5; i++)
			r.findViewById(R.id.next).performClick();
		assertEquals("true", prefs().getString("shown_tutorial", ""));
		prefs().edit().putInt("num_starts", 10).putString("first_start", "1").commit();
		r = open();
		assertNull(r.findViewById(R.id.tutRoot));
		assertTrue(popupText().contains(r.getString(R.string.ask_for_review)));
		click(R.id.ok);
		assertTrue(shadowOf(r).getNextStartedActivity().getDataString().startsWith("market://"));
		open();
		assertNull(popup());
	}

	@Test
	public void unsetSlotOpensChooserAndEditFillsSlotAndGrid() throws Exception {
		save("1001");
		save("1012");
		RemoteActivity r = open();
		// An unset slot does not transmit; it starts the chooser with the slot's function as the
		// "function" extra.
		r.commandPower.performClick();
		assertEquals(Globals.FCT_POWER, shadowOf(r).getNextStartedActivity().getStringExtra("function"));
		// A long press on settings opens the same screen in edit mode; follow() consumed that
		// start, so nothing else was started.
		longPress(r.settings);
		RemoteActivity e = (RemoteActivity) follow(r);
		assertTrue(e.isEditing);
		assertNull(shadowOf(r).getNextStartedActivity());
		// The tray slider stays hidden while no buttons are removed.
		assertEquals(View.GONE, e.findViewById(R.id.removedButtonsSlider).getVisibility());
		longPress(e.commandPower);
		choose(e, "Power");
		// A replaced slot's function goes to the tray, not over the grid's Input at 0,0
		longPress(e.volUp);
		choose(e, "Vol +");
		assertEquals("Input@00 |1", grid("1012"));
		// The add button puts the chosen function straight into the tray, giving |2, and not onto
		// the grid.
		e.findViewById(R.id.addPendingButton).performClick();
		choose(e, "Guide");
		assertEquals("Input@00 |2", grid("1012"));
		// The container holds one child more than the tray has buttons. A tray tap followed by a
		// grid tap at [1][2] places the button at x=2, y=1.
		e.removedButtonsContainer.getChildAt(1).performClick();
		e.buttonMatrix.get(1).get(2).performClick();
		assertEquals("Input@00 Guide@21 |1", grid("1012"));
		// A slot given a name the grid has: its function still goes to the tray
		longPress(e.volUp);
		choose(e, "Guide");
		assertEquals("Input@00 Guide@21 |2", grid("1012"));
		// A tray button dropped on the add button stays in the tray, once
		e.removedButtonsContainer.getChildAt(1).performClick();
		e.findViewById(R.id.addPendingButton).performClick();
		assertEquals("Input@00 Guide@21 |2", grid("1012"));
		// Dropping on the add button does not duplicate the button: the tray stays at two and the
		// container at three children.
		assertEquals(3, e.removedButtonsContainer.getChildCount());
		// A tray button swapped with a grid one: each is saved where it now shows
		e.removedButtonsContainer.getChildAt(1).performClick();
		e.buttonMatrix.get(1).get(2).performClick();
		// Tapping settings in edit mode saves and finishes; the swap has put Vol + on the grid and
		// Guide back in the tray.
		e.settings.performClick();
		assertTrue(e.isFinishing());
		assertEquals("Input@00 Vol +@21 |2", grid("1012"));
		assertEquals("Guide", read("1012").getRemoved_buttons().get(0).getFunction());
		r = open();
		assertEquals("Vol +", r.buttonMatrix.get(1).get(2).getText().toString());
		// The Power chosen for the unset slot is kept in tv_buttons under FCT_POWER, apart from
		// the grid.
		assertNotNull(r.remote.getTv_buttons().get(Globals.FCT_POWER));
	}

	@Test
	public void editMovesSwapsDeletesRenamesAndShakes() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Registers an accelerometer so the shake at the end has a sensor to come from.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		save("3001");
		// Opens directly in edit mode through the "edit" extra; the controller is kept so the
		// activity can be paused and resumed.
		var c = Robolectric.buildActivity(RemoteActivity.class, new Intent().putExtra("edit", true)).setup();
		RemoteActivity e = c.get();
		// buttonMatrix is indexed [y][x], so m.get(2).get(1) is x=1, y=2. Taps pair up as source,
		// then target.
		var m = e.buttonMatrix;
		m.get(0).get(0).performClick();
		m.get(2).get(1).performClick();
		m.get(0).get(1).performClick();
		m.get(0).get(2).performClick();
		assertEquals("Off@20 Temp +@10 Temp -@30 On@12 |0", grid("3001"));
		// Deleting the button at 3,0 sends Temp - to the tray.
		m.get(0).get(3).performLongClick();
		click(R.id.delete);
		m.get(0).get(1).performLongClick();
		click(R.id.rename);
		// Names are saved upper-cased, so "warm" becomes WARM.
		rename("warm");
		m.get(0).get(2).performLongClick();
		click(R.id.seticon);
		GridView icons = (GridView) popup().findViewById(R.id.grid);
		// The icon chooser lists three assets; choosing the first stores an <img> tag naming that
		// file as the function text.
		assertEquals(3, icons.getAdapter().getCount());
		icons.performItemClick(null, 0, 0);
		// Move followed by a grid tap relocates On from 1,2 to 0,1; the tray's Temp - then goes to
		// 1,1, which leaves the tray empty.
		m.get(2).get(1).performLongClick();
		click(R.id.move);
		m.get(1).get(0).performClick();
		e.removedButtonsContainer.getChildAt(1).performClick();
		m.get(1).get(1).performClick();
		assertEquals("<img src=\"" + e.getAssets().list("icons")[0] + "\">@20 WARM@10 On@01 Temp -@11 |0", grid("3001"));
		c.pause().resume(); // a trip to the chooser
		// A value of 40 on the x axis counts as a shake even after pause and resume. Confirming it
		// empties the grid, so all four buttons end up in the tray.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 40, 0, 0 }).build());
		click(R.id.ok);
		assertEquals("|4", grid("3001"));
	}

	@Test
	public void opaqueImageIgnoresTransparentTouch() throws Exception {
		ImageViewOpaque v = new ImageViewOpaque(RuntimeEnvironment.getApplication());
		// The bitmap is 2x1: pixel 0 stays transparent as created, and pixel 1 is set to -1,
		// opaque white. FIT_XY stretches it over 20x10, so x=5 falls on pixel 0 and x=15 on pixel
		// 1.
		Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		b.setPixel(1, 0, -1);
		v.setScaleType(ImageView.ScaleType.FIT_XY);
		v.setImageBitmap(b);
		v.layout(0, 0, 20, 10);
		int[] pressed = { 0 };
		v.setOnStartPressingListener(x -> pressed[0]++);
		touch(v, ACTION_DOWN, 0);
		// A touch on the transparent half does not count as pressing.
		assertEquals(0, pressed[0]);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 15, 5, 0));
		assertEquals(1, pressed[0]);
	}

	static Activity settings(int item) throws Exception {
		RemoteActivity r = open();
		r.settings.performClick();
		Activity s = follow(r);
		s.findViewById(item).performClick();
		return s;
	}

	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static void hold(ListView lv, int row) {
		// Calls the row's long-click listener directly with a null view, in place of a real hold
		// on that row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, 0);
	}

	@Test
	public void listRemotesRenamesDeletesHidesOpensAndEdits() throws Exception {
		save("3001");
		save("2001");
		save("1001");
		// The list is built from the intent that the settings row started, so it runs as the app
		// launches it.
		var c = Robolectric.buildActivity(ListRemotes.class, shadowOf(settings(R.id.list_remotes)).getNextStartedActivity()).setup();
		ListRemotes l = c.get();
		ListView lv = l.listRemotes;
		// Deleting a remote named as an earlier one drops its own row
		hold(lv, 2);
		click(R.id.rename);
		// Row 2 takes row 0's name, so a delete by name would hit row 0; row 1 must still show its
		// own name afterwards.
		rename(l.remotesList.get(0).getName());
		hold(lv, 2);
		click(R.id.delete);
		click(R.id.ok);
		assertEquals(l.remotesList.get(1).getName(), l.adapter.getItem(1));
		String a = l.remotesList.get(0).getId(), b = l.remotesList.get(1).getId();
		// A real long press lands on the first row at 5,5; it opens the popup and starts no
		// activity.
		longPress(lv);
		assertNull(shadowOf(l).getNextStartedActivity());
		click(R.id.rename);
		rename("Air");
		assertEquals("Air", read(a).getName());
		l.adapter.getView(0, null, lv).findViewById(R.id.eye).performClick();
		// The eye toggle sets row 0's indicator to INVISIBLE.
		assertEquals(View.INVISIBLE, l.isVisible(0));
		// Tapping a row opens the remote screen and makes that row's remote the last used one.
		lv.performItemClick(null, 1, 0);
		assertEquals(RemoteActivity.class.getName(), next(l));
		assertEquals(b, last());
		hold(lv, 0);
		click(R.id.move);
		// Move on the hold menu opens the remote screen with edit=true.
		assertTrue(shadowOf(l).getNextStartedActivity().getBooleanExtra("edit", false));
		assertEquals(a, last());
		// Edited and saved there, then renamed here: the edit stays
		RemoteObj edited = read(a);
		// The file is changed outside ListRemotes and the screen is then paused and resumed; a
		// rename here must keep the removed function removed.
		edited.getAll_codes().remove(0);
		ApplicationContext.writeRemoteOnSdcard(edited);
		c.pause().resume();
		hold(lv, 0);
		click(R.id.rename);
		rename("Air 2");
		assertEquals(edited.getAll_codes().size(), read(a).getAll_codes().size());
		// The top row is deleted twice: after the first delete b is the last used remote, and
		// after the second nothing is left.
		for (String left : new String[] { b, "" }) {
			hold(lv, 0);
			click(R.id.delete);
			click(R.id.ok);
			assertEquals(left, last());
		}
		// With no remotes left the list starts StartActivity, and the folder is empty.
		assertEquals(StartActivity.class.getName(), next(l));
		assertEquals(0, l.getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE).list().length);
	}

	@Test
	public void smartRemoteFillsFromOthers() throws Exception {
		save("1001");
		Activity s = settings(R.id.add_smart_remote);
		Dialog d = popup();
		// A blank name keeps the dialog open.
		type(d, " ");
		assertTrue(d.isShowing());
		type(d, "Living");
		RemoteActivity c = (RemoteActivity) follow(s);
		String id = c.currentRemoteId;
		// The smart remote's id is recorded in FAIRY_CUSTOMS with a leading underscore.
		assertEquals("_" + id, prefs().getString(Globals.FAIRY_CUSTOMS, ""));
		assertEquals("Living", c.remoteNameView.getText().toString());
		// The color buttons show at 0.3 alpha until colors are assigned, then at full alpha.
		assertEquals(0.3f, c.colorBB.getAlpha(), 0);
		for (String f : List.of("Guide", "Exit", "Info", "Power")) {
			// Each fct_fake tap adds the chosen function to the next free cell. fct_fake keeps
			// 0,0, the picks fill 1,0 to 3,0, and Power wraps to 0,1.
			c.allButtons.get("fct_fake").performClick();
			choose(c, f);
		}
		assertEquals("fct_fake@00 Guide@10 Exit@20 Info@30 Power@01 |0", grid(id));
		// The color button and the number slider each copy a set from TV: 4 colors and 10 numbers.
		c.redButton.performClick();
		Activity l = follow(c);
		pick(l, TV);
		back(l, c);
		c.numberSlider.performClick();
		l = follow(c);
		// Only one remote is offered as a source of numbers.
		assertEquals(1, ((ListView) l.findViewById(R.id.listRemotes)).getAdapter().getCount());
		pick(l, TV);
		back(l, c);
		assertEquals(4, read(id).getColors().size());
		assertEquals(10, read(id).getNumbers().size());
		assertEquals(1f, c.colorBB.getAlpha(), 0);
	}
}
