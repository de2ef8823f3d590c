/*
 * Exercises the macro and own-function screens. The helpers write remotes and macro66.json
 * directly, open each started screen from a parcelled copy of its intent, and pass results back by
 * hand, because the shadow starts nothing itself. Rows are found by the visible texts of freshly
 * built adapter views. The tests check what the screens save to files and what the IR shadow
 * sends, in what order and with what gaps.
 */
package com.cynolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cynolio.controller.ApiConnect;
import com.cynolio.controller.HttpConnectionUtils;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.MacroHolder;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio.stubs.ShadowConsumerIrManager;
import com.cynolio2.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MacroTest extends AppTest {

	/**
	 * The two codes share carrier and lead-in but swap a 21 and a 64, so pattern index 3 holds 21
	 * periods for OK and 64 for Mute.
	 */
	static final String OK_CODE = "38000,342,171,21,21,21,64,21,1524";
	static final String MUTE_CODE = "38000,342,171,21,64,21,21,21,1524";

	/** Intents cross a parcel, as between real activities, so no screen shares another's objects. */
	static Intent parcel(Intent i) {
		// A round trip through a Parcel gives the receiving screen its own rebuilt copy of the
		// extras.
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// The position is rewound to 0 so reading starts at the written data rather than at its
		// end.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Opens the screen that from started last. */
	static Activity open(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), parcel(next));
	}

	/** Hands the finished child's result to the parent that started it. */
	static void back(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		// The result intent is parcelled as well, and the child's own launch intent is passed as
		// the request intent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), parcel(shadowOf(child).getResultIntent()));
	}

	static String rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listRemotes);
		String all = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is rendered again from the adapter, so the text shows its current data.
			all += texts(list.getAdapter().getView(i, null, list));
		}
		return all;
	}

	static int row(ListView list, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Matching uses contains, so any part of a row's text will do, and the first match
			// wins.
			if (texts(a.getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	static void tap(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.listRemotes);
		int i = row(list, text);
		View v = list.getAdapter().getView(i, null, list);
		// Rows that have their own listener are clicked directly, and the others go through the
		// list's item listener.
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			list.performItemClick(v, i, i);
		}
		idle();
	}

	static void longTapAndConfirm(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.listRemotes);
		int i = row(list, text);
		// The long-click listener is called directly with a null view, and the confirmation
		// popup's OK is pressed after.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		idle();
		popup().findViewById(R.id.ok).performClick();
		idle();
	}

	/** Types into the popup on top and presses its OK; returns that popup. */
	static Dialog type(String text) {
		Dialog d = popup();
		((EditText) d.findViewById(R.id.edit)).setText(text);
		d.findViewById(R.id.ok).performClick();
		idle();
		return d;
	}

	static void writeRemote(String id, RemoteFunction... fcts) {
		RemoteObj r = new RemoteObj();
		r.setId(id);
		r.setName("TV " + id);
		r.setIs_tv(true);
		for (RemoteFunction f : fcts) {
			r.getAll_codes().add(f);
		}
		// Saved under the id, which is why tv1.json is read back later.
		ApplicationContext.writeRemoteOnSdcard(r);
	}

	static RemoteFunction fct(String name, String code) {
		RemoteFunction f = new RemoteFunction();
		f.setFunction(name);
		f.setCode1(code);
		return f;
	}

	/** When the n-th transmission was seen (the sending thread needs no main looper). */
	static long sentAt(List<?> sent, int n) throws Exception {
		// Polls without idling, since the sending thread needs no main looper, under its own 10 s
		// limit. The time returned is when the count was first seen, to within a few ms.
		long end = System.currentTimeMillis() + 10000;
		while (sent.size() < n) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
		return System.currentTimeMillis();
	}

	static List<Macro> savedMacros() throws Exception {
		// All macros live in one MacroHolder in this file, in list order.
		return ApiConnect.mapper.readValue(HttpConnectionUtils.readFile("macro66.json"), MacroHolder.class).getMacros();
	}

	static ListRemotes myRemotes() throws Exception {
		Settings settings = launch(Settings.class, new Intent());
		settings.findViewById(R.id.list_remotes).performClick();
		return (ListRemotes) open(settings);
	}

	@Test
	public void newMacroGetsRemoteFunctionsAndDelayInOrderAndIsSaved() throws Exception {
		writeRemote("tv1", fct("OK", OK_CODE), fct("Mute", MUTE_CODE));
		ListRemotes remotes = myRemotes();
		tap(remotes, "My macros");
		ListMacros macros = (ListMacros) open(remotes);

		tap(macros, "+ Add a new macro");
		// A blank name shows the error and keeps the popup open. The retyped name is saved trimmed
		// before the editor opens.
		Dialog name = type("  ");
		assertTrue(popupText().contains("Please enter a name for the macro."));
		assertTrue(name.isShowing());
		((EditText) name.findViewById(R.id.edit)).setText(" Movie ");
		name.findViewById(R.id.ok).performClick();
		assertEquals("Movie", savedMacros().get(0).getName());
		ListFunctionsPerMacro editor = (ListFunctionsPerMacro) open(macros);

		// Each round goes from the editor to the remote list to that remote's functions, then
		// hands both results back in reverse order, adding OK and then Mute.
		for (String step : new String[] { "OK", "Mute" }) {
			tap(editor, "+ Add a function");
			ListRemotes pick = (ListRemotes) open(editor);
			// The macros row is not offered when picking a step for a macro.
			assertFalse(rows(pick).contains("My macros"));
			tap(pick, "TV tv1");
			ListFunctions functions = (ListFunctions) open(pick);
			tap(functions, step);
			back(functions, pick);
			back(pick, editor);
		}
		tap(editor, "+ Add a delay");
		// Empty and non-numeric delays both keep the popup open; 500 closes it.
		Dialog delay = type("");
		assertTrue(popupText().contains("Please enter the delay as a number of milliseconds."));
		((EditText) delay.findViewById(R.id.edit)).setText("x1");
		delay.findViewById(R.id.ok).performClick();
		idle();
		assertTrue(delay.isShowing());
		((EditText) delay.findViewById(R.id.edit)).setText("500");
		delay.findViewById(R.id.ok).performClick();
		assertFalse(delay.isShowing());
		// Deleting OK leaves Mute first and the delay second, the order asserted below.
		longTapAndConfirm(editor, "OK");

		// Back saves the macro and finishes, and its result is then handed to the list.
		editor.onBackPressed();
		back(editor, macros);
		List<RemoteFunction> steps = savedMacros().get(0).getFunctions();
		assertEquals(2, steps.size());
		assertEquals(MUTE_CODE, steps.get(0).getCode1());
		assertTrue(steps.get(1).isDelay());
		assertEquals(500, steps.get(1).getDelayLength());
		assertTrue(rows(macros).contains("Movie"));
	}

	@Test
	public void editedMacroKeepsItsPlaceAndLongPressDeletes() throws Exception {
		MacroHolder holder = new MacroHolder();
		for (String n : new String[] { "A", "B", "C" }) {
			Macro m = new Macro();
			m.setName(n);
			holder.getMacros().add(m);
		}
		HttpConnectionUtils.writeFile("macro66.json", ApiConnect.mapper.writeValueAsString(holder));
		ListRemotes remotes = myRemotes();
		tap(remotes, "My macros");
		ListMacros macros = (ListMacros) open(remotes);

		// B sits in the middle, so the save is checked to replace it in place rather than move it.
		tap(macros, "B");
		ListFunctionsPerMacro editor = (ListFunctionsPerMacro) open(macros);
		tap(editor, "+ Add a delay");
		type("20");
		editor.onBackPressed();
		back(editor, macros);
		List<Macro> saved = savedMacros();
		assertEquals("[A, B, C]", names(saved));
		assertEquals(20, saved.get(1).getFunctions().get(0).getDelayLength());

		// Deleting updates both the file and the screen's macroHolder.
		longTapAndConfirm(macros, "A");
		assertEquals("[B, C]", names(savedMacros()));
		assertEquals("[B, C]", names(macros.macroHolder.getMacros()));
	}

	static String names(List<Macro> macros) {
		StringBuilder b = new StringBuilder();
		for (Macro m : macros) {
			b.append(b.length() == 0 ? "" : ", ").append(m.getName());
		}
		return "[" + b + "]";
	}

	@Test
	public void macroPickedForPowerPlaysItsStepsWithTheirDelays() throws Exception {
		writeRemote("tv1");
		Macro macro = new Macro();
		macro.setName("Night");
		RemoteFunction wait = new RemoteFunction();
		// The delay step carries no code. Its 600 ms must appear as a gap of at least 400 ms
		// between the two transmissions.
		wait.setDelay(true);
		wait.setDelayLength(600);
		macro.getFunctions().add(fct("OK", OK_CODE));
		macro.getFunctions().add(wait);
		macro.getFunctions().add(fct("Mute", MUTE_CODE));
		MacroHolder holder = new MacroHolder();
		holder.getMacros().add(macro);
		HttpConnectionUtils.writeFile("macro66.json", ApiConnect.mapper.writeValueAsString(holder));
		// RemoteActivity opens the remote stored as last used, tv1 here.
		RuntimeEnvironment.getApplication().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE).edit()
				.putString(Globals.FAIRY_PREFF_LASTUSED, "tv1").commit();

		RemoteActivity remote = launch(RemoteActivity.class, new Intent());
		// tv1 has no functions, so power opens the picker, and the chosen macro is assigned to the
		// power button.
		remote.findViewById(R.id.commandPower).performClick();
		ListRemotes pick = (ListRemotes) open(remote);
		tap(pick, "My macros");
		ListMacros macros = (ListMacros) open(pick);
		tap(macros, "Night");
		back(macros, pick);
		back(pick, remote);

		RemoteFunction power = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile("tv1.json"), RemoteObj.class)
				.getTv_buttons().get(Globals.FCT_POWER);
		assertTrue(power.isMacro());
		assertEquals("NIGHT", power.getFunction());

		// A new screen reloads the saved remote, so power now plays the macro.
		remote = launch(RemoteActivity.class, new Intent());
		List<ShadowConsumerIrManager.Transmission> sent = ShadowConsumerIrManager.transmissions();
		sent.clear();
		remote.findViewById(R.id.commandPower).performClick();
		long first = sentAt(sent, 1);
		assertTrue(sentAt(sent, 2) - first >= 400);
		// the steps in order: the two codes differ in their fourth value
		assertEquals(21 * 1000000 / 38000, sent.get(0).pattern[3]);
		// 64*1000000/38000 truncates to 1684, just as 21 gives 552 for the first step.
		assertEquals(64 * 1000000 / 38000, sent.get(1).pattern[3]);
	}

	@Test
	public void ownFunctionIsAddedSavedAsArrayAndPickedForAMacro() throws Exception {
		writeRemote("tv1");
		ListRemotes remotes = myRemotes();
		tap(remotes, "My own functions");
		ListOwnFunctions own = (ListOwnFunctions) open(remotes);
		tap(own, "+ Add a new function");
		Dialog add = popup();
		((EditText) add.findViewById(R.id.editBrand)).setText("Night");
		type(" ");
		assertTrue(popupText().contains("Please enter a name and a code."));
		((EditText) add.findViewById(R.id.edit)).setText(MUTE_CODE);
		add.findViewById(R.id.ok).performClick();
		// Own functions are stored as a JSON array rather than an object.
		assertTrue(HttpConnectionUtils.readFile("ownfunctions.json").startsWith("["));
		assertTrue(rows(own).contains("Night"));
		// a plain list: a tap picks nothing
		tap(own, "Night");
		assertFalse(own.isFinishing());

		// the JSON array is not taken for a remote
		assertEquals(1 + 2, myRemotes().listRemotes.getAdapter().getCount());

		Macro m = new Macro();
		m.setName("M");
		// The editor is launched directly with a Macro extra, and its macro field is read once the
		// results come back.
		ListFunctionsPerMacro editor = launch(ListFunctionsPerMacro.class, new Intent().putExtra("macro", m));
		tap(editor, "+ Add a function");
		ListRemotes pick = (ListRemotes) open(editor);
		tap(pick, "My own functions");
		own = (ListOwnFunctions) open(pick);
		tap(own, "Night");
		// When the list is reached from a macro, a tap selects the function with
		// RESULT_SELECT_CUSTOM_FCT.
		assertEquals(Globals.RESULT_SELECT_CUSTOM_FCT, shadowOf(own).getResultCode());
		back(own, pick);
		back(pick, editor);
		assertEquals(MUTE_CODE, editor.macro.getFunctions().get(0).getCode1());
	}
}
