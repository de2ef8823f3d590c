/*
 * Robolectric tests of automated tasks. A task pairs a trigger (a volume key, a ringing phone, an
 * air gesture or a daily time) with a remote function or macro, and firing the trigger should
 * transmit that function's infrared code. Tasks are saved in shared preferences, either directly
 * or through the ListTasks and ViewTask screens. Triggers reach TaskerService as started service
 * intents, which runServices hands to one service instance as Android would. The
 * ShadowConsumerIrManager stub records every transmission, and sent compares their carrier
 * frequencies, so each task's function carries its own frequency and can be identified by it.
 */
package com.cynolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cynolio.chatheads.TaskerService.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.scontext.SContextManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.cynolio.chatheads.TaskerService;
import com.cynolio.model.Globals;
import com.cynolio.model.Macro;
import com.cynolio.model.RemoteFunction;
import com.cynolio.model.RemoteObj;
import com.cynolio.model.Task;
import com.cynolio.stubs.ShadowConsumerIrManager;
import com.cynolio2.R;
import com.ixsavo.airmotion.AirMotionDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

public class TaskTest extends AppTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created on first use in runServices and kept for the whole test, so whatever earlier intents
	 * set up in the service carries over to later ones.
	 */
	TaskerService service;

	/** A saved remote; each function has its own frequency. */
	RemoteObj remote() {
		RemoteObj r = new RemoteObj();
		r.setId("r1");
		r.setName("Samsung TV");
		r.setBrand("Samsung");
		r.getTv_buttons().put("mute", fct("Mute", 40000));
		r.getTv_buttons().put("vol_up", fct("Vol +", 38000));
		r.getAll_codes().add(fct("Vol -", 36000));
		// Written to storage so the remotes chooser in ViewTask can list it; position 2 of its
		// function list is expected to be Vol -, the all_codes entry, after the two tv_buttons.
		BaseActivity.writeRemoteOnSdcard(r);
		return r;
	}

	static RemoteFunction fct(String name, int hz) {
		RemoteFunction f = new RemoteFunction();
		f.setFunction(name);
		// The first number of code1 is the carrier frequency a transmission is expected to use,
		// which is how sent tells functions apart; the rest of the code is the same for all of
		// them.
		f.setCode1(hz + ",342,171,21,1524");
		return f;
	}

	void task(long id, String action, int hz, boolean delete) {
		Task t = new Task();
		t.setId(id);
		t.setName("T" + id);
		t.setAction(action);
		t.setFunction(fct("F" + id, hz));
		t.setDeleteAfterRun(delete);
		// Stored under its id as the key, the same key that retrieveTaskFromPreff reads back.
		putTaskToPreff(app, t, id + "");
	}

	/** Runs the started service intents, as Android would. */
	void runServices() {
		Intent i;
		// Drains every queued start, including starts made by earlier commands, until none remain.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(TaskerService.class).create().get();
			service.onStartCommand(i, 0, 1);
		}
	}

	/** Carrier frequencies sent (sorted) once n arrived and the IR threads are done. */
	static String sent(int n) throws Exception {
		waitFor(() -> ShadowConsumerIrManager.transmissions().size() >= n);
		// Once n transmissions have arrived, the pause lets later ones from still-running IR
		// threads land too, so an extra send makes the list longer and fails the assertion; with n
		// of 0 the pause alone decides.
		Thread.sleep(200);
		List<Integer> f = new ArrayList<Integer>();
		for (ShadowConsumerIrManager.Transmission t : ShadowConsumerIrManager.transmissions())
			f.add(t.carrierFrequency);
		// Sorted because the threads can finish in any order; for example, 38000 and 37000 give
		// "[37000, 38000]".
		Collections.sort(f);
		return f.toString();
	}

	static List<Task> saved() {
		return getAllTasksFromPreff(RuntimeEnvironment.getApplication());
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	static void pick(ListView list, int position) {
		// getChildAt needs the row to be laid out; the position also serves as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void settingsListsTasksCreatesByNameAndDeletesByLongPress() throws Exception {
		task(5, ACTION_VOLUME_UP, 38000, false);
		Settings settings = launch(Settings.class, new Intent());
		settings.findViewById(R.id.automated_tasks).performClick();
		ListTasks list = (ListTasks) follow(settings);
		ListView rows = (ListView) list.findViewById(R.id.listRemotes);
		// Each row's text begins with the task's name.
		assertTrue(texts(rows).startsWith("T5\n"));
		pick(rows, 0);
		// Tapping a saved task opens it, with the Task passed as the "task" extra.
		assertEquals("T5", ((Task) shadowOf(list).getNextStartedActivity().getSerializableExtra("task")).getName());

		// The row after the saved tasks creates a new task and first asks for its name.
		rows.getChildAt(1).performClick();
		idle();
		Dialog name = popup();
		click(name, R.id.ok);
		// An empty name is refused with an error, and the name dialog stays usable.
		assertTrue(popupText().contains(list.getString(R.string.enter_name_task_null)));
		((EditText) name.findViewById(R.id.edit)).setText(" Night ");
		click(name, R.id.ok);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewTask.class.getName(), view.getComponent().getClassName());
		// The name is trimmed before it reaches ViewTask.
		assertEquals("Night", ((Task) view.getSerializableExtra("task")).getName());
		// Creating a task only names it: until ViewTask saves it, the one saved task is still T5.
		assertEquals(1, saved().size());

		// A long press asks for confirmation, naming the task; confirming removes it from storage
		// and from the list, which keeps one row.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		idle();
		assertTrue(popupText().contains("T5"));
		click(popup(), R.id.ok);
		assertEquals(0, saved().size());
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void viewTaskRefusesIncompleteTaskThenSavesIt() throws Exception {
		RemoteObj r = remote();
		Task t = new Task();
		t.setName("Night");
		ViewTask view = launch(ViewTask.class, new Intent().putExtra("task", t));
		view.findViewById(R.id.save).performClick();
		idle();
		// Saving without a trigger fails first, before the missing function is checked.
		assertTrue(popupText().contains(view.getString(R.string.task_no_condition)));
		click(popup(), R.id.ok);

		view.findViewById(R.id.condition).performClick();
		idle();
		// Position 1 of the trigger list is the volume-down trigger.
		pick((ListView) popup().findViewById(R.id.listRemotes), 1);
		assertTrue(texts(view.findViewById(R.id.condition)).contains(view.getString(R.string.task_if_volume_down)));
		view.findViewById(R.id.save).performClick();
		idle();
		assertTrue(popupText().contains(view.getString(R.string.task_no_function)));
		click(popup(), R.id.ok);

		// The function is picked through the remotes chooser and the remote's functions.
		view.findViewById(R.id.function).performClick();
		// Peeked rather than taken; the request intent is kept so the chooser's result can be
		// routed back to ViewTask.
		Intent chooser = shadowOf(view).peekNextStartedActivityForResult().intent;
		ListRemotes remotes = (ListRemotes) follow(view);
		pick((ListView) remotes.findViewById(R.id.listRemotes), 0);
		Intent fctsIntent = shadowOf(remotes).peekNextStartedActivityForResult().intent;
		ListFunctions fcts = (ListFunctions) follow(remotes);
		pick((ListView) fcts.findViewById(R.id.listRemotes), 2);
		// Results are handed back innermost first, so ListRemotes has the chosen function before
		// it passes it on to ViewTask.
		shadowOf(remotes).receiveResult(fctsIntent, shadowOf(fcts).getResultCode(), shadowOf(fcts).getResultIntent());
		shadowOf(view).receiveResult(chooser, shadowOf(remotes).getResultCode(), shadowOf(remotes).getResultIntent());
		// The function button shows the function's name above the remote's name.
		assertEquals("Vol -\n" + r.getName() + "\n", texts(view.findViewById(R.id.function)));

		view.findViewById(R.id.deleteAfterRun).performClick();
		view.findViewById(R.id.save).performClick();
		assertTrue(view.isFinishing());
		Task s = saved().get(0);
		// Saving assigns a non-zero id to a task that had none.
		assertNotEquals(0, s.getId());
		assertEquals(ACTION_VOLUME_DOWN, s.getAction());
		assertEquals("Vol -", s.getFunction().getFunction());
		assertTrue(s.isDeleteAfterRun());

		// Edited and saved again, it keeps its id.
		view = launch(ViewTask.class, new Intent().putExtra("task", s));
		// Saving the reopened task again must update the same entry rather than add a second one.
		view.findViewById(R.id.save).performClick();
		assertEquals(1, saved().size());
		assertEquals(s.getId(), saved().get(0).getId());
	}

	@Test
	public void macroPickedForTaskPlaysItsSteps() throws Exception {
		Macro m = new Macro();
		m.setName("night");
		m.getFunctions().add(fct("A", 39000));
		m.getFunctions().add(fct("B", 41000));
		Task t = new Task();
		t.setName("N");
		t.setAction(ACTION_VOLUME_UP);
		ViewTask view = launch(ViewTask.class, new Intent().putExtra("task", t));
		view.findViewById(R.id.function).performClick();
		// A Macro returned with RESULT_REMOTE is accepted as the function; its name is saved
		// upper-cased, so "night" becomes "NIGHT".
		shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivity(), Globals.RESULT_REMOTE, new Intent().putExtra("function", m));
		view.findViewById(R.id.save).performClick();
		assertEquals("NIGHT", saved().get(0).getFunction().getFunction());
		key(launch(ListTasks.class, new Intent()), KeyEvent.KEYCODE_VOLUME_UP);
		runServices();
		// Both macro steps are sent, 39000 and 41000.
		assertEquals("[39000, 41000]", sent(2));
	}

	static void key(Activity a, int code) {
		// Only onKeyDown is called; no key-up follows.
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void volumeKeysRunTheirTasksAndDeleteAfterRun() throws Exception {
		// Task 1 deletes itself after it runs; tasks 2 to 4 stay.
		task(1, ACTION_VOLUME_UP, 38000, true);
		task(2, ACTION_VOLUME_UP, 37000, false);
		task(3, ACTION_VOLUME_DOWN, 36000, false);
		task(4, ACTION_CALL, 40000, false);
		// Drains the starts queued while saving, before any key is pressed.
		runServices();
		Activity screen = launch(ListTasks.class, new Intent());
		key(screen, KeyEvent.KEYCODE_VOLUME_UP);
		runServices();
		// One volume-up press runs both volume-up tasks, 38000 and 37000, and nothing from the
		// volume-down or call tasks.
		assertEquals("[37000, 38000]", sent(2));
		// Task 1 ran with delete-after-run set, so it is gone and three tasks remain.
		assertNull(retrieveTaskFromPreff(app, "1"));
		assertEquals(3, saved().size());

		ShadowConsumerIrManager.transmissions().clear();
		key(screen, KeyEvent.KEYCODE_VOLUME_UP);
		key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
		runServices();
		// Now volume up runs only task 2 (37000), and volume down runs task 3 (36000).
		assertEquals("[36000, 37000]", sent(2));
	}

	static Intent phone(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	@Test
	public void ringingPhoneRunsCallTasksOnlyWhenSettingIsOn() throws Exception {
		task(4, ACTION_CALL, 40000, false);
		task(3, ACTION_VOLUME_DOWN, 36000, false);
		runServices();
		Intent ringing = phone(TelephonyManager.EXTRA_STATE_RINGING);
		// An off-hook state comes first, then ringing; only the call task at 40000 is expected to
		// send, and the volume task stays silent.
		app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
		app.sendBroadcast(ringing);
		idle();
		runServices();
		assertEquals("[40000]", sent(1));

		ShadowConsumerIrManager.transmissions().clear();
		// Clicking this setting switches call tasks off, so the same ringing broadcast then sends
		// nothing.
		launch(Settings.class, new Intent()).findViewById(R.id.mute_when_calling).performClick();
		app.sendBroadcast(ringing);
		idle();
		runServices();
		assertEquals("[]", sent(0));
	}

	@Test
	public void airGesturesRunTheirDirectionsTasksUnlessSwitchedOff() throws Exception {
		// The app is expected to look this sensor up as the "scontext" system service, so it is
		// installed on the base context before any task is saved.
		SContextManager sensor = new SContextManager();
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("scontext", sensor);
		task(1, ACTION_AIRGESTURE_RIGHT, 31000, false);
		task(2, ACTION_AIRGESTURE_LEFT, 32000, false);
		task(3, ACTION_AIRGESTURE_DOWN, 33000, false);
		task(4, ACTION_AIRGESTURE_UP, 34000, true);
		runServices();
		// Each direction runs its own gesture's task: left to right runs the right task (31000),
		// right to left the left task (32000), up to down 33000, and down to up 34000.
		sensor.sendAirMotion(AirMotionDetector.LEFT_TO_RIGHT);
		sensor.sendAirMotion(AirMotionDetector.RIGHT_TO_LEFT);
		sensor.sendAirMotion(AirMotionDetector.UP_TO_DOWN);
		sensor.sendAirMotion(AirMotionDetector.DOWN_TO_UP);
		runServices();
		assertEquals("[31000, 32000, 33000, 34000]", sent(4));
		// Task 4 deleted itself after its run.
		assertEquals(3, saved().size());

		ShadowConsumerIrManager.transmissions().clear();
		// With air gestures switched off, a wave sends nothing.
		launch(Settings.class, new Intent()).findViewById(R.id.use_air_gestures).performClick();
		sensor.sendAirMotion(AirMotionDetector.LEFT_TO_RIGHT);
		assertEquals("[]", sent(0));
	}

	@Test
	public void timedTaskIsScheduledDailyAndRunsWhenItsAlarmFires() throws Exception {
		Task t = new Task();
		t.setName("Wake");
		// A macro of Power, a 1500 ms pause and Input; the pause sends nothing, so two
		// transmissions are expected.
		RemoteFunction wake = fct("Wake", 0), pause = new RemoteFunction();
		pause.setDelay(true);
		pause.setDelayLength(1500);
		wake.setMacro(true);
		wake.getFunctionsMacro().addAll(List.of(fct("Power", 38000), pause, fct("Input", 39000)));
		t.setFunction(wake);
		ViewTask view = launch(ViewTask.class, new Intent().putExtra("task", t));
		view.findViewById(R.id.condition).performClick();
		idle();
		// Position 7 of the trigger list is the timed trigger, which opens a time picker.
		pick((ListView) popup().findViewById(R.id.listRemotes), 7);
		TimePickerDialog time = (TimePickerDialog) popup();
		time.updateTime(7, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The chosen time is shown zero-padded, so 7:05 appears as "07:05".
		assertTrue(texts(view.findViewById(R.id.condition)).contains("07:05"));
		view.findViewById(R.id.deleteAfterRun).performClick();
		view.findViewById(R.id.save).performClick();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm repeats daily, and its first firing is in the future.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		// Drains the starts made while saving, so only the alarm's work runs after fireAlarm.
		runServices();
		alarms.fireAlarm(alarm);
		// The macro plays off the main thread, its delay step too
		long start = System.currentTimeMillis();
		runServices();
		// runServices returns well within the 1500 ms pause, which shows the macro's steps run off
		// the calling thread; sent then waits for both codes.
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertEquals("[38000, 39000]", sent(2));
		// Delete-after-run removes the timed task once it has fired.
		assertEquals(0, saved().size());
	}

	@Test
	public void keptRemoteOffersMuteTaskAndTasksList() throws Exception {
		RemoteObj r = remote();
		// Marks the tutorial as seen and this remote as last used, so RemoteActivity opens it
		// directly.
		app.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE).edit()
				.putString(Globals.FAIRY_PREFF_LASTUSED, r.getId()).putString("shown_tutorial", "yes").commit();
		RemoteActivity remoteScreen = launch(RemoteActivity.class, new Intent().putExtra("testing", true));
		remoteScreen.findViewById(R.id.testKeepDevice).performClick();
		idle();
		((EditText) popup().findViewById(R.id.edit)).setText("ue40");
		click(popup(), R.id.ok);
		assertTrue(popupText().contains(remoteScreen.getString(R.string.tips_create_tasks_for_remote)));
		click(popup(), R.id.ok);
		// Confirming the tasks offer opens ListTasks.
		assertEquals(ListTasks.class.getName(), shadowOf(remoteScreen).getNextStartedActivity().getComponent().getClassName());
		// The mute offer waits under the tasks offer.
		Dialog mute = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		// The shown dialogs are listed in the order they appeared, so the mute offer, shown before
		// the tasks offer, is second from the end.
		assertTrue(texts(mute.getWindow().getDecorView()).contains(remoteScreen.getString(R.string.tips_create_mute_task)));
		click(mute, R.id.ok);
		ViewTask view = (ViewTask) follow(remoteScreen);
		// The offered task uses the remote's Mute button.
		assertTrue(texts(view.findViewById(R.id.function)).startsWith("Mute\n"));
		view.findViewById(R.id.save).performClick();
		assertEquals(ACTION_CALL, saved().get(0).getAction());
		// Saved as a call task, named from MUTE, the remote's brand and the typed name, all
		// upper-cased.
		assertEquals("MUTE SAMSUNG UE40", saved().get(0).getName());
	}
}
