package com.cynolio;

import static com.cynolio.WidgetTest.app;
import static com.cynolio.WidgetTest.back;
import static com.cynolio.WidgetTest.clickRow;
import static com.cynolio.WidgetTest.fct;
import static com.cynolio.WidgetTest.saveRemote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynolio.chatheads.ChatHeadService;
import com.cynolio.chatheads.ProxyAdderActivity;
import com.cynolio.model.Globals;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio.stubs.ShadowConsumerIrManager;
import com.cynolio2.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FloatingRemoteTest extends AppTest {

	static List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** The floating head, as the service put it on screen. */
	static View head() {
		for (View v : windows()) {
			if (v instanceof ImageView) {
				return v;
			}
		}
		return null;
	}

	/** Shows the panel (a quick tap on the head) and returns its button rows. */
	static ViewGroup openPanel() {
		long t = SystemClock.uptimeMillis();
		head().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		head().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		for (View v : windows()) {
			if (v.findViewById(R.id.buttonContainer) != null) {
				return (ViewGroup) v.findViewById(R.id.buttonContainer);
			}
		}
		return null;
	}

	static Button button(ViewGroup rows, int row, int i) {
		return (Button) ((ViewGroup) rows.getChildAt(row)).getChildAt(i);
	}

	static void startService() {
		Robolectric.buildService(ChatHeadService.class).create();
	}

	@Test
	public void startedFromSettingsAddsButtonThroughChooserSendsItAndOpensSettings() throws Exception {
		saveRemote(fct("Power", "38000,380,190"));
		app().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, 0).edit().putString("floating_remote", "true")
				.putString(Globals.FAIRY_PREFF_LASTUSED, "tv1").commit();
		launch(Settings.class, new Intent());
		Robolectric.buildService(ChatHeadService.class, shadowOf(app()).getNextStartedService()).create();

		ViewGroup rows = openPanel();
		assertTrue(texts((View) rows.getParent()).contains(app().getString(R.string.chathead_no_buttons)));
		((View) rows.getParent()).findViewById(R.id.add).performClick();
		assertEquals(1, windows().size() - 1);
		ProxyAdderActivity adder = launch(ProxyAdderActivity.class, shadowOf(app()).getNextStartedActivity());
		ListRemotes remotes = (ListRemotes) follow(adder);
		clickRow((ListView) remotes.findViewById(R.id.listRemotes), 0);
		ListFunctions functions = (ListFunctions) follow(remotes);
		clickRow((ListView) functions.findViewById(R.id.listRemotes), 0);
		back(functions, remotes);
		back(remotes, adder);
		assertTrue(adder.isFinishing());
		idle();

		rows = openPanel();
		assertEquals("Power", button(rows, 0, 0).getText().toString());
		button(rows, 0, 0).performClick();
		waitFor(() -> ShadowConsumerIrManager.transmissions().size() == 1);
		assertEquals(38000, ShadowConsumerIrManager.transmissions().get(0).carrierFrequency);

		((View) rows.getParent()).findViewById(R.id.settings).performClick();
		Intent start = shadowOf(app()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		RemoteActivity remote = (RemoteActivity) follow(launch(StartActivity.class, start));
		assertEquals(Settings.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
	}

	/** Buttons go four to a row, a separator between rows; a macro plays its steps with its delay. */
	@Test
	public void panelRowsOfFourAndMacroPlays() throws Exception {
		RemoteObj remote = new RemoteObj();
		for (int i = 1; i <= 5; i++) {
			remote.getAll_codes().add(fct("B" + i, "38000,380"));
		}
		RemoteFunction macro = fct("EVENING", "");
		macro.setMacro(true);
		RemoteFunction wait = new RemoteFunction();
		wait.setDelay(true);
		wait.setDelayLength(400);
		macro.getFunctionsMacro().add(fct("On", "36000,360"));
		macro.getFunctionsMacro().add(wait);
		macro.getFunctionsMacro().add(fct("Ch", "40000,400"));
		remote.getAll_codes().add(macro);
		ChatHeadService.putRemoteToPreff(app(), remote);
		startService();

		ViewGroup rows = openPanel();
		assertEquals(3, rows.getChildCount());
		assertEquals(4, ((ViewGroup) rows.getChildAt(0)).getChildCount());
		assertEquals(2, ((ViewGroup) rows.getChildAt(2)).getChildCount());
		assertEquals("EVENING", button(rows, 2, 1).getText().toString());
		long start = System.currentTimeMillis();
		button(rows, 2, 1).performClick();
		waitFor(() -> ShadowConsumerIrManager.transmissions().size() == 2);
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertEquals(36000, ShadowConsumerIrManager.transmissions().get(0).carrierFrequency);
		assertEquals(40000, ShadowConsumerIrManager.transmissions().get(1).carrierFrequency);
	}

	static ProxyAdderActivity longPress(Button b) {
		b.performLongClick();
		ProxyAdderActivity edit = launch(ProxyAdderActivity.class, shadowOf(app()).getNextStartedActivity());
		idle();
		return edit;
	}

	@Test
	public void longPressRenamesRefusingEmptyAndDeletes() throws Exception {
		RemoteObj remote = new RemoteObj();
		remote.getAll_codes().add(fct("Power", "38000,380"));
		remote.getAll_codes().add(fct("Mute", "38000,380"));
		ChatHeadService.putRemoteToPreff(app(), remote);
		startService();

		ProxyAdderActivity edit = longPress(button(openPanel(), 0, 0));
		String menu = popupText();
		assertTrue(menu, menu.contains("TEXT") && menu.contains("ICON") && menu.contains("DELETE"));
		popup().findViewById(R.id.rename).performClick();
		Dialog rename = popup();
		EditText name = (EditText) rename.findViewById(R.id.edit);
		name.setText("  ");
		rename.findViewById(R.id.ok).performClick();
		idle();
		assertTrue(popupText().contains(app().getString(R.string.please_enter_button_name)));
		assertTrue(rename.isShowing());
		name.setText(" tv on ");
		rename.findViewById(R.id.ok).performClick();
		assertTrue(edit.isFinishing());
		idle();
		Button renamed = button(openPanel(), 0, 0);
		assertEquals("TV ON", renamed.getText().toString());

		longPress(renamed);
		popup().findViewById(R.id.delete).performClick();
		idle();
		ViewGroup rows = openPanel();
		assertEquals(1, ((ViewGroup) rows.getChildAt(0)).getChildCount());
		assertEquals("Mute", button(rows, 0, 0).getText().toString());
		assertEquals(1, ChatHeadService.retrieveRemoteFromPreff(app()).getAll_codes().size());
	}
}
