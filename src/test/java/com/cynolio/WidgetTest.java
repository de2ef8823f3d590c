package com.cynolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynolio.controller.ApiConnect;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.MacroHolder;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio.stubs.ShadowConsumerIrManager;
import com.cynolio2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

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

	/** A saved remote "Living TV" with the given grid functions. */
	static void saveRemote(RemoteFunction... fcts) {
		RemoteObj r = new RemoteObj();
		r.setId("tv1");
		r.setName("Living TV");
		for (RemoteFunction f : fcts) {
			r.getAll_codes().add(f);
		}
		ApplicationContext.writeRemoteOnSdcard(r);
	}

	/** Hands the finished screen's result back to the screen that started it, as Android would. */
	static void back(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	static AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(app());
	}

	static View cell(int widget, int id) {
		return shadowOf(widgets()).getViewFor(widget).findViewById(id);
	}

	@Test
	public void unsetButtonAssignsFunctionThroughChooserThenSendsIt() throws Exception {
		saveRemote(fct("Power", "38000,380,190"));
		int widget = shadowOf(widgets()).createWidget(SmartWidget.class, R.layout.smart_widget);
		assertEquals(View.GONE, cell(widget, R.id.wRow2).getVisibility());

		cell(widget, R.id.command12).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		WidgetButtonNotSetActivity notSet = (WidgetButtonNotSetActivity) launch(WidgetButtonNotSetActivity.class, open);
		idle();
		assertTrue(popupText().contains("You don't have a command assigned to this button"));
		popup().findViewById(R.id.ok).performClick();

		ListRemotes remotes = (ListRemotes) follow(notSet);
		clickRow((ListView) remotes.findViewById(R.id.listRemotes), 0);
		ListFunctions functions = (ListFunctions) follow(remotes);
		clickRow((ListView) functions.findViewById(R.id.listRemotes), 0);
		back(functions, remotes);
		back(remotes, notSet);
		idle();
		assertTrue(notSet.isFinishing());

		assertEquals("Power", ((TextView) cell(widget, R.id.command12)).getText().toString());
		assertEquals("+", ((TextView) cell(widget, R.id.command11)).getText().toString());
		cell(widget, R.id.command12).performClick();
		waitFor(() -> ShadowConsumerIrManager.transmissions().size() == 1);
		assertEquals(38000, ShadowConsumerIrManager.transmissions().get(0).carrierFrequency);
	}

	/** Opens the popup of an unset widget button. */
	static WidgetButtonNotSetActivity openUnset(int widget, int id) {
		cell(widget, id).performClick();
		WidgetButtonNotSetActivity notSet = launch(WidgetButtonNotSetActivity.class, shadowOf(app()).getNextStartedActivity());
		idle();
		return notSet;
	}

	@Test
	public void macroChosenForWidgetPlaysWithItsDelay() throws Exception {
		saveRemote(fct("Power", "38000,380,190"));
		Macro macro = new Macro();
		macro.setName("Morning");
		RemoteFunction wait = new RemoteFunction();
		wait.setDelay(true);
		wait.setDelayLength(400);
		macro.getFunctions().add(fct("On", "36000,360"));
		macro.getFunctions().add(wait);
		macro.getFunctions().add(fct("Ch", "40000,400"));
		MacroHolder holder = new MacroHolder();
		holder.getMacros().add(macro);
		ApiConnect.mapper.writeValue(new File(app().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE), "macro66.json"), holder);
		int widget = shadowOf(widgets()).createWidget(SmartWidget.class, R.layout.smart_widget);

		WidgetButtonNotSetActivity notSet = openUnset(widget, R.id.command11);
		popup().findViewById(R.id.ok).performClick();
		ListRemotes remotes = (ListRemotes) follow(notSet);
		ListView list = (ListView) remotes.findViewById(R.id.listRemotes);
		list.getAdapter().getView(1, null, list).performClick();
		ListMacros macros = (ListMacros) follow(remotes);
		clickRow((ListView) macros.findViewById(R.id.listRemotes), 0);
		back(macros, remotes);
		back(remotes, notSet);
		idle();

		assertEquals("MORNING", ((TextView) cell(widget, R.id.command11)).getText().toString());
		long start = System.currentTimeMillis();
		cell(widget, R.id.command11).performClick();
		waitFor(() -> ShadowConsumerIrManager.transmissions().size() == 2);
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertEquals(36000, ShadowConsumerIrManager.transmissions().get(0).carrierFrequency);
		assertEquals(40000, ShadowConsumerIrManager.transmissions().get(1).carrierFrequency);
	}

	@Test
	public void cancelStoresNothing() throws Exception {
		int widget = shadowOf(widgets()).createWidget(SmartWidget.class, R.layout.smart_widget);
		WidgetButtonNotSetActivity notSet = openUnset(widget, R.id.command11);
		popup().findViewById(R.id.cancel).performClick();
		assertTrue(notSet.isFinishing());
		assertEquals(null, shadowOf(notSet).getNextStartedActivity());
		assertEquals("", SmartWidget.getString(app(), widget, SmartWidget.KEY_WIDGET_BUTTONS, ""));
	}

	/** Rows shown = max height / 111 + 1 (134 on HTC), at most 4. */
	@Test
	public void resizeShowsRowsByHeight() throws Exception {
		int widget = shadowOf(widgets()).createWidget(SmartWidget.class, R.layout.smart_widget);
		int[][] heightRows = { { 110, 1 }, { 111, 2 }, { 250, 3 }, { 333, 4 } };
		for (int[] hr : heightRows) {
			resize(widget, hr[0]);
			assertEquals(hr[0] + "dp", hr[1], rowsShown(widget));
		}
		ShadowBuild.setManufacturer("HTC");
		int htc = shadowOf(widgets()).createWidget(SmartWidget.class, R.layout.smart_widget_htc);
		resize(htc, 250);
		assertEquals(2, rowsShown(htc));
	}

	static void resize(int widget, int maxHeight) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		Intent changed = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
		changed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		changed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options);
		shadowOf(widgets()).getAppWidgetProviderFor(widget).onReceive(app(), changed);
	}

	static int rowsShown(int widget) {
		int rows = 1;
		for (int id : new int[] { R.id.wRow2, R.id.wRow3, R.id.wRow4 }) {
			rows += cell(widget, id).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return rows;
	}

	/** A tap sends only a stored cell inside the 4 x 4 grid. */
	@Test
	public void sendCommandIgnoresCellsOutOfRangeOrEmpty() throws Exception {
		String stored = "{\"functions\":[[null,{\"function\":\"Mute\",\"code1\":\"38000,380\"}]]}";
		SmartWidget.saveString(app(), 5, SmartWidget.KEY_WIDGET_BUTTONS, stored);
		int[][] xy = { { 0, 0 }, { 4, 0 }, { -1, 0 }, { 1, 1 }, { 1, -1 }, { 1, 0 } };
		for (int[] c : xy) {
			Intent tap = new Intent(SmartWidget.ACTION_SEND_COMMAND);
			tap.putExtra("x", c[0]);
			tap.putExtra("y", c[1]);
			tap.putExtra("appWidgetId", 5);
			app().sendBroadcast(tap);
			idle();
		}
		waitFor(() -> ShadowConsumerIrManager.transmissions().size() == 1);
		Thread.sleep(200);
		assertEquals(1, ShadowConsumerIrManager.transmissions().size());
	}
}
