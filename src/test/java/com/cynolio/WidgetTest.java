/*
 * Robolectric tests of the home-screen widget (SmartWidget) and the floating remote
 * (ChatHeadService). Widget buttons start unset: tapping one opens WidgetButtonNotSetActivity,
 * whose chooser chain (a remotes list, then functions or macros) returns a function that the
 * widget then shows and sends. The floating head is found among the views in the shadow window
 * manager, and tapping it shows a panel of buttons kept in preferences. A long press on a button
 * opens ProxyAdderActivity to rename it, change its icon or delete it. Sends are checked through
 * the carrier frequencies that ShadowConsumerIrManager records, and macros with a delay step must
 * take at least that delay.
 */
package com.cynolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import com.cynolio.chatheads.ChatHeadService;
import com.cynolio.chatheads.ProxyAdderActivity;
import com.cynolio.controller.ApiConnect;
import com.cynolio.model.*;
import com.cynolio.stubs.ShadowConsumerIrManager;
import com.cynolio2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The home-screen widget and the floating remote. */
public class WidgetTest extends AppTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static RemoteFunction fct(String name, String code) {
		RemoteFunction f = new RemoteFunction();
		f.setFunction(name);
		f.setCode1(code);
		return f;
	}

	/** 36 kHz code, 400 ms delay, 40 kHz code. */
	static ArrayList<RemoteFunction> steps() {
		RemoteFunction wait = fct("", "");
		wait.setDelay(true);
		wait.setDelayLength(400);
		// The empty-code step marked as a delay sends nothing; the 400 ms it waits is what the
		// macro tests measure.
		return new ArrayList<RemoteFunction>(Arrays.asList(fct("On", "36000,360"), wait, fct("Ch", "40000,400")));
	}

	/** Waits for the transmissions; checks their carrier frequencies in order. */
	static void assertSent(int... frequencies) throws Exception {
		waitFor(() -> ShadowConsumerIrManager.transmissions().size() >= frequencies.length);
		// Waits a little past the expected count so an extra send would be seen, then requires the
		// exact count in send order, since these steps are sent in sequence.
		Thread.sleep(100);
		assertEquals(frequencies.length, ShadowConsumerIrManager.transmissions().size());
		for (int i = 0; i < frequencies.length; i++) {
			assertEquals(frequencies[i], ShadowConsumerIrManager.transmissions().get(i).carrierFrequency);
		}
	}

	/** In the chooser the screen opened, picks the remote's first function or the first macro. */
	static void choose(Activity from, boolean macro) throws Exception {
		Activity remotes = follow(from);
		ListView list = (ListView) remotes.findViewById(R.id.listRemotes);
		// Builds a fresh row view from the adapter; row 1 is expected to be the macro entry, which
		// reacts to its own click, while row 0 is a remote chosen by item click.
		View row = list.getAdapter().getView(macro ? 1 : 0, null, list);
		if (macro) {
			row.performClick();
		} else {
			list.performItemClick(row, 0, 0);
		}
		Activity pick = follow(remotes);
		list = (ListView) pick.findViewById(R.id.listRemotes);
		// Picks the first function or macro in the list.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// results go back as Android would
		for (Activity[] p : new Activity[][] { { pick, remotes }, { remotes, from } }) {
			// Results go back innermost first: the picker's result to the remotes list, then the
			// remotes list's result to the screen that opened it.
			shadowOf(p[1]).receiveResult(p[0].getIntent(), shadowOf(p[0]).getResultCode(), shadowOf(p[0]).getResultIntent());
		}
		// The screen that asked for a function closes once it has one.
		assertTrue(from.isFinishing());
		idle();
	}

	static <T extends Activity> T next(Class<T> screen) {
		T a = launch(screen, shadowOf(app()).getNextStartedActivity());
		idle();
		return a;
	}

	/** Saves a remote "tv1" with a Power button. */
	static void saveRemote() {
		RemoteObj r = new RemoteObj();
		r.setId("tv1");
		r.getAll_codes().add(fct("Power", "38000,380,190"));
		// Stored so the chooser lists it; its single Power code carries 38000, the frequency the
		// send tests expect.
		ApplicationContext.writeRemoteOnSdcard(r);
	}

	static int addWidget(int layout) {
		saveRemote();
		// Returns the new widget's id, which the other helpers use to find its views.
		return widgets().createWidget(SmartWidget.class, layout);
	}

	static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	static View cell(int widget, int id) {
		return widgets().getViewFor(widget).findViewById(id);
	}

	/** Taps an unset widget button: its popup opens. */
	static WidgetButtonNotSetActivity tapUnset(int widget, int id) {
		cell(widget, id).performClick();
		return next(WidgetButtonNotSetActivity.class);
	}

	@Test
	public void unsetButtonCancelsOrAssignsFunctionThroughChooserThenSendsIt() throws Exception {
		int widget = addWidget(R.layout.smart_widget);
		// A new widget shows only its first row.
		assertEquals(View.GONE, cell(widget, R.id.wRow2).getVisibility());
		WidgetButtonNotSetActivity notSet = tapUnset(widget, R.id.command11);
		popup().findViewById(R.id.cancel).performClick();
		assertTrue(notSet.isFinishing());
		// Cancelling leaves no buttons stored for the widget.
		assertEquals("", SmartWidget.getString(app(), widget, SmartWidget.KEY_WIDGET_BUTTONS, ""));

		notSet = tapUnset(widget, R.id.command12);
		assertTrue(popupText().contains("You don't have a command assigned to this button"));
		popup().findViewById(R.id.ok).performClick();
		choose(notSet, false);

		// The assigned function's name becomes the button's label, and tapping the button sends
		// its code.
		assertEquals("Power", ((TextView) cell(widget, R.id.command12)).getText().toString());
		cell(widget, R.id.command12).performClick();
		assertSent(38000);
	}

	@Test
	public void macroChosenForWidgetPlaysWithItsDelay() throws Exception {
		Macro macro = new Macro();
		macro.setName("Morning");
		macro.setFunctions(steps());
		MacroHolder holder = new MacroHolder();
		holder.getMacros().add(macro);
		// Written into the app's folder, in the file the chooser is expected to read macros from,
		// before the widget is added.
		ApiConnect.mapper.writeValue(new File(app().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE), "macro66.json"), holder);
		int widget = addWidget(R.layout.smart_widget);
		WidgetButtonNotSetActivity notSet = tapUnset(widget, R.id.command11);
		popup().findViewById(R.id.ok).performClick();
		choose(notSet, true);

		// The macro's name is shown upper-cased.
		assertEquals("MORNING", ((TextView) cell(widget, R.id.command11)).getText().toString());
		long start = System.currentTimeMillis();
		cell(widget, R.id.command11).performClick();
		assertSent(36000, 40000);
		// The elapsed time covers the 400 ms delay step, so the delay really waits between the two
		// codes.
		assertTrue(System.currentTimeMillis() - start >= 400);
	}

	/** Rows shown = max height / 111 + 1 (134 on HTC), at most 4. */
	@Test
	public void resizeShowsRowsByHeight() throws Exception {
		int widget = addWidget(R.layout.smart_widget);
		// For example, 250 dp gives 250 / 111 = 2, plus 1, so 3 rows; 500 dp gives 4 + 1 = 5, held
		// to 4.
		for (int[] hr : new int[][] { { 110, 1 }, { 111, 2 }, { 250, 3 }, { 333, 4 }, { 500, 4 } }) {
			assertEquals(hr[0] + "dp", hr[1], resize(widget, hr[0]));
		}
		// The other manufacturer's layout divides by 134: 250 / 134 = 1, plus 1, so 2 rows.
		ShadowBuild.setManufacturer("HTC");
		assertEquals(2, resize(addWidget(R.layout.smart_widget_htc), 250));
	}

	/** Resizes as the launcher reports it and returns the rows shown. */
	static int resize(int widget, int maxHeight) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		Intent changed = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
		changed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		changed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
		// The broadcast goes straight to the widget's provider, as a resize by the launcher would.
		widgets().getAppWidgetProviderFor(widget).onReceive(app(), changed);
		int rows = 1;
		// Row 1 always counts; each further visible row adds one.
		for (int id : new int[] { R.id.wRow2, R.id.wRow3, R.id.wRow4 }) {
			rows += cell(widget, id).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return rows;
	}

	@Test
	public void sendCommandIgnoresCellsOutOfRangeOrEmpty() throws Exception {
		// Widget 5's first row holds an empty cell and then a code, so only one cell can send.
		SmartWidget.saveString(app(), 5, SmartWidget.KEY_WIDGET_BUTTONS, "{\"functions\":[[null,{\"code1\":\"38000,380\"}]]}");
		// Only x 1, y 0 should reach that code, with x choosing the cell within a row and y the
		// row; the other taps hit an empty cell, run past the end or are negative, so a single
		// 38000 send is expected.
		for (int[] c : new int[][] { { 0, 0 }, { 4, 0 }, { -1, 0 }, { 1, 1 }, { 1, -1 }, { 1, 0 } }) {
			Intent tap = new Intent(SmartWidget.ACTION_SEND_COMMAND);
			tap.putExtra("x", c[0]);
			tap.putExtra("y", c[1]);
			tap.putExtra("appWidgetId", 5);
			app().sendBroadcast(tap);
			idle();
		}
		assertSent(38000);
	}

	/** The windows on screen; the floating head is the ImageView. */
	static List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	static View window(int id) {
		for (View v : windows()) {
			if (v.findViewById(id) != null) {
				return v.findViewById(id);
			}
		}
		return null;
	}

	/** Taps the floating head (shows or hides the panel); returns the panel's button rows. */
	static ViewGroup tapHead() {
		// The head is the only ImageView window; a press and a release at the same point make a
		// tap.
		View head = windows().stream().filter(v -> v instanceof ImageView).findFirst().get();
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// window searches every window and returns null if none holds the id.
		return (ViewGroup) window(R.id.buttonContainer);
	}

	static Button button(ViewGroup rows, int row, int i) {
		// Each child of the container is a row or a separator; the button is the i-th child of
		// that row.
		return (Button) ((ViewGroup) rows.getChildAt(row)).getChildAt(i);
	}

	static void startHead(RemoteFunction... buttons) {
		RemoteObj remote = new RemoteObj();
		remote.setAll_codes(new ArrayList<RemoteFunction>(Arrays.asList(buttons)));
		ChatHeadService.putRemoteToPreff(app(), remote);
		// The service reads the buttons saved just before it, so they must be stored before
		// create.
		Robolectric.buildService(ChatHeadService.class).create();
	}

	@Test
	public void floatingRemoteAddsButtonThroughChooserSendsItAndOpensSettings() throws Exception {
		saveRemote();
		// With the floating remote on, opening Settings starts ChatHeadService, whose intent is
		// taken from the started services below.
		app().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE).edit().putString("floating_remote", "true")
				.putString(Globals.FAIRY_PREFF_LASTUSED, "tv1").commit();
		launch(Settings.class, new Intent());
		Robolectric.buildService(ChatHeadService.class, shadowOf(app()).getNextStartedService()).create();

		tapHead();
		// With no buttons yet, the panel shows the empty message and an add button.
		assertTrue(texts(window(R.id.noButtons)).contains(app().getString(R.string.chathead_no_buttons)));
		window(R.id.add).performClick();
		// Adding goes through ProxyAdderActivity and the same chooser chain as the widget.
		choose(next(ProxyAdderActivity.class), false);

		ViewGroup rows = tapHead();
		assertEquals("Power", button(rows, 0, 0).getText().toString());
		button(rows, 0, 0).performClick();
		assertSent(38000);

		window(R.id.settings).performClick();
		// The settings button goes through StartActivity to the remote screen; afterwards the
		// service has been started again and the remote screen opens Settings.
		Activity remote = follow(next(StartActivity.class));
		assertEquals(ChatHeadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(Settings.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
	}

	/** Buttons go four to a row with a separator between rows; a macro plays its steps with its delay. */
	@Test
	public void floatingRowsOfFourAndMacroPlays() throws Exception {
		RemoteFunction macro = fct("EVENING", "");
		macro.setMacro(true);
		macro.setFunctionsMacro(steps());
		startHead(fct("B1", ""), fct("B2", ""), fct("B3", ""), fct("B4", ""), fct("B5", ""), macro);

		ViewGroup rows = tapHead();
		// Six buttons give a row of four, a separator and a row of two, so child 2 is the second
		// row and its button 1 is the macro.
		assertEquals(3, rows.getChildCount());
		assertEquals(4, ((ViewGroup) rows.getChildAt(0)).getChildCount());
		assertEquals(2, ((ViewGroup) rows.getChildAt(2)).getChildCount());
		long start = System.currentTimeMillis();
		button(rows, 2, 1).performClick();
		assertSent(36000, 40000);
		assertTrue(System.currentTimeMillis() - start >= 400);
	}

	@Test
	public void floatingLongPressEditsTextRefusingEmptyIconAndDeletes() throws Exception {
		startHead(fct("Power", ""), fct("Mute", ""));
		button(tapHead(), 0, 0).performLongClick();
		ProxyAdderActivity edit = next(ProxyAdderActivity.class);
		// The long-press menu offers text, delete and icon, in that order.
		assertTrue(popupText().matches("(?s).*TEXT.*DELETE.*ICON.*"));
		popup().findViewById(R.id.rename).performClick();
		Dialog rename = popup();
		EditText name = (EditText) rename.findViewById(R.id.edit);
		// A blank name is refused with an error, and the rename dialog stays open.
		name.setText("  ");
		rename.findViewById(R.id.ok).performClick();
		idle();
		assertTrue(popupText().contains(app().getString(R.string.please_enter_button_name)));
		name.setText(" tv on ");
		rename.findViewById(R.id.ok).performClick();
		assertTrue(edit.isFinishing());
		idle();
		Button renamed = button(tapHead(), 0, 0);
		// The name is trimmed and upper-cased.
		assertEquals("TV ON", renamed.getText().toString());

		renamed.performLongClick();
		next(ProxyAdderActivity.class);
		popup().findViewById(R.id.delete).performClick();
		idle();
		ViewGroup rows = tapHead();
		// After the delete, one button is left in the first row.
		assertEquals(1, ((ViewGroup) rows.getChildAt(0)).getChildCount());
		button(rows, 0, 0).performLongClick();
		next(ProxyAdderActivity.class);
		popup().findViewById(R.id.seticon).performClick();
		idle();
		((GridView) popup().findViewById(R.id.grid)).performItemClick(null, 0, 0);
		idle();
		// The first icon in the grid replaced the function's name with an img tag, which the label
		// renders as a single ImageSpan.
		assertEquals("<img src=\"play.png\">", ChatHeadService.retrieveRemoteFromPreff(app()).getAll_codes().get(0).getFunction());
		Spanned label = (Spanned) button(tapHead(), 0, 0).getText();
		assertEquals(1, label.getSpans(0, label.length(), ImageSpan.class).length);
	}
}
